/*
 * Reads and writes the reservation table of the local SQLite database through DatabaseHelper,
 * resolving the table name and every column name from string resources on each call. A reservation
 * is stored as year, zero-based month, day and a duration in days. SQL filters rebuild a
 * 'YYYY-MM-DD' text from those columns, adding 1 to the month, and compare it with local-time
 * bounds; Java code feeds the same columns into Calendar, whose months also count from zero.
 * Reminder methods anchor a reservation at noon of its start day and derive reminder instants from
 * its normal and SMS reminder modes. serializeAll and saveFromStrings form a matched backup pair,
 * using field tags 0 to 24 with base64 payloads.
 */
package app.reservations.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import app.reservations.model.ServiceItem;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Silences Android lint's Range check, which flags passing the result of Cursor.getColumnIndex
 * (possibly -1 for an unknown column) straight into the Cursor getters, as this class does
 * throughout.
 */
@SuppressLint("Range")



public class ReservationRepository  {

    /**
     * Removes every reservation whose rdb id column holds -1. Because resetRdbIds writes -1 into
     * that column on all rows, calling this right after resetRdbIds empties the table.
     */
    public static void deleteUnsyncedRows(Activity parentActivity, DatabaseHelper localDbHelper) {

        String tableName = parentActivity.getResources().getString(R.string.db_tbl_reservation);
        String whereClause = parentActivity.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] args = {"-1"};
        localDbHelper.getWritableDatabase().delete(tableName, whereClause, args);

    }

    /**
     * Parses a comma-separated list of "serviceId:per:dur" entries into ServiceItem objects,
     * keeping input order. An entry needs at least two colon-separated parts. A missing or
     * unparseable part falls back to -1, and an entry whose service id is not positive is dropped.
     * Example: "5:2:1.5,x:1,7:3" gives (5, 2, 1.5) and (7, 3, -1), and "x:1" is dropped. An empty
     * string yields an empty list, and a null string throws.
     */
    public static ArrayList<ServiceItem> parseReminderSpecs(String csv) {
        ArrayList<ServiceItem> out = new ArrayList<>();
        int idx = 0;
        // An empty input splits into one empty entry, and its single part fails the length test
        // below, which is how the empty list comes about.
        String[] entries = csv.split(",");
        for (String e : entries) {
            String[] parts = e.split(":");
            if (parts.length >= 2) {
                // Each part is parsed on its own, so a bad per or dur still keeps the entry and
                // only the id decides. Parts are not trimmed, so " 5" fails Long.parseLong and
                // that entry is dropped.
                long serviceId = -1; try { serviceId = Long.parseLong(parts[0]); } catch (Exception ignored) {}
                int per        = -1; try { per        = Integer.parseInt(parts[1]); } catch (Exception ignored) {}
                // With only two parts, parts[2] throws ArrayIndexOutOfBoundsException, which the
                // catch absorbs, leaving dur at -1.
                double dur     = -1; try { dur        = Double.parseDouble(parts[2]); } catch (Exception ignored) {}
                // idx always equals out.size() here, so add(idx++, ...) appends and keeps input
                // order.
                if (serviceId > 0) out.add(idx++, new ServiceItem(serviceId, per, dur));
            }
        }
        return out;
    }


    /**
     * Updates the rows whose literal "_id" column equals the given id with the supplied values;
     * the parameter is named userId but is matched against the reservation's own id column. The
     * result is true whatever number of rows changed, zero included.
     */
    public static boolean updateById(long userId, ContentValues cv, Context c, DatabaseHelper localDbHelper) {
        String tableName = c.getResources().getString(R.string.db_tbl_reservation);
        String[] args = {""+userId};
        localDbHelper.getWritableDatabase().update(tableName, cv, "_id = ?", args);
        return true;
    }



    /**
     * Vrne true, če obstaja vsaj ena prihodnja rezervacija z vklopljenim opomnikom
     * (reminderMode != -1) ali sms opomnikom (smsReminderMode != -1).
     */
    public static boolean hasUpcomingReminder(Context c, DatabaseHelper localDbHelper) {


        // Read once, so every candidate row is judged against the same instant.
        long currentTimeInMillis = System.currentTimeMillis();
        Calendar cal_reminder = Calendar.getInstance();
        cal_reminder.set(Calendar.SECOND, 0);


        String tableName = c.getResources().getString(R.string.db_tbl_reservation);

        // The projection has to include each column the loop reads through getColumnIndex: both
        // reminder modes and the three date parts.
        String[] public_db_probes = {
                c.getResources().getString(R.string.tc_id),
                c.getResources().getString(R.string.tc_reservation_year),
                c.getResources().getString(R.string.tc_reservation_month),
                c.getResources().getString(R.string.tc_reservation_day),
                c.getResources().getString(R.string.tc_reservation_duration),
                c.getResources().getString(R.string.tc_reservation_state),
                c.getResources().getString(R.string.tc_reminder_period_type),
                c.getResources().getString(R.string.tc_reminder_mode),
                c.getResources().getString(R.string.tc_sms_reminder_mode),

        };



        // Keeps rows not in the in-cache state that have at least one of the two reminder kinds
        // switched on; the three placeholders are bound in this order by whereArgs below.
        String whereClause = c.getResources().getString(R.string.tc_reservation_state) + " <> ? ";
        whereClause += " AND ( " + c.getResources().getString(R.string.tc_reminder_mode) + " <> ? ";
        whereClause += " OR " + c.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ? ";
        whereClause += " ) ";



        // Rebuilds the start day as 'YYYY-MM-DD 10:05:00': the month gets +1 because it is stored
        // zero-based, and substr('0' || x, -2) pads to two digits, so month column 2 becomes "03",
        // day 7 becomes "07" and day 15 stays "15". The '-0 day' modifier leaves the value as it
        // is, and the comparison with the start of today in local time lets through only
        // reservations starting today or later. Text that is not a valid time string makes
        // strftime return NULL, and the row drops out.
        whereClause += " AND ( strftime('%Y-%m-%d %H:%M:%S', " +
                c.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                "substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                "substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2) " +
                "||' 10:05:00', " +
                " '-0 day' ) >= DATETIME('now', 'localtime', 'start of day') )";



        // Bound in placeholder order: the in-cache state, then -1 for the reminder mode and -1 for
        // the SMS mode.
        String[] whereArgs = {
                "" + c.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "-1","-1"
        };

        // Ordering by date means the loop stops at the earliest qualifying reservation.
        String orderBy = c.getResources().getString(R.string.tc_reservation_year) + ","
                + c.getResources().getString(R.string.tc_reservation_month) + ","
                + c.getResources().getString(R.string.tc_reservation_day);


        // Stays false when the cursor is null or empty, so an empty table yields false.
        boolean possibleReminderExists = false;
        Cursor cur = localDbHelper
                .getWritableDatabase()
                .query(tableName,
                        public_db_probes,
                        whereClause,
                        whereArgs,
                        null,
                        null,
                        orderBy,
                        null);




        if(null != cur) {
            if (cur.moveToFirst()) {
                do {

                    // Repeats the SQL mode test on the row so only rows with an active reminder
                    // reach the time calculation.
                    if (cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_mode))) != -1
                            || cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_sms_reminder_mode))) != -1) {


                        // Anchors the reservation at 12:00 of its start day; the stored month goes
                        // straight into Calendar because both count from zero.
                        cal_reminder.set(
                                cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))),
                                cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))),
                                cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))),
                                12, 0);
                        cal_reminder.set(Calendar.SECOND, 0);

                        long reminder_ts = cal_reminder.getTimeInMillis();
                        // Uses ReminderHelper.computeReminderTime(mode, base timestamp), not this
                        // class's private computeReminderTime, which takes a Calendar and moves
                        // it.
                        long calculated_reminder_ts = ReminderHelper.computeReminderTime(cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_mode))),
                                reminder_ts);

                        // A reminder counts only if it falls more than 15 seconds after now: one
                        // due 10 s from now fails this test, and the SMS mode is tried next.
                        if(calculated_reminder_ts > ( currentTimeInMillis + (1000 * 15) )) {
                            possibleReminderExists = true;
                            break;
                        }

                        // Reached only when the normal reminder did not qualify; the same noon
                        // base reminder_ts is reused because the helper takes a plain value and
                        // leaves cal alone.
                        calculated_reminder_ts = ReminderHelper.computeReminderTime(cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_sms_reminder_mode))),
                                reminder_ts);

                        if(calculated_reminder_ts > ( currentTimeInMillis + (1000 * 15) )) {
                            possibleReminderExists = true;
                            break;
                        }


                        }
                } while (cur.moveToNext());
            }
        }

        // Runs after a break as well, since break only leaves the do-while loop.
        if (cur != null)
            cur.close();


        return possibleReminderExists;
    }


    /**
     * Moves the given Calendar to the reminder instant for a mode and returns it in milliseconds,
     * so the caller's Calendar is changed and must be reset before another use. Mode -1 returns 0
     * without touching the Calendar. Modes 4 and 5 subtract a day and then fall through into cases
     * 2 and 3 for the hour: starting from noon on day 10, mode 5 gives 11:00 on day 9. Mode 0 or
     * any unlisted value keeps the caller's hour and minute and only clears seconds and
     * milliseconds.
     */
    private static long computeReminderTime(Calendar cal, int reminderMode) {

        // 0 is the epoch, far behind the current clock, so the "later than now" tests in callers
        // reject a disabled mode.
        final long TIME_NO_REMINDER = 0L;

        if (reminderMode == -1) return TIME_NO_REMINDER;

        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        switch (reminderMode) {
            case 1: // same day @ 7:00
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 7);
                break;
            case 4: // previous day @ 8:00
                cal.add(Calendar.DAY_OF_YEAR, -1);
            case 2: // same day @ 8:00
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case 5: // previous day @ 11:00
                cal.add(Calendar.DAY_OF_YEAR, -1);
            case 3: // same day @ 11:00
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 11);
                break;
            case 6: // previous day @ 16:00
                cal.add(Calendar.DAY_OF_YEAR, -1);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 16);
                break;
            case 7: // previous day @ 19:00
                cal.add(Calendar.DAY_OF_YEAR, -1);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 19);
                break;
            default:
                break;
        }
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }




    /**
     * Returns a bit mask over the listed users: bit value 1 is set if any of them has a non-empty
     * phone number, 2 if any has a non-empty email, and the two may come from different users. For
     * "4,-1,9" where user 4 has only a phone and user 9 only an email, the result is 1 | 2 = 3.
     * Null or blank input returns 0.
     */
    public static int contactFlags(String userIds_csv, Context c, DatabaseHelper localDbHelper) {

        int ret = 0;

   if (null == userIds_csv) return ret;

        if(userIds_csv.trim().length() > 0) {
            // Only the whole string is trimmed, so an entry like " 9" after a comma fails
            // Long.parseLong; the catch below then skips that entry without affecting the others.
            String[] userIds = userIds_csv.trim().split(",");        // Extract selected users (if any)
            for(String u : userIds) {
                try {
                    // Entries equal to -1 are passed over without a lookup.
                    if(Long.parseLong(u) == -1) continue;

                // One UserTable lookup per id; a null or empty result adds no bits.
                ContentValues usrVals = UserTable.getValuesById(Long.parseLong(u), c, localDbHelper);
                    if(null != usrVals && 0 !=usrVals.size()) {
                        String telNo = usrVals.getAsString(c.getResources().getString(R.string.tc_user_tel_no));
                        // Bits are OR-ed in, so repeated users or repeated hits leave the mask as
                        // it was.
                        if(!telNo.isEmpty()) ret = ret | 1;
                        String email = usrVals.getAsString(c.getResources().getString(R.string.tc_user_email));
                        if(!email.isEmpty()) ret = ret | 2;
                    }
                }catch(Exception ignore){}
            }
        }

        return ret;
    }

    /**
     * Resets RDB_ID = -1 for all rows in the reservations table.
     */
    public static void resetRdbIds(Activity parentActivity, DatabaseHelper localDbHelper) {
        String tableName = parentActivity.getResources().getString(R.string.db_tbl_reservation);
        ContentValues cv = new ContentValues();
        cv.put(parentActivity.getResources().getString(R.string.tc_rdb_id), -1);
        // A null WHERE clause makes the update reach every row, including rows already at -1.
        localDbHelper.getWritableDatabase().update(tableName, cv, null, null);
    }


    /**
     * delete returns the number of rows removed; any number, none included, is success.
     */
    public static boolean deleteAll(Activity parentActivity, DatabaseHelper localDbHelper) {

        String tableName = parentActivity.getResources().getString(R.string.db_tbl_reservation);
        long ret = localDbHelper.getWritableDatabase().delete(tableName, null, null);
        return ret >= 0;
    }

    /**
     * Deletes every reservation booked on the given service id; unlike deleteById it records no
     * sync time.
     */
    public static void deleteByServiceId(long srvcId, Context c, DatabaseHelper localDbHelper) {
        String tableName = c.getString(R.string.db_tbl_reservation);
        String whereClause = c.getString(R.string.tc_reservation_srvc_id) + " = ?";
        String[] whereArgs = {"" + srvcId};
        localDbHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
    }



    /**
     * Deletes the reservation whose literal "_id" column matches, then stamps WebCalSyncTimes with
     * the current time under type 2. The stamp is written even when no row matched, and the method
     * returns true in every case; deleteOlderThan calls it once per expired row.
     */
    public static boolean deleteById(long userId, Context c, DatabaseHelper localDbHelper) {
        String tableName = c.getString(R.string.db_tbl_reservation);
        String[] args = {"" + userId};
        localDbHelper.getWritableDatabase().delete(tableName, "_id = ?", args);


        WebCalSyncTimes wcs = new WebCalSyncTimes();
        wcs.saveLastUpdateTime(c, System.currentTimeMillis(), 2);

        return true;
    }

    /**
     * Produces one string per reservation for a backup: the record id between dr and gt, then
     * fields 0 to 24, each wrapped as lt+N+gt, the base64 of the value, nlt+N+gt, and finally ndr.
     * The tag numbers must stay in step with saveFromStrings, which maps the same numbers back to
     * columns. Records come out in the cursor's order.
     */
    public static ArrayList<String> serializeAll(Context c, DatabaseHelper localDbHelper) {
        ArrayList<String> res = new ArrayList<>();
        String tableName = c.getResources().getString(R.string.db_tbl_reservation);
        String a15f = c.getResources().getString(R.string.a15f);

        String[] public_db_probes = {
                c.getResources().getString(R.string.tc_id)
        };

        // Only ids are read here; the full row is fetched again for each id through getValuesById,
        // one extra query per reservation.
        Cursor cur = localDbHelper.getWritableDatabase().query(
                tableName, public_db_probes, null, null, null, null, null, null);

        String ltt = c.getResources().getString(R.string.ltt);
        String nltt = c.getResources().getString(R.string.nltt);
        String lt = c.getResources().getString(R.string.lt);
        String nlt = c.getResources().getString(R.string.nlt);
        String gt = c.getResources().getString(R.string.gt);

        String dr  = c.getResources().getString(R.string.dr);
        String ndr = c.getResources().getString(R.string.ndr);

        // The header made of ltt, a15f and nltt goes in front of the first record only, because
        // prefix0 is emptied right after use; an empty table yields an empty list with no header
        // at all.
        String prefix0 = ltt + a15f + nltt;
        // The loop body runs only when the cursor exists and has a first row.
        if (cur != null && cur.moveToFirst()) {
            int cntr = 0;
            do {
                String s = prefix0;
                prefix0 = "";

                Long id = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));
                s += dr + id + gt;

                ContentValues cv = getValuesById(id, c, localDbHelper);
                RowValues rv = new RowValues(id, cv);

                // Values pass through "" + value before encoding, so numbers are stored as decimal
                // text, which saveFromStrings parses back with new Integer, new Long or new
                // Double.
                s += lt + "0" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_reservation_year))) + nlt + "0" + gt;

                s += lt + "1" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_reservation_month))) + nlt + "1" + gt;

                s += lt + "2" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_reservation_day))) + nlt + "2" + gt;

                s += lt + "3" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_reservation_duration))) + nlt + "3" + gt;

                s += lt + "4" + gt + BackupFile.base64Encode("" + rv.getValues().getAsLong(
                        c.getResources().getString(R.string.tc_reservation_user_id))) + nlt + "4" + gt;

                s += lt + "5" + gt + BackupFile.base64Encode("" + rv.getValues().getAsLong(
                        c.getResources().getString(R.string.tc_reservation_srvc_id))) + nlt + "5" + gt;

                s += lt + "6" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_reservation_state))) + nlt + "6" + gt;

                s += lt + "7" + gt + BackupFile.base64Encode("" + rv.getValues().getAsString(
                        c.getResources().getString(R.string.tc_reservation_note))) + nlt + "7" + gt;

                s += lt + "8" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_reminder_period_type))) + nlt + "8" + gt;

                s += lt + "9" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_reminder_mode))) + nlt + "9" + gt;

                // field 10 = rsv_progress_note as string
                s += lt + "10" + gt + BackupFile.base64Encode("" + (rv.getValues().getAsString(c.getResources().getString(R.string.tc_rsv_progress_note)))
                ) + nlt + "10" + gt;

                s += lt + "11" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_sms_reminder_mode))) + nlt + "11" + gt;

                s += lt + "12" + gt + BackupFile.base64Encode("" + rv.getValues().getAsString(
                        c.getResources().getString(R.string.tc_reservation_title))) + nlt + "12" + gt;

                s += lt + "13" + gt + BackupFile.base64Encode("" + rv.getValues().getAsString(
                        c.getResources().getString(R.string.tc_rsv_persons_list))) + nlt + "13" + gt;

                s += lt + "14" + gt + BackupFile.base64Encode("" + rv.getValues().getAsLong(
                        c.getResources().getString(R.string.tc_rsv_group_dbId))) + nlt + "14" + gt;

                s += lt + "15" + gt + BackupFile.base64Encode("" + rv.getValues().getAsString(
                        c.getResources().getString(R.string.tc_rsv_paymentUnit))) + nlt + "15" + gt;

                s += lt + "16" + gt + BackupFile.base64Encode("" + rv.getValues().getAsDouble(
                        c.getResources().getString(R.string.tc_rsv_paymentTotal))) + nlt + "16" + gt;

                s += lt + "17" + gt + BackupFile.base64Encode("" + rv.getValues().getAsDouble(
                        c.getResources().getString(R.string.tc_rsv_paymentAdvance))) + nlt + "17" + gt;

                s += lt + "18" + gt + BackupFile.base64Encode("" + rv.getValues().getAsDouble(
                        c.getResources().getString(R.string.tc_rsv_paymentDeposit))) + nlt + "18" + gt;

                // field 19 = rsv_srvcs
                s += lt + "19" + gt + BackupFile.base64Encode("" + rv.getValues().getAsString(
                        c.getResources().getString(R.string.tc_rsv_srvcs))) + nlt + "19" + gt;

                // Field 20 is read with getAsString although getValuesById stores it as a long;
                // ContentValues turns it into its decimal text, which matches the new Long used on
                // restore.
                s += lt + "20" + gt + BackupFile.base64Encode("" + rv.getValues().getAsString(
                        c.getResources().getString(R.string.tc_rsv_res_price_id))) + nlt + "20" + gt;

                s += lt + "21" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_rsv_adults_cnt))) + nlt + "21" + gt;

                s += lt + "22" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_rsv_children_cnt))) + nlt + "22" + gt;

                s += lt + "23" + gt + BackupFile.base64Encode("" + rv.getValues().getAsInteger(
                        c.getResources().getString(R.string.tc_rsv_price_editable))) + nlt + "23" + gt;


                s += lt + "24" + gt + BackupFile.base64Encode("" + rv.getValues().getAsDouble(
                        c.getResources().getString(R.string.tc_rsv_paymentDiscount))) + nlt + "24" + gt;

                // ndr closes the record, after field 24.
                s += ndr;

                // Appends, since cntr equals res.size() at each call.
                res.add(cntr++, s);

            } while (cur.moveToNext());
        }

        if (cur != null) cur.close();
        return res;
    }
    /**
     * Loads one reservation by id into ContentValues keyed by column name. When no row has that
     * id, the result is null, which is what the callers test.
     */
    public static ContentValues getValuesById(long id, Context c, DatabaseHelper localDbHelper) {
        ContentValues ret = new ContentValues();
        String tableName = c.getResources().getString(R.string.db_tbl_reservation);

        // Every column is selected and each copied value is looked up by name, so column order in
        // the table does not matter. Unlike the range queries, the copy includes the payment
        // fields, payment unit and price-editable flag that serializeAll and buildPaymentSummary
        // read.
        String[] columnsToReturn = {"*"};
        String whereClause = c.getResources().getString(R.string.tc_id) + " = ?";
        String[] whereArgs = {"" + id};
        String sortOrder = null;

        Cursor cur = localDbHelper.getWritableDatabase().query(
                tableName, columnsToReturn, whereClause, whereArgs, null, null, sortOrder, null);

        // Values are copied only when a row exists; a missing id leaves ret empty.
        if (cur != null && cur.moveToFirst()) {
            ret.put(c.getResources().getString(R.string.tc_reservation_year),
                    cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))));
            ret.put(c.getResources().getString(R.string.tc_reservation_month),
                    cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))));
            ret.put(c.getResources().getString(R.string.tc_reservation_day),
                    cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))));
            ret.put(c.getResources().getString(R.string.tc_reservation_duration),
                    cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration))));
            ret.put(c.getResources().getString(R.string.tc_reservation_user_id),
                    cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_user_id))));
            ret.put(c.getResources().getString(R.string.tc_reservation_srvc_id),
                    cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_srvc_id))));
            ret.put(c.getResources().getString(R.string.tc_reservation_state),
                    cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_state))));
            ret.put(c.getResources().getString(R.string.tc_reservation_note),
                    cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_note))));
            ret.put(c.getResources().getString(R.string.tc_reminder_period_type),
                    cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_period_type))));
            ret.put(c.getResources().getString(R.string.tc_reminder_mode),
                    cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_mode))));
            ret.put(c.getResources().getString(R.string.tc_sms_reminder_mode),
                    cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_sms_reminder_mode))));



            ret.put(c.getResources().getString(R.string.tc_rsv_progress_note),
                    cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_progress_note))));
            ret.put(c.getResources().getString(R.string.tc_reservation_title),
                    cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_title))));
            ret.put(c.getResources().getString(R.string.tc_rsv_persons_list),
                    cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_persons_list))));
            ret.put(c.getResources().getString(R.string.tc_rsv_group_dbId),
                    cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_group_dbId))));
            ret.put(c.getResources().getString(R.string.tc_rsv_paymentUnit),
                    cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_paymentUnit))));
            ret.put(c.getResources().getString(R.string.tc_rsv_price_editable),
                    cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_price_editable))));
            ret.put(c.getResources().getString(R.string.tc_rsv_paymentTotal),
                    cur.getDouble(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_paymentTotal))));
            ret.put(c.getResources().getString(R.string.tc_rsv_paymentDiscount),
                    cur.getDouble(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_paymentDiscount))));
            ret.put(c.getResources().getString(R.string.tc_rsv_paymentAdvance),
                    cur.getDouble(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_paymentAdvance))));
            ret.put(c.getResources().getString(R.string.tc_rsv_paymentDeposit),
                    cur.getDouble(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_paymentDeposit))));
            ret.put(c.getResources().getString(R.string.tc_rsv_srvcs),
                    cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_srvcs))));
            ret.put(c.getResources().getString(R.string.tc_rsv_res_price_id),
                cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_res_price_id))));
            ret.put(c.getResources().getString(R.string.tc_rsv_adults_cnt),
                cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_adults_cnt))));
            ret.put(c.getResources().getString(R.string.tc_rsv_children_cnt),
                cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_children_cnt))));
        }

        if (cur != null) cur.close();
        return ret.size() == 0 ? null : ret;
    }

    /**
     * Turns each upcoming reservation into reminder rows keyed by the parent reservation id: type
     * 0 for the normal reminder and type 1 for the SMS reminder, each only when its computed time
     * lies more than one second in the future. Each row carries the reminder time and a last-fired
     * time of 0. Unlike hasUpcomingReminder and getPendingReminders, it uses this class's private
     * computeReminderTime.
     */
    public static ArrayList<ContentValues> buildReminderRows(Context c, DatabaseHelper localDbHelper) {

        final ArrayList<ContentValues> out = new ArrayList<>();
        final String tableName = c.getResources().getString(R.string.db_tbl_reservation);


        String[] columns = {
                c.getResources().getString(R.string.tc_id),
                c.getResources().getString(R.string.tc_reservation_year),
                c.getResources().getString(R.string.tc_reservation_month),
                c.getResources().getString(R.string.tc_reservation_day),
                c.getResources().getString(R.string.tc_reservation_state),
                c.getResources().getString(R.string.tc_reminder_mode),
                c.getResources().getString(R.string.tc_sms_reminder_mode)
        };

        // Same state and mode filter as hasUpcomingReminder, but the start day is built at
        // 12:00:00 and compared with '>' against the start of today, so reservations starting
        // today or later qualify.
        String where = c.getResources().getString(R.string.tc_reservation_state) + " <> ?  AND ( "
         + c.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
         + c.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ?  ) AND ( strftime('%Y-%m-%d %H:%M:%S', " +
                c.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                "substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                "substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2)" +
                " ||' '||'12:00:00', " +
                "'-0 day' ) >  DATETIME('now', 'localtime', 'start of day')" +
                 " )";

        String[] whereArgs = { "" + c.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "-1","-1"};
        String orderBy = c.getResources().getString(R.string.tc_reservation_year) + ","
                + c.getResources().getString(R.string.tc_reservation_month) + "," +
                  c.getResources().getString(R.string.tc_reservation_day);

        Cursor cur = localDbHelper.getWritableDatabase().query(
                tableName, columns, where, whereArgs, null, null, orderBy, null);


        // A null or empty cursor returns the empty list.
        if (null != cur && cur.moveToFirst()) {

            // One Calendar is reused for every row; its date and time are set again per row.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            int cntr = 0;
            // Read once before the loop, so all rows share the same "now".
            long now = System.currentTimeMillis();
            do {

                Long parentRsvId = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));

                int y = cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year)));
                int m = cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month)));
                int d = cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day)));

                // Noon of the start day is the base that computeReminderTime shifts from.
                cal.set(y, m, d, 12, 0, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                // Saved because computeReminderTime moves cal; the SMS branch restores it from
                // this value. Without that reset, normal mode 4 on day 10 would leave cal at 08:00
                // on day 9, and SMS mode 2 would then give day 9 instead of day 10.
                long reminder_ref_ts = cal.getTimeInMillis();
                long reminder_ts = 0L;

                // General reminder (if enabled)
                int embeddedMode = cur.getInt(cur.getColumnIndex(
                        c.getResources().getString(R.string.tc_reminder_mode)));
                reminder_ts = computeReminderTime(cal,embeddedMode);
                // A disabled mode returns 0 and fails this test, so no row is written for it.
                if (reminder_ts > (now+(1*1000))) {
                    ContentValues cv = new ContentValues();
                    cv.put(c.getString(R.string.tc_rmd_parent_id), parentRsvId);
                    cv.put(c.getString(R.string.tc_rmd_type),      0); // 0 = normal reminder
                    cv.put(c.getString(R.string.tc_rmd_ts),        reminder_ts);
                    cv.put(c.getString(R.string.tc_rmd_lastfired_ts), 0L);
                    out.add(cntr++, cv);
                }

                // SMS reminder (if enabled)

                cal.setTimeInMillis(reminder_ref_ts);
                embeddedMode = cur.getInt(cur.getColumnIndex(
                        c.getResources().getString(R.string.tc_sms_reminder_mode)));
                reminder_ts = computeReminderTime(cal,embeddedMode);
                if (reminder_ts > (now+(1*1000))) {
                    ContentValues cv = new ContentValues();
                    cv.put(c.getString(R.string.tc_rmd_parent_id), parentRsvId);
                    cv.put(c.getString(R.string.tc_rmd_type),      1); // 1 = SMS reminder
                    cv.put(c.getString(R.string.tc_rmd_ts),        reminder_ts);
                    cv.put(c.getString(R.string.tc_rmd_lastfired_ts), 0L);
                    out.add(cntr++, cv);
                }

            } while (cur.moveToNext());
        }


        if (null != cur) cur.close();
        return out;
    }

    /**
     * Date-range query without the preview filter; queryInRange explains how ids and bounds are
     * applied.
     */
    public static ArrayList<RowValues> findInRange(long user_id, long srvc_id, Context c,
                                                   DatabaseHelper localDbHelper, long d0, long dN, int state) {
        return queryInRange(false, user_id, srvc_id, c, localDbHelper, d0, dN, state);
    }

    /**
     * Returns reservations in the given state whose days overlap the range d0..dN, optionally
     * narrowed by user and service, sorted by start date. With preview set, rows are further
     * dropped according to the schedule preferences for showing start, in-progress and end. Each
     * result holds the row id and a ContentValues copy of most columns, but not the payment
     * fields, payment unit or price-editable flag; getValuesById supplies those.
     */
    public static ArrayList<RowValues> queryInRange(boolean preview, long user_id, long srvc_id, Context c,
                                                    DatabaseHelper localDbHelper, long d0, long dN, int state) {
        // Prepare return container
        ArrayList<RowValues> ret = new ArrayList<>();
        // Get SQLite database table name
        String tableName = c.getResources().getString(R.string.db_tbl_reservation);
        // Columns to be extracted from the database table
        String[] columnsToReturn = {"*"};
        // Make sure we have valid starting/ending reservation dates
        if (d0 == -1) d0 = 0;
        // -1 stands for an open bound on either side: d0 becomes the epoch and dN a fixed large
        // value.
        if (dN == -1) dN = 67092816972922L;
        // Compose WHERE clause
        String whereClause = c.getResources().getString(R.string.tc_reservation_state) + " = ? ";
        // End day = start day plus the duration in days, compared as 'YYYY-MM-DD' text, which
        // sorts in date order. With the start-day test below this forms an overlap check: a
        // reservation starting on day 10 with duration 3 ends on day 13 and is returned for a
        // range from day 12 to day 20.
        whereClause += " AND    strftime('%Y-%m-%d', " +
                c.getResources().getString(R.string.tc_reservation_year) + "||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2), " +
                "   '+' || " + c.getResources().getString(R.string.tc_reservation_duration) + " || ' day' )";
        // d0 is inlined as a number; SQLite divides it by 1000 in integer arithmetic and converts
        // the seconds to a local date, so only the day of d0 matters.
        whereClause += "  >= DATE( " + d0 + "/1000,'unixepoch','localtime') ";
        whereClause += " AND    strftime('%Y-%m-%d', " + c.getResources().getString(R.string.tc_reservation_year) + "||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2), " +
                "   '+0 day' )  ";
        whereClause += "   <= DATE( " + dN + "/1000,'unixepoch','localtime') ";
        String[] whereArgs;
        // Adapt WHERE clause to extra data (apart from date range) if specified
        if (user_id != -9999 && user_id != -1 && srvc_id != -9999 && srvc_id != -1) {
            whereClause += " AND " + c.getResources().getString(R.string.tc_reservation_user_id) + " = ? ";
            whereClause += " AND " + c.getResources().getString(R.string.tc_reservation_srvc_id) + " = ? ";
            // The state comes first in whereArgs, then the ids in the order their placeholders
            // were appended.
            whereArgs = new String[]{"" + state, "" + user_id, "" + srvc_id};
        } else if (user_id != -9999 && user_id != -1 && srvc_id == -9999) {
            whereClause +=" AND " +  c.getResources().getString(R.string.tc_reservation_user_id) + " = ? ";
            whereArgs = new String[]{"" + state, "" + user_id};
        } else if (user_id == -9999 && srvc_id != -9999 && srvc_id != -1) {
            whereClause +=" AND " +  c.getResources().getString(R.string.tc_reservation_srvc_id) + " = ? ";
            whereArgs = new String[]{"" + state, "" + srvc_id};
        } else {
            whereArgs = new String[]{"" + state};
        }
        // Sorting (ascending on date)
        String sortOrder = c.getResources().getString(R.string.tc_reservation_year)
                + "," + c.getResources().getString(R.string.tc_reservation_month)
                + "," + c.getResources().getString(R.string.tc_reservation_day);
        // Get the cursor
        Cursor cur = localDbHelper.getWritableDatabase().query(
                tableName, columnsToReturn, whereClause, whereArgs, null, null, sortOrder, null);

        // Preferences default to true, so with nothing stored every preview category is shown.
        SharedPreferences shRes = c.getSharedPreferences(c.getString( R.string.shPref_sch ), android.content.Context.MODE_PRIVATE );
        boolean showStartOnPreview = shRes.getBoolean( c.getString(R.string.shPref_sch_show_rsvStart), true );
        boolean showInProgOnPreview = shRes.getBoolean( c.getString(R.string.shPref_sch_show_rsvInProg), true );
        boolean showEndOnPreview = shRes.getBoolean( c.getString(R.string.shPref_sch_show_rsvEnd), true );

        // One Calendar is reused; its date and time are set again for each row, and milliseconds
        // are cleared so START_TIME and END_TIME are whole seconds.
        Calendar cal = Calendar.getInstance();
        // Iterate through all DBs records
        if (null != cur) {
            // Extract all column data from each returned record and store it
            if (cur.moveToFirst()) {
                int cntr = 0;
                do {
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))),
                            12, 0, 0);
                    // START_TIME is noon of the start day and END_TIME noon of the day duration
                    // days later, both in local time.
                    long START_TIME = cal.getTimeInMillis();
                    cal.add(Calendar.DATE, cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration))));
                    long END_TIME = cal.getTimeInMillis();

                    // preview_threshold ends at 1, skipping the row, only when none of three
                    // conditions holds: start inside the range with start shown, end inside with
                    // end shown, or neither inside with in-progress shown. With start hidden, end
                    // shown, the start inside and the end outside the range, it stays 1 and the
                    // row is skipped.
                    if (preview) { // Check if adding to preview depends on user preference setting
                        int preview_threshold;
                        boolean isStartVisible = START_TIME >= d0 && START_TIME <= dN;
                        boolean isEndVisible = END_TIME >= d0 && END_TIME <= dN;

                        if (showStartOnPreview && isStartVisible) {
                            Log.d("XXX_Srch","START skip");
                            preview_threshold = 0;
                        } else {
                            preview_threshold = 1;
                        }
                        if (showEndOnPreview && isEndVisible) {
                            Log.d("XXX_Srch","END skip");
                            preview_threshold = 0;
                        }

                        if (showInProgOnPreview  && !isStartVisible && !isEndVisible) {
                            Log.d("XXX_Srch","IN-PROG skip");
                            preview_threshold = 0;
                        }

                        // continue in a do-while jumps to the moveToNext() condition, so the
                        // cursor still advances past the skipped row.
                        if (preview_threshold > 0) continue;
                    }
                    Long id = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));
                    ContentValues cv = new ContentValues();
                    cv.put(c.getResources().getString(R.string.tc_reservation_year), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_month), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_day), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_duration), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration))));
                    // Two puts share this line: user id, then service id.
                    cv.put(c.getResources().getString(R.string.tc_reservation_user_id), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_user_id))));                    cv.put(c.getResources().getString(R.string.tc_reservation_srvc_id), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_srvc_id))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_state), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_state))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_note), cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_note))));
                    cv.put(c.getResources().getString(R.string.tc_reminder_period_type), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_period_type))));
                    cv.put(c.getResources().getString(R.string.tc_reminder_mode), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_mode))));
                    cv.put(c.getResources().getString(R.string.tc_sms_reminder_mode), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_sms_reminder_mode))));


                    cv.put(c.getResources().getString(R.string.tc_rsv_progress_note),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_progress_note))));

                    cv.put(c.getResources().getString(R.string.tc_reservation_title),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_title))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_persons_list),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_persons_list))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_group_dbId),
                            cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_group_dbId))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_srvcs),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_srvcs))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_res_price_id),
                            cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_res_price_id))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_adults_cnt),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_adults_cnt))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_children_cnt),
                        cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_children_cnt))));

                    RowValues rv = new RowValues(id, cv);
                    ret.add(cntr++, rv);
                } while (cur.moveToNext());
            }

        }

        // Close the cursor to avoid memory leak and return
        if (null != cur) cur.close();
        return ret;
    }



    /**
     * Text search without the preview filter; searchByTextFiltered does the work.
     */
    public static ArrayList<RowValues> searchByText(Context c,  DatabaseHelper localDbHelper, long d0, long dN, String searchTxt) {
        return searchByTextFiltered(false,c,localDbHelper,d0,dN,searchTxt);
    }

    /**
     * Finds reservations whose days overlap d0..dN and whose title, note or both contain
     * searchTxt, depending on two preferences; date bounds and the preview filter work as in
     * queryInRange. Unlike queryInRange, rows in every state except in-cache are considered, and
     * no user or service filter applies.
     */
    public static ArrayList<RowValues>  searchByTextFiltered(boolean preview, Context c,  DatabaseHelper localDbHelper, long d0, long dN, String searchTxt) {

        ArrayList<RowValues> ret = new ArrayList<>();

        String tableName = c.getResources().getString(R.string.db_tbl_reservation);

        String[] columnsToReturn = {"*"};

        if(d0 == -1) d0 = 0;
        if(dN == -1) dN = 67092816972922L;

        String whereClause = c.getResources().getString(R.string.tc_reservation_state) + " <> ? ";
        whereClause += " AND    strftime('%Y-%m-%d', " +
                c.getResources().getString(R.string.tc_reservation_year) + "||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2), " +
                "   '+' || " + c.getResources().getString(R.string.tc_reservation_duration) + " || ' day' )";
        whereClause += "  >= DATE( " + d0 + "/1000,'unixepoch','localtime') ";
        whereClause += " AND    strftime('%Y-%m-%d', " + c.getResources().getString(R.string.tc_reservation_year) + "||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2), " +
                "   '+0 day' )  ";
        whereClause += "   <= DATE( " + dN + "/1000,'unixepoch','localtime') ";

        whereClause += " AND ";

        // The search preferences live in a file named after the package, separate from the
        // schedule preferences read further down.
        SharedPreferences shRes = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE );
        boolean searchTitleEnabled = shRes.getBoolean( c.getString( R.string.appShPref_searchInTitle), true );
        boolean searchDescrEnabled = shRes.getBoolean( c.getString(R.string.appShPref_searchInDescr), true );

        // With both fields switched off there is nothing to match, and the empty list is returned
        // before any query runs.
        if(!searchTitleEnabled && !searchDescrEnabled) return ret;

        boolean searchConcatenator = false;
        // With both fields on, the expression becomes title||note, so a match may span the join:
        // title "ab" and note "cd" match the text "bc". In SQLite a NULL in either column makes
        // the concatenation NULL, so such a row cannot match.
        if(searchTitleEnabled)
        {
            whereClause += c.getResources().getString(R.string.tc_reservation_title);
            searchConcatenator = true;
        }

        if(searchDescrEnabled)
        {
            whereClause += searchConcatenator ? "||":"";
            whereClause += c.getResources().getString(R.string.tc_reservation_note);
        }

   // The backslash is the LIKE escape character; searchTxt is inserted unescaped, so a caller
   // wanting a literal % or _ must prefix it with a backslash, or it acts as a wildcard.
   whereClause += " LIKE ? ESCAPE '\\'";


        // The in-cache state binds to the first placeholder and the search text, wrapped in %, to
        // the LIKE.
        String[] whereArgs = {"" + c.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "%" + searchTxt + "%"};
        String sortOrder = c.getResources().getString(R.string.tc_reservation_year) + ","
                + c.getResources().getString(R.string.tc_reservation_month) + "," +
                c.getResources().getString(R.string.tc_reservation_day);

        Cursor cur = localDbHelper.getWritableDatabase().query(
                tableName, columnsToReturn, whereClause, whereArgs, null, null, sortOrder, null);


        // Same visibility preferences, with the same true defaults, as in queryInRange.
        SharedPreferences shPrefSch = c.getSharedPreferences( c.getString( R.string.shPref_sch ), android.content.Context.MODE_PRIVATE );
        boolean showStartOnPreview = shPrefSch.getBoolean( c.getString(R.string.shPref_sch_show_rsvStart), true );
        boolean showInProgOnPreview = shPrefSch.getBoolean( c.getString(R.string.shPref_sch_show_rsvInProg), true );
        boolean showEndOnPreview = shPrefSch.getBoolean( c.getString(R.string.shPref_sch_show_rsvEnd), true );



        Calendar cal = Calendar.getInstance();

        if (null != cur) {
            if (cur.moveToFirst()) {
                int cntr = 0;
                do {

                    cal.set(Calendar.MILLISECOND,0);
                    cal.set(    cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))),
                            12,0,0);
                    long START_TIME = cal.getTimeInMillis();
                    cal.add(Calendar.DATE, cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration))));
                    long END_TIME = cal.getTimeInMillis();

                    // Same keep-or-skip rule as in queryInRange: a row is dropped only when none
                    // of the shown start, end or in-progress conditions applies.
                    if(preview) {
                        int preview_threshold;
                        boolean   isStartVisible = (START_TIME >= d0 && START_TIME <= dN);
                        boolean   isEndVisible = (END_TIME >= d0 && END_TIME <= dN);

                        if(showStartOnPreview && isStartVisible) { Log.d("XXX_Srch","START skip"); preview_threshold = 0; }
                        else { preview_threshold = 1; }
                        if(showEndOnPreview && isEndVisible){ Log.d("XXX_Srch","END skip"); preview_threshold = 0; }

                        if(showInProgOnPreview  && !isStartVisible && !isEndVisible){ Log.d("XXX_Srch","IN-PROG skip"); preview_threshold = 0; }


                        if(preview_threshold > 0) continue;
                    }

                    Long id = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));

                    ContentValues cv = new ContentValues();
                    cv.put(c.getResources().getString(R.string.tc_reservation_year), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_month), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_day), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_duration), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration))));
                    // Two puts share this line: user id, then service id.
                    cv.put(c.getResources().getString(R.string.tc_reservation_user_id), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_user_id))));                    cv.put(c.getResources().getString(R.string.tc_reservation_srvc_id), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_srvc_id))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_state), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_state))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_note), cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_note))));
                    cv.put(c.getResources().getString(R.string.tc_reminder_period_type), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_period_type))));
                    cv.put(c.getResources().getString(R.string.tc_reminder_mode), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_mode))));
                    cv.put(c.getResources().getString(R.string.tc_sms_reminder_mode), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_sms_reminder_mode))));


                    cv.put(c.getResources().getString(R.string.tc_rsv_progress_note),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_progress_note))));

                    cv.put(c.getResources().getString(R.string.tc_reservation_title),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_title))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_persons_list),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_persons_list))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_group_dbId),
                            cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_group_dbId))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_srvcs),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_srvcs))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_res_price_id),
                            cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_res_price_id))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_adults_cnt),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_adults_cnt))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_children_cnt),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_children_cnt))));

                    // As in queryInRange, the values leave out the payment fields and the
                    // price-editable flag.
                    RowValues rv = new RowValues(id, cv);

                    ret.add(cntr++, rv);
                } while (cur.moveToNext());
            }

        }

        if (null != cur) cur.close();

        return ret;

    }

    /**
     * Builds two task entries for each OK reservation overlapping d0..dN, both keyed by the
     * reservation id. The first has its from and due times at midnight of the start day; the
     * second starts there and is due at midnight of the day duration days later, so a start on day
     * 10 with duration 3 gives a second entry due at 00:00 on day 13. The list follows start-date
     * order with each pair kept together.
     */
    public static ArrayList<RowValues> buildTodoTasks(Context c, DatabaseHelper localDbHelper, long d0, long dN) {
        ArrayList<RowValues> tasks = new ArrayList<>();
        String tableName = c.getResources().getString(R.string.db_tbl_reservation);


        String[] columnsToReturn = {
                c.getString(R.string.tc_id),
                c.getString(R.string.tc_reservation_state),
                c.getString(R.string.tc_reservation_year),
                c.getString(R.string.tc_reservation_month),
                c.getString(R.string.tc_reservation_day),
                c.getString(R.string.tc_reservation_duration)
        };

        // -1 bounds are widened as in queryInRange.
        if(d0 == -1) d0 = 0;
        if(dN == -1) dN = 67092816972922L;


        // Only reservations in the OK state become tasks; the day overlap test is the one used in
        // queryInRange.
        String whereClause = c.getResources().getString(R.string.tc_reservation_state) + " = ? ";
        whereClause += " AND    strftime('%Y-%m-%d', " +
                c.getResources().getString(R.string.tc_reservation_year) + "||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2), " +
                "   '+' || " + c.getResources().getString(R.string.tc_reservation_duration) + " || ' day' )";
        whereClause += "  >= DATE( " + d0 + "/1000,'unixepoch','localtime') ";
        whereClause += " AND    strftime('%Y-%m-%d', " + c.getResources().getString(R.string.tc_reservation_year) + "||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2), " +
                "   '+0 day' )  ";
        whereClause += "   <= DATE( " + dN + "/1000,'unixepoch','localtime') ";

        String[] whereArgs = {"" + c.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)};
        String sortOrder = c.getResources().getString(R.string.tc_reservation_year) + ","
                + c.getResources().getString(R.string.tc_reservation_month) + ","
                + c.getResources().getString(R.string.tc_reservation_day);

        Cursor cur = localDbHelper.getWritableDatabase().query(
                tableName, columnsToReturn, whereClause, whereArgs, null, null, sortOrder, null);


        Calendar cal = Calendar.getInstance();

        if (null != cur) {
            if (cur.moveToFirst()) {
                int cntr = 0;
                do {

                    Long rsvId = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));

                    ContentValues cvE = new ContentValues();
                    // Milliseconds are cleared and the time set to 00:00:00, so both timestamps
                    // fall on local midnight.
                    cal.set(Calendar.MILLISECOND,0);
                    cal.set(   cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))),
                            0,0,0);
                    cvE.put(c.getResources().getString(R.string.rsv_td_fromTs),cal.getTimeInMillis());
                    cvE.put(c.getResources().getString(R.string.tc_todotask_due_ts),cal.getTimeInMillis());
                    RowValues rvS = new RowValues(rsvId, cvE);

                    tasks.add(cntr++, rvS );


                    // A fresh ContentValues is needed because the first one is still held by the
                    // entry added above.
                    cvE = new ContentValues();
                    cvE.put(c.getResources().getString(R.string.rsv_td_fromTs),cal.getTimeInMillis());
                    // cal still holds midnight of the start day, so the add gives midnight of the
                    // end day.
                    cal.add(Calendar.DATE, cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration))));
                    cvE.put(c.getResources().getString(R.string.tc_todotask_due_ts),cal.getTimeInMillis());
                    RowValues rvE = new RowValues(rsvId, cvE);

                    tasks.add(cntr++, rvE );
                } while (cur.moveToNext());
            }
        }
        if (null != cur) cur.close();


        return tasks;
    }

    /**
     * Lists reservations, other than in-cache, whose end day (start plus duration) is today or
     * later, with date, duration, group, service, id, title and persons list. The SQL lets through
     * rows ending from yesterday on; the Java check below then removes the ones ending yesterday.
     */
    public static ArrayList<RowValues> getRecentReservations(Context c, DatabaseHelper localDbHelper) {
        ArrayList<RowValues> ret = new ArrayList<>();
        String tableName = c.getResources().getString(R.string.db_tbl_reservation);




        String[] columnsToReturn = {
                c.getResources().getString(R.string.tc_id),
                c.getResources().getString(R.string.tc_reservation_year),
                c.getResources().getString(R.string.tc_reservation_month),
                c.getResources().getString(R.string.tc_reservation_day),
                c.getResources().getString(R.string.tc_reservation_duration),
                c.getResources().getString(R.string.tc_rsv_group_dbId),
                c.getResources().getString(R.string.tc_reservation_srvc_id),
                c.getResources().getString(R.string.tc_reservation_state),
                c.getResources().getString(R.string.tc_reservation_title),
                c.getResources().getString(R.string.tc_rsv_persons_list)
        };

        String whereClause = c.getResources().getString(R.string.tc_reservation_state) + " <> ? ";
        whereClause += " AND ";
        whereClause += " ( ";
        whereClause += "strftime('%Y-%m-%d', " +
                c.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                "substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                "substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2), " +
                " '+' || " + c.getResources().getString(R.string.tc_reservation_duration) + " || ' day' )" +
                " >=  DATE('now', 'localtime', '-1 day') ";
        whereClause += " ) ";

        String[] whereArgs = {""+c.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)};

        String sortOrder = c.getResources().getString(R.string.tc_reservation_year) + ","
                + c.getResources().getString(R.string.tc_reservation_month) + "," +
                c.getResources().getString(R.string.tc_reservation_day);

        Cursor cur = localDbHelper.getWritableDatabase().query(
                tableName, columnsToReturn, whereClause, whereArgs, null, null, sortOrder, null);

        // now becomes today at 00:01 with the current milliseconds. Rows keep this time of day,
        // because only the date fields are replaced and days added, so the test compares the end
        // day at 00:01 with today at 00:01: a reservation ending yesterday is smaller and skipped,
        // one ending today is equal and kept.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MINUTE,1);
        cal.set(Calendar.HOUR_OF_DAY,0);
        long now = cal.getTimeInMillis();

        if(null != cur) {
            if (cur.moveToFirst()) {
                int cntr = 0;
                do {

                    cal.set( Calendar.YEAR,   cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))));
                    cal.set( Calendar.MONTH,  cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))));
                    cal.set( Calendar.DAY_OF_MONTH, cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))));
                    cal.add(Calendar.DAY_OF_MONTH,   cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration))));
                    long reservation_ts = cal.getTimeInMillis();

                    // The negated >= keeps rows whose end equals now.
                    if(!(reservation_ts >= now)) {
                        continue;
                    }

                    Long id = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));

                    ContentValues cv = new ContentValues();
                    cv.put(c.getResources().getString(R.string.tc_reservation_year), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_month), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_day), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_duration), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration))));
                    // Two puts share this line: group id, then service id.
                    cv.put(c.getResources().getString(R.string.tc_rsv_group_dbId), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_group_dbId))));                    cv.put(c.getResources().getString(R.string.tc_reservation_srvc_id), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_srvc_id))));

                    // The row id is also stored inside the values here, which the other range
                    // queries do not do.
                    cv.put(c.getResources().getString(R.string.tc_id), cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id))));

                    cv.put(c.getResources().getString(R.string.tc_reservation_title),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_title))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_persons_list),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_persons_list))));

                    RowValues rv = new RowValues(id, cv);
                    ret.add(cntr++, rv);
                } while (cur.moveToNext());
            }
        }

        if (null != cur) cur.close();
        return ret;
    }

    /**
     * Returns reservations, other than in-cache, whose days overlap d0..dN, ordered by start date.
     * Unlike queryInRange, -1 bounds are not widened: SQLite computes -1/1000 as 0, so -1 acts as
     * the epoch for either bound. The values hold date, duration, user, service, reminder
     * settings, title, persons list and group id, but not the state, note or payment fields.
     */
    public static ArrayList<RowValues> getInRange(Context c, DatabaseHelper localDbHelper, long d0, long dN) {    // Prepare return container
        ArrayList<RowValues> ret = new ArrayList<>();
        // Get SQLite database table name
        String tableName = c.getResources().getString(R.string.db_tbl_reservation);
        // Columns to be extracted from the database table
        String[] columnsToReturn = {
                c.getResources().getString(R.string.tc_id),
                c.getResources().getString(R.string.tc_reservation_year),
                c.getResources().getString(R.string.tc_reservation_month),
                c.getResources().getString(R.string.tc_reservation_day),
                c.getResources().getString(R.string.tc_reservation_duration),
                c.getResources().getString(R.string.tc_reservation_user_id),
                c.getResources().getString(R.string.tc_reservation_srvc_id),
                c.getResources().getString(R.string.tc_reservation_state),
                c.getResources().getString(R.string.tc_reminder_period_type),
                c.getResources().getString(R.string.tc_reminder_mode),
                c.getResources().getString(R.string.tc_sms_reminder_mode),
                c.getResources().getString(R.string.tc_reservation_title),
                c.getResources().getString(R.string.tc_rsv_persons_list),
                c.getResources().getString(R.string.tc_rsv_group_dbId)
        };

        // Compose WHERE clause
        String whereClause = c.getResources().getString(R.string.tc_reservation_state) + " <> ? ";



        // Same whole-day overlap test as in queryInRange.
        whereClause += " AND    strftime('%Y-%m-%d', " +
                c.getResources().getString(R.string.tc_reservation_year) + "||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2), " +
                "   '+' || " + c.getResources().getString(R.string.tc_reservation_duration) + " || ' day' )";
        whereClause += "  >= DATE( " + d0 + "/1000,'unixepoch','localtime') ";
        whereClause += " AND    strftime('%Y-%m-%d', " + c.getResources().getString(R.string.tc_reservation_year) + "||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||  " +
                " substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2), " +
                "   '+0 day' )  ";
        whereClause += "   <= DATE( " + dN + "/1000,'unixepoch','localtime') ";

        // The single placeholder binds the in-cache state so those rows are excluded.
        String[] whereArgs = {
                "" + c.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
        };
        // Sorting (ascending on date)
        String sortOrder = c.getResources().getString(R.string.tc_reservation_year)
                + "," + c.getResources().getString(R.string.tc_reservation_month)
                + "," + c.getResources().getString(R.string.tc_reservation_day);
        // Get the cursor
        Cursor cur = localDbHelper.getWritableDatabase().query(
                tableName, columnsToReturn, whereClause, whereArgs, null, null, sortOrder, null);
        // Iterate through all DBs records
        if (null != cur) {
            // Extract all column data from each returned record and store it
            if (cur.moveToFirst()) {
                int cntr = 0;
                do {
                    Long id = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));

                    ContentValues cv = new ContentValues();
                    cv.put(c.getResources().getString(R.string.tc_reservation_year),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_month),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_day),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_duration),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_user_id),
                            cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_user_id))));
                    cv.put(c.getResources().getString(R.string.tc_reservation_srvc_id),
                            cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_srvc_id))));

                    cv.put(c.getResources().getString(R.string.tc_reservation_srvc_id),
                            cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_srvc_id))));


                    cv.put(c.getResources().getString(R.string.tc_reminder_period_type),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_period_type))));
                    cv.put(c.getResources().getString(R.string.tc_reminder_mode),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_mode))));
                    cv.put(c.getResources().getString(R.string.tc_sms_reminder_mode),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_sms_reminder_mode))));


                    cv.put(c.getResources().getString(R.string.tc_reservation_title),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_title))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_persons_list),
                            cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_persons_list))));
                    cv.put(c.getResources().getString(R.string.tc_rsv_group_dbId),
                            cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_group_dbId))));

                    RowValues rv = new RowValues(id, cv);
                    ret.add(cntr++, rv);
                } while (cur.moveToNext());
            }
        }
        // Close the cursor to avoid memory leak and return
        if (null != cur) cur.close();
        return ret;
    }
    /**
     * Collects reservations whose normal or SMS reminder, computed by ReminderHelper from noon of
     * the start day, is later than a threshold 3.5 minutes before nowMillis, returning at most 50
     * of them in start-date order. Each entry holds the date, duration, service, state, reminder
     * settings, persons list and group id.
     */
    public static ArrayList<RowValues> getPendingReminders(Context c, DatabaseHelper localDbHelper, long nowMillis) {

        SystemClock.elapsedRealtime();

        ArrayList<RowValues> ret = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowMillis);
        cal.set(Calendar.SECOND, 0);
        // Seconds are cleared first and 210000 ms (3 min 30 s) subtracted, so a reminder that fell
        // due shortly before now still counts: nowMillis at 10:00:40 gives a threshold of 09:56:30
        // plus nowMillis' leftover milliseconds.
        long reminder_threshold = cal.getTimeInMillis() - 210000L;

        String tableName = c.getResources().getString(R.string.db_tbl_reservation);




        String[] columnsToReturn = {
                c.getResources().getString(R.string.tc_id),
                c.getResources().getString(R.string.tc_reservation_year),
                c.getResources().getString(R.string.tc_reservation_month),
                c.getResources().getString(R.string.tc_reservation_day),
                c.getResources().getString(R.string.tc_reservation_duration),
                c.getResources().getString(R.string.tc_reservation_srvc_id),
                c.getResources().getString(R.string.tc_reservation_state),
                c.getResources().getString(R.string.tc_reminder_period_type),
                c.getResources().getString(R.string.tc_reminder_mode),
                c.getResources().getString(R.string.tc_sms_reminder_mode),
                c.getResources().getString(R.string.tc_rsv_persons_list),
                c.getResources().getString(R.string.tc_rsv_group_dbId)


        };
        // Same state, mode and start-day filter as hasUpcomingReminder, with the start day taken
        // at 10:05:00 against the start of today.
        String whereClause = c.getResources().getString(R.string.tc_reservation_state) + " <> ?  AND ( "
                + c.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
                + c.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ?  ) "
                + " AND ( strftime('%Y-%m-%d %H:%M:%S', " +
                c.getResources().getString(R.string.tc_reservation_year) + "||'-'||" +
                "substr('0' || (" + c.getResources().getString(R.string.tc_reservation_month) + "+1), -2) ||'-'||" +
                "substr('0' || (" + c.getResources().getString(R.string.tc_reservation_day) + "), -2) " +
                "||' 10:05:00', " +
                "'-0 day' ) >=  DATETIME('now', 'localtime', 'start of day')" +
                " )";

        String[] whereArgs = {
                "" + c.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "-1",
                "-1"
        };
        String sortOrder = c.getResources().getString(R.string.tc_reservation_year) + ","
                + c.getResources().getString(R.string.tc_reservation_month) + ","
                + c.getResources().getString(R.string.tc_reservation_day);

        Cursor cur = localDbHelper.getWritableDatabase().query(
                tableName, columnsToReturn, whereClause, whereArgs, null, null, sortOrder, null);


        // cntr tracks ret.size(); the break below at 50 comes before the loop's own limit of 100,
        // so at most 50 rows are returned.
        int cntr = 0;
        // A null or empty cursor leaves the list empty.
        if(null != cur && cur.moveToFirst()) {
            // moveToFirst has already positioned the cursor, so each pass handles the current row
            // first and moves at its end.
            while (ret.size() < 100) {

                Long id = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));
                // Check users preference setting for launching/skipping of reminder alarm

                if((     cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_mode))) != -1
                        || cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_sms_reminder_mode))) != -1
                )
                ) {

                    // The Calendar that produced the threshold is reused now that the threshold
                    // has been computed.
                    cal.set(cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))),
                            12, 0);
                    cal.set(Calendar.SECOND,0);
                    long alarm_ts = cal.getTimeInMillis();
                    int tc_reminder_mode = cur.getInt( cur.getColumnIndex( c.getResources().getString(R.string.tc_reminder_mode)));
                    alarm_ts = ReminderHelper.computeReminderTime(tc_reminder_mode, alarm_ts);
                    boolean isFutureAlarm = (alarm_ts > reminder_threshold);


                    int tc_reminder_smsmode = cur.getInt( cur.getColumnIndex( c.getResources().getString(R.string.tc_sms_reminder_mode)));
                    // ReminderHelper takes and returns plain values, so cal still holds noon and
                    // gives the same base for the SMS reminder.
                    long sms_alarm_ts = cal.getTimeInMillis();
                    sms_alarm_ts = ReminderHelper.computeReminderTime(tc_reminder_smsmode, sms_alarm_ts);
                    boolean isFutureSMSAlarm = (sms_alarm_ts > reminder_threshold);


                    // Each kind counts only when its mode is above -1 and its time lies past the
                    // threshold; with mode -1 and SMS mode 3, only the SMS time is tested. A mode
                    // below -1 passes the SQL filter but fails here.
                    if(     (cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_mode))) > -1 && isFutureAlarm)
                            || (cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_sms_reminder_mode))) > -1 && isFutureSMSAlarm)
                    ) {

                        // Only the fields below are copied; title, note and user id are not in the
                        // projection.
                        ContentValues reminder = new ContentValues();
                        reminder.put(c.getResources().getString(R.string.tc_reservation_year),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year))));
                        reminder.put(c.getResources().getString(R.string.tc_reservation_month),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month))));
                        reminder.put(c.getResources().getString(R.string.tc_reservation_day),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day))));
                        reminder.put(c.getResources().getString(R.string.tc_reservation_duration),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration))));
                        reminder.put(c.getResources().getString(R.string.tc_reservation_srvc_id),
                            cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_srvc_id))));
                        reminder.put(c.getResources().getString(R.string.tc_reservation_state),
                            cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_state))));

                        reminder.put(c.getResources().getString(R.string.tc_reminder_period_type), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_period_type))));
                        reminder.put(c.getResources().getString(R.string.tc_reminder_mode), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reminder_mode))));
                        reminder.put(c.getResources().getString(R.string.tc_sms_reminder_mode), cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_sms_reminder_mode))));

                        reminder.put(c.getResources().getString(R.string.tc_rsv_persons_list),
                                cur.getString(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_persons_list))));
                        reminder.put(c.getResources().getString(R.string.tc_rsv_group_dbId),
                                cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_rsv_group_dbId))));


                        RowValues rv = new RowValues(id, reminder);
                        ret.add(cntr++, rv);

                    }
                }
                // The cursor moves on after every row, whether or not it was added.
                if (!cur.moveToNext() || cntr >= 50) {
                    break;
                }
            }
        }

        if (cur != null) cur.close();


        return ret;

    }




    /**
     * Inserts the values and returns the new row id, or -1 when insertOrThrow fails for any
     * reason, such as a constraint violation; the exception is swallowed.
     */
    public static long insertReservation(ContentValues vals, Activity parentActivity, DatabaseHelper localDbHelper) {
        String tableName = parentActivity.getResources().getString(R.string.db_tbl_reservation);
        long rowId = -1;
        try { rowId = localDbHelper.getWritableDatabase().insertOrThrow(tableName, null, vals); }
        catch( Exception e ){}
        return rowId;
    }



    /**
     * Rebuilds a reservation from backup entries in serializeAll's field format and inserts it
     * with tc_id set to rowId. Each entry is matched by its opening tag lt+N+gt; entries with
     * other tags are ignored, and fields that are absent are left out of the insert.
     */
    public static void saveFromStrings(Activity parentActivity, DatabaseHelper localDbHelper, long rowId,
                                       String[] vl, boolean useExistingId) {
        ContentValues vals = new ContentValues();
        String taf_s;

        String lt = parentActivity.getResources().getString(R.string.lt);
        String gt = parentActivity.getResources().getString(R.string.gt);

        try {
            // The row id comes from the caller, not from the table.
            vals.put(parentActivity.getResources().getString(R.string.tc_id), rowId);

            for (String v : vl) {
                // The prefix lt+"1"+gt does not match an entry tagged 10 to 19, because gt has to
                // follow the 1 directly, as long as gt does not start with a digit. The payload is
                // everything after the first '>' character in the entry, decoded from base64 and
                // then parsed for numeric columns.
                if (v.startsWith(lt + "0" + gt)) {
                            vals.put(parentActivity.getResources().getString(R.string.tc_reservation_year),
                                    new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "1" + gt)) {
                            vals.put(parentActivity.getResources().getString(R.string.tc_reservation_month),
                                    new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "2" + gt)) {
                            vals.put(parentActivity.getResources().getString(R.string.tc_reservation_day),
                                    new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "3" + gt)) {
                            vals.put(parentActivity.getResources().getString(R.string.tc_reservation_duration),
                                    new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "4" + gt)) {
                            vals.put(parentActivity.getResources().getString(R.string.tc_reservation_user_id),
                                    new Long(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "5" + gt)) {
                            vals.put(parentActivity.getResources().getString(R.string.tc_reservation_srvc_id),
                                    new Long(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "6" + gt)) {
                            vals.put(parentActivity.getResources().getString(R.string.tc_reservation_state),
                                    new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "7" + gt)) {
                            // Text fields are stored as decoded, with no number parsing.
                            taf_s = v.substring(v.indexOf(">") + 1, v.length());
                            vals.put(parentActivity.getResources().getString(R.string.tc_reservation_note),
                                    BackupFile.base64Decode(taf_s));
                } else if (v.startsWith(lt + "8" + gt)) {
                            vals.put(parentActivity.getResources().getString(R.string.tc_reminder_period_type),
                                    new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "9" + gt)) {
                            vals.put(parentActivity.getResources().getString(R.string.tc_reminder_mode),
                                    new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "10" + gt)) {
                    taf_s =  v.substring(v.indexOf(">") + 1, v.length());
                    vals.put(parentActivity.getResources().getString(R.string.tc_rsv_progress_note),
                            BackupFile.base64Decode(taf_s));

                } else if (v.startsWith(lt + "11" + gt)) {
                            vals.put(parentActivity.getResources().getString(R.string.tc_sms_reminder_mode),
                                    new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "12" + gt)) {
                                taf_s = v.substring(v.indexOf(">") + 1, v.length());
                                vals.put(parentActivity.getResources().getString(R.string.tc_reservation_title),
                                        BackupFile.base64Decode(taf_s));
                } else if (v.startsWith(lt + "13" + gt)) {
                                taf_s = v.substring(v.indexOf(">") + 1, v.length());
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_persons_list),
                                        BackupFile.base64Decode(taf_s));
                } else if (v.startsWith(lt + "14" + gt)) {
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_group_dbId),
                                        new Long(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));

                } else if (v.startsWith(lt + "15" + gt)) {
                                taf_s = v.substring(v.indexOf(">") + 1, v.length());
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_paymentUnit), BackupFile.base64Decode(taf_s));

                } else if (v.startsWith(lt + "16" + gt)) {
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_paymentTotal),
                                        new Double(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));

                } else if (v.startsWith(lt + "17" + gt)) {
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_paymentAdvance),
                                        new Double(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));

                } else if (v.startsWith(lt + "18" + gt)) {
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_paymentDeposit),
                                        new Double(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));

                } else if (v.startsWith(lt + "19" + gt)) {
                                taf_s = v.substring(v.indexOf(">") + 1, v.length());
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_srvcs),
                                    BackupFile.base64Decode(taf_s));

                } else if (v.startsWith(lt + "20" + gt)) {
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_res_price_id),
                                        new Long(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "21" + gt)) {
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_adults_cnt),
                                        new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "22" + gt)) {
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_children_cnt),
                                        new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));
                } else if (v.startsWith(lt + "23" + gt)) {
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_price_editable),
                                        new Integer(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));

                } else if (v.startsWith(lt + "24" + gt)) {
                                vals.put(parentActivity.getResources().getString(R.string.tc_rsv_paymentDiscount),
                                        new Double(BackupFile.base64Decode(v.substring(v.indexOf(">") + 1, v.length()))));

                }
            }
        } catch (Exception e) {
            // Any exception, for example a numeric field whose decoded text is not a number,
            // discards every value gathered, and nothing is inserted for this row.
            vals = null;
        }
        if (null != vals) {
            // A failed insert gives no signal here, because insertReservation returns -1 instead
            // of throwing.
            insertReservation(vals, parentActivity, localDbHelper);
        }
    }

    /**
     * Returns true when from_dts..to_dts clashes with an OK reservation of the same service other
     * than excludeRowId. Candidates come from findInRange with user -9999, which filters by
     * service and day overlap; each candidate's slot then runs from 00:00:01 of its start day to
     * 00:00:01 of the day duration days later.
     */
    public static boolean hasConflict(Activity parentActivity, DatabaseHelper localDbHelper,
                                      long excludeRowId, long from_dts, long to_dts, long srvcId) {
        boolean hasConflict = false;
        ArrayList<RowValues> occupied_slots = ReservationRepository.findInRange(
                -9999, srvcId, parentActivity, localDbHelper,
                from_dts, to_dts, parentActivity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        if (null == occupied_slots) return false;
        // One Calendar serves all candidates; each field used is set again per slot.
        Calendar cal = Calendar.getInstance();
        for (RowValues curSlot : occupied_slots) {
            // Lets an edited reservation be checked without clashing with itself.
            if (curSlot.getRowId() == excludeRowId) continue;
            cal.set( Calendar.YEAR,
                    curSlot.getValues().getAsInteger(parentActivity.getResources().getString(R.string.tc_reservation_year)));
            cal.set( Calendar.MONTH,
                    curSlot.getValues().getAsInteger(parentActivity.getResources().getString(R.string.tc_reservation_month)));
            cal.set( Calendar.DAY_OF_MONTH,
                    curSlot.getValues().getAsInteger(parentActivity.getResources().getString(R.string.tc_reservation_day)));
            cal.set( Calendar.HOUR_OF_DAY, 0);
            cal.set( Calendar.MINUTE, 0 );
            cal.set( Calendar.SECOND, 1 );
            long app_ts_from = cal.getTimeInMillis();
            cal.add( Calendar.DAY_OF_MONTH,
                    curSlot.getValues().getAsInteger(parentActivity.getResources().getString(R.string.tc_reservation_duration)) );
            long app_ts_to = cal.getTimeInMillis();
            // The request's start and end are each pulled 3 minutes inward; it clashes when either
            // pulled edge lies strictly inside the slot, or when the request covers the whole
            // slot. With a slot from day 10 00:00:01 to day 12 00:00:01, a request starting at day
            // 12 00:00:00 moves to 00:03:00, past the slot end, so back-to-back bookings do not
            // clash, while a request starting on day 11 does.
            if(
                    ((from_dts + ((1000 * 60) *  3)) > app_ts_from && (from_dts + ((1000 * 60) *  3)) < app_ts_to)
                            || ((to_dts   -  ((1000 * 60) *  3)) > app_ts_from && (to_dts   -  ((1000 * 60) *  3)) < app_ts_to)
                            || (from_dts <= app_ts_from && to_dts >= app_ts_to)
            ) {
                hasConflict = true;
                break;
            }
        }
        return hasConflict;
    }

    /**
     * Returns true when targetDts falls in the first minute of the reservation's end day, the
     * local midnight duration days after its start day. Both sides are cut to whole minutes, so
     * with end midnight E any targetDts from E to E+59999 ms matches. A missing row gives false.
     */
    public static boolean matchesTime(long rowId, long targetDts, Context c, DatabaseHelper localDbHelper) {
        boolean matches = false;

        String tableName = c.getResources().getString(R.string.db_tbl_reservation);

        String[] columnsToReturn = {
                c.getString(R.string.tc_reservation_year),
                c.getString(R.string.tc_reservation_month),
                c.getString(R.string.tc_reservation_day),
                c.getString(R.string.tc_reservation_duration)
        };

        String whereClause = c.getResources().getString(R.string.tc_id) + " = ?";
        String[] whereArgs = {"" + rowId};
        String sortOrder = null;

        Cursor cur = localDbHelper.getWritableDatabase().query(tableName, columnsToReturn, whereClause, whereArgs, null, null, sortOrder, null);


        Calendar cal = Calendar.getInstance();
        if (null != cur && cur.moveToFirst()) {
            cal.set( cur.getInt( cur.getColumnIndex(c.getString(R.string.tc_reservation_year))),
                    cur.getInt(cur.getColumnIndex(c.getString(R.string.tc_reservation_month))),
                    cur.getInt(cur.getColumnIndex(c.getString(R.string.tc_reservation_day))),
                    0,0,0);
            long xx=targetDts/(1000 * 60);
            cal.add(Calendar.DAY_OF_MONTH,cur.getInt(cur.getColumnIndex(c.getString(R.string.tc_reservation_duration))));
            long dd =  cal.getTimeInMillis()/(1000 * 60);
            if(xx == dd)matches = true;
        }
        if (null != cur) cur.close();
        return matches ;
    }

    /**
     * Turns a comma-separated id list into Longs in input order, skipping -1 and any entry that
     * fails to parse, such as one with a space after the comma; duplicates stay. "3,-1,x,3" gives
     * [3, 3], and null or blank input gives an empty list.
     */
    public static ArrayList<Long> parseIds(String userIds_csv) {
        ArrayList<Long> ids = new ArrayList<>();
        ids.clear();
        if (null == userIds_csv) return ids;

        if(userIds_csv.trim().length() > 0) {
            String[] userIds = userIds_csv.trim().split(",");
            // Extract selected users (if any)
            for(String u : userIds) {
                try {
                    if(Long.parseLong(u) == -1) continue;
                    ids.add(Long.parseLong(u));
                }catch(Exception ignore){ }
            }
        }

        return ids;
    }



    /**
     * Returns the names of the services listed in serviceList_s, one per line in list order, or an
     * empty string when reservation rsvId does not exist. rsvId serves only that existence check;
     * the names come from the list parsed by parseReminderSpecs, so serviceList_s must not be
     * null. For "5:1,7:2" where service 7 is not found, the result is the name of service 5 alone.
     */
    public static String getServiceNames(long rsvId, String serviceList_s, Context c, DatabaseHelper localDbHelper) {

        String str = "";

        ContentValues cv_rsv = getValuesById(rsvId, c, localDbHelper);
        if(null == cv_rsv || 0 == cv_rsv.size()) return str;

        // Parse service list into array of reminders (one per service)

        ArrayList<ServiceItem> reminderList = parseReminderSpecs(serviceList_s);

        for(int p=0; p<reminderList.size(); p++) {

                long srvc_id = reminderList.get(p).getServiceId();
                ContentValues cvSrvc = ServiceDao.loadServiceValues(srvc_id, c, localDbHelper);
                // Services not found are skipped without leaving an empty line.
                if(null == cvSrvc || 0 == cvSrvc.size()) continue;
                // A newline goes only between names, never before the first.
                if(!str.isEmpty()) str += "\n";
                str += cvSrvc.getAsString(c.getResources().getString(R.string.tc_srvc_name));

        }


        return str;
    }

    /**
     * Build compact payment summary for adapters/search:
     *  - ContentValues with keys:
     *      "txt" -> HTML description
     *      "tot" -> double total (only when unit == default payment unit from SettingsStore)
     *      "dsc" -> double discount (same condition as above)
     */
    public static ContentValues buildPaymentSummary(long rsvId, Context c, DatabaseHelper localDbHelper) {
        // All three keys exist from the start, so the early returns below still hand back txt, tot
        // and dsc.
        ContentValues out = new ContentValues();
        out.put("txt", "");
        out.put("tot", 0.0);
        out.put("dsc", 0.0);

        ContentValues cv_rsv = getValuesById(rsvId, c, localDbHelper);
        if (cv_rsv == null || cv_rsv.size() == 0) return out;

        // Primary numeric fields
        double total = cv_rsv.getAsDouble(c.getResources().getString(R.string.tc_rsv_paymentTotal));
        double adv   = cv_rsv.getAsDouble(c.getResources().getString(R.string.tc_rsv_paymentAdvance));
        double dep   = cv_rsv.getAsDouble(c.getResources().getString(R.string.tc_rsv_paymentDeposit));

        // Returns the defaults when total, advance and deposit are all zero, even if a discount is
        // set.
        if (!(total != 0 || adv != 0 || dep != 0)) {
            return out; // nothing to summarize
        }

        // Unit
        String unit = " " + cv_rsv.getAsString(c.getResources().getString(R.string.tc_rsv_paymentUnit));

        // Textual (HTML) description
        String placeholder = total % 1 != 0 ? "%.2f %s" : "%.0f %s";

        // Whole amounts print without decimals and others with two: 120.0 shows "120" and 99.5
        // shows "99.50", in the device's default locale.
        String description = "<i style=\"color: #9c9c9c;\">"
                + c.getResources().getString(R.string.text_PriceC)
                + "</i>&nbsp;&nbsp;"
                + String.format(Locale.getDefault(), placeholder, total, unit);

        // The discount label is always written; the amount after it only when it is not zero.
        description += "<br><i style=\"color: #9c9c9c;\">"
                + c.getResources().getString(R.string.text_DiscountC)
                + "</i>&nbsp;&nbsp;";

        double discount = cv_rsv.getAsDouble(c.getResources().getString(R.string.tc_rsv_paymentDiscount));
        if (discount != 0) {
            String ph = discount % 1 != 0 ? "%.2f %s" : "%.0f %s";
            description += String.format(Locale.getDefault(), ph, discount, unit);
        }

        String phAdv = adv % 1 != 0 ? "%.2f %s" : "%.0f %s";
        description += "<br><i style=\"color: #9c9c9c;\">"
                + c.getResources().getString(R.string.text_paymentAdvanceC)
                + "</i>&nbsp;&nbsp;"
                + String.format(Locale.getDefault(), phAdv, adv, unit);

        // The rest subtracts discount and advance but not the deposit: total 200, discount 20 and
        // advance 50 give 130.
        double rest = total - discount - adv;
        String phRest = rest % 1 != 0 ? "%.2f %s" : "%.0f %s";
        description += "<br><i style=\"color: #9c9c9c;\">"
                + c.getResources().getString(R.string.text_paymentRestC)
                + "</i>&nbsp;&nbsp;"
                + String.format(Locale.getDefault(), phRest, rest, unit);

        String phDep = dep % 1 != 0 ? "%.2f %s" : "%.0f %s";
        description += "<br><i style=\"color: #9c9c9c;\">"
                + c.getResources().getString(R.string.text_paymentDepositC)
                + "</i>&nbsp;&nbsp;"
                + String.format(Locale.getDefault(), phDep, dep, unit);

        out.put("txt", description);

        // The stored unit is trimmed before the comparison, while the text above used it as
        // stored.
        String resUnit = cv_rsv.getAsString(c.getResources().getString(R.string.tc_rsv_paymentUnit)).trim();

        // Default payment unit from config
        String[] units = SettingsStore
                .readConfigValue(c, c.getString(R.string.appCfg_paymentUnits))
                .split("[\\ ,]");
        // The config value is split on spaces and commas and its first token is taken as the
        // default unit; a leading space or comma makes that token empty.
        String defaultUnit = units[0].trim();

        // tot and dsc stay 0.0 unless the reservation's unit equals the default, so amounts in
        // other units are not reported in them.
        if (resUnit.equals(defaultUnit)) {
            out.put("tot", cv_rsv.getAsDouble(c.getResources().getString(R.string.tc_rsv_paymentTotal)));
            out.put("dsc", cv_rsv.getAsDouble(c.getResources().getString(R.string.tc_rsv_paymentDiscount)));
        }

        return out;
    }



    /**
     * Deletes reservations, other than in-cache, whose end day lies more than days days before
     * today; days of zero or less does nothing. Each deletion goes through deleteById, so each one
     * also writes a WebCalSyncTimes stamp.
     */
    public static void deleteOlderThan(Context c, DatabaseHelper localDbHelper, int days) {
        if (days <= 0) return;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DAY_OF_MONTH, -days);
        // cutoff is 00:00:01 local time, days days before today: with days = 30, a reservation
        // ending 31 days ago is deleted and one ending exactly 30 days ago is kept.
        long cutoff = cal.getTimeInMillis();

        String tableName = c.getResources().getString(R.string.db_tbl_reservation);
        String where = c.getResources().getString(R.string.tc_reservation_state) + " <> ? ";
        String[] whereArgs = {"" + c.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)};
        String[] cols = {
                c.getResources().getString(R.string.tc_id),
                c.getResources().getString(R.string.tc_reservation_year),
                c.getResources().getString(R.string.tc_reservation_month),
                c.getResources().getString(R.string.tc_reservation_day),
                c.getResources().getString(R.string.tc_reservation_duration)
        };

        Cursor cur = localDbHelper.getWritableDatabase().query(tableName, cols, where, whereArgs, null, null, null, null);
        if (null != cur) {
            if (cur.moveToFirst()) {
                do {
                    // cal is reused from the cutoff calculation; the time is reset to 23:50:01 for
                    // each row before its date is set, so each end time sits late on its end day.
                    cal.set(Calendar.SECOND, 1);
                    cal.set(Calendar.MINUTE, 50);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    int y = cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_year)));
                    int m = cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_month)));
                    int d = cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_day)));
                    int dur = cur.getInt(cur.getColumnIndex(c.getResources().getString(R.string.tc_reservation_duration)));
                    cal.set(Calendar.YEAR, y);
                    cal.set(Calendar.MONTH, m);
                    cal.set(Calendar.DAY_OF_MONTH, d);
                    cal.add(Calendar.DAY_OF_MONTH, dur);
                    long end_ts = cal.getTimeInMillis();
                    if (end_ts < cutoff) {
                        long id = cur.getLong(cur.getColumnIndex(c.getResources().getString(R.string.tc_id)));
                        // Deletes one row by id while the cursor is still open on the query
                        // result.
                        deleteById(id, c, localDbHelper);
                    }
                } while (cur.moveToNext());
            }
        }
        if (null != cur) cur.close();
    }


}
