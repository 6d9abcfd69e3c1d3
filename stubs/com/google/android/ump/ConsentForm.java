// Stand-in for the consent SDK's ConsentForm (+ OnConsentFormDismissedListener). Offline no form is
// ever loaded, so nothing here implements it.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener dismissedListener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
