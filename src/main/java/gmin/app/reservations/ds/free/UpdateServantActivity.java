/*
 * Edits the name and note of one servant row, chosen by the "servant_id" extra. onCreate wires the
 * form and reads the table name from resources. onStart loads the row into the fields each time
 * the screen starts. OK writes the trimmed text back by _id and finishes with RESULT_OK; Cancel
 * finishes with RESULT_CANCELED. Both return the id as "servant_db_id". A sort button opens
 * SetGrpListPositionAct for the same id.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.FooterAnimator;
import app.reservations.core.ThemeUtils;

public class UpdateServantActivity extends Activity {
	
	/**
	 * Stays -1 until the "servant_id" extra supplies a row id; while it is -1 the sort button does
	 * nothing.
	 */
	long servantId = -1;
	
	private EditText txtViewName = null;
	private EditText txtViewNote = null;

	private Dialog dialog = null;
	
	private FooterAnimator    helper;
	
	/**
	 * Static table name set in onCreate. onStart and the OK handler both read it, so it must be
	 * assigned before either runs.
	 */
	private static String servantTable;
	
//==================== DATA MANAGEMENT OPERATIONS =====================================//	
	
	private void loadServant(long servantId) {
		// Opens a helper for this call and closes it at the end, after the cursor is closed.
		// Column names come from string resources, so they have to match the table schema.
		SQLiteOpenHelper databaseHelper = new DatabaseHelper(getApplicationContext());
		
		// open database, find servant and store parameters in text fields
		String colNames[] = new String[] {"_id", 
				getApplicationContext().getResources().getString(R.string.tc_servant_name), 
				getApplicationContext().getResources().getString(R.string.tc_servant_surname), 
				getApplicationContext().getResources().getString(R.string.tc_servant_note), 
				getApplicationContext().getResources().getString(R.string.tc_grp_list_position), 
				getApplicationContext().getResources().getString(R.string.tc_servant_const_id)};
		String select[] = new String[] {String.valueOf(servantId)};
		
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = db.query(servantTable, colNames, "_id = ?", select, null, null, null, null);
		
		// An empty result leaves the fields as they were. The list position is stored from zero
		// and shown from one, so a stored 2 shows as "3".
		if (c != null && c.moveToFirst()) {
       	
			txtViewName.setText(c.getString(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_name))));
			txtViewNote.setText(c.getString(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_note))));
			((Button) findViewById(R.id.dialog_position_btn)).setText("" 
					+ (c.getInt(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_grp_list_position))) + 1));
		}
		if (c != null) c.close();
		
		databaseHelper.close();
	}
	
//================ END OF DATA MANAGEMENT OPERATIONS =================================//	
//================ MAIN FORM OPERATIONS ==============================================//
	
	// ======================= Button Response ==========================================
	
	public boolean onButtonClick(View v) {
		Intent intent = new Intent();
		
		if (v.getId() == R.id.ok_btn) {			
			
			// Only the name and note are written; the row is matched on _id with servantId bound
			// as the argument.
			SQLiteOpenHelper databaseHelper = new DatabaseHelper(getApplicationContext());
			ContentValues initialValues = new ContentValues();
			String select[] = null;
			
	    	initialValues.clear();
	    	initialValues.put(getApplicationContext().getResources().getString(R.string.tc_servant_name), txtViewName.getText().toString().trim());
	    	initialValues.put(getApplicationContext().getResources().getString(R.string.tc_servant_note), txtViewNote.getText().toString().trim());
	    	
	    	select = new String[] {String.valueOf(servantId)};
	    	
	    	SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.update(servantTable, initialValues, "_id = ?", select);
	        
			databaseHelper.close();

			intent.putExtra("servant_db_id", servantId);
	        setResult(RESULT_OK, intent);
			UpdateServantActivity.this.finish();
			
		}
		
		
		if (v.getId() == R.id.cancel_btn) {			
			intent.putExtra("servant_db_id", servantId);

	        setResult(RESULT_CANCELED, intent);		
			UpdateServantActivity.this.finish();				
		}
		
		return true;
	}

		  
//=====================================================================================//
// =================  ACTIVITY MANAGEMENT ============================================//
	  
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is applied and the title feature requested before setContentView, as Android
		// requires for window features.
		ThemeUtils.applyTheme(this);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.edit_cu_group);        
        
        if (getIntent() != null) {
        	if (getIntent().hasExtra("servant_id")) servantId = getIntent().getLongExtra("servant_id", -1);
        }

       	txtViewName = (EditText) findViewById(R.id.cu_group_name);
       	txtViewNote = (EditText) findViewById(R.id.note);

       	// hide delete button
       	((LinearLayout)((ImageButton) findViewById(R.id.ok_btn)).getParent()).removeView(findViewById(R.id.delete_btn));
       	
       	// The delete button has just been removed from the parent of the OK button, which must be
       	// a LinearLayout for the cast to hold. The table name is read here so it is ready before
       	// onStart.
       	servantTable = getApplicationContext().getResources().getString(R.string.db_tbl_servant);

		//*************** sort groups btn
		((ImageView) findViewById(R.id.sort_groups_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View sv) {
				if (servantId == -1) return;
				
				Intent intent = new Intent(getApplicationContext(), SetGrpListPositionAct.class); 
				intent.putExtra("id", servantId);
				// The request code works out to 12523.
				startActivityForResult(intent, 125 * 100 + 23);
			}
		});

	    //**************** button listeners *******************************
		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			onButtonClick(v);
		    		}
		    	});
		((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			onButtonClick(v);
		    		}
		    	});
		
		
		// The footer menu is set up once the content view and listeners are in place.
		helper = new FooterAnimator();
    	
    	helper.setupFooterMenu(this); 
	}
 		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Destruction sets RESULT_CANCELED with the id and dismisses any dialog still showing.
		Intent intent = new Intent();
		intent.putExtra("servant_db_id", servantId);

        setResult(RESULT_CANCELED, intent);
        
        if (dialog != null) {
        	dialog.dismiss();
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Reloads from the database on every start, so the fields and the position button match
		// the stored row each time the screen comes back to the front, overwriting any unsaved
		// edits.
		loadServant(servantId);
	}
	

}
