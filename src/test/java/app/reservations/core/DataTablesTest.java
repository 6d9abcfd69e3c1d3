/*
 * Round-trips one record through each of five table helpers against a schema built under
 * Robolectric: a customer, a servant, a to-do task, a history entry, and a photo tied to that
 * customer. setUp must run in this order before any insert: initialise the settings store's
 * database, open the helper, then upgrade the schema. tearDown closes the helper. Column keys are
 * not literals; they are string resources looked up through the activity, so the test follows
 * whatever names the resources hold.
 */
package app.reservations.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;

import app.db.DbUpgrader;
import gmin.app.reservations.ds.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTablesTest {

    private Activity act;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // A plain, fully set-up Activity serves as the Context for resource lookups and is the
        // context argument every table helper here takes.
        act = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsStore(act).initDatabase("");
        db = new DatabaseHelper(act);
        // The upgrade runs on the already opened helper; the inserts below rely on the init, open,
        // upgrade order having completed.
        new DbUpgrader().upgradeSchema(act, db);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Resolves a column name from its string resource id; every ContentValues key in this test
     * goes through here.
     */
    private String s(int id) {
        return act.getString(id);
    }

    @Test
    public void recordsAreStoredAndReadBack() {
        ContentValues cv = new ContentValues();
        cv.put(s(R.string.tc_user_name), "Anna");
        cv.put(s(R.string.tc_user_surname), "Berg");
        cv.put(s(R.string.tc_user_tel_no), "555 01");
        cv.put(s(R.string.tc_user_email), "");
        // Group and phonebook ids are given as -1 rather than left out of the values.
        cv.put(s(R.string.tc_user_group_id), -1);
        cv.put(s(R.string.tc_user_phonebook_id), -1);
        cv.put(s(R.string.tc_user_note), "");
        long user = UserTable.insertUser(cv, act, db);
        // Display mode 2 is expected to give surname then first name: "Berg" and "Anna" become
        // "Berg Anna".
        assertEquals("Berg Anna", UserTable.getDisplayName(act, db, user, 2));
        // A new customer with a telephone number and an empty email is expected to report contact
        // flags of 1.
        assertEquals(1, UserTable.getContactFlags(user, act, db));

        cv = new ContentValues();
        cv.put(s(R.string.tc_servant_name), "Mia");
        cv.put(s(R.string.tc_servant_const_id), 1003);
        long servant = ServantTable.insertServant(cv, act, db);
        assertEquals("Mia", ServantTable.getServantValues(servant, act, db).getAsString(s(R.string.tc_servant_name)));

        cv = new ContentValues();
        cv.put(s(R.string.tc_todotask_title), "Clean room");
        cv.put(s(R.string.tc_todotask_due_ts), 1900000000000L);
        long task = TodoTaskDao.insertTask(cv, act, db);
        assertEquals("Clean room", TodoTaskDao.loadTaskValues(task, act, db).getAsString(s(R.string.tc_todotask_title)));

        cv = new ContentValues();
        cv.put(s(R.string.tc_hist_title), "Stay done");
        cv.put(s(R.string.tc_hist_complete_ts), 1900000000000L);
        long hist = HistoryRepository.insertHistory(cv, act, db);
        assertEquals("Stay done", HistoryRepository.readHistoryValues(hist, act, db).getAsString(s(R.string.tc_hist_title)));

        cv = new ContentValues();
        // The photo row points at the customer inserted above, which is how loadByCuId finds
        // exactly one photo for that id.
        cv.put(s(R.string.tc_cuphoto_cuId), user);
        cv.put(s(R.string.tc_cuphoto_fname), "p1.jpg");
        long photo = CuPhotoStore.insert(cv, act, db);
        assertEquals("p1.jpg", CuPhotoStore.loadValues(photo, act, db).getAsString(s(R.string.tc_cuphoto_fname)));
        assertEquals(1, CuPhotoStore.loadByCuId(user, act, db).size());
    }
}
