/*
 * Lists customers under a live text filter and opens an action popup for the tapped customer, with
 * edit, timeline, reservation search, call, SMS, email and WhatsApp. In picker mode a tap instead
 * returns the customer id to the caller. filterCustomers rebuilds every row from
 * UserQuery.loadUserList on each keystroke, on start, on resume, after a result and after a
 * configuration change. Each row holds an IdTextView whose itemId reaches the popup and
 * onItemActionClicked through the shared selectedItem field, so a row tap must set selectedItem
 * before either runs.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.ds.free.srch2.SearchRsv_v2;
import gmin.app.reservations.ds.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import ui.PopupDialog;
import display.ScreenUtils;

import widget.IdTextView;

import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.FooterAnimator;
import app.reservations.core.PermissionHelper;
import app.reservations.core.PhoneIntents;
import app.reservations.core.ServantTable;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserQuery;
import app.reservations.core.UserTable;
import app.reservations.core.WhatsAppDialogs;

public class CustomersActivity extends Activity {

    private FooterAnimator footerAnimator;
    private DatabaseHelper database = null;
    private SettingsStore settingsHelper = null;
    private Handler handler = null;
    LinearLayout customerRowsLayout = null;
    AutoCompleteTextView filterInput = null;
    /**
     * Raw rows from UserQuery, each a "|"-separated string: an id, three text fields and, at index
     * 4, a servant id. The array is replaced on every filter pass.
     */
    String[] customerRows = null;
    /**
     * This field is static, so all instances share it and each onCreate reloads it. The popup
     * reads the GSM flag from this snapshot.
     */
    static ContentValues settingsValues;
    Activity activity = this;
    /**
     * Set from the ppm extra. When true, a row tap returns the id instead of opening the popup.
     */
    private boolean pickerMode = false;
    /**
     * The text view of the last tapped row. Its itemId identifies the customer for every popup
     * action and for the popup reopened after a permission result.
     */
    IdTextView selectedItem = null;

    /**
     * Clears the list and rebuilds it from all stored rows, keeping rows where field 1, 2 or 3
     * contains filterStr, ignoring case. For example, filter "an" becomes the regex .*\Qan\E.*, so
     * "Anna" matches after lowercasing while "Bob" does not. Each kept row gets a colour box and a
     * highlighted label.
     */
    private void filterCustomers(String filterStr) {

        LinearLayout.LayoutParams fld2unitsLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fld2unitsLayout.setMargins(0, 0, 0, 0);

        LinearLayout.LayoutParams sBoxLP = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        sBoxLP.setMargins(
                getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                0,
                getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)
                        * 1, 0);
        sBoxLP.gravity = Gravity.CENTER_VERTICAL;

        // Maps a servant id to the drawable used for the colour box at the start of each row.
        HashMap<Long, Integer> hash_map = ServantTable.mapServantIdToIcon(this.activity, database);
        int textColor = ThemeUtils.getThemeColor(this.activity, R.attr.textWhiteColor);

        // load resource to obtain overall records list
        customerRows = UserQuery.loadUserList(getApplicationContext(), database);

        customerRowsLayout.removeAllViews();
        // The screen width minus the dialog margin on both sides. It is used as the minimum row
        // width only when it is above 100 px.
        int screenWidth = ScreenUtils.getScreenWidth(this.activity) - getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2;

        String whr = "";

        if (customerRows != null) {
            // the typed text is matched literally, anywhere in the field
            if (filterStr != "")
                whr += ".*" + Pattern.quote(filterStr.toLowerCase()) + ".*";
            // An empty filter leaves whr empty, and this turns it into .*, which matches every
            // row.
            if (whr == "")
                whr = ".*";

            for (String userRow: customerRows) {
                // split takes a regex, so the pipe is wrapped in a character class to mean a
                // literal "|". Rows with fewer than four fields are skipped.
                String[] vFlds = userRow.split("[|]");

                if (vFlds.length >= 4) {
                    long pid = -1;
                    try {
                        // A non-numeric id leaves pid at -1, and the check below drops the row.
                        pid = Long.parseLong(vFlds[0]);
                    } catch (Exception ex) {
                    }

                    if (pid >= 0) {
                        if ((vFlds[1].toLowerCase().matches(whr)
                                || vFlds[2].toLowerCase().matches(whr) || vFlds[3]
                                .toLowerCase().matches(whr))
                                ) {

                            // Copied into a final local so the click listener can capture it.
                            final long customerId = pid;

                            // line for color box
                            View vServantColorBox = new View(this.activity);
                            vServantColorBox.setClickable(false);
                            // A missing index 4, a non-numeric servant id or an id absent from the
                            // map throws here; the map lookup returns null, which fails when
                            // unboxed to int. The box is then left without a background.
                            try {
                                vServantColorBox.setBackgroundResource( hash_map.get(Long.parseLong(vFlds[4].trim())) );
                            } catch (Exception e) {
                            }

                            // combined line with: name, color-box etc.
                            LinearLayout customerRow = new LinearLayout(this.activity);
                            customerRow.setOrientation(LinearLayout.HORIZONTAL);
                            customerRow.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.todoRowBackground));

                            customerRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // In picker mode the id goes back to the caller as the pid
                                    // extra and the list closes.
                                    if (pickerMode) {
                                        final Intent intent = new Intent();
                                        intent.putExtra("pid", customerId);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                    else {
                                        // Otherwise the first IdTextView child, the label added
                                        // below, becomes selectedItem and the popup opens for it.
                                        for (int i = 0; i < customerRow.getChildCount(); i++) {
                                            if (customerRow.getChildAt(i)
                                                    instanceof IdTextView) {
                                                // perform "item selected" flow ...
                                                selectedItem = (IdTextView) customerRow.getChildAt(i);
                                                showCustomerItemMenuPopup(selectedItem);
                                                return;
                                            }
                                        }
                                    }
                                }
                            });
                            customerRow.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
                            customerRow.addView(vServantColorBox, sBoxLP);

                            // Fields 1 and 2 are joined by a space, and "  /  " plus field 3 is
                            // added when field 3 is not blank.
                            String displayValue = vFlds[1] + " " + vFlds[2];
                            if (vFlds.length > 3 && !(vFlds[3].trim().isEmpty()))
                                displayValue += "  /  " + vFlds[3];

                            // The IdTextView carries pid as its itemId, which the popup actions
                            // read back through selectedItem.
                            IdTextView tView = new IdTextView(
                                    this.getApplicationContext(), pid);
                            ThemeUtils.setTextStyle(activity, tView, R.style.dataForm_labelStyle);
                            tView.setTextColor(textColor);
                            tView.setSingleLine(true);
                            tView.setGravity(Gravity.CENTER_VERTICAL);
                            tView.setText(displayValue);
                            // Highlighting uses the text currently in the filter input, not
                            // filterStr.
                            highlightMatches(tView);
                            // Tags the label with "cu_" followed by the raw id field.
                            tView.setContentDescription("cu_" + vFlds[0]);
                            tView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

                            if (screenWidth > 100)
                                customerRow.setMinimumWidth(screenWidth);
                            customerRow.addView(tView);

                            this.customerRowsLayout.addView(customerRow,
                                    fld2unitsLayout);
                        }
                    }
                }
            }
        }

        this.customerRowsLayout.invalidate();
    }

    /**
     * Puts a green foreground span on each case-insensitive occurrence of the filter input's text
     * in the label. A filter with fewer than two non-blank characters leaves the label plain. For
     * example, label "Anna Nanni" with filter "an" gets spans at 0–2 and 6–8.
     */
    private void highlightMatches(TextView tView) {
        Spannable textStr = new SpannableString(tView.getText());
        String filterStr = ((AutoCompleteTextView) findViewById(R.id.cu_filter_input)).getText().toString();

        if (filterStr != null && !filterStr.isEmpty()) {

            ArrayList<Integer> positionArray = new ArrayList<Integer>();

            // search for substring in full string ...
            int searchPosStart = 0;			// position in original string -searching all -from
            int searchStartIdx = 0;			// position in positions array
            int searchFoundIdx = -1;		// position in original string

            int textGreenColor = ThemeUtils.getThemeColor(this.activity, R.attr.textGreenColor);

            if (filterStr.trim().length() < 2)
                return;

            positionArray.clear();
            while (searchPosStart < tView.getText().length()) {
                searchFoundIdx = tView.getText().toString()
                        .toLowerCase()
                        .indexOf(filterStr.toLowerCase(), searchPosStart);

                if (searchFoundIdx >= 0)
                {
                    positionArray.add(searchStartIdx, new Integer(searchFoundIdx));
                    textStr.setSpan(
                            new ForegroundColorSpan(textGreenColor),
                            searchFoundIdx,
                            searchFoundIdx + filterStr.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    // The search resumes one character after the match start, so overlapping
                    // matches are found too; "aa" in "aaa" matches at 0 and at 1.
                    searchPosStart = searchFoundIdx + 1;
                    searchStartIdx++;
                }
                else {
                    // no more matches - exit from loop
                    searchPosStart = tView.getText().length();
                }
            }
            tView.setText(textStr);
        }

    }

    /**
     * Handles a popup button by its view id, always for selectedItem. Every path returns true,
     * including ids not listed here.
     */
    public boolean onItemActionClicked(View sender) {
        // "Customer" item popup menu processing

        Intent newActivityIntent;
        int activityId;
        switch (sender.getId()) {
            // The edit screen returns a result, and onActivityResult then refreshes the list.
            case R.id.edit_btn:
                newActivityIntent = new Intent(
                        getApplicationContext(),
                        CreateUserActivity.class);
                newActivityIntent.putExtra("user_db_id",
                        selectedItem.itemId);
                activityId = getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID);
                startActivityForResult(newActivityIntent, activityId);
                return true;
            // The customer id is passed as a Long under "pi"; the result also refreshes the list
            // through onActivityResult.
            case R.id.timeline_btn:
                newActivityIntent = new Intent(
                        this.activity,
                        ActTimeLine.class);
                newActivityIntent.putExtra("pi", new Long( selectedItem.itemId));
                activityId = 0x4c24;
                this.startActivityForResult(newActivityIntent, activityId);
                return true;
            // This screen is started without a result, so the list refreshes only through onResume
            // when the user comes back.
            case R.id.search_btn:
                    newActivityIntent = new Intent(
                            this.getApplicationContext(),
                            SearchRsv_v2.class);
                            newActivityIntent.putExtra("cid", selectedItem.itemId);
                    startActivity(newActivityIntent);
                return true;
            // Call, email and SMS share the customer lookup and the message text. If UserTable
            // finds no values for the id, nothing happens.
            case R.id.call_btn:
            case R.id.email_btn:
            case R.id.sms_btn:

                ContentValues userToSelectValues = UserTable.getValuesById(selectedItem.itemId, this.activity, database);
                if (userToSelectValues == null) {
                    return true;
                }
                String phone = userToSelectValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();

                String template = settingsHelper.getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate));
                String fname = UserTable.getDisplayName(this.activity, database, selectedItem.itemId, 0);
                String lname = UserTable.getDisplayName(this.activity, database, selectedItem.itemId, 1);
                String smsSignature = settingsHelper.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign));
                // The configured simple template, with its first-name, name and signature
                // placeholders replaced by this customer's values and the configured SMS
                // signature.
                String message = template
                        .replace(activity.getString(R.string.smsPattern_fname), fname)
                        .replace(activity.getString(R.string.smsPattern_name), lname)
                        .replace(activity.getString(R.string.smsPattern_signature), smsSignature)
                        ;

                if (sender.getId() == R.id.email_btn) {
                    String email = userToSelectValues.getAsString(activity.getString(R.string.tc_user_email)).trim();
                    // An address shorter than four characters counts as absent, and nothing
                    // happens. The phone checks below use the same rule.
                    if (email.length() < 4)
                        return true;

                    // ACTION_SEND with the message/rfc822 type, shown through a chooser, lets the
                    // user pick a mail app. The subject is fixed text.
                    Intent emaiIntent = new Intent("android.intent.action.SEND");
                    emaiIntent.putExtra("android.intent.extra.EMAIL", new String[]{email});
                    emaiIntent.putExtra("android.intent.extra.SUBJECT", " ... ?");
                    emaiIntent.putExtra("android.intent.extra.TEXT", message);
                    emaiIntent.setType("message/rfc822");
                    this.startActivity(Intent.createChooser(emaiIntent, getResources().getString(R.string.text_email)));
                    return true;
                }
                else if (sender.getId() == R.id.sms_btn) {
                    if (phone.length() < 4) {
                        return true;
                    }
                    PhoneIntents.sendSms(this, phone, message);
                    return true;
                }
                else {
                    // The only id left in this group is call_btn, which opens the dialer.
                    if (phone.length() < 4) {
                        return true;
                    }
                    PhoneIntents.dial(this, phone);
                    return true;
                }

            case R.id.whatsapp_btn:
            case R.id.whatsapp_ll:
                ContentValues customerValues = UserTable.getValuesById(selectedItem.itemId, activity, database);
                if (customerValues == null) {
                    return true;
                }
                String phoneNumber = customerValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
                // The name is the surname followed by the name, or empty when the surname is
                // missing or empty. For example, surname "S" and name "N" give "S N".
                String userFullName = (customerValues.getAsString(getString(R.string.tc_user_surname)) == null) ? "" : customerValues.getAsString(getString(R.string.tc_user_surname));
                userFullName = (userFullName.isEmpty()) ? userFullName : (userFullName + " " + customerValues.getAsString(getString(R.string.tc_user_name)));
                WhatsAppDialogs.showWhatsAppDialog(this.activity, phoneNumber, userFullName);
                return true;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onResume runs after this and rebuilds again from the input text, so this unfiltered pass
        // is soon replaced.
        UserTable.touch(activity, database);
        filterCustomers("");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        TextView tv = filterInput;
        // Rebuilds with the trimmed input so row widths follow the new screen width.
        filterCustomers((tv != null && null != tv.getEditableText().toString())?tv.getEditableText().toString().trim():"");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this.activity);
        Intent intent = getIntent();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.customers_list);

        // Picker mode hides the import button, and the block further down never wires its
        // listener.
        if (getIntent() !=null && getIntent().hasExtra("ppm")) {
            pickerMode = getIntent().getBooleanExtra("ppm", false);
            // "import" btn - n/a in picker mode:
            findViewById(R.id.import_btn).setVisibility(View.GONE);
        }

        database = new DatabaseHelper(getApplicationContext());
        settingsHelper = new SettingsStore(getApplicationContext());

        // A snapshot taken once per onCreate; settings changed later are not seen by the popup's
        // second GSM check.
        settingsValues = SettingsStore.readAllConfig(getApplicationContext());

        final Resources resources = getApplicationContext().getResources();

        setTitle(resources.getString(R.string.app_name));

        handler = new Handler();

        customerRowsLayout = (LinearLayout) findViewById(R.id.customerRows_layout);
        this.filterInput = (AutoCompleteTextView) findViewById(R.id.cu_filter_input);

        this.filterInput.setHint( resources.getString(
                R.string.text_name_tel_prompt));
        this.filterInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(
                    Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke rebuilds the whole list with the untrimmed text, whereas onResume
                // and onConfigurationChanged pass trimmed text.
                filterCustomers(s + "");
            }
        }
        );

        ImageButton add_new_btn = (ImageButton) findViewById(R.id.add_new_btn);
        add_new_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createUserIntent = new Intent(getApplicationContext(),
                        CreateUserActivity.class);
                // Passes -1, which no listed row can have, because rows need pid >= 0.
                createUserIntent.putExtra("user_db_id", -1 );
                int crUsrActId = getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID);
                startActivityForResult( createUserIntent, crUsrActId );
            }
        }
        );

        if (! pickerMode) {
            View btnImportContacts = findViewById(R.id.import_btn);
            btnImportContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // import from Android Contacts table

                    Intent intent = new Intent(getApplicationContext(), PhoneContactsListAct.class);
                    startActivity(intent);
                }
            });
        }

        footerAnimator = new FooterAnimator();
        footerAnimator.setupFooterMenu(activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Any nonzero result stops here. On 0, the stored selectedItem's action popup opens again.
        if (0 != PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions,
                grantResults)) {
            return;
        }

        // This is the last row tapped, if any; its popup is shown again.
        View cItem = this.selectedItem;

        if (cItem != null) {
            showCustomerItemMenuPopup(cItem);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        UserTable.touch(activity, database);
        TextView tv = filterInput;
        filterCustomers((tv != null && null != tv.getEditableText().toString())?tv.getEditableText().toString().trim():"");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onResume follows onStart and rebuilds again with the input text.
        UserTable.touch(activity, database);
        filterCustomers("");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the action popup for the tapped row, titled with the row's text. Edit, search and
     * timeline are always wired. Email needs bit 2 of UserTable.getContactFlags; SMS and call need
     * bit 1 and useGsm "Y"; WhatsApp needs bit 1 and an installed app. Each button dismisses the
     * popup before calling onItemActionClicked. mainButton must be a TextView, and selectedItem
     * must already point at the same row, since the flags are read for selectedItem.
     */
    public void showCustomerItemMenuPopup(View mainButton) {

        TextView textView = (TextView)mainButton;

        final Activity context = this.activity;
        final PopupDialog popupWindow = new PopupDialog();
        popupWindow.create(context, R.layout.cu_list_item_dialog);
        final View popupView = popupWindow.getContentView();
        final PopupWindow popup = popupWindow.getPopupWindow();

        popupWindow.setTitle(textView.getText().toString());

        popupView.findViewById(R.id.edit_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        onItemActionClicked(v);
                    }
                });

        popupView.findViewById(R.id.search_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        onItemActionClicked(v);
                    }
                });
        popupView.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);

        popupView.findViewById(R.id.timeline_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        onItemActionClicked(v);
                    }
                });

        // check Call functionality available
        String isGsmEnabled = SettingsStore.readConfigValue(this.activity, this.activity.getString(R.string.app_cfg_param_useGsm)).trim();
        // The first gate, read fresh from config: call and SMS stay only when GSM is "Y" and the
        // device can place calls or send SMS.
        boolean isEnabledGsm = isGsmEnabled.equals("Y");
        boolean hasCall = isEnabledGsm && PhoneIntents.isVoiceCapable(this.activity);
        boolean hasSms = isEnabledGsm && PhoneIntents.isSmsCapable(this.activity);

        if (!hasCall) {
            popupView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }
        if (!hasSms) {
            popupView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
        }

        // Bit flags from UserTable: bit 2 decides email below, and bit 1 decides SMS, call and
        // WhatsApp.
        int userInfoFields = UserTable.getContactFlags(selectedItem.itemId, this.activity, database);
        if ((userInfoFields & 2) != 0) {
            Button emal = ( Button )popupView.findViewById(R.id.email_btn);
            emal.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    onItemActionClicked(view);
                }
            });
        }
        else {
            popupView.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
        }

        // The second gate, using the onCreate snapshot; either gate can hide a row. For example,
        // with GSM "Y", a voice-capable but not SMS-capable device and bit 1 set, SMS is hidden by
        // the first gate while call stays.
        if (settingsValues.getAsString(getResources()
                .getString( R.string.app_cfg_param_useGsm) ).trim().equals("Y")
            && (userInfoFields & 1) != 0
        ) {
            Button smsBtn = ( Button )popupView.findViewById(R.id.sms_btn);
            smsBtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    onItemActionClicked(view);
                }
            });

            Button callBtn = ( Button )popupView.findViewById(R.id.call_btn);
            callBtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    onItemActionClicked(view);
                }
            });
        }
        else {
            popupView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
            popupView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }

        boolean hasWhatsApp = WhatsAppDialogs.isWhatsAppInstalled(this.activity);

        // WhatsApp is shown only when the app is installed and the customer has bit 1 set.
        if (hasWhatsApp && (userInfoFields & 1) != 0) {
            popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    onItemActionClicked(view);
                }
            });
        } else {
            popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }

        // show popup window
        popupWindow.show(this.activity, textView, ThemeUtils.getThemeIndex(this.activity));

    }

}
