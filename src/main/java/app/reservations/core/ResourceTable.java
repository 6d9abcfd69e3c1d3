/*
 * Reads and writes resource rows through the shared DatabaseHelper and converts them to and from
 * backup lines. The name map, the separator list and the backup writer all build on loadResources,
 * so they see rows in the same list order. A backup line carries the row id plus each non-null
 * backupCols column as a Base64 field numbered by its array index. importRecord maps those numbers
 * back through the same array, so reordering backupCols would misread older backups. Deleting a
 * resource first removes its prices and reservations.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static access to the resource table (rooms, cars, boats... and the group separators between
 * them). Table and column names come from string resources.
 */
public class ResourceTable {

    // Columns written to a backup, in field-tag order.
    private static final int[] backupCols = {
            R.string.tc_res_shortName, R.string.tc_res_note, R.string.tc_res_is_default,
            R.string.tc_res_available, R.string.tc_res_const_id, R.string.tc_res_list_position,
            R.string.tc_res_child_discount, R.string.tc_res_color, R.string.tc_res_textcolor,
            R.string.tc_res_isGroupSeparator };

    /**
     * Rows sort by list position, then by short name ignoring case, so rows that share a position
     * come out alphabetically.
     */
    private static String orderBy(Context c) {
        return c.getString(R.string.tc_res_list_position) + "," + c.getString(R.string.tc_res_shortName) + " COLLATE NOCASE";
    }

    // Copies every column except _id, keeping integers, reals, texts and nulls as they are stored.
    private static ContentValues rowValues(Cursor c) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < c.getColumnCount(); i++) {
            String name = c.getColumnName(i);
            // The id is left out so the values can be written back by insert or update without
            // touching the key. loadResources supplies the id separately.
            if (name.equals("_id")) continue;
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_NULL: cv.putNull(name); break;
                case Cursor.FIELD_TYPE_INTEGER: cv.put(name, c.getInt(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: cv.put(name, c.getDouble(i)); break;
                default: cv.put(name, c.getString(i)); break;
            }
        }
        return cv;
    }

    /**
     * Returns the whole resource row without its id, or empty values when the id is absent.
     */
    public static ContentValues loadResourceValues(long resourceId, Context context, DatabaseHelper dbHelper) {
        ContentValues values = new ContentValues();
        String[] whereArgs = {"" + resourceId};
        // A null projection selects every column of the row matching the id.
        Cursor c = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_resource), null,
                "_id = ?", whereArgs, null, null, null, null);
        // When no row has the id the cursor is empty, and the empty ContentValues created above is
        // returned.
        if (c != null && c.moveToFirst()) values = rowValues(c);
        if (c != null) c.close();
        return values;
    }

    /**
     * Every resource row, separators included, by list position and then short name.
     */
    public static ArrayList<RowValues> loadResources(Context context, DatabaseHelper dbHelper) {
        ArrayList<RowValues> list = new ArrayList<RowValues>();
        Cursor c = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_resource), null,
                null, null, null, null, orderBy(context), null);
        if (c != null && c.moveToFirst()) {
            do {
                // Each row is paired with its _id, since rowValues has dropped it from the values.
                list.add(new RowValues(c.getLong(c.getColumnIndex("_id")), rowValues(c)));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return list;
    }

    public static HashMap<Long, String> getShortNameMap(Context context, DatabaseHelper dbHelper) {
        HashMap<Long, String> map = new HashMap<Long, String>();
        // Separators are included, because loadResources does not filter them; a separator's id
        // maps to its shown name.
        for (RowValues rv : loadResources(context, dbHelper)) {
            map.put(rv.getRowId(), rv.getValues().getAsString(context.getString(R.string.tc_res_shortName)));
        }
        return map;
    }

    /**
     * The group separators (id and shown name) in list order.
     */
    public static ArrayList<Pair<Long, String>> getGroupSeparators(Context context, DatabaseHelper dbHelper) {
        ArrayList<Pair<Long, String>> list = new ArrayList<Pair<Long, String>>();
        for (RowValues rv : loadResources(context, dbHelper)) {
            Integer sep = rv.getValues().getAsInteger(context.getString(R.string.tc_res_isGroupSeparator));
            // A missing flag, or any value other than 1, counts as an ordinary resource.
            if (sep != null && sep == 1) {
                list.add(new Pair<Long, String>(rv.getRowId(), rv.getValues().getAsString(context.getString(R.string.tc_res_shortName))));
            }
        }
        return list;
    }

    public static long insertResource(ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        return dbHelper.getWritableDatabase().insertOrThrow(activity.getString(R.string.db_tbl_resource), null, values);
    }

    public static void updateResource(long resourceId, ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        String[] whereArgs = {"" + resourceId};
        dbHelper.getWritableDatabase().update(activity.getString(R.string.db_tbl_resource), values, "_id = ?", whereArgs);
    }

    /**
     * Deletes the resource together with its prices and its reservations.
     */
    public static void deleteResource(long resourceId, Activity activity, DatabaseHelper dbHelper) {
        ResourcePriceDao.deleteByResourceId(resourceId, activity, dbHelper);
        // Prices and reservations tied to this id are deleted before the resource row itself.
        ReservationRepository.deleteByServiceId(resourceId, activity, dbHelper);
        String[] whereArgs = {"" + resourceId};
        dbHelper.getWritableDatabase().delete(activity.getString(R.string.db_tbl_resource), "_id = ?", whereArgs);
    }

    public static boolean prepareForRestore(Activity activity, DatabaseHelper dbHelper) {
        // Empties the whole table and returns true only if at least one row was removed, so an
        // already empty table gives false.
        return dbHelper.getWritableDatabase().delete(activity.getString(R.string.db_tbl_resource), null, null) > 0;
    }

    /**
     * One backup line per resource (section a1f), or null when the table is empty. Null columns
     * are left out, so they get the column default on restore.
     */
    public static ArrayList<String> buildResourceStrings(Context context, DatabaseHelper dbHelper) {
        ArrayList<String> lines = new ArrayList<String>();
        String lt = context.getString(R.string.lt);
        String nlt = context.getString(R.string.nlt);
        String gt = context.getString(R.string.gt);
        String header = context.getString(R.string.ltt) + context.getString(R.string.a1f) + context.getString(R.string.nltt);
        for (RowValues rv : loadResources(context, dbHelper)) {
            // Each line is the row marker with the id, then one field per non-null column, then
            // the closing row marker.
            String line = header + context.getString(R.string.dr) + rv.getRowId() + gt;
            for (int k = 0; k < backupCols.length; k++) {
                String v = rv.getValues().getAsString(context.getString(backupCols[k]));
                if (v != null)
                    line += lt + k + gt + BackupFile.base64Encode(v) + nlt + k + gt;
            }
            lines.add(line + context.getString(R.string.ndr));
            // Only the first line carries the section header; the header is empty for every later
            // row.
            header = "";
        }
        // An empty table gives null, not an empty list.
        return lines.isEmpty() ? null : lines;
    }

    /**
     * Inserts one resource from backup fields ("&lt;fK&gt;" + Base64 value) under its old id.
     */
    public static void importRecord(Activity activity, DatabaseHelper dbHelper, long resourceId, String[] fields, boolean deleteAllBeforeInsert) {
        ContentValues values = new ContentValues();
        // The backed-up id is inserted as is rather than a new one being assigned. insertOrThrow
        // therefore throws if that id is already in the table.
        values.put("_id", resourceId);
        String lt = activity.getString(R.string.lt);
        String gt = activity.getString(R.string.gt);
        for (String f : fields) {
            for (int k = 0; k < backupCols.length; k++) {
                // Each field is tested against every tag number; a field that matches none is
                // skipped.
                if (f.startsWith(lt + k + gt)) {
                    // The value is everything after the first ">" in the field, which closes the
                    // tag.
                    String v = BackupFile.base64Decode(f.substring(f.indexOf(">") + 1));
                    // Indexes 0 and 1 (short name and note) are stored as text. Every other column
                    // is parsed as an integer, so a non-numeric value throws
                    // NumberFormatException.
                    if (k < 2) values.put(activity.getString(backupCols[k]), v);
                    else values.put(activity.getString(backupCols[k]), Integer.valueOf(v));
                }
            }
        }
        insertResource(values, activity, dbHelper);
    }
}
