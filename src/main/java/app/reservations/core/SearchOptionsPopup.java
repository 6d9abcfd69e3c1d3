/*
 * Shows a search-options popup at the bottom of the activity, anchored through its menu button,
 * and dims the screen behind it. Optional text-search checkboxes load their state from the app's
 * shared preferences, defaulting to true. On each change they save the new value, notify the
 * caller and close the popup. Three option rows report their own view id the same way. Every
 * notification goes through sendAndDismiss, which posts the id in Message.arg1 to the caller's
 * callback.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import gmin.app.reservations.ds.free.R;

import java.util.Calendar;

public class SearchOptionsPopup {

    /**
     * Posts to a new Handler on the calling thread's looper, so the callback runs after the popup
     * is dismissed.
     */
    private void sendAndDismiss(int what, PopupWindow popup, Handler.Callback callback ){
        Handler handler = new Handler(callback);
        Message message = new Message();

        message.arg1 = what;
        handler.sendMessage(message);

        popup.dismiss();
    }

    public void showSearchOptions(final Activity activity,
                                  final Handler.Callback callback,
                                  final Calendar smallestIsFromDate,
                                  final Calendar smallestIsToDate, boolean displayTextSearchOptions ) {

        View view = LayoutInflater.from(activity).inflate(R.layout.search_options_dialog, null, false);
        // Focusable popup (last argument true), full width and as tall as its content.
        final PopupWindow popup = new PopupWindow( view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true );

        if( ! displayTextSearchOptions )
            view.findViewById( R.id.textsearch_cboxes_ll).setVisibility( View.GONE );
        else {
            view.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.VISIBLE);
            // The preferences file is named after the package, with mode 0 (private). Checkboxes
            // default to checked when no value is stored. States are set before the listeners are
            // attached, so loading them does not trigger a save or a notification.
            SharedPreferences prefs = activity.getSharedPreferences( activity.getPackageName(), 0);
            ((CheckBox)view.findViewById( R.id.opt_title_cb)).setChecked( prefs.getBoolean( activity.getString( R.string.appShPref_searchInTitle), true ) );
            ((CheckBox)view.findViewById( R.id.opt_descr_cb)).setChecked( prefs.getBoolean( activity.getString( R.string.appShPref_searchInDescr), true ) );
            ((CheckBox)view.findViewById( R.id.opt_highlight_cb)).setChecked( prefs.getBoolean( activity.getString( R.string.appShPref_highlightText), true ) );

            // Save the option and notify the caller every time it is checked/unchecked
            ((CheckBox)view.findViewById( R.id.opt_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor prefsEdit = activity.getSharedPreferences( activity.getPackageName(), 0).edit();
                    prefsEdit.putBoolean( activity.getString( R.string.appShPref_searchInTitle), isChecked );
                    // commit writes synchronously before notifying, so a caller that reads
                    // preferences in its callback sees the new value.
                    prefsEdit.commit();
                    sendAndDismiss(R.id.opt_title_cb, popup, callback);

                }
            } );
            ((CheckBox)view.findViewById( R.id.opt_descr_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor prefsEdit = activity.getSharedPreferences( activity.getPackageName(), 0).edit();
                    prefsEdit.putBoolean( activity.getString( R.string.appShPref_searchInDescr), isChecked );
                    prefsEdit.commit();
                    sendAndDismiss(R.id.opt_descr_cb, popup, callback);
                }
            } );
            ((CheckBox)view.findViewById( R.id.opt_highlight_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor prefsEdit = activity.getSharedPreferences( activity.getPackageName(), 0).edit();
                    prefsEdit.putBoolean( activity.getString( R.string.appShPref_highlightText), isChecked );
                    prefsEdit.commit();
                    sendAndDismiss(R.id.opt_highlight_cb, popup, callback);
                }
            } );

        }

        // Each of these rows reports its own id. The loop variable is final, so each listener
        // captures its own id.
        int[] optionIds = { R.id.srch_opt_what, R.id.srch_opt_del, R.id.srch_opt_save };

        for( final int id: optionIds )
            view.findViewById(id).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAndDismiss(id, popup, callback);
                }
            } );

        // Animate popup appearance/disappearance and show the Popup window
        popup.setAnimationStyle(R.style.ActFotterMenuPopupAnimation2);
        // Shown at the bottom of the window that contains menu_btn, so that view must exist in the
        // activity layout.
        popup.showAtLocation((View) activity.findViewById(R.id.menu_btn), Gravity.BOTTOM, 0, 0);

        // Dim the content behind the popup
        View container = (View) popup.getContentView().getParent();
        // Dimming must come after showAtLocation, because the content view only gets its window
        // parent once shown; with no parent, this step is skipped. A dimAmount of 0.4 sits on a
        // scale from 0 (no dimming) to 1 (fully dark).
        if (container != null) {
            WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.4f;
            wm.updateViewLayout(container, p);
        }

    } // showSearchOptions


} // class
