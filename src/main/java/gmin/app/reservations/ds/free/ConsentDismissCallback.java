package gmin.app.reservations.ds.free;

import app.reservations.core.AdConsentHelper;

/**
 * Runs when the shown form closes. It moves on only when the consent status is 3 and
 * hasConsentSetA holds. Otherwise it loads and shows the form again.
 */
class ConsentDismissCallback implements b4.b_2.a_2 {

    final ConsentLoadCallback loadCallback;

    ConsentDismissCallback( ConsentLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void a(b4.e_2 formError) {
        // Handle dismissal by reloading form.
        if( loadCallback.outer.consentInfo.a() == 3 )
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
