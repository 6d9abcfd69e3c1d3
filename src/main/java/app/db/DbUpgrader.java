package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ds.free.R;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.SyncTriggers;
import app.reservations.core.SettingsStore;

// Upgrades the schema of the local database
public class DbUpgrader {

    /**
     * Checks for an existing value through SettingsStore, so a second call with the same name
     * inserts nothing. insertOrThrow raises on a failed insert; otherwise the result is true
     * whether or not a row was written.
     */
    private boolean insertConfigIfAbsent(Context ctx, DatabaseHelper db, String paramName, String paramValue) {
        String configParamValue = SettingsStore.readConfigValue(ctx, paramName);
        if( configParamValue == null) {
            final String db_tbl_config = ctx.getString(R.string.db_tbl_config);
            ContentValues configValues = new ContentValues();
            configValues.clear();
            configValues.put(ctx.getString(R.string.tc_cfg_param_name), paramName);
            configValues.put(ctx.getString(R.string.tc_cfg_param_value), paramValue);
            SQLiteDatabase dbWr = db.getWritableDatabase();
            dbWr.insertOrThrow(db_tbl_config, null, configValues);
        }
        return true;
    }

    /**
     * Probes the table by selecting at most one _id row, and any exception from the probe is taken
     * to mean the table is missing, so createTableCmt is then executed. Returns false only when
     * that create statement throws, and true when the table answered the probe or was created.
     */
    private boolean createTableIfAbsent(Context ctx, DatabaseHelper db, String tableName, String createTableCmt){
        boolean createTable = false;
        try {
            final String[] tCols = new String[]{"_id"};
            final String[] whArgs = new String[]{};
            Cursor c = db.getWritableDatabase().query(tableName, tCols, "", whArgs, "", "", "", "1");
            try {
                // The cursor is opened only to test that the query runs, so it is closed at once
                // without reading any row.
                c.close();
            } catch (Exception ex) {

            }
        }catch(Exception ex){
            createTable = true;
        }
        if(createTable) {
            try {
                db.getWritableDatabase().execSQL(createTableCmt);
            } catch (Exception e1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds new column to a table if not exists <br>
     *
     * @param ctx
     * @param db
     * @param tbl_name - table name in db
     * @param column_name - name of column to check for existing
     * @param column_type - type of column
     * @param column_default_val - default value of column
     * @return true - done
     */
    private boolean addColumnIfAbsent(Context ctx, DatabaseHelper db, String tbl_name, String column_name, String column_type, String column_default_val) {
        Cursor cursor = db.getReadableDatabase().rawQuery("PRAGMA table_info(" + tbl_name + ")", null);
        boolean bRequireAlter = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(1);
                    if (name.equals(column_name)) {
                        // yes, we have this column
                        bRequireAlter = false;
                        break;
                    } else {
                        bRequireAlter = true;
                    }
                } while (cursor.moveToNext());
            }
        }
        if (bRequireAlter) {
            // column_default_val is placed verbatim after DEFAULT, so a text default must already
            // carry its own quotes.
            String atbl_cmd = "ALTER TABLE " + tbl_name + " ADD COLUMN " + column_name + " " +
                    column_type + " DEFAULT " + column_default_val;
            db.getWritableDatabase().execSQL(atbl_cmd);
        }
        if(cursor != null) cursor.close();

        return true;
    }

    /**
     * adjusting templates for SMS messages to new pattern of duration <code>smsPattern_duration</code>
     * @param ctx
     * @param db
     */
    private void updateDurationTemplates(Context ctx, DatabaseHelper db){
        final String db_tbl_config = ctx.getString(R.string.db_tbl_config);
        ContentValues cv = new ContentValues();
        String where = ctx.getString(R.string.tc_cfg_param_name) + " = ?";
        final int[] templatesList = new int[]{
                R.string.appCfg_msgSimpleTemplate
                ,R.string.appCfg_msgExtTemplate
                ,R.string.appCfg_msgRmdTemplate
                ,R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate
                ,R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate
        };

        for (int aTemplate_id : templatesList) {
            String curTemplateName = ctx.getString(aTemplate_id);
            String outVal = SettingsStore.readConfigValue(ctx, curTemplateName);
            if( outVal != null && !outVal.isEmpty() ){
                if( outVal.contains( ctx.getString(R.string.smsPattern_duration_old) )){

                    String newVal = outVal.replace( ctx.getString(R.string.smsPattern_duration_old), ctx.getString(R.string.smsPattern_duration) );
                    String[] whArgs = new String[]{curTemplateName};
                    // One ContentValues is reused across templates, so it is cleared to carry only
                    // the new value column.
                    cv.clear();
                    cv.put(ctx.getString(R.string.tc_cfg_param_value), newVal);
                    db.getWritableDatabase().update(db_tbl_config, cv, where, whArgs);
                }
            }
        }
    }

    /**
     * Runs the steps in a fixed order and ignores the helpers' return values. Each schema step
     * checks the current state first, so running it again on an upgraded database changes nothing
     * further.
     */
    public void upgradeSchema(Context ctx, DatabaseHelper db){
        // 1. disable sync triggers during the upgrade
        SyncTriggers.setTriggersEnabled(ctx, db, 0);

        // 2. alter tables
        String tblName;
        tblName = ctx.getString(R.string.tbl_reminder);
        String tlbCreate = "CREATE TABLE " + tblName
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ctx.getString(R.string.tc_rmd_parent_id) + " INTEGER DEFAULT -1,"
                + ctx.getString(R.string.tc_rmd_type) + " INTEGER DEFAULT -1,"
                + ctx.getString(R.string.tc_rmd_ts) + " DATE DEFAULT 0,"
                + ctx.getString(R.string.tc_rmd_lastfired_ts) + " DATE DEFAULT 0 )";
        createTableIfAbsent(ctx, db, tblName, tlbCreate);


        // todotask table
        tblName = ctx.getString(R.string.db_tbl_todotask);
        addColumnIfAbsent(ctx, db, tblName, ctx.getString(R.string.tc_todotask_reminder_mode), "INTEGER", "-1");


        tblName = ctx.getString(R.string.db_tbl_resource);
        addColumnIfAbsent(ctx, db, tblName, ctx.getString(R.string.tc_res_isGroupSeparator), "INTEGER", "0");

        tblName = ctx.getString(R.string.db_tbl_resource);
        addColumnIfAbsent(ctx, db, tblName, ctx.getString(R.string.tc_res_isGroupSeparator), "INTEGER", "0");

        // timeline table
        tblName = ctx.getString(R.string.tbl_timeline);
        tlbCreate = "CREATE TABLE " + tblName
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ctx.getString(R.string.tc_tmln_parent_id) + " INTEGER DEFAULT 0,"
                + ctx.getString(R.string.tc_tmln_ts) + "  DATE DEFAULT 0,"
                + ctx.getString(R.string.tc_tmln_title) + " TEXT DEFAULT '',"
                + ctx.getString(R.string.tc_tmln_note) + " TEXT DEFAULT '' )";
        createTableIfAbsent(ctx, db, tblName, tlbCreate);

        // history table
        tblName = ctx.getString(R.string.db_tbl_history);
        addColumnIfAbsent(ctx, db, tblName, ctx.getString(R.string.tc_hist_rsv_id), "INTEGER", "0");

        // services table
        tblName = ctx.getString(R.string.tbl_history_rsv_service);
        String crqCreateCmt = "CREATE TABLE " + tblName
                + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ctx.getString(R.string.tc_hrs_hist_id) + " INTEGER DEFAULT 0,"
                + ctx.getString(R.string.tc_hrs_srvc_id) + " INTEGER DEFAULT 0,"
                + ctx.getString(R.string.tc_hrs_srvc_name) + " TEXT DEFAULT '',"
                + ctx.getString(R.string.tc_hrs_rsv_srvc_amount) + " INTEGER DEFAULT 0,"
                + ctx.getString(R.string.tc_hrs_rsv_srvc_cost) + " REAL DEFAULT 0.0 )";
        createTableIfAbsent(ctx, db, tblName, crqCreateCmt);

        // customers table
        tblName = ctx.getString(R.string.tbl_history_cu_rsv);
        crqCreateCmt = "CREATE TABLE " + tblName
                + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ctx.getString(R.string.tc_hcur_hist_id) + " INTEGER DEFAULT 0,"
                + ctx.getString(R.string.tc_hcur_cu_id) + " INTEGER DEFAULT 0,"
                + ctx.getString(R.string.tc_hcur_cu_name) + " TEXT DEFAULT '' )";
        createTableIfAbsent(ctx, db, tblName, crqCreateCmt);

        // New App Configuration params
        insertConfigIfAbsent(ctx, db
                , ctx.getString(R.string.appCfg_webCal_labelType)
                , ctx.getString(R.string.text_labelType_DEFAULT));

        tblName = ctx.getString(R.string.db_tbl_history);
        addColumnIfAbsent(ctx, db, tblName, ctx.getString(R.string.tc_hist_rsv_end_task), "INTEGER", "0");

        // Runs before triggers are turned back on, like the schema changes, so its updates also
        // happen with the trigger flag at 0.
        updateDurationTemplates(ctx, db);

        // Delegated to SettingsStore with the same DatabaseHelper, still before triggers are
        // re-enabled.
        SettingsStore.relocateBackupDirUsing(ctx, db);
        
        // 3. enable triggers for local db
        SyncTriggers.setTriggersEnabled(ctx, db, 1);
    }
}
