/*
 * Callback for the asynchronous result of PortraitWorksStore.initialize.
 */
package com.dalvedex.portraits.iap;

import java.util.List;

public interface PortraitWorksStoreInitializeListener {
    void onInitialized(List<Product> products);
    void onError(String error);
}
