/*
 * Loads every user from a table named by a string resource into a string array, sorted by surname
 * joined with name. Each entry has the form "id|surname|name|tel|group " with a trailing space.
 * Returns null when the table has no rows.
 */
package app.reservations.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ds.free.R;

public class UserQuery {
    public static String[] loadUserList(Context context, DatabaseHelper dbHelper) {
        String[] userList = null;
        String tableName = context.getResources().getString(R.string.db_tbl_user);
        String cName = context.getResources().getString(R.string.tc_user_name);
        String cGroup = context.getResources().getString(R.string.tc_user_group_id);
        String cTel = context.getResources().getString(R.string.tc_user_tel_no);
        String cSName = context.getResources().getString(R.string.tc_user_surname);
        String name = context.getResources().getString(R.string.tc_user_name);
        String surname = context.getResources().getString(R.string.tc_user_surname);
        String cName_s = "name_s";
        // The sort key joins surname and name with no separator; for example, "Doe" and "Ann" give
        // "DoeAnn". In SQLite, || with a NULL operand yields NULL, and NULL keys sort first.
        String selectStr = "select " +
                " _id," +
                cGroup + "," +
                cName + "," +
                cSName + "," +
                cTel + "," +
                "(" + surname + "||" + name + ")" + " as " + cName_s +
                " from " + tableName +
                " order by " + cName_s;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectStr, null);
        if (cursor != null && cursor.moveToFirst()) {
            Long result = new Long(0);
            // The array is sized from the row count and filled by cursor position, so its order
            // matches the query's order.
            userList = new String[cursor.getCount()];
            do {
                // For example, id 7 gives "7|Doe|Ann|555|2 ". A NULL column comes back from
                // getString as null and is concatenated as the text "null".
                String userListItem =
                        cursor.getLong(cursor.getColumnIndex("_id")) + "|" +
                                cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_surname))) + "|" +
                                cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_name))) + "|" +
                                cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_tel_no))) + "|" +
                                cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_group_id))) + " ";
                userList[cursor.getPosition()] = userListItem;
            } while (cursor.moveToNext());
        }
        // The cursor is closed even when no row was found.
        if (cursor != null) {
            cursor.close();
        }
        return userList;
    }
}
