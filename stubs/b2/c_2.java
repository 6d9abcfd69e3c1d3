// Stand-in for Google Mobile Ads' OnInitializationCompleteListener under its obfuscated name.
package b2;

public interface c_2 {
    void a(b_2 initializationStatus);
}
