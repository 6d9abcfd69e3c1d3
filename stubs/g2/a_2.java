// Stand-in for Google Mobile Ads' InterstitialAd under its obfuscated name (not served here). There
// is no ad server: a load reports failure to its callback, so no interstitial ever exists.
package g2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class a_2 {
    /** load(Context, adUnitId, request, callback). */
    public static void b(Context context, String adUnitId, v1.f_2 request, b_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(new v1.l_2()));
    }

    /** setFullScreenContentCallback. */
    public abstract void c(v1.k_2 callback);

    /** show. */
    public abstract void e(Activity activity);
}
