/*
 * Edits one reservation row, or creates a new one, on a form screen. onCreate sets up the layout
 * and every listener. onStart, which runs each time the screen becomes visible, loads customers,
 * the reservation row, the servant group and the reminder modes. saveAppointment writes the row
 * when ok is pressed. The working copy of the row lives in fields. Sentinel values (null dates,
 * -1, -2, "?" and "-1") mark fields that are not loaded yet, so loadReservation fills each field
 * only once and choices made in pickers survive later onStart passes. Child activities and popups
 * report back through onActivityResult and the Handler.Callback fields. These update the fields
 * and redraw the persons list, the service lines and the price totals. Saving runs several checks
 * that can stop it and show a screen instead; after writing it sends auto-confirmations, records
 * web calendar update times and reschedules all reminders.
 */
package gmin.app.reservations.ds.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ds.free.timeline.ActTimeLine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.reservations.core.AdLoader;
import app.reservations.core.SettingsStore;
import app.reservations.core.ConfirmDialogs;
import core.ContactActionPopup;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.ExpiryTracker;
import app.reservations.core.FooterAnimator;
import app.reservations.core.PaymentUnitsPopup;
import app.reservations.core.PaymentUnitsPopup2;
import app.reservations.core.PermissionHelper;
import app.reservations.core.PhoneIntents;
import app.reservations.core.PriceListBuilder;
import app.reservations.core.ReminderHelper;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ReservationRecord;
import app.reservations.core.ResourcePriceDao;
import app.reservations.core.ResourceTable;
import app.reservations.core.RowValues;
import app.reservations.core.ServantDao;
import app.reservations.core.ServantSelectDialog;
import app.reservations.core.ServantTable;
import app.reservations.core.ServiceSelectDialog;
import app.reservations.core.SuggestionAdapter;
import app.reservations.core.SyncTriggers;
import app.reservations.core.TaggedMap;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;
import app.reservations.core.WebCalSyncTimes;
import app.reservations.core.WhatsAppDialogs;
import util.WakeLockHelper;
import app.reminder.ReminderScheduler;
import app.reminder.SmsConfirmationSender;
import app.reminder.SmsReminders;
import views.PersonLabelView;

/**
 * The result sent back is RESULT_OK after a save, with y, m and d extras only when a date was
 * changed. Cancel returns RESULT_CANCELED with appointment_db_id and user_id both set to -1. Any
 * other view passed to saveAppointment finishes with a plain RESULT_OK.
 */
public class AddReservationActivity extends Activity {

    /**
     * The same object as this, kept in a field so anonymous listeners can use it both as a Context
     * and as an Activity, for example to call startActivityForResult.
     */
    private final Activity context = this;
    private AdView adView;
    /**
     * Request code for ServiceSelectAct_ds. When a result arrives with this code, onActivityResult
     * copies its svi extra into serviceList and rebuilds the service lines.
     */
    private final int serviceSelectRequestCode = 43612;
    /**
     * Request code used only when ensureAlarmPermissions opens the exact-alarm settings screen on
     * its first check.
     */
    private final int alarmPermissionRequestCode = 43613;
    private FooterAnimator footerAnimator;

    private int initialMode = 1;
    /**
     * Snapshot of all config values, read in onCreate and read again in every onStart. Its useGsm
     * entry hides the SMS reminder controls when it is N, and it sets the SMS, call and messaging
     * flag handed to the contact popup.
     */
    ContentValues appCfg = null;

    /**
     * Set to -1 in onCreate. When onStart finds it set to anything else, it copies it into
     * selectedGroupId.
     */
    long pendingGroupId;

    private DatabaseHelper dbHelper;
    private SettingsStore settings;

    /**
     * -1 marks a new reservation; otherwise it holds the row id from the appointment_db_id extra.
     * It decides between insert and update on save, and it is passed to every conflict check
     * together with the date range and the resource.
     */
    private long appointmentId;
    String tableName;

    /**
     * Null until set. For a new reservation onCreate sets it from the intent; for an existing one
     * loadReservation sets it from the row. The time is always 00:00:01, so only the date part
     * carries meaning.
     */
    private Calendar startDate = null;
    /**
     * Derived from startDate and durationDays. In normal mode it is 00:00:01 on the day after the
     * last day. In entire-day mode it is 23:00:01 on the last day. The date picker can also set it
     * directly.
     */
    private Calendar endDate = null;
    /**
     * -1 until read from the row. A new reservation starts with APPOINTMENT_STATE_OK. The IN_CACHE
     * state changes how the date labels and the header are drawn, and it blocks delete and
     * confirmation messages.
     */
    private int appointmentState = -1;
    /**
     * Number of days. -1 means not read yet. The date picker result sets it to 0 when the end is
     * before the start, and saveAppointment stores 1 in that case.
     */
    private int durationDays = -1;
    /**
     * True when the reservMode setting equals R_MODE_ENTIRE_DAY. This changes both how endDate is
     * derived from the duration and how the duration is counted from two dates.
     */
    private boolean entireDayMode = false;

    /**
     * -2 means not loaded and -1 means no reminder. loadReservation reads the stored mode only
     * while the value is -2. onStart turns a value still at -2 into -1. saveAppointment stores the
     * value as is.
     */
    int reminderMode = -2;
    /**
     * Same sentinels as reminderMode, for the SMS reminder. Any value other than -1 makes
     * saveAppointment require the SMS service and its permissions before saving.
     */
    int smsReminderMode = -2;

    /**
     * Servant used as the reservation group. -1 means not chosen yet; loadReservation and onStart
     * then take the stored group or the default servant. setServantGroup is the only method that
     * changes it once a servant row exists.
     */
    private long groupId = -1;
    private TaggedMap<Long, String> servantNames = new TaggedMap<Long, String>();
    /**
     * Customer id to the display text "surname name", rebuilt from the user table by
     * loadCustomers. The autocomplete maps a picked or typed name back to an id by comparing
     * trimmed text against these values.
     */
    private TaggedMap<Long, String> customerMap = new TaggedMap<Long, String>();

    private String[] customerNames;
    private ArrayAdapter<String> customerAdapter;

    AutoCompleteTextView customerFilterEdit;
    /**
     * -1 when no customer is matched. A dropdown pick or an exact typed name sets it, and every
     * text change resets it. The add button passes it as user_db_id to CreateUserActivity.
     */
    private long selectedCustomerId;
    /**
     * When onStart finds it set to anything other than -1, it writes that customer's name into the
     * filter field once and then resets it to -1.
     */
    private long restoreCustomerId;
    /**
     * Default servant id, refreshed in each onStart. selectedGroupId falls back to it when there
     * is no pending group.
     */
    long defaultGroupId = -1;

    private ArrayAdapter<CharSequence> servantAdapter = null;

    long selectedGroupId;

    EditText noteEdit;
    /**
     * Formatted start date. It is used in the header and as the replacement for the date pattern
     * in outgoing message templates. loadReservation sets it for new reservations and for any
     * state other than IN_CACHE.
     */
    String dateRangeText = "";
    /**
     * Comma-separated customer ids of the people on the reservation. The string "-1" means not
     * loaded yet, so loadReservation reads the stored list only then. Each append adds ",id"
     * unless the list is empty. For example "" becomes "12", and then "12,15".
     */
    String personsList = "-1";
    /**
     * "?" means not loaded. loadReservation replaces it with the stored services. New reservations
     * get an empty string. saveAppointment leaves the services column out while the value is still
     * "?".
     */
    String serviceList = "?";

    /**
     * Id of the selected price rule. -1 means none. loadReservation reads it from the row only
     * while it is -1. A resource change resets it. The price popup replaces it through
     * updatePriceCalc.
     */
    long priceRuleId = -1;
    /**
     * Set once the date picker returns a changed date. After that, the IN_CACHE styling stops,
     * saving writes state OK and returns y/m/d extras, and update messages are sent.
     */
    boolean dateChanged = false;
    long resourceId = -1;
    double servicesTotal = 0;
    /**
     * The calculated price is servicesTotal plus chargeTotal. rebuildServiceLines computes
     * servicesTotal from the chosen services, and updatePriceCalc computes chargeTotal from the
     * price rule. updatePriceTotals shows both parts and their sum.
     */
    double chargeTotal = 0;
    /**
     * While it equals defaultPaymentUnit and the unit button shows the first configured unit,
     * updatePriceTotals overwrites the total field with the calculated sum. otherPaymentUnit keeps
     * whatever total is in the field. A typed total, a chosen unit or a stored foreign unit sets
     * this mode.
     */
    int priceEditableMode = PaymentUnitsPopup2.defaultPaymentUnit;
    /**
     * Set just before code writes the total field, so that the field's TextWatcher does not treat
     * the write as a user edit. The watcher clears the flag on the next change it sees.
     */
    boolean programmaticPriceSet = false;
    /**
     * True once the stored or default payment unit and price mode have been applied.
     */
    private boolean paymentUnitLoaded = false;
    /**
     * True after a save stopped to open a permission request or settings screen.
     */
    private boolean permissionChainPending = false;

    /**
     * Main-thread handler. It posts list refreshes so they run after the current click or dialog
     * callback has returned. It is also passed to PermissionHelper.
     */
    private final Handler uiHandler = new Handler();

    private final int stateCreated = 1;
    private final int stateUpdated = 2;

    /**
     * Persons row tapped last. If a permission request interrupts the contact popup,
     * onRequestPermissionsResult clicks this row again after the grant and then clears it.
     */
    private LinearLayout pendingPersonRow = null;

    /**
     * The original values are the first-loaded start, end, state, resource and group of an
     * existing reservation. saveAppointment compares them with the current values to decide
     * whether to record a web calendar update time. Each one is set only once, and for a new
     * reservation they stay null.
     */
    private Long originalStartMillis = null;
    private Long originalEndMillis = null;
    private Integer originalState = null;
    private Long originalResourceId = null;
    private Long originalGroupId = null;

    /**
     * Returns true when it has opened a settings screen, started a permission request or shown a
     * hint, which means the save must stop. Returns false when no reminder is on or when every
     * check passes. The checks run in this order: exact alarms on API 31 and later, then the
     * notification permission on API 33 and later, then whether notifications are enabled (these
     * two only for the app reminder), then the battery optimisation exemption, then exact alarms
     * again. Each stopping branch hides the progress overlay.
     */
    private boolean ensureAlarmPermissions() {
        // With both reminder modes at -1 no alarm is needed, so none of the checks run and the
        // save continues.
        if (reminderMode == -1 && smsReminderMode == -1) {
            return false;
        }

        int androidVersion = android.os.Build.VERSION.SDK_INT;
        // canScheduleExactAlarms exists from API 31. Without that permission, the system screen
        // for this package opens with a result request.
        if (androidVersion >= 31) {
            AlarmManager alarmManager = (AlarmManager) this.context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                try {
                    // The overlay lookup is wrapped in try so that a failure to hide it cannot
                    // stop the settings screen from opening.
                    findViewById(gmin.app.reservations.ds.free.R.id.running_circle_progress_rl).setVisibility(View.GONE);
                } catch (Exception e) {
                }
                Intent alarmIntent = new Intent();
                alarmIntent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alarmIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(alarmIntent, alarmPermissionRequestCode);
                return true;
            }
        }

        // Only the app reminder needs notifications. An SMS-only reminder skips both notification
        // checks and goes straight to the battery check.
        if (reminderMode != -1) {
            if (androidVersion >= 33) {
                // A true result means PermissionHelper started a runtime request. The save stops
                // here, and the answer arrives in onRequestPermissionsResult.
                boolean isRequesting = PermissionHelper.requestPermissionsFor(this, this.uiHandler, 6);
                if (true == isRequesting) {
                    try {
                        findViewById(gmin.app.reservations.ds.free.R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                    return true;
                }
            }

            // Notifications can be off for the app even when the permission is granted. In that
            // case the app's notification settings screen opens.
            boolean areNotificationsEnabled = NotificationManagerCompat.from(this.context).areNotificationsEnabled();
            if (false == areNotificationsEnabled) {
                try {
                    findViewById(gmin.app.reservations.ds.free.R.id.running_circle_progress_rl).setVisibility(View.GONE);
                } catch (Exception e) {
                }
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intent, 9999);
                return true;
            }
        }

        // Without the battery optimisation exemption, a hint is shown. Its confirm callback asks
        // the system for the exemption. The save stops in either case, and onResume repeats the
        // chain when permissionChainPending is set.
        WakeLockHelper optimizerHelper = new WakeLockHelper();
        if (!optimizerHelper.isIgnoringBatteryOptimizations(this.context)) {
            ThemeUtils.showUsageHint(this.context, this.context.getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    optimizerHelper.requestIgnoreBatteryOptimizations(AddReservationActivity.this.context);
                    return false;
                }
            });
            try {
                findViewById(gmin.app.reservations.ds.free.R.id.running_circle_progress_rl).setVisibility(View.GONE);
            } catch (Exception e) {
            }
            return true;
        }

        if (androidVersion >= 31) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                Intent alarmIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                try {
                    findViewById(gmin.app.reservations.ds.free.R.id.running_circle_progress_rl).setVisibility(View.GONE);
                } catch (Exception e) {
                }
                this.context.startActivity(alarmIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true, with the ok button disabled and dimmed to 0.7, when ReservationRepository.hasConflict
     * reports a conflict for this id, range and resource. Otherwise it re-enables the button.
     * saveAppointment treats true as a reason to stop.
     */
    private boolean updateOkButtonState() {
        // Uses the current id, start, end and resource. For a new reservation the id passed is -1.
        boolean hasConflict = ReservationRepository.hasConflict(context, dbHelper, appointmentId, startDate.getTimeInMillis(), endDate.getTimeInMillis(), resourceId);
        if (hasConflict) {
            ((ImageButton) findViewById(gmin.app.reservations.ds.free.R.id.ok_btn)).setEnabled(false);
            ((ImageButton) findViewById(gmin.app.reservations.ds.free.R.id.ok_btn)).setAlpha(0.7f);
            return true;
        }

        ((ImageButton) findViewById(gmin.app.reservations.ds.free.R.id.ok_btn)).setEnabled(true);
        ((ImageButton) findViewById(gmin.app.reservations.ds.free.R.id.ok_btn)).setAlpha(1.0f);
        return false;
    }

    /**
     * Returns the first non-empty token of the paymentUnits setting, split on commas and spaces.
     * When the setting is null or empty it returns the text_defaultPayUnit string. Example: " ,EUR
     * USD" splits into "", "", "EUR", "USD", and the result is EUR.
     */
    private String getDefaultPayUnit() {
        String unitValue = context.getString(R.string.text_defaultPayUnit);
        String currencies = SettingsStore.readConfigValue(context, context.getString(gmin.app.reservations.ds.free.R.string.appCfg_paymentUnits));
        if (currencies == null || currencies.isEmpty()) {
            return unitValue;
        }
        // The split keeps leading empty strings, so the loop skips them rather than taking the
        // first array element directly.
        String[] list = currencies.split("[,\\ ]");

        for (String item : list) {
            if (item.isEmpty()) {
                continue;
            }
            unitValue = item;
            break;
        }
        return unitValue;
    }

    /**
     * Builds the customer autocomplete from customerMap. Names are trimmed into customerNames.
     * Picking one appends its id to personsList and redraws the persons area, and typing clears
     * selectedCustomerId. An empty map returns at once, so no adapter is set.
     */
    private void setupCustomerFilter() {
        if (customerMap.isEmpty()) {
            return;
        }

        customerNames = new String[customerMap.size()];
        int index = 0;
        for (String name : customerMap.values()) {
            customerNames[index] = name.trim();
            index++;
        }
        customerAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, customerNames, customerMap);
        customerFilterEdit = (AutoCompleteTextView) findViewById(R.id.cu_filter_edit);
        customerAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, customerNames, customerMap);
        customerFilterEdit.setAdapter(customerAdapter);

        customerFilterEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked text is mapped back to ids by comparing it with the trimmed value of
                // every entry in customerMap.
                for (Map.Entry<Long, String> entry : customerMap.entrySet()) {
                    if (((String) customerAdapter.getItem(position)).equals(entry.getValue().trim())) {
                        selectedCustomerId = entry.getKey();
                        ArrayList<Long> selectedIds = ReservationRepository.parseIds(personsList);
                        // An id already in personsList is not appended again, so picking the same
                        // customer twice leaves the list unchanged.
                        if (!selectedIds.contains(selectedCustomerId)) {
                            if (personsList.length() == 0) {
                                personsList = "" + selectedCustomerId;
                            } else {
                                personsList = personsList + "," + selectedCustomerId;
                            }
                        }
                        // Posted, so the field is cleared and the persons area redrawn after the
                        // dropdown's click handling has returned. Clearing the field fires
                        // onTextChanged, which resets selectedCustomerId again.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                selectedCustomerId = -1;
                                customerFilterEdit.setText("");
                                loadPersons(personsList);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(customerFilterEdit.getWindowToken(), 0);
                                customerFilterEdit.clearFocus();
                            }
                        });
                    }
                }
            }
        });
        customerFilterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit drops the previous match. The add button then opens
                // CreateUserActivity with -1 and the typed text until a new match is made.
                selectedCustomerId = -1;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Writes stored amounts into the total, discount, advance and deposit fields, but only into
     * fields that are still empty, so text already in a field survives later onStart passes. Whole
     * numbers use %.0f and others use %.2f; 12.0 shows as 12 and 12.5 as 12.50. It ends by
     * recomputing the remaining amount.
     */
    private void fillPriceFields(double totalPrice, double totalDiscount, double advancePayment, double depositAmount) {
        String format = "%.2f";
        if (((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString() == null || ((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString().isEmpty()) {
            // x % 1.0 is the fractional part of x. A zero remainder picks the format without
            // decimals.
            double totalResidual = totalPrice % (1.0);
            if (totalResidual != 0.0) {
                format = "%.2f";
            } else {
                format = "%.0f";
            }
            // Marks the next change to the total field as coming from code, so the TextWatcher
            // keeps priceEditableMode as it is.
            programmaticPriceSet = true;
            ((EditText) findViewById(R.id.pricetotal_value_et)).setText(String.format(format, totalPrice));
        }
        // A discount is written only when it is non-zero and the field is empty. A field that
        // already holds text is kept; an empty field with a zero discount has its percent label
        // cleared.
        if (totalDiscount != 0.0
                && (((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString() == null || ((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty())) {
            double discountResidual = totalDiscount % (1.0);
            if (discountResidual != 0.0) {
                format = "%.2f";
            } else {
                format = "%.0f";
            }
            ((EditText) findViewById(R.id.paydiscount_value_et)).setText(String.format(format, totalDiscount));
            // The percent is the discount relative to the total. 15 off 60 gives 25 and the label
            // "25%". 10 off 60 gives 16.666…, which %.1f shows as "16.7%".
            double discountPercent = 100 * totalDiscount / totalPrice;
            double percentResidual = discountPercent % (1.0);
            if (percentResidual != 0.0) {
                format = "%.1f";
            } else {
                format = "%.0f";
            }
            ((TextView) findViewById(R.id.paydiscount_units_tv)).setText("" + String.format(format, discountPercent) + "%");
        } else if (((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty()) {
            ((EditText) findViewById(R.id.paydiscount_value_et)).setText("");
            ((TextView) findViewById(R.id.paydiscount_units_tv)).setText("");
        }
        // The advance is filled like the total. A stored 0 therefore shows as "0", and
        // updatePaymentRest can parse it.
        if (((EditText) findViewById(R.id.payadvance_value_et)).getText().toString() == null || ((EditText) findViewById(R.id.payadvance_value_et)).getText().toString().isEmpty()) {
            double anticipatoResidual = advancePayment % (1.0);
            if (anticipatoResidual != 0.0) {
                format = "%.2f";
            } else {
                format = "%.0f";
            }
            ((EditText) findViewById(R.id.payadvance_value_et)).setText(String.format(format, advancePayment));
        }
        if (((EditText) findViewById(R.id.paydeposit_value_et)).getText().toString() == null || ((EditText) findViewById(R.id.paydeposit_value_et)).getText().toString().isEmpty()) {
            double caparraResidual = depositAmount % (1.0);
            if (caparraResidual != 0.0) {
                format = "%.2f";
            } else {
                format = "%.0f";
            }
            ((EditText) findViewById(R.id.paydeposit_value_et)).setText(String.format(format, depositAmount));
        }
        // Runs after all four fields are written, so the rest reflects the amounts just loaded.
        updatePaymentRest();
    }

    /**
     * Reads id, name and surname from every user row into customerMap as "surname name". It resets
     * the map's stamp to -1 and then rebuilds the autocomplete. Always returns true.
     */
    @SuppressLint("Range")
    private boolean loadCustomers() {
        TaggedMap<Long, String> customerIds = new TaggedMap<Long, String>();
        String table = getApplicationContext().getResources().getString(R.string.db_tbl_user);
        String[] column = new String[]{BaseColumns._ID, getApplicationContext().getResources().getString(R.string.tc_user_name), getApplicationContext().getResources().getString(R.string.tc_user_surname)};
        // No selection or order is passed, so every user row is read in the order the database
        // returns.
        Cursor cursor = dbHelper.getWritableDatabase().query(table,
                column,
                null,
                null,
                null,
                null,
                null, null);

        // Cleared before filling, so customers deleted in a child activity disappear on the next
        // reload.
        customerMap.clear();
        customerMap.setStamp(-1L);
        if (cursor != null && cursor.moveToFirst()) {
            Long itemId = new Long(0);
            do {
                customerMap.put(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
                        cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_surname))) + " " + cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_name))));
            } while (cursor.moveToNext());
        }
        // The cursor is closed only after the last read.
        if (cursor != null) {
            cursor.close();
        }
        setupCustomerFilter();

        return true;
    }

    /**
     * Fills the form from the reservation row whose _ID is appointmentId. Each field comes from
     * the row only while it still holds its sentinel: null dates, -1, -2, "?", "-1" or an empty
     * text field. This lets onStart call the method again after a child activity without undoing
     * edits. When no row matches, as for a new reservation, only the default pay unit and zero
     * prices are applied. It always ends by refreshing the rest amount, the resource button and
     * the date labels.
     */
    @SuppressLint("Range")
    private void loadReservation() {
        String[] column = new String[]{getApplicationContext().getResources().getString(R.string.tc_reservation_year),
                getApplicationContext().getResources().getString(R.string.tc_reservation_month),
                getApplicationContext().getResources().getString(R.string.tc_reservation_day),
                getApplicationContext().getResources().getString(R.string.tc_reservation_duration),
                getApplicationContext().getResources().getString(R.string.tc_reservation_user_id),
                getApplicationContext().getResources().getString(R.string.tc_reservation_note),
                getApplicationContext().getResources().getString(R.string.tc_reservation_state),
                getApplicationContext().getResources().getString(R.string.tc_reservation_srvc_id),
                getResources().getString(R.string.tc_reminder_period_type),
                getResources().getString(R.string.tc_reminder_mode),
                getResources().getString(R.string.tc_sms_reminder_mode),
                getResources().getString(R.string.tc_rsv_progress_note),
                getResources().getString(R.string.tc_reservation_title),
                getResources().getString(R.string.tc_rsv_persons_list),
                getResources().getString(R.string.tc_rsv_group_dbId),
                getResources().getString(R.string.tc_rsv_paymentUnit),
                getResources().getString(R.string.tc_rsv_paymentTotal),
                getResources().getString(R.string.tc_rsv_paymentDiscount),
                getResources().getString(R.string.tc_rsv_paymentAdvance),
                getResources().getString(R.string.tc_rsv_paymentDeposit),
                getResources().getString(R.string.tc_rsv_srvcs),
                getResources().getString(R.string.tc_rsv_res_price_id),
                getResources().getString(R.string.tc_rsv_price_editable),
                getResources().getString(R.string.tc_rsv_adults_cnt),
                getResources().getString(R.string.tc_rsv_children_cnt)};

        String[] selArg = new String[1];
        selArg[0] = "" + appointmentId;
        // Selects the single row by _ID, with the id passed as a bound argument.
        Cursor cursor = dbHelper.getReadableDatabase().query(tableName, column, BaseColumns._ID + " = ?", selArg, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The month is written and read in Calendar's zero-based numbering, so January is
            // stored as 0. The time is set to 00:00:01 before the date fields, as onCreate does
            // for new reservations.
            if (startDate == null) {
                this.startDate = Calendar.getInstance();
                startDate.set(Calendar.SECOND, 1);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.YEAR, cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_reservation_year))));
                startDate.set(Calendar.MONTH, cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_reservation_month))));
                startDate.set(Calendar.DATE, cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_reservation_day))));
                if (originalStartMillis == null) {
                    originalStartMillis = new Long(startDate.getTimeInMillis());
                }
            }
            // endDate is recomputed from startDate on every pass, so a changed start moves the end
            // with it. Example: a start of 10 March with duration 3 ends at 00:00:01 on 13 March
            // in normal mode, or at 23:00:01 on 12 March in entire-day mode.
            if (endDate == null) {
                this.endDate = Calendar.getInstance();
            }
            if (durationDays == -1) {
                durationDays = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_reservation_duration)));
            }
            endDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
            endDate.set(Calendar.MONTH, startDate.get(Calendar.MONTH));
            endDate.set(Calendar.DATE, startDate.get(Calendar.DATE));
            endDate.set(Calendar.SECOND, 1);
            endDate.set(Calendar.MINUTE, 0);

            if (!entireDayMode) {
                endDate.set(Calendar.HOUR_OF_DAY, 0);
                endDate.add(Calendar.DATE, (durationDays));
            } else {
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.add(Calendar.DATE, (durationDays - 1));
            }
            if (originalEndMillis == null) {
                originalEndMillis = new Long(endDate.getTimeInMillis());
            }

            // A stored group of -1 falls back to the default servant.
            if (groupId == -1) {
                groupId = cursor.getLong(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_group_dbId)));
                if (groupId == -1) {
                    groupId = ServantDao.getDefaultServantId(this.context);
                }
            }
            // setServantGroup redraws the group button and writes groupId back only when the
            // servant row exists.
            setServantGroup(groupId);
            if (originalGroupId == null) {
                originalGroupId = new Long(groupId);
            }

            // The stored services are read only while the list is still "?", so a selection
            // returned by ServiceSelectAct_ds is kept.
            if (serviceList.equals("?")) {
                serviceList = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_srvcs)));
            }
            if (priceRuleId == -1) {
                priceRuleId = cursor.getLong(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_res_price_id)));
            }
            // The title, note and progress fields are filled only while they are blank, so typed
            // text survives later passes.
            if (((EditText) findViewById(R.id.title_edit)).getText().toString().trim().length() == 0) {
                ((EditText) findViewById(R.id.title_edit)).setText(cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_reservation_title))));
            }
            // The reminder modes are read only while they are still -2. The label and icon are
            // refreshed at the same time.
            if (this.reminderMode == -2) {
                reminderMode = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_reminder_mode)));
                ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderHelper.reminderLabel(this.context, reminderMode));
                updateReminderIcon();
            }
            if (this.smsReminderMode == -2) {
                smsReminderMode = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_sms_reminder_mode)));
                ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderHelper.reminderLabel(this.context, smsReminderMode));
                updateSmsReminderIcon();
            }

            String dbNote = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_reservation_note)));

            // originalResourceId is captured only when the resource comes from the row. A resource
            // preset through the srvc_id extra is not captured.
            if (resourceId == -1) {
                resourceId = cursor.getLong(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_reservation_srvc_id)));
                if (originalResourceId == null) {
                    originalResourceId = new Long(resourceId);
                }
            }
            if (noteEdit.getText().toString().trim().length() == 0) {
                noteEdit.setText(dbNote);
            }
            // The state is read once. It drives the IN_CACHE styling and the guards on delete and
            // on messages.
            if (appointmentState == -1) {
                appointmentState = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_reservation_state)));
                if (originalState == null) {
                    originalState = new Integer(appointmentState);
                }
            }
            ContentValues resInfo = null;
            resInfo = ResourceTable.loadResourceValues(resourceId, this.context, dbHelper);
            if (resInfo != null) {
                ((TextView) findViewById(R.id.hdr_label)).setText(resInfo.getAsString(context.getString(R.string.tc_res_shortName)) + " / " + this.dateRangeText);
            } else {
                ((TextView) findViewById(R.id.hdr_label)).setText(this.dateRangeText);
            }
            if (((EditText) findViewById(R.id.progress_edit)).getText().toString().trim().length() == 0) {
                ((EditText) findViewById(R.id.progress_edit)).setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_progress_note))));
            }

            // Read on the first load only, like the other fields. It is forced to otherPaymentUnit
            // when the stored unit differs from the default unit, so the stored total is not
            // recomputed.
            if (!paymentUnitLoaded) {
                paymentUnitLoaded = true;
                this.priceEditableMode = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_price_editable)));

                String payUnit = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentUnit)));
                // An empty stored unit shows the default unit and keeps the stored editable mode.
                // A non-empty unit equal to the default also keeps it.
                if (payUnit.isEmpty()) {
                    payUnit = this.getDefaultPayUnit();
                } else {
                    if (!payUnit.trim().equals(this.getDefaultPayUnit().trim())) {
                        this.priceEditableMode = PaymentUnitsPopup2.otherPaymentUnit;
                    }
                }
                setPaymentUnits(payUnit);
            }
            // The amounts are read on every pass, but fillPriceFields writes them only into fields
            // that are still empty.
            double priceTotal = cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentTotal)));
            double discountTotal = cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentDiscount)));
            double advancePayment = cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentAdvance)));
            double depositAmount = cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentDeposit)));
            fillPriceFields(priceTotal, discountTotal, advancePayment, depositAmount);
            // The persons list and both counts load together, and only while personsList is still
            // "-1". A stored count of 0 shows as an empty field.
            if (personsList.equals("-1")) {
                personsList = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_persons_list)));
                int adultsCount = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_adults_cnt)));
                if (adultsCount == 0) {
                    ((EditText) findViewById(R.id.adults_value_et)).setText("");
                } else {
                    ((EditText) findViewById(R.id.adults_value_et)).setText("" + cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_adults_cnt))));
                }
                int childrenCount = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_children_cnt)));
                if (childrenCount == 0) {
                    ((EditText) findViewById(R.id.children_value_et)).setText("");
                } else {
                    ((EditText) findViewById(R.id.children_value_et)).setText("" + cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_children_cnt))));
                }
            }
            // Runs on every pass with the current list, so ids added before onStart stay visible.
            loadPersons(personsList);
        } else {
            // No row was found. The default unit is applied once, and the empty price fields get
            // zeros.
            if (!paymentUnitLoaded) {
                paymentUnitLoaded = true;
                setPaymentUnits(getDefaultPayUnit());
            }
            fillPriceFields(0, 0, 0, 0);
        }
        // For a new reservation, or any state other than IN_CACHE, a still-unknown service list
        // becomes empty and dateRangeText is set to the formatted start date. IN_CACHE rows keep
        // both values unchanged.
        if (appointmentId == -1 || appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
            if (serviceList.equals("?")) {
                serviceList = "";
            }
            dateRangeText = DateTimeFormatter.formatDate(this.context, startDate);
        }
        updatePaymentRest();
        updateResourceButton();
        updateDateLabels();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Recomputes servicesTotal and redraws the service lines through PriceListBuilder, using
     * serviceList, durationDays and the two counts. Each normal item adds its cost and shows a
     * code line and an indented label line. The item with the marker code adds nothing and shows
     * as a single line with the text_SumC prefix. It ends by refreshing the price totals.
     */
    private void rebuildServiceLines() {
        String SadaValue = ((EditText) findViewById(R.id.adults_value_et)).getText().toString();
        // An empty count field counts as 0. Any other text is parsed with Integer.parseInt.
        int sadaCount = (SadaValue != null && !SadaValue.isEmpty()) ? Integer.parseInt(SadaValue) : 0;
        String SkidValue = ((EditText) findViewById(R.id.children_value_et)).getText().toString();
        int skidCount = (SkidValue != null && !SkidValue.isEmpty()) ? Integer.parseInt(SkidValue) : 0;
        PriceListBuilder priceListBuilder = new PriceListBuilder();
        ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).removeAllViews();
        // Reset before summing, so repeated calls do not add costs twice.
        this.servicesTotal = 0;
        List<ReservationRecord> priceItems = priceListBuilder.buildPriceList(context, dbHelper, this.serviceList, durationDays, sadaCount, skidCount);
        for (ReservationRecord priceItem : priceItems) {
            // Only items without the marker code are added to servicesTotal.
            if (!priceItem.getCode().equals("S00R00U00N")) {
                this.servicesTotal = servicesTotal + priceItem.getCost();
                TextView codeTextView = new TextView(this.context);
                ThemeUtils.setTextStyle(this.context, codeTextView, R.style.dataForm_labelStyle);
                codeTextView.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textWhiteColor));
                codeTextView.setSingleLine();
                codeTextView.setPadding(this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                        this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);

                codeTextView.setText(priceItem.getCode());

                TextView labelTextView = new TextView(this.context);
                ThemeUtils.setTextStyle(this.context, labelTextView, R.style.dataForm_labelStyle);
                labelTextView.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textWhiteColor));
                labelTextView.setPadding(this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 4,
                        this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
                labelTextView.setText(priceItem.getLabel());

                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(codeTextView);
                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(labelTextView);
            } else {
                TextView itemTextView = new TextView(this.context);
                ThemeUtils.setTextStyle(this.context, itemTextView, R.style.dataForm_labelStyle);
                itemTextView.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textColor_r2));
                itemTextView.setSingleLine();
                itemTextView.setPadding(this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                        this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
                itemTextView.setText("" + getString(R.string.text_SumC) + "  " + priceItem.getLabel());
                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(itemTextView);
            }
        }
        // An empty unit argument makes updatePriceTotals read the unit from the unit button.
        updatePriceTotals("");
    }

    /**
     * Stores selectedPriceId as the current rule. It then computes chargeTotal from that rule, the
     * resource's child discount, durationDays and the counts, and shows a formula line and a sum
     * line. With no rule (-1, null or empty) or no resource row, both lines are cleared and hidden
     * and the method returns early.
     */
    private void updatePriceCalc(long selectedPriceId) {
        this.priceRuleId = selectedPriceId;
        // The first configured unit is taken after stripping leading commas and spaces, then
        // prefixed with a space for display. For example ",EUR" gives " EUR".
        String currencies = SettingsStore.readConfigValue(this.context, this.context.getString(gmin.app.reservations.ds.free.R.string.appCfg_paymentUnits)).trim();
        String[] unitList = currencies.replaceFirst("^[,\\ ]+", "").split("[,\\ ]");
        String defaultPayUnit = unitList[0];
        defaultPayUnit = " " + defaultPayUnit;

        ContentValues priceRule = null;
        priceRule = ResourcePriceDao.getContentValues(priceRuleId, this.context, dbHelper);
        if (priceRuleId == -1 || priceRule == null || priceRule.size() == 0) {
            ((TextView) this.context.findViewById(R.id.res_price_summary_tv)).setText("");
            ((TextView) this.context.findViewById(R.id.res_price_summary_tv)).setVisibility(View.GONE);
            ((TextView) this.context.findViewById(R.id.res_price_calc_result_tv)).setText("");
            ((TextView) this.context.findViewById(R.id.res_price_calc_result_tv)).setVisibility(View.GONE);
            return;
        }

        ContentValues resInfo = null;
        resInfo = ResourceTable.loadResourceValues(resourceId, this.context, dbHelper);
        if (resInfo == null || resInfo.size() == 0) {
            ((TextView) this.context.findViewById(R.id.res_price_summary_tv)).setText("");
            ((TextView) this.context.findViewById(R.id.res_price_summary_tv)).setVisibility(View.GONE);
            ((TextView) this.context.findViewById(R.id.res_price_calc_result_tv)).setText("");
            ((TextView) this.context.findViewById(R.id.res_price_calc_result_tv)).setVisibility(View.GONE);
            return;
        }
        int childrenDiscount = resInfo.getAsInteger(getString(R.string.tc_res_child_discount));
        String priceName = priceRule.getAsString(this.context.getString(R.string.tc_rp_name));
        double basePrice = priceRule.getAsDouble(this.context.getString(R.string.tc_rp_price));
        // The child price is the base price reduced by the resource's child discount percent. A
        // discount of 30 on a base of 50 gives (100 - 30) / 100 * 50 = 35.
        double childrenPrice = (100 - childrenDiscount) / (double) 100 * basePrice;

        String SadaValue = ((EditText) findViewById(R.id.adults_value_et)).getText().toString();
        int sadaCount = (SadaValue != null && !SadaValue.isEmpty()) ? Integer.parseInt(SadaValue) : 0;
        String SkidValue = ((EditText) findViewById(R.id.children_value_et)).getText().toString();
        int skidCount = (SkidValue != null && !SkidValue.isEmpty()) ? Integer.parseInt(SkidValue) : 0;

        String formulaLabel = "";
        String intermediateLabel = "";
        String sumText = "";
        if (this.durationDays == 1) {
            formulaLabel = "( " + durationDays + " " + getString(R.string.text_dayUnit_day);
        } else {
            formulaLabel = "( " + durationDays + " " + getString(R.string.text_dayUnit_days);
        }
        double calcvalue = 0;
        // Reset before the switch, so a charge type that matches no case leaves chargeTotal at 0
        // and the intermediate line empty.
        this.chargeTotal = 0;

        switch (priceRule.getAsInteger(getString(R.string.tc_rp_charge_type))) {
            case -9997: {
                // price per day
                intermediateLabel = String.format((basePrice % (1.0) != 0.0 ? "%.2f" : "%.0f"), basePrice) + defaultPayUnit + " * " + durationDays;
                // Example: a base price of 50 over 3 days gives 150 and the line "50 EUR * 3".
                calcvalue = (double) basePrice * durationDays;
                this.chargeTotal = this.chargeTotal + calcvalue;
                break;
            }
            case -9996: {
                // price per person and day
                double subtotal = 0;
                // Adults and children are charged separately and then added. For 3 days, 2 adults
                // at 50 and 1 child at 35 give 50*3*2 + 35*3*1 = 300 + 105 = 405. A count of 0
                // adds nothing to the sum or to the lines.
                if (sadaCount > 0) {
                    formulaLabel = formulaLabel + " / " + sadaCount + " " + getString(R.string.text_AdultsC).replace(":", "").toLowerCase();
                    intermediateLabel = String.format((basePrice % (1.0) != 0.0 ? "%.2f" : "%.0f"), basePrice) + defaultPayUnit + " * " + durationDays + " * " + sadaCount;
                    subtotal = (double) basePrice * durationDays * sadaCount;
                }
                double childSubtotal = 0;
                if (skidCount > 0) {
                    formulaLabel = formulaLabel + " / " + skidCount + " " + getString(R.string.text_ChildrenC).replace(":", "").toLowerCase();
                    if (!intermediateLabel.isEmpty()) {
                        intermediateLabel = intermediateLabel + " + ";
                    }
                    intermediateLabel = intermediateLabel + String.format((childrenPrice % (1.0) != 0.0 ? "%.2f" : "%.0f"), childrenPrice) + defaultPayUnit + " * " + durationDays + " * " + skidCount;
                    childSubtotal = (double) childrenPrice * durationDays * skidCount;
                }
                calcvalue = subtotal + childSubtotal;
                this.chargeTotal = this.chargeTotal + calcvalue;
                break;
            }
            default:
                break;
        }

        // The summary is the bracketed day count, the person counts and the quoted rule name,
        // followed on a new line by the intermediate calculation.
        formulaLabel = formulaLabel + " / \"" + priceName + "\" )";
        formulaLabel = formulaLabel + "\n" + intermediateLabel;
        // The sum label uses %.0f for whole totals and %.2f otherwise, followed by the spaced
        // unit.
        sumText = (chargeTotal % (1.0) != 0.0 ? "%.2f" : "%.0f");
        sumText = getString(R.string.text_SumC) + " " + String.format(sumText, chargeTotal) + " " + defaultPayUnit;

        ((TextView) findViewById(R.id.res_price_calc_result_tv)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textColor_r2));
        ((TextView) findViewById(R.id.res_price_summary_tv)).setText(formulaLabel);
        ((TextView) findViewById(R.id.res_price_summary_tv)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.res_price_calc_result_tv)).setText(sumText);
        ((TextView) findViewById(R.id.res_price_calc_result_tv)).setVisibility(View.VISIBLE);
        updatePriceTotals("");
    }

    /**
     * Shows start and end as day, short month and year in the default locale, plus the duration
     * text. An IN_CACHE reservation whose dates were not changed in this session is drawn grey,
     * with a yellow header wrapped in "**". resourceCallback tests for that "**" to skip its
     * conflict check.
     */
    private void updateDateLabels() {
        ((TextView) findViewById(R.id.rsv_from_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", this.startDate, this.startDate, this.startDate));
        ((TextView) findViewById(R.id.rsv_to_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", this.endDate, this.endDate, this.endDate));
        ((TextView) findViewById(R.id.duration_tv)).setText(DateTimeFormatter.formatDayUnit(this.context, this.durationDays));
        if (this.dateChanged != true && appointmentState == getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
            ((TextView) findViewById(R.id.rsv_from_btn)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textGrayColor));
            ((TextView) findViewById(R.id.rsv_to_btn)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textGrayColor));
            ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textYellowColor));
            ((TextView) findViewById(R.id.hdr_label)).setText("** " + DateTimeFormatter.formatWeekdayShort(getApplicationContext(), this.startDate) + " - " + DateTimeFormatter.formatDate(getApplicationContext(), this.startDate) + " **");
        } else {
            ((TextView) findViewById(R.id.rsv_from_btn)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.rsv_to_btn)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormatter.formatWeekdayShort(getApplicationContext(), this.startDate) + " - " + DateTimeFormatter.formatDate(getApplicationContext(), this.startDate));
        }
    }

    /**
     * Writes the unit to the total, advance, rest and deposit unit views. It then recalculates
     * totals with that unit, which may overwrite the total field.
     */
    private void setPaymentUnits(String unitText) {
        ((Button) findViewById(R.id.pricetotal_units_btn)).setText(unitText);
        ((TextView) findViewById(R.id.payadvance_units_tv)).setText(unitText);
        ((TextView) findViewById(R.id.payrest_units_tv)).setText(unitText);
        ((TextView) findViewById(R.id.paydeposit_units_tv)).setText(unitText);
        updatePriceTotals(unitText);
    }

    private void updateReminderIcon() {
        ((ImageView) findViewById(R.id.rsv_rmdmins_btn_ico)).setImageResource(ReminderHelper.reminderIconId(this.context, reminderMode));
    }

    /**
     * When loadResourceValues returns null or an empty row, the button keeps its current text and
     * colour.
     */
    private void updateResourceButton() {
        ContentValues resInfo = null;
        resInfo = ResourceTable.loadResourceValues(resourceId, this.context, dbHelper);
        if (resInfo == null || resInfo.size() == 0) {
            return;
        }
        ((TextView) findViewById(R.id.resource_btn)).setText(resInfo.getAsString(context.getString(R.string.tc_res_shortName)));
        int resColor = resInfo.getAsInteger(getString(R.string.tc_res_color));
        // A stored colour of -1 uses the default selector drawable instead of a solid colour.
        if (resColor == -1) {
            findViewById(R.id.resource_color_tv).setBackgroundResource(R.drawable.resource_slctr_ds);
        } else {
            findViewById(R.id.resource_color_tv).setBackgroundColor(resColor);
        }
    }

    private void updateSmsReminderIcon() {
        ((ImageView) findViewById(R.id.rsv_sms_rmdmins_btn_ico)).setImageResource(ReminderHelper.reminderIconId(this.context, smsReminderMode));
    }

    /**
     * Redraws the group button with the servant's icon and the surname followed directly by the
     * name, then stores servantId as groupId. An id with no servant row changes nothing, so the
     * previous group stays.
     */
    private void setServantGroup(long servantId) {
        ContentValues servantValues = servantValues = ServantTable.getServantValues(servantId, this.context, dbHelper);
        if (servantValues == null) {
            return;
        }
        ((Button) this.context.findViewById(R.id.event_group_btn)).setBackgroundResource(ServantTable.getServantIconRes(this.context, servantValues.getAsInteger(this.context.getString(R.string.tc_servant_const_id))));
        ((Button) this.context.findViewById(R.id.event_group_btn)).setTextColor(0xFFFFFFFF);
        ((Button) this.context.findViewById(R.id.event_group_btn)).setText(servantValues.getAsString(this.context.getString(R.string.tc_servant_surname)) + servantValues.getAsString(this.context.getString(R.string.tc_servant_name)));

        groupId = servantId;
    }

    /**
     * Computes rest = total - discount - advance, and sets the discount percent label capped at
     * 100. Commas are accepted as decimal separators. Any parse failure, such as an empty total or
     * advance field, is caught and leaves the rest field unchanged. Example: total 200, discount
     * 20 and advance 50 give 10% and a rest of 130.
     */
    private void updatePaymentRest() {
        if (((EditText) findViewById(R.id.payadvance_value_et)).getText().toString() == null) {
            return;
        }
        try {
            double totalAmount = Double.parseDouble(((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString().replace(",", "."));
            double discountAmount = 0;
            String format = "%.0f";
            if (((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString() != null
                    && !((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty()) {
                discountAmount = Double.parseDouble(((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().replace(",", "."));
                // The percent is capped so that a discount larger than the total shows as 100%.
                double discountPercent = 100 * discountAmount / totalAmount;
                discountPercent = (discountPercent > 100 ? 100 : discountPercent);
                double discountResidual = discountPercent % (1.0);
                if (discountResidual != 0.0) {
                    format = "%.1f";
                } else {
                    format = "%.0f";
                }

                ((TextView) findViewById(R.id.paydiscount_units_tv)).setText(String.format(format, discountPercent) + "%");
            } else {
                ((TextView) findViewById(R.id.paydiscount_units_tv)).setText("");
            }

            double advanceAmount = Double.parseDouble(((EditText) findViewById(R.id.payadvance_value_et)).getText().toString().replace(",", "."));
            double remainingAmount = totalAmount - discountAmount - advanceAmount;
            double totalRemainderResidual = remainingAmount % (1.0);
            if (totalRemainderResidual != 0.0) {
                format = "%.2f";
            } else {
                format = "%.0f";
            }
            ((TextView) findViewById(R.id.payrest_value_et)).setText(String.format(format, remainingAmount));
        } catch (Exception e) {
        }
    }

    /**
     * When the shown unit equals the first configured unit and priceEditableMode is
     * defaultPaymentUnit, the total field is overwritten with servicesTotal + chargeTotal and the
     * edit icon is hidden. Otherwise the typed total stays and the icon is shown. The breakdown
     * row, showing both parts and their sum, is hidden while the sum is 0.
     */
    private void updatePriceTotals(String paymentUnit) {
        String currencies = SettingsStore.readConfigValue(this.context, this.context.getString(gmin.app.reservations.ds.free.R.string.appCfg_paymentUnits)).trim();
        String[] unitList = currencies.replaceFirst("^[,\\ ]+", "").split("[,\\ ]");
        String defaultPayUnit = unitList[0];

        // An empty argument means the unit currently shown on the unit button is used.
        if ((paymentUnit != null
                && !paymentUnit.isEmpty())
                || ((Button) findViewById(R.id.pricetotal_units_btn)).getText().toString() == null) {
        } else {
            paymentUnit = ((Button) findViewById(R.id.pricetotal_units_btn)).getText().toString();
        }

        if (paymentUnit.trim().equals(defaultPayUnit.trim()) && this.priceEditableMode == PaymentUnitsPopup2.defaultPaymentUnit) {
            String totalFormat = (this.servicesTotal + this.chargeTotal) % (1.0) != 0.0 ? "%.2f" : "%.0f";
            // Flags the next change to the total field as coming from code, so priceEditableMode
            // stays at the default.
            programmaticPriceSet = true;
            ((EditText) findViewById(R.id.pricetotal_value_et)).setText(String.format(totalFormat, (this.servicesTotal + this.chargeTotal)));
            findViewById(R.id.pricetotal_edit_ico).setVisibility(View.GONE);
        } else {
            findViewById(R.id.pricetotal_edit_ico).setVisibility(View.VISIBLE);
        }
        if ((servicesTotal + chargeTotal) == 0) {
            findViewById(R.id.calc_price_ll).setVisibility(View.GONE);
        } else {
            String format = "%.2f";

            format = (servicesTotal % (1.0) != 0.0 ? "%.2f" : "%.0f");
            ((TextView) findViewById(R.id.calc_price_a_tv)).setText(String.format(format, servicesTotal));
            format = (chargeTotal % (1.0) != 0.0 ? "%.2f" : "%.0f");
            ((TextView) findViewById(R.id.calc_price_b_tv)).setText(String.format(format, chargeTotal));
            format = ((servicesTotal + chargeTotal) % (1.0) != 0.0 ? "%.2f" : "%.0f");
            ((TextView) findViewById(R.id.calc_price_sum_tv)).setText(String.format(format, (servicesTotal + chargeTotal)) + "  " + defaultPayUnit);
            findViewById(R.id.calc_price_ll).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Keeps the adults field in step with the persons list, but only while the children count is 0
     * and the two differ by exactly one. After a removal with 3 adults and 2 persons the field
     * becomes 2. After an addition with 2 adults and 3 persons it becomes 3. Any other difference
     * leaves the field alone.
     */
    private void updateAdultsCount(boolean deletingEvent) {
        String SadaValue = ((EditText) findViewById(R.id.adults_value_et)).getText().toString();
        int sadaCount = (SadaValue != null && !SadaValue.isEmpty()) ? Integer.parseInt(SadaValue) : 0;
        String SkidValue = ((EditText) findViewById(R.id.children_value_et)).getText().toString();
        int skidCount = (SkidValue != null && !SkidValue.isEmpty()) ? Integer.parseInt(SkidValue) : 0;
        ArrayList<Long> selectedIds = ReservationRepository.parseIds(personsList);
        if (skidCount != 0) {
            return;
        }
        if (deletingEvent == true && selectedIds.size() == (sadaCount - 1)) {
            ((EditText) findViewById(R.id.adults_value_et)).setText(selectedIds.size() + "");
            return;
        }
        if (selectedIds.size() == (sadaCount + 1)) {
            ((EditText) findViewById(R.id.adults_value_et)).setText(selectedIds.size() + "");
            return;
        }
    }

    /**
     * Redraws the persons area with one clickable row for each user whose id is in existingList.
     * Rows follow the order returned by UserTable.getAllRows, not the order of the list. A user
     * whose group has no servant row, or a servant const id of -1, gets no row. Tapping a row
     * opens ContactActionPopup, and personActionCallback handles the chosen action.
     */
    private void loadPersons(String existingList) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        ((LinearLayout) findViewById(R.id.rsv_persons_ll)).removeAllViews();
        ArrayList<RowValues> userList = UserTable.getAllRows(-9999, this.context, dbHelper);
        ArrayList<Long> selectedIds = ReservationRepository.parseIds(existingList);
        if (userList == null) {
            return;
        }
        for (RowValues userRow : userList) {
            if (!selectedIds.contains(userRow.getRowId())) {
                continue;
            }

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.leftMargin = this.context.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) * 4;
            llp.rightMargin = this.context.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) * 2;
            LinearLayout rowContainer = new LinearLayout(this.context);
            rowContainer.setPadding(
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            rowContainer.setLayoutParams(llp);
            rowContainer.setOrientation(LinearLayout.HORIZONTAL);
            rowContainer.setBackgroundResource(R.drawable.list_text_row_sel);
            rowContainer.setClickable(true);

            View colorBox = new View(this.context);
            int servantConst = -1;
            // The colour box uses the icon of the servant that the user's group id points to.
            ContentValues servantValues = ServantTable.getServantValues(userRow.getValues().getAsLong(this.context.getString(R.string.tc_user_group_id)), this.context, dbHelper);
            if (servantValues != null) {
                servantConst = servantValues.getAsInteger(this.context.getString(R.string.tc_servant_const_id));
            }
            if (servantConst == -1) {
                continue;
            }
            colorBox.setBackgroundResource(ServantTable.getServantIconRes(this.context, servantConst));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
            clp.topMargin = (int) (0.52f * (float) this.context.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV));
            clp.bottomMargin = 0;
            colorBox.setLayoutParams(clp);

            PersonLabelView perButton = new PersonLabelView(this.context, userRow.getRowId());
            perButton.setSingleLine();
            perButton.setText("  " + userRow.getValues().getAsString(this.context.getString(R.string.tc_user_surname)) + " " + userRow.getValues().getAsString(this.context.getString(R.string.tc_user_name)));
            ThemeUtils.setTextStyle(this.context, perButton, R.style.dataForm_labelStyle);
            perButton.setTextColor(ThemeUtils.getThemeColor(this.context, R.attr.textWhiteColor));
            perButton.setPadding(0, this.context.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin),
                    0, this.context.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin));
            rowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored so that onRequestPermissionsResult can click it again if the popup
                    // needed a permission first.
                    pendingPersonRow = (LinearLayout) view;
                    // The popup receives true for any useGsm value other than N.
                    boolean smsCallOrWaEnabled = !appCfg.getAsString(AddReservationActivity.this.context.getString(R.string.app_cfg_param_useGsm)).trim().equals("N");

                    ContactActionPopup.show(AddReservationActivity.this.context, dbHelper, userRow.getValues().getAsString(AddReservationActivity.this.context.getString(R.string.tc_user_surname)) + " " + userRow.getValues().getAsString(AddReservationActivity.this.context.getString(R.string.tc_user_name)),
                            userRow.getValues().getAsString(AddReservationActivity.this.context.getString(R.string.tc_user_tel_no)), userRow.getRowId(), smsCallOrWaEnabled, personActionCallback, perButton);
                }
            });


            rowContainer.addView(colorBox);
            rowContainer.addView(perButton);
            ((LinearLayout) findViewById(R.id.rsv_persons_ll)).addView(rowContainer, llp);
        }
        ArrayList<Long> finalIds = ReservationRepository.parseIds(existingList);
        for (int i = 0; i < finalIds.size(); i++) {
            if (finalIds.get(i) != -1) {
                continue;
            }
            finalIds.remove(i);
        }
    }

    /*
     *  Main dialog callbacks
     */
    // Interface to obtain setGroup callback
    Handler.Callback setGroupCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.obj != null) {
                try {
                    AddReservationActivity.this.setServantGroup((Long) message.obj);
                } catch (Exception e) {
                }
            }
            return true;
        }
    };

    /**
     * arg1 carries the new mode and obj the label text. A null obj leaves the mode unchanged.
     */
    Handler.Callback reminderCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.obj == null) {
                return true;
            }
            AddReservationActivity.this.reminderMode = message.arg1;
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(((String) message.obj));
            AddReservationActivity.this.updateReminderIcon();
            return true;
        }
    };

    /**
     * Works like reminderCallback, but for the SMS reminder mode, label and icon.
     */
    Handler.Callback smsReminderCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.obj == null) {
                return true;
            }
            AddReservationActivity.this.smsReminderMode = message.arg1;
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(((String) message.obj));
            AddReservationActivity.this.updateSmsReminderIcon();
            return true;
        }
    };

    /**
     * obj is the user id and arg1 the id of the tapped control; each button and its _ll container
     * lead to the same case. A user that no longer exists returns false. Phone and email values
     * shorter than 4 characters after trimming are ignored.
     */
    Handler.Callback personActionCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            long user_id = (Long) message.obj;
            ContentValues userValues = UserTable.getValuesById(user_id, AddReservationActivity.this.context, dbHelper);
            if (userValues == null) {
                return false;
            }
            String userTel = userValues.getAsString(AddReservationActivity.this.context.getString(R.string.tc_user_tel_no));
            String userEmail = "";
            switch (message.arg1) {
                case R.id.call_btn:
                case R.id.call_btn_ll: {
                    if (userTel.trim().length() < 4) {
                        return true;
                    }
                    PhoneIntents.dial((Activity) AddReservationActivity.this.context, userTel);
                    return true;
                }
                case R.id.delete_btn:
                case R.id.delete_btn_ll: {
                    // Removal asks for confirmation first. Only an ok answer rebuilds personsList
                    // without the user, so removing 15 from "12,15,20" gives "12,20".
                    ConfirmDialogs.showConfirmDeleteDialog(findViewById(R.id.delete_btn),
                            "?", "", new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    if (message.arg1 != R.id.ok_btn) {
                                        return false;
                                    }
                                    ArrayList<Long> selectedIds = ReservationRepository.parseIds(personsList);

                                    // The cast to Long makes this remove by value rather than by
                                    // index.
                                    selectedIds.remove((Long) user_id);
                                    personsList = "";
                                    for (Long selectedId : selectedIds) {
                                        long selectedId_Value = (long) selectedId;
                                        if (personsList.length() == 0) {
                                            personsList = "" + selectedId_Value;
                                        } else {
                                            personsList = personsList + "," + selectedId_Value;
                                        }
                                    }

                                    // Posted, so the redraw and the adults recount run after the
                                    // confirmation dialog callback has returned.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectedCustomerId = -1;
                                            customerFilterEdit.setText("");
                                            loadPersons(personsList);
                                            updateAdultsCount(true);
                                        }
                                    });
                                    return false;
                                }
                            }, false);

                    return true;
                }
                case R.id.timeline_btn:
                    // The user id is passed as the pi extra. The result code 19492 has no branch
                    // in onActivityResult.
                    Intent timelineIntent = new Intent(context, ActTimeLine.class);
                    timelineIntent.putExtra("pi", new Long(user_id));
                    context.startActivityForResult(timelineIntent, 19492);
                    return true;

                case R.id.sms_btn:
                case R.id.email_btn:
                case R.id.sms_btn_ll:
                case R.id.email_btn_ll: {
                    // Placeholders in the external message template are replaced in turn: the date
                    // range, the duration text, the resource note when a resource row exists, the
                    // getDisplayName forms 0 and 1, and the SMS signature.
                    String smsMsg = "";
                    smsMsg = settings.getConfigValue(AddReservationActivity.this.context.getString(R.string.appCfg_msgExtTemplate));
                    String pattern = getApplicationContext().getString(R.string.smsPattern_date);
                    smsMsg = smsMsg.replace(pattern, dateRangeText);

                    pattern = getApplicationContext().getString(R.string.smsPattern_duration);
                    String durationText = DateTimeFormatter.formatDayUnit(getApplicationContext(), durationDays);
                    smsMsg = smsMsg.replace(pattern, durationText);

                    ContentValues resInfo = null;
                    resInfo = ResourceTable.loadResourceValues(resourceId, context, dbHelper);
                    if (resInfo != null && resInfo.size() > 0) {
                        pattern = getApplicationContext().getString(R.string.smsPattern_resource);
                        durationText = resInfo.getAsString(getApplicationContext().getString(R.string.tc_res_note));
                        smsMsg = smsMsg.replace(pattern, durationText);
                    }

                    smsMsg = smsMsg.replace(AddReservationActivity.this.context.getString(R.string.smsPattern_fname), UserTable.getDisplayName(AddReservationActivity.this.context, dbHelper, user_id, 0));
                    smsMsg = smsMsg.replace(AddReservationActivity.this.context.getString(R.string.smsPattern_name), UserTable.getDisplayName(AddReservationActivity.this.context, dbHelper, user_id, 1));

                    String smsSign = settings.getConfigValue(AddReservationActivity.this.context.getString(R.string.app_cfg_param_sms_sign));
                    smsMsg = smsMsg.replace(AddReservationActivity.this.context.getString(R.string.smsPattern_signature), smsSign);

                    // sms_btn sends through PhoneIntents.sendSms. email_btn opens a chooser for a
                    // message/rfc822 intent addressed to the stored email.
                    if (message.arg1 == R.id.sms_btn) {
                        if (userTel.trim().length() < 4) {
                            return true;
                        }
                        PhoneIntents.sendSms(AddReservationActivity.this.context, userTel, smsMsg);
                    } else if (message.arg1 == R.id.email_btn) {
                        userEmail = userValues.getAsString(AddReservationActivity.this.context.getString(R.string.tc_user_email));
                        if (userEmail.trim().length() < 4) {
                            return true;
                        }
                        // email app
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{userEmail});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, smsMsg);
                        emailIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(emailIntent, AddReservationActivity.this.getResources().getString(R.string.text_email)));
                    }
                    return true;
                }
                case R.id.edit_btn:
                case R.id.edit_btn_ll: {
                    // The edit result returns under ADD_USER_ACTIVITY_ID. onActivityResult then
                    // reloads customers and re-adds the returned id, which is already in the list.
                    Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", user_id);
                    context.startActivityForResult(intent, context.getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
                    return true;
                }
                case R.id.whatsapp_btn:
                case R.id.whatsapp_ll: {
                    // The name is "surname name", or empty when the stored surname is null or
                    // empty.
                    String displayName = "";
                    displayName = (userValues.getAsString(getString(R.string.tc_user_surname)) == null) ? "" : userValues.getAsString(getString(R.string.tc_user_surname));
                    if (!displayName.isEmpty()) {
                        displayName = displayName + " " + userValues.getAsString(getString(R.string.tc_user_name));
                    }
                    WhatsAppDialogs.showWhatsAppDialog(context, userTel, displayName);
                    return true;
                }
            }
            return true;
        }
    };

    /**
     * obj is the chosen resource id. The resource button is updated, then conflicts are rechecked,
     * unless the header still shows the "**" IN_CACHE marker and the dates were not changed. The
     * price rule is reset to -1, which hides the rule summary lines.
     */
    Handler.Callback resourceCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.obj == null) {
                return false;
            }

            resourceId = (Long) message.obj;

            updateResourceButton();
            if (((TextView) findViewById(R.id.hdr_label)).getText().toString().contains("**")
                    && !dateChanged) {

            } else {
                updateOkButtonState();
            }
            priceRuleId = -1;
            updatePriceCalc(Long.valueOf(-1));
            return true;
        }
    };
    /**
     * Only an ok confirmation acts. A new or IN_CACHE reservation is not deleted, and the screen
     * stays open. Otherwise sendAutoConfirmation runs with 2 before the row is deleted. Then every
     * reminder is rescheduled and the activity finishes with RESULT_OK.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 != R.id.ok_btn) {
                return false;
            }
            if (appointmentId == -1
                    || appointmentState == getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
            } else {
                SmsConfirmationSender.sendAutoConfirmation(appointmentId, 2, context, dbHelper);
                ReservationRepository.deleteById(appointmentId, context, dbHelper);

                ReminderScheduler scheduler = new ReminderScheduler();
                scheduler.rescheduleAll(getApplicationContext(), dbHelper);

                setResult(RESULT_OK);
                finish();
            }
            return false;
        }
    };
    // Public interface --------------------------------------------------------
    public boolean saveAppointment(View view) {
        Intent result = new Intent();

        // Commit
        // -----------------------------------------------------------------------------------------
        if (view.getId() ==
                R.id.ok_btn) {
            // Without a resource, the resource picker opens instead. Picking one sets resourceId,
            // and the user must press ok again.
            if (this.resourceId == -1) {
                ServiceSelectDialog.showServicesDialog(this.context, (View) findViewById(R.id.ok_btn), this.dbHelper, this.resourceCallback);
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                return true;
            }
            ContentValues servantValues = ServantTable.getServantValues(groupId, this.context, dbHelper);
            // A missing servant, or one whose available column is 0, blocks the save with a
            // message.
            if (servantValues == null || servantValues.getAsInteger(getString(R.string.tc_servant_available)) == 0) {
                ThemeUtils.showMessageDialog(this.context, getString(R.string.text_SelectedGroupIsDisabled));
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                return true;
            }
            if (true == ensureAlarmPermissions()) {
                // Makes onResume run ensureAlarmPermissions again when the user returns from the
                // screen that was opened.
                permissionChainPending = true;
                return false;
            }

            // An SMS reminder needs the separate SMS service. Without the service a notice is
            // posted. Without its permissions, the ItemsListAct screen of the package named by
            // libsms_pkg opens with po=true and the theme index.
            if (PhoneIntents.isSmsCapable(this.context) && smsReminderMode != -1) {
                SmsReminders libsmb = new SmsReminders();
                boolean hasLibsms = SmsReminders.isSmsServiceAvailable(this.context);
                if (!hasLibsms) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmsReminders.showSmsLibRequired(AddReservationActivity.this.context);
                        }
                    });
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    return true;
                }
                boolean hasPermission = SmsReminders.hasSmsPermissions(this.context);
                if (!hasPermission) {
                    Intent permissionIntent = new Intent();
                    permissionIntent.setClassName(this.context.getString(R.string.libsms_pkg), this.context.getString(R.string.libsms_pkg) + ".ItemsListAct");
                    permissionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    permissionIntent.putExtra("po", true);
                    permissionIntent.putExtra("thi", ThemeUtils.getThemeIndex(this.context));
                    this.context.startActivity(permissionIntent);
                    ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                    return true;
                }
            }

            // A duration of 0 or less, as the date picker leaves when the end precedes the start,
            // is saved as 1 day.
            if (durationDays <= 0) {
                durationDays = 1;
            }
            String mainTableName = (String) getApplicationContext().getResources().getString(R.string.db_tbl_reservation);

            ContentValues updateValues = new ContentValues();
            Calendar calendando = Calendar.getInstance();

            // The caller receives the new start as y/m/d extras only when a date was changed here.
            if (dateChanged == true) {
                result.putExtra("y", startDate.get(Calendar.YEAR));
                result.putExtra("m", startDate.get(Calendar.MONTH));
                result.putExtra("d", startDate.get(Calendar.DAY_OF_MONTH));
            }
            // Conflicts are checked again right before writing. On a conflict the ok button stays
            // disabled and nothing is stored.
            if (updateOkButtonState()) {
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                return true;
            }
            updateValues.clear();
            updateValues.put(getResources().getString(R.string.tc_reservation_year), startDate.get(Calendar.YEAR));
            updateValues.put(getResources().getString(R.string.tc_reservation_month), startDate.get(Calendar.MONTH));
            updateValues.put(getResources().getString(R.string.tc_reservation_day), startDate.get(Calendar.DAY_OF_MONTH));
            updateValues.put(getResources().getString(R.string.tc_reservation_srvc_id), this.resourceId);
            updateValues.put(getResources().getString(R.string.tc_reservation_duration), durationDays);
            updateValues.put(getResources().getString(R.string.tc_reservation_title), ((EditText) findViewById(R.id.title_edit)).getText().toString().trim());
            updateValues.put(getResources().getString(R.string.tc_reservation_note), noteEdit.getText().toString().trim());
            updateValues.put(getResources().getString(R.string.tc_reminder_mode), this.reminderMode);
            updateValues.put(getResources().getString(R.string.tc_sms_reminder_mode), this.smsReminderMode);
            updateValues.put(getResources().getString(R.string.tc_rsv_progress_note), ((EditText) findViewById(R.id.progress_edit)).getText().toString().trim());
            updateValues.put(getResources().getString(R.string.tc_rsv_persons_list), this.personsList);
            updateValues.put(getResources().getString(R.string.tc_rsv_group_dbId), this.groupId);
            updateValues.put(getResources().getString(R.string.tc_rsv_price_editable), this.priceEditableMode);

            // Each amount falls back to 0 when empty and accepts a comma as the decimal separator.
            // A value that fails to parse is left out of updateValues.
            try {
                String payUnit = ((Button) findViewById(R.id.pricetotal_units_btn)).getText().toString();
                payUnit = (payUnit == null ? "" : payUnit);
                updateValues.put(getResources().getString(R.string.tc_rsv_paymentUnit), payUnit.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }

            String TotalValue;
            try {
                TotalValue = ((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString();
                TotalValue = (TotalValue != null && !TotalValue.isEmpty()) ? TotalValue : "0";
                updateValues.put(getResources().getString(R.string.tc_rsv_paymentTotal), Double.parseDouble(TotalValue.replace(",", ".")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String DiscountValue;
            try {
                DiscountValue = ((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString();
                DiscountValue = (DiscountValue != null && !DiscountValue.isEmpty()) ? DiscountValue : "0";
                updateValues.put(getResources().getString(R.string.tc_rsv_paymentDiscount), Double.parseDouble(DiscountValue.replace(",", ".")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String AdvanceValue;
            try {
                AdvanceValue = ((EditText) findViewById(R.id.payadvance_value_et)).getText().toString();
                AdvanceValue = (AdvanceValue != null && !AdvanceValue.isEmpty()) ? AdvanceValue : "0";
                updateValues.put(getResources().getString(R.string.tc_rsv_paymentAdvance), Double.parseDouble(AdvanceValue.replace(",", ".")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String DepositValue;
            try {
                DepositValue = ((EditText) findViewById(R.id.paydeposit_value_et)).getText().toString();
                DepositValue = (DepositValue != null && !DepositValue.isEmpty()) ? DepositValue : "0";
                updateValues.put(getResources().getString(R.string.tc_rsv_paymentDeposit), Double.parseDouble(DepositValue.replace(",", ".")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // While the list is still "?", the services column is left out of the values.
            if (!serviceList.equals("?")) {
                updateValues.put(getResources().getString(R.string.tc_rsv_srvcs), serviceList);
            }
            updateValues.put(getResources().getString(R.string.tc_rsv_res_price_id), priceRuleId);
            // A date change always stores APPOINTMENT_STATE_OK, replacing IN_CACHE or any other
            // stored state.
            if (dateChanged == true) {
                updateValues.put(getResources().getString(R.string.tc_reservation_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
            }
            String sadaValue = ((EditText) findViewById(R.id.adults_value_et)).getText().toString();
            int sadaCount = (sadaValue != null && !sadaValue.isEmpty()) ? Integer.parseInt(sadaValue) : 0;
            updateValues.put(getResources().getString(R.string.tc_rsv_adults_cnt), sadaCount);
            String skidValue = ((EditText) findViewById(R.id.children_value_et)).getText().toString();
            int skidCount = (skidValue != null && !skidValue.isEmpty()) ? Integer.parseInt(skidValue) : 0;
            updateValues.put(getResources().getString(R.string.tc_rsv_children_cnt), skidCount);
            // Before the update, sendAutoConfirmation runs with 2 on the old row when the dates
            // changed, or when the resource changed and the cancel template uses the resource
            // pattern. After the update it runs with 1 under the same test, using the created
            // template. Neither call happens for a reservation loaded as IN_CACHE.
            if (appointmentId != -1) {
                boolean sendSavedUpdateSms = false;
                try {
                    // Any exception while reading the template leaves the flag false, so only a
                    // date change can trigger the message.
                    sendSavedUpdateSms = SettingsStore.readConfigValue(this.context, (String) getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate)).contains(getString(R.string.smsPattern_resource));
                } catch (Exception e) {
                }
                if ((sendSavedUpdateSms && originalResourceId != resourceId) || dateChanged) {
                    if (appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                        SmsConfirmationSender.sendAutoConfirmation(appointmentId, 2, this.context, dbHelper);
                    }
                }
                String tmpReservIdText = "" + appointmentId;
                ReservationRepository.updateById(appointmentId, updateValues, this.context, dbHelper);
                boolean sendEditedUpdateSms = false;
                try {
                    sendEditedUpdateSms = SettingsStore.readConfigValue(this.context, (String) getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate)).contains(getString(R.string.smsPattern_resource));
                } catch (Exception e) {
                }
                if ((sendEditedUpdateSms && originalResourceId != resourceId) || dateChanged) {
                    if (appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                        SmsConfirmationSender.sendAutoConfirmation(appointmentId, 1, this.context, dbHelper);
                    }
                }
            } else {
                // A new row is always stored with APPOINTMENT_STATE_OK. Both sync triggers are
                // marked, the web calendar update time is saved, and sendAutoConfirmation runs
                // with 1 for the new id.
                long newRevervationId = -1;
                updateValues.put(getResources().getString(R.string.tc_reservation_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
                newRevervationId = ReservationRepository.insertReservation(updateValues, this.context, dbHelper);

                SyncTriggers.markUpdated(this.context, dbHelper);
                SyncTriggers.markWebcalUpdated(this.context, dbHelper);

                WebCalSyncTimes lastWebCalUpdateTimes = new WebCalSyncTimes();
                lastWebCalUpdateTimes.saveLastUpdateTime(this.context, System.currentTimeMillis(), 2);

                SmsConfirmationSender.sendAutoConfirmation(newRevervationId, 1, this.context, dbHelper);
            }

            // The Long and Integer snapshot fields unbox here, so the values are compared as
            // numbers. Fields left null for a new reservation are skipped by their null checks.
            boolean scheduleChanged = false;
            if (originalStartMillis != null && originalStartMillis != startDate.getTimeInMillis()
                    || originalEndMillis != null && originalEndMillis != endDate.getTimeInMillis()
                    || originalResourceId != null && originalResourceId != resourceId
                    || originalGroupId != null && originalGroupId != groupId
                    || originalState != null && originalState != appointmentState) {
                scheduleChanged = true;
            }
            if (scheduleChanged) {
                WebCalSyncTimes lastWebCalUpdateTimes = new WebCalSyncTimes();
                lastWebCalUpdateTimes.saveLastUpdateTime(this.context, System.currentTimeMillis(), 2);
            }
            setResult(RESULT_OK, result);

            // Every successful save reschedules reminders for the whole database, so new dates and
            // modes take effect.
            ReminderScheduler scheduler = new ReminderScheduler();
            scheduler.rescheduleAll(getApplicationContext(), dbHelper);

            finish();
            return true;
        }
        // Close and cancel insert row
        // -----------------------------------------------------------------------------------------
        if (view.getId() ==
                R.id.cancel_btn) {
            // Both ids go back as -1 so the caller can tell that nothing was stored.
            result.putExtra("appointment_db_id", -1L);
            result.putExtra("user_id", -1L);
            setResult(RESULT_CANCELED, result);
            finish();
            return true;
        }
        setResult(RESULT_OK);
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        int ID_ADD_USER_ACTIVITY = (int) getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID);
        int ID_EDIT_SERVANT_ACTIVITY = (int) getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID);

        if (requestCode ==
                ID_ADD_USER_ACTIVITY) {
            // Customers are reloaded first, so the new or edited name appears in the autocomplete.
            // A returned user_db_id of -1 finishes this activity.
            loadCustomers();
            this.selectedCustomerId = data.getLongExtra("user_db_id", -1);
            if (this.selectedCustomerId == -1) {
                finish();
            } else {
                ArrayList<Long> selectedIds = ReservationRepository.parseIds(personsList);
                if (!selectedIds.contains(selectedCustomerId)) {
                    if (personsList.length() == 0) {
                        personsList = "" + selectedCustomerId;
                    } else {
                        personsList = personsList + "," + selectedCustomerId;
                    }
                }
                // Posted, so the filter reset and the redraw run after onActivityResult returns.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedCustomerId = -1;
                        customerFilterEdit.setText("");
                        loadPersons(personsList);
                        updateAdultsCount(false);
                    }
                });
            }
        }
        // Modify selected attendees
        if (requestCode ==
                (int) this.context.getResources().getInteger(R.integer.SELEVENTPARTICIPANTS_ACT_ID)) {
            if (!data.hasExtra("iss")) {
                return;
            }
            if (!data.getStringExtra("iss").isEmpty()) {
                ArrayList<Long> selectedIds = ReservationRepository.parseIds(data.getStringExtra("iss"));
                for (int i = 0; i < selectedIds.size(); i++) {
                    if (selectedIds.get(i) != -1) {
                        continue;
                    }
                    selectedIds.remove(i);
                }
            }
            // The returned iss string replaces personsList as is, so an empty string clears every
            // person.
            personsList = data.getStringExtra("iss");
            loadPersons(personsList);
            updateAdultsCount(false);
        }
        // DatePickerAct
        // Set date ****************************************************
        if (requestCode ==
                13926) {
            if (!data.hasExtra("y") || !data.hasExtra("fy")
                    || !data.hasExtra("m") || !data.hasExtra("fm")
                    || !data.hasExtra("d") || !data.hasExtra("fd")) {
                return;
            }
            // When the returned y, m and d equal fy, fm and fd, nothing changes.
            if (data.getExtras().getInt("y") == data.getExtras().getInt("fy")
                    && data.getExtras().getInt("m") == data.getExtras().getInt("fm")
                    && data.getExtras().getInt("d") == data.getExtras().getInt("fd")) {
                return;
            }
            if (data.getIntExtra("svi", -1) == R.id.rsv_from_btn) {
                this.startDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                this.startDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                this.startDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
            } else if (data.getIntExtra("svi", -1) == R.id.rsv_to_btn) {
                this.endDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                this.endDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                this.endDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
            } else {
                return;
            }
            // Counts days by stepping a copy of startDate forward until its year, month and day
            // match endDate. Start 10 March and end 13 March give 3, or 4 in entire-day mode. An
            // end before the start leaves 0, and more than 5000 steps also give 0.
            durationDays = 0;
            if (startDate.getTimeInMillis() <= endDate.getTimeInMillis()) {
                // Find days difference
                Calendar auxDate = Calendar.getInstance();
                auxDate.setTimeInMillis(startDate.getTimeInMillis());
                while (auxDate.get(Calendar.YEAR) != endDate.get(Calendar.YEAR)
                        || auxDate.get(Calendar.MONTH) != endDate.get(Calendar.MONTH)
                        || auxDate.get(Calendar.DAY_OF_MONTH) != endDate.get(Calendar.DAY_OF_MONTH)) {
                    durationDays++;
                    if (durationDays > 5000) {
                        durationDays = 0;
                        break;
                    }
                    auxDate.add(Calendar.DAY_OF_YEAR, 1);
                }
                if (entireDayMode) {
                    durationDays++;
                }
            }
            // The same conflict test as updateOkButtonState, run with the new range.
            boolean hasDbConflict = ReservationRepository.hasConflict(this.context, dbHelper, appointmentId, startDate.getTimeInMillis(), endDate.getTimeInMillis(), resourceId);
            if (hasDbConflict) {
                ((ImageButton) context.findViewById(R.id.ok_btn)).setEnabled(false);
                ((ImageButton) context.findViewById(R.id.ok_btn)).setAlpha(0.7f);
            } else {
                ((ImageButton) context.findViewById(R.id.ok_btn)).setEnabled(true);
                ((ImageButton) context.findViewById(R.id.ok_btn)).setAlpha(1.0f);
            }
            // dateChanged is set before redrawing, so updateDateLabels drops the IN_CACHE styling.
            // Services and charges are then recomputed for the new duration.
            dateChanged = true;
            updateDateLabels();

            rebuildServiceLines();
            updatePriceCalc(priceRuleId);
        }
        // data is checked for null here, so a result without extras leaves serviceList unchanged.
        if (requestCode == serviceSelectRequestCode) {
            if (data != null && data.hasExtra("svi")) {
                serviceList = data.getStringExtra("svi");
                rebuildServiceLines();
            }
        }
        // Customers are always reloaded. A pid of -1 or a missing pid adds nobody; otherwise the
        // id is appended once.
        if (requestCode ==
                (int) this.context.getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID)) {
            loadCustomers();
            if (data != null && data.hasExtra("pid")) {
                if (data.getLongExtra("pid", -1) == -1) {
                    return;
                }
                long pid = data.getLongExtra("pid", -1);
                ArrayList<Long> selectedIds = ReservationRepository.parseIds(personsList);
                if (!selectedIds.contains(pid)) {
                    if (personsList.length() == 0) {
                        personsList = "" + pid;
                    } else {
                        personsList = personsList + "," + pid;
                    }
                }
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedCustomerId = -1;
                        customerFilterEdit.setText("");
                        loadPersons(personsList);
                        updateAdultsCount(false);
                    }
                });
            }
        }
    }

    // Initial Activity Load details.
    // ---------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_appointment_layout);

        // Showing AdBox
        if (!ExpiryTracker.needsRenewal(context)) {
            findViewById(gmin.app.reservations.ds.free.R.id.adViewContainer).setVisibility(View.VISIBLE);
            AdLoader ab = new AdLoader();
            ab.loadAd(context, (LinearLayout) findViewById(gmin.app.reservations.ds.free.R.id.adViewContainer));
        } else {
            findViewById(gmin.app.reservations.ds.free.R.id.adViewContainer).setVisibility(View.GONE);
        }

        // Get database helper object
        dbHelper = new DatabaseHelper(this.getApplicationContext());
        settings = new SettingsStore(this.getApplicationContext());

        appCfg = SettingsStore.readAllConfig(this.getApplicationContext());

        trySetup:
        {
            // Mode
            try {
                entireDayMode = (int) Integer.parseInt(SettingsStore.readConfigValue(this.context, getResources().getString(R.string.app_cfg_param_reservMode)))
                        == (int) getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY);
            } catch (Exception e) {
                break trySetup;
            }
            Intent intent = getIntent();
            appointmentId = (long) getIntent().getLongExtra("appointment_db_id", -1);
            tableName = (String) getApplicationContext().getResources().getString(R.string.db_tbl_reservation);
            selectedGroupId = -1;
            selectedCustomerId = -1;
            restoreCustomerId = -1;
            pendingGroupId = -1;

            startDate = null;
            endDate = null;
            appointmentState = -1;
            // A new reservation starts in state OK on the date from the year, month and day
            // extras. Each missing extra falls back to today's value for that field. The end
            // follows the one-day rule: the next midnight, or 23:00 the same day in entire-day
            // mode.
            if (appointmentId == -1) {
                appointmentState = getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
                this.startDate = Calendar.getInstance();
                startDate.set(Calendar.SECOND, 1);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                if (intent.getIntExtra("year", -1) == -1
                        || intent.getIntExtra("month", -1) == -1
                        || intent.getIntExtra("day", -1) == -1) {
                    startDate.set(Calendar.YEAR, intent.getIntExtra("year", Calendar.getInstance().get(Calendar.YEAR)));
                    startDate.set(Calendar.MONTH, intent.getIntExtra("month", Calendar.getInstance().get(Calendar.MONTH)));
                    startDate.set(Calendar.DATE, intent.getIntExtra("day", Calendar.getInstance().get(Calendar.DATE)));
                } else {
                    startDate.set(Calendar.YEAR, intent.getIntExtra("year", -1));
                    startDate.set(Calendar.MONTH, intent.getIntExtra("month", -1));
                    startDate.set(Calendar.DATE, intent.getIntExtra("day", -1));
                }
                this.endDate = Calendar.getInstance();
                endDate.setTimeInMillis(startDate.getTimeInMillis());

                endDate.set(Calendar.SECOND, 1);
                endDate.set(Calendar.MINUTE, 0);
                durationDays = 1;
                if (!entireDayMode) {
                    endDate.set(Calendar.HOUR_OF_DAY, 0);
                    endDate.add(Calendar.DATE, (durationDays));
                } else {
                    endDate.set(Calendar.HOUR_OF_DAY, 23);
                    endDate.add(Calendar.DATE, (durationDays - 1));
                }
            }
            dateChanged = false;
            // The srvc_id extra preselects the resource. loadReservation keeps it, because it
            // reads the stored resource only while resourceId is -1.
            resourceId = intent.getLongExtra("srvc_id", -1);
            updateResourceButton();
            // Left at -1 so that loadReservation or onStart picks the stored or default group.
            groupId = -1;
            // A new reservation has no delete button. An existing one asks for confirmation, and
            // deleteCallback handles the answer.
            if (appointmentId == -1) {
                ((ImageButton) findViewById(R.id.delete_btn)).setVisibility(View.GONE);
            } else {
                ((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConfirmDialogs.showConfirmDeleteDialog(view, "", getString(R.string.text_DeleteRsvQ), deleteCallback, false);
                    }
                });
            }
            noteEdit = (EditText) findViewById(R.id.appt_note);
            customerFilterEdit = (AutoCompleteTextView) findViewById(R.id.cu_filter_edit);
            customerFilterEdit.setHint(getString(R.string.text_entername_or_click_btn));
            // With a matched customer or typed text, this opens CreateUserActivity with that id
            // (or -1) and the text as the name. With neither, it opens CustomersActivity with
            // ppm=true.
            findViewById(R.id.add_cu_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    String cuFilter = customerFilterEdit.getText().toString().trim();
                    if (selectedCustomerId != -1 || cuFilter.isEmpty() == false) {
                        intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                        intent.putExtra("user_db_id", selectedCustomerId);
                        intent.putExtra(context.getString(R.string.tc_user_name), customerFilterEdit.getText().toString().trim());
                        startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
                    } else {
                        intent = new Intent(getApplicationContext(), CustomersActivity.class);
                        intent.putExtra("ppm", true);
                        startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
                    }
                }
            });
            // A long press picks several participants at once; the ids come back as "iss".
            findViewById(R.id.add_cu_iv).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), SelPersonsAct.class);
                    intent.putExtra("idss", personsList);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.SELEVENTPARTICIPANTS_ACT_ID));
                    return true;
                }
            });
            ((Button) findViewById(R.id.event_group_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ServantSelectDialog.showServantSelectPopup(AddReservationActivity.this.context, view, dbHelper, setGroupCallback);
                }
            });
            ((ImageButton) findViewById(R.id.edit_event_group_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                    // The current groupId is sent as servant_id.
                    intent.putExtra("servant_id", groupId);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
                }
            });
            // Each date button sends its current y, m and d, plus svi set to its own view id.
            // onActivityResult uses svi to choose startDate or endDate.
            context.findViewById(R.id.rsv_from_btn_rl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, DatePickerAct.class);
                    intent.putExtra("svi", R.id.rsv_from_btn);
                    intent.putExtra("y", startDate.get(Calendar.YEAR));
                    intent.putExtra("m", startDate.get(Calendar.MONTH));
                    intent.putExtra("d", startDate.get(Calendar.DAY_OF_MONTH));
                    context.startActivityForResult(intent, 13926);
                }
            });
            context.findViewById(R.id.rsv_to_btn_rl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, DatePickerAct.class);
                    intent.putExtra("svi", R.id.rsv_to_btn);
                    intent.putExtra("y", endDate.get(Calendar.YEAR));
                    intent.putExtra("m", endDate.get(Calendar.MONTH));
                    intent.putExtra("d", endDate.get(Calendar.DAY_OF_MONTH));
                    context.startActivityForResult(intent, 13926);
                }
            });
            findViewById(R.id.resource_btn_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ServiceSelectDialog.showServicesDialog(AddReservationActivity.this.context, view, AddReservationActivity.this.dbHelper, AddReservationActivity.this.resourceCallback);
                }
            });
            // The popup offers the given buttons, and reminderCallback receives the chosen mode in
            // arg1.
            findViewById(R.id.rsv_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReminderHelper.showReminderPopup((Activity) AddReservationActivity.this.context, view,
                            (String) context.getString(R.string.text_Remind), R.layout.sel_rmd_dlg,
                            new int[]{
                                    R.id.btn_normd,
                                    R.id.rmd_0d7, R.id.rmd_0d8, R.id.rmd_0d11,
                                    R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19}, reminderCallback, 0);
                }
            });
            findViewById(R.id.rsv_sms_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The SMS reminder popup opens only on SMS-capable devices where the SMS
                    // service is available. Otherwise it returns, and when the service is missing
                    // a notice is posted.
                    if (!PhoneIntents.isSmsCapable(AddReservationActivity.this.context)) {
                        return;
                    }

                    SmsReminders libsmb = new SmsReminders();
                    boolean hasLibsms = SmsReminders.isSmsServiceAvailable(context);
                    if (!hasLibsms) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SmsReminders.showSmsLibRequired(context);
                            }
                        });
                        return;
                    }

                    ReminderHelper.showReminderPopup((Activity) AddReservationActivity.this.context, view,
                            (String) context.getString(R.string.text_SmsRemind), R.layout.sel_sms_rmd_dlg,
                            new int[]{
                                    R.id.btn_normd,
                                    R.id.rmd_0d7, R.id.rmd_0d8, R.id.rmd_0d11,
                                    R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19}, smsReminderCallback, 0);
                }
            });
            // A new reservation takes its reminder defaults from config. A value that cannot be
            // parsed keeps -1, meaning no reminder.
            if (this.appointmentId == -1) {
                reminderMode = -1;
                try {
                    reminderMode = (int) Integer.parseInt(SettingsStore.readConfigValue(context, getString(R.string.appCfg_defaultRsvRmd)));
                } catch (Exception e) {
                }
                ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderHelper.reminderLabel(this.context, reminderMode));
                updateReminderIcon();
                smsReminderMode = -1;
                try {
                    smsReminderMode = (int) Integer.parseInt(SettingsStore.readConfigValue(context, getString(R.string.appCfg_defaultRsvSmsRmd)));
                } catch (Exception e) {
                }
                ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderHelper.reminderLabel(this.context, smsReminderMode));
                updateSmsReminderIcon();
            }
            // The SMS reminder label and button are hidden on devices without SMS, or when useGsm
            // is N.
            if (!PhoneIntents.isSmsCapable(this.context)
                    || appCfg.getAsString(context.getString(R.string.app_cfg_param_useGsm)).trim().equals("N")) {
                findViewById(R.id.rsv_sms_rmd_lbl).setVisibility(View.GONE);
                findViewById(R.id.rsv_sms_rmdmins_btn_ll).setVisibility(View.GONE);
            }

            ((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditText) findViewById(R.id.appt_note)).append("\n------\n");
                }
            });
            ((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stamp uses the system date and time formats and is appended as " * date
                    // time *  ".
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(AddReservationActivity.this.context.getApplicationContext());
                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(AddReservationActivity.this.context.getApplicationContext());
                    ((EditText) findViewById(R.id.appt_note)).append(" * "
                            + dateFormat.format(new Date()) + " " + timeFormat.format(new Date()) + " *  ");
                }
            });
            ((ImageView) findViewById(R.id.ico_hrsep2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditText) findViewById(R.id.progress_edit)).append("\n------\n");
                }
            });
            ((ImageView) findViewById(R.id.ico_dt2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(AddReservationActivity.this.context.getApplicationContext());
                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(AddReservationActivity.this.context.getApplicationContext());
                    ((EditText) findViewById(R.id.progress_edit)).append(" * "
                            + dateFormat.format(new Date()) + " " + timeFormat.format(new Date()) + " *  ");
                }
            });
            ((ImageView) findViewById(R.id.res_price_iv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The price popup lists rules for the current resource. A chosen rule id is
                    // passed to updatePriceCalc, which stores and applies it.
                    PaymentUnitsPopup.showPaymentUnitsPopup(resourceId, context, view, settings, dbHelper, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if (message.obj == null) {
                                return false;
                            }
                            updatePriceCalc((long) message.obj);
                            return false;
                        }
                    });

                }
            });

            SettingsStore.readConfigValue(this.context, this.context.getString(gmin.app.reservations.ds.free.R.string.appCfg_paymentUnits));
            // Price summary
            ((EditText) findViewById(R.id.adults_value_et)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any change to either count recomputes both the services and the rule charge,
                    // and through them the total.
                    rebuildServiceLines();
                    updatePriceCalc(priceRuleId);
                }
            });
            ((EditText) findViewById(R.id.children_value_et)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    rebuildServiceLines();
                    updatePriceCalc(priceRuleId);
                }
            });
            ((Button) findViewById(R.id.pricetotal_units_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // arg1 of the popup result becomes priceEditableMode before the new unit is
                    // applied, so setPaymentUnits already uses the new mode.
                    PaymentUnitsPopup2.showPaymentUnitsPopup(context, v, settings, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if (message.obj == null || ((String) message.obj).isEmpty()) {
                                return false;
                            }
                            priceEditableMode = message.arg1;
                            setPaymentUnits(((String) message.obj).trim());
                            return false;
                        }
                    });
                }
            });

            // A user edit of the total switches the mode to otherPaymentUnit, so recalculations
            // leave the field alone. Clearing the field switches back to defaultPaymentUnit.
            // Writes made by code set programmaticPriceSet first and are not treated as edits.
            programmaticPriceSet = false;
            ((EditText) findViewById(R.id.pricetotal_value_et)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The rest is recomputed for every change, whether it came from code or from
                    // the user.
                    updatePaymentRest();
                    if (programmaticPriceSet == false) {
                        if (s.toString().isEmpty() == false) {
                            priceEditableMode = PaymentUnitsPopup2.otherPaymentUnit;
                            findViewById(R.id.pricetotal_edit_ico).setVisibility(View.VISIBLE);
                        } else {
                            priceEditableMode = PaymentUnitsPopup2.defaultPaymentUnit;
                            findViewById(R.id.pricetotal_edit_ico).setVisibility(View.GONE);
                        }
                    } else {
                        programmaticPriceSet = false;
                    }
                }
            });
            ((EditText) findViewById(R.id.paydiscount_value_et)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updatePaymentRest();
                }
            });
            ((EditText) findViewById(R.id.payadvance_value_et)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updatePaymentRest();
                }
            });
            ((ImageView) findViewById(R.id.add_srvc_iv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String sadaValue = ((EditText) findViewById(R.id.adults_value_et)).getText().toString();
                    int sadaCount = (sadaValue != null && !sadaValue.isEmpty()) ? Integer.parseInt(sadaValue) : 0;
                    String skidValue = ((EditText) findViewById(R.id.children_value_et)).getText().toString();
                    int skidCount = (skidValue != null && !skidValue.isEmpty()) ? Integer.parseInt(skidValue) : 0;
                    // The current services, duration and counts are sent as svi, dr, adc and chc.
                    // The result returns under serviceSelectRequestCode.
                    Intent intent = new Intent(getApplicationContext(), ServiceSelectAct_ds.class);
                    intent.putExtra("svi", serviceList);
                    intent.putExtra("dr", durationDays);
                    intent.putExtra("adc", sadaCount);
                    intent.putExtra("chc", skidCount);
                    startActivityForResult(intent, serviceSelectRequestCode);
                }
            });
            (footerAnimator = new FooterAnimator()).setupFooterMenu(this.context);

            ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
            // Shows the progress overlay and runs saveAppointment 20 ms later on the main thread.
            // The delay lets the click return first, so the overlay can be drawn before the save
            // work.
            findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    final View realView = view;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            saveAppointment(realView);
                        }
                    }, 20);
                }
            });
            findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel goes through saveAppointment, which finishes with RESULT_CANCELED.
                    saveAppointment((ImageButton) view);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Closes the database helper opened in onCreate.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    // Permissions ---------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int permissionResult = PermissionHelper.handlePermissionResult(AddReservationActivity.this,
                new Handler(), requestCode, permissions, grantResults);
        if (permissionResult == 0) {
            if (requestCode == 3894) {
                return;
            }
            if (pendingPersonRow != null) {
                pendingPersonRow.performClick();
                pendingPersonRow = null;
            }
            return;
        }
        if (requestCode == 3894) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intent, 9999);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back from a settings screen opened by a stopped save repeats the permission
        // chain once while any reminder is on.
        if (permissionChainPending && (reminderMode != -1 || smsReminderMode != -1)) {
            permissionChainPending = false;
            ensureAlarmPermissions();
        }

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs every time the screen becomes visible, including after child activities. It re-reads
     * config and customers, clears the persons area, and calls loadReservation, whose sentinels
     * keep the edits made so far. Then it wires the customer autocomplete, applies group and
     * reminder defaults, builds the servant adapter and rechecks conflicts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        appCfg = SettingsStore.readAllConfig(this.getApplicationContext());
        loadCustomers();
        // Clears the persons area before loadReservation draws the current list.
        loadPersons("");
        loadReservation();
        // Wires the autocomplete again for the reloaded customers. This watcher also switches the
        // add button icon.
        if (customerMap.isEmpty() == false) {
            // -------------------------------------------------------------------------------------------
            int index = 0;
            customerNames = new String[customerMap.size()];
            for (String temp : customerMap.values()) {
                customerNames[index] = temp.trim();
                index++;
            }
            customerAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, customerNames, customerMap);
            customerFilterEdit = (AutoCompleteTextView) findViewById(R.id.cu_filter_edit);
            customerAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, customerNames, customerMap);
            customerFilterEdit.setAdapter(customerAdapter);

            customerFilterEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    for (Map.Entry<Long, String> entry : customerMap.entrySet()) {
                        if (((String) customerAdapter.getItem(position)).equals(entry.getValue().trim())) {
                            selectedCustomerId = entry.getKey();
                            ArrayList<Long> selectedIds = ReservationRepository.parseIds(personsList);
                            if (selectedIds.contains(selectedCustomerId)) {
                            } else {
                                if (personsList.length() == 0) {
                                    personsList = "" + selectedCustomerId;
                                } else {
                                    personsList = personsList + "," + selectedCustomerId;
                                }
                            }
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    selectedCustomerId = -1;
                                    customerFilterEdit.setText("");
                                    loadPersons(personsList);
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(customerFilterEdit.getWindowToken(), 0);
                                    customerFilterEdit.clearFocus();
                                }
                            });
                        }
                    }
                }
            });
            customerFilterEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String filterText = customerFilterEdit.getText().toString();
                    if (filterText == null) {
                        return;
                    }
                    filterText = filterText.trim();
                    // Finds the first customer whose trimmed name equals the trimmed text exactly.
                    long auxId = -1;
                    for (Map.Entry<Long, String> entry : customerMap.entrySet()) {
                        if (filterText.equals(entry.getValue().trim())) {
                            auxId = entry.getKey();
                            break;
                        }
                    }

                    // Empty text shows the customers icon, and unmatched text the add-customer
                    // icon. An exact match shows the edit icon, selects that id and hides the
                    // keyboard.
                    if (auxId == -1 && filterText.isEmpty()) {
                        ((ImageView) findViewById(R.id.add_cu_iv)).setImageResource(ThemeUtils.getThemeResourceId(context, R.attr.ic_customers_form_btn));
                    } else if (auxId == -1 && !filterText.isEmpty()) {
                        ((ImageView) findViewById(R.id.add_cu_iv)).setImageResource(ThemeUtils.getThemeResourceId(context, R.attr.ic_customer_add_form_btn));
                    } else {
                        ((ImageView) findViewById(R.id.add_cu_iv)).setImageResource(ThemeUtils.getThemeResourceId(context, R.attr.formBtnEditIco));
                        selectedCustomerId = auxId;

                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(customerFilterEdit.getWindowToken(), 0);
                        customerFilterEdit.clearFocus();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // onTextChanged runs before afterTextChanged, so this reset is overwritten
                    // when the text matches a customer exactly.
                    selectedCustomerId = -1;
                }
            });
        }

        // For a new reservation, persons added before this pass are redrawn, and an unknown
        // service list becomes empty.
        if (appointmentId == -1) {
            if (!personsList.equals("-1")) {
                loadPersons(personsList);
            }
            if (serviceList.equals("?")) {
                serviceList = "";
            }
        }
        if (this.groupId == -1) {
            groupId = ServantDao.getDefaultServantId(this.context);
        }
        setServantGroup(groupId);
        // A reminder mode still at -2 at this point becomes -1, no reminder, with its label and
        // icon refreshed.
        if (reminderMode == -2) {
            reminderMode = -1;
            ((TextView) findViewById(gmin.app.reservations.ds.free.R.id.rsv_rmdmins_btn)).setText(ReminderHelper.reminderLabel(this.context, reminderMode));
            updateReminderIcon();
        }
        if (smsReminderMode == -2) {
            smsReminderMode = -1;
            ((TextView) findViewById(gmin.app.reservations.ds.free.R.id.rsv_sms_rmdmins_btn)).setText(ReminderHelper.reminderLabel(this.context, smsReminderMode));
            updateSmsReminderIcon();
        }
        if (restoreCustomerId != -1) {
            try {
                customerFilterEdit.setText(customerMap.get(restoreCustomerId));
            } catch (Exception e) {
            }
            restoreCustomerId = -1;
        }

        servantNames = ServantDao.getServantNames(this.getApplicationContext());
        defaultGroupId = ServantDao.getDefaultServantId(this.getApplicationContext());
        String[] servantNamesArray = new String[servantNames.size()];
        servantNames.values().toArray(servantNamesArray);
        servantAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, servantNamesArray);

        // New reservations, or a missing selection, use the default servant unless a group is
        // pending. Otherwise a pending group replaces the selection.
        if ((appointmentId == -1
                || selectedGroupId == -1) && pendingGroupId == -1) {
            selectedGroupId = defaultGroupId;
        } else {
            if (pendingGroupId != -1) {
                selectedGroupId = pendingGroupId;
            }
            ServantDao.getServantValues((Context) getApplicationContext(), selectedGroupId).getAsInteger((getApplicationContext().getResources().getString(R.string.tc_servant_const_id))).intValue();
        }

        // Runs last, so the ok button reflects any conflict for the loaded dates and resource
        // before the user can press it.
        updateOkButtonState();
    }
}
