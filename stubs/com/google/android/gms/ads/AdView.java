// Stand-in for Google Mobile Ads' banner AdView (not served here). There is no ad server: a load
// reports failure to the listener and nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private v1.c_2 adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(v1.c_2 listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        b(request);
    }

    /** loadAd under its obfuscated name. */
    public void b(v1.f_2 request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.e(new v1.l_2());
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
