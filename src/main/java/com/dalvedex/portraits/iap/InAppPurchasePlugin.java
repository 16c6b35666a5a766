/*
 * Capacitor plugin that connects JavaScript to a PortraitWorksStore backed by the Play Billing
 * client. initialize must run first. It builds the store from the given product IDs and a private
 * SharedPreferences file, registers the store as the billing client's purchase listener, and
 * resolves with the product list once the store reports it is ready. get, purchase and
 * canMakePayments reject the call until a store exists and reports itself initialized. Product
 * data is returned in the same JSON shape from every method.
 */
package com.dalvedex.portraits.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;

@CapacitorPlugin(name = "InAppPurchasePlugin")
public class InAppPurchasePlugin extends Plugin {

    private static final String PORTRAITWORKS_IN_APP_PURCHASE_PREFERENCES_NAME = "PortraitWorksIAPPreferences";

    /**
     * This is null until initialize runs. Each call to initialize replaces it with a new store and
     * a new billing client.
     */
    private PortraitWorksStore store = null;

    @Override
    public void load() {
        Log.d(getLogTag(), "InAppPurchasePlugin.load");
    }

    @PluginMethod
    public void initialize(PluginCall call) throws JSONException {
        Log.d(getLogTag(), "InAppPurchasePlugin.initialize");

        // Each element of the "productIds" array is passed to the store as a product ID.
        List<String> productIds = call.getArray("productIds").toList();

        // Get the context
        Context context = getContext();

        // Get SharedPreferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(PORTRAITWORKS_IN_APP_PURCHASE_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Create the store
        store = new PortraitWorksStore(productIds, sharedPreferences);

        // Build the billing client
        BillingClient billingClient = BillingClient.newBuilder(context)
                .setListener(store)
                .enablePendingPurchases()
                .build();

        // Call initialize on the store
        store.initialize(billingClient, new PortraitWorksStoreInitializeListener() {

            @Override
            public void onInitialized(List<Product> products) {
                // A null list rejects the call. An empty list resolves with an empty "products"
                // array.
                if (products == null) {
                    call.reject("PortraitWorksStore products list is null");
                } else {
                    JSObject response = buildInitializeResponseObject(products);
                    call.resolve(response);
                }
            }

            @Override
            public void onError(String errorMessage) {
                call.reject(errorMessage);
            }
        });
    }

    @PluginMethod
    public void get(PluginCall call) {
        Log.d(getLogTag(), "InAppPurchasePlugin.get");

        // Validate call
        if (rejectCallIfNotInitialized(call)) {
            return;
        }

        String productId = call.getString("productId");

        Product product = store.getProduct(productId);
        if (product == null) {
            // The missing ID is included in the rejection message so the JavaScript side can tell
            // which lookup failed.
            call.reject(String.format(Locale.getDefault(), "Could not find product %s", productId));
        } else {
            JSObject response = buildProductObject(product);
            call.resolve(response);
        }
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        Log.d(getLogTag(), "InAppPurchasePlugin.purchase");

        // Validate call
        if (rejectCallIfNotInitialized(call)) {
            return;
        }

        String productId = call.getString("productId");
        store.purchaseProduct(getActivity(), productId, new PortraitWorksStorePurchaseListener() {

            @Override
            public void onPurchaseDone(String status, Product product, String errorMessage) {
                JSObject response = new JSObject();
                response.put("state", status);
                response.put("product", buildProductObject(product));

                if (errorMessage != null) {
                    response.put("error", errorMessage);
                }

                call.resolve(response);
            }

            @Override
            public void onError(String errorMessage) {
                call.reject(errorMessage);
            }
        });
    }

    @PluginMethod
    public void canMakePayments(PluginCall call) {
        Log.d(getLogTag(), "InAppPurchasePlugin.canMakePayments");

        // Validate call
        if (rejectCallIfNotInitialized(call)) {
            return;
        }

        JSObject response = new JSObject();
        response.put("canMakePayments", store.canMakePayments());
        call.resolve(response);
    }

    /**
     * Returns true after it has already rejected the call, so callers must return at once and
     * never answer the call a second time.
     */
    private boolean rejectCallIfNotInitialized(PluginCall call) {
        if (store == null || !store.isInitialized()) {
            call.reject("InAppPurchasePlugin has not been initialized");
            return true;
        }
        return false;
    }

    private JSObject buildInitializeResponseObject(List<Product> products) {
        JSObject response = new JSObject();

        JSArray productsArray = new JSArray();
        for (Product product : products) {
            productsArray.put(buildProductObject(product));
        }

        response.put("products", productsArray);
        return response;
    }

    /**
     * get, initialize and purchase all use this one shape, so a field added here appears in all
     * three responses.
     */
    private JSObject buildProductObject(Product product) {
        JSObject productObject = new JSObject();
        productObject.put("id", product.getId());
        productObject.put("name", product.getName());
        productObject.put("price", product.getPrice());
        productObject.put("priceMicros", product.getPriceMicros());
        productObject.put("state", product.getState());
        return productObject;
    }
}
