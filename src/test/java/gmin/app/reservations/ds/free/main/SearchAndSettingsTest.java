/*
 * Covers the search screens, the settings screen, backup and restore, the backup file list, the
 * search-option popup and group list icons. Setup starts the main screen, then picks the first
 * non-separator resource and the default group. It inserts one customer and one two-day
 * reservation, two days ahead, linking them; every test searches for, backs up or restores that
 * reservation. Helpers walk the menus as a user does: main menu popup, then the search dialog or
 * settings, then a screen built from the intent actually started. Backup reads the zip's name from
 * its toast, and restore hands a file URI back as the document picker's result.
 */
package gmin.app.reservations.ds.free.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceTable;
import app.reservations.core.RowValues;
import app.reservations.core.SearchOptionsPopup;
import app.reservations.core.ServantDao;
import app.reservations.core.ServantTable;
import app.reservations.core.SettingsStore;
import app.reservations.core.UserTable;
import app.reservations.view.ReservationEntry;
import app.reservations.view.ReservationViewHelper;
import gmin.app.reservations.ds.free.AppConfigActivity;
import gmin.app.reservations.ds.free.CsAppMl22Activity;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.ds.free.srch2.SearchRsv_v2;
import model.ReservationFilterType;

/** Search and settings, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndSettingsTest {

    private Application app;
    private ActivityController<CsAppMl22Activity> controller;
    private CsAppMl22Activity main;
    private DatabaseHelper db;
    /**
     * Row ids created or chosen in setup; reservationId is the row that restore and retitle act
     * on.
     */
    private long resourceId, customerId, groupId, reservationId;
    private String resourceName, groupName;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        controller = MainAppDriver.startMain();
        main = controller.get();
        db = new DatabaseHelper(app);
        // The first resource in load order that is not a group separator supplies the id and the
        // short name used as a search choice.
        for (RowValues r : ResourceTable.loadResources(app, db))
            if (r.getValues().getAsInteger(app.getString(R.string.tc_res_isGroupSeparator)) != 1) {
                resourceId = r.getRowId();
                resourceName = r.getValues().getAsString(app.getString(R.string.tc_res_shortName));
                break;
            }
        groupId = ServantDao.getDefaultServantId(app);
        // The group's display name, which the group search offers as a choice.
        groupName = ServantTable.mapServantIdToName(app, db).get(groupId);
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_user_surname), "Quist");
        cv.put(app.getString(R.string.tc_user_name), "Ann");
        cv.put(app.getString(R.string.tc_user_tel_no), "555123");
        cv.put(app.getString(R.string.tc_user_email), "");
        cv.put(app.getString(R.string.tc_user_group_id), groupId);
        // The customer's id is linked to the reservation through the persons list, written as
        // decimal text.
        customerId = UserTable.insertUser(cv, main, db);
        reservationId = reserve(groupId);
    }

    private long reserve(long group) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 2);
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_reservation_year), c.get(Calendar.YEAR));
        cv.put(app.getString(R.string.tc_reservation_month), c.get(Calendar.MONTH));
        cv.put(app.getString(R.string.tc_reservation_day), c.get(Calendar.DAY_OF_MONTH));
        // A two-day reservation, two days ahead, with the "cake" note that the text search looks
        // for.
        cv.put(app.getString(R.string.tc_reservation_duration), 2);
        cv.put(app.getString(R.string.tc_reservation_srvc_id), resourceId);
        cv.put(app.getString(R.string.tc_reservation_title), "Zephyr wedding");
        cv.put(app.getString(R.string.tc_reservation_note), "bring the cake");
        cv.put(app.getString(R.string.tc_reservation_state), app.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        cv.put(app.getString(R.string.tc_rsv_persons_list), "" + customerId);
        cv.put(app.getString(R.string.tc_rsv_group_dbId), group);
        return ReservationRepository.insertReservation(cv, main, db);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** Main menu, search, then one of the search kinds: returns the opened search screen. */
    private Activity search(int kind) {
        main.findViewById(R.id.gap_view1).performClick();
        MainAppDriver.idle();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.app_opt_search).performClick();
        MainAppDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        MainAppDriver.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Resource and group searches open SearchResourceRsv_v2, while the name and text kinds
        // open SearchRsv_v2; the assertion checks that routing.
        Class<? extends Activity> cls = kind == R.id.searchbysrvc_btn || kind == R.id.searchbygroup_btn
                ? SearchResourceRsv_v2.class : SearchRsv_v2.class;
        assertEquals(cls.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(cls, next).setup().get();
        MainAppDriver.idle();
        return screen;
    }

    private void find(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.srch_query_et)).setText(text);
        screen.findViewById(R.id.srch_find_btn).performClick();
        MainAppDriver.idle();
    }

    private void choose(Activity screen, String label) {
        // Choices are buttons matched on their exact text; the first match is clicked and the
        // looper idled, and no match is an error.
        ViewGroup choices = screen.findViewById(R.id.srch_choices_ll);
        for (int i = 0; i < choices.getChildCount(); i++)
            if (label.equals(((Button) choices.getChildAt(i)).getText().toString())) {
                choices.getChildAt(i).performClick();
                MainAppDriver.idle();
                return;
            }
        throw new AssertionError("no choice " + label);
    }

    private List<String> rows(Activity screen) {
        // Only visible, non-empty text views count, in layout order, so a title matches only when
        // its view is shown.
        return MainAppDriver.visibleTexts(screen.findViewById(R.id.text_rows_ll));
    }

    @Test
    public void searchByNameAndTextFindsTheReservation() {
        Activity byName = search(R.id.searchbyname_btn);
        // Lower-case "quis" is enough to offer the customer, whose choice label is surname then
        // first name.
        find(byName, "quis");
        choose(byName, "Quist Ann");
        assertEquals(1, ((ViewGroup) byName.findViewById(R.id.text_rows_ll)).getChildCount());
        assertTrue(rows(byName).contains("Zephyr wedding"));

        Activity byText = search(R.id.searchbytext_btn);
        // Upper-case "CAKE" finds the note "bring the cake", so the text search ignores case and
        // covers the note.
        find(byText, "CAKE");
        assertEquals(1, ((ViewGroup) byText.findViewById(R.id.text_rows_ll)).getChildCount());
        assertTrue(rows(byText).contains("Zephyr wedding"));
        find(byText, "no such words");
        // A query matching nothing leaves the result list with zero children.
        assertEquals(0, ((ViewGroup) byText.findViewById(R.id.text_rows_ll)).getChildCount());
    }

    @Test
    public void searchByResourceAndGroupFindsTheReservation() {
        Activity byResource = search(R.id.searchbysrvc_btn);
        choose(byResource, resourceName);
        assertTrue(rows(byResource).contains("Zephyr wedding"));

        Activity byGroup = search(R.id.searchbygroup_btn);
        choose(byGroup, groupName);
        assertTrue(rows(byGroup).contains("Zephyr wedding"));

        // a tap on a row hands its day back to the caller
        ((ViewGroup) byGroup.findViewById(R.id.text_rows_ll)).getChildAt(0).performClick();
        // Tapping a result ends the search screen with RESULT_OK, which the main screen receives.
        assertEquals(Activity.RESULT_OK, shadowOf(byGroup).getResultCode());
        assertTrue(byGroup.isFinishing());
    }

    /** The settings screen as the main menu opens it. */
    private AppConfigActivity openSettings() {
        main.findViewById(R.id.gap_view1).performClick();
        MainAppDriver.idle();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.app_opt_settings).performClick();
        MainAppDriver.idle();
        // Built from the intent the menu actually started, so its extras are the real ones.
        return Robolectric.buildActivity(AppConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void settingsChangeTheDaysTheGridShows() {
        AppConfigActivity settings = openSettings();
        // The days field shows the stored "14"; saving writes "7" and the GSM flag as "N", then
        // finishes.
        assertEquals("14", ((EditText) settings.findViewById(R.id.cfg_days_et)).getText().toString());
        ((EditText) settings.findViewById(R.id.cfg_days_et)).setText("7");
        ((CheckBox) settings.findViewById(R.id.cfg_gsm_cb)).setChecked(false);
        settings.findViewById(R.id.cfg_save_btn).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("7", SettingsStore.readConfigValue(app, app.getString(R.string.app_cfg_param_numDaysOnMainView)));
        assertEquals("N", SettingsStore.readConfigValue(app, app.getString(R.string.app_cfg_param_useGsm)));

        controller.pause().stop();
        // The result is delivered between stop and restart, as when returning from settings, and
        // the resumed grid then builds 7 day buttons.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        controller.restart().resume();
        MainAppDriver.idle();
        assertEquals(7, ((ViewGroup) main.findViewById(R.id.date_buttons_ll)).getChildCount());
    }

    /** The backup button's zip, as its message names it. */
    private File backup() {
        openSettings().findViewById(R.id.cfg_backup_btn).performClick();
        String shown = ShadowToast.getTextOfLatestToast();
        File zip = new File(SettingsStore.readConfigValue(app, app.getString(R.string.app_cfg_param_bcp_path)),
                shown.substring(shown.lastIndexOf(' ') + 1));
        assertTrue(zip.exists());
        return zip;
    }

    /** The restore button with the zip picked; returns the reservation's title, null when it is gone. */
    private String restore(File zip) {
        AppConfigActivity settings = openSettings();
        settings.findViewById(R.id.cfg_restore_btn).performClick();
        // Restore asks for a document through a picker started for a result.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Returning the zip's file URI as a successful pick runs the restore, which the read right
        // after already sees.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        ContentValues row = ReservationRepository.getValuesById(reservationId, app, db);
        // Null when the restore left no row with the reservation's id.
        return row == null ? null : row.getAsString(app.getString(R.string.tc_reservation_title));
    }

    private void retitle(String title) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_reservation_title), title);
        ReservationRepository.updateById(reservationId, cv, app, db);
    }

    @Test
    public void restoringTheOlderThenTheNewerBackupEndsOnTheNewer() {
        File older = backup();
        retitle("Zephyr party");
        TimeZone zone = TimeZone.getDefault();
        try {
            // a backup made an hour later has its own name
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+13:00"));
            // The next assertion relies on the zone change alone giving the second backup a
            // different name.
            File newer = backup();
            assertNotEquals(older.getName(), newer.getName());
            retitle("changed");
            // Each restore brings back the title saved in that zip, overwriting "changed" and then
            // the older title.
            assertEquals("Zephyr wedding", restore(older));
            assertEquals("Zephyr party", restore(newer));
        } finally {
            // The default zone is put back even when an assertion fails, so later tests run in the
            // usual zone.
            TimeZone.setDefault(zone);
        }
        File restoreDir = new File(older.getParentFile(), "restore");
        // After two restores, the restore folder holds exactly one .dsb file.
        assertEquals(1, restoreDir.list((dir, name) -> name.endsWith(".dsb")).length);
    }

    @Test
    public void backupPasswordMustMatchToRestore() {
        AppConfigActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.cfg_bcp_pass_et)).setText("first");
        // The password is saved before the backup, so the zip is made under "first"; the
        // reservation is then deleted.
        settings.findViewById(R.id.cfg_save_btn).performClick();
        File zip = backup();
        ReservationRepository.deleteById(reservationId, main, db);

        settings = openSettings();
        assertEquals("first", ((EditText) settings.findViewById(R.id.cfg_bcp_pass_et)).getText().toString());
        ((EditText) settings.findViewById(R.id.cfg_bcp_pass_et)).setText("second");
        settings.findViewById(R.id.cfg_save_btn).performClick();
        // Under "second", the restore leaves the reservation missing, so a wrong password does not
        // restore.
        assertNull(restore(zip));

        settings = openSettings();
        ((EditText) settings.findViewById(R.id.cfg_bcp_pass_et)).setText("first");
        settings.findViewById(R.id.cfg_save_btn).performClick();
        // Back on the password used for the backup, the deleted reservation returns.
        assertEquals("Zephyr wedding", restore(zip));
    }

    /** The file list's dialog: its rows as shown. */
    private static List<String> fileRows() {
        // The rows are the adapter's items as strings, in list order.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            names.add("" + rows.getAdapter().getItem(i));
        return names;
    }

    @Test
    public void backupZipIsSharedAndDeletedFromTheFileList() throws Exception {
        // FileProvider keeps its roots per authority in a static cache: an earlier test had another temp dir
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        File zip = backup();
        AppConfigActivity settings = openSettings();
        settings.findViewById(R.id.cfg_files_btn).performClick();
        // The row index is reused when the list is reopened below, so the list order must stay the
        // same.
        int row = fileRows().indexOf(zip.getName());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicking a file row opens a dialog with share and delete actions.
        shadowOf(list).performItemClick(row);
        MainAppDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps a SEND whose stream is the FileProvider URI for the zip under the
        // package's ".provider" authority.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", zip),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // delete after confirming: the list comes back without the zip
        settings.findViewById(R.id.cfg_files_btn).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(row);
        MainAppDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        // Delete asks for confirmation; after OK, the latest dialog is the file list shown again.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        MainAppDriver.idle();
        assertFalse(zip.exists());
        assertFalse(fileRows().contains(zip.getName()));
    }

    @Test
    public void searchOptionCheckboxesReportTheirOwnIds() {
        Activity byText = search(R.id.searchbytext_btn);
        List<Integer> reported = new ArrayList<>();
        // Records each message's arg1 in arrival order; the add result is the callback's return
        // value.
        Handler.Callback record = (Message msg) -> reported.add(msg.arg1);
        int[] boxes = { R.id.opt_title_cb, R.id.opt_descr_cb, R.id.opt_highlight_cb };
        for (int id : boxes) {
            // A fresh popup is opened for each box, so every toggle is the only change on its
            // popup.
            new SearchOptionsPopup().showSearchOptions(byText, record, Calendar.getInstance(), Calendar.getInstance(), true);
            ((CheckBox) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id)).toggle();
            MainAppDriver.idle();
        }
        // One report per toggle, in box order, and each report carries the id of the box that
        // changed.
        assertEquals(3, reported.size());
        for (int i = 0; i < boxes.length; i++)
            assertEquals(boxes[i], (int) reported.get(i));
    }

    @Test
    public void listIconsFollowTheGroupsConstantId() {
        // a group whose row id is not its constant id: the slip read the row id as the constant
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_servant_surname), "");
        cv.put(app.getString(R.string.tc_servant_name), "Late group");
        cv.put(app.getString(R.string.tc_servant_is_default), 0);
        cv.put(app.getString(R.string.tc_servant_available), 1);
        cv.put(app.getString(R.string.tc_servant_const_id), app.getResources().getInteger(R.integer.SERVANT7_CONST_ID));
        long group = ServantTable.insertServant(cv, main, db);
        // This precondition makes the test meaningful: the new row's id must differ from the
        // constant it carries.
        assertTrue(group != app.getResources().getInteger(R.integer.SERVANT7_CONST_ID));
        int expected = R.drawable.service7_selector;
        long id = reserve(group);
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        to.add(Calendar.DATE, 10);
        // Lists the group's entries from now to ten days ahead, which covers the reservation at
        // day 2; failing to find it is an error.
        for (ReservationEntry e : new ReservationViewHelper().loadReservationEntries(group, ReservationFilterType.BY_GROUP,
                new Handler(), main, db, null, from.getTimeInMillis(), to.getTimeInMillis(), ""))
            if (e.rowId == id) {
                // The icon must be the one for the group's constant id, SERVANT7, not one chosen
                // from the row id.
                assertEquals(expected, e.iconRes);
                return;
            }
        throw new AssertionError("reservation not listed");
    }
}
