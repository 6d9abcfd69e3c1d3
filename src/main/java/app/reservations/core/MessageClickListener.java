/*
 * Click handler for the dialog's message button: it holds the dialog, shared intent, activity and
 * phone number, and on click hands a MessageHandlerCallback to sendAndDismiss, which reads these
 * fields back.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class MessageClickListener implements View.OnClickListener {
    final Activity activity;
    final ui.StyledDialog dialog;
    final Intent intent;
    final String phoneNumber;

    MessageClickListener( ui.StyledDialog dialog, Intent intent, Activity activity, String phoneNumber){
        this.dialog = dialog;
        this.intent = intent;
        this.activity = activity;
        this.phoneNumber = phoneNumber;
    }

    public void onClick(View v) {

        WhatsAppDialogs.sendAndDismiss(v, dialog, new MessageHandlerCallback(this));

    }
};
