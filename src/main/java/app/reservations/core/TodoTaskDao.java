package app.reservations.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.todolist.TaskLink;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Persistence for the todotask table.
 */
@SuppressLint("Range")
public class TodoTaskDao {

    // -----------------------------------------------------------------
    // Helper: pure computation, no Context needed.
    // -----------------------------------------------------------------

    /**
     * Returns the absolute millisecond timestamp at which the reminder for the
     * given due [calendar] should fire, based on [reminder_mode].
     * Returns 0 if the mode is -1 (no reminder).
     *
     * NOTE: mutates [calendar] — callers must pass in a scratch Calendar,
     * never a value they want preserved.
     */
    private static long reminderTriggerMillis(Calendar calendar, int reminder_mode) {
        // A mode of -1 returns before the calendar is touched; buildReminders already excludes
        // mode -1 in its SQL, so this value only matters to other callers.
        if (reminder_mode == -1) return 0L;
        // Seconds and milliseconds are zeroed before the shift, so every trigger lands on a whole
        // minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // 4-7: the day before at a fixed hour; 8-13: a fixed offset before the due time
        switch (reminder_mode) {
            // Example: a task due at 09:30 with mode 4 fires at 08:00 on the previous day.
            // Calendar.add normalises the date, so stepping back from the first of a month or year
            // lands on the right previous day.
            case 4:
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case 5:
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 11);
                break;
            case 6:
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 16);
                break;
            case 7:
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 19);
                break;
            // Example for the relative modes: a task due at 10:20 fires at 10:05 with mode 9 and
            // at 06:20 with mode 13. An early due time such as 01:00 with mode 12 moves back into
            // the previous day.
            case 8:
                calendar.add(Calendar.MINUTE, -5);
                break;
            case 9:
                calendar.add(Calendar.MINUTE, -15);
                break;
            case 10:
                calendar.add(Calendar.MINUTE, -30);
                break;
            case 11:
                calendar.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case 12:
                calendar.add(Calendar.HOUR_OF_DAY, -2);
                break;
            case 13:
                calendar.add(Calendar.HOUR_OF_DAY, -4);
                break;
            // Any mode not listed, including 0 to 3, leaves the due time itself, cut to the whole
            // minute, as the trigger.
            default:
                break;
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // -----------------------------------------------------------------
    // CRUD
    // -----------------------------------------------------------------

    public static void clearRdbIds(Activity a, DatabaseHelper dbHelper) {

        // Marks every row with rdb_id -1, since there is no where clause. Until some rdb_id is
        // written again, deleteUnlinkedTasks would remove all rows and condition 2 of
        // deleteStaleTasks would remove every row that has a reservation.
        String tn = a.getResources().getString(R.string.db_tbl_todotask);
        ContentValues cv = new ContentValues();
        cv.put(a.getResources().getString(R.string.tc_rdb_id), -1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(tn, cv, null, null);
    }

    /**
     * Removes every row. delete reports the number of rows removed, which is zero or more, so an
     * already empty table also yields true.
     */
    public static boolean deleteAllTasks(Activity a, DatabaseHelper dbHelper) {
        String tn = a.getResources().getString(R.string.db_tbl_todotask);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = db.delete(tn, null, null);
        return ret >= 0;
    }

    /**
     * Removes the row whose _id equals rowId, bound as a string argument. The result is true
     * whatever the number of rows matched, so an unknown id also gives true.
     */
    public static boolean deleteTask(long rowId, Activity a, DatabaseHelper dbHelper) {
        String tn = a.getResources().getString(R.string.db_tbl_todotask);
        String whereClause = "_id = ?";
        String[] whereArgs = {"" + rowId};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tn, whereClause, whereArgs);
        return true;
    }

    /**
     * Deletes done tasks without a reservation that were due more than two
     * years ago, and tasks with a reservation whose rdb_id is -1.
     */
    public static boolean deleteStaleTasks(Activity a, DatabaseHelper dbHelper) {
        String tn = a.getResources().getString(R.string.db_tbl_todotask);
        String whereClause = null;

        // The cut-off is today at 00:00:05 local time moved back two years. The milliseconds of
        // the current time are left as they are.
        Calendar xyearsAgo = Calendar.getInstance();
        xyearsAgo.set(Calendar.HOUR_OF_DAY, 0);
        xyearsAgo.set(Calendar.MINUTE, 0);
        xyearsAgo.set(Calendar.SECOND, 5);
        xyearsAgo.add(Calendar.YEAR, -2);
        // The two groups are joined by OR, so a row goes when either holds. The first group needs
        // no reservation (rsv_id -1), done = 1 and a due timestamp before the cut-off. The second
        // needs any reservation id together with rdb_id -1, regardless of due date or done state.
        whereClause = "( "
                // condition 1:
                + a.getResources().getString(R.string.tc_todotask_rsv_id) + " == ? AND "
                + a.getResources().getString(R.string.tc_todotask_due_ts) + " < ? AND "
                + a.getResources().getString(R.string.tc_todotask_done) + " = ? "

                + ") OR ( "
                // condition 2:
                + a.getResources().getString(R.string.tc_todotask_rsv_id) + " <> ? AND "
                + a.getResources().getString(R.string.tc_rdb_id) + " = ? "

                + ")";
        // The arguments follow the placeholders in order: -1 for rsv_id, the cut-off millis for
        // due_ts, 1 for done, then -1 for rsv_id and -1 for rdb_id.
        String[] whereArgs = {"-1", "" + xyearsAgo.getTimeInMillis(), "1", "-1", "-1"};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = db.delete(tn, whereClause, whereArgs);
        // Unlike deleteAllTasks, true here means at least one row was actually removed.
        return ret > 0;
    }

    // -----------------------------------------------------------------
    // Import / Export
    // -----------------------------------------------------------------

    public static ArrayList<String> exportTasks(Context c, DatabaseHelper dbHelper) {
        ArrayList<String> tasks = new ArrayList<String>();
        String tn = c.getResources().getString(R.string.db_tbl_todotask);
        String whereClause = null;
        int iResultRow = 0;

        String ref;
        // The resource string fetched here is kept in ref and used only inside the header placed
        // before the first record.
        whereClause = c.getResources().getString(R.string.a17f);
        ref = whereClause;

        String[] colsRef = new String[1];
        colsRef[0] = c.getResources().getString(R.string.tc_id);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only ids are read here; the full values of each row come from a separate loadTaskValues
        // query per id.
        Cursor cursor = db.query(tn, colsRef, null, null, null, null, null, null);
        String gt = c.getResources().getString(R.string.gt);
        String lt = c.getResources().getString(R.string.lt);
        String dr = c.getResources().getString(R.string.dr);
        String nlt = c.getResources().getString(R.string.nlt);
        String ndr = c.getResources().getString(R.string.ndr);
        String ltt = c.getResources().getString(R.string.ltt);
        String nltt = c.getResources().getString(R.string.nltt);
        // The header ltt + ref + nltt goes in front of the buffer once. Because the buffer is
        // reset to an empty string after each row, only the first list element carries it.
        whereClause = ltt + ref + nltt;

        Long rrowid = null;

        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                rrowid = cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_id)));

                // Each record opens with dr, the row id and gt. The id is written as plain digits,
                // not Base64 like the fields that follow.
                whereClause = whereClause + dr;
                whereClause = whereClause + rrowid + gt;
                ContentValues cv = loadTaskValues(rrowid, c, dbHelper);
                long due_ts = cv.getAsLong(c.getResources().getString(R.string.tc_todotask_due_ts));
                if (due_ts == -1) {
                    long subitem_id = cv.getAsLong(c.getResources().getString(R.string.tc_todotask_subitem_id));
                }
                RowValues rv = new RowValues(rrowid, cv);
                // f is the field tag, and each value is wrapped as lt f gt, Base64 text, nlt f gt.
                // The order is 0 due_ts, 1 rsv_id, 2 subitem_id, 3 subitem_type, 4 done, 5
                // done_ts, 6 title, 7 desc, 8 progress, 9 create_ts, 10 reminder_mode, and it must
                // match the tags importTask tests for.
                int f = 0;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsLong(c.getResources().getString(R.string.tc_todotask_due_ts)) + "") + nlt + f + gt;
                f++;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsLong(c.getResources().getString(R.string.tc_todotask_rsv_id)) + "") + nlt + f + gt;
                f++;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsLong(c.getResources().getString(R.string.tc_todotask_subitem_id)) + "") + nlt + f + gt;
                f++;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsInteger(c.getResources().getString(R.string.tc_todotask_subitem_type)) + "") + nlt + f + gt;
                f++;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsInteger(c.getResources().getString(R.string.tc_todotask_done)) + "") + nlt + f + gt;
                f++;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsLong(c.getResources().getString(R.string.tc_todotask_done_ts)) + "") + nlt + f + gt;
                f++;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsString(c.getResources().getString(R.string.tc_todotask_title)) + "") + nlt + f + gt;
                f++;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsString(c.getResources().getString(R.string.tc_todotask_desc)) + "") + nlt + f + gt;
                f++;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsString(c.getResources().getString(R.string.tc_todotask_progress)) + "") + nlt + f + gt;
                f++;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsLong(c.getResources().getString(R.string.tc_create_ts)) + "") + nlt + f + gt;
                f++;
                whereClause = whereClause + lt + f + gt + BackupFile.base64Encode(
                        rv.getValues().getAsInteger(c.getResources().getString(R.string.tc_todotask_reminder_mode)) + "") + nlt + f + gt;
                // ndr closes the record, and the finished string becomes one list element, in
                // cursor order.
                whereClause = whereClause + ndr;
                tasks.add(iResultRow++, whereClause);
                whereClause = "";

            } while (cursor.moveToNext());

        } else {
            // An empty table or a null cursor yields null rather than an empty list, so callers
            // must check before iterating.
            tasks = null;
        }
        if (cursor != null) cursor.close();
        return tasks;
    }

    /**
     * Returns a ContentValues populated with todotask columns for the given
     * row id, or null if no such row exists.
     */
    public static ContentValues loadTaskValues(long rrowid, Context c, DatabaseHelper dbHelper) {
        // All columns are selected, but only eleven are copied, the same ones exportTasks writes.
        // The id and rdb_id are not put into the returned values.
        ContentValues cv = new ContentValues();
        String tn = c.getResources().getString(R.string.db_tbl_todotask);
        String[] cols = new String[1];
        cols[0] = "*";
        String whereClause = c.getResources().getString(R.string.tc_id) + " = ?";
        // The id is bound as text, and only the first row of the result is read.
        String[] whereArgs = {"" + rrowid};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tn, cols, whereClause, whereArgs, null, null, null, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            cv.put(c.getResources().getString(R.string.tc_todotask_due_ts),
                    cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_due_ts))));
            cv.put(c.getResources().getString(R.string.tc_todotask_reminder_mode),
                    cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_reminder_mode))));
            cv.put(c.getResources().getString(R.string.tc_todotask_rsv_id),
                    cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_rsv_id))));
            cv.put(c.getResources().getString(R.string.tc_todotask_subitem_id),
                    cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_subitem_id))));
            cv.put(c.getResources().getString(R.string.tc_todotask_subitem_type),
                    cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_subitem_type))));
            cv.put(c.getResources().getString(R.string.tc_todotask_done),
                    cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_done))));
            cv.put(c.getResources().getString(R.string.tc_todotask_done_ts),
                    cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_done_ts))));
            cv.put(c.getResources().getString(R.string.tc_todotask_title),
                    cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_title))));
            cv.put(c.getResources().getString(R.string.tc_todotask_desc),
                    cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_desc))));
            cv.put(c.getResources().getString(R.string.tc_todotask_progress),
                    cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_progress))));
            cv.put(c.getResources().getString(R.string.tc_create_ts),
                    cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_create_ts))));
        } else {
            cv = null;
        }
        if (cursor != null) cursor.close();
        return cv;
    }

    /**
     * Returns reminder rows for the tasks that are not done, have a reminder
     * mode set, are due today or later and whose reminder time is still ahead.
     */
    public static ArrayList<ContentValues> buildReminders(Context c, DatabaseHelper dbHelper) {
        ArrayList<ContentValues> reminders = new ArrayList<ContentValues>();
        String tn = c.getResources().getString(R.string.db_tbl_todotask);
        String[] cols = new String[4];
        cols[0] = c.getResources().getString(R.string.tc_id);
        cols[1] = c.getResources().getString(R.string.tc_todotask_due_ts);
        cols[2] = c.getResources().getString(R.string.tc_todotask_done_ts);
        cols[3] = c.getResources().getString(R.string.tc_todotask_reminder_mode);

        // Keeps rows with done_ts -1 and reminder_mode other than -1. It also requires the due
        // timestamp, turned from milliseconds to seconds and into local time, to be at or after
        // the start of today in local time, so tasks due earlier today are still returned.
        String whereClause = c.getResources().getString(R.string.tc_todotask_done_ts) + " == ? "
                + " AND ( " + c.getResources().getString(R.string.tc_todotask_reminder_mode) + " <> ? " + " )"
                + " AND (   DATETIME(" + c.getResources().getString(R.string.tc_todotask_due_ts) + "/1000,'unixepoch','localtime') "
                + " >= DATETIME('now', 'localtime', 'start of day') )"
        ;
        String[] whereArgs = {"-1", "-1"};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderByColumn = c.getResources().getString(R.string.tc_todotask_due_ts);
        // Rows come back in due order. The resulting triggers can still be out of order when modes
        // differ: a day-before reminder for a later task can fire before a five-minute reminder
        // for an earlier one.
        Cursor cursor = db.query(tn, cols, whereClause, whereArgs, null, null, orderByColumn, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            int iRow = 0;
            // One Calendar is reused for all rows. reminderTriggerMillis changes it, and
            // setTimeInMillis resets it at the top of each pass, so no shift carries into the next
            // row.
            Calendar ddrCal = Calendar.getInstance();
            ddrCal.set(Calendar.SECOND, 0);
            ddrCal.set(Calendar.MILLISECOND, 0);
            // now is read once, so every row is compared with the same instant.
            long now = System.currentTimeMillis();
            do {
                Long rrowid = cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_id)));
                ddrCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_due_ts))));
                ddrCal.set(Calendar.SECOND, 0);
                ddrCal.set(Calendar.MILLISECOND, 0);
                final long ddr = ddrCal.getTimeInMillis();
                final int mode = cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_todotask_reminder_mode)));
                long triggerMs = reminderTriggerMillis(ddrCal, mode);
                // A trigger not more than one second ahead is dropped. Example: a task due today
                // at 18:00 with mode 4 gets yesterday at 08:00 and is skipped. continue in a
                // do-while jumps to moveToNext, so the loop still advances.
                if (triggerMs <= now + 1000L) continue;
                ContentValues cv = new ContentValues();
                // Each reminder row uses the task id as parent, type 3 and a last-fired time of 0.
                cv.put(c.getString(R.string.tc_rmd_parent_id), rrowid);
                cv.put(c.getString(R.string.tc_rmd_type), 3);
                cv.put(c.getString(R.string.tc_rmd_ts), triggerMs);
                cv.put(c.getString(R.string.tc_rmd_lastfired_ts), 0L);
                reminders.add(iRow++, cv);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return reminders;
    }

    /**
     * Returns every row wrapped in a RowValues. Unlike exportTasks, it gives an empty list, not
     * null, when the table has no rows.
     */
    public static ArrayList<RowValues> loadAllTasks(Activity a, DatabaseHelper dbHelper) {
        ArrayList<RowValues> tasks = new ArrayList<RowValues>();
        String tn = a.getResources().getString(R.string.db_tbl_todotask);
        String[] cols = new String[1];
        cols[0] = "*";
        // sort by due date
        String orderByColumn = "`" + a.getResources().getString(R.string.tc_todotask_due_ts) + "` ASC";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tn, cols, null, null, null, null, orderByColumn, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            int iRow = 0;
            do {
                Long rrowid = cursor.getLong(cursor.getColumnIndex(a.getResources().getString(R.string.tc_id)));
                // The values use the same eleven keys as loadTaskValues, read here from the one
                // cursor instead of one query per row.
                ContentValues cv = new ContentValues();
                cv.put(a.getResources().getString(R.string.tc_todotask_due_ts),
                        cursor.getLong(cursor.getColumnIndex(a.getResources().getString(R.string.tc_todotask_due_ts))));
                cv.put(a.getResources().getString(R.string.tc_todotask_reminder_mode),
                        cursor.getInt(cursor.getColumnIndex(a.getResources().getString(R.string.tc_todotask_reminder_mode))));
                cv.put(a.getResources().getString(R.string.tc_todotask_rsv_id),
                        cursor.getLong(cursor.getColumnIndex(a.getResources().getString(R.string.tc_todotask_rsv_id))));
                cv.put(a.getResources().getString(R.string.tc_todotask_subitem_id),
                        cursor.getLong(cursor.getColumnIndex(a.getResources().getString(R.string.tc_todotask_subitem_id))));
                cv.put(a.getResources().getString(R.string.tc_todotask_subitem_type),
                        cursor.getInt(cursor.getColumnIndex(a.getResources().getString(R.string.tc_todotask_subitem_type))));
                cv.put(a.getResources().getString(R.string.tc_todotask_done),
                        cursor.getInt(cursor.getColumnIndex(a.getResources().getString(R.string.tc_todotask_done))));
                cv.put(a.getResources().getString(R.string.tc_todotask_done_ts),
                        cursor.getLong(cursor.getColumnIndex(a.getResources().getString(R.string.tc_todotask_done_ts))));
                cv.put(a.getResources().getString(R.string.tc_todotask_title),
                        cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_todotask_title))));
                cv.put(a.getResources().getString(R.string.tc_todotask_desc),
                        cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_todotask_desc))));
                cv.put(a.getResources().getString(R.string.tc_todotask_progress),
                        cursor.getString(cursor.getColumnIndex(a.getResources().getString(R.string.tc_todotask_progress))));
                cv.put(a.getResources().getString(R.string.tc_create_ts),
                        cursor.getLong(cursor.getColumnIndex(a.getResources().getString(R.string.tc_create_ts))));
                RowValues rv = new RowValues(rrowid, cv);
                tasks.add(iRow++, rv);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return tasks;
    }

    public static ArrayList<TaskLink> loadTaskRefs(Context c, DatabaseHelper dbHelper) {
        ArrayList<TaskLink> taskRefs = new ArrayList<TaskLink>();
        String tn = c.getString(R.string.db_tbl_todotask);
        String[] cols = new String[5];
        cols[0] = c.getString(R.string.tc_id);
        cols[1] = c.getString(R.string.tc_todotask_due_ts);
        cols[2] = c.getString(R.string.tc_todotask_rsv_id);
        cols[3] = c.getString(R.string.tc_todotask_subitem_id);
        cols[4] = c.getString(R.string.tc_todotask_due_ts);

        // only tasks linked to a reservation but not to a sub-item
        String whereClause = c.getString(R.string.tc_todotask_rsv_id) + " != ?"
                + " AND "
                + c.getString(R.string.tc_todotask_subitem_id) + " = ?";
        String[] whereArgs = {"-1", "-1"};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tn, cols, whereClause, whereArgs, null, null, null, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            int iRow = 0;
            do {
                // TaskLink takes the reservation id, the task id and the due timestamp, in that
                // order.
                TaskLink tr = new TaskLink(
                        cursor.getLong(cursor.getColumnIndex(c.getString(R.string.tc_todotask_rsv_id))),
                        cursor.getLong(cursor.getColumnIndex(c.getString(R.string.tc_id))),
                        cursor.getLong(cursor.getColumnIndex(c.getString(R.string.tc_todotask_due_ts)))
                );
                taskRefs.add(iRow++, tr);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return taskRefs;
    }

    /**
     * Raw insert into the todotask table.
     * Returns the new row id, or -1 on failure.
     */
    public static long insertTask(ContentValues cv, Activity a, DatabaseHelper dbHelper) {
        String tn = a.getResources().getString(R.string.db_tbl_todotask);
        long rowId = -1;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // insertOrThrow raises an exception on failure, for example a conflict on an explicit
            // id. The exception is caught, so callers only see -1.
            rowId = db.insertOrThrow(tn, null, cv);
        } catch (Exception e) {
            // leave rowId = -1
        }
        return rowId;
    }

    /**
     * bnk holds the field strings of one exported record. The row is inserted with newId as its
     * id, not the id that exportTasks wrote before the fields.
     */
    public static void importTask(Activity a, DatabaseHelper dbHelper, long newId,
                                  String[] bnk, boolean linkWithCalendar) {
        ContentValues tcv = new ContentValues();
        String lt = a.getResources().getString(R.string.lt);
        String gt = a.getResources().getString(R.string.gt);
        boolean success = false;
        try {
            // The id goes in first, so the new row takes newId. If a row with that id already
            // exists, insertTask returns -1 and the task is not added, because that result is not
            // checked here.
            tcv.put(a.getResources().getString(R.string.tc_id), newId);
            for (String cc : bnk) {
                // Each string is matched by its tag, lt followed by the field index and gt, using
                // the indices exportTasks writes. Strings with no matching tag are ignored, and a
                // repeated tag overwrites the earlier value.
                if (cc.startsWith(lt + "0" + gt)) {
                    // The value is everything after the first '>' character of the string, which
                    // is then Base64 decoded.
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    // Numeric fields are parsed from the decoded text. A decode or parse failure
                    // throws and is caught below.
                    Long decoded = new Long(BackupFile.base64Decode(bnkField));
                    tcv.put(a.getResources().getString(R.string.tc_todotask_due_ts), decoded);
                } else if (cc.startsWith(lt + "1" + gt)) {
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    Long decoded = new Long(BackupFile.base64Decode(bnkField));
                    tcv.put(a.getResources().getString(R.string.tc_todotask_rsv_id), decoded);
                } else if (cc.startsWith(lt + "2" + gt)) {
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    Long decoded = new Long(BackupFile.base64Decode(bnkField));
                    tcv.put(a.getResources().getString(R.string.tc_todotask_subitem_id), decoded);
                } else if (cc.startsWith(lt + "3" + gt)) {
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    Integer decoded = new Integer(BackupFile.base64Decode(bnkField));
                    tcv.put(a.getResources().getString(R.string.tc_todotask_subitem_type), decoded);
                } else if (cc.startsWith(lt + "4" + gt)) {
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    Integer decoded = new Integer(BackupFile.base64Decode(bnkField));
                    tcv.put(a.getResources().getString(R.string.tc_todotask_done), decoded);
                } else if (cc.startsWith(lt + "5" + gt)) {
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    Long decoded = new Long(BackupFile.base64Decode(bnkField));
                    tcv.put(a.getResources().getString(R.string.tc_todotask_done_ts), decoded);
                } else if (cc.startsWith(lt + "6" + gt)) {
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    tcv.put(a.getResources().getString(R.string.tc_todotask_title), BackupFile.base64Decode(bnkField));
                } else if (cc.startsWith(lt + "7" + gt)) {
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    tcv.put(a.getResources().getString(R.string.tc_todotask_desc), BackupFile.base64Decode(bnkField));
                } else if (cc.startsWith(lt + "8" + gt)) {
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    tcv.put(a.getResources().getString(R.string.tc_todotask_progress), BackupFile.base64Decode(bnkField));
                } else if (cc.startsWith(lt + "9" + gt)) {
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    Long decoded = new Long(BackupFile.base64Decode(bnkField));
                    tcv.put(a.getResources().getString(R.string.tc_create_ts), decoded);
                } else if (cc.startsWith(lt + "10" + gt)) {
                    String bnkField = cc.substring(cc.indexOf(">") + 1, cc.length());
                    Integer decoded = new Integer(BackupFile.base64Decode(bnkField));
                    tcv.put(a.getResources().getString(R.string.tc_todotask_reminder_mode), decoded);
                }
            }
            // This is reached only when every string was handled without an exception, so one bad
            // field drops the whole task.
            success = true;
        } catch (Exception e) {
            success = false;
        }
        if (success) {
            insertTask(tcv, a, dbHelper);
        }
    }

    /**
     * Removes every row whose rdb_id is -1, whether or not it has a reservation. Right after
     * clearRdbIds, that is every row.
     */
    public static void deleteUnlinkedTasks(Activity a, DatabaseHelper dbHelper) {
        String tn = a.getResources().getString(R.string.db_tbl_todotask);
        String whereClause = a.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereArgs = {"-1"};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tn, whereClause, whereArgs);
    }

    /**
     * Writes only the columns present in cv to the row with that _id. It returns true whatever the
     * number of matched rows.
     */
    public static boolean updateTask(long rowId, ContentValues cv, Activity a, DatabaseHelper dbHelper) {
        String tn = a.getResources().getString(R.string.db_tbl_todotask);
        String whereClause = "_id = ?";
        String[] whereArgs = {"" + rowId};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(tn, cv, whereClause, whereArgs);
        return true;
    }
}
