/*
 * Lets the user edit the title and description of one database record and save them. onCreate
 * reads the header text, record id, table name and the two column names from the intent extras and
 * wires the buttons. onStart fills the fields from the record, and the ok button writes them back
 * through saveRecord. Only the table named by R.string.db_tbl_cuphoto is loaded or saved, through
 * CuPhotoStore. The icon buttons append a separator line or the current date and time to a field,
 * and onDestroy closes the DatabaseHelper opened in onCreate.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import app.reservations.core.CuPhotoStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.FooterAnimator;
import app.reservations.core.ThemeUtils;

public class EditDescrTextAct extends Activity{

	Activity activity = this;
	private DatabaseHelper dbHelper;
	/**
	 * Record to edit, from the rid extra; -1 means none, and then nothing is loaded or saved.
	 */
	private long recordId;
	private String tableName;
	private String titleColumn;
	private String descrColumn;
	private boolean entryLoaded = false;

	private FooterAnimator footerAnimator;

	/**
	 * Both fields are trimmed before saving. With a record id but a table other than the cuphoto
	 * table, nothing is written, yet the activity still finishes.
	 */
	private void saveRecord(View v) {
		Intent intent = new Intent();
		if (recordId > -1){
			ContentValues values = new ContentValues();
			values.put(titleColumn, ((EditText)findViewById(R.id.title_etv)).getText().toString().trim());
			values.put(descrColumn, ((EditText)findViewById(R.id.descr_etv)).getText().toString().trim());
			// tableName must be present whenever rid is given, since equals is called on it.
			if (tableName.equals(getResources().getString(R.string.db_tbl_cuphoto))){
				CuPhotoStore.update2(recordId, values, activity, dbHelper);
			}
		}
		else{
			// With no record id the caller gets RESULT_CANCELED; on the save path no result is set
			// here.
			setResult(RESULT_CANCELED, intent);
		}

		finish();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.edit_desc_act);

		String title = getIntent().getStringExtra("tl");
		((TextView)findViewById(R.id.hdr_label)).setText(title);

		dbHelper = new DatabaseHelper(this.getApplicationContext());

		recordId = getIntent().getLongExtra("rid", -1);
		tableName = getIntent().getStringExtra("tn");
		titleColumn = getIntent().getStringExtra("dcn1");
		descrColumn = getIntent().getStringExtra("dcn2");

		((ImageView)findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)findViewById(R.id.descr_etv)).append("\n------\n");
			}
		});

		((ImageView)findViewById(R.id.ico_dt_title)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the device's date and time formats, so the appended text depends on its
				// locale and clock setting.
				DateFormat df = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				DateFormat tf = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText)findViewById(R.id.title_etv)).append(" * "
						+ df.format(new Date())+ "  " + tf.format(new Date())+" *  ");
			}
		});
		((ImageView)findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateFormat df = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				DateFormat tf = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText)findViewById(R.id.descr_etv)).append(" * "
						+ df.format(new Date())+ "  " + tf.format(new Date())+" *  ");
			}
		});

		((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRecord(v);
			}
		});
		((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves without saving or setting a result.
				finish();
			}
		});

		footerAnimator = new FooterAnimator();
		footerAnimator.setupFooterMenu(activity);

	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null){
			dbHelper.close();
		}
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Loads the stored values on the first start only, so typed text is kept. For other tables
		// nothing is loaded and the fields keep their contents.
		if (recordId > -1 && !entryLoaded){
			entryLoaded = true;
			ContentValues values = null;
			// Only the cuphoto table is loaded; if loadValues returns null, the fields are left as
			// they are.
			if (tableName.equals(getResources().getString(R.string.db_tbl_cuphoto))){
				values = CuPhotoStore.loadValues(recordId, activity, dbHelper);
			}

			if (values != null) {
				((EditText) findViewById(R.id.title_etv)).setText(values.getAsString(titleColumn));
				((EditText) findViewById(R.id.descr_etv)).setText(values.getAsString(descrColumn));
			}
		}
	}



}
