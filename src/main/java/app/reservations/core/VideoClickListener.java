/*
 * Click handler for the video-call button, set only when findVideoCallId found a row; on click it
 * sends a VideoHandlerCallback through sendAndDismiss, which reads the dialog, intent, activity
 * and videoId.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class VideoClickListener implements View.OnClickListener {
    final ui.StyledDialog dialog;
    final Intent intent;
    final Activity activity;
    final int videoId;

    VideoClickListener( ui.StyledDialog dialog, Intent intent, Activity activity, int videoId){
        this.dialog = dialog;
        this.intent = intent;
        this.activity = activity;
        this.videoId = videoId;
    }

    public void onClick(View v) {
        WhatsAppDialogs.sendAndDismiss(v, dialog, new VideoHandlerCallback(this) );
    }
};
