/*
 * String outcomes that PortraitWorksStore passes to onPurchaseDone.
 */
package com.dalvedex.portraits.iap;

public class PurchaseState {
    private PurchaseState() {}

    public static final String COMPLETE = "complete";
    public static final String CANCELLED = "cancelled";
    public static final String FAILED = "failed";
}
