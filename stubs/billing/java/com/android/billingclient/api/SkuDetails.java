/* Part of the Google Play billing stand-in described in BillingClient: one catalogue entry. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject details;

    /**
     * Accepts an empty productId or type, which the real constructor rejects with
     * IllegalArgumentException.
     */
    public SkuDetails(String json) throws JSONException {
        this.details = new JSONObject(json);
    }

    public String getSku() {
        return details.optString("productId");
    }

    public String getType() {
        return details.optString("type");
    }

    public String getTitle() {
        return details.optString("title");
    }

    public String getPrice() {
        return details.optString("price");
    }

    public long getPriceAmountMicros() {
        return details.optLong("price_amount_micros");
    }
}
