/*
 * Handles the user closing the consent form that ConsentLoadCallback showed. It moves on to the
 * next screen only when the consent status is 3 and AdConsentHelper.hasConsentSetA reports true
 * for the host activity. In every other case it loads the form again through
 * CsAppStartActivity.loadConsentForm, so the form keeps coming back until that condition holds.
 */
package gmin.app.reservations.ds.free;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

import app.reservations.core.AdConsentHelper;

class ConsentDismissCallback implements ConsentForm.OnConsentFormDismissedListener {

    /**
     * Through this field every branch below reaches both the start activity (outer) and the host
     * activity.
     */
    final ConsentLoadCallback loadCallback;

    ConsentDismissCallback( ConsentLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        // Handle dismissal by reloading form.
        if( loadCallback.outer.consentInfo.getConsentStatus() == 3 )
        {
            if( true == new AdConsentHelper().hasConsentSetA(loadCallback.activity) ) {
                loadCallback.outer.openNextScreen(loadCallback.activity, "onConsentFormDismissed()");
            } else {
                loadCallback.outer.loadConsentForm(loadCallback.activity);
            }
        } else {
            loadCallback.outer.loadConsentForm(loadCallback.activity);
        }
    }
}
