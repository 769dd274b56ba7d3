// Stand-in for Google Play Billing Library 1.x's client (com.android.billingclient:billing, whose 1.x
// form no registry here serves). The Play Store is not here, so nothing is ever paid: setup succeeds, sku details come from the
// few in-app products below, a purchase flow ends as cancelled by the user with no purchase, and a
// consume finds nothing owned.
package com.android.billingclient.api;

import android.app.Activity;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

class BillingClientImpl extends BillingClient {

    /** The in-app products this stand-in's store knows, in the store's sku details form. */
    private static final String[] PRODUCTS = {
        "{\"productId\":\"grid_tv_week\",\"type\":\"inapp\",\"price\":\"A$4.99\",\"price_amount_micros\":4990000,"
                + "\"price_currency_code\":\"AUD\",\"title\":\"Grid TV Week Pass (Media App)\",\"description\":\"7 days of Grid TV\"}",
        "{\"productId\":\"grid_tv_month\",\"type\":\"inapp\",\"price\":\"A$14.99\",\"price_amount_micros\":14990000,"
                + "\"price_currency_code\":\"AUD\",\"title\":\"Grid TV Month Pass (Media App)\",\"description\":\"1 month of Grid TV\"}",
    };

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    BillingClientImpl(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        try {
            for (String product : PRODUCTS) {
                SkuDetails details = new SkuDetails(product);
                if (params.skus.contains(details.getSku()) && details.json.optString("type").equals(params.type)) {
                    found.add(details);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onSkuDetailsResponse(ready ? BillingResponse.OK : BillingResponse.DEVELOPER_ERROR, ready ? found : null);
    }

    /** The flow ends with no purchase: cancelled, or unavailable for a product the store does not know. */
    @Override
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean known = false;
        for (String product : PRODUCTS) {
            known |= params.skuDetails != null && product.equals(params.skuDetails.originalJson);
        }
        int response = !ready ? BillingResponse.DEVELOPER_ERROR
                : known ? BillingResponse.USER_CANCELED : BillingResponse.ITEM_UNAVAILABLE;
        purchasesListener.onPurchasesUpdated(response, null);
        return response == BillingResponse.USER_CANCELED ? BillingResponse.OK : response;
    }

    @Override
    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        listener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }
}
