/*
 * AsyncTask that sets up the Mobile Ads SDK and loads ads for one activity. doInBackground does no
 * ad work on its worker thread: it posts one runnable to the given handler, and that runnable
 * initializes MobileAds, loads a banner into the supplied AdView if there is one, and loads an
 * interstitial only when a stored preference value is non-zero. The loaded interstitial waits in a
 * field until showInterstitial, which rechecks the same preference; dismissing the ad finishes the
 * activity 600 ms later. adVisible is set by disableAds and showAds and by messages passed to
 * messageCallback.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import gmin.app.reservations.ds.free.R;

public class InterstitialAdTask extends AsyncTask {
    Activity activity;
    Handler handler;

    LinearLayout contentALayout = null, contentBLayout = null;
    private AdView adView;
    private InterstitialAd interstitialAd;
    final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Constructor without a banner: adView stays null, so only the interstitial path runs.
     */
    public InterstitialAdTask(Activity activity, Handler handler) {
        this.activity = activity;
        adView = null;
        interstitialAd = null;
        this.handler = handler;

        contentALayout = activity.findViewById(R.id.content_A_ll);
        contentBLayout = activity.findViewById(R.id.content_B_ll);
    }

    /**
     * Constructor with a banner; the given AdView gets a listener and its own ad request in
     * doInBackground.
     */
    public InterstitialAdTask(Activity activity, Handler handler, AdView adView) {
        this.activity = activity;
        this.adView = adView;
        interstitialAd = null;
        this.handler = handler;

        contentALayout = activity.findViewById(R.id.content_A_ll);
        contentBLayout = activity.findViewById(R.id.content_B_ll);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Integer doInBackground(Object... params) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The completion listener is empty, so loading below goes ahead without waiting
                // for initialization to finish.
                MobileAds.initialize( activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                AdConsentHelper adConsentHelper = new AdConsentHelper();
                ui.ActivitySetup.prepare(activity);

                if (null != adView) {
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }

                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }
                    });

                    // A null request from buildAdRequest skips the banner load; a second request
                    // is built separately for the interstitial.
                    AdRequest adRequest = adConsentHelper.buildAdRequest(activity);
                    if (adRequest != null) {
                        adView.loadAd(adRequest);
                    }
                }

                try {
                    AdRequest adRequest = adConsentHelper.buildAdRequest(activity);
                    Context thisActivity = (Context) activity;
                    SharedPreferences sharedPref = thisActivity.getSharedPreferences(thisActivity.getPackageName(), Context.MODE_PRIVATE);
                    if (null != adRequest) {
                        // Reads a long from the app-private preferences named after the package,
                        // keyed by a resource string; the default 0 means an unset value blocks
                        // the load.
                        if ((sharedPref.getLong(activity.getString(R.string.FCMRC_CMTX_7114), 0)) != 0) {

                            InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // A failed load leaves the field null, so showInterstitial
                                    // returns 1.
                                    interstitialAd = null;
                                }

                                @Override
                                public void onAdLoaded(InterstitialAd ad) {
                                    // Kept in the field so a later showInterstitial call can
                                    // display it.
                                    interstitialAd = ad;
                                    interstitialAd.setFullScreenContentCallback( new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Finish the activity shortly afterwards
                                            if (null != activity) {
                                                try {
                                                    // The finish is posted to the same handler with a
                                                    // 600 ms delay, not run directly in the callback.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.finish();
                                                        }
                                                    }, 600);
                                                } catch (Exception ex) {
                                                }

                                            }
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Cleared once the ad is shown, so later
                                            // showInterstitial calls return 1 and the same ad is
                                            // not shown twice.
                                            interstitialAd = null;
                                        }
                                    });

                                }
                            });


                        }
                    }
                } catch (Exception ex) {
                }
            }
        });

        return 1;
    }


    private boolean adEnabledFlag = false;
    /**
     * Starts true; disableAds, showAds and messageCallback are the only writers.
     */
    private boolean adVisible = true;

    /**
     * arg1 0 clears adVisible and 1 sets it, other values and null are ignored; returning false
     * lets the handler's own handleMessage run too.
     */
    Handler.Callback messageCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if( null != msg ) {
                if( msg.arg1 == 0)
                    adVisible = false;
                else
                if( msg.arg1 == 1 )
                    adVisible = true;
            }

            return false;
        }
    };

    public void disableAds(){
        adVisible = false;
    }

    public void showAds(){
        adVisible = true;
        // Sets adVisible first; the remote config result arrives through messageCallback and can
        // clear it again.
        new RemoteConfigLoader().fetchRemoteConfig(activity,messageCallback);
    }

    /**
     * Returns 0 only when show was called; 1 when no ad is loaded, the activity is null, the
     * preference value is 0, or an exception is swallowed.
     */
    public int showInterstitial(){
        int ret = 1;
        if( null!=interstitialAd && null != activity)
            try {
                SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                if ( (sharedPref.getLong(activity.getString(R.string.FCMRC_CMTX_7114),0)) != 0) {
                    interstitialAd.show(activity);
                    ret = 0;
                }
            }catch (Exception ex){
            }

        return ret;
    }


}
