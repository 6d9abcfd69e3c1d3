// Stand-in for Play Billing's PurchaseHistoryResponseListener under its obfuscated name.
package g1;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public interface f_2 {
    void a(BillingResult billingResult, List<PurchaseHistoryRecord> list);
}
