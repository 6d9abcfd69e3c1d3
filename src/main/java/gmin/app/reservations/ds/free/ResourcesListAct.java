/*
 * Shows every stored resource as a table row that holds an availability check box, a name button
 * and a notes text, and lets the user toggle availability or open an editor. onCreate sets up the
 * theme, the layout, a DatabaseHelper and the footer menu. onStart, onConfigurationChanged and any
 * RESULT_OK coming back from a started activity each rebuild the whole table through populateRows.
 * Ticking a check box writes the available flag back through ResourceTable and records an update
 * time. Tapping a row, or picking a type in the create dialog, starts ResourceEditAct or
 * ResourceSeparatorAct for a result, while the OK button and the back key both finish with
 * RESULT_OK.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import display.ScreenUtils;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.FooterAnimator;
import app.reservations.core.ResourceStore;
import app.reservations.core.ResourceTable;
import app.reservations.core.RowValues;
import app.reservations.core.ThemeUtils;
import app.reservations.core.WebCalSyncTimes;

import views.ResourceButton;

import app.todolist.DialogHelper;

/**
 * Displays the existing resources in rows layout.
 */
public class ResourcesListAct extends Activity {

    /**
     * Reference to this Activity, needed inside the anonymous listeners and the callback below,
     * where this would mean the listener object.
     */
    Activity activity = this;
    /**
     * Created in onCreate and shared by every load and update in this class; closed in onDestroy
     * and before the create dialog or the OK button leaves the list.
     */
    DatabaseHelper dbHelper;
    /**
     * The table that populateRows empties and refills on each call.
     */
    TableLayout rowsLayout;
    private FooterAnimator footerAnimator;

    /**
     * Handed to DialogHelper.showDialog, which reports the tapped dialog button id in arg1.
     */
    final Handler.Callback messageCallback = new Handler.Callback() {
        /**
         * Handles the button chosen in the resource type dialog.
         *
         * @param msg the message whose arg1 holds the id of the tapped button
         */
        @Override
        public boolean handleMessage(Message msg) {
            // Any id other than Cancel closes the helper, including ids that then reach the
            // default branch and start nothing; on Cancel the list stays in use with the database
            // open.
            if (msg.arg1 != R.id.dlg_cancel_btn) // Only if not Cancel button has been tapped
                dbHelper.close(); // close database

            Intent pistAstIntnt; // prepares to open the next activity

            // Both create choices pass -1L as the row id, unlike a tapped row, which passes its
            // real row id; the boolean extra is false for a resource and true for a group
            // separator.
            switch (msg.arg1) {
                case R.id.resource_btn:
                    pistAstIntnt = new Intent(activity, ResourceEditAct.class);
                    pistAstIntnt.putExtra("", -1L);
                    pistAstIntnt.putExtra("", false);
                    break;
                case R.id.group_separator_btn:
                    pistAstIntnt = new Intent(activity, ResourceSeparatorAct.class);
                    pistAstIntnt.putExtra("", -1L);
                    pistAstIntnt.putExtra("", true);
                    break;
                case R.id.dlg_cancel_btn:
                default:
                    return true;
            }
            // onActivityResult ignores this request code and rebuilds only on RESULT_OK.
            startActivityForResult(pistAstIntnt, getResources().getInteger(R.integer.RESOURCE_EDIT_ACT_ID));
            return true;
        }
    };

    /**
     * Fills the table rows layout dynamically creating one row and its embedded widgets for each
     * existing resource. Also prepares Select controls.
     */
    private void populateRows() {
        // Looks up the application resources once; column names and dimensions below are read from
        // them for every row.
        final Context context = getApplicationContext();
        Resources r = context.getResources();

        // The listeners are set again on each rebuild; setOnClickListener replaces the previous
        // one, so repeated calls do not stack handlers.
        findViewById(R.id.add_new_btn).setOnClickListener(new View.OnClickListener() {
            /**
             * Asks to create a new resource
             * @see DialogHelper#showDialog(Activity, Handler.Callback, int, int[], String, int, View)
             */
            public void onClick(View view) {
                // Opens the dlg_resource_type dialog with no extra button ids, titled with
                // text_Create, centred and tied to the ft_menu view; the chosen button arrives in
                // messageCallback.
                DialogHelper.showDialog(activity, messageCallback, R.layout.dlg_resource_type, new int[]{},
                        getString(R.string.text_Create), Gravity.CENTER, findViewById(R.id.ft_menu));
            }
        });

        // Prepares to go back
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dbHelper.close(); // close database
                Intent goBack = new Intent();
                setResult(RESULT_OK, goBack); // go back to calling activity
                finish(); // finish this activity (go back)
            }
        });

        // Without clearing, each rebuild from onStart, a configuration change or an editor result
        // would append a second copy of every row.
        rowsLayout.removeAllViews(); // Start with a fresh table layout

        // These layout parameter objects are built once and shared by all rows; nameParams serves
        // both the name button and the notes text.
        final TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams( // LayoutParams for each row
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tableLayoutParams.setMargins(0, 0, 0, 0);
        final TableRow.LayoutParams nameParams = new TableRow.LayoutParams( // Button Layout Params
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Left margin is twice dialog_btn_padding, top and bottom use appointment_btn_margin, and
        // the right margin is zero.
        nameParams.setMargins(2 * getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                (int) ((float) getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin)),
                0,
                (int) ((float) getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin)));
        nameParams.gravity = Gravity.CENTER_VERTICAL;
        final TableRow.LayoutParams checkboxParams = new TableRow.LayoutParams( // Checkbox Layout Params
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) ((float) r.getDimensionPixelSize(R.dimen.edit_text_height)));
        checkboxParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                (int) ((float) getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin)),
                0,
                (int) ((float) getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin)));
        checkboxParams.gravity = Gravity.CENTER_VERTICAL;

        new ResourceStore(context, dbHelper);
        // For example, a 1080 px wide screen with a 24 px dialog_layout_margin gives 1080 - 48 =
        // 1032 px; the value is applied only when it exceeds 100.
        int minTableWidth = ScreenUtils.getScreenWidth(activity) // Minimum width for rows
                - 2 * getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
        int cbCstm = ThemeUtils.getThemeResourceId(activity, R.attr.cb_custom);
        // i numbers rows for content descriptions, and th, tv and tn give check boxes, notes and
        // name buttons ids in blocks from 1000, 3000 and 4000, which stay distinct for up to 1000
        // rows.
        int i = 0, th = 1000, tv = 3000, tn = 4000;
        for (final RowValues rr : ResourceTable.loadResources(activity, dbHelper)) { // For Each resource

            final TableRow tr = new TableRow(getApplicationContext());
            tr.setPadding(0, 0, 0, 0);

            // Each row must carry an available value, because unboxing a missing Integer into int
            // throws NullPointerException.
            int available = rr.getValues().getAsInteger(r.getString(R.string.tc_res_available));
            String name = rr.getValues().getAsString(r.getString(R.string.tc_res_shortName));
            String notes = rr.getValues().getAsString(r.getString(R.string.tc_res_note));

            final ResourceButton valueTXT = new ResourceButton(context, rr.getRowId()); // Resource Name Button

            final TextView valueTV = new TextView(context); // Resource Notes TextView

            final CheckBox checkBox = new CheckBox(context); // Availability check-box
            checkBox.setButtonDrawable(cbCstm);
            checkBox.setId(th++);
            checkBox.setGravity(Gravity.CENTER);

            // Any positive value counts as available, while zero or a negative value leaves the
            // box unticked. The box is set before its listener is attached, so building the table
            // writes nothing to the database.
            if (available > 0) { // for available resources
                checkBox.setChecked(true);
                setRowState(true, valueTXT, valueTV);
            } else {
                checkBox.setChecked(false); // for non-available resources
                setRowState(false, valueTXT, valueTV);
            }

            final long rowID = rr.getRowId();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                /**
                 * Changes the status of the resource.
                 */
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle stores 1 or 0 in the available column of this row id, restyles
                    // the row at once, and then saves the current time in milliseconds through
                    // WebCalSyncTimes with the argument 2.
                    ContentValues rowEdited = new ContentValues(); // Prepares the content
                    int chk = (isChecked) ? 1 : 0;
                    setRowState(isChecked, valueTXT, valueTV);
                    rowEdited.put(
                            getApplicationContext().getResources().getString(R.string.tc_res_available),
                            Integer.valueOf(chk));
                    ResourceTable.updateResource(rowID, rowEdited, activity, dbHelper);
                    new WebCalSyncTimes().saveLastUpdateTime(activity, System.currentTimeMillis(), 2);
                }
            });
            ThemeUtils.setButtonStyle(context, valueTXT, R.style.dataForm_labelStyle);

            // Ordinary resources have isGroupSeparator 0; a stored color of -1 selects the
            // resource_slctr_ds drawable with white text, and any other value uses the stored
            // background and text colors. Separators take the theme textWhiteColor on a fixed
            // background color.
            if (rr.getValues().getAsInteger(getString(R.string.tc_res_isGroupSeparator)) == 0) { // Filter group separators
                if (-1 == rr.getValues().getAsInteger(getString(R.string.tc_res_color))) { // no custom color
                    valueTXT.setBackgroundResource(R.drawable.resource_slctr_ds);
                    valueTXT.setTextColor(Color.WHITE);
                } else {
                    valueTXT.setBackgroundColor(rr.getValues().getAsInteger(getString(R.string.tc_res_color)));
                    valueTXT.setTextColor(rr.getValues().getAsInteger(getString(R.string.tc_res_textcolor)));
                }
            } else {
                valueTXT.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                valueTXT.setBackgroundColor(0x112233); // group separator background
            }
            valueTXT.setText(name);
            valueTXT.setMaxLines(1);
            valueTXT.setPadding(
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            valueTXT.setId(tn++);
            valueTXT.setGravity(Gravity.CENTER);
            // Pre-increment makes the descriptions 1-based, so the third row's button reads res_3.
            valueTXT.setContentDescription("res_" + (++i));

            ThemeUtils.setTextStyle(context, valueTV, R.style.dataForm_labelStyle);
            valueTV.setText(notes);
            valueTV.setGravity(Gravity.CENTER_VERTICAL);
            valueTV.setId(tv++);
            valueTV.setSingleLine(true);
            valueTV.setEllipsize(TextUtils.TruncateAt.END); // if more than one line then ellipsize the text.
            valueTV.setPadding(
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            // Repeats the availability styling after the text style and colors above, so the alpha
            // values and the notes color from setRowState are applied last.
            setRowState(available > 0, valueTXT, valueTV);

            // The order of these calls fixes the column order: check box, name, then notes.
            tr.addView(checkBox, checkboxParams);
            tr.addView(valueTXT, nameParams);
            tr.addView(valueTV, nameParams);

            if (minTableWidth > 100)
                tr.setMinimumWidth(minTableWidth);
            rowsLayout.addView(tr, tableLayoutParams);
            tr.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.todoRowBackground));
            tr.setClickable(true);

            // The children are made non-clickable so that taps on them reach the row's click
            // listener.
            valueTXT.setClickable(false);
            valueTV.setClickable(false);
            tr.setOnClickListener(new View.OnClickListener() {
                /**
                 * Opens Edit Resource activity.
                 */
                public void onClick(View pistButton) {
                    Intent pistAstIntnt; // prepares to open the next activity
                    // The separator flag is read again at tap time from the same row values, so
                    // separators open ResourceSeparatorAct and all other rows open
                    // ResourceEditAct, each with its row id.
                    if (rr.getValues().getAsInteger(getString(R.string.tc_res_isGroupSeparator)) == 0) { // Filter group separators
                        pistAstIntnt = new Intent(ResourcesListAct.this, ResourceEditAct.class);
                    } else
                        pistAstIntnt = new Intent(ResourcesListAct.this, ResourceSeparatorAct.class);

                    pistAstIntnt.putExtra("", rr.getRowId());
                    startActivityForResult(pistAstIntnt, getResources().getInteger(R.integer.RESOURCE_EDIT_ACT_ID));
                }
            });
        }
        // Requests a drawable state refresh once all rows have been added.
        rowsLayout.refreshDrawableState();
    }

    /**
     * Implements the visual representation of each resource [full opacity (available) or not].
     *
     * @param isChecked the status of the associated check-box
     * @param valueTXT  the resource name button
     * @param valueTV   the notes TextView
     */
    private void setRowState(boolean isChecked, ResourceButton valueTXT, TextView valueTV) {
        // Available rows show at full opacity with notes in textWhiteColor; unavailable rows fade
        // to 0.6 for the name and 0.7 for the notes, with notes in textGrayColor.
        if (isChecked) {
            valueTXT.setAlpha(1);
            valueTV.setAlpha(1);
            valueTV.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
        } else {
            valueTXT.setAlpha((float) 0.6);
            valueTV.setAlpha((float) 0.7);
            valueTV.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a rebuild; any other result leaves the table as it is.
        switch (resultCode) {
            case RESULT_OK:
                populateRows(); // upon returning from a started activity
                break;
        }
    }

    /**
     * Reloads the resource rows on a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding recomputes minTableWidth from the new screen width, for example after a
        // rotation.
        populateRows();
    }

    /**
     * Sets up the layout, the embedded DatabaseHelper object and the footer menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views use it, and
        // requestWindowFeature must also come before setContentView, as Android requires.
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
        setContentView(R.layout.resources_list_act); // display the main activity layout
        rowsLayout = findViewById(R.id.srvcRows_layout);
        // Uses the application context, so the helper is not tied to this activity's context.
        dbHelper = new DatabaseHelper(getApplicationContext());
        footerAnimator = new FooterAnimator();
        // Sets up the footer menu once the content view exists.
        footerAnimator.setupFooterMenu(activity);
    }

    /**
     * Closes the database when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper that was opened in onCreate.
        dbHelper.close();
    }

    /**
     * Finishes with RESULT_OK when the back key is pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key ends the activity with the same RESULT_OK that the OK button sends.
                setResult(RESULT_OK);
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Populates the table rows layout.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, so changes saved elsewhere appear in the
        // list.
        populateRows();
    }
}
