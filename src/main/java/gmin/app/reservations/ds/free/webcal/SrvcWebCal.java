package gmin.app.reservations.ds.free.webcal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.reservations.core.SettingsStore;

import gmin.app.reservations.ds.free.R;

/**
 * STAND-IN for the web calendar upload service. There is no web calendar server here, so the
 * service accepts an update request ("GDC" company data, "GDG" grid data) and stops at once
 * without sending anything.
 */
public class SrvcWebCal extends Service {

    /** The web calendar counts as set up when its order number and password are stored. */
    public static boolean isConfigured(Context context) {
        String orderNo = SettingsStore.readConfigValue(context, context.getString(R.string.appCfg_webCal_orderNo));
        String pass = SettingsStore.readConfigValue(context, context.getString(R.string.appCfg_webCal_pass));
        return orderNo != null && !orderNo.trim().isEmpty() && pass != null && !pass.trim().isEmpty();
    }

    public static void startUpdate(Context context, String what) {
        if (!isConfigured(context)) {
            return;
        }
        context.startService(new Intent(context, SrvcWebCal.class).setAction(what));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
