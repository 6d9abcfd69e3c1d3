// Stand-in for Play Billing's BillingClientStateListener under its obfuscated name:
// a = onBillingSetupFinished, b = onBillingServiceDisconnected.
package g1;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    void a(BillingResult billingResult);

    void b();
}
