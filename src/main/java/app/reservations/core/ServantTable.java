/*
 * Reads and writes rows of the servant table through a DatabaseHelper, looking up every table and
 * column name from string resources instead of writing it inline. Loaders copy cursor rows into
 * ContentValues, often wrapped with their row id in RowValues, and the three map builders run
 * loadServantSummaries to key icons, const ids or names by row id. exportServants turns each row
 * into one marked-up string of base64 values, and importServant parses such per-column lines back
 * and inserts them. resetRdbIds and deleteUnsetRdbServants work as a pair: the first sets every
 * rdb id to -1, the second deletes the rows still holding -1.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ServantTable {
	public static int slotOrder[] = {-1, 6, 0, 11, 8, 4, 14, 13, 7, 3, 9, 1, 2, 5, 12, 10};
	
	/**
	 * Sets the rdb id column to -1 on every row, since the update has no where clause. Any row
	 * that is not given another rdb id before deleteUnsetRdbServants runs is then removed by it,
	 * so calling the two in that order drops every row left unmarked in between.
	 */
	public static void resetRdbIds(Activity activity, DatabaseHelper db) {
		String tbl = activity.getResources().getString(R.string.db_tbl_servant);
		
		ContentValues servant = new ContentValues();
		servant.put(activity.getResources().getString(R.string.tc_rdb_id), -1);
		
		SQLiteDatabase dbCon = db.getWritableDatabase();
		dbCon.update(tbl, servant, null, null);
	}
	
	/**
	 * Deletes every servant row, since no where clause is given, and reports true only when the
	 * count returned by delete is at least one; a table that was already empty gives false.
	 */
	public static boolean deleteAllServants(Activity activity, DatabaseHelper db) {
		String tbl = activity.getResources().getString(R.string.db_tbl_servant);
		
		SQLiteDatabase dbCon = db.getWritableDatabase();
		int cnt = dbCon.delete(tbl, null, null);
		if (cnt >= 1) return true;
		else return false;
	}
	
	/**
	 * Returns one string per servant in the cursor's order, or null when the query yields no
	 * cursor or no rows, so callers must test for null rather than for an empty list. Only the id
	 * column is queried here; the other values come from getServantValues, one extra query per
	 * row, and that method returns null when no row has the id.
	 */
	public static ArrayList<String> exportServants(Context context, DatabaseHelper db) {	
		ArrayList<String> data = new ArrayList<String>();
		
		String tbl = context.getResources().getString(R.string.db_tbl_servant);
		String operator = context.getResources().getString(R.string.a2f);
		String columns[] = {context.getResources().getString(R.string.tc_id)};
		
		SQLiteDatabase dbCon = db.getWritableDatabase();
		Cursor curTableIds = dbCon.query(
			tbl, columns, null, null, null, null, null, null);
		
		String ltMarker = context.getResources().getString(R.string.lt);
		String nltMarker = context.getResources().getString(R.string.nlt);
		String gtMarker = context.getResources().getString(R.string.gt);
		String drMarker = context.getResources().getString(R.string.dr);
		String ndrMarker = context.getResources().getString(R.string.ndr);
		// Header text is the ltt resource, then the a2f operator, then the nltt resource; it ends
		// up only in the string for the first row because content is emptied after each row is
		// stored.
		String lttAF = context.getResources().getString(R.string.ltt) + operator +
			context.getResources().getString(R.string.nltt);
		
		// The header only precedes the first row.
		String content = lttAF;
		
		
		if (curTableIds != null && curTableIds.moveToFirst()) {
			
			// Loop has no end test: it stops at the break once moveToNext fails, and i follows the
			// list size so each row string is appended in cursor order.
			for (int i = 0; ; i++) {
				int colIndex = curTableIds.getColumnIndex(
					context.getResources().getString(R.string.tc_id));
				Long rowId = new Long(curTableIds.getLong(colIndex));

				// Row start.
				content = content + drMarker + rowId + gtMarker;
				
				ContentValues row = null;
				row = getServantValues(rowId, context, db);
				
				// Each of the ten columns below is written as ltMarker, its index 0 to 9,
				// gtMarker, the base64 of the value, nltMarker, the same index and gtMarker again.
				// The value is first joined to an empty string, so a null column is encoded as the
				// four letters null. importServant maps index 0 to 9 back to the same ten columns,
				// so the digit-to-column pairing here and there must change together.
				RowValues dat = new RowValues(rowId, row);

				// Column 1:
				
				content = content + ltMarker + "0" + gtMarker +
					BackupFile.base64Encode("" + dat.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_phonebook_id))) + 
					nltMarker + "0" + gtMarker;
				
				// Column 2:
				
				content = content + ltMarker + "1" + gtMarker + BackupFile.base64Encode("" + dat.getValues().getAsString(context.getResources().getString(R.string.tc_servant_surname))) + 
					nltMarker + "1" + gtMarker;
				
				// Column 3:
				
				content = content + ltMarker + "2" + gtMarker +
					BackupFile.base64Encode("" + dat.getValues().getAsString(context.getResources().getString(R.string.tc_servant_name))) 
					+ nltMarker + "2" + gtMarker;
				
				// Column 4:
				
				content = content + ltMarker + "3" + gtMarker + BackupFile.base64Encode("" + dat.getValues().getAsString(context.getResources().getString(R.string.tc_servant_tel_no))) +
					nltMarker + "3" + gtMarker;
				
				// Column 5:
				
				content = content + ltMarker + "4" + gtMarker + 
					BackupFile.base64Encode("" + dat.getValues().getAsString(context.getResources().getString(R.string.tc_servant_email))) + nltMarker + "4" + gtMarker;
				
				// Column 6:
				
				content = content + ltMarker + "5" + gtMarker +
					BackupFile.base64Encode("" + dat.getValues().getAsString(context.getResources().getString(R.string.tc_servant_note))) + nltMarker + "5" + gtMarker;
				
				// Column 7:
				
				content = content + ltMarker + "6" + gtMarker + BackupFile.base64Encode("" + dat.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_is_default)))
					+ nltMarker + "6" + gtMarker;
				
				// Column 8:
				
				content = content + ltMarker + "7" + gtMarker +
					BackupFile.base64Encode("" + dat.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_available)))
					+  nltMarker + "7" + gtMarker;
				
				// Column 9:
				
				content = content + ltMarker + "8" + gtMarker +
					BackupFile.base64Encode("" + dat.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_const_id)))
					+ nltMarker + "8" + gtMarker;
				
				// Column 10:
				
				content = content + ltMarker + "9" + gtMarker +
					BackupFile.base64Encode("" + dat.getValues().getAsInteger(context.getResources().getString(R.string.tc_grp_list_position)))
					+ nltMarker + "9" + gtMarker;
				
				// Row end.
				content = content + ndrMarker;

				// add at index i, where i equals the current size, appends; content is then
				// emptied so later rows start without the header.
				data.add(i, content);
				
				content = "";
				if (curTableIds.moveToNext() == false) break;
			}
		}
		else data = null;
		
		// Closed on the filled path as well as the empty one; whether null is returned was already
		// decided above.
		if (curTableIds != null) curTableIds.close();
		return data;
	}
	
	/**
	 * Looks for rows with is_default equal to 1 and copies only the first into the result, taking
	 * id, surname, name, is_default, available and const_id but not phone, e-mail, note or list
	 * position. With no default row the returned ContentValues is empty rather than null, so
	 * callers must test for a missing key. setDefaultServant keeps at most one row marked.
	 */
	public static ContentValues getDefaultServant(Context context, DatabaseHelper db) {
		ContentValues values = new ContentValues();
		
		String tbl = context.getResources().getString(R.string.db_tbl_servant);
		String columns[] = {"*"};
		
		String where = context.getResources().getString(R.string.tc_servant_is_default) + 
			" = ?";
		
		String whereArgs[] = {"1"};

		SQLiteDatabase dbCon = db.getWritableDatabase();
		Cursor cur = dbCon.query(
			tbl, columns, where, whereArgs, null, null, null, null);
		
		if (cur != null && cur.moveToFirst()) {
			values.put(context.getResources().getString(R.string.tc_id), 
				cur.getLong(cur.getColumnIndex(context.getResources().getString(R.string.tc_id))));
			
			values.put(context.getResources().getString(R.string.tc_servant_surname), 
				cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
			
			values.put(context.getResources().getString(R.string.tc_servant_name), 
				cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
			
			values.put(context.getResources().getString(R.string.tc_servant_is_default), 
				cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default))));
			
			values.put(context.getResources().getString(R.string.tc_servant_available), 
				cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_available))));
			
			values.put(context.getResources().getString(R.string.tc_servant_const_id), 
				cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
		}
		
		if (cur != null) cur.close();
		return values;
	}
	
	/**
	 * Maps a const id to its icon selector by comparing it with the integer resources SERVANT1 to
	 * SERVANT15 in turn; the first one that is equal wins. An id that matches none of the fifteen
	 * falls back to service1_selector, the same icon as SERVANT1. For example an id equal to
	 * SERVANT3_CONST_ID fails the first two tests and returns service3_selector.
	 */
	public static int getServantIconRes(Context context, int servantId) {
		// Starting value doubles as the fallback when no branch matches.
		int icon = R.drawable.service1_selector;
		
		if (servantId == context.getResources().getInteger(R.integer.SERVANT1_CONST_ID))
			icon = R.drawable.service1_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT2_CONST_ID))
			icon = R.drawable.service2_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT3_CONST_ID))
			icon = R.drawable.service3_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT4_CONST_ID))
			icon = R.drawable.service4_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT5_CONST_ID))
			icon = R.drawable.service5_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT6_CONST_ID))
			icon = R.drawable.service6_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT7_CONST_ID))
			icon = R.drawable.service7_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT8_CONST_ID))
			icon = R.drawable.service8_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT9_CONST_ID))
			icon = R.drawable.service9_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT10_CONST_ID))
			icon = R.drawable.service10_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT11_CONST_ID))
			icon = R.drawable.service11_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT12_CONST_ID))
			icon = R.drawable.service12_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT13_CONST_ID))
			icon = R.drawable.service13_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT14_CONST_ID))
			icon = R.drawable.service14_selector;
		
		else if (servantId == context.getResources().getInteger(R.integer.SERVANT15_CONST_ID))
			icon = R.drawable.service15_selector;
		
		return icon;
	}
	
	/**
	 * Builds a map from row id to icon resource over loadServantSummaries. Because that method
	 * returns an empty list rather than null when the table is empty, the loop then runs zero
	 * times and an empty map is returned.
	 */
	public static HashMap<Long, Integer> mapServantIdToIcon(Context context, DatabaseHelper db) {
		HashMap<Long, Integer> serviceInfo = new HashMap<Long, Integer>();
		ArrayList<RowValues> service = loadServantSummaries(context, db);
		
		for (RowValues r : service) {
			// loadServantSummaries puts const_id into every row it returns, so the key is present
			// when it is read here.
			Integer icResId = new Integer(
				getServantIconRes(context, 
					r.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_const_id))
					.intValue()));
			
			serviceInfo.put(r.getRowId(), icResId);
		}
		
		return serviceInfo;
	}
	
	/**
	 * Same walk as mapServantIdToIcon, but it keeps the raw const id, keyed by row id, instead of
	 * turning it into an icon.
	 */
	public static HashMap<Long, Integer> mapServantIdToConstId(Context context, DatabaseHelper db) {
		HashMap<Long, Integer> serviceInfo = new HashMap<Long, Integer>();
		ArrayList<RowValues> service = loadServantSummaries(context, db);
		
		for (RowValues r : service) {
			Integer servantType = new Integer(
				r.getValues().getAsInteger(context.getResources().getString(
					R.string.tc_servant_const_id)).intValue());
			
			serviceInfo.put(r.getRowId(), servantType);
		}
		
		return serviceInfo;
	}
	
	/**
	 * Joins surname and name with no separator between them: surname Lee and name Sam give LeeSam.
	 * Keys are row ids from loadServantSummaries, so the map follows that method's contents.
	 */
	public static HashMap<Long, String> mapServantIdToName(Context context, DatabaseHelper db) {
		HashMap<Long, String> serviceInfo = new HashMap<Long, String>();
		ArrayList<RowValues> service = loadServantSummaries(context, db);
		
		for (RowValues r : service) {
			String name = 
				r.getValues().getAsString(
					context.getResources().getString(R.string.tc_servant_surname)) +
				r.getValues().getAsString(
					context.getResources().getString(R.string.tc_servant_name));
			
			serviceInfo.put(r.getRowId(), name);
		}
		return serviceInfo;
	}
	
	/**
	 * Reads one row by id and returns its ten data columns without the id itself. The result is
	 * null when no row has that id, unlike getDefaultServant, which returns an empty object.
	 * exportServants calls this once for every id it walks.
	 */
	public static ContentValues getServantValues(long servantId, Context context, DatabaseHelper db) {
		ContentValues values = null;
		
		String tbl = context.getResources().getString(R.string.db_tbl_servant);
		String columns[] = {"*"};
		
		String where = context.getResources().getString(R.string.tc_id) + 
			" = ?";
		String whereArgs[] = {"" + servantId};

		SQLiteDatabase dbCon = db.getWritableDatabase();
		Cursor cur = dbCon.query(
			tbl, columns, where, whereArgs, null, null, null, null);
		
		if (cur != null && cur.moveToFirst()) {
			values = new ContentValues();
			
			values.put(context.getResources().getString(R.string.tc_servant_phonebook_id), 
				cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_phonebook_id))));
			
			values.put(context.getResources().getString(R.string.tc_servant_surname), 
				cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
			
			values.put(context.getResources().getString(R.string.tc_servant_name), 
				cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
			
			values.put(context.getResources().getString(R.string.tc_servant_tel_no), 
				cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_tel_no))));
			
			values.put(context.getResources().getString(R.string.tc_servant_email), 
				cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_email))));
			
			values.put(context.getResources().getString(R.string.tc_servant_note), 
				cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_note))));
			
			values.put(context.getResources().getString(R.string.tc_servant_is_default), 
				cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default))));
			
			values.put(context.getResources().getString(R.string.tc_servant_available), 
				cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_available))));
			
			values.put(context.getResources().getString(R.string.tc_servant_const_id), 
				cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
			
			values.put(context.getResources().getString(R.string.tc_grp_list_position), 
				cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_grp_list_position))));
		}
		
		if (cur != null) cur.close();
		return values;
	}
	
	/**
	 * Loads every row with all of its data columns, each wrapped with its id in RowValues. Rows
	 * are ordered by list position, then const id, then surname, then name. It returns null when
	 * there are no rows, unlike loadServantSummaries, which returns an empty list, so callers of
	 * the two must handle the empty case differently.
	 */
	public static ArrayList<RowValues> loadServants(Activity activity, DatabaseHelper db) {
		ArrayList<RowValues> servants = new ArrayList<RowValues>();
		
		String tbl = activity.getResources().getString(R.string.db_tbl_servant);
		String columns[] = {"*"};
		
		String d = ",";
		// Order terms are joined by commas and COLLATE NOCASE binds only to the last term, name.
		// For example two rows with equal position and const id are ordered by surname, and with
		// equal surname too by a case-insensitive compare of name.
		String orderBy = 
			activity.getResources().getString(R.string.tc_grp_list_position) + 
			d + 
			activity.getResources().getString(R.string.tc_servant_const_id) +
			d +
			activity.getResources().getString(R.string.tc_servant_surname) +
			d +
			activity.getResources().getString(R.string.tc_servant_name) +
			" COLLATE NOCASE";

		SQLiteDatabase dbCon = db.getWritableDatabase();
		Cursor cur = dbCon.query(
			tbl, columns, null, null, null, null, orderBy, null);
		
		if (cur != null && cur.moveToFirst()) {
			
			// Same open loop as exportServants: append at index i and stop when moveToNext returns
			// false.
			for (int i = 0; ; i++) {
				int colIndex = cur.getColumnIndex(
					activity.getResources().getString(R.string.tc_id));
				Long rowId = new Long(cur.getLong(colIndex));
				
				ContentValues values = new ContentValues();
				
				values.put(activity.getResources().getString(R.string.tc_servant_phonebook_id), 
					cur.getInt(cur.getColumnIndex(activity.getResources().getString(R.string.tc_servant_phonebook_id))));
				
				values.put(activity.getResources().getString(R.string.tc_servant_surname), 
					cur.getString(cur.getColumnIndex(activity.getResources().getString(R.string.tc_servant_surname))));
				
				values.put(activity.getResources().getString(R.string.tc_servant_name), 
					cur.getString(cur.getColumnIndex(activity.getResources().getString(R.string.tc_servant_name))));
				
				values.put(activity.getResources().getString(R.string.tc_servant_tel_no), 
					cur.getString(cur.getColumnIndex(activity.getResources().getString(R.string.tc_servant_tel_no))));
				
				values.put(activity.getResources().getString(R.string.tc_servant_email), 
					cur.getString(cur.getColumnIndex(activity.getResources().getString(R.string.tc_servant_email))));
				
				values.put(activity.getResources().getString(R.string.tc_servant_note), 
					cur.getString(cur.getColumnIndex(activity.getResources().getString(R.string.tc_servant_note))));
				
				values.put(activity.getResources().getString(R.string.tc_servant_is_default), 
					cur.getInt(cur.getColumnIndex(activity.getResources().getString(R.string.tc_servant_is_default))));
				
				values.put(activity.getResources().getString(R.string.tc_servant_available), 
					cur.getInt(cur.getColumnIndex(activity.getResources().getString(R.string.tc_servant_available))));
				
				values.put(activity.getResources().getString(R.string.tc_servant_const_id), 
					cur.getInt(cur.getColumnIndex(activity.getResources().getString(R.string.tc_servant_const_id))));
				
				values.put(activity.getResources().getString(R.string.tc_grp_list_position), 
					cur.getInt(cur.getColumnIndex(activity.getResources().getString(R.string.tc_grp_list_position))));
				
				RowValues dat = new RowValues(rowId, values);
				
				servants.add(i, dat);
				if (cur.moveToNext() == false) break;
			}
		}
		else servants = null;
		
		if (cur != null) cur.close();
		return servants;
	}
	
	/**
	 * Lighter variant of loadServants with the same ordering, reading only id, surname, name,
	 * const id, available and list position. On no rows it returns an empty list, not null, which
	 * lets the three map builders loop over the result without a null check.
	 */
	public static ArrayList<RowValues> loadServantSummaries(Context context, DatabaseHelper db) {
		ArrayList<RowValues> servants = new ArrayList<RowValues>();
		
		String tbl = context.getResources().getString(R.string.db_tbl_servant);
		String columns[] = {
			context.getResources().getString(R.string.tc_id),
			context.getResources().getString(R.string.tc_servant_surname), 
			context.getResources().getString(R.string.tc_servant_name),
			context.getResources().getString(R.string.tc_servant_const_id),
			context.getResources().getString(R.string.tc_servant_available),
			context.getResources().getString(R.string.tc_grp_list_position)};
		
		String d = ",";
		String orderBy = 
			context.getResources().getString(R.string.tc_grp_list_position) + 
			d + 
			context.getResources().getString(R.string.tc_servant_const_id) +
			d +
			context.getResources().getString(R.string.tc_servant_surname) +
			d +
			context.getResources().getString(R.string.tc_servant_name) +
			" COLLATE NOCASE";

		SQLiteDatabase dbCon = db.getWritableDatabase();
		Cursor cur = dbCon.query(
			tbl, columns, null, null, null, null, orderBy, null);
		
		if (cur != null && cur.moveToFirst()) {
			
			for (int i = 0; ; i++) {
				int colIndex = cur.getColumnIndex(
					context.getResources().getString(R.string.tc_id));
				Long rowId = new Long(cur.getLong(colIndex));
				
				ContentValues values = new ContentValues();

				values.put(context.getResources().getString(R.string.tc_servant_surname), 
					cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
				
				values.put(context.getResources().getString(R.string.tc_servant_name), 
					cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
				
				values.put(context.getResources().getString(R.string.tc_servant_const_id), 
					cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
				
				values.put(context.getResources().getString(R.string.tc_servant_available), 
					cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_servant_available))));
				
				values.put(context.getResources().getString(R.string.tc_grp_list_position), 
					cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_grp_list_position))));
				
				RowValues dat = new RowValues(rowId, values);
				
				servants.add(i, dat);
				if (cur.moveToNext() == false) break;
			}
		}
		
		if (cur != null) cur.close();
		return servants;
	}
	
	/**
	 * Inserts the given values as a new row and returns its row id. insertOrThrow raises
	 * SQLException on failure instead of returning -1, and nothing in this method catches it.
	 */
	public static long insertServant(ContentValues values, Activity activity, DatabaseHelper db) {
		String tbl = activity.getResources().getString(R.string.db_tbl_servant);
		
		SQLiteDatabase dbCon = db.getWritableDatabase();
		long resId = dbCon.insertOrThrow(tbl, null, values);
		
		return resId;
	}
	
	/**
	 * Rebuilds one servant from the lines of an exported row and inserts it with servantId as its
	 * id. Each line is matched by its lt, digit, gt prefix for indexes 0 to 9, in the column order
	 * exportServants writes. Its value is everything after the first '>' character to the end of
	 * the line, base64-decoded, and then parsed as an Integer for the numeric columns. Lines with
	 * no matching prefix are ignored, and a column with no line is left out of the insert.
	 */
	public static void importServant(
		Activity activity, DatabaseHelper db, long servantId,
		String data[], boolean importLatest) {
			
		ContentValues rowVal = new ContentValues();
		// Set when any decode or parse throws; the whole row is then dropped instead of being
		// inserted half filled.
		boolean skipThis = false;
		
		String openRegion = activity.getResources().getString(R.string.lt);
		String closeRegion = activity.getResources().getString(R.string.gt);
		
		try {
			// Id is put first so the inserted row keeps the id passed in. If that id is already
			// taken, insertOrThrow throws out of this method, because the insert happens after the
			// try block.
			rowVal.put(activity.getResources().getString(R.string.tc_id), servantId);
			
			for (String strLine: data) {
				
				// continue skips the remaining prefix tests once a line has matched, so each line
				// feeds at most one column.
				if (strLine.startsWith(openRegion + "0" + closeRegion)) {
					String columnName = 
						activity.getResources().getString(R.string.tc_servant_phonebook_id);
					
					// A decoded text that is not a whole number, such as the word null written for
					// a missing value, makes new Integer throw NumberFormatException, which marks
					// the row as skipped.
					Integer rowData = new Integer(
						BackupFile.base64Decode(
							strLine.substring(
								strLine.indexOf(">") + 1, strLine.length())));
					
					rowVal.put(columnName, rowData);
					continue;
				}
				
				if (strLine.startsWith(openRegion + "1" + closeRegion)) {
					String columnName = 
						activity.getResources().getString(R.string.tc_servant_surname);
					
					String rowData =
						BackupFile.base64Decode(
							strLine.substring(
								strLine.indexOf(">") + 1, strLine.length()));
					
					rowVal.put(columnName, rowData);
					continue;
				}
				
				if (strLine.startsWith(openRegion + "2" + closeRegion)) {
					String columnName = 
						activity.getResources().getString(R.string.tc_servant_name);
					
					String rowData =
						BackupFile.base64Decode(
							strLine.substring(
								strLine.indexOf(">") + 1, strLine.length()));
					
					rowVal.put(columnName, rowData);
					continue;
				}
				
				if (strLine.startsWith(openRegion + "3" + closeRegion)) {
					String columnName = 
						activity.getResources().getString(R.string.tc_servant_tel_no);
					
					String rowData =
						BackupFile.base64Decode(
							strLine.substring(
								strLine.indexOf(">") + 1, strLine.length()));
					
					rowVal.put(columnName, rowData);
					continue;
				}
				
				if (strLine.startsWith(openRegion + "4" + closeRegion)) {
					String columnName = 
						activity.getResources().getString(R.string.tc_servant_email);
					
					String rowData =
						BackupFile.base64Decode(
							strLine.substring(
								strLine.indexOf(">") + 1, strLine.length()));
					
					rowVal.put(columnName, rowData);
					continue;
				}
				
				if (strLine.startsWith(openRegion + "5" + closeRegion)) {
					String columnName = 
						activity.getResources().getString(R.string.tc_servant_note);
					
					String rowData =
						BackupFile.base64Decode(
							strLine.substring(
								strLine.indexOf(">") + 1, strLine.length()));
					
					rowVal.put(columnName, rowData);
					continue;
				}
				
				if (strLine.startsWith(openRegion + "6" + closeRegion)) {
					String columnName = 
						activity.getResources().getString(R.string.tc_servant_is_default);
					
					Integer rowData = new Integer(
						BackupFile.base64Decode(
							strLine.substring(
								strLine.indexOf(">") + 1, strLine.length())));
					
					rowVal.put(columnName, rowData);
					continue;
				}
				
				if (strLine.startsWith(openRegion + "7" + closeRegion)) {
					String columnName = 
						activity.getResources().getString(R.string.tc_servant_available);
					
					Integer rowData = new Integer(
						BackupFile.base64Decode(
							strLine.substring(
								strLine.indexOf(">") + 1, strLine.length())));
					
					rowVal.put(columnName, rowData);
					continue;
				}
				
				if (strLine.startsWith(openRegion + "8" + closeRegion)) {
					String columnName = 
						activity.getResources().getString(R.string.tc_servant_const_id);
					
					Integer rowData = new Integer(
						BackupFile.base64Decode(
							strLine.substring(
								strLine.indexOf(">") + 1, strLine.length())));
					
					rowVal.put(columnName, rowData);
					continue;
				}
				
				if (strLine.startsWith(openRegion + "9" + closeRegion)) {
					String columnName = 
						activity.getResources().getString(R.string.tc_grp_list_position);
					
					Integer rowData = new Integer(
						BackupFile.base64Decode(
							strLine.substring(
								strLine.indexOf(">") + 1, strLine.length())));
					
					rowVal.put(columnName, rowData);
					continue;
				}
			}
		} catch (Exception e) {
			skipThis = true;
		}
		
		if (skipThis == false) {
			insertServant(rowVal, activity, db);
		}
	}
	
	/**
	 * Deletes every row whose rdb id is -1, the value resetRdbIds gives all rows; the -1 is bound
	 * as a text argument.
	 */
	public static void deleteUnsetRdbServants(Activity activity, DatabaseHelper db) {
		String tbl = activity.getResources().getString(R.string.db_tbl_servant);
		activity.getResources().getString(R.string.tc_rdb_id);
		
		String where = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
		String whereArgs[] = {"" + -1};
		
		SQLiteDatabase dbCon = db.getWritableDatabase();
		dbCon.delete(tbl, where, whereArgs);
	}
	
	/**
	 * Makes servantId the single default. It first clears is_default on every row, then sets
	 * is_default and available to 1 on the row with that id. The clear must come first, or the new
	 * default would be reset along with the rest. The two updates run as separate statements with
	 * no transaction, and an id that matches no row leaves the table with no default.
	 */
	public static void setDefaultServant(Context context, DatabaseHelper db, long servantId) {
		String tbl = context.getResources().getString(R.string.db_tbl_servant);
		String whereArgs[] = {"" + servantId};

		ContentValues values = new ContentValues();
		
		values.put(context.getResources().getString(R.string.tc_servant_is_default), 0);
		SQLiteDatabase dbCon = db.getWritableDatabase();
		dbCon.update(tbl, values, null, null);
		values.clear();
		
		values.put(context.getResources().getString(R.string.tc_servant_is_default), 1);
		values.put(context.getResources().getString(R.string.tc_servant_available), 1);
		dbCon.update(tbl, values, "_id = ?", whereArgs);
	}
	
	/**
	 * Writes the given columns onto the row whose id is servantId and returns true whatever row
	 * count the update reports, including zero.
	 */
	public static boolean updateServant(long servantId, ContentValues servant, Activity activity, DatabaseHelper db) {
		String tbl = activity.getResources().getString(R.string.db_tbl_servant);
		String whereArgs[] = {"" + servantId};
		SQLiteDatabase dbCon = db.getWritableDatabase();
		dbCon.update(tbl, servant, "_id = ?", whereArgs);
		return true;
	}
}
