/*
 * Static helpers over one customer history table whose name comes from a string resource: they
 * clear it, delete rows, read a row, insert a row, and move rows to and from tagged text. listAll
 * fetches every row id, then calls readRow once for each id, and writes each row as one string
 * segment with base64 field values numbered 0 to 2. updateRow takes such segments, decodes them,
 * and inserts the row through insertRow. Only the first segment that listAll returns starts with a
 * header built around a database name string.
 */
package app.reservations.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

/**
 * The type Cu rsv history table.
 */
@SuppressLint("Range")
public class CuHistoryTable {

    /**
     * Clear all boolean.
     *
     * @param context  the context
     * @param dbHelper the db helper
     * @return the boolean
     */
    public static boolean clearAll(Context context, DatabaseHelper dbHelper) {
        // Returns true once the table is emptied, whatever number of rows it held.
        String tableName = context.getString(R.string.tbl_history_cu_rsv);
        return (dbHelper.getWritableDatabase().delete(tableName, null, null) >= 0);
    }

    /**
     * Delete by id.
     *
     * @param id       the id
     * @param context  the context
     * @param dbHelper the db helper
     */
    public static void deleteById(long id, Context context, DatabaseHelper dbHelper)
    {
        // Rows are matched on the history id column, not on tc_id, which readRow uses. A delete
        // can therefore remove several rows, or none.
        String tableName = context.getString(R.string.tbl_history_cu_rsv);
        String[] whereArgs = new String[1];
        String whereClause = context.getString(R.string.tc_hcur_hist_id) + " = ?";
        whereArgs[0] = id + "";
        dbHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
    }

    /**
     * Returns null rather than an empty list when the query yields no rows. Otherwise it returns
     * one string per row, in cursor order.
     */
    public static ArrayList<String> listAll(Context context, DatabaseHelper dbHelper) {
        ArrayList<String> xmlSegmentList = new ArrayList<>();
        String tableName = context.getString(R.string.tbl_history_cu_rsv);
        String databaseName = context.getString(R.string.a45f);
        // Only the id column is fetched here. The field values come from a second query for each
        // row, through readRow.
        String[] columns = {context.getString(R.string.tc_id)};
        String selection = null, orderBy = null;
        String[] selectionArgs = null;
        String groupBy = null, having = null;
        Cursor cursor = dbHelper.getWritableDatabase().query(
                tableName,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy,
                null);

        String leftTag = context.getString(R.string.lt);
        String closeLeftTag = context.getString(R.string.nlt);
        String rightTag = context.getString(R.string.gt);
        String drTag = context.getString(R.string.dr);
        String ndrTag = context.getString(R.string.ndr);
        int rowsInserted = 0;
        // The header is built once before the loop and is kept only for the first row.
        String nd = context.getString(R.string.ltt) + databaseName + context.getString(R.string.nltt);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // For the first row nd still holds the header; for every later row it restarts as
                // an empty string. For example, ids 5 and 9 give "header + dr 5 ..." and "dr 9
                // ...".
                nd = (rowsInserted == 0) ? nd : "";
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id))));
                nd += drTag + id + rightTag;
                ContentValues cv = CuHistoryTable.readRow(id, context, dbHelper);
                RowValues rowValues = new RowValues(id, cv);
                String hist_id = rowValues.getValues().getAsLong(context.getString(R.string.tc_hcur_hist_id)) + "";
                // Each field is written as left tag + index + right tag, then the base64 text,
                // then close-left tag + index + right tag. Index 0 is the history id, 1 the
                // customer id, 2 the name.
                nd += leftTag + "0" + rightTag + BackupFile.base64Encode(hist_id) + closeLeftTag + "0" + rightTag;
                String cu_id = rowValues.getValues().getAsLong(context.getString(R.string.tc_hcur_cu_id)) + "";
                nd += leftTag + "1" + rightTag + BackupFile.base64Encode(cu_id) + closeLeftTag + "1" + rightTag;
                String name = rowValues.getValues().getAsString(context.getString(R.string.tc_hcur_cu_name)) + "";
                nd += leftTag + "2" + rightTag + BackupFile.base64Encode(name) + closeLeftTag + "2" + rightTag;
                nd += ndrTag;
                // Adding at index rowsInserted appends, because that index always equals the list
                // size. The increment here is also what stops the header being reused.
                xmlSegmentList.add(rowsInserted++, nd);
            }
            while (cursor.moveToNext());
        }
        else
            xmlSegmentList = null;

        // The cursor is closed whether or not any row was found.
        if (cursor != null)
            cursor.close();

        return xmlSegmentList;
    }

    /**
     * Looks a row up by tc_id and copies three columns into a new ContentValues. Returns null if
     * no row matches; if several match, only the first is read.
     */
    public static ContentValues readRow(long rowId, Context context, DatabaseHelper dbHelper) {
        ContentValues cv = new ContentValues();
        String tableName = context.getString(R.string.tbl_history_cu_rsv);
        // All columns are selected, but only the three named below are copied.
        String[] columns = {"*"};
        String selection = context.getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = {rowId + ""};
        String groupBy = null, having = null;
        Cursor cursor = dbHelper.getWritableDatabase().query(
                tableName,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            cv.put(context.getString(R.string.tc_hcur_hist_id), cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hcur_hist_id))));
            cv.put(context.getString(R.string.tc_hcur_cu_id), cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hcur_cu_id))));
            cv.put(context.getString(R.string.tc_hcur_cu_name), cursor.getString(cursor.getColumnIndex(context.getString(R.string.tc_hcur_cu_name))));
        } else
            cv = null;

        if (cursor != null)
            cursor.close();

        return cv;
    }

    /**
     * insertOrThrow throws SQLException on failure instead of returning -1. On success it returns
     * the new row id.
     */
    public static long insertRow(ContentValues cv, Context context, DatabaseHelper dbHelper) {
        String tableName = context.getString(R.string.tbl_history_cu_rsv);
        return (dbHelper.getWritableDatabase().insertOrThrow(tableName, null, cv));
    }

    /**
     * This inserts a new row rather than updating one. rowId goes into tc_id, so the restored row
     * keeps its id. Segments that start with none of the three opening tags are ignored.
     */
    public static void updateRow(Context context, DatabaseHelper dbHelper, long rowId, String[] xmlSegmentList)
    {
        ContentValues cv = new ContentValues();
        String leftTag = context.getString(R.string.lt);
        String rightTag = context.getString(R.string.gt);
        // Any exception while parsing drops the whole row, for example a null array, a non-numeric
        // id or a failed decode. The insert sits outside this try, so its exceptions reach the
        // caller.
        try {
            cv.put(context.getString(R.string.tc_id), rowId);
            for(int i = 0; i < xmlSegmentList.length; i++) {
                String segment = xmlSegmentList[i];
                // The value is everything after the first '>' in the segment, up to the segment's
                // end. Any trailing text is therefore passed to base64Decode too.
                if (segment.startsWith(leftTag + "0" + rightTag))
                    cv.put(context.getString(R.string.tc_hcur_hist_id), new Long(BackupFile.base64Decode(segment.substring(segment.indexOf(">") + 1, segment.length()))));
                else if (segment.startsWith(leftTag + "1" + rightTag))
                    cv.put(context.getString(R.string.tc_hcur_cu_id), new Long(BackupFile.base64Decode(segment.substring(segment.indexOf(">") + 1, segment.length()))));
                else if (segment.startsWith(leftTag + "2" + rightTag))
                    cv.put(context.getString(R.string.tc_hcur_cu_name), BackupFile.base64Decode(segment.substring(segment.indexOf(">") + 1, segment.length())));
            }
        }
        catch (Exception e)
        {
            // A null cv marks a failed parse, so the insert below is skipped.
            cv = null;
        }
        if (cv != null)
            insertRow(cv, context, dbHelper);
    }
}
