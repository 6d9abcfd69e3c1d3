package tasks;

import android.app.Activity;

import app.reservations.core.BackupFile;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.SettingsStore;
import app.reservations.core.SyncTriggers;

import gmin.app.reservations.ds.free.R;

/**
 * Runs when the main screen is left with changes still pending: the database is written to the
 * backup folder (config bcp_path) and the upload time is set, so the changes count as saved.
 */
public class ExitTask {

    public void run(Activity host) {
        DatabaseHelper db = new DatabaseHelper(host.getApplicationContext());
        try {
            String folder = SettingsStore.readConfigValue(host, host.getString(R.string.app_cfg_param_bcp_path));
            if (folder != null && !folder.trim().isEmpty()
                    && BackupFile.createBackup(folder, host, db) != null) {
                SyncTriggers.setUploadTime(host, db, System.currentTimeMillis());
            }
        } finally {
            db.close();
        }
    }
}
