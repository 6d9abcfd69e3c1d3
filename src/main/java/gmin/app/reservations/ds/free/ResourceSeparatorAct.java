/*
 * Creates or edits a separator entry in the resource list. onCreate reads the "sid" extra, where
 * -1 means a new entry, opens a DatabaseHelper and wires the ok, delete and cancel buttons. It
 * then fills the name, note and list-position fields from the stored values. OK saves through
 * ResourceTable, inserting or updating by id. Delete opens a confirmation dialog, and okCallback
 * removes the entry.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.reservations.core.ConfirmDialogs;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.FooterAnimator;
import app.reservations.core.ResourceTable;
import app.reservations.core.ThemeUtils;

public class ResourceSeparatorAct extends Activity {
	DatabaseHelper database;
	/**
	 * -1 marks a new separator; any other value is the row id used to load, update and delete.
	 */
	private long separatorId = -1L;
	private  FooterAnimator footerAnimator;
	Activity activity = this;
	
	/**
	 * Deletes only when the message's arg1 is the ok button and an existing id is set. Returning
	 * false lets the Handler's own handling run as well.
	 */
	Handler.Callback okCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if( (msg.arg1 == R.id.ok_btn) && (separatorId != -1L)
					) {
				
				ResourceTable.deleteResource(separatorId, ResourceSeparatorAct.this.activity, ResourceSeparatorAct.this.database);
			
				ResourceSeparatorAct.this.setResult(Activity.RESULT_OK);
				ResourceSeparatorAct.this.finish();
				
			}
			return false;
		}	
	 };
	
	
	/**
	 * A blank name shows a prompt and returns without writing anything.
	 */
	private void saveSeparator() {
		ContentValues resValues = new ContentValues();					
		
		String resName = ((EditText)findViewById(R.id.res_group_name)).getText().toString();
		if((resName != null) && ! resName.isEmpty() ) {
			resValues.put(getApplicationContext().getResources().getString(R.string.tc_res_shortName), resName.trim() );
		} else {
			ThemeUtils.showMessageDialog(activity, getString(R.string.text_enter_name_prompt));							
			return;
		}		
		
		String resDesc = ((EditText)findViewById(R.id.res_group_desc)).getText().toString();
		if(resDesc == null) {
			resDesc = "";
		}		
		resValues.put(getApplicationContext().getResources().getString(R.string.tc_res_note), resDesc.trim() );

		String resListPos = ((EditText)findViewById(R.id.listposition_value_et)).getText().toString();
		if(resListPos == null) {
			resListPos = "1";
		}		
		// A position that is not a number makes parseInt throw, and the column is left out of the
		// values. For example, "abc" leaves the stored position unchanged on update.
		try {
			resValues.put(  getString(R.string.tc_res_list_position), Integer.parseInt(resListPos) );
		} catch(Exception e) {}
				
		if(this.separatorId != -1L) {
			ResourceTable.updateResource(separatorId, resValues, activity, database);
		} else {
			// Only new rows get the separator and available flags, both set to 1.
			resValues.put(getApplicationContext().getResources().getString(R.string.tc_res_isGroupSeparator), 1 );
			resValues.put(getApplicationContext().getResources().getString(R.string.tc_res_available), 1 );
						
			ResourceTable.insertResource(resValues, activity, database);
		}		
	}
	
	/**
	 * Returns early for a new entry or when nothing was loaded, leaving the fields as the layout
	 * defines them.
	 */
	private void loadSeparator() {
	
		if (this.separatorId  == -1L)  { //new allocation
			return;
		}
		
		ContentValues resValues =   ResourceTable.loadResourceValues(separatorId, activity, database);
		
		 if( (resValues ==null ) || (resValues.size() == 0)) {
			 return;
		 }
		 
		((EditText)findViewById(R.id.res_group_name)).setText(
				 resValues.getAsString(getString(R.string.tc_res_shortName )));
		
		((EditText)findViewById(R.id.res_group_desc)).setText(
				resValues.getAsString(getString(R.string.tc_res_note)));
		
		((EditText)findViewById(R.id.listposition_value_et)).setText(
				 resValues.getAsString(getString(R.string.tc_res_list_position)));		
				
	} 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resource_separator_act);
		
		separatorId = getIntent().getLongExtra("sid", -1L);	
		database = new DatabaseHelper(getApplicationContext());
				
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
								
				// The save must come before close because it writes through the same database
				// helper.
				saveSeparator();		
				database.close();				
				Intent intentForPutResult = new Intent();
				
				ResourceSeparatorAct.this.setResult(Activity.RESULT_OK, intentForPutResult);
				ResourceSeparatorAct.this.finish();		
			}
		});
		
		findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				// Nothing is deleted here; deletion happens in okCallback once the dialog's ok
				// button is pressed.
				ConfirmDialogs.showConfirmDeleteDialog(view, "?", "", okCallback, false);
			}
		});
		
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				
				Intent intentForPutResult = new Intent();
				
				ResourceSeparatorAct.this.setResult(Activity.RESULT_CANCELED, intentForPutResult);
				ResourceSeparatorAct.this.finish();							
			}
		});
		
		footerAnimator = new FooterAnimator();
		footerAnimator.setupFooterMenu(activity);
		
		loadSeparator();
			
	}	
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		database.close();
	}
	
	@Override
	protected void onPause() {		
		super.onPause();					
	}
	
	@Override
	protected void onResume() {		
        super.onResume();       
	}
	
	@Override
	protected void onStart() {		
		super.onStart();	
	}
	
	@Override
	protected void onStop() {		
		super.onStop();	
	}
}
