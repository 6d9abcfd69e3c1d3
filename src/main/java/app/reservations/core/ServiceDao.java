/*
 * Reads, writes, exports and restores rows of the service table through a DatabaseHelper passed
 * into each call. The table and column names all come from string resources. loadAllServices and
 * loadServiceValues turn cursor rows into ContentValues, the first wrapped with each row's id in
 * RowValues. exportServiceList reloads every row through loadServiceValues and turns it into one
 * text line of tagged, base64-encoded fields; restoreServiceFields parses those tags back and
 * writes the row with insertService. Tags 0 to 7 must name the same columns in the export and
 * restore methods.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

public class ServiceDao {

    /**
     * Returns every service row as RowValues of id and ContentValues, without the note column. An
     * empty table or a null cursor gives an empty list, not null.
     */
    public static ArrayList<RowValues> loadAllServices(Activity parentActivity, DatabaseHelper dbHelper) {
        ArrayList<RowValues> srvcList = new ArrayList<RowValues>();
        String[] cols =  {   parentActivity.getResources().getString(R.string.tc_id),
                parentActivity.getResources().getString(R.string.tc_srvc_name),
                parentActivity.getResources().getString(R.string.tc_srvc_is_default),
                parentActivity.getResources().getString(R.string.tc_srvc_enabled),
                parentActivity.getResources().getString(R.string.tc_srvc_price),
                parentActivity.getResources().getString(R.string.tc_srvc_charge_type),
                parentActivity.getResources().getString(R.string.tc_srvc_charge_per),
                parentActivity.getResources().getString(R.string.tc_srvc_child_discount) };
        // SQLite's NOCASE folds only ASCII letters, so Apple and apple sort together while other
        // letters still compare by their codes.
        String srvcSrchOrderBy = parentActivity.getResources().getString(R.string.tc_srvc_name) + " COLLATE NOCASE"; // case insensitive
        Cursor c = dbHelper.getWritableDatabase().query(parentActivity.getResources().getString(R.string.db_tbl_service), cols, null, null, null, null, srvcSrchOrderBy, null);
        int i=0;
        // moveToFirst returns false on an empty result, which skips the loop before any column is
        // read.
        if(null != c && c.moveToFirst())
        {
            do {
                Long srvcId = new Long(c.getLong(c.getColumnIndex(parentActivity.getResources().getString(R.string.tc_id))));
                // Load other values
                ContentValues srvcVals = new ContentValues();
                srvcVals.put(parentActivity.getResources().getString(R.string.tc_srvc_name), c.getString(c.getColumnIndex(parentActivity.getResources().getString(R.string.tc_srvc_name))));
                srvcVals.put(parentActivity.getResources().getString(R.string.tc_srvc_is_default), c.getInt(c.getColumnIndex(parentActivity.getResources().getString(R.string.tc_srvc_is_default))));
                srvcVals.put(parentActivity.getResources().getString(R.string.tc_srvc_enabled), c.getInt(c.getColumnIndex(parentActivity.getResources().getString(R.string.tc_srvc_enabled))));
                srvcVals.put(parentActivity.getResources().getString(R.string.tc_srvc_price), c.getDouble(c.getColumnIndex(parentActivity.getResources().getString(R.string.tc_srvc_price))));
                srvcVals.put(parentActivity.getResources().getString(R.string.tc_srvc_charge_type), c.getInt(c.getColumnIndex(parentActivity.getResources().getString(R.string.tc_srvc_charge_type))));
                srvcVals.put(parentActivity.getResources().getString(R.string.tc_srvc_charge_per), c.getInt(c.getColumnIndex(parentActivity.getResources().getString(R.string.tc_srvc_charge_per))));
                srvcVals.put(parentActivity.getResources().getString(R.string.tc_srvc_child_discount), c.getInt(c.getColumnIndex(parentActivity.getResources().getString(R.string.tc_srvc_child_discount))));
                RowValues srvcRv = new RowValues(srvcId, srvcVals);
                // i equals the list size at every step, so add(i++, ...) appends and keeps the
                // query's name order.
                srvcList.add(i++, srvcRv);
                // Advance to next row
            } while (c.moveToNext());
        }
        if(null != c) c.close();
        return srvcList;
    }

    /**
     * Loads every column, including the note, for one id. If no row has that id the ContentValues
     * come back empty, so callers get null from getAsString or getAsInteger for each key.
     */
    public static ContentValues loadServiceValues(long srvcId, Context ctx, DatabaseHelper dbHelper) {
        ContentValues srvcVals = new ContentValues();
        String[] cols =  {   "*" };
        String whereClause = ctx.getResources().getString(R.string.tc_id) + " = ?";
        // The id is bound as a selection argument rather than written into the SQL text.
        String[] whereArgs = {""+srvcId};
        Cursor c = dbHelper.getWritableDatabase().query(ctx.getResources().getString(R.string.db_tbl_service), cols, whereClause, whereArgs, null, null, null, null);
        if(null != c && c.moveToFirst())
        {
            // Load service values
            srvcVals.put(ctx.getResources().getString(R.string.tc_srvc_name), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_name))));
            srvcVals.put(ctx.getResources().getString(R.string.tc_srvc_note), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_note))));
            srvcVals.put(ctx.getResources().getString(R.string.tc_srvc_is_default), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_is_default))));
            srvcVals.put(ctx.getResources().getString(R.string.tc_srvc_enabled), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_enabled))));
            srvcVals.put(ctx.getResources().getString(R.string.tc_srvc_charge_type), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_charge_type))));
            srvcVals.put(ctx.getResources().getString(R.string.tc_srvc_price), c.getDouble(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_price))));
            srvcVals.put(ctx.getResources().getString(R.string.tc_srvc_charge_per), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_charge_per))));
            srvcVals.put(ctx.getResources().getString(R.string.tc_srvc_child_discount), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_child_discount))));
        }
        if(null != c) c.close();
        return srvcVals;
    }

    public static long insertService(ContentValues values, Activity parentActivity, DatabaseHelper dbHelper) {
        // insertOrThrow throws android.database.SQLException on failure instead of returning -1,
        // and on success returns the new row id. restoreServiceFields passes the id column inside
        // values so the row keeps a chosen id.
        return dbHelper.getWritableDatabase().insertOrThrow(parentActivity.getResources().getString(R.string.db_tbl_service), null, values);
    }

    public static boolean updateService(long srvcId, ContentValues values, Activity parentActivity, DatabaseHelper dbHelper) {
        // Matches by a column literally named _id, and returns true whatever number of rows
        // changed, including none.
        String whereClause = "_id = ?";
        String[] whereArgs = {""+srvcId};
        dbHelper.getWritableDatabase().update(parentActivity.getResources().getString(R.string.db_tbl_service), values, whereClause, whereArgs);
        return true;
    }

    public static boolean deleteService(long srvcId, Activity parentActivity, DatabaseHelper dbHelper) {
        String tableName = parentActivity.getResources().getString(R.string.db_tbl_service);
        // As in updateService, true comes back even when no row has that id.
        String whereClause = "_id = ?";
        String whereArgs[] = {""+srvcId};
        dbHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
        return true;
    }

    /**
     * Transfers all service data-table rows into an array-list of strings.
     * @param context app context, to help get db
     * @param dbHlpr helper class
     * @return array-list of export lines, or null when the table is empty
     */
    public static ArrayList<String> exportServiceList(Context context, DatabaseHelper dbHlpr) {
        // Each line is built in this order: a header from ltt, a21f and nltt on the first line
        // only, then dr, the id and gt. Next, for each tag 0 to 7 comes lt, tag, gt, the encoded
        // value, nlt, tag, gt, and the line ends with ndr.
        ArrayList<String> rvls = new ArrayList<>();
        String dbTblNm = context.getResources().getString(R.string.db_tbl_service);
        String clnTNm = context.getResources().getString(R.string.a21f);
        String[] clnLst =  { context.getResources().getString(R.string.tc_id) };
        // Only ids are read here; each row's values come from a second query through
        // loadServiceValues.
        Cursor curNlnk = dbHlpr.getWritableDatabase().query(dbTblNm, clnLst, null, null, null, null, null, null);
        String lt = context.getResources().getString(R.string.lt);
        String nlt = context.getResources().getString(R.string.nlt);
        String gt = context.getResources().getString(R.string.gt);
        String dr = context.getResources().getString(R.string.dr);
        String ndr = context.getResources().getString(R.string.ndr);
        String exFrmt = context.getResources().getString(R.string.ltt) + clnTNm + context.getResources().getString(R.string.nltt);
        int i=0;
        if(null != curNlnk && curNlnk.moveToFirst())
        {
            do {
                Long srvcId = new Long(curNlnk.getLong(curNlnk.getColumnIndex(context.getResources().getString(R.string.tc_id))));
                // exFrmt holds the header for the first row and the empty string afterwards.
                String finTrans = exFrmt + dr + srvcId + gt;
                ContentValues npsVals = loadServiceValues(srvcId, context, dbHlpr);
                RowValues ttRV = new RowValues(srvcId, npsVals); // Transaction Type Row Values
                // Values become text by string concatenation before encoding, so a NULL column
                // turns into the four letters null: a service with no note exports the text null
                // under tag 1.
                finTrans += lt + "0" + gt + BackupFile.base64Encode(""+ttRV.getValues().getAsString(context.getResources().getString(R.string.tc_srvc_name))) + nlt + "0" + gt;
                finTrans += lt + "1" + gt + BackupFile.base64Encode(""+ttRV.getValues().getAsString(context.getResources().getString(R.string.tc_srvc_note))) + nlt + "1" + gt;
                finTrans += lt + "2" + gt + BackupFile.base64Encode(""+ttRV.getValues().getAsInteger(context.getResources().getString(R.string.tc_srvc_is_default))) + nlt + "2" + gt;
                finTrans += lt + "3" + gt + BackupFile.base64Encode(""+ttRV.getValues().getAsInteger(context.getResources().getString(R.string.tc_srvc_enabled))) + nlt + "3" + gt;
                finTrans += lt + "4" + gt + BackupFile.base64Encode(""+ttRV.getValues().getAsInteger(context.getResources().getString(R.string.tc_srvc_charge_type))) + nlt + "4" + gt;
                // The price is read as a Double, so its text has a decimal part, for example 12
                // becomes 12.0, which new Double in restoreServiceFields parses back.
                finTrans += lt + "5" + gt + BackupFile.base64Encode(""+ttRV.getValues().getAsDouble(context.getResources().getString(R.string.tc_srvc_price))) + nlt + "5" + gt;
                finTrans += lt + "6" + gt + BackupFile.base64Encode(""+ttRV.getValues().getAsInteger(context.getResources().getString(R.string.tc_srvc_charge_per))) + nlt + "6" + gt;
                finTrans += lt + "7" + gt + BackupFile.base64Encode(""+ttRV.getValues().getAsInteger(context.getResources().getString(R.string.tc_srvc_child_discount))) + nlt + "7" + gt;
                finTrans += ndr;
                rvls.add(i++, finTrans);
                // The table header only precedes the first line
                exFrmt = "";
                // Advance to next row
            } while (curNlnk.moveToNext());
        }
        else
            rvls = null;

        if(null != curNlnk) curNlnk.close();
        return rvls;
    }

    /**
     * Deletes all rows of the service data-table.
     * @return true once the delete has run, whatever number of rows it removed
     */
    public static boolean deleteAllServices(Activity parentActivity, DatabaseHelper dbHelper) {
        boolean wasDel = true;
        String tableName = parentActivity.getResources().getString(R.string.db_tbl_service);
        String whereClause = null;
        String whereArgs[] = null;
        // A null where clause deletes every row. An empty table reports true, as does one with
        // any number of rows.
        int numDel = dbHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
        wasDel = numDel >= 0;
        return wasDel;
    }

    // Rebuilds a service row from exported field lines (each starting with its field tag) and inserts it.
    public static void restoreServiceFields(Activity parentActivity, DatabaseHelper dbHelper, long srvcId, String[] fieldvalues, boolean v5Data) {
        // Each entry is matched by its lt, tag, gt prefix, and the text after the first '>'
        // character is decoded with BackupFile.base64Decode and stored under that tag's column.
        // srvcId is stored in the id column so the restored row keeps its exported id. Entries
        // matching no tag are ignored, and a later entry with the same tag overwrites an earlier
        // one.
        ContentValues values = new ContentValues();
        values.clear();
        String lt = parentActivity.getResources().getString(R.string.lt);
        String gt = parentActivity.getResources().getString(R.string.gt);
        // Any exception while decoding or parsing sets values to null, so the whole row is skipped
        // without an error reaching the caller. One example is new Integer on the text null, which
        // a NULL is_default column exports.
        try {
            values.put(parentActivity.getResources().getString(R.string.tc_id), srvcId);
            for (String val : fieldvalues) {
                if(val.startsWith(lt + "0" + gt))
                    { values.put(parentActivity.getResources().getString(R.string.tc_srvc_name), BackupFile.base64Decode(val.substring(val.indexOf(">") + 1, val.length()))); }
                else if(val.startsWith(lt + "1" + gt))
                    { values.put(parentActivity.getResources().getString(R.string.tc_srvc_note), BackupFile.base64Decode(val.substring(val.indexOf(">") + 1, val.length()))); }
                else if(val.startsWith(lt + "2" + gt))
                    { values.put(parentActivity.getResources().getString(R.string.tc_srvc_is_default), new Integer(BackupFile.base64Decode(val.substring(val.indexOf(">") + 1, val.length())))); }
                else if(val.startsWith(lt + "3" + gt))
                    { values.put(parentActivity.getResources().getString(R.string.tc_srvc_enabled), new Integer(BackupFile.base64Decode(val.substring(val.indexOf(">") + 1, val.length())))); }
                else if(val.startsWith(lt + "4" + gt))
                    { values.put(parentActivity.getResources().getString(R.string.tc_srvc_charge_type), new Integer(BackupFile.base64Decode(val.substring(val.indexOf(">") + 1, val.length())))); }
                else if(val.startsWith(lt + "5" + gt))
                    { values.put(parentActivity.getResources().getString(R.string.tc_srvc_price), new Double(BackupFile.base64Decode(val.substring(val.indexOf(">") + 1, val.length())))); }
                else if(val.startsWith(lt + "6" + gt))
                    { values.put(parentActivity.getResources().getString(R.string.tc_srvc_charge_per), new Integer(BackupFile.base64Decode(val.substring(val.indexOf(">") + 1, val.length())))); }
                else if(val.startsWith(lt + "7" + gt))
                    { values.put(parentActivity.getResources().getString(R.string.tc_srvc_child_discount), new Integer(BackupFile.base64Decode(val.substring(val.indexOf(">") + 1, val.length())))); }
            }
        } catch(Exception e) { values = null; }

        // The insert runs outside the try, so an SQLException from insertService, such as a
        // constraint violation, propagates to the caller.
        if(null != values)
            insertService(values, parentActivity, dbHelper);
    }

}
