/*
 * Exercises the start screen and the main day grid under Robolectric. Before each test, the driver
 * follows the start screen to a fresh main screen, and the test opens its own database helper,
 * closed afterwards. Helpers find grid pieces by walking view children: the first non-separator
 * resource row, day buttons by index, and reservation bars by id. Reservations are inserted
 * straight through the repository, then the activity is paused and resumed so the grid redraws. A
 * cell's menu is reached by laying out the window, sending a touch at the centre of a day column
 * and resource row, and long-clicking; popups are read from the latest popup window after idling.
 */
package gmin.app.reservations.ds.free.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceTable;
import app.reservations.core.ServantDao;
import app.reservations.core.SettingsStore;
import gmin.app.reservations.ds.free.AddReservationActivity;
import gmin.app.reservations.ds.free.AppConfigActivity;
import gmin.app.reservations.ds.free.CsAppMl22Activity;
import gmin.app.reservations.ds.free.CustomersActivity;
import gmin.app.reservations.ds.free.MassMessageActivity2;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.ResourcesListAct;
import gmin.app.reservations.ds.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ds.free.tdl.ToDoTasksActivity;
import views.AppointmentButton;
import views.CacheButton;
import views.DayButton;
import views.ResourceButton;

/** The jobs of the start screen and the main day grid, each started from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    /**
     * Kept so tests can drive the lifecycle: pause and resume to redraw, or pause, stop and
     * destroy to close.
     */
    private ActivityController<CsAppMl22Activity> controller;
    private CsAppMl22Activity main;
    /**
     * A separate helper for direct reads and inserts, independent of the activity's own.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // startMain returns only after the start screen has handed over, so every test begins on
        // the main grid.
        controller = MainAppDriver.startMain();
        main = controller.get();
        db = new DatabaseHelper(app);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private ResourceButton firstResourceRow() {
        // Walks the left bar in child order and returns the first ResourceButton whose resource
        // record is not a group separator (flag 1). It throws when the bar holds no such row.
        ViewGroup bar = main.findViewById(R.id.srvcs_left_bar_rl);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ResourceButton) {
                ResourceButton b = (ResourceButton) bar.getChildAt(i);
                ContentValues res = ResourceTable.loadResourceValues(b.resourceId, app, db);
                if (res.getAsInteger(app.getString(R.string.tc_res_isGroupSeparator)) != 1) return b;
            }
        throw new AssertionError("no resource row");
    }

    private DayButton dayButton(int index) {
        // Children of the date bar in order; index 0 is the first day shown, which is today right
        // after start.
        return (DayButton) ((ViewGroup) main.findViewById(R.id.date_buttons_ll)).getChildAt(index);
    }

    private String header() {
        return ((Button) main.findViewById(R.id.date_buttonH)).getText().toString();
    }

    /** A reservation of one day on the resource, today + dayOffset. */
    private long reserve(long resourceId, int dayOffset, String title) {
        // Calendar.add rolls over months and years: offset 1 on 31 December gives 1 January of the
        // next year. MONTH is zero-based, so January is stored as 0.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_reservation_year), c.get(Calendar.YEAR));
        cv.put(app.getString(R.string.tc_reservation_month), c.get(Calendar.MONTH));
        cv.put(app.getString(R.string.tc_reservation_day), c.get(Calendar.DAY_OF_MONTH));
        cv.put(app.getString(R.string.tc_reservation_duration), 1);
        cv.put(app.getString(R.string.tc_reservation_srvc_id), resourceId);
        cv.put(app.getString(R.string.tc_reservation_title), title);
        // State OK is the state the grid draws as a bar; the waiting-list tests show an IN_CACHE
        // row has no bar.
        cv.put(app.getString(R.string.tc_reservation_state), app.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        cv.put(app.getString(R.string.tc_rsv_group_dbId), ServantDao.getDefaultServantId(app));
        long id = ReservationRepository.insertReservation(cv, main, db);
        // Pausing and resuming makes the screen reload, so the new bar exists when the caller
        // looks for it.
        controller.pause().resume();
        MainAppDriver.idle();
        return id;
    }

    private AppointmentButton bar(long id) {
        ViewGroup rows = main.findViewById(R.id.reservation_rows_rl);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof AppointmentButton && ((AppointmentButton) rows.getChildAt(i)).appointmentId == id)
                return (AppointmentButton) rows.getChildAt(i);
        // Null when no bar carries the id, as after a move to the waiting list or a delete.
        return null;
    }

    private int state(long id) {
        // Read from the database rather than the view, so it reflects what the menu actions
        // stored.
        return ReservationRepository.getValuesById(id, app, db).getAsInteger(app.getString(R.string.tc_reservation_state));
    }

    private View popup() {
        // Idle first, so a popup whose showing was posted to the looper is up before it is
        // fetched.
        MainAppDriver.idle();
        PopupWindow w = shadowOf(app).getLatestPopupWindow();
        assertTrue(w.isShowing());
        return w.getContentView();
    }

    /** The first day column (from the second on) where the resource row shows no reservation. */
    private int freeDay(ResourceButton row) {
        // Layout must be current, since the hit test below uses the bounds of bars added since the
        // last frame.
        layOut();
        ViewGroup rows = main.findViewById(R.id.reservation_rows_rl);
        DAYS:
        for (int d = 1; d < 14; d++) {
            // Probes the centre point of day column d on the row. For example, a bar spanning x
            // 100 to 200 covers a column centred at 150, so that day is skipped. Starting at 1
            // leaves today out; 13 is the last index of the default 14 columns.
            int x = (dayButton(d).getLeft() + dayButton(d).getRight()) / 2, y = (row.getTop() + row.getBottom()) / 2;
            for (int i = 0; i < rows.getChildCount(); i++) {
                View c = rows.getChildAt(i);
                if (c instanceof AppointmentButton && x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom())
                    continue DAYS;
            }
            return d;
        }
        throw new AssertionError("no free cell");
    }

    private void layOut() {
        View decor = main.getWindow().getDecorView(); // lay out the rows added since the last frame
        // Measuring at the decor's current exact size keeps the window the same size and only
        // repositions its children.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /** Long press on the grid cell of the resource row in the day column. */
    private View freeCellMenu(ResourceButton row, int dayIndex) {
        layOut();
        View rows = main.findViewById(R.id.reservation_rows_rl);
        DayButton day = dayButton(dayIndex);
        // The press lands at the centre of the column and row. The long click that follows opens
        // the menu for the cell under that point, which the callers' date checks rely on.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                (day.getLeft() + day.getRight()) / 2f, (row.getTop() + row.getBottom()) / 2f, 0));
        rows.performLongClick();
        return popup();
    }

    private String startedScreen() {
        Intent next = shadowOf(main).getNextStartedActivity();
        // Each call takes one started intent off Robolectric's queue, so repeated checks see
        // successive starts; null when none is queued.
        return next == null ? null : next.getComponent().getClassName();
    }

    private void menuOption(int id) {
        // A click on this view opens the main menu popup that holds the option ids.
        main.findViewById(R.id.gap_view1).performClick();
        popup().findViewById(id).performClick();
        MainAppDriver.idle();
    }

    @Test
    public void firstStartCreatesDatabaseAndOpensTodaysGrid() {
        // First start stores the default day count as the text "14", and the grid builds one day
        // button per day.
        assertEquals("14", SettingsStore.readConfigValue(app, app.getString(R.string.app_cfg_param_numDaysOnMainView)));
        assertEquals(14, ((ViewGroup) main.findViewById(R.id.date_buttons_ll)).getChildCount());
        assertTrue(dayButton(0).isToday);
        // A loose check: on the 5th, for example, the first label only has to contain "5".
        assertTrue(dayButton(0).getText().toString().contains("" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        int rows = 0;
        ViewGroup bar = main.findViewById(R.id.srvcs_left_bar_rl);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ResourceButton) rows++;
        // Every ResourceButton is counted, separators included, against every row the resource
        // table loads.
        assertEquals(ResourceTable.loadResources(app, db).size(), rows);
    }

    @Test
    public void arrowsAndDayButtonsChangeTheDay() {
        String today = dayButton(0).getText().toString();
        String inAWeek = dayButton(7).getText().toString();
        // The right arrow jumps seven days, so the former eighth button becomes the first; the
        // left arrow undoes it.
        main.findViewById(R.id.date_arr_right).performClick();
        MainAppDriver.idle();
        assertEquals(inAWeek, dayButton(0).getText().toString());
        main.findViewById(R.id.date_arr_left).performClick();
        MainAppDriver.idle();
        assertEquals(today, dayButton(0).getText().toString());

        String before = header();
        String third = dayButton(2).getText().toString();
        dayButton(2).performClick();
        // The looper clock is advanced 100 ms, so work the day click posts with a delay up to that
        // long runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(third, dayButton(0).getText().toString());
        assertTrue(!before.equals(header()));
    }

    @Test
    public void freeCellMenuAddsReservationThere() {
        ResourceButton row = firstResourceRow();
        int free = freeDay(row);
        View menu = freeCellMenu(row, free);
        // With the waiting list empty, the put-from-cache entry is hidden; the waiting-list test
        // shows it visible once a reservation is waiting.
        assertEquals(View.GONE, menu.findViewById(R.id.free_place_menu_put_from_cache_ll).getVisibility());
        menu.findViewById(R.id.free_place_menu_add).performClick();
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(AddReservationActivity.class.getName(), form.getComponent().getClassName());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, free);
        // The form receives the column's date, today plus the index: index 3 on 30 January gives
        // day 2, month 1 (February), of the same year.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), form.getIntExtra("day", -1));
        assertEquals(day.get(Calendar.MONTH), form.getIntExtra("month", -1));
        assertEquals(day.get(Calendar.YEAR), form.getIntExtra("year", -1));

        // the form opens on that day; its OK asks for the resource (not passed), a second OK saves
        AddReservationActivity add = Robolectric.buildActivity(AddReservationActivity.class, form).setup().get();
        add.findViewById(R.id.ok_btn).performClick();
        // Half a second of looper time lets the resource chooser popup appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup choices = popup().findViewById(R.id.items_list_ll);
        String name = ResourceTable.loadResourceValues(row.resourceId, app, db).getAsString(app.getString(R.string.tc_res_shortName));
        for (int i = 0; i < choices.getChildCount(); i++)
            if (name.equals(((Button) choices.getChildAt(i)).getText().toString())) choices.getChildAt(i).performClick();
        MainAppDriver.idle();
        add.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(add.isFinishing());
        // Queries the table directly by resource id and date columns, with the month zero-based as
        // stored.
        android.database.Cursor c = db.getReadableDatabase().query(app.getString(R.string.db_tbl_reservation), null,
                app.getString(R.string.tc_reservation_srvc_id) + "=? AND " + app.getString(R.string.tc_reservation_year) + "=? AND "
                        + app.getString(R.string.tc_reservation_month) + "=? AND " + app.getString(R.string.tc_reservation_day) + "=?",
                new String[] { "" + row.resourceId, "" + day.get(Calendar.YEAR), "" + day.get(Calendar.MONTH), "" + day.get(Calendar.DAY_OF_MONTH) },
                null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void barMenuEditsMovesCopiesAndDeletes() {
        long resource = firstResourceRow().resourceId;
        long id = reserve(resource, 1, "Zed");
        assertNotNull(bar(id));

        bar(id).performLongClick();
        popup().findViewById(R.id.hour_item_menu_edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AddReservationActivity.class.getName(), edit.getComponent().getClassName());
        // The edit form is keyed by the reservation id in the "appointment_db_id" extra.
        assertEquals(id, edit.getLongExtra("appointment_db_id", -1));

        // Copying to the waiting list adds a new reservation row, so the total grows by one, and
        // adds one waiting button while the original bar stays.
        int before = ReservationRepository.serializeAll(app, db).size();
        bar(id).performLongClick();
        popup().findViewById(R.id.hour_item_menu_copy2cache).performClick();
        MainAppDriver.idle();
        assertEquals(before + 1, ReservationRepository.serializeAll(app, db).size());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.cache_layout)).getChildCount());

        bar(id).performLongClick();
        // Moving changes the same row's state to IN_CACHE rather than adding a row. Its bar
        // disappears, and the waiting list now holds two buttons.
        popup().findViewById(R.id.hour_item_menu_move2cache).performClick();
        MainAppDriver.idle();
        assertEquals(app.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), state(id));
        assertNull(bar(id));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.cache_layout)).getChildCount());

        // A second reservation, on day 2, is the one deleted; deleting needs the confirmation
        // dialog's OK.
        long other = reserve(resource, 2, "Yan");
        bar(other).performLongClick();
        popup().findViewById(R.id.hour_item_menu_delete).performClick();
        MainAppDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        MainAppDriver.idle();
        assertNull(ReservationRepository.getValuesById(other, app, db));
        assertNull(bar(other));
    }

    @Test
    public void waitingListPutsReservationBackOnAFreeCell() {
        ResourceButton row = firstResourceRow();
        long id = reserve(row.resourceId, 1, "Zed");
        bar(id).performLongClick();
        popup().findViewById(R.id.hour_item_menu_move2cache).performClick();
        MainAppDriver.idle();
        CacheButton waiting = (CacheButton) ((ViewGroup) main.findViewById(R.id.cache_layout)).getChildAt(0);
        // The waiting button carries the id of the reservation moved there.
        assertEquals(id, waiting.reservationId);

        int free = freeDay(row);
        View menu = freeCellMenu(row, free);
        // Now that a reservation is waiting, the free cell's menu offers putting it back.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.free_place_menu_put_from_cache_ll).getVisibility());
        menu.findViewById(R.id.free_place_menu_put_from_cache).performClick();
        MainAppDriver.idle();

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, free);
        // The same row is checked: state back to OK, day of month and resource taken from the
        // chosen cell, the waiting list empty, and a bar drawn again.
        ContentValues back = ReservationRepository.getValuesById(id, app, db);
        assertEquals(app.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), state(id));
        assertEquals(day.get(Calendar.DAY_OF_MONTH), (int) back.getAsInteger(app.getString(R.string.tc_reservation_day)));
        assertEquals(row.resourceId, (long) back.getAsLong(app.getString(R.string.tc_reservation_srvc_id)));
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.cache_layout)).getChildCount());
        assertNotNull(bar(id));
    }

    @Test
    public void zoomOptionCyclesTheScale() {
        String key = app.getString(R.string.shPref_scaleDivider);
        // Three picks of the month-view option must store 1.5, then 2, then 1 in the package-named
        // shared preferences, compared with zero tolerance.
        float[] expected = { 1.5f, 2f, 1f };
        for (float scale : expected) {
            menuOption(R.id.app_opt_monthView);
            assertEquals(scale, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getFloat(key, 0f), 0f);
        }
    }

    @Test
    public void mainMenuOpensEachScreen() {
        // Parallel arrays: option i must start screen i. startedScreen consumes each start, so
        // every check sees only the start it caused.
        int[] options = { R.id.app_opt_settings, R.id.app_opt_addService, R.id.app_opt_customers, R.id.app_opt_grpmsg,
                R.id.app_opt_save2file, R.id.app_opt_tasks };
        Class<?>[] screens = { AppConfigActivity.class, ResourcesListAct.class, CustomersActivity.class,
                MassMessageActivity2.class, SelRsvItems4rptDlg.class, ToDoTasksActivity.class };
        for (int i = 0; i < options.length; i++) {
            menuOption(options[i]);
            assertEquals(screens[i].getName(), startedScreen());
        }
        // Search opens a dialog of search kinds instead of a screen, so it is checked apart from
        // the loop.
        menuOption(R.id.app_opt_search);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.searchbytext_btn));
    }

    @Test
    public void closingPurgesReservationsOlderThanTheKeepSetting() {
        // With the keep setting "DAY", closing must drop the reservation 40 days back and keep
        // today's.
        SettingsStore.writeConfigValue(app, app.getString(R.string.app_cfg_param_keep_days), "DAY");
        long resource = firstResourceRow().resourceId;
        long old = reserve(resource, -40, "Old");
        long recent = reserve(resource, 0, "Now");
        // The full close sequence is run, and the purge is checked only after destroy.
        controller.pause().stop().destroy();
        assertNull(ReservationRepository.getValuesById(old, app, db));
        assertNotNull(ReservationRepository.getValuesById(recent, app, db));
    }
}
