/*
 * Decides whether paid features are in force from purchase timestamps stored in the
 * SharedPreferences file named after the package. Each key's expiry is its stored time plus a
 * fixed period in milliseconds: 2764800000 is 32 days, 8640000000 is 100 days, 8726400000 is 101
 * days, 15811200000 is 183 days, and 31622400000 is 366 days. The static checks read the
 * preferences directly, and across several keys the latest expiry wins. formatExpiry and isExpired
 * instead take a marker and a timestamp from the caller and apply the same period table.
 */
package app.reservations.core;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ExpiryTracker {

    /**
     * These key strings are both the preference keys under which purchase times are stored and the
     * marker values compared in formatExpiry and isExpired.
     */
    private static String adb100Key = "adb.100";
    private static String adb180Key = "adb.180";
    private static String wcal30Key = "webcal.30"; //2764800000L
    private static String webcal100Key = "webcal.100"; //8640000000L
    private static String webcal180Key = "webcal.180";
    private static String webcal360Key = "webcal.360";

    private static String ntbcp180Key = "ntbcp.180";
    private static String sync30Key = "sync.30"; //2764800000L
    private static String sync100Key = "sync.100"; //8640000000L
    private static String sync360Key = "sync.360";
    private static String isync30Key = "isync_30"; //2764800000L

    public static String getAdb100Key() {
        return adb100Key;
    }

    public static String getAdb180Key() {
        return adb180Key;
    }

    public static String getNtbcp180Key() {
        return ntbcp180Key;
    }

    public static String getWebcal100Key() {
        return webcal100Key;
    }

    public static String getWebcal180Key() {
        return webcal180Key;
    }

    /**
     * Lists only adb.100, adb.180, webcal.100, webcal.180 and ntbcp.180, in that order; the
     * 30-day, 360-day and sync keys are left out.
     */
    public List<String> getAllKeys() {
        List<String> ret = new ArrayList<>();
        ret.add(getAdb100Key());
        ret.add(getAdb180Key());
        ret.add(getWebcal100Key());
        ret.add(getWebcal180Key());
        ret.add(getNtbcp180Key());

        return ret;
    }

    /**
     * A missing key reads as 0, so its expiry falls at 0 plus its period, long past, and only
     * stored purchases count. For example, webcal.100 stored at time T keeps this true until T
     * plus 100 days. An expiry exactly equal to now still counts as active.
     */
    public static boolean isWebcalActive(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        long expAt = 0L;
        expAt = Math.max(expAt, sp.getLong(wcal30Key, 0L) + 2764800000L);
        expAt = Math.max(expAt, sp.getLong(webcal100Key, 0L) + 8640000000L);
        expAt = Math.max(expAt, sp.getLong(webcal180Key, 0L) + 15811200000L);
        expAt = Math.max(expAt, sp.getLong(webcal360Key, 0L) + 31622400000L);
        if (expAt < System.currentTimeMillis()) {
            return false;
        } else
            return true;
    }

    /**
     * Active until 183 days after the ntbcp.180 timestamp; with no stored timestamp the expiry is
     * 15811200000 ms after epoch, so the result is false.
     */
    public static boolean isNtbcpActive(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        long expAt = 0L;
        expAt = Math.max(expAt, sp.getLong(ntbcp180Key, 0L) + 15811200000L);
        if (expAt < System.currentTimeMillis()) {
            return false;
        } else
            return true;
    }

    /**
     * Here adb.100 grants 101 days (8726400000), while needsRenewal, formatExpiry and isExpired
     * add 100 days for the same key; adb.180 grants 183 days.
     */
    public static boolean hasActiveLicense(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        long expAt = 0L;
        expAt = Math.max(expAt, sp.getLong(adb100Key, 0L) + 8726400000L);
        expAt = Math.max(expAt, sp.getLong(adb180Key, 0L) + 15811200000L);
        if (expAt < System.currentTimeMillis()) {
            return false;
        } else
            return true;
    }

    /**
     * Returns true while an adb license is in force, using 100 and 183 days. Once it has expired,
     * the result depends on the counter stored under the resource-named key, which reads 0 when
     * absent: 0 gives true and any value of 1 or more gives false.
     */
    public static boolean needsRenewal(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        long recentReportCntr = sp.getLong(ctx.getString(R.string.FCMRC_CMTX_7014), 0);

        long expAt = 0L;
        expAt = Math.max(expAt, sp.getLong(adb100Key, 0L) + 8640000000L);
        expAt = Math.max(expAt, sp.getLong(adb180Key, 0L) + 15811200000L);
        if (expAt < System.currentTimeMillis()) {
            if (recentReportCntr < 1)
                return true;
            else
                return false;
        } else
            return true;
    }

    /**
     * Returns an empty string for a null or empty marker, or when the computed expiry is already
     * past; otherwise it returns the expiry date as formatted by DateTimeFormatter.formatDateTime.
     */
    public static String formatExpiry(Context context, String licensePurchaseMarker, long licExpires) {
        if (licensePurchaseMarker == null || licensePurchaseMarker.isEmpty())
            return "";

        // A marker matching none of these keys adds nothing, so licExpires is then taken as the
        // expiry itself. For example, marker sync.30 with purchase time P gives P plus 32 days.
        if(licensePurchaseMarker.equals(ntbcp180Key)) {
            licExpires = licExpires + 15811200000L;
        } else if(licensePurchaseMarker.equals(adb100Key)) {
            licExpires = licExpires + 8640000000L;
        } else if(licensePurchaseMarker.equals(adb180Key)) {
            licExpires = licExpires + 15811200000L;
        } else if(licensePurchaseMarker.equals(wcal30Key)) {
            licExpires = licExpires + 2764800000L;
        } else if(licensePurchaseMarker.equals(webcal100Key)) {
            licExpires = licExpires + 8640000000L;
        } else if(licensePurchaseMarker.equals(webcal180Key)) {
            licExpires = licExpires + 15811200000L;
        } else if(licensePurchaseMarker.equals(webcal360Key)) {
            licExpires = licExpires + 31622400000L;
        } else if(licensePurchaseMarker.equals(sync30Key)) {
            licExpires = licExpires + 2764800000L;
        } else if(licensePurchaseMarker.equals(sync100Key)) {
            licExpires = licExpires + 8640000000L;
        } else if(licensePurchaseMarker.equals(sync360Key)) {
            licExpires = licExpires + 31622400000L;
        } else if(licensePurchaseMarker.equals(isync30Key)) {
            licExpires = licExpires + 2764800000L;
        }

        Calendar licExpCalendar = Calendar.getInstance();
        licExpCalendar.setTimeInMillis(licExpires);
        if (licExpires < System.currentTimeMillis()) {
            return "";
        }

        String ret = DateTimeFormatter.formatDateTime(context, licExpCalendar);

        return ret;
    }

    /**
     * Uses the same marker-to-period mapping as formatExpiry. A null or empty marker counts as
     * expired, and an expiry exactly equal to now counts as not expired.
     */
    public boolean isExpired(String licensePurchaseMarker, long licExpires) {
        if (licensePurchaseMarker == null || licensePurchaseMarker.isEmpty())
            return true;

        if(licensePurchaseMarker.equals(ntbcp180Key)) {
            licExpires = licExpires + 15811200000L;
        } else if(licensePurchaseMarker.equals(adb100Key)) {
            licExpires = licExpires + 8640000000L;
        } else if(licensePurchaseMarker.equals(adb180Key)) {
            licExpires = licExpires + 15811200000L;
        } else if(licensePurchaseMarker.equals(wcal30Key)) {
            licExpires = licExpires + 2764800000L;
        } else if(licensePurchaseMarker.equals(webcal100Key)) {
            licExpires = licExpires + 8640000000L;
        } else if(licensePurchaseMarker.equals(webcal180Key)) {
            licExpires = licExpires + 15811200000L;
        } else if(licensePurchaseMarker.equals(webcal360Key)) {
            licExpires = licExpires + 31622400000L;
        } else if(licensePurchaseMarker.equals(sync30Key)) {
            licExpires = licExpires + 2764800000L;
        } else if(licensePurchaseMarker.equals(sync100Key)) {
            licExpires = licExpires + 8640000000L;
        } else if(licensePurchaseMarker.equals(sync360Key)) {
            licExpires = licExpires + 31622400000L;
        } else if(licensePurchaseMarker.equals(isync30Key)) {
            licExpires = licExpires + 2764800000L;
        }

        if (licExpires < System.currentTimeMillis()) {
            return true;
        }

        return false;
    }

}
