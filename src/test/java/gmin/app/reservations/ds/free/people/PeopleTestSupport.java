/*
 * Builds the shared fixtures for the people and resources tests under Robolectric. initDb seeds
 * the settings, opens the app database, upgrades its schema and then grants the runtime
 * permissions the screens use; the caller owns the returned helper and must close it. idle drains
 * the main looper so that queued UI work runs before assertions, count reads a row count, and
 * findByDescription walks a view tree. installContactsProvider registers FakeContacts under the
 * contacts authority, and its onCreate builds an in-memory database held in a static field that
 * the provider's query, insert, update and delete methods and the caller all use.
 */
package gmin.app.reservations.ds.free.people;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.db.DbUpgrader;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.SettingsStore;

/** Shared setup of the people/resources tests: a first-start database and a phone contacts store. */
final class PeopleTestSupport {

    private PeopleTestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The database as the start screen leaves it: tables, seeded config, servants and resources. */
    static DatabaseHelper initDb() {
        Context ctx = app();
        // The order here is settings first, then the helper, then the schema upgrade, as on a
        // first start.
        new SettingsStore(ctx).initDatabase("en");
        DatabaseHelper db = new DatabaseHelper(ctx);
        new DbUpgrader().upgradeSchema(ctx, db);
        // Permissions are granted after the database is ready, so any screen a test builds later
        // already holds them.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        return db;
    }

    static void idle() {
        // Runs every task queued on the main looper, so clicks that post dialogs, popups or
        // results take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long count(DatabaseHelper db, String table, String where, String... args) {
        // A null column list selects all columns, and a null where counts every row; the cursor is
        // closed before returning so none stays open across tests.
        Cursor c = db.getReadableDatabase().query(table, null, where, args, null, null, null);
        long n = c.getCount();
        c.close();
        return n;
    }

    /** Every view under root whose content description equals desc. */
    static List<View> findByDescription(View root, String desc) {
        List<View> out = new ArrayList<>();
        // A view with no content description is compared as an empty string, so a search for ""
        // also matches every such view.
        if (desc.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription()))
            out.add(root);
        // Recurses depth first: the root comes before its descendants in the result, and children
        // come in index order.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(findByDescription(((ViewGroup) root).getChildAt(i), desc));
        return out;
    }

    /** Registers a small contacts provider: each first path segment is a table in memory. */
    static SQLiteDatabase installContactsProvider() {
        // Robolectric creates the provider and calls onCreate, which assigns the static db, so
        // reading FakeContacts.db afterwards gives the fresh database; each call replaces the
        // previous one.
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
        return FakeContacts.db;
    }

    /** Phone contacts store for tests: contacts, raw_contacts, data and phones as SQL tables. */
    public static class FakeContacts extends ContentProvider {
        /**
         * Static so that the test which installed the provider can read and write the same tables
         * directly.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, which exists only while it stays open.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT)");
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT,"
                    + " account_name TEXT, aggregation_mode INTEGER)");
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                    + " mimetype TEXT, display_name TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
            return true;
        }

        /**
         * The first path segment names the table, so a URI whose path is data/5 uses the data
         * table; a URI with no path segments throws here.
         */
        private static String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A phone lookup ignores the caller's selection, arguments and sort, and only matches
            // phone rows whose data1 equals the number exactly.
            if (table(uri).equals("phone_lookup"))   // PhoneLookup: the number is the last path segment
                return db.query("data", projection, "mimetype='vnd.android.cursor.item/phone_v2' AND data1=?",
                        new String[]{uri.getLastPathSegment()}, null, null, null);
            // Every other table receives the caller's projection, selection, arguments and sort
            // unchanged.
            return db.query(table(uri), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The empty row goes into contacts with display_name as the null-column hack, so an
            // empty ContentValues still creates a row; its new id becomes the raw contact's
            // contact_id.
            if (table(uri).equals("raw_contacts"))   // each raw contact is aggregated into a contact of its own
                values.put("contact_id", db.insert("contacts", "display_name", new ContentValues()));
            if (table(uri).equals("data")) {
                // Data rows take their contact_id from their raw contact; if no raw contact has
                // that id, the value is left as the caller gave it.
                Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id=?",
                        new String[]{values.getAsString("raw_contact_id")});
                if (c.moveToFirst()) values.put("contact_id", c.getLong(0));
                c.close();
            }
            // Returns the request URI with the new row id appended; when the insert fails the id
            // is -1.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Update and delete go straight to the table and return the number of affected rows.
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
