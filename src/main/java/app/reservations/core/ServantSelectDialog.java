/*
 * Shows an anchored popup that lists each available servant as a button. Each button shows the
 * servant's name and uses a background chosen by the servant's constant id. Tapping a button
 * closes the popup and posts that servant's row id to the caller's Handler.Callback as a Long in
 * msg.obj.
 */
package app.reservations.core;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

import ui.PopupDialog;

public class ServantSelectDialog {
    public static void showServantSelectPopup(Activity activity, View referencedToView, DatabaseHelper dbHelper, Handler.Callback callback) {
        PopupDialog pd = new PopupDialog();
        pd.create(activity, R.layout.cu_group_select_dialog);
        final View dialog = pd.getContentView();
        final PopupWindow popupWindow = pd.getPopupWindow();
        pd.setTitle(activity.getString(R.string.text_Group));

        // The popup has already been created at this point, but when the load gives null or an
        // empty list the method returns without ever showing it.
        ArrayList<RowValues> servants = ServantTable.loadServantSummaries(activity, dbHelper);
        if (servants == null)
            return;

        if (servants.size() == 0) {
            return;
        }

        ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).removeAllViews();

        // One LayoutParams instance is shared by every button: 0.6 of the dialog margin on the
        // left and right, none on top, and 0.52 below. With a 20 px margin that gives 12, 12, 0
        // and 10 (10.4 truncated).
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.6f);
        llp.rightMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.6f);
        llp.topMargin = 0;
        llp.bottomMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.52f);

        for (int i = 0; i < servants.size(); i++) {
            int ia = ((RowValues) servants.get(i)).getValues().getAsInteger(activity.getString(R.string.tc_servant_available));
            // Servants whose available flag is 0 get no button, so if every servant is unavailable
            // the popup opens with an empty list.
            if (ia == 0)
                continue;
            final long id = ((RowValues) servants.get(i)).getRowId();
            int icon = ((RowValues) servants.get(i)).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            // Surname and name are joined with no separator between them.
            String name = ((RowValues) servants.get(i)).getValues().getAsString(activity.getString(R.string.tc_servant_surname)) + ((RowValues) servants.get(i)).getValues().getAsString(activity.getString(R.string.tc_servant_name));

            Button buttn = new Button(activity);
            int servantIconRId = ServantTable.getServantIconRes(activity, icon);
            buttn.setBackgroundResource(servantIconRId);

            ThemeUtils.setTextStyle(activity, buttn, R.style.dialog_menu_item_style);
            buttn.setSingleLine();
            buttn.setEllipsize(TextUtils.TruncateAt.END);
            buttn.setTextColor(Color.WHITE);
            buttn.setText(name);
            buttn.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            buttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing first is harmless because sendSelection only queues the message;
                    // the callback runs after this click handler returns.
                    popupWindow.dismiss();
                    sendSelection(view, callback, id);
                }
            });
            ((ViewGroup) dialog.findViewById(R.id.items_list_ll)).addView(buttn, llp);
        }

        // The popup is shown next to referencedToView, styled by the stored theme index.
        pd.show(activity, referencedToView, ThemeUtils.getThemeIndex(activity));
    }

    /**
     * Always returns true and ignores view. The receiver must read msg.obj as a Long, since arg1
     * and what are left at 0.
     */
    public static boolean sendSelection(View view, Handler.Callback hCallback, long id) {
        Handler handler = new Handler(hCallback);
        Message msg = new Message();
        msg.obj = new Long(id);
        handler.sendMessage(msg);

        return true;
    }
}
