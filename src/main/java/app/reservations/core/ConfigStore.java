/*
 * Turns selected rows of the config table into tagged, Base64-encoded text entries, and writes
 * such entries back into that table. exportConfig walks every row, keeps only rows whose parameter
 * name is in its resource-backed list, and wraps the name and value in tag strings read from
 * resources. importConfig picks out name and value pieces that start with the same lt/gt prefixes
 * and decodes them with BackupFile. It then hands the collected ContentValues to
 * updateConfigValue, which updates the row with that name. All table, column and tag strings come
 * from resources, so export and import agree only while those resources stay the same.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;

public class ConfigStore {

    /**
     * Returns one string per exported row, in cursor order. The list is empty when the table has
     * no rows or the cursor is null.
     */
    public static ArrayList<String> exportConfig(Context ctx, DatabaseHelper dbh) {
        ArrayList<String> configHistArr = new ArrayList<>();
        String configTbl = ctx.getResources().getString(R.string.db_tbl_config);
        String configTag = ctx.getResources().getString(R.string.a0f);
        String[] columns = {"*"};
        Cursor cursor = dbh.getWritableDatabase().query(configTbl, columns,
                null, null, null, null, null, null);
        int entryNo = 0;
        String closeTag = ctx.getResources().getString(R.string.lt);
        String closeTagEnd = ctx.getResources().getString(R.string.nlt);
        String openTagEnd = ctx.getResources().getString(R.string.gt);
        String openTag = ctx.getResources().getString(R.string.dr);
        String closeTagValEnd = ctx.getResources().getString(R.string.ndr);
        String valStartTag = ctx.getResources().getString(R.string.ltt) + configTag +
                ctx.getResources().getString(R.string.nltt);
        // Whitelist of parameter names to export; a row whose name is not listed here produces no
        // entry.
        String[] configVALS = new String[]{
            ctx.getResources().getString(R.string.app_cfg_param_sms_sign),
            ctx.getResources().getString(R.string.appCfg_msgSimpleTemplate),
            ctx.getResources().getString(R.string.appCfg_msgExtTemplate),
            ctx.getResources().getString(R.string.appCfg_msgRmdTemplate),
            ctx.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate),
            ctx.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate),
            ctx.getResources().getString(R.string.appCfg_autoSmsOnRsvCreated),
            ctx.getResources().getString(R.string.appCfg_autoSmsOnRsvCancelled),
            ctx.getResources().getString(R.string.appCfg_defaultRsvDur),
            ctx.getResources().getString(R.string.appCfg_defaultRsvRmd),
            ctx.getResources().getString(R.string.appCfg_defaultRsvSmsRmd),
            ctx.getResources().getString(R.string.appCfg_paymentUnits),
            ctx.getResources().getString(R.string.appCfg_webCal_coName),
            ctx.getResources().getString(R.string.appCfg_webCal_coDescr),
            ctx.getResources().getString(R.string.appCfg_webCal_coTel),
            ctx.getResources().getString(R.string.appCfg_webCal_coEma),
            ctx.getResources().getString(R.string.appCfg_webCal_coLocLat),
            ctx.getResources().getString(R.string.appCfg_webCal_coLocLng),
            ctx.getResources().getString(R.string.appCfg_webCal_subDir),
            ctx.getResources().getString(R.string.appCfg_webCal_pass),
            ctx.getResources().getString(R.string.appCfg_webCal_orderNo),
            ctx.getResources().getString(R.string.appCfg_webCal_labelType),
            ctx.getResources().getString(R.string.app_cfg_param_numDaysOnMainView),
            ctx.getResources().getString(R.string.app_cfg_param_reservMode),
            ctx.getResources().getString(R.string.app_cfg_param_keep_days),
            ctx.getResources().getString(R.string.app_cfg_param_use_as_label),
            ctx.getResources().getString(R.string.app_cfg_param_useGsm),
            ctx.getResources().getString(R.string.appCfg_alertPeriodMs),
            ctx.getResources().getString(R.string.app_cfg_param_reservMode),
        };
        int paramIdx = 0;
        String paramName = "";
        if (cursor != null) {
            // moveToFirst() is false when no rows are returned
            if (cursor.moveToFirst()) {
                do {
                    paramName = cursor.getString(cursor.getColumnIndex(
                            ctx.getResources().getString(R.string.tc_cfg_param_name)));
                    // Reset for each row so every row is checked against the whole list from its
                    // start, using exact, case-sensitive equals.
                    paramIdx = 0;
                    // Linear search for this row's name. On a match, one entry is appended. Its
                    // name and value each pass through "" + before BackupFile.base64Encode, so a
                    // null column is encoded as the text "null".
                    while (paramIdx < configVALS.length) {
                        //get values as in the configVALS[]
                        if (paramName.equals(configVALS[paramIdx])) {
                            //if found ... valStartTag.openTag.entryNo.openTagEnd.closeTag.0.openTagEnd.valName.closeTagEnd.0.openTagEnd.closeTag.1.openTagEnd.valValue.closeTagEnd.1.openTagEnd.closeTagValEnd
                            configHistArr.add(entryNo,
                                    valStartTag + openTag + entryNo + openTagEnd +
                                    closeTag + "0" + openTagEnd +
                                            BackupFile.base64Encode("" +
                                                    cursor.getString(cursor.getColumnIndex(
                                                            ctx.getResources().getString(R.string.tc_cfg_param_name)))) +
                                    closeTagEnd + "0" + openTagEnd +
                                    closeTag + "1" + openTagEnd +
                                            BackupFile.base64Encode("" +
                                                    cursor.getString(cursor.getColumnIndex(
                                                            ctx.getResources().getString(R.string.tc_cfg_param_value)))) +
                                    closeTagEnd + "1" + openTagEnd +
                                    closeTagValEnd
                            );
                            // the start tag goes only before the first entry
                            valStartTag = "";
                            // entryNo counts only exported rows, so it equals the list size and
                            // add(entryNo, …) appends. Example: rows A (listed), B (not listed), C
                            // (listed) give entries 0 and 1, and only entry 0 carries valStartTag.
                            entryNo++;
                            // Stops after the first match, so a name that appears twice in
                            // configVALS is still exported once.
                            break;
                        }
                        paramIdx++;
                    }
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return configHistArr;
    }


    /**
     * Updates every config row whose name column equals the name held in r, writing all columns in
     * r, including the name itself. The count of changed rows is not checked, and true is returned
     * in every case.
     */
    public static boolean updateConfigValue(ContentValues r, Activity act, DatabaseHelper dbh) {
        String tbl = act.getResources().getString(R.string.db_tbl_config);
        String whereClause = act.getResources().getString(R.string.tc_cfg_param_name) +
                " = ?";
        // If r holds no name, getAsString gives null and the concatenation turns it into the text
        // "null", which becomes the value matched against.
        String[] whereArgs = {""+r.getAsString( act.getResources().getString(R.string.tc_cfg_param_name))}
        ;
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.update(tbl, r, whereClause, whereArgs);
        return true;
    }


    /**
     * Gathers name and value pieces from entryValArr into one ContentValues and writes them with a
     * single updateConfigValue call. A later piece of the same kind overwrites an earlier one, so
     * when the array holds several pairs, only the last name and the last value are written.
     */
    public static void importConfig(Activity act, DatabaseHelper dbh, String[] entryValArr) {
        String col = "";
        String val = "";
        String strv = "";
        ContentValues valuesEntryContent = new ContentValues();

        String closeTag0 = act.getResources().getString(R.string.lt);
        String openTagEnd = act.getResources().getString(R.string.gt);
        try {
            for (String entryVal : entryValArr) {

                col = "";
                val = "";
                strv = "";

                // A piece starting with lt, "0", gt carries the encoded name, and one starting
                // with "1" carries the value; these are the field prefixes exportConfig writes.
                // Every other piece is skipped.
                if (entryVal.startsWith(closeTag0 + "0" + openTagEnd)) {
                    col = act.getResources().getString(R.string.tc_cfg_param_name);
                    // Everything after the first '>' character is taken as the Base64 text.
                    strv = entryVal.substring(entryVal.indexOf(">") + 1, entryVal.length());
                } else if (entryVal.startsWith(closeTag0 + "1" + openTagEnd)) {
                    col = act.getResources().getString(R.string.tc_cfg_param_value);
                    strv = entryVal.substring(entryVal.indexOf(">") + 1, entryVal.length());
                } else { continue; }

                val = BackupFile.base64Decode(strv);
                valuesEntryContent.put(col, val);
            }
        }catch (Exception e){
            valuesEntryContent = null;
        }

        if (valuesEntryContent != null) {
            updateConfigValue(valuesEntryContent, act, dbh);
        }

    }
}
