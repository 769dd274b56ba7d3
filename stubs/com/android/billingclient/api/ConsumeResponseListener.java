// Stand-in for Google Play Billing Library 1.x's ConsumeResponseListener (com.android.billingclient:billing, whose 1.x
// form no registry here serves).
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(int responseCode, String purchaseToken);
}
