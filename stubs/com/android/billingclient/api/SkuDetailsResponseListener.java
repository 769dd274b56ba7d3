// Stand-in for Google Play Billing Library 1.x's SkuDetailsResponseListener (com.android.billingclient:billing, whose 1.x
// form no registry here serves).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
