// Stand-in for Google Mobile Ads' AdListener (not served here):
// onAdClicked() clicked, onAdFailedToLoad(LoadAdError) failed to load, onAdLoaded() loaded,
// onAdOpened() opened.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
