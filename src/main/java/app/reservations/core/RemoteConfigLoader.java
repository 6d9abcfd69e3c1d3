/*
 * Fetches Firebase Remote Config values, caches them in SharedPreferences and reports whether a
 * promotion is running. fetchRemoteConfig applies settings and defaults, then waits for the task
 * it starts. On success it reads five values and hands them to saveRemoteConfig. That method
 * commits them to the package-named preferences file, then calls isPromoActive to read them back
 * and post the result to an optional callback. isPromoActive can also be called alone; it returns
 * false until a save has stored a language list.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import gmin.app.reservations.ds.free.R;

import java.util.Locale;

/**
 * Handles fetching and saving Firebase Remote Config data.
 * Used to determine promotional campaign status and related settings.
 */
public class RemoteConfigLoader {

    /**
     * Stores remote config data in SharedPreferences and optionally sends a message
     * back to a provided Handler.Callback with promo status.
     */
    private void saveRemoteConfig(Context context, Handler.Callback callback, String active_Langs,
                                  long promoStart, long promoEnd, long freeUith, long maxRez_webAciveNoAds) {
        // This must be the same preferences file that isPromoActive reads, or the status check
        // would see old values.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.FCMRC_CMTX_101), active_Langs);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_102), promoStart);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_103), promoEnd);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_7014), freeUith);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_7114), maxRez_webAciveNoAds);
        // commit writes synchronously, so the isPromoActive call just below reads the values
        // stored here.
        editor.commit();

        // With a null callback the values are only cached; otherwise arg1 carries 1 for an active
        // promo and 0 for none.
        if (callback != null) {
            Handler handler = new Handler(callback);
            Message message = new Message();
            if (!isPromoActive(context)) {
                message.arg1 = 0; // promo not active
            } else {
                message.arg1 = 1; // promo active
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Determines if a promotional campaign is currently active based on
     * app language and current device time.
     */
    public boolean isPromoActive(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // A missing language list marks that nothing was ever saved; the -1 defaults make both
        // promo bounds lie in the past.
        String activeLangs = prefs.getString(context.getString(R.string.FCMRC_CMTX_101), null);
        long promoStart = prefs.getLong(context.getString(R.string.FCMRC_CMTX_102), -1);
        long promoEnd = prefs.getLong(context.getString(R.string.FCMRC_CMTX_103), -1);
        long freeUitHorizon = prefs.getLong(context.getString(R.string.FCMRC_CMTX_7014), 1);

        // check if a promo data exists
        if (activeLangs == null) {
            return false;
        }

        // Check if current language is included in active promo languages
        boolean appInLang = false;
        // Entries are split on commas only and compared untrimmed. For example, "de,pl" matches a
        // default language of "pl", but the entry " pl" in "de, pl" does not.
        for (String lng : activeLangs.split(",")) {
            if (lng.toLowerCase().equals(Locale.getDefault().getLanguage().toLowerCase())) {
                appInLang = true;
                break;
            }
        }
        if (!appInLang) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Both bounds are exclusive: with start 1000 and end 2000, now = 1500 is active, while
        // 1000 or 2000 is not.
        if (now > promoStart && now < promoEnd) {
            return true;
        }

        return false;
    }

    /**
     * Fetches Firebase Remote Config asynchronously and stores values locally.
     */
    public void fetchRemoteConfig(Activity activity, Handler.Callback callback) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .d(60)
                .build();

        // Settings and defaults are set before the fetch starts; until fetched values arrive,
        // reads fall back to the XML defaults.
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.fb_rcfg_ad_defaults);

        // The listener is registered with the activity, so it follows that activity's lifecycle.
        remoteConfig.i().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {

            @Override
            public void onComplete(Task<Boolean> task) {
                // A failed task stores nothing and sends no callback message, so the earlier cache
                // stays in effect.
                if (task.isSuccessful()) {
                    // fetch values
                    String active_Langs = remoteConfig.getString(activity.getString(R.string.FCMRC_CMTX_101));
                    // Remote parameter names are the same string resources later used as
                    // preference keys.
                    long promoStart = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_102));
                    long promoEnd = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_103));
                    long freeUitHorizon = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_7014));
                    long maxRez_webAciveNoAds = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_7114));

                    // cache values
                    saveRemoteConfig(activity, callback, active_Langs, promoStart, promoEnd, freeUitHorizon, maxRez_webAciveNoAds);
                }
            }
        });
    }

}
