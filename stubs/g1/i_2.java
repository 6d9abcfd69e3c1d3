// Stand-in for Play Billing's SkuDetailsResponseListener under its obfuscated name.
package g1;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface i_2 {
    void a(BillingResult billingResult, List<SkuDetails> list);
}
