package gmin.app.reservations.ds.free;

import android.app.Activity;

import app.reservations.core.AdConsentHelper;

class ConsentLoadCallback implements b4.f_2.b_2 {

    final Activity activity;
    final CsAppStartActivity outer;

    ConsentLoadCallback(CsAppStartActivity appStartActivity, Activity activity) {
        this.outer = appStartActivity;
        this.activity = activity;
    }

    @Override
    public void a(b4.b_2 consentForm) {
        final AdConsentHelper adHelper = new AdConsentHelper();

        outer.consentForm = consentForm;
        // 2: consent status REQUIRED
        if (outer.consentInfo.a() == 2
                || (false == adHelper.hasConsentSetA(activity))) {
            // consent form has to be shown
            outer.consentState = outer.stepLoad ;
            outer.consentForm.a(activity, new ConsentDismissCallback (this));
        } else {
            // consent is not required and the user has already answered
            outer.openNextScreen(activity, "onConsentFormLoadSuccess() ConsentStatus != REQUIRED");
        }
    }

}
