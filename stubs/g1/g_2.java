// Stand-in for Play Billing's PurchasesResponseListener under its obfuscated name.
package g1;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface g_2 {
    void a(BillingResult billingResult, List<Purchase> list);
}
