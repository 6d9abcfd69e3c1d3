// Stand-in for Google Mobile Ads' FullScreenContentCallback (not served here):
// onAdDismissedFullScreenContent() dismissed, onAdFailedToShowFullScreenContent(AdError) failed to
// show, onAdShowedFullScreenContent() shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
