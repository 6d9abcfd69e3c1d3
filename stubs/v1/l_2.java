// Stand-in for Google Mobile Ads' LoadAdError under its obfuscated name (not served here).
package v1;

public class l_2 extends a_2 {
}
