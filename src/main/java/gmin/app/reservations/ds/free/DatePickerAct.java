/*
 * Shows a month grid in which the user picks a day, and returns that day to the calling activity
 * as a result. onCreate reads the starting date from the extras y, m and d into the shared
 * calendar field and wires the arrows and the today button. onStart then draws the grid through
 * rebuildMonthGrid. The arrows move calendar by one month through shiftMonth, which redraws the
 * grid, and rebuildMonthGrid uses countWeeks to size its filler rows. A day click or the today
 * button puts the chosen date, the passed-through svi extra and the starting date into the result
 * intent and finishes.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.reservations.core.TaggedButton;
import app.reservations.core.ThemeUtils;

public class DatePickerAct extends Activity{

	Activity activity = this;
	/**
	 * Month shown in the grid; its year and month drive countWeeks and rebuildMonthGrid, and after
	 * onCreate only shiftMonth moves it.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * Starting date from the launching intent, with the month 0-based as in Calendar; onCreate
	 * overwrites all three, a day matching them gets the marker style, and they are echoed back as
	 * fy, fm and fd.
	 */
	int initialYear, initialMonth, initialDay = -1;
	/**
	 * Header text colours, replaced in onCreate with the theme's textWhiteColor and textRedColor;
	 * the red one is used for the Sunday column.
	 */
	static int whiteColor = -1, redColor = 0xFFFF5555;


	/**
	 * Adds a filler row below or above the day rows when the month has fewer than 6 week rows.
	 */
	private void addPaddingRow(int row_index, TableLayout tableLayout, TableLayout.LayoutParams tableParams, TableRow.LayoutParams cellPrm, TableRow.LayoutParams cellPrm05, int paddingBtn){
		// Called with the week count once above and once below the day rows. A 4-week month
		// therefore gets two full-height fillers and a 5-week month two half-height fillers, which
		// keeps the grid about as tall as six week rows.
		if(row_index < 6){
			TableRow tblr = new TableRow(getApplicationContext());
			tblr.setPadding(paddingBtn, paddingBtn, paddingBtn, paddingBtn);
			// The filler button holds no text and gets no click listener; it only takes up space.
			TaggedButton marker_btn = new TaggedButton(getApplicationContext(), 1, 1, 1);
			ThemeUtils.setTextStyle(activity, marker_btn, R.style.dataForm_labelStyle);
			marker_btn.setBackgroundColor(0x112233);
			marker_btn.setPadding(0,0,0,0);
			if(row_index==4){
				tblr.addView(marker_btn, cellPrm);
			}else{
				tblr.addView(marker_btn, cellPrm05);
			}
			tableLayout.addView(tblr, tableParams);
		}
	}

	/**
	 * Moves the current month backward or forward by 1 step.
	 * @param prmView The View that triggered this event
	 */
	private boolean shiftMonth(View prmView){

		int direction = -1;
		// Only the left arrow steps back; any other view, here the right arrow, steps forward.
		if(prmView.getId() == R.id.date_arr_left){
			direction = -1;
		}else{
			direction = 1;
		}

		// The step is tried on a copy first, so calendar stays unchanged when the result would
		// fall outside 1970 to 2100; for example, from December 2100 the right arrow gives January
		// 2101 and nothing happens.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(calendar.getTimeInMillis());
		cal.add(Calendar.MONTH, direction);
		if(cal.get(Calendar.YEAR)>=1970 && cal.get(Calendar.YEAR)<=2100){

			// Calendar.add clamps the day to the new month's length, e.g. 31 January plus one
			// month gives the last day of February, so no month is skipped.
			calendar.add(Calendar.MONTH, direction);

			// set label month
			TextView tv = (TextView)findViewById(R.id.top_center_tv);
			tv.setText(ReservationRowBuilder.formatMonthAbbrev(calendar)+" "+calendar.get(Calendar.YEAR));
			rebuildMonthGrid();
		}

		// The arrow listeners do not read this return value.
		return false;
	}

	/**
	 * Returns the number of week rows needed for the month the calendar is now set at.
	 */
	private int countWeeks(){
		// A fresh Calendar takes only the year and month of calendar, with the day set to the 1st.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);

		// set start week day
		int dayWeekStart = cal.get(Calendar.DAY_OF_WEEK);

		// set first day is Monday
		while(cal.get(Calendar.DAY_OF_WEEK) != 2){
			cal.add(Calendar.DATE, -1);
		}

		boolean flag_cont = true;
		int weeksMax = 1, weekDay = 1;
		// walk at most 52 cells, starting from the Monday on or before the 1st
		for(int cc = 0; cc < 52; cc++){
			// The walk starts at most six days before the 1st, so the first cell with the 1st's
			// weekday is the 1st itself; from then on a month change means the last day has been
			// passed.
			if(cal.get(Calendar.DAY_OF_WEEK) == dayWeekStart){
				flag_cont = false;
			}

			// A row starts every 7 cells, so weeksMax counts the rows touched. Example: a 31-day
			// month starting on Sunday puts the 1st at cell 6 and the 31st at cell 36, and rows
			// begin at cells 7, 14, 21, 28 and 35, giving 6.
			if(cc%7 == 0){
				if(cc > 0){
					weeksMax++;
				}
			}

			weekDay = cal.get(Calendar.MONTH);
			cal.add(Calendar.DATE, 1);

			// The step from the previous month into the 1st also changes the month, so flag_cont
			// keeps that step from ending the walk.
			if(flag_cont == false && cal.get(Calendar.MONTH) != weekDay){
				break;
			}
		}

		return weeksMax;
	}

	/**
	 * Reports whether a Calendar weekday appears in the comma-separated weekendDays list, which
	 * numbers Monday 1 through Sunday 7: Calendar's Sunday (1) is mapped to 8 and then 1 is
	 * subtracted, e.g. Wednesday (4) matches "3".
	 */
	private boolean isWeekendDay(int day_of_week)
	{
		// An empty list matches no day; it is checked first because splitting it yields one empty
		// part, which parseInt rejects.
		if (weekendDays.length() == 0)
			return false;

		boolean result = false;
		String[] parts = weekendDays.split(",");
		for (String day : parts) {
			if (day_of_week == 1)
				day_of_week = 8;
			// A part that is not a whole number makes parseInt throw NumberFormatException.
			if (Integer.parseInt(day) == day_of_week - 1) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * With all seven days listed, every day matches, so rebuildMonthGrid gives each day the
	 * non-disabled drawables.
	 */
	String weekendDays = "1,2,3,4,5,6,7";

	/**
	 * Rebuilds the weekday header and the day buttons of the displayed month.
	 */
	private void rebuildMonthGrid(){

		final int paddingBtn = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
		// Horizontal cell margin derived from the button margin, e.g. a 10-pixel margin gives 16.
		final int verticalPadding = (int) (paddingBtn*1.6f);
		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tableParams.setMargins(0, 0, 0, 0);
		TableRow.LayoutParams cellPrm = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cellPrm.setMargins(verticalPadding,0,verticalPadding,0);
		cellPrm.height = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
		cellPrm.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

		TableRow.LayoutParams cellPrm05 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cellPrm05.setMargins(verticalPadding, 0, verticalPadding, 0);
		// Half-height cell that addPaddingRow uses for 5-week months.
		cellPrm05.height = (int)(0.5f*getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height));
		cellPrm05.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

		TableLayout tbl = (TableLayout) findViewById(R.id.month_days_table);
		tbl.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		// Clearing first lets shiftMonth and onStart call this repeatedly without stacking old
		// rows.
		tbl.removeAllViews();

		// get current date value
		Calendar calendar2 = Calendar.getInstance();
		// calendar2 starts at the current time, so today's date is captured before it is moved to
		// the shown month.
		int currentYear = calendar2.get(Calendar.YEAR);
		int currentMonth = calendar2.get(Calendar.MONTH);
		int currentDay = calendar2.get(Calendar.DAY_OF_MONTH);

		// reset to first day of month
		calendar2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		calendar2.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		calendar2.set(Calendar.DATE, 1);
		calendar2.set(Calendar.HOUR_OF_DAY, 1);

		// set start week day
		int dayWeekStart = calendar2.get(Calendar.DAY_OF_WEEK);

		// Build table header with days names
		TableRow tblr = new TableRow(getApplicationContext());
		// Moves calendar2 onto a Monday, so the seven header cells run Monday to Sunday to match
		// the day rows; the header pass leaves calendar2 a week later, which is why it is reset
		// below.
		calendar2.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		for(int cellW=0; cellW < 7; cellW++){
			TextView btn = new TextView(getApplicationContext());
			ThemeUtils.setTextStyle(activity, btn, R.style.dataForm_labelStyle);
			btn.setContentDescription("dy"+cellW);
			btn.setPadding(0, 0, 0, 0);

			btn.setTextColor(calendar2.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? redColor : whiteColor);
			btn.setGravity(Gravity.CENTER);
			switch (calendar2.get(Calendar.DAY_OF_WEEK)){
				case 1: btn.setText(activity.getString(R.string.text_weekday_Sun)); break;
				case 2: btn.setText(activity.getString(R.string.text_weekday_Mon)); break;
				case 3: btn.setText(activity.getString(R.string.text_weekday_Tue)); break;
				case 4: btn.setText(activity.getString(R.string.text_weekday_Wed)); break;
				case 5: btn.setText(activity.getString(R.string.text_weekday_Thu)); break;
				case 6: btn.setText(activity.getString(R.string.text_weekday_Fri)); break;
				case 7: btn.setText(activity.getString(R.string.text_weekday_Sat)); break;
				default: break;
			}
			calendar2.add(Calendar.DAY_OF_MONTH, 1);
			tblr.addView(btn, cellPrm);
		}
		// Add row to table
		tbl.addView(tblr, tableParams);
		// weeksCount decides the filler placed between the header and the first week, and again
		// after the last week.
		int weeksCount = countWeeks();
		if(weeksCount < 6){
			addPaddingRow(weeksCount, tbl, tableParams, cellPrm, cellPrm05, paddingBtn);
		}

		// draw Day Buttons
		// reset to first day of month
		calendar2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		calendar2.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		calendar2.set(Calendar.DATE, 1);
		calendar2.set(Calendar.HOUR_OF_DAY, 1);

		// set first day is Monday
		while(calendar2.get(Calendar.DAY_OF_WEEK) != 2){
			calendar2.add(Calendar.DATE, -1);
		}

		// Same walk as countWeeks, so the rows drawn here match its count.
		boolean flag_cont = true;
		// walk at most 52 cells, starting from the Monday on or before the 1st
		for(int cc = 0; cc < 52; cc++){

			if(calendar2.get(Calendar.DAY_OF_WEEK) == dayWeekStart){
				flag_cont = false;
			}
			// make new row when there are 7 buttons
			if(cc%7 == 0){
				// The header row was already added, so cell 0 only starts a new row; each later
				// multiple of 7 first adds the filled row.
				if(cc > 0){
					tbl.addView(tblr, tableParams);
				}

				// start a new row
				tblr = new TableRow(getApplicationContext());
				tblr.setPadding(paddingBtn, paddingBtn, paddingBtn, paddingBtn);
			}

			TaggedButton btn = new TaggedButton(getApplicationContext(), calendar2.get(Calendar.YEAR),
					calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
			ThemeUtils.setButtonStyle(activity, btn, R.style.dataForm_labelStyle);
			btn.setPadding(0,0,0,0);

			// Cells before the 1st get a blank button with no listener, so the 1st lands under its
			// weekday column.
			if(flag_cont == false){
				btn.setTextColor(Color.WHITE);

				int isToday = (calendar2.get(Calendar.YEAR) == currentYear
						&& calendar2.get(Calendar.MONTH) == currentMonth
						&& calendar2.get(Calendar.DAY_OF_MONTH) == currentDay) ? 1 : 0;
				int isInitial = (calendar2.get(Calendar.YEAR) == initialYear
							&& calendar2.get(Calendar.MONTH) == initialMonth
							&& calendar2.get(Calendar.DAY_OF_MONTH) == initialDay) ? 1 : 0;

				// draw background
				if (isWeekendDay(calendar2.get(Calendar.DAY_OF_WEEK)))
				{
					if (isToday == 1) {
						btn.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.datePickerToday_drawable));
						btn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.datePickerTDtextColor));
						btn.setTypeface(null, Typeface.BOLD);
					} else {
						btn.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.datePickerDay_drawable));
						btn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
					}
				}
				else {
					if (isToday == 1) {
						btn.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.datePickerDisabledToday_drawable)); // disabled today
						btn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.datePickerTDtextColor));
						btn.setTypeface(null, Typeface.BOLD);
					} else {
						btn.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.datePickerDisabledDay_drawable));
						btn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
					}
				}

				// draw initial selection marker
				if (isInitial == 1){
					// The starting date, when shown, gets red bold text and its marker drawable,
					// unless it is also today, in which case the today drawable is kept.
					btn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textRedColor2));
					btn.setTypeface(null, Typeface.BOLD);
					if (isToday == 0){
						if (isWeekendDay(calendar2.get(Calendar.DAY_OF_WEEK)))
							btn.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.datePickerMarker1_drawable));
						else
							btn.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.datePickerDisabledMarker1_drawable));
					}
				}

				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					    Intent data = new Intent();
						// svi is copied unchanged from the launching intent, or -1 if it had none.
						data.putExtra("svi", getIntent().getIntExtra("svi", -1));
						TaggedButton endDayBtn = (TaggedButton) v;
						// The button was built with year, 0-based month and day as its three
						// indexes, so rowIndex, colIndex and groupIndex give back y, m and d.
						data.putExtra("y", endDayBtn.rowIndex);
						data.putExtra("m", endDayBtn.colIndex);
						data.putExtra("d", endDayBtn.groupIndex);
						// The starting date is returned as well, even after the user has moved to
						// other months.
						data.putExtra("fy", initialYear);
						data.putExtra("fm", initialMonth);
						data.putExtra("fd", initialDay);
						setResult(RESULT_OK, data);
						close();
					}
				});
			}else{
				btn.setBackgroundColor(0x112233);
			}

			btn.setGravity(Gravity.CENTER);
			if(flag_cont == false){
				btn.setText(""+calendar2.get(Calendar.DAY_OF_MONTH));
			}

			tblr.addView(btn, cellPrm);
			int weekDay = calendar2.get(Calendar.MONTH);
			calendar2.add(Calendar.DATE, 1);
			// The loop ends right after the last day, so the last row can hold fewer than 7
			// buttons.
			if(flag_cont == false && calendar2.get(Calendar.MONTH) != weekDay){
				break;
			}
		}
		// Add last row to table
		tbl.addView(tblr, tableParams);
		if(weeksCount < 6){
			addPaddingRow(weeksCount, tbl, tableParams, cellPrm, cellPrm05, paddingBtn);
		}
		tbl.refreshDrawableState();
	}


	private void close()
	{
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Applies the dialog theme before the colours are read from theme attributes and before
		// the layout is inflated.
		ThemeUtils.applyDialogTheme(activity);
		whiteColor = ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor);
		redColor = ThemeUtils.getThemeColor(activity,  R.attr.textRedColor);

		// Android requires requestWindowFeature before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.date_picker_act);

		Intent data = getIntent();
		initialYear = data.getIntExtra("y", -1);
		initialMonth = data.getIntExtra("m", -1);
		initialDay = data.getIntExtra("d", -1);

		// If any of the three extras is missing, calendar stays at the current date and no day
		// gets the initial marker, since no Calendar field equals -1.
		if (initialYear != -1 && initialMonth != -1 && initialDay != -1){
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 1);
			calendar.set(Calendar.YEAR, initialYear);
			calendar.set(Calendar.MONTH, initialMonth);
			calendar.set(Calendar.DATE, initialDay);
		}

		TextView tv = (TextView)findViewById(R.id.top_center_tv);
		tv.setText(ReservationRowBuilder.formatMonthAbbrev(calendar)+" "+calendar.get(Calendar.YEAR));

		findViewById(R.id.date_arr_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shiftMonth(v);
			}
		});

		findViewById(R.id.date_arr_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shiftMonth(v);
			}
		});

		findViewById(R.id.go_today_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns today's date at once, without showing it in the grid; this local
				// calendar hides the field of the same name.
				Calendar calendar = Calendar.getInstance();
				Intent data = new Intent();
				data.putExtra("svi", getIntent().getIntExtra("svi", -1));
				data.putExtra("y", calendar.get(Calendar.YEAR));
				data.putExtra("m", calendar.get(Calendar.MONTH));
				data.putExtra("d", calendar.get(Calendar.DATE));
				data.putExtra("fy", initialYear);
				data.putExtra("fm", initialMonth);
				data.putExtra("fd", initialDay);
				setResult(RESULT_OK, data);
				close();
			}
		});
	}

	@Override
	protected void onDestroy() {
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
		super.onStart();
		// The grid is drawn here rather than in onCreate, so it is rebuilt each time the activity
		// becomes visible again, which also refreshes the today highlight.
		rebuildMonthGrid();
	}



}
