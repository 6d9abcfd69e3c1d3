/*
 * Tells whether the app can write to shared external storage, using the permission model of the
 * running Android version.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

/** Whether the app may use the public external storage root. */
public class StorageHelper {
    public boolean hasStorageAccess(Activity activity) {
        // From Android 11 (R) on, this needs the all-files-access grant instead of the legacy
        // write permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return Environment.isExternalStorageManager();
        return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
