/*
 * Shows a to-do list of tasks, some standing alone and some tied to reservations, filtered by item
 * type, a day-distance limit and completion state. Each refresh recomputes the range end, saves
 * the three filter fields, updates the header icons and shows a progress view. It then runs
 * LoadTasksTask off the main thread: syncTasks first writes reservation-derived tasks into the
 * task table, and reloadTasks then filters all tasks and posts a new adapter back through the
 * handler. The menu callback turns popup, dialog and option choices into filter changes followed
 * by a refresh. The static skipNextRefresh flag, set from activity results, lets onStart skip one
 * reload.
 */
package gmin.app.reservations.ds.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;

import cloud.CloudUploader;

import app.report.ReservationReportExporter;

import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.FooterAnimator;
import app.reservations.core.RowValues;
import app.reservations.core.ReservationRepository;
import app.reservations.core.TodoTaskDao;
import app.reservations.core.ThemeUtils;

import app.todolist.DialogHelper;
import app.todolist.FilterPopupHelper;
import app.todolist.OptionsMenuHelper;
import app.todolist.TaskLink;
import app.todolist.TodoAdapter;
import app.todolist.TodoItem;

public class ToDoTasksActivity extends Activity {
	/**
	 * Request code for the history screen started from the menu. onActivityResult lets a non-OK
	 * result under this code fall through, and a result under it always sets the skip flag.
	 */
	private static final int CONTEXT_MENU_SHOWN_BY_KEYCODE = 23037;
	/**
	 * Request code for CreateTaskActivity; a result under this code clears the skip flag and
	 * reloads the list at once.
	 */
	private static final int REQUEST_OVERRIDE_TASK = 23042;

// region ---- fields
	int requestCode = -1;
	/**
	 * Lets the anonymous listeners and the background task reach the activity without qualifying
	 * this.
	 */
	private Activity activity = this;
	SettingsStore prefsHelper = null;
	DatabaseHelper dbHelper = null;
	private final boolean unusedFlag = false;
	Handler handler = null;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView rowsRecyclerView;
	private FooterAnimator footerAnimator;

	// theme colors, loaded in onCreate
	static int textColorD1,textColorD2
			,textColorD4,textColorR7
			,textOrangeColor,textLightPurpleColor,textWhiteColor,textOrangeColor2,
			textColorR1, textColorR2,textColorR3, textColorR4, textColorR5, textColorR6, textColorTrd  ;
	/**
	 * Static, so it is shared by every instance of this activity; onStart reads it once and then
	 * clears it, so each setting skips at most one reload.
	 */
	static boolean skipNextRefresh ;
	int itemTypeFilter = 3; // 1=cal events, 2=tasks, 3=both
	int listLimitDays = 5; // 1: today, 2: +2d, 3: +7d, 4: +30d, 5: infinite
	int doneFilter = 1; // 0: uncompleted only, 1: +completed
	/**
	 * End of the visible range set by computeRangeEnd; here it is only passed on to the report
	 * exporter, while reloadTasks filters by day distance instead.
	 */
	long rangeEndMillis;
	String prefsName = ""; // SharedPreferences
	String keyItemType = "itemTypeFilter"; //saved filter keys
	String keyListLimit = "listLimitDays";
	String keyDoneFilter = "doneFilter";
	// endregion

	// ---- Handles selections from the menu, the filter popup and the dialogs.
	final Handler.Callback menuCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
				// Dialog OK only reloads; the filter fields themselves are changed by the option
				// cases below, each of which also reloads.
				case R.id.dlg_ok_btn: {
					refresh();
					break;
				}

				// Show popup
				case R.id.act_opt_what2show: {		// what to show
					// This callback is handed to the popup and the dialogs so that their choices
					// can come back to the filter cases below.
					FilterPopupHelper.showFilterPopup(activity, menuCallback, "?",findViewById(R.id.menu_btn));
					break;
				}
				 case R.id.act_opt_listLength: {	//List length : DIALOG
					DialogHelper.showDialog(activity, menuCallback, R.layout.todo_limit_dlg, new int[]{}, activity.getString(R.string.text_Limit), Gravity.CENTER, findViewById(R.id.menu_btn));
					break;
				}
				case R.id.act_opt_history: {	// Show history : activity
					// History opens with the current item-type filter as an extra. Its result
					// comes back under CONTEXT_MENU_SHOWN_BY_KEYCODE, which makes onActivityResult
					// skip the next onStart reload.
					Intent i = new Intent(activity, ActTimeLineRsv.class);
					 i.putExtra("", itemTypeFilter );
					startActivityForResult(i, CONTEXT_MENU_SHOWN_BY_KEYCODE);
					return true;
				}
				case R.id.act_opt_showDone: {	// Data...: DIALOG
					DialogHelper.showDialog(activity, menuCallback, R.layout.todo_show_done_dlg, new int[]{}, activity.getString(R.string.text_Data), Gravity.CENTER, findViewById(R.id.menu_btn));
					break;
				}
				case R.id.act_opt_save2file: {	// Save to file
					// Nothing is exported while the adapter holds no rows.
					if (((TodoAdapter)adapter).getItems()==null  || ((TodoAdapter)adapter).getItems().size()==0) {// validate
						return true;
					}
					// 1 - Request permission (if not granted); the result arrives in onActivityResult()
					CloudUploader cu = new CloudUploader();
					// Without a configured uploader the export does not run here; the 17032 branch
					// of onActivityResult exports once setup succeeds.
					if (!cu.isConfigured(activity)) {
						cu.requestSetup(activity);
					}
					else // already granted
					{
						// 2 - permission is there
						ArrayList<TodoItem> list = ((TodoAdapter) adapter).getItems();
						// 3 - report to file
						ReservationReportExporter.exportTasksReport(list, itemTypeFilter, listLimitDays, doneFilter,
								rangeEndMillis, activity, dbHelper);
					}
					break;
				}
			
				// Item type filter (1=cal events, 2=tasks, 3=both) and done filter
				case R.id.what_tasks_only: {
					// Each filter choice changes one field and calls refresh, which also saves the
					// new value to the preferences and updates the header icons.
					itemTypeFilter = 2;
					refresh();
					break;
				}
				case R.id.what_cal_only: {
					itemTypeFilter = 1;
					refresh();
					break;
				}
				case R.id.what_booth: {
					itemTypeFilter = 3;
					refresh();
					break;
				}
				case R.id.what_open_only: {
					doneFilter = 0;
					refresh();
					break;
				}
				case R.id.what_plus_completted: {
					doneFilter = 1;
					refresh();
					break;
				}
				
				// List length limit
				case R.id.limit_today: { // 1: today
					listLimitDays = 1; // 1: today, 2: +2d, 3: +7d, 4: +30d, 5: infinite
					refresh();
					break;
				}
				case R.id.limit_in2days: { // 2: +2d
					listLimitDays = 2; 
					refresh();
					break;
				}
				case R.id.limit_in7days: { // 3: +7d
					listLimitDays = 3; 
					refresh();
					break;
				}
				case R.id.limit_inMonth: { // 4: +30d
					listLimitDays = 4; 
					refresh();
					break;
				}
				case R.id.limit_all: { // 5: all
					listLimitDays = 5; 
					refresh();
					break;
				}				
				
				
			} 
			return true;
		}
	};

	// Saves the filter state to the shared prefs and shows the matching
	// header icons for item type, list length and completed items.
	private void saveAndUpdateIcons() {
		//save to shared prefs
		try {
			// The file name comes from prefsName. Any exception while saving is swallowed, so the
			// icons below are still updated.
			SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(keyItemType, itemTypeFilter);
			editor.putInt(keyListLimit, listLimitDays);
			editor.putInt(keyDoneFilter, doneFilter);
			// commit writes synchronously before returning.
			editor.commit();
		} catch (Exception e) {
		}
		// doneFilter = 0: показать только НЕвыполненное
		if (doneFilter == 0) {
			((ImageView) findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_notdoneonly);
		} else {
			((ImageView) findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_withdone);
		}
		// filtration by event/task - отображение соответствующей иконки
		//itemTypeFilter 2 = задачи,  1 = календ.события, 3 - оба
		if (itemTypeFilter == 2) {
			findViewById(R.id.hdr_ico_calitems).setVisibility(View.GONE);
			findViewById(R.id.hdr_ico_taskitems).setVisibility(View.VISIBLE);
		}
		else
		if (itemTypeFilter == 1) {
			findViewById(R.id.hdr_ico_calitems).setVisibility(View.VISIBLE);
			findViewById(R.id.hdr_ico_taskitems).setVisibility(View.GONE);
		}
		else
		if (itemTypeFilter == 3) {
			findViewById(R.id.hdr_ico_calitems).setVisibility(View.VISIBLE);
			findViewById(R.id.hdr_ico_taskitems).setVisibility(View.VISIBLE);
		} else  {
			// Any itemTypeFilter outside 1 to 3 falls to this branch, which hides both type icons.
			findViewById(R.id.hdr_ico_calitems).setVisibility(View.GONE);
			findViewById(R.id.hdr_ico_taskitems).setVisibility(View.GONE);
		}
		// filter limits by due date - показать соответствующую иконку
		// listLimitDays: 1: today, 2: +2d, 3: +7d, 4: +30d, 5: infinite
		if (listLimitDays == 1) { //today
			((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(R.drawable.ic_listlen_0d);
		}
		// These are independent ifs, so a listLimitDays outside 1 to 5 leaves the limit icon as it
		// was. Values 2 to 5 take theme-specific drawables, while 1 uses a fixed one.
		if (listLimitDays == 2) { //2 days
			((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getThemeResourceId(activity,R.attr.ic_listlen_2d_drawable));
		}
		if (listLimitDays == 3) { //7 days
			((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getThemeResourceId(activity,R.attr.ic_listlen_7d_drawable));
		}
		if (listLimitDays == 4) { //30 days
			((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getThemeResourceId(activity,R.attr.ic_listlen_30d_drawable));
		}
		if (listLimitDays == 5) { //inf
			((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getThemeResourceId(activity,R.attr.ic_listlen_all_drawable));
		}
	} // saveAndUpdateIcons

	// Для закрытия окна по клавише BACK
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_OK to the caller and closes the screen instead of using the default
		// back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_OK);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled: skip the next refresh
		if ((resultCode != RESULT_OK && requestCode!=CONTEXT_MENU_SHOWN_BY_KEYCODE) )
		{
			this.skipNextRefresh = true;
			return;
		}

		// Report setup result: the uploader processes the returned data. Only when it then reports
		// itself configured are the backup folder relocated and the current adapter rows exported
		// with the current filters.
		if (requestCode == 17032) { // permission request for saving the report
			CloudUploader cu = new CloudUploader();
			cu.handleSetupResult(activity, data);
			if (cu.isConfigured(getApplicationContext())) {
				SettingsStore.relocateBackupDir(getApplicationContext());
				// save to file
				ReservationReportExporter.exportTasksReport(((TodoAdapter) adapter).getItems(), itemTypeFilter,
						listLimitDays, doneFilter, rangeEndMillis,
						activity, dbHelper);
			}
			return;
		}

		// A result from history, OK or not, reaches here and marks the next onStart reload to be
		// skipped.
		if (requestCode == CONTEXT_MENU_SHOWN_BY_KEYCODE)
		{
			this.skipNextRefresh = true;
		}

		// Results from task creation or from code 23047 clear the flag and reload now, overriding
		// any skip set earlier.
		if (requestCode == REQUEST_OVERRIDE_TASK || requestCode == 23047) {
			this.skipNextRefresh = false;
			refresh();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called when the activity is starting.
	 * 
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied. Note: Otherwise it is null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before any theme attribute is read or the layout is inflated, so
		// the colors and views below come from it.
		ThemeUtils.applyTheme(activity);

		// The colors go into static fields, so the values from the latest onCreate are the ones
		// every instance sees.
		textColorD1 = ThemeUtils.getThemeColor(activity,R.attr.textColor_d1);
		textColorD2 = ThemeUtils.getThemeColor(activity,R.attr.textColor_d2);
		textColorD4 = ThemeUtils.getThemeColor(activity,R.attr.textColor_d4);
		textColorR7 = ThemeUtils.getThemeColor(activity,R.attr.textColor_r7);
		textOrangeColor = ThemeUtils.getThemeColor(activity,R.attr.textOrangeColor);
		textLightPurpleColor = ThemeUtils.getThemeColor(activity,R.attr.textLightPurpleColor);
		textWhiteColor = ThemeUtils.getThemeColor(activity,R.attr.textWhiteColor);
		// textOrangeColor2 reads the same attribute as textOrangeColor, so both hold one value.
		textOrangeColor2 = ThemeUtils.getThemeColor(activity,R.attr.textOrangeColor);

		textColorR1 = ThemeUtils.getThemeColor(activity,R.attr.textColor_r1);
		textColorR2 = ThemeUtils.getThemeColor(activity,R.attr.textColor_r2);
		textColorR3 = ThemeUtils.getThemeColor(activity,R.attr.textColor_r3);
		textColorR4 = ThemeUtils.getThemeColor(activity,R.attr.textColor_r4);
		textColorR5 = ThemeUtils.getThemeColor(activity,R.attr.textColor_r5);
		textColorR6 = ThemeUtils.getThemeColor(activity,R.attr.textColor_r6);
		textColorTrd = ThemeUtils.getThemeColor(activity,R.attr.textColor_trd);

		// Android requires requestWindowFeature to be called before setContentView; called later,
		// it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.todo_tasks_act);
			
		// ~ init
		prefsHelper = new SettingsStore(getApplicationContext());
		// This helper is closed in onDestroy.
		dbHelper = new DatabaseHelper(getApplicationContext());
		// Created on the main thread in onCreate, so runnables posted to it from the background
		// task run on the main thread.
		handler = new Handler();

		// restore filter settings from shared prefs
		try {
			SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
			// Missing keys fall back to both item types, no day limit and completed items shown;
			// on an exception the field initializers stay in effect.
			itemTypeFilter = settings.getInt(keyItemType, 3);
			listLimitDays = settings.getInt(keyListLimit, 5);
			doneFilter = settings.getInt(keyDoneFilter, 1);
		} catch (Exception e) {
		}

		// ---- BUTTONS the CLICK LISTENERS ------------------------
		findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// The back button returns RESULT_OK with an empty intent, the same result the BACK
				// key gives.
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		findViewById(R.id.create_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, CreateTaskActivity.class);
				// Its result comes back under REQUEST_OVERRIDE_TASK, which reloads the list.
				startActivityForResult(intent, REQUEST_OVERRIDE_TASK);
			}
		});
		findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu button and onCreateOptionsMenu open the same popup with the same
				// callback.
				new OptionsMenuHelper().showMenu(activity, menuCallback);
			}
		});

		//--------- def layoutManager
		layoutManager = new LinearLayoutManager(activity);

		//--------- rows recycler view
		rowsRecyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
		rowsRecyclerView.setLayoutManager(layoutManager);

		// Set menu footer
	    footerAnimator = new FooterAnimator();
		footerAnimator.setupFooterMenu(activity); 

	} // onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// popup menu is used instead of the options menu
		new OptionsMenuHelper().showMenu(activity, menuCallback);
		// Returning false keeps the system options menu from showing; the popup opened above takes
		// its place.
		return false;
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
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
		// Runs on each return to the foreground, so the list reloads after other screens unless
		// the skip flag was set. The flag is cleared either way.
		super.onStart();
		// load rows restricted by filter settings
		if (!skipNextRefresh)
			refresh();
		//
		skipNextRefresh = false;
	}

	private void refresh() {
		// The range end is computed first so that the export sees the end for the current limit.
		// The filters are then saved and the icons updated before loading starts.
		computeRangeEnd();
		saveAndUpdateIcons();
		// The progress view is shown through a posted runnable; reloadTasks posts the matching
		// hide after it posts the new adapter.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// show RUN CIRCLE ICON
				((RelativeLayout) activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
			}
		});
		// load tasks in the background
		new LoadTasksTask().execute();
	}

	// ----------- LoadTasksTask ------------------------- 
	class LoadTasksTask extends AsyncTask<Void, Void, Integer> {

		public LoadTasksTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Sync must run before the reload so that newly created or re-dated reservation tasks are
		 * among the rows loaded next. The returned value is unused and onPostExecute does nothing,
		 * because reloadTasks posts its own UI updates.
		 */
		@Override
		protected Integer doInBackground(Void... voids) {
			// update to-do from reservations
			syncTasks();
			// update to view
			reloadTasks();
			// exit code
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	// formatted display of the current filter values (header text)
	public static String describeFilter(int listLimitDays, Activity activity) {
		// Builds the header text from the to-do display preferences and the limit: the tasks
		// label, then " + " and the calendar label when either reservation flag is set, then,
		// unless the limit is 5, a " |" separator and the end date. Example: tasks shown, both
		// reservation flags off and limit 3 give the tasks label, " | ", the to-date label, two
		// spaces and the date seven days ahead.
		String res = "";
		SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.shPref_tdl),
				MODE_PRIVATE);
		boolean showTasks = settings.getBoolean(activity.getString(R.string.shPref_tdl_show_tasks), true);
		boolean showRsvStart = settings.getBoolean(activity.getString(R.string.shPref_tdl_show_rsvStart), true);
		boolean showRsvEnd = settings.getBoolean(activity.getString(R.string.shPref_tdl_show_rsvEnd), true);

		// Tasks only
		if (true == showTasks) {
			res += activity.getString(R.string.text_TasksOnly);
		}
		// +Cal items
		if ((true == showRsvStart) || (true == showRsvEnd)) {
			if (!res.isEmpty())
				res += " + ";
			res += activity.getString(R.string.text_CalendarItems);
		}
		// Limit: date up to(nnn) or all (inf)
		if (5 != listLimitDays) {
			if (!res.isEmpty())
				res += " |";
			res += " ";

			Calendar calendar = Calendar.getInstance();
			// The today limit shows just the date, and limits 2, 3 and 4 add 2, 7 and 31 days. Any
			// other value besides 5 leaves only the separator and the space.
			if (1 == listLimitDays) // today
			{
				res += DateTimeFormatter.formatDate(activity, calendar);
			} else if (2 == listLimitDays) {
				calendar.add(Calendar.DAY_OF_YEAR, 2);
				String dateStr = DateTimeFormatter.formatDate(activity, calendar);
				res += activity.getString(R.string.text_ToDateC) + "  " + dateStr;
			} else if (3 == listLimitDays) {
				calendar.add(Calendar.DAY_OF_YEAR, 7);
				String dateStr = DateTimeFormatter.formatDate(activity, calendar);
				res += activity.getString(R.string.text_ToDateC) + "  " + dateStr;
			} else if (4 == listLimitDays) {
				calendar.add(Calendar.DAY_OF_YEAR, 31);
				String dateStr = DateTimeFormatter.formatDate(activity, calendar);
				res += activity.getString(R.string.text_ToDateC) + "  " + dateStr;
			}
		} // limit/
		return res;
	} // Describe Current Filter

	// Loads the tasks that pass the current filters into the list adapter
	private synchronized void reloadTasks() {
		long startMillis = System.currentTimeMillis();
		ArrayList<TodoItem> tasks = new ArrayList<TodoItem>();

		Calendar calendar = Calendar.getInstance();
		long current = calendar.getTimeInMillis();
		// monthAgo is set to now minus one day at 23:59:59, so todayEnd marks the end of the
		// previous day; one day later, tomorrowEnd marks the end of the current day. Times between
		// the two count as day zero below.
		Calendar monthAgo = Calendar.getInstance();
		monthAgo.add(Calendar.DATE, -1);
		monthAgo.set(Calendar.HOUR_OF_DAY, 23);
		monthAgo.set(Calendar.MINUTE, 59);
		monthAgo.set(Calendar.SECOND, 59);
		long todayEnd = monthAgo.getTimeInMillis();
		monthAgo.add(Calendar.DATE, 1);
		long tomorrowEnd = monthAgo.getTimeInMillis();

		ContentValues item_cv = new ContentValues();
		// The display flags come from the to-do preferences, and each defaults to true when
		// absent.
		SharedPreferences settings = getSharedPreferences(getString(R.string.shPref_tdl), MODE_PRIVATE);
		boolean showTasks = settings.getBoolean(getString(R.string.shPref_tdl_show_tasks), true);
		boolean showRsvStart = settings.getBoolean(getString(R.string.shPref_tdl_show_rsvStart), true);
		boolean showRsvEnd = settings.getBoolean(getString(R.string.shPref_tdl_show_rsvEnd), true);
		boolean isStartDate = false;
		// Every stored task is loaded and filtered in memory; an rsv id of -1 marks a task not
		// linked to a reservation.
		ArrayList<RowValues> tasksArray = TodoTaskDao.loadAllTasks(activity, dbHelper);
		// A plain task is dropped when tasks are hidden, and a linked one when both reservation
		// flags are off. A linked task is also dropped when matchesTime returns true and end items
		// are hidden, or false and start items are hidden.
		for (RowValues task_rv : tasksArray) {

			// Filtered items are skipped
			if ((false == showTasks && -1 == task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)))
					|| (-1 != task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))
							&& false == showRsvStart && false == showRsvEnd))
			{continue; }
			else
			  if (true == showTasks || -1 != task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))) {

				// isStartDate is set here, in the same pass, for every linked row that reaches the
				// date step, because linked rows with both flags off were already skipped.
				if ((true == showRsvStart || true == showRsvEnd) && -1 != task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))) {
					isStartDate = ReservationRepository.matchesTime(task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)),
									task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)), activity, dbHelper);
					if (((!isStartDate) && (false == showRsvStart)) || ((isStartDate) && (false == showRsvEnd)) )
					{continue; }
				}
				// With doneFilter 0, any nonzero done value drops the row.
				if (0 != task_rv.getValues().getAsInteger(activity.getString(R.string.tc_todotask_done)) && 0 == doneFilter)
				{continue; }
			}

			// Linked rows not tied to a sub-item take the reservation date from getRsvDateMillis,
			// with the duration added when isStartDate is true; all other rows use their stored
			// due time. A -1 from getRsvDateMillis puts the calendar before 1970, so the forward
			// count below passes the cap and the row is dropped.
			calendar.setTimeInMillis((showRsvStart || showRsvEnd)
					&& (task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1 && // которые привязаны к Rsv
							task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)) == -1) //но не к доп.бэйсикам
					? getRsvDateMillis(isStartDate, task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)),
							activity, dbHelper)
					: task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)));

			// Сравнить баланс дней
			int daysOut = 0;
			// item time after today: count days back (+)
			// item time before today: count days forward (-)
			if (calendar.getTimeInMillis() > tomorrowEnd) {
				// Example: an item due tomorrow at 10:00 is past tomorrowEnd. One step back lands
				// on today at 10:00, so daysOut is 1.
				while (calendar.getTimeInMillis() > tomorrowEnd) {
					calendar.add(Calendar.DATE, -1);
					daysOut += 1;
					// guard against an endless loop
					if (daysOut > 5370) {
						break;
					}
				}
				// When the count passes 5370 days the loop stops and the row is skipped instead of
				// listed; the same bound applies going backward.
				if (daysOut > 5370) {
					continue;
				}

			} else if (calendar.getTimeInMillis() < todayEnd) {
				// Example: an item due yesterday at 08:00 is before todayEnd. One step forward
				// reaches today at 08:00, so daysOut is -1.
				while (calendar.getTimeInMillis() < todayEnd) {
					calendar.add(Calendar.DATE, 1);
					daysOut -= 1;
					// guard against an endless loop
					if (daysOut < -5370) {
						break;
					}
				}
				if (daysOut < -5370) {
					continue;
				}
			} // end calculating the remainder

			// 1:today, 2:+2d, 3:+7d, 4:+1m, 5: all
			if ((1 == listLimitDays && 0 != daysOut) || (2 == listLimitDays && (daysOut < -1 || daysOut > 1))
					|| (3 == listLimitDays && (daysOut < -7 || daysOut > 7))
					|| (4 == listLimitDays && (daysOut < -31 || daysOut > 31))) {
				// Limit 1 keeps only day zero, 2 keeps -1 to 1, 3 keeps -7 to 7 and 4 keeps -31 to
				// 31 days; 5 and any other value keep all rows.
				continue;
			}
			// Only the ids are kept: the item gets the row id, the sub-item id and the reservation
			// id.
			TodoItem tItem = new TodoItem(task_rv.getRowId(), task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)),
					task_rv.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)));
			tasks.add(tItem);
		} // for

		// Setup rows recyclerView
		adapter = new TodoAdapter(this, dbHelper,
				tasks, this.itemTypeFilter, this.listLimitDays, this.doneFilter);

		// The adapter is built on the background thread but attached on the main thread. Both
		// posts go to one handler, so the list is set before the progress view is hidden.
		handler.post(new Runnable() {
			@Override
			public void run() {
				rowsRecyclerView.setAdapter(adapter);
			}
		});

		// hide RUN CIRCLE ICON
		handler.post(new Runnable() {
			@Override
			public void run() {
				((RelativeLayout) activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
			}
		});
	}

	// syncing ToDo tasks with reservations
	private void syncTasks() {
		long startMillis = System.currentTimeMillis();
		// Calculation of the range
		ContentValues task_cv = new ContentValues();
		// Reservations are turned into tasks over a window of 33 days on either side of now,
		// computed in milliseconds with long arithmetic.
		long just_3m_b4 = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 33;
		long just_3m_after = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 33;

		// reservation based task rows within the range
		ArrayList<RowValues> rows_rv = ReservationRepository.buildTodoTasks(activity, dbHelper, just_3m_b4, just_3m_after);
		// A null result stops the sync before any task is cleared, updated or deleted.
		if (null == rows_rv) {return;}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.SECOND, 1);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);

		// clearRdbIds runs before the loop, so afterwards every task matched or created here
		// carries rdb id 9.
		TodoTaskDao.clearRdbIds(activity, dbHelper);
        // Reading the task links
		ArrayList<TaskLink> linksArr = TodoTaskDao.loadTaskRefs(activity, dbHelper);
		// Each reservation row carries its own due time. A stored link matches when its
		// reservation id equals the row id and both times fall in the same minute; the first such
		// link wins.
		for (RowValues cursor : rows_rv) {

			task_cv.clear();
			long resrvStart = cursor.getValues().getAsLong(activity.getString(R.string.rsv_td_fromTs));
			long taskDue = cursor.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts));

			calendar.setTimeInMillis(resrvStart);

			// find the task linked to this reservation with the same due minute
			boolean isMatched = false;
			TaskLink todoLink = null;
			for (TaskLink link : linksArr) {
				// Example: due times of 600000 and 659999 ms both divide to minute 10 and match;
				// 660000 gives minute 11 and does not.
				if (link.reservationId == cursor.getRowId() && link.dueMillis / 60000L == taskDue / 60000L) {
					isMatched = true;
					todoLink = link;
					break;
				}
			}
			if (!isMatched)
				todoLink = new TaskLink(-1L, -1L, -1L); // Not found

			// existing task: set RDB_ID 9 and the due date
			long taskId = todoLink.taskId;
			// For a matched task only the rdb id and the due time are put in the update values.
			if (-1 != taskId)
			{
				task_cv.put(activity.getString(R.string.tc_rdb_id), 9);
				// Update due date
				task_cv.put(activity.getString(R.string.tc_todotask_due_ts), taskDue);
				TodoTaskDao.updateTask(taskId, task_cv, activity, dbHelper);
			}

			// Generate the corresponding task from the reservation record
			if (-1 == taskId)// task missing - create
			{ // record new
				// An unmatched reservation gets a new task with its due time, a done time of -1,
				// the reservation id as its link and rdb id 9.
				task_cv.clear();
				task_cv.put(activity.getString(R.string.tc_todotask_due_ts), taskDue);
				task_cv.put(activity.getString(R.string.tc_todotask_done_ts), -1);
				task_cv.put(activity.getString(R.string.tc_todotask_rsv_id), cursor.getRowId());
				task_cv.put(activity.getString(R.string.tc_rdb_id), 9); // RDB=9
				TodoTaskDao.insertTask(task_cv, activity, dbHelper);
			}
		}

		startMillis = System.currentTimeMillis();
		// Runs after every reservation row has been processed.
		TodoTaskDao.deleteStaleTasks(activity, dbHelper);
	}

	// Helpers  : reservation day/month/year to millis,
	// plus the duration when requested
	public static long getRsvDateMillis(boolean isStartDate, long rsvID, Activity context, DatabaseHelper dbHelper) {
		ContentValues pi_cv;
		long result = -1;
		pi_cv = ReservationRepository.getValuesById(rsvID, context, dbHelper);
		if (null == pi_cv) {
			// Returns -1 when the reservation values cannot be fetched.
			return -1;
		} // cannot fetch. bail out

		Calendar calendar = Calendar.getInstance();
		int date_y = pi_cv.getAsInteger(context.getString(R.string.tc_reservation_year));
		int date_m = pi_cv.getAsInteger(context.getString(R.string.tc_reservation_month));
		int date_d = pi_cv.getAsInteger(context.getString(R.string.tc_reservation_day));
		// The stored month goes straight into Calendar.set, so it is read as Calendar's zero-based
		// month. The time is 00:00:01, and the milliseconds keep the value from getInstance.
		calendar.set(date_y, date_m, date_d, 0, 0, 1);
		if (isStartDate) {
			int duration = pi_cv.getAsInteger(context.getString(R.string.tc_reservation_duration));
			// Example: a duration of 3 moves the result three days past the reservation day.
			calendar.add(Calendar.DAY_OF_YEAR, duration);
		}
		result = calendar.getTimeInMillis();
		return result;
	}

	private void computeRangeEnd() {
		// Starts from today at 23:58:00, keeping the current milliseconds, and moves forward by
		// the limit: one day, seven days, one calendar month, or ten years standing in for no
		// limit.
		Calendar end = Calendar.getInstance();
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MINUTE, 58);
		end.set(Calendar.HOUR_OF_DAY, 23);

		switch (listLimitDays) {
			case 1://today
				break;
			case 2://+1d
				end.add(Calendar.DATE, 1);
				break;
			case 3://+7d
				end.add(Calendar.DATE, 7);
				break;
			case 4://+1m
				end.add(Calendar.MONTH, 1);
				break;
			case 5://+10 years as infinity
				end.add(Calendar.YEAR, 10);
				break;
			default:
				// An unknown limit returns early and leaves rangeEndMillis at its previous value.
				return;
		}

		rangeEndMillis = end.getTimeInMillis();
	}

} // Class
