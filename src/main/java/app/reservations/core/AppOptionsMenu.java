/*
 * Shows a bottom-anchored popup of app options and reports which option the user tapped.
 * showOptionsMenu first hides the footer, then inflates the dialog and wires each of its eight
 * option buttons. A tap goes through sendOptionAndDismiss, which posts a Message carrying that
 * button's view id in arg1 to the caller's Handler.Callback and then closes the popup. The popup
 * is shown only after the wiring is done, and it then dims the content behind it.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import gmin.app.reservations.ds.free.R;

public class AppOptionsMenu {
    private void sendOptionAndDismiss(int settingId, PopupWindow popupWindow, Handler.Callback callback) {
        // The Handler binds to the current thread's looper, so the callback runs later from the
        // queue, after dismiss below has already closed the popup.
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = settingId;
        handler.sendMessage(msg);

        popupWindow.dismiss();
    }

    public void showOptionsMenu(final Activity activity, Handler.Callback callback) {
        final FooterAnimator footerAnimator = new FooterAnimator();
        footerAnimator.hideFooterIfVisible(activity);

        final LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final View dialog = layoutInflater.inflate(R.layout.app_options_dialog, null, false);

        final PopupWindow popupWindow = new PopupWindow(dialog, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        final int[] settingsBtnIds = {R.id.app_opt_settings, R.id.app_opt_addService, R.id.app_opt_save2file,
                R.id.app_opt_grpmsg, R.id.app_opt_search, R.id.app_opt_customers, R.id.app_opt_tasks, R.id.app_opt_monthView};
        View btn;
        for (int i = 0; i < settingsBtnIds.length; i++) {
            // Copying the id into a per-iteration final makes each listener send its own button's
            // id rather than a shared loop value.
            final int optionId = settingsBtnIds[i];
            btn = dialog.findViewById(optionId);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendOptionAndDismiss(optionId, popupWindow, callback);
                }
            });
        }

        popupWindow.setAnimationStyle(R.style.ActFotterMenuPopupAnimation2);
        // The popup is anchored to gap_view1's window at the bottom with zero offsets, so the
        // activity's layout must contain that view.
        popupWindow.showAtLocation((View) activity.findViewById(R.id.gap_view1), Gravity.BOTTOM, 0, 0);

        // Dim the background content
        View container = (View) popupWindow.getContentView().getParent();
        // The parent of the content view is the popup's own window container, which exists only
        // once the popup is showing, so this block must follow showAtLocation.
        if (container != null) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.4f;
            // Changing the params object alone has no effect on a window already on screen;
            // updateViewLayout pushes the dim flag and the 0.4 amount to it.
            wm.updateViewLayout(container, p);
        }
    }


}
