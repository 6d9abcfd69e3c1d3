/*
 * Exercises the static reservation repository and the instance-based reservation store over a
 * freshly upgraded schema holding one available resource. The first two tests insert reservations
 * through a helper that fills the date parts, a duration in days, the resource id, a state and a
 * persons list. They then read, search, change the state, update and delete those reservations.
 * Two state codes, booked and waiting-list, come from integer resources in setUp and decide
 * whether a reservation appears in range reads, conflict checks and purges. The last test pins
 * down what lookups of an unknown id return across the other table helpers: null, an empty string,
 * zero or an empty set.
 */
package app.reservations.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import app.db.DbUpgrader;
import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReservationRepositoryTest {

    private Activity act;
    private DatabaseHelper db;
    /**
     * Id of the resource that every inserted reservation is booked on; the range and conflict
     * queries filter by it.
     */
    private long resourceId;
    private int stateOk;
    private int stateCache;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsStore(act).initDatabase("");
        db = new DatabaseHelper(act);
        new DbUpgrader().upgradeSchema(act, db);
        ContentValues res = new ContentValues();
        res.put(act.getString(R.string.tc_res_shortName), "R-1");
        res.put(act.getString(R.string.tc_res_available), 1);
        resourceId = ResourceTable.insertResource(res, act, db);
        // The state codes are read from resources rather than hard-coded, so the assertions follow
        // whatever values the app defines.
        stateOk = act.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
        stateCache = act.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Stores only the date part of start, not its hour, and Calendar's zero-based month. Example:
     * day(2030, 4, 10, 0) with days 3 stores year 2030, month 4, day 10 and duration 3.
     */
    private long insert(Calendar start, int days, int state) {
        ContentValues cv = new ContentValues();
        cv.put(act.getString(R.string.tc_reservation_year), start.get(Calendar.YEAR));
        cv.put(act.getString(R.string.tc_reservation_month), start.get(Calendar.MONTH));
        cv.put(act.getString(R.string.tc_reservation_day), start.get(Calendar.DAY_OF_MONTH));
        cv.put(act.getString(R.string.tc_reservation_duration), days);
        cv.put(act.getString(R.string.tc_reservation_srvc_id), resourceId);
        cv.put(act.getString(R.string.tc_reservation_state), state);
        cv.put(act.getString(R.string.tc_reservation_title), "Room for two");
        cv.put(act.getString(R.string.tc_rsv_persons_list), "3,5");
        return ReservationRepository.insertReservation(cv, act, db);
    }

    /**
     * clear() first wipes the current time, so minutes, seconds and milliseconds are zero and only
     * the given fields are set; the month is zero-based.
     */
    private static Calendar day(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d, h, 0, 0);
        return c;
    }

    @Test
    public void reservationLifecycle() {
        // Starts on day 10 for 3 days; the conflict checks below treat day 12 as still taken.
        long id = insert(day(2030, 4, 10, 0), 3, stateOk);
        assertTrue(id > 0);

        ContentValues back = ReservationRepository.getValuesById(id, act, db);
        assertEquals(Integer.valueOf(10), back.getAsInteger(act.getString(R.string.tc_reservation_day)));
        assertEquals("3,5", back.getAsString(act.getString(R.string.tc_rsv_persons_list)));
        // parseIds splits the stored comma list "3,5" into two ids.
        assertEquals(2, ReservationRepository.parseIds(back.getAsString(act.getString(R.string.tc_rsv_persons_list))).size());

        // found by date range, and the overlap check sees it only where the days overlap
        ArrayList<RowValues> found = ReservationRepository.findInRange(-9999, resourceId, act, db,
                day(2030, 4, 11, 0).getTimeInMillis(), day(2030, 4, 11, 23).getTimeInMillis(), stateOk);
        // A window over day 11, from 00:00 to 23:00, lies inside the stay that starts on day 10,
        // so it yields exactly this row.
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).getRowId());
        // The third argument names a reservation to leave out. With -1 the booking counts and
        // overlaps from day 12. With its own id it does not clash with itself. Days 20 to 22 lie
        // outside it.
        assertTrue(ReservationRepository.hasConflict(act, db, -1, day(2030, 4, 12, 10).getTimeInMillis(),
                day(2030, 4, 15, 10).getTimeInMillis(), resourceId));
        assertFalse(ReservationRepository.hasConflict(act, db, id, day(2030, 4, 12, 10).getTimeInMillis(),
                day(2030, 4, 15, 10).getTimeInMillis(), resourceId));
        assertFalse(ReservationRepository.hasConflict(act, db, -1, day(2030, 4, 20, 10).getTimeInMillis(),
                day(2030, 4, 22, 10).getTimeInMillis(), resourceId));

        // the range reader gets the persons list as stored
        ContentValues inRange = new ReservationStore(act, db).queryReservationsInRange(2030, 4, 1, 2030, 4, 30).get(id);
        // The store's range read is keyed by reservation id and gives the persons list back
        // exactly as stored.
        assertEquals("3,5", inRange.getAsString(act.getString(R.string.tc_rsv_persons_list)));

        // moved to the waiting list: no longer in the grid's state, no longer taking the room
        new ReservationStore(act, db).updateState(id, stateCache);
        // After the state change the state reads as the waiting-list code and the price id reads
        // as -1. The booking no longer clashes, and it drops out of the range read.
        back = ReservationRepository.getValuesById(id, act, db);
        assertEquals(Integer.valueOf(stateCache), back.getAsInteger(act.getString(R.string.tc_reservation_state)));
        assertEquals(Long.valueOf(-1), back.getAsLong(act.getString(R.string.tc_rsv_res_price_id)));
        assertFalse(ReservationRepository.hasConflict(act, db, -1, day(2030, 4, 12, 10).getTimeInMillis(),
                day(2030, 4, 15, 10).getTimeInMillis(), resourceId));
        assertNull(new ReservationStore(act, db).queryReservationsInRange(2030, 4, 1, 2030, 4, 30).get(id));

        ContentValues upd = new ContentValues();
        upd.put(act.getString(R.string.tc_reservation_note), "late arrival");
        // Only the note is put into the update values; the read-back checks that column.
        ReservationRepository.updateById(id, upd, act, db);
        assertEquals("late arrival", ReservationRepository.getValuesById(id, act, db)
                .getAsString(act.getString(R.string.tc_reservation_note)));

        ReservationRepository.deleteById(id, act, db);
        // Once deleted, getValuesById returns null rather than empty values.
        assertNull(ReservationRepository.getValuesById(id, act, db));
    }

    @Test
    public void deleteOlderThanPurgesOnlyOldBookedReservations() {
        // Dates are relative to now, 40 days back and 10 days back, so they fall either side of
        // the 30-day limit used below.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -40);
        long old = insert(c, 2, stateOk);
        long oldCached = insert(c, 2, stateCache);
        c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -10);
        long recent = insert(c, 2, stateOk);

        // With a 30-day limit only the 40-day-old booked reservation is removed. The equally old
        // waiting-list one and the 10-day-old booked one stay.
        ReservationRepository.deleteOlderThan(act, db, 30);

        assertNull(ReservationRepository.getValuesById(old, act, db));
        assertNotNull(ReservationRepository.getValuesById(oldCached, act, db));
        assertNotNull(ReservationRepository.getValuesById(recent, act, db));
    }

    @Test
    public void unknownIdsReadAsTheCallersExpect() {
        // Id 99999 is never inserted. Each helper is expected to answer it with null, an empty
        // string, a zero total or an empty set rather than an error.
        assertNull(ReservationRepository.getValuesById(99999, act, db));
        assertEquals("", ReservationRepository.getServiceNames(99999, "1:1:-1", act, db));
        assertEquals(0.0, ReservationRepository.buildPaymentSummary(99999, act, db).getAsDouble("tot"), 0.0);
        assertNull(UserTable.getValuesById(99999, act, db));
        assertEquals(0, UserTable.getContactFlags(99999, act, db));
        assertNull(ServantTable.getServantValues(99999, act, db));
        assertEquals(0, ResourceTable.loadResourceValues(99999, act, db).size());
        assertEquals(0, ServiceDao.loadServiceValues(99999, act, db).size());
        assertNull(TodoTaskDao.loadTaskValues(99999, act, db));
        assertNull(HistoryRepository.readHistoryValues(99999, act, db));
        assertNull(CuPhotoStore.loadValues(99999, act, db));
    }
}
