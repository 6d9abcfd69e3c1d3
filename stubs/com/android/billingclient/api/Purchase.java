// Stand-in for Play Billing's Purchase (not served here). The stand-in has no
// purchases, so none is ever made. It carries the same three values as a history record.
package com.android.billingclient.api;

import java.util.List;

public class Purchase extends PurchaseHistoryRecord {

    Purchase(long purchaseTime, String purchaseToken, List<String> skus) {
        super(purchaseTime, purchaseToken, skus);
    }
}
