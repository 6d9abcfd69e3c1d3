/*
 * Records when the app's data last changed and when it was last uploaded, in a single row with _id
 * 0 of a bookkeeping table. SQLite triggers on each listed table stamp the change columns after
 * every insert, update or delete, but only while that row's enabled flag equals 1.
 * createTimestampTable creates the table and its row, and createTriggers installs the triggers.
 * The other methods set the flag, stamp or read the row by hand, and compare change and upload
 * times to tell whether an upload is pending.
 */
package app.reservations.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.ds.free.R;


@SuppressLint("Range")
public class SyncTriggers {

    /**
     * One tracked table: nameRes is the string resource holding its SQL name, code becomes the
     * suffix of its trigger names, and hasWebcal adds the webcal change column to what its
     * triggers stamp.
     */
    static class TableInfo {
        int nameRes;
        int code;
        boolean hasWebcal;
        public TableInfo(int nameRes, int code, boolean hasWebcal) {
            this.nameRes = nameRes;
            this.code = code;
            this.hasWebcal = hasWebcal;
        }
    }

    /**
     * Of these twelve tables, only the config and reservation entries also stamp the webcal
     * column. Codes must stay distinct, since a repeated code would make CREATE TRIGGER IF NOT
     * EXISTS skip the second table's triggers. The timestamp table is not listed, so the triggers'
     * own UPDATE starts no further triggers.
     */
    private static TableInfo[] TABLES = {
            new TableInfo(R.string.db_tbl_config, 301, true),
            new TableInfo(R.string.db_tbl_servant, 302, false),
            new TableInfo(R.string.db_tbl_user, 303, false),
            new TableInfo(R.string.db_tbl_cuphoto, 304, false),
            new TableInfo(R.string.db_tbl_reservation, 305, true),
            new TableInfo(R.string.db_tbl_history, 307, false),
            new TableInfo(R.string.tbl_history_rsv_service, 308, false),
            new TableInfo(R.string.tbl_history_cu_rsv, 309, false),
            new TableInfo(R.string.db_tbl_service, 310, false),
            new TableInfo(R.string.tbl_timeline, 313, false),
            new TableInfo(R.string.db_tbl_resource, 315, false),
            new TableInfo(R.string.db_tbl_resourceprice, 316, false)
    };

    public static void createTriggers(final Context __cntx){
        String trigger_update = "";
        SQLiteOpenHelper dh = new DatabaseHelper( __cntx );

        for(TableInfo ti : TABLES) {
            // Trigger names are a prefix plus the code: code 305 gives agt_305 for delete,
            // agt2_305 for update and agt3_305 for insert. With IF NOT EXISTS, rerunning is
            // harmless, but a trigger that already exists under that name is kept as it is, so
            // editing this SQL does not change triggers already in a database.
            trigger_update = "agt_" + ti.code;
            // The WHEN clause reads the flag at fire time, so setTriggersEnabled turns stamping on
            // and off without touching the triggers. The ntbcp column gets datetime('now') in
            // whole seconds, while the webcal column gets STRFTIME with %f, which keeps
            // milliseconds.
            String trigger_query
                    = "CREATE TRIGGER IF NOT EXISTS "
                    + trigger_update
                    + " AFTER DELETE ON " + __cntx.getString(ti.nameRes)
                    + " WHEN (SELECT "
                    + __cntx.getString(R.string.tc_triggers_enabled)
                    + " FROM " + __cntx.getString(R.string.tbl_timestamp)
                    + ") = 1 " + " BEGIN "
                    + "  UPDATE " + __cntx.getString(R.string.tbl_timestamp)
                    + "     SET " + __cntx.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')"
                    + (ti.hasWebcal
                        ? "," + __cntx.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')"
                        : "")
                    + "     WHERE _id = 0; "
                    + " END";
            dh.getWritableDatabase().execSQL(trigger_query);

            trigger_update = "agt2_" + ti.code;
            trigger_query
                    = "CREATE TRIGGER IF NOT EXISTS "
                    + trigger_update
                    + " AFTER UPDATE ON " + __cntx.getString(ti.nameRes)
                    + " WHEN (SELECT "
                    + __cntx.getString(R.string.tc_triggers_enabled)
                    + " FROM " + __cntx.getString(R.string.tbl_timestamp)
                    + ") = 1 " + " BEGIN "
                    + "  UPDATE " + __cntx.getString(R.string.tbl_timestamp)
                    + "     SET " + __cntx.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')"
                    + (ti.hasWebcal
                        ? "," + __cntx.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')"
                        : "")
                    + "     WHERE _id = 0; "
                    + " END";
            dh.getWritableDatabase().execSQL(trigger_query);

            trigger_update = "agt3_" + ti.code;
            trigger_query
                    = "CREATE TRIGGER IF NOT EXISTS "
                    + trigger_update
                    + " AFTER INSERT ON " + __cntx.getString(ti.nameRes)
                    + " WHEN (SELECT "
                    + __cntx.getString(R.string.tc_triggers_enabled)
                    + " FROM " + __cntx.getString(R.string.tbl_timestamp)
                    + ") = 1 " + " BEGIN "
                    + "  UPDATE " + __cntx.getString(R.string.tbl_timestamp)
                    + "     SET " + __cntx.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')"
                    + (ti.hasWebcal
                        ? "," + __cntx.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')"
                        : "")
                    + "     WHERE _id = 0; "
                    + " END";
            dh.getWritableDatabase().execSQL(trigger_query);
        }
        dh.close();
    }

    public static void createTimestampTable(final Context __cntx){
        DatabaseHelper dh = new DatabaseHelper( __cntx );
        // The column order here fixes the positional order of the INSERT below: _id, flag, ntbcp
        // change and upload times, then webcal change and upload times. The flag defaults to 1.
        String trigger_query
                = "CREATE TABLE IF NOT EXISTS " + __cntx.getString(R.string.tbl_timestamp) + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + __cntx.getString(R.string.tc_triggers_enabled) + " INTEGER DEFAULT 1,"
                + __cntx.getString(R.string.tc_db_updt_ts_ntbcp) + " DATETIME DEFAULT 0,"
                + __cntx.getString(R.string.tc_upload_ts_ntbcp) + " DATETIME DEFAULT 0,"
                + __cntx.getString(R.string.tc_db_updt_ts_webcal) + " DATETIME DEFAULT 0,"
                + __cntx.getString(R.string.tc_upload_ts_webcal) + " DATETIME DEFAULT 0"
                + ")";
        dh.getWritableDatabase().execSQL( trigger_query );


        //Check if empty default row ( _id=0 ) exist
        long ts = getUpdatedTime( __cntx, dh );
        // A result of -1 means the query failed or no row with _id 0 was found.
        if( ( -1 == ts ) ){
            // The row is inserted with an explicit _id of 0, because AUTOINCREMENT would otherwise
            // number it from 1 and every other statement here targets _id = 0. It starts with flag
            // 1 and zero for all four times.
            trigger_query
                    = "INSERT INTO " + __cntx.getString(R.string.tbl_timestamp)
                    + " VALUES ( "
                    + " 0" + ", "
                    + "1" + ", "
                    + "0" + ", "
                    + "0" + ", "
                    + "0" + ", "
                    + "0" + ")"
            ;
            dh.getWritableDatabase().execSQL( trigger_query );
        }

        dh.close();
    }

    /**
     * Stamps only the ntbcp change column, with the same whole-second value the triggers write. It
     * writes even while the flag is 0, and any SQL error is swallowed.
     */
    public static void markUpdated(final Context __cntx, DatabaseHelper __dh){
        final String query =
                "UPDATE " + __cntx.getString(R.string.tbl_timestamp) +
                " SET " + __cntx.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')" +
                " WHERE _id = 0;"
                ;
        try {
            __dh.getWritableDatabase().execSQL(query);
        }catch( Exception e ){
            /*do nothing*/
        }
    }

    /**
     * Stamps the webcal change column with datetime('now'), so unlike the triggers' value it has
     * no fractional seconds. Errors are swallowed.
     */
    public static void markWebcalUpdated(final Context __cntx, DatabaseHelper __dh){
        final String query =
                "UPDATE " + __cntx.getString(R.string.tbl_timestamp) +
                " SET " + __cntx.getString(R.string.tc_db_updt_ts_webcal) + "=datetime('now')" +
                " WHERE _id = 0;"
                ;
        try {
            __dh.getWritableDatabase().execSQL(query);
        }catch( Exception e ){
            /*do nothing*/
        }
    }

    /**
     * STRFTIME('%s') turns the stored ntbcp change time into Unix seconds, and the query
     * multiplies by 1000, so the result is in milliseconds: a time 90 seconds after the epoch
     * returns 90000.
     */
    public static long getUpdatedTime( final Context __cntx, DatabaseHelper __dh ){
        long __res =-1;
        String query =
                "SELECT _id, 1000*STRFTIME('%s', " + __cntx.getString(R.string.tc_db_updt_ts_ntbcp)
                        + ") AS ts1 FROM " + __cntx.getString(R.string.tbl_timestamp)
                        + " WHERE _id = 0;"
                        ;
        Cursor c = null;
        try {
            c = __dh.getWritableDatabase().rawQuery( query, null );
        }catch(Exception e){ return __res; }

        if(c!=null && c.moveToFirst()){
            long _id = c.getLong(c.getColumnIndex("_id"));
            long _ts = c.getLong(c.getColumnIndex("ts1"));
            __res=_ts;
        }
        if(c!=null) c.close();

        return __res;
    }

    /**
     * True only when the change time in milliseconds minus the stored upload time is positive. A
     * change of 90000 and an upload of 60000 give 30000, so true; equal values give false. A
     * failed query or a missing row also gives false.
     */
    public static boolean hasPendingUpload( final Context __cntx, DatabaseHelper __dh ){
        boolean __res=false;
        String query = "SELECT ( 1000*STRFTIME('%s', " + __cntx.getString(R.string.tc_db_updt_ts_ntbcp) + ") "
                + " - " + __cntx.getString(R.string.tc_upload_ts_ntbcp) + ") AS ts1"
                + " FROM " + __cntx.getString(R.string.tbl_timestamp)
                + " WHERE _id = 0;"
                ;
        Cursor c = null;
        try {
            c = __dh.getWritableDatabase().rawQuery( query, null );
        }catch(Exception e){ return __res; }

        if(c!=null && c.moveToFirst()){
            long _drift = c.getLong(c.getColumnIndex("ts1"));
            if( _drift > 0 )__res = true;
        }
        if(c!=null)c.close();
        return __res;
    }


    /**
     * Triggers fire only while the flag equals exactly 1, so passing 0 or any other value suspends
     * automatic stamping until 1 is written back. Errors are swallowed.
     */
    public static void setTriggersEnabled(
            final Context __cntx,
            final DatabaseHelper __dh,
            final int __enable){
        String trigger_update =
                "UPDATE " + __cntx.getString(R.string.tbl_timestamp) +
                        " SET " + __cntx.getString(R.string.tc_triggers_enabled) + "=" + __enable +
                        " WHERE _id = 0;"
                ;
        try {
            __dh.getWritableDatabase().execSQL(trigger_update);
        }catch(Exception e){
            /*do nothing*/
        }
    }

    /**
     * Writes __time unchanged into the ntbcp upload column of row 0, bound as a parameter.
     * hasPendingUpload subtracts this value from a change time in milliseconds. Errors are
     * swallowed.
     */
    public static void setUploadTime(
            final Context __cntx,
            final DatabaseHelper __dh,
            final long __time
    ){
        String tbl = __cntx.getResources()
                .getString(R.string.tbl_timestamp);
        String[] params=new String[]{""+0};
        ContentValues cv=new ContentValues();
        cv.put(__cntx.getString(R.string.tc_upload_ts_ntbcp),
                __time);

        try {
            __dh
                    .getWritableDatabase()
                    .update(tbl,
                            cv,
                            "_id = ?",
                            params
                    );
        }catch(Exception e){
                /*do nothing*/
        }
    }

}
