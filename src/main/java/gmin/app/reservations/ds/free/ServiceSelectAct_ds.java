/*
 * Lists every stored service as a checkable row so the user can pick services for a reservation,
 * set counts for N-times services, override prices and see a running total, then returns the picks
 * as a comma-joined "id:count:price" string. onCreate reads the day, adult and child counts and
 * any earlier selection from the launching intent into static fields, and onStart builds the rows
 * from the database. Checkbox, quantity and price listeners edit the shared selections list and
 * then call refreshSummary, which rescans the checked rows and asks PriceListBuilder for the
 * total. The OK button calls submitResult, and the edit screen can be opened from any row or from
 * the add button; on a RESULT_OK return the rows are rebuilt.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.FooterAnimator;
import app.reservations.core.PriceListBuilder;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ReservationRecord;
import app.reservations.core.RowValues;
import app.reservations.core.ServiceDao;
import app.reservations.core.ThemeUtils;
import app.reservations.model.ServiceItem;

public class ServiceSelectAct_ds extends Activity {

	Activity					activity		= this;
	private FooterAnimator		footerAnimator;
	private DatabaseHelper		databaseHelper;
	private SettingsStore			settingsHelper;
	/**
	 * Static, so this and the counts and selections below are shared by every instance in the
	 * process; onCreate overwrites them from the intent, with 0 when the extra is missing.
	 */
	private static int			dayCount		= -1;

	private static int			adultCount		= 0;
	private static int			childCount		= 0;

	/**
	 * Holds one ServiceItem per selected service, keyed by service row id; onCreate must set it
	 * before onStart, because rebuildRows and every listener iterate it without a null check.
	 */
	private static ArrayList<ServiceItem>	selections		= null;
	/**
	 * Set in onCreate to a space plus the first payment unit from settings, and shown after each
	 * price.
	 */
	String						unitSuffix		= " ";
	private int					minRowHeight	= 48;




	///////////////////////////////////////////////////////////////////////////////////////////////////
	private String buildSelectionString() {
		// Builds the result string by walking the wrapper rows in text_rows_ll in display order
		// and taking each checked ServiceCheckBox, so the output follows screen order rather than
		// the order of selections.
		String result = "";
		double price = 0;
		for (int r = 0; r < ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildCount(); r++) {
			if (((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(r) instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(r);
				for (int j = 0; j < row.getChildCount(); j++) {
					if (row.getChildAt(j) instanceof ServiceCheckBox) {
						if (((ServiceCheckBox) row.getChildAt(j)).isChecked()) {
							long rowId = ((ServiceCheckBox) row.getChildAt(j)).getRowId();
							if (!result.isEmpty()) {
								result += ",";
							}
							// Count and price come from the matching selection entry; k stays 0
							// when no entry matches.
							int k = 0;
							for (ServiceItem item : selections) {
								if (item.getId() == rowId) {
									k = item.getCount();
									price = item.getPrice();
									break;
								}
							}

							// The charge type is looked up in the database for every checked row,
							// and rows whose service is not found (-1) are not written.
							int type = chargeTypeOf(rowId);
							if (type != -1) {
								// With a positive day count, every type except -9996 writes its
								// charge type code in the count slot; for example a per-day
								// service 5 priced 20 becomes "5:-9997:20.0", while an N-times
								// service 7 with count 3 becomes "7:3:20.0".
								if (dayCount > 0) {
									// except for N-times charges, the charge type is written in place of the count
									if (type != -9996) {
										k = type;
									}
								}
								result += rowId + ":" + k + ":" + price;
							}
						}
					}
				}
			}
		}
		return result;
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	private String chargeLabel(int type, int per) {

		// Maps a charge type code to its label, following the string resources: -9999 once, -9997
		// per day, -9998 per hour, -9996 N times, anything else "?"; a per value of -9994 appends
		// " / per person" in lower case.
		String text = "";

		switch (type) {
		case -9999:
			text = activity.getString(R.string.text_chargeOnce);
			break;
		case -9997:
			text = activity.getString(R.string.text_chargePerDay);
			break;
		case -9998:
			text = activity.getString(R.string.text_chargePerHour);
			break;
		case -9996:
			text = activity.getString(R.string.text_chargeNtimes);
			break;
		default:
			text = "?";
		}

		if (per == -9994) {
			text += " / " + activity.getString(R.string.text_PerPerson).toLowerCase();
		}


		return text;
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	private int chargeTypeOf(long rowId) {
		// Linear search over all services loaded from the database; returns -1 when no service has
		// this row id.
		int result = -1;
		// find the service
		for (RowValues row : ServiceDao.loadAllServices(activity, databaseHelper)) {
			if (row.getRowId() == rowId) {
				result = row.getValues().getAsInteger(activity.getString(R.string.tc_srvc_charge_type));
				break;
			}
		}
		return result;
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void onServiceToggled(long rowId, boolean selected) {

		// Keeps selections in step with a checkbox, sets the quantity shown in that row for the
		// charge type, then refreshes the total.
		boolean found = false;

		String count = "";
		if (selected) {

			// check if found
			for (ServiceItem item : selections) {
				if (item.getId() == rowId) {
					found = true;
					break;
				}
			}
			// add the new one
			if (!found) {
				// The new entry gets its price from the service record; if that lookup throws, the
				// exception is ignored and the entry is still added.
				ServiceItem item = new ServiceItem(rowId, 0, -1);
				try {
					item.setPrice(ServiceDao.loadServiceValues(rowId, activity, databaseHelper).getAsDouble(getString(R.string.tc_srvc_price)));
				}
				catch (Exception e) {}
				selections.add(item);
			}

			// Chooses the quantity text: per-day and per-hour use the day count, once uses "1",
			// N-times uses the stored count; any other type leaves it empty.
			switch (chargeTypeOf(rowId)) {

			case -9997:
			case -9998:
				count = "" + dayCount;
				break;
			case -9999:
				count = "1";
				break;
			case -9996:
				for (ServiceItem item : selections) {
					if (item.getId() == rowId) {
						count = "" + item.getCount();
						break;
					}
				}
				break;

			}
		}
		else {
			// Only the first entry with this id is removed; unchecking leaves count as "", which
			// the quantity watcher ignores.
			for (int i = 0; i < selections.size(); i++) {
				if (selections.get(i).getId() == rowId) {
					selections.remove(i);
					break;
				}
			}
		}

		// find the row: each child of text_rows_ll is the wrapper from rebuildRows, holding the
		// checkbox and then the ServiceRow
		for (int r = 0; r < ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildCount(); r++) {
			View wrapper = ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(r);
			// Relies on rebuildRows adding the checkbox at index 0 of each wrapper and the
			// ServiceRow at index 1.
			if (wrapper instanceof LinearLayout && ((LinearLayout) wrapper).getChildAt(1) instanceof ServiceRow) {
				ServiceRow row = (ServiceRow) ((LinearLayout) wrapper).getChildAt(1);
				// populate if needed
				if (row.getRowId() == rowId) {
					for (int j = 0; j < row.getChildCount(); j++) {

						// text amount
						if (row.getChildAt(j) instanceof ServiceLabel) {
							((ServiceLabel) row.getChildAt(j)).setText("");
						}
						// qty
						else if (row.getChildAt(j) instanceof QuantityInput) {
							((QuantityInput) row.getChildAt(j)).setText(count);
						}
					}
				}
			}
		}
		refreshSummary();
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void submitResult() {
		ContentValues values = new ContentValues();
		values.put(activity.getString(R.string.tc_rsv_srvcs), buildSelectionString());
		Intent data = new Intent();
		// The caller reads the selection string back from the "svi" extra, the same key onCreate
		// reads it from.
		data.putExtra("svi", buildSelectionString());
		setResult(RESULT_OK, data);
		finish();
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void rebuildRows() {


		// Layout parameters shared by all rows; cb_params gives the height-reference checkbox a
		// width of 1 pixel.
		LayoutParams lp_fill_wrap = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp_fill_wrap.setMargins(0, 0, 0, 0);
		lp_fill_wrap.gravity = Gravity.CENTER_VERTICAL;
		LayoutParams lp_wrap = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_wrap.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) * 2, activity.getResources()
				.getDimensionPixelSize(R.dimen.dialog_btn_padding), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) * 2);
		lp_wrap.gravity = Gravity.CENTER_VERTICAL;
		LayoutParams ch_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ch_params.gravity = Gravity.CENTER_VERTICAL;
		ch_params.setMargins((int) (1.3f * getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)), 0, (int) (1.3f * getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)), 0);
		LayoutParams cb_params = new LayoutParams(1, LayoutParams.WRAP_CONTENT);
		cb_params.setMargins(0, 0, 0, 0);
		cb_params.gravity = Gravity.CENTER_VERTICAL;

		// kill'em all
		((LinearLayout) findViewById(R.id.qty_rows_ll)).removeAllViews();
		((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();

		// we have data - populate
		int style_rid = ThemeUtils.getThemeResourceId(activity, R.attr.cb_custom);

		// Each service becomes a horizontal wrapper holding its checkbox and a ServiceRow with
		// quantity, name, price, unit, charge label and a height-reference checkbox.
		for (RowValues row : ServiceDao.loadAllServices(activity, databaseHelper)) {

			int charge_type = row.getValues().getAsInteger(activity.getString(R.string.tc_srvc_charge_type));
			int charge_per = row.getValues().getAsInteger(activity.getString(R.string.tc_srvc_charge_per));
			
			ServiceCheckBox ch = new ServiceCheckBox(activity, row.getRowId());
			ch.setButtonDrawable(style_rid);
			ch.setPadding(0, 0, 0, 0);
			// Checked state is restored from selections before the listener is attached, so this
			// does not call onServiceToggled.
			for (ServiceItem item : selections) {
				if (item.getId() == row.getRowId()) {
					ch.setChecked(true);
					break;
				}
			}
			// A disabled service is shown unchecked and cannot be toggled; any entry it still has
			// in selections is skipped by the checked-row scans.
			if (row.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0) {
				ch.setChecked(false);
				ch.setEnabled(false);
			}
			ch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onServiceToggled(ch.getRowId(), isChecked);
				}
			});

			// height reference
			CheckBox cb = new CheckBox(activity);
			cb.setButtonDrawable(style_rid);
			cb.setMaxWidth(1);
			cb.setPadding(0, 0, 0, 0);

			// quantity
			int quantity = 0;
			// Quantity stays 0 when the day count is 0 or less; otherwise once gives 1, per-day or
			// per-hour give the day count, and N-times gives the stored count.
			if (dayCount > 0) {
				if (charge_type == -9999) {
					quantity = 1;
				}
				else if ((charge_type == -9997) || (charge_type == -9998)) {
					quantity = dayCount;
				}
				else if (charge_type == -9996) {
					for (ServiceItem item : selections) {
						if (item.getId() == row.getRowId()) {
							quantity = item.getCount();
							break;
						}
					}
				}
			}




			final ServiceLabel qty = new ServiceLabel(activity, row.getRowId());
			ThemeUtils.setTextStyle(activity, qty, R.style.textInput_style);
			qty.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			qty.setBackgroundResource(R.drawable.daily_periods_row_selector);
			qty.setSingleLine();
			qty.setEms(3);
			qty.setGravity(Gravity.CENTER);
			qty.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV), activity.getResources()
					.getDimensionPixelSize(R.dimen.formTextInput_paddingH), activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV));
			if (ch.isChecked() && charge_type == -9996) {
				qty.setText("" + quantity);
			}
			else {
				qty.setText("");
			}
			// Editable count field, placed in the row only for N-times services.
			final QuantityInput qty_ = new QuantityInput(activity, row.getRowId());
			qty_.setSingleLine();
			qty_.setEms(3);
			qty_.setInputType(InputType.TYPE_CLASS_NUMBER);
			qty_.setGravity(Gravity.CENTER);
			if (ch.isChecked() && charge_type == -9996) {
				qty_.setText("" + quantity);
			}
			else {
				qty_.setText("");
			}
			qty_.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					// Empty text is ignored, so clearing the field leaves the stored count
					// unchanged.
					if ((s.toString() == null) || s.toString().isEmpty()) {
						return;
					}
					int amount = 0;
					try {
						// Text that fails to parse sets the count to 0.
						amount = Integer.parseInt(s.toString());
					}
					catch (Exception e) {}
					// Only rows with a selection entry are updated; typing into an unchecked row
					// changes nothing.
					for (int i = 0; i < selections.size(); i++) {
						if (selections.get(i).getId() == qty_.getRowId()) {
							selections.get(i).setCount(amount);
							break;
						}
					}
					refreshSummary();
				}
			});

			// text amount
			EditText text_amount = new EditText(activity);
			ThemeUtils.setTextStyle(activity, text_amount, R.style.textInput_style);
			text_amount.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			text_amount.setSingleLine();
			text_amount.setBackgroundResource(R.drawable.edit_text_selector);
			text_amount.setText("");
			text_amount.setVisibility(View.INVISIBLE);


			// value
			TextView text_title = new TextView(activity);
			ThemeUtils.setTextStyle(activity, text_title, R.style.textInput_style);
			text_title.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			if (row.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0) {
				text_title.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
			}
			text_title.setSingleLine();
			text_title.setText(row.getValues().getAsString(activity.getString(R.string.tc_srvc_name)) + "  ");

			// A selection's own price wins over the stored default; -1 marks that no selection
			// price was found.
			double price = -1;
			for (ServiceItem item : selections) {
				if (item.getId() == row.getRowId()) {
					price = item.getPrice();
					break;
				}
			}
			if (price == -1) {
				price = row.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price));
			}
			final double d = price;
			String format = "%.0f";
			// Whole prices are shown without decimals and others with two, for example 12.0 as
			// "12" and 12.5 as "12.50".
			if ((d % 1) != 0) {
				format = "%.2f";
			}

			final EditText price_edit_text = new EditText(activity);
			price_edit_text.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.textInputBackground));
			ThemeUtils.setTextStyle(activity, price_edit_text, R.style.textInput_style);
			price_edit_text.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r3));
			price_edit_text.setSingleLine();
			price_edit_text.setText("  " + String.format(format, d));
			try {
				// Blue text marks a price that differs from the stored service price.
				if (d != row.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price))) {
					price_edit_text.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
				}
				else {
					price_edit_text.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r3));
				}
			}
			catch (Exception e) {}
			price_edit_text.setMinEms(3);
			price_edit_text.setGravity(Gravity.CENTER);
			price_edit_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			price_edit_text.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// Commas are turned into dots before parsing, so "12,5" is read as 12.5;
						// text that fails to parse leaves the color as it was.
						if (Double.parseDouble(s.toString().replace(",", ".")) != row.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price))) {
							price_edit_text.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
						}
						else {
							price_edit_text.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r3));
						}
					}
					catch (Exception e1) {}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						// The price is written to the selection of this row; if parsing fails,
						// neither the price nor the total is updated.
						final double price = Double.parseDouble(s.toString().replace(",", "."));
						// update the selection's price
						for (int i = 0; i < selections.size(); i++) {
							if (selections.get(i).getId() == qty_.getRowId()) {
								selections.get(i).setPrice(price);
								break;
							}
						}
						refreshSummary();
					}
					catch (Exception e) {}
				}
			});

			price_edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						// On focus loss the shown decimal separator becomes a comma; this fires
						// the watchers again, which convert it back before parsing.
						price_edit_text.setText(price_edit_text.getText().toString().replace(".", ","));
					}
				}
			});

			// unit
			TextView text_unit = new TextView(activity);
			ThemeUtils.setTextStyle(activity, text_unit, R.style.textInput_style);
			text_unit.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r3));
			text_unit.setSingleLine();
			text_unit.setText(unitSuffix);
			// charge
			TextView text_charge = new TextView(activity);
			ThemeUtils.setTextStyle(activity, text_charge, R.style.textInput_style);
			text_charge.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r2));
			text_charge.setSingleLine();
			text_charge.setText("  " + chargeLabel(charge_type, charge_per));

			final ServiceRow second_row = new ServiceRow(activity, row.getRowId());
			second_row.setOrientation(LinearLayout.HORIZONTAL);
			second_row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			second_row.setPadding(0, 0, 0, 0);


			// Child order matters: the quantity view comes first and the height reference last.
			ServiceRow sr = new ServiceRow(activity, row.getRowId());
			sr.setOrientation(LinearLayout.HORIZONTAL);
			sr.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			sr.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
			sr.setBackgroundResource(R.drawable.td_row_selector);

			// N-times services get the editable QuantityInput; all other types get the
			// ServiceLabel.
			if (charge_type == -9996) {
				sr.addView(qty_, lp_wrap);
			}
			else {
				sr.addView(qty, lp_wrap);
			}


			sr.addView(text_title, lp_wrap);
			sr.addView(price_edit_text, lp_wrap);
			sr.addView(text_unit, lp_wrap);
			sr.addView(text_charge, lp_wrap);

			sr.addView(cb, cb_params);
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The checkbox must stay the wrapper's first child and sr its second, because
			// onServiceToggled finds the ServiceRow at index 1.
			ll.addView(ch, ch_params);
			ll.addView(sr, lp_fill_wrap);
			((LinearLayout) findViewById(R.id.text_rows_ll)).addView(ll, lp_fill_wrap);
			// Clicking a row opens the edit screen for that service; a RESULT_OK return rebuilds
			// the rows.
			sr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ServiceEditAct_ds.class);
					intent.putExtra("id", row.getRowId());
					startActivityForResult(intent, 20392);
				}
			});
		}
		refreshSummary();
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void refreshSummary() {
		// Recomputes the total from the checked rows, using the stored count of each selection,
		// without the charge-type substitution that buildSelectionString does.
		PriceListBuilder ph = new PriceListBuilder();
		String select = "";
		for (int r = 0; r < ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildCount(); r++) {
			if (((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(r) instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(r);
				for (int j = 0; j < row.getChildCount(); j++) {
					if (row.getChildAt(j) instanceof ServiceCheckBox) {
						if (((ServiceCheckBox) row.getChildAt(j)).isChecked()) {
							long rowId = ((ServiceCheckBox) row.getChildAt(j)).getRowId();
							int k = 0;
							double price = 0;
							for (ServiceItem item : selections) {
								if (item.getId() == rowId) {
									k = item.getCount();
									price = item.getPrice();
									break;
								}
							}
							if (!select.isEmpty()) {
								select += ",";
							}
							select += rowId + ":" + k + ":" + price;
						}
					}
				}
			}
		}
		String price = "";
		if (!select.isEmpty()) {

			// From the records PriceListBuilder returns for this spec and the counts, the label of
			// the record with the code "S00R00U00N" becomes the total; the last such record wins.
			for (ReservationRecord b : ph.buildPriceList(activity, databaseHelper, select, dayCount, adultCount, childCount)) {
				if (b.getCode().equals("S00R00U00N")) {
					price = b.getLabel();
				}
			}
		}

		// days & price
		((TextView) findViewById(R.id.sum_time_tv)).setText(activity.getString(R.string.text_PriceC));
		((TextView) findViewById(R.id.sum_price_tv)).setText(price.trim());


	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled edits leave the rows alone; any OK result, whatever the request code, rebuilds
		// them.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		rebuildRows();
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme and window feature are set before setContentView, as Android needs the no-title
		// request before content is added.
		ThemeUtils.applyTheme(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_select_ds_act);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		settingsHelper = new SettingsStore(getApplicationContext());

		// read the extras passed from caller
		dayCount = (int) getIntent().getIntExtra("dr", 0);

		// status bar
		String string = activity.getString(R.string.text_ServicesC).replace(":", "") + " / ";
		// Header example: 3 days, 2 adults and no children give "Services / 3 days / 2 adults"; a
		// day count of 0 ends in "0 " with no unit.
		string += dayCount + " ";
		if (dayCount == 1) {
			string += activity.getString(R.string.text_dayUnit_day);
		}
		if (dayCount > 1) {
			string += activity.getString(R.string.text_dayUnit_days);
		}

		adultCount = (int) getIntent().getIntExtra("adc", 0);
		childCount = (int) getIntent().getIntExtra("chc", 0);

		if (adultCount > 0) {
			string += " / " + adultCount + " " + getString(R.string.text_AdultsC).replace(":", "").toLowerCase();
		}
		if (childCount > 0) {
			string += " / " + childCount + " " + getString(R.string.text_ChildrenC).replace(":", "").toLowerCase();
		}

		((TextView) findViewById(R.id.hdr_label)).setText(string);
		((TextView) findViewById(R.id.hdr_label)).setSingleLine();

		// A missing or empty "svi" extra starts with an empty list; otherwise the parsed entries
		// are used and any price of -1 is filled from the service record, with lookup failures
		// ignored.
		if (getIntent().hasExtra("svi")) {
			if (!getIntent().getStringExtra("svi").isEmpty()) {
				selections = ReservationRepository.parseReminderSpecs(getIntent().getStringExtra("svi"));
				// fill missing prices with the service defaults
				for (int i = 0; i < selections.size(); i++) {
					if (selections.get(i).getPrice() == -1) {
						try {
							selections.get(i).setPrice(ServiceDao.loadServiceValues(selections.get(i).getId(), activity, databaseHelper).getAsDouble(getString(R.string.tc_srvc_price)));
						}
						catch (Exception e) {}
					}
				}
			}
			else {
				selections = new ArrayList<ServiceItem>();
			}
		}
		else {
			selections = new ArrayList<ServiceItem>();
		}
		// The setting is trimmed and split on commas or spaces, and only the first token is used;
		// for example "EUR, USD" gives " EUR".
		unitSuffix = " " + SettingsStore.readConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
		// ///////////////////////////////////////////////////////////////////////////////////////////////////
		// buttons
		findViewById(R.id.add_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ServiceEditAct_ds.class);
				// -1 as the id opens the edit screen for a new service.
				intent.putExtra("id", new Long(-1));
				startActivityForResult(intent, 20392);
			}
		});

		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				submitResult();
			}
		});

		// ///////////////////////////////////////////////////////////////////////////////////////////////////
		footerAnimator = new FooterAnimator();
		footerAnimator.setupFooterMenu(activity);
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDestroy() {
		// close database
		if (databaseHelper != null) {
			// The helper is closed before super.onDestroy, and only if onCreate got far enough to
			// create it.
			databaseHelper.close();
		}

		super.onDestroy();
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onPause() {
		super.onPause();
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onResume() {
		super.onResume();
	}




	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onStart() {
		super.onStart();
		// Rows are rebuilt each time the activity becomes visible, so changes made in the edit
		// screen are shown.
		rebuildRows();
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////

	class ServiceCheckBox extends CheckBox {

		private long	rowId;




		public ServiceCheckBox(Context context, long rowId) {
			super(context);
			this.rowId = rowId;
		}




		public long getRowId() {
			return rowId;
		}
	}

	/**
	 * Quantity label for charge types other than N-times; it keeps a row id but has no getter.
	 */
	class ServiceLabel extends TextView {

		private long	rowId;




		public ServiceLabel(Context context, long rowId) {
			super(context);
			this.rowId = rowId;
		}
	}

	/**
	 * Numeric count field for N-times services; its row id lets the watcher find the matching
	 * selection.
	 */
	class QuantityInput extends EditText {

		private long	rowId;




		public QuantityInput(Context context, long rowId) {
			super(context);
			this.rowId = rowId;
			this.setTextAppearance(R.style.textInput_style);
			this.setTextColor(ThemeUtils.getThemeColor(context, R.attr.textWhiteColor));
			this.setBackgroundResource(ThemeUtils.getThemeResourceId(context, R.attr.textInputBackground));
		}




		public long getRowId() {
			return rowId;
		}
	}

	/**
	 * Row container tagged with its service id, which onServiceToggled matches to find the row it
	 * must update.
	 */
	private class ServiceRow extends LinearLayout {

		private long	rowId;




		public ServiceRow(Context context, long rowId) {
			super(context);
			this.rowId = rowId;
		}




		public long getRowId() {
			return rowId;
		}
	}
}
