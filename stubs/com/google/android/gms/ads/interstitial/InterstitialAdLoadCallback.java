// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (not served here):
// onAdFailedToLoad(LoadAdError) failed, onAdLoaded(InterstitialAd) loaded.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
