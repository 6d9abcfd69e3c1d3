// Stand-in for Google Mobile Ads' AdError under its obfuscated name (not served here).
package v1;

public class a_2 {
}
