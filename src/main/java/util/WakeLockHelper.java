/*
 * Wraps PowerManager for a timed partial wake lock, its release, and the check for and request of
 * the battery-optimisation exemption.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/** Partial wake locks and the battery-optimisation exemption of this app. */
public class WakeLockHelper {
    public PowerManager.WakeLock acquireLock(Context ctx, String tag) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // The 10-minute timeout (600000 ms) frees the CPU even if releaseLock is never called.
        wl.acquire(10 * 60 * 1000L);
        return wl;
    }

    public void releaseLock(Context ctx, PowerManager.WakeLock wl) {
        // Checking isHeld lets this run on a null, timed-out or already released lock without an
        // exception.
        if (wl != null && wl.isHeld())
            wl.release();
    }

    public boolean isIgnoringBatteryOptimizations(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    public void requestIgnoreBatteryOptimizations(Context ctx) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + ctx.getPackageName()));
        // NEW_TASK lets a non-activity Context, such as a service, start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
