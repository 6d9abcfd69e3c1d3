/*
 * Runs the main reservation screen. It keeps a selected day (year, 0-based month, day), lays out
 * and draws the resource grid and the cache strip through ReservationGrid, and turns taps on
 * booked slots, free slots and cached items into popups whose buttons lead back into
 * onHourItemMenuClick or onFreePlaceMenuClick. onStart rebuilds the grid layout into the shared
 * static rowCache, and onResume then draws with it, so layout always comes before drawing.
 * Deleting, moving to cache and placing from cache all follow the same steps: auto confirmation,
 * database write, reminder rescheduling, sync timestamp, then a redraw. Search, settings, resource
 * lists and the add screen are started for a result, and onActivityResult copies any returned date
 * back and rebuilds the layout when settings or resources may have changed.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ds.free.rmd.AlarmAudioService;
import gmin.app.reservations.ds.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ds.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.ds.free.srch2.SearchRsv_v2;
import gmin.app.reservations.ds.free.tdl.ToDoTasksActivity;

import java.util.Calendar;
import java.util.HashMap;

import app.reservations.core.AdLoader;
import app.reservations.core.AppOptionsMenu;
import app.reservations.core.SettingsStore;
import app.reservations.core.ConfirmDialogs;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.ExpiryTracker;
import app.reservations.core.FooterAnimator;
import app.reservations.core.InterstitialAdTask;
import app.reservations.core.PermissionHelper;
import app.reservations.core.PersonsMessageDialog;
import app.reservations.core.PhoneIntents;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ReservationStore;
import app.reservations.core.ResourceStore;
import app.reservations.core.ResourceTable;
import app.reservations.core.SyncTriggers;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;
import app.reservations.core.WebCalSyncTimes;
import app.reservations.core.WhatsAppDialogs;
import app.todolist.DialogHelper;
import ui.PopupDialog;
import app.reminder.ReminderScheduler;
import app.reminder.SmsConfirmationSender;
import tasks.ExitTask;
import views.AppointmentButton;
import views.CacheButton;
import model.ReservationMode;

public class CsAppMl22Activity extends Activity {

	/**
	 * kept in a static field to persist between activity restarts
	 */
	private static int lastAppVersion;
	/**
	 * Map returned by ReservationGrid.layoutServices and passed into every refreshDayView call. It
	 * is static, so it outlives a single activity instance. It is replaced whenever the layout is
	 * rebuilt: in onStart, on a scale change, and on return from settings or the resource list.
	 */
	private static HashMap<Long, Integer> rowCache = new HashMap<>();
	Button dateButton;
	/**
	 * Set only by showAppointmentSimpleMenuPopup. onHourItemMenuClick, deleteCallback and
	 * showAppointmentMenuIfExists read its id, so that popup must have been shown before any of
	 * them runs.
	 */
	AppointmentButton selectedAppointmentView;
	/**
	 * Set through setCurrCachePopupMenuAnchorView. The cache-side menu actions and
	 * cacheDeleteCallback take the reservation id from it.
	 */
	CacheButton selectedCacheView;
	private AdView adView;
	/**
	 * Stays null when a license is active at creation. It is created in onCreate or onResume
	 * otherwise; onKeyDown asks it to show an interstitial before leaving.
	 */
	InterstitialAdTask adLoader;
	DatabaseHelper dbHelper;
	SettingsStore settings;
	int numDaysOnMainView;
	/**
	 * Assigned 7 in onStart; the arrow buttons move the selected day by this many days in
	 * shiftDate.
	 */
	int dayStep;
	ReservationMode reservMode;
	private boolean initialized = false;
	/**
	 * host and owner both refer to this instance and are used interchangeably as the context and
	 * parent for the helpers.
	 */
	private final Activity host = this;
	/**
	 * Passed only to layoutServices, while uiHandler goes to the drawing calls, the ad task and
	 * the delayed finish after a permission result.
	 */
	private Handler handler = new Handler();
	String lastText = "";
	ContentValues settingsValues = null;
	/**
	 * -1 means no date yet; onCreate fills in today when the year is still -1. selectedMonth
	 * follows Calendar.MONTH, so it is 0-based.
	 */
	int selectedYear = -1;
	int selectedMonth = -1;
	int selectedDay = -1;
	private final Activity owner = this;
	Intent launchIntent = null;
	Handler uiHandler = new Handler();

	/**
	 * arg1 carries the id of the button tapped in the search choice dialog that the options menu
	 * opens. Each branch starts a search activity for a result, and onActivityResult reads the
	 * chosen date back from it.
	 */
	final Handler.Callback searchCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
			case R.id.searchbygroup_btn:
			case R.id.searchbysrvc_btn: {
				Intent intent = new Intent(CsAppMl22Activity.this, SearchResourceRsv_v2.class);

				// Both resource searches open the same activity; the extra value tells it apart: 0
				// for the service button and 1 for the group button.
				if (msg.arg1 == R.id.searchbysrvc_btn)
					intent.putExtra("", 0);
				else if (msg.arg1 == R.id.searchbygroup_btn)
					intent.putExtra("", 1);

				startActivityForResult(intent,
						owner.getResources().getInteger(R.integer.SEARCH_RESOURCE_RESERVATIONS_ACT_ID));

				break;
			}
			case R.id.searchbyname_btn:
				startActivityForResult(new Intent(CsAppMl22Activity.this, SearchRsv_v2.class),
						getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

				break;
			case R.id.searchbytext_btn: {
				Intent intent2 = new Intent(CsAppMl22Activity.this, SearchRsv_v2.class);

				// Text search reuses SearchRsv_v2 and differs from the name search only by the
				// SEARCH_BY_TEXT extra.
				intent2.putExtra("", SearchReservationActivity.SEARCH_BY_TEXT);

				startActivityForResult(intent2,
						getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

				break;
			}
			default:
				break;
			}

			return true;
		}
	};

	/**
	 * arg1 is the id of the chosen options menu entry. Entries that open a screen for a result set
	 * from, intent and calledActId and fall through to the shared start call at the end. The
	 * others act on their own and return early.
	 */
	final Handler.Callback optionsCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Activity from;
			Intent intent;
			Resources resources;
			// Holds an integer resource id; it becomes the real request code only through
			// resources.getInteger at the shared start call.
			int calledActId;

			switch (msg.arg1) {
			case R.id.app_opt_addService:
				from = CsAppMl22Activity.this;
				intent = new Intent(CsAppMl22Activity.this, ResourcesListAct.class);
				resources = getResources();
				calledActId = R.integer.RESOURCES_LIST_ACT_ID;
				break;

			case R.id.app_opt_customers:
				from = CsAppMl22Activity.this;
				intent = new Intent(CsAppMl22Activity.this, CustomersActivity.class);
				resources = getResources();
				calledActId = R.integer.APP_CUSTOMERS_ACTIVITY_ID;
				break;

			case R.id.app_opt_grpmsg: {
				Intent intent3 = new Intent(owner, MassMessageActivity2.class);
				intent3.setAction(Intent.ACTION_PICK);
				startActivity(intent3);

				return true;
			}

			case R.id.app_opt_monthView: {
				Context ctx = CsAppMl22Activity.this;
				SharedPreferences sPref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sPref.edit();

				// A stored 2 leaves this at 1, which closes the cycle. A stored value other than
				// 1, 1.5 or 2 is written back unchanged.
				float scaleDivider = 1F;
				float current = sPref.getFloat(getString(R.string.shPref_scaleDivider), 1F);

				// cycles 1 -> 1.5 -> 2 -> 1
				if (current == 1F)
					scaleDivider = 1.5F;
				else if (current == 1.5F)
					scaleDivider = 2F;
				else if (current != 2F)
					scaleDivider = current;

				editor.putFloat(getString(R.string.shPref_scaleDivider), scaleDivider);

				editor.commit();

				// The scale change alters the grid layout, so the layout is rebuilt into rowCache
				// before the redraw that reads it.
				rowCache = ReservationGrid.layoutServices(owner, dbHelper, settings, handler);

				ReservationGrid.refreshDayView(owner, dbHelper, settings, uiHandler, selectedYear, selectedMonth,
						selectedDay, rowCache);

				return true;
			}

			case R.id.app_opt_save2file: {
				Intent intent6 = new Intent(owner, SelRsvItems4rptDlg.class);

				intent6.setAction(Intent.ACTION_PICK);

				// The currently selected date is handed to the report item dialog.
				intent6.putExtra("", selectedYear);
				intent6.putExtra("", selectedMonth);
				intent6.putExtra("", selectedDay);

				startActivityForResult(intent6, 17482);

				return true;
			}

			case R.id.app_opt_search:
				// The dialog is anchored on the date button; the id of the button tapped in it
				// reaches searchCallback as arg1.
				DialogHelper.showDialog(owner, searchCallback,
						R.layout.app_opt_search_sel_dlg, new int[] { },
						owner.getString(R.string.text_search), Gravity.CENTER,
						findViewById(R.id.date_buttonH));

				return true;

			case R.id.app_opt_settings:
				from = CsAppMl22Activity.this;
				intent = new Intent(CsAppMl22Activity.this, AppConfigActivity.class);
				resources = getResources();
				calledActId = R.integer.APP_CONFIG_ACTIVITY_ID;
				break;

			case R.id.app_opt_tasks:
				from = CsAppMl22Activity.this;
				intent = new Intent(CsAppMl22Activity.this, ToDoTasksActivity.class);
				resources = getResources();
				calledActId = R.integer.TODOTASKLIST_ACTIVITY_ID;
				break;

			default:
				return true;
			}

			// Shared exit for the menu entries that did not return early.
			from.startActivityForResult(intent, resources.getInteger(calledActId));

			return true;
		}
	};

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			// Years outside 1971–2100 are ignored and the current selection and view stay as they
			// were.
			if (year >= 1971 && year <= 2100) {

				selectedYear = year;
				selectedMonth = monthOfYear;
				selectedDay = dayOfMonth;

				ReservationGrid.refreshDayView(owner, dbHelper, settings, uiHandler, selectedYear, selectedMonth,
						selectedDay, rowCache);
			}
		}
	};

	/**
	 * Runs when the delete confirmation dialog for a booked slot closes.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// Any button other than OK leaves the data untouched.
			if (msg.arg1 != R.id.ok_btn)
				return false;

			// The confirmation is sent before the delete, while the reservation row still exists.
			SmsConfirmationSender.sendAutoConfirmation(selectedAppointmentView.appointmentId, 2, owner, dbHelper);

			new ReservationStore(getApplicationContext(), dbHelper)
					.deleteReservation(selectedAppointmentView.appointmentId);

			// Reminders and the sync timestamp are refreshed after the row is gone, and then both
			// the cache strip and the day view are redrawn.
			new ReminderScheduler().rescheduleAll(getApplicationContext(), dbHelper);
			new WebCalSyncTimes().saveLastUpdateTime(host, System.currentTimeMillis(), 2);

			ReservationGrid.renderCache(owner, dbHelper, settings, uiHandler);
			ReservationGrid.refreshDayView(owner, dbHelper, settings, uiHandler, selectedYear, selectedMonth,
					selectedDay, rowCache);

			return false;
		}
	};

	/**
	 * Deleting a cached item only removes the row and redraws. It sends no confirmation and does
	 * not reschedule reminders.
	 */
	Handler.Callback cacheDeleteCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			if (msg.arg1 != R.id.ok_btn)
				return false;

			new ReservationStore(getApplicationContext(), dbHelper).deleteReservation(selectedCacheView.reservationId);

			ReservationGrid.renderCache(owner, dbHelper, settings, uiHandler);
			ReservationGrid.refreshDayView(owner, dbHelper, settings, uiHandler, selectedYear, selectedMonth,
					selectedDay, rowCache);

			return false;
		}
	};

	/**
	 * Handles both arrow buttons. It hides the footer, shows the round add button again and resets
	 * the title, and then moves the selected day.
	 */
	private boolean shiftDate(View view) {
		new FooterAnimator().hideFooterIfVisible(host);
		findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
		setTitle(getApplicationContext().getResources().getString(R.string.app_name));

		Calendar date1 = Calendar.getInstance();
		date1.set(Calendar.YEAR, selectedYear);
		date1.set(Calendar.MONTH, selectedMonth);
		date1.set(Calendar.DAY_OF_MONTH, selectedDay);

		// The left arrow gives -1 and any other view gives +1. For example, with dayStep 7, day 28
		// of a 30-day month moves right to day 5 of the next month, because Calendar.add rolls the
		// month over.
		int factor = view.getId() == R.id.date_arr_left ? -1 : 1;
		date1.add(Calendar.DATE, factor * dayStep);
		// A result outside 1971–2100 is dropped and the selection stays, although the footer and
		// title changes above have already been applied.
		if (date1.get(Calendar.YEAR) >= 1971 && date1.get(Calendar.YEAR) <= 2100) {
			selectedYear = date1.get(Calendar.YEAR);
			selectedMonth = date1.get(Calendar.MONTH);
			selectedDay = date1.get(Calendar.DAY_OF_MONTH);
			ReservationGrid.refreshDayView(owner, dbHelper, settings, uiHandler,
					selectedYear, selectedMonth, selectedDay, rowCache);
		}
		return false;
	}

	/**
	 * Turns the stored keep-days setting into a day count for deleteOlderThan in onDestroy: DAY
	 * gives 1, MONTH gives 31, YEAR gives 365 and ALWAYS gives -1. One further branch gives 7, and
	 * text matching none of the branches gives 0.
	 */
	private int getKeepDays() {
		int result = 0;

		String lastText = SettingsStore.readConfigValue(host, getString(R.string.app_cfg_param_keep_days));
		if (lastText.equals("DAY")) {
			result = 1;
		} else if (lastText.equals("")) {
			result = 7;
		} else if (lastText.equals("MONTH")) {
			result = 31;
		} else if (lastText.equals("YEAR")) {
			result = 365;
		} else if (lastText.equals("ALWAYS")) {
			result = -1;
		}

		return result;
	}

	/**
	 * Reopens the booked-slot popup only while the selected appointment still loads from the
	 * database. It returns false and shows nothing when the row is gone.
	 */
	private boolean showAppointmentMenuIfExists() {
		ContentValues currClickedRsv = ReservationRepository.getValuesById(
				selectedAppointmentView.appointmentId, owner, dbHelper);

		if (null == currClickedRsv)
			return false;

		showAppointmentSimpleMenuPopup(selectedAppointmentView);

		return true;
	}

	/**
	 * Shared handler for the buttons of the booked-slot and cached-item popups. Ids from the
	 * booked-slot popup take the id from selectedAppointmentView; every other id takes it from
	 * selectedCacheView. It returns true in every branch.
	 */
	public boolean onHourItemMenuClick(View v) {
		long appointmentId;
		if (v.getId() == R.id.hour_item_menu_edit
				|| v.getId() == R.id.hour_item_menu_move2cache
				|| v.getId() == R.id.hour_item_menu_copy2cache
				|| v.getId() == R.id.hour_item_menu_call
				|| v.getId() == R.id.hour_item_menu_send_sms
				|| v.getId() == R.id.hour_item_menu_send_email
				|| v.getId() == R.id.hour_item_menu_delete) {
			appointmentId = selectedAppointmentView.appointmentId;
		} else {
			appointmentId = selectedCacheView.reservationId;
		}

		// values is null when the row no longer exists; the copy-to-cache branch below uses it
		// without a check.
		ContentValues values = ReservationRepository.getValuesById(appointmentId, owner, dbHelper);

		Calendar date1 = Calendar.getInstance();
		if (values != null) {
			date1.set(Calendar.YEAR,
					values.getAsInteger(getApplicationContext()
							.getResources().getString(R.string.tc_reservation_year)));
			date1.set(Calendar.MONTH,
					values.getAsInteger(getApplicationContext()
							.getResources().getString(R.string.tc_reservation_month)));
			date1.set(Calendar.DAY_OF_MONTH,
					values.getAsInteger(getApplicationContext()
							.getResources().getString(R.string.tc_reservation_day)));
			date1.set(Calendar.HOUR_OF_DAY, 1);
		}

		if (values != null) {
			UserTable.getValuesById(values.getAsLong(owner.getString(R.string.tc_reservation_user_id)), owner, dbHelper);
		}

		Button button;
		Handler.Callback callback;

		switch (v.getId()) {
			// Deleting opens a confirmation anchored on the date button. The actual delete happens
			// in the callback chosen here, once the user taps OK.
			case R.id.cache_item_menu_delete:
				button = (Button) findViewById(R.id.date_buttonH);
				callback = cacheDeleteCallback;
				break;

			case R.id.cache_item_menu_edit:
			case R.id.hour_item_menu_edit: {
				Intent intent2 = new Intent(this, AddReservationActivity.class);

				intent2.putExtra("appointment_db_id", appointmentId);

				startActivityForResult(intent2,
						getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));

				return true;
			}

			// Inserts a copy of the booked reservation in the cache state, so the original slot
			// stays booked, and then redraws both views.
			case R.id.hour_item_menu_copy2cache:
				values.remove("");
				values.remove(getApplicationContext().getResources().getString(R.string.tc_reservation_state));
				values.put(
						getApplicationContext().getResources().getString(R.string.tc_reservation_state),
						getApplicationContext()
								.getResources()
								.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));

				// The copy gets price id -1 instead of carrying over the original's price link.
				values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_res_price_id), -1L);
				ReservationRepository.insertReservation(values, owner, dbHelper);

				ReservationGrid.renderCache(owner, dbHelper, settings, uiHandler);
				ReservationGrid.refreshDayView(owner, dbHelper, settings, uiHandler, selectedYear, selectedMonth,
						selectedDay, rowCache);

				return true;

			case R.id.hour_item_menu_delete:
				button = (Button) findViewById(R.id.date_buttonH);
				callback = deleteCallback;
				break;

			// Unlike the copy, this keeps the same row and only changes its state to cached, after
			// sending the auto confirmation with code 2.
			case R.id.hour_item_menu_move2cache:
				SmsConfirmationSender.sendAutoConfirmation(appointmentId, 2, owner, dbHelper);
				new ReservationStore(getApplicationContext(), dbHelper)
						.updateState(appointmentId,
								getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));

				new ReminderScheduler().rescheduleAll(getApplicationContext(), dbHelper);
				new WebCalSyncTimes().saveLastUpdateTime(host, System.currentTimeMillis(), 2);
				ReservationGrid.renderCache(owner, dbHelper, settings, uiHandler);
				ReservationGrid.refreshDayView(owner, dbHelper, settings, uiHandler, selectedYear, selectedMonth,
						selectedDay, rowCache);

				return true;

			// These buttons simply reopen the booked-slot popup when the appointment still exists.
			case R.id.whatsapp_btn:
			case R.id.whatsapp_ll:
				showAppointmentMenuIfExists();
				return true;

			default:
				return true;
		}

		// Reached only by the two delete cases, which set button and callback.
		ConfirmDialogs.showConfirmDeleteDialog(button, "?", "", callback, false);

		return true;
	}

	/**
	 * Handles the free-slot popup. Add opens the add screen preset to the slot's date, and the two
	 * cache options place a cached reservation into this slot. It always returns false.
	 */
	public boolean onFreePlaceMenuClick(View v, int year, int month, int day, long resourceId, String resourceName) {
		switch (v.getId()) {
			case R.id.free_place_menu_add: {
				Intent intent = new Intent(this, AddReservationActivity.class);
				intent.putExtra("year", year);
				intent.putExtra("month", month);
				intent.putExtra("day", day);
				intent.putExtra("", resourceId);
				intent.putExtra("", resourceName);
				startActivityForResult(intent,
						getApplicationContext().getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
				break;
			}
			case R.id.free_place_menu_copy_from_cache:
			case R.id.free_place_menu_put_from_cache: {
				Resources resources = getResources();
				ViewGroup cacheLayout = (LinearLayout) findViewById(R.id.cache_layout);
				// With an empty cache strip there is nothing to place, so nothing happens.
				if (cacheLayout.getChildCount() == 0) {
					break;
				}

				// prefer the selected cache item, otherwise the first one
				long cachedId = -1L;
				for (int i = 0; i < cacheLayout.getChildCount(); i++) {
					if (((CacheButton) cacheLayout.getChildAt(i)).selected) {
						cachedId = ((CacheButton) cacheLayout.getChildAt(i)).reservationId;
						break;
					}
				}
				if (cachedId < 0L && cacheLayout.getChildCount() > 0) {
					cachedId = ((CacheButton) cacheLayout.getChildAt(0)).reservationId;
				}

				ContentValues values = ReservationRepository.getValuesById(cachedId, owner, dbHelper);
				if (values == null) {
					break;
				}

				// The conflict window starts at 00:00:01 on the chosen day.
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				start.set(Calendar.YEAR, year);
				start.set(Calendar.MONTH, month);
				start.set(Calendar.DAY_OF_MONTH, day);
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 1);
				end.setTimeInMillis(start.getTimeInMillis());
				int duration = values.getAsInteger(owner.getString(R.string.tc_reservation_duration));
				end.setTimeInMillis(start.getTimeInMillis());
				// The end is the start plus duration days. For example, a duration of 3 gives
				// 00:00:01 three days later.
				end.add(Calendar.DATE, duration);
				// When the conflict check reports a clash, the slot is left unchanged and no
				// message is shown.
				if (ReservationRepository.hasConflict(owner, dbHelper, cachedId, start.getTimeInMillis(),
						end.getTimeInMillis(), resourceId)) {
					break;
				}

				// The date, resource and state are overwritten so the row now describes a
				// confirmed booking in this slot.
				values.put(resources.getString(R.string.tc_reservation_year), year);
				values.put(resources.getString(R.string.tc_reservation_month), month);
				values.put(resources.getString(R.string.tc_reservation_day), day);
				values.put(resources.getString(R.string.tc_reservation_srvc_id), resourceId);
				values.put(resources.getString(R.string.tc_reservation_state),
						resources.getInteger(R.integer.APPOINTMENT_STATE_OK));

				// Put moves the cached row itself out of the cache, while copy inserts a new row
				// and leaves the cached one in place. Each sends the confirmation with code 1 for
				// whichever id is now booked.
				if (v.getId() == R.id.free_place_menu_put_from_cache) {
					ReservationRepository.updateById(cachedId, values, owner, dbHelper);
					SmsConfirmationSender.sendAutoConfirmation(cachedId, 1, owner, dbHelper);
				} else {
					values.remove("");
					long newId = ReservationRepository.insertReservation(values, owner, dbHelper);
					new WebCalSyncTimes().saveLastUpdateTime(host, System.currentTimeMillis(), 2);
					SmsConfirmationSender.sendAutoConfirmation(newId, 1, owner, dbHelper);
				}

				new ReminderScheduler().rescheduleAll(getApplicationContext(), dbHelper);
				new WebCalSyncTimes().saveLastUpdateTime(host, System.currentTimeMillis(), 2);
				ReservationGrid.renderCache(owner, dbHelper, settings, uiHandler);
				ReservationGrid.refreshDayView(owner, dbHelper, settings, uiHandler, selectedYear, selectedMonth,
						selectedDay, rowCache);
				break;
			}
			default:
				break;
		}
		return false;
	}

	/**
	 * Only stores the date; the caller must redraw the day view for it to show.
	 */
	void setSelectedDate(int year, int month, int day) {
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;
	}

	/**
	 * Builds the popup for an empty slot, titled with the resource name and the formatted date.
	 */
	public void showFreePlaceMenuPopup(View view, int year, int month, int day, long resourceId,
			String resourceName) {
		Calendar date1 = Calendar.getInstance();
		date1.set(Calendar.YEAR, year);
		date1.set(Calendar.MONTH, month);
		date1.set(Calendar.DAY_OF_MONTH, day);
		date1.set(Calendar.HOUR_OF_DAY, 1);

		PopupDialog popup = new PopupDialog();
		popup.create(host, R.layout.resourcerow_freeplaceclick_dlg);
		View popupView = popup.getContentView();
		PopupWindow popupWindow = popup.getPopupWindow();
		popup.setTitle(resourceName + " / " + ReservationRowBuilder.formatDate(owner, date1));

		getResources();
		ViewGroup cacheLayout = (LinearLayout) findViewById(R.id.cache_layout);
		// With no cached items, the put and copy rows are hidden and their listeners below are
		// never attached.
		if (cacheLayout.getChildCount() == 0) {
			popupView.findViewById(R.id.free_place_menu_put_from_cache_ll).setVisibility(View.GONE);
			popupView.findViewById(R.id.free_place_menu_copy_from_cache_ll).setVisibility(View.GONE);
		}

		popupView.findViewById(R.id.free_place_menu_add).setOnClickListener(v -> {
			onFreePlaceMenuClick(v, year, month, day, resourceId, resourceName);
			popupWindow.dismiss();
		});

		if (cacheLayout.getChildCount() > 0) {
			popupView.findViewById(R.id.free_place_menu_put_from_cache).setOnClickListener(v -> {
				onFreePlaceMenuClick(v, year, month, day, resourceId, resourceName);
				popupWindow.dismiss();
			});
			popupView.findViewById(R.id.free_place_menu_copy_from_cache).setOnClickListener(v -> {
				onFreePlaceMenuClick(v, year, month, day, resourceId, resourceName);
				popupWindow.dismiss();
			});
		}

		popup.show(host, view, ThemeUtils.getThemeIndex(host));
	}

	/**
	 * Result hub for every screen started here; the request code decides which branches apply.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// Hides the progress indicator that the back key shows.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		} catch (Exception ignored) {}

		// This block runs before the result code check, so a theme change made in settings
		// restarts the screen even when settings returns without OK.
		if (requestCode == getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)) {
			if (ExpiryTracker.hasActiveLicense(host)) {
				findViewById(R.id.ads_frame_ll).setVisibility(View.GONE);
			}

			// theme changed: restart the activity
			if (lastAppVersion != ThemeUtils.getThemeIndex(host)) {
				host.finish();
				host.startActivity(new Intent(host, host.getClass()));
				host.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}

		// All branches below need a successful result.
		if (resultCode != Activity.RESULT_OK) return;

		// The date button also starts its picker with SEARCH_RESERVATIONS_ACTIVITY_ID, so a picked
		// date arrives through this branch too.
		if (requestCode == getResources().getInteger(R.integer.SEARCH_RESOURCE_RESERVATIONS_ACT_ID)
				|| requestCode == getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID)) {

			// The date is copied only when all three values are above -1; otherwise the old
			// selection stays, though the grid still scrolls back to its start.
			if (data != null
					&& data.getIntExtra("", -1) > -1
					&& data.getIntExtra("", -1) > -1
					&& data.getIntExtra("", -1) > -1) {

				selectedYear = data.getIntExtra("", -1);
				selectedMonth = data.getIntExtra("", -1);
				selectedDay = data.getIntExtra("", -1);
			}

			((HorizontalScrollView) findViewById(R.id.reservation_rows_hscroll)).scrollTo(0, 0);
		}

		if (requestCode == getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID)
				&& data != null
				&& data.getIntExtra("", -1) > -1
				&& data.getIntExtra("", -1) > -1
				&& data.getIntExtra("", -1) > -1) {
			selectedYear = data.getIntExtra("", -1);
			selectedMonth = data.getIntExtra("", -1);
			selectedDay = data.getIntExtra("", -1);

			((HorizontalScrollView) findViewById(R.id.reservation_rows_hscroll)).scrollTo(0, 0);
		}

		// Settings and resource changes can alter the grid's rows, so the layout is rebuilt;
		// onResume then redraws with it.
		if (requestCode == getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)
				|| requestCode == getResources().getInteger(R.integer.RESOURCES_LIST_ACT_ID)) {
			rowCache = ReservationGrid.layoutServices(owner, dbHelper, settings, handler);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sets up theme, ads, database helper, the starting date and the click handlers. The grid
	 * itself is laid out in onStart and drawn in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView, since Android themes only affect views
		// inflated afterwards.
		ThemeUtils.applyTheme(host);

		// Records the theme index for the restart checks in onStart and onActivityResult.
		lastAppVersion = ThemeUtils.getThemeIndex(getApplicationContext());

		launchIntent = getIntent();

		setContentView(R.layout.main2);

		// Without an active license, an interstitial task starts and a banner loads into its
		// container; with one, the whole ad frame is hidden.
		if (!ExpiryTracker.hasActiveLicense(host)) {
			(adLoader = new InterstitialAdTask(owner, uiHandler)).execute();

			findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);

			new AdLoader().loadAd(host, (LinearLayout) findViewById(R.id.adViewContainer));
		} else
			findViewById(R.id.ads_frame_ll).setVisibility(View.GONE);

		dbHelper = new DatabaseHelper(getApplicationContext());
		settings = new SettingsStore(getApplicationContext());

		Calendar date1 = Calendar.getInstance();

		if (getIntent() != null && getIntent().hasExtra("")) {
			selectedYear = getIntent().getIntExtra("", -1);
			selectedMonth = getIntent().getIntExtra("", -1);
			selectedDay = getIntent().getIntExtra("", -1);
		}

		// No date from the launch intent, or a -1 year in it, falls back to today.
		if (selectedYear == -1) {
			selectedYear = date1.get(Calendar.YEAR);
			selectedMonth = date1.get(Calendar.MONTH);
			selectedDay = date1.get(Calendar.DAY_OF_MONTH);
		}

		settingsValues = SettingsStore.readAllConfig(owner.getApplicationContext());

		findViewById(R.id.date_arr_left).setOnClickListener(v -> shiftDate(v));
		findViewById(R.id.date_arr_right).setOnClickListener(v -> shiftDate(v));

		// The picker returns its date through onActivityResult, which redraws through onResume.
		findViewById(R.id.date_buttonH).setOnClickListener(view12 -> {
			Intent intent = new Intent(owner, DatePickerAct.class);
			intent.putExtra("", selectedYear);
			intent.putExtra("", selectedMonth);
			intent.putExtra("", selectedDay);

			startActivityForResult(intent,
					getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
		});
		findViewById(R.id.gap_view1).setOnClickListener(view1 ->
				new AppOptionsMenu().showOptionsMenu(host, optionsCallback));

		owner.findViewById(R.id.fotter_btn).setOnClickListener(view13 -> {
			new FooterAnimator().hideFooterIfVisible(host);
			findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
		});

		findViewById(R.id.main_add_round_btn).setOnClickListener(view14 -> {
			Intent intent = new Intent(host, AddReservationActivity.class);

			startActivityForResult(intent,
					getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
		});

		StartupChecks.run(owner);
		StartupNotices.show(owner);

		// The stored alen flag is cleared and any playing alarm sound is stopped each time the
		// screen is created.
		SharedPreferences.Editor ed = getSharedPreferences(getApplicationContext().getPackageName(),
				Context.MODE_PRIVATE).edit();
		ed.putBoolean("alen", false);
		ed.commit();

		AlarmAudioService.stopAlarm(host);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Only dialog id 3 is supported: a date picker opened on the current selection that
		// reports back through dateSetListener.
		if (id != 3)
			return null;

		return new DatePickerDialog(this, dateSetListener, selectedYear, selectedMonth, selectedDay);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new AppOptionsMenu().showOptionsMenu(host, optionsCallback);
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (adView != null)
			adView.destroy();

		if (dbHelper != null) {
			ReservationRepository.deleteOlderThan(getApplicationContext(), dbHelper, getKeepDays());
			dbHelper.close();
		}
	}

	/**
	 * The back key first closes an open footer. Then, if the screen was started with a date, it
	 * returns a cancel result to its caller. Otherwise it may start an upload, may show an
	 * interstitial, and then finishes. Other keys go to the default handling and are reported as
	 * not consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean finishAfter;
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			finishAfter = false;
		} else {
			if (findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE) {
				new FooterAnimator().hideFooterIfVisible(host);
				findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
				return false;
			}

			// started for a date pick by another activity
			if (-1 != getIntent().getIntExtra("", -1)
					&& -1 != getIntent().getIntExtra("", -1)
					&& -1 != getIntent().getIntExtra("", -1)) {
				// The three date extras being set marks a launch by another screen, which gets
				// RESULT_CANCELED instead of the exit steps below.
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
			}

			// The progress indicator stays visible while the exit steps run; onActivityResult
			// hides it again.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
			SharedPreferences sPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			// ExitTask runs only when there is a pending upload and the stored preference flag is
			// true.
			if (SyncTriggers.hasPendingUpload(host, dbHelper) && true == sPref.getBoolean("", false)) {
				new ExitTask().run(host);
			}

			if (!ExpiryTracker.hasActiveLicense(host)) {
				// When the interstitial call returns 0 the activity is not finished here, and the
				// back press is left unhandled.
				if (adLoader != null && adLoader.showInterstitial() == 0) {
					return false;
				}
			}
			finishAfter = true;
		}

		super.onKeyDown(keyCode, event);
		if (finishAfter) {
			finish();
		}
		return false;
	}

	/**
	 * Pauses the banner and turns off interstitials; onResume turns them back on.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (adView != null) {
			adView.pause();
		}

		if (adLoader != null) {
			adLoader.disableAds();
		}
	}

	/**
	 * For request 3893 a result of 0 reopens the booked-slot popup. For other requests a result of
	 * 1 finishes the activity after 4000 ms.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int result = PermissionHelper.handlePermissionResult(host, uiHandler, requestCode, permissions, grantResults);
		if (requestCode == 3893 && result == 0) {
			showAppointmentMenuIfExists();
		} else if (requestCode != 3893 && result == 1) {
			try {
				uiHandler.postDelayed(() -> finish(), 4000L);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Draws the cache strip and the day view from the rowCache that onStart has just rebuilt. It
	 * also resumes ads and creates the interstitial loader if it is missing while unlicensed.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		ReservationGrid.renderCache(owner, dbHelper, settings, uiHandler);
		ReservationGrid.refreshDayView(owner, dbHelper, settings, uiHandler, selectedYear, selectedMonth,
				selectedDay, rowCache);

		if (adView != null) {
			adView.resume();
		}

		if (!ExpiryTracker.hasActiveLicense(getApplicationContext()) && adLoader == null) {
			adLoader = new InterstitialAdTask(host, uiHandler, null);
		}

		if (adLoader != null) {
			adLoader.showAds();
		}
	}

	/**
	 * Reloads the settings that drive the grid and rebuilds its layout. It also restarts the
	 * screen when the theme index differs from the one recorded in onCreate.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		new WebCalSyncTimes();
		WebCalSyncTimes.startConnMonitorIfNeeded(getApplicationContext());
		getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		// theme changed: restart the activity
		if (lastAppVersion != ThemeUtils.getThemeIndex(getApplicationContext())) {
			// Restarting with a fade recreates the activity, so onCreate applies the new theme and
			// records its index again.
			finish();
			startActivity(new Intent(host, host.getClass()));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		UserTable.touch(owner, dbHelper);
		launchIntent.getStringExtra("start_lang");

		settingsValues = SettingsStore.readAllConfig(owner.getApplicationContext());
		// numDaysOnMainView and reservMode are refreshed on every start, so changes made in
		// settings take effect on return.
		numDaysOnMainView = settingsValues.getAsInteger(
				getApplicationContext().getResources().getString(R.string.app_cfg_param_numDaysOnMainView));
		dayStep = 7;
		// The mode is entire-day only when the stored value equals R_MODE_ENTIRE_DAY; any other
		// value gives the half-day mode.
		reservMode = settingsValues.getAsInteger(
				getApplicationContext().getResources().getString(R.string.app_cfg_param_reservMode))
				== getApplicationContext().getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY)
				? ReservationMode.RESERV_MODE_ENTIRE_DAY : ReservationMode.RESERV_MODE_FROM_HALF_DAY;

		ImageView menuIcon = (ImageView) owner.findViewById(R.id.gap_view1);
		// Theme indexes below 4 get the white menu icon; higher ones get the dark icon.
		if (ThemeUtils.getThemeIndex(owner) < 4) {
			menuIcon.setImageResource(R.drawable.ic_menu2_white);
		} else {
			menuIcon.setImageResource(R.drawable.ic_menu2_dark);
		}

		dateButton = (Button) findViewById(R.id.date_buttonH);
		// The layout is rebuilt last, after the settings it depends on are loaded.
		rowCache = ReservationGrid.layoutServices(owner, dbHelper, settings, handler);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Records which cached item the menu actions and cacheDeleteCallback apply to.
	 */
	public void setCurrCachePopupMenuAnchorView(View view) {
		selectedCacheView = (CacheButton) view;
	}

	/**
	 * Builds the popup for a booked slot. Edit, move, copy and delete go through
	 * onHourItemMenuClick, while the message, call, messaging-app and timeline buttons open
	 * PersonsMessageDialog with different mode pairs.
	 */
	public void showAppointmentSimpleMenuPopup(View view) {
		// selectedAppointmentView is stored first because onHourItemMenuClick reads the id from
		// it.
		long appointmentId = (selectedAppointmentView = (AppointmentButton) view).appointmentId;
		ContentValues values = ReservationRepository.getValuesById(appointmentId, owner, dbHelper);
		// The resource row supplies the short name for the title.
		ContentValues resourceValues = new ResourceStore(getApplicationContext(), dbHelper)
				.getById(values.getAsLong(
						getApplicationContext().getResources().getString(R.string.tc_reservation_srvc_id)));

		Calendar date1 = Calendar.getInstance();
		date1.set(Calendar.YEAR, ((Integer) values.get(
				getApplicationContext().getResources().getString(R.string.tc_reservation_year))).intValue());
		date1.set(Calendar.MONTH, ((Integer) values.get(
				getApplicationContext().getResources().getString(R.string.tc_reservation_month))).intValue());
		date1.set(Calendar.DAY_OF_MONTH, ((Integer) values.get(
				getApplicationContext().getResources().getString(R.string.tc_reservation_day))).intValue());

		String title = resourceValues.getAsString(
				getApplicationContext().getResources().getString(R.string.tc_res_shortName))
				+ " / " + ReservationRowBuilder.formatDate(owner, date1);

		PopupDialog popup = new PopupDialog();
		popup.create(host, R.layout.hour_item_click_simple_dialog);
		View popupView = popup.getContentView();
		PopupWindow popupWindow = popup.getPopupWindow();
		popup.setTitle(title);

		((Button) popupView.findViewById(R.id.hour_item_menu_edit)).setOnClickListener(v -> {
			onHourItemMenuClick(v);
			popupWindow.dismiss();
		});
		((Button) popupView.findViewById(R.id.hour_item_menu_move2cache)).setOnClickListener(v -> {
			onHourItemMenuClick(v);
			popupWindow.dismiss();
		});
		((Button) popupView.findViewById(R.id.hour_item_menu_copy2cache)).setOnClickListener(v -> {
			onHourItemMenuClick(v);
			popupWindow.dismiss();
		});

		// bit 1: phone available, bit 2: e-mail available
		int channels = ReservationRepository.contactFlags(values.getAsString(getString(R.string.tc_rsv_persons_list)),
				getApplicationContext(), dbHelper);
		// The email button is wired only when the contact flags contain value 2; otherwise its row
		// is hidden.
		if ((channels & 2) != 0) {
			((Button) popupView.findViewById(R.id.hour_item_menu_send_email)).setOnClickListener(v -> {
				PersonsMessageDialog.showMessageDialog(owner, dbHelper, settings, 2, 3, appointmentId, null, v.getId(),
						selectedAppointmentView);
				popupWindow.dismiss();
			});
		} else {
			popupView.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
		}

		boolean useGsm = SettingsStore.readConfigValue(host, host.getString(R.string.app_cfg_param_useGsm)).trim().equals("");
		// The call and SMS rows are hidden when the useGsm check fails or the device lacks voice
		// or SMS support.
		if (!useGsm || !PhoneIntents.isVoiceCapable(host)) {
			popupView.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		}
		if (!useGsm || !PhoneIntents.isSmsCapable(host)) {
			popupView.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
		}

		// Call and SMS are wired only when the useGsm check passes and the contacts have a phone
		// (value 1). A row already hidden above stays hidden even when its listener is attached.
		if (useGsm && (channels & 1) != 0) {
			((Button) popupView.findViewById(R.id.hour_item_menu_send_sms)).setOnClickListener(v -> {
				PersonsMessageDialog.showMessageDialog(owner, dbHelper, settings, 2, 4, appointmentId, null, v.getId(),
						selectedAppointmentView);
				popupWindow.dismiss();
			});
			((Button) popupView.findViewById(R.id.hour_item_menu_call)).setOnClickListener(v -> {
				PersonsMessageDialog.showMessageDialog(owner, dbHelper, settings, 1, 4, appointmentId, null, v.getId(),
						selectedAppointmentView);
				popupWindow.dismiss();
			});
		} else {
			popupView.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
			popupView.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		}

		// The messaging-app row is shown only when that app is installed and a phone contact
		// exists.
		if (WhatsAppDialogs.isWhatsAppInstalled(host) && (channels & 1) != 0) {
			popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			popupView.findViewById(R.id.whatsapp_btn).setOnClickListener(v -> {
				PersonsMessageDialog.showMessageDialog(owner, dbHelper, settings, 1, 4, appointmentId, null, v.getId(),
						selectedAppointmentView);
				popupWindow.dismiss();
			});
		} else {
			popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}

		// The timeline row appears only when the reservation has a non-empty persons list.
		if (values.getAsString(getString(R.string.tc_rsv_persons_list)) != null
				&& !values.getAsString(getString(R.string.tc_rsv_persons_list)).isEmpty()) {
			popupView.findViewById(R.id.timeline_btn_ll).setVisibility(View.VISIBLE);
			popupView.findViewById(R.id.timeline_btn).setOnClickListener(v -> {
				PersonsMessageDialog.showMessageDialog(owner, dbHelper, settings, 1, 5, appointmentId, null, v.getId(),
						selectedAppointmentView);
				popupWindow.dismiss();
			});
		} else {
			popupView.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);
		}

		((Button) popupView.findViewById(R.id.hour_item_menu_delete)).setOnClickListener(v -> {
			onHourItemMenuClick(v);
			popupWindow.dismiss();
		});

		popup.show(host, view, ThemeUtils.getThemeIndex(host));
	}

	/**
	 * Builds the popup for a cached item, the same way as the booked-slot popup but with the cache
	 * layout ids and without move, copy or timeline rows.
	 */
	public void showCachedReservationMenuPopup(View view) {
		Resources resources = getApplicationContext().getResources();
		CacheButton cacheButton = (CacheButton) view;
		long reservationId = cacheButton.reservationId;
		// Stored before the buttons are wired, since onHourItemMenuClick and cacheDeleteCallback
		// read the id from selectedCacheView.
		setCurrCachePopupMenuAnchorView(cacheButton);

		ContentValues values = ReservationRepository.getValuesById(reservationId, owner, dbHelper);

		Calendar date1 = Calendar.getInstance();
		date1.set(Calendar.YEAR, ((Integer) values.get(resources.getString(R.string.tc_reservation_year))).intValue());
		date1.set(Calendar.MONTH, ((Integer) values.get(resources.getString(R.string.tc_reservation_month))).intValue());
		date1.set(Calendar.DAY_OF_MONTH,
				((Integer) values.get(resources.getString(R.string.tc_reservation_day))).intValue());

		ContentValues resourceValues = ResourceTable.loadResourceValues(
				values.getAsLong(getString(R.string.tc_reservation_srvc_id)), getApplicationContext(), dbHelper);

		// The title reads ** name / date ** when the resource loads, or ** date ** when it is
		// missing or empty.
		String title = "** ";
		if (resourceValues != null && resourceValues.size() > 0) {
			title = "** " + resourceValues.getAsString(getString(R.string.tc_res_shortName)) + " / ";
		}
		title = title + ReservationRowBuilder.formatDate(owner, date1) + " **";

		PopupDialog popup = new PopupDialog();
		popup.create(host, R.layout.cache_item_dialog_ds);
		View popupView = popup.getContentView();
		PopupWindow popupWindow = popup.getPopupWindow();
		popup.setTitle(title);

		((Button) popupView.findViewById(R.id.cache_item_menu_edit)).setOnClickListener(v -> {
			onHourItemMenuClick(v);
			popupWindow.dismiss();
		});

		// bit 1: phone available, bit 2: e-mail available
		int channels = ReservationRepository.contactFlags(values.getAsString(getString(R.string.tc_rsv_persons_list)),
				getApplicationContext(), dbHelper);
		// The email row follows the same contact flag rule as in the booked-slot popup: wired for
		// value 2, hidden otherwise.
		if ((channels & 2) != 0) {
			((Button) popupView.findViewById(R.id.cache_item_menu_send_email)).setOnClickListener(v -> {
				PersonsMessageDialog.showMessageDialog(owner, dbHelper, settings, 2, 3, reservationId, null, v.getId(),
						cacheButton);
				popupWindow.dismiss();
			});
		} else {
			popupView.findViewById(R.id.cache_item_menu_send_email_ll).setVisibility(View.GONE);
		}

		// The call and SMS rows are hidden under the same useGsm and device capability checks as
		// in the booked-slot popup.
		boolean useGsm = SettingsStore.readConfigValue(host, host.getString(R.string.app_cfg_param_useGsm)).trim().equals("");
		if (!useGsm || !PhoneIntents.isVoiceCapable(host)) {
			popupView.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}
		if (!useGsm || !PhoneIntents.isSmsCapable(host)) {
			popupView.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
		}

		// Call and SMS are wired only when the useGsm check passes and a phone contact (value 1)
		// exists; otherwise both rows are hidden.
		if (useGsm && (channels & 1) != 0) {
			((Button) popupView.findViewById(R.id.cache_item_menu_send_sms)).setOnClickListener(v -> {
				PersonsMessageDialog.showMessageDialog(owner, dbHelper, settings, 2, 4, reservationId, null, v.getId(),
						cacheButton);
				popupWindow.dismiss();
			});
			((Button) popupView.findViewById(R.id.cache_item_menu_call)).setOnClickListener(v -> {
				PersonsMessageDialog.showMessageDialog(owner, dbHelper, settings, 1, 4, reservationId, null, v.getId(),
						cacheButton);
				popupWindow.dismiss();
			});
		} else {
			popupView.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
			popupView.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}

		// The messaging-app row is shown only when that app is installed and a phone contact
		// exists.
		if (WhatsAppDialogs.isWhatsAppInstalled(host) && (channels & 1) != 0) {
			popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			popupView.findViewById(R.id.whatsapp_btn).setOnClickListener(v -> {
				PersonsMessageDialog.showMessageDialog(owner, dbHelper, settings, 1, 4, reservationId, null, v.getId(),
						cacheButton);
				popupWindow.dismiss();
			});
		} else {
			popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}

		((Button) popupView.findViewById(R.id.cache_item_menu_delete)).setOnClickListener(v -> {
			onHourItemMenuClick(v);
			popupWindow.dismiss();
		});

		popup.show(host, view, ThemeUtils.getThemeIndex(host));
	}
}
