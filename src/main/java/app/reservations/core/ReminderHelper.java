/*
 * Translates integer reminder codes into an alarm time, a display label and a themed icon, maps
 * popup button IDs back to codes, and shows the popup where the user picks one. showReminderPopup
 * labels each listed button with reminderLabel. On a click it dismisses the popup and passes the
 * code from reminderCodeForButton, with the button's text, to the caller's Handler.Callback
 * through sendReminderChoice. The switches in all four mapping methods must agree on what each
 * code means. No state is kept between calls.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.reservations.ds.free.R;

import java.util.Calendar;

import ui.PopupDialog;

// Reminder codes: -1 none, 1..3 same day at 7:00/8:00/11:00,
// 4..7 day before at 8:00/11:00/16:00/19:00, 8..13 5m/15m/30m/1h/2h/4h before.
public class ReminderHelper {

    // Builds the calendar time for the reminder.
    public static long computeReminderTime(int rmdType, long startTime) {
        // Calendar.getInstance works in the device's default time zone, so the day shift and fixed
        // hours below are local wall-clock times.
        Calendar rmdTimeIn = Calendar.getInstance();
        rmdTimeIn.setTimeInMillis(startTime);
        // Only seconds are cleared, so every result other than -1 keeps the start's millisecond
        // part.
        rmdTimeIn.set(Calendar.SECOND, 0);
        // Apply reminder to the start time.
        switch(rmdType) {
            // Codes 1 to 3 keep the start's date and replace only hour and minute, so the result
            // can fall after the start: a start at 06:30 with code 3 gives 11:00 the same day.
            case 1:
                rmdTimeIn.set(Calendar.HOUR_OF_DAY, 7); rmdTimeIn.set(Calendar.MINUTE, 0);
                break; // 7:00 AM same day
            case 2:
                rmdTimeIn.set(Calendar.HOUR_OF_DAY, 8); rmdTimeIn.set(Calendar.MINUTE, 0);
                break; // 8:00 AM same day
            case 3:
                rmdTimeIn.set(Calendar.HOUR_OF_DAY, 11); rmdTimeIn.set(Calendar.MINUTE, 0);
                break; // 11:00 AM same day
            // Codes 4 to 7 step back one calendar day before fixing the hour, and Calendar rolls
            // the month and year as needed: a start on the first of a month gives the last day of
            // the previous month.
            case 4:
                rmdTimeIn.add(Calendar.DATE,-1); rmdTimeIn.set(Calendar.HOUR_OF_DAY, 8); rmdTimeIn.set(Calendar.MINUTE, 0);
                break; // 8:00 AM day before
            case 5:
                rmdTimeIn.add(Calendar.DATE,-1); rmdTimeIn.set(Calendar.HOUR_OF_DAY, 11); rmdTimeIn.set(Calendar.MINUTE, 0);
                break; // 11:00 AM day before
            case 6:
                rmdTimeIn.add(Calendar.DATE,-1); rmdTimeIn.set(Calendar.HOUR_OF_DAY, 16); rmdTimeIn.set(Calendar.MINUTE, 0);
                break; // 4:00 PM day before
            case 7:
                rmdTimeIn.add(Calendar.DATE,-1); rmdTimeIn.set(Calendar.HOUR_OF_DAY, 19); rmdTimeIn.set(Calendar.MINUTE, 0);
                break; // 7:00 PM day before
            // Codes 8 to 13 subtract a fixed number of minutes, and Calendar carries the change
            // into the hour and date: a start at 00:10 with code 9 gives 23:55 the day before.
            case 8:
                rmdTimeIn.add( Calendar.MINUTE,-5);
                break; // 5 minutes before
            case 9:
                rmdTimeIn.add( Calendar.MINUTE,-15);
                break; // 15 minutes before
            case 10:
                rmdTimeIn.add( Calendar.MINUTE,-30);
                break; // 30 minutes before
            case 11:
                rmdTimeIn.add( Calendar.MINUTE,-60);
                break; // 1 hour before
            case 12:
                rmdTimeIn.add( Calendar.MINUTE,-120);
                break; // 2 hour before
            case 13:
                rmdTimeIn.add( Calendar.MINUTE,-240);
                break; // 4 hour before
            // Any code outside 1 to 13 leaves the time as it was apart from the zeroed seconds, so
            // an unknown code such as 0 returns the start minute itself.
            default:
                break;
        }
        // Reminder disabled: no time.
        if(rmdType == -1)
            return -1;
        return rmdTimeIn.getTimeInMillis();
    }

    /**
     * Codes 1 to 7 give the hour and minute formatted by DateTimeFormatter.formatTime, with the
     * day-before string appended after a space for 4 to 7. Codes 8 to 13 give a number followed by
     * the minutes or hours unit string, -1 gives the text_No string, and any other code gives an
     * empty string. Only hour and minute reach the formatter, so the date shift in cases 4 to 7
     * never changes the label.
     */
    public static String reminderLabel(Context c, int rmdType) {
        Calendar rmdTimeIn = Calendar.getInstance();
        rmdTimeIn.set(Calendar.SECOND, 0);
        String rLabel = "";
        switch(rmdType) {
            case 1:
                rmdTimeIn.set(Calendar.HOUR_OF_DAY, 7); rmdTimeIn.set(Calendar.MINUTE, 0);
                rLabel = DateTimeFormatter.formatTime(c, rmdTimeIn.get(Calendar.HOUR_OF_DAY), rmdTimeIn.get(Calendar.MINUTE)); // 7:00 AM same day
                break;
            case 2:
                rmdTimeIn.set(Calendar.HOUR_OF_DAY, 8); rmdTimeIn.set(Calendar.MINUTE, 0);
                rLabel = DateTimeFormatter.formatTime(c, rmdTimeIn.get(Calendar.HOUR_OF_DAY), rmdTimeIn.get(Calendar.MINUTE)); // 8:00 AM same day
                break;
            case 3:
                rmdTimeIn.set(Calendar.HOUR_OF_DAY, 11); rmdTimeIn.set(Calendar.MINUTE, 0);
                rLabel = DateTimeFormatter.formatTime(c, rmdTimeIn.get(Calendar.HOUR_OF_DAY), rmdTimeIn.get(Calendar.MINUTE)); // 11:00 AM same day
                break;
            case 4:
                rmdTimeIn.add(Calendar.DATE,-1); rmdTimeIn.set(Calendar.HOUR_OF_DAY, 8); rmdTimeIn.set(Calendar.MINUTE, 0);
                rLabel = DateTimeFormatter.formatTime(c, rmdTimeIn.get(Calendar.HOUR_OF_DAY), rmdTimeIn.get(Calendar.MINUTE)) + " " + c.getString(R.string.text_rmd_dayBefore);  // 8:00 AM day before
                break;
            case 5:
                rmdTimeIn.add(Calendar.DATE,-1); rmdTimeIn.set(Calendar.HOUR_OF_DAY, 11); rmdTimeIn.set(Calendar.MINUTE, 0);
                rLabel = DateTimeFormatter.formatTime(c, rmdTimeIn.get(Calendar.HOUR_OF_DAY), rmdTimeIn.get(Calendar.MINUTE)) + " " + c.getString(R.string.text_rmd_dayBefore);  // 11:00 AM day before
                break;
            case 6:
                rmdTimeIn.add(Calendar.DATE,-1); rmdTimeIn.set(Calendar.HOUR_OF_DAY, 16); rmdTimeIn.set(Calendar.MINUTE, 0);
                rLabel = DateTimeFormatter.formatTime(c, rmdTimeIn.get(Calendar.HOUR_OF_DAY), rmdTimeIn.get(Calendar.MINUTE)) + " " + c.getString(R.string.text_rmd_dayBefore);  // 4:00 PM day before
                break;
            case 7:
                rmdTimeIn.add(Calendar.DATE,-1); rmdTimeIn.set(Calendar.HOUR_OF_DAY, 19); rmdTimeIn.set(Calendar.MINUTE, 0);
                rLabel = DateTimeFormatter.formatTime(c, rmdTimeIn.get(Calendar.HOUR_OF_DAY), rmdTimeIn.get(Calendar.MINUTE)) + " " + c.getString(R.string.text_rmd_dayBefore);  // 7:00 PM day before
                break;
            case 8:
                rLabel = "5 " + c.getString(R.string.text_unit_minutes);
                break; // 5 minutes before
            case 9:
                rLabel = "15 " + c.getString(R.string.text_unit_minutes);
                break; // 15 minutes before
            case 10:
                rLabel = "30 " + c.getString(R.string.text_unit_minutes);
                break; // 30 minutes before
            case 11:
                rLabel = "1 " + c.getString(R.string.text_unit_hours);
                break; // 1 hour before
            case 12:
                rLabel = "2 " + c.getString(R.string.text_unit_hours);
                break; // 2 hour before
            case 13:
                rLabel = "4 " + c.getString(R.string.text_unit_hours);
                break; // 4 hour before
            case -1:
                rLabel = c.getString(R.string.text_No);
                break; // No reminder
            default:
                break;
        }
        return rLabel;
    }

    /**
     * Resolves a theme attribute to a drawable resource ID through ThemeUtils.getThemeResourceId.
     * Codes 1 to 3 use the same-day attributes and 4 to 7 the day-before ones, while -1 and every
     * code outside 1 to 13 fall through to the off icon.
     */
    public static int reminderIconId(Context c, int rmdType) {
        int iconId;
        switch(rmdType) {
            case 1:   iconId = R.attr.ic_clock2_7am_td_drawable; break;
            case 2:   iconId = R.attr.ic_clock2_8am_td_drawable; break;
            case 3:   iconId = R.attr.ic_clock2_11am_td_drawable; break;
            case 4:   iconId = R.attr.ic_clock2_8am_drawable; break;
            case 5:   iconId = R.attr.ic_clock2_11am_drawable; break;
            case 6:   iconId = R.attr.ic_clock2_4pm_drawable; break;
            case 7:   iconId = R.attr.ic_clock2_7pm_drawable; break;
            case 8:   iconId = R.attr.ic_clock2_5m_drawable; break; // 5 minutes before
            case 9:   iconId = R.attr.ic_clock2_15m_drawable; break; // 15 minutes before
            case 10:  iconId = R.attr.ic_clock2_30m_drawable; break; // 30 minutes before
            case 11:  iconId = R.attr.ic_clock2_1h_drawable; break; // 1 hour before
            case 12:  iconId = R.attr.ic_clock2_2h_drawable; break; // 2 hours before
            case 13:  iconId = R.attr.ic_clock2_4h_drawable; break; // 4 hours before
            default: return ThemeUtils.getThemeResourceId(c, R.attr.ic_clock2_off_drawable);// Reminder off
        }
        return ThemeUtils.getThemeResourceId(c, iconId);
    }

    /**
     * Any ID not listed returns -1, the same value as the no-reminder button, so an unexpected
     * button reads as no reminder.
     */
    static int reminderCodeForButton(Context c, int btnId) {
        switch (btnId) {
            case R.id.btn_normd:    return -1; // No reminder
            case R.id.rmd_0d7:      return 1; // 7:00 AM same day
            case R.id.rmd_0d8:      return 2; // 8:00 AM same day
            case R.id.rmd_0d11:     return 3; // 11:00 AM same day
            case R.id.rmd_1d8:      return 4; // 8:00 AM day before
            case R.id.rmd_1d11:     return 5; // 11:00 AM day before
            case R.id.rmd_1d16:     return 6; // 4:00 PM day before
            case R.id.rmd_1d19:     return 7; // 7:00 PM day before
            case R.id.rmd_5m:       return 8; // 5 minutes before
            case R.id.rmd_15m:      return 9; // 15 minutes before
            case R.id.rmd_30m:      return 10; // 30 minutes before
            case R.id.rmd_1h:       return 11; // 1 hour before
            case R.id.rmd_2h:       return 12; // 2 hours before
            case R.id.rmd_4h:       return 13; // 4 hours before
        }
        return -1;
    }

    public static boolean sendReminderChoice(View v, Handler.Callback cb) {
        // Handler(Callback) binds to the calling thread's Looper, so the caller must run on a
        // thread that has one, such as the UI thread. The callback runs later, when that Looper
        // delivers the message, not during this call.
        Handler handler = new Handler(cb);
        Message m = new Message();
        Context ctx = v.getContext();
        // The view must be a Button; any other view throws ClassCastException here.
        Button btn = (Button) v;
        // arg1 carries the code and obj the button's text, which showReminderPopup set to
        // reminderLabel of that same code, so the receiver gets both together.
        m.arg1 = reminderCodeForButton(ctx, btn.getId());
        m.obj = btn.getText().toString();
        handler.sendMessage(m);
        return true;
    }

    /**
     * callerType 0 hides the td_only_btns_ll group and 1 hides rsv_only_btns_ll. Any other value
     * returns before any button is wired, and the popup is never shown.
     */
    public static void showReminderPopup(Activity act, View parentView, String caption, int ribbonLayout, int[] reminderButtonList, Handler.Callback cb, int callerType) {
        PopupDialog pDlg = new PopupDialog();
        pDlg.create(act, ribbonLayout);
        final View btnLayout = pDlg.getContentView();
        final PopupWindow pWin = pDlg.getPopupWindow();
        pDlg.setTitle(caption);
        switch (callerType) {
            case 0: btnLayout.findViewById(R.id.td_only_btns_ll).setVisibility(View.GONE); break; // td
            case 1: btnLayout.findViewById(R.id.rsv_only_btns_ll).setVisibility(View.GONE); break; // rsv
            default: return;
        }
        // IDs not found in the layout are skipped, so the list may name buttons that only one
        // layout variant contains.
        for(int i=0; i < reminderButtonList.length; i++) {
            Button btn = (Button) btnLayout.findViewById(reminderButtonList[i]);
            if(null != btn) {
                final int rmdCode = reminderCodeForButton(act, reminderButtonList[i]);
                // Replacing the layout's text with the label keeps each button's text matched to
                // its code for sendReminderChoice.
                btn.setText(reminderLabel(act, rmdCode));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup closes first; the posted choice reaches the callback only
                        // afterwards, on a later Looper pass.
                        pWin.dismiss();
                        sendReminderChoice(view, cb);
                    }
                });
            }
        }
        pDlg.show(act, parentView, ThemeUtils.getThemeIndex(act));
    }

}
