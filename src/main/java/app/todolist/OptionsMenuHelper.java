package app.todolist;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;

import gmin.app.reservations.ds.free.R;

/**
 * The to-do list's options menu: a tap posts the option's view id (act_opt_*) as msg.arg1.
 */
public class OptionsMenuHelper {

    public void showMenu(Activity activity, Handler.Callback callback) {
        DialogHelper.showDialog(activity, callback, R.layout.tasks_options_menu,
                new int[]{R.id.act_opt_what2show, R.id.act_opt_listLength, R.id.act_opt_showDone,
                        R.id.act_opt_history, R.id.act_opt_save2file},
                activity.getString(R.string.tasks_menu), Gravity.BOTTOM, activity.findViewById(R.id.menu_btn));
    }
}
