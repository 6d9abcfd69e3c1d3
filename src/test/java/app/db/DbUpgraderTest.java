/*
 * Robolectric tests of first-start database setup. Before each test, the database is prepared as
 * on the app's first run: initDatabase with an empty argument, then upgradeSchema. The tests check
 * that each listed table exists, that columns added only by the upgrade and the seeded config
 * values are present, that config writes only update existing keys, that seed reservations appear
 * under a language-only locale, and that repeating the startup leaves schema and data unchanged.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import app.reservations.core.DatabaseHelper;
import app.reservations.core.SettingsStore;
import gmin.app.reservations.ds.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DbUpgraderTest {

    private Context ctx;

    @Before
    public void firstStart() {
        // As CsAppStartActivity does it on the first run.
        ctx = RuntimeEnvironment.getApplication();
        new SettingsStore(ctx).initDatabase("");
        DatabaseHelper db = new DatabaseHelper(ctx);
        new DbUpgrader().upgradeSchema(ctx, db);
        db.close();
    }

    /**
     * Builds a text image of the database: each object's CREATE statement in name order and, for
     * tables, every row's columns joined with '|'. Any schema or data change therefore alters the
     * string.
     */
    private String snapshot() {
        DatabaseHelper db = new DatabaseHelper(ctx);
        SQLiteDatabase d = db.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        // Names starting with sqlite_ are SQLite's own internal tables, so they are left out.
        Cursor c = d.rawQuery("SELECT name, sql FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' ORDER BY name", null);
        while (c.moveToNext()) {
            sb.append(c.getString(1)).append('\n');
            // Indexes and triggers also appear in sqlite_master, but only tables get their rows
            // dumped; a null sql, as automatic indexes have, is skipped.
            if (c.getString(1) != null && c.getString(1).startsWith("CREATE TABLE")) {
                Cursor rows = d.rawQuery("SELECT * FROM " + c.getString(0), null);
                while (rows.moveToNext())
                    for (int i = 0; i < rows.getColumnCount(); i++) sb.append(rows.getString(i)).append('|');
                rows.close();
                sb.append('\n');
            }
        }
        c.close();
        db.close();
        return sb.toString();
    }

    @Test
    public void firstStartCreatesEveryTableAndSeedsConfig() {
        int[] tables = {R.string.db_tbl_config, R.string.db_tbl_servant, R.string.db_tbl_resource,
                R.string.db_tbl_resourceprice, R.string.db_tbl_service, R.string.db_tbl_user,
                R.string.db_tbl_cuphoto, R.string.db_tbl_reservation, R.string.db_tbl_todotask,
                R.string.db_tbl_history, R.string.tbl_history_rsv_service, R.string.tbl_history_cu_rsv,
                R.string.tbl_reminder, R.string.tbl_timeline, R.string.tbl_timestamp};
        DatabaseHelper db = new DatabaseHelper(ctx);
        for (int t : tables) {
            Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[]{ctx.getString(t)});
            // The assertion message is the table name, so a failure names the missing table.
            assertTrue(ctx.getString(t), c.moveToFirst());
            c.close();
        }
        // Columns that only the upgrade adds to tables made by initDatabase are there.
        Cursor c = db.getReadableDatabase().query(ctx.getString(R.string.db_tbl_history),
                new String[]{ctx.getString(R.string.tc_hist_rsv_id), ctx.getString(R.string.tc_hist_rsv_end_task)}, null, null, null, null, null);
        // No assertion is needed: SQLite rejects a query on an unknown column with an exception,
        // so reaching this line means both columns exist.
        c.close();
        // Sample prices belong to the sample resources only.
        c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + ctx.getString(R.string.db_tbl_resourceprice)
                + " WHERE " + ctx.getString(R.string.tc_rp_resource_id) + " = 0", null);
        c.moveToFirst();
        // A price row with resource id 0 would belong to no resource, and none may exist.
        assertEquals(0, c.getInt(0));
        c.close();
        db.close();

        // The seeded defaults are 14 days on the main view and the half-day reservation mode.
        assertEquals("14", SettingsStore.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_numDaysOnMainView)));
        assertEquals("" + ctx.getResources().getInteger(R.integer.R_MODE_FROM_HALF_DAY),
                SettingsStore.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_reservMode)));
        assertNotNull(SettingsStore.readConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_labelType)));
        assertNotNull(SettingsStore.readConfigValue(ctx, ctx.getString(R.string.appCfg_paymentUnits)));
        // At least 39 seeded keys are required; a larger count also passes.
        assertTrue(SettingsStore.readAllConfig(ctx).size() >= 39);
    }

    @Test
    @Config(qualifiers = "en")
    public void firstStartUnderALanguageWithoutCountryStillSeedsTheReservations() {
        DatabaseHelper db = new DatabaseHelper(ctx);
        Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + ctx.getString(R.string.db_tbl_reservation), null);
        c.moveToFirst();
        assertTrue(c.getInt(0) > 0);
        c.close();
        db.close();
    }

    @Test
    public void configValueWrittenReadsBack() {
        String key = ctx.getString(R.string.app_cfg_param_sms_sign);
        SettingsStore.writeConfigValue(ctx, key, "Hotel Mare");
        assertEquals("Hotel Mare", SettingsStore.readConfigValue(ctx, key));
        // The instance setter and getter are checked on the same key as the static pair above.
        new SettingsStore(ctx).setConfigValue(key, "B&B");
        assertEquals("B&B", new SettingsStore(ctx).getConfigValue(key));
        // Update only: a key without a row stays absent.
        SettingsStore.writeConfigValue(ctx, "no_such_key", "x");
        // assertEquals with null checks that the read returns null, not an empty string.
        assertEquals(null, SettingsStore.readConfigValue(ctx, "no_such_key"));
    }

    @Test
    public void secondStartChangesNothing() {
        // Takes the snapshot after the first start done in @Before; the second run repeats the
        // same steps and must leave the string identical.
        String before = snapshot();
        new SettingsStore(ctx).initDatabase("");
        DatabaseHelper db = new DatabaseHelper(ctx);
        new DbUpgrader().upgradeSchema(ctx, db);
        db.close();
        assertEquals(before, snapshot());
    }
}
