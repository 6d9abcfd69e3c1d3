// Stand-in for Google Mobile Ads' FullScreenContentCallback under its obfuscated name (not served
// here): b() dismissed, c(a_2) failed to show, e() shown.
package v1;

public abstract class k_2 {
    public void b() {
    }

    public void c(a_2 adError) {
    }

    public void e() {
    }
}
