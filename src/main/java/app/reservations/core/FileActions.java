/*
 * Shows a per-file action menu and carries out its actions. showFileMenu hides view and share for
 * directories, and hides view for extensions it does not support. View opens an HTML/text viewer
 * or a photo viewer. Share sends a FileProvider content URI through a chooser. Delete goes through
 * DeleteClickListener and the confirmation dialog. After confirmation, deleteTree removes the file
 * or directory, and sendResultAndDismiss reports 1 (deleted) or 0 (cancelled) to the caller's
 * callback in Message.arg1.
 */
package app.reservations.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.ds.free.PhotoView2Act;
import gmin.app.reservations.ds.free.R;

import ui.StyledDialog;

import java.io.File;
import java.util.Calendar;

public class FileActions {

    /**
     * Works depth-first: children are removed before their parent, because File.delete() cannot
     * remove a non-empty directory. When listFiles() returns null (the directory cannot be
     * listed), only the node itself is tried. Failures are not reported, since delete just returns
     * false.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory())
            if( file.listFiles()!=null && file.listFiles().length>0 )
                for (File child : file.listFiles())
                    deleteRecursively(child);

        try {
            file.delete();
        } catch (Exception ignore){}
    }

    /**
     * Entry point for deletion. It takes the same steps as deleteRecursively, starting from the
     * root passed in.
     */
    static void deleteTree(File file) {
        if (file.isDirectory())
            if( file.listFiles()!=null && file.listFiles().length>0 )
                for (File child : file.listFiles())
                    deleteRecursively(child);

        try {
            file.delete();
        } catch (Exception ignore){}
    }


    /**
     * The result goes through a new Handler on the calling thread's looper, so the callback runs
     * after this method returns and after the dialog is dismissed.
     */
    public static boolean sendResultAndDismiss(int _result, Dialog dialog, Handler.Callback callback){
        Handler handler = new Handler(callback);
        Message message = new Message();

        message.arg1 = _result;
        handler.sendMessage(message );

        dialog.dismiss();
        return true;
    }

    public static void showFileMenu(final Activity activity, final File _file, final Handler.Callback callback) {

        final File file = _file;

        final StyledDialog dialogMenu = new StyledDialog(activity, R.style.custom_dialog_style );
        dialogMenu.setContentView(R.layout.dlg_file_menu);
        dialogMenu.setTitle("?");
        ThemeUtils.applyDialogTitleStyle( dialogMenu );
        dialogMenu.setCancelable(true);

        if( file.isDirectory() ){
            dialogMenu.findViewById(R.id.view_btn).setVisibility( View.GONE );
            dialogMenu.findViewById(R.id.view_btn_sepln).setVisibility( View.GONE );
            dialogMenu.findViewById(R.id.share_btn).setVisibility( View.GONE );
            dialogMenu.findViewById(R.id.share_btn_sepln).setVisibility( View.GONE );
        } else {
            // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole
            // name is used: "notes" stays "notes". Matching uses endsWith on the lowercased text,
            // so "a.xhtml" also counts as html.
            String fileExt = (file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()));
            if (fileExt.toLowerCase().endsWith("html") || fileExt.toLowerCase().endsWith("txt")) {
                dialogMenu.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intf = new Intent(activity, ActHtmlViewerCL.class);
                        intf.putExtra("fp", file.getPath());
                        intf.setAction(Intent.ACTION_VIEW);
                        intf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intf.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(intf);

                        dialogMenu.dismiss();

                    }
                });
            } else if (fileExt.toLowerCase().endsWith("jpg") || fileExt.toLowerCase().endsWith("jpeg") || fileExt.toLowerCase().endsWith("gif") || fileExt.toLowerCase().endsWith("tile") || fileExt.toLowerCase().endsWith("tiff")) {
                dialogMenu.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intf = new Intent(activity, PhotoView2Act.class);
                        intf.putExtra("ifp", file.getPath() );
                        intf.setAction(Intent.ACTION_VIEW);
                        intf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intf.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        activity.startActivity(intf);

                        dialogMenu.dismiss();

                    }
                });
            } else {
                dialogMenu.findViewById(R.id.view_btn).setVisibility(View.GONE);
                dialogMenu.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
            }

            // Builds a content URI through FileProvider with the authority package name +
            // ".provider". It grants read permission so the receiving app can open the file. The
            // subject joins the app name, a backup label and the current date-time.
            dialogMenu.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent share_intent = new Intent(Intent.ACTION_SEND);

                    Uri fu = FileProvider.getUriForFile( activity, activity.getPackageName()+".provider",
                            file);

                    share_intent.setDataAndType(fu, activity.getContentResolver().getType(fu));
                    share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    share_intent.putExtra(Intent.EXTRA_STREAM, fu);
                    share_intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - " + activity.getString(R.string.text_BackupC) + "  " + DateTimeFormatter.formatDateTime( activity, Calendar.getInstance() ) );

                    activity.startActivity(Intent.createChooser(share_intent, activity.getResources().getText(R.string.text_Send)));

                    dialogMenu.dismiss();

                }
            });
        }

        // Delete is wired for files and directories alike. The listener keeps dialogMenu so the
        // confirmation result can dismiss it.
        dialogMenu.findViewById(R.id.delete_btn).setOnClickListener(
                new DeleteClickListener(activity, file, dialogMenu, callback ) );

        dialogMenu.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialogMenu.dismiss();

            }
        });

        dialogMenu.show();

    } //showFileMenu





} // FileActions
