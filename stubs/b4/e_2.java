// Stand-in for the consent SDK's FormError under its obfuscated name (not served here).
package b4;

public class e_2 {
    /** The error code the start screen checks: 2 = no internet. */
    public static final int INTERNET_ERROR = 2;
    private final int errorCode;

    e_2(int errorCode) {
        this.errorCode = errorCode;
    }

    /** getErrorCode. */
    public int a() {
        return errorCode;
    }
}
