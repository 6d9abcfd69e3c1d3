/*
 * Opens the to-do filter dialog with its three check boxes set from SharedPreferences. Each of the
 * four actions computes all three switches, writes them, dismisses the dialog and posts the tapped
 * id to the callback.
 */
package app.todolist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;

import ui.StyledDialog;

/**
 * Chooses what the to-do list shows. It writes the shPref_tdl switches (tasks, reservation starts,
 * reservation ends) that the list and its report read, then posts the tapped id as msg.arg1:
 * what_tasks_only, what_cal_only, what_booth, or dlg_ok_btn for the ticked switches.
 */
public class FilterPopupHelper {

    public static void showFilterPopup(final Activity activity, final Handler.Callback callback, String title, View anchor) {
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.shPref_tdl), Context.MODE_PRIVATE);
        final String keyTasks = activity.getString(R.string.shPref_tdl_show_tasks);
        final String keyStart = activity.getString(R.string.shPref_tdl_show_rsvStart);
        final String keyEnd = activity.getString(R.string.shPref_tdl_show_rsvEnd);

        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        final View root = LayoutInflater.from(activity).inflate(R.layout.tasks_filter_dlg, null);
        dialog.setContentView(root);
        ((TextView) root.findViewById(R.id.tasks_filter_title_tv)).setText(title);
        final CheckBox tasksCb = root.findViewById(R.id.tasks_show_tasks_cb);
        final CheckBox startCb = root.findViewById(R.id.tasks_show_rsv_start_cb);
        final CheckBox endCb = root.findViewById(R.id.tasks_show_rsv_end_cb);
        // Missing keys default to true, so until a choice is saved every kind of entry is shown.
        tasksCb.setChecked(prefs.getBoolean(keyTasks, true));
        startCb.setChecked(prefs.getBoolean(keyStart, true));
        endCb.setChecked(prefs.getBoolean(keyEnd, true));

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Each switch follows the tapped action. what_tasks_only sets only tasks,
                // what_cal_only sets starts and ends, what_booth sets all three, and dlg_ok_btn
                // copies the boxes. For example, tapping what_cal_only stores tasks false, start
                // true and end true.
                boolean tasks = id == R.id.what_tasks_only || id == R.id.what_booth
                        || (id == R.id.dlg_ok_btn && tasksCb.isChecked());
                boolean start = id == R.id.what_cal_only || id == R.id.what_booth
                        || (id == R.id.dlg_ok_btn && startCb.isChecked());
                boolean end = id == R.id.what_cal_only || id == R.id.what_booth
                        || (id == R.id.dlg_ok_btn && endCb.isChecked());
                // commit() writes synchronously, so the values are stored before the message is
                // posted and the callback reads the new switches.
                prefs.edit().putBoolean(keyTasks, tasks).putBoolean(keyStart, start).putBoolean(keyEnd, end).commit();
                dialog.dismiss();
                Message msg = new Message();
                msg.arg1 = id;
                // The callback runs later from the calling thread's message queue, after the
                // dialog has been dismissed.
                new Handler(callback).sendMessage(msg);
            }
        };
        for (int id : new int[]{R.id.what_tasks_only, R.id.what_cal_only, R.id.what_booth, R.id.dlg_ok_btn}) {
            // All four ids must exist in the layout; a missing one would make findViewById return
            // null and this call throw.
            root.findViewById(id).setOnClickListener(click);
        }
        dialog.show();
    }
}
