/*
 * Builds and drives a contact action dialog for a phone number. showWhatsAppDialog resolves the
 * number to a contact display name, looks up contacts data rows with that name and the voice or
 * video mime type, and wires one shared Intent into the message, voice and video listeners,
 * disabling a button when its lookup gave 0. Each listener calls sendAndDismiss, which posts a
 * message to its handler callback and closes the dialog when the renewal check allows it.
 */
package app.reservations.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import gmin.app.reservations.ds.free.R;

import java.util.List;

public class WhatsAppDialogs  {




    // Passes the clicked view's id and label to the callback, then closes the dialog
    public static boolean sendAndDismiss(View v, Dialog dlg, Handler.Callback callback) {

        // When needsRenewal returns false, only a message dialog appears; the callback never runs
        // and the list dialog stays open.
        if( false == ExpiryTracker.needsRenewal(dlg.getContext()) ){
            ThemeUtils.showMessageDialog(dlg.getContext(),dlg.getContext().getString(R.string.text_PurchaseRenewalRquiredEx));
        }
        else {
            // The Handler binds to the calling thread's Looper, so the callback runs on a later
            // loop pass, after dismiss below.
            Handler messageHandler = new Handler(callback);
            Message msg = new Message();
            msg.arg1 =  v.getId();
            // obj stays empty unless the view is a Button, in which case it holds the button
            // label.
            msg.obj = "";

            if( v instanceof Button) {
                msg.obj = ((Button)v).getText().toString();
            }

            messageHandler.sendMessage(msg);
            dlg.dismiss();
        }
        // Returns true on both branches.
        return true;
    }

    @SuppressLint("Range")
    public static int findVoiceCallId(String name, Context contxt){

        int res = 0;
        ContentResolver contentResolver = contxt.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data._ID},
                "display_name=? and mimetype=?",
                new String[] { name,
                        contxt.getString(R.string.whatsApp_mimetype_prefix)+contxt.getString(R.string.whatsApp_mimetype_suffix_voice) },
                "display_name");

        if( null != cursor && cursor.getCount() > 0 ) {
            int keyFieldIndex = 0;
            // From the before-first position, moveToNext lands on the first row.
            cursor.moveToNext();
            keyFieldIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            res = cursor.getInt(keyFieldIndex);
        }


        if( null != cursor )
            cursor.close();

        return res;
    }

    @SuppressLint("Range")
    public static int findVideoCallId(String name, Context contxt){

        int res = 0;
        ContentResolver contentResolver = contxt.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data._ID},
                "display_name=? and mimetype=?",
                new String[] { name,
                        contxt.getString(R.string.whatsApp_mimetype_prefix)+contxt.getString(R.string.whatsApp_mimetype_suffix_video) },
                "display_name");

        if( null != cursor && cursor.getCount() > 0 ) {
            int keyFieldIndex = 0;
            cursor.moveToFirst();
            keyFieldIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            res = cursor.getInt(keyFieldIndex);
        }


        if( null != cursor )
            cursor.close();

        return res;
    }

    @SuppressLint("Range")
    public static String lookupContactName(String phoneNumber, Context contxt){
        String res = "";

        // The number is encoded so it forms a single path segment of the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = {
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };
        Cursor cursor = contxt.getContentResolver().query(uri, projection,
                null, null, null);
        if (null != cursor){
            if (cursor.moveToFirst())
                res = cursor.getString(0);

            cursor.close();
        }


        return res;
    }

    /**
     * Scans the installed package list for the package name from resources, stopping at the first
     * hit.
     */
    public static boolean isWhatsAppInstalled(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        boolean found = false;
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (PackageInfo pi : packs) {
            if (pi.packageName.equals(context.getString(R.string.whatsApp_pkg_name))) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static void showWhatsAppDialog(Activity caller, String txMsgPhoneNumber, String contactNameFromF) {


        // The dialog is built before the permission check, so an early return below leaves it
        // unshown.
        ui.StyledDialog listDlg = new ui.StyledDialog(caller, R.style.custom_dialog_style);
        {
            listDlg.setContentView(R.layout.cu_list_item_dlg_whatsapp);
            listDlg.setTitle( caller.getString(R.string.whatsApp)+": "+contactNameFromF );
            ThemeUtils.applyDialogTitleStyle(listDlg);
            listDlg.setCancelable(true);
        }

        // When requestPermissionsFor returns true, the method returns before any contacts query.
        if( true == PermissionHelper.requestPermissionsFor(caller, new Handler(), 5) ) {
            return;
        }

        // If no contact matches, the empty name goes to both lookups below.
        String contactName = lookupContactName(txMsgPhoneNumber,caller);
        int audioMatches = findVoiceCallId(contactName,caller);
        int videoMatches = findVideoCallId(contactName,caller);

        // One Intent is shared by all three listeners; each callback sets its own package, type
        // and data on it just before starting it.
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_VIEW);
        listDlg.findViewById(R.id.msg_btn).setOnClickListener( new MessageClickListener( listDlg, sharingIntent, caller, txMsgPhoneNumber) );

        if( 0 == audioMatches) {
            // A button with no match is dimmed to 0.65 alpha, disabled, and gets no listener.
            listDlg.findViewById(R.id.voice_btn).setAlpha((float) 0.65);
            listDlg.findViewById(R.id.voice_btn).setEnabled(false);
        }else {
            listDlg.findViewById(R.id.voice_btn).setOnClickListener(new VoiceClickListener(listDlg, sharingIntent, caller, audioMatches));
        }

        if( 0 == videoMatches){
            listDlg.findViewById(R.id.video_btn).setAlpha((float)0.65);
            listDlg.findViewById(R.id.video_btn).setEnabled(false);
        }else {
            listDlg.findViewById(R.id.video_btn).setOnClickListener(new VideoClickListener(listDlg, sharingIntent, caller, videoMatches));
        }

        // Cancel only dismisses, with no renewal check and no message.
        listDlg.findViewById(R.id.cancel_btn).setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                listDlg.dismiss();
            }
        } );
        listDlg.show();
    }
}
