/*
 * Unchecked exception whose message is always the fixed text "Not Implemented".
 */
package com.dalvedex.portraits.exceptions;

public class NotImplementedException extends RuntimeException {

    public NotImplementedException() {
        super("Not Implemented");
    }
}
