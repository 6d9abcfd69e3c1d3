package app.reservations.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;

import ui.PopupDialog;

/**
 * Provides a popup dialog displaying a list of payment units configured in application settings.
 * Allows the user to select a payment unit, which is then sent back through a Handler callback.
 */
public class PaymentUnitsPopup2 {

    // Distinguishes between default and other payment units when building callback message
    public static int defaultPaymentUnit = 0;
    public static int otherPaymentUnit = 1;

    /**
     * Sends the selected payment unit string and type/code back to the given Handler callback.
     */
    public static boolean sendSelectedUnit(String itemText, int unitType, Handler.Callback handlerCallback) {
        Handler handler = new Handler(handlerCallback);
        Message message = new Message();
        // Apostrophes are stripped from the sent text. itemText must be non-null.
        message.obj = itemText.replace("'", "");
        message.arg1 = unitType;
        handler.sendMessage(message);
        return true;
    }

    /**
     * Shows a popup window anchored to the given anchor view, listing available payment units.
     * Loads payment units from configuration and builds a dynamic list UI.
     * Upon selection, triggers a callback message via the provided Handler.Callback.
     * <p>
     * The first item in the list is considered the default payment unit.
     */
    public static void showPaymentUnitsPopup(Activity activity, View anchorView, SettingsStore configDb,
                                             Handler.Callback handlerCallback) {
        // Load payment units string from config
        String paymentUnitsRaw = configDb.getConfigValue(activity.getString(R.string.appCfg_paymentUnits));
        // A missing or empty config shows no popup at all.
        if (paymentUnitsRaw == null || paymentUnitsRaw.isEmpty()) {
            return; // nothing to show
        }

        // Initialize popup dialog
        PopupDialog popupDialog = new PopupDialog();
        popupDialog.create(activity, R.layout.total_price_popup);

        View popupView = popupDialog.getContentView();
        PopupWindow popupWindow = popupDialog.getPopupWindow();
        popupDialog.setTitle(activity.getString(R.string.text_PaymentsUnitC));

        // Layout parameters for rows and separators
        LinearLayout.LayoutParams rowLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        rowLayoutParams.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

        LinearLayout.LayoutParams separatorLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));

        separatorLayoutParams.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0);

        int fullListBackgroundColor = activity.getColor(R.color.menu_btns_separatorline_color);
        Button separatorButton = new Button(activity);
        separatorButton.setBackgroundColor(fullListBackgroundColor);

        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams viewNoSpaceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        viewNoSpaceParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                0, 0, 0);

        // Reset existing content in popup container
        LinearLayout container = popupView.findViewById(R.id.payment_units_ll);
        // Clearing first means only the rows built below appear in the container.
        container.removeAllViews();

        // Parse units, handle empty input
        String[] units = paymentUnitsRaw.split("[,\\ ]");
        // Splitting on comma or space leaves empty strings between adjacent separators: "EUR, USD"
        // gives "EUR", "", "USD". The array is empty only when the string holds nothing but
        // separators, such as ",,".
        if (units == null || units.length == 0) {
            return; // nothing to show
        }

        // The first payment unit is used as default
        final String firstPaymentUnit = paymentUnitsRaw.replaceFirst("^[,\\ ]+", "").split("[,\\ ]")[0];

        // Build UI for each unit
        for (final String unitText : paymentUnitsRaw.split("[,\\ ]")) {
            // Skips the empty pieces left by adjacent separators.
            if (unitText.isEmpty()) {
                continue;
            }

            TextView tv = new TextView(activity);
            tv.setClickable(false);
            ThemeUtils.setTextStyle(activity, tv, R.style.dataForm_labelStyle);
            // Minimum width is the item width minus the button minimum height.
            tv.setMinWidth(activity.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth)
                    - activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_minHeight));
            tv.setSingleLine();
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            tv.setBackgroundColor(0x112233);

            // Limit text length for display
            int tvTextLength = unitText.replace("'", "").length();
            String unitTextShort = unitText.replace("'", "").trim();
            if (tvTextLength > 4) {
                unitTextShort = unitTextShort.substring(0, 3);
            }
            tv.setText(unitTextShort);

            LinearLayout wrapper = new LinearLayout(activity);
            wrapper.setBackgroundResource(R.drawable.td_row_selector);
            wrapper.setClickable(true);
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemView) {
                    // Dismiss popup on selection
                    popupWindow.dismiss();

                    // Determine whether the selected unit is the default one
                    if (unitText.trim().equals(firstPaymentUnit.trim())) {
                        PaymentUnitsPopup2.sendSelectedUnit(unitText.trim(), defaultPaymentUnit, handlerCallback);
                    } else {
                        PaymentUnitsPopup2.sendSelectedUnit(unitText.trim(), otherPaymentUnit, handlerCallback);
                    }
                }
            });

            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            wrapper.addView(tv, viewParams);

            Button separatorLine = new Button(activity);
            separatorLine.setBackgroundColor(fullListBackgroundColor);

            // A separator follows every row, including the last one.
            container.addView(wrapper, viewParams);
            container.addView(separatorLine, separatorLayoutParams);
        }

        if (paymentUnitsRaw.isEmpty()) {
            Button separatorEnd = new Button(activity);
            separatorEnd.setBackgroundColor(fullListBackgroundColor);
            separatorEnd.setMinimumWidth(activity.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
            container.addView(separatorEnd, separatorLayoutParams);
        }

        // Show popup
        popupDialog.show(activity, anchorView, ThemeUtils.getThemeIndex(activity));
    }

}
