/*
 * Pins an activity to the orientation it currently shows, and later releases it. lockToRotation
 * works out whether the device's natural orientation is landscape by comparing the configuration
 * orientation with the display rotation. It then maps the rotation to the matching fixed
 * orientation. unlockOrientation hands the choice back to the system, and both methods ignore
 * errors.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class ScreenOrientation {

    public static void lockToRotation(Activity activity) {

        try {

            WindowManager windowManager=(WindowManager) activity.getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE);
            Configuration config=activity.getResources().getConfiguration();
            int rotation=windowManager.getDefaultDisplay().getRotation();

            // Landscape at rotation 0 or 180, or portrait at 90 or 270, means the device's natural
            // orientation is landscape, as on many tablets.
            if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE
                    && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                    || (config.orientation == Configuration.ORIENTATION_PORTRAIT
                    && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                // On naturally landscape devices rotation 0 is landscape and 90 is reverse
                // portrait, so the mapping is shifted by a quarter turn from the portrait case.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_180:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            } else {
                // On naturally portrait devices rotation 0 is portrait, 90 landscape, 180 reverse
                // portrait and 270 reverse landscape.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }
            }
        } catch (Exception e) {
        }

    }

    public static void unlockOrientation(Activity activity) {
        try {
            // UNSPECIFIED lets the system choose the orientation again after lockToRotation.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {
        }
    }
}
