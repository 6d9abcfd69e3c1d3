// Stand-in for Play Billing's BillingClient (not served here). There is no store: it always answers
// unpaid. The connection succeeds, products, purchases and history are empty lists, a purchase flow
// is refused (3, billing unavailable) and never completes, and consuming finds nothing owned (8).
// Listeners are called on the main thread, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    BillingClient() {
    }

    /** newBuilder. */
    public static Builder c(Context context) {
        return new Builder();
    }

    public static class Builder {
        private g1.h_2 purchasesUpdatedListener;

        /** setListener. */
        public Builder c(g1.h_2 listener) {
            purchasesUpdatedListener = listener;
            return this;
        }

        /** enablePendingPurchases. */
        public Builder b() {
            return this;
        }

        /** build. */
        public BillingClient a() {
            return new BillingClient();
        }
    }

    /** startConnection. */
    public void g(g1.b_2 listener) {
        mainHandler.post(() -> listener.a(new BillingResult(0)));
    }

    /** queryPurchasesAsync. */
    public void e(String skuType, g1.g_2 listener) {
        mainHandler.post(() -> listener.a(new BillingResult(0), new ArrayList<>()));
    }

    /** querySkuDetailsAsync. */
    public void f(SkuDetailsParams params, g1.i_2 listener) {
        mainHandler.post(() -> listener.a(new BillingResult(0), new ArrayList<>()));
    }

    /** queryPurchaseHistoryAsync. */
    public void d(String skuType, g1.f_2 listener) {
        mainHandler.post(() -> listener.a(new BillingResult(0), new ArrayList<>()));
    }

    /** launchBillingFlow. */
    public BillingResult b(Activity activity, BillingFlowParams params) {
        return new BillingResult(3);
    }

    /** consumeAsync. */
    public void a(g1.c_2 params, g1.d_2 listener) {
        mainHandler.post(() -> listener.a(new BillingResult(8), params.purchaseToken));
    }
}
