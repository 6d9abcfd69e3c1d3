/*
 * Runs the screen for a Bluetooth exchange of reservation data: the connect button checks location
 * (Android 10 and later) and permissions, creates a BluetoothSyncManager and starts it once the
 * adapter is on. The mirror button connects first if needed, then sends a mirror command. If the
 * user has to turn on location, the activity restarts itself with an "rsc" extra, and onStart then
 * clicks connect again. A partial wake lock, the database and the orientation lock last from
 * onCreate to onStop, where the sync is also stopped.
 */
package gmin.app.reservations.ds.free.sync;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import gmin.app.reservations.ds.free.R;

import java.util.Calendar;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.ScreenOrientation;
import app.reservations.core.SettingsStore;
import app.reservations.core.ThemeUtils;
import app.reservations.core.PermissionHelper;
import util.ByteUtils;

/**
 * Bluetooth-based exchange
 *
 */
public class BTmainActivity extends Activity {
    
    /**
     * Request code for the location settings screen, matched again in onActivityResult.
     */
    final int ENABLE_LOCATION_R_CODE = 18932;
    final Activity hostActivity = this;

    BluetoothSyncManager bluetoothSync;

    Handler handler;

    SettingsStore settingsStore = null;
    DatabaseHelper databaseHelper = null;

    /**
     * Partial wake lock taken in onCreate and released in onStop.
     */
    private PowerManager.WakeLock wakeLock = null;

    private void startSync() {
        // A manager without a socket cannot start, so it is dropped here; the next connect click
        // then builds a new one.
        if (bluetoothSync != null && bluetoothSync.getSocket() != null) {
            bluetoothSync.start(hostActivity);
        } else {
            ThemeUtils.showMessageDialog(hostActivity, getString(R.string.text_BluetoothInitFailedEx));
            bluetoothSync = null;
        }
    }
    private boolean hasBluetoothPermission() {
        // Permission counts as held only when requestPermissionsFor with group 4 returns false.
        // When the user grants a requested permission, onRequestPermissionsResult clicks connect
        // again.
        return true != PermissionHelper.requestPermissionsFor(hostActivity, handler, 4);
    }
    /**
     * Returns true when the caller must stop because a location hint is showing. Below Android 10
     * (Q) it always returns false, so no location check is done there.
     */
    private boolean ensureLocationEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        final LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!LocationManagerCompat.isLocationEnabled(locMgr)) {
            ThemeUtils.showUsageHint(hostActivity, null, getString(R.string.text_BtSyncLocationHint), new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    // arg1 == 1 is the hint's positive button; any other answer leaves the dialog
                    // closed and opens no settings screen.
                    if (msg.arg1 == 1) { // positive result
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_LOCATION_R_CODE);
                    }
                    return false;
                }
            });
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once location is on, the activity relaunches itself after 400 ms with rsc=1. onStart
        // sees that extra and clicks connect, so the flow continues without a second tap.
        if (requestCode == ENABLE_LOCATION_R_CODE) {
            final LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
            final boolean locationNotEnabled = !LocationManagerCompat.isLocationEnabled(locMgr);
            // The user left location off, so the screen closes with RESULT_CANCELED.
            if (locationNotEnabled) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(hostActivity, hostActivity.getClass());
                    intent.putExtra("rsc", 1);
                    hostActivity.setResult(Activity.RESULT_OK);
                    hostActivity.finish();
                    hostActivity.startActivity(intent);
                    hostActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 400);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(hostActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sync_activity);

        ScreenOrientation.lockToRotation(hostActivity);

        settingsStore = new SettingsStore(getApplicationContext());
        databaseHelper = new DatabaseHelper(getApplicationContext());

        handler = new Handler();

        // Without WAKE_LOCK permission, onCreate returns here: no wake lock is taken and neither
        // button gets a click listener.
        if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.WAKE_LOCK))
            return;

        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ds:lt:WL" + "7A43k93" + "aBT");
        if (wakeLock != null) {
            try {
                wakeLock.acquire();
            } catch (Exception ex) {
            }
        }

        // bluetoothSync is not created until the first click, so in onCreate the button always
        // shows the enable-Bluetooth text.
        if (bluetoothSync == null || null == bluetoothSync.adapter) 
            ((Button) findViewById(R.id.connect_btn)).setText(getString(R.string.text_enableBluetooth));

        findViewById(R.id.connect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Location checks come before permissions; while the location hint is showing,
                // this click does nothing more.
                if (true == ensureLocationEnabled())
                    return;
                if (!hasBluetoothPermission())
                    return;

                // The manager is built on the first click, or again after startSync dropped it or
                // when it has no adapter.
                if (bluetoothSync == null || null == bluetoothSync.adapter)
                    bluetoothSync = new BluetoothSyncManager(hostActivity, databaseHelper, settingsStore);

                // If the adapter is off, this click starts nothing.
                if (bluetoothSync.adapter.isEnabled()) { // enabled
                    startSync();
                }
            }
        });
        findViewById(R.id.req_mirror_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bluetoothSync == null)
                    return;

                // When not yet connected, this click only calls connect(); the user must tap again
                // to send.
                if (!bluetoothSync.isConnected()) {
                    bluetoothSync.connect();
                    return;
                }

                if (true == PermissionHelper.requestPermissionsFor(hostActivity, handler, 1))
                    return;

                Calendar.getInstance();
                byte[] payload;
                // A nine-byte buffer that ByteUtils fills with the mirror command and a long value
                // before it is sent.
                payload = new byte[9];
                ByteUtils.putCommand(BluetoothSyncManager.CMD_MIRROR, payload);
                ByteUtils.putLong(81139050L, payload);
                bluetoothSync.send(payload);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // On Android 12 (S) and later, a missing BLUETOOTH_SCAN triggers the group 4 request on
        // every resume. Otherwise the label switches to connect only when a socket exists, the
        // adapter is on and it is connectable and discoverable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissionsFor(hostActivity, handler, 4);
        } else {
            if (bluetoothSync != null && bluetoothSync.getSocket() != null && bluetoothSync.adapter.isEnabled() && bluetoothSync.adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                ((Button) findViewById(R.id.connect_btn)).setText(getString(R.string.text_connect));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A nonzero string id means a permission was refused, and only a generic dialog is shown.
        // A zero result retries the connect click, even for the group 1 request made by the mirror
        // button.
        int permErrStringId = PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults);
        if (permErrStringId != 0) {
            ThemeUtils.showMessageDialog(hostActivity, getString(R.string.text_PermissionRequired));
        } else {
            findViewById(R.id.connect_btn).callOnClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Only the relaunch in onActivityResult sets rsc; a normal launch gets the default -1 and
        // skips the auto-click.
        if ( getIntent().getIntExtra("rsc", -1) > -1 ) {
            findViewById(R.id.connect_btn).callOnClick();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Teardown order: stop the sync session, release the wake lock, close the database, then
        // unlock the screen rotation.
        if (bluetoothSync != null)
            bluetoothSync.stop(this, false);

        if (wakeLock != null) try { wakeLock.release(); } catch (Exception ex) {}
        if (databaseHelper!= null) { databaseHelper.close(); }
        ScreenOrientation.unlockOrientation(hostActivity);
    }

}
