/*
 * Fills a history screen's footer from one stored history row, read through HistoryRepository by
 * its id. A -1 in the reservation start timestamp selects the task layout, and any other value
 * selects the reservation layout. Most optional text fields follow one pattern: set the text and
 * show the view when it is non-empty, or clear it and hide the view otherwise, so values from an
 * earlier row do not stay on screen. One Calendar is created and reset before each formatting
 * call. In the reservation branch, a participants value made only of digits and commas (optionally
 * led by a minus) is turned into display names through UserTable and written back to the same row.
 */
package app.history.footer;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;

import java.util.Calendar;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.ThemeUtils;
import app.reservations.core.PriceSummaryView;
import app.reservations.core.HistoryRepository;
import app.reservations.core.UserTable;

/**
 * Has no fields, so one instance can bind footers for any number of rows; every input arrives as a
 * parameter of bindFooter.
 */
public class FooterBinder {

    /**
     * Expects the activity's current layout to hold both the task and the reservation footer
     * containers and their child views, because each branch looks up both containers and every
     * lookup casts the findViewById result directly. historyId is used twice: to read the row and,
     * in the reservation branch, to write converted participant names back.
     */
    public void bindFooter(Activity activity, DatabaseHelper dbHelper, long historyId) {

        // Read history row by ID.
        ContentValues row = HistoryRepository.readHistoryValues(historyId, activity, dbHelper);
        // A missing row leaves every footer view as it was, including whichever container was
        // visible before.
        if (row == null) return; // Doesn't exist, nothing to do

        // DateTime
        Calendar calendarValue = Calendar.getInstance();
        // The completion timestamp only seeds the Calendar; each branch overwrites it before any
        // formatting, so this method never displays that value.
        calendarValue.setTimeInMillis(row.getAsLong(activity.getString(R.string.tc_hist_complete_ts)));

        //
        // FOOTER for... TASK
        //
        if (row.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)) == -1) {

            // TASK DUE DATE
            if (row.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)) != -1) {

                // Reached only when a due timestamp is stored; with -1 this block is skipped and
                // the due-date view keeps its previous text and visibility.
                calendarValue.setTimeInMillis(
                        row.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                calendarValue.setTimeInMillis(
                        row.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                // The task due date goes through formatDateTime, while the reservation start and
                // end dates go through formatDate. The null-or-empty check below hides the view
                // when the formatter returns nothing usable.
                String dueDate = DateTimeFormatter.formatDateTime(activity, calendarValue);

                if (dueDate != null && !dueDate.isEmpty()) {
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText(dueDate);
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).
                            setVisibility(View.VISIBLE);
                } else {
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).
                            setVisibility(View.GONE);
                }
            }

            // TITLE
            String title = row.getAsString(activity.getString(R.string.tc_hist_title));
            // A null or empty title hides the view instead of leaving a blank line; description
            // and progress below follow the same rule.
            if (title != null && !title.isEmpty()) {
                ((TextView)activity.findViewById(R.id.fotter_hist_td_title_tv)).setText(title);
                ((TextView)activity.findViewById(R.id.fotter_hist_td_title_tv)).
                        setVisibility(View.VISIBLE);
            } else {
                ((TextView)activity.findViewById(R.id.fotter_hist_td_title_tv)).setText("");
                ((TextView)activity.findViewById(R.id.fotter_hist_td_title_tv)).
                        setVisibility(View.GONE);
            }

            // DESCRIPTION
            String description = row.getAsString(activity.getString(R.string.tc_hist_desc));
            if (description != null && !description.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setText(description);
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).
                        setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).
                        setVisibility(View.GONE);
            }

            // PROGRESS
            String progress = row.getAsString(activity.getString(R.string.tc_hist_progress));
            if (progress != null && !progress.isEmpty()) {
                ((TextView)activity.findViewById(R.id.fotter_hist_td_progress_tv)).setText(progress);
                ((TextView)activity.findViewById(R.id.fotter_hist_td_progress_tv)).
                        setVisibility(View.VISIBLE);
            } else {
                ((TextView)activity.findViewById(R.id.fotter_hist_td_progress_tv)).setText("");
                ((TextView)activity.findViewById(R.id.fotter_hist_td_progress_tv)).
                        setVisibility(View.GONE);
            }

            // The containers are switched only after their children are filled. Hiding the
            // reservation container matters when this activity last showed a reservation row.
            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.VISIBLE);
        }
        //
        // FOOTER for... RESERVATION
        //
        else {

            // START Date
            calendarValue.setTimeInMillis(row.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
            ((TextView) activity.findViewById(R.id.rsv_start_date)).setText(DateTimeFormatter.formatDate(activity, calendarValue));

            // END Date
            calendarValue.setTimeInMillis(row.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)));
            ((TextView) activity.findViewById(R.id.rsv_end_date)).setText(DateTimeFormatter.formatDate(activity, calendarValue));
            // The end date is made visible here because the threshold check further down may have
            // hidden it during an earlier bind; that check can hide it again for this row.
            activity.findViewById(R.id.rsv_end_date).setVisibility(View.VISIBLE);

            // ICONS for start/end of rsv
            if (row.getAsInteger(activity.getString(R.string.tc_hist_rsv_end_task)) == 0) // start of rsv
            {
                ((ImageView) activity.findViewById(R.id.rsv_start_ico)).setVisibility(View.VISIBLE);
                ((ImageView) activity.findViewById(R.id.rsv_end_ico)).setVisibility(View.GONE);
                ((TextView) activity.findViewById(R.id.rsv_start_date)).
                        setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                ((TextView) activity.findViewById(R.id.rsv_start_date)).setTypeface(null, Typeface.BOLD);
                ((TextView) activity.findViewById(R.id.rsv_end_date)).
                        setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
                ((TextView) activity.findViewById(R.id.rsv_end_date)).setTypeface(null, Typeface.ITALIC);
            } else // end of rsv
            {
                ((ImageView) activity.findViewById(R.id.rsv_start_ico)).setVisibility(View.GONE);
                ((ImageView) activity.findViewById(R.id.rsv_end_ico)).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.rsv_start_date)).
                        setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
                ((TextView) activity.findViewById(R.id.rsv_start_date)).setTypeface(null, Typeface.ITALIC);
                ((TextView) activity.findViewById(R.id.rsv_end_date)).
                        setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                ((TextView) activity.findViewById(R.id.rsv_end_date)).setTypeface(null, Typeface.BOLD);
            }

            // Hide end of reservation when no real end timestamp is stored
            if(row.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)) < 50065408L) {
                ((ImageView) activity.findViewById(R.id.rsv_end_ico)).setVisibility(View.GONE);
                ((TextView) activity.findViewById(R.id.rsv_end_date)).setVisibility(View.GONE);
            }

            //(hide) Employee name
            activity.findViewById(R.id.fotter_rsv_employee_tv).setVisibility(View.GONE);

            // Duration label
            ((TextView) activity.findViewById(R.id.rsv_date_dur_tv)).
                    setText(row.getAsString(activity.getString(R.string.tc_hist_rsv_dur)));
            // The duration is shown as the stored text, with no reformatting and no empty check,
            // unlike most fields that follow.
            activity.findViewById(R.id.rsv_date_dur_tv).setVisibility(View.VISIBLE);


            // TITLE
            String title = row.getAsString(activity.getString(R.string.tc_hist_title));
            if (!title.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_title_tv)).setText(title);
                activity.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_title_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.GONE);
            }

            // ADULTS & CHILDREN
            String adultsAndChildren = "";
            // Each count is added only when it is above zero, written as the label string, two
            // spaces and the stored number. Example: 2 adults and 0 children give the text_AdultsC
            // text, two spaces and "2". With 1 child as well, " / " and the text_ChildrenC text
            // with "1" are appended.
            if(row.getAsInteger(activity.getString(R.string.tc_hist_rsv_adults_cnt)) > 0) {
                adultsAndChildren += activity.getString(R.string.text_AdultsC) + "  " +
                        row.getAsString(activity.getString(R.string.tc_hist_rsv_adults_cnt));
            }
            if(row.getAsInteger(activity.getString(R.string.tc_hist_rsv_children_cnt)) > 0) {
                // The separator is added only when an adults part already exists, so a
                // children-only value has no leading " / ".
                if(!adultsAndChildren.isEmpty()) adultsAndChildren += " / ";
                adultsAndChildren += activity.getString(R.string.text_ChildrenC) + "  " +
                        row.getAsString(activity.getString(R.string.tc_hist_rsv_children_cnt));
            }
            // Counts that are both zero or below leave the string empty, which hides the view.
            if(!adultsAndChildren.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_adults_children_tv)).
                        setText(adultsAndChildren);
                activity.findViewById(R.id.fotter_rsv_adults_children_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_adults_children_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_adults_children_tv).setVisibility(View.GONE);
            }

            // PARTICIPANTS
            String participants = row.getAsString(
                    activity.getString(R.string.tc_hist_rsv_participants_text));
            // Convert participantsIds -> participantsText and
            // store it into history table to prevent future conversions:
            if (participants.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                // matches() must cover the whole string, so "12,7" or "-3" match, while "12 7", a
                // name, or an empty string do not. The raw text, including any leading minus, goes
                // to getDisplayNames, and its result replaces participants for both display and
                // storage.
                String participantsConverted = UserTable.getDisplayNames(activity,
                        dbHelper, participants);
                participants = participantsConverted;
                // Save it to history...
                ContentValues contentValuesHistory = new ContentValues();
                // Only the participants column is put into the values passed to updateHistory.
                contentValuesHistory.put(activity.getString(R.string.tc_hist_rsv_participants_text),
                        participants);
                // If the converted text contains characters other than digits, commas and a
                // leading minus, later binds of this row no longer match the pattern and skip both
                // the lookup and this write.
                HistoryRepository.updateHistory(historyId, contentValuesHistory, activity,
                        dbHelper);
            }
            // The null check also covers a null result from the conversion above.
            if (participants != null && !participants.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_participants_tv)).
                        setText(participants);
                activity.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_participants_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.GONE);
            }

            // RESOURCES
            String resources = row.getAsString(
                    activity.getString(R.string.tc_hist_rsv_resource_text));
            // Resources and services are stored as ready-made text and are shown without any
            // conversion.
            if (resources != null && !resources.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_resource_tv)).setText(resources);
                activity.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_resource_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.GONE);
            }

            // SERVICES
            String services = row.getAsString(
                    activity.getString(R.string.tc_hist_rsv_services_text));
            if (services != null && !services.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_srvcs_tv)).setText(services);
                activity.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_srvcs_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.GONE);
            }


            // Payments/Finance Totals
            if ((row.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal)) > 0.0) ||
                    (row.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount)) > 0.0) ||
                    (row.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance)) > 0.0) ||
                    (row.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)) > 0.0))
            {
                (new PriceSummaryView()).updatePriceLabels(
                        (TableLayout) activity.findViewById(R.id.payments_fragment),
                        row.getAsString(activity.getString(R.string.tc_hist_rsv_paymentUnit)),
                        row.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal)),
                        row.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount)),
                        row.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance)),
                        row.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)));
                // The payments table is shown when at least one of total, discount, advance or
                // deposit is above zero. A new PriceSummaryView fills its labels with the stored
                // unit and the four amounts. When all four are zero or below, the table is hidden
                // and its labels keep whatever they held before.
                activity.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);
            } else {
                activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);
            }


            // DESCRIPTION
            String description = row.getAsString(activity.getString(R.string.tc_hist_desc));
            // Description and progress use the same text columns as in the task branch, but write
            // into the reservation-specific views.
            if (description != null && !description.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_descr_tv)).setText(description);
                activity.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_descr_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.GONE);
            }

            // PROGRESS
            String progress = row.getAsString(activity.getString(R.string.tc_hist_progress));
            if (progress != null && !progress.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_progress_tv)).setText(progress);
                activity.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_progress_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.GONE);
            }

            // Mirrors the task branch's container switch, hiding a task container that may still
            // be visible from a previously bound task row.
            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.VISIBLE);
        }
    }
}
