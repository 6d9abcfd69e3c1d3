/*
 * Loads all resources and shows a popup with one single-line button per resource, labelled with
 * its short name and cut with an ellipsis when too long. Group separator rows get no button. A tap
 * dismisses the popup and passes the resource's row id to ServantSelectDialog.sendSelection, which
 * reaches the caller's callback.
 */
package app.reservations.core;

import android.app.Activity;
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

/**
 * Popup listing the resources as buttons, group separators left out. The tapped resource's row id
 * is posted to the callback as a Long in msg.obj.
 */
public class ServiceSelectDialog {
    public static void showServicesDialog(Activity activity, View referencedToView, DatabaseHelper dbHelper, Handler.Callback callback) {
        ArrayList<RowValues> resources = ResourceTable.loadResources(activity, dbHelper);
        // Without resources there is nothing to pick, so no popup is shown.
        if (resources == null || resources.size() == 0)
            return;

        PopupDialog pd = new PopupDialog();
        pd.create(activity, R.layout.cu_group_select_dialog);
        final View dialog = pd.getContentView();
        final PopupWindow popupWindow = pd.getPopupWindow();
        pd.setTitle(activity.getString(R.string.text_Resource));
        LinearLayout list = (LinearLayout) dialog.findViewById(R.id.items_list_ll);
        list.removeAllViews();

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins come from a dimension resource and inset the buttons from the popup edges.
        // The one params object is shared by every button.
        llp.leftMargin = llp.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        for (RowValues row : resources) {
            Integer separator = row.getValues().getAsInteger(activity.getString(R.string.tc_res_isGroupSeparator));
            // A missing flag, or any value other than 1, counts as a resource to list.
            if (separator != null && separator == 1)
                continue;
            // Copied to a final local so that each listener captures its own resource's id.
            final long id = row.getRowId();
            Button buttn = new Button(activity);
            ThemeUtils.setTextStyle(activity, buttn, R.style.dialog_menu_item_style);
            buttn.setSingleLine();
            buttn.setEllipsize(TextUtils.TruncateAt.END);
            buttn.setText(row.getValues().getAsString(activity.getString(R.string.tc_res_shortName)));
            buttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    ServantSelectDialog.sendSelection(view, callback, id);
                }
            });
            list.addView(buttn, llp);
        }
        // If every row is a separator the popup still opens with an empty list, because the empty
        // check above counts separators too.
        pd.show(activity, referencedToView, ThemeUtils.getThemeIndex(activity));
    }
}
