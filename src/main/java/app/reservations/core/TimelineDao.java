/*
 * Reads and writes rows of the timeline table and converts them to and from backup text, taking
 * the table name and most column names from string resources. exportEntries walks all row ids,
 * loads each row through readValues, and writes its four fields base64-encoded and tagged by index
 * 0 to 3. importEntry reads lines tagged with the same indexes back into one row and inserts it,
 * under the id it is given, through insertEntry. queryEntries filters one parent's rows by time
 * range and text.
 */
package app.reservations.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

@SuppressLint("Range")
public class TimelineDao {

    /**
     * delete returns a row count, so the result is true whenever the call returns. A database
     * error surfaces as an exception, not as false.
     */
    public static boolean clearAll(Activity activity, DatabaseHelper ah){
        String __table = activity.getResources().getString(R.string.tbl_timeline);
        return ah.getWritableDatabase()
                .delete(  __table,
                        null,
                        null)>= 0
                ;
    }

    /**
     * Returns true whether or not a row with that id existed.
     */
    public static boolean deleteById(long id, Activity activity, DatabaseHelper ah){
        String __table = activity.getResources().getString(R.string.tbl_timeline);
        String[] params = new String[]{ ""+id };
        ah.getWritableDatabase().delete( __table, "_id = ?", params);
        return true;
    }

    /**
     * Returns one string per row, or null rather than an empty list when the table has no rows.
     * Only ids are read here; each row's fields come from a separate readValues query.
     */
    public static ArrayList<String> exportEntries(Context cntx, DatabaseHelper ah){
        ArrayList<String> entries=new ArrayList<>();
        final String tbl =cntx
                .getResources()
                .getString(R.string.tbl_timeline);
        String _seg_name = cntx
                .getResources()
                .getString(R.string.a42f);
        String[] tbl_cols = {
                /* 0 */cntx
                        .getResources()
                        .getString(R.string.tc_id),
        };
        Cursor crs = ah
                .getWritableDatabase()
                .query(
                tbl,
                tbl_cols,
                null,
                null,
                null,
                null,
                null,
                null
        );

        String _seg_lt = cntx
                .getResources()
                .getString(R.string.lt);
        String _seg_nlt = cntx
                .getResources()
                .getString(R.string.nlt);
        String _seg_gt = cntx
                .getResources().
                getString(R.string.gt);
        String _seg_dr = cntx
                .getResources()
                .getString(R.string.dr);
        String _seg_ndr = cntx
                .getResources()
                .getString(R.string.ndr);
        String _ltt = cntx.getResources().getString(R.string.ltt);
        String _nltt = cntx.getResources().getString(R.string.nltt);

        // This header is placed only in front of the first row's string, because _seg is reset to
        // empty after each row.
        String _seg_name_ltt = _ltt + _seg_name + _nltt;

        if(crs!=null && crs.moveToFirst()){
            int k=0;
            String _seg =_seg_name_ltt;
            Long id;
            do {
                id = new Long( crs.getLong(crs.getColumnIndex(
                        cntx.getResources().getString(R.string.tc_id))));
                // Each row string is _seg_dr, the id and _seg_gt, followed by the four fields and
                // then _seg_ndr.
                _seg+=_seg_dr + id + _seg_gt;

                /*_parent_id*/
                RowValues rv=new RowValues(id,
                        readValues(id,cntx,ah) );
                // Each field is wrapped as _seg_lt plus index plus _seg_gt, then the value, then
                // _seg_nlt plus index plus _seg_gt. The value is base64 of its decimal or text
                // form. importEntry matches the same indexes: 0 parent id, 1 timestamp, 2 title, 3
                // note.
                String _seg_v="";
                {
                    int i = 0;
                    _seg_v += _seg_lt + i + _seg_gt;
                    // Concatenating with "" turns a missing value into the text null before
                    // encoding.
                    _seg_v += BackupFile.base64Encode(
                            "" + rv.getValues().getAsLong(
                                    cntx.getResources().getString(
                                            R.string.tc_tmln_parent_id)));
                    _seg_v += _seg_nlt + i + _seg_gt;
                }
                /*_dateTimeLong*/
                {
                    int i = 1;
                    _seg_v += _seg_lt + i + _seg_gt;
                    _seg_v += BackupFile.base64Encode(
                            "" + rv.getValues().getAsLong(
                                    cntx.getResources().getString(
                                            R.string.tc_tmln_ts)));
                    _seg_v += _seg_nlt + i + _seg_gt;
                }
                /*_title*/
                {
                    int i = 2;
                    _seg_v += _seg_lt + i + _seg_gt;
                    _seg_v += BackupFile.base64Encode(
                            ""+ rv.getValues().getAsString(
                                    cntx.getResources().getString(
                                            R.string.tc_tmln_title)));
                    _seg_v += _seg_nlt + i + _seg_gt;
                }
                /*_note*/
                {
                    int i = 3;
                    _seg_v += _seg_lt + i + _seg_gt;
                    _seg_v += BackupFile.base64Encode(
                            "" + rv.getValues().getAsString(
                                    cntx.getResources().getString(
                                            R.string.tc_tmln_note)));
                    _seg_v += _seg_nlt + i + _seg_gt;
                }
                _seg += _seg_v + _seg_ndr;
                // k equals the list size at each step, so this appends in cursor order.
                entries.add(k, _seg);
                k++;
                /*reset for next line but first line*/
                _seg = "";
            } while (crs.moveToNext());
        }else{
            entries=null;
        }
        if (crs != null) {
            crs.close();
        }
        return entries;
    }

    /*to make backup*/
    public static ContentValues readValues(
            long id,
            Context cntx,
            DatabaseHelper ah
    ) {
    // Loads the parent id, timestamp, title and note of the row with the given id, without the id
    // itself. Returns null when no such row exists.
    ContentValues cv=new ContentValues();
        final String tbl =cntx
                .getResources()
                .getString(R.string.tbl_timeline);
        String[] tbl_cols = {
                /* 0 */"*",
        };
        String where =
                cntx
                        .getResources()
                        .getString(R.string.tc_id) + " = ?";
        String[] param =new String[]{""+id};
        Cursor crs = ah.getWritableDatabase()
                .query(
                tbl,
                tbl_cols,
                where,
                param,
                null,
                null,
                null,
                null
        );
        if(crs!=null && crs.moveToFirst()){

            cv.put(
                    cntx
                            .getResources()
                            .getString(R.string.tc_tmln_parent_id),
                    new Long(crs.getLong(crs.getColumnIndex(
                            cntx
                                    .getResources()
                                    .getString(R.string.tc_tmln_parent_id)))));
            cv.put(
                    cntx
                            .getResources()
                            .getString(R.string.tc_tmln_ts),
                    new Long(crs.getLong(crs.getColumnIndex(
                            cntx
                                    .getResources()
                                    .getString(R.string.tc_tmln_ts)))));
            cv.put(
                    cntx
                            .getResources()
                            .getString(R.string.tc_tmln_title),
                    crs.getString(crs.getColumnIndex(
                            cntx
                                    .getResources()
                                    .getString(R.string.tc_tmln_title))));
            cv.put(
                    cntx
                            .getResources()
                            .getString(R.string.tc_tmln_note),
                    crs.getString(crs.getColumnIndex(
                            cntx
                                    .getResources()
                            .getString(R.string.tc_tmln_note))));
        }else{
            cv=null;
        }
        if (crs != null) {
            crs.close();
        }
        return cv;
    }

    /**
     * Returns one parent's rows ordered by timestamp ascending. Each RowValues holds the id with
     * timestamp, title and note, but no parent id. An empty result is an empty list, never null.
     */
    public static ArrayList<RowValues> queryEntries(
            Activity activity,
            DatabaseHelper ah,
            long parent_id,
            long min_sec_ts,
            long max_sec_ts,
            String query
    ){
        ArrayList<RowValues> res=new ArrayList<>();
        final String tbl =activity.getResources().getString(R.string.tbl_timeline);
        String[] tbl_cols = {
                /* 0 */"*",
        };
        String where;
        String[] param;
        // The time filter applies only when both bounds are positive; the lower bound is
        // inclusive and the upper exclusive: min 100 and max 200 match timestamps 100 to 199. If
        // either bound is 0 or less, every row of the parent is returned.
        if( min_sec_ts > 0 && max_sec_ts > 0 ) {
            where =
                    activity.getString(R.string.tc_tmln_parent_id) + " = ?"
                            + " AND "
                            + activity.getString(R.string.tc_tmln_ts) + " >= ?"
                            + " AND "
                            + activity.getString(R.string.tc_tmln_ts) + " < ?";
            param = new String[]{
                    "" + parent_id,
                    "" + min_sec_ts,
                    "" + max_sec_ts
            };
        }else{
            where =
                    activity.getString(R.string.tc_tmln_parent_id) + " = ?";
            param =new String[]{""+parent_id};
        }

        // Title and note are matched with LIKE and a backslash escape character. The query text is
        // not altered, so % and _ in it act as wildcards unless preceded by a backslash. A null or
        // empty query adds no text filter.
        if(    query != null
            && !query.isEmpty()
        ) {
            where += " AND ( " + activity.getString(R.string.tc_tmln_title)
                    + " LIKE ? ESCAPE '\\'"
                    + "  OR " + activity.getString(R.string.tc_tmln_note)
                    + " LIKE ? ESCAPE '\\' )";
            // search text is bound as a parameter for both LIKE clauses
            String pattern = "%" + query + "%";
            // The two patterns go after the existing parameters, in the order of the placeholders:
            // with the time filter 3 parameters become 5, without it 1 becomes 3.
            String[] withQuery = new String[param.length + 2];
            System.arraycopy(param, 0, withQuery, 0, param.length);
            withQuery[param.length] = pattern;
            withQuery[param.length + 1] = pattern;
            param = withQuery;
        }

        String orderBy = activity.getResources().getString(
                R.string.tc_tmln_ts) + " ASC";
        Cursor crs = ah.getWritableDatabase()
                .query(tbl,
                        tbl_cols,
                        where,
                        param,
                        null,
                        null,
                        orderBy
                ,null
        );
        if(crs!=null && crs.moveToFirst()){
            RowValues rv ;
            int i=0;
            do {
                Long id = new Long( crs.getLong(crs.getColumnIndex(
                        activity.getResources().getString(R.string.tc_id))));

                ContentValues cv=new ContentValues();
                cv.put(activity.getResources().getString(R.string.tc_tmln_ts),
                        new Long(crs.getLong(crs.getColumnIndex(
                                activity.getResources().getString(R.string.tc_tmln_ts)))));
                cv.put(activity.getResources().getString(R.string.tc_tmln_title),
                        crs.getString(crs.getColumnIndex(
                                activity.getResources().getString(R.string.tc_tmln_title))));
                cv.put(activity.getResources().getString(R.string.tc_tmln_note),
                        crs.getString(crs.getColumnIndex(
                                activity.getResources().getString(R.string.tc_tmln_note))));
                rv=new RowValues(id,cv);
                res.add(i, rv);

                i++;
            } while (crs.moveToNext());
        }
        if (crs != null) {
            crs.close();
        }

        return res;
    }

    public static long insertEntry(ContentValues cv,
                                     Activity activity,
                                     DatabaseHelper dh
    ) {
        long res;
        final String tbl =activity.getResources().getString(R.string.tbl_timeline);

        // insertOrThrow throws on failure instead of returning -1, so a returned value is the new
        // row id. importEntry relies on the throw to skip a row.
        res = dh.getWritableDatabase().insertOrThrow(
                tbl, null, cv);

        return res;
    }

    public static void importEntry(
            Activity __context,
            DatabaseHelper ah,
            long __id,
            String[] _lines
    ) {
        // The id comes from __id, not from the lines. Each line is matched by its prefix _lt plus
        // index plus _gt, and its value is everything after the first '>' in the line. Lines
        // matching no index are ignored, and a repeated index keeps the later value.
        ContentValues cv = new ContentValues();
        String _lt = __context.getResources().getString(R.string.lt);
        String _gt = __context.getResources().getString(R.string.gt);

        try {
            String _seg;
            cv.put(__context.getResources().getString(R.string.tc_id), __id);
            for (String _l : _lines) {
                if (_l.startsWith(_lt + "0" + _gt)) {
                    _seg = _l.substring(_l.indexOf(">")+1, _l.length());
                    // The parent id and timestamp are parsed with new Long, so decoded text that
                    // is not a whole number throws.
                    cv.put(
                            __context.getResources().getString(R.string.tc_tmln_parent_id),
                            new Long(BackupFile.base64Decode(_seg)));
                } else if (_l.startsWith(_lt + "1" + _gt)) {
                    _seg = _l.substring(_l.indexOf(">")+1, _l.length());
                    cv.put(
                            __context.getResources().getString(R.string.tc_tmln_ts),
                            new Long(BackupFile.base64Decode(_seg))
                    );
                } else if (_l.startsWith(_lt + "2" + _gt)) {
                    _seg = _l.substring(_l.indexOf(">")+1, _l.length());
                    cv.put(
                            __context.getResources().getString(R.string.tc_tmln_title),
                            BackupFile.base64Decode(_seg)
                    );
                } else if (_l.startsWith(_lt + "3" + _gt)) {
                    _seg = _l.substring(_l.indexOf(">")+1, _l.length());
                    cv.put(
                            __context.getResources().getString(R.string.tc_tmln_note),
                            BackupFile.base64Decode(_seg)
                    );
                }
            }
            // Any exception from decoding, parsing or the insert is caught and dropped, so that
            // row is silently not imported. Fields with no matching line are simply left out of
            // the insert.
            TimelineDao.insertEntry(cv, __context, ah);

        }catch (Exception x){
        }
    }

    /**
     * Changes only the columns present in vals, and returns true even when no row has that id.
     */
    public static boolean updateEntry(
            long id,
            ContentValues vals,
            Activity activity,
            DatabaseHelper ah
    ){
        final String tbl = activity
                .getResources()
                .getString(R.string.tbl_timeline);

        String[] params= new String[]{
                ""+id,
        };
        ah.getWritableDatabase()
                .update(tbl, vals, "_id = ?", params);
        return true;
    }
}
