/*
 * Reads, writes and serializes resource price rows in an SQLite table whose table and column names
 * all come from string resources, so each method first resolves them through the given Context.
 * Rows are keyed by _id and linked to a resource through the resource id column. getContentValues
 * loads one row, and getRecordsForResource and listFormattedPrices run an id-only query and then
 * call it once per id. formatPriceSummary turns a resource's prices into display text, while
 * listFormattedPrices and parseAndInsert produce and read back a tagged text form with
 * base64-encoded field values.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

public class ResourcePriceDao
{
    /**
     * Row id column name used for single-row selections and for the id-only projections.
     */
    static String idColumn = "_id";

    public ResourcePriceDao(){}



    /**
     * Updates only the columns present in cv on the row whose _id equals id, which is passed as a
     * bound string argument, and returns true even when no row matched.
     */
    public static boolean updateById (long id, ContentValues cv, Activity contextA, DatabaseHelper dbHelper)
    {
        String tableName = contextA.getResources().getString(R.string.db_tbl_resourceprice);
        String selection = idColumn + " = ?";
        String[] selectionArgs = { id + "" };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.update(
                tableName,
                cv,
                selection,
                selectionArgs);

        return true;
    }

    //--------------------------------------------------------------------------

    public static long insert (ContentValues newRowValues, Activity contextA, DatabaseHelper dbHelper)
    {
        String tableName = contextA.getResources().getString(R.string.db_tbl_resourceprice);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // insertOrThrow throws SQLException when the insert fails, rather than returning -1 as
        // insert does; on success it returns the new row id.
        long newRowId = db.insertOrThrow(
                tableName,
                null,
                newRowValues);

        return newRowId;
   }

    //--------------------------------------------------------------------------

    public static ContentValues getContentValues (long id, Context contextA, DatabaseHelper dbHelper)
    {
        // Returns the price row with this _id holding four columns, with the price as Double, the
        // resource id as Long and the charge type as Integer; the _id itself is not copied.
        ContentValues record = new ContentValues();

        String tableName = contextA.getResources().getString(R.string.db_tbl_resourceprice);
        String selection = idColumn + " = ?";
        String[] selectionArgs = { id + "" };

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.query(
                tableName, // The table to query
                new String[]{ "*" }, // all columns
                selection, // WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null, // no ordering
                null // no limit
        );

        // moveToFirst is false for an empty result, so a missing id yields null rather than an
        // empty record, and the cursor is closed on both branches.
        if (cur != null && cur.moveToFirst()) { //contains data
            record.put(contextA.getResources().getString(R.string.tc_rp_name),
                    cur.getString(cur.getColumnIndex(contextA.getResources().getString(R.string.tc_rp_name))));
            record.put(contextA.getResources().getString(R.string.tc_rp_price),
                    new Double(cur.getDouble(cur.getColumnIndex(contextA.getResources().getString(R.string.tc_rp_price)))));
            record.put(contextA.getResources().getString(R.string.tc_rp_resource_id),
                    new Long(cur.getLong(cur.getColumnIndex(contextA.getResources().getString(R.string.tc_rp_resource_id)))));
            record.put(contextA.getResources().getString(R.string.tc_rp_charge_type),
                    new Integer(cur.getInt(cur.getColumnIndex(contextA.getResources().getString(R.string.tc_rp_charge_type)))));

            cur.close();
        }else{
            if (cur != null) {
                cur.close();
            }
            record = null;
        }
        return record;
    }

    //--------------------------------------------------------------------------

    public static ArrayList<RowValues> getRecordsForResource (long resourceId, Context contextA, DatabaseHelper dbHelper)
    {
        // Collects one RowValues per price of the resource, ordered by the charge type column, and
        // returns an empty list when none match.
        ArrayList<RowValues> records = new ArrayList<RowValues>();
        int recordsIndex = 0;

        String tableName = contextA.getResources().getString(R.string.db_tbl_resourceprice);
        String selection = contextA.getResources().getString(R.string.tc_rp_resource_id) + " = ?";
        String[] selectionArgs = { resourceId + "" };

        String sortOrder = contextA.getResources().getString(R.string.tc_rp_charge_type) ;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only ids are selected here, and each row's data is loaded by a separate getContentValues
        // query, so a resource with n prices costs n+1 queries.
        Cursor cur = db.query(
                tableName, // The table to query
                new String[]{ idColumn }, // only the row id
                selection, // WHERE clause
                selectionArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder, // The sort order
                null // no limit
        );

        if (cur != null && cur.moveToFirst()) { //contains data
            do{
                Long dbRowId = new Long(cur.getLong(cur.getColumnIndex(idColumn)));

                ContentValues record = getContentValues(dbRowId, contextA, dbHelper);

                RowValues rowValues = new RowValues (dbRowId, record);


                // recordsIndex always equals the list size, so rows are appended in cursor order.
                records.add(recordsIndex, rowValues);
                recordsIndex++;
            }while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        return records;
    }

    //--------------------------------------------------------------------------

    public static String formatPriceSummary (long resourceId, Context contextA, DatabaseHelper dbHelper)
    {
        // Builds one line per price of the resource, joined with "\n", in the charge-type order
        // from getRecordsForResource, and returns an empty string when the resource has no prices.
        String result = "";
        String delimRowFields = " ";

        SettingsStore cfgapi = new SettingsStore(contextA);

        String unitString = cfgapi.getConfigValue(contextA.getResources().getString(R.string.appCfg_paymentUnits)).trim();
        // Splits on commas and spaces and keeps only the first unit, so a setting of "EUR PLN"
        // gives " EUR", where the leading space comes from delimRowFields.
        String[] unitStringArr = unitString.split("[,\\ ]");
        unitString = delimRowFields + unitStringArr[0]; //get first unit. e.g., "USD,EUR"

        ArrayList<RowValues> recList = getRecordsForResource(resourceId, contextA, dbHelper);

        for (int a = 0; a<recList.size(); a++){
            if (!result.isEmpty()){ result += "\n"; }

            result += recList.get(a).getValues().getAsString(contextA.getResources().getString(R.string.tc_rp_name));
            // With name "Room", price 25.0 and unit " EUR" this gives "Room  /  25.0  EUR"; the
            // doubled spaces come from delimRowFields on both sides plus the space already in
            // unitString.
            result += delimRowFields + " / " + delimRowFields +
                    recList.get(a).getValues().getAsString(contextA.getResources().getString(R.string.tc_rp_price)) + delimRowFields + unitString;

            // charge type codes
            switch (recList.get(a).getValues().getAsInteger(contextA.getResources().getString(R.string.tc_rp_charge_type))){
                // Each of the four listed codes appends a further "  /  " segment with the string
                // resource named in its case, and any other charge type value adds nothing.
                case -9997:
                    result += delimRowFields + " / " + delimRowFields +
                            contextA.getResources().getString(R.string.text_chargePerDay);
                    break;
                case -9996:
                    result += delimRowFields + " / " + delimRowFields +
                            contextA.getResources().getString(R.string.text_chargePerDayPerson);
                    break;
                case -9998:
                    result += delimRowFields + " / " + delimRowFields +
                            contextA.getResources().getString(R.string.text_chargePerHour);
                    break;
                case -9995:
                    result += delimRowFields + " / " + delimRowFields +
                            contextA.getResources().getString(R.string.text_chargePerHourPerson);
                    break;
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------

    public static boolean deleteById (long id, Activity contextA, DatabaseHelper dbHelper)
    {
        // Deletes the row with this _id and, like updateById, returns true even when nothing
        // matched.
        String tableName = contextA.getResources().getString(R.string.db_tbl_resourceprice);
        String selection = idColumn + " = ?";
        String[] selectionArgs = { id + "" };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows = db.delete(tableName, selection, selectionArgs);
        return true;
    }

    //--------------------------------------------------------------------------

    public static boolean deleteAll (Activity contextA, DatabaseHelper dbHelper)
    {
        String tableName = contextA.getResources().getString(R.string.db_tbl_resourceprice);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause removes every row, and delete reports the number removed, which
        // cannot be negative, so the result is true.
        int deletedRows = db.delete(tableName, null, null);
        return deletedRows >= 0;
    }

    //--------------------------------------------------------------------------

    public static boolean deleteByResourceId (long linkedObjectId, Activity contextA, DatabaseHelper dbHelper)
    {
        String tableName = contextA.getResources().getString(R.string.db_tbl_resourceprice);

        // Matches on the resource id column rather than _id, so every price linked to that
        // resource is removed; returns true regardless of the count.
        String selection = contextA.getResources().getString(R.string.tc_rp_resource_id) + " = ?";
        String[] selectionArgs = { linkedObjectId + "" };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows = db.delete(tableName, selection, selectionArgs);
        return true;
    }

    //--------------------------------------------------------------------------

    public static ArrayList<String> listFormattedPrices (Context contextA, DatabaseHelper dbHelper){
        ArrayList<String> result = null;

        String tableName = contextA.getResources().getString(R.string.db_tbl_resourceprice);
        // Tag pieces come from string resources: oStart or oClose, then a column index, then oEnd,
        // mark the start and end of a field; clStart and clEnd wrap a row; and csStart is a
        // header.
        String oStart = contextA.getResources().getString(R.string.lt);
        String oClose = contextA.getResources().getString(R.string.nlt);
        String oEnd = contextA.getResources().getString(R.string.gt);
        String clStart = contextA.getResources().getString(R.string.dr);
        String clEnd = contextA.getResources().getString(R.string.ndr);
        String csStart = contextA.getResources().getString(R.string.ltt) + contextA.getResources().getString(R.string.a22f)
                + contextA.getResources().getString(R.string.nltt);

        String[] projection = { idColumn };
        String selection = null;
        String[] selectionArgs = null;

        int recordsIndex = 0;
        result = new ArrayList<String>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.query(
                tableName, // The table to query
                projection, // only the row id
                selection, // no WHERE clause
                selectionArgs, // no WHERE values
                null, // don't group the rows
                null, // don't filter by row groups
                null, // no ordering
                null // no limit
        );
        if (cur != null && cur.moveToFirst()) { //contains data
            do{
                String rowTxt = csStart; //contentStart
                String dbRowId = new Long(cur.getLong(cur.getColumnIndex(idColumn))) + "";
                // Each row opens with clStart, its id and oEnd, and ends with clEnd after its
                // field tags.
                rowTxt += clStart + dbRowId + oEnd;

                ContentValues record = getContentValues(Long.valueOf(dbRowId).longValue(), contextA, dbHelper);
                RowValues customRows = new RowValues(Long.valueOf(dbRowId).longValue(), record);
                int colsIndex = 0;

                // Each field is written as oStart+index+oEnd, then the base64 of the value text,
                // then oClose+index+oEnd, using indexes 0 to 3 for name, price, resource id and
                // charge type, which parseAndInsert reads back. A missing value becomes the text
                // "null" through the "" + concatenation.
                rowTxt += oStart + colsIndex + oEnd + BackupFile.base64Encode("" + customRows.getValues().getAsString(contextA.getResources().getString(R.string.tc_rp_name))) + oClose + colsIndex + oEnd; colsIndex++;//0
                rowTxt += oStart + colsIndex + oEnd + BackupFile.base64Encode("" + customRows.getValues().getAsDouble(contextA.getResources().getString(R.string.tc_rp_price))) + oClose + colsIndex + oEnd; colsIndex++;//1
                rowTxt += oStart + colsIndex + oEnd + BackupFile.base64Encode("" + customRows.getValues().getAsLong(contextA.getResources().getString(R.string.tc_rp_resource_id))) + oClose + colsIndex + oEnd; colsIndex++;//2
                rowTxt += oStart + colsIndex + oEnd + BackupFile.base64Encode("" + customRows.getValues().getAsInteger(contextA.getResources().getString(R.string.tc_rp_charge_type))) + oClose + colsIndex + oEnd; colsIndex++;//3

                rowTxt += clEnd; //close container tag
                result.add(recordsIndex, rowTxt);//save contents
                recordsIndex++;
                csStart = ""; // the header only precedes the first row
            }while (cur.moveToNext());
        }else{
            // An empty table yields null rather than an empty list, so callers must check for
            // null.
            result = null;
        }
        if (cur != null) {
            cur.close();
        }
        return result;
    }

    //--------------------------------------------------------------------------

    public static void parseAndInsert (Activity contextA, DatabaseHelper dbHelper, long newRowId, String[] newRowValues, boolean resetToDefaults){
        // Rebuilds one row from field strings in the listFormattedPrices form and inserts it with
        // newRowId stored as _id, so the restored row keeps that id.
        ContentValues record = new ContentValues();
        String oStart = contextA.getResources().getString(R.string.lt);
        String oEnd = contextA.getResources().getString(R.string.gt);

        try{
            record.put(idColumn, new Long(newRowId));

            for (String row : newRowValues){//each backup row
                // Each string is matched by its leading field tag: strings with no known tag are
                // skipped, and a repeated index overwrites the earlier value.
                if (row.startsWith(oStart + "0" + oEnd)){
                    // Keeps only the text after the first '>' character and base64-decodes it
                    // through BackupFile.
                    row = row.substring(row.indexOf(">") + 1, row.length());//remove tags
                    record.put(contextA.getResources().getString(R.string.tc_rp_name), BackupFile.base64Decode(row));
                }else if (row.startsWith(oStart + "1" + oEnd)){
                    row = row.substring(row.indexOf(">") + 1, row.length());
                    // new Double, new Long and new Integer parse the decoded text and throw
                    // NumberFormatException on non-numeric input, which the catch below turns into
                    // a skipped row.
                    record.put(contextA.getResources().getString(R.string.tc_rp_price), new Double(BackupFile.base64Decode(row)));
                }else if (row.startsWith(oStart + "2" + oEnd)){
                    row = row.substring(row.indexOf(">") + 1, row.length());
                    record.put(contextA.getResources().getString(R.string.tc_rp_resource_id), new Long(BackupFile.base64Decode(row)));
                }else if (row.startsWith(oStart + "3" + oEnd)){
                    row = row.substring(row.indexOf(">") + 1, row.length());
                    record.put(contextA.getResources().getString(R.string.tc_rp_charge_type), new Integer(BackupFile.base64Decode(row)));
                }else if (row.startsWith(oStart + "4" + oEnd)){
                    // column 4 is ignored
                }
            }
        }catch (Exception e){
            // Any failure while parsing drops the whole row, so a partly decoded record is never
            // inserted.
            record = null;
        }

        if (record != null){
            // insert runs outside the try, so an SQLException from insertOrThrow is not caught
            // here and reaches the caller.
            insert(record, contextA, dbHelper);
        }
    }
}
