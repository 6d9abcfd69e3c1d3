/*
 * Static data access for the user table through DatabaseHelper, where the table and column names
 * all come from string resources. Read methods return ContentValues for one row or lists of
 * RowValues, and they return null when nothing matches. getValuesById is the single-row loader
 * behind getContactFlags and serializeAll, and getPartialValuesById feeds getDisplayName, which
 * getDisplayNames calls once for each id. For backup, serializeAll writes each row's eight fields
 * as numbered base64 entries 0 to 7. restoreUser reads those same numbers back, matches the
 * phonebook id against device contacts in assignPhonebook, and then inserts the row. resetRdbIds
 * marks every row with rdb id -1, and deleteUnsynced removes the rows that still carry that mark.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

public class UserTable {
	// 0 nothing
	// 1 phone
	// 2 email
	// 3 phone and email
	public static int getContactFlags(long id, Context appCon, DatabaseHelper dbHelper) {
		// A negative id returns 0 without running a query.
		if (id < 0) return 0;
		
		int flags = 0;
    	ContentValues vals = getValuesById(id, appCon, dbHelper);
    	// A missing row gives null from getValuesById, so an unknown id also yields 0.
    	if ((vals == null) || (vals.size() == 0)) return flags;
		// The bits are ORed: a non-empty phone and an empty email give 1, and a non-empty phone
		// and a non-empty email give 1|2 = 3.
		if (!vals.getAsString(appCon.getResources().getString(R.string.tc_user_tel_no)).isEmpty()) flags = flags | 1;
		if (!vals.getAsString(appCon.getResources().getString(R.string.tc_user_email)).isEmpty()) flags = flags | 2;
		return flags;
	}
	
	public static void touch(Activity myActivity, DatabaseHelper dbHelper) {
	}
	
	/**
	 * The update has no where clause, so it writes -1 into the rdb id column of every row.
	 * deleteUnsynced later deletes by that same value.
	 */
	public static void resetRdbIds(Activity myActivity, DatabaseHelper dbHelper) {
		String tbl = myActivity.getResources().getString(R.string.db_tbl_user);
		ContentValues values = new ContentValues();
		values.put(myActivity.getResources().getString(R.string.tc_rdb_id), -1);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update(tbl, values, null, null);
	}

	/**
	 * A null where clause makes SQLite delete every row of the user table.
	 */
	public static boolean deleteAll(Activity myActivity, DatabaseHelper dbHelper) {
		String tbl = myActivity.getResources().getString(R.string.db_tbl_user);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int numberOfRowsDeleted = db.delete(tbl, null, null);
		return numberOfRowsDeleted >= 0;
	}
	
	/**
	 * Builds one backup string per user row, in cursor order. It returns null, not an empty list,
	 * when the cursor is null or the table has no rows.
	 */
	public static ArrayList<String> serializeAll(Context appCon, DatabaseHelper dbHelper) {
		ArrayList<String> arr = null;
		String dblTbl = appCon.getResources().getString(R.string.db_tbl_user);
		String cA2f = appCon.getResources().getString(R.string.a3f);
		
		String[] projection = {
				appCon.getResources().getString(R.string.tc_id),
				};
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Only the id column is read here, because the full field set for each row comes from
		// getValuesById below.
		Cursor cursor = db.query(dblTbl, projection, null, null, null, null, null, null);

		String prefLt = appCon.getResources().getString(R.string.lt);
		String prefNLt = appCon.getResources().getString(R.string.nlt);
		String prefG = appCon.getResources().getString(R.string.gt);
		String prefDr = appCon.getResources().getString(R.string.dr);
		String prefNDr = appCon.getResources().getString(R.string.ndr);

		String sLt = appCon.getResources().getString(R.string.ltt);
		String sNLt = appCon.getResources().getString(R.string.nltt);
		// The header made of sLt, cA2f and sNLt goes in front of the first row's string only,
		// because prefFlag is cleared at the end of each pass.
		String prefFlag = sLt +	cA2f + sNLt;	

		int idx = 0;
		if (cursor != null && cursor.moveToFirst()) {
			arr = new ArrayList<String>();
			do {
	            Long idCur = new Long(cursor.getLong(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_id))));
	            // Each row string opens with prefDr, the row id and prefG. restoreUser receives
	            // this id separately as its id argument.
	            String flag = prefFlag + prefDr + idCur + prefG; 
            	// This runs one extra query for each row id, so the cost grows with the size of
            	// the table.
            	ContentValues vals = getValuesById(idCur, appCon, dbHelper);
            	
            	RowValues rowVal = new RowValues(idCur, vals);
            	// iNum++ puts the field number into the opening tag, and (iNum-1) repeats that
            	// same number in the closing tag. The first field, for example, is written as
            	// prefLt 0 prefG, then the value, then prefNLt 0 prefG. The numbers 0 to 7 must
            	// stay in step with the startsWith checks in restoreUser.
            	int iNum = 0;
            	flag =
            		flag + prefLt + iNum++	+ prefG + BackupFile.base64Encode(""+rowVal.getValues().getAsLong(
            				appCon.getResources().getString(R.string.tc_user_group_id))) + prefNLt + (iNum-1) + prefG;
            	flag =
            		flag + prefLt + iNum++	+ prefG + BackupFile.base64Encode(""+rowVal.getValues().getAsInteger(
            				appCon.getResources().getString(R.string.tc_user_phonebook_id))) + prefNLt + (iNum-1) + prefG;
            	flag =
            		flag + prefLt + iNum++	+ prefG + BackupFile.base64Encode(""+rowVal.getValues().getAsString(
            				appCon.getResources().getString(R.string.tc_user_surname))) + prefNLt + (iNum-1) + prefG;
            	flag =
            		flag + prefLt + iNum++	+ prefG + BackupFile.base64Encode(""+rowVal.getValues().getAsString(
            				appCon.getResources().getString(R.string.tc_user_name))) + prefNLt + (iNum-1) + prefG;
            	flag =
            		flag + prefLt + iNum++	+ prefG + BackupFile.base64Encode(""+rowVal.getValues().getAsString(
            				appCon.getResources().getString(R.string.tc_user_tel_no))) + prefNLt + (iNum-1) + prefG;
            	flag =
            		flag + prefLt + iNum++	+ prefG + BackupFile.base64Encode(""+rowVal.getValues().getAsString(
            				appCon.getResources().getString(R.string.tc_user_email))) + prefNLt + (iNum-1) + prefG;
            	flag =
            		flag + prefLt + iNum++	+ prefG + BackupFile.base64Encode(""+rowVal.getValues().getAsString(
            				appCon.getResources().getString(R.string.tc_user_address))) + prefNLt + (iNum-1) + prefG;
            	flag =
            		flag + prefLt + iNum++	+ prefG + BackupFile.base64Encode(""+rowVal.getValues().getAsString(
            				appCon.getResources().getString(R.string.tc_user_note))) + prefNLt + (iNum-1) + prefG;
            	// prefNDr closes the row string after the eighth field, which is the note,
            	// numbered 7.
            	flag = flag + prefNDr;

            	arr.add(idx, flag);
            	++idx;
            	//the header only precedes the first row
            	prefFlag = "";
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		return arr;
	}

	/**
	 * Collects the phonebook ids of the rows that have one, meaning a value greater than 0. The
	 * zero is passed as a bound argument instead of being written into the SQL text.
	 */
	public static int[] getPhonebookIds(Activity myActivity, DatabaseHelper dbHelper) {
    	ArrayList<RowValues> arr = new ArrayList<RowValues>();
    	String tbl = myActivity.getResources().getString(R.string.db_tbl_user);
		String[] projection = {
				myActivity.getResources().getString(R.string.tc_id),
				myActivity.getResources().getString(R.string.tc_user_phonebook_id),
				};
		String selection = myActivity.getResources().getString(R.string.tc_user_phonebook_id) + " > ?";
		String selectionArgs[] = {"0"};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(
				tbl, 					//tbl name, 
				projection, 			//projection/definition of data columns, 
				selection, 				//criteria "phonebook_id > ?"
				selectionArgs,			//criteria "whereArgs"
				null, 					//grouping
				null, 					//groups filter values
				null,					//sort order
				null							//limit in string form
				);

		int idx = 0;
		// An empty result leaves this zero-length array, so callers get an empty array, never
		// null.
		int[] ids = new int[0];
		if (cursor != null && cursor.moveToFirst()) {
			int iCount = cursor.getCount();
			// The array size comes from the cursor count, so each matched row fills one slot in
			// cursor order.
			ids = new int[iCount];
			do {
	            Long idCur = new Long(cursor.getLong(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_id))));
	            Integer idPhonebook = cursor.getInt(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_phonebook_id)));
	            ids[idx] = idPhonebook;
	            ++idx;
			} while (idx <= iCount && cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		return ids;
	}
		
	/**
	 * Selects all columns of the row whose id matches and copies the eight user fields into the
	 * ContentValues. The id column itself is not copied. When no row matches, null is returned
	 * instead of an empty ContentValues.
	 */
	public static ContentValues getValuesById(long idCur, Context appCon, DatabaseHelper dbHelper) {
		/* Liefert den zugehoerigen Satz Daten anhand der id */
		ContentValues vals = new ContentValues();

		String tblName = appCon.getResources().getString(R.string.db_tbl_user);
		
		String[] projection = {
				"*",
				};
		
		String selection = appCon.getResources().getString(R.string.tc_id) + " = ?";
		// The id is bound as a string argument to the "= ?" placeholder.
		String selectionArgs[] = {"" + idCur};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(
				tblName,					//tbl name, 
				projection, 				//projection/definition of data columns, 
				selection, 					//criteria "id = ?"
				selectionArgs,				//criteria "whereArgs"
				null, 						//grouping
				null, 						//groups filter values
				null,						//sort order
				null								//limit in string form
				);

		// Only the first row is read, because the id selects at most one row.
		if (cursor != null && cursor.moveToFirst()) {
            vals.put(appCon.getResources().getString(R.string.tc_user_group_id), 
            		cursor.getLong(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_group_id))));
            vals.put(appCon.getResources().getString(R.string.tc_user_phonebook_id), 
            		cursor.getInt(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_phonebook_id))));
            
            vals.put(appCon.getResources().getString(R.string.tc_user_surname), 
            		cursor.getString(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_surname))));
            vals.put(appCon.getResources().getString(R.string.tc_user_name), 
            		cursor.getString(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_name))));
            
            vals.put(appCon.getResources().getString(R.string.tc_user_tel_no), 
            		cursor.getString(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_tel_no))));
            vals.put(appCon.getResources().getString(R.string.tc_user_email), 
            		cursor.getString(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_email))));
            vals.put(appCon.getResources().getString(R.string.tc_user_address), 
            		cursor.getString(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_address))));
            
            vals.put(appCon.getResources().getString(R.string.tc_user_note), 
            		cursor.getString(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_note))));
		} else vals = null;
		if (cursor != null) cursor.close();
		return vals;
	}
	
	/**
	 * A lighter lookup that copies only the group id, surname and name, which is all
	 * getDisplayName needs. It returns null when no row has this id.
	 */
	public static ContentValues getPartialValuesById(long idCur, Context appCon, DatabaseHelper dbHelper) {
		/* Liefert den zugehoerigen Satz Daten anhand der id */
		ContentValues vals = new ContentValues();

		String tblName = appCon.getResources().getString(R.string.db_tbl_user);
		
		String[] projection = {
				appCon.getResources().getString(R.string.tc_id),
				appCon.getResources().getString(R.string.tc_user_group_id),
				appCon.getResources().getString(R.string.tc_user_surname),
				appCon.getResources().getString(R.string.tc_user_name),
				};
		
		String selection = appCon.getResources().getString(R.string.tc_id) + " = ?";
		String selectionArgs[] = {"" + idCur};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(
				tblName,					//tbl name, 
				projection, 				//projection/definition of data columns, 
				selection, 					//criteria "id = ?"
				selectionArgs,				//criteria "whereArgs"
				null, 						//grouping
				null, 						//groups filter values
				null,						//sort order
				null								//limit in string form
				);

		if (cursor != null && cursor.moveToFirst()) {
            vals.put(appCon.getResources().getString(R.string.tc_user_group_id), 
            		cursor.getLong(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_group_id))));
            
            vals.put(appCon.getResources().getString(R.string.tc_user_surname), 
            		cursor.getString(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_surname))));
            vals.put(appCon.getResources().getString(R.string.tc_user_name), 
            		cursor.getString(cursor.getColumnIndex(appCon.getResources().getString(R.string.tc_user_name))));
		} else vals = null;
		if (cursor != null) cursor.close();
		return vals;
	}

	/**
	 * Returns every row with all eight fields and its id wrapped in RowValues. It returns null
	 * when the table is empty.
	 */
	public static ArrayList<RowValues> getAllRows(int sortBy, Activity myActivity, DatabaseHelper dbHelper) {
    	ArrayList<RowValues> arr = null;
		String tbl = myActivity.getResources().getString(R.string.db_tbl_user);
		String[] projection = {
						"*",
						};
		// The order is by surname and then by name. In SQLite, COLLATE NOCASE binds to the term
		// just before it, so it applies to the name term.
		String sortOrder =	myActivity.getResources().getString(R.string.tc_user_surname) + "," +
							myActivity.getResources().getString(R.string.tc_user_name) +
							" COLLATE NOCASE";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(
				tbl, 						//tbl name, 
				projection, 				//projection/definition of data columns, 
				null, 						//selection
				null, 						//selection args
				null, 						//grouping
				null, 						//groups filter values
				sortOrder,					//sort order
				null							//limit in string form
				);

		int idx = 0;
		if (cursor != null && cursor.moveToFirst()) {
			arr = new ArrayList<RowValues>();
			do {
	            Long idCur = new Long(cursor.getLong(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_id))));

	            ContentValues vals = new ContentValues();
	            vals.put(myActivity.getResources().getString(R.string.tc_user_group_id), 
	            		cursor.getLong(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_group_id))));
	            vals.put(myActivity.getResources().getString(R.string.tc_user_phonebook_id), 
	            		cursor.getInt(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_phonebook_id))));
	            
	            vals.put(myActivity.getResources().getString(R.string.tc_user_surname), 
	            		cursor.getString(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_surname))));
	            vals.put(myActivity.getResources().getString(R.string.tc_user_name), 
	            		cursor.getString(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_name))));
	            
	            vals.put(myActivity.getResources().getString(R.string.tc_user_tel_no), 
	            		cursor.getString(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_tel_no))));
	            vals.put(myActivity.getResources().getString(R.string.tc_user_email), 
	            		cursor.getString(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_email))));
	            vals.put(myActivity.getResources().getString(R.string.tc_user_address), 
	            		cursor.getString(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_address))));
	            vals.put(myActivity.getResources().getString(R.string.tc_user_note), 
	            		cursor.getString(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_note))));

            	RowValues rowVal = new RowValues(idCur, vals);
            	arr.add(idx, rowVal);
            	++idx;
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		return arr;
	}
	
	/**
	 * Builds a label from the surname and name of one row. For example, with surname "Doe" and
	 * name "Ann", pattern 0 gives "Doe", pattern 1 gives "Ann", pattern 2 gives "Doe Ann" and
	 * pattern 3 gives "DoeAnn". An unknown id gives "".
	 */
	public static String getDisplayName(Context appCon, DatabaseHelper dbHelper, long id, int iPattern) {
		ContentValues values = getPartialValuesById(id, appCon, dbHelper);
		if (values == null) return "";
		String surname = "";
		//0 - surname, 1 - name only, 2 - surname, space and name, else surname directly followed by name
		if (iPattern != 1) surname = values.getAsString(appCon.getResources().getString(R.string.tc_user_surname));
		if (surname == null) surname = "";
		String displayPattern = "";
		switch (iPattern) {
		case 0:
			displayPattern = surname; break;
		case 1:
			if (!surname.isEmpty()) surname += " ";
			displayPattern = 	surname + 
								values.getAsString(appCon.getResources().getString(R.string.tc_user_name));
			break;
		case 2:
			if (!surname.isEmpty()) surname += " ";
		// Case 2 has no break, so after appending the space it falls through to the default
		// branch, which adds the name.
		default:
			displayPattern = 	surname + 
								values.getAsString(appCon.getResources().getString(R.string.tc_user_name));
		}
		return displayPattern;
	}

	/**
	 * Splits the id list with ReservationRepository.parseIds and joins the names with "\n", without a
	 * trailing newline. Ids that give an empty name add no line. Null or empty input gives "".
	 */
	public static String getDisplayNames(Context appCon, DatabaseHelper dbHelper, String users) {
		String displays = "";
		if (users != null && !users.isEmpty()) {
			Long[] ids = ReservationRepository.parseIds(users).toArray(new Long[0]);
			for (int i=0; i<ids.length; ++i) {
				// Ids with no matching row give "" from getDisplayName, so they add no line.
				String display = UserTable.getDisplayName(appCon, dbHelper, ids[i], 2);	//display = Surname<space>Name
				if (display != null && !display.isEmpty()) {
					if (!displays.isEmpty()) displays += "\n";
					displays += display;
				}
			}
		}
		return displays;
	}
	
	/**
	 * No selection is applied here, so every row is returned, including rows with an empty phone
	 * number. Each row keeps only its surname, name, group id and phone number, in the same
	 * surname-then-name order as getAllRows, and the method returns null when the table is empty.
	 */
	public static ArrayList<RowValues> getRowsWithTel(Activity myActivity, DatabaseHelper dbHelper) {
    	ArrayList<RowValues> arr = null;
		String tbl = myActivity.getResources().getString(R.string.db_tbl_user);
		String[] projection = {
						myActivity.getResources().getString(R.string.tc_id),
						myActivity.getResources().getString(R.string.tc_user_group_id),
						myActivity.getResources().getString(R.string.tc_user_surname),
						myActivity.getResources().getString(R.string.tc_user_name),
						myActivity.getResources().getString(R.string.tc_user_tel_no),
						};
		String sortOrder =	myActivity.getResources().getString(R.string.tc_user_surname) + "," +
							myActivity.getResources().getString(R.string.tc_user_name) +
							" COLLATE NOCASE";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(
				tbl, 						//tbl name, 
				projection, 				//projection/definition of data columns, 
				null, 						//selection
				null, 						//selection args
				null, 						//grouping
				null, 						//groups filter values
				sortOrder,					//sort order
				null							//limit in string form
				);

		int idx = 0;
		if (cursor != null && cursor.moveToFirst()) {
			arr = new ArrayList<RowValues>();
			do {
	            Long idCur = new Long(cursor.getLong(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_id))));
	            ContentValues vals = new ContentValues();
	            vals.put(myActivity.getResources().getString(R.string.tc_user_surname), cursor.getString(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_surname))));
	            vals.put(myActivity.getResources().getString(R.string.tc_user_name), cursor.getString(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_name))));
	            vals.put(myActivity.getResources().getString(R.string.tc_user_group_id), cursor.getLong(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_group_id))));
	            vals.put(myActivity.getResources().getString(R.string.tc_user_tel_no), cursor.getString(cursor.getColumnIndex(myActivity.getResources().getString(R.string.tc_user_tel_no))));
            	RowValues rowVal = new RowValues(idCur, vals);
            	arr.add(idx, rowVal);
            	++idx;
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		return arr;
	}
	
	public static long insertUser(ContentValues vals, Activity activity, DatabaseHelper dbHelper) {
		String tblName = activity.getResources().getString(R.string.db_tbl_user);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // insertOrThrow throws SQLException on a failed insert instead of returning -1. On success
        // it returns the new row id.
        long rowId = db.insertOrThrow(tblName, null, vals);
        return rowId;
	}

	/**
	 * Rebuilds one user row from the decoded lines of a backup. The backed-up id is put into the
	 * values first, so the inserted row keeps its original id and is not given a new one.
	 */
	public static void restoreUser(Activity activity, DatabaseHelper dbHelper, long id, String[] lines, boolean bResort) {
		ContentValues vals = new ContentValues();
		
		String prefLt = activity.getResources().getString(R.string.lt);
		String prefG = activity.getResources().getString(R.string.gt);
		try {
			vals.put(activity.getResources().getString(R.string.tc_id), id);
			// Each line is matched by its opening tag: prefLt, then the field number, then prefG.
			// Because prefG comes right after the number, the tag for field 1 cannot match a line
			// that starts with field 10. Lines that match no tag are ignored.
			for (int m=0; m<lines.length; ++m) {
				if (lines[m].startsWith(prefLt + "0" + prefG)) {
					vals.put(activity.getResources().getString(R.string.tc_user_group_id), 
							new Long(BackupFile.base64Decode(lines[m].substring(lines[m].indexOf(">")+1, lines[m].length()))));
				} else
				if (lines[m].startsWith(prefLt + "1" + prefG)) {
					vals.put(activity.getResources().getString(R.string.tc_user_phonebook_id), 
							new Integer(BackupFile.base64Decode(lines[m].substring(lines[m].indexOf(">")+1, lines[m].length()))));
				}else
				if (lines[m].startsWith(prefLt + "2" + prefG)) {
					vals.put(activity.getResources().getString(R.string.tc_user_surname), 
							BackupFile.base64Decode(lines[m].substring(lines[m].indexOf(">")+1, lines[m].length())));
				}else
				if (lines[m].startsWith(prefLt + "3" + prefG)) {
					vals.put(activity.getResources().getString(R.string.tc_user_name), 
							BackupFile.base64Decode(lines[m].substring(lines[m].indexOf(">")+1, lines[m].length())));
				}else
				if (lines[m].startsWith(prefLt + "4" + prefG)) {
					vals.put(activity.getResources().getString(R.string.tc_user_tel_no), 
							BackupFile.base64Decode(lines[m].substring(lines[m].indexOf(">")+1, lines[m].length())));
				}else
				if (lines[m].startsWith(prefLt + "5" + prefG)) {
					vals.put(activity.getResources().getString(R.string.tc_user_email), 
							BackupFile.base64Decode(lines[m].substring(lines[m].indexOf(">")+1, lines[m].length())));
				}else
				if (lines[m].startsWith(prefLt + "6" + prefG)) {
					vals.put(activity.getResources().getString(R.string.tc_user_address), 
							BackupFile.base64Decode(lines[m].substring(lines[m].indexOf(">")+1, lines[m].length())));
				}else
				if (lines[m].startsWith(prefLt + "7" + prefG)) {
					vals.put(activity.getResources().getString(R.string.tc_user_note), 
							BackupFile.base64Decode(lines[m].substring(lines[m].indexOf(">")+1, lines[m].length())));
				}
			}
		} catch (Exception e) {
			// Any decoding or number-parsing error drops the whole row, and nothing is inserted.
			vals = null;
		}
		if (vals != null) //insert
		{
			// The phonebook id is matched against device contacts before the insert, so the stored
			// id points at the current contact. Exceptions from this step or from the insert are
			// thrown to the caller, because both run outside the try block.
			assignPhonebook(activity, vals);

			insertUser(vals, activity, dbHelper);
		}
	}
	
	/**
	 * Changes the values only when the stored phonebook id is positive and differs from the
	 * contact that ContactsHelper.findContact finds by surname, name and phone. If a contact is
	 * found, its id replaces the stored id. If the lookup returns -1, a new contact is created
	 * with the email and address as well, and the id it returns is stored instead.
	 */
	private static void assignPhonebook(Activity activity, ContentValues vals) {
		int phonebookId = vals.getAsInteger(
				activity.getResources().getString(R.string.tc_user_phonebook_id));
		boolean hasContact = phonebookId > 0;
		if (hasContact) {
			int contactIdFromPhonebook = vals.getAsInteger(
					activity.getResources().getString(R.string.tc_user_phonebook_id));
			
			//Hier wird ueberprueft, ob dieser Kontakt noch/ueberhaupt im
			//Phonebook steht und aktualisiert
			String surname = vals.getAsString(
					activity.getResources().getString(R.string.tc_user_surname));
			String forename = vals.getAsString(
					activity.getResources().getString(R.string.tc_user_name));
			String tel = vals.getAsString(
					activity.getResources().getString(R.string.tc_user_tel_no));
			
			int contactIdFromElsewhere = ContactsHelper.findContact(surname, forename, tel, activity);
			
			// When the stored id already equals the id that was found, the values are left
			// unchanged and no contact is added.
			if (contactIdFromPhonebook != contactIdFromElsewhere) {
				if (contactIdFromElsewhere != -1) {
					vals.remove(activity.getResources().getString(R.string.tc_user_phonebook_id));
					vals.put(activity.getResources().getString(R.string.tc_user_phonebook_id), 
							new Integer(contactIdFromElsewhere));
				} else {
					String email = vals.getAsString(
							activity.getResources().getString(R.string.tc_user_email));
					String address = vals.getAsString(
							activity.getResources().getString(R.string.tc_user_address));
					
					//hier wird der Satz dem Phonebook hinzugefuegt
					contactIdFromElsewhere = ContactsHelper.addContact(
							activity, surname, forename, tel, email, address);
					vals.put(activity.getResources().getString(R.string.tc_user_phonebook_id), 
							new Integer(contactIdFromElsewhere));
				}
			}
		}
	}

	/* Loescht alle Eintraege mit rdbId -1 aus SQLite
	 */
	public static void deleteUnsynced(Activity myActivity, DatabaseHelper dbHelper) {
		// This removes the rows that still carry the -1 mark written by resetRdbIds.
		String tbl = myActivity.getResources().getString(R.string.db_tbl_user);
		String tc_id = myActivity.getResources().getString(R.string.tc_rdb_id);

		String selection = myActivity.getResources().getString(R.string.tc_rdb_id) + " = ?";
		String selectionArgs[] = {"-1"};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int numRowsDel = db.delete(tbl, selection, selectionArgs);
	}
}
