/*
 * Static helpers over the reminder table, whose table and column names all come from string
 * resources. loadReminders picks due or upcoming reminders that have not fired since their
 * timestamp, insertReminder replaces any reminder with the same parent id and type, and the delete
 * methods prune rows. Each call uses the helper's writable database.
 */
package app.reservations.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

@SuppressLint("Range")
public class ReminderStore {

    /**
     * Deletes every row except those whose timestamp has passed and whose last-fired time is below
     * it; with now=1000, ts=500 and lastfired=0 stays, ts=500 and lastfired=600 goes, and ts=2000
     * goes.
     */
    static public void deleteExpiredReminders(Context contxt, DatabaseHelper dbh){

        String TABLE_NAME = contxt.getString(R.string.tbl_reminder);
        String selection = "NOT( "+contxt.getString(R.string.tc_rmd_ts)+" < ? and ("+contxt.getString(R.string.tc_rmd_lastfired_ts) +" < "+ contxt.getString(R.string.tc_rmd_ts)+" ))";
        String [] params = new String[] {""+(System.currentTimeMillis())};
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(TABLE_NAME,selection,params);

    }

    /**
     * rows picks the filter rather than a count: 0 gives due reminders, 1 gives later ones, any
     * other value gives every row; results are ordered by timestamp ascending.
     */
    static public ArrayList<RowValues> loadReminders(Context activity, DatabaseHelper dbHelper, int rows) {

        ArrayList<RowValues> results = new ArrayList();

        String TABLE_NAME = activity.getString(R.string.tbl_reminder);
        String[] columns = {"*"};
        String whereClause = null;
        String[] whereArgs = null;

        String orderByClause = activity.getString(R.string.tc_rmd_ts);
        if (rows == 0) {
            // Due means timestamp above 0, at most one second ahead, and not yet fired; with
            // now=10000, ts=10500 qualifies.
            whereClause = orderByClause + " > 0 and "+orderByClause +" <= ? and "+activity.getString(R.string.tc_rmd_lastfired_ts) +" < "+ activity.getString(R.string.tc_rmd_ts);
            whereArgs = new String[]{""+(System.currentTimeMillis()+1000)};
        } else if (rows == 1) {

            // Upcoming means timestamp more than one second ahead and not yet fired.
            whereClause = orderByClause + " > ? and "+activity.getString(R.string.tc_rmd_lastfired_ts) +" < "+ activity.getString(R.string.tc_rmd_ts);
            whereArgs = new String[]{""+(System.currentTimeMillis()+1000)};

        }
        String orderBy = activity.getString(R.string.tc_rmd_ts) + " ASC";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, orderBy, null);
        if (null != cursor && cursor.moveToFirst()) {
            int rid = 0;
            do {
                // Row id comes from the tc_id column and is paired with the copied values in
                // RowValues.
                Long aid = new Long(cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.tc_id))));
                ContentValues values = new ContentValues();
                // Only parent id, type, timestamp and last-fired time are copied into the values.
                values.put(activity.getString(R.string.tc_rmd_parent_id), cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.tc_rmd_parent_id))));
                values.put(activity.getString(R.string.tc_rmd_type), cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.tc_rmd_type))));
                values.put(activity.getString(R.string.tc_rmd_ts), cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.tc_rmd_ts))));
                values.put(activity.getString(R.string.tc_rmd_lastfired_ts), cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.tc_rmd_lastfired_ts))));
                results.add(rid++, new RowValues(aid, values));
            } while (cursor.moveToNext());
        }
        if (null != cursor)
            cursor.close();

        return results;
    }

    /**
     * Deleting matches first keeps at most one row per parent id and type on this path;
     * insertOrThrow throws on failure and the new row id is returned.
     */
    static public long insertReminder(ContentValues values, Context activity, DatabaseHelper dbHelper) {
        long aid = 0;
        String TABLE_NAME = activity.getString(R.string.tbl_reminder);
        if( values.containsKey(activity.getString(R.string.tc_rmd_parent_id)) &&
                values.containsKey(activity.getString(R.string.tc_rmd_type)) ) {
            String whereClause = activity.getString(R.string.tc_rmd_parent_id)+" = ? and "+activity.getString(R.string.tc_rmd_type)+" = ?";;
            String []whereArgs = new String[] {""+values.getAsLong(activity.getString(R.string.tc_rmd_parent_id)),
                    ""+values.getAsInteger(activity.getString(R.string.tc_rmd_type))};
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(TABLE_NAME,whereClause,whereArgs);
        }
        aid = dbHelper.getWritableDatabase().insertOrThrow(TABLE_NAME, null, values);
        return aid;
    }
    static public void clearReminders(Context activity, DatabaseHelper dbHelper){
        // A null where clause deletes every reminder row.
        dbHelper.getWritableDatabase().delete(activity.getString(R.string.tbl_reminder), null, null);
    }
    /**
     * Matches on the literal _id column and returns true no matter how many rows were updated.
     */
    static public boolean updateReminder(long id, ContentValues values, Context activity, DatabaseHelper dbHelper){
        String TABLE_NAME = activity.getString(R.string.tbl_reminder);
        String WHERE_CLAUSE = "_id = ?";
        String []WHERE_ARGS = new String[] { ""+id };
        dbHelper.getWritableDatabase().update(TABLE_NAME, values, WHERE_CLAUSE, WHERE_ARGS );
        return true;
    }

}
