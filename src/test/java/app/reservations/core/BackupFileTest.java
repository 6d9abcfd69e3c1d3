/*
 * Checks BackupFile against the database and settings. Creating a backup and restoring it into
 * emptied tables brings back every listed table's rows and a settings value. Zipping into a
 * missing folder reports failure. Restoring from a missing file or from a file with an unknown
 * section fails and leaves the rows as they were. rows() turns the listed tables into one text
 * snapshot, so comparing two snapshots compares row counts, order and values. setUp seeds one row
 * in each history and photo table so those tables take part in the round trip.
 */
package app.reservations.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.DbUpgrader;
import gmin.app.reservations.ds.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupFileTest {

    /**
     * The tables that rows() snapshots and the round-trip test empties before restoring. This list
     * includes the tables seeded in setUp.
     */
    private static final int[] TABLES = {R.string.db_tbl_servant, R.string.db_tbl_resource,
            R.string.db_tbl_resourceprice, R.string.db_tbl_service, R.string.db_tbl_user,
            R.string.db_tbl_cuphoto, R.string.db_tbl_reservation, R.string.db_tbl_todotask,
            R.string.db_tbl_history, R.string.tbl_history_rsv_service, R.string.tbl_history_cu_rsv,
            R.string.tbl_timeline};

    private Activity act;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsStore(act).initDatabase("");
        db = new DatabaseHelper(act);
        new DbUpgrader().upgradeSchema(act, db);
        // The seed leaves these tables empty: one row each.
        ContentValues cv = new ContentValues();
        cv.put(act.getString(R.string.tc_hist_title), "Stay");
        cv.put(act.getString(R.string.tc_hist_rsv_paymentTotal), 120.5);
        long hist = HistoryRepository.insertHistory(cv, act, db);
        cv = new ContentValues();
        cv.put(act.getString(R.string.tc_hrs_hist_id), hist);
        cv.put(act.getString(R.string.tc_hrs_srvc_name), "Breakfast");
        cv.put(act.getString(R.string.tc_hrs_rsv_srvc_amount), 2);
        ServiceHistoryTable.insertRow(cv, act, db);
        cv = new ContentValues();
        cv.put(act.getString(R.string.tc_hcur_hist_id), hist);
        cv.put(act.getString(R.string.tc_hcur_cu_name), "Berg Anna");
        CuHistoryTable.insertRow(cv, act, db);
        cv = new ContentValues();
        cv.put(act.getString(R.string.tc_cuphoto_cuId), 1);
        cv.put(act.getString(R.string.tc_cuphoto_fname), "p1.jpg");
        CuPhotoStore.insert(cv, act, db);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Writes each table as name:count, then one line per row in _id order with every column value
     * followed by '|'. A null column appends "null", so null and empty text stay distinct.
     */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        for (int t : TABLES) {
            Cursor c = db.getReadableDatabase().query(act.getString(t), null, null, null, null, null, "_id");
            sb.append(act.getString(t)).append(':').append(c.getCount()).append('\n');
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append('|');
                sb.append('\n');
            }
            c.close();
        }
        return sb.toString();
    }

    @Test
    public void backupRestoresIntoEmptiedDatabase() {
        String sign = act.getString(R.string.app_cfg_param_sms_sign);
        // Sets a settings value so the round trip also checks that settings come back from the
        // backup.
        SettingsStore.writeConfigValue(act, sign, "Hotel Mare");
        String folder = act.getFilesDir().getAbsolutePath();
        String path = BackupFile.createBackup(folder, act, db);
        assertNotNull(path);
        String before = rows();

        // Every listed table is emptied and the setting changed, so matching afterwards can only
        // come from the restore.
        for (int t : TABLES) db.getWritableDatabase().delete(act.getString(t), null, null);
        SettingsStore.writeConfigValue(act, sign, "changed");

        assertTrue(BackupFile.restoreBackup(true, BackupFile.MODE_DECRYPT, path, act, db));
        assertEquals(before, rows());
        assertEquals("Hotel Mare", SettingsStore.readConfigValue(act, sign));
    }

    @Test
    public void zipIntoAFolderThatIsNotThereReportsFailure() {
        String folder = act.getFilesDir().getAbsolutePath();
        // createBackup returns the backup's path, and its file name becomes the zip entry.
        String name = new File(BackupFile.createBackup(folder, act, db)).getName();
        assertTrue(BackupZipUtil.createBackup(folder, "b.zip", new String[]{name}));
        // The same entry into a folder that does not exist makes the zip report false.
        assertFalse(BackupZipUtil.createBackup(folder + "/gone", "b.zip", new String[]{name}));
    }

    @Test
    public void unknownSectionRollsBackTheRestore() throws Exception {
        String before = rows();
        // A path with no file behind it makes the restore report false.
        assertFalse(BackupFile.restoreBackup(true, BackupFile.MODE_DECRYPT, "/no/such/file.dsb", act, db));

        // Reaches the private static createCipher, invoked with a null receiver, so the test file
        // is encrypted the way BackupFile expects to read it.
        Method cipher = BackupFile.class.getDeclaredMethod("createCipher", Context.class, int.class);
        cipher.setAccessible(true);
        File bad = new File(act.getFilesDir(), "bad.dsb");
        CipherOutputStream out = new CipherOutputStream(new FileOutputStream(bad),
                (Cipher) cipher.invoke(null, act, Cipher.ENCRYPT_MODE));
        // A header line, then a section whose tag the restore does not recognise, carrying one
        // row.
        out.write("header\n<t>a99f</t><dr=1><f0>eA==</f0></dr>\n".getBytes());
        // Closing the CipherOutputStream finishes the cipher and writes the final block. Without
        // it the file would be cut short.
        out.close();
        assertFalse(BackupFile.restoreBackup(true, BackupFile.MODE_DECRYPT, bad.getPath(), act, db));
        // The snapshot matches the one taken before both failed restores, so any rows written
        // before the failure were rolled back.
        assertEquals(before, rows());
    }
}
