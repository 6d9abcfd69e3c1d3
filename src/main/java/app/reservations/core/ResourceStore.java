/*
 * Reads resource rows from the table named in string resources, either one row by id or the whole
 * table. Each method opens its own DatabaseHelper from the stored context and closes it when done.
 * getById returns an empty ContentValues when the id is missing, while getAll returns null for an
 * empty table. Column values are copied into ContentValues keyed by the same resource column names
 * used in the query.
 */
package app.reservations.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ds.free.R;

public class ResourceStore {
    /**
     * Used by both methods for resources and to open a fresh DatabaseHelper.
     */
    Context context = null;

    DatabaseHelper dbHelper = null;


    public ResourceStore(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }


    /**
     * Of the six queried columns, only short name, note and const id are copied, and _id is not.
     * When no row matches, the returned ContentValues is empty rather than null.
     */
    public ContentValues getById(long resourceId){

        DatabaseHelper dbh = new DatabaseHelper(context);
        ContentValues values = new ContentValues();
        Resources resources = context.getResources();

        String tblName = context.getResources().getString(R.string.db_tbl_resource);

        String[] tblColumns = {
                "_id",
                resources.getString(R.string.tc_res_shortName),
                resources.getString(R.string.tc_res_note),
                resources.getString(R.string.tc_res_is_default),
                resources.getString(R.string.tc_res_available),
                resources.getString(R.string.tc_res_const_id)
        };

        String[] whereArgs = {""+resourceId};

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.query(
                tblName,
                tblColumns,
                "_id = ?",
                whereArgs,
                null,
                null,
                null,
                null);

        if(c != null && c.moveToFirst()){

            values.put(resources.getString(R.string.tc_res_shortName), c.getString(c.getColumnIndex(resources.getString(R.string.tc_res_shortName))));
            values.put(resources.getString(R.string.tc_res_note), c.getString(c.getColumnIndex(resources.getString(R.string.tc_res_note))));

            values.put(resources.getString(R.string.tc_res_const_id), c.getString(c.getColumnIndex(resources.getString(R.string.tc_res_const_id))));
        }

        if(c != null) c.close();
        dbh.close();
        return values;

    }

    /**
     * Rows are ordered by list position, then by short name ignoring case. The array is sized from
     * the cursor count and filled at each cursor position, so its order follows the query.
     */
    public ContentValues[] getAll()  {
        ContentValues[] resultValuesArr = null;
        ContentValues values;
        DatabaseHelper dbh;
        Cursor c;

        try {
            dbh = new DatabaseHelper(context);
            Resources resources = context.getResources();

            String tblName = context.getResources().getString(R.string.db_tbl_resource);

            String[] tblColumns = {
                    "_id",
                    resources.getString(R.string.tc_res_shortName),
                    resources.getString(R.string.tc_res_note),
                    resources.getString(R.string.tc_res_is_default),
                    resources.getString(R.string.tc_res_available),
                    resources.getString(R.string.tc_res_const_id)
            };

            SQLiteDatabase db = dbh.getReadableDatabase();
            String orderNatural =
                    resources.getString(R.string.tc_res_list_position)+","+resources.getString(R.string.tc_res_shortName)+" COLLATE NOCASE";
            c = db.query(
                    tblName,
                    tblColumns,
                    null,
                    null,
                    null,
                    null,
                    orderNatural,
                    null);

            // With no rows the array is never created, and null is returned.
            if (c != null  &&  c.moveToFirst()){

                resultValuesArr = new ContentValues[c.getCount()];
                do{
                    values = new ContentValues();
                    values.clear();

                    values.put("_id", c.getLong(c.getColumnIndex("_id")));

                    values.put(resources.getString(R.string.tc_res_shortName), c.getString(c.getColumnIndex(resources.getString(R.string.tc_res_shortName))));
                    values.put(resources.getString(R.string.tc_res_note), c.getString(c.getColumnIndex(resources.getString(R.string.tc_res_note))));

                    // The available column is read as a string here.
                    values.put(resources.getString(R.string.tc_res_available), c.getString(c.getColumnIndex(resources.getString(R.string.tc_res_available))));
                    values.put(resources.getString(R.string.tc_res_const_id), c.getString(c.getColumnIndex(resources.getString(R.string.tc_res_const_id))));

                    resultValuesArr[c.getPosition()] = values;
                }while(c.moveToNext());
            }
            if(c != null) c.close();

            dbh.close();

            return resultValuesArr;
        }
        catch (Exception e){
            return resultValuesArr;
        }
    }
}
