package app.reservations.core;

import android.content.Context;
import android.provider.Settings;

import gmin.app.reservations.ds.free.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Provides date and time formatting utilities with localization support,
 * including 12/24-hour system preference handling.
 */
public class DateTimeFormatter {

    /**
     * Formats a calendar date as "d MMM yyyy" in locale default.
     */
    public static String formatDate(Context context, Calendar cal) {
        // Day of month without padding, abbreviated month name, four-digit year, all in the
        // default locale.
        return String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
    }

    /**
     * Formats a calendar date with time in localized format respecting 24h system preference.
     */
    public static String formatDateTime(Context context, Calendar cal) {
        // Date part; every branch uses the same format
        String timeFormatted;
        if (is24HourFormat(context)) {
            timeFormatted = String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal);
        } else {
            if (cal.get(Calendar.AM_PM) == Calendar.AM) {
                timeFormatted = String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal);
            } else {
                timeFormatted = String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal);
            }
        }

        // The full 0–23 hour is passed on; formatTime decides between 12-hour and 24-hour output.
        return timeFormatted + formatTime(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Formats a duration in milliseconds as "X day" or "X days" localized string.
     */
    public static String formatDaysCount(Context context, long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // Integer division truncates: 129,600,000 ms (1.5 days) gives 1. Anything under one day,
        // or negative, returns "".
        long days = timeMillis / (1000 * 60 * 60 * 24);

        String dateText = "";
        if (days == 1) {
            dateText = days + " " + context.getResources().getString(R.string.text_unit_day);
        } else if (days > 1) {
            dateText = days + " " + context.getResources().getString(R.string.text_unit_days);
        }
        return dateText;
    }

    /**
     * Returns the first two letters of the localized weekday name (e.g., "Mo").
     */
    public static String formatWeekdayShort(Context context, Calendar cal) {
        String dayName = String.format(Locale.getDefault(), "%ta", cal, cal);
        String formatted = dayName.substring(0,1).toUpperCase();

        // A one-character weekday name yields just that character, uppercased.
        if (String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1) {
            formatted += String.format(Locale.getDefault(), "%ta", cal, cal).substring(1,2).toLowerCase();
        }
        return formatted;
    }

    /**
     * Returns localized day count label, e.g. "2 Tage" or "1 Tag".
     */
    public static String formatDayUnit(Context context, int days) {
        // Zero and negative counts take the plural unit.
        String result = days + " ";
        if (days == 1) {
            result += context.getString(R.string.text_dayUnit_day);
        } else {
            result += context.getString(R.string.text_dayUnit_days);
        }
        return result;
    }

    /**
     * Checks if the system is set to use 24-hour time format.
     */
    public static boolean is24HourFormat(Context context) {
        try {
            // Only a stored value of 12 selects 12-hour output. An unset setting throws and falls
            // back to 24-hour.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24) != 12;
        } catch (Settings.SettingNotFoundException e) {
            return true; // default to 24-hour format on error
        }
    }

    /**
     * Formats time as h:mm, or in 12-hour form with a "  " (AM) or " p" (PM) suffix,
     * depending on system preference.
     */
    public static String formatTime(Context context, int hours, int mins) {
        String timeFormatted;
        if (is24HourFormat(context)) {
            // Hours are not padded: 9 and 5 give "9:05".
            timeFormatted = (mins < 10) ? (hours + ":0" + mins) : (hours + ":" + mins);
            return timeFormatted;
        }

        // 12-hour format
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are set, so AM_PM and HOUR follow from HOUR_OF_DAY. For example, 13
        // gives HOUR 1 and PM.
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, mins);

        // Noon and midnight both print as "12", since HOUR gives 0 for them.
        String str = (hours != 12 && hours != 0) ? (calendar.get(Calendar.HOUR) + ":") : ("12:");

        str += (mins < 10) ? ("0" + mins) : String.valueOf(mins);

        // Append AM/PM indicator
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            // Both suffixes are two characters long, so AM and PM times have the same width.
            str += "  ";
        } else {
            str += " p";
        }
        return str;
    }

}
