// Stand-in for the consent SDK's FormError (not served here).
package com.google.android.ump;

public class FormError {
    private final int errorCode;

    FormError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public @interface ErrorCode {
        /** The error code the start screen checks: 2 = no internet. */
        int INTERNET_ERROR = 2;
    }
}
