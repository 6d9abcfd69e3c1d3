/*
 * Static helpers over one service history table whose name comes from a string resource: they
 * clear it, delete rows, read a row, insert a row, and move rows to and from tagged text. listAll
 * takes every row id, reads each row through readRow, and writes it as one segment of five base64
 * fields numbered 0 to 4: history id, service id, name, amount and cost. updateRow parses such
 * segments back into typed values and inserts the row through insertRow. Only the first segment
 * that listAll returns starts with a header built from a database name string.
 */
package app.reservations.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

/**
 * Range is suppressed because lint warns that getColumnIndex may return -1. The code uses that
 * index without checking it.
 */
@SuppressLint("Range")
public class ServiceHistoryTable
{
    /**
     * Clear all boolean.
     *
     * @param context  the context
     * @param dbHelper the db helper
     * @return the boolean
     */
    public static boolean clearAll(Context context, DatabaseHelper dbHelper) {
        String tableName = context.getString(R.string.tbl_history_rsv_service);
        // Returns true once the table is emptied, whatever number of rows it held.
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
        String tableName = context.getString(R.string.tbl_history_rsv_service);
        String[] whereArgs = new String[1];
        // The match is on the history id column rather than tc_id, so one call may delete many
        // rows or none.
        String whereClause = context.getString(R.string.tc_hrs_hist_id) + " = ?";
        whereArgs[0] = id + "";
        dbHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
    }

    /**
     * Returns null when the table is empty, not an empty list. Each element is one row, in cursor
     * order.
     */
    public static ArrayList<String> listAll(Context context, DatabaseHelper dbHelper) {
        ArrayList<String> xmlSegmentList = new ArrayList<>();
        String tableName = context.getString(R.string.tbl_history_rsv_service);
        String databaseName = context.getString(R.string.a44f);
        // Only ids are selected here. The five fields are then fetched by a separate readRow query
        // for each id.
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
        String nd = context.getString(R.string.ltt) + databaseName + context.getString(R.string.nltt);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The header survives only into the first row's string; each later row starts from
                // "".
                nd = (rowsInserted == 0) ? nd : "";
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id))));
                nd += drTag + id + rightTag;
                ContentValues cv = ServiceHistoryTable.readRow(id, context, dbHelper);
                RowValues rowValues = new RowValues(id, cv);
                String hist_id = rowValues.getValues().getAsLong(context.getString(R.string.tc_hrs_hist_id)) + "";
                nd += leftTag + "0" + rightTag + BackupFile.base64Encode(hist_id) + closeLeftTag + "0" + rightTag;
                String srvc_id = rowValues.getValues().getAsLong(context.getString(R.string.tc_hrs_srvc_id)) + "";
                nd += leftTag + "1" + rightTag + BackupFile.base64Encode(srvc_id) + closeLeftTag + "1" + rightTag;
                String name = rowValues.getValues().getAsString(context.getString(R.string.tc_hrs_srvc_name)) + "";
                nd += leftTag + "2" + rightTag + BackupFile.base64Encode(name) + closeLeftTag + "2" + rightTag;
                // The amount is written as its decimal Integer text, for example 3 gives "3".
                // updateRow reads that text back with new Integer.
                String amount = rowValues.getValues().getAsInteger(context.getString(R.string.tc_hrs_rsv_srvc_amount)) + "";
                nd += leftTag + "3" + rightTag + BackupFile.base64Encode(amount) + closeLeftTag + "3" + rightTag;
                // The cost goes through Double's text form, for example 12.5 gives "12.5" and 7
                // gives "7.0". updateRow parses that text with new Double.
                String cost = rowValues.getValues().getAsDouble(context.getString(R.string.tc_hrs_rsv_srvc_cost)) + "";
                nd += leftTag + "4" + rightTag + BackupFile.base64Encode(cost) + closeLeftTag + "4" + rightTag;
                nd += ndrTag;
                // Inserting at rowsInserted is an append, since that index always equals the list
                // size.
                xmlSegmentList.add(rowsInserted++, nd);
            }
            while (cursor.moveToNext());
        }
        else
            xmlSegmentList = null;

        // The cursor is closed on both the empty path and the filled path.
        if (cursor != null)
            cursor.close();

        return xmlSegmentList;
    }

    /**
     * Reads the first row whose tc_id equals rowId into five typed entries. Returns null when
     * nothing matches.
     */
    public static ContentValues readRow(long rowId, Context context, DatabaseHelper dbHelper) {
        ContentValues cv = new ContentValues();
        String tableName = context.getString(R.string.tbl_history_rsv_service);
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
            cv.put(context.getString(R.string.tc_hrs_hist_id), cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hrs_hist_id))));
            cv.put(context.getString(R.string.tc_hrs_srvc_id), cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hrs_srvc_id))));
            cv.put(context.getString(R.string.tc_hrs_srvc_name), cursor.getString(cursor.getColumnIndex(context.getString(R.string.tc_hrs_srvc_name))));
            // Amount is read as an int and cost as a double. listAll reads them back with the
            // matching getAsInteger and getAsDouble.
            cv.put(context.getString(R.string.tc_hrs_rsv_srvc_amount), cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_hrs_rsv_srvc_amount))));
            cv.put(context.getString(R.string.tc_hrs_rsv_srvc_cost), cursor.getDouble(cursor.getColumnIndex(context.getString(R.string.tc_hrs_rsv_srvc_cost))));
        } else
            cv = null;

        if (cursor != null)
            cursor.close();

        return cv;
    }

    /**
     * insertOrThrow raises SQLException on a failed insert and returns the new row id on success.
     */
    public static long insertRow(ContentValues cv, Context context, DatabaseHelper dbHelper) {
        String tableName = context.getString(R.string.tbl_history_rsv_service);
        return (dbHelper.getWritableDatabase().insertOrThrow(tableName, null, cv));
    }

    /**
     * Despite its name, this inserts rather than updates. It stores rowId as tc_id and adds each
     * recognised field; segments with an unknown opening tag are skipped.
     */
    public static void updateRow(Context context, DatabaseHelper dbHelper, long rowId, String[] xmlSegmentList)
    {
        ContentValues cv = new ContentValues();
        String leftTag = context.getString(R.string.lt);
        String rightTag = context.getString(R.string.gt);
        // A parse failure in any segment, such as non-numeric text for an id, the amount or the
        // cost, discards the whole row. Errors from the insert itself are not caught here.
        try {
            cv.put(context.getString(R.string.tc_id), rowId);
            for(int i = 0; i < xmlSegmentList.length; i++) {
                String segment = xmlSegmentList[i];
                // The value is taken from just after the first '>' to the end of the segment, then
                // base64-decoded.
                if (segment.startsWith(leftTag + "0" + rightTag))
                    cv.put(context.getString(R.string.tc_hrs_hist_id), new Long(BackupFile.base64Decode(segment.substring(segment.indexOf(">") + 1, segment.length()))));
                else if (segment.startsWith(leftTag + "1" + rightTag))
                    cv.put(context.getString(R.string.tc_hrs_srvc_id), new Long(BackupFile.base64Decode(segment.substring(segment.indexOf(">") + 1, segment.length()))));
                else if (segment.startsWith(leftTag + "2" + rightTag))
                    cv.put(context.getString(R.string.tc_hrs_srvc_name), BackupFile.base64Decode(segment.substring(segment.indexOf(">") + 1, segment.length())));
                else if (segment.startsWith(leftTag + "3" + rightTag))
                        cv.put(context.getString(R.string.tc_hrs_rsv_srvc_amount), new Integer(BackupFile.base64Decode(segment.substring(segment.indexOf(">") + 1, segment.length()))));
                else if (segment.startsWith(leftTag + "4" + rightTag))
                    cv.put(context.getString(R.string.tc_hrs_rsv_srvc_cost), new Double(BackupFile.base64Decode(segment.substring(segment.indexOf(">") + 1, segment.length()))));
            }
        }
        catch (Exception e)
        {
            // Clearing cv is how the code after the try knows to skip the insert.
            cv = null;
        }
        if (cv != null)
            insertRow(cv, context, dbHelper);
    }
}
