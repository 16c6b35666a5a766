/*
 * Callback for the outcome of one PortraitWorksStore.purchaseProduct call.
 */
package com.dalvedex.portraits.iap;

public interface PortraitWorksStorePurchaseListener {
    void onPurchaseDone(String purchaseState, Product product, String message);
    void onError(String message);
}
