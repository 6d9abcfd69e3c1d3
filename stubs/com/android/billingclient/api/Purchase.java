// Stand-in for Play Billing's Purchase (not served here). The stand-in has no
// purchases, so none is ever made.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final long purchaseTime;
    private final String purchaseToken;
    private final List<String> skus;

    Purchase(long purchaseTime, String purchaseToken, List<String> skus) {
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.skus = skus;
    }

    /** getPurchaseTime. */
    public long b() {
        return purchaseTime;
    }

    /** getPurchaseToken. */
    public String c() {
        return purchaseToken;
    }

    /** getSkus. */
    public List<String> e() {
        return skus;
    }
}
