// Stand-in for Google Mobile Ads' ad request type under its obfuscated name (not served here);
// com.google.android.gms.ads.AdRequest extends it.
package v1;

public abstract class f_2 {
}
