/*
 * Handles the reply from the delete confirmation dialog. On OK it deletes the listener's file, or
 * its whole tree if it is a directory, and reports 1 to the listener's callback. On Cancel it
 * reports 0.
 */
package app.reservations.core;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.ds.free.R;

class ConfirmDeleteCallback implements Handler.Callback {

    final DeleteClickListener listener;

    ConfirmDeleteCallback(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // arg1 holds the id of the clicked button, set by ConfirmDialogs.sendConfirmResult.
        int resultId = msg.arg1;
        if (resultId == R.id.ok_btn) {

            if( ! listener.file.isDirectory() )
                listener.file.delete();
            else
                FileActions.deleteTree( listener.file );

            FileActions.sendResultAndDismiss(1, listener.dialog, listener.callback);

        } else if (resultId == R.id.cancel_btn) {
            FileActions.sendResultAndDismiss(0, listener.dialog, listener.callback);
        }

        Dialog dialog = listener.dialog;
        if( dialog !=null )
            dialog.dismiss();

        return false;
    }
}
