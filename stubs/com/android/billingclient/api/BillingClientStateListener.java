// Stand-in for Google Play Billing Library 1.x's BillingClientStateListener (com.android.billingclient:billing, whose 1.x
// form no registry here serves).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
