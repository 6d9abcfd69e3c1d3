/*
 * Static helpers read and write rows of the photo table whose name comes from string resources,
 * each call taking a Context for those names and a DatabaseHelper for the connection. Rows point
 * to an owner through the cuId column; loadByCuId and loadAllAsStrings first list row ids and then
 * call loadValues once per id to fetch the fields. loadAllAsStrings turns each row into a tagged,
 * base64-encoded text record, and saveFromStrings parses such tags back into a row. Rows can carry
 * -1 in two columns and later be deleted by deleteTemporary or given a real owner by assignCuId.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

public class CuPhotoStore {

    /**
     * Name of the row key column, used by the id-only queries and by saveFromStrings; other
     * methods spell "_id" directly in their where clauses.
     */
    static String idColumn = "_id";


    /**
     * Sets the rdb id column to -1 on every row, because no where clause is given; these are the
     * rows deleteTemporary later matches. The update count is not checked.
     */
    public static void resetPhotoIds(Activity context,
                                     DatabaseHelper dbh){

        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);

        ContentValues values = new ContentValues();
        values.put(context.getResources().getString(R.string.tc_rdb_id), -1);

        SQLiteDatabase db = dbh.getWritableDatabase();
        int updateStatus = db.update(
                tblName, values,
                null,
                null);
    }

    /**
     * Removes every row but no photo files, since unlike deleteByCuId it does not call
     * PhotoHelper. Returns true whenever the delete reports a count of zero or more, so an empty
     * table also gives true.
     */
    public static boolean deleteAll(Activity context,
                                    DatabaseHelper dbh){

        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);
        SQLiteDatabase db = dbh.getWritableDatabase();
        int updateStatus = db.delete(
                tblName, null,
                null);

        if(updateStatus >= 0)
            return true;

        return false;
    }


    public static void deleteByCuId(long cuId,
                                    Activity context,
                                    DatabaseHelper dbh){

        // Photo files are removed first, while the rows for this cuId are still in the table, and
        // only then are the rows deleted.
        PhotoHelper.deletePhotoFiles(cuId, context, dbh);

        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);
        String whereClause = context.getResources().getString(R.string.tc_cuphoto_cuId)+" = ?";
        String[] whereArgs = {""+cuId};

        SQLiteDatabase db = dbh.getWritableDatabase();
        int updateStatus = db.delete(
                tblName, whereClause,
                whereArgs);
    }


    /**
     * Deletes the file for one photo, then its row by _id; the result is true whether or not a row
     * matched.
     */
    public static boolean deletePhoto(long cuphotoId,
                                      Activity context,
                                      DatabaseHelper dbh){

        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);
        String[] whereArgs = {""+cuphotoId};

        PhotoHelper.deletePhotoFile(cuphotoId, context, dbh);

        SQLiteDatabase db = dbh.getWritableDatabase();
        int updateStatus = db.delete(
                tblName, "_id = ?",
                whereArgs);

        return true;
    }


    /**
     * Returns one string per row, or null rather than an empty list when the table has no rows.
     * The first string begins with the ltt resource, the a16f separator and the nltt resource.
     * Each record then holds dr, the row id and gt, four fields tagged 0 to 3, and a closing ndr.
     */
    public static ArrayList<String> loadAllAsStrings(Context context, DatabaseHelper dbh){

        ArrayList<String> alString = new ArrayList<>();

        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);
        String sep = context.getResources().getString(R.string.a16f);

        String[] tblColumns = {
                idColumn
        };

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.query(
                tblName,
                tblColumns,
                null,
                null,
                null,
                null,
                null,
                null);

        String lt = context.getResources().getString(R.string.lt),
                nlt = context.getResources().getString(R.string.nlt),
                gt = context.getResources().getString(R.string.gt),
                dr = context.getResources().getString(R.string.dr),
                ndr = context.getResources().getString(R.string.ndr);

        String record_as_string = context.getResources().getString(R.string.ltt) + sep + context.getResources().getString(R.string.nltt);

        int alStringIndex = 0;

        if (c != null  &&  c.moveToFirst()){

            do{
                ContentValues values;
                // Only the id is read from this cursor; the fields come from loadValues, which
                // runs a separate query for this id.
                Long _id = new Long(c.getLong(c.getColumnIndex(idColumn)));
                record_as_string += dr + _id + gt;

                values = loadValues(_id, context, dbh);
                RowValues rv = new RowValues(_id, values);

                // Each field is wrapped as lt, its tag number, gt, the base64 text, nlt, the same
                // number and gt. Tags 0 to 3 carry cuId, file name, title and description, the
                // same numbers saveFromStrings matches. A NULL column becomes the text "null"
                // through string concatenation before it is encoded.
                record_as_string += lt + 0 + gt + BackupFile.base64Encode("" + rv.getValues().getAsLong(context.getResources().getString(R.string.tc_cuphoto_cuId))) + nlt + 0 + gt;
                record_as_string += lt + 1 + gt + BackupFile.base64Encode("" + rv.getValues().getAsString(context.getResources().getString(R.string.tc_cuphoto_fname))) + nlt + 1 + gt;
                record_as_string += lt + 2 + gt + BackupFile.base64Encode("" + rv.getValues().getAsString(context.getResources().getString(R.string.tc_cuphoto_title))) + nlt + 2 + gt;
                record_as_string += lt + 3 + gt + BackupFile.base64Encode("" + rv.getValues().getAsString(context.getResources().getString(R.string.tc_cuphoto_descr))) + nlt + 3 + gt;

                record_as_string += ndr;
                alString.add(alStringIndex, record_as_string);
                alStringIndex++;
                // only the first record carries the header
                record_as_string = "";
            }while(c.moveToNext());
        }
        else{
            alString = null;
        }
        if(c != null) c.close();
        return alString;
    }


    /**
     * Fetches one row by _id with all columns but copies only cuId, file name, title and
     * description into the result; _id itself is not included. Returns null when no row has that
     * id.
     */
    public static ContentValues loadValues(long _id,
                                              Context context,
                                              DatabaseHelper dbh){

        ContentValues values = new ContentValues();
        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);

        String[] tblColumns = {
                "*"
        };

        String[] whereArgs = {""+_id};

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
            values.put(context.getResources().getString(R.string.tc_cuphoto_cuId), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_cuId))));

            values.put(context.getResources().getString(R.string.tc_cuphoto_fname), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_fname))));
            values.put(context.getResources().getString(R.string.tc_cuphoto_title), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_title))));
            values.put(context.getResources().getString(R.string.tc_cuphoto_descr), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_descr))));

        }
        else
        {
            values = null;
        }
        if(c != null)c.close();
        return values;
    }


    /**
     * Lists the rows of one owner. The query fetches only ids, then loadValues is called per id,
     * so n matches cost n+1 queries. Returns null rather than an empty list when nothing matches;
     * each RowValues pairs the id with its loaded fields.
     */
    public static ArrayList<RowValues> loadByCuId(long cuId,
                                                  Activity context,
                                                  DatabaseHelper dbh){

        ArrayList<RowValues> alCntVal = new ArrayList<RowValues>();

        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);

        String[] tblColumns = {
            idColumn,
                context.getResources().getString(R.string.tc_cuphoto_cuId)
        };

        String whereClause = context.getResources().getString(R.string.tc_cuphoto_cuId)+" = ?";
        String[] whereArgs = {""+cuId};

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.query(
                tblName,
                tblColumns,
                whereClause,
                whereArgs,
                null,
                null,
                null,
                null);

        int alCntValIndex = 0;
        if (c != null  &&  c.moveToFirst()){

            do{
                ContentValues values;
                Long _id = new Long(c.getLong(c.getColumnIndex(idColumn)));
                values = loadValues(_id, context, dbh);
                RowValues rv = new RowValues(_id, values);
                alCntVal.add(alCntValIndex, rv);
                alCntValIndex++;

            }while(c.moveToNext());
        }
        else{
            alCntVal = null;
        }
        if(c != null) c.close();
        return alCntVal;
    }


    public static long insert(ContentValues values,
                              Activity context,
                              DatabaseHelper dbh){

        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);
        SQLiteDatabase db = dbh.getWritableDatabase();

        // insertOrThrow returns the new row id and throws an SQLException instead of returning -1
        // when the insert fails.
        return db.insertOrThrow(tblName, null, values);
    }


    /**
     * Rebuilds one row from the tagged attribute strings of a record and inserts it with
     * newCuPhotoId as its _id. An attribute is matched by its lt, number, gt prefix, and its value
     * is everything after the first '>' character, base64-decoded. Strings with no known tag are
     * ignored.
     */
    public static void saveFromStrings(Activity context,
                                       DatabaseHelper dbh,
                                       long newCuPhotoId,
                                       String[] theAttrs,
                                       boolean replaceTemporaryId){


        ContentValues values = new ContentValues();

        long currentDbId = newCuPhotoId;

        String lt = context.getResources().getString(R.string.lt),
                gt = context.getResources().getString(R.string.gt);

        try{
            values.put(CuPhotoStore.idColumn, currentDbId);
            for(int i = 0; i < theAttrs.length; i++){
                if( theAttrs[i].startsWith(lt+0+gt) ) {
                    // The decoded owner id must parse as a long. If it does not, or decoding
                    // throws, the catch clears values and nothing is inserted, so a bad record is
                    // skipped without an error reaching the caller.
                    long cuId = new Long(BackupFile.base64Decode(theAttrs[i].substring(theAttrs[i].indexOf(">") + 1, theAttrs[i].length())));
                    values.put(context.getResources().getString(R.string.tc_cuphoto_cuId), cuId);

                }else if( theAttrs[i].startsWith(lt+1+gt) ) {
                    values.put(context.getResources().getString(R.string.tc_cuphoto_fname), BackupFile.base64Decode(theAttrs[i].substring(theAttrs[i].indexOf(">") + 1, theAttrs[i].length())));

                } else if( theAttrs[i].startsWith(lt+2+gt) ) {
                    values.put(context.getResources().getString(R.string.tc_cuphoto_title), BackupFile.base64Decode(theAttrs[i].substring(theAttrs[i].indexOf(">") + 1, theAttrs[i].length())));

                }else if( theAttrs[i].startsWith(lt+3+gt) ){
                    values.put(context.getResources().getString(R.string.tc_cuphoto_descr), BackupFile.base64Decode(theAttrs[i].substring(theAttrs[i].indexOf(">") + 1, theAttrs[i].length())));
                }
            }
        }
        catch(Exception e)
        {
            values = null;
        }
        if(values != null){
            insert(values, context, dbh);
        }
    }


    /**
     * Deletes the rows whose rdb id column holds -1, the mark resetPhotoIds writes; no photo files
     * are touched.
     */
    public static void deleteTemporary(Activity context,
                                       DatabaseHelper dbh){

        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);

        String rdbId = context.getResources().getString(R.string.tc_rdb_id);
        String whereClause = context.getResources().getString(R.string.tc_rdb_id)+" = ?";
        String[] whereArgs = {"-1"};

        SQLiteDatabase db = dbh.getWritableDatabase();
        int updateStatus = db.delete(
                tblName, whereClause,
                whereArgs);
    }


    /**
     * The first argument is compared with _id, so it selects one photo row by its key, and only
     * the columns present in cuPhotoValues change. Returns true whatever the update count.
     */
    public static boolean update2(long cuId,
                                  ContentValues cuPhotoValues,
                                  Activity context,
                                  DatabaseHelper dbh){

        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);
        String[] whereArgs = {""+cuId};

        SQLiteDatabase db = dbh.getWritableDatabase();
        int updateStatus = db.update(
                tblName, cuPhotoValues,
                "_id = ?",
                whereArgs);

        return true;
    }


    /**
     * Gives every row whose cuId is -1 the owner new_cuId, so photos saved with -1 as owner are
     * attached once the real id is known.
     */
    public static void assignCuId(long new_cuId,
                                  Activity context,
                                  DatabaseHelper dbh){

        String tblName = context.getResources().getString(R.string.db_tbl_cuphoto);
        String whereClause = context.getResources().getString(R.string.tc_cuphoto_cuId)+" = ?";
        String[] whereArgs = {"-1"};

        {
            ContentValues values = new ContentValues();

            values.clear();
            values.put(context.getResources().getString(R.string.tc_cuphoto_cuId), new_cuId);
            SQLiteDatabase db = dbh.getWritableDatabase();
            int updateStatus = db.update(
                    tblName,
                    values,
                    whereClause,
                    whereArgs);
        }
    }
}
