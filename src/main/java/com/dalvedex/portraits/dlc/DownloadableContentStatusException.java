/*
 * Signals that a DLC is in the wrong state for an operation or is not on the device; the plugin
 * turns its message into a rejection.
 */
package com.dalvedex.portraits.dlc;

public class DownloadableContentStatusException extends Exception {
    /**
     * This form keeps only the fixed message; the id and both statuses are not stored.
     */
    public DownloadableContentStatusException(String id, String actualStatus, String expectedStatus) {
        super("DLC has unexpected status.");
    }

    public DownloadableContentStatusException(String message){
        super(message);
    }
}
