// Stand-in for Play Billing's SkuDetails (not served here). The stand-in store offers no products,
// so none is ever made.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, title, price;

    SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    /** getTitle. */
    public String a() {
        return title;
    }

    /** getPrice. */
    public String b() {
        return price;
    }

    /** getSku. */
    public String c() {
        return sku;
    }
}
