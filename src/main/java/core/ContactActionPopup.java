package core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.PhoneIntents;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;
import app.reservations.core.WhatsAppDialogs;
import gmin.app.reservations.ds.free.R;
import ui.PopupDialog;

/**
 * The actions on one person of a reservation: call, SMS, WhatsApp, e-mail, timeline, edit and
 * remove from the list. A tap posts msg.obj = the user id (Long) and msg.arg1 = the tapped view's
 * id. Call, SMS and WhatsApp show only when smsCallWaEnabled is set and the person has a phone
 * number; e-mail only when the person has an address.
 */
public class ContactActionPopup {
    private static final int[] ACTIONS = {R.id.call_btn, R.id.sms_btn, R.id.whatsapp_btn, R.id.email_btn,
            R.id.timeline_btn, R.id.edit_btn, R.id.delete_btn};

    public static void show(Activity activity, DatabaseHelper dbHelper, String title, String tel, long userId,
                            boolean smsCallWaEnabled, Handler.Callback callback, View anchor) {
        PopupDialog pd = new PopupDialog();
        pd.create(activity, R.layout.contact_action_popup);
        final View popupView = pd.getContentView();
        final PopupWindow popupWindow = pd.getPopupWindow();
        pd.setTitle(title);

        int flags = UserTable.getContactFlags(userId, activity, dbHelper);
        boolean phone = smsCallWaEnabled && (flags & 1) != 0;
        if (!phone || !PhoneIntents.isVoiceCapable(activity))
            popupView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        if (!phone || !PhoneIntents.isSmsCapable(activity))
            popupView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
        if (!phone || !WhatsAppDialogs.isWhatsAppInstalled(activity))
            popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        if ((flags & 2) == 0)
            popupView.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);

        for (int id : ACTIONS) {
            popupView.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Message msg = new Message();
                    msg.obj = Long.valueOf(userId);
                    msg.arg1 = v.getId();
                    new Handler(callback).sendMessage(msg);
                }
            });
        }
        pd.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
