/*
 * Shows the reservations that match one filter over a date range, and keeps that range saved
 * between visits. filterType chooses the filter: a customer id in filterId, or the trimmed text in
 * query. showChoices fills a row of buttons, and a tap on one sets filterId. refresh then redraws
 * the date buttons, the rows and the count. fromDate, toDate, filterId and query are shared by
 * every handler, so each handler changes them first and calls refresh last. Subclasses change the
 * mode, the buttons and the report by overriding hasQueryField, filterType, showChoices and
 * saveReport.
 */
package gmin.app.reservations.ds.free.srch2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.report.ReservationReportExporter;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.RowValues;
import app.reservations.core.SettingsStore;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;
import app.reservations.core.SearchOptionsPopup;
import app.reservations.view.ReservationViewHelper;
import gmin.app.reservations.ds.free.DatePickerAct;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.ReservationRowBuilder;
import gmin.app.reservations.ds.free.SearchReservationActivity;
import model.ReservationFilterType;

/**
 * Reservations of one customer ("cid", from the customer list), of a customer found by name (no
 * extra, from the main menu) or holding a text (mode SEARCH_BY_TEXT under the main screen's
 * extra). Rows are built by ReservationRowBuilder: a tap returns the day to the caller, or opens
 * the day when the list was started for a customer. The range is the saved search range.
 */
public class SearchRsv_v2 extends Activity {

	/**
	 * Request codes for DatePickerAct; onActivityResult treats any code other than FROM_DATE_REQ
	 * as the end date.
	 */
	private static final int FROM_DATE_REQ = 1, TO_DATE_REQ = 2;

	DatabaseHelper dbHelper;
	/**
	 * Passed to the row builder and to the entry loader on each refresh.
	 */
	final Handler handler = new Handler();
	Calendar fromDate = Calendar.getInstance();
	Calendar toDate = Calendar.getInstance();
	/** the chosen customer, resource or group; -1 until one is chosen */
	long filterId = -1;
	/**
	 * Trimmed text from the query field, set only by the find button; while it is empty, no
	 * customer buttons are listed.
	 */
	String query = "";

	/**
	 * The options popup reports the chosen entry in arg1. The save entry writes into the
	 * configured backup path, under the backup file name with .html cut and _srch.html added, so
	 * backup.html gives backup_srch.html. Any entry not matched here only redraws.
	 */
	final Handler.Callback optionsCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == R.id.srch_opt_what) {
				findViewById(R.id.srch_query_ll).setVisibility(hasQueryField() ? View.VISIBLE : View.GONE);
				showChoices();
			} else if (msg.arg1 == R.id.srch_opt_del) {
				ReservationRowBuilder.toggleSelectionMode(SearchRsv_v2.this);
			} else if (msg.arg1 == R.id.srch_opt_save) {
				saveReport(SettingsStore.readConfigValue(SearchRsv_v2.this, getString(R.string.app_cfg_param_bcp_path)),
						getString(R.string.backup_file_name).replace(".html", "") + "_srch.html");
			} else {
				refresh();
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.srch_rsv_v2);
		dbHelper = new DatabaseHelper(getApplicationContext());

		// The stored range is restored before the first refresh, so that refresh already uses it;
		// true asks for the start date.
		fromDate.setTimeInMillis(ReservationRowBuilder.loadSavedDate(getApplicationContext(), true));
		toDate.setTimeInMillis(ReservationRowBuilder.loadSavedDate(getApplicationContext(), false));
		// Only a numeric cid is taken; with any other value filterId stays -1, and no rows show
		// until a button is tapped.
		if (getIntent().getExtras() != null && getIntent().getExtras().get("cid") instanceof Number)
			filterId = ((Number) getIntent().getExtras().get("cid")).longValue();

		findViewById(R.id.srch_from_btn).setOnClickListener(v -> pickDate(fromDate, FROM_DATE_REQ));
		findViewById(R.id.srch_to_btn).setOnClickListener(v -> pickDate(toDate, TO_DATE_REQ));
		findViewById(R.id.menu_btn).setOnClickListener(v -> new SearchOptionsPopup().showSearchOptions(
				this, optionsCallback, fromDate, toDate, filterType() == ReservationFilterType.BY_TEXT));
		// In customer-by-name mode a new search drops the chosen customer, so the old rows clear
		// until one of the new buttons is tapped.
		findViewById(R.id.srch_find_btn).setOnClickListener(v -> {
			query = ((EditText) findViewById(R.id.srch_query_et)).getText().toString().trim();
			if (filterType() == ReservationFilterType.BY_USER)
				filterId = -1;
			showChoices();
			refresh();
		});
		findViewById(R.id.delBtn_btn).setOnClickListener(v -> {
			ReservationRowBuilder.countCheckedRows(this, dbHelper, false);
			refresh();
		});
		findViewById(R.id.ok_btn).setOnClickListener(v -> finish());
		ReservationRowBuilder.setupSelectAllCheckbox(this);

		findViewById(R.id.srch_query_ll).setVisibility(hasQueryField() && filterId == -1 ? View.VISIBLE : View.GONE);
		showChoices();
		refresh();
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}

	boolean isTextSearch() {
		// An absent mode extra gives -1, so only an explicit SEARCH_BY_TEXT turns on text search.
		return getIntent().getIntExtra("", -1) == SearchReservationActivity.SEARCH_BY_TEXT;
	}

	boolean hasQueryField() {
		return !getIntent().hasExtra("cid");
	}

	ReservationFilterType filterType() {
		return isTextSearch() ? ReservationFilterType.BY_TEXT : ReservationFilterType.BY_USER;
	}

	/** By name: one button per customer whose name or surname holds the typed text. */
	void showChoices() {
		LinearLayout choices = (LinearLayout) findViewById(R.id.srch_choices_ll);
		choices.removeAllViews();
		// Buttons are listed only when searching customers by name with a non-empty query;
		// otherwise the row stays empty.
		if (filterType() != ReservationFilterType.BY_USER || !hasQueryField() || query.isEmpty())
			return;
		ArrayList<RowValues> users = UserTable.getAllRows(0, this, dbHelper);
		if (users == null)
			return;
		for (RowValues user : users) {
			ContentValues values = user.getValues();
			// The label is the surname, then the name. Matching is a case-insensitive substring
			// test on it, so the query kow matches Kowalski Jan.
			String name = (values.getAsString(getString(R.string.tc_user_surname)) + " "
					+ values.getAsString(getString(R.string.tc_user_name))).trim();
			if (name.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault())))
				addChoice(name, user.getRowId());
		}
	}

	void addChoice(String label, final long id) {
		Button b = new Button(this);
		b.setText(label);
		// Each button keeps its own row id; a tap makes that id the filter and redraws.
		b.setOnClickListener(v -> {
			filterId = id;
			refresh();
		});
		((LinearLayout) findViewById(R.id.srch_choices_ll)).addView(b);
	}

	void refresh() {
		((Button) findViewById(R.id.srch_from_btn)).setText(ReservationRowBuilder.formatDate(this, fromDate));
		((Button) findViewById(R.id.srch_to_btn)).setText(ReservationRowBuilder.formatDate(this, toDate));
		ReservationFilterType type = filterType();
		// Customer, resource and group modes show nothing until a filter is chosen; text mode runs
		// even with filterId at -1.
		if (type != ReservationFilterType.BY_TEXT && filterId == -1) {
			((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
			((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
			((TextView) findViewById(R.id.srch_count_tv)).setText("");
			return;
		}
		// The rows are built from the raw from and to calendars. The count below comes from a
		// second load bounded by rangeStart and rangeEnd.
		ReservationRowBuilder.populateReservationRows(filterId, type, handler, this, dbHelper, null,
				fromDate, toDate, query);
		int found = new ReservationViewHelper().loadReservationEntries(filterId, type, handler, this, dbHelper,
				null, rangeStart(), rangeEnd(), query).size();
		((TextView) findViewById(R.id.srch_count_tv)).setText(getString(R.string.main_found, found));
	}

	/**
	 * Start bound of the count: the start day at 00:00:01, with milliseconds kept from the
	 * calendar. A start of 5 March 14:30 gives 5 March 00:00:01.
	 */
	long rangeStart() {
		Calendar c = (Calendar) fromDate.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 1);
		return c.getTimeInMillis();
	}

	/**
	 * End bound of the count: the end day at 23:58:01, whatever its time of day.
	 */
	long rangeEnd() {
		Calendar c = (Calendar) toDate.clone();
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 58);
		c.set(Calendar.SECOND, 1);
		return c.getTimeInMillis();
	}

	/**
	 * Text mode exports by the query with id -1. Other modes export only once a filter is chosen;
	 * otherwise nothing is written.
	 */
	void saveReport(String savePath, String fileName) {
		if (filterType() == ReservationFilterType.BY_TEXT)
			ReservationReportExporter.exportReservationReport(this, dbHelper, -1, fromDate, toDate, savePath,
					fileName, query, SearchReservationActivity.FILTER_BY_TEXT);
		else if (filterId != -1)
			ReservationReportExporter.exportReservationReport(this, dbHelper, filterId, fromDate, toDate, savePath,
					fileName, query, SearchReservationActivity.FILTER_BY_CUSTOMER);
	}

	void pickDate(Calendar date, int requestCode) {
		Intent intent = new Intent(this, DatePickerAct.class);
		// onActivityResult feeds the returned m straight back into Calendar.set, so months stay
		// zero-based in both directions.
		intent.putExtra("y", date.get(Calendar.YEAR));
		intent.putExtra("m", date.get(Calendar.MONTH));
		intent.putExtra("d", date.get(Calendar.DAY_OF_MONTH));
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, missing data or a negative year leaves the dates as they were.
		if (resultCode != RESULT_OK || data == null || data.getIntExtra("y", -1) < 0)
			return;
		boolean from = requestCode == FROM_DATE_REQ;
		Calendar date = from ? fromDate : toDate;
		// Only the day changes, and the time of day stays. The new value is saved before
		// redrawing, so the next visit starts from it.
		date.set(data.getIntExtra("y", -1), data.getIntExtra("m", 0), data.getIntExtra("d", 1));
		ReservationRowBuilder.saveDate(getApplicationContext(), from, date.getTimeInMillis());
		refresh();
	}
}
