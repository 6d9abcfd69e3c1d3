/*
 * Builds a consent-aware request through AdConsentHelper. When one is returned, it replaces the
 * container's content with a new banner-size AdView and starts the load. A null container or a
 * null request leaves the container as it was.
 */
package app.reservations.core;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Loads a banner into the given container with the consent-aware request of AdConsentHelper.
 */
public class AdLoader {
    final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

    public void loadAd(Context context, LinearLayout container) {
        if (container == null) return;
        AdRequest adRequest = new AdConsentHelper().buildAdRequest(context);
        if (adRequest == null) return;
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(adRequest);
    }
}
