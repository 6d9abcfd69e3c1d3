package app.reservations.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import ui.PopupDialog;

public class ViewPopupHelper {

    /**
     * Sends the view's ID in a Handler message.
     */
    public static boolean sendViewIdMessage(View itemView, Handler.Callback handlerCallback) {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one. The callback gets the message on a later loop pass, not inside this call.
        Handler handler = new Handler(handlerCallback);
        Message message = new Message();
        // Receivers tell the buttons apart only by view ID in arg1.
        message.arg1 = itemView.getId();
        handler.sendMessage(message);
        return true;
    }

    /**
     * Displays a popup dialog anchored to the given view.
     * <p>
     * Assigns click listeners to each provided button ID, which triggers
     * dismissal of the popup and sends a result message with the clicked button ID.
     */
    public static void showButtonPopup(Activity activity, Handler.Callback handlerCallback,
                                       int layoutResId, int[] buttonIds, String title,
                                       View anchorView) {
        // Inflate popup dialog
        PopupDialog popupDialog = new PopupDialog();
        popupDialog.create(activity, layoutResId);

        View popupView = popupDialog.getContentView();
        PopupWindow popupWindow = popupDialog.getPopupWindow();
        popupDialog.setTitle(title);

        // Assign click listeners for each button in the given ID array
        for (int buttonId : buttonIds) {
            // Every ID in buttonIds must exist in the layoutResId layout; otherwise findViewById
            // returns null and setOnClickListener throws.
            View button = popupView.findViewById(buttonId);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemView) {
                    // Any listed button closes the popup before its ID is posted.
                    popupWindow.dismiss();
                    sendViewIdMessage(itemView, handlerCallback);
                }
            });
        }

        // Show popup anchored to the provided view
        popupDialog.show(activity, anchorView, ThemeUtils.getThemeIndex(activity));
    }

}
