// Stand-in for Google Play Billing Library 1.x's SkuDetails (com.android.billingclient:billing, whose 1.x
// form no registry here serves): a product as the store describes it in JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    final String originalJson;
    final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
