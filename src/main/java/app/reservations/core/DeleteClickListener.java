/*
 * Click handler for the file menu's delete button. It keeps the activity, target file, menu dialog
 * and caller callback, then opens a delete confirmation without the passbook checkbox.
 * ConfirmDeleteCallback handles the result through these same fields.
 */
package app.reservations.core;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.ds.free.R;

import ui.StyledDialog;

import java.io.File;

class DeleteClickListener implements View.OnClickListener {

    final Activity activity;
    final File file;
    final StyledDialog dialog;
    final Handler.Callback callback;

    DeleteClickListener( final Activity activity, final File file,
                         final StyledDialog dialog, final Handler.Callback callback) {
        this.activity = activity;
        this.file = file;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick( View v) {

        ConfirmDialogs.showConfirmDeleteDialog(v, activity.getString(R.string.text_confirm2delete), "",
                new ConfirmDeleteCallback( this ), false );

    }
}
