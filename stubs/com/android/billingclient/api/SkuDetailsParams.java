// Stand-in for Google Play Billing Library 1.x's SkuDetailsParams (com.android.billingclient:billing, whose 1.x
// form no registry here serves): the skus and type of a sku details query.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    List<String> skus;
    String type;

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
