/*
 * Creates or edits one service row: its name, note, price, charge type, charge basis, child
 * discount and enabled flag. An "id" extra of -1, or no extra, opens an empty form and hides
 * delete; otherwise onStart calls loadService, which fills the form from the stored row. The two
 * charge buttons open item dialogs whose callbacks store a negative code in chargeType or
 * chargePer and relabel the button. OK validates the form and inserts or updates through
 * ServiceDao, while delete goes through a confirm dialog whose callback removes the row. Both
 * paths finish with RESULT_OK.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.reservations.core.SettingsStore;
import app.reservations.core.ConfirmDialogs;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.FooterAnimator;
import app.reservations.core.ItemDialogs;
import app.reservations.core.ServiceDao;
import app.reservations.core.ThemeUtils;

public class ServiceEditAct_ds extends Activity {

	Activity				activity				= this;
	private DatabaseHelper	database;
	private FooterAnimator	presenter;
	/**
	 * -1 selects insert on save and hides the delete button; any other value is the row that is
	 * loaded, updated or deleted.
	 */
	private long			itemId					= -1;

	/**
	 * -1 until loaded or picked; afterwards one of -9996 to -9999, set by chargeTypeCallback or
	 * read from the row.
	 */
	private int				chargeType				= -1;
	/**
	 * -1 until loaded or picked; afterwards -9994 (per person) or -9995 (per resource), going by
	 * the labels in updateChargePerLabel.
	 */
	private int				chargePer				= -1;
	/**
	 * -1 means not yet loaded. loadService fills the discount and the other fields only once.
	 */
	private int				childDiscount			= -1;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
		setContentView(R.layout.service_edit_ds_act);

		database = new DatabaseHelper(getApplicationContext());
		// Read before the delete button is wired below, which depends on it.
		itemId = this.getIntent().getLongExtra("id", -1);

		((Button) findViewById(R.id.charge_type_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ItemDialogs.showItemDialog(activity, v, activity.getString(R.string.text_ChargeTypeC), ItemDialogs.typeChargeTypeOhdn, chargeTypeCallback);
			}
		});

		((Button) findViewById(R.id.charge_per_person_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ItemDialogs.showItemDialog(activity, v, activity.getString(R.string.text_ChargeTypeC), ItemDialogs.typeChargePerRp, chargePerCallback);
			}
		});

		// ==== setup action buttons ======================================================================
		View btnOk = findViewById(R.id.ok_btn);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleAction(v.getId());
			}
		});
		if (itemId != -1L) {
			View btnDelete = findViewById(R.id.delete_btn);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only opens the confirmation; the row is removed in saveCallback when the
					// dialog answers with ok_btn.
					ConfirmDialogs.showConfirmDeleteDialog(v, "?", "", saveCallback, false);
				}
			});
		} else
			findViewById(R.id.delete_btn).setVisibility(View.GONE);
		View btnCancel = findViewById(R.id.cancel_btn);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		presenter = new FooterAnimator();
		presenter.setupFooterMenu(activity);

	}

	Handler.Callback	chargeTypeCallback	= new Handler.Callback() {
												@Override public boolean handleMessage(Message msg) {
													// arg1 holds the id of the button tapped in the
													// dialog. Unknown ids return early and leave
													// chargeType and the label unchanged.
													switch (msg.arg1) {
														case R.id.btn_chargeNtimes:
															chargeType = -9996;
															break;
														case R.id.btn_chargePerDay:
															chargeType = -9997;
															break;
														case R.id.btn_chargePerHour:
															chargeType = -9998;
															break;
														case R.id.btn_chargeOnce:
															chargeType = -9999;
															break;
														default:
															return true;
													}
													updateChargeTypeLabel();
													return true;
												}
											};

	Handler.Callback	chargePerCallback	= new Handler.Callback() {
												@Override public boolean handleMessage(Message msg) {
													// Same pattern as chargeTypeCallback. Relabelling
													// also updates the child-discount section's
													// visibility.
													switch (msg.arg1) {
														case R.id.btn_chargePerPerson:
															chargePer = -9994;
															break;
														case R.id.btn_chargePerResource:
															chargePer = -9995;
															break;
														default:
															return true;
													}
													updateChargePerLabel();
													return true;
												}
											};

	Handler.Callback	saveCallback		= new Handler.Callback() {
												@Override public boolean handleMessage(Message msg) {
													// Deletes only for ok_btn and only for a stored row.
													// Any other answer keeps the screen open.
													switch (msg.arg1) {
														case R.id.ok_btn:
															if (itemId != -1L) {
																ServiceDao.deleteService(itemId, activity, database);
																setResult(Activity.RESULT_OK);
																finish();
															}
															break;
													}
													return false;
												}
											};

	// ================================= methods
	// ========================================================================================================
	private void handleAction(int itemId) {
		ContentValues cv = new ContentValues();
		if (itemId == R.id.delete_btn) {
			ServiceDao.deleteService(this.itemId, activity, database);

		} else if (itemId == R.id.ok_btn) {
			// Each failed check shows a message naming the field, with its trailing colon removed,
			// and returns without saving or finishing.
			if (((EditText) findViewById(R.id.item_name)).getText().toString() == null
					|| ((EditText) findViewById(R.id.item_name)).getText().toString().isEmpty()) {
				ThemeUtils.showMessageDialog(activity, getString(R.string.text_itemName).replace(":", "") + " !");
				return;
			}
			if (((EditText) findViewById(R.id.price_et)).getText().toString() == null
					|| ((EditText) findViewById(R.id.price_et)).getText().toString().isEmpty()) {
				ThemeUtils.showMessageDialog(activity, getString(R.string.text_PriceC).replace(":", "") + " !");
				return;
			}
			// Both charge codes must be picked or loaded, and both buttons must show a label.
			if (chargeType == -1 || chargePer == -1
					|| ((Button) findViewById(R.id.charge_type_btn)).getText().toString() == null
					|| ((Button) findViewById(R.id.charge_type_btn)).getText().toString().isEmpty()
					|| ((Button) findViewById(R.id.charge_per_person_btn)).getText().toString() == null
					|| ((Button) findViewById(R.id.charge_per_person_btn)).getText().toString().isEmpty()
			) {
				ThemeUtils.showMessageDialog(activity, getString(R.string.text_ChargeTypeC).replace(":", "") + " !");
				return;
			}

			String s = "";
			cv.put(getResources().getString(R.string.tc_srvc_name), ((EditText) findViewById(R.id.item_name)).getText().toString().trim());
			cv.put(getResources().getString(R.string.tc_srvc_note), ((EditText) findViewById(R.id.item_descr)).getText().toString().trim());

			if (chargeType != -1)
				cv.put(getResources().getString(R.string.tc_srvc_charge_type), chargeType);
			if (chargePer != -1)
				cv.put(getResources().getString(R.string.tc_srvc_charge_per), chargePer);

			double drs = 0.00;
			try {
				// A comma becomes a dot, so "12,5" parses as 12.5. Text that still fails to parse
				// is caught and stored as 0.0.
				if (((EditText) findViewById(R.id.price_et)).getText().toString() != null && !((EditText) findViewById(R.id.price_et)).getText().toString().isEmpty())
					drs = Double.parseDouble(((EditText) findViewById(R.id.price_et)).getText().toString().replace(",", "."));
			} catch (Exception ed) {
			}
			cv.put(getResources().getString(R.string.tc_srvc_price), drs);

			// An empty field saves 0. Text that is not an integer, such as "5.5", falls into the
			// catch and also saves 0.
			s = "0";
			if (((EditText) findViewById(R.id.child_discount_et)).getText().toString() != null && !((EditText) findViewById(R.id.child_discount_et)).getText().toString().isEmpty())
				s = ((EditText) findViewById(R.id.child_discount_et)).getText().toString();
			try {
				cv.put(getResources().getString(R.string.tc_srvc_child_discount), Integer.parseInt(s));
			} catch (NumberFormatException ed) {
				cv.put(getResources().getString(R.string.tc_srvc_child_discount), 0);
			}
			cv.put(getResources().getString(R.string.tc_srvc_enabled), ((CheckBox) findViewById(R.id.isEnabled_cb)).isChecked() ? 1 : 0);

			// itemId -1 inserts a new row; any other id updates that row.
			if (this.itemId == -1)
				ServiceDao.insertService(cv, activity, database);
			else
				ServiceDao.updateService(this.itemId, cv, activity, database);
		}
		// Reached after a successful save, or after the delete branch; validation failures have
		// already returned.
		setResult(Activity.RESULT_OK);
		finish();
	}

	// ================================= data operations
	// ========================================================================================================
	private void loadService() {
		// Called from every onStart. The -1 sentinels in childDiscount, chargeType and chargePer
		// ensure stored values never overwrite what the user already changed.
		ContentValues cv = null;
		if (this.itemId != -1) {
			cv = ServiceDao.loadServiceValues(this.itemId, activity, database);
			// A missing or empty row leaves the form as it is and skips the unit label and
			// visibility update.
			if (cv == null || cv.size() == 0)
				return;
			// The text fields are filled only on the first load, so edits survive later onStart
			// calls.
			if (childDiscount == -1) {
				((EditText) findViewById(R.id.item_name)).setText((cv.getAsString(activity.getString(R.string.tc_srvc_name))));
				((EditText) findViewById(R.id.item_descr)).setText(cv.getAsString(activity.getString(R.string.tc_srvc_note)));
				// Whole prices drop the decimals: 12.0 shows "12" and 12.5 shows "12.50".
				// String.format uses the default locale, so "12,50" is possible, which the
				// comma-to-dot replacement on save handles.
				double p = cv.getAsDouble(activity.getString(R.string.tc_srvc_price));
				((EditText) findViewById(R.id.price_et))
						.setText("" + String.format((p % 1 != 0 ? "%.2f" : "%.0f"), Double.valueOf(p))
						);
				if (cv.getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0)
					((CheckBox) findViewById(R.id.isEnabled_cb)).setChecked(false);
				else
					((CheckBox) findViewById(R.id.isEnabled_cb)).setChecked(true);
			}
			// A charge type picked before a later onStart is kept, but the label is refreshed
			// either way.
			if (chargeType == -1) {
				chargeType = cv.getAsInteger(activity.getString(R.string.tc_srvc_charge_type));
			}
			updateChargeTypeLabel();

			if (chargePer == -1) {
				chargePer = cv.getAsInteger(activity.getString(R.string.tc_srvc_charge_per));
			}
			updateChargePerLabel();

			// The discount also acts as the marker that the first load is done, so it is set only
			// here and in the new-item branch.
			if (childDiscount == -1) {
				childDiscount = cv.getAsInteger(activity.getString(R.string.tc_srvc_child_discount));
				((EditText) findViewById(R.id.child_discount_et)).setText("" + childDiscount);
			}
		} else if (childDiscount == -1) {
			((EditText) findViewById(R.id.price_et)).setText("0");
			childDiscount = 0;
			((EditText) findViewById(R.id.child_discount_et)).setText("" + childDiscount);
		}
		// Takes the first token of the payment-units setting, split on comma or space, with a
		// leading space. For example, "EUR, USD" gives " EUR".
		String cs = " " + SettingsStore.readConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).trim().split("[, ]")[0];
		if (cs != null && !cs.isEmpty())
			((TextView) findViewById(R.id.price_unit_tv)).setText(cs);
		updateChildDiscountVisibility();
	}

	// ================================= user methods
	// ========================================================================================================
	private void updateChargeTypeLabel() {
		// Codes outside the switch leave the button's current text unchanged.
		int rId = -1;
		switch (chargeType) {
			case -9996:
				rId = R.string.text_chargeNtimes;
				break;
			case -9997:
				rId = R.string.text_chargePerDay;
				break;
			case -9998:
				rId = R.string.text_chargePerHour;
				break;
			case -9999:
				rId = R.string.text_chargeOnce;
				break;
			default:
				break;
		}
		if (rId == -1)
			return;
		((Button) activity.findViewById(R.id.charge_type_btn)).setText(activity.getString(rId));
	}

	private void updateChargePerLabel() {
		// Runs first, so the discount section follows every charge-basis change, including codes
		// that have no label.
		updateChildDiscountVisibility();
		int rId = -1;
		switch (chargePer) {
			case -9994:
				rId = R.string.text_PerPerson;
				break;
			case -9995:
				rId = R.string.text_PerResource;
				break;
			default:
				break;
		}
		if (rId == -1)
			return;
		((Button) activity.findViewById(R.id.charge_per_person_btn)).setText(activity.getString(rId));
	}

	// child discount applies only when charging per person
	private void updateChildDiscountVisibility() {
		// The child discount applies only to the per-person code -9994; any other value hides the
		// section.
		if (chargePer == -9994)
			findViewById(R.id.child_discount_ll).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.child_discount_ll).setVisibility(View.GONE);
	}

	// ==== Lifecycle methods ==============================================================================
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onDestroy() {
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

	/**
	 * loadService runs on every return to the screen, not just once, which is why it guards its
	 * fields with sentinels.
	 */
	@Override protected void onStart() {
		super.onStart();
		loadService();
	}
}
