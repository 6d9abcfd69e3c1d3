/*
 * Shows a popup with four target buttons attached to a view. A click on any of them closes the
 * popup and posts a message to the requestor's Handler callback. The message carries the button's
 * view id in arg1 and its label text in obj.
 */
package app.reservations.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.reservations.ds.free.R;

import ui.PopupDialog;

public class TargetPicker {
    /**
     * new Handler(Callback) binds to the calling thread's Looper and throws if that thread has
     * none. The message is handled later, not during this call. v must be a Button or the cast
     * throws, and the method returns true every time.
     */
    public static boolean sendButtonMessage(View v, Handler.Callback requestor) {
        android.os.Handler handler = new android.os.Handler(requestor);
        android.os.Message message = new android.os.Message();
        message.arg1 = v.getId();
        Button btn = (Button) v;
        message.obj = btn.getText().toString();
        handler.sendMessage(message);

        return true;
    }

    public static void showTargetDialog(Activity activity, View attachedView, String title, Handler.Callback requestor) {
        PopupDialog dialog = new PopupDialog();
        dialog.create(activity, R.layout.mass_msg_target_dlg_ds);
        View connectionsPickerView = dialog.getContentView();
        PopupWindow popupWindow = dialog.getPopupWindow();
        dialog.setTitle(title);

        // Each of these ids must exist in the dialog layout, or findViewById returns null and
        // setting the listener throws.
        final int[] targetButtons = {R.id.btn_grpmsg_mode_cugrp, R.id.btn_grpmsg_mode_rsvgrp, R.id.btn_grpmsg_mode_rsvdate,
                R.id.btn_grpmsg_mode_resource};

        View.OnClickListener listbuttonsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The popup is dismissed before the message is posted. The callback runs only
                // after this listener returns.
                popupWindow.dismiss();
                sendButtonMessage(view, requestor);
            }
        };

        // All four buttons share one listener, and the callback tells them apart by the id in
        // arg1.
        for (int i = 0; i < targetButtons.length; i++) {
            View quickButton = connectionsPickerView.findViewById(targetButtons[i]);
            quickButton.setOnClickListener(listbuttonsClickListener);
        }

        dialog.show(activity, attachedView, ThemeUtils.getThemeIndex(activity));
    }
}
