/*
 * Shows a popup listing the people attached to one reservation and lets the user act on them: in
 * mode 2 (scrFlag 2) it sends a templated e-mail or SMS, and in mode 1 each row calls, opens
 * WhatsApp or opens a timeline for that person. showMessageDialog loads the reservation, stores
 * its formatted date in the static xDate, builds one row per person and wires row, checkbox and
 * OK-button listeners. When several people can be messaged, each row gets a ContactCheckBox, and
 * the private scanners walk the rows of items_list_ll to count checked boxes or join their contact
 * fields or names. buildMessageText fills the configured template from the reservation, its
 * resource, the person or people and the signature setting, and reads xDate, so
 * applyReservationDate must run first.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.Calendar;

import ui.PopupDialog;
import views.ContactCheckBox;

public class PersonsMessageDialog {

    /**
     * Written by applyReservationDate and read by buildMessageText at click time; because it is
     * static, opening another dialog later changes the date that an earlier, still-open dialog's
     * listeners will insert.
     */
    private static String  xDate               = "";

    /**
     * Walks each LinearLayout row directly under items_list_ll; separators are Buttons and fail
     * the instanceof test. For every checked ContactCheckBox whose person record loads, it appends
     * the e-mail column (action 3) or the phone column (action 4), joined by "," with no spaces.
     * Any other action leaves tag empty, so nothing is appended and "" is returned. Example:
     * checked people with numbers 111 and 222 and action 4 give "111,222". The select-all box
     * (personId -1) is scanned too and contributes only if a record loads for -1.
     */
    private static String collectContacts(View dlgView, Activity act, DatabaseHelper db, int action)
    {
        String res="";
        for(int x= 0;x< ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildCount();x++)
        {
            if( ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildAt(x) instanceof LinearLayout)
            {
                LinearLayout  curr_ll = (LinearLayout) ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildAt(x);
                for(int a=0;a<curr_ll.getChildCount();a++)
                {
                    if(curr_ll.getChildAt(a) instanceof ContactCheckBox)
                    {
                        if( ((ContactCheckBox)curr_ll.getChildAt(a)).isChecked() )
                        {
                            ContentValues  person = UserTable.getValuesById(((ContactCheckBox)curr_ll.getChildAt(a)).personId, act, db);
                            if(person!=null) {
                                String tag="";
                                if(action==3)
                                    tag = act.getString(R.string.tc_user_email);
                                else if(action==4)
                                    tag = act.getString(R.string.tc_user_tel_no);
                                if(tag.trim().length()>0) {
                                    if (res.length() > 0)
                                        res += ",";
                                    res += person.getAsString(tag);
                                }
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Uses the same row walk as collectContacts, but appends UserTable.getDisplayName for each
     * checked person with a loadable record, separated by ", ". nameType is passed through
     * unchanged; buildMessageText calls it with 2.
     */
    private static String collectNames(View dlgView, Context act, DatabaseHelper db, int nameType)
    {
        String res="";
        for(int x= 0;x< ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildCount();x++)
        {
            if( ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildAt(x) instanceof LinearLayout)
            {
                LinearLayout  curr_ll = (LinearLayout) ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildAt(x);
                for(int a=0;a<curr_ll.getChildCount();a++)
                {
                    if(curr_ll.getChildAt(a) instanceof ContactCheckBox)
                    {
                        if( ((ContactCheckBox)curr_ll.getChildAt(a)).isChecked() )
                        {
                            ContentValues  person = UserTable.getValuesById(((ContactCheckBox)curr_ll.getChildAt(a)).personId, act, db);
                            if(person!=null) {
                                if (res.length() > 0)
                                    res += ", ";
                                res += UserTable.getDisplayName(act, db, ((ContactCheckBox)curr_ll.getChildAt(a)).personId, nameType);
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Uses the same walk to count checked boxes whose person record loads, so a checked box with
     * no record is not counted. The OK handler aborts without sending when this returns zero.
     */
    private static int countCheckedRecipients(View dlgView, Activity act, DatabaseHelper db)
    {
        int res=0;
        for(int x= 0;x< ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildCount();x++)
        {
            if( ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildAt(x) instanceof LinearLayout)
            {
                LinearLayout  curr_ll = (LinearLayout) ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildAt(x);
                for(int a=0;a<curr_ll.getChildCount();a++)
                {
                    if(curr_ll.getChildAt(a) instanceof ContactCheckBox)
                    {
                        if( ((ContactCheckBox)curr_ll.getChildAt(a)).isChecked() )
                        {
                            ContentValues  person = UserTable.getValuesById(((ContactCheckBox)curr_ll.getChildAt(a)).personId, act, db);
                            if(person!=null) {
                                res++;
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Starts from the template stored under appCfg_msgExtTemplate and substitutes each placeholder
     * string with String.replace. Every occurrence is replaced, and a placeholder that is absent
     * is a no-op. The date comes from xDate, the duration from the reservation's duration column
     * formatted as day units, and the resource note is used only when the resource record loads
     * and is non-empty.
     */
    private static String buildMessageText(View dlgView, Context act, ArrayList<Long> persons, ContentValues res, DatabaseHelper db) {
        String msgText = "";
        msgText = SettingsStore.readConfigValue(act, act.getString(R.string.appCfg_msgExtTemplate));
        msgText = msgText.replace(act.getString(R.string.smsPattern_date), xDate);
        // Precondition: res must contain the duration column, since its Integer is unboxed
        // directly.
        msgText = msgText.replace(act.getString(R.string.smsPattern_duration), DateTimeFormatter.formatDayUnit (act, res.getAsInteger(act.getString(R.string.tc_reservation_duration)).intValue()) );
        ContentValues  _ci = ResourceTable.loadResourceValues(res.getAsLong(act.getString(R.string.tc_reservation_srvc_id)), act, db);
        if(_ci!=null && _ci.size()>0)
            msgText = msgText.replace(act.getString(R.string.smsPattern_resource), _ci.getAsString(act.getString(R.string.tc_res_note)) );

        String replacedSurname="";
        String replacedName="";
        // With exactly one person on the reservation, surname and name come from that person's
        // record whatever the checkboxes say. Null columns become "" so that replace always gets a
        // non-null replacement.
        if(persons.size()==1)
        {
            ContentValues  person = UserTable.getValuesById(persons.get(0), act, db);
            if(person!=null && person.size()>0) {
                replacedSurname = person.getAsString(act.getString(R.string.tc_user_surname));
                replacedName = person.getAsString(act.getString(R.string.tc_user_name));
                if(replacedSurname==null)replacedSurname="";
                if(replacedName==null)replacedName="";
            }
        }else{
            // With several people, the display names of the checked people fill only one
            // placeholder: the surname placeholder wins if the template contains it, otherwise the
            // name placeholder. Example: a template with both and two checked people puts "X, Y"
            // in the surname slot and "" in the name slot. With none checked, both become "".
            if(msgText.contains(act.getString(R.string.smsPattern_fname)))
                replacedSurname = collectNames(dlgView,act,db,2);
            else if(msgText.contains(act.getString(R.string.smsPattern_name)))
                replacedName = collectNames(dlgView,act,db,2);
        }

        // Both replacements always run, so any unused name placeholder is stripped from the final
        // text rather than left visible.
        msgText = msgText.replace(act.getString(R.string.smsPattern_fname), replacedSurname);
        msgText = msgText.replace(act.getString(R.string.smsPattern_name), replacedName);
        msgText = msgText.replace(act.getString(R.string.smsPattern_signature), SettingsStore.readConfigValue(act, act.getString(R.string.app_cfg_param_sms_sign)));

        return  msgText;
    }

    /**
     * Overwrites the year, month and day of cl with the reservation's stored values, passed
     * straight to Calendar.set, and zeroes the seconds. Hour and minute keep whatever cl already
     * held. The formatted result is stored in xDate rather than returned.
     */
    private static void applyReservationDate(Context act,ContentValues res, Calendar cl)
    {
        cl.set(Calendar.SECOND, 0);
        cl.set(res.getAsInteger(act.getString(R.string.tc_reservation_year)),
                res.getAsInteger(act.getString(R.string.tc_reservation_month)),
                res.getAsInteger(act.getString(R.string.tc_reservation_day)));
        xDate = DateTimeFormatter.formatDateTime (act, cl);
    }

    /**
     * scrFlag selects the mode (1: one action per tapped person; 2: messaging). action picks the
     * channel (3 e-mail, 4 SMS, 5 uses the Register title). rid names the reservation. resourceId,
     * read only in mode 1, tells which menu item opened the dialog. v is the anchor passed to
     * dlg.show.
     */
    public static void showMessageDialog(final Activity act, final DatabaseHelper db, final SettingsStore appCfg, final int scrFlag,
                                  final int action, final long rid, Handler.Callback callback, final int resourceId, View v)
    {
        final PopupDialog            dlg = new PopupDialog();
        dlg.create(act, R.layout.sel_persons4msg_dlg);
        final View                      dlgView = dlg.getContentView();
        final PopupWindow               window = dlg.getPopupWindow();

        ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).removeAllViews();

        // If the reservation cannot be loaded, the method returns before show, so no dialog
        // appears.
        final ContentValues  res = ReservationRepository.getValuesById(rid, act, db);
        if(res==null)
            return;

        // Calendar.getInstance() holds the current time, so any time-of-day part of xDate reflects
        // the moment the dialog is opened, not the reservation.
        Calendar cl = Calendar.getInstance();
        applyReservationDate(act, res, cl);

        // In mode 1 (unless action is 5), and for action 5, the OK button is hidden, because rows
        // act directly on tap. The button strip then switches to the r_dlg_bg_rbo background.
        if(scrFlag==1 && action!=5) {

            dlg.setTitle(act.getString(R.string.text_call));
            dlgView.findViewById(R.id.ok_btn).setVisibility(View.GONE);
            dlgView.findViewById(R.id.btns_sc).setBackgroundResource(R.drawable.r_dlg_bg_rbo);

        }else{
            if(action==3){
                dlg.setTitle(act.getString(R.string.text_email));
                ((ImageView)dlgView.findViewById(R.id.dlg_hdr_ico_iv)).setImageResource(R.drawable.ic_email_cn);
                dlgView.findViewById(R.id.dlg_hdr_ico_iv).setVisibility(View.VISIBLE);
            }else if(action==4){
                dlg.setTitle(act.getString(R.string.text_sms));
                ((ImageView)dlgView.findViewById(R.id.dlg_hdr_ico_iv)).setImageResource(ThemeUtils.getThemeResourceId(act, R.attr.ic_sms_cn));
                dlgView.findViewById(R.id.dlg_hdr_ico_iv).setVisibility(View.VISIBLE);
            }else if(action==5){
                dlg.setTitle(act.getString(R.string.text_Register));
                dlgView.findViewById(R.id.ok_btn).setVisibility(View.GONE);
                dlgView.findViewById(R.id.btns_sc).setBackgroundResource(R.drawable.r_dlg_bg_rbo);
            }
        }

        // Ids are parsed from the reservation's persons-list column. The list size decides between
        // the single-recipient layout and the checkbox layout below.
        final ArrayList<Long>  persons = ReservationRepository.parseIds( res.getAsString(act.getString(R.string.tc_rsv_persons_list)) );
        final ContentValues  set_values=new ContentValues();

        LinearLayout.LayoutParams row_width_lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row_width_lp.gravity = Gravity.CENTER_VERTICAL;
        row_width_lp.topMargin = act.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
        row_width_lp.bottomMargin = act.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);

        // The icon cell is square at 1.3 times the default text size, truncated to int; for
        // example, a 20 px text size gives 26 px.
        LinearLayout.LayoutParams btn_width_lp = new LinearLayout.LayoutParams(
                (int)((int)act.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)*1.3),
                (int)((int)act.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)*1.3));
        btn_width_lp.setMargins(act.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),0,act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),0);
        btn_width_lp.gravity=Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams name_width_lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        name_width_lp.setMargins( 0,
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
        name_width_lp.gravity=Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams cb_width_lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cb_width_lp.setMargins(act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),0,
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),0);
        cb_width_lp.gravity=Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams row_sep_lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, act.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        row_sep_lp.setMargins(act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                act.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV),
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),0);

        LinearLayout.LayoutParams row_sep_lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, act.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        row_sep_lp2.setMargins(act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0,
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),0);

        int                   cbresid = ThemeUtils.getThemeResourceId(act, R.attr.cb_custom);
        ((RadioGroup)dlgView.findViewById(R.id.radio_grp)).removeAllViews();

        ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).removeAllViews();
        // Separators are plain Buttons coloured as thin lines. Because they are not LinearLayouts,
        // every scanner skips them.
        View  hd_button_separator = new Button(act);
        int  sep_color = act.getColor(R.color.menu_btns_separatorline_color);

        // 0x112233 has a zero alpha byte, so separators are drawn fully transparent in checkbox
        // mode.
        if(scrFlag==2 && persons.size()>1)
            sep_color = 0x112233;

        hd_button_separator.setBackgroundColor(sep_color);
        ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).addView(hd_button_separator,row_sep_lp);

        // "select all" row: toggles every enabled recipient checkbox
        if(scrFlag==2 && persons.size()>1) {
            // The select-all box uses personId -1. Its listener sets every enabled
            // ContactCheckBox, itself included, to the same state. Each change fires the
            // per-person listeners, which update the OK button. Boxes disabled for lacking a
            // contact channel are left untouched.
            ContactCheckBox cbtn1 = new ContactCheckBox(act, -1);
            cbtn1.setButtonDrawable(cbresid);
            cbtn1.setChecked(false);
            cbtn1.setSingleLine();
            cbtn1.setText("");
            cbtn1.setPadding(0, act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 3);
            cbtn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    for (int x = 0; x < ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildCount(); x++) {
                        if (((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildAt(x) instanceof LinearLayout) {
                            LinearLayout curr_ll = (LinearLayout) ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildAt(x);
                            for (int a = 0; a < curr_ll.getChildCount(); a++) {
                                if (curr_ll.getChildAt(a) instanceof ContactCheckBox) {
                                    if (((ContactCheckBox) curr_ll.getChildAt(a)).isEnabled())
                                        ((ContactCheckBox) curr_ll.getChildAt(a)).setChecked(isChecked);
                                }
                            }
                        }
                    }

                }
            });

            LinearLayout curr_ll = new LinearLayout(act);
            curr_ll.setBackgroundResource(R.drawable.td_row_selector);
            curr_ll.setLayoutParams(row_width_lp);
            curr_ll.setOrientation(LinearLayout.HORIZONTAL);
            curr_ll.setClickable(true);
            TextView tv = new TextView(act);
            ThemeUtils.setTextStyle(act, tv, R.style.dataForm_labelStyle);
            curr_ll.addView(cbtn1, cb_width_lp);
            curr_ll.addView(tv, name_width_lp);
            ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).addView(curr_ll, row_width_lp);

            View  hd_button_separator2 = new Button(act);
            hd_button_separator2.setBackgroundColor(sep_color);
            ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).addView(hd_button_separator2,row_sep_lp2);

        }

        // Each person id yields one row followed by one separator, in the order of the
        // reservation's persons list.
        for(long cid : persons)
        {
            LinearLayout  curr_ll = new LinearLayout(act);
            curr_ll.setBackgroundResource(R.drawable.td_row_selector);
            curr_ll.setOrientation(LinearLayout.HORIZONTAL);
            curr_ll.setClickable(true);

            ContentValues  person = UserTable.getValuesById(cid, act, db);
            // The row is created before the lookup, but when no person record loads, neither the
            // row nor its separator is added.
            if(person==null)
                continue;

            String  _tel = person.getAsString(act.getString(R.string.tc_user_tel_no));
            // The label reads "surname name" only when the surname is non-empty; an empty surname
            // leaves only the leading spaces. Example: surname S and name N show as "  S N".
            String _xpi = person.getAsString(act.getString(R.string.tc_user_surname));
            if(_xpi==null)_xpi="";
            if(!_xpi.isEmpty())
                _xpi += " "+person.getAsString(act.getString(R.string.tc_user_name));
            // bit 0x01: phone number present, bit 0x02: e-mail present
            int paction = 0x000000;
            // paction works as a bit set: a phone only gives 0x01, an e-mail only gives 0x02, and
            // both give 0x03.
            if(!person.getAsString(act.getString(R.string.tc_user_tel_no)).isEmpty())
                paction|=0x01;
            if(!person.getAsString(act.getString(R.string.tc_user_email)).isEmpty())
                paction|=0x02;
            TextView ltt = new TextView(act);
            ThemeUtils.setTextStyle(act, ltt, R.style.dataForm_labelStyle);
            ltt.setSingleLine();
            ltt.setTextColor(ThemeUtils.getThemeColor(act, R.attr.textWhiteColor));

            ltt.setText("  "+_xpi);
            ltt.setPadding(0,act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            float bfxa = 0.7f;
            if(scrFlag==2)
                bfxa=0.73f;
            // The minimum label width is dialog_2fotterBtn_minWidth times 0.7, or 0.73 in mode 2;
            // for example, 200 px gives 140 or 146 px.
            ltt.setMinWidth((int)((int)act.getResources().getDimensionPixelSize(R.dimen.dialog_2fotterBtn_minWidth)*bfxa) );

            ltt.setGravity(Gravity.CENTER);

            // Used when messaging several people: each row gets a checkbox, and sending happens
            // through the OK button.
            if(scrFlag==2 && persons.size()>1){

                ContactCheckBox cbtn1 = new ContactCheckBox(act, cid);
                cbtn1.setButtonDrawable(cbresid);
                cbtn1.setChecked(false);
                cbtn1.setSingleLine();
                cbtn1.setText("");
                cbtn1.setPadding(0, act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

                // The row itself stops taking clicks, so only the checkbox reacts to input.
                curr_ll.setClickable(false);
                // && binds tighter than ||, so the box is disabled and dimmed when e-mailing
                // someone with no address or texting someone with no phone number.
                if( action==3 && (paction&0x02)==0x00 ||
                        action==4 && (paction&0x01)==0x00) {
                    cbtn1.setAlpha(0.6f);
                    ltt.setAlpha(0.6f);
                    cbtn1.setEnabled(false);
                }else {
                    cbtn1.setAlpha(1.0f);
                    ltt.setAlpha(1.0f);
                    cbtn1.setEnabled(true);
                    // After any change, this scans for any checked box, the select-all box
                    // included. It enables OK with the themed icon if one is found, otherwise it
                    // disables OK and shows the off icon. The break only leaves the inner loop,
                    // and hasChecked stays true afterwards.
                    cbtn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            boolean hasChecked = false;
                            for (int x = 0; x < ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildCount(); x++) {
                                if (((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildAt(x) instanceof LinearLayout) {
                                    LinearLayout curr_ll = (LinearLayout) ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).getChildAt(x);
                                    for (int a = 0; a < curr_ll.getChildCount(); a++) {
                                        if (curr_ll.getChildAt(a) instanceof ContactCheckBox) {
                                            if (((ContactCheckBox) curr_ll.getChildAt(a)).isChecked()) {
                                                hasChecked = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            ImageButton img = ((ImageButton) dlgView.findViewById(R.id.ok_btn));
                            int resIdImg = 0;
                            if (hasChecked == true) {
                                img.setEnabled(true);
                                resIdImg = ThemeUtils.getThemeResourceId(act, R.attr.formLabelOkIco);
                            } else {
                                img.setEnabled(false);
                                resIdImg = R.drawable.ic_ok_off;
                            }
                            img.setImageResource(resIdImg);
                        }
                    });
                }

                curr_ll.addView(cbtn1, cb_width_lp);
                curr_ll.addView(ltt, name_width_lp);
                ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).addView(curr_ll, row_width_lp);

            }else if(scrFlag==2 && persons.size()==1){
                // With a single recipient there is no checkbox, and tapping the row sends straight
                // away using that person's contact data.
                ImageView img = new ImageView(act);
                if(action==3) {
                    img.setImageResource(ThemeUtils.getThemeResourceId(act,R.attr.ic_email_cn));
                }else if(action==4) {
                    img.setImageResource(ThemeUtils.getThemeResourceId(act,R.attr.ic_sms_cn));
                }

                curr_ll.addView(img, btn_width_lp);
                curr_ll.addView(ltt, name_width_lp);
                curr_ll.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(action==4)
                        {
                            // The SMS goes to this person's phone column. buildMessageText takes
                            // its one-person path because persons has size 1.
                            PhoneIntents.sendSms(act, _tel, buildMessageText(dlgView, act, persons, res, db));
                        }else if(action==3){
                            String _emailBody = buildMessageText(dlgView, act, persons, res, db);
                            // An empty body returns before window.dismiss, so the dialog stays
                            // open and no chooser appears.
                            if(_emailBody==null || _emailBody.isEmpty())return;
                            String _receiver=person.getAsString(act.getString(R.string.tc_user_email));
                            Intent _intentX = new Intent(Intent.ACTION_SEND);
                            // EXTRA_EMAIL expects an array of addresses; here it holds the single
                            // recipient.
                            _intentX.putExtra(Intent.EXTRA_EMAIL, new String[]{_receiver});
                            _intentX.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                            _intentX.putExtra(Intent.EXTRA_TEXT,    _emailBody);
                            // The message/rfc822 type limits the chooser to apps that handle mail.
                            _intentX.setType("message/rfc822");
                            act.startActivity(Intent.createChooser(_intentX, act.getString(R.string.text_email)));
                        }

                        // Reached after either the SMS or the e-mail chooser has been started.
                        window.dismiss();
                    }
                });
                ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).addView(curr_ll, row_width_lp);

            }else if(scrFlag==1) {

                // In mode 1, each row is a tappable action for one person, and the icon is chosen
                // from resourceId.
                ImageView img = new ImageView(act);

                // A person without a phone number gets a dimmed, disabled row, except for action
                // 5.
                if(action!=5 && (paction&0x01)==0x00) {
                    img.setAlpha(0.6f);
                    ltt.setAlpha(0.6f);
                    curr_ll.setEnabled(false);
                }else{
                    img.setAlpha(1.0f);
                    ltt.setAlpha(1.0f);
                    curr_ll.setEnabled(true);
                }

                // resourceId picks the row's action; any other id leaves the row with no icon
                // image and no click listener.
                if(resourceId==R.id.whatsapp_btn || resourceId==R.id.whatsapp_ll) {
                    final String phone = _tel;
                    final String nm = _xpi;

                    img.setImageResource(R.drawable.ic_whatsapp);
                    // Call and WhatsApp rows get a listener only when a phone number exists.
                    if((paction&0x01)==0x01){
                        curr_ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                window.dismiss();
                                WhatsAppDialogs.showWhatsAppDialog(act, phone, nm);
                            }
                        });
                    }
                }else if(resourceId==R.id.hour_item_menu_call || resourceId==R.id.hour_item_menu_call_ll ||
                        resourceId==R.id.cache_item_menu_call || resourceId==R.id.cache_item_menu_call_ll) {
                    img.setImageResource(ThemeUtils.getThemeResourceId(act,R.attr.ic_call_cn));
                    if((paction&0x01)==0x01){
                        curr_ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                window.dismiss();
                                PhoneIntents.dial(act, _tel);
                            }
                        });
                    }
                }else if(resourceId==R.id.timeline_btn || resourceId==R.id.timeline_btn_ll) {
                    img.setImageResource(ThemeUtils.getThemeResourceId(act,R.attr.ic_historylog_small));
                    // The timeline listener is attached whether or not the person has a phone
                    // number.
                    curr_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            window.dismiss();
                            Intent rt = new Intent(act, ActTimeLine.class);
                            // The person id is passed as the Long extra "pi". The result comes
                            // back to act's onActivityResult under request code 19492.
                            rt.putExtra("pi", new Long(cid));
                            act.startActivityForResult(rt, 19492);

                        }
                    });
                }

                curr_ll.addView(img, btn_width_lp);
                curr_ll.addView(ltt, name_width_lp);
                ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).addView(curr_ll, row_width_lp);

            }

            // Every added person row is followed by its own separator.
            View  button_separator2 = new Button(act);
            button_separator2.setBackgroundColor(sep_color);
            ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).addView(button_separator2,row_sep_lp2);
        }

        // The OK button is wired only in mode 2, and its click sends to all checked recipients at
        // once.
        if(scrFlag==2) {
            ImageButton img = ((ImageButton) dlgView.findViewById(R.id.ok_btn));
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Dismisses first, then stops without sending if no checked box maps to a
                    // loadable person.
                    window.dismiss();
                    String _msg = "";
                    if(countCheckedRecipients(dlgView, act, db)==0)
                        return;
                    _msg = buildMessageText(dlgView, act, persons, res, db);

                    if(action==3) {
                        window.dismiss();
                        if(countCheckedRecipients(dlgView, act, db)==0)
                            return;

                        String _emailBody = "";
                        // All checked addresses go into one comma-joined string, passed as a
                        // single array element.
                        _emailBody = collectContacts (dlgView, act, db, action);
                        // The joined addresses must be at least 4 characters after trimming;
                        // anything shorter falls through to the final dismiss without sending.
                        if(_emailBody.trim().length()>=4) {
                            Intent _intentX = new Intent(Intent.ACTION_SEND);
                            _intentX.putExtra(Intent.EXTRA_EMAIL, new String[]{_emailBody});
                            _intentX.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                            _intentX.putExtra(Intent.EXTRA_TEXT,    _msg);
                            _intentX.setType("message/rfc822");
                            act.startActivity(Intent.createChooser(_intentX, act.getString(R.string.text_email)));
                            return;
                        }

                    }else if(action==4) {
                        String _receiver="";
                        // The phone numbers of all checked people are joined with commas and sent
                        // as one SMS recipient string.
                        _receiver = collectContacts (dlgView, act, db, action);
                        if(_receiver.trim().length()>=4) {
                            PhoneIntents.sendSms(act, _receiver, _msg);
                            return;
                        }
                    }else{
                        // Actions other than 3 and 4 build the message text but send nothing.
                        return;
                    }

                    // Reached only when the collected contact string was too short to send.
                    window.dismiss();
                }
            });
            // OK starts disabled, and in this method only the per-person checkbox listener enables
            // it. In single-recipient mode there is no such checkbox, so the button stays
            // disabled.
            img.setEnabled(false);
            img.setImageResource(R.drawable.ic_ok_off);
        }

        // The popup is shown anchored to v, using the activity's theme index.
        dlg.show(act, v, ThemeUtils.getThemeIndex(act));
    }

}
