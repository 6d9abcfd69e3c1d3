/*
 * Loads one resource's price rules and, if there are any, fills a popup with one button per rule.
 * Each button shows the rule's name, its price and the first configured payment unit. A tap
 * dismisses the popup and hands the rule's row id to ServantSelectDialog.sendSelection, which
 * delivers it to the caller's callback.
 */
package app.reservations.core;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

import ui.PopupDialog;

/**
 * Popup listing the price rules of one resource ("name / price unit"). The tapped rule's row id is
 * posted to the callback as a Long in msg.obj. Unlike PaymentUnitsPopup2 it picks a price, not a
 * payment unit.
 */
public class PaymentUnitsPopup {
    public static void showPaymentUnitsPopup(long resourceId, Activity activity, View anchorView, SettingsStore configDb,
                                             DatabaseHelper dbHelper, Handler.Callback handlerCallback) {
        ArrayList<RowValues> prices = ResourcePriceDao.getRecordsForResource(resourceId, activity, dbHelper);
        // A resource without price rules shows no popup.
        if (prices.isEmpty())
            return;
        String units = configDb.getConfigValue(activity.getString(R.string.appCfg_paymentUnits));
        // Only the first configured unit is shown. The list is split on commas or spaces, so "EUR,
        // USD" gives "EUR". With no config value the unit is empty and each label ends in a bare
        // space.
        String unit = units == null ? "" : units.trim().split("[,\\ ]")[0];

        PopupDialog popupDialog = new PopupDialog();
        popupDialog.create(activity, R.layout.cu_group_select_dialog);
        final PopupWindow popupWindow = popupDialog.getPopupWindow();
        popupDialog.setTitle(activity.getString(R.string.text_PriceListC));
        LinearLayout list = (LinearLayout) popupDialog.getContentView().findViewById(R.id.items_list_ll);
        // Clears the list container so that it holds only the price buttons added below.
        list.removeAllViews();

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (RowValues row : prices) {
            // Copied to a final local so that each click listener captures its own rule's id.
            final long id = row.getRowId();
            Button buttn = new Button(activity);
            ThemeUtils.setTextStyle(activity, buttn, R.style.dialog_menu_item_style);
            buttn.setText(row.getValues().getAsString(activity.getString(R.string.tc_rp_name)) + "  /  "
                    + row.getValues().getAsString(activity.getString(R.string.tc_rp_price)) + " " + unit);
            buttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    ServantSelectDialog.sendSelection(view, handlerCallback, id);
                }
            });
            list.addView(buttn, llp);
        }
        popupDialog.show(activity, anchorView, ThemeUtils.getThemeIndex(activity));
    }
}
