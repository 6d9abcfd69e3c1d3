/*
 * Reads and changes reservation rows, opening a fresh DatabaseHelper from the stored context in
 * every method and closing it before returning. Both write methods follow the same order: they
 * change the row, have ReminderScheduler reschedule all reminders using the still-open helper,
 * then record the current time through WebCalSyncTimes with the argument 2.
 * queryReservationsInRange builds its date filter as SQLite date expressions from the year, month
 * and day columns, and drops rows in the cache state.
 */
package app.reservations.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.reminder.ReminderScheduler;

import gmin.app.reservations.ds.free.R;

import java.util.HashMap;

@SuppressLint("Range")
public class ReservationStore {
    /**
     * Source of resources and of the DatabaseHelper each method creates.
     */
    Context context = null;

    public ReservationStore(Context context, DatabaseHelper dbHelper) {
        this.context = context;
    }


    /**
     * Deletes one reservation by _id. Rescheduling runs after the delete, so it sees the table
     * without this row, and the helper is closed only after rescheduling, because the same helper
     * is passed to it.
     */
    public void deleteReservation(long i_id) {
        String[] whereArgs = {Long.valueOf(i_id).toString()};
        DatabaseHelper dbh = new DatabaseHelper(context);

        String tblName = context.getResources().getString(R.string.db_tbl_reservation);
        SQLiteDatabase db = dbh.getWritableDatabase();

        db.delete(
                tblName,
                "_id = ?", whereArgs);

        ReminderScheduler rs = new ReminderScheduler();
        rs.rescheduleAll(context, dbh);

        WebCalSyncTimes wcst = new WebCalSyncTimes();
        long currentTime = System.currentTimeMillis();
        wcst.saveLastUpdateTime(context, currentTime, 2);

        dbh.close();
    }


    /**
     * Months are zero-based (0 for the first month), while days are taken as given. Returns a map
     * from _id to row values, which is empty, not null, when nothing matches.
     */
    public HashMap<Long, ContentValues> queryReservationsInRange(
            int i_range_start_year,
            int i_range_start_month,
            int i_range_start_day,
            int i_range_end_year,
            int i_range_end_month,
            int i_range_end_day) {

        DatabaseHelper dbh = new DatabaseHelper(context);
        Resources resources = context.getResources();

        HashMap<Long, ContentValues> res = new HashMap<Long, ContentValues>();

        String tblName = context.getResources().getString(R.string.db_tbl_reservation);

        String[] tblColumns = {
                "_id",
                resources.getString(R.string.tc_reservation_year),
                resources.getString(R.string.tc_reservation_month),
                resources.getString(R.string.tc_reservation_day),
                resources.getString(R.string.tc_reservation_duration),
                resources.getString(R.string.tc_reservation_user_id),
                resources.getString(R.string.tc_reservation_srvc_id),
                resources.getString(R.string.tc_reservation_state),
                resources.getString(R.string.tc_reservation_note),
                resources.getString(R.string.tc_reservation_title),
                resources.getString(R.string.tc_reminder_period_type),
                resources.getString(R.string.tc_rsv_group_dbId),
                resources.getString(R.string.tc_rsv_persons_list),
                resources.getString(R.string.tc_rsv_srvcs)
        };

        // The range ends are built as year-MM-DD text. Month index 2 becomes "03" and day 7
        // becomes "07", so both of those parts are always two digits; the year is used as given.
        int 	ryf_no_leading_zero = i_range_start_month+1,
                rym_no_leading_zero = i_range_end_month+1;

        String 	ryf = i_range_start_year+"-",
                rym = i_range_end_year+"-";

        if( ryf_no_leading_zero < 10 )
            ryf += "0";
        ryf += ryf_no_leading_zero+"-";

        if( rym_no_leading_zero < 10 )
            rym += "0";
        rym += rym_no_leading_zero+"-";

        if( i_range_start_day < 10 )
            ryf += "0";
        ryf +=i_range_start_day;

        if( i_range_end_day < 10 )
            rym += "0";
        rym += i_range_end_day;

        int AppointmentStateInCache = resources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE);

        String where_clause = "";

        // The first condition rebuilds each row's start date in SQL the same way: it adds one to
        // the month, left-pads month and day with substr('0' || x, -2), and tests the result
        // against the range inclusively through BETWEEN.
        where_clause += " ( strftime('%Y-%m-%d', "+
                resources.getString(R.string.tc_reservation_year)+"||'-'||substr('0' || ("+resources.getString(R.string.tc_reservation_month)+"+1), -2) ||'-'||substr('0' || ("+resources.getString(R.string.tc_reservation_day)+"), -2) ) "+
                "BETWEEN "+
                "   strftime('%Y-%m-%d','" + ryf + "')" +
                "    AND" +
                "    strftime('%Y-%m-%d','" + rym + "') ) OR";

        // The second condition shifts the same start date by the duration column through a '+N
        // day' modifier, so a row also matches when its start plus duration days falls in the
        // range. A duration of 3 from day 30 of a 31-day month lands on day 2 of the next month.
        where_clause += " ( strftime('%Y-%m-%d', "+
                resources.getString(R.string.tc_reservation_year)+"||'-'||substr('0' || ("+resources.getString(R.string.tc_reservation_month)+"+1), -2) ||'-'||substr('0' || ("+resources.getString(R.string.tc_reservation_day)+"), -2),  '+'||"+resources.getString(R.string.tc_reservation_duration)+"||' day' ) "+
                "BETWEEN "+
                "   strftime('%Y-%m-%d','"+ryf+"')" +
                "    AND " +
                "   strftime('%Y-%m-%d','"+rym+"'))";



        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.query(tblName, tblColumns, where_clause, null, null, null, null, null);


        long key = 0L;
        if(c != null && c.moveToFirst()) {
            do {
                // Reservations in the cache state are left out of the result
                if( c.getInt(c.getColumnIndex(resources.getString(R.string.tc_reservation_state))) !=  resources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {

                    ContentValues values = new ContentValues();

                    // _id is stored as an int in the values but read again as a long for the map
                    // key.
                    values.put("_id", c.getInt(c.getColumnIndex("_id")));

                    values.put(resources.getString(R.string.tc_reservation_year), c.getInt(c.getColumnIndex(resources.getString(R.string.tc_reservation_year))));
                    values.put(resources.getString(R.string.tc_reservation_month), c.getInt(c.getColumnIndex(resources.getString(R.string.tc_reservation_month))));
                    values.put(resources.getString(R.string.tc_reservation_day), c.getInt(c.getColumnIndex(resources.getString(R.string.tc_reservation_day))));
                    values.put(resources.getString(R.string.tc_reservation_duration), c.getInt(c.getColumnIndex(resources.getString(R.string.tc_reservation_duration))));
                    values.put(resources.getString(R.string.tc_reservation_user_id), c.getLong(c.getColumnIndex(resources.getString(R.string.tc_reservation_user_id))));
                    values.put(resources.getString(R.string.tc_reservation_srvc_id), c.getLong(c.getColumnIndex(resources.getString(R.string.tc_reservation_srvc_id))));
                    values.put(resources.getString(R.string.tc_reservation_title), c.getString(c.getColumnIndex(resources.getString(R.string.tc_reservation_title))));
                    values.put(resources.getString(R.string.tc_reservation_note), c.getString(c.getColumnIndex(resources.getString(R.string.tc_reservation_note))));
                    values.put(resources.getString(R.string.tc_reminder_period_type), c.getInt(c.getColumnIndex(resources.getString(R.string.tc_reminder_period_type))));
                    values.put(resources.getString(R.string.tc_rsv_group_dbId), c.getInt(c.getColumnIndex(resources.getString(R.string.tc_rsv_group_dbId))));
                    values.put(resources.getString(R.string.tc_rsv_persons_list), c.getString(c.getColumnIndex(resources.getString(R.string.tc_rsv_persons_list))));
                    values.put(resources.getString(R.string.tc_rsv_srvcs), c.getString(c.getColumnIndex(resources.getString(R.string.tc_rsv_srvcs))));

                    key = c.getLong(c.getColumnIndex("_id"));
                    res.put(key, values);
                }
            } while (c.moveToNext());
        }

        if(c != null) c.close();
        dbh.close();

        return res;
    }

    /**
     * Sets the state column of one reservation; moving it into the cache state also sets the price
     * id column to -1. The comparison unboxes the Integer, so a null state throws a
     * NullPointerException. Returns true only when at least one row changed, yet reminders are
     * rescheduled and the sync time is saved either way.
     */
    public boolean updateState(long i_id, Integer i_appointment_state) {
        DatabaseHelper dbh = new DatabaseHelper(context);
        String tblName = context.getResources().getString(R.string.db_tbl_reservation);

        String[] whereArgs = {Long.valueOf(i_id).toString()};

        ContentValues values = new ContentValues();

        values.put(this.context.getResources().getString(R.string.tc_reservation_state), i_appointment_state);

        if(i_appointment_state == context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE))
            values.put(this.context.getResources().getString(R.string.tc_rsv_res_price_id), -1L);

        SQLiteDatabase db = dbh.getWritableDatabase();
        int updateStatus = db.update(
                tblName, values,
                "_id = ?", whereArgs);

        ReminderScheduler rs = new ReminderScheduler();
        rs.rescheduleAll(context, dbh);

        WebCalSyncTimes wcst = new WebCalSyncTimes();
        long currentTime = System.currentTimeMillis();
        wcst.saveLastUpdateTime(context, currentTime, 2);

        dbh.close();
        return updateStatus > 0;
    }
}
