/*
 * Checks how messages reach people through two routes. One is the persons popup of a single
 * reservation, which PersonsMessageDialog.showMessageDialog opens over a CustomersActivity host.
 * The other is the mass message screen MassMessageActivity2. People and reservations are written
 * straight into the database, and each reservation holds a comma list of person ids. Outgoing
 * messages are read back as the next activity the host or screen started. setUp marks the device
 * SMS-capable and registers one activity for smsto links, so SENDTO intents can resolve.
 */
package gmin.app.reservations.ds.free.people;

import static gmin.app.reservations.ds.free.people.PeopleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.PersonsMessageDialog;
import app.reservations.core.SettingsStore;
import gmin.app.reservations.ds.free.CustomersActivity;
import gmin.app.reservations.ds.free.MassMessageActivity2;
import gmin.app.reservations.ds.free.R;

/** Messages: to the persons of one reservation (SMS, e-mail, WhatsApp) and the mass message screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private DatabaseHelper db;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        db = initDb();
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        // a messaging app that takes smsto: links is installed
        ComponentName messaging = new ComponentName("org.example.messaging", "org.example.messaging.Compose");
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        smsto.addDataScheme("smsto");
        // The component must exist before an intent filter can be attached to it.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(messaging);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(messaging, smsto);
        // CustomersActivity only acts as the parent activity and supplies the anchor view for the
        // popup.
        host = Robolectric.buildActivity(CustomersActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Inserts a user row directly, skipping the form's checks, so empty phone numbers and chosen
     * group ids can be stored; insertOrThrow fails the test if the row is rejected.
     */
    private long person(String surname, String name, String tel, String email, long group) {
        ContentValues cv = new ContentValues();
        cv.put(app().getString(R.string.tc_user_surname), surname);
        cv.put(app().getString(R.string.tc_user_name), name);
        cv.put(app().getString(R.string.tc_user_tel_no), tel);
        cv.put(app().getString(R.string.tc_user_email), email);
        cv.put(app().getString(R.string.tc_user_group_id), group);
        return db.getWritableDatabase().insertOrThrow(app().getString(R.string.db_tbl_user), null, cv);
    }

    /**
     * The first id becomes the reservation's owner, and all ids are joined with commas, so ids 3
     * and 4 give "3,4". A call with no ids throws ArrayIndexOutOfBoundsException.
     */
    private long reservation(long... persons) {
        ContentValues cv = new ContentValues();
        cv.put(app().getString(R.string.tc_reservation_year), 2026);
        cv.put(app().getString(R.string.tc_reservation_month), 11);
        cv.put(app().getString(R.string.tc_reservation_day), 16);
        cv.put(app().getString(R.string.tc_reservation_duration), 1);
        cv.put(app().getString(R.string.tc_reservation_user_id), persons[0]);
        StringBuilder list = new StringBuilder();
        for (long p : persons) list.append(list.length() == 0 ? "" : ",").append(p);
        cv.put(app().getString(R.string.tc_rsv_persons_list), list.toString());
        return db.getWritableDatabase().insertOrThrow(app().getString(R.string.db_tbl_reservation), null, cv);
    }

    /** Opens the persons popup of a reservation and returns its content. */
    private View open(int scrFlag, int action, long rid, int viewId) {
        PersonsMessageDialog.showMessageDialog(host, db, new SettingsStore(host), scrFlag, action, rid, null, viewId,
                host.findViewById(R.id.customerRows_layout));
        // showMessageDialog does not return the popup, so the popup window Robolectric recorded
        // last is taken.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        return popup.getContentView();
    }

    /** The person rows of the popup (separators are skipped). */
    private static List<View> rows(View popup) {
        ViewGroup list = popup.findViewById(R.id.items_list_ll);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof LinearLayout) out.add(list.getChildAt(i));
        return out;
    }

    @Test
    public void smsGoesToEveryTickedPersonOfTheReservation() {
        long rid = reservation(person("Lee", "Ann", "555111222", "", 1), person("Park", "Bo", "555333444", "", 1));
        View popup = open(2, 4, rid, R.id.sms_btn);
        // Ticking the first row's checkbox selects both persons, as the smsto URI below lists both
        // numbers.
        CheckBox all = (CheckBox) ((ViewGroup) rows(popup).get(0)).getChildAt(0);
        all.setChecked(true);
        popup.findViewById(R.id.ok_btn).performClick();
        Intent sms = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The numbers follow the order of the persons list, joined by commas after smsto:.
        assertEquals("smsto:555111222,555333444", sms.getData().toString());
        assertFalse(sms.getStringExtra("sms_body").isEmpty());
    }

    @Test
    public void emailToTheOnlyPersonUsesThatPersonsAddress() {
        long rid = reservation(person("Lee", "Ann", "555111222", "ann@example.org", 1));
        rows(open(2, 3, rid, R.id.email_btn)).get(0).performClick();
        // The mail intent is wrapped in a chooser, so the actual message is the EXTRA_INTENT it
        // carries.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(Arrays.asList("ann@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    @Test
    public void whatsAppMessageOpensWhenTheAppIsInstalled() {
        PackageInfo wa = new PackageInfo();
        wa.packageName = app().getString(R.string.whatsApp_pkg_name);
        // Installing a package under the resource name is what makes WhatsApp count as installed.
        shadowOf(app().getPackageManager()).installPackage(wa);
        installContactsProvider();
        long rid = reservation(person("Lee", "Ann", "555111222", "", 1));
        rows(open(1, 4, rid, R.id.whatsapp_btn)).get(0).performClick();
        // The dialog's message button sends the message; idle runs what it posts before the
        // started intent is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.msg_btn).performClick();
        idle();
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(wa.packageName, view.getPackage());
        // The link is the resource prefix, then the phone number, then the message in a text
        // parameter.
        assertTrue(view.getDataString().startsWith(app().getString(R.string.whatsApp_txMsgURL_prefix) + "555111222&text="));
    }

    @Test
    public void massMessageGoesOnceToTheCustomersOfTheTickedGroup() {
        // The first two servants by _id serve as the group to tick and another group, so initDb
        // must provide at least two.
        android.database.Cursor c = db.getReadableDatabase().query(app().getString(R.string.db_tbl_servant),
                new String[]{"_id"}, null, null, null, null, "_id", "2");
        c.moveToFirst();
        long group = c.getLong(0);
        c.moveToNext();
        long other = c.getLong(0);
        c.close();
        // Clearing all users leaves only the four below, so the expected count is exact.
        db.getWritableDatabase().delete(app().getString(R.string.db_tbl_user), null, null);
        person("Lee", "Ann", "555111222", "", group);
        person("Park", "Bo", "555333444", "", group);
        person("Kim", "Jo", "555999000", "", other);
        // A group member with no phone number must be neither counted nor messaged.
        person("Nam", "Su", "", "", group);

        MassMessageActivity2 screen = Robolectric.buildActivity(MassMessageActivity2.class).setup().get();
        idle();
        screen.findViewById(R.id.send_btn).performClick();
        // With no group ticked, Send starts no activity.
        assertNull("nothing is sent without targets", shadowOf(screen).getNextStartedActivity());

        LinearLayout checks = screen.findViewById(R.id.cb_rows_ll);
        for (int i = 0; i < checks.getChildCount(); i++) {
            CheckBox cb = (CheckBox) ((ViewGroup) checks.getChildAt(i)).getChildAt(0);
            // Each checkbox is a ReservationCheckBox carrying a servant id, which picks out the
            // group's row.
            if (((gmin.app.reservations.ds.free.ReservationCheckBox) cb).getDbId() == group) cb.setChecked(true);
        }
        // The count of 2 covers the two group members with numbers: the other group's person and
        // the member without a number are left out.
        assertEquals("2", ((android.widget.TextView) screen.findViewById(R.id.msgsnum_tv)).getText().toString());
        screen.findViewById(R.id.send_btn).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("smsto:555111222,555333444", sms.getData().toString());
        // A second null result shows that one SENDTO intent carries both numbers, rather than one
        // intent per person.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
