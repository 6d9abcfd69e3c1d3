/*
 * Shows to-do tasks, and tasks linked to reservations, as RecyclerView rows, reading each row's
 * data from the database again every time it is bound. buildRow turns a list item into a RowData:
 * it works out the due time and the day offset from today, and returns null for rows outside the
 * selected day range. onBindViewHolder fills the row from that data and hands styling to
 * bindRowStyle. Ticking a row's checkbox saves the done state, writes history rows through
 * completeEntry and then asks whether to delete the entry. Clicking the header expands or
 * collapses the details with a fade, and expandedPosition marks the one row that animates.
 */
package app.todolist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.reservations.core.SettingsStore;
import app.reservations.core.ConfirmDialogs;
import app.reservations.core.CuHistoryTable;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.HistoryRepository;
import app.reservations.core.PriceListBuilder;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ReservationRecord;
import app.reservations.core.ResourceTable;
import app.reservations.core.ServantTable;
import app.reservations.core.ServiceHistoryTable;
import app.reservations.core.SyncTriggers;
import app.reservations.core.TodoTaskDao;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;
import app.reservations.view.ReservationViewHelper;

import gmin.app.reservations.ds.free.AddReservationActivity;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.ds.free.tdl.CreateTaskActivity;
import gmin.app.reservations.ds.free.tdl.ToDoTasksActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Adapter for RecyclerView in to-do task list
 */
public class TodoAdapter extends RecyclerView.Adapter<TodoAdapter.RowHolder> {

    /**
     * Used for string and theme lookups and for starting editors and dialogs; the delete callback
     * also finds the screen's refresh button through it.
     */
    private ToDoTasksActivity activity;
    private DatabaseHelper db;
    /**
     * Holds the caller's list reference rather than a copy. The delete confirmation removes
     * entries from it in place, and getItemCount reports its size.
     */
    private ArrayList<TodoItem> items = null;
    /**
     * These three are static, so each new adapter overwrites the values for every instance; only
     * rangeMode is read in this class, by buildRow.
     */
    static private int maxDays;
    /**
     * Day window filter used by buildRow: 1 keeps today only, 2 keeps offsets -1..+1, 3 keeps
     * -7..+7, 4 keeps -31..+31, and any other value keeps every row.
     */
    static private int rangeMode;
    static private int sortOrder;

    private boolean selectionEnabled = false;
    /**
     * Both maps are keyed by reservation group id; the colour map gives a drawable resource for
     * the group swatch. Reservation rows expect their group id to be present in both maps, because
     * the colour is unboxed into an int.
     */
    private HashMap<Long, Integer> groupColors = null;
    private HashMap<Long, String> groupNames = null;
    /**
     * Position of the header clicked last; only that row plays the show or hide animation on the
     * next rebind, and the others change state without animating.
     */
    private int expandedPosition = -1;
    boolean suppressCheckEvents = false;

    /**
     * Colours for the day-offset label, picked in bindRowStyle: past for negative offsets, today
     * for 0, near for +1, far for +2 and beyond.
     */
    int colorPast = 0;
    int colorToday = 0;
    int colorNear = 0;
    int colorFar = 0;

    /**
     * Shared by all rows: show fades in over 350 ms and hide fades out over 120 ms; animateDetails
     * attaches the listener that hides the details once the fade-out ends.
     */
    Animation showAnimation;
    Animation hideAnimation;

    /**
     * Stores the list, database and filter settings, then loads the group maps, theme colours and
     * animations once, so binding rows does not repeat these lookups.
     */
    public TodoAdapter(ToDoTasksActivity tda, DatabaseHelper db, ArrayList<TodoItem> item, int maxDays, int rangeMode, int sortOrder) {
        this.activity = tda;
        this.db = db;
        this.items = item;
        TodoAdapter.maxDays = maxDays;
        TodoAdapter.rangeMode = rangeMode;
        TodoAdapter.sortOrder = sortOrder;

        // Group colours and names are read once here, not per row.
        groupColors = ServantTable.mapServantIdToIcon(tda, db);
        groupNames = ServantTable.mapServantIdToName(tda, db);

        // Theme colours are resolved once for the day label; the other row colours are looked up
        // on every bind in bindRowStyle.
        colorPast = ThemeUtils.getThemeColor(activity, R.attr.textColor_d1);
        colorToday = ThemeUtils.getThemeColor(activity, R.attr.textColor_d2);
        colorNear = ThemeUtils.getThemeColor(activity, R.attr.textColor_d4);
        colorFar = ThemeUtils.getThemeColor(activity, R.attr.textColor_r7);

        showAnimation = new AlphaAnimation(0f, 1f);
        showAnimation.setDuration(350);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // No listener is set here; animateDetails sets one on each hide so the right layout is set
        // to GONE.
        hideAnimation = new AlphaAnimation(1f, 0f);
        hideAnimation.setDuration(120);
    }

    /**
     * Create HIST. records with appropriate item details and reference back to reservation (if applicable)
     * Then launch the edit DIALOG
     *
     * @param reservationId -1 or if applicable,ID of reservation, same ID will be stored in history table
     * @param taskId        current task item
     */
    private void completeEntry(long reservationId, long taskId) {
        // Both branches either assign this from insertHistory or return early, and an early return
        // also skips the dialog below.
        long histId = -1;
        // values will be needed for both brands: with or without reservation
        ContentValues cv = new ContentValues();

        // A positive id takes the reservation branch; callers pass -1 for plain tasks, and 0 would
        // also fall through to the plain-task branch.
        if (reservationId > 0) {
            // The task row is needed only to compare its due time with the reservation start.
            ContentValues tdValues = TodoTaskDao.loadTaskValues(taskId, activity, db);
            if (tdValues == null) {
                return;
            }
            ContentValues rsvValues = ReservationRepository.getValuesById(reservationId, activity, db);
            if (rsvValues == null) {
                return;
            }
            // An empty result is treated the same as a missing reservation: nothing is written and
            // no dialog opens.
            if (rsvValues.size() == 0) {
                return;
            }

            //  whose is it
            String uNames = "";
            for (Long ui : ReservationRepository.parseIds(rsvValues.getAsString(activity.getString(R.string.tc_rsv_persons_list)))) {
                String uname = UserTable.getDisplayName(activity, db, ui, 2);
                if (uname == null) {
                    uname = "";
                }
                if (!uname.isEmpty()) {
                    if (!uNames.isEmpty()) uNames += ", ";
                    uNames += uname;
                }
            }

            // Completion time is the moment the checkbox was ticked, not the task's due time.
            cv.put(activity.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
            cv.put(activity.getString(R.string.tc_hist_title), rsvValues.getAsString(activity.getString(R.string.tc_reservation_title)));

            // The reservation's stored year, month and day go straight into Calendar.set, so the
            // month must use Calendar's zero-based numbering. Milliseconds are cleared so the
            // start stamp is exactly midnight.
            Calendar startCal = Calendar.getInstance();
            startCal.set(Calendar.MILLISECOND, 0);
            startCal.set(
                    rsvValues.getAsInteger(activity.getString(R.string.tc_reservation_year)),
                    rsvValues.getAsInteger(activity.getString(R.string.tc_reservation_month)),
                    rsvValues.getAsInteger(activity.getString(R.string.tc_reservation_day)),
                    0, 0, 0);
            cv.put(activity.getString(R.string.tc_hist_rsv_from_ts), startCal.getTimeInMillis());

            // Compares whole minutes (ms / 60000). For example, a task due at 00:00:01 on the
            // reservation's first day falls in the same minute as the 00:00:00 start, so the flag
            // below becomes 0.
            boolean sameTsTaskAndRsvDate = ((startCal.getTimeInMillis() / (1000 * 60)) == (tdValues.getAsLong(activity.getString(R.string.tc_todotask_due_ts)) / (1000 * 60)));
            // Moves the calendar forward by the duration in days to get the end stamp; a stay
            // starting on the 3rd with duration 2 ends at the 5th, 00:00.
            startCal.add(Calendar.DAY_OF_YEAR, rsvValues.getAsInteger(activity.getString(R.string.tc_reservation_duration)));
            cv.put(activity.getString(R.string.tc_hist_rsv_to_ts), startCal.getTimeInMillis());
            // The end-task flag is 0 when the task sits on the reservation's start minute and 1 in
            // every other case, such as a task placed on the end day.
            if (sameTsTaskAndRsvDate) {
                cv.put(activity.getString(R.string.tc_hist_rsv_end_task), 0);
            } else {
                cv.put(activity.getString(R.string.tc_hist_rsv_end_task), 1);
            }
            // Duration is stored as formatted text, while the from/to stamps above keep the
            // numeric range.
            cv.put(activity.getString(R.string.tc_hist_rsv_dur),
                    DateTimeFormatter.formatDayUnit(activity,rsvValues.getAsInteger(activity.getString(R.string.tc_reservation_duration))));
            cv.put(activity.getString(R.string.tc_hist_desc), rsvValues.getAsString(activity.getString(R.string.tc_reservation_note)));
            cv.put(activity.getString(R.string.tc_hist_progress), rsvValues.getAsString(activity.getString(R.string.tc_rsv_progress_note)));
            cv.put(activity.getString(R.string.tc_hist_rsv_participants_text), UserTable.getDisplayNames(activity, db, rsvValues.getAsString(activity.getString(R.string.tc_rsv_persons_list))));
            // Service names are resolved here into text, so the history row keeps readable names.
            String serviesNames = ReservationRepository.getServiceNames(reservationId, rsvValues.getAsString(activity.getString(R.string.tc_rsv_srvcs)),
                    activity, db);
            cv.put(activity.getString(R.string.tc_hist_rsv_services_text), serviesNames);
            // Payment figures are copied as they stand from the reservation.
            cv.put(activity.getString(R.string.tc_hist_rsv_paymentTotal), rsvValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentTotal)));
            cv.put(activity.getString(R.string.tc_hist_rsv_paymentDiscount), rsvValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentDiscount)));
            cv.put(activity.getString(R.string.tc_hist_rsv_paymentAdvance), rsvValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentAdvance)));
            cv.put(activity.getString(R.string.tc_hist_rsv_paymentDeposit), rsvValues.getAsDouble(activity.getString(R.string.tc_rsv_paymentDeposit)));
            cv.put(activity.getString(R.string.tc_hist_rsv_paymentUnit), rsvValues.getAsString(activity.getString(R.string.tc_rsv_paymentUnit)));
            // The resource short name is written only when the resource row exists and is not
            // empty; otherwise the column is left out of the history row.
            ContentValues resource = ResourceTable.loadResourceValues(rsvValues.getAsLong(activity.getString(R.string.tc_reservation_srvc_id)), activity, db);
            if (resource != null) {
                if (resource.size() > 0) {
                    cv.put(activity.getString(R.string.tc_hist_rsv_resource_text), resource.getAsString(activity.getString(R.string.tc_res_shortName)));
                }
            }
            cv.put(activity.getString(R.string.tc_hist_rsv_adults_cnt), rsvValues.getAsInteger(activity.getString(R.string.tc_rsv_adults_cnt)));
            cv.put(activity.getString(R.string.tc_hist_rsv_children_cnt), rsvValues.getAsInteger(activity.getString(R.string.tc_rsv_children_cnt)));
            // Links the history row back to its reservation.
            cv.put(activity.getString(R.string.tc_hist_rsv_id), reservationId);
            // The new history id becomes the foreign key of every service and customer row
            // inserted below.
            histId = HistoryRepository.insertHistory(cv, activity, db);

            // HIST.-services
            cv = new ContentValues();
            cv.put(activity.getString(R.string.tc_hrs_hist_id), histId);
            PriceListBuilder priceListBuilder = new PriceListBuilder();
            // The price list is rebuilt from the reservation's services, duration and adult and
            // child counts, so each history service row carries amount and cost for this
            // reservation.
            ArrayList<ReservationRecord> priceList = priceListBuilder.buildPriceList(activity, db,
                    rsvValues.getAsString(activity.getString(R.string.tc_rsv_srvcs)),
                    rsvValues.getAsInteger(activity.getString(R.string.tc_reservation_duration)),
                    rsvValues.getAsInteger(activity.getString(R.string.tc_rsv_adults_cnt)),
                    rsvValues.getAsInteger(activity.getString(R.string.tc_rsv_children_cnt)));
            for (ReservationRecord actionRecord : priceList) {
                // Price-list entries with this exact name are not copied into history.
                if (actionRecord.getName().equals("S00R00U00N")) {
                    continue;
                }
                cv.put(activity.getString(R.string.tc_hrs_srvc_id), actionRecord.getServiceId());
                cv.put(activity.getString(R.string.tc_hrs_srvc_name), actionRecord.getName());
                cv.put(activity.getString(R.string.tc_hrs_rsv_srvc_amount), actionRecord.getAmount());
                cv.put(activity.getString(R.string.tc_hrs_rsv_srvc_cost), actionRecord.getCost());
                ServiceHistoryTable.insertRow(cv, activity, db);
            }

            // HIST.-customer
            cv.clear();
            cv.put(activity.getString(R.string.tc_hcur_hist_id), histId);
            // One customer history row per person id that has a non-empty display name; persons
            // without a name are skipped.
            for (Long ui : ReservationRepository.parseIds(rsvValues.getAsString(activity.getString(R.string.tc_rsv_persons_list)))) {
                String uname = UserTable.getDisplayName(activity, db, ui, 2);
                if (uname == null || uname.isEmpty()) {
                    continue;
                }
                cv.put(activity.getString(R.string.tc_hcur_cu_id), ui);
                cv.put(activity.getString(R.string.tc_hcur_cu_name), uname);
                CuHistoryTable.insertRow(cv, activity, db);
            }

        } else {
            // Plain-task branch: the history row copies the task's due time, title, description
            // and progress, and gets no service or customer rows.
            ContentValues tdValues = TodoTaskDao.loadTaskValues(taskId, activity, db);
            if (tdValues == null)
                return;
            if (tdValues.size() == 0)
                return;

            // HIST.
            cv.put(activity.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
            cv.put(activity.getString(R.string.tc_hist_td_due_ts), tdValues.getAsLong(activity.getString(R.string.tc_todotask_due_ts)));
            cv.put(activity.getString(R.string.tc_hist_title), tdValues.getAsString(activity.getString(R.string.tc_todotask_title)));
            cv.put(activity.getString(R.string.tc_hist_desc), tdValues.getAsString(activity.getString(R.string.tc_todotask_desc)));
            cv.put(activity.getString(R.string.tc_hist_progress), tdValues.getAsString(activity.getString(R.string.tc_todotask_progress)));
            histId = HistoryRepository.insertHistory(cv, activity, db);
        }

        // Opens the closing-comment dialog for the history row just written, passing its id as
        // "id" and the value 1 as "md".
        Intent aci = new Intent(activity, DlgAddHistClosingComment.class);
        aci.putExtra("id", histId);
        aci.putExtra("md", 1);
        activity.startActivity(aci);
    }

    /**
     * Due time of a reservation: its first day at 00:00:01, or its end day if requested
     *
     * @param matchingTaskDate true to move the date forward by the reservation duration
     * @param rsvId            id of Reservation record
     * @param activity         context for resources
     * @param db               access database
     * @return time in milliseconds, -1 if the reservation is not found
     */
    private long computeDueTimeMillis(boolean matchingTaskDate, long rsvId, Activity activity, DatabaseHelper db) {
        // respect duration on multiple day appointments
        ContentValues rsvValues = ReservationRepository.getValuesById(rsvId, activity, db);
        // A missing reservation gives -1, which buildRow then treats as a time in 1970.
        if (rsvValues == null)
            return -1;
        Calendar rsvDueDay = Calendar.getInstance();
        // The stored date fields go into Calendar.set as they are; the time is set to 00:00:01.
        int y = rsvValues.getAsInteger(activity.getString(R.string.tc_reservation_year));
        int m = rsvValues.getAsInteger(activity.getString(R.string.tc_reservation_month));
        int d = rsvValues.getAsInteger(activity.getString(R.string.tc_reservation_day));
        rsvDueDay.set(y, m, d,
                0, 0, 1);

        // With matchingTaskDate the due day moves to the end day: a reservation starting on the
        // 10th with duration 3 gives the 13th at 00:00:01.
        if (matchingTaskDate) {
            rsvDueDay.add(Calendar.DAY_OF_YEAR, rsvValues.getAsInteger(activity.getString(R.string.tc_reservation_duration)));
        }
        return rsvDueDay.getTimeInMillis();
    }

    /**
     * Builds a row label from a group name, a reservation title and a comma-separated id list,
     * choosing among them by the label setting in the app config.
     */
    public static String buildPersonsLabel(Activity activity, DatabaseHelper
            db, String grpName, String rsvGrpTitle, String listOfIds) {
        // The config value is parsed as an int, so a non-numeric setting throws
        // NumberFormatException.
        int optVisit = Integer.parseInt(SettingsStore.readConfigValue(activity, activity.getString(R.string.app_cfg_param_use_as_label)));
        String namesLabel = "";

        if (listOfIds != null) {
            if (!listOfIds.isEmpty()) {
                // Each found user adds "Surname Name" (the surname and its space only when the
                // surname is non-empty), joined by ", " and opened with "( ". Ids with no user row
                // are skipped.
                for (Long ui : ReservationRepository.parseIds(listOfIds)) {
                    ContentValues uvc = UserTable.getValuesById(ui, activity, db);
                    if (uvc == null)
                        continue;
                    String fullName = uvc.getAsString(activity.getString(R.string.tc_user_surname));
                    if (!fullName.isEmpty()) {
                        fullName += " ";
                    }
                    fullName += uvc.getAsString(activity.getString(R.string.tc_user_name));
                    if (!namesLabel.isEmpty())
                        namesLabel += ", ";
                    else
                        namesLabel += "( ";
                    namesLabel += fullName;
                    // Once the text passes 100 characters it is cut to 100 and followed by "...",
                    // and the loop stops; the closing " )" is still added below. Two users give "(
                    // Smith Ann, Lee Bo )".
                    if (namesLabel.length() > 100) {
                        namesLabel = namesLabel.substring(0, 100) + "...";
                        break;
                    }
                }
                if (!namesLabel.isEmpty()) {
                    namesLabel += " )";
                }
            }
        }

        // The group name is the default label for any setting value that matches neither option
        // below.
        String labelText = grpName;
        // The title option uses the reservation title when it is non-empty, otherwise the names
        // label; the name option always uses the names label, even when it is empty.
        if (optVisit == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            if (rsvGrpTitle.length() != 0) {
                labelText = rsvGrpTitle;
            } else {
                labelText = namesLabel;
            }
        } else if (optVisit == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
            labelText = namesLabel;
        }
        return labelText;
    }

    /**
     * Holds one row's computed display values; buildRow creates a new one on every bind, and the
     * checkbox listener flips isDone on it.
     */
    private class RowData {
        String timeText;
        String resourceName;
        String title;
        String description;
        String progressText;
        long startTs;
        long endTs;
        long reservationId;
        long groupId;
        long groupColor;
        int dayOffset;
        boolean isReservation;
        boolean hasBell;
        boolean isDone;
        /**
         * Carries buildRow's matchingTaskDate; it chooses details mode 2 instead of 1 when a
         * reservation row is expanded.
         */
        boolean detailsMode;

        public RowData(String timeText, String resourceName, String title,
                       String description, String progressText,
                       long startTs, long endTs, long reservationId,
                       long groupId, int groupColor, int dayOffset,  boolean isReservation,
                       boolean hasBell, boolean isDone, boolean detailsMode) {
            this.timeText = timeText;
            this.resourceName = resourceName;
            this.title = title;
            this.description = description;
            this.progressText = progressText;
            this.startTs = startTs;
            this.endTs = endTs;
            this.reservationId = reservationId;
            this.groupId = groupId;
            this.groupColor = groupColor;
            this.dayOffset = dayOffset;
            this.isReservation = isReservation;
            this.hasBell = hasBell;
            this.isDone = isDone;
            this.detailsMode = detailsMode;
        }
    }

    /**
     * Collect the display data of an item row
     *
     * @param pos position in the item list
     * @return row data, or null if the item is missing or outside the selected day range
     */
    private RowData buildRow(int pos) {
        // Set from ReservationRepository.matchesTime for reservation rows; it moves the due date
        // to the reservation end and selects the fuller details mode.
        boolean matchingTaskDate = false;
        ContentValues rsvValues = null;
        String resourceName = null;

        // Any null return makes onBindViewHolder hide the row, so missing data or a filtered-out
        // date never leaves a half-filled row.
        if (pos > 0 && pos >= items.size())
            return null;
        if (activity == null)
            return null;
        if (db == null)
            return null;

        // element data
        ContentValues tdValues = TodoTaskDao.loadTaskValues(items.get(pos).taskId, activity, db);
        if (tdValues == null)
            return null;
        if (tdValues.size() == 0)
            return null;

        // Reservation-linked items also need the reservation and its resource. If either is
        // missing or empty, the whole row is dropped.
        if (items.get(pos).reservationId != -1) {
            rsvValues = ReservationRepository.getValuesById(items.get(pos).reservationId, activity, db);
            if (rsvValues == null)
                return null;
            if (rsvValues.size() == 0)
                return null;
            matchingTaskDate = ReservationRepository.matchesTime(items.get(pos).reservationId,
                    tdValues.getAsLong(activity.getString(R.string.tc_todotask_due_ts)), activity, db);
            ContentValues resourceValues = ResourceTable.loadResourceValues(rsvValues.getAsLong(activity.getString(R.string.tc_reservation_srvc_id)), activity, db);
            if (resourceValues == null || resourceValues.size() == 0)
                return null;
            resourceName = resourceValues.getAsString(activity.getString(R.string.tc_res_shortName));
        }

        // Stored into RowData's startTs and endTs exactly as given, the item's taskId and
        // subitemId.
        long item_tsStart = items.get(pos).taskId;
        long item_tsEnd = items.get(pos).subitemId;
        long item_reservationId = items.get(pos).reservationId;

        // date
        Calendar todayCal = Calendar.getInstance();
        // Builds the bounds of "today": todayEarlierTs is yesterday 23:59:59 and todayLaterTs is
        // today 23:59:59. A due time between them counts as offset 0.
        Calendar fromCal = Calendar.getInstance();
        fromCal.add(Calendar.DAY_OF_MONTH, -1);
        fromCal.set(Calendar.HOUR_OF_DAY, 23);
        fromCal.set(Calendar.MINUTE, 59);
        fromCal.set(Calendar.SECOND, 59);
        long todayEarlierTs = fromCal.getTimeInMillis();
        fromCal.add(Calendar.DAY_OF_MONTH, 1);
        long todayLaterTs = fromCal.getTimeInMillis();

        long dateTimeMillis;
        // reservation details are allowed to override it
        if (tdValues.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1 &&
                tdValues.getAsLong(activity.getString(R.string.tc_todotask_subitem_id)) == -1) {
            dateTimeMillis = computeDueTimeMillis(matchingTaskDate, tdValues.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)),
                    activity, db);
        } else {
            dateTimeMillis = tdValues.getAsLong(activity.getString(R.string.tc_todotask_due_ts));
        }

        fromCal.setTimeInMillis(dateTimeMillis);
        // The time text is taken from the due time before fromCal is moved around by the day count
        // below.
        String hrsMills = DateTimeFormatter.formatTime(activity,
                fromCal.get(Calendar.HOUR_OF_DAY), fromCal.get(Calendar.MINUTE));

        // Counts whole days by stepping the due time one day at a time into today's window.
        // Tomorrow at 09:00 needs one step back, giving +1; yesterday at 18:00 needs one step
        // forward, giving -1.
        int dayOffset = 0;
        if (fromCal.getTimeInMillis() > todayLaterTs) {
            while (fromCal.getTimeInMillis() > todayLaterTs) {
                fromCal.add(Calendar.DAY_OF_YEAR, -1);
                dayOffset += 1;
                // Counting stops past 5370 days in either direction and the row is dropped. A -1
                // due time from computeDueTimeMillis lies far beyond this, so that row is hidden
                // too.
                if (dayOffset > 5370) {
                    break;
                }
            }
            if (dayOffset > 5370) {
                return null;
            }
        } else if (fromCal.getTimeInMillis() < todayEarlierTs) {
            while (fromCal.getTimeInMillis() < todayEarlierTs) {
                fromCal.add(Calendar.DAY_OF_YEAR, 1);
                dayOffset -= 1;
                if (dayOffset < -5370) {
                    break;
                }
            }
            if (dayOffset < -5370) {
                return null;
            }
        }

        boolean skipThis = false;
        // Applies rangeMode's window to the day offset; a row outside it is skipped by returning
        // null.
        if (rangeMode == 1) {
            if (dayOffset != 0) {
                skipThis = true;
            }
        } else if (rangeMode == 2) {
            if (dayOffset < -1 || dayOffset > 1) {
                skipThis = true;
            }
        } else if (rangeMode == 3) {
            if (dayOffset < -7 || dayOffset > 7) {
                skipThis = true;
            }
        } else if (rangeMode == 4) {
            if (dayOffset < -31 || dayOffset > 31) {
                skipThis = true;
            }
        }
        if (skipThis) {
            return null;
        }

        String dayOffsetStr;
        if (dayOffset > 0)
            dayOffsetStr = "" + "+" + dayOffset;
        else
            dayOffsetStr = "" + dayOffset;


        // reservation version
        String channelTitle;
        int channelColor;
        long groupId;
        String description;
        String progressText;

        // Reservation rows take their colour from the group map and their label from
        // buildPersonsLabel. Plain tasks use -1 for group and colour and show the task's own
        // title.
        if (rsvValues != null) {
            groupId = rsvValues.getAsLong(activity.getString(R.string.tc_rsv_group_dbId));
            channelColor = groupColors.get(groupId);
            channelTitle = buildPersonsLabel(activity, db,
                    groupNames.get(groupId),
                    rsvValues.getAsString(activity.getString(R.string.tc_reservation_title)),
                    rsvValues.getAsString(activity.getString(R.string.tc_rsv_persons_list)));

            description = rsvValues.getAsString(activity.getString(R.string.tc_reservation_note));
            progressText = rsvValues.getAsString(activity.getString(R.string.tc_rsv_progress_note));
        } else {
            groupId = -1;
            channelColor = -1;
            channelTitle = tdValues.getAsString(activity.getString(R.string.tc_todotask_title));
            description = tdValues.getAsString(activity.getString(R.string.tc_todotask_desc));
            progressText = tdValues.getAsString(activity.getString(R.string.tc_todotask_progress));
        }

        // The length test uses the trimmed title, but the cut is taken from the untrimmed one: a
        // 50-character title becomes its first 40 characters plus " ...".
        if (channelTitle.trim().length() > 40) {
            channelTitle = channelTitle.substring(0, 40) + " ...";
        }

        // The bell shows only for tasks not linked to a reservation, with a reminder mode other
        // than -1 and no done timestamp (-1). Unticking writes -1 back, so the bell returns.
        boolean hasBell = (tdValues.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) == -1) &&
                (tdValues.getAsInteger(activity.getString(R.string.tc_todotask_reminder_mode)) != -1) &&
                (tdValues.getAsLong(activity.getString(R.string.tc_todotask_done_ts)) == -1);

        // Only a done value of exactly 1 counts as done.
        boolean isDone = tdValues.getAsInteger(activity.getString(R.string.tc_todotask_done)) == 1;

        return new RowData(hrsMills,resourceName, channelTitle, description, progressText,
                item_tsStart, item_tsEnd, item_reservationId,
                groupId,
                channelColor, dayOffset, rsvValues != null, hasBell, isDone, matchingTaskDate);
    }

    /**
     * Display with regard for completed item appearance
     *
     * @param holder  row views
     * @param rowData row content and state
     */
    private void bindRowStyle(RowHolder holder, RowData rowData) {
        // Sets every colour and alpha in both branches, because recycled holders may still carry
        // the other state's styling.
        int colorDays;
        // Done rows: text goes gray at 0.75 alpha, the bell drops to 0.35, and a reservation's
        // group swatch is replaced by the neutral form-button background.
        if (rowData.isDone) {
            int[] ids = {R.id.dys_tv, R.id.time_tv, R.id.resource_tv, R.id.title_tv,
                    R.id.row2_descr_tv, R.id.row2_progress_tv};
            for (int id : ids) {
                ((TextView) holder.rowLayout.findViewById(id)).setTextColor(
                        ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
                ((TextView) holder.rowLayout.findViewById(id)).setAlpha((float) 0.75);
            }

            holder.rowLayout.findViewById(R.id.bell_ico_iv).setAlpha((float) 0.35);

            ((ImageView) holder.rowLayout.findViewById(R.id.grpColor_iv)).
                    setBackgroundResource(ThemeUtils.getThemeResourceId(activity,
                            R.attr.formButtonBackground));
            // The swatch stays visible only for reservation rows with a real group; plain tasks
            // hide it.
            if (rowData.isReservation && rowData.groupId != -1) {
                ((ImageView) holder.rowLayout.findViewById(R.id.grpColor_iv))
                        .setBackgroundResource(
                                ThemeUtils.getThemeResourceId(activity, R.attr.formButtonBackground));
                holder.rowLayout.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
            } else {
                holder.rowLayout.findViewById(R.id.grpColor_iv).setVisibility(View.GONE);
            }
        } else {
            // Alpha is reset to 1.0 here, including the bell, to undo dimming left over from a
            // done row bound earlier in this holder.
            int[] ids = {R.id.dys_tv, R.id.time_tv, R.id.resource_tv, R.id.title_tv,
                    R.id.row2_descr_tv, R.id.row2_progress_tv, R.id.bell_ico_iv};
            for (int id : ids) {
                holder.rowLayout.findViewById(id).setAlpha((float) 1.0);
            }

            // Day label colour follows the offset: 0 gives today plus the "td0" content
            // description, negatives give past, +1 gives near, and +2 or more gives far. For
            // example, +3 uses colorFar.
            if (rowData.dayOffset == 0) {
                colorDays = colorToday;
                ((TextView) holder.rowLayout.findViewById(R.id.dys_tv)).setContentDescription("td0");
            } else if (rowData.dayOffset < 0) {
                colorDays = colorPast;
            } else if (rowData.dayOffset < 2) {
                colorDays = colorNear;
            } else {
                colorDays = colorFar;
            }
            ((TextView) holder.rowLayout.findViewById(R.id.dys_tv)).setTextColor(colorDays);

            // Clears any leftover animation on the row before changing its background; offset 0
            // rows get the highlighted today background.
            holder.rowLayout.setAnimation(null);
            if (rowData.dayOffset == 0) {
                holder.rowLayout.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.todoRowBackgroundToday));
            } else {
                holder.rowLayout.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.todoRowBackground));
            }
            ((TextView) holder.rowLayout.findViewById(R.id.time_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r2));
            ((TextView) holder.rowLayout.findViewById(R.id.resource_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r5));
            ((TextView) holder.rowLayout.findViewById(R.id.title_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((TextView) holder.rowLayout.findViewById(R.id.row2_descr_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
            ((TextView) holder.rowLayout.findViewById(R.id.row2_progress_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r1));
            ((TextView) holder.rowLayout.findViewById(R.id.row2_progress_tv)).setAlpha((float) 0.8);

            // Non-done reservation rows show their group's own drawable from groupColors.
            if (rowData.isReservation && rowData.groupId != -1) {
                ((ImageView) holder.rowLayout.findViewById(R.id.grpColor_iv))
                        .setBackgroundResource(groupColors.get(rowData.groupId));
                holder.rowLayout.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
            } else {
                holder.rowLayout.findViewById(R.id.grpColor_iv).setVisibility(View.GONE);
            }
        }
        // Hides the title and resource views when their text is empty. This relies on the texts
        // already being set, which is why onBindViewHolder calls this method last.
        if (((TextView) holder.rowLayout.findViewById(R.id.title_tv)).getText().toString().isEmpty()) {
            holder.rowLayout.findViewById(R.id.title_tv).setVisibility(View.GONE);
        } else {
            holder.rowLayout.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
        }
        boolean empty = ((TextView) holder.rowLayout.findViewById(R.id.resource_tv)).getText().toString().isEmpty();
        TextView resCatTv = (TextView) holder.rowLayout.findViewById(R.id.resource_tv);
        if(empty){
            resCatTv.setVisibility(View.GONE);
        }
        else {
            resCatTv.setVisibility(View.VISIBLE);
        }
    }

    // data
    public ArrayList<TodoItem> getItems() {
        // Returns the same list the adapter displays and changes, not a copy.
        return items;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        // Row data is rebuilt on every bind; when buildRow returns null the holder is hidden but
        // keeps its place in the list.
        final RowData rowData = buildRow(position);
        if(rowData == null) {
            holder.rowLayout.setVisibility(View.GONE);
            return;
        }
        holder.rowLayout.setVisibility(View.VISIBLE);

        // Puts every part back to a default visibility first, because a recycled holder may carry
        // another row's state.
        holder.rowLayout.findViewById(R.id.dys_tv).setVisibility(View.VISIBLE);
        holder.rowLayout.findViewById(R.id.time_tv).setVisibility(View.GONE);
        holder.rowLayout.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
        holder.rowLayout.findViewById(R.id.bell_ico_iv).setVisibility(View.VISIBLE);
        holder.rowLayout.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
        holder.rowLayout.findViewById(R.id.resource_tv).setVisibility(View.VISIBLE);


        if (!rowData.hasBell) {
            holder.rowLayout.findViewById(R.id.bell_ico_iv).setVisibility(View.GONE);
        }

        suppressCheckEvents = false;
        ((CheckBox) holder.rowLayout.findViewById(R.id.row_cb)).setOnCheckedChangeListener(null);
        ((CheckBox) holder.rowLayout.findViewById(R.id.row_cb)).setChecked(rowData.isDone);
        ((CheckBox) holder.rowLayout.findViewById(R.id.row_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                 // Flips the row's own done flag and restyles it straight away, before the
                 // database write.
                 rowData.isDone = !rowData.isDone;
                 bindRowStyle(holder, rowData);

                // save check state
                ContentValues cv = new ContentValues();
                // Done stores 1 with the current time; undone stores 0 with a -1 timestamp, which
                // buildRow reads as not done when deciding whether to show the bell.
                if (v.isChecked()) {
                    cv.put(TodoAdapter.this.activity.getString(R.string.tc_todotask_done), 1);
                    cv.put(TodoAdapter.this.activity.getString(R.string.tc_todotask_done_ts), System.currentTimeMillis());
                } else {
                    cv.put(TodoAdapter.this.activity.getString(R.string.tc_todotask_done), 0);
                    cv.put(TodoAdapter.this.activity.getString(R.string.tc_todotask_done_ts), -1L);
                }
                // Saves the state by the item's task id, then marks the data as changed for sync.
                TodoTaskDao.updateTask(((TodoItem) items.get(position)).taskId, cv, TodoAdapter.this.activity, TodoAdapter.this.db);
                SyncTriggers.markUpdated(activity,db);

                // Only ticking continues: completeEntry writes history and opens the comment
                // dialog, then a confirmation asks whether to delete the reservation or the task.
                if (v.isChecked()) {
                    // prompt the user: delete now from table or postpone
                    String instruction = "";

                    if (((TodoItem) items.get(position)).reservationId != -1) {
                        completeEntry(((TodoItem) items.get(position)).reservationId,
                                ((TodoItem) items.get(position)).taskId);
                        instruction = TodoAdapter.this.activity.getString(R.string.text_DeleteRsvQ);
                    } else {
                        completeEntry(-1,
                                ((TodoItem) items.get(position)).taskId);
                        instruction = TodoAdapter.this.activity.getString(R.string.text_DeleteTaskQ);
                    }
                    ConfirmDialogs.showConfirmDeleteDialog((CheckBox) holder.rowLayout.findViewById(R.id.row_cb), "?",
                            instruction, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    // Any button other than OK leaves the data as it is; the
                                    // history rows written by completeEntry stay either way.
                                    if (msg.arg1 != R.id.ok_btn)
                                        return false;

                                    // remove from DB if in list
                                    if (((TodoItem) items.get(position)).reservationId != -1) {
                                        ReservationRepository.deleteById(((TodoItem) items.get(position)).reservationId, activity, db);
                                    }
                                    TodoTaskDao.deleteTask(((TodoItem) items.get(position)).taskId, activity, db);
                                    // remove from list
                                    items.remove(position);
                                    activity.findViewById(R.id.refresh_btn).performClick();
                                    return false;
                                }
                            }, false);
                }
            }
        });

        // Toggles this item's expanded flag, records it as the row to animate and rebinds every
        // row.
        holder.rowLayout.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TodoItem) items.get(position)).setExpanded(!((TodoItem) items.get(position)).isExpanded());
                expandedPosition = position;
                notifyDataSetChanged();
            }
        });

        // Positive offsets get an explicit sign: 3 shows "+3", -2 shows "-2" and 0 shows "0".
        String dayOffsetStr;
        if (rowData.dayOffset > 0)
            dayOffsetStr = "" + "+" + rowData.dayOffset;
        else
            dayOffsetStr = "" + rowData.dayOffset;
        ((TextView) holder.rowLayout.findViewById(R.id.dys_tv)).setText(dayOffsetStr);

        // Reservation rows show no time of day; only plain tasks display the formatted due time.
        if (rowData.isReservation) {
            holder.rowLayout.findViewById(R.id.time_tv).setVisibility(View.GONE);
        } else {
            holder.rowLayout.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
            ((TextView) holder.rowLayout.findViewById(R.id.time_tv)).setText(rowData.timeText);
        }
        ((TextView) holder.rowLayout.findViewById(R.id.resource_tv)).setText(rowData.resourceName);
        ((TextView) holder.rowLayout.findViewById(R.id.title_tv)).setText(rowData.title);


        // Expanded reservation rows fill the details container through ReservationViewHelper,
        // using mode 2 when the task matches the reservation end and 1 otherwise. Plain tasks show
        // their description and progress lines only when those are non-empty.
        if (items.get(position).isExpanded()) {
            if (items.get(position).reservationId != -1) {
                int aptDetailsMode = 1;
                if (rowData.detailsMode) {
                    aptDetailsMode = 2;
                }
                ReservationViewHelper reservationViewHelper= new ReservationViewHelper();
                reservationViewHelper.bindReservationView(activity,db,
                        (LinearLayout) holder.rowLayout.findViewById(R.id.item_details_container_ll),
                        items.get(position).reservationId, "", aptDetailsMode);
                holder.rowLayout.findViewById(R.id.fragment_td_details).setVisibility(View.GONE);
                holder.rowLayout.findViewById(R.id.fragment_rsv_details).setVisibility(View.VISIBLE);
            } else {
                holder.rowLayout.findViewById(R.id.fragment_td_details).setVisibility(View.VISIBLE);
                holder.rowLayout.findViewById(R.id.fragment_rsv_details).setVisibility(View.GONE);

                if (rowData.description != null && !rowData.description.isEmpty()) {
                    ((TextView) holder.rowLayout.findViewById(R.id.row2_descr_tv)).setText(rowData.description);
                    holder.rowLayout.findViewById(R.id.row2_descr_tv).setVisibility(View.VISIBLE);
                } else {
                    holder.rowLayout.findViewById(R.id.row2_descr_tv).setVisibility(View.GONE);

                }
                if (rowData.progressText != null && !rowData.progressText.isEmpty()) {
                    ((TextView) holder.rowLayout.findViewById(R.id.row2_progress_tv)).setText(rowData.progressText);
                    holder.rowLayout.findViewById(R.id.row2_progress_tv).setVisibility(View.VISIBLE);
                } else {
                    holder.rowLayout.findViewById(R.id.row2_progress_tv).setVisibility(View.GONE);
                }
            }

            // The edit icon appears only on expanded rows. It opens the reservation editor
            // (request code 23047) or the task editor with task, reservation and sub-item ids
            // (request code 23042).
            holder.rowLayout.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);
            holder.rowLayout.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);
            holder.rowLayout.findViewById(R.id.row_edit_ico).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent aptEditorActivityIntent = null;
                            if (rowData.isReservation) {
                                aptEditorActivityIntent = new Intent(activity, AddReservationActivity.class);
                                aptEditorActivityIntent.putExtra("appointment_db_id", ((TodoItem) items.get(position)).reservationId);
                                activity.startActivityForResult(aptEditorActivityIntent, 23047);
                            } else {
                                aptEditorActivityIntent = new Intent(activity, CreateTaskActivity.class);
                                aptEditorActivityIntent.putExtra("td", ((TodoItem) items.get(position)).taskId); // Task ID
                                aptEditorActivityIntent.putExtra("rd", ((TodoItem) items.get(position)).reservationId); // Reservation ID
                                aptEditorActivityIntent.putExtra("sd", ((TodoItem) items.get(position)).subitemId); // Subitem ID
                                activity.startActivityForResult(aptEditorActivityIntent, 23042);
                            }
                        }
                    }
            );

            // Only the row just clicked fades in; other expanded rows appear without animating.
            if (expandedPosition == position) {
                animateDetails (
                        (LinearLayout) holder.rowLayout.findViewById(R.id.item_details_container_ll),
                        true);
            }

        } else {
            ((TextView) holder.rowLayout.findViewById(R.id.row2_descr_tv)).setText("");
            ((TextView) holder.rowLayout.findViewById(R.id.row2_progress_tv)).setText("");
            // The details container is made visible even while collapsing, so the clicked row can
            // play its fade-out. Every other collapsed row is set to GONE at once.
            holder.rowLayout.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);
            holder.rowLayout.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);

            if (expandedPosition == position) {
                animateDetails (
                        (LinearLayout) holder.rowLayout.findViewById(R.id.item_details_container_ll),
                        false);
            } else {
                holder.rowLayout.findViewById(R.id.item_details_container_ll).setVisibility(View.GONE);
            }
        }

        // Styling runs last so its empty-text checks see the texts set above.
        bindRowStyle(holder,rowData);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        // The row layout's root must be a LinearLayout, because it is cast to one here.
        LinearLayout view = (LinearLayout) li.inflate(R.layout.todolist_row, parent, false);
        return new RowHolder(view);
    }

    /**
     * Keeps only the row's root layout; each child view is looked up by id on every bind.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;

        public RowHolder(LinearLayout v) {
            super(v);
            rowLayout = v;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    // process view; falls back to the hide animation when no show animation is available
    public void animateDetails(final LinearLayout l, boolean show) {
        // A true show uses the shared fade-in. A false show leaves anim null, so the hide branch
        // replaces the fade-out's listener so that this layout is set to GONE when the fade ends.
        Animation anim = (show)? showAnimation : null;
        if (anim == null) {
            if (hideAnimation == null)
                return;
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    l.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            anim = hideAnimation;
        }
        // Starts the chosen fade on the details container.
        l.startAnimation(anim);
    }

}
