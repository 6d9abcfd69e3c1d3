// Stand-in for Play Billing's BillingResult (not served here).
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** getResponseCode: 0 OK, 3 billing unavailable, 8 item not owned. */
    public int b() {
        return responseCode;
    }
}
