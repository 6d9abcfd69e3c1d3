// Stand-in for Google Mobile Ads' InitializationStatus under its obfuscated name (not served here).
package b2;

public class b_2 {
}
