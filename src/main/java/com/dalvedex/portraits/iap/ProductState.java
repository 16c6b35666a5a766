/*
 * String constants for a Product's ownership state, as set by PortraitWorksStore.
 */
package com.dalvedex.portraits.iap;

public class ProductState {
    private ProductState() {}

    public static final String INVALID = "invalid";
    public static final String NOT_OWNED = "not-owned";
    public static final String OWNED = "owned";
    public static final String PURCHASING = "purchasing";
}
