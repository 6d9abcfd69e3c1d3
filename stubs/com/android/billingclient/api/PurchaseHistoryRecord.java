// Stand-in for Play Billing's PurchaseHistoryRecord (not served here). Only purchases that a
// test records through BillingClient.recordPurchaseForTest are listed.
package com.android.billingclient.api;

import java.util.List;

public class PurchaseHistoryRecord {
    private final long purchaseTime;
    private final String purchaseToken;
    private final List<String> skus;

    PurchaseHistoryRecord(long purchaseTime, String purchaseToken, List<String> skus) {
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
