// Stand-in for the consent SDK's ConsentInformation (+ update listeners b_2 success, a_2 failure)
// under obfuscated names. There is no consent server: an info update fails with the offline error
// code 2, no form is available and the status stays unknown (0).
package b4;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class c_2 {
    /** requestConsentInfoUpdate. */
    public void c(Activity activity, d_2 params, b_2 onSuccess, a_2 onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> onFailure.a(new e_2(e_2.INTERNET_ERROR)));
    }

    /** isConsentFormAvailable. */
    public boolean b() {
        return false;
    }

    /** getConsentStatus: 0 unknown, 1 not required, 2 required, 3 obtained. */
    public int a() {
        return 0;
    }

    public interface b_2 {
        void a();
    }

    public interface a_2 {
        void a(e_2 formError);
    }
}
