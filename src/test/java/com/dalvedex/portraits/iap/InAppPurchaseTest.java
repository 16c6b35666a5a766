/*
 * Tests purchases both through the plugin and on stores built directly over a billing client whose
 * answers the test queues. Every store in this class is given the same preferences file. Listener
 * callbacks are gathered in results in the order they arrive, and the main looper is idled
 * whenever queued callbacks must run before the next check.
 */
package com.dalvedex.portraits.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dalvedex.portraits.host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private static final String PREMIUM = "premium_portraits";
    private static final String STYLES = "extra_styles";

    /**
     * Shared by every store that a test builds.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("PortraitWorksIAPPreferences", Context.MODE_PRIVATE);
    private final List<String> results = new ArrayList<>();
    private BillingClient client;

    @Test
    public void initializesGetsAndPurchasesThroughThePlugin() throws Exception {
        AppHost host = AppHost.start();
        // Before initialize, the plugin rejects canMakePayments with this message.
        assertEquals("InAppPurchasePlugin has not been initialized", host.call("InAppPurchasePlugin", "canMakePayments",
                new JSONObject()).getJSONObject("error").getString("message"));

        // Both requested products come back, and neither is owned yet.
        JSONArray products = host.call("InAppPurchasePlugin", "initialize",
                new JSONObject().put("productIds", new JSONArray(Arrays.asList(PREMIUM, STYLES))))
                .getJSONObject("data").getJSONArray("products");
        assertEquals(2, products.length());
        for (int i = 0; i < products.length(); i++) {
            assertEquals("not-owned", products.getJSONObject(i).getString("state"));
        }
        JSONObject premium = host.call("InAppPurchasePlugin", "get", new JSONObject().put("productId", PREMIUM)).getJSONObject("data");
        assertEquals("Premium portraits", premium.getString("name"));
        assertEquals("$4.99", premium.getString("price"));
        // An id that was not given to initialize is rejected.
        assertFalse(host.call("InAppPurchasePlugin", "get", new JSONObject().put("productId", "nope")).getBoolean("success"));

        JSONObject purchase = host.call("InAppPurchasePlugin", "purchase", new JSONObject().put("productId", PREMIUM)).getJSONObject("data");
        // With no answer queued for the billing flow, the purchase ends cancelled and the product
        // stays not owned.
        assertEquals("cancelled", purchase.getString("state"));
        assertEquals("user cancelled the purchase", purchase.getString("error"));
        assertEquals("not-owned", purchase.getJSONObject("product").getString("state"));
        assertTrue(host.call("InAppPurchasePlugin", "canMakePayments", new JSONObject())
                .getJSONObject("data").getBoolean("canMakePayments"));
    }

    /** A store initialized on a billing client of its own (kept in client), as InAppPurchasePlugin builds them. */
    private PortraitWorksStore initializedStore() {
        PortraitWorksStore store = new PortraitWorksStore(Arrays.asList(PREMIUM, STYLES), preferences);
        client = BillingClient.newBuilder(null).setListener(store).enablePendingPurchases().build();
        store.initialize(client, null);
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    private void purchase(PortraitWorksStore store, String productId) {
        store.purchaseProduct(null, productId, new PortraitWorksStorePurchaseListener() {
            @Override
            public void onPurchaseDone(String purchaseState, Product product, String message) {
                // Records the purchase state together with the product's own state, for example
                // "complete owned".
                results.add(purchaseState + " " + product.getState());
            }

            @Override
            public void onError(String message) {
                results.add(message);
            }
        });
    }

    @Test
    public void aCompletedPurchaseIsOwnedAcknowledgedAndKept() {
        PortraitWorksStore store = initializedStore();
        // Queues the answer that the next billing flow will give.
        client.answerNextBillingFlow(Purchase.PurchaseState.PURCHASED);
        purchase(store, PREMIUM);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("complete owned"), results);
        // Asks the client for its purchases to confirm that the store acknowledged the completed
        // one.
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (result, purchases) -> results.add("acknowledged " + purchases.get(0).isAcknowledged()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("acknowledged true", results.get(1));

        // A fresh store on a new client, with the same preferences, starts with the premium
        // product owned and the other product not owned.
        PortraitWorksStore restarted = initializedStore();
        assertEquals(ProductState.OWNED, restarted.getProduct(PREMIUM).getState());
        assertEquals(ProductState.NOT_OWNED, restarted.getProduct(STYLES).getState());
    }

    @Test
    public void aPendingPurchaseIsPurchasingAndOnlyOneFlowRunsAtATime() {
        PortraitWorksStore store = initializedStore();
        client.answerNextBillingFlow(Purchase.PurchaseState.PENDING);
        purchase(store, STYLES);
        // This second purchase is started before the looper runs, so it finds the first one still
        // in progress. It is refused at once, which is why its error is recorded first.
        purchase(store, PREMIUM);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the pending answer has been delivered the flow is over, so this call fails only
        // because its id is unknown.
        purchase(store, "unknown");
        // A pending purchase is reported as complete, with the product in the purchasing state.
        assertEquals(Arrays.asList("Cannot start a purchase while one is in-progress", "complete purchasing",
                "Unknown product ID: unknown"), results);
    }
}
