// Stand-in for the consent SDK's ConsentInformation (+ update listeners
// OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure). There is
// no consent server: an info update fails with the offline error code 2, no form is available and
// the status stays unknown (0).
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> onFailure.onConsentInfoUpdateFailure(
                new FormError(FormError.ErrorCode.INTERNET_ERROR)));
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    /** getConsentStatus: 0 unknown, 1 not required, 2 required, 3 obtained. */
    public int getConsentStatus() {
        return 0;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
