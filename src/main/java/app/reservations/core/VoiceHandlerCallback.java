/*
 * Turns the owner's shared intent into a view of the contacts data row voiceId, typed with the
 * voice mime type built from resources and restricted to the package from resources, then starts
 * it for a result.
 */
package app.reservations.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.ds.free.R;

class VoiceHandlerCallback implements Handler.Callback {
    final VoiceClickListener owner;

    VoiceHandlerCallback(VoiceClickListener owner){
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {

        owner.intent.setDataAndType(Uri.parse(owner.activity.getString(R.string.phoneContactQuery_prefix)+owner.voiceId), owner.activity.getString(R.string.whatsApp_mimetype_prefix)+owner.activity.getString(R.string.whatsApp_mimetype_suffix_voice));
        owner.intent.setPackage(owner.activity.getString(R.string.whatsApp_pkg_name));
        // Same request code 21223 as VideoHandlerCallback.
        owner.activity.startActivityForResult(owner.intent,21223);


        return false;
    }
}
