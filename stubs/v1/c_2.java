// Stand-in for Google Mobile Ads' AdListener under its obfuscated name (not served here):
// Z() clicked, e(l_2) failed to load, h() loaded, n() opened.
package v1;

public abstract class c_2 {
    public void Z() {
    }

    public void e(l_2 loadAdError) {
    }

    public void h() {
    }

    public void n() {
    }
}
