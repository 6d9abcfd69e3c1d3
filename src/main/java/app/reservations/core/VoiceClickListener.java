/*
 * Click handler for the voice-call button, set only when findVoiceCallId found a row; on click it
 * sends a VoiceHandlerCallback through sendAndDismiss, which reads the dialog, intent, activity
 * and voiceId.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class VoiceClickListener implements View.OnClickListener {
    final Activity activity;
    final int voiceId;
    final ui.StyledDialog dialog;
    final Intent intent;

    VoiceClickListener( ui.StyledDialog dialog, Intent intent, Activity activity, int voiceId){
        this.dialog = dialog;
        this.intent = intent;
        this.activity = activity;
        this.voiceId = voiceId;
    }

    public void onClick(View v) {
        WhatsAppDialogs.sendAndDismiss(v, dialog, new VoiceHandlerCallback(this));
    }
};
