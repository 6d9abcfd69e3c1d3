/*
 * Runs when sendAndDismiss posts its message: it restricts the owner's shared intent to the
 * package from resources, points it at a URL built from a resource prefix and the phone number,
 * and starts it.
 */
package app.reservations.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import gmin.app.reservations.ds.free.R;

class MessageHandlerCallback implements Handler.Callback {
    final MessageClickListener owner;

    MessageHandlerCallback(MessageClickListener owner){
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {

        owner.intent.setPackage(owner.activity.getString(R.string.whatsApp_pkg_name));
        // The text part carries the current elapsedRealtime value, so each send differs; it is
        // joined unencoded, spaces included, before Uri.parse.
        String txMsgURL = owner.activity.getString(R.string.whatsApp_txMsgURL_prefix) + owner.phoneNumber + "&text=Unique Code - " + SystemClock.elapsedRealtime();
        owner.intent.setType("text/plain");
        owner.intent.setData(Uri.parse(txMsgURL));
        owner.activity.startActivity(owner.intent);

        return false;
    }


}
