/*
 * Stand-in for Google Play billing (com.android.billingclient:billing 4.0.0), which needs the Play
 * Store and answers BILLING_UNAVAILABLE without it. Only the members the iap package calls. It
 * answers unpaid: the connection succeeds, product details come from catalogue.json beside this
 * class (an unlisted SKU is not returned), nothing is owned, and a billing flow ends with the user
 * cancelling, after launchBillingFlow has returned. Only a test's own call to answerNextBillingFlow
 * makes a flow end in a purchase, which queryPurchasesAsync then lists and acknowledgePurchase
 * acknowledges. Every answer comes on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = Collections.synchronizedList(new ArrayList<>());
    private Integer nextFlowPurchaseState;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainThread.post(() -> stateListener.onBillingSetupFinished(OK_RESULT));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        mainThread.post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails details : readCatalogue()) {
                if (details.getType().equals(params.getType()) && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
            responseListener.onSkuDetailsResponse(OK_RESULT, found);
        });
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        mainThread.post(() -> responseListener.onQueryPurchasesResponse(OK_RESULT, new ArrayList<>(purchases)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Integer purchaseState = nextFlowPurchaseState;
        nextFlowPurchaseState = null;
        mainThread.post(() -> {
            if (purchaseState == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "The user cancelled the billing flow"), null);
                return;
            }
            Purchase purchase = new Purchase(params.getSkuDetails().getSku(), purchaseState);
            purchases.add(purchase);
            listener.onPurchasesUpdated(OK_RESULT, Collections.singletonList(purchase));
        });
        return OK_RESULT;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        mainThread.post(() -> {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchase.acknowledge();
                    responseListener.onAcknowledgePurchaseResponse(OK_RESULT);
                    return;
                }
            }
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with that token"));
        });
    }

    /**
     * For tests only: the next billing flow ends in a purchase in the given Purchase.PurchaseState
     * instead of the user cancelling.
     */
    public void answerNextBillingFlow(int purchaseState) {
        nextFlowPurchaseState = purchaseState;
    }

    private static List<SkuDetails> readCatalogue() {
        List<SkuDetails> catalogue = new ArrayList<>();
        try (InputStream stream = BillingClient.class.getResourceAsStream("catalogue.json")) {
            JSONArray entries = new JSONArray(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                catalogue.add(new SkuDetails(entries.getJSONObject(i).toString()));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable billing catalogue", e);
        }
        return catalogue;
    }
}
