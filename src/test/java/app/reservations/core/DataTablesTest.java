package app.reservations.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.util.Pair;

import app.db.DbUpgrader;
import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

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
        act = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsStore(act).initDatabase("");
        db = new DatabaseHelper(act);
        new DbUpgrader().upgradeSchema(act, db);
    }

    @After
    public void tearDown() {
        db.close();
    }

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
        cv.put(s(R.string.tc_user_group_id), -1);
        cv.put(s(R.string.tc_user_phonebook_id), -1);
        cv.put(s(R.string.tc_user_note), "");
        long user = UserTable.insertUser(cv, act, db);
        assertEquals("Berg Anna", UserTable.getDisplayName(act, db, user, 2));
        assertEquals(1, UserTable.getContactFlags(user, act, db));

        cv = new ContentValues();
        cv.put(s(R.string.tc_servant_name), "Mia");
        cv.put(s(R.string.tc_servant_const_id), 1003);
        long servant = ServantTable.insertServant(cv, act, db);
        assertEquals("Mia", ServantTable.getServantValues(servant, act, db).getAsString(s(R.string.tc_servant_name)));

        cv = new ContentValues();
        cv.put(s(R.string.tc_res_shortName), "Suite");
        cv.put(s(R.string.tc_res_available), 1);
        cv.put(s(R.string.tc_res_color), 0xFF00427B);
        long res = ResourceTable.insertResource(cv, act, db);
        cv = new ContentValues();
        cv.put(s(R.string.tc_rp_name), "Night");
        cv.put(s(R.string.tc_rp_price), 80.5);
        cv.put(s(R.string.tc_rp_resource_id), res);
        ResourcePriceDao.insert(cv, act, db);
        ContentValues resBack = ResourceTable.loadResourceValues(res, act, db);
        assertEquals("Suite", resBack.getAsString(s(R.string.tc_res_shortName)));
        assertEquals(Integer.valueOf(0xFF00427B), resBack.getAsInteger(s(R.string.tc_res_color)));
        assertEquals(Integer.valueOf(0), resBack.getAsInteger(s(R.string.tc_res_isGroupSeparator)));
        assertEquals("Suite", ResourceTable.getShortNameMap(act, db).get(res));
        ArrayList<RowValues> prices = ResourcePriceDao.getRecordsForResource(res, act, db);
        assertEquals(1, prices.size());
        assertEquals(80.5, prices.get(0).getValues().getAsDouble(s(R.string.tc_rp_price)), 0.0);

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
        cv.put(s(R.string.tc_cuphoto_cuId), user);
        cv.put(s(R.string.tc_cuphoto_fname), "p1.jpg");
        long photo = CuPhotoStore.insert(cv, act, db);
        assertEquals("p1.jpg", CuPhotoStore.loadValues(photo, act, db).getAsString(s(R.string.tc_cuphoto_fname)));
        assertEquals(1, CuPhotoStore.loadByCuId(user, act, db).size());
    }

    @Test
    public void resourceGroupsAndDeletion() {
        // The seeded resources come in three groups, each headed by a separator.
        ArrayList<Pair<Long, String>> groups = ResourceTable.getGroupSeparators(act, db);
        assertEquals(3, groups.size());
        assertEquals(s(R.string.text_Rooms), groups.get(0).second);

        // Deleting a resource takes its prices and reservations with it.
        long res = ResourceTable.loadResources(act, db).get(1).getRowId();
        assertTrue(ResourcePriceDao.getRecordsForResource(res, act, db).size() > 0);
        ContentValues rsv = new ContentValues();
        rsv.put(s(R.string.tc_reservation_srvc_id), res);
        rsv.put(s(R.string.tc_reservation_year), 2030);
        rsv.put(s(R.string.tc_reservation_month), 1);
        rsv.put(s(R.string.tc_reservation_day), 1);
        rsv.put(s(R.string.tc_reservation_duration), 1);
        long rsvId = ReservationRepository.insertReservation(rsv, act, db);
        ResourceTable.deleteResource(res, act, db);
        assertEquals(0, ResourceTable.loadResourceValues(res, act, db).size());
        assertEquals(0, ResourcePriceDao.getRecordsForResource(res, act, db).size());
        assertNull(ReservationRepository.getValuesById(rsvId, act, db));
    }
}
