// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback under its obfuscated name (not served
// here): a(l_2) failed, b(a_2) loaded.
package g2;

public abstract class b_2 {
    public void a(v1.l_2 loadAdError) {
    }

    public void b(a_2 interstitialAd) {
    }
}
