// Stand-in for Play Billing's ConsumeResponseListener under its obfuscated name.
package g1;

import com.android.billingclient.api.BillingResult;

public interface d_2 {
    void a(BillingResult billingResult, String purchaseToken);
}
