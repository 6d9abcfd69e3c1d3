/*
 * Turns the owner's shared intent into a view of the contacts data row videoId, typed with the
 * video mime type built from resources and restricted to the package from resources, then starts
 * it for a result.
 */
package app.reservations.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.ds.free.R;

class VideoHandlerCallback implements Handler.Callback {
    final VideoClickListener owner;

    VideoHandlerCallback(VideoClickListener owner){
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {

        owner.intent.setDataAndType(Uri.parse(owner.activity.getString(R.string.phoneContactQuery_prefix)+owner.videoId),
                owner.activity.getString(R.string.whatsApp_mimetype_prefix)+owner.activity.getString(R.string.whatsApp_mimetype_suffix_video));
        owner.intent.setPackage(owner.activity.getString(R.string.whatsApp_pkg_name));
        // Uses the same request code 21223 as VoiceHandlerCallback.
        owner.activity.startActivityForResult(owner.intent,21223);

        return false;
    }
}
