/*
 * Shows the stored persons as checkbox rows, lets the user filter them by name and tick rows, and
 * returns the ticked selection. onCreate reads the extras, preselects the ids given in "idss" and
 * builds the shared layout params. onStart loads every person into the static list and builds the
 * rows, and each filter edit rebuilds them. handleButtonClick turns selectedIds into the result
 * string. The row checkboxes write their ticks into selectedIds, so ticks survive a rebuild and
 * rows hidden by the filter keep their state.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.ReservationRepository;
import app.reservations.core.RowValues;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;
import views.ContactCheckBox;

/**
 * Lets the user tick persons and returns their phone numbers or emails (ct 1 or 2) or their row
 * ids (no ct, as the reservation form's participant pick reads them), joined by commas. It reads
 * the extras "ct", "svi" and "idss" and answers with "iss", plus "svi" and "ct".
 */
@SuppressWarnings("deprecation") public class SelPersonsAct extends Activity {
	/**
	 * Alias used as the Context inside anonymous listeners, where "this" would be the listener
	 * itself.
	 */
	Activity									activity					= this;
	SettingsStore									dbHelper					= null;
	ContentValues								prefs						= null;
	DatabaseHelper								database					= null;

	/**
	 * Static, so it is shared by every instance of this activity; each onStart replaces it with a
	 * fresh load.
	 */
	static private ArrayList<RowValues>			persons						= new ArrayList<RowValues>();
	/**
	 * Kept in selection order: preselected ids from "idss" first, then ticks in the order made.
	 * The result string follows this order.
	 */
	ArrayList<Long>								selectedIds					= new ArrayList<Long>();
	/**
	 * Any other value, including the default 0, makes the result hold row ids and shows persons
	 * without filtering on contact data.
	 */
	int											contactType					= 0;	// 1-phone 2-email

	/**
	 * Only read from the intent and echoed back as "svi" when the caller passed one.
	 */
	int											selectedIndex				= -1;
	LinearLayout.LayoutParams					labelParams;
	LinearLayout.LayoutParams					checkBoxParams;

	// ====== actions =================================================================================
	private void handleButtonClick(View view) {
		Intent data = new Intent();

		// Cancel returns an empty intent with RESULT_CANCELED; no selection is reported.
		if (view.getId() == R.id.cancel_btn) {
			setResult(Activity.RESULT_CANCELED, data);
			finish();
		}

		if (view.getId() == R.id.ok_btn) {
			// Holds contact values for ct 1 or 2, else row ids. A comma is added for each selected id after the
			// first, so ids 3 and 7 with phones "111" and "222" give "111,222". An id that matches
			// no loaded person still adds its comma.
			String ids = "";
			// The outer loop fixes the output order. The inner scan over persons finds the
			// matching row, so each id costs one full pass over the list.
			for (Long id : selectedIds) {
				final long id_ = id;
				if (ids.length() > 0)
					ids += ",";

				for (RowValues rowValues : persons) {
					if (rowValues.getRowId() == id_) {
						if (contactType == 1)
							ids += rowValues.getValues().getAsString(getString(R.string.tc_user_tel_no));
						else if (contactType == 2)
							ids += rowValues.getValues().getAsString(getString(R.string.tc_user_email));
						else
							ids += id_;
					}
				}
			}
			data.putExtra("iss", ids);
			if (selectedIndex != -1)
				data.putExtra("svi", selectedIndex);
			if (contactType != -1)
				data.putExtra("ct", contactType);

			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Plain delegate to buildRows, used by onStart.
	 */
	private void reloadRows() {
		buildRows();
	}

	/**
	 * Clears the container and rebuilds it: first a select-all row, then one row per person that
	 * passes the name filter and, for ct 1 or 2, has the needed contact. Checkbox states are
	 * restored from selectedIds, which is never cleared here.
	 */
	private void buildRows() {
		int checkBoxResId = 0;
		LinearLayout.LayoutParams linearLayoutParams;
		LinearLayout.LayoutParams allItemsParams;
		linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.topMargin = linearLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

		((LinearLayout) findViewById(R.id.data_rows_ll)).removeAllViews();

		// Resolved once from the current theme and reused for every checkbox in this build.
		checkBoxResId = ThemeUtils.getThemeResourceId(activity, R.attr.cb_custom);
		ContactCheckBox allCheckBox = new ContactCheckBox(activity, -1);
		allItemsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		allItemsParams.topMargin = linearLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

		allCheckBox = new ContactCheckBox(activity, -1);
		allCheckBox.setButtonDrawable(checkBoxResId);
		allCheckBox.setChecked(false);
		allCheckBox.setSingleLine();
		allCheckBox.setText("");
		allCheckBox.setPadding(0, 0, 0, 0);
		// Ticking select-all sets each checkbox in the container, and each row's own listener then
		// adds or removes its id. Only rows currently shown are reached, so ids of persons hidden
		// by the filter stay selected when select-all is cleared.
		allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (int i = 0; i < ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildCount(); i++) {
					if (((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(i) instanceof LinearLayout) {
						LinearLayout ill = (LinearLayout) ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(i);
						for (int j = 0; j < ill.getChildCount(); j++) {
							if (ill.getChildAt(j) instanceof ContactCheckBox) {
								ContactCheckBox checkB = (ContactCheckBox) ill.getChildAt(j);
								checkB.setChecked(isChecked);
							}
						}
					}
				}
			}
		});

		TextView label = new TextView(activity);
		label.setTextAppearance(activity, R.style.dataForm_labelStyle);
		label.setSingleLine();
		label.setText("");
		label.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
		label.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		LinearLayout ill = new LinearLayout(activity);
		ill.setOrientation(LinearLayout.HORIZONTAL);

		ill.addView(allCheckBox, checkBoxParams);
		ill.addView(label);
		((LinearLayout) findViewById(R.id.data_rows_ll)).addView(ill, allItemsParams);

		// The filter and contact checks use continue, so a skipped person gets no row at all and
		// select-all cannot reach them.
		for (RowValues rowValues : persons) {
			final long rowId = rowValues.getRowId();

			ill = new LinearLayout(activity);
			ill.setOrientation(LinearLayout.HORIZONTAL);
			ill.setPadding(0, 0, 0, 0);

			// FILTER DISPLAY
			if (((EditText) findViewById(R.id.filter_edit)).getText().toString().trim().length() > 0) {
				// Pattern.quote makes the typed text literal, and the surrounding ".*" turns
				// matches into a substring test. For example, typing "Ann" gives ".*\Qann\E.*",
				// which matches the lowercased surname "hannah".
				String regex = ".*" + Pattern.quote(((EditText) findViewById(R.id.filter_edit)).getText().toString().trim().toLowerCase()) + ".*";
				// A null surname or name counts as "". The row is dropped only when neither field
				// contains the filter text.
				if (!(rowValues.getValues().getAsString(activity.getString(R.string.tc_user_surname)) == null ? "" : rowValues.getValues().getAsString(activity.getString(R.string.tc_user_surname))).toLowerCase().matches(regex)
						&& !(rowValues.getValues().getAsString(activity.getString(R.string.tc_user_name)) == null ? "" : rowValues.getValues().getAsString(activity.getString(R.string.tc_user_name))).toLowerCase().matches(regex))
					continue;
			}

			// Carries the person's row id; the select-all box uses -1 instead.
			ContactCheckBox checkBox = new ContactCheckBox(activity, rowValues.getRowId());
			checkBox.setButtonDrawable(checkBoxResId);
			// Unchecked before the listener is attached, so this reset fires nothing and does not
			// drop the id from selectedIds.
			checkBox.setChecked(false);

			checkBox.setSingleLine();
			checkBox.setText("");
			checkBox.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			checkBox.setPadding(0, 0, 0, 0);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						if (selectedIds.contains(rowId)) {
							selectedIds.remove(Long.valueOf(rowId));
						}
					} else {
						// The contains check keeps selectedIds free of duplicates. This matters
						// because the restore below fires this listener for an id that is already
						// present.
						if (!selectedIds.contains(rowId))
							selectedIds.add(rowId);
					}
				}
			});
			// Re-ticks preselected or earlier ticked persons after the listener is set, so a
			// rebuild after a filter edit keeps their state.
			if (selectedIds.size() > 0 && selectedIds.contains(rowValues.getRowId())) {
				checkBox.setChecked(true);
			}
			ill.addView(checkBox, checkBoxParams);

			// LABEL
			String text = rowValues.getValues().getAsString(getString(R.string.tc_user_surname));
			String labelText = "";
			if (text != null && !text.isEmpty())
				labelText = text + " " + (rowValues.getValues().getAsString(getString(R.string.tc_user_name)));

			labelText = rowValues.getValues().getAsString(getString(R.string.tc_user_name));
			// Missing phone or email becomes "", so the contact-type checks below only need the
			// empty test.
			String telNo = rowValues.getValues().getAsString(getString(R.string.tc_user_tel_no)) == null ? "" : rowValues.getValues().getAsString(getString(R.string.tc_user_tel_no));
			String mail = rowValues.getValues().getAsString(getString(R.string.tc_user_email)) == null ? "" : rowValues.getValues().getAsString(getString(R.string.tc_user_email));
			// With ct 1, persons without a phone are skipped; with ct 2, persons without an email
			// are skipped. The checkbox built above is discarded because its row is never added.
			if (contactType == 1) {
				if (telNo == null || telNo.isEmpty())
					continue;
			} else if (contactType == 2) {
				if (mail == null || mail.isEmpty())
					continue;
			}

			label = new TextView(activity);
			label.setTextAppearance(activity, R.style.dataForm_labelStyle);
			label.setSingleLine();
			label.setGravity(Gravity.CENTER_VERTICAL);
			// The label text comes from UserTable rather than from the name fields read above.
			label.setText(UserTable.getDisplayName(activity, database, rowValues.getRowId(), 2));
			label.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			ill.addView(label, labelParams);

			ill.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
				}
			});
			((LinearLayout) findViewById(R.id.data_rows_ll)).addView(ill, allItemsParams);
		}
	}

	// ==== Lifecycle methods ==============================================================================
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, as the window feature has to be requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ThemeUtils.applyTheme(activity);
		setContentView(R.layout.sel_persons_act);

		if (getIntent() != null) {
			// Without "ct" the mode stays 0 (ids); without "svi" the index stays -1 and is not
			// echoed back.
			contactType = getIntent().getIntExtra("ct", 0);
			selectedIndex = getIntent().getIntExtra("svi", -1);
		}

		dbHelper = new SettingsStore(getApplicationContext());
		prefs = SettingsStore.readAllConfig(getApplicationContext());
		database = new DatabaseHelper(getApplicationContext());

		String stringIds = getIntent().getStringExtra("idss");
		// These ids start out ticked when their rows are built in onStart.
		selectedIds = ReservationRepository.parseIds(stringIds);

		// Checkbox rows take the height of the edit-text dimension; buildRows relies on these
		// params being set here, before onStart.
		checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
				, (int) (((getResources().getDimensionPixelSize(R.dimen.edit_text_height))) * 1f));
		checkBoxParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
		checkBoxParams.gravity = Gravity.CENTER_VERTICAL;

		labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		labelParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
		labelParams.gravity = Gravity.CENTER_VERTICAL;

		((EditText) findViewById(R.id.filter_edit)).setText("");
		((EditText) findViewById(R.id.filter_edit)).setHint(getApplicationContext().getResources().getString(R.string.text_enter_name_prompt));
		((EditText) findViewById(R.id.filter_edit)).addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Each edit rebuilds every row from the static list; selections persist through
			// selectedIds.
			public void afterTextChanged(Editable s) {
				buildRows();
			}
		});

		// ==== setup action buttons ======================================================================
		View btnOk = findViewById(R.id.ok_btn);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				handleButtonClick(v);
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				handleButtonClick(v);
			}
		});

		View btnRl = findViewById(R.id.running_circle_progress_rl);
		// Shown until onStart has loaded and built the rows, and hidden there.
		btnRl.setVisibility(View.VISIBLE);

	}

	@Override protected void onDestroy() {
		// The helper stays open for the activity's whole life because buildRows reads it on every
		// rebuild.
		if (database != null)
			database.close();
		super.onDestroy();
	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onStart() {
		super.onStart();
		((LinearLayout) findViewById(R.id.data_rows_ll)).removeAllViews();
		// Runs each time the activity becomes visible, so the rows reflect the current table while
		// selectedIds is kept.
		persons = UserTable.getAllRows(-9999, activity, database);
		// getAllRows gives null for an empty table
		if (persons == null)
			persons = new ArrayList<RowValues>();
		reloadRows();
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
	}

}
