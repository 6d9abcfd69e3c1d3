/*
 * Reads, writes and turns into text the rows of the history table, whose table and column names
 * all come from string resources. exportHistory walks every row id, rereads each row through
 * readHistoryValues and turns it into one text record of numbered, Base64-encoded fields.
 * importHistory takes such field strings back, rebuilds a ContentValues by the same numbers and
 * inserts it through insertHistory, so the field numbers 0 to 24 must match in both methods.
 * queryHistoryRecent and queryHistoryInRange build list data and treat a reservation start of -1
 * as a task row. Each read or write opens the database through the passed DatabaseHelper, and the
 * synchronized methods lock on the class.
 */
package app.reservations.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.timeline.adapter.HistoryItem;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lets getColumnIndex results go straight into the cursor getters; getColumnIndex returns -1 for a
 * name the cursor lacks, so every name read below must be among the queried columns.
 */
@SuppressLint("Range")
public class HistoryRepository {

    /**
     * Returns one string per history row, in the order the table query yields them, or null when
     * the cursor is null or the table is empty. Each string opens with a record tag carrying the
     * row id, holds fields 0 to 24 as tag, Base64 value, closing tag, and ends with ndr;
     * importHistory reads these same field numbers back.
     */
    public static ArrayList<String> exportHistory(Context context, DatabaseHelper myDb) {

        // Overwritten at the start of each row, so one string never holds two records.
        String detailedRecord = "";

        // Filled in step with responseLineID, so index k holds the k-th exported row.
        ArrayList<String> response = new ArrayList<String>();

        String tblHistoryData = context.getResources().getString(R.string.db_tbl_history);
        // Only used in the header line, between the ltt and nltt strings.
        String pbwVerticalLine = context.getResources().getString(R.string.a40f);

        String tcId = context.getResources().getString(R.string.tc_id);

        Long dbRow_Id;

        // Only the id is fetched here; the full column set is read again per row by
        // readHistoryValues.
        String[] columnsToGet = new String[]{tcId};
        ContentValues dbRowValues;

        SQLiteDatabase db = myDb.getReadableDatabase();

        // No where clause, so every row of the table is visited, in the order the query returns
        // them.
        Cursor dbRow_Cursor = db.query(tblHistoryData,
                columnsToGet, null, null, null, null, null, null);

        // Field markup: field n is written as lt + n + gt, then its encoded value, then nlt + n +
        // gt.
        String lt = context.getResources().getString(R.string.lt);
        String nlt = context.getResources().getString(R.string.nlt);
        String gt = context.getResources().getString(R.string.gt);
        // dr opens a record together with its id and gt; ndr closes it.
        String dr = context.getResources().getString(R.string.dr);
        String ndr = context.getResources().getString(R.string.ndr);
        String ltt = context.getResources().getString(R.string.ltt);

        // header, written only before the first record
        String firstLine = ltt + pbwVerticalLine + context.getResources().getString(R.string.nltt);

        // moveToFirst fails on an empty result, which sends control to the else branch and makes
        // the method return null rather than an empty list.
        if ((dbRow_Cursor != null) && (dbRow_Cursor.moveToFirst())) {

            int responseLineID = 0;
            // The loop ends only through the break when moveToNext reports no further row.
            while (true) {

                // Looks the id column up by its resource name; it is the only column this cursor
                // holds.
                dbRow_Id = dbRow_Cursor.getLong(dbRow_Cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));

                // With id 7 on the first pass the record starts as header + dr + 7 + gt; on later
                // passes the header part is empty.
                detailedRecord = firstLine + dr + dbRow_Id + gt;

                // Second query per row, keyed by id; the values come back as typed ContentValues
                // entries.
                dbRowValues = readHistoryValues(dbRow_Id, context, myDb);
                RowValues cV = new RowValues(dbRow_Id, dbRowValues);


                // Numeric fields are turned to text by string concatenation, so a timestamp 1000
                // is encoded from the characters 1000, and a missing value becomes the text null
                // before encoding.
                detailedRecord += lt+ "0" +gt+BackupFile.base64Encode(""+cV.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_complete_ts))) +nlt+ "0" +gt;
                // Text fields go through textField, which drops a null value entirely instead of
                // writing a tag.
                detailedRecord += textField(lt, nlt, gt, "1", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_title)));
                detailedRecord += lt+ "2" +gt+BackupFile.base64Encode(""+cV.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_td_due_ts))) +nlt+ "2" +gt;
                detailedRecord += textField(lt, nlt, gt, "3", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_grp_name)));
                detailedRecord += lt+ "4" +gt+BackupFile.base64Encode(""+cV.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_from_ts))) +nlt+ "4" +gt;
                detailedRecord += lt+ "5" +gt+BackupFile.base64Encode(""+cV.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_to_ts))) +nlt+ "5" +gt;
                detailedRecord += textField(lt, nlt, gt, "6", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_dur)));
                detailedRecord += textField(lt, nlt, gt, "7", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_desc)));
                detailedRecord += textField(lt, nlt, gt, "8", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_progress)));
                detailedRecord += textField(lt, nlt, gt, "9", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_closing_comment)));

                detailedRecord += textField(lt, nlt, gt, "10", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_participants_text)));
                detailedRecord += textField(lt, nlt, gt, "11", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_services_text)));
                // readHistoryValues stores the payment amounts as Double, so getAsString yields
                // Java text such as 12.5, which importHistory parses back with Double.valueOf.
                detailedRecord += lt+ "12" +gt+BackupFile.base64Encode(""+cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))) +nlt+ "12" +gt;
                detailedRecord += lt+ "13" +gt+BackupFile.base64Encode(""+cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))) +nlt+ "13" +gt;
                detailedRecord += lt+ "14" +gt+BackupFile.base64Encode(""+cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))) +nlt+ "14" +gt;
                detailedRecord += lt+ "15" +gt+BackupFile.base64Encode(""+cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))) +nlt+ "15" +gt;
                detailedRecord += textField(lt, nlt, gt, "16", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit)));
                detailedRecord += textField(lt, nlt, gt, "17", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_employee_text)));
                detailedRecord += textField(lt, nlt, gt, "18", cV.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_resource_text)));

                // Counts and coordinates use the same concatenation; an Integer 2 is encoded from
                // 2, a Double 0.0 from 0.0.
                detailedRecord += lt+ "19" +gt+BackupFile.base64Encode(""+cV.getValues().getAsInteger(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))) +nlt+ "19" +gt;
                detailedRecord += lt+ "20" +gt+BackupFile.base64Encode(""+cV.getValues().getAsInteger(context.getResources().getString(R.string.tc_hist_rsv_children_cnt))) +nlt+ "20" +gt;
                detailedRecord += lt+ "21" +gt+BackupFile.base64Encode(""+cV.getValues().getAsDouble(context.getResources().getString(R.string.tc_hist_rsv_loc_lat))) +nlt+ "21" +gt;
                detailedRecord += lt+ "22" +gt+BackupFile.base64Encode(""+cV.getValues().getAsDouble(context.getResources().getString(R.string.tc_hist_rsv_loc_lon))) +nlt+ "22" +gt;
                detailedRecord += lt+ "23" +gt+BackupFile.base64Encode(""+cV.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_id))) +nlt+ "23" +gt;
                // Field 24 is stored as an Integer by readHistoryValues; getAsLong widens it, and
                // the text has no decimal part, so importHistory can read it with Integer.valueOf.
                detailedRecord += lt+ "24" +gt+BackupFile.base64Encode(""+cV.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_end_task))) +nlt+ "24" +gt;

                detailedRecord += ndr; // end of one history Item


                // responseLineID always equals the current list size, so this add appends.
                response.add ( responseLineID++, detailedRecord);

                // Checked after the row is added, so the last row is still exported before the
                // loop exits.
                if (!dbRow_Cursor.moveToNext()) {
                    break;
                }

                // From the second record on, records begin directly with dr.
                firstLine = "";
            }
        }
        else{
            // Callers must handle null here, not an empty list.
            response = null;
        }

        // The cursor is closed on both branches, including when it pointed at an empty result.
        if (dbRow_Cursor != null) {

            dbRow_Cursor.close();
        }

        return response;
    }

    // Builds one text field; a null value is left out so importHistory does not put it.
    private static String textField(String lt, String nlt, String gt, String n, String value) {
        if (value == null) {
            return "";
        }
        // For n 3 and value abc the result is lt + 3 + gt, the Base64 of abc, then nlt + 3 + gt.
        return lt + n + gt + BackupFile.base64Encode(value) + nlt + n + gt;
    }



    /**
     * Reads one history row by id into a ContentValues keyed by the column-name resources, with
     * Long for timestamps and ids, Double for payments and coordinates, Integer for counts and the
     * rsv_end_task column, String for text. Returns null when no row has that id.
     */
    public static synchronized ContentValues readHistoryValues(long Id, Context context, DatabaseHelper myDb) {
        ContentValues dbRowValues = new ContentValues();

        String tblHistoryData = context.getResources().getString(R.string.db_tbl_history);
        // All columns are fetched, but only the ones listed below are copied.
        String[] columnsToGet = new String[]{"*"};

        // The id is bound as a string parameter rather than concatenated into the SQL.
        String 	whereClause = context.getResources().getString(R.string.tc_id)+" = ?";

        String[] whereValue = new String[] {
                ""+Id
        };

        // A writable handle is opened even though this method only reads.
        SQLiteDatabase db = myDb.getWritableDatabase();

        Cursor dbRow_Cursor = db.query(tblHistoryData,
                columnsToGet, whereClause, whereValue, null, null, null, null);

        // Only the first matching row is copied.
        if ((dbRow_Cursor != null) && (dbRow_Cursor.moveToFirst())) {
            // Numeric getters return primitives, so numeric entries are never null; getString can
            // return null for text columns, which is why exportHistory routes those through
            // textField.
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_complete_ts), dbRow_Cursor.getLong(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_complete_ts)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_title), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_title)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_td_due_ts), dbRow_Cursor.getLong(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_td_due_ts)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_grp_name)  )));

            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts), dbRow_Cursor.getLong(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_from_ts)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts), dbRow_Cursor.getLong(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_to_ts)  )));

            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_dur), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_dur)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_desc), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_desc)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_progress), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_progress)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_closing_comment), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_closing_comment)  )));

            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_participants_text)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_services_text), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_services_text)  )));

            // Payment columns are read as double here, while exportHistory writes them via
            // getAsString.
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal), dbRow_Cursor.getDouble(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_paymentTotal)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), dbRow_Cursor.getDouble(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), dbRow_Cursor.getDouble(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), dbRow_Cursor.getDouble(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_paymentUnit)  )));

            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_employee_text)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text), dbRow_Cursor.getString(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_resource_text)  )));

            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt), dbRow_Cursor.getInt(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_adults_cnt)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt), dbRow_Cursor.getInt(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_children_cnt)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat), dbRow_Cursor.getDouble(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_loc_lat)  )));
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon), dbRow_Cursor.getDouble(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_loc_lon)  )));

            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_id), dbRow_Cursor.getLong(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_id)  )));
            // Read with getInt, so the entry holds an Integer.
            dbRowValues.put(context.getResources().getString(R.string.tc_hist_rsv_end_task), dbRow_Cursor.getInt(	dbRow_Cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_end_task)  )));

        }
        else {

            // Null tells the caller the id was not found; a found row always yields a filled map.
            dbRowValues = null;
        }

        if (dbRow_Cursor != null) {
            dbRow_Cursor.close();
        }

        return dbRowValues;
    }



    /**
     * Returns full rows whose reservation start or due time lies after a cutoff set by period,
     * highest sort key first, narrowed to reservations when filterByTaskKind is 1 or to tasks when
     * it is 2; other filter values keep both kinds. Each entry pairs the row id with a
     * ContentValues holding the same columns and types as readHistoryValues. Returns an empty
     * list, never null, when nothing matches.
     */
    public static synchronized ArrayList<RowValues> queryHistoryRecent(Context context, DatabaseHelper myDb, int period, int filterByTaskKind) {

        //return a list of log records
        ArrayList<RowValues> mSysTimelineListDefinition = new ArrayList<RowValues>();


        String tblHistoryData = context.getResources().getString(R.string.db_tbl_history);
        String[] colVisible = new String[]{"*"};
        // SQLite gives each comparison the value 0 or 1 and | combines them bitwise, so for
        // non-null columns a row passes when either its reservation start or its due time is later
        // than the cutoff.
        String whereClause = "(" + context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " > ? )" + " |  " +
                "( " + context.getResources().getString(R.string.tc_hist_td_due_ts) + " > ? )";


        // The cutoff starts at 23:59:00 today; milliseconds keep the current clock value because
        // only second, hour and minute are set.
        Calendar mClassDBCal = Calendar.getInstance();
        mClassDBCal.set(Calendar.SECOND, 0);
        mClassDBCal.set(Calendar.HOUR_OF_DAY, 23);
        mClassDBCal.set(Calendar.MINUTE, 59);

        // 1: one day, 2: three days, 3: week, 4: month, 5: everything
        switch (period) {
            // Any period outside 1 to 5 matches no case and leaves the cutoff at 23:59 today, so
            // only rows later than that pass.
            case 1:
                // Case 1 moves the cutoff to 23:59 yesterday, so entries from today on pass.
                mClassDBCal.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 2:
                mClassDBCal.add(Calendar.DAY_OF_YEAR, -3);
                break;
            case 3:
                // Case 3 goes back seven calendar days, for example from 23:59 on day 10 of a
                // month to 23:59 on day 3.
                mClassDBCal.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case 4:
                // Case 4 is a fixed 31 days, not a calendar month.
                mClassDBCal.add(Calendar.DAY_OF_YEAR, -31);
                break;
            case 5: {

                // Sets the date to early 1970 while the 23:59 time stays, so rows with timestamps
                // after that instant pass.
                mClassDBCal.set(1970, 01, 01);
            }
        }


        // The same cutoff is bound to both placeholders, in the order they appear in whereClause.
        String[] whereValue = new String[] {
                ""+mClassDBCal.getTimeInMillis(),
                ""+mClassDBCal.getTimeInMillis()
        };


        // Rows are ordered by the sum of the two timestamp columns, descending; for a task row
        // whose start column is -1 the key is its due time minus one.
        String orderBy = context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " + " +
                context.getResources().getString(R.string.tc_hist_td_due_ts) + " DESC";

        SQLiteDatabase db = myDb.getWritableDatabase();
        // Tracks the list size, so add(i, ...) below appends.
        int i = 0;

        Cursor sVersion_cursor = db.query(tblHistoryData,
                colVisible, whereClause, whereValue, null, null, orderBy, null);

        // A null or empty cursor leaves the list empty.
        if ((sVersion_cursor != null) && (sVersion_cursor.moveToFirst())) {
            do {

                // The start column also marks the kind: -1 means a task, any other value a
                // reservation.
                long rsv_from_ts = sVersion_cursor.getLong(sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_from_ts)  ));

                // filter 1 keeps only reservations, filter 2 only tasks
                if (  ((filterByTaskKind == 1) && (rsv_from_ts == -1)  )
                        ||
                        ((filterByTaskKind == 2) && (rsv_from_ts != -1)  )){

                    // In a do-while, continue jumps to the moveToNext condition, so the skipped
                    // row is not added and the loop still advances.
                    continue;
                }


                // The row id becomes the key of the RowValues entry.
                Long currentMoveKey = new Long(sVersion_cursor.getLong(sVersion_cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));

                // A fresh ContentValues is made per row, so no two list entries are given the same
                // map.
                ContentValues historyValues = new ContentValues();
                historyValues.put(context.getResources().getString(R.string.tc_hist_complete_ts), sVersion_cursor.getLong(sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_complete_ts)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_title), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_title)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_td_due_ts), sVersion_cursor.getLong(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_td_due_ts)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_grp_name)  )));

                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts), sVersion_cursor.getLong(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_from_ts)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts), sVersion_cursor.getLong(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_to_ts)  )));

                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_dur), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_dur)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_desc), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_desc)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_progress), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_progress)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_closing_comment), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_closing_comment)  )));

                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_participants_text)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_services_text), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_services_text)  )));

                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal), sVersion_cursor.getDouble(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_paymentTotal)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), sVersion_cursor.getDouble(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), sVersion_cursor.getDouble(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), sVersion_cursor.getDouble(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_paymentUnit)  )));

                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_employee_text)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text), sVersion_cursor.getString(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_resource_text)  )));

                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt), sVersion_cursor.getInt(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_adults_cnt)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt), sVersion_cursor.getInt(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_children_cnt)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat), sVersion_cursor.getDouble(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_loc_lat)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon), sVersion_cursor.getDouble(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_loc_lon)  )));

                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_id), sVersion_cursor.getLong(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_id)  )));
                historyValues.put(context.getResources().getString(R.string.tc_hist_rsv_end_task), sVersion_cursor.getInt(	sVersion_cursor.getColumnIndex( context.getResources().getString(R.string.tc_hist_rsv_end_task)  )));



                RowValues mClassListRow = new RowValues(currentMoveKey , historyValues);
                // i equals the list size here, so the row is appended in cursor order.
                mSysTimelineListDefinition.add(i, mClassListRow);
                i++;
            } while (sVersion_cursor.moveToNext());
        }

        if (sVersion_cursor != null) {
            // Closed whether or not any row was read.
            sVersion_cursor.close();
        }



        return mSysTimelineListDefinition;
    }





    /**
     * Inserts hValues as a new history row and returns its row id. insertOrThrow raises an
     * SQLException on failure instead of returning -1, so the initial -1 is never returned.
     */
    public static synchronized long insertHistory(ContentValues hValues, Context context, DatabaseHelper myDb) {


        long result = -1;

        String tblHistoryData = context.getResources().getString(R.string.db_tbl_history);

        SQLiteDatabase db = myDb.getWritableDatabase();
        // With a null nullColumnHack, an empty hValues cannot be inserted.
        result =  db.insertOrThrow(tblHistoryData, null, hValues);

        return result;
    }




    /**
     * Rebuilds one exported history row from its field strings and inserts it under recoveredId.
     * Each entry of dRecord must start with lt + field number + gt; the text after its first '>'
     * character is Base64-decoded and, for numeric fields, parsed. Entries with other prefixes are
     * ignored, and a repeated field number keeps the last value. If any decode or parse throws,
     * nothing is inserted.
     */
    public static void importHistory(Activity activity, DatabaseHelper myDb,  long recoveredId, String[] dRecord  ){

        ContentValues dbRowValues = null;

        // No closing tag string is loaded: each value is taken to the end of its entry string.
        String gt = activity.getResources().getString(R.string.gt);
        String lt = activity.getResources().getString(R.string.lt);


        try {
            dbRowValues = new ContentValues();

            // The exported id is written into the id column, so the restored row keeps the id it
            // had when exported.
            dbRowValues.put(activity.getResources().getString(R.string.tc_id), recoveredId);

            // Entries may come in any order; each is matched by its tag alone.
            for (int i = 0; i < dRecord.length; i++) {

                String recoveredDetail = dRecord[i];

                // Because each prefix ends with gt, the tag for field 1 does not match an entry
                // for fields 10 to 19, so these checks can stay in numeric order.
                if (recoveredDetail.startsWith(lt+"0"+gt)) {
                    // Timestamps: decoded text such as 1000 becomes Long 1000; the text null,
                    // written on export for a missing value, makes Long.valueOf throw.
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_complete_ts), Long.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                } else if (recoveredDetail.startsWith(lt+"1"+gt)) {
                    // Text fields are stored as the decoded string with no parsing.
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_title), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));
                } else if (recoveredDetail.startsWith(lt+"2"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_td_due_ts), Long.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                } else if (recoveredDetail.startsWith(lt+"3"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_grp_name), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));
                } else if (recoveredDetail.startsWith(lt+"4"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_from_ts), Long.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                } else if (recoveredDetail.startsWith(lt+"5"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_to_ts), Long.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                } else if (recoveredDetail.startsWith(lt+"6"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_dur), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));
                }else if (recoveredDetail.startsWith(lt+"7"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_desc), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));
                } else if (recoveredDetail.startsWith(lt+"8"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_progress), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));
                } else if (recoveredDetail.startsWith(lt+"9"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_closing_comment), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));

                }else if (recoveredDetail.startsWith(lt+"10"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_participants_text), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));
                } else if (recoveredDetail.startsWith(lt+"11"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_services_text), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));
                } else if (recoveredDetail.startsWith(lt+"12"+gt)) {
                    // Payment amounts parse back as Double, matching the getDouble read in
                    // readHistoryValues.
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentTotal), Double.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                }else if (recoveredDetail.startsWith(lt+"13"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), Double.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                } else if (recoveredDetail.startsWith(lt+"14"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), Double.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                }else if (recoveredDetail.startsWith(lt+"15"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), Double.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                }else if (recoveredDetail.startsWith(lt+"16"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentUnit), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));
                }else if (recoveredDetail.startsWith(lt+"17"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_employee_text), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));
                }else if (recoveredDetail.startsWith(lt+"18"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_resource_text), BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length())));
                }else if (recoveredDetail.startsWith(lt+"19"+gt)) {
                    // Counts parse as Integer, the type getInt gave them before export.
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_adults_cnt), Integer.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                }else if (recoveredDetail.startsWith(lt+"20"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_children_cnt), Integer.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                }else if (recoveredDetail.startsWith(lt+"21"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_loc_lat), Double.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                }else if (recoveredDetail.startsWith(lt+"22"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_loc_lon), Double.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                }else if (recoveredDetail.startsWith(lt+"23"+gt)) {
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_id), Long.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                }else if (recoveredDetail.startsWith(lt+"24"+gt)) {
                    // Field 24 parses as Integer; exportHistory wrote it from a Long of the same
                    // value, so the text holds only digits and an optional sign.
                    dbRowValues.put(activity.getResources().getString(R.string.tc_hist_rsv_end_task), Integer.valueOf(BackupFile.base64Decode(recoveredDetail.substring(recoveredDetail.indexOf(">")+1, recoveredDetail.length()))));
                }
            }
        } catch (Exception e) {
            // Dropping the whole map means a record with one bad field is skipped entirely rather
            // than inserted with gaps.
            dbRowValues = null; //prevent "corrupted" entries
        }

        if (dbRowValues != null) {
            // Called outside the try, so an SQLException from insertOrThrow reaches the caller.
            HistoryRepository.insertHistory(dbRowValues, activity , myDb);
        }

    }




    /**
     * Deletes every row of the history table; db.delete with a null where clause returns the
     * number of rows removed.
     */
    public static boolean clearHistory(Activity activity, DatabaseHelper myDb) {

        int count = 0;
        boolean r_err = true;


        SQLiteDatabase db = myDb.getWritableDatabase();

        count 	= db.delete(activity.getResources().getString(R.string.db_tbl_history), null, null);


        // Any count of zero or more gives true, so an already empty table also reports true.
        if (count >= 0) {
            r_err 	= true;

        }
        else {
            r_err 	= false;
        }


        return r_err;
    }




    /**
     * Removes the history row with this id after asking ServiceHistoryTable and CuHistoryTable to
     * delete by the same id, and returns true whatever the delete counts are.
     */
    public static synchronized boolean deleteHistory(long Id, Activity activity, DatabaseHelper myDb) {

        String tblHistoryData = activity.getResources().getString(R.string.db_tbl_history);

        // Matches on the literal column name _id, bound as a string parameter.
        String 	whereClause = "_id = ?"	;
        String[] whereValue = new String[] {
                ""+Id
        };

        // The two related tables are handled first, before the history row itself.
        ServiceHistoryTable.deleteById(Id, activity, myDb);

        CuHistoryTable.deleteById(Id, activity, myDb);


        SQLiteDatabase db = myDb.getWritableDatabase();

        // The number of deleted rows is not checked.
        db.delete(tblHistoryData, whereClause, whereValue);


        return true;
    }


    /**
     * Writes only the columns present in histoValues onto the row with this id; columns absent
     * from the map keep their values. Returns true even when no row matched.
     */
    public static synchronized boolean updateHistory(long idToUpdate, ContentValues histoValues, Activity activity, DatabaseHelper myDb) {

        String tblHistoryData = activity.getResources().getString(R.string.db_tbl_history);

        String 	whereClause = "_id = ?"	;
        String[] whereValue = new String[] {
                ""+idToUpdate
        };

        SQLiteDatabase db = myDb.getWritableDatabase();

        // The affected-row count returned by update is discarded.
        db.update( tblHistoryData , histoValues, whereClause, whereValue);

        return true;



    }


    /**
     * Builds timeline items for history rows that fall in the window from periodStartTime to
     * periodEndTime, inclusive. SQL first selects rows whose reservation start, reservation end or
     * due time lies in the window; each row then gets one display time, and only rows whose
     * display time is itself in the window are kept. Returns an empty list, never null, when
     * nothing qualifies.
     */
    public static ArrayList<HistoryItem> queryHistoryInRange(Context context, DatabaseHelper myDb, long periodStartTime, long periodEndTime) {
        //return a list of log records
        ArrayList<HistoryItem> mTimelineListDefinition = new ArrayList<HistoryItem>();

        String tblHistoryData = context.getString(R.string.db_tbl_history);

        // Only these columns are fetched; the id column is requested as _id.
        String[] colVisible = new String[]{"_id"
                ,context.getString(R.string.tc_hist_complete_ts)
                ,context.getString(R.string.tc_hist_rsv_id)
                ,context.getString(R.string.tc_hist_td_due_ts)
                ,context.getString(R.string.tc_hist_rsv_from_ts)
                ,context.getString(R.string.tc_hist_closing_comment)
                ,context.getString(R.string.tc_hist_rsv_to_ts)
                ,context.getString(R.string.tc_hist_rsv_dur)
                ,context.getString(R.string.tc_hist_rsv_end_task)};

        // Three inclusive ranges joined with |; a reservation that only ends inside the window
        // passes here and is checked again below.
        String whereClause = "  (" +
                context.getString(R.string.tc_hist_rsv_from_ts) + " >= ?  AND " + context.getString(R.string.tc_hist_rsv_from_ts) + " <= ?  ) | " +
                "  (" +
                context.getString(R.string.tc_hist_rsv_to_ts) + " >= ?  AND " + context.getString(R.string.tc_hist_rsv_to_ts) + " <= ?  ) | " +
                "( " +
                context.getString(R.string.tc_hist_td_due_ts) + " >= ?  AND " + context.getString(R.string.tc_hist_td_due_ts) + " <= ?  )";

        // Start and end alternate, matching the six placeholders from left to right.
        String[] whereValue = new String[]{
                "" + periodStartTime, "" + periodEndTime,
                "" + periodStartTime, "" + periodEndTime,
                "" + periodStartTime, "" + periodEndTime
        };

        // sort by start time, descending
        String orderBy = context.getString(R.string.tc_hist_rsv_from_ts) + " + " +
                context.getString(R.string.tc_hist_td_due_ts) + " DESC";

        SQLiteDatabase db = myDb.getWritableDatabase();

        // The order key is the sum of reservation start and due time, descending, so for a task
        // row with start -1 the key is its due time minus one.
        Cursor sVersion_cursor = db.query(tblHistoryData,
                colVisible, whereClause, whereValue, null, null, orderBy, null);

        // A null or empty cursor leaves the list empty.
        if ((sVersion_cursor != null) && (sVersion_cursor.moveToFirst())) {
            int i = 0; // list count
            do {

                // Row id for the HistoryItem.
                Long primId = new Long(sVersion_cursor.getLong( sVersion_cursor.getColumnIndex(context.getString(R.string.tc_id))));
                long startTime;
                boolean isRsv = false;

                // Read for every row to decide its kind before the display time is chosen.
                long hst_rsv_from_ts = sVersion_cursor.getLong( sVersion_cursor.getColumnIndex(context.getString(R.string.tc_hist_rsv_from_ts)) );



                // A start other than -1 marks a reservation.
                if( hst_rsv_from_ts != -1) {
                    isRsv = true;
                    int isFinished = sVersion_cursor.getInt( sVersion_cursor.getColumnIndex(context.getString(R.string.tc_hist_rsv_end_task)) );
                    // For a reservation with a non-zero rsv_end_task value the display time is its
                    // end, otherwise its start. Example: start 9:00, end 11:00, window 10:00 to
                    // 12:00; with the value 0 the time is 9:00 and the row is dropped below, with
                    // 1 the time is 11:00 and the row is kept.
                    if (isFinished != 0) {

                        startTime = sVersion_cursor.getLong(sVersion_cursor.getColumnIndex(context.getString(R.string.tc_hist_rsv_to_ts)));

                    }
                    else {
                        startTime = sVersion_cursor.getLong(sVersion_cursor.getColumnIndex(context.getString(R.string.tc_hist_rsv_from_ts)));

                    }


                } else {
                    // Tasks use their due time.
                    startTime = sVersion_cursor.getLong(sVersion_cursor.getColumnIndex(context.getString(R.string.tc_hist_td_due_ts)));

                }

                // Checks the chosen time again, since SQL matched on any of three columns;
                // continue still advances the cursor through the do-while condition.
                if (startTime < periodStartTime || startTime > periodEndTime){
                    continue;
                }

                HistoryItem mClassListRow;

                // Each item gets the id, the display time and the reservation flag.
                mClassListRow = new HistoryItem(primId , startTime, isRsv);

                // i equals the list size here, so add(i, ...) appends.
                mTimelineListDefinition.add(i, mClassListRow);
                i++;


            } while (sVersion_cursor.moveToNext());
        }

        if (sVersion_cursor != null) {
            sVersion_cursor.close();
        }

        // The list keeps the SQL order, minus the rows skipped above.
        return mTimelineListDefinition;
    }
}
