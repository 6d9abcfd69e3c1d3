// Stand-in for Play Billing's BillingFlowParams (+ Builder) (not served here).
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;

    BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** newBuilder. */
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        /** setSkuDetails. */
        public Builder b(SkuDetails details) {
            skuDetails = details;
            return this;
        }

        /** build. */
        public BillingFlowParams a() {
            // Unlike Play Billing, build here accepts missing SkuDetails without throwing.
            return new BillingFlowParams(skuDetails);
        }
    }
}
