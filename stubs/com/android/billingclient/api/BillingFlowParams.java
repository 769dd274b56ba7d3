// Stand-in for Google Play Billing Library 1.x's BillingFlowParams (com.android.billingclient:billing, whose 1.x
// form no registry here serves): what a purchase flow buys.
package com.android.billingclient.api;

public class BillingFlowParams {

    SkuDetails skuDetails;
    String accountId;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setAccountId(String accountId) {
            params.accountId = accountId;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
