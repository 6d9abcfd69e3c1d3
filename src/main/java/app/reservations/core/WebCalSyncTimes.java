package app.reservations.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ds.free.ConnMonitorSrvc;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.webcal.SrvcWebCal;

/**
 * Manages timing checks for Web Calendar updates:
 * - Tracks last local data update times
 * - Tracks last successful web updates
 * - Determines whether new data exists that needs to be pushed to the web
 * - Starts ConnMonitorSrvc to handle synchronization when Web Calendar is active
 */
public class WebCalSyncTimes {

    // COMMON HELPERS

    private static long getLastGridUpdateTime(Context context) {
        // All four timestamps default to -1 when the key is missing. If neither side is stored, -1
        // > -1 is false, so there is no pending data. Once a local update is stored, any real
        // timestamp beats -1.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getLong(context.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), -1);
    }

    private static long getLastCoUpdateTime(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getLong(context.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), -1);
    }

    private static long getLastSuccessfulCoWebUpdateTime(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getLong(context.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), -1);
    }

    private static long getLastSuccessfulGridWebUpdateTime(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getLong(context.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), -1);
    }

    // CHECK METHODS (PUBLIC API)

    /**
     * Returns true if Co data was modified after the last successful web sync.
     */
    public static boolean hasNewCoData(Context context) {
        // The comparison is strict, so equal timestamps count as already synced.
        return getLastCoUpdateTime(context) > getLastSuccessfulCoWebUpdateTime(context);
    }

    /**
     * Returns true if Grid data was modified after the last successful web sync.
     */
    public static boolean hasNewGridData(Context context) {
        return getLastGridUpdateTime(context) > getLastSuccessfulGridWebUpdateTime(context);
    }

    /**
     * Starts ConnMonitorSrvc for pending data updates if:
     * - Web calendar is active
     * - Server is configured properly
     * - There is new local data to push
     */
    public static void startConnMonitorIfNeeded(Context context) {
        // Each guard returns early; the service starts only when all three pass.
        if (!ExpiryTracker.isWebcalActive(context)) {
            return;
        }
        if (!SrvcWebCal.isConfigured(context)) {
            return;
        }
        // New data in either table is enough to start the service.
        if (!hasNewCoData(context) && !hasNewGridData(context)) {
            return;
        }
        Intent intent = new Intent(context, ConnMonitorSrvc.class);
        intent.setAction("ConnMonitorSrvc:start");
        intent.putExtra("db", true);
        // On Android 8 and later, a service started this way must call startForeground shortly
        // after it starts.
        ContextCompat.startForegroundService(context, intent);
    }

    // UPDATE TIME SAVE METHODS

    /**
     * Saves local DB update time. Also notifies SrvcWebCal based on dbTableId:
     * - 1 = Co data
     * - 2 = Grid data
     */
    public void saveLastUpdateTime(Context context, long timestamp, int dbTableId) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Any dbTableId other than 1 or 2 writes nothing and starts no update, but the empty edit
        // is still committed.
        if (dbTableId == 1) {
            // The update starts before the new timestamp is committed below.
            SrvcWebCal.startUpdate(context, "GDC");
            editor.putLong(context.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), timestamp);

        } else if (dbTableId == 2) {
            SrvcWebCal.startUpdate(context, "GDG");
            editor.putLong(context.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), timestamp);
        }
        // commit() writes synchronously, so the value is on disk when this method returns. Its
        // boolean result is ignored.
        editor.commit();
    }

    /**
     * Updates the last successful Co sync timestamp.
     */
    public void saveLastSuccessfulCoWebUpdate(Context context, long timestamp) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(context.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), timestamp);
        editor.commit();
    }

    /**
     * Updates the last successful Grid sync timestamp.
     */
    public void saveLastSuccessfulGridWebUpdate(Context context, long timestamp) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(context.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), timestamp);
        editor.commit();
    }

}
