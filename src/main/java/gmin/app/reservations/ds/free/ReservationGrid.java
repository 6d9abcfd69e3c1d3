/*
 * Builds the main reservation calendar from three parts: a left column of resource buttons, a bar
 * of day buttons, and a rows area where each reservation is a horizontal bar placed by resource
 * row and day span. renderReservations relies on layoutServices having run first, because
 * layoutServices fills the resource column, returns the map from resource id to row top offset,
 * and sets slotSpacing, which drawGrid reads. refreshDayView rebuilds the date bar and starts a
 * RenderTask for a new start date, cancelling one that is still running. Most view changes are
 * posted to the handler, so they run in posting order on its thread. The static touch coordinates
 * and selectedTime carry a touch from the touch listener and selectDayAt to the long-click
 * handler. Taps on bars, cached items or resources fill and animate the footer.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.FooterAnimator;
import app.reservations.core.PriceSummaryView;
import app.reservations.core.ResourcePriceDao;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceStore;
import app.reservations.core.ResourceTable;
import app.reservations.core.RowValues;
import app.reservations.core.ServantTable;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;

import views.AppointmentButton;
import views.BarShape;
import views.CacheButton;
import views.DayButton;
import views.EmptyApptView;
import model.ReservationMode;
import views.ResourceButton;

/**
 * All state here is static, so every caller in the process shares currentTask, the touch
 * coordinates, slotSpacing and selectedTime.
 */
public class ReservationGrid {

    /**
     * Holds the most recent RenderTask started by startDateLoad, so that a newer load can cancel
     * it while it is still running.
     */
    private static RenderTask currentTask;
    /**
     * Holds the x of the last ACTION_DOWN in the rows layout. The long-click handler divides it by
     * the day column pitch to find the day that was pressed.
     */
    static int touchX;
    /**
     * Holds the y of the last ACTION_DOWN. selectDayAt receives the same value directly as an
     * argument to find the resource row.
     */
    static int touchY;
    /**
     * Vertical distance in pixels between two resource rows. layoutServices sets it from the first
     * two available rows, or from the row pitch when only one resource is available.
     */
    static int slotSpacing;
    /**
     * Holds the resource id of the row last touched (set in selectDayAt), despite its name. It
     * is set to -1 when a touch falls outside every row.
     */
    static long selectedTime;



    /**
     * Clears the rows layout, sizes it to numDays columns by rowsCnt rows, and draws grid lines
     * when the showGridLines preference is on (the default is true). Each grid line is a Button
     * one border width thick. Pixel sizes are divided by scale, the divider stored in shared
     * preferences. The day count is parsed with Integer.parseInt, so a missing or non-numeric
     * setting throws NumberFormatException.
     */
    private static void drawGrid (final Activity activity, final DatabaseHelper db, final Handler handler, final int rowsCnt, final float scale) {
        final Resources r = activity.getResources();
        final int numDays = Integer.parseInt(SettingsStore.readConfigValue(activity, activity.getString(R.string.app_cfg_param_numDaysOnMainView)));
        // Example: a 120 px column width at scale 1.5 becomes 80 px. The gap and the resource top
        // margin are scaled the same way.
        final int daysColWidth = (int)(((float)r.getDimensionPixelSize(R.dimen.main_view_date_btn_width))/scale);
        final int daysColMargin = (int) (((float)r.getDimensionPixelSize(R.dimen.main_view_date_btn_rightMargin))/scale);
        final int srvcColsTopMargin = (int) (((float)r.getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin))/scale);

        final RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.reservation_rows_rl);
        // Clearing is posted before any line, so the lines posted after it survive. The height
        // uses slotSpacing as set by layoutServices. For example, 7 days of 80 + 10 px make the
        // layout 630 px wide, and 5 rows at a 65 px pitch make it 325 px tall.
        handler.post(new Runnable() {
            @Override
            public void run() {
                rl.removeAllViews();
                rl.getLayoutParams().width = ((numDays) * (daysColWidth + daysColMargin));
                rl.getLayoutParams().height = rowsCnt* slotSpacing;
                rl.invalidate();
            }
        });


        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Both loops below run only when the preference is on. The final post at the end runs
        // either way.
        boolean showGrids = shPref.getBoolean(activity.getString(R.string.shPref_showGridLines), true);
        if (showGrids) {
            for (int i = 0; i<=rowsCnt;i++) {
                final int topMargin = srvcColsTopMargin / 2 + (i*slotSpacing);
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (1 *r.getDimensionPixelSize(R.dimen.thinFrame_border_width_1)));
                lp.topMargin = topMargin;
                lp.leftMargin = 0;
                final Button b = new Button(activity);
                b.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.gridLineColorLight));

                // Line views are created on the calling thread but attached through the handler,
                // which keeps every change to the rows layout in posting order behind the clearing
                // above.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rl.addView(b, lp);
                    }
                });
            }

            // numDays + 1 vertical lines bound numDays columns. Each line is as tall as all the
            // rows together and starts below the resource top margin.
            for (int i = 0; i <= numDays; i++) {
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        (int) (1* r.getDimensionPixelSize(R.dimen.thinFrame_border_width_1)),
                        slotSpacing*rowsCnt);
                lp.topMargin = srvcColsTopMargin;
                int leftMargin = (daysColWidth + daysColMargin)*i;
                lp.leftMargin = leftMargin;
                if (leftMargin > daysColMargin) lp.leftMargin = leftMargin - daysColMargin/2;
                final Button b = new Button(activity);
                b.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.gridLineColorLight));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rl.addView(b, lp);
                    }
                });
            }
        }
        // Posted last, so it runs after every line has been added. It adds one border width to the
        // height of the resource column.
        handler.post(new Runnable() {
            @Override
            public void run() {
                rl.invalidate();
                activity.findViewById(R.id.srvcs_left_bar_rl).getLayoutParams().height +=
                        r.getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
                activity.findViewById(R.id.srvcs_left_bar_rl).invalidate();
            }
        });
    }


    /**
     * Adds a text label for each group-separator resource that has an entry in map, placing the
     * separator's name over that resource's row in the rows area. map holds each resource id's row
     * top offset, as built by layoutServices. A separator without an entry, for example an
     * unavailable one, gets no label.
     */
    private static void addEventLabels (final Activity activity, final DatabaseHelper db, final Handler handler,
                                        HashMap<Long, Integer> map, final RelativeLayout rl, int servantsBtnHeight){
        int buttonIdx = -1;
        StringBuilder sb = new StringBuilder();

        // Each pair holds a separator's resource id and the text to display for it.
        ArrayList<Pair<Long, String>> al = ResourceTable.getGroupSeparators(activity, db);
        for (Pair<Long, String> apair: al) {
            if (sb.length() > 0) sb.delete(0, sb.length()); //reset string builder

            buttonIdx = -1;
            Iterator<Long> it = map.keySet().iterator(); //choose resource button with the same id as group header
            while (it.hasNext()) {
                Long whatever = it.next();
                if (whatever.equals(apair.first)) {
                    buttonIdx = map.get(whatever).intValue(); //top margin of the row where the group header begins
                    sb.append(apair.second);
                    break;
                }
            }

            // buttonIdx is still -1 when no map key matched, and in that case no label is created
            // for this separator.
            if (buttonIdx != -1) {

                final TextView tv = new TextView(activity);

                // The label uses white text on the calendar background color and is kept to one
                // line, so a long group name does not change the row height.
                ThemeUtils.setTextStyle(activity, tv, R.style.dataForm_labelStyle);
                tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                tv.setSingleLine();
                tv.setMaxLines(1);
                tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                tv.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.calActBgColor));
                tv.setText(sb.toString());

                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // The label is moved down by 1.8 reservation top margins and shortened by the same
                // amount. With a 60 px row height and a 10 px margin, it starts 18 px below the
                // row top and is 42 px tall.
                lp.height = servantsBtnHeight - ((int)(1.8d*(float) activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin)));
                lp.topMargin = buttonIdx + ((int)(1.8d*(float) activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin)));
                lp.bottomMargin = 0;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rl.addView(tv, lp);
                    }
                });
            }
        }
    }

    /** Builds the bar of day buttons starting at the given date. */
    static void buildDateBar(final Activity activity, final DatabaseHelper db, final SettingsStore config,
                             final Handler handler,
                             HashMap<Long, Integer> results,
                             final int y0, final int m0, final int d0) {

        // Clears the day-button bar, writes a header for the start date, then adds numDays day
        // buttons, one for each day from the start date. Each button gets a DayClickListener for
        // its own date and the shared row map. All view changes go through the handler. The
        // Calendar moves on only after each button's date has been copied out.
        final Resources r = activity.getResources();
        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // This is the same scale divider that drawGrid and renderReservations use, so the day
        // buttons keep the rows area's column pitch.
        float scale = shPref.getFloat(activity.getString(R.string.shPref_scaleDivider), 1f);

        final LinearLayout dateBtnsLayout = (LinearLayout)activity.findViewById(R.id.date_buttons_ll);

        final int daysColWidth = (int) (((float)r.getDimensionPixelSize(R.dimen.main_view_date_btn_width))/scale);
        final int daysColMargin = (int) (((float)r.getDimensionPixelSize(R.dimen.main_view_date_btn_rightMargin))/scale);

        // The day count is read from the config object here, while drawGrid reads the same setting
        // through SettingsStore.readConfigValue. Both values are parsed as int.
        int numDays = Integer.parseInt(config.getConfigValue(activity.getString(R.string.app_cfg_param_numDaysOnMainView)));
        handler.post(new Runnable(){
            public void run() {
                dateBtnsLayout.removeAllViews();
            }
        });

        // Today's date is captured before cal is moved to the start date; the loop compares each
        // button's date against it.
        final Calendar cal = Calendar.getInstance();
        final int y1 = cal.get(Calendar.YEAR);
        final int m1 = cal.get(Calendar.MONTH);
        final int d1 = cal.get(Calendar.DATE);

        cal.set(Calendar.YEAR, y0);
        cal.set(Calendar.MONTH, m0);
        cal.set(Calendar.DATE, d0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);

        String dayOfWeekStr;
        {
            String s1, s2;
            // The day-of-week abbreviation is cut to two letters, the first in upper case and the
            // second in lower case, so "Mon" becomes "Mo". A one-letter abbreviation stays one
            // letter. The second cal argument passed to format is not used by the pattern.
            s1 = String.format(Locale.getDefault(), "%ta", cal, cal).substring(0,1).toUpperCase();
            dayOfWeekStr = s1;

            if (String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1) {
                s2 = String.format(Locale.getDefault(), "%ta", cal, cal).substring(1,2).toLowerCase();
                dayOfWeekStr += s2;
            }
        }
        // The header reads: two-letter day, " - ", then day of month, short month name and
        // four-digit year, all in the default locale.
        final String headerStr = dayOfWeekStr + " - " + String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);

        handler.post(new Runnable() {
            @Override public void run() {
                ((Button) activity.findViewById(R.id.date_buttonH)).setText(headerStr);
            }
        });
        for (int i = 0; i < numDays; i++) {
            String dateStr;
            String tmp1, tmp2;
            boolean today;
            // Uses the same two-letter day abbreviation as the header, computed for the current
            // date in the loop.
            tmp1 = String.format(Locale.getDefault(), "%ta", cal, cal).substring(0,1).toUpperCase();
            dateStr = tmp1;

            if (String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1) {
                tmp2 = String.format(Locale.getDefault(), "%ta", cal, cal).substring(1,2).toLowerCase();
                dateStr += tmp2;
            }
            // Only year, month and date are compared, so the time set on cal does not affect the
            // today test.
            if ((cal.get(Calendar.YEAR) == y1) && (cal.get(Calendar.MONTH) == m1) && (cal.get(Calendar.DATE) == d1))
                today = true;
            else today = false;

            // The first line shows day of month and short month, and the second line shows the
            // two-letter day, which is why setMaxLines is 2.
            dateStr = String.format(Locale.getDefault(), "%te %tb", cal, cal) + "\n" + dateStr;

            final DayButton dayBtn = new DayButton(activity, today);
            // The index-based content description gives each day button a distinct label,
            // "dateBtn0" to "dateBtn" + (numDays − 1).
            dayBtn.setContentDescription("dateBtn" + Integer.toString(i));
            dayBtn.setTextAppearance(activity, R.style.dataForm_labelStyle);
            dayBtn.setText(dateStr);
            dayBtn.setMaxLines(2);
            dayBtn.setGravity(Gravity.CENTER);
            dayBtn.setPadding(0,r.getDimensionPixelSize(R.dimen.dialog_btn_padding),
                              0,r.getDimensionPixelSize(R.dimen.dialog_btn_padding));

            // At scale 1 the text size is left unchanged. Otherwise it is divided by 0.75 × scale;
            // for example, 30 px at scale 2 becomes 20 px.
            if (scale == 1f) dayBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (((float)dayBtn.getTextSize())/scale));
            else dayBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (((float)dayBtn.getTextSize())/(scale*0.75)));

            dayBtn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
            // Sundays take a different background theme attribute from other days. Today's button
            // is then given the today text color in place of the normal one.
            dayBtn.setBackgroundResource
                    (ThemeUtils.getThemeResourceId (activity, (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)?
                            R.attr.calDaysBarDay7Btn : R.attr.calDaysBarDayBtn));
            if (today)
                dayBtn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));

            // The date is copied into final locals because cal advances at the end of each pass,
            // and the listener must keep this button's date.
            final int yy = cal.get(Calendar.YEAR);
            final int mm = cal.get(Calendar.MONTH);
            final int dd = cal.get(Calendar.DATE);

            View.OnClickListener tmpListener;
            // Every day button shares the same results map, which DelayedRefresh later hands to
            // refreshDayView.
            tmpListener = new DayClickListener(activity, yy,mm,dd, handler, db, config, results);
            dayBtn.setOnClickListener(tmpListener);

            LinearLayout.LayoutParams buttonLayParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The width and right gap match the column pitch in the rows area, so day button i
            // lines up with grid column i and with the bars drawn in it.
            buttonLayParam.setMargins(0, 0, daysColMargin, 0);
            buttonLayParam.width = daysColWidth;

            handler.post(new Runnable() {
                @Override public void run() {
                    ((LinearLayout) activity.findViewById(R.id.date_buttons_ll)).addView(dayBtn, buttonLayParam);
                    ((LinearLayout) activity.findViewById(R.id.date_buttons_ll)).invalidate();
                }
            });

            // Calendar.add rolls over month and year ends, so the bar can span them.
            cal.add(Calendar.DATE, 1);
        }
    }

    /**
     * Replaces the current RenderTask with a new one for the given start date and the shared map.
     * A task that is still RUNNING is cancelled first with mayInterruptIfRunning set to true. A
     * pending or finished task is simply replaced.
     */
    static void startDateLoad
        (final Activity activity, final DatabaseHelper db, final SettingsStore config, final Handler handler,
        final HashMap<Long, Integer> results, final int y, final int m, final int d) {

        if ((currentTask != null)&&(currentTask.getStatus() == AsyncTask.Status.RUNNING)) {
            currentTask.cancel(true);
        }
        currentTask = new RenderTask(3,
                            activity, db, config, handler, results, y,m,d);
        currentTask.execute();
    }

    /**
     * Draws the grid and every reservation bar for numDays days starting at y/m/d into the rows
     * layout. results maps resource id to row top offset. Its size is the row count passed to
     * drawGrid, and any reservation whose resource is missing from it is skipped. View additions
     * go through handler. The touch, scroll and long-click listeners are set directly on the
     * calling thread.
     */
    public static void renderReservations(final Activity activity, final DatabaseHelper db,
                                          final SettingsStore config,
                                          final Handler handler,
                                          HashMap<Long, Integer> results,
                                          final int y, final int m, final int d) {

        // The method returns without drawing if any of activity, db, config or handler is null.
        // results is not checked and is used right away by drawGrid.
        if (activity == null) return;
        if (db == null) return;
        if (config == null) return;
        if (handler == null) return;

        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float scale = shPref.getFloat(activity.getString(R.string.shPref_scaleDivider), 1f);

        ReservationMode locMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
        // Any reservation-mode value other than R_MODE_ENTIRE_DAY selects half-day mode. The mode
        // decides the hour a bar starts at, where it ends, and how icons and labels are offset.
        int x = Integer.parseInt(config.getConfigValue(activity.getString(R.string.app_cfg_param_reservMode)));
        if (x == activity.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY))
                locMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
        else locMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;
        final ReservationMode reservMode = locMode;

        final int numDays = Integer.parseInt(config.getConfigValue
                     (activity.getResources().getString(R.string.app_cfg_param_numDaysOnMainView)));

        long T0 = System.currentTimeMillis();
        long T1 = System.currentTimeMillis();

        final Resources r = activity.getResources();

        // Column, gap and resource sizes are divided by scale in the same way as in drawGrid and
        // buildDateBar, so bars line up with the grid lines and day buttons.
        final int daysColWidth = (int) (((float)activity.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_width))/scale);
        final int daysColMargin = (int) (((float)activity.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_rightMargin))/scale);

        final int srvcBtnWidth = (int) (((float)activity.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_width))/scale);
        final int srvcBtnTopMargin = (int) (((float)activity.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin))/scale);
        final int gapInBtnRow = daysColMargin;


        final int topMarginStart = activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin);

        // The row height is the minimum appointment height at scale 1 or below. Above scale 1 it
        // is divided by 0.7 × scale; for example, 60 px at scale 2 becomes 42 px. layoutServices
        // uses the same rule, so bars match their rows.
        int servantsBtnHeight =  activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        if (scale > 1f) servantsBtnHeight =
                (int) (((float)activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight))/(scale*0.7));

        final RelativeLayout srvcsBar = (RelativeLayout) activity.findViewById(R.id.srvcs_left_bar_rl);
        final RelativeLayout rowsLayout = (RelativeLayout) activity.findViewById(R.id.reservation_rows_rl);

        // drawGrid posts the clearing of the rows layout first, so every view posted later in this
        // method lands in an emptied layout.
        drawGrid(activity, db, handler, results.size(), scale);

        LinearLayout.LayoutParams lparr_ = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparr_.topMargin = srvcBtnTopMargin;
        lparr_.height = servantsBtnHeight;
        lparr_.width = ViewGroup.LayoutParams.MATCH_PARENT;

        ResourceStore resStorage = new ResourceStore(activity, db);
        ContentValues resources[];
        resources = resStorage.getAll();
        // A null from getAll is treated as no resources. With none, a blank View the size of one
        // resource button is added to the left bar.
        if (resources == null) resources = new ContentValues[0];
        if (resources.length == 0) {
            final LinearLayout.LayoutParams lp_rowsLay = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp_rowsLay.topMargin = srvcBtnTopMargin;
            lp_rowsLay.height = servantsBtnHeight;
            lp_rowsLay.width = srvcBtnWidth;
            final View v = new View(activity);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    srvcsBar.addView(v, lp_rowsLay);
                }
            });
        }



        final Activity activity_ = activity;

        // The touch listener returns false, so the rows layout's long-click listener still
        // receives the gesture. On ACTION_DOWN it records the coordinates and lets selectDayAt
        // pick the resource and highlight the day. On ACTION_UP it restores the day colors.
        rowsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX= (int) motionEvent.getX();
                    touchY= (int) motionEvent.getY();
                    selectDayAt(activity_, (int) motionEvent.getX(), (int) motionEvent.getY());
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    resetDayColors(activity_);
                }
                return false;
            }
        });

        // Scrolling the rows horizontally clears any day highlight left by a touch.
        activity.findViewById(R.id.reservation_rows_hscroll).setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    resetDayColors(activity_);
                }
            });

        final int dayWidthCopy = daysColWidth;
        final int yy = y;
        final int mm = m;
        final int dd = d;
        final Handler handler_ = handler;
        final DatabaseHelper db_ = db;

        final ContentValues values_long = new ContentValues();

        // Finds the long-pressed cell from the last touch. The day is the start date plus touchX
        // divided by the column pitch; for example, touchX 250 with 100 px columns and 10 px gaps
        // gives day 2. The resource is selectedTime as set by selectDayAt. No popup appears when
        // the resource values are null or the resource is a group separator. The popup itself is
        // posted to the handler.
        View.OnLongClickListener myLongListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view ){

                int dayIdx = touchX / (dayWidthCopy + daysColMargin);
                final Calendar cl = Calendar.getInstance();
                cl.set(Calendar.YEAR, yy);
                cl.set(Calendar.MONTH, mm);
                cl.set(Calendar.DATE, dd);
                cl.add(Calendar.DATE, dayIdx);

                ContentValues selectedResource = ResourceTable.loadResourceValues(selectedTime, activity_, db_);
                if (selectedResource == null) return false;

                // Group-separator rows cannot be booked from the grid, so the long press ends here
                // without a menu.
                if (1 == selectedResource.getAsInteger(activity_.getString(R.string.tc_res_isGroupSeparator))) return false;
                handler_.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CsAppMl22Activity)activity_).showFreePlaceMenuPopup(view,
                                cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DATE),
                                selectedTime, selectedResource.getAsString(activity_.getString(R.string.tc_res_shortName)));
                    }
                });
                // Returning false leaves the long click unconsumed.
                return false;
            }
        };
        rowsLayout.setOnLongClickListener(myLongListener);
        // Separator labels are added after the grid lines, so they are drawn above them.
        addEventLabels(activity, db, handler, results, rowsLayout, servantsBtnHeight);

        if (resources.length == 0) {
            // With no resources, an EmptyApptView built with id -1 is placed in the rows area.
            final View emptyView = new EmptyApptView(activity, (long)-1);
            final RelativeLayout rowsLayout_ = rowsLayout;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rowsLayout_.addView(emptyView);
                }
            });
        }


        // start of the displayed range
        Calendar tmpCurrentDayCal_Start = Calendar.getInstance();
        tmpCurrentDayCal_Start.set(Calendar.YEAR, y);
        tmpCurrentDayCal_Start.set(Calendar.MONTH, m);
        tmpCurrentDayCal_Start.set(Calendar.DATE, d);
        tmpCurrentDayCal_Start.set(Calendar.HOUR_OF_DAY, 0);
        tmpCurrentDayCal_Start.set(Calendar.MINUTE, 0);
        tmpCurrentDayCal_Start.set(Calendar.SECOND, 1);

        // end of the displayed range, numDays later
        Calendar tmpCurrentDayCal_End = Calendar.getInstance();
        tmpCurrentDayCal_End.set(Calendar.YEAR, y);
        tmpCurrentDayCal_End.set(Calendar.MONTH, m);
        tmpCurrentDayCal_End.set(Calendar.DATE, d);
        tmpCurrentDayCal_End.set(Calendar.HOUR_OF_DAY, 0);
        tmpCurrentDayCal_End.set(Calendar.MINUTE, 0);
        tmpCurrentDayCal_End.add(Calendar.DATE, numDays);

        // Counts only the bars actually added, giving each one a distinct content description.
        int alDisplacement = 0;

        // date0 is the first day at 00:00:01 and date1 is numDays days later at 00:00. Bars are
        // clipped against these two instants. The milliseconds of both, and the seconds of the
        // end, come from the current time.
        final long date0 = tmpCurrentDayCal_Start.getTimeInMillis();
        final long date1 = tmpCurrentDayCal_End.getTimeInMillis();
        Calendar itStart = Calendar.getInstance();
        Calendar itEnd = Calendar.getInstance();
        Calendar currentDayCal = Calendar.getInstance();

        ArrayList<RowValues> al = ReservationRepository.getInRange(activity, db, date0, date1);
        // A null list from the repository is treated as empty, so the loop simply draws no bars.
        if (al == null) al = new ArrayList<RowValues>();

        // This value selects the bar label: title, person names, or group name. It is parsed as
        // int, so a non-numeric setting throws.
        int useAsLabel = Integer.parseInt(config.getConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)));
        // Reserves room for the reminder icons before the label: 1.5 icon sizes divided by scale.
        // For example, a 32 px icon at scale 1 gives 48 px.
        float iconWidth_def = ((float) (int) (r.getDimensionPixelSize(R.dimen.rmdIcon_size) * 1.5f)) / scale;
        // Both maps are keyed by group database id. One gives the constant id that picks the
        // colors; the other gives the name used as a fallback label.
        HashMap<Long, Integer> servantIdToConstId = ServantTable.mapServantIdToConstId(activity, db);
        HashMap<Long, String> servantIdToName = ServantTable.mapServantIdToName(activity, db);

        // group colors; kept from the previous reservation when no group id matches
        int drawable_cacheHColorRId = -1;
        int drawable_cacheLColorRId = -1;
        int groupBorderColorRId = -1;
        int appointmentItemMultiSelectorRId = -1;

        // Each continue afterResLoop skips one reservation without drawing anything for it.
        afterResLoop:
        for ( RowValues reservation : al) {

            // itStart is reused across reservations. Its date comes from the record, and its hour
            // is 7 in half-day mode or 1 in entire-day mode, at 0 minutes and 1 second.
            itStart.set(Calendar.YEAR, reservation.getValues().getAsInteger(r.getString(R.string.tc_reservation_year)));
            itStart.set(Calendar.MONTH, reservation.getValues().getAsInteger(r.getString(R.string.tc_reservation_month)));
            itStart.set(Calendar.DATE, reservation.getValues().getAsInteger(r.getString(R.string.tc_reservation_day)));
            itStart.set(Calendar.HOUR_OF_DAY, 0);
            itStart.set(Calendar.MINUTE, 0);
            itStart.set(Calendar.SECOND, 1);
            itStart.set(Calendar.HOUR_OF_DAY, (reservMode==ReservationMode.RESERV_MODE_FROM_HALF_DAY)? 7 : 1);
            long itStartDate = itStart.getTimeInMillis();
            long itEndDate;
            // The end is the start plus the duration in whole days of 86 400 000 ms, plus 7 hours
            // (25 200 000 ms) in half-day mode. The duration is cast to long before multiplying,
            // so stays longer than 24 days do not overflow int. Example: a 2-day entire-day stay
            // from 01:00:01 on day D ends at 01:00:01 on day D+2. In half-day mode the same stay
            // runs from 07:00:01 on D to 14:00:01 on D+2.
            itEndDate = 86400000 * (long) reservation.getValues().getAsInteger(r.getString(R.string.tc_reservation_duration));
            if (reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) itEndDate += 25200000;
            itEndDate += itStartDate;

            // In entire-day mode, a stay whose end lies at most 3 hours after date0 is not drawn.
            // For example, a stay ending at 01:00:01 on the first shown day falls 2 h 59 m before
            // that limit and is skipped.
            if (reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY) {
                if ((itEndDate - 10800000) < date0) { //10800000 is as 3hrs in millis
                    continue;
                }
            }
            // A reservation whose resource has no entry in results is skipped. buttonIdx is the
            // top offset of that resource's row in pixels, and values below 0 or above 999000 are
            // also skipped.
            long srvcId = reservation.getValues().getAsLong(r.getString(R.string.tc_reservation_srvc_id));
            if (!results.containsKey(srvcId)) continue afterResLoop;
            int buttonIdx = results.get(srvcId);
            if ((buttonIdx < 0) || (buttonIdx > 999000)) continue afterResLoop;

            // itStart and itEnd are set to the computed instants. The later checks and the width
            // calculation use only the long values.
            itStart.setTimeInMillis(itStartDate);
            itEnd.setTimeInMillis(itEndDate);

            int firsDstDayIdx= (int) ((itStartDate - date0)/85680000);
            BarShape barShape = BarShape.SLASH;
            RelativeLayout.LayoutParams lp_appt = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp_appt.height = servantsBtnHeight;
            lp_appt.topMargin = 0;
            lp_appt.bottomMargin = 0;

            currentDayCal.setTimeInMillis(date0);
            currentDayCal.set(Calendar.HOUR_OF_DAY, 0);
            currentDayCal.set(Calendar.MINUTE, 0);
            currentDayCal.set(Calendar.SECOND, 1);
            currentDayCal.add(Calendar.DATE, firsDstDayIdx);

            long firstApptDateMillis = currentDayCal.getTimeInMillis();
            // Only bars that overlap date0..date1 go on to be sized and added.
            if ((itEndDate < date0) || (itStartDate > date1)) continue afterResLoop;

            // The shape records which ends the visible range cuts off: both, left only, right
            // only, or neither. It is passed to AppointmentButton and also steers the icon and
            // label offsets below.
            if ((itStartDate < date0) && (itEndDate > date1)) barShape = BarShape.BOOTH_LR_CUT;
            else if (itStartDate < date0) barShape = BarShape.SQUARE_LEFT_CUT;
            else if (itEndDate > date1) barShape = BarShape.SQUARE_RIGHT_CUT;
            else barShape = BarShape.SQUARE;

            long subDayStartTimeInMillis = 0l;
            int firstDayColIdx = 0;
            if ((barShape == BarShape.SQUARE_LEFT_CUT)||(barShape == BarShape.BOOTH_LR_CUT)) {
                //it starts before the displayed time span: the left margin stays 0
            } else {
                // This walk finds the column whose span, from its 00:00:01 to the next day's
                // 00:00:01, strictly contains the start. Each boundary is rebuilt with Calendar,
                // so days that are not 24 hours long keep their own edges.
                currentDayCal.setTimeInMillis(date0);
                for (int i = 0; i < numDays; i++)
                {
                    long dayTimeStart, dayTimeEnd;
                    dayTimeStart = (long) (currentDayCal.getTimeInMillis());

                    currentDayCal.add(Calendar.DATE, 1); //next day
                    currentDayCal.set(Calendar.HOUR_OF_DAY, 0);
                    currentDayCal.set(Calendar.MINUTE, 0);
                    currentDayCal.set(Calendar.SECOND, 1);
                    dayTimeEnd = (long) (currentDayCal.getTimeInMillis());

                    if ((itStartDate > dayTimeStart) && (itStartDate < dayTimeEnd)) {
                        firstDayColIdx = i;
                        subDayStartTimeInMillis = dayTimeStart;
                        break;
                    }
                }
                // The left offset inside the column is the start's fraction of a 24 h day times
                // the column width, and whole columns plus gaps are then added. Example: a
                // half-day bar starting at 07:00:01 in column 2, with 100 px columns and 10 px
                // gaps, gets 29 + 220 = 249 px.
                if ((barShape == BarShape.SQUARE) || (barShape == BarShape.SQUARE_RIGHT_CUT)) {
                    float f = (float) (itStartDate - subDayStartTimeInMillis) / (float) 86400000f;
                    lp_appt.leftMargin = (int) (f * ((float)daysColWidth));
                }
                lp_appt.leftMargin += firstDayColIdx*(daysColWidth + daysColMargin);
            }

            long subDayEndTimeInMillis = 0l;
            int lastDayColIdx = 0;
            if ((barShape == BarShape.SQUARE_RIGHT_CUT) || (barShape == BarShape.BOOTH_LR_CUT)) { //it means it goes beyond the displayed time span
                // The bar runs to the right edge of the last column. For example, 7 columns of 110
                // px with a 249 px left margin give a width of 770 − 249 = 521 px.
                lp_appt.width = (daysColWidth + daysColMargin) * numDays - lp_appt.leftMargin;
            } else {
                // Repeats the day walk used for the start, this time to find the column that holds
                // the end.
                currentDayCal.setTimeInMillis(date0);
                for (int i = 0; i < numDays; i++) {
                    long dayTimeStart, dayTimeEnd;
                    dayTimeStart = (long) (currentDayCal.getTimeInMillis());

                    currentDayCal.add(Calendar.DATE, 1); //next day
                    currentDayCal.set(Calendar.HOUR_OF_DAY, 0);
                    currentDayCal.set(Calendar.MINUTE, 0);
                    currentDayCal.set(Calendar.SECOND, 1);
                    dayTimeEnd = (long) (currentDayCal.getTimeInMillis());

                    if ((itEndDate > dayTimeStart) && (itEndDate < dayTimeEnd)) {
                        subDayEndTimeInMillis = dayTimeStart;
                        lastDayColIdx = i;
                        break;
                    }
                }
                // The end's fraction of its day, plus one minute, is multiplied by the column
                // width; whole columns are then added and the left margin subtracted. Example: an
                // entire-day stay from 01:00:01 in column 0 to 01:00:01 in column 2, with 100 px
                // columns and 10 px gaps, gets left 4 and width 220 + 4 − 4 = 220.
                if ((barShape == BarShape.SQUARE) || (barShape == BarShape.SQUARE_LEFT_CUT)) {
                    float f = (float) (itEndDate+ 60000l - subDayEndTimeInMillis) / (float) 86400000;
                    lp_appt.width = (int) (f * ((float)daysColWidth));
                }
                lp_appt.width = lastDayColIdx*(daysColWidth + daysColMargin) + lp_appt.width;
                lp_appt.width -= lp_appt.leftMargin;
            }

            // A bar cut on both sides always starts at 0 and fills the whole visible width.
            if ((barShape == BarShape.BOOTH_LR_CUT)) {
                lp_appt.leftMargin = 0;
                lp_appt.width = (daysColWidth + daysColMargin) * numDays;
            }
            else if (barShape == BarShape.SQUARE_LEFT_CUT) {
            }

            // In entire-day mode the bar moves left by the button padding, never past 0, and is
            // narrowed by the button margin.
            if ((reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY)) {
                lp_appt.leftMargin -= (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
                if (lp_appt.leftMargin<0) lp_appt.leftMargin = 0;

                lp_appt.width -= (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            }

            final ContentValues cvReservation =  reservation.getValues();

            String persons="";
            // Builds "surname name" for each linked person and joins them with ", ". Users that
            // cannot be loaded are skipped, and the space is added only when both parts are
            // non-empty. For example, surname S with name N, plus a user who has only name M,
            // gives "S N, M".
            ArrayList<Long> ar = ReservationRepository.parseIds(cvReservation.getAsString(r.getString(R.string.tc_rsv_persons_list)));
            for (Long k : ar) {

                ContentValues keyValues2 = UserTable.getValuesById(k.longValue(), activity, db);
                if (keyValues2 == null) continue;
                if (persons.length() > 0) {
                    persons += ", ";
                }
                if (keyValues2.getAsString(r.getString(R.string.tc_user_surname)).length() > 0) {
                    persons +=  keyValues2.getAsString(r.getString(R.string.tc_user_surname));
                    if(!keyValues2.getAsString(r.getString(R.string.tc_user_name)).isEmpty()){
                        persons = persons + " ";
                    }
                }
                if(!keyValues2.getAsString(r.getString(R.string.tc_user_name)).isEmpty()){
                    persons = persons + keyValues2.getAsString(r.getString(R.string.tc_user_name));
                }
            }

            // groupId picks one of 15 color sets below. When no constant matches, the previous
            // reservation's colors stay in use; before any match they are -1.
            int groupId = servantIdToConstId.get(reservation.getValues().getAsLong(r.getString(R.string.tc_rsv_group_dbId)));
            String groupName = servantIdToName.get(reservation.getValues().getAsLong(r.getString(R.string.tc_rsv_group_dbId)));

            // define colors based on the group id (= servant/group id)
            if (groupId == r.getInteger(R.integer.SERVANT1_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group1_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group1_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group1_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service1_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT2_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group2_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group2_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group2_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service2_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT3_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group3_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group3_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group3_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service3_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT4_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group4_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group4_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group4_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service4_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT5_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group5_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group5_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group5_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service5_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT6_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group6_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group6_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group6_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service6_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT7_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group7_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group7_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group7_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service7_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT8_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group8_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group8_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group8_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service8_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT9_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group9_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group9_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group9_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service9_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT10_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group10_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group10_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group10_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service10_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT11_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group11_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group11_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group11_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service11_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT12_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group12_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group12_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group12_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service12_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT13_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group13_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group13_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group13_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service13_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT14_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group14_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group14_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group14_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service14_selector;
            } else if (groupId == r.getInteger(R.integer.SERVANT15_CONST_ID)) {
                drawable_cacheHColorRId = ContextCompat.getColor(activity, R.color.cu_group15_hColor);
                drawable_cacheLColorRId = ContextCompat.getColor(activity, R.color.cu_group15_lColor);
                groupBorderColorRId = ContextCompat.getColor(activity, R.color.cu_group15_borderColor);
                appointmentItemMultiSelectorRId = R.drawable.service15_selector;
            }

            // The button receives its final width and height together with the chosen colors.
            // lp_appt then becomes its layout params under the name lp_.
            final AppointmentButton appointmentButton = new AppointmentButton(activity, reservation.getRowId(),
                    reservMode, barShape, lp_appt.width, lp_appt.height, scale,
                    drawable_cacheHColorRId, drawable_cacheLColorRId, groupBorderColorRId,
                    appointmentItemMultiSelectorRId);

            // The content description index increases only for bars that get this far, so it is
            // "viewApptBtn0" to "viewApptBtn" + (count − 1).
            appointmentButton.setContentDescription("viewApptBtn" + Integer.toString(alDisplacement++));

            // label: reservation title, person names or group name, depending on the config
            ContentValues reservationValues = reservation.getValues();
            String bubbleRecord = "";
            final RelativeLayout rl_ = rowsLayout;
            final RelativeLayout.LayoutParams lp_ = lp_appt;

            // The bar's top is its resource row's offset. This is set before the post below, so
            // the view is added at that position.
            lp_.topMargin = buttonIdx;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    rl_.addView(appointmentButton, lp_);
                }
            });

            // Tapping a bar fills the footer with its reservation as a non-cached item.
            appointmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFooterInfo(activity, db, v, false);
                }
            });
            appointmentButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view ){
                    ((CsAppMl22Activity)activity).showAppointmentSimpleMenuPopup(view);
                    return false;
                }
            });

            // When the reminder mode is above -1, a bell icon is added near the bar's left end,
            // two reservation top margins below the row top. In half-day mode with an uncut left
            // end, it is moved right by the bar height; otherwise it is moved by the button
            // padding.
            if (reservation.getValues().getAsInteger(r.getString(R.string.tc_reminder_mode)) > -1) {
                int bsize = r.getDimensionPixelSize(R.dimen.rmdIcon_size);
                int bsizeh = r.getDimensionPixelSize(R.dimen.rmdIcon_size);
                final RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(bsize, bsizeh);

                // Above scale 1 the bell shrinks by 0.7 × scale; for example, 32 px at scale 2
                // becomes 22 px.
                if (scale > 1f) {
                    rl.width = (int) (((float) r.getDimensionPixelSize(R.dimen.rmdIcon_size)) / (scale * 0.7f));
                    rl.height = (int) (((float) r.getDimensionPixelSize(R.dimen.rmdIcon_size)) / (scale * 0.7f));
                }
                rl.topMargin = lp_.topMargin + (int) (2d * (float) r.getDimensionPixelSize(R.dimen.reserv_btn_topMargin));
                rl.leftMargin = lp_.leftMargin;
                if (reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY
                        && barShape != BarShape.BOOTH_LR_CUT && barShape != BarShape.SQUARE_LEFT_CUT)
                    rl.leftMargin += lp_.height;
                else rl.leftMargin += r.getDimensionPixelSize(R.dimen.dialog_btn_padding);
                rl.alignWithParent = false;

                final ImageView im = new ImageView(activity);
                im.setImageResource(R.drawable.bell);
                im.setBackgroundColor(0x16000000);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rl_.addView(im, rl);
                    }
                });
            }

            // When the SMS reminder mode is above -1, an icon at 0.7 of the bell's size is added.
            // Above scale 1 that size is also divided by 0.7 × scale; for example, a 32 px base
            // gives 22 px at scale 1 and 16 px at scale 2.
            if (reservation.getValues().getAsInteger(r.getString(R.string.tc_sms_reminder_mode)) > -1) {
                int bsize = (int) (((float) r.getDimensionPixelSize(R.dimen.rmdIcon_size)) * 0.7f);
                int bsizeh = (int) (((float) r.getDimensionPixelSize(R.dimen.rmdIcon_size)) * 0.7f);
                final RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(bsize, bsizeh);

                if (scale > 1f) {
                    rl.width = (int) (((float) r.getDimensionPixelSize(R.dimen.rmdIcon_size)) * 0.7f / (scale * 0.7f));
                    rl.height = (int) (((float) r.getDimensionPixelSize(R.dimen.rmdIcon_size)) * 0.7f / (scale * 0.7f));
                }
                // The SMS icon's top adds a fixed offset plus one reservation top margin divided
                // by scale. Its left starts half a button padding in, then takes the same half-day
                // shift as the bell.
                rl.topMargin = lp_.topMargin +
                        r.getDimensionPixelSize(R.dimen.smsrmdIcon_topMarginOffset) +
                        (int) (1d * (float) r.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) / scale);
                rl.leftMargin = lp_.leftMargin + (int) (0.5 * r.getDimensionPixelSize(R.dimen.dialog_btn_padding));
                if (reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY
                        && barShape != BarShape.BOOTH_LR_CUT && barShape != BarShape.SQUARE_LEFT_CUT)
                    rl.leftMargin += lp_.height;
                else rl.leftMargin += r.getDimensionPixelSize(R.dimen.dialog_btn_padding);
                rl.alignWithParent = false;

                final ImageView im = new ImageView(activity);
                im.setImageResource(R.drawable.auto_sms_gray);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rl_.addView(im, rl);
                    }
                });
            }

            final TextView tv = new TextView(activity);

            // The label's text size is scaled as in the day bar: unchanged at scale 1, otherwise
            // divided by 0.75 × scale.
            tv.setTextAppearance(activity,R.style.appointment_item_ok_style);
            tv.setTextColor(Color.WHITE);
            tv.setSingleLine();
            if (scale == 1f) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (((float)tv.getTextSize())/scale));
            else tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (((float)tv.getTextSize())/(0.75f*scale)));

            RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The label's top is the row top plus the reservation top margin and the label offset.
            // That sum is divided by scale at scale 1, or by 0.7 × scale otherwise.
            if (scale == 1f) ll.topMargin = lp_.topMargin + (int) ((r.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) +
                    r.getDimensionPixelSize(R.dimen.rsvBtnLabel_topMarginOffset))/scale);
            else ll.topMargin = lp_.topMargin + (int) ((r.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) +
                    r.getDimensionPixelSize(R.dimen.rsvBtnLabel_topMarginOffset))/(0.7f*scale));


            // The label's left is the bar's left plus the bar height in half-day mode when the
            // left end is not cut, otherwise plus the button padding. After that it gains the
            // reserved icon width when a reminder icon is shown, or one more padding when none is.
            ll.leftMargin = lp_.leftMargin;
            if (reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY)
            {
                if (barShape == BarShape.BOOTH_LR_CUT || barShape == BarShape.SQUARE_LEFT_CUT)
                    ll.leftMargin += r.getDimensionPixelSize(R.dimen.dialog_btn_padding);
                else ll.leftMargin += lp_.height;
            }
            else ll.leftMargin += r.getDimensionPixelSize(R.dimen.dialog_btn_padding)*1;

            ll.alignWithParent = false;
            if ((reservation.getValues().getAsInteger(r.getString(R.string.tc_reminder_mode)) > -1 )
                || (reservation.getValues().getAsInteger(r.getString(R.string.tc_sms_reminder_mode)) > -1 )) {
                if (scale == 1f) ll.leftMargin += iconWidth_def;
                else ll.leftMargin += 0.8f * scale * iconWidth_def;
            }
            else ll.leftMargin += (int) ((float) r.getDimensionPixelSize(R.dimen.dialog_btn_padding))*1;

            // The label's width starts as the bar width. It loses the icon width when a reminder
            // icon is shown. In half-day mode it then loses the bar height once when exactly one
            // side is cut, or twice otherwise. In entire-day mode it loses 10/25 or 10/20 of the
            // height instead. Example: 220 px wide, 50 px high, entire-day, nothing cut, no
            // reminders gives 220 − 25 = 195.
            ll.width = lp_.width;
            if ((reservation.getValues().getAsInteger(r.getString(R.string.tc_reminder_mode)) > -1)
                    || (reservation.getValues().getAsInteger(r.getString(R.string.tc_sms_reminder_mode)) > -1)) {
                if (scale == 1f) ll.width -= iconWidth_def;
                else ll.width -= 0.8f * scale * iconWidth_def;
            }
            if (reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                if (barShape == BarShape.SQUARE_LEFT_CUT || barShape == BarShape.SQUARE_RIGHT_CUT)
                    ll.width = ll.width - (int) (lp_.height);
                else ll.width = ll.width - (int) (lp_.height * 2);
            }
            else {
                if (barShape == BarShape.SQUARE_LEFT_CUT || barShape == BarShape.SQUARE_RIGHT_CUT)
                    ll.width = ll.width - (int) (((float) lp_.height * 10 / 25));
                else ll.width = ll.width - (int) (((float) lp_.height * 10 / 20));
            }
            // Widths under 10 px, including negative ones, become 0.
            if (ll.width < 0) ll.width = 0;
            if (ll.width < 10) ll.width = 0;

            // With the title setting, the label is the title, or the person names if the title is
            // empty, or the group name if both are empty. With the name setting, it is the person
            // names or else the group name. Any other setting uses the group name.
            if (useAsLabel == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                bubbleRecord = reservationValues.getAsString(r.getString(R.string.tc_reservation_title));
                if (bubbleRecord.length() == 0) {
                    if (persons.length() > 0) bubbleRecord = persons;
                    else bubbleRecord = groupName;
                }
            } else
            if (useAsLabel == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                if (persons.length() > 0) bubbleRecord = persons;
                else bubbleRecord = groupName;
            }
            else bubbleRecord = groupName;

            final TextView tv_ = tv;
            final String bubbleTxt = bubbleRecord;
            final RelativeLayout.LayoutParams ll_ = ll;

            // The text is set inside the post. The label is added after its bar, so it is drawn on
            // top of it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tv_.setText(bubbleTxt);
                    rl_.addView(tv_, ll_);
                }
            });
        }
        // After the loop, the rows layout is widened to numDays column pitches. The params object
        // is changed here and applied again on the handler.
        final RelativeLayout rowsLayout_ = rowsLayout;
        final ViewGroup.LayoutParams lp_ = rowsLayout_.getLayoutParams();
        lp_.width = (daysColWidth + daysColMargin) * numDays;

        handler.post(new Runnable() {
            @Override
            public void run() {
                rowsLayout_.setLayoutParams(lp_);
            }
        });
    }

    /**
     * Fills the resource column with one button per available resource, from top to bottom, and
     * returns a map from resource id to the top offset of its row in pixels. Unlike the other
     * builders, it adds and removes views directly rather than through handler, so it belongs on
     * the thread that owns the views. It also sets slotSpacing and the widths of the left bar, its
     * buttons and the gap view. If the resource list is null, it returns an empty map and leaves
     * slotSpacing unchanged.
     */
    public static HashMap<Long, Integer> layoutServices (final Activity activity, final DatabaseHelper db,
                                                         final SettingsStore config, final Handler handler) {

        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        final float scale = shPref.getFloat(activity.getString(R.string.shPref_scaleDivider), 1f);
        final HashMap<Long, Integer> servantIdToBtns = new HashMap<Long, Integer>();
        final RelativeLayout srvcsBar = (RelativeLayout) activity.findViewById(R.id.srvcs_left_bar_rl);

        // Uses the same row-height rule as renderReservations, so the offsets computed here match
        // the bar heights drawn there.
        int servantsBtnHeight =  activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        if (scale > 1f) servantsBtnHeight =
                (int) (((float)activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight))/(scale*0.7));

        srvcsBar.removeAllViews();

        //Render Service Button column
        int columnVOffset = 0;
        int btnNo = 0;
        int maxBtnWidth = 0;

        ArrayList<RowValues> al = ResourceTable.loadResources(activity, db);
        if (al == null) return servantIdToBtns;

        // -1 marks slotSpacing as not yet measured.
        slotSpacing = -1;
        int prevLayoutColOffset = 0;
        for (final RowValues row : al) {
            // Unavailable resources get neither a button nor a map entry, so their reservations
            // are not drawn.
            if (row.getValues().getAsInteger(activity.getString(R.string.tc_res_available)) == 0) continue;

            final long serviceId = row.getRowId();
            // Each available resource maps to the current offset. Offsets grow by half the
            // reservation top margin plus the row height; for example, 5 + 60 = 65 gives 0, 65,
            // 130.
            servantIdToBtns.put(serviceId, new Integer(columnVOffset));
            // slotSpacing comes from the first two rows. After the loop, a single row falls back
            // to its own pitch, and zero rows give 0.
            if ((btnNo > 0) && (slotSpacing == -1)) {
                slotSpacing = columnVOffset - prevLayoutColOffset;
            }

            // The button height is the row height minus half the reservation top margin, which
            // leaves a gap between the rows.
            RelativeLayout.LayoutParams lparr = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    servantsBtnHeight - (int) ((float)activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin)*0.5f));
            lparr.topMargin = columnVOffset;

            prevLayoutColOffset = columnVOffset;
            columnVOffset =
                    columnVOffset + activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin)/2 +
                    servantsBtnHeight;

            ResourceButton servantBtn = null;
            if (row.getValues().getAsInteger(activity.getResources().getString(R.string.tc_res_available)) == 0) continue;
            servantBtn = new ResourceButton(activity, row.getRowId());

            servantBtn.setTextAppearance(activity, R.style.appointment_item_ok_style);
            servantBtn.setMinEms(3);
            // A normal resource shows its short name. A stored color of -1 selects the default
            // selector drawable with white text (-1 as an ARGB int); any other value uses the
            // stored background and text colors. A group separator gets a transparent background
            // and no text, and its label comes from addEventLabels.
            if (row.getValues().getAsInteger(activity.getString(R.string.tc_res_isGroupSeparator)) == 0) {

                if (-1 == row.getValues().getAsInteger(activity.getString(R.string.tc_res_color))) {
                    servantBtn.setBackgroundResource(R.drawable.resource_slctr_ds);
                    servantBtn.setTextColor(-1);
                } else {
                    servantBtn.setBackgroundColor(row.getValues().getAsInteger(activity.getString(R.string.tc_res_color)));
                    servantBtn.setTextColor(row.getValues().getAsInteger(activity.getString(R.string.tc_res_textcolor)));
                }

                servantBtn.setText("" + row.getValues().getAsString(activity.getResources().getString(R.string.tc_res_shortName)));
            }
            else {
                servantBtn.setBackgroundColor(0x00112233);
            }

            final int tempId = btnNo++;
            // Each button gets a distinct content description, "srvcBtn0" onward, in list order.
            servantBtn.setContentDescription("srvcBtn" + Integer.toString(tempId));
            final Button servantBtn_ = servantBtn;
            servantBtn_.setSingleLine();
            servantBtn_.setGravity(Gravity.CENTER);
            servantBtn_.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0);

            float tmp = servantBtn_.getTextSize();
            // The text size is scaled as in the day bar: unchanged at scale 1, otherwise divided
            // by 0.75 × scale.
            if (scale == 1f) servantBtn_.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((float)tmp/scale));
            else servantBtn_.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((float)tmp/(0.75f*scale)));

            // Tapping a resource button fills the footer with the resource's short name, note,
            // price summary and child discount, and colors it like the button. It also hides the
            // payment table and the fields used only for reservations, then animates the footer
            // in. A tap on a separator does nothing.
            servantBtn_.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ResourceButton resourceBtn = ((ResourceButton) v);
                                            ContentValues selectedResource = ResourceTable.loadResourceValues(resourceBtn.resourceId, activity, db);

                                            // The separator test uses the row captured when the
                                            // button was built, while the footer data is loaded
                                            // again from the database by the button's resource id.
                                            if (1 == row.getValues().getAsInteger(activity.getString(R.string.tc_res_isGroupSeparator))) return;

                                            String shortName = selectedResource.getAsString(activity.getResources().getString(R.string.tc_res_shortName));
                                            String basicInfo = selectedResource.getAsString(activity.getResources().getString(R.string.tc_res_note));
                                            String priceInfo = ResourcePriceDao.formatPriceSummary(resourceBtn.resourceId, activity, db);
                                            String dscntInfo = "";
                                            // The child discount line is shown only when the
                                            // discount is above 0, for example "<label>  15 %".
                                            if (selectedResource.getAsInteger(activity.getString(R.string.tc_res_child_discount)) > 0)
                                                dscntInfo = activity.getString(R.string.text_ChildDiscountC)
                                                        + "  " + selectedResource.getAsInteger(activity.getString(R.string.tc_res_child_discount)) + " %";

                                            ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText(shortName);
                                            ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setText("");
                                            ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setVisibility(View.GONE);

                                            int color = selectedResource.getAsInteger(activity.getString(R.string.tc_res_color));
                                            int textColor = selectedResource.getAsInteger(activity.getString(R.string.tc_res_textcolor));

                                            // Follows the same color -1 rule as the button:
                                            // default drawable and white text.
                                            if (color == -1) {
                                                activity.findViewById(R.id.fotter_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                                                textColor = -1;
                                            } else
                                                activity.findViewById(R.id.fotter_btn).setBackgroundColor(color);

                                            ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setTextColor(textColor);
                                            ((TextView) activity.findViewById(R.id.fotter_cu_name)).setText(basicInfo);
                                            ((TextView) activity.findViewById(R.id.fotter_text)).setText(priceInfo);
                                            ((TextView) activity.findViewById(R.id.fotter_text2)).setText(dscntInfo);

                                            activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
                                            activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);

                                            ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
                                            ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setText("");
                                            ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setVisibility(View.GONE);

                                            showFooter(activity);
                                        }
                                    }
            );

            // Added directly on the calling thread, so the button can be measured right away
            // below.
            srvcsBar.addView(servantBtn_, lparr);

            // Each button is measured with UNSPECIFIED specs to find the widest natural width.
            ViewGroup.LayoutParams layParam = servantBtn_.getLayoutParams();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(layParam.width, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(layParam.height, View.MeasureSpec.UNSPECIFIED);
            servantBtn_.measure(widthSpec, heightSpec);
            if (maxBtnWidth < servantBtn_.getMeasuredWidth()) maxBtnWidth = servantBtn_.getMeasuredWidth();
        }
        if (slotSpacing == -1) slotSpacing = columnVOffset - prevLayoutColOffset;
        ViewGroup.LayoutParams layParam = srvcsBar.getLayoutParams();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(layParam.width, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(layParam.height, View.MeasureSpec.UNSPECIFIED);
        // The bar's measured height becomes the rows area's minimum height, so the rows area is at
        // least as tall as the resource column.
        srvcsBar.measure(widthSpec, heightSpec);
        final RelativeLayout rowslay = (RelativeLayout)activity.findViewById(R.id.reservation_rows_rl);
        rowslay.setMinimumHeight(srvcsBar.getMeasuredHeight());

        // Every Button child, separators included, gets the widest measured width as its minimum,
        // which makes the column a uniform width.
        for (int i=0; i<srvcsBar.getChildCount(); i++) {
            if (srvcsBar.getChildAt(i) instanceof Button) {
                Button tmpb = (Button) srvcsBar.getChildAt(i);
                tmpb.setMinWidth(maxBtnWidth);
            }
        }

        // The gap view's padding shrinks like the row height above scale 1.
        int smartPadding = activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding);
        if (scale>1f) smartPadding =
                (int) (((float)activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding))/(scale*0.7f));
        final int padding = smartPadding;
        final int size = servantIdToBtns.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.gap_view1).setPadding(padding, padding, padding, padding);
                // With no resources, the left bar gets a fixed width of two file-icon widths and
                // the gap view gets that width less one padding. Otherwise the gap view matches
                // the bar's measured width less one padding.
                if (size == 0) {
                    activity.findViewById(R.id.gap_view1).getLayoutParams().width =
                            activity.getResources().getDimensionPixelSize(R.dimen.fc_fileIcon_minWidth)*2 -
                            activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
                    srvcsBar.getLayoutParams().width =
                            activity.getResources().getDimensionPixelSize(R.dimen.fc_fileIcon_minWidth)*2;
                }
                else activity.findViewById(R.id.gap_view1).getLayoutParams().width =
                        srvcsBar.getMeasuredWidth() - activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
                activity.findViewById(R.id.gap_view1).invalidate();
            }
        });
        return servantIdToBtns;
    }

    /**
     * Rebuilds the cache strip with one CacheButton for each reservation in the in-cache state.
     * Each button is labelled by the same rules as the bars and given its group's drawable.
     * Clearing and every addition are posted to handler in order, so a null result leaves the
     * strip cleared.
     */
    public static void renderCache (final Activity activity, final DatabaseHelper db,
                                    final SettingsStore config, final Handler handler) {
        Resources r;
        r = activity.getResources();
        final LinearLayout cacheLayout = (LinearLayout)activity.findViewById(R.id.cache_layout);

        handler.post(new Runnable() {
            @Override
            public void run() {
                cacheLayout.removeAllViews();
            }
        });
        ArrayList<RowValues> cacheList;
        cacheList = ReservationRepository.findInRange(
                -9999L,
                -9999L,
                activity,
                db,
                -1L,
                -1L,
                activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));

        if (cacheList == null) return;

        // Cache buttons are 0.6 of the minimum appointment width and the full minimum height, with
        // 5 px side margins.
        final LinearLayout.LayoutParams lparr = new LinearLayout.LayoutParams(
                (int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth)) * 0.6f),
                activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));

        lparr.leftMargin = 5;
        lparr.rightMargin = 5;

        int cacheNo = -1;

        int useAsLabel = Integer.parseInt(config.getConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)));

        final HashMap<Long, Integer> groupData = ServantTable.mapServantIdToIcon(activity, db);
        // groupName is declared outside the loop, so a reservation whose group cannot be loaded
        // reuses the previous reservation's name.
        String groupName="";
        for (RowValues servant : cacheList) {
            final CacheButton cacheButton_ = new CacheButton(activity, servant.getRowId());
            String persons="";
            // Builds the person names in the same way as for the bars in renderReservations.
            ArrayList<Long> ar = ReservationRepository.parseIds(servant.getValues().getAsString(r.getString(R.string.tc_rsv_persons_list)));
            for (Long k : ar) {
                ContentValues keyValues = UserTable.getValuesById(k.longValue(), activity, db);
                if (keyValues == null) continue;
                if (persons.length() > 0) {
                    persons += ", ";
                }
                if (keyValues.getAsString(r.getString(R.string.tc_user_surname)).length() > 0) {
                    persons +=  keyValues.getAsString(r.getString(R.string.tc_user_surname));
                    if(!keyValues.getAsString(r.getString(R.string.tc_user_name)).isEmpty()){
                        persons = persons + " ";
                    }
                }
                if(!keyValues.getAsString(r.getString(R.string.tc_user_name)).isEmpty()){
                    persons = persons + keyValues.getAsString(r.getString(R.string.tc_user_name));
                }
            }
            ContentValues keyValues = ServantTable.getServantValues(servant.getValues().getAsLong(r.getString(R.string.tc_rsv_group_dbId)), activity, db);
            if (keyValues!=null) {
                // Surname and name are joined with no separator between them.
                groupName = keyValues.getAsString(activity.getString(R.string.tc_servant_surname)) +
                        keyValues.getAsString(activity.getString(R.string.tc_servant_name));
            }

            // Uses the same label rules as the bars: title, else person names, else group name.
            // The result is stored back into persons.
            if (useAsLabel == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                String bubbleText = servant.getValues().getAsString(r.getString(R.string.tc_reservation_title));
                if (bubbleText.length() != 0) persons = bubbleText;
                else {
                    if (persons.length()==0) persons = groupName;
                }
            } else
            if (useAsLabel == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME))
            {
                if (persons.length()==0) persons = groupName;
            }
            else
            {
                persons = groupName;
            }
            cacheButton_.setTextAppearance(activity, R.style.cache_queue_item_style);
            // The background is the drawable id mapped to the reservation's group id.
            cacheButton_.setBackgroundResource(
                    groupData.get(servant.getValues().getAsLong(r.getString(R.string.tc_rsv_group_dbId))).intValue());

            // Content descriptions run "cacheApptBtn0" onward, in the order the query returns.
            final int tempId = ++cacheNo;
            cacheButton_.setContentDescription("cacheApptBtn" + Integer.toString(tempId));
            cacheButton_.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1,
                    activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1);
            cacheButton_.setMaxLines(1);
            cacheButton_.setSingleLine();
            cacheButton_.setEllipsize(TextUtils.TruncateAt.END);
            final String bubbleTxt = persons;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cacheButton_.setText(bubbleTxt);
                    cacheLayout.addView(cacheButton_, lparr);
                }
            });

            // A tap clears every cache button's highlight and selected flag, then marks this one
            // yellow and selected and fills the footer in cache mode. The loop casts each child to
            // CacheButton, since only cache buttons are added to this layout.
            cacheButton_.setOnClickListener(new View.OnClickListener() {

                                     @Override
                                     public void onClick(View v) {
                                         for (int i=0; i<cacheLayout.getChildCount(); i++) {
                                             ((CacheButton)cacheLayout.getChildAt(i)).setTextColor(0xFFE0CFFF);
                                             ((CacheButton)cacheLayout.getChildAt(i)).selected = false;
                                         }

                                         ((CacheButton) v).setTextColor(Color.YELLOW);
                                         ((CacheButton) v).selected = true;

                                         showFooterInfo(activity, db, v, true);
                                     }
                                 }
            );

            // A long press opens the cached-reservation menu for this button and leaves the event
            // unconsumed.
            cacheButton_.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view ){
                    ((CsAppMl22Activity)activity).showCachedReservationMenuPopup(view);
                    return false;
                }
            });
        }
    }

    /**
     * Restores the normal or today text color on every day button, undoing the highlight set by
     * selectDayAt. It is called on touch release and on horizontal scroll.
     */
    static void resetDayColors(final Activity activity) {
        ViewGroup vg;
        vg = ((RelativeLayout)activity.findViewById(R.id.srvcs_left_bar_rl));

        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i) == null) continue;
            if (vg.getChildAt(i) instanceof ResourceButton) {
            }
        }

        vg = ((LinearLayout)activity.findViewById(R.id.date_buttons_ll));
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i) instanceof DayButton) {
                if (((DayButton)(vg.getChildAt(i))).isToday)
                    ((DayButton)(vg.getChildAt(i))).setTextColor
                            (ThemeUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
                else
                    ((DayButton)(vg.getChildAt(i))).setTextColor
                            (ThemeUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
            }
        }
    }


    /**
     * Maps a touch in the rows area to a resource and a day, after hiding the footer. selectedTime
     * becomes the resourceId of the ResourceButton whose top and bottom strictly enclose touchY;
     * the last match wins, and it stays -1 when none matches. The day button whose left and right
     * strictly enclose touchX gets the selected color, and the rest revert. This works because
     * rows share their offsets with the resource column, and day buttons share the grid's column
     * pitch.
     */
    static void selectDayAt(final Activity activity, int touchX, int touchY) {
        FooterAnimator footerAnimator = new FooterAnimator();
        footerAnimator.hideFooterIfVisible(activity);
        selectedTime = -1;

        ViewGroup vg;
        vg = ((RelativeLayout)activity.findViewById(R.id.srvcs_left_bar_rl));

        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i) == null) continue;
            if (vg.getChildAt(i) instanceof ResourceButton) {
                if ((touchY > ((ResourceButton)(vg.getChildAt(i))).getTop())
                 && (touchY < ((ResourceButton)(vg.getChildAt(i))).getBottom())) {
                    selectedTime = ((ResourceButton)(vg.getChildAt(i))).resourceId;
                }
            }
        }

        vg = ((LinearLayout)activity.findViewById(R.id.date_buttons_ll));
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i) instanceof DayButton) {
                // A touch exactly on a button edge, or in the gap between buttons, highlights no
                // day.
                if ((touchX > ((DayButton)(vg.getChildAt(i))).getLeft())
                 && (touchX < ((DayButton)(vg.getChildAt(i))).getRight())) {
                    ((DayButton)(vg.getChildAt(i))).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnSelectedTextColor));
                } else if (((DayButton)(vg.getChildAt(i))).isToday)
                    ((DayButton)(vg.getChildAt(i))).setTextColor
                            (ThemeUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
                    else
                    ((DayButton)(vg.getChildAt(i))).setTextColor
                            (ThemeUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
            }
        }
    }

    /**
     * The entry point for showing a new start date. It returns early when activity, db, config or
     * the map is null. Otherwise it hides the footer, shows the add button, rebuilds the date bar,
     * and starts the asynchronous load. The handler is not checked here; buildDateBar posts to it.
     */
    public static void refreshDayView(
            final Activity mainAct, final DatabaseHelper db,
            final SettingsStore config, final Handler handler,
            final int year, final int month, final int dayOfMonth,
            HashMap<Long, Integer>mainCalIdsToVPosns) {

        if (mainAct == null) return;
        if (db == null) return;
        if (config == null) return;
        if (mainCalIdsToVPosns == null) return;

        FooterAnimator footerAnimator = new FooterAnimator();
        footerAnimator.hideFooterIfVisible(mainAct);
        mainAct.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);

        // The date bar is built first. Its view changes go to the handler before the new
        // RenderTask is started.
        buildDateBar(mainAct, db, config, handler, mainCalIdsToVPosns, year, month, dayOfMonth);
        startDateLoad(mainAct, db, config, handler, mainCalIdsToVPosns, year, month, dayOfMonth);
    }


    /**
     * Fills the footer for the reservation behind a bar (AppointmentButton) or a cached item
     * (CacheButton). Any other view gives id -1, and if no values load, the method returns with
     * the footer unchanged. It writes guest counts and persons, payments, extra services, notes,
     * the group icon, date, duration and resource, then animates the footer in. isCache switches
     * the resource and date lines to yellow.
     */
    public static void showFooterInfo(final Activity activity, final DatabaseHelper db, View v, boolean isCache) {
        Resources r = activity.getResources();
        long reservationId = -1;

        if (v instanceof AppointmentButton) {
            reservationId = ((AppointmentButton) v).appointmentId;
        }
        else if (v instanceof CacheButton) {
            reservationId = ((CacheButton) v).reservationId;
        }

        ContentValues valuesRsv = ReservationRepository.getValuesById(reservationId, activity, db);
        if (valuesRsv == null) return;
        {
            String info;
            ContentValues valuesUser = new ContentValues();
            int adultsCnt=0;
            int childrenCnt=0;

            // Builds the guest count line. For example, 2 adults and 1 child give "<AdultsC> 2  /
            // <ChildrenC> 1" followed by a newline; any count of zero is left out.
            adultsCnt = valuesRsv.getAsInteger(activity.getString(R.string.tc_rsv_adults_cnt));
            childrenCnt = valuesRsv.getAsInteger(activity.getString(R.string.tc_rsv_children_cnt));

            info = "";
            if (adultsCnt>0) {
                info = activity.getString(R.string.text_AdultsC) + " " + adultsCnt;
            }
            if (childrenCnt>0) {
                if (info.length()>0) info += "  /  ";
                info += activity.getString(R.string.text_ChildrenC) + " " + childrenCnt;
            }
            if (info.length()>0) info += "\n";

            // Each linked person adds a line "surname name / phone". The surname and its space are
            // left out when the surname is empty, and users that cannot be loaded are skipped.
            ArrayList<Long> ar = ReservationRepository.parseIds(valuesRsv.getAsString(activity.getString(R.string.tc_rsv_persons_list)));
            for (Long k:ar) {
                ContentValues values = UserTable.getValuesById(k.longValue(), activity, db);
                if (values == null) continue;

                if (info.length() > 0) {
                    info += "\n";
                }
                if (values.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0)
                    info += values.getAsString(activity.getString(R.string.tc_user_surname)) + " ";
                info +=
                        values.getAsString(activity.getString(R.string.tc_user_name)) + " / "
                        +
                        values.getAsString(activity.getString(R.string.tc_user_tel_no));
            }

            ((TextView) activity.findViewById(R.id.fotter_cu_name)).setText(info);

            // When total, advance and deposit are all 0, the four price fields are cleared and the
            // payment table is hidden. Otherwise PriceSummaryView fills the table from the unit,
            // total, discount, advance and deposit.
            if ((valuesRsv.getAsDouble(activity.getString(R.string.tc_rsv_paymentTotal)) == 0)
                    && (valuesRsv.getAsDouble(activity.getString(R.string.tc_rsv_paymentAdvance)) == 0)
                    && (valuesRsv.getAsDouble(activity.getString(R.string.tc_rsv_paymentDeposit)) == 0) ) {
                int x[] = {R.id.total_price_tv, R.id.pay_advance_tv, R.id.pay_rest_tv, R.id.pay_deposit_tv};
                for (int i:x) {
                    ((TextView)activity.findViewById(i)).setText("");
                }
                activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);
            }
            else {
                PriceSummaryView summaryView = new PriceSummaryView();
                summaryView.updatePriceLabels((TableLayout) activity.findViewById(R.id.payments_fragment), valuesRsv.getAsString(activity.getString(R.string.tc_rsv_paymentUnit)),
                        valuesRsv.getAsDouble(activity.getString(R.string.tc_rsv_paymentTotal)),valuesRsv.getAsDouble(activity.getString(R.string.tc_rsv_paymentDiscount)),
                        valuesRsv.getAsDouble(activity.getString(R.string.tc_rsv_paymentAdvance)), valuesRsv.getAsDouble(activity.getString(R.string.tc_rsv_paymentDeposit)));
                activity.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);
            }

            // Extra services are shown only when both the reservation's service list and the names
            // resolved from it are non-empty.
            String plusSell = ReservationRepository.getServiceNames(reservationId, valuesRsv.getAsString(activity.getString(R.string.tc_rsv_srvcs)),activity, db);
            if ((!valuesRsv.getAsString(activity.getString(R.string.tc_rsv_srvcs)).isEmpty())
                    && (!plusSell.isEmpty())) {
                ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setText(plusSell);
            }
            else {
                ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
            }

            ((TextView)activity.findViewById(R.id.fotter_text)).setText(
                    valuesRsv.getAsString(activity.getString(R.string.tc_reservation_note)));
            ((TextView)activity.findViewById(R.id.fotter_text2)).setText(
                    valuesRsv.getAsString(activity.getString(R.string.tc_rsv_progress_note)));

            // The footer background is the icon for the group's constant id. It is left unchanged
            // when the group is not found.
            ContentValues mValues = ServantTable.getServantValues(
                    valuesRsv.getAsLong(activity.getString(R.string.tc_rsv_group_dbId)), activity, db);

            if (mValues!=null){
                int resId = ServantTable.getServantIconRes(activity,mValues.getAsInteger(r.getString(R.string.tc_servant_const_id)));
                ((LinearLayout) activity.findViewById(R.id.fotter_btn)).setBackgroundResource(resId);
            }

            int duration = (Integer) valuesRsv.get(activity.getString(R.string.tc_reservation_duration));

            String fotter_date, fotter_hour;
            Calendar c = Calendar.getInstance();

            // The Calendar starts from the current time, so only the date fields set here matter.
            // The day line is the two-letter day above the day of month and short month.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.YEAR, valuesRsv.getAsInteger(activity.getString(R.string.tc_reservation_year)));
            c.set(Calendar.MONTH, valuesRsv.getAsInteger(activity.getString(R.string.tc_reservation_month)));
            c.set(Calendar.DATE, valuesRsv.getAsInteger(activity.getString(R.string.tc_reservation_day)));

            String dayOfWeekStr;
            {
                String s1, s2;
                s1 = String.format(Locale.getDefault(), "%ta", c, c).substring(0,1).toUpperCase();
                dayOfWeekStr = s1;

                if (String.format(Locale.getDefault(), "%ta", c, c).length() > 1) {
                    s2 = String.format(Locale.getDefault(), "%ta", c, c).substring(1,2).toLowerCase();
                    dayOfWeekStr += s2;
                }
            }

            fotter_hour = dayOfWeekStr + "\n" + String.format(Locale.getDefault(), "%te %tb", c, c);
            // fotter_date holds the formatted duration, which is shown in fotter_dur_tv in bold.
            fotter_date = DateTimeFormatter.formatDayUnit(activity, valuesRsv.getAsInteger(activity.getString(R.string.tc_reservation_duration)));

            String note;

            // The resource line shows the short name and note, with the note cut to 150 characters
            // plus " ..." when it is longer. It is shown only when the resource record is
            // non-empty.
            ContentValues srvcRecord = ResourceTable.loadResourceValues(valuesRsv.getAsLong(activity.getString(R.string.tc_reservation_srvc_id)), activity, db);
            if (srvcRecord != null) if (srvcRecord.size() > 0) {
                note = srvcRecord.getAsString(activity.getString(R.string.tc_res_note));
                if (!note.isEmpty()) if (note.length() > 150) note = note.substring(0, 150) + " ...";

                ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setText(
                        srvcRecord.getAsString(activity.getString(R.string.tc_res_shortName)) + "  /  " + note);
                ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setVisibility(View.VISIBLE);
            }

            // Cached items use yellow for the resource and date lines, while bars use white.
            if (isCache) {
                ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setTextColor
                        (ThemeUtils.getThemeColor(activity, R.attr.textYellowColor));
                ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText(fotter_hour);
                ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setTextColor(0xFFF0FF00);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setTextColor
                        (ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText(fotter_hour);
                ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setTextColor(Color.WHITE);
            }
            ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setText(fotter_date);
            ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setTypeface(null, Typeface.BOLD);
            ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setVisibility(View.VISIBLE);

            showFooter(activity);
        }
    }

    /**
     * Sets the footer to its fixed height, makes it visible, and plays the footer animation on
     * listview_footerB.
     */
    public static void showFooter(final Activity activity) {
        LinearLayout listview_footer = (LinearLayout) activity.findViewById(R.id.listview_footerA);
        int width, height;

        ViewGroup.LayoutParams params;
        params = listview_footer.getLayoutParams();

        width = activity.getResources().getDisplayMetrics().widthPixels;

        height = activity.getResources().getDisplayMetrics().heightPixels;
        params.height = activity.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);
        listview_footer.setLayoutParams(params);

        ((LinearLayout)activity.findViewById(R.id.listview_footerA)).setLayoutParams(params);
        ((LinearLayout)activity.findViewById(R.id.listview_footerA)).invalidate();

        activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);

        ((LinearLayout)activity.findViewById(R.id.listview_footerB)).startAnimation(
                AnimationUtils.loadAnimation(activity, R.anim.anim_fotter_infobar));
    }

}
