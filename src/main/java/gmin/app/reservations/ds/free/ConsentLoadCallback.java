/*
 * Runs when the platform has loaded a consent form. It stores the form on CsAppStartActivity and
 * then either shows it, with a ConsentDismissCallback that can loop back into another load, or
 * opens the next screen directly. The outer activity's consentInfo must already have been set by
 * requestConsent, since it is read here.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;

import app.reservations.core.AdConsentHelper;

class ConsentLoadCallback implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {

    final Activity activity;
    final CsAppStartActivity outer;

    ConsentLoadCallback(CsAppStartActivity appStartActivity, Activity activity) {
        this.outer = appStartActivity;
        this.activity = activity;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        final AdConsentHelper adHelper = new AdConsentHelper();

        // Stored on the outer activity so that show() below uses it; each reload replaces it with
        // the newest form.
        outer.consentForm = consentForm;
        // 2: consent status REQUIRED
        if (outer.consentInfo.getConsentStatus() == 2
                || (false == adHelper.hasConsentSetA(activity))) {
            // consent form has to be shown
            outer.consentState = outer.stepLoad ;
            // The dismiss callback gets this object so it can reach the outer activity and the
            // host activity together.
            outer.consentForm.show(activity, new ConsentDismissCallback (this));
        } else {
            // consent is not required and the user has already answered
            outer.openNextScreen(activity, "onConsentFormLoadSuccess() ConsentStatus != REQUIRED");
        }
    }

}
