/*
 * Builds and shows a centred confirmation dialog with OK and Cancel buttons, an optional message
 * and an optional delete-passbook-too checkbox. Both buttons go through sendConfirmResult. It
 * posts a Message to the caller's Handler.Callback with the clicked button id in arg1 and the
 * checkbox state (1 or 0) in arg2, then dismisses the dialog. The Handler is bound to the calling
 * thread's looper, so the callback runs later, after the dialog is gone.
 */
package app.reservations.core;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;

import ui.StyledDialog;

public class ConfirmDialogs {

    /**
     * The checkbox is read even when its row is hidden (GONE), so arg2 is whatever state it has
     * then. It returns true, which suits use as a handled-event result.
     */
    public static boolean sendConfirmResult(final View view, Dialog dialog, Handler.Callback callback){
        Handler handler = new Handler(callback);
        Message message = new Message();

        CheckBox chbox = dialog.findViewById(R.id.del_pbook_also_cb);
        int deletePbkToo = chbox.isChecked() ? 1 : 0 ;

        message.arg1 = view.getId();
        message.arg2 = deletePbkToo;
        handler.sendMessage(message );

        dialog.dismiss();
        return true;
    }

    // Callback receives A. clicked button id B. delete-passbook-too state
    public static void showConfirmDeleteDialog(View parent, String title, String msg, final Handler.Callback callback, boolean showPasbkCb ) {

        final Dialog dialog = new StyledDialog( parent.getContext(), R.style.notitle_dialog_style );
        dialog.setContentView( R.layout.confirm_delete_dialog );
        dialog.setTitle( title );
        ThemeUtils.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Clears the blur flag so the content behind the dialog is not blurred.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        // A null or empty msg leaves the layout's own text in red_msg_tv.
        if( msg!=null && ! msg.isEmpty() )
            ((TextView)dialog.findViewById(R.id.red_msg_tv)).setText( msg );

        dialog.findViewById(R.id.ok_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendConfirmResult( v, dialog, callback );
            }
        });
        dialog.findViewById(R.id.cancel_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendConfirmResult( v, dialog, callback );
            }
        });

        if( showPasbkCb )
            dialog.findViewById( R.id.del_pbook_also_rl).setVisibility( View.VISIBLE );
        else
            ((View)dialog.findViewById( R.id.del_pbook_also_rl)).setVisibility( View.GONE );


        dialog.show();

    } // showConfirmDeleteDialog

} // class
