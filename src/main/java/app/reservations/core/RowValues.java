/*
 * Pairs a row id with a ContentValues of column values. Both are set once in the constructor, and
 * within this class they are only read afterwards.
 */
package app.reservations.core;

import android.content.ContentValues;

public class RowValues {
    private long rowId;
    private ContentValues values;

    public RowValues(long _rowId, ContentValues contentValues ){
        rowId = _rowId;
        values = contentValues;
    }

    public long getRowId() {
        return rowId;
    }

    public ContentValues getValues() {
        return values;
    }
}
