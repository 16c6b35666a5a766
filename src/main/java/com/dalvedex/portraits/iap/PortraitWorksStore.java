/*
 * Wraps the Google Play Billing client to load a fixed set of one-time in-app products, track
 * which ones the user owns, and run one purchase at a time. initialize connects; getProductDetails
 * then queries the product details, buildProductMap turns each into a Product seeded from
 * SharedPreferences, checkPurchases folds in the user's Play purchases, and finishInitialization
 * reports to the listener. Ownership is stored as a boolean preference keyed by product ID.
 * purchaseProduct stores the product ID and listener of the purchase it starts; the purchase
 * callbacks answer that listener and then clear both fields, which frees the store for the next
 * purchase.
 */
package com.dalvedex.portraits.iap;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PortraitWorksStore implements PurchasesUpdatedListener {
    /**
     * Product IDs requested from Play; any that the query does not return make initialization end
     * in an error.
     */
    private final List<String> productIds;
    /**
     * Holds one boolean per product ID, true once owned, so ownership survives restarts and is
     * known before Play answers.
     */
    private final SharedPreferences preferences;
    private BillingClient billingClient;
    /**
     * Set only when the whole initialization chain finishes; cleared when the billing service
     * disconnects.
     */
    private boolean initialized = false;

    /**
     * Keyed by product ID; filled by buildProductMap and read by lookups and by purchase handling.
     */
    private final Map<String, SkuDetailsAndProduct> skuDetailsAndProductMap = new HashMap<>();
    /**
     * Non-null from a successful billing-flow launch until its handling ends; onPurchasesUpdated
     * looks up the product by it.
     */
    private String purchasingProductId = null;
    /**
     * Also serves as the in-progress flag: purchaseProduct refuses to start while it is non-null.
     */
    private PortraitWorksStorePurchaseListener purchaseListener = null;

    public PortraitWorksStore(List<String> productIds, SharedPreferences preferences) {
        this.productIds = productIds;
        this.preferences = preferences;
    }

    /**
     * Returns null for IDs that were not loaded, including before initialization and for a null
     * ID.
     */
    public Product getProduct(String id) {
        SkuDetailsAndProduct productPair = skuDetailsAndProductMap.get(id);
        return productPair == null ? null : productPair.getProduct();
    }

    public boolean isInitialized() {
        return billingClient != null && initialized;
    }

    /**
     * Stores the client and starts its connection; the rest of setup runs in callbacks, so the
     * listener hears back later through onInitialized or onError.
     */
    public void initialize(BillingClient billingClient, PortraitWorksStoreInitializeListener listener) {
        this.billingClient = billingClient;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful connection goes on to load products; any other code is
                // reported, and this method makes no retry.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getProductDetails(listener);
                } else {
                    if (listener != null) {
                        String error = String.format(
                                Locale.getDefault(),
                                "Failed to connect to Google Play Billing: response code = %d, message = %s",
                                billingResult.getResponseCode(),
                                billingResult.getDebugMessage()
                        );
                        listener.onError(error);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Marks the store uninitialized and reconnects with the same client and listener,
                // so the listener can be called again after each reconnection, and map entries are
                // replaced by the new query.
                PortraitWorksStore.this.initialized = false;
                PortraitWorksStore.this.initialize(billingClient, listener);
            }
        });
    }

    /**
     * Queries all configured IDs as one-time (INAPP) products; the result arrives in
     * handleSkuDetailsAsync.
     */
    private void getProductDetails(PortraitWorksStoreInitializeListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productIds)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> handleSkuDetailsAsync(listener, result, skuDetailsList));
    }

    /**
     * Both failure paths stop the chain, so initialized stays false and finishInitialization is
     * never reached.
     */
    private void handleSkuDetailsAsync(PortraitWorksStoreInitializeListener listener, BillingResult result, List<SkuDetails> skuDetailsList) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (listener != null) {
                listener.onError(String.format(
                        Locale.getDefault(),
                        "Failed to load products from Google Play: response code = %d, message = %s",
                        result.getResponseCode(),
                        result.getDebugMessage()
                ));
            }
            return;
        }

        if (skuDetailsList == null) {
            if (listener != null) {
                listener.onError("Failed to load products from Google Play. Response was successful, but the list of products was null.");
            }
            return;
        }

        // The map must be built before checkPurchases, which looks purchases up in it.
        buildProductMap(skuDetailsList);
        checkPurchases(listener);
    }

    /**
     * The starting state comes from the stored flag, so a product saved as owned earlier starts
     * OWNED before Play purchases are checked; a repeated SKU overwrites its earlier entry.
     */
    private void buildProductMap(List<SkuDetails> skuDetails) {
        for (SkuDetails details : skuDetails) {
            String state = preferences.getBoolean(details.getSku(), false) ?
                    ProductState.OWNED :
                    ProductState.NOT_OWNED;
            Product product = skuDetailsToProduct(details, state);
            SkuDetailsAndProduct skuDetailsAndProduct = new SkuDetailsAndProduct(details, product);
            skuDetailsAndProductMap.put(product.getId(), skuDetailsAndProduct);
        }
    }

    private Product skuDetailsToProduct(SkuDetails details, String state) {
        return new Product(details.getSku(),
                details.getTitle(),
                details.getPrice(),
                details.getPriceAmountMicros(),
                state
        );
    }

    /**
     * Purchased products are marked OWNED and written to preferences in one commit, and pending
     * ones become PURCHASING in memory only. Purchases for SKUs not in the map are ignored, and a
     * failed query changes nothing but still finishes initialization.
     */
    private void checkPurchases(PortraitWorksStoreInitializeListener listener) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            // The whole scan, including the preference commit, runs only when a listener was
            // passed.
            if (listener != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            for (String sku : purchase.getSkus()) {
                                SkuDetailsAndProduct skuDetailsAndProduct = skuDetailsAndProductMap.get(sku);
                                if (skuDetailsAndProduct != null) {
                                    markProductAsOwned(skuDetailsAndProduct.getProduct(), editor);
                                }
                            }
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            for (String sku : purchase.getSkus()) {
                                SkuDetailsAndProduct skuDetailsAndProduct = skuDetailsAndProductMap.get(sku);

                                Product product = skuDetailsAndProduct == null ? null : skuDetailsAndProduct.getProduct();
                                if (product != null) {
                                    product.setState(ProductState.PURCHASING);
                                }
                            }
                        }
                    }
                }

                editor.commit();
            }

            // Sits outside the listener check, so the store becomes initialized even when there is
            // no listener.
            this.finishInitialization(listener);
        });
    }

    private void finishInitialization(PortraitWorksStoreInitializeListener listener) {
        this.initialized = true;
        if (listener != null) {
            // Example: with productIds [a, b] and only a returned by Play, missing is [b], and the
            // listener gets "Unable to load products: [b]" instead of onInitialized, even though
            // initialized is already true.
            List<String> missingProducts = getMissingProductIds();
            if (!missingProducts.isEmpty()) {
                listener.onError("Unable to load products: " + missingProducts);
            } else {
                listener.onInitialized(getAllProducts());
            }
        }
    }

    private List<String> getMissingProductIds() {
        List<String> missing = new ArrayList<>();

        for (String productId : productIds) {
            if (!skuDetailsAndProductMap.containsKey(productId)) {
                missing.add(productId);
            }
        }

        return missing;
    }

    /**
     * The order follows HashMap iteration, not the order of productIds.
     */
    private List<Product> getAllProducts() {
        List<Product> all = new ArrayList<>();
        for (SkuDetailsAndProduct entry : skuDetailsAndProductMap.values()) {
            all.add(entry.getProduct());
        }

        return all;
    }

    /**
     * Only one purchase may run at a time; the listener is kept only after Play accepts the
     * launch, so early errors leave the store free.
     */
    public void purchaseProduct(Activity activity, String productId, PortraitWorksStorePurchaseListener listener) {
        if (purchaseListener != null) {
            if (listener != null) {
                listener.onError("Cannot start a purchase while one is in-progress");
            }
            return;
        }

        SkuDetailsAndProduct skuDetailsAndProduct = skuDetailsAndProductMap.get(productId);
        if (skuDetailsAndProduct == null) {
            if (listener != null) {
                listener.onError(String.format(Locale.getDefault(), "Unknown product ID: %s", productId));
            }
            return;
        }

        SkuDetails skuDetails = skuDetailsAndProduct.getSkuDetails();
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // This only opens the Play purchase UI; the outcome arrives later in onPurchasesUpdated,
        // which the client calls only if this store was set as its purchases-updated listener when
        // it was built.
        BillingResult launchPurchaseResult = this.billingClient.launchBillingFlow(activity, purchaseParams);

        if (launchPurchaseResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (listener != null) {
                listener.onError(
                        String.format(
                                Locale.getDefault(),
                                "Failed to launch the billing flow: %s %s",
                                launchPurchaseResult.getResponseCode(),
                                launchPurchaseResult.getDebugMessage()
                        )
                );
            }
            return;
        }

        this.purchasingProductId = productId;
        this.purchaseListener = listener;
    }

    /**
     * Always reports that payments are possible; nothing is checked against Play.
     */
    public boolean canMakePayments() {
        return true;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // With no purchase in progress, purchasingProductId is null, HashMap.get(null) returns
        // null, and the update takes the error branch.
        Product product = getProduct(purchasingProductId);

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                purchases == null || purchases.isEmpty() || product == null) {
            if (purchaseListener != null) {
                // Cancellation is checked first, so a cancel is reported as CANCELLED even when
                // product is null; otherwise the first matching cause chooses the error message.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    purchaseListener.onPurchaseDone(
                            PurchaseState.CANCELLED,
                            product,
                            "user cancelled the purchase"
                    );
                } else if (product == null) {
                    purchaseListener.onError("Purchasing an unknown product");
                } else if (purchases == null || purchases.isEmpty()) {
                    purchaseListener.onError("Purchase list is null or empty");
                } else {
                    purchaseListener.onPurchaseDone(
                            PurchaseState.FAILED,
                            product,
                            String.format(
                                    Locale.getDefault(),
                                    "Failed to complete the purchase: %s %s",
                                    result.getResponseCode(),
                                    result.getDebugMessage()
                            )
                    );
                }
            }

            // Clears the in-progress purchase on every error path so that a new one can start.
            this.resetPurchasingProductState();
            return;
        }

        // Only purchases that contain the product being bought reach handlePurchase.
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(product.getId())) {
                this.handlePurchase(product, purchase);
            }
        }
    }

    private void handlePurchase(Product product, Purchase purchase) {
        // A completed purchase is saved as owned right away, before acknowledgement, so ownership
        // stays stored even if the acknowledgement fails.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            this.markProductAsOwned(product);

            if (!purchase.isAcknowledged()) {
                // The purchase state is reset once the acknowledgement completes
                acknowledgePurchase(product, purchase);
                return;
            } else {
                if (this.purchaseListener != null) {
                    this.purchaseListener.onPurchaseDone(PurchaseState.COMPLETE, product, null);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            if (this.purchaseListener != null) {
                this.purchaseListener.onError("Purchase has not been completed, unknown state");
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // A pending purchase is kept as PURCHASING in memory only, yet the listener is told
            // COMPLETE.
            product.setState(ProductState.PURCHASING);
            if (this.purchaseListener != null) {
                this.purchaseListener.onPurchaseDone(PurchaseState.COMPLETE, product, null);
            }
        }

        // Reached by every branch except the unacknowledged one.
        this.resetPurchasingProductState();
    }

    private void acknowledgePurchase(Product product, Purchase purchase) {
        // The acknowledgement is keyed by the purchase token, and its result returns in
        // handleAcknowledgedPurchase.
        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        this.billingClient.acknowledgePurchase(acknowledgeParams, result -> handleAcknowledgedPurchase(product, result));
    }

    /**
     * Last step of an unacknowledged purchase: ownership was already stored, so a failure here
     * reports an error but leaves the product OWNED.
     */
    private void handleAcknowledgedPurchase(Product product, BillingResult result) {
        if (this.purchaseListener != null) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                this.purchaseListener.onPurchaseDone(PurchaseState.COMPLETE, product, null);
            } else {
                String error = String.format(
                        Locale.getDefault(),
                        "Failed to acknowledge purchase of product %s: %s %s",
                        product.getId(),
                        result.getResponseCode(),
                        result.getDebugMessage()
                );
                this.purchaseListener.onError(error);
            }
        }

        this.resetPurchasingProductState();
    }

    /**
     * This form commits its own editor; the two-argument form lets checkPurchases batch several
     * products into one commit.
     */
    private void markProductAsOwned(Product product) {
        SharedPreferences.Editor editor = this.preferences.edit();
        markProductAsOwned(product, editor);
        editor.commit();
    }

    private void markProductAsOwned(Product product, SharedPreferences.Editor editor) {
        // Null products are skipped, leaving both the state and the preferences unchanged.
        if (product == null) {
            return;
        }

        product.setState(ProductState.OWNED);
        editor.putBoolean(product.getId(), true);
    }

    private void resetPurchasingProductState() {
        this.purchasingProductId = null;
        this.purchaseListener = null;
    }
}
