// Stand-in for the consent SDK's ConsentForm (+ OnConsentFormDismissedListener as a_2) under
// obfuscated names. Offline no form is ever loaded, so nothing here implements it.
package b4;

import android.app.Activity;

public interface b_2 {
    /** show. */
    void a(Activity activity, a_2 dismissedListener);

    interface a_2 {
        void a(e_2 formError);
    }
}
