/*
 * Runs the screen that creates or edits one reservable resource: its short name, note, list
 * position, child discount, background and text colors, and its price rows. onCreate reads the row
 * id from the "sid" extra, where -1 means a new resource, and wires the buttons. onStart fills the
 * form and builds one table row per stored price. Pop-up menus and the service picker report back
 * through Handler.Callback fields. Most of them only change the form, but copying prices and
 * deleting a price or the resource write to the database at once. The OK button writes the
 * resource and every complete price row, then finishes with RESULT_OK.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.reminder.ReminderScheduler;
import app.reservations.core.SettingsStore;
import app.reservations.core.ConfirmDialogs;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.FooterAnimator;
import app.reservations.core.ItemDialogs;
import app.reservations.core.ResourcePriceDao;
import app.reservations.core.RowValues;
import app.reservations.core.ResourceTable;
import app.reservations.core.ServiceSelectDialog;
import app.reservations.core.ThemeUtils;
import app.reservations.core.WebCalSyncTimes;

import gmin.app.lib.modcsappcommon.ColorPickerActCL;

import java.util.ArrayList;

/**
 * The callbacks and helper views share the activity's fields, above all serviceId and the color
 * pair. onCreate must run before onStart, because onStart and loadPriceRows use the database and
 * the row layout params created there.
 */
public class ResourceEditAct extends Activity {


    Activity activity = this;
    TextView headerLabel;
    EditText descriptionEdit;
    EditText shortNameEdit;
    /**
     * Created in onCreate. It is closed before finishing on OK or Cancel, and again in onDestroy.
     */
    DatabaseHelper database;
    /**
     * -1 marks a resource not yet in the database. A successful insert on OK replaces it with the
     * new row id.
     */
    long serviceId = -1L;
    /**
     * Built in onCreate as a space and the first configured payment unit. Each price row shows it
     * as its unit column.
     */
    private String paymentUnit = "";
    /**
     * Set by a stored row's trash icon just before the confirm dialog opens. priceDeleteCallback
     * reads it to find both the database record and the table row to remove.
     */
    private long selectedPriceId = -1; // if not -1 ... delete price record

    /**
     * rowParams is used for the name, value and unit cells. tallRowParams matches the row height
     * and is used for the charge-type button and trash icon. Both are built in onCreate, so rows
     * can only be made after it.
     */
    TableRow.LayoutParams rowParams = null;
    TableRow.LayoutParams tallRowParams = null;

    private FooterAnimator footerAnimator;

    /**
     * Lets onActivityResult tell the color picker's result apart from any other result.
     */
    private final int colorPickRequestCode = 7092;
    /**
     * -1 in color means the default look, drawn with the resource_slctr_ds drawable. When the
     * background is default, textColor is forced back to -1 as well. Both values are saved as they
     * are.
     */
    private int color = -1;
    private int textColor = -1;
    /**
     * Hold the name and color loaded for an existing resource. They stay null for a new one, which
     * makes the save check in onActionClicked always pass.
     */
    private String originalShortName = null;
    private Integer originalColor = null;
    /**
     * Set on the first onStart so later starts, for example after returning from the color picker,
     * do not overwrite the form.
     */
    private boolean fieldsLoaded = false;

    /**
     * Receives the resource chosen in the service picker and copies its note into the description
     * field. It returns false, leaving the field unchanged, when no id came back or the id is -1.
     */
    Handler.Callback descriptionCallback = new Handler.Callback() {
        /**
         * @param msg A {@link Message Message} object
         * @return True if no further handling is desired
         */
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.obj == null) return false;
            // msg.obj carries the chosen row id as a boxed Long. The cast unboxes it.
            long rowId = (long) msg.obj;
            if (rowId == -1)
                return false;
            ContentValues cv = ResourceTable.loadResourceValues(rowId, activity, database);
            ((EditText) findViewById(R.id.srvc_description_editText)).setText("" + cv.getAsString(getString(R.string.tc_res_note)));
            return true;
        }
    };

    /**
     * Replaces this resource's price records with copies of another resource's prices, writing
     * straight to the database before OK is pressed. Existing records are overwritten in order.
     * Extra source rows are inserted, and surplus existing rows are deleted. The table is then
     * rebuilt from the database.
     */
    Handler.Callback copyPricesCallback = new Handler.Callback() {
        /**
         * @param msg A {@link Message Message} object
         * @return True if no further handling is desired
         */
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj == null) return false;
            long rowId = (long) msg.obj;
            if (rowId == -1)
                return false;
            // A null result is treated as an empty list, so the loops below see size 0.
            ArrayList<RowValues> resourcePrices = ResourcePriceDao.getRecordsForResource(serviceId, activity, database);
            if (resourcePrices == null) resourcePrices = new ArrayList<>();
            ArrayList<RowValues> copyPrices = ResourcePriceDao.getRecordsForResource(rowId, activity, database);

            // When the source has no prices, all of this resource's prices are deleted and the
            // table is emptied. The child discount field is left as it was.
            if (copyPrices == null || copyPrices.size() == 0) {
                ResourcePriceDao.deleteByResourceId(serviceId, activity, database);
                ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).removeAllViews();
            } else {
                // j walks the source list alongside i, and stops at the last source index. Example
                // with 3 existing and 2 source rows: existing 0 and 1 get source 0 and 1, and j
                // stays 1 so the loop breaks. Existing 2 is then deleted, from j+1. With 1
                // existing and 3 source rows, existing 0 gets source 0 and j becomes 1. Source 1
                // and 2 are then inserted.
                int j = 0;

                // copy existing rows
                for (int i = 0; i < resourcePrices.size(); i++) {
                    // The source values are reused with their resource id switched to this
                    // resource, so the updated record keeps its own row id.
                    ContentValues cv = copyPrices.get(j).getValues();

                    cv.put(getString(R.string.tc_rp_resource_id), serviceId);
                    ResourcePriceDao.updateById(resourcePrices.get(j).getRowId(), cv, activity, database);

                    if (j < copyPrices.size() - 1)
                        j++;
                    else
                        break;
                }
                // add copied rows
                if (resourcePrices.size() < copyPrices.size()) {
                    // Starts at j, the first source row not yet written. With no existing rows j
                    // is 0, so every source row is inserted.
                    for (int i = j; i < copyPrices.size(); i++) {
                        ContentValues cv = copyPrices.get(i).getValues();

                        cv.put(activity.getString(R.string.tc_rp_resource_id), serviceId);
                        ResourcePriceDao.insert(cv, activity, database);
                    }
                } else if (resourcePrices.size() > copyPrices.size()) {
                    // remove not-copied rows
                    for (int i = j + 1; i < resourcePrices.size(); i++) {
                        // Starts after j, which is the last existing row that got source values.
                        ResourcePriceDao.deleteById(resourcePrices.get(i).getRowId(), activity, database);
                    }
                }
                // The child discount is copied only in this branch, taken from the source
                // resource's record.
                ContentValues cv = ResourceTable.loadResourceValues(rowId, activity, database);
                ((EditText) activity.findViewById(R.id.child_discount_et)).setText("" + cv.getAsInteger(getString(R.string.tc_res_child_discount)));
            }
            // The rebuild shows the new database state, and the child discount row is shown or
            // hidden to match the new charge types.
            loadPriceRows();
            updateChildDiscountVisibility();
            return true;
        }
    };

    /**
     * Handles the add-price menu. msg.arg1 holds the id of the chosen button: one adds an empty
     * row, and one opens the service picker so copyPricesCallback can copy another resource's
     * prices.
     */
    Handler.Callback addPriceCallback = new Handler.Callback() {
        /**
         * @param msg A {@link Message Message} object
         * @return True if no further handling is desired
         */
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.btn_add_new) {
                addPriceRow();
            } else if (msg.arg1 == R.id.btn_copy_from) {
                ServiceSelectDialog.showServicesDialog(
                        activity,
                        findViewById(R.id.add_price_iv),
                        database,
                        copyPricesCallback);
            }
            return true;
        }
    };

    /**
     * Handles the color menu, with msg.arg1 as the chosen button id. The picker choice starts
     * ColorPickerActCL, and its result comes back in onActivityResult. The copy choice takes both
     * colors from another resource. Default resets both to -1, and the text-color choice toggles
     * the text color. Every choice except the picker and the copy path ends by re-applying
     * textColor to the color button. Nothing is saved until OK.
     */
    Handler.Callback colorMenuCallback = new Handler.Callback() {
        /**
         * @param msg A {@link Message Message} object
         * @return True if no further handling is desired
         */
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.btn_color_pick) {
                Intent cpi = new Intent(activity, ColorPickerActCL.class);
                // The current theme index is passed to the picker in the "thx" extra.
                cpi.putExtra("thx", ThemeUtils.getThemeIndex(activity));
                startActivityForResult(cpi, colorPickRequestCode);
                return true;
            } else if (msg.arg1 == R.id.btn_color_copy) {
                // The picker's reply arrives later in the nested callback. This branch returns at
                // once and does not re-apply the text color itself.
                ServiceSelectDialog.showServicesDialog(
                        activity,
                        findViewById(R.id.bgcolor_btn),
                        database,
                        new Handler.Callback() {
                            /**
                             * @param msg A {@link Message Message} object
                             * @return True if no further handling is desired
                             */
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.obj == null) return false;
                                long rowId = (long) msg.obj;
                                if (rowId == -1)
                                    return false;
                                if (database == null) return false;
                                ContentValues cv = ResourceTable.loadResourceValues(rowId, activity, database);
                                // Both colors are read only when the chosen resource has a
                                // non-empty record.
                                if(cv != null && cv.size() != 0) {
                                    color = cv.getAsInteger(getString(R.string.tc_res_color));
                                    textColor = cv.getAsInteger(getString(R.string.tc_res_textcolor));
                                    // As in onStart, a default background also resets the text
                                    // color to -1.
                                    if (color == -1) {
                                        findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                                        textColor = -1;
                                    } else {
                                        findViewById(R.id.bgcolor_btn).setBackgroundColor(color);
                                    }
                                    ((TextView) findViewById(R.id.bgcolor_btn)).setTextColor(textColor);
                                }
                                return false;
                            }
                        });
                return true;
            } else if (msg.arg1 == R.id.btn_color_default) {
                // Only the background is reset here; the text color is applied after the branches.
                color = -1;
                textColor = -1;
                findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
            } else if (msg.arg1 == R.id.btn_textcolor) {
                // if textcolor == white --> black
                // else --> white
                if (textColor == -1)
                    textColor = -16777216;
                else
                    textColor = -1;
            } else {
                // Unknown ids return early so the text color is not re-applied.
                return true;
            }
            ((TextView) findViewById(R.id.bgcolor_btn)).setTextColor(textColor);
            return true;
        }
    };

    /**
     * Runs after the resource delete confirmation. On OK it deletes the resource, reschedules
     * reminders, and finishes with RESULT_OK. Any other button leaves the screen open.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        /**
         * @param msg A {@link Message Message} object
         * @return True if no further handling is desired
         */
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn) {
                if (serviceId == -1L) return false; // should never happen
                ResourceTable.deleteResource(serviceId, activity, database);
                // Reminders are rescheduled from the database after the delete, so they reflect
                // the removed resource.
                ReminderScheduler reminderScheduler = new ReminderScheduler();
                reminderScheduler.rescheduleAll(getApplicationContext(), database);
                setResult(RESULT_OK);
                finish();
            }
            return false;
        }
    };

    /**
     * Runs after a stored price row's delete confirmation. The record is deleted at once, and the
     * first table row holding a PriceEditText with the same row id is removed.
     */
    Handler.Callback priceDeleteCallback = new Handler.Callback() {
        /**
         * @param msg A {@link Message Message} object
         * @return True if no further handling is desired
         */
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn) {
                // New, unsaved rows use their own trash icon and never set selectedPriceId. The
                // check only guards the database call.
                if (selectedPriceId != -1) {
                    ResourcePriceDao.deleteById(selectedPriceId, activity, database);
                }
                // remove edit row
                for (int i = 0; i < ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildCount(); i++) {
                    if (((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i) instanceof TableRow) {
                        TableRow row = (TableRow) ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i);
                        for (int j = 0; j < row.getChildCount(); j++) {
                            if (row.getChildAt(j) instanceof PriceEditText) {
                                // Each stored row has two PriceEditText cells with the same row
                                // id, so the first match identifies the row.
                                if (selectedPriceId == ((PriceEditText) row.getChildAt(j)).getRowId()) {
                                    ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).removeViewAt(i);
                                    // Returning right after removeViewAt avoids reading children
                                    // whose indexes have just shifted.
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * Tags stored in PriceEditText. On save, nameKind cells give the price name, and any other
     * kind is parsed as the price value.
     */
    private final int nameKind = 1;
    private final int priceKind = 2;


    /**
     * Appends an empty five-cell price row: name, value, unit label, charge-type button and trash
     * icon. Both edit cells carry row id -1, so OK inserts the row as a new record. Its charge
     * type starts at -9997, which shows the text_chargePerDay label.
     */
    private void addPriceRow() {
        // column 1
        final PriceEditText priceNameET = new PriceEditText(activity, -1L, nameKind);
        priceNameET.setSingleLine();
        priceNameET.setMinEms(7);
        priceNameET.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // column 2
        final PriceEditText priceValueET = new PriceEditText(activity, -1L, priceKind);
        priceValueET.setSingleLine();
        priceValueET.setMinEms(3);
        priceValueET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        priceValueET.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // column 3
        TextView unitTV = new TextView(activity);
        ThemeUtils.setTextStyle(activity, unitTV, R.style.textInput_style);
        unitTV.setText(paymentUnit);
        unitTV.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
        unitTV.setPadding(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                1,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                1);
        unitTV.setGravity(Gravity.CENTER);
        // column 4
        final ChargeTypeButton chargeTypeBtn = new ChargeTypeButton(activity, -1L, -9997);
        chargeTypeBtn.setPadding(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0
        );
        // Setting a listener makes the view clickable again, overriding setClickable(false) in the
        // ChargeTypeButton constructor. The chosen menu item is handed to onChargeTypeChosen with
        // this button.
        chargeTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // pop up dialog
                ItemDialogs.showItemDialog(
                        activity,
                        v,
                        activity.getString(R.string.text_ChargeTypeC),
                        ItemDialogs.typeResourceChargeDs,
                        new Handler.Callback() {
                            /**
                             * @param msg A {@link Message Message} object
                             * @return True if no further handling is desired
                             */
                            @Override
                            public boolean handleMessage(Message msg) {
                                onChargeTypeChosen(v, msg);
                                return false;
                            }
                        }
                );
            }
        });
        // column 5
        ImageView deleteIV = new ImageView(activity);
        // Themes with an index below 5 get the white trash icon; the rest get the black one.
        deleteIV.setImageResource((ThemeUtils.getThemeIndex(activity) < 5) ? R.drawable.ic_trash_white : R.drawable.ic_trash_black);
        deleteIV.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.formButtonBackground));
        deleteIV.setClickable(true);
        deleteIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The row is not stored yet, so only the view is removed.
                ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).removeView((View) v.getParent());
                updateChildDiscountVisibility();
            }
        });
        deleteIV.setPadding(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
        );

        // build table row
        TableRow tableRow = new TableRow(activity);

        // The name, value and unit cells use the wrap-content params. The button and icon use the
        // tall params so they fill the row height.
        tableRow.addView(priceNameET, rowParams);
        tableRow.addView(priceValueET, rowParams);
        tableRow.addView(unitTV, rowParams);
        tableRow.addView(chargeTypeBtn, tallRowParams);
        tableRow.addView(deleteIV, tallRowParams);

        ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).addView(tableRow);
    }

    /**
     * Shows the child discount row only when at least one price row has charge type -9996 or
     * -9995, the two types labeled per person. It scans the table's current children, so it must
     * be called again after rows are added, removed or changed.
     */
    private void updateChildDiscountVisibility() {
        boolean resourceShareChargeTypes = false;
        for (int i = 0; i < ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildCount(); i++) {
            if (((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i) instanceof TableRow) {
                TableRow row = (TableRow) ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j) instanceof ChargeTypeButton) {
                        int chargeType = ((ChargeTypeButton) row.getChildAt(j)).getChargeType();
                        if (chargeType == -9996 || chargeType == -9995)
                            resourceShareChargeTypes = true;
                    }
                }
            }
        }
        if (resourceShareChargeTypes)
            findViewById(R.id.child_discount_ll).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.child_discount_ll).setVisibility(View.GONE);
    }

    /**
     * Turns the chosen charge-type menu id into a code and sets it on the clicked button. Both _ds
     * and _dds variants of a choice map to the same code. Example:
     * btn_resChargePerHourAndPerson_dds gives -9995, whose label and child discount check then
     * update.
     */
    private void onChargeTypeChosen(View clickedView, Message msg) {
        if (!(clickedView instanceof ChargeTypeButton)) return;
        int newCharge = -9997;
        switch (msg.arg1) {
            case R.id.btn_resChargePerHour_dds:
                newCharge = -9998;
                break;
            case R.id.btn_resChargePerDay_ds:
            case R.id.btn_resChargePerDay_dds:
                newCharge = -9997;
                break;
            case R.id.btn_resChargePerDayAndPerson_ds:
            case R.id.btn_resChargePerDayAndPerson_dds:
                newCharge = -9996;
                break;
            case R.id.btn_resChargePerHourAndPerson_dds:
                newCharge = -9995;
                break;
            // -1 marks an unknown id, and the button then keeps its current type.
            default:
                newCharge = -1;
        }
        if (newCharge != -1)
            ((ChargeTypeButton) clickedView).setChargeType(newCharge);
    }

    /**
     * Handles OK and Cancel. OK checks the short name, writes the resource, then inserts or
     * updates every complete price row. It marks the time of a name or color change for sync,
     * closes the database, and finishes with RESULT_OK. Cancel closes the database and finishes
     * with RESULT_CANCELED, keeping any copy or delete already written.
     */
    private void onActionClicked(final View clickedView) {
        if (clickedView.getId() == R.id.ok_btn) {
            ContentValues cv = new ContentValues();

            String childDiscount = ((EditText) findViewById(R.id.child_discount_et)).getText().toString();
            // An empty or non-numeric child discount is saved as 0.
            int childDiscountValue = 0;
            try {
                if (childDiscount != null && !childDiscount.isEmpty())
                    childDiscountValue = Integer.parseInt(childDiscount);
            } catch (NumberFormatException ex) {
                // use default value
            }
            cv.put(getString(R.string.tc_res_child_discount), childDiscountValue);

            // A blank short name shows a message and returns before anything is written, so the
            // screen stays open.
            if (shortNameEdit.getText().toString() == null || shortNameEdit.getText().toString().isEmpty()) {
                ThemeUtils.showMessageDialog(activity, getString(R.string.text_service_shortName_label_text));
                return;
            }
            cv.put(getApplicationContext().getResources().getString(R.string.tc_res_shortName), shortNameEdit.getText().toString().trim());
            cv.put(getApplicationContext().getResources().getString(R.string.tc_res_note), descriptionEdit.getText().toString().trim());
            cv.put(getApplicationContext().getResources().getString(R.string.tc_res_color), color);
            cv.put(getApplicationContext().getResources().getString(R.string.tc_res_textcolor), textColor);
            // The list position is written only when it parses as an int. Otherwise it is left out
            // of the values, and an update keeps the stored position.
            if (((EditText) findViewById(R.id.listposition_value_et)).getText().toString() != null
                    && !((EditText) findViewById(R.id.listposition_value_et)).getText().toString().isEmpty()) {
                try {
                    int listPosition = Integer.parseInt(((EditText) findViewById(R.id.listposition_value_et)).getText().toString());
                    cv.put(getApplicationContext().getResources().getString(R.string.tc_res_list_position), listPosition);
                } catch (Exception ex) {
                    // use default value
                }
            }
            // An existing resource is updated in place. A new one is inserted as available, and
            // its new id is kept in serviceId for the price records.
            if (serviceId != -1L) {
                ResourceTable.updateResource(serviceId, cv, activity, database);
            } else {
                // Only new resources get the available flag; an update leaves the stored flag
                // alone.
                cv.put(getApplicationContext().getResources().getString(R.string.tc_res_available), 1);
                serviceId = ResourceTable.insertResource(cv, activity, database);
            }

            // save prices
            if (serviceId == -1) return;
            // A failed insert leaves serviceId at -1 and returns above without saving prices or
            // finishing. These locals are shared by all rows and reset only as each row's cells
            // are read.
            long priceRowId;
            boolean validPrice = false;
            String priceName = null;
            double priceValue = 0.0;
            int priceCharge = -1;

            for (int i = 0; i < ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildCount(); i++) {
                if (((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i) instanceof TableRow) {
                    TableRow row = (TableRow) ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i);
                    // -9999 marks "no edit cell seen yet", kept apart from -1, which means an
                    // unsaved row to insert.
                    priceRowId = -9999;
                    validPrice = true;
                    for (int j = 0; j < row.getChildCount(); j++) {
                        if (row.getChildAt(j) instanceof PriceEditText) {
                            priceRowId = ((PriceEditText) row.getChildAt(j)).getRowId();
                            // An empty name or value makes the whole row invalid. It is skipped
                            // silently, and any stored record for it stays unchanged.
                            if (((PriceEditText) row.getChildAt(j)).getText().toString() == null
                                    || ((PriceEditText) row.getChildAt(j)).getText().toString().isEmpty()) {
                                validPrice = false;
                                break;
                            }
                            if (((PriceEditText) row.getChildAt(j)).getKind() == nameKind) {
                                priceName = ((PriceEditText) row.getChildAt(j)).getText().toString();
                            } else {
                                try {
                                    // A comma is turned into a dot before parsing, so "12,5" is
                                    // saved as 12.5. This also reads values shown by loadPriceRows
                                    // in locales that format decimals with a comma.
                                    priceValue = Double.parseDouble(((PriceEditText) row.getChildAt(j)).getText().toString().replace(",","."));
                                } catch (Exception nfex) {
                                    validPrice = false;
                                }
                            }
                        }
                        if (row.getChildAt(j) instanceof ChargeTypeButton) {
                            priceCharge = ((ChargeTypeButton) row.getChildAt(j)).getChargeType();
                        }
                        // Scanning stops at the first bad cell, so a skipped row's name or charge
                        // type may be left unread.
                        if (!validPrice) break;
                    }
                    if (validPrice) {
                        // A row with no PriceEditText is skipped.
                        if (priceRowId == -9999) continue; // should not happen
                        ContentValues cv_price = new ContentValues();
                        cv_price.put(activity.getString(R.string.tc_rp_resource_id), serviceId);
                        cv_price.put(activity.getString(R.string.tc_rp_name), priceName);
                        cv_price.put(activity.getString(R.string.tc_rp_price), priceValue);
                        cv_price.put(activity.getString(R.string.tc_rp_charge_type), priceCharge);
                        // Rows from addPriceRow carry -1 and are inserted; stored rows are updated
                        // by their record id.
                        if (priceRowId == -1)
                            ResourcePriceDao.insert(cv_price, activity, database);
                        else
                            ResourcePriceDao.updateById(priceRowId, cv_price, activity, database);
                    }
                }
            }
            // The sync time is saved for a new resource, because its originals are null, or when
            // the short name or background color differs from what onStart loaded. Changes to the
            // note, text color or prices alone do not trigger it.
            if(originalShortName == null || originalColor == null
                    || originalShortName != null
                        && (!originalShortName.equals(cv.getAsString(activity.getString(R.string.tc_res_shortName)))
                            || !originalColor.equals(cv.getAsInteger(getString(R.string.tc_res_color))))){
                new WebCalSyncTimes().saveLastUpdateTime(activity, System.currentTimeMillis(), 2);
            }
            // The database is closed before finish. onDestroy calls close again later.
            database.close();
            Intent intent = new Intent();
            setResult(RESULT_OK,intent);
            finish();
        } else if (clickedView.getId() == R.id.delete_btn) {
            if (serviceId == -1L) return; // should never happen
            ResourceTable.deleteResource(serviceId, activity, database);
            database.close();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        } else if (clickedView.getId() == R.id.cancel_btn) {
            // Nothing is rolled back here; only writes that wait for OK are dropped.
            database.close();
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Rebuilds the price table from the database for serviceId, one row per record, with both edit
     * cells and the trash icon keyed to the record id. With no records it only hides the child
     * discount row and leaves the table as it is.
     */
    private void loadPriceRows() {
        ArrayList<RowValues> prices = ResourcePriceDao.getRecordsForResource(serviceId, activity, database);
        // A null or empty result returns before the table is cleared.
        if (prices == null || prices.size() == 0) {
            findViewById(R.id.child_discount_ll).setVisibility(View.GONE);
            return;
        }

        ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).removeAllViews();

        for (int i = 0; i < prices.size(); i++) {
            // column 1
            final PriceEditText priceNameET = new PriceEditText(activity, prices.get(i).getRowId(), nameKind);
            priceNameET.setSingleLine();
            priceNameET.setMinEms(7);
            priceNameET.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            priceNameET.setText(prices.get(i).getValues().getAsString(activity.getString(R.string.tc_rp_name)));
            // column 2
            final PriceEditText priceValueET = new PriceEditText(activity, prices.get(i).getRowId(), priceKind);
            priceValueET.setSingleLine();
            priceValueET.setMinEms(3);
            priceValueET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            priceValueET.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            double priceValue = prices.get(i).getValues().getAsDouble(activity.getString(R.string.tc_rp_price));
            // Whole prices are shown without decimals and others with two. Example: 12.0 shows as
            // "12" and 12.5 as "12.50". String.format uses the default locale, so the separator
            // may be a comma.
            priceValueET.setText(String.format((priceValue % 1 > 0) ? "%.2f" : "%.0f", priceValue));
            // column 3
            TextView unitTV = new TextView(activity);
            ThemeUtils.setTextStyle(activity, unitTV, R.style.textInput_style);
            unitTV.setText(paymentUnit);
            unitTV.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textBlueColor));
            unitTV.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    1,
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    1);
            unitTV.setGravity(Gravity.CENTER);
            // column 4
            final ChargeTypeButton chargeTypeBtn = new ChargeTypeButton(activity,
                    prices.get(i).getRowId(),
                    prices.get(i).getValues().getAsInteger(getString(R.string.tc_rp_charge_type)));
            // The button starts with the stored charge type, so its label is correct on creation.
            chargeTypeBtn.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    0,
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    0
            );
            chargeTypeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // pop up dialog
                    ItemDialogs.showItemDialog(
                            activity,
                            v,
                            activity.getString(R.string.text_ChargeTypeC),
                            ItemDialogs.typeResourceChargeDs,
                            new Handler.Callback() {
                                /**
                                 * @param msg A {@link Message Message} object
                                 * @return True if no further handling is desired
                                 */
                                @Override
                                public boolean handleMessage(Message msg) {
                                    onChargeTypeChosen(v, msg);
                                    return false;
                                }
                            }
                    );
                }
            });
            // column 5
            final DeleteImageView deleteIV = new DeleteImageView(activity, prices.get(i).getRowId());
            deleteIV.setClickable(true);
            deleteIV.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
            );

            deleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The id is stored in the field because priceDeleteCallback has no other link
                    // to the row that was clicked.
                    selectedPriceId = deleteIV.getRowId();
                    ConfirmDialogs.showConfirmDeleteDialog(v, "?", "", priceDeleteCallback, false);
                }
            });
            // build table row
            TableRow tableRow = new TableRow(activity);

            tableRow.addView(priceNameET, rowParams);
            tableRow.addView(priceValueET, rowParams);
            tableRow.addView(unitTV, rowParams);
            tableRow.addView(chargeTypeBtn, tallRowParams);
            tableRow.addView(deleteIV, tallRowParams);

            ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).addView(tableRow, rowParams);
        }
        // Buttons call the visibility check while being built, before they join the table. This
        // final call sees every row.
        updateChildDiscountVisibility();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked color replaces the one shown. The text color is left as it was.
        if (requestCode == colorPickRequestCode) {
            // A picker result with no data or no "cb" extra leaves the color as it was.
            if (data != null && data.hasExtra("cb")) {
                color = data.getIntExtra("cb", -1);
                findViewById(R.id.bgcolor_btn).setBackgroundColor(color);
            }
        }
    }

    /**
     * Sets the theme before the layout is inflated, reads the resource id, and wires the buttons.
     * It also creates the database helper, the row layout params and the footer. The form itself
     * is filled in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.resource_edit_act);

        // -1 when the extra is missing, which opens the screen for a new resource.
        serviceId = getIntent().getLongExtra("sid", -1L);

        headerLabel = (TextView) findViewById(R.id.hdr_label);
        shortNameEdit = (EditText) findViewById(R.id.srvc_shortName_editText);
        descriptionEdit = (EditText) findViewById(R.id.srvc_description_editText);

        findViewById(R.id.bgcolor_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ItemDialogs.showItemDialog(activity, v, "?", ItemDialogs.typeResourceColorMenu, colorMenuCallback);
            }
        });

        findViewById(R.id.add_price_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ItemDialogs.showItemDialog(activity, v, "?", ItemDialogs.typeCpResourceData, addPriceCallback);
            }
        });
        findViewById(R.id.cp_descr_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ServiceSelectDialog.showServicesDialog(activity, v, database, descriptionCallback);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourceEditAct.this.onActionClicked(v);
            }
        });
        // A new resource has nothing to delete, so its delete button is hidden. For an existing
        // one, delete goes through a confirmation and deleteCallback.
        if (serviceId == -1L) {
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialogs.showConfirmDeleteDialog(v, "", "", deleteCallback, false);
                }
            });
        }
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourceEditAct.this.onActionClicked(v);
            }
        });
        // The click listeners above are only run later, after this helper exists.
        database = new DatabaseHelper(getApplicationContext());

        // Short names are capped at 25 characters as typed.
        InputFilter[] sNFilters = new InputFilter[1];
        sNFilters[0] = new InputFilter.LengthFilter(25);
        shortNameEdit.setFilters(sNFilters);

        // Keeps only the first token of the configured units, split at commas or spaces, with a
        // leading space for display. Example: "EUR, USD" gives " EUR".
        paymentUnit = " " + new SettingsStore(getApplicationContext())
                .getConfigValue(activity.getString(R.string.appCfg_paymentUnits))
                .trim()
                .split("[,\\ ]")[0];

        // Cell margins are half the dialog button padding on every side, and cells are centered
        // vertically.
        rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
        rowParams.gravity = Gravity.CENTER_VERTICAL;

        // MATCH_PARENT height lets the charge-type button and trash icon fill the row.
        tallRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        tallRowParams.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin));
        tallRowParams.gravity = Gravity.CENTER_VERTICAL;

        footerAnimator = new FooterAnimator();
        footerAnimator.setupFooterMenu(activity);
    }

    /**
     * On the first start it fills the form from the database, or with defaults for a new resource,
     * and builds the price rows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The fields and price rows are filled on the first start only, so unsaved edits are kept.
        if (fieldsLoaded) return;
        fieldsLoaded = true;
        Resources res = getApplicationContext().getResources();

        // A new resource starts at list position 1 with child discount 0 and default colors.
        if (serviceId == -1L) {
            headerLabel.setText(res.getString(R.string.text_new_service_data_text));
            ((EditText) findViewById(R.id.listposition_value_et)).setText("1");
            ((EditText) findViewById(R.id.child_discount_et)).setText("0");
            color = -1;
            textColor = -1;
            findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
        } else {
            // The stored values fill every field and both colors.
            ContentValues cv = ResourceTable.loadResourceValues(serviceId, activity, database);

            String shortName = cv.getAsString(res.getString(R.string.tc_res_shortName));
            // The loaded name and color are the baseline for the save check in onActionClicked.
            if(originalShortName == null){
                // Set only when still null, so the baseline stays the value first loaded.
                originalShortName = shortName;
            }
            String descr = cv.getAsString(res.getString(R.string.tc_res_note));
            shortNameEdit.setText(shortName);
            descriptionEdit.setText(descr);
            ((EditText) findViewById(R.id.listposition_value_et)).setText(cv.getAsInteger(res.getString(R.string.tc_res_list_position)) + "");
            ((EditText) findViewById(R.id.child_discount_et)).setText(cv.getAsInteger(getString(R.string.tc_res_child_discount)) + "");
            color = cv.getAsInteger(getString(R.string.tc_res_color));
            textColor = cv.getAsInteger(getString(R.string.tc_res_textcolor));
            // A separate Integer is kept so later changes to color do not alter the baseline.
            if(originalColor == null){
                originalColor = new Integer(color);
            }
            // A stored default background resets the text color to -1 as well.
            if (color == -1) {
                findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                textColor = -1;
            } else {
                findViewById(R.id.bgcolor_btn).setBackgroundColor(color);
            }
        }
        ((TextView) findViewById(R.id.bgcolor_btn)).setTextColor(textColor);
        // Runs after the fields are set, so the child discount row is shown or hidden from the
        // rows just built.
        loadPriceRows();
    }

    /**
     * The database is closed when the activity is destroyed, as well as on the OK and Cancel
     * paths.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }


    /**
     * A themed edit cell in a price row. It carries the price record id, -1 for a new row, and
     * whether it holds the name or the value, which the save loop reads to build each record.
     */
    class PriceEditText extends EditText {
        private long rowId;
        private int kind;

        public PriceEditText(Context context, long rowId, int kind) {
            super(context);
            this.rowId = rowId;
            this.kind = kind;
            setTextAppearance(R.style.textInput_style);
            setTextColor(ThemeUtils.getThemeColor(context, R.attr.textWhiteColor));
            setBackgroundResource(ThemeUtils.getThemeResourceId(context, R.attr.textInputBackground));
        }

        public long getRowId() {
            return rowId;
        }

        public long getKind() {
            return kind;
        }
    }

    /**
     * A price row's charge-type cell. It holds one of the codes -9998, -9997, -9996 or -9995,
     * shows the matching label, and rechecks child discount visibility whenever the code is set.
     */
    class ChargeTypeButton extends Button {
        private long rowId;

        private int chargeType;

        public ChargeTypeButton(Context context, long rowId, int chargeType) {
            super(context);
            this.rowId = rowId;
            this.chargeType = chargeType;
            // Made unclickable here; the row builders then set a click listener, which makes it
            // clickable again.
            setClickable(false);
            ThemeUtils.setButtonStyle(activity, this, R.style.dataForm_labelStyle);
            setTextColor(ThemeUtils.getThemeColor(activity, R.attr.formBtnTextColor));
            setBackgroundResource(ThemeUtils.getThemeResourceId(context, R.attr.formButtonBackground));
            updateLabel();
        }

        /**
         * Codes outside the four known ones keep the previous label. The visibility check runs
         * even then, so callers need not run it after setChargeType.
         */
        private void updateLabel() {
            switch (chargeType) {
                case -9996:
                    setText(activity.getString(R.string.text_chargePerDayPerson));
                    break;
                case -9995:
                    setText(activity.getString(R.string.text_chargePerHourPerson));
                    break;
                case -9997:
                    setText(activity.getString(R.string.text_chargePerDay));
                    break;
                case -9998:
                    setText(activity.getString(R.string.text_chargePerHour));
                    break;
            }
            // In the constructor this runs before the button is in the table, so the check sees
            // only rows already added.
            updateChildDiscountVisibility();
        }

        public int getChargeType() {
            return chargeType;
        }

        /**
         * Called by onChargeTypeChosen. The new code is saved only on OK.
         */
        public void setChargeType(int chargeType) {
            this.chargeType = chargeType;
            updateLabel();
        }
    }

    /**
     * Trash icon for a stored price row. It holds the record id that its click handler copies into
     * selectedPriceId.
     */
    class DeleteImageView extends ImageView {
        private long rowId;

        public DeleteImageView(Context context, long rowId) {
            super(context);
            this.rowId = rowId;
            // Uses the same theme-based icon choice as the icon in addPriceRow.
            setImageResource((ThemeUtils.getThemeIndex(activity) < 5) ? R.drawable.ic_trash_white : R.drawable.ic_trash_black);
            setBackgroundResource(ThemeUtils.getThemeResourceId(context, R.attr.formButtonBackground));
        }

        public long getRowId() {
            return rowId;
        }
    }
}
