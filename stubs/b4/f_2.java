// Stand-in for the consent SDK's UserMessagingPlatform (+ form load listeners b_2 success, a_2
// failure) under obfuscated names. There is no consent server: a form load fails with the offline
// error code 2.
package b4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f_2 {
    /** getConsentInformation. */
    public static c_2 a(Context context) {
        return new c_2();
    }

    /** loadConsentForm. */
    public static void b(Context context, b_2 onLoaded, a_2 onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> onFailure.b(new e_2(e_2.INTERNET_ERROR)));
    }

    public interface b_2 {
        void a(b4.b_2 consentForm);
    }

    public interface a_2 {
        void b(e_2 formError);
    }
}
