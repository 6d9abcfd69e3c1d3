/*
 * Keeps the app's settings as name/value rows in a config table of its SQLite database, and builds
 * the full schema with sample data on first run. The static read and write helpers and their
 * instance twins each open a DatabaseHelper, run one query or update, and close it again. A key
 * with no row reads as null, and a write to it changes nothing. initDatabase probes the tables in
 * a fixed order and creates and seeds each one that is missing. It passes record ids from earlier
 * seeds (groups, resources, prices, services, customers) into later ones, then calls SyncTriggers.
 * relocateBackupDir moves the stored backup folder to the first app-specific external directory
 * and records the new path.
 */
package app.reservations.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import app.reservations.util.DebugLog;

import gmin.app.reservations.ds.free.R;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Holds a Context for the instance methods getConfigValue, setConfigValue and initDatabase; the
 * static methods take the Context as a parameter and never touch this state. Table and column
 * names all come from string resources, and initDatabase never alters a table that already exists,
 * so a renamed column resource only reaches newly created tables.
 */
public class SettingsStore {
	/**
	 * Set once by the constructor and read by every instance method to reach resources and build a
	 * DatabaseHelper; with a null Context those methods throw on their first getResources or
	 * getString call.
	 */
	private Context context = null;
	private final boolean initialized=false;

	/**
	 * Stores the context only and does no database work. On a fresh install initDatabase has to
	 * run first; until then the config table is missing and getConfigValue returns null because
	 * its exception is swallowed.
	 */
	public SettingsStore( Context cx ) {
		context = cx;
	}

	/**
	 * Looks up one setting by name with a parameterised selection and returns its value column. It
	 * returns null when no row matches or when opening or querying the database throws, since the
	 * exception is swallowed. The name column is the config table's primary key, so at most one
	 * row can match. A fresh DatabaseHelper is opened and closed on every call.
	 */
	public  static String readConfigValue( Context context,  String key ) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
		ContentValues data1 = null;
		String v = null;
		data1 = new ContentValues();

		// Both name and value are selected, but only the value is read back, through the index
		// getColumnIndex finds for the value column name.
		String [] columns = new String[]{   context.getResources().getString(R.string.tc_cfg_param_name),
                                			context.getResources().getString(R.string.tc_cfg_param_value) } ;
		String [] fvalues = new String[] { key };
		// The key travels as a selection argument rather than inside the SQL text, so a key
		// containing quotes is still matched literally.
		String where = context.getString(R.string.tc_cfg_param_name) + " = ?";
        String tbl = context.getResources().getString(R.string.db_tbl_config);
		Cursor c = null;
		try {
            // No grouping, order or limit is needed because the primary key already caps the
            // result at one row.
            c = dbHelper.getWritableDatabase().query(tbl, columns, where, fvalues, null, null, null, null );
            if ( c!= null ) {
                // moveToFirst is false for an empty result and leaves v as null; this is how a
                // missing setting reaches the caller.
                if ( c.moveToFirst( ) ) {
                    v = c.getString( c.getColumnIndex( context.getResources().getString( R.string.tc_cfg_param_value ) ) );
                }	// if 
            }	// if 
        }	
		catch ( Exception e ) { } 	
		finally { if ( c != null ) { c.close(); } }
        // The cursor has already been closed by the finally block when the helper is closed here.
        dbHelper.close();
		return v;
	}	// readConfigValue()

	/**
	 * Reads the whole config table into a ContentValues keyed by setting name, with each value
	 * kept as a String. If opening or querying throws, b turns false and an empty ContentValues
	 * comes back instead of an exception. An empty table gives the same empty result. Names are
	 * the primary key, so no put overwrites an earlier entry.
	 */
	public static ContentValues readAllConfig( Context context ) {
		ContentValues config = new ContentValues();

        String tbl = context.getResources().getString(R.string.db_tbl_config);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        String [] columns = new String[]{ "cfg_param_name", "cfg_param_value" } ;
		boolean b = true;
		Cursor c = null;
		try {
	        // No selection, grouping, order or limit, so every config row is returned in the order
	        // SQLite yields them.
	        c = dbHelper.getWritableDatabase().query(tbl, columns, null, null, null, null, null, null );
		}	
		catch( Exception e ) { b=false; }
		if ( b == true ) {
			// On an empty table moveToFirst is false and the do/while is skipped; without this
			// check the body would read from a cursor that has no current row.
			if ( ( c != null) && ( c.moveToFirst()) ) {
				do {
					String name = c.getString( c.getColumnIndex( context.getResources().getString( R.string.tc_cfg_param_name  ) ) );
					String value = c.getString( c.getColumnIndex( context.getResources().getString( R.string.tc_cfg_param_value ) ) );
					// ContentValues.put with a String keeps a null value as null, so a setting
					// stored as NULL appears with a null value rather than missing.
					config.put( name, value );					
				} while( c.moveToNext() );	
			}
		}	// if 
		if ( c != null) c.close();
		dbHelper.close();
		return config;
	} // readAllConfig()
	
	/**
	 * Overwrites the value of an existing setting. It only updates, so a key with no row stays
	 * absent and nothing is inserted. The value is appended to an empty string, so a null value is
	 * stored as the four-letter text null. Unlike the readers, database exceptions propagate to
	 * the caller.
	 */
	public static void writeConfigValue( Context context, String key, String value ) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
		ContentValues data1 = null;
		data1 = new ContentValues();
		String [] fvalues = new String[] { key };
		String where = context.getString(R.string.tc_cfg_param_name) + " = ?";
        String tbl = context.getResources().getString(R.string.db_tbl_config);
		data1.clear();
		// Only the value column is written; the name column keeps the key that the selection
		// matched.
		data1.put( context.getString(R.string.tc_cfg_param_value), "" + value );
		// The updated-row count, 0 or 1 because of the primary key, is discarded, so the caller
		// cannot tell a missing key from a successful write.
		dbHelper.getWritableDatabase().update(tbl, data1, where, fvalues);
        dbHelper.close();
	}	// writeConfigValue()

	//
	// move the backup directory to the default storage location and store the new path
	//
	public static void relocateBackupDir( Context context ) {
		// getExternalFilesDirs can hold null in an entry when that storage is not available. The
		// method then leaves both the files and the stored path unchanged. The same index 0 entry
		// is read again below to build the target path.
		if ( ContextCompat.getExternalFilesDirs( context, null )[0]==null ) return;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
		ContentValues data1 = new ContentValues();
		String where = context.getString(R.string.tc_cfg_param_name) + " = ?";
		// Selection argument for the final update: the row whose name is the backup-path key.
		String [] maxcolumn = new String[] { context.getString(R.string.app_cfg_param_bcp_path) };
		String tbl = context.getResources().getString(R.string.db_tbl_config);
		// tableExists also reports false for a config table with no rows. In both cases there is
		// no path row to update, so the helper is closed and the method returns.
		if ( tableExists(context, dbHelper) == false ) {
			dbHelper.close(); 
			return;
		}
		// Read through readConfigValue, which opens its own short-lived helper while dbHelper is
		// still open; null here means the backup-path key has no row.
		String defaultStorageDir = readConfigValue( context, context.getString(R.string.app_cfg_param_bcp_path) );		
		// The target is the first app-specific external files directory plus a sub-folder name
		// from resources. This is the same formula initDatabase uses for the first-run default, so
		// a freshly seeded database already matches and nothing moves.
		String newDir = ContextCompat.getExternalFilesDirs( context, null )[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);
		// A move happens only when a stored path exists and differs from the target. With no
		// stored row the update at the end matches nothing, so no path is recorded either.
		if ( defaultStorageDir != null && ! defaultStorageDir.equals( newDir ) ) {
			try {
				// moveRecursively throws a RuntimeException on the first file or folder it cannot
				// move; files already moved stay in the new location.
				moveRecursively( new File( defaultStorageDir ), new File( newDir ) );
			}
			catch( Exception ex ) {
				ex.printStackTrace();
				// While the old folder is still writable, the old path stays stored and the method
				// returns. A read-only or vanished folder makes canWrite false, and newDir is
				// recorded instead. Example: if the stored folder was deleted, moveRecursively
				// treats it as a file, renameTo fails and throws, canWrite is false, and the path
				// is repointed.
				if ( new File( defaultStorageDir ).canWrite() ) {
					dbHelper.close();
					return;
				}
			}
		}	// if directory needs to be relocated 
		// The stored path is set to newDir unless the move above threw while the old folder is
		// still in use.
		data1.clear( );
		// The name column is rewritten with the same key it is matched on, so in effect only the
		// value changes.
		data1.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.app_cfg_param_bcp_path) );
		data1.put( context.getString(R.string.tc_cfg_param_value), newDir ); 
		try {
            // Update failures are swallowed, so the caller gets no sign that the stored path was
            // left as it was.
            dbHelper.getWritableDatabase().update(tbl, data1, where, maxcolumn);
        } catch ( Exception e ) {}
		dbHelper.close();
	}	// relocateBackupDir()
	//
	// same as relocateBackupDir(), using an open database helper that is left open
	//
	public static void relocateBackupDirUsing( Context context, DatabaseHelper db ) {
		// Same storage check as relocateBackupDir. Every return path here leaves the caller's
		// helper open.
		if ( ContextCompat.getExternalFilesDirs( context, null )[0]==null ) return;
		ContentValues data1 = new ContentValues();
		String where = context.getString(R.string.tc_cfg_param_name) + " = ?";
		String [] maxcolumn = new String[] { context.getString(R.string.app_cfg_param_bcp_path) };
		String tbl = context.getResources().getString(R.string.db_tbl_config);
		// No close before returning, because the helper belongs to the caller.
		if ( tableExists(context, db ) == false ) {
			return;
		}
		// readConfigValue still opens and closes its own DatabaseHelper; it does not use db.
		String defaultStorageDir = readConfigValue( context, context.getString(R.string.app_cfg_param_bcp_path) );		
		String newDir = ContextCompat.getExternalFilesDirs( context, null )[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);
		if ( newDir == null ) return; 
		// A null stored path skips the move, and the update below then matches no row.
		if ( defaultStorageDir != null ) {
			if ( ! defaultStorageDir.equals( newDir ) ) {
				try {
					moveRecursively( new File( defaultStorageDir ), new File( newDir ) );
				}
				catch( Exception ex ) {
					ex.printStackTrace();
					// Same rule as relocateBackupDir: after a failed move the old path stays
					// stored while the old folder is writable.
					if ( new File( defaultStorageDir ).canWrite() ) return;
				}
			}	// if directory needs to be relocated 
		}
		data1.clear( );
		data1.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.app_cfg_param_bcp_path) );
		data1.put( context.getString(R.string.tc_cfg_param_value), newDir ); 
		try {
		    // Runs on the caller's helper, and the database stays open for the caller to close.
		    db.getWritableDatabase().update(tbl, data1, where, maxcolumn);
		} catch ( Exception e ) {}
	}	// relocateBackupDirUsing()
	
	//
	// recursively move files
	//
	private static void moveRecursively(File source, File destination) {
	    // Works depth first. A directory's children are moved before the emptied directory itself
	    // is deleted. A plain file is renamed into place once its parent folders exist. Example:
	    // moving folder a, holding x.txt and sub/y.txt, to b puts x.txt at b/x.txt and y.txt at
	    // b/sub/y.txt, then deletes a/sub and a.
	    if (source.isDirectory()) {
	        // Each child keeps its own name under the matching destination folder. An empty
	        // directory has no children, so no folder is created for it at the destination; it is
	        // only deleted.
	        for (File containedFile : source.listFiles()) {
	            moveRecursively(containedFile, new File(destination, containedFile.getName()));
	        }
	        // delete succeeds only once every child has been moved out; anything left behind makes
	        // it fail and throw.
	        if (!source.delete())
	            throw new RuntimeException();
	    }
	    else {
	        // Parent folders are created only on the way to a file, which is why destination
	        // folders appear only where a file lands.
	        if ((!destination.getParentFile().exists()))
	            if (!destination.getParentFile().mkdirs())
	                throw new RuntimeException();
	        // renameTo moves in place and does not copy, so a move it cannot perform, such as one
	        // between volumes, fails here and throws. A source path that does not exist also ends
	        // here and throws.
	        if (!source.renameTo(destination))
	            throw new RuntimeException();
	    }
	}

	/**
	 * Decides whether the config table is usable by selecting at most one name from it. It returns
	 * false when the query throws, for example because the table is missing. It also returns false
	 * when the table exists but is empty, since the count is then 0. initDatabase and both
	 * relocate methods use this result to decide whether to create the table or skip their work.
	 */
	private static boolean tableExists( Context context, DatabaseHelper db ) {
		String tbl = context.getResources().getString(R.string.db_tbl_config);
		boolean exists = true;
		Cursor c=null;
		try {
			// Empty strings for selection, group, having and order add no clause to the generated
			// SQL, and limit "1" caps the count, so the check below sees 0 or 1. The config table
			// has no _id column, which is why this probe selects the name column and not the _id
			// used by the other probes.
			c = db.getWritableDatabase( ).query( tbl, new String[] { context.getString(R.string.tc_cfg_param_name) }, "", new String[0], "", "", "", "1");
			// Any count other than exactly 1, which here means 0, is treated as absent.
			if ( c.getCount() != 1 ) {
				exists = false;
			}
		}
		catch ( Exception ex ) { 
			// A missing table and any other failure to open or query the database are treated
			// alike.
			exists = false;
		}
		finally { if ( c != null ) { c.close(); } }
		return exists;
	}
	
	/**
	 * Instance form of readConfigValue that uses the stored context. It uses the same selection by
	 * name and returns the same null for a missing key or a swallowed exception. It also opens and
	 * closes its own DatabaseHelper on each call.
	 */
	public String getConfigValue( String key ) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
		ContentValues data1 = null;
		String v = null;
		data1 = new ContentValues();

		String [] columns = new String[]{ "cfg_param_name", "cfg_param_value" } ;
		String [] fvalues = new String[] { key };
		String where = context.getString(R.string.tc_cfg_param_name) + " = ?";
        String tbl = context.getResources().getString(R.string.db_tbl_config);
		Cursor c = null;
		try {
            // At most one row can match, because the name column is the config table's primary
            // key.
            c = dbHelper.getWritableDatabase().query(tbl, columns, where, fvalues, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    v =  c.getString( c.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)) ) ;
                }	// if
			}	// if 
		}	
		catch( Exception e ) { }
		finally { if ( c != null) { c.close(); } }
		dbHelper.close();
		return v;
	}	// getConfigValue()

	/**
	 * Builds the schema on first run and fills it with default settings and sample data. Each
	 * table is probed in turn; when the probe fails, the table is created and, for most tables,
	 * seeded, while an existing table is left as it is. Later seeds reuse ids returned by earlier
	 * inserts, so the sections must stay in this order. A section whose source table already
	 * existed sees those ids as 0. Exceptions from insertOrThrow, from the database calls outside
	 * a try, or from parsing propagate; a normal return always gives true.
	 */
	public boolean initDatabase( String lang ) {
		String tbl = "";
		Resources res = context.getResources();
		ContentValues data1 = null;

        DatabaseHelper dbHelper = new DatabaseHelper(context);

		// Every probe except the config one selects only _id, which each table created here
		// declares as its first column.
		String [] maxcolumn = new String[] { "_id" };
		// Empty argument array to go with the empty selection string each probe passes.
		String [] where = new String[0];
		String groupby = "";
		String orderby = "";
		// Probes fetch at most one row, and an empty table still answers. So only a failing query
		// triggers creation; missing data does not.
		String limit   = "1";
		String having  = "";

		// Reused as the success flag of the config CREATE and then of each later table probe.
		boolean b = true;
		Cursor c = null;
		long rb_id;

		//-------------- Config ---------------
		tbl = res.getString( R.string.db_tbl_config );
		// Uses tableExists rather than an _id probe because the config table has no _id column. An
		// empty existing config table is also reported as absent here. The CREATE then fails, b
		// becomes false, and no defaults are inserted.
		boolean exists = tableExists( context, dbHelper );
		if ( exists != true ) {
			// create table tbl
			String sql = "CREATE TABLE " + tbl + "(" + res.getString( R.string.tc_cfg_param_name  ) + " TEXT PRIMARY KEY," +
					res.getString( R.string.tc_cfg_param_value ) + " TEXT " + " )";
			try {
                // CREATE TABLE is issued without IF NOT EXISTS, so running it against an existing
                // table throws, and the catch below handles that.
                dbHelper.getWritableDatabase().execSQL(sql);
                b = true;
            } catch (Exception ex) {
                b = false;
            }
			// Defaults are inserted only when this call actually created the table, so rerunning
			// initDatabase never duplicates config rows. The primary key would reject a duplicate
			// anyway, and insertOrThrow would throw.
			if ( b == true ) {
				// Version, locale and locking apply to the whole database, so the same calls in
				// later sections only set the same values again.
				dbHelper.getWritableDatabase().setVersion( 1 );
				dbHelper.getWritableDatabase().setLocale( Locale.getDefault( ) );
				dbHelper.getWritableDatabase().setLockingEnabled(true);
				// One ContentValues is cleared and refilled before every insert; without a clear,
				// the previous row's columns would be carried into the next insert.
				data1 = new ContentValues( );
                //--- add config values for the first run
                // reservation mode
                data1.clear();
                data1.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_reservMode));
                // The integer from resources goes into the TEXT value column, where SQLite stores
                // it as text, so readers receive it as a String.
                data1.put( res.getString(R.string.tc_cfg_param_value), res.getInteger( R.integer.R_MODE_FROM_HALF_DAY ) );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
                // daysOnView
                data1.clear();
                data1.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_numDaysOnMainView));
                data1.put(res.getString(R.string.tc_cfg_param_value), "14");
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
                // backup keep days
                data1.clear( );
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.app_cfg_param_keep_days) );
                data1.put( res.getString( R.string.tc_cfg_param_value ), "ALWAYS" );
                rb_id = dbHelper.getWritableDatabase( ).insertOrThrow( tbl, null, data1 );

				data1.clear();
				// language
				if ( lang.length( ) < 2 ) lang = "en";
				// A lang shorter than two characters, the empty string included, falls back to
				// "en". lang itself must not be null, because its length is read first.
				data1.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_language));
				data1.put(res.getString(R.string.tc_cfg_param_value), lang );
				rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

				// sms sign
				data1.clear( );
				data1.put( res.getString( R.string.tc_cfg_param_name ), res.getString( R.string.app_cfg_param_sms_sign ) );
				data1.put( res.getString( R.string.tc_cfg_param_value ), "From/Von/Od Android App" );
				rb_id = dbHelper.getWritableDatabase( ).insertOrThrow( tbl, null, data1 );

				// reservation view layout type
                data1.clear( );
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString( R.string.app_cfg_param_calendar_layout_type ) );
                // Appended to an empty string so the integer resource is stored as its decimal
                // text.
                data1.put( res.getString(R.string.tc_cfg_param_value), ""+res.getInteger( R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY ) );
                rb_id = dbHelper.getWritableDatabase( ).insertOrThrow( tbl, null, data1 );

                // last sync timestamp
				data1.clear( );
				data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.app_cfg_param_lastSyncTs));
				// Numeric defaults such as this one are written as text, like every other setting
				// in this table.
				data1.put( res.getString( R.string.tc_cfg_param_value), "-1" );
				rb_id = dbHelper.getWritableDatabase( ).insertOrThrow( tbl, null, data1);
				
				// device id 1
				data1.clear( );
				data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.app_cfg_param_dev1));
				// Rows with empty defaults exist from the start, so that later writeConfigValue or
				// setConfigValue calls, which only update, have a row to change.
				data1.put( res.getString( R.string.tc_cfg_param_value), "" );
				rb_id = dbHelper.getWritableDatabase( ).insertOrThrow( tbl, null, data1);
				// device id 2
				data1.clear( );
				data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.app_cfg_param_dev2));
				data1.put( res.getString( R.string.tc_cfg_param_value), "" );
				rb_id = dbHelper.getWritableDatabase( ).insertOrThrow( tbl, null, data1);
				
				// use GSM: yes/no
				data1.clear( );
				data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.app_cfg_param_useGsm));
				// The value is Y when either PhoneIntents.isSmsCapable or
				// PhoneIntents.isVoiceCapable returns true, otherwise N. It is evaluated only
				// once, when the config table is created.
				if ( PhoneIntents.isSmsCapable( context ) == true || PhoneIntents.isVoiceCapable( context )==true ) 
					data1.put( res.getString( R.string.tc_cfg_param_value), "Y" );
				else
					data1.put( res.getString( R.string.tc_cfg_param_value), "N" );
				rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

				// backup directory
                new DebugLog();
                // Uses the same directory formula as relocateBackupDir, so a later relocate call
                // finds the stored path equal to its target and moves nothing while the first
                // external directory keeps its path.
                File[] paths2 = ContextCompat.getExternalFilesDirs( context, null );
                String defaultStorageDir = paths2[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);
                data1.clear( );
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.app_cfg_param_bcp_path) );
                data1.put(res.getString(R.string.tc_cfg_param_value), defaultStorageDir );
                // The path row is inserted before the folder exists, and a failure to create the
                // folder below does not remove the row.
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
                File defStorageFile = new File( defaultStorageDir);
                // The folder is created only if it is not already a directory. mkdirs reports
                // failure by returning false, which is not checked, so setup continues without the
                // folder.
                if ( defStorageFile.isDirectory() == false ){
                    try {
                        defStorageFile.mkdirs();
                    }
                    catch ( Exception ex ) {} // try
                }	// if

                // reminder tone
			    data1.clear();
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.appCfg_rmdToneName  ) );
                data1.put( res.getString( R.string.tc_cfg_param_value), "" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                data1.clear();
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.appCfg_rmdToneUriStr ) );
                data1.put( res.getString( R.string.tc_cfg_param_value), "" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                data1.clear();
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.appCfg_rmdVolume) );
                data1.put( res.getString( R.string.tc_cfg_param_value), "5" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                data1.clear();
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString(R.string.appCfg_alertPeriodMs) );
                data1.put( res.getString( R.string.tc_cfg_param_value), "15000" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                data1.clear();
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_use_as_label) );
                // Stored as the decimal text of the integer resource, like the layout type above.
                data1.put( res.getString( R.string.tc_cfg_param_value), ""+res.getInteger(R.integer.OPT_LABEL_USE_TITLE) );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                data1.clear( );
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.appCfg_msgSimpleTemplate) );
                // The message templates start as resource strings, so their initial text follows
                // the device language at first setup. They are written once and do not follow
                // later language changes.
                data1.put( res.getString( R.string.tc_cfg_param_value), res.getString(R.string.msgText_simpleMessage_default) );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                data1.clear( );
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.appCfg_msgExtTemplate) );
                data1.put( res.getString( R.string.tc_cfg_param_value), res.getString(R.string.msgText_extendedMessage_default) );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                data1.clear( );
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.appCfg_msgRmdTemplate) );
                data1.put( res.getString( R.string.tc_cfg_param_value), res.getString(R.string.msgText_reminder_default) );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                data1.clear( );
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.appCfg_adCnt_dpAct) );
                data1.put( res.getString( R.string.tc_cfg_param_value), "0" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                data1.clear( );
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.appCfg_defaultRsvRmd) );
                data1.put( res.getString( R.string.tc_cfg_param_value), "-1" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                data1.clear( );
                data1.put( res.getString( R.string.tc_cfg_param_name), res.getString( R.string.appCfg_defaultRsvSmsRmd) );
                data1.put( res.getString( R.string.tc_cfg_param_value), "-1" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

                String sym = "";
                try {
                    // Currency.getInstance throws IllegalArgumentException for a locale whose
                    // country is not a supported ISO 3166 code, an empty country included. sym
                    // then stays empty.
                    sym = Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol();
                } catch ( IllegalArgumentException ex ) { }
                // The local currency symbol is put in front of the default payment units only when
                // they do not already contain it, compared case-insensitively. Example: symbol "$"
                // with defaults "EUR, USD" gives "$, EUR, USD"; defaults that already contain "$"
                // stay unchanged.
                String payTypes = res.getString(R.string.text_defaultPayUnits);
                // An empty sym is contained in every string, so when no currency was found the
                // defaults are kept as they are.
                if ( payTypes.toUpperCase().contains( sym.toUpperCase() ) == false ) {
                    payTypes = sym + ", " + payTypes;
                }

                data1.clear( );
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString( R.string.appCfg_paymentUnits) );
                data1.put( res.getString(R.string.tc_cfg_param_value), payTypes );
                // The reservation seed further down reads this setting back and uses its first
                // entry as the payment unit.
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );

                // auto-confirm reservation creation or cancellation
                data1.clear( );
                // Both auto-confirm templates start from resource text, and the two auto-SMS
                // switches below start at "0".
                data1.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate) );
                data1.put(res.getString(R.string.tc_cfg_param_value), res.getString(R.string.msgText_autoConfirm_created) );
                rb_id = dbHelper.getWritableDatabase( ).insertOrThrow( tbl, null, data1 );

                data1.clear( );
                data1.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate) );
                data1.put(res.getString(R.string.tc_cfg_param_value), res.getString(R.string.msgText_autoConfirm_cancelled) );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );

                data1.clear( );
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_autoSmsOnRsvCreated) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "0" );
                rb_id = dbHelper.getWritableDatabase( ).insertOrThrow( tbl, null, data1 );

                data1.clear( );
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_autoSmsOnRsvCancelled) );
                data1.put(res.getString(R.string.tc_cfg_param_value), "0" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );

                // web calendar company name, description and contact
                data1.clear();
                // The web calendar details start empty; both coordinates start at "0" and the
                // label type starts at a resource default.
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coName) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                data1.clear();
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coDescr) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                data1.clear();
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coTel) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                data1.clear();
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coEma) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                data1.clear();
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coLocLat) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "0" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                data1.clear();
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coLocLng) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "0" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                data1.clear();
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_subDir) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                data1.clear();
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_pass) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                data1.clear();
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_orderNo) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                data1.clear();
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_labelType) );
                data1.put( res.getString(R.string.tc_cfg_param_value), res.getString(R.string.webCal_labelType_DEFAULT) );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );

                // synchronization timestamps
                data1.clear();
                // Both sync timestamps start at "0"; these rows exist before SyncTriggers is
                // called at the end of this method.
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appParam_isync_db_updt_ts) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "0" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                data1.clear();
                data1.put( res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appParam_isync_db_sync_ts) );
                data1.put( res.getString(R.string.tc_cfg_param_value), "0" );
                rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
			}	// if
		}	// if
		//---------------- Servants ----------------
		long [] rb_id_servant = new long[20];
		// Holds the ids of the non-separator resources in insert order; ten slots get used. Unused
		// slots stay 0, and the price loop treats the first 0 as the end of the list.
		long [] rb_id_resources = new long[20];
		// Indexed by resource slot and then price slot. The price loop fills 10 by 4 of it, and
		// the reservation seed picks entries by these indexes.
		long [][] rb_id_rprice = new long[20][10]; 	// record id's for resource price list
		// The service seed fills only the first four slots.
		long [] rb_id_srvc = new long[17];
		
		// From here on, each table is probed by selecting _id with limit 1, and a query that
		// throws is read as a missing table.
		tbl = res.getString( R.string.db_tbl_servant );

		boolean servantExists = false;
		try {
            // The probe cursor stays in c until the next section closes it before reusing the
            // variable.
            c = dbHelper.getWritableDatabase( ).query( tbl, maxcolumn, "", where, groupby, having, orderby, limit);
            servantExists = true;

        }
		catch ( Exception ex ) { servantExists = false; }
		
		// The table is created and seeded only when the probe threw. An existing table, even an
		// empty one, gets no sample groups, and rb_id_servant stays all zeros.
		if ( servantExists == false ) {
			String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString( R.string.tc_servant_phonebook_id ) + " INTEGER DEFAULT -1," + 
					res.getString( R.string.tc_servant_name ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_servant_surname ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_servant_tel_no ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_servant_email  ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_servant_note ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_servant_is_default ) + " INTEGER DEFAULT 0," +
					res.getString( R.string.tc_servant_available ) + " INTEGER DEFAULT 1," +
					res.getString( R.string.tc_servant_const_id ) + " INTEGER," +
					res.getString( R.string.tc_grp_list_position ) + " INTEGER DEFAULT -1," +
                    res.getString( R.string.tc_rdb_id ) + " INTEGER DEFAULT -1," +
					res.getString( R.string.tc_isync_create_ts  ) + " DATETIME NOT NULL DEFAULT 0," +
					res.getString( R.string.tc_isync_updt_ts  ) + " DATETIME NOT NULL DEFAULT 0," +
					res.getString( R.string.tc_isync_deleted  ) + " INTEGER DEFAULT 0," +
					res.getString( R.string.tc_isync_synced  ) + " INTEGER DEFAULT 0 " +
					")";
			// A failing CREATE is swallowed here. If the table really is missing, the
			// insertOrThrow calls below throw out of initDatabase.
			try {
                dbHelper.getWritableDatabase( ).execSQL( sql );
            }
			catch( Exception ex ) { }
            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            dbHelper.getWritableDatabase().setLockingEnabled(true);
            data1 = new ContentValues();
            // add 15 initial servants or resource groups
            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp1_name));
            // Name and note are filled from the same resource string.
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp1_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT1_CONST_ID));
            // List positions come from entries 1 to 15 of ServantTable.slotOrder, so that array
            // needs at least 16 entries; entry 0 is not used here.
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[1] );
            // Insert ids fill rb_id_servant slots 0 to 14, and the customers and reservations
            // below take their group ids from these slots.
            rb_id_servant[0] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp2_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp2_name));
            // This is the only seeded group that sets the default flag; the other groups keep the
            // column default of 0.
            data1.put(res.getString(R.string.tc_servant_is_default), 1);
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT2_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[2] );
            rb_id_servant[1] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp3_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp3_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT3_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[3] );
            rb_id_servant[2] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp4_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp4_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT4_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[4] );
            rb_id_servant[3] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp5_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp5_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT5_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[5] );
            rb_id_servant[4] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp6_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp6_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT6_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[6] );
            rb_id_servant[5] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp7_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp7_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT7_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[7] );
            rb_id_servant[6] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp8_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp8_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT8_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[8] );
            rb_id_servant[7] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp9_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp9_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT9_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[9] );
            rb_id_servant[8] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp10_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp10_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT10_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[10] );
            rb_id_servant[9] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);


            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp11_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp11_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT11_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[11] );
            rb_id_servant[10] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp12_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp12_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT12_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[12] );
            rb_id_servant[11] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp13_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp13_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT13_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[13] );
            rb_id_servant[12] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp14_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp14_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT14_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[14] );
            rb_id_servant[13] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp15_name));
            data1.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp15_name));
            data1.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT15_CONST_ID));
            data1.put( res.getString(R.string.tc_grp_list_position),  ServantTable.slotOrder[15] );
            rb_id_servant[14] = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
		}	// if
		
		//---------------- Resources ----------------
		tbl = res.getString(R.string.db_tbl_resource);
		// The previous probe cursor is closed before c is reassigned. Each later section repeats
		// this, so only one probe cursor is open at a time.
		if ( c != null ) c.close();
		boolean resourcesExist = true;
		try {
		    // On success this cursor stays in c until the price section closes it.
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		} catch (Exception ex) {
			resourcesExist = false;
        }
		
		// Creates three resource groups. Each group starts with a separator row that is not
		// recorded in rb_id_resources, followed by its items, which are recorded.
		if ( resourcesExist == false ) {
			String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString(R.string.tc_res_shortName) + " TEXT," +
					res.getString(R.string.tc_res_note) + " TEXT," +
					res.getString(R.string.tc_res_is_default) + " INTEGER," +
					res.getString(R.string.tc_res_available) + " INTEGER," +
					res.getString(R.string.tc_res_const_id) + " INTEGER," +
					res.getString(R.string.tc_res_list_position) + " INTEGER DEFAULT 1," +
					res.getString(R.string.tc_res_child_discount) + " INTEGER DEFAULT 0," +
					res.getString(R.string.tc_res_color) + " INTEGER DEFAULT -1," +
					res.getString(R.string.tc_res_textcolor) + " INTEGER DEFAULT -460552," +
					res.getString(R.string.tc_res_isGroupSeparator) + " INTEGER DEFAULT 0," +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" +
					" )";

			// As with the other tables, a failing CREATE shows up only through the insertOrThrow
			// calls that follow it.
			try {
				dbHelper.getWritableDatabase().execSQL(sql);
            } catch (Exception ex) { }
			
            dbHelper.getWritableDatabase().setVersion(1);
            data1 = new ContentValues();
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            dbHelper.getWritableDatabase().setLockingEnabled(true);

            // Next free slot in rb_id_resources. After the three loops it is 10: three rooms,
            // three cars and four boats.
            int rb_idx = 0;

            // Rooms: num 0 is the separator and num 1 to 3 are rooms. List positions are 10 to 13
            // here, 20 to 23 for cars and 30 to 34 for boats, so sorting by position keeps each
            // separator ahead of its items.
            for (int num = 0; num < 4; num++) {
                data1.clear();
                data1.put(res.getString(R.string.tc_res_available), 1);
                data1.put(res.getString(R.string.tc_res_list_position), 10 + num);
                if (num == 0 ) {
                    data1.put(res.getString(R.string.tc_res_isGroupSeparator), 1);
                    data1.put(res.getString(R.string.tc_res_shortName ), res.getString(R.string.text_Rooms ));
                    data1.put(res.getString(R.string.tc_res_note ), res.getString(R.string.text_ResourcesGroup) + " 1");
                    // The separators (100, 200, 300) and the rooms (101 to 103) set a const id.
                    // Car and boat items leave it unset, and since that column has no default it
                    // stays NULL for them.
                    data1.put(res.getString(R.string.tc_res_const_id), 100 + num);
                    rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
                } else {
                    data1.put(res.getString(R.string.tc_res_shortName), (100 + num) + "");
                    // Example: num 2 gives short name "102" and a note of 3, then the
                    // n_person_room_no text, a space and 102.
                    data1.put(res.getString(R.string.tc_res_note), (num + 1) + res.getString(R.string.n_person_room_no) + " " + (100 + num));
                    data1.put(res.getString(R.string.tc_res_is_default), 0);
                    data1.put(res.getString(R.string.tc_res_const_id), 100 + num);
                    data1.put(res.getString(R.string.tc_res_child_discount), 50);
                    rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
                    // Only item rows take a slot, so the rooms fill slots 0 to 2.
                    rb_id_resources[rb_idx++] = rb_id;
                }
            }   // for

            // Cars fill slots 3 to 5, and they set their own background and text colours instead
            // of using the column defaults.
            for (int num = 0; num < 4; num++) {
                data1.clear();
                data1.put( res.getString(R.string.tc_res_available), 1 );
                data1.put( res.getString(R.string.tc_res_list_position),  20+num );
                if ( num == 0 ) {
                    data1.put( res.getString(R.string.tc_res_isGroupSeparator), 1 );
                    data1.put( res.getString(R.string.tc_res_shortName ), res.getString( R.string.text_Cars ) );
                    data1.put( res.getString(R.string.tc_res_note ),      res.getString(R.string.text_ResourcesGroup) + " 2" );
                    data1.put( res.getString(R.string.tc_res_const_id ), 200 + num );
                    rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                }
                else {
                    data1.put( res.getString(R.string.tc_res_shortName), res.getString( R.string.car_id_prefix ) + (num-2) );
                    data1.put( res.getString(R.string.tc_res_note), (num-2) + res.getString( R.string.n_doors_car_no) + " " + (num-2) );
                    data1.put( context.getString(R.string.tc_res_color), 0xFF00427B ); // dark blue
                    data1.put( context.getString(R.string.tc_res_textcolor), 0xFFFFFFFF );	// white
                    rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                    rb_id_resources[rb_idx++] = rb_id;
                }
            }	// for
            // Boats: num 0 is the separator, num 1 the single sea yacht in slot 6, and num 2 to 4
            // the motor boats in slots 7 to 9.
            for (int num = 0; num < 5; num++) {
                data1.clear();
                data1.put( res.getString(R.string.tc_res_available), 1 );
                data1.put( res.getString(R.string.tc_res_list_position),  30+num );
                if ( num == 0 ) {
                    data1.put( res.getString(R.string.tc_res_isGroupSeparator), 1 );
                    data1.put( res.getString(R.string.tc_res_shortName ), res.getString( R.string.text_Boats ) );
                    data1.put( res.getString(R.string.tc_res_note ),      res.getString(R.string.text_ResourcesGroup) + " 3" );
                    data1.put( res.getString(R.string.tc_res_const_id ), 300 + num );
                    rb_id = dbHelper.getWritableDatabase().insertOrThrow( tbl, null, data1 );
                }
                else {
                    // Only num 1 takes the yacht branch; every other item in this loop takes the
                    // motor boat branch and its colour pair.
                    if ( num == 1 ) {   // sea yacht
                        data1.put( res.getString(R.string.tc_res_shortName), res.getString(R.string.sea_yacht_prefix) + (num-8) );
                        data1.put( res.getString(R.string.tc_res_note),      res.getString(R.string.sea_yacht) + " " + (num-8) );
                        data1.put( context.getString(R.string.tc_res_color), 0xFF666900 ); // olive
                        data1.put( context.getString(R.string.tc_res_textcolor), 0xFFFFFFFF );	// white
                    }
                    else {
                        data1.put( res.getString(R.string.tc_res_shortName), res.getString( R.string.motor_boat_prefix ) + (num-5) );
                        data1.put( res.getString(R.string.tc_res_note),      res.getString(R.string.motor_boat) + " " + (num-5) );
                        data1.put( context.getString(R.string.tc_res_color), 0xFF5B001C ); // dark red
                        data1.put( context.getString(R.string.tc_res_textcolor), 0xFFFFFFFF );	// white
                    }
                    rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
                    // After this loop rb_idx is 10, and slots 10 to 19 stay 0.
                    rb_id_resources[rb_idx++] = rb_id;
                }
            }   // for
		}	// if

		//---------------- Resource prices ----------------
		tbl = res.getString( R.string.db_tbl_resourceprice );
		// Closes the resource probe cursor before the price probe reuses c.
		if ( c != null ) c.close();
		
		try {
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		    b = true;
		}
		catch ( Exception ex ) { b = false; }
		
		// Seeds four prices for every resource id collected above. That needs the resource section
		// to have inserted rows in this same call; otherwise the array is all zeros.
		if ( b == false ) {
			String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString(R.string.tc_rp_name) + " TEXT    DEFAULT ''," +
					res.getString(R.string.tc_rp_price) + " REAL \tDEFAULT  0.0," +
					res.getString(R.string.tc_rp_resource_id) + " INTEGER DEFAULT  -1," +
                    res.getString(R.string.tc_rp_charge_type) + " INTEGER DEFAULT -9997" +
					" )";
			try {
                dbHelper.getWritableDatabase().execSQL(sql);
            } catch (Exception ex) { }
            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            data1 = new ContentValues();
            // The two arrays are parallel: entry n of the names goes with entry n of the prices.
            int [] rp_def_list_name  = { R.string.test_resPrice1_name, R.string.test_resPrice2_name, R.string.test_resPrice3_name, R.string.test_resPrice4_name};
            int [] rp_def_list_price = { R.string.test_resPrice1_price, R.string.test_resPrice2_price, R.string.test_resPrice3_price, R.string.test_resPrice4_price};
            //---
            for ( int num1=0; num1<rb_id_resources.length && rb_id_resources[num1] != 0; num1++ ) {
                // The outer loop stops at the first 0 slot. Slots 0 to 9 hold ids and slot 10 is
                // 0, so it runs 10 times and inserts 40 price rows. If the resource table already
                // existed, slot 0 is 0 and no prices are inserted.
                for ( int num2=0; num2<4; num2++ ) {
                    data1.clear();
                    data1.put( res.getString(R.string.tc_rp_name), res.getString(rp_def_list_name[num2]) );
                    // The price text from resources goes into a REAL column, where SQLite converts
                    // numeric text to a real number and keeps any other text as text.
                    data1.put( res.getString(R.string.tc_rp_price), res.getString(rp_def_list_price[num2]) );
                    // Slots 0 to 2 are the rooms, which get charge type -9996; every other
                    // resource keeps the column default of -9997.
                    if ( num1 < 3 ) data1.put( res.getString(R.string.tc_rp_charge_type), -9996 );
                    data1.put( res.getString(R.string.tc_rp_resource_id), rb_id_resources[num1] );
                    rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
                    // Recorded so the reservation seed can pick a price row of the same resource
                    // slot, for example rb_id_rprice[3][1] for the resource in slot 3.
                    rb_id_rprice[num1][num2] = rb_id;
                }	// for - add 4 rprices for given resource
            }	// for - go through resources
		}	// if
		
		//-------------- Services ---------------
		tbl = res.getString( R.string.db_tbl_service );
		// Closes the price probe cursor before the service probe.
		if ( c != null ) c.close();

		try {
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		    b = true;
		}
		catch ( Exception ex ) { b=false; }
		// Inserts four sample services, whose ids go to rb_id_srvc slots 0 to 3 for the
		// reservation service lists.
		if ( b == false ) {
			// create table tbl
			String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString(R.string.tc_srvc_name) + " TEXT    DEFAULT ''," +
					res.getString(R.string.tc_srvc_note) + " TEXT    DEFAULT ''," +
					res.getString(R.string.tc_srvc_is_default) + " INTEGER DEFAULT  0," +
					res.getString(R.string.tc_srvc_enabled) + " INTEGER DEFAULT  1," + 
					res.getString(R.string.tc_srvc_charge_type) + " INTEGER DEFAULT -9999," +
					res.getString(R.string.tc_srvc_price) + " REAL DEFAULT 0.0," +
					res.getString(R.string.tc_srvc_charge_per) + " INTEGER DEFAULT -9995," +
                    res.getString(R.string.tc_srvc_child_discount) + " INTEGER DEFAULT 0" +
					")";
			try {
                dbHelper.getWritableDatabase().execSQL(sql);
            } catch (Exception ex) { }
            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            data1 = new ContentValues();
            // The four arrays are parallel: entry n of the names, notes, prices and types
            // describes one service.
            int [] sv_def_list_name  = { R.string.test_srvc7_name, R.string.test_srvc8_name, R.string.test_srvc10_name, R.string.test_srvc11_name };
            int [] sv_def_list_note  = { R.string.test_srvc7_descr, R.string.test_srvc8_descr, R.string.test_srvc10_descr, R.string.test_srvc11_descr };
            int [] sv_def_list_price = { R.string.test_srvc7_price, R.string.test_srvc8_price, R.string.test_srvc10_price, R.string.test_srvc11_price };
            int [] sv_type = { -9997, -9997, -9996, -9999 };
            //---
            for ( int num2=0; num2<4; num2++ ) {
                data1.clear();
                data1.put(res.getString(R.string.tc_srvc_name), res.getString(sv_def_list_name[num2]));
                data1.put(res.getString(R.string.tc_srvc_note), res.getString(sv_def_list_note[num2]));
                // Exactly one service, the first, is marked as default.
                if ( num2 == 0 ) data1.put(res.getString(R.string.tc_srvc_is_default), 1);
                else data1.put(res.getString(R.string.tc_srvc_is_default), 0);
                // Unlike the resource prices, service prices are parsed in Java. A resource string
                // that is not a valid double throws NumberFormatException and ends initDatabase.
                data1.put(res.getString(R.string.tc_srvc_price), Double.parseDouble(res.getString(sv_def_list_price[num2])));
                data1.put(res.getString(R.string.tc_srvc_charge_type), sv_type[num2] );
                // Every sample service gets a child discount of 50, the same value the rooms get
                // in the resource seed.
                data1.put(res.getString(R.string.tc_srvc_child_discount), 50);
                rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
                rb_id_srvc[num2] = rb_id;
            }	// for
		}	// if

		//-------------- Users ---------------
        tbl = res.getString( R.string.db_tbl_user );
        // Closes the service probe cursor before the user probe.
        if ( c != null ) c.close();
        // These customer ids stay 0 unless this section creates and seeds the table; the
        // reservation and timeline seeds use them either way.
        long cust1 = 0, cust2=0, cust3=0, cust4=0, cust5=0, cust6=0;

        try {
            c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
            b = true;
        }
        catch ( Exception ex ) { b=false; }
        // Inserts six sample customers, assigned in turn to group slots 0 to 5.
        if ( b == false ) {
            // create table tbl
            String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.tc_user_group_id) + " INTEGER," +
                    res.getString(R.string.tc_user_phonebook_id) + " INTEGER," +
                    res.getString(R.string.tc_user_name) + " TEXT," +
                    res.getString(R.string.tc_user_surname) + " TEXT, " +
                    res.getString(R.string.tc_user_tel_no) + " TEXT, " +
                    res.getString(R.string.tc_user_email) + " TEXT," +
                    res.getString(R.string.tc_user_address)+ " TEXT DEFAULT '', " +
                    res.getString(R.string.tc_user_note) + " TEXT," +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" +
                    " )";
			try {
                dbHelper.getWritableDatabase().execSQL(sql);
            } catch (Exception ex) { }
            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            dbHelper.getWritableDatabase().setLockingEnabled(true);
            data1 = new ContentValues();

            data1.clear();
            // The group id comes from the servant seed and is 0 when the servant table existed
            // before this call.
            data1.put(res.getString(R.string.tc_user_group_id), rb_id_servant[0]);
            data1.put(res.getString(R.string.tc_user_phonebook_id), -1);
            data1.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer1_surname));
            data1.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer1_name));
            data1.put(res.getString(R.string.tc_user_tel_no), "+41601601601");
            data1.put(res.getString(R.string.tc_user_email), "ema@ema1.com");
            data1.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_1");
            data1.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer1_note));
            // rb_id and cust1 get the same insert id. cust1 is also the parent of every timeline
            // entry seeded at the end.
            rb_id = cust1 = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_user_group_id), rb_id_servant[1]);
            data1.put(res.getString(R.string.tc_user_phonebook_id), -1);
            data1.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer2_surname));
            data1.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer2_name));
            data1.put(res.getString(R.string.tc_user_tel_no), "+42602602602");
            data1.put(res.getString(R.string.tc_user_email), "ema@ema2.com");
            data1.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_2");
            data1.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer2_note));
            rb_id = cust2 = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_user_group_id), rb_id_servant[2] );
            data1.put(res.getString(R.string.tc_user_phonebook_id), -1);
            data1.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer3_surname));
            data1.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer3_name));
            data1.put(res.getString(R.string.tc_user_tel_no), "+43603603603");
            data1.put(res.getString(R.string.tc_user_email), "ema@ema3.com");
            data1.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_3");
            data1.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer3_note));
            rb_id = cust3 = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_user_group_id), rb_id_servant[3] );
            data1.put(res.getString(R.string.tc_user_phonebook_id), -1);
            data1.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer4_surname));
            data1.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer4_name));
            data1.put(res.getString(R.string.tc_user_tel_no), "+44604604604");
            data1.put(res.getString(R.string.tc_user_email), "ema@ema4.com");
            data1.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_4");
            data1.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer4_note));
            rb_id = cust4 = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_user_group_id), rb_id_servant[4] );
            data1.put(res.getString(R.string.tc_user_phonebook_id), -1);
            data1.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer5_surname));
            data1.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer5_name));
            data1.put(res.getString(R.string.tc_user_tel_no), "+45605605605");
            data1.put(res.getString(R.string.tc_user_email), "ema@ema5.com");
            data1.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_5");
            data1.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer5_note));
            rb_id = cust5 = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);

            data1.clear();
            data1.put(res.getString(R.string.tc_user_group_id), rb_id_servant[5] );
            data1.put(res.getString(R.string.tc_user_phonebook_id), -1);
            data1.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer6_surname));
            data1.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer6_name));
            data1.put(res.getString(R.string.tc_user_tel_no), "+46606606606");
            data1.put(res.getString(R.string.tc_user_email), "ema@ema6.com");
            data1.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_6");
            data1.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer6_note));
            rb_id = cust6 = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
		} // if

		//---------------- Customer photos ----------------
		tbl = res.getString( R.string.db_tbl_cuphoto );
		// Closes the user probe cursor before the photo probe.
		if ( c != null ) c.close();

		try {
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		    b = true;
		}
		catch ( Exception ex ) { b=false; }
		// The photo table is created empty, with no sample rows.
		if ( b == false ) {
			// create table tbl
			String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString(R.string.tc_cuphoto_cuId) + " INTEGER DEFAULT -1," +
					res.getString(R.string.tc_cuphoto_fname) + " TEXT DEFAULT ''," +
					res.getString(R.string.tc_cuphoto_title) + " TEXT DEFAULT ''," +
			        res.getString(R.string.tc_cuphoto_descr) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" +
                    " )";
			try {
				dbHelper.getWritableDatabase( ).execSQL( sql );
			}
			catch( Exception ex ) { }
		}	// if

		//---------------- Reservations ----------------
		tbl = res.getString( R.string.db_tbl_reservation );
		// Closes the photo probe cursor before the reservation probe.
		if ( c != null ) c.close();
		try {
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		    b = true;
		}
		catch ( Exception ex ) { b=false; }
		
		// Creates the reservation table and seven sample reservations spread over today, tomorrow
		// and the day after. Defaults such as the initial state and the price-editable column are
		// read from resources and a static field while the SQL is built, so they are fixed when
		// the table is created.
		if ( b == false ) {
			// create table tbl
			String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString(R.string.tc_reservation_title) + " TEXT DEFAULT ''," +
					res.getString(R.string.tc_reservation_year) + " INTEGER," +
					res.getString(R.string.tc_reservation_month) + " INTEGER," +
					res.getString(R.string.tc_reservation_day) + " INTEGER," +
					res.getString(R.string.tc_reservation_duration) + " INTEGER," +
					res.getString(R.string.tc_reservation_user_id) + " INTEGER DEFAULT -1," +
					res.getString(R.string.tc_reservation_srvc_id) + " INTEGER DEFAULT -1," +
					res.getString(R.string.tc_reservation_state) + " INTEGER DEFAULT " + res.getInteger(R.integer.APPOINTMENT_STATE_OK) + "," +
					res.getString(R.string.tc_reservation_note) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1," + 		// db record id
                    res.getString(R.string.tc_reminder_period_type) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_reminder_mode) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_sms_reminder_mode) + " INTEGER DEFAULT -1," +
			        res.getString(R.string.tc_rsv_persons_list ) + " TEXT DEFAULT '', " +
					res.getString(R.string.tc_rsv_group_dbId ) + " INTEGER DEFAULT -1," +
			        res.getString(R.string.tc_rsv_progress_note) + " TEXT DEFAULT ''," +
			        res.getString(R.string.tc_rsv_paymentUnit ) + " TEXT DEFAULT ''," +
			        res.getString(R.string.tc_rsv_paymentTotal ) + " REAL DEFAULT 0.0," +
                    res.getString(R.string.tc_rsv_paymentDiscount ) + " REAL DEFAULT 0.0," +
			        res.getString(R.string.tc_rsv_paymentAdvance ) + " REAL DEFAULT 0.0," +
			        res.getString(R.string.tc_rsv_paymentDeposit ) + " REAL DEFAULT 0.0," + 
			        res.getString(R.string.tc_rsv_srvcs ) + " TEXT DEFAULT ''," +
			        res.getString(R.string.tc_rsv_res_price_id ) + " INTEGER DEFAULT -1," + 
			        res.getString(R.string.tc_rsv_price_editable ) + " INTEGER DEFAULT " + PaymentUnitsPopup2.defaultPaymentUnit + "," +
			        res.getString(R.string.tc_rsv_adults_cnt) + " INTEGER DEFAULT 1," +
			        res.getString(R.string.tc_rsv_children_cnt) + " INTEGER DEFAULT 0" +
					")";
			// A failing CREATE is caught here, and the inserts below then throw out of
			// initDatabase.
			try {
				dbHelper.getWritableDatabase( ).execSQL( sql );
			}
			catch( Exception ex ) { }
			// One ContentValues serves all seven reservations; clear before each one keeps columns
			// of one reservation out of the next.
			ContentValues ud1 = new ContentValues();
			// rsv_calendar is moved day by day for reservations 2, 4, 5 and 7, while cal stays on
			// today for reservations 1, 3 and 6.
			Calendar rsv_calendar = Calendar.getInstance();
			Calendar cal = Calendar.getInstance();

            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            dbHelper.getWritableDatabase().setLockingEnabled(true);

			// add 7 initial reservations
			long [] cust = new long[30];
			// Fills slots 0 to 23 with the six customer ids four times over, and slots 24 to 29
			// stay 0. Only slots 0 to 3 are read below, since rsv_ix only goes from 0 to 3.
			for ( int num = 0; num<4; num++ ) {
				cust[6*num + 0] = cust1;
				cust[6*num + 1] = cust2;
				cust[6*num + 2] = cust3;
				cust[6*num + 3] = cust4;
				cust[6*num + 4] = cust5;
				cust[6*num + 5] = cust6;
			}	// for
			// Index into cust: 0 for reservation 1, 1 for reservation 2, 2 for reservation 3, and
			// 3 for reservations 4 and 6.
			int rsv_ix = 0;
			//
			rsv_calendar.set( Calendar.YEAR, cal.get( Calendar.YEAR ) );
			// Copies today's date into rsv_calendar; the time of day stays as Calendar.getInstance
			// set it. Calendar.MONTH is zero-based, so January is stored as 0 in the month columns
			// below.
			rsv_calendar.set( Calendar.MONTH, cal.get( Calendar.MONTH ) );
			rsv_calendar.set( Calendar.DAY_OF_MONTH, cal.get( Calendar.DAY_OF_MONTH ) );
			//------
			String payTypes = readConfigValue( context, context.getString(R.string.appCfg_paymentUnits ) );
			// A missing setting becomes an empty string, so the split below never runs on null.
			payTypes = ( payTypes == null ) ? "" : payTypes.trim();
			// Splits on every comma and every space. Example: "$, EUR, USD" gives "$", "", "EUR",
			// "", "USD", and only entry 0 is read. An empty list gives a single empty token.
			String[] payTypesSplt = payTypes.split("[,\\ ]");
			// The first unit, with a leading space, becomes the payment unit of every sample
			// reservation except the third. With an empty list it is a single space.
			String sign = " " + payTypesSplt[0];
			// Service lists are comma-joined id:value pairs. If the services got ids 1 to 4,
			// reservation 1 gets "1:0".
			String srvcList = "" + rb_id_srvc[0]+":0";
			// 1
			ud1.clear();
			ud1.put(res.getString(R.string.tc_reservation_title), res.getString( R.string.test_title1 ) );
			ud1.put(res.getString(R.string.tc_reservation_year), cal.get(Calendar.YEAR));
			ud1.put(res.getString(R.string.tc_reservation_month), cal.get(Calendar.MONTH));
			ud1.put(res.getString(R.string.tc_reservation_day), cal.get(Calendar.DAY_OF_MONTH));
			ud1.put(res.getString(R.string.tc_reservation_duration), 3 );
			// Two customers, stored as their ids joined by a comma, for example "1,2" for customer
			// ids 1 and 2.
			ud1.put(res.getString(R.string.tc_rsv_persons_list ), cust[rsv_ix] + "," + cust[rsv_ix+1] );
            ud1.put(res.getString(R.string.tc_rsv_adults_cnt), 2 );
            ud1.put(res.getString(R.string.tc_rsv_children_cnt), 1 );
	        // Price row 0 of resource slot 0, the first room, which is also the resource set on
	        // the next line.
	        ud1.put(res.getString(R.string.tc_rsv_res_price_id), rb_id_rprice[0][0] );	
			// The srvc_id column receives a resource id here, as it does in every sample
			// reservation.
			ud1.put(res.getString(R.string.tc_reservation_srvc_id), rb_id_resources[0] );
			ud1.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK) );
			ud1.put(res.getString(R.string.tc_reservation_note), res.getString( R.string.test_appointment1_note ) );
			// The group id comes from servant slot 0 and is 0 if the servants were not seeded in
			// this call.
			ud1.put(res.getString(R.string.tc_rsv_group_dbId ), rb_id_servant[0] );
			ud1.put(res.getString(R.string.tc_rsv_paymentUnit ), sign );
			// Payment amounts are given as strings and land in REAL columns, where SQLite stores
			// the numeric text as numbers.
			ud1.put(res.getString(R.string.tc_rsv_paymentTotal ), "380" );
            ud1.put(res.getString(R.string.tc_rsv_paymentAdvance ), "100" );
            ud1.put(res.getString(R.string.tc_rsv_paymentDeposit ), "100" );
			ud1.put(res.getString(R.string.tc_rsv_srvcs ), srvcList );
			rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, ud1);
			// 2
			ud1.clear();
			// With rsv_ix at 1, this reservation lists the customers in cust slots 1 and 2.
			rsv_ix++;
			// Moves to tomorrow. Calendar.add rolls over the end of a month or year, so the last
			// day of a month becomes day 1 of the next, and the month and year columns follow.
			rsv_calendar.add( Calendar.DAY_OF_MONTH, 1 );
			ud1.put(res.getString(R.string.tc_reservation_title), res.getString( R.string.test_title2 ) );
			ud1.put(res.getString(R.string.tc_reservation_year), rsv_calendar.get(Calendar.YEAR));
			ud1.put(res.getString(R.string.tc_reservation_month), rsv_calendar.get(Calendar.MONTH));
			ud1.put(res.getString(R.string.tc_reservation_day), rsv_calendar.get(Calendar.DAY_OF_MONTH));
			ud1.put(res.getString(R.string.tc_reservation_duration), 4 );
			ud1.put(res.getString(R.string.tc_rsv_persons_list), cust[rsv_ix] + "," + cust[rsv_ix+1] );
            ud1.put(res.getString(R.string.tc_rsv_adults_cnt), 2 );
            ud1.put(res.getString(R.string.tc_rsv_children_cnt), 2 );
            ud1.put(res.getString(R.string.tc_rsv_res_price_id), rb_id_rprice[1][0] );
	        ud1.put(res.getString(R.string.tc_reservation_srvc_id), rb_id_resources[1] );
			ud1.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK) );
			ud1.put(res.getString(R.string.tc_reservation_note), res.getString( R.string.test_appointment2_note ) );
			ud1.put(res.getString(R.string.tc_rsv_group_dbId ), rb_id_servant[1] );
			ud1.put(res.getString(R.string.tc_rsv_paymentUnit ), sign );
			ud1.put(res.getString(R.string.tc_rsv_paymentTotal ), "600" );
			ud1.put(res.getString(R.string.tc_rsv_paymentAdvance ), "200" );
			ud1.put(res.getString(R.string.tc_rsv_paymentDeposit ), "100" );
			rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, ud1);
			// 3
			ud1.clear();
			rsv_ix++;
			// Reservation 3 gets the first and the fourth service; with service ids 1 to 4 this
			// string is "1:0,4:0".
			srvcList = "" + rb_id_srvc[0]+":0," + rb_id_srvc[3]+":0";
			ud1.put(res.getString(R.string.tc_reservation_title), res.getString( R.string.test_title3 ) );
			ud1.put(res.getString(R.string.tc_reservation_year), cal.get(Calendar.YEAR));
			ud1.put(res.getString(R.string.tc_reservation_month), cal.get(Calendar.MONTH));
			ud1.put(res.getString(R.string.tc_reservation_day), cal.get(Calendar.DAY_OF_MONTH));
			ud1.put(res.getString(R.string.tc_reservation_duration), 5 );
			// A single customer is stored as one id, without a comma.
			ud1.put(res.getString(R.string.tc_rsv_persons_list), "" + cust[rsv_ix] );
            ud1.put(res.getString(R.string.tc_rsv_adults_cnt), 1 );
            ud1.put(res.getString(R.string.tc_rsv_res_price_id), rb_id_rprice[3][1] );
            ud1.put(res.getString(R.string.tc_reservation_srvc_id), rb_id_resources[3] );
			ud1.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK) );
			ud1.put(res.getString(R.string.tc_reservation_note), res.getString( R.string.test_appointment3_note ) );
			ud1.put(res.getString(R.string.tc_rsv_group_dbId ), rb_id_servant[2] );
			// The only sample reservation with a fixed unit rather than the first configured one.
			ud1.put(res.getString(R.string.tc_rsv_paymentUnit ), "USD" );
			ud1.put(res.getString(R.string.tc_rsv_paymentTotal ), "245" );
			ud1.put(res.getString(R.string.tc_rsv_paymentAdvance ), "100" );
            ud1.put(res.getString(R.string.tc_rsv_paymentDeposit ), "80" );
			ud1.put(res.getString(R.string.tc_rsv_srvcs ), srvcList );
			rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, ud1);
			// 4
			ud1.clear();
			rsv_ix++;
			// rsv_calendar moves on to the day after tomorrow for reservation 4.
			rsv_calendar.add( Calendar.DAY_OF_MONTH, 1 );
			// With service ids 1 to 4 this builds ",2:0,3:3".
			srvcList = "," + rb_id_srvc[1]+":0," + rb_id_srvc[2]+":3";
			ud1.put(res.getString(R.string.tc_reservation_title), res.getString( R.string.test_title4 ) );
			ud1.put(res.getString(R.string.tc_reservation_year), rsv_calendar.get(Calendar.YEAR));
			ud1.put(res.getString(R.string.tc_reservation_month), rsv_calendar.get(Calendar.MONTH));
			ud1.put(res.getString(R.string.tc_reservation_day), rsv_calendar.get(Calendar.DAY_OF_MONTH));
			ud1.put(res.getString(R.string.tc_reservation_duration), 1 );
			ud1.put(res.getString(R.string.tc_rsv_persons_list), "" + cust[rsv_ix] );
            ud1.put(res.getString(R.string.tc_rsv_adults_cnt), 1 );
            ud1.put(res.getString(R.string.tc_rsv_res_price_id), rb_id_rprice[4][0] );
            ud1.put(res.getString(R.string.tc_reservation_srvc_id), rb_id_resources[4] );
			ud1.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK) );
			ud1.put(res.getString(R.string.tc_reservation_note), res.getString( R.string.test_appointment4_note ) );
			ud1.put(res.getString(R.string.tc_rsv_group_dbId ), rb_id_servant[3] );
			ud1.put(res.getString(R.string.tc_rsv_paymentUnit ), sign );
			ud1.put(res.getString(R.string.tc_rsv_paymentTotal ), "65" );
			ud1.put(res.getString(R.string.tc_rsv_paymentAdvance ), "65" );
            ud1.put(res.getString(R.string.tc_rsv_paymentDeposit ), "0" );
			ud1.put(res.getString(R.string.tc_rsv_srvcs ), srvcList );
			rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, ud1);

			// 5 - from tomorrow
			rsv_calendar.add( Calendar.DAY_OF_MONTH, -1 );
			// rsv_calendar was stepped back one day, so reservation 5 starts tomorrow. It sets no
			// customer list and no service list, so those columns keep their defaults.
			ud1.clear();
			ud1.put(res.getString(R.string.tc_reservation_title), res.getString( R.string.test_title5 ) );
			ud1.put(res.getString(R.string.tc_reservation_year), rsv_calendar.get(Calendar.YEAR));
			ud1.put(res.getString(R.string.tc_reservation_month), rsv_calendar.get(Calendar.MONTH));
			ud1.put(res.getString(R.string.tc_reservation_day), rsv_calendar.get(Calendar.DAY_OF_MONTH));
			ud1.put(res.getString(R.string.tc_reservation_duration), 6 );
            // Resource slot 5 is the last car, and this takes its second price row.
            ud1.put(res.getString(R.string.tc_rsv_res_price_id), rb_id_rprice[5][1] );
            ud1.put(res.getString(R.string.tc_reservation_srvc_id), rb_id_resources[5] );
			ud1.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK) );
			ud1.put(res.getString(R.string.tc_reservation_note), res.getString( R.string.test_appointment5_note ) );
			ud1.put(res.getString(R.string.tc_rsv_group_dbId ), rb_id_servant[4] );
			ud1.put(res.getString(R.string.tc_rsv_paymentUnit ), sign );
			ud1.put(res.getString(R.string.tc_rsv_paymentTotal ), "240" );
			ud1.put(res.getString(R.string.tc_rsv_paymentAdvance ), "240" );
            ud1.put(res.getString(R.string.tc_rsv_paymentDeposit ), "1000" );
			rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, ud1);
			
            // 6
            ud1.clear();
            ud1.put(res.getString(R.string.tc_reservation_title), res.getString( R.string.test_title6 ) );
            // Reservation 6 is dated by cal, so it falls on today. It reuses rsv_ix 3 and so lists
            // the same customer as reservation 4.
            ud1.put(res.getString(R.string.tc_reservation_year), cal.get(Calendar.YEAR));
            ud1.put(res.getString(R.string.tc_reservation_month), cal.get(Calendar.MONTH));
            ud1.put(res.getString(R.string.tc_reservation_day), cal.get(Calendar.DAY_OF_MONTH));
			ud1.put(res.getString(R.string.tc_reservation_duration), 2 );
	        ud1.put(res.getString(R.string.tc_rsv_persons_list), "" + cust[rsv_ix] );
            ud1.put(res.getString(R.string.tc_rsv_adults_cnt), 1 );
            ud1.put(res.getString(R.string.tc_rsv_res_price_id), rb_id_rprice[8][0] );
            // Resource slot 8 is one of the motor boats.
            ud1.put(res.getString(R.string.tc_reservation_srvc_id), rb_id_resources[8] );
            ud1.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK) );
            ud1.put(res.getString(R.string.tc_reservation_note), res.getString( R.string.test_appointment6_note ) );
            ud1.put(res.getString(R.string.tc_rsv_group_dbId ), rb_id_servant[5] );
            ud1.put(res.getString(R.string.tc_rsv_paymentUnit ), sign );
            ud1.put(res.getString(R.string.tc_rsv_paymentTotal ), "100" );
            ud1.put(res.getString(R.string.tc_rsv_paymentAdvance ), "50" );
            ud1.put(res.getString(R.string.tc_rsv_paymentDeposit ), "50" );
            rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, ud1);

			// 7 - today, one day
			rsv_calendar.add( Calendar.DAY_OF_MONTH, -1 );
			// rsv_calendar was stepped back again, to today. Example with today as day 10:
			// reservations 1, 3, 6 and 7 start on day 10, reservations 2 and 5 on day 11, and
			// reservation 4 on day 12.
			ud1.clear();
			ud1.put(res.getString(R.string.tc_reservation_title), res.getString( R.string.test_title7 ) );
			ud1.put(res.getString(R.string.tc_reservation_year), rsv_calendar.get(Calendar.YEAR));
			ud1.put(res.getString(R.string.tc_reservation_month), rsv_calendar.get(Calendar.MONTH));
			ud1.put(res.getString(R.string.tc_reservation_day), rsv_calendar.get(Calendar.DAY_OF_MONTH));
			ud1.put(res.getString(R.string.tc_reservation_duration), 1 );
            ud1.put(res.getString(R.string.tc_rsv_res_price_id), rb_id_rprice[9][0] );
            ud1.put(res.getString(R.string.tc_reservation_srvc_id), rb_id_resources[9] );
			ud1.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK) );
			ud1.put(res.getString(R.string.tc_reservation_note), res.getString( R.string.test_appointment7_note ) );
			// Reservation 7 uses resource slot 9, the last motor boat, but the same group slot 0
			// as reservation 1.
			ud1.put(res.getString(R.string.tc_rsv_group_dbId ), rb_id_servant[0] );
			ud1.put(res.getString(R.string.tc_rsv_paymentUnit ), sign );
			ud1.put(res.getString(R.string.tc_rsv_paymentTotal ), "50" );
			ud1.put(res.getString(R.string.tc_rsv_paymentAdvance ), "50" );
            ud1.put(res.getString(R.string.tc_rsv_paymentDeposit ), "0" );
            rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, ud1);
			cal.add( Calendar.DAY_OF_MONTH, 7 );
		}	// if
		
		//------------- todo list --------------------------
		tbl = res.getString( R.string.db_tbl_todotask );
		// Closes the reservation probe cursor before the task probe.
		if ( c != null ) c.close();
		try {
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		    b = true;
		}
		catch ( Exception ex ) { b=false; }
		// Creates the task table and five sample tasks due today.
		if ( b == false ) {
			// create table tbl
			String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString(R.string.tc_todotask_due_ts) + " DATE DEFAULT -1," +
					res.getString(R.string.tc_todotask_rsv_id) + " INTEGER DEFAULT -1," +
					res.getString(R.string.tc_todotask_subitem_id) + " INTEGER DEFAULT -1," +
					res.getString(R.string.tc_todotask_subitem_type) + " INTEGER DEFAULT -1," +
					res.getString(R.string.tc_todotask_done) + " INTEGER DEFAULT 0," +
					res.getString(R.string.tc_todotask_done_ts) + " DATE DEFAULT -1," +
					res.getString(R.string.tc_todotask_title) + " TEXT DEFAULT ''," +
			        res.getString(R.string.tc_todotask_desc) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_todotask_progress) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_create_ts) + " DATE DEFAULT -1," +		// create  timestamp
					res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1, " +
                    res.getString(R.string.tc_todotask_reminder_mode) + " INTEGER DEFAULT -1" +
                    " )";
			try {
				dbHelper.getWritableDatabase( ).execSQL( sql );
			}
			catch( Exception ex ) { }			
			//--- add test data
			Calendar calendar = Calendar.getInstance();
			// Sets the time to today at 07:00:00; milliseconds keep whatever Calendar.getInstance
			// gave.
			calendar.set( Calendar.SECOND, 0 );
			calendar.set( Calendar.HOUR_OF_DAY, 7 );
			calendar.set( Calendar.MINUTE, 0 );
			// Five tasks 15 minutes apart, due at 07:00, 07:15, 07:30, 07:45 and 08:00.
			for ( int num=0; num<5; num++ ) {
				data1 = new ContentValues();
				data1.clear();
				// The due time is stored as epoch milliseconds in a column declared DATE, and
				// SQLite keeps the integer as it is.
				data1.put(res.getString(R.string.tc_todotask_due_ts), calendar.getTimeInMillis() );
				// Only the fourth task, due at 07:45, starts out done.
				if ( num == 3 ) data1.put(res.getString(R.string.tc_todotask_done), 1 );
				else data1.put(res.getString(R.string.tc_todotask_done), 0);
				// Titles are the text_Task resource followed by -1 up to -5.
				data1.put(res.getString(R.string.tc_todotask_title), res.getString(R.string.text_Task) + "-" + (num+1) );
				rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, data1);
				// Moved forward after each insert, so task n+1 is due 15 minutes after task n.
				calendar.add( Calendar.MINUTE, 15 );
			}	// for
		}	// if

		//------------- archived reservation/task --------------------------
		// create table tbl_history
		tbl = res.getString( R.string.db_tbl_history );
		// Closes the task probe cursor before the history probe.
		if ( c != null ) c.close();
		try {
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		    b = true;
		}
		catch ( Exception ex ) { b=false; }
		// The archive table is created empty; nothing is seeded into it.
		if ( b == false ) {
			String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString( R.string.tc_hist_complete_ts) + " DATE DEFAULT -1," +
                    // reservation info:
					res.getString( R.string.tc_hist_title) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_hist_td_due_ts) + " DATE DEFAULT -1," +
					res.getString( R.string.tc_hist_rsv_grp_name ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_hist_rsv_from_ts ) + " DATE DEFAULT -1," +
					res.getString( R.string.tc_hist_rsv_to_ts ) + " DATE DEFAULT -1," +
					res.getString( R.string.tc_hist_rsv_dur ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_hist_desc ) + " TEXT DEFAULT ''," +
                    res.getString( R.string.tc_hist_progress ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_hist_closing_comment ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_hist_rsv_participants_text) + " TEXT DEFAULT ''," +
                    // service info:
					res.getString( R.string.tc_hist_rsv_services_text ) + " TEXT DEFAULT ''," +
                    res.getString( R.string.tc_hist_rsv_paymentTotal ) + "  REAL DEFAULT 0.0," +
                    res.getString( R.string.tc_hist_rsv_paymentDiscount ) + "  REAL DEFAULT 0.0," +
                    res.getString( R.string.tc_hist_rsv_paymentAdvance ) + "  REAL DEFAULT 0.0," +
                    res.getString( R.string.tc_hist_rsv_paymentDeposit ) + "  REAL DEFAULT 0.0," +
                    res.getString( R.string.tc_hist_rsv_paymentUnit ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_hist_rsv_employee_text ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_hist_rsv_resource_text) + " TEXT DEFAULT ''," +

                    res.getString( R.string.tc_hist_rsv_adults_cnt) + " INTEGER DEFAULT 0," +
                    res.getString( R.string.tc_hist_rsv_children_cnt) + " INTEGER DEFAULT 0," +

                    res.getString( R.string.tc_hist_rsv_loc_lat) + " REAL DEFAULT -1.0," +
                    res.getString( R.string.tc_hist_rsv_loc_lon) + " REAL DEFAULT -1.0," +
                    // primary reservation record id
					res.getString( R.string.tc_hist_rsv_id  ) + " INTEGER DEFAULT 0," +
					res.getString( R.string.tc_hist_rsv_end_task) + " INTEGER DEFAULT 0" +
					" )";
			try {
				dbHelper.getWritableDatabase( ).execSQL( sql );
			} catch( Exception ex ) { ex.toString(); }
			new ContentValues();
			Calendar.getInstance();
		}	// if
		//------------- archived - services --------------------------
		tbl = res.getString( R.string.tbl_history_rsv_service );
		// Closes the history probe cursor before the archived-services probe.
		if ( c != null ) c.close();
		// tblExist is reused for this table and the next three, and reset to true before each
		// probe.
		boolean tblExist = true;
		try {
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		}
		catch ( Exception ex ) { tblExist=false; }
		// Archived services, and archived customers below, are created empty, with no sample rows.
		if ( tblExist == false ) {
			String sql = "CREATE TABLE " + tbl + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString( R.string.tc_hrs_hist_id ) + "  INTEGER DEFAULT 0," + 
                    res.getString( R.string.tc_hrs_srvc_id ) + "  INTEGER DEFAULT 0," +
                    res.getString( R.string.tc_hrs_srvc_name ) + " TEXT DEFAULT ''," +
                    res.getString( R.string.tc_hrs_rsv_srvc_amount ) + " INTEGER DEFAULT 0," +
                    res.getString( R.string.tc_hrs_rsv_srvc_cost ) + " REAL DEFAULT 0.0" +
                    " )";
			try {
				dbHelper.getWritableDatabase( ).execSQL( sql );
			} catch( Exception ex ) { ex.toString(); }
		}	// if
		//------------- archived - customers --------------------------
		tbl = res.getString( R.string.tbl_history_cu_rsv );
		if ( c != null ) c.close();
		tblExist = true;
		try {
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		}
		catch ( Exception ex ) { tblExist=false; }
		if ( tblExist == false ) {
			String sql = "CREATE TABLE " + tbl + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString( R.string.tc_hcur_hist_id ) + "  INTEGER DEFAULT 0," +
                    res.getString( R.string.tc_hcur_cu_id ) + "  INTEGER DEFAULT 0," +
                    res.getString( R.string.tc_hcur_cu_name ) + " TEXT DEFAULT ''" +
                    " )";
			try {
				dbHelper.getWritableDatabase( ).execSQL( sql );
			} catch( Exception ex ) { ex.toString(); }
		}	// if
		//------------- reminders --------------------------
		tbl = res.getString( R.string.tbl_reminder  );
		// Closes the archived-customers probe cursor before the reminder probe.
		if ( c != null ) c.close();
		tblExist = true;
		try {
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		}
		catch ( Exception ex ) { tblExist=false; }
		// The reminder table is created empty; no sample reminders are inserted.
		if ( tblExist == false ) {
			String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString( R.string.tc_rmd_parent_id ) + " INTEGER DEFAULT -1," +
					res.getString( R.string.tc_rmd_type ) + " INTEGER DEFAULT -1," +
					res.getString( R.string.tc_rmd_ts ) + " DATE DEFAULT 0," +
					res.getString( R.string.tc_rmd_lastfired_ts ) + " DATE DEFAULT 0 " +
					")";
			try {
				dbHelper.getWritableDatabase( ).execSQL( sql );
			} catch( Exception ex ) { }
			Calendar cal1 = Calendar.getInstance();
			cal1.set( Calendar.SECOND, 0 );
		}	// if
		
		
		//------------- history timeline --------------------------
		tbl = res.getString( R.string.tbl_timeline  );
		// Closes the reminder probe cursor before the timeline probe.
		if ( c != null ) c.close();
		tblExist = true;
		try {
		    c = dbHelper.getWritableDatabase().query(tbl, maxcolumn, "", where, groupby, having, orderby, limit);
		}
		catch ( Exception ex ) { tblExist=false; }
		// Creates the timeline table and eleven sample entries, all attached to the first seeded
		// customer.
		if ( tblExist == false ) {
			String sql = "CREATE TABLE " + tbl + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString( R.string.tc_tmln_parent_id ) + " INTEGER DEFAULT 0," +
					res.getString( R.string.tc_tmln_ts ) + " DATE DEFAULT 0," +
					res.getString( R.string.tc_tmln_title ) + " TEXT DEFAULT ''," +
					res.getString( R.string.tc_tmln_note  ) + " TEXT DEFAULT '' " +
					")";
			try {
				dbHelper.getWritableDatabase( ).execSQL( sql );
			} catch( Exception ex ) { }
			// Starts from the current moment, with milliseconds cleared.
			Calendar cal1 = Calendar.getInstance();
			cal1.set( Calendar.MILLISECOND, 0 );
			ContentValues cv = new ContentValues();
			// Each pass goes back one day, sets the minutes to 15, then goes forward 12 hours, so
			// each entry lands 12 hours before the one before it. Example starting at 09:40 on day
			// D: 21:15 on D-1, 09:15 on D-1, 21:15 on D-2, 09:15 on D-2, and so on, down to 21:15
			// on D-6 for the eleventh.
			for ( int num=0; num<11; num++ ) {
				cal1.add( Calendar.DAY_OF_YEAR, -1 );
				cal1.set( Calendar.SECOND, 0 );
				cal1.set( Calendar.MINUTE, 15 );
				cal1.add( Calendar.HOUR_OF_DAY, 12 );
				cal1.set( Calendar.MILLISECOND, 0 );
				cv.clear();
				// cust1 is 0 when the user table existed before this call, and the entries then
				// get parent 0.
				cv.put( context.getString(R.string.tc_tmln_parent_id), cust1 );
				cv.put( context.getString(R.string.tc_tmln_ts), cal1.getTimeInMillis() );
				cv.put( context.getString(R.string.tc_tmln_title), context.getString(R.string.text_Title) + "-" + num );
				StringBuilder sb = new StringBuilder( );
				// Entry num gets min(num+1, 10) description lines joined by newlines: entry 0 has
				// one line, while entries 9 and 10 both have ten.
				for ( int num1=0; num1<=num && num1<10; num1++ ) {
					if ( num1 > 0 ) sb.append( "\n" );
					sb.append( context.getString(R.string.text_Description) + " text " + num1 );
				}	// for
				cv.put( context.getString(R.string.tc_tmln_note), sb.toString( ) );
				// An insert failure throws out of initDatabase, after the earlier tables have
				// already been created.
				rb_id = dbHelper.getWritableDatabase().insertOrThrow(tbl, null, cv);
			}	// for
		}	// if
				
		//------------------------------
		if ( c != null) c.close();
        // The helper is closed before the sync setup. SyncTriggers receives only the context and
        // runs after every table above exists.
        dbHelper.close();	// close db handle
        SyncTriggers.createTimestampTable(context);
        SyncTriggers.createTriggers(context);
		// Reached on every normal run, whether or not any table was created; CREATE failures
		// swallowed above do not change this result.
		return true;
	}	// initDatabase()
	
	/**
	 * Instance form of writeConfigValue. It updates the value of an existing key through a fresh
	 * helper and inserts nothing for a missing key. A null value is stored as the text null, and
	 * database exceptions propagate to the caller.
	 */
	public void setConfigValue( String key, String value ) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
		ContentValues data1 = null;
		data1 = new ContentValues();
		String [] fvalues = new String[] { key };
		String where = context.getString(R.string.tc_cfg_param_name) + " = ?";
        String tbl = context.getResources().getString(R.string.db_tbl_config);
		data1.clear();
		data1.put( context.getString(R.string.tc_cfg_param_value), "" + value );
        dbHelper.getWritableDatabase().update(tbl, data1, where, fvalues);
        dbHelper.close();
	}	// setConfigValue()


}
