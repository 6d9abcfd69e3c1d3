/*
 * Picks a permission set by kind, asks the user for whichever permissions are still missing, and
 * checks the answers. requestPermissionsFor chooses one of the static arrays and a request code.
 * The answer arrives later, asynchronously, with that code. handlePermissionResult recognizes the
 * three codes defined here and shows a dialog when anything was refused.
 */
package app.reservations.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import gmin.app.reservations.ds.free.R;

public class PermissionHelper {

    /**
     * Default set, requested when permissionKind matches none of the switch cases.
     */
    static final String[] basePermissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.WAKE_LOCK
    };

    static final String[] contactsReadWritePermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    static final String[] contactsCallPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE
    };

    static final String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    static final String[] bluetoothPermissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    static final String[] bluetoothScanPermissions = {
            Manifest.permission.BLUETOOTH_SCAN,     // from 12.0
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    static final String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };

    static final String[] notificationPermissions = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Kinds 1 to 4 and the default case all reuse FOR_CONTACTS_REQUEST_CODE, so their answers are
     * handled the same way as contacts answers.
     */
    public static final int FOR_CONTACTS_REQUEST_CODE = 3892;
    public static final int FOR_CONTACTS_CALL_REQUEST_CODE = 3893;
    public static final int FOR_NOTIFICATIONS_REQUEST_CODE = 3894;

    /**
     * Returns 1 when any permission under one of the three known request codes was denied,
     * otherwise 0; other request codes are ignored and give 0. An interrupted request delivers
     * empty arrays, so the loop does nothing and 0 is returned. Exceptions from showing the dialog
     * are swallowed.
     */
    public static int handlePermissionResult(Activity act, Handler hh, int requestCode,
                                             String permissions[], int[] grantResults) {
        int permissionRefused = 0;
        if(requestCode == FOR_CONTACTS_REQUEST_CODE ||
            requestCode == FOR_CONTACTS_CALL_REQUEST_CODE ||
            requestCode == FOR_NOTIFICATIONS_REQUEST_CODE){
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionRefused = 1;
                }
            }
            if (permissionRefused == 1) {
                try {
                    ThemeUtils.showMessageDialog(act, act.getString(R.string.text_PermissionRequired));
                }catch (Exception e){}
            }
        }
        return permissionRefused;
    }

    public static boolean requestPermissionsFor(Activity act, Handler hh, int permissionKind) {
        String[] permissionsFor = basePermissions;
        int requestCode = FOR_CONTACTS_REQUEST_CODE;
        switch (permissionKind){
            case 1:
                permissionsFor = contactsReadWritePermissions;
                break;
            case 2:
                permissionsFor = locationPermissions;
                break;
            case 3:
                permissionsFor = cameraPermissions;
                break;
            case 4:
                permissionsFor = bluetoothPermissions;
                // On API 31 and later, the scan, advertise and connect permissions replace the
                // older Bluetooth set.
                if (Build.VERSION.SDK_INT >= 31) {
                    permissionsFor = bluetoothScanPermissions;
                }
                break;
            case 5:
                permissionsFor = contactsCallPermissions;
                requestCode = FOR_CONTACTS_CALL_REQUEST_CODE;
                break;
            case 6:
                permissionsFor = notificationPermissions;
                requestCode = FOR_NOTIFICATIONS_REQUEST_CODE;
                break;
        }// switch
        // From Marshmallow (6.0)  - the user grant permission while using the app and not at installation time

        boolean refused = false;
        int requestAgain = 0;
        // refused becomes true when any permission is not granted. requestAgain is set only for
        // such denied permissions, so it never triggers a request on its own.
        for (int i = 0; i < permissionsFor.length; i++) {
            // On API levels above 27, storage permissions are passed over: they are neither
            // checked nor counted.
            if (Build.VERSION.SDK_INT > 27 //android.os.Build.VERSION_CODES.O_MR1
                    && (permissionsFor[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || permissionsFor[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                continue;
            }

            if (androidx.core.content.ContextCompat.checkSelfPermission(act, permissionsFor[i])
                    != PackageManager.PERMISSION_GRANTED) {
                refused = true;
            } else {
                continue;
            }
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(act, permissionsFor[i])) {
                requestAgain = 1;
            }
        }// for
        if (requestAgain == 1 || refused) {
            // The whole chosen array is requested, already granted entries included. The user's
            // answer comes back later, so the return value only tells whether a request was made.
            androidx.core.app.ActivityCompat.requestPermissions(act, permissionsFor, requestCode);
        }

        return refused;
    }
}
