/*
 * Exercises the customer screens against a real database from initDb. Forms are driven by typing
 * into EditTexts and clicking buttons, and outcomes are checked through UserTable or by counting
 * rows with count. setUp runs AsyncTask bodies inline, and idle drains work left on the main
 * looper after dialog clicks. Phone contacts live in the SQLite database that
 * installContactsProvider returns. List rows are found by content descriptions: "cu_" plus a
 * customer id, or "cn_" plus a position.
 */
package gmin.app.reservations.ds.free.people;

import static gmin.app.reservations.ds.free.people.PeopleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.SettingsStore;
import app.reservations.core.UserTable;
import gmin.app.reservations.ds.free.CreateUserActivity;
import gmin.app.reservations.ds.free.CustomersActivity;
import gmin.app.reservations.ds.free.PhoneContactsListAct;
import gmin.app.reservations.ds.free.PhotoViewAct;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.SearchTextAct;
import gmin.app.reservations.ds.free.UpdateServantActivity;

/** Customers: add, find, edit, delete, import from the phone, photos; and editing a servant. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    private DatabaseHelper db;
    private String userTbl;

    @Before
    public void setUp() {
        // Each test gets a fresh DatabaseHelper, which tearDown closes.
        db = initDb();
        // The user table name is a string resource, so it is looked up for count rather than
        // hard-coded.
        userTbl = app().getString(R.string.db_tbl_user);
        // AsyncTask bodies run on the calling thread, so a click that starts one has finished its
        // database work when performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The executor override is static, so it is undone here to keep it out of other test
        // classes.
        ShadowPausedAsyncTask.reset();
        db.close();
    }

    /**
     * An id of -1 opens an empty form for a new customer; a stored id loads that customer for
     * editing.
     */
    private CreateUserActivity openForm(long userId) {
        Intent i = new Intent(app(), CreateUserActivity.class).putExtra("user_db_id", userId);
        return Robolectric.buildActivity(CreateUserActivity.class, i).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fills the four fields of a new-customer form and saves it. The asserts make the helper fail
     * at once if the save is refused. The id comes from the result intent, or is -1 if the extra
     * is missing.
     */
    private long addCustomer(String surname, String name, String tel, String email) {
        CreateUserActivity form = openForm(-1L);
        type(form, R.id.first_name, surname);
        type(form, R.id.name, name);
        type(form, R.id.tel_no, tel);
        type(form, R.id.email, email);
        form.findViewById(R.id.ok_btn).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        return shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
    }

    private String col(int res) {
        return app().getString(res);
    }

    @Test
    public void addedCustomerIsStoredWithNamePhoneAndEmail() {
        long id = addCustomer("Lee", "Ann", "555123456", "ann@example.org");
        ContentValues cv = UserTable.getValuesById(id, app(), db);
        assertEquals("Lee", cv.getAsString(col(R.string.tc_user_surname)));
        assertEquals("Ann", cv.getAsString(col(R.string.tc_user_name)));
        assertEquals("555123456", cv.getAsString(col(R.string.tc_user_tel_no)));
        assertEquals("ann@example.org", cv.getAsString(col(R.string.tc_user_email)));
    }

    @Test
    public void wordSearchInTheNoteCountsMatchesAfterALetterThatGrowsInLowerCase() {
        // String.toLowerCase turns İ into two chars, so positions found in the lower-cased note
        // sit one past those in the original; the match after it must still count as exactly one.
        CreateUserActivity form = openForm(-1L);
        type(form, R.id.note, "İstanbul guests");
        form.findViewById(R.id.ico_search_text).performClick();
        // The search icon starts SearchTextAct, which is built from the started intent so it gets
        // the note text.
        SearchTextAct search = Robolectric.buildActivity(SearchTextAct.class, shadowOf(form).getNextStartedActivity()).setup().get();
        type(search, R.id.srch_query_et, "guests");
        assertEquals(app().getString(R.string.main_found, 1), ((TextView) search.findViewById(R.id.srch_count_tv)).getText().toString());
    }

    @Test
    public void saveWithoutANameOfTwoLettersIsRefused() {
        // Counting rows before and after proves nothing was inserted, not only that the form
        // stayed open.
        long before = count(db, userTbl, null);
        CreateUserActivity form = openForm(-1L);
        // A one-letter surname with no first name falls short of two letters, so the OK click must
        // leave the form open.
        type(form, R.id.first_name, "L");
        type(form, R.id.tel_no, "555123456");
        form.findViewById(R.id.ok_btn).performClick();
        assertFalse(form.isFinishing());
        assertEquals(before, count(db, userTbl, null));
    }

    @Test
    public void customerCopiedToThePhoneIsLinkedToItsNewContact() {
        SQLiteDatabase phone = installContactsProvider();
        // Contacts 101 to 112 already hold other numbers, so only a contact created by the save
        // can carry 555123456.
        for (int i = 1; i <= 12; i++)   // more rows than the data table has columns
            phone.execSQL("INSERT INTO data(contact_id, raw_contact_id, mimetype, data1) VALUES(" + (100 + i) + ", "
                    + (100 + i) + ", 'vnd.android.cursor.item/phone_v2', '55500" + i + "')");
        CreateUserActivity form = openForm(-1L);
        type(form, R.id.first_name, "Lee");
        type(form, R.id.name, "Ann");
        type(form, R.id.tel_no, "555123456");
        ((android.widget.CheckBox) form.findViewById(R.id.chk_cp_to_phone)).setChecked(true);
        form.findViewById(R.id.ok_btn).performClick();
        long id = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);

        // The phonebook id column links the customer to a contact; the query below checks that the
        // link points at the contact holding the typed number.
        long contact = UserTable.getValuesById(id, app(), db).getAsLong(col(R.string.tc_user_phonebook_id));
        android.database.Cursor c = phone.rawQuery("SELECT data1 FROM data WHERE contact_id=? AND mimetype="
                + "'vnd.android.cursor.item/phone_v2'", new String[]{"" + contact});
        assertTrue("the stored phonebook id is the new contact", c.moveToFirst());
        assertEquals("555123456", c.getString(0));
        c.close();
    }

    @Test
    public void typingPartOfANameFiltersTheList() {
        long ann = addCustomer("Zyxwick", "Ann", "555000111", "");
        long bob = addCustomer("Quorra", "Bob", "555000222", "");
        // findByDescription matches the "cu_" plus customer id descriptions that the list gives
        // its rows.
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        View rows = list.findViewById(R.id.customerRows_layout);
        assertEquals(1, findByDescription(rows, "cu_" + bob).size());

        // The query "XWI" is upper case while the stored surname is Zyxwick, so the filter must
        // ignore case and match inside the word.
        type(list, R.id.cu_filter_input, "XWI");
        assertEquals(1, findByDescription(rows, "cu_" + ann).size());
        assertEquals(0, findByDescription(rows, "cu_" + bob).size());
        // The row text starts with the surname, then the name.
        assertTrue(((TextView) findByDescription(rows, "cu_" + ann).get(0)).getText().toString().startsWith("Zyxwick Ann"));
    }

    @Test
    public void editThenDeleteACustomerWithTheirReservations() {
        long id = addCustomer("Lee", "Ann", "555123456", "");
        // Opening the form with a stored id fills its fields, which is checked here through the
        // surname.
        CreateUserActivity form = openForm(id);
        assertEquals("Lee", ((EditText) form.findViewById(R.id.first_name)).getText().toString());
        type(form, R.id.name, "Anna");
        form.findViewById(R.id.ok_btn).performClick();
        assertEquals("Anna", UserTable.getValuesById(id, app(), db).getAsString(col(R.string.tc_user_name)));

        // The reservation carries only the owner id, which is enough to show that deleting the
        // customer removes rows tied to it.
        ContentValues rsv = new ContentValues();
        rsv.put(col(R.string.tc_reservation_user_id), id);
        String rsvTbl = col(R.string.db_tbl_reservation);
        db.getWritableDatabase().insert(rsvTbl, null, rsv);

        form = openForm(id);
        form.findViewById(R.id.delete_btn).performClick();
        // Deletion waits for the confirmation dialog; idle then runs the work it posted before the
        // rows are counted.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertEquals(0, count(db, userTbl, "_id=?", "" + id));
        assertEquals(0, count(db, rsvTbl, col(R.string.tc_reservation_user_id) + "=?", "" + id));
    }

    @Test
    public void importsTheTickedPhoneContactAsCustomer() {
        SQLiteDatabase phone = installContactsProvider();
        // Contact 7 gets name, phone and e-mail rows in data, laid out as the phone stores them.
        phone.execSQL("INSERT INTO contacts VALUES(7, 'Maria Lopez Diaz')");
        phone.execSQL("INSERT INTO data(contact_id, raw_contact_id, mimetype, display_name, data1) VALUES"
                + "(7, 7, 'vnd.android.cursor.item/name', 'Maria Lopez Diaz', 'Maria Lopez Diaz'),"
                + "(7, 7, 'vnd.android.cursor.item/phone_v2', 'Maria Lopez Diaz', '600700800'),"
                + "(7, 7, 'vnd.android.cursor.item/email_v2', 'Maria Lopez Diaz', 'maria@example.org')");

        ActivityController<CustomersActivity> list = Robolectric.buildActivity(CustomersActivity.class).setup();
        list.get().findViewById(R.id.import_btn).performClick();
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        PhoneContactsListAct pick = Robolectric.buildActivity(PhoneContactsListAct.class, started).setup().get();
        idle();
        // Picker rows are described "cn_" plus their position, so cn_0 is the first contact
        // offered.
        View label = findByDescription(pick.findViewById(R.id.data_rows_ll), "cn_0").get(0);
        assertEquals("Maria Lopez Diaz", ((TextView) label).getText().toString());
        ((android.widget.CheckBox) ((LinearLayout) label.getParent()).getChildAt(0)).setChecked(true);
        pick.findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(pick.isFinishing());

        // The display name is split at its first space: "Maria" goes to the surname column, "Lopez
        // Diaz" to the name column, and contact id 7 is stored as the link.
        assertEquals(1, count(db, userTbl, col(R.string.tc_user_surname) + "=? AND " + col(R.string.tc_user_name)
                + "=? AND " + col(R.string.tc_user_tel_no) + "=? AND " + col(R.string.tc_user_phonebook_id) + "=7",
                "Maria", "Lopez Diaz", "600700800"));
        // A fresh picker reads the contacts again; since contact 7 is now linked, no cn_0 row is
        // shown.
        PhoneContactsListAct again = Robolectric.buildActivity(PhoneContactsListAct.class).setup().get();
        idle();
        assertTrue("a linked contact is not offered again",
                findByDescription(again.findViewById(R.id.data_rows_ll), "cn_0").isEmpty());
    }

    @Test
    public void photoFromTheCameraIsStoredShownAndDeleted() throws Exception {
        // FileProvider keeps its roots per authority in a static cache: an earlier test had another temp dir
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The backup path setting decides where saved photos are copied; here it points into app
        // files so the test can look for the copy.
        File backup = new File(app().getFilesDir(), "bcp");
        SettingsStore.writeConfigValue(app(), col(R.string.app_cfg_param_bcp_path), backup.getAbsolutePath());
        // Without the camera feature the add-photo button would not start a capture.
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        long id = addCustomer("Lee", "Ann", "555123456", "");

        ActivityController<CreateUserActivity> ctl = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(app(), CreateUserActivity.class).putExtra("user_db_id", id)).setup();
        CreateUserActivity form = ctl.get();
        form.findViewById(R.id.add_photo_btn).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output is handed over as a content URI, not a file URI.
        assertEquals("content", ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // The form created its target file in the pictures folder before starting the capture; a
        // small JPEG is written into it so there is an image to store.
        File shot = form.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning RESULT_OK makes the form copy the shot into backup/photo_dir and add a photo
        // row.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        File stored = new File(backup, col(R.string.photo_dir) + "/" + shot.getName());
        assertTrue(stored.exists());
        String photoTbl = col(R.string.db_tbl_cuphoto);
        assertEquals(1, count(db, photoTbl, col(R.string.tc_cuphoto_cuId) + "=?", "" + id));

        // Cycling the activity through stop and restart makes the form rebuild its thumbnail list
        // from the database.
        ctl.pause().stop().restart().start().resume();
        idle();
        LinearLayout thumbs = form.findViewById(R.id.photo_list);
        assertEquals(1, thumbs.getChildCount());
        // Tapping a thumbnail starts the viewer for a result, and the viewer is built from that
        // intent.
        thumbs.getChildAt(0).performClick();
        idle();
        Intent view = shadowOf(form).getNextStartedActivityForResult().intent;
        PhotoViewAct viewer = Robolectric.buildActivity(PhotoViewAct.class, view).setup().get();
        assertTrue(((TextView) viewer.findViewById(R.id.file_path_tv)).getText().toString().endsWith(shot.getName()));
        // Deleting in the viewer and confirming in the dialog must remove both the photo row and
        // the copied file, and return RESULT_OK.
        viewer.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(0, count(db, photoTbl, col(R.string.tc_cuphoto_cuId) + "=?", "" + id));
        assertFalse(stored.exists());
    }

    @Test
    public void servantNameAndNoteAreEdited() {
        String tbl = col(R.string.db_tbl_servant);
        // Takes the first servant by _id, so initDb must leave at least one, as the result of
        // moveToFirst is not checked.
        android.database.Cursor c = db.getReadableDatabase().query(tbl, new String[]{"_id"}, null, null, null, null, "_id", "1");
        c.moveToFirst();
        long sid = c.getLong(0);
        c.close();
        UpdateServantActivity a = Robolectric.buildActivity(UpdateServantActivity.class,
                new Intent(app(), UpdateServantActivity.class).putExtra("servant_id", sid)).setup().get();
        type(a, R.id.cu_group_name, "Front desk");
        type(a, R.id.note, "mornings");
        a.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result intent hands back the edited servant's id under servant_db_id.
        assertEquals(sid, shadowOf(a).getResultIntent().getLongExtra("servant_db_id", -1));
        assertEquals(1, count(db, tbl, "_id=? AND " + col(R.string.tc_servant_name) + "=? AND "
                + col(R.string.tc_servant_note) + "=?", "" + sid, "Front desk", "mornings"));
    }
}
