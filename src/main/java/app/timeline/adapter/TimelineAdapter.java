/*
 * Feeds a RecyclerView with a timeline of stored history records, each either a reservation or a
 * task. onCreateViewHolder inflates one row layout, and onBindViewHolder loads the record's values
 * through HistoryRepository by id to fill the row's header line. Tapping a header flips that
 * item's expanded flag, stores the position in expandedPosition and rebinds every row. An expanded
 * row gets an edit icon and a details container filled by bindFooter, which has one branch for
 * reservations and one for tasks. expandedPosition chooses the single row that animates; other
 * rows show or hide at once.
 */
package app.timeline.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.history.ActEditHistoryEntry;
import gmin.app.reservations.ds.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.HistoryRepository;
import app.reservations.core.PriceSummaryView;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;

/**
 * One row layout serves both kinds of record, and holders are recycled, so each bind sets the
 * visibility of every view it may have changed in an earlier bind.
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.RowHolder> {

    /**
     * Passed into every HistoryRepository and UserTable call; the adapter never opens or closes
     * it.
     */
    private DatabaseHelper store;
    /**
     * Used for string keys, theme lookups and launching the edit screen; the constructor accepts
     * only ActTimeLineRsv.
     */
    private Activity activity;

    /**
     * Kept as the caller's list, not a copy; each item's id keys the lookups, isReservation picks
     * the branch and expanded holds the toggle state across rebinds.
     */
    private ArrayList<HistoryItem> entries;
    private boolean dirty = false;

    /**
     * Both animations are built once in the constructor and shared by every row.
     */
    Animation fadeIn;
    Animation fadeOut;

    /**
     * Starts at -1 so that no row animates until the first header tap; it keeps its value until
     * the next tap, so any rebind of that position plays the animation again.
     */
    private int expandedPosition = -1;

    /**
     * Holds only the inflated root; child views are looked up by id on every bind.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout row;

        public RowHolder(LinearLayout v) {
            super(v);
            row = v;
        }
    }

    public TimelineAdapter(ActTimeLineRsv act, DatabaseHelper st, ArrayList<HistoryItem> is) {
        activity = act;
        store = st;
        entries = is;

        // Fades alpha from 0 to 1 over 300 ms; its listener has empty callbacks.
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(300);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }

        });


        // Fades alpha from 1 to 0 over 120 ms; animateDetails attaches its listener on each use.
        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(120);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The same layout is used whatever viewType is passed in.
        int layDef = R.layout.timeline_row_rsv;
        LinearLayout v = (LinearLayout) inflater.inflate(layDef, parent, false);

        RowHolder vh = new RowHolder(v);

        return vh;
    }

    /**
     * With visible true it plays the fade-in on a container the caller has already made visible;
     * with false it plays the fade-out and hides the container only when that fade ends.
     */
    public void animateDetails(final LinearLayout cont, boolean visible) {

        Animation anim = fadeIn;

        // falls back to the fade-out (which hides the container) when not showing or no fade-in exists
        if (!visible || anim == null) {
            if (fadeOut == null) {
                return;
            }

            // An Animation holds one listener, so each call replaces the previous one; if two rows
            // fade out before the first fade ends, only the container captured last is set to
            // GONE.
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    cont.setVisibility(View.GONE);
                }
            });

            anim = fadeOut;
        }

        // Starting the animation leaves the container's visibility unchanged for the fade-in; for
        // the fade-out, the listener above sets it.
        cont.startAnimation(anim);
    }

    /**
     * The position is captured as a final value by the click listeners below, which is why the
     * lint warning is suppressed.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(RowHolder holder, @SuppressLint("RecyclerView") final int position) {

        // Resets the header before filling it: the date is always shown, the employee line never
        // appears in the header, and the title is shown again only for tasks.
        holder.row.findViewById(R.id.row_date_tv).setVisibility(View.VISIBLE);
        holder.row.findViewById(R.id.row_rsv_employee_tv).setVisibility(View.GONE);
        holder.row.findViewById(R.id.row_title_tv).setVisibility(View.GONE);

        Calendar calendar = Calendar.getInstance();

        // The icon is the only header view set from the list item alone, before any stored values
        // are read.
        if (entries.get(position).isReservation) {
            ((ImageView) holder.row.findViewById(R.id.row_ico)).setImageResource(ThemeUtils.getThemeResourceId(activity, R.attr.ic_go2cal_drawable));
        } else {
            ((ImageView) holder.row.findViewById(R.id.row_ico)).setImageResource(ThemeUtils.getThemeResourceId(activity, R.attr.ic_tdl_tasksonly_drawable));
            // Tasks never show a resource; for reservations that view's visibility is decided
            // below once the stored values are read.
            holder.row.findViewById(R.id.row_rsv_resource_tv).setVisibility(View.GONE);
            holder.row.findViewById(R.id.row_rsv_employee_tv).setVisibility(View.GONE);
        }

        // When the lookup returns null or no values, the date, resource and title views are left
        // as they were from the last bind.
        ContentValues histItem = HistoryRepository.readHistoryValues(this.entries.get(position).id, activity, store);
        if (histItem != null && histItem.size() > 0) {
            if (entries.get(position).isReservation) {
                // A null or empty resource text clears and hides the view, so no text remains from
                // a previous record.
                String str = histItem.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text));
                if (str != null && !str.isEmpty()) {
                    ((TextView) holder.row.findViewById(R.id.row_rsv_resource_tv)).setText(str);
                    holder.row.findViewById(R.id.row_rsv_resource_tv).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) holder.row.findViewById(R.id.row_rsv_resource_tv)).setText("");
                    holder.row.findViewById(R.id.row_rsv_resource_tv).setVisibility(View.GONE);
                }

                histItem.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));

                // An end_task of 0 shows the start time, and anything else shows the end; e.g.
                // with end_task 1, from_ts 1000 and to_ts 5000, the calendar is set to 5000, and
                // only the date is formatted.
                long dt = histItem.getAsInteger(activity.getString(R.string.tc_hist_rsv_end_task)) == 0 ? histItem.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)) : histItem.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts));
                calendar.setTimeInMillis(dt);
                String date = DateTimeFormatter.formatDate(activity, calendar);
                ((TextView) holder.row.findViewById(R.id.row_date_tv)).setText(date);

            } else {
                // Tasks take their time from the list item, not from the stored values, and show
                // both date and time.
                calendar.setTimeInMillis(this.entries.get(position).timestamp);
                String date = DateTimeFormatter.formatDateTime(activity, calendar);
                ((TextView) holder.row.findViewById(R.id.row_date_tv)).setText(date);

                ((TextView) holder.row.findViewById(R.id.row_title_tv)).setText(histItem.getAsString(activity.getString(R.string.tc_hist_title)));
                holder.row.findViewById(R.id.row_title_tv).setVisibility(View.VISIBLE);
            }
        }

        // Each header click flips the flag of the item at the position captured during this bind,
        // then rebinds every row so each one reads its flag again.
        holder.row.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                entries.get(position).expanded = !entries.get(position).expanded;
                expandedPosition = position;
                notifyDataSetChanged();
            }
        });

        // The expanded flag alone decides this branch; expandedPosition only decides whether the
        // change is animated.
        if (entries.get(position).expanded) {

            holder.row.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);
            holder.row.findViewById(R.id.row_edit_ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The edit screen receives the record id as the "id" extra, and 9301 is the
                    // request code the activity receives with the result.
                    Intent intent = new Intent(activity, ActEditHistoryEntry.class);
                    intent.putExtra("id", entries.get(position).id);
                    activity.startActivityForResult(intent, 9301);
                }
            });

            // The footer is filled before the container is made visible, so it appears with the
            // current record's values.
            bindFooter(holder, position);
            holder.row.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);

            // Only the row that was just tapped fades in; other expanded rows are shown without
            // animation.
            if (expandedPosition == position) {
                animateDetails((LinearLayout) holder.row.findViewById(R.id.item_details_container_ll), true);
            }

        } else {

            // A collapsed row hides its edit icon, so recycled holders do not keep a listener from
            // an expanded row visible.
            holder.row.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);
            View v = holder.row.findViewById(R.id.item_details_container_ll);

            // The tapped row fades out and is hidden when the fade ends; every other collapsed row
            // is hidden at once.
            if (expandedPosition == position) {
                animateDetails((LinearLayout) v, false);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        if (entries == null) {
            return 0;
        }

        return entries.size();
    }

    /**
     * Reads the record again by id and fills the details container; a null result returns early
     * and leaves the footer views as they were. The completion date is set first, then one of two
     * sections is filled and the other is hidden.
     */
    private void bindFooter(RowHolder holder, final int position) {

        ContentValues histItem = HistoryRepository.readHistoryValues(entries.get(position).id, activity, store);
        if (histItem == null) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // The completion timestamp is read as a Long, so the calendar is reused below for the
        // reservation dates.
        calendar.setTimeInMillis(histItem.getAsLong(activity.getString(R.string.tc_hist_complete_ts)));

        // Both fields are non-negative, so the sum is 0 only at exactly 00:00; e.g. 00:00 gives
        // the date alone, while 00:15 gives 0 + 15 = 15 and so the date with time.
        if (calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) == 0) {
            String date = DateTimeFormatter.formatDate(activity, calendar);
            ((TextView) holder.row.findViewById(R.id.row2_completed_date_tv)).setText(date);
        } else {
            String date = DateTimeFormatter.formatDateTime(activity, calendar);
            ((TextView) holder.row.findViewById(R.id.row2_completed_date_tv)).setText(date);
        }

        holder.row.findViewById(R.id.row2_completed_date_tv).setVisibility(View.VISIBLE);
        // dt is reused below as a scratch string for several unrelated fields.
        String dt = histItem.getAsString(activity.getString(R.string.tc_hist_closing_comment));
        if (dt != null && !dt.isEmpty()) {
            ((TextView) holder.row.findViewById(R.id.row2_closing_comment_tv)).setText(dt);
            holder.row.findViewById(R.id.row2_closing_comment_tv).setVisibility(View.VISIBLE);
        } else {
            ((TextView) holder.row.findViewById(R.id.row2_closing_comment_tv)).setText("");
            holder.row.findViewById(R.id.row2_closing_comment_tv).setVisibility(View.GONE);
        }

        // The reservation branch fills the fotter_rsv views and ends by showing fotter_rsv_info_ll
        // over the task section.
        if (entries.get(position).isReservation) {

            // A non-empty employee name is framed by asterisks, e.g. "X" becomes "* X *".
            String empl = histItem.getAsString(activity.getString(R.string.tc_hist_rsv_employee_text));
            if (empl != null && !empl.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_employee_tv)).setText("* " + empl + " *");
                holder.row.findViewById(R.id.fotter_rsv_employee_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_employee_tv)).setText("");
                holder.row.findViewById(R.id.fotter_rsv_employee_tv).setVisibility(View.GONE);
            }

            // The calendar holds the start time when the start date is formatted below.
            calendar.setTimeInMillis(histItem.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
            // Above 1000000, to_ts is formatted as an end date with a day count; at or below it,
            // the dates and icons are hidden and the stored duration text is shown instead.
            if (histItem.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)) > 1000000) {

                String date = DateTimeFormatter.formatDate(activity, calendar);
                ((TextView) holder.row.findViewById(R.id.rsv_start_date)).setText(date);
                ((TextView) holder.row.findViewById(R.id.rsv_start_date)).setVisibility(View.VISIBLE);

                // The same calendar is moved to the end time after the start date has been set.
                calendar.setTimeInMillis(histItem.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)));
                date = DateTimeFormatter.formatDate(activity, calendar);
                ((TextView) holder.row.findViewById(R.id.rsv_end_date)).setText(date);
                ((TextView) holder.row.findViewById(R.id.rsv_end_date)).setVisibility(View.VISIBLE);

                // Passes the span in milliseconds, e.g. from_ts 0 and to_ts 172800000 pass
                // 172800000 to formatDaysCount.
                date = DateTimeFormatter.formatDaysCount(activity, histItem.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)) - histItem.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
                ((TextView) holder.row.findViewById(R.id.rsv_date_dur_tv)).setText(date);

                // Uses the same end_task test as the header date: 0 marks the start with its icon
                // in bold theme white and shows the end in gray italics, and any other value
                // reverses this.
                if (histItem.getAsInteger(activity.getString(R.string.tc_hist_rsv_end_task)) == 0) {
                    ((ImageView) holder.row.findViewById(R.id.rsv_start_ico)).setVisibility(View.VISIBLE);
                    ((ImageView) holder.row.findViewById(R.id.rsv_end_ico)).setVisibility(View.GONE);

                    ((TextView) holder.row.findViewById(R.id.rsv_start_date)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    ((TextView) holder.row.findViewById(R.id.rsv_start_date)).setTypeface(null, Typeface.BOLD);

                    ((TextView) holder.row.findViewById(R.id.rsv_end_date)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
                    ((TextView) holder.row.findViewById(R.id.rsv_end_date)).setTypeface(null, Typeface.ITALIC);
                } else {
                    ((ImageView) holder.row.findViewById(R.id.rsv_start_ico)).setVisibility(View.GONE);
                    ((ImageView) holder.row.findViewById(R.id.rsv_end_ico)).setVisibility(View.VISIBLE);

                    ((TextView) holder.row.findViewById(R.id.rsv_start_date)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
                    ((TextView) holder.row.findViewById(R.id.rsv_start_date)).setTypeface(null, Typeface.ITALIC);

                    ((TextView) holder.row.findViewById(R.id.rsv_end_date)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                    ((TextView) holder.row.findViewById(R.id.rsv_end_date)).setTypeface(null, Typeface.BOLD);
                }
            } else {
                // With no end date, both dates and both icons are hidden, so a recycled row shows
                // none of them.
                holder.row.findViewById(R.id.rsv_start_date).setVisibility(View.GONE);
                holder.row.findViewById(R.id.rsv_start_ico).setVisibility(View.GONE);
                holder.row.findViewById(R.id.rsv_end_date).setVisibility(View.GONE);
                holder.row.findViewById(R.id.rsv_end_ico).setVisibility(View.GONE);

                dt = histItem.getAsString(activity.getString(R.string.tc_hist_rsv_dur));
                ((TextView) holder.row.findViewById(R.id.rsv_date_dur_tv)).setText(dt);
            }

            // The duration line is shown in both cases, filled either by the day count or by the
            // stored text.
            holder.row.findViewById(R.id.rsv_date_dur_tv).setVisibility(View.VISIBLE);

            // The title is shown only when it is non-empty.
            dt = histItem.getAsString(activity.getString(R.string.tc_hist_title));
            if (!dt.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_title_tv)).setText(dt);
                holder.row.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_title_tv)).setText("");
                holder.row.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.GONE);
            }

            // Both counts are unboxed from the stored Integer values; the displayed digits are
            // read again as strings below.
            int adultsCnt = histItem.getAsInteger(activity.getString(R.string.tc_hist_rsv_adults_cnt));
            int childrenCnt = histItem.getAsInteger(activity.getString(R.string.tc_hist_rsv_children_cnt));

            String adultsAndChildren = "";

            // Each count appears only when positive; e.g. 2 adults and 1 child give the adults
            // label, two spaces and 2, then " / ", then the children label, two spaces and 1.
            if (adultsCnt > 0) {
                adultsAndChildren = activity.getString(R.string.text_AdultsC) + "  " + histItem.getAsString(activity.getString(R.string.tc_hist_rsv_adults_cnt));
            }

            if (childrenCnt > 0) {
                // The separator is added only when an adults part already exists, so children
                // alone never start with " / ".
                if (!adultsAndChildren.isEmpty()) {
                    adultsAndChildren = adultsAndChildren + " / ";
                }

                adultsAndChildren = adultsAndChildren + activity.getString(R.string.text_ChildrenC) + "  " + histItem.getAsString(activity.getString(R.string.tc_hist_rsv_children_cnt));
            }

            if (!adultsAndChildren.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_adults_children_tv)).setText(adultsAndChildren);
                holder.row.findViewById(R.id.fotter_rsv_adults_children_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_adults_children_tv)).setText("");
                holder.row.findViewById(R.id.fotter_rsv_adults_children_tv).setVisibility(View.GONE);
            }

            String participants = histItem.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));

            // participants still stored as a list of ids: resolve them to text and store the result
            if (participants.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                participants = UserTable.getDisplayNames(activity, store, participants);

                ContentValues vals = new ContentValues();
                vals.put(activity.getString(R.string.tc_hist_rsv_participants_text), participants);

                // The resolved text is written back under the same record id, so later binds read
                // the names directly.
                HistoryRepository.updateHistory(this.entries.get(position).id, vals, activity, store);
            }

            // The local value is shown, so the resolved names appear on this bind without reading
            // the record again.
            if (participants != null && !participants.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_participants_tv)).setText(participants);
                holder.row.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_participants_tv)).setText("");
                holder.row.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.GONE);
            }

            String resource = histItem.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text));
            if (resource != null && !resource.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_resource_tv)).setText(resource);
                holder.row.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_resource_tv)).setText("");
                holder.row.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.GONE);
            }

            String services = histItem.getAsString(activity.getString(R.string.tc_hist_rsv_services_text));
            if (services != null && !services.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_srvcs_tv)).setText(services);
                holder.row.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_srvcs_tv)).setText("");
                holder.row.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.GONE);
            }

            // The payment table appears when any of the total, discount, advance or deposit is
            // above zero; all zero hides it.
            if (histItem.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal)) > 0
                || histItem.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount)) > 0
                    || histItem.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance)) > 0
                        || histItem.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)) > 0) {

                // A new PriceSummaryView is made on each bind and fills the row's payments table
                // with the unit and the four amounts.
                PriceSummaryView psv = new PriceSummaryView();
                psv.updatePriceLabels((TableLayout) holder.row.findViewById(R.id.payments_fragment)
                        , histItem.getAsString(activity.getString(R.string.tc_hist_rsv_paymentUnit))
                        , histItem.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal))
                        , histItem.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount))
                        , histItem.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance))
                        , histItem.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)));

                holder.row.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);

            } else {
                holder.row.findViewById(R.id.payments_fragment).setVisibility(View.GONE);
            }

            // The description and progress lines follow the same rule: non-empty text is shown,
            // and anything else is cleared and hidden.
            String desc = histItem.getAsString(activity.getString(R.string.tc_hist_desc));
            if (desc != null && !desc.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_descr_tv)).setText(desc);
                holder.row.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_descr_tv)).setText("");
                holder.row.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.GONE);
            }

            String progress = histItem.getAsString(activity.getString(R.string.tc_hist_progress));
            if (progress != null && !progress.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_progress_tv)).setText(progress);
                holder.row.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_rsv_progress_tv)).setText("");
                holder.row.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.GONE);
            }

            // Only one of the two footer sections is visible at a time; a recycled row may have
            // shown the other one.
            holder.row.findViewById(R.id.fotter_td_info_ll).setVisibility(View.GONE);
            holder.row.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.VISIBLE);

        } else {

            // A due timestamp of -1 skips this block, so the due-date view keeps the text and
            // visibility from its last bind.
            if (histItem.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)) != -1) {

                calendar.setTimeInMillis(histItem.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                calendar.setTimeInMillis(histItem.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                dt = DateTimeFormatter.formatDateTime(activity, calendar);
                if (dt != null && !dt.isEmpty()) {
                    ((TextView) holder.row.findViewById(R.id.fotter_hist_td_due_date_tv)).setText(dt);
                    ((TextView) holder.row.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) holder.row.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                    ((TextView) holder.row.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.GONE);
                }
            }

            // The task title, description and progress are each cleared and hidden when null or
            // empty.
            dt = histItem.getAsString(activity.getString(R.string.tc_hist_title));
            if (dt != null && !dt.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_title_tv)).setText(dt);
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_title_tv)).setText("");
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.GONE);
            }

            dt = histItem.getAsString(activity.getString(R.string.tc_hist_desc));
            if (dt != null && !dt.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_desc_tv)).setText(dt);
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_desc_tv)).setText("");
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.GONE);
            }

            dt = histItem.getAsString(activity.getString(R.string.tc_hist_progress));
            if (dt != null && !dt.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_progress_tv)).setText(dt);
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_progress_tv)).setText("");
                ((TextView) holder.row.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.GONE);
            }

            // Mirrors the end of the reservation branch: the task section is shown and the
            // reservation section is hidden.
            holder.row.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.GONE);
            holder.row.findViewById(R.id.fotter_td_info_ll).setVisibility(View.VISIBLE);
        }
    }

}
