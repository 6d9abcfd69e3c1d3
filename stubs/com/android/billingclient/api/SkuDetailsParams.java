// Stand-in for Play Billing's SkuDetailsParams (+ Builder) (not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;
    final String type;

    SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    /** newBuilder. */
    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus = new ArrayList<>();
        private String type;

        /** setSkusList. */
        public Builder b(List<String> skuList) {
            skus = new ArrayList<>(skuList);
            return this;
        }

        /** setType. */
        public Builder c(String skuType) {
            type = skuType;
            return this;
        }

        /** build. */
        public SkuDetailsParams a() {
            // Unlike Play Billing, build here does not refuse an unset type.
            return new SkuDetailsParams(skus, type);
        }
    }
}
