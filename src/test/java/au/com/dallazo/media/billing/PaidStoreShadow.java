package au.com.dallazo.media.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tests only: the billing stand-in's store as if the user paid, each purchase flow ending with a
 * purchase of the chosen product.
 */
@Implements(className = "com.android.billingclient.api.BillingClientImpl")
public class PaidStoreShadow {

    @RealObject
    private Object client;

    @Implementation
    protected int launchBillingFlow(Activity activity, BillingFlowParams params) throws JSONException {
        SkuDetails chosen = ReflectionHelpers.getField(params, "skuDetails");
        JSONObject receipt = new JSONObject()
                .put("orderId", "GPA.0000-0001")
                .put("productId", chosen.getSku())
                .put("purchaseToken", "paid-in-test")
                .put("purchaseTime", System.currentTimeMillis());
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(client, "purchasesListener");
        listener.onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase(receipt.toString(), "test-signature")));
        return BillingClient.BillingResponse.OK;
    }
}
