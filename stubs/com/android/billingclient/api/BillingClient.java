// Stand-in for Play Billing's BillingClient (not served here). There is no store: it answers unpaid.
// The connection succeeds, products and pending purchases are empty lists, a purchase flow is
// refused (3, billing unavailable) and never completes. The purchase history holds only what a
// test's own call to recordPurchaseForTest put there (nothing otherwise); consuming finds those
// purchases (0) and nothing else (8). Listeners are called on the main thread, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class BillingClient {
    private static final String HISTORY = "billing_standin_history";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences history;

    BillingClient(Context context) {
        history = context.getSharedPreferences(HISTORY, Context.MODE_PRIVATE);
    }

    /** Not in the real client, and the app never calls it: a test records a purchase of sku. */
    public static void recordPurchaseForTest(Context context, String sku, long purchaseTime) {
        context.getSharedPreferences(HISTORY, Context.MODE_PRIVATE).edit().putLong(sku, purchaseTime).commit();
    }

    /** newBuilder. */
    public static Builder c(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private g1.h_2 purchasesUpdatedListener;

        Builder(Context context) {
            this.context = context;
        }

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
            return new BillingClient(context);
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
        ArrayList<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Map.Entry<String, ?> e : history.getAll().entrySet())
            records.add(new PurchaseHistoryRecord((Long) e.getValue(), e.getKey(), Collections.singletonList(e.getKey())));
        mainHandler.post(() -> listener.a(new BillingResult(0), records));
    }

    /** launchBillingFlow. */
    public BillingResult b(Activity activity, BillingFlowParams params) {
        return new BillingResult(3);
    }

    /** consumeAsync. */
    public void a(g1.c_2 params, g1.d_2 listener) {
        int code = params.purchaseToken != null && history.contains(params.purchaseToken) ? 0 : 8;
        mainHandler.post(() -> listener.a(new BillingResult(code), params.purchaseToken));
    }
}
