/*
 * Reads servant rows from the table whose name comes from a string resource. Each method opens its
 * own DatabaseHelper and closes both the cursor and the helper before returning. The queries give
 * the default servant's id, one servant's columns as ContentValues keyed by column name, and a map
 * from id to "surname name" whose label is the default servant's name.
 */
package app.reservations.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ds.free.R;

public class ServantDao {
    /**
     * Returns -1 when no row has servant_is_default equal to 1. With several such rows, the first
     * one the query returns wins, since no sort order is given.
     */
    public static long getDefaultServantId(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        String tblServantName = context.getResources().getString(R.string.db_tbl_servant);
        context.getResources().getString(R.string.tc_servant_is_default);
        String ct_servant_id = "_id";
        String[] ROW_PROJECTION = new String[]{
                ct_servant_id,
                context.getResources().getString(R.string.tc_servant_is_default),
                context.getResources().getString(R.string.tc_servant_const_id),
        };
        // This column name is written literally in the selection, while the projection takes it
        // from a resource string, so the two must name the same column.
        String selection = "servant_is_default = ?";    //-- where holders
        String[] selectionArgs = {"1"};    //-- value to sub for holders
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor csr = db.query(tblServantName, ROW_PROJECTION, selection, selectionArgs, null, null, null, null);
        long id = -1;
        if (csr.moveToFirst()) {
            // The id is read with getInt and then widened to long, so the value must fit in an
            // int.
            id = csr.getInt(csr.getColumnIndex(ct_servant_id));
        }
        csr.close();
        dbHelper.close();
        return id;
    }


    /**
     * Returns an empty ContentValues when no row has this id. The is-default flag is put as a
     * string here, even though the other methods read it as a number.
     */
    public static ContentValues getServantValues(Context ctx, long id) {
        ContentValues ret = new ContentValues();
        String tblServantName = ctx.getResources().getString(R.string.db_tbl_servant);
        String ct_servant_id = "_id";
        String[] ROW_PROJECTION = new String[]{
                ct_servant_id,
                ctx.getResources().getString(R.string.tc_servant_const_id),
                ctx.getResources().getString(R.string.tc_servant_surname),
                ctx.getResources().getString(R.string.tc_servant_name),
                ctx.getResources().getString(R.string.tc_servant_is_default),
        };
        // The id is passed as a bound argument converted to its decimal string, not spliced into
        // the SQL text.
        String selection = ct_servant_id + " = " + "?";    //-- where holders
        String idStr = id + "";
        String[] selectionArgs = {idStr};    //-- value to sub for holders

        DatabaseHelper dbHelper = new DatabaseHelper(ctx);
        SQLiteDatabase aDbase = dbHelper.getReadableDatabase();

        Cursor csr = aDbase.query(tblServantName, ROW_PROJECTION, selection, selectionArgs, null, null, null, null);
        if (csr.moveToFirst()) {
            ret.put(ct_servant_id, csr.getInt(csr.getColumnIndex(ct_servant_id)));
            ret.put(ctx.getResources().getString(R.string.tc_servant_const_id), csr.getString(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_servant_const_id))));
            ret.put(ctx.getResources().getString(R.string.tc_servant_surname), csr.getString(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_servant_surname))));
            ret.put(ctx.getResources().getString(R.string.tc_servant_name), csr.getString(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_servant_name))));
            ret.put(ctx.getResources().getString(R.string.tc_servant_is_default), csr.getString(csr.getColumnIndex(ctx.getResources().getString(R.string.tc_servant_is_default))));
        }
        csr.close();
        dbHelper.close();

        return ret;
    }

    /**
     * Covers every row in whatever order the database returns, since sortOrder is null; a later
     * row with an equal id replaces the earlier entry in the map.
     */
    public static TaggedMap<Long, String> getServantNames(Context context) {
        TaggedMap<Long, String> names = new TaggedMap<>();
        String tblServantName = context.getResources().getString(R.string.db_tbl_servant);
        String ct_servant_id = "_id";
        String[] ROW_PROJECTION = new String[]{
                ct_servant_id,
                context.getResources().getString(R.string.tc_servant_name),
                context.getResources().getString(R.string.tc_servant_surname),
                context.getResources().getString(R.string.tc_servant_is_default),
                context.getResources().getString(R.string.tc_servant_available),
                context.getResources().getString(R.string.tc_servant_const_id),
        };
        String sortOrder = null;

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase aDbase = dbHelper.getReadableDatabase();
        Cursor csr = aDbase.query(tblServantName, ROW_PROJECTION, null, null, null, null, sortOrder, null);
        if (csr.moveToFirst()) {
            Long id = 0L;
            do {
                // String concatenation turns a null surname or name into the text "null" rather
                // than failing.
                String nm = csr.getString(csr.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))) + " " +
                        csr.getString(csr.getColumnIndex(context.getResources().getString(R.string.tc_servant_name)));
                id = csr.getLong(csr.getColumnIndex("_id"));
                names.put(id, nm);
                int isDfault = csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default)));
                // Each row flagged as default overwrites the label, so with several defaults the
                // last one read wins; with none, setLabel is never called.
                if (isDfault > 0)
                    names.setLabel(nm);
            } while (csr.moveToNext());
        }
        csr.close();
        dbHelper.close();
        return names;
    }
}
