/*
 * Drives the reservation form activity end to end under Robolectric, with real tables holding one
 * resource, one customer and one service created in setUp. When the form starts a sub-screen for a
 * result, follow() builds that screen from the form's last started intent and keeps its request
 * code in a static field. answer() then hands that screen's result back to the form, so the two
 * calls go in pairs. Notification permission, exact alarms and the battery-optimisation exemption
 * are granted up front; the reminder test later expects a scheduled alarm. Other tests open the
 * date picker, time picker, service list and service editor on their own.
 */
package gmin.app.reservations.ds.free.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import app.db.DbUpgrader;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceTable;
import app.reservations.core.ServantDao;
import app.reservations.core.ServiceDao;
import app.reservations.core.SettingsStore;
import app.reservations.core.UserTable;
import gmin.app.reservations.ds.free.AddReservationActivity;
import gmin.app.reservations.ds.free.AppConfigActivity;
import gmin.app.reservations.ds.free.R;

/** The reservation form: create, edit, delete, and the saves its own checks refuse. */
@RunWith(RobolectricTestRunner.class)
public class ReservationFormTest {

    private Application app;
    private DatabaseHelper db;
    private Activity host;
    private long resourceId, customerId, serviceId;
    /**
     * Reservations go into next year, so month 4 day 10, Calendar's zero-based May, is always a
     * future date.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR) + 1;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These system grants are made before any database work or screen is opened.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        new SettingsStore(app).initDatabase("");
        db = new DatabaseHelper(app);
        new DbUpgrader().upgradeSchema(app, db);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_res_shortName), "Room 1");
        cv.put(app.getString(R.string.tc_res_note), "Room 1 upstairs");
        cv.put(app.getString(R.string.tc_res_available), 1);
        resourceId = ResourceTable.insertResource(cv, host, db);
        cv = new ContentValues();
        cv.put(app.getString(R.string.tc_user_surname), "Lee");
        cv.put(app.getString(R.string.tc_user_name), "Ann");
        cv.put(app.getString(R.string.tc_user_tel_no), "555123");
        cv.put(app.getString(R.string.tc_user_email), "");
        // The customer's group is the default servant id, the same value insertReservation later
        // stores as the reservation's group.
        cv.put(app.getString(R.string.tc_user_group_id), ServantDao.getDefaultServantId(app));
        customerId = UserTable.insertUser(cv, host, db);
        cv = new ContentValues();
        cv.put(app.getString(R.string.tc_srvc_name), "Breakfast");
        cv.put(app.getString(R.string.tc_srvc_price), 10.0);
        // The charge codes -9996 and -9995 are passed as they stand; with price 10.0 the form
        // later shows a total of 20 for a count of 2.
        cv.put(app.getString(R.string.tc_srvc_charge_type), -9996);
        cv.put(app.getString(R.string.tc_srvc_charge_per), -9995);
        cv.put(app.getString(R.string.tc_srvc_child_discount), 0);
        cv.put(app.getString(R.string.tc_srvc_enabled), 1);
        serviceId = ServiceDao.insertService(cv, host, db);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Runs main-looper tasks due within the next 100 ms, so work posted with a short delay by
     * clicks completes before the asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Opens a new form on month 4, day 10 of next year.
     */
    private AddReservationActivity openNew(boolean withResource) {
        return openNew(withResource, year, 4, 10);
    }

    private AddReservationActivity openNew(boolean withResource, int year, int month, int day) {
        Intent i = new Intent(app, AddReservationActivity.class);
        i.putExtra("year", year);
        i.putExtra("month", month);
        i.putExtra("day", day);
        // Without the srvc_id extra the form starts with no resource chosen, which the
        // save-without-resource test relies on.
        if (withResource)
            i.putExtra("srvc_id", resourceId);
        return Robolectric.buildActivity(AddReservationActivity.class, i).setup().get();
    }

    private AddReservationActivity open(long id) {
        // The appointment_db_id extra opens the form on an existing reservation rather than a new
        // one.
        Intent i = new Intent(app, AddReservationActivity.class).putExtra("appointment_db_id", id);
        return Robolectric.buildActivity(AddReservationActivity.class, i).setup().get();
    }

    /**
     * Request code of the sub-screen last passed to follow(), which answer() replies with. It is
     * static, so a second follow() before answer() overwrites it.
     */
    private static int lastRequest;

    /** Starts the screen the form just asked for, so that the test can drive it. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Takes the form's pending startActivityForResult and asserts it targets the expected
        // class before building that screen from the same intent.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        lastRequest = next.requestCode;
        return Robolectric.buildActivity(cls, next.intent).setup().get();
    }

    /** Hands the finished screen's result back to the form. */
    static void answer(Activity from, Activity picker) {
        // The sub-screen must already be finishing with its result set, or there is nothing
        // meaningful to deliver.
        assertTrue(picker.isFinishing());
        shadowOf(from).callOnActivityResult(lastRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /**
     * Books the resource directly in the table for one day, on the given day of month 4 next year,
     * in the booked state, for the test customer; a form opened on that day then sees it as taken.
     */
    private long insertReservation(int day) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_reservation_year), year);
        cv.put(app.getString(R.string.tc_reservation_month), 4);
        cv.put(app.getString(R.string.tc_reservation_day), day);
        cv.put(app.getString(R.string.tc_reservation_duration), 1);
        cv.put(app.getString(R.string.tc_reservation_srvc_id), resourceId);
        cv.put(app.getString(R.string.tc_reservation_state), app.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        cv.put(app.getString(R.string.tc_rsv_persons_list), "" + customerId);
        cv.put(app.getString(R.string.tc_rsv_group_dbId), ServantDao.getDefaultServantId(app));
        return ReservationRepository.insertReservation(cv, host, db);
    }

    private int count() {
        // Counts all reservation rows; refused and cancelled saves are proven by this number not
        // changing.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM " + app.getString(R.string.db_tbl_reservation), null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Participants: a long press on the add button opens the person checklist; the customer is ticked. */
    private void addCustomer(AddReservationActivity form) {
        form.findViewById(R.id.add_cu_iv).performLongClick();
        Activity persons = follow(form, gmin.app.reservations.ds.free.SelPersonsAct.class);
        ViewGroup rows = persons.findViewById(R.id.data_rows_ll);
        // Each row's first child is the contact checkbox, and only the box whose person id matches
        // the test customer ends up ticked.
        for (int r = 0; r < rows.getChildCount(); r++) {
            views.ContactCheckBox box = (views.ContactCheckBox) ((ViewGroup) rows.getChildAt(r)).getChildAt(0);
            box.setChecked(box.personId == customerId);
        }
        persons.findViewById(R.id.ok_btn).performClick();
        answer(form, persons);
        // One row in the form's participants list shows the pick reached the form.
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.rsv_persons_ll)).getChildCount());
    }

    @Test
    public void createsReservationWithCustomerServiceNoteAndReminder() {
        AddReservationActivity form = openNew(true);
        addCustomer(form);

        // services: tick one, its count field fills, type 2
        form.findViewById(R.id.add_srvc_iv).performClick();
        // Follows the service list that the add button started.
        Activity services = follow(form, gmin.app.reservations.ds.free.ServiceSelectAct_ds.class);
        ViewGroup row = breakfastRow(services);
        ((CheckBox) row.getChildAt(0)).setChecked(true);
        EditText qty = (EditText) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        // A freshly ticked service's count starts at "0". Setting 2 at price 10.0 gives the total
        // 2 × 10.0 = 20 asserted below.
        assertEquals("0", qty.getText().toString());
        qty.setText("2");
        services.findViewById(R.id.ok_btn).performClick();
        answer(form, services);
        assertEquals("20", ((TextView) form.findViewById(R.id.pricetotal_value_et)).getText().toString());

        ((EditText) form.findViewById(R.id.appt_note)).setText("Late arrival");
        form.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        // The reminder choices appear in a popup; picking rmd_1d8 is expected to save reminder
        // mode 4.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.rmd_1d8).performClick();
        idle();

        form.findViewById(R.id.ok_btn).performClick();
        idle();

        // Save returns RESULT_OK, and ordering by _id descending makes the first row the one just
        // saved.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Cursor c = db.getReadableDatabase().query(app.getString(R.string.db_tbl_reservation), null, null, null, null, null, "_id DESC");
        assertTrue(c.moveToFirst());
        assertEquals(resourceId, c.getLong(c.getColumnIndexOrThrow(app.getString(R.string.tc_reservation_srvc_id))));
        assertEquals(10, c.getInt(c.getColumnIndexOrThrow(app.getString(R.string.tc_reservation_day))));
        assertEquals("" + customerId, c.getString(c.getColumnIndexOrThrow(app.getString(R.string.tc_rsv_persons_list))));
        // Services are stored as id:count:price, so this service with count 2 at 10.0 reads
        // "<id>:2:10.0".
        assertEquals(serviceId + ":2:10.0", c.getString(c.getColumnIndexOrThrow(app.getString(R.string.tc_rsv_srvcs))));
        assertEquals(20.0, c.getDouble(c.getColumnIndexOrThrow(app.getString(R.string.tc_rsv_paymentTotal))), 0.001);
        assertEquals("Late arrival", c.getString(c.getColumnIndexOrThrow(app.getString(R.string.tc_reservation_note))));
        assertEquals(4, c.getInt(c.getColumnIndexOrThrow(app.getString(R.string.tc_reminder_mode))));
        c.close();
        // Saving with a reminder leaves at least one alarm scheduled.
        assertFalse(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    /** With the SMS library installed, confirmations of new reservations are switched on in settings. */
    private void switchOnConfirmations() {
        // The device is made SMS-capable and the SMS library's service is registered before the
        // settings screen is opened.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(
                new ComponentName(app.getString(R.string.libsms_pkg), app.getString(R.string.libsms_sms_srvcD)));
        AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.cfg_gsm_cb)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.cfg_sms_created_cb)).setChecked(true);
        ((EditText) settings.findViewById(R.id.cfg_tpl_created_et)).setText("Hello [NAME], see you in [RESOURCE].");
        // Saving settings stores the template; the form fills its [NAME] and [RESOURCE]
        // placeholders when it sends.
        settings.findViewById(R.id.cfg_save_btn).performClick();
    }

    @Test
    public void confirmationSwitchedOnInSettingsIsSentWhenTheFormSaves() {
        switchOnConfirmations();
        AddReservationActivity form = openNew(true);
        addCustomer(form);
        form.findViewById(R.id.ok_btn).performClick();
        idle();

        // The confirmation goes out as a started service intent carrying phone numbers under "tn"
        // and message texts under "ts".
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("gmin.app.libsms.CsLibSmsSrvc", sent.getComponent().getClassName());
        assertEquals("555123", sent.getStringArrayListExtra("tn").get(0));
        // [NAME] becomes the customer's first name "Ann", and [RESOURCE] becomes the resource note
        // "Room 1 upstairs", not its short name.
        assertEquals("Hello Ann, see you in Room 1 upstairs.", sent.getStringArrayListExtra("ts").get(0));
    }

    @Test
    public void confirmationIsSentForAReservationToday() {
        switchOnConfirmations();
        Calendar today = Calendar.getInstance();
        // Same flow with today's date, so a reservation starting on the current day still triggers
        // a confirmation.
        AddReservationActivity form = openNew(true, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        addCustomer(form);
        form.findViewById(R.id.ok_btn).performClick();
        idle();

        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        assertEquals("555123", sent.getStringArrayListExtra("tn").get(0));
    }

    @Test
    public void typedDiscountSurvivesLeavingTheFormAndIsSaved() {
        long id = insertReservation(10);
        // The controller is kept so the screen can be taken through pause, stop and restart after
        // the discount is typed.
        ActivityController<AddReservationActivity> screen = Robolectric.buildActivity(AddReservationActivity.class,
                new Intent(app, AddReservationActivity.class).putExtra("appointment_db_id", id)).setup();
        ((EditText) screen.get().findViewById(R.id.paydiscount_value_et)).setText("10");
        // The lifecycle round trip must not reset the typed discount of 10 before the save.
        screen.pause().stop().restart().start().resume();
        idle();
        screen.get().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(10.0, ReservationRepository.getValuesById(id, app, db).getAsDouble(app.getString(R.string.tc_rsv_paymentDiscount)), 0.001);
    }

    @Test
    public void serviceUntickedStaysOffWhenTheListIsShownAgain() {
        AddReservationActivity form = openNew(true);
        form.findViewById(R.id.add_srvc_iv).performClick();
        Activity services = follow(form, gmin.app.reservations.ds.free.ServiceSelectAct_ds.class);
        ((CheckBox) breakfastRow(services).getChildAt(0)).setChecked(true);
        services.findViewById(R.id.ok_btn).performClick();
        answer(form, services);

        form.findViewById(R.id.add_srvc_iv).performClick();
        // The second opening is built by hand as a controller so the list can be restarted after
        // unticking.
        ShadowActivity.IntentForResult next = shadowOf(form).getNextStartedActivityForResult();
        ActivityController<gmin.app.reservations.ds.free.ServiceSelectAct_ds> list =
                Robolectric.buildActivity(gmin.app.reservations.ds.free.ServiceSelectAct_ds.class, next.intent).setup();
        ((CheckBox) breakfastRow(list.get()).getChildAt(0)).setChecked(false);
        // After the restart, the unticked box is still off and has not been refilled from the
        // earlier selection.
        list.pause().stop().restart().start().resume();
        assertFalse(((CheckBox) breakfastRow(list.get()).getChildAt(0)).isChecked());
        list.get().findViewById(R.id.ok_btn).performClick();
        // With nothing ticked, the list returns an empty "svi" extra.
        assertEquals("", shadowOf(list.get()).getResultIntent().getStringExtra("svi"));
    }

    @Test
    public void editMovesTheStartAndReturnsTheNewDay() {
        long id = insertReservation(10);
        AddReservationActivity form = open(id);

        // The start-date button opens the date picker; picking day 5 moves the start back from day
        // 10.
        form.findViewById(R.id.rsv_from_btn_rl).performClick();
        Activity picker = follow(form, gmin.app.reservations.ds.free.DatePickerAct.class);
        clickDay(picker, "5");
        answer(form, picker);
        form.findViewById(R.id.ok_btn).performClick();
        idle();

        ContentValues back = ReservationRepository.getValuesById(id, form, db);
        assertEquals(Integer.valueOf(5), back.getAsInteger(app.getString(R.string.tc_reservation_day)));
        // The end stays put: start 10 with duration 1 ends at 11, so a start of 5 needs duration
        // 11 - 5 = 6.
        assertEquals(Integer.valueOf(6), back.getAsInteger(app.getString(R.string.tc_reservation_duration)));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The result intent carries the new start day under "d".
        assertEquals(5, shadowOf(form).getResultIntent().getIntExtra("d", -1));
    }

    /** The service list's row of the test's service: [checkbox, row of (count, name, price, ...)]. */
    static ViewGroup breakfastRow(Activity list) {
        // Matches rows on the name text, the second child of the inner row, starting with
        // "Breakfast"; it throws if no row matches.
        ViewGroup rows = list.findViewById(R.id.text_rows_ll);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            if (((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(1)).getText().toString().startsWith("Breakfast"))
                return row;
        }
        throw new AssertionError("no service row");
    }

    static void clickDay(Activity picker, String day) {
        ViewGroup table = picker.findViewById(R.id.month_days_table);
        // Row 0 of the month table is skipped; day cells are matched on their shown text, and only
        // the first match is clicked.
        for (int r = 1; r < table.getChildCount(); r++) {
            ViewGroup tr = (ViewGroup) table.getChildAt(r);
            for (int i = 0; i < tr.getChildCount(); i++)
                if (day.equals(((TextView) tr.getChildAt(i)).getText().toString())) {
                    tr.getChildAt(i).performClick();
                    return;
                }
        }
        throw new AssertionError("no day " + day);
    }

    @Test
    public void deleteAfterConfirming() {
        long id = insertReservation(10);
        AddReservationActivity form = open(id);
        form.findViewById(R.id.delete_btn).performClick();
        // The delete button only asks; the row is removed after OK in the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertNull(ReservationRepository.getValuesById(id, form, db));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    @Test
    public void cancelReturnsCanceled() {
        int before = count();
        AddReservationActivity form = openNew(true);
        form.findViewById(R.id.cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        // Cancel reports id -1 in the result and leaves the row count unchanged.
        assertEquals(-1L, shadowOf(form).getResultIntent().getLongExtra("appointment_db_id", 0));
        assertEquals(before, count());
    }

    @Test
    public void saveWithoutResourceOpensTheResourcePickerInstead() {
        int before = count();
        AddReservationActivity form = openNew(false);
        // Without a resource, save writes nothing and leaves the form open with a resource popup
        // showing.
        form.findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(before, count());
        assertFalse(form.isFinishing());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // picking the resource there fills the form's resource
        ((ViewGroup) popup.getContentView().findViewById(R.id.items_list_ll)).getChildAt(0).performClick();
        idle();
        // Picking the popup's first item sets the resource button to the short name "Room 1".
        assertEquals("Room 1", ((TextView) form.findViewById(R.id.resource_btn)).getText().toString());
    }

    @Test
    public void saveOnATakenDayIsRefused() {
        // Day 10 is already booked, so a new form opened on the same day clashes with it.
        insertReservation(10);
        int before = count();
        AddReservationActivity form = openNew(true);
        View ok = form.findViewById(R.id.ok_btn);
        // the form shows the clash by disabling and dimming its save button
        assertFalse(ok.isEnabled());
        // An alpha of 0.7 is the dimmed look; a click anyway still saves nothing and keeps the
        // form open.
        assertEquals(0.7f, ok.getAlpha(), 0.01f);
        ok.performClick();
        idle();
        assertEquals(before, count());
        assertFalse(form.isFinishing());
    }

    @Test
    public void datePickerReturnsThePickedDayAndTheStart() {
        Intent i = new Intent(app, gmin.app.reservations.ds.free.DatePickerAct.class)
                .putExtra("svi", 7).putExtra("y", year).putExtra("m", 4).putExtra("d", 10);
        // The picker starts on month 4, day 10. One tap on the right arrow moves to month 5, where
        // day 3 is picked.
        Activity picker = Robolectric.buildActivity(gmin.app.reservations.ds.free.DatePickerAct.class, i).setup().get();
        picker.findViewById(R.id.date_arr_right).performClick();
        clickDay(picker, "3");
        Intent r = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(7, r.getIntExtra("svi", -1));
        assertEquals(year, r.getIntExtra("y", -1));
        assertEquals(5, r.getIntExtra("m", -1));
        assertEquals(3, r.getIntExtra("d", -1));
        // "fd" returns the day the picker started on, 10, next to the picked date, and "svi" 7 is
        // passed back unchanged.
        assertEquals(10, r.getIntExtra("fd", -1));
    }

    @Test
    public void timePickerReturnsHourAndMinute() {
        Intent i = new Intent(app, gmin.app.reservations.ds.free.TimePickerDlgAct.class)
                .putExtra("h", 9).putExtra("m", 0).putExtra("mg", 15).putExtra("svi", 5);
        // The picker starts at 9:00 with "mg" 15. Index 0 is a filler, so minute cells 1, 2 and 3
        // read 0, 15 and 30, and hour cell 1 + 14 is hour 14.
        Activity picker = Robolectric.buildActivity(gmin.app.reservations.ds.free.TimePickerDlgAct.class, i).setup().get();
        // index 0 of each column is a blank filler
        ((ViewGroup) picker.findViewById(R.id.hr_ll)).getChildAt(1 + 14).performClick();
        ((ViewGroup) picker.findViewById(R.id.mins_ll)).getChildAt(1 + 2).performClick();
        picker.findViewById(R.id.dlg_ok_btn).performClick();
        Intent r = shadowOf(picker).getResultIntent();
        assertEquals(5, r.getIntExtra("svi", -1));
        assertEquals(14, r.getIntExtra("h", -1));
        assertEquals(30, r.getIntExtra("m", -1));
        // "fh" returns the starting hour 9, and "svi" 5 comes back unchanged.
        assertEquals(9, r.getIntExtra("fh", -1));
    }

    @Test
    public void serviceEditedFromTheServiceListIsSaved() {
        // The list opens with no service selected (empty "svi") and "dr" 1.
        Intent i = new Intent(app, gmin.app.reservations.ds.free.ServiceSelectAct_ds.class).putExtra("svi", "").putExtra("dr", 1);
        Activity list = Robolectric.buildActivity(gmin.app.reservations.ds.free.ServiceSelectAct_ds.class, i).setup().get();
        ViewGroup row = breakfastRow(list);
        // Clicking the row's inner part rather than its checkbox opens the editor for that
        // service.
        row.getChildAt(1).performClick();
        Activity edit = follow(list, gmin.app.reservations.ds.free.ServiceEditAct_ds.class);
        assertEquals("Breakfast", ((TextView) edit.findViewById(R.id.item_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.price_et)).setText("12,5");
        ((CheckBox) edit.findViewById(R.id.isEnabled_cb)).setChecked(false);
        // The price is typed with a decimal comma, "12,5", and is expected to be saved as 12.5.
        edit.findViewById(R.id.ok_btn).performClick();
        answer(list, edit);

        ContentValues back = ServiceDao.loadServiceValues(serviceId, app, db);
        assertEquals(12.5, back.getAsDouble(app.getString(R.string.tc_srvc_price)), 0.001);
        assertEquals(Integer.valueOf(0), back.getAsInteger(app.getString(R.string.tc_srvc_enabled)));
        row = breakfastRow(list);
        // After the edit the list is rebuilt, and the now disabled service's checkbox can no
        // longer be used.
        assertFalse(row.getChildAt(0).isEnabled());
    }

    @Test
    public void newServiceNeedsANameAndACharge() {
        Intent i = new Intent(app, gmin.app.reservations.ds.free.ServiceEditAct_ds.class).putExtra("id", -1L);
        Activity edit = Robolectric.buildActivity(gmin.app.reservations.ds.free.ServiceEditAct_ds.class, i).setup().get();
        int before = ServiceDao.loadAllServices(edit, db).size();
        // An empty new service is refused: the editor stays open and shows a dialog.
        edit.findViewById(R.id.ok_btn).performClick();
        assertFalse(edit.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());

        ((EditText) edit.findViewById(R.id.item_name)).setText("Parking");
        ((EditText) edit.findViewById(R.id.price_et)).setText("5");
        // Charge type and charge-per are each picked from a popup. Together with a name and a
        // price they let the second save go through.
        edit.findViewById(R.id.charge_type_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_chargePerDay).performClick();
        idle();
        edit.findViewById(R.id.charge_per_person_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_chargePerResource).performClick();
        idle();
        edit.findViewById(R.id.ok_btn).performClick();
        assertTrue(edit.isFinishing());
        // The accepted save adds exactly one service.
        assertEquals(before + 1, ServiceDao.loadAllServices(edit, db).size());
    }
}
