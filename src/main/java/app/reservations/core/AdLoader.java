package app.reservations.core;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads a banner into the given container with the consent-aware request of AdConsentHelper.
 */
public class AdLoader {

    public void loadAd(Context context, LinearLayout container) {
        if (container == null) return;
        AdRequest adRequest = new AdConsentHelper().buildAdRequest(context);
        if (adRequest == null) return;
        AdView adView = new AdView(context);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(adRequest);
    }
}
