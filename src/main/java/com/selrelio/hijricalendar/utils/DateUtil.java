/*
 * Turns a Hijri-aware DateTime into display strings and adjusts it for week starts and times of
 * day. Each formatter reads the shared preferences "display_month_number", "date_format" and
 * "gregorian_months_names", plus the right_to_left resource flag, to choose a pattern or field
 * order. Hijri patterns go through hijriFormat, which splits the pattern into letter runs and has
 * append fill each run from the Hijri fields. Gregorian patterns go through SimpleDateFormat, or
 * DateTime.toString, with optional Arabic month names. The week helpers sortedDayOfWeek, findIndex
 * and setToFirstDayInWeek together step a date back to the start of its week.
 */
package com.selrelio.hijricalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtil {
    /**
     * Builds a short Hijri pattern and expands it with hijriFormat; for example, with date_format
     * 0, left-to-right and month numbers on, the pattern is "EEE, (M)MMM dd, yyyy", giving short
     * weekday, unpadded month number in brackets, short month name, two-digit day and year.
     */
    public static String defHijriFormat(Context context, DateTime dateTime) {
        boolean showHijriLongMon = Preferences.getPrefs(context).getBoolean("display_month_number", false);
        boolean isRTL = context.getResources().getBoolean(R.bool.right_to_left);
        int hijriFormat = Preferences.getPrefs(context).getInt("date_format", 0);

        String format = "EEE, ";
        // Any nonzero date_format selects the all-numeric layout; only 0 gives the named-month
        // layout.
        if (hijriFormat != 0) {
            format = isRTL ? "EEE, dd/MM/yyyy" : "EEE, yyyy/MM/dd";
        } else {
            if (!isRTL) {
                format = showHijriLongMon ? format + "(M)" : format;
                format += "MMM dd, yyyy";
            } else {
                format = showHijriLongMon ? format + "dd MMM" + "(M)" : format + "dd MMM";
                format += ", yyyy";
            }
        }
        return hijriFormat(context, dateTime, format);
    }

    public static void setFirstDayOfWeek(DateTime dateTime, int weekDayNum) {
        // Values 1 to 7 map to Sunday through Saturday; any other value leaves the DateTime's
        // first day of week unchanged.
        switch (weekDayNum) {
            case 1:
                dateTime.setFirstDayOfWeek(Calendar.SUNDAY);
                break;
            case 2:
                dateTime.setFirstDayOfWeek(Calendar.MONDAY);
                break;
            case 3:
                dateTime.setFirstDayOfWeek(Calendar.TUESDAY);
                break;
            case 4:
                dateTime.setFirstDayOfWeek(Calendar.WEDNESDAY);
                break;
            case 5:
                dateTime.setFirstDayOfWeek(Calendar.THURSDAY);
                break;
            case 6:
                dateTime.setFirstDayOfWeek(Calendar.FRIDAY);
                break;
            case 7:
                dateTime.setFirstDayOfWeek(Calendar.SATURDAY);
                break;
        }
    }

    /**
     * Gregorian date with full weekday and month names, or a numeric form, formatted by
     * SimpleDateFormat at the instant of dateTime in tz.
     */
    public static String fullGregorianDateFormat(Context context, DateTime dateTime, TimeZone tz) {
        SharedPreferences sp = Preferences.getPrefs(context);

        boolean showMonNum = sp.getBoolean("display_month_number", false);
        int dateFormat = sp.getInt("date_format", 0);
        int monthNamesLanguage = Preferences.strToInt(sp, "gregorian_months_names", 0);


        // These symbols replace those of the locale passed to SimpleDateFormat below, so weekday
        // and month names come from the default locale unless the Arabic array is swapped in.
        DateFormatSymbols monthSymbol = new DateFormatSymbols();
        // Only the value 1 selects Arabic month names; the same array is set for long and short
        // months so both MMMM and MMM show it.
        if (monthNamesLanguage == 1) {
            String[] monthNamesInArabic = context.getResources().getStringArray(R.array.gregorian_month_name_in_arabic);

            monthSymbol.setMonths(monthNamesInArabic);
            monthSymbol.setShortMonths(monthNamesInArabic);
        }

        String format = "EEEE, ";
        // Right-to-left puts the year first in the numeric form and the day before the month in
        // the named form, for example "EEEE, d MMMM(M), yyyy" when month numbers are shown.
        if (context.getResources().getBoolean(R.bool.right_to_left)) {
            if (dateFormat != 0) {
                format = "EEEE yyyy/MM/dd";
            } else {
                format = showMonNum ? format + "d MMMM" + "(M)" : format + "d MMMM";
                format += ", yyyy";
            }
        } else {
            if (dateFormat != 0) {
                format = "EEEE dd/MM/yyyy";
            } else {
                format = showMonNum ? format + "(M)" : format;
                format += "MMMM d, yyyy";
            }
        }
        Locale locale = Settings.getGregorianNumberLocale(context);
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        sdf.setDateFormatSymbols(monthSymbol);
        sdf.setTimeZone(tz);

        return sdf.format(dateTime.getTime());
    }

    /**
     * Same choices as defHijriFormat but with full weekday and month names; in the numeric layout
     * the pattern is replaced outright, so no weekday appears.
     */
    public static String fullHijriFormat(Context context, DateTime d) {
        SharedPreferences sp = Preferences.getPrefs(context);

        boolean showMonNum = sp.getBoolean("display_month_number", false);
        boolean isRTL = context.getResources().getBoolean(R.bool.right_to_left);
        int hijriFormat = sp.getInt("date_format", 0);

        String format = "EEEE, ";

        if (!isRTL) {
            if (hijriFormat != 0) format = "yyyy/MM/dd";
            else {
                format = showMonNum ? format + "(M)" : format;
                format += "MMMM dd, yyyy";
            }
        } else {
            if (hijriFormat != 0) format = "dd/MM/yyyy";
            else {
                format = showMonNum ? format + "dd MMMM" + "(M)" : format + "dd MMMM";
                format += ", yyyy";
            }
        }
        return hijriFormat(context, d, format);
    }

    // The layout direction is always taken from resources; the last parameter is not used.
    public static String numericDateFormat(Context context, DateTime dateTime, boolean isHijriDate, boolean rtlArgument) {
        // Hijri dates are formatted directly from the zero-based Hijri month, shown plus one, with
        // tab-padded slashes between the fields; for example, day 5 of month index 8 of 1445 reads
        // as 05, 09, 1445 left-to-right and as 1445, 09, 05 right-to-left.
        boolean isRTL = context.getResources().getBoolean(R.bool.right_to_left);
        Locale locale = null;
        if (isHijriDate) locale = Settings.getHijriNumberLocale(context);
        else locale = Settings.getGregorianNumberLocale(context);
        if (isHijriDate) {
            if (!isRTL) {
                return String.format(locale, "%02d\t\t/\t\t%02d\t\t/\t\t%02d",
                        dateTime.getHijriDayOfMonth(), dateTime.getHijriMonth() + 1, dateTime.getHijriYear());
            } else {
                return String.format(locale, "%02d\t\t/\t\t%02d\t\t/\t\t%02d",
                        dateTime.getHijriYear(), dateTime.getHijriMonth() + 1, dateTime.getHijriDayOfMonth());
            }
        } else {
            String pattern = "";
            if (isRTL) pattern = "yyyy\t\t/\t\tMM\t\t/\t\tdd";
            else pattern = "dd\t\t/\t\tMM\t\t/\t\tyyy";
            return dateTime.toString(pattern, locale, TimeZone.getDefault());
        }
    }

    public static String formatDateWithoutYear(Context context, DateTime localizedDate) {
        // Text direction here comes from the language string equalling "ar", not from the
        // right_to_left flag the other formatters use.
        Locale locale = Settings.getHijriNumberLocale(context);
        int month = localizedDate.getHMonth();
        int day = localizedDate.getHDay();
        boolean isRtl = context.getResources().getString(R.string.language).equals("ar");

        String monthName = context.getResources().getStringArray(R.array.months)[month];
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes a seven-entry
        // array that starts at Sunday.
        String dayName = context.getResources().getStringArray(R.array.fullDaysName)[localizedDate.get(Calendar.DAY_OF_WEEK) - 1];

        if (isRtl) {
            return String.format(locale,"%s, %d %s", dayName, day, monthName);
        }else {
            return String.format(locale,"%s, %s %d", dayName, monthName, day);
        }
    }

    /**
     * Lists the seven Calendar day numbers starting at firstDayOfWeek, wrapping past 7; for
     * example 7 gives [7,1,2,3,4,5,6] and 2 gives [2,3,4,5,6,7,1]. For inputs 1 to 7 every value
     * stays in 1 to 7, since at most 13 % 7 = 6.
     */
    public static int[] sortedDayOfWeek(int firstDayOfWeek) {
        int[] arr = new int[7];

        for (int i = 0; i < arr.length; i++) {
            if ((firstDayOfWeek + i) > 7) {
                arr[i] = (firstDayOfWeek + i) % 7;
            } else {
                arr[i] = (firstDayOfWeek + i);
            }
        }
        return arr;
    }

    /**
     * Returns the position of t in arr, or 1 when t is not found.
     */
    private static int findIndex(int arr[], int t) {
        try {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == t) return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Moves dateTime back by its position in the week order, keeping the time of day; for example,
     * with Saturday (7) first and a Tuesday (3), the order is [7,1,2,3,...], the index is 3, and
     * stepping back three days lands on Saturday.
     */
    public static void setToFirstDayInWeek(DateTime dateTime, int firstDayOfWeek) {
        try {
            int firstIndex = findIndex(sortedDayOfWeek(firstDayOfWeek), dateTime.get(Calendar.DAY_OF_WEEK));
            dateTime.add(Calendar.DAY_OF_MONTH, -firstIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Expands runs of the pattern letters "MdyHmsEah" using the Hijri date fields.
    public static String hijriFormat(Context context, DateTime dateTime, String format) {
        // Walks the pattern, counting runs of the same letter; a run is emitted only when a
        // non-pattern character follows it or the pattern ends. For example, "dd/MM/yyyy" emits
        // the day at the first '/', the month at the second, and the year at the end.
        StringBuilder sb = new StringBuilder();
        final String chars = "MdyHmsEah";

        int pendingField = -1;
        int count = 0;
        Locale locale = Settings.getHijriNumberLocale(context);
        for (int i = 0, len = format.length(); i < len; i++) {
            char ch = format.charAt(i);
            // The position in chars picks the case in append: M=0, d=1, y=2, H=3, m=4, s=5, E=6,
            // a=7, h=8.
            int field = chars.indexOf(ch);

            if (field < 0) {
                // Emits the run that just ended; when no run is pending the field is -1, which
                // append ignores through its default case.
                append(context, dateTime, locale, sb, pendingField, count);

                sb.append(ch);
                pendingField = -1;
                count = 0;
            } else {
                if (pendingField == field) {
                    count++;
                } else {
                    pendingField = field;
                    count = 1;
                }
                // The last character ends the pattern, so the final run is emitted here because no
                // literal follows to trigger it.
                if ((i + 1) == len) {
                    append(context, dateTime, locale, sb, pendingField, count);
                }
            }
        }
        return sb.toString();
    }

    /**
     * iStart is the field index from hijriFormat and count is how many times its letter repeated.
     */
    private static void append(Context context, DateTime dateTime, Locale locale, StringBuilder sb, int iStart, int count) {
        String str;
        Resources res = context.getResources();
        switch (iStart) {
            case 0:
                // One M gives an unpadded month number, two give a two-digit number, three give
                // the short_months name and four or more give the full months name; the Hijri
                // month is zero-based, hence the plus one.
                if (count == 1) str = String.format(locale, "%d", (dateTime.getHijriMonth() + 1));
                else if (count == 2) str = String.format(locale, "%02d", (dateTime.getHijriMonth() + 1));
                else if (count == 3)
                    str = res.getStringArray(R.array.short_months)[dateTime.getHijriMonth()];
                else str = res.getStringArray(R.array.months)[dateTime.getHijriMonth()];
                break;
            case 1:
                if (count == 1) str = String.format(locale, "%d", dateTime.getHijriDayOfMonth());
                else str = String.format(locale, "%02d", dateTime.getHijriDayOfMonth());
                break;
            case 2:
                // The year ignores count, so "y" and "yyyy" print the same full number.
                str = String.format(locale, "%d", dateTime.getHijriYear());
                break;
            case 3:
                if (count == 1) str = String.format(locale, "%d", dateTime.get(Calendar.HOUR_OF_DAY));
                else str = String.format(locale, "%02d", dateTime.get(Calendar.HOUR_OF_DAY));
                break;
            case 4:
                if (count == 1) str = String.format(locale, "%d", dateTime.get(Calendar.MINUTE));
                else str = String.format(locale, "%02d", dateTime.get(Calendar.MINUTE));
                break;
            case 5:
                if (count == 1) str = String.format(locale, "%d", dateTime.get(Calendar.SECOND));
                else str = String.format(locale, "%02d", dateTime.get(Calendar.SECOND));
                break;
            case 6:
                // The weekday arrays of DateFormatSymbols have an empty first entry and are
                // indexed directly by the Calendar DAY_OF_WEEK value, so no subtraction is needed
                // here.
                DateFormatSymbols symbols = new DateFormatSymbols();
                if (count < 4)
                    str = symbols.getShortWeekdays()[dateTime.get(Calendar.DAY_OF_WEEK)];
                else str = symbols.getWeekdays()[dateTime.get(Calendar.DAY_OF_WEEK)];
                break;
            case 7:
                // The AM/PM marker comes from DateTime.toString, not from the Hijri number locale
                // used for the other fields.
                str = dateTime.toString("a");
                break;
            case 8:
                // Calendar.HOUR runs from 0 to 11, so noon and midnight print as 0.
                if (count == 1)
                    str = String.format(locale, "%d", dateTime.get(Calendar.HOUR));
                else str = String.format(locale, "%02d", dateTime.get(Calendar.HOUR));
                break;

            default:
                return;
        }
        sb.append(str);
    }

    /**
     * Builds three candidates and returns one; dayStringLength 2 selects full month names, and any
     * other value selects short ones. For example, left-to-right with month numbers on gives
     * "<day>, (9)<month> 12, 1445".
     */
    public static String hijriDateFormat(Context context, DateTime dateTime, int dayStringLength) {
        int hYear = dateTime.getHYear();
        int hMonth = dateTime.getHMonth();
        int hDay = dateTime.getHDay();

        String hostMonthName = context.getResources().getStringArray(dayStringLength == 2 ? R.array.months : R.array.short_months)[hMonth];
        String hostDayInWeekName = context.getResources().getStringArray(R.array.fullDaysName)[dateTime.get(Calendar.DAY_OF_WEEK) - 1];
        boolean showHijriLongMon = Preferences.getPrefs(context).getBoolean("display_month_number", false);
        boolean isRTL = context.getResources().getBoolean(R.bool.right_to_left);
        int hijriFormat = Preferences.getPrefs(context).getInt("date_format", 0);
        Locale locale = Settings.getHijriNumberLocale(context);
        String date1 = isRTL ? String.format(locale, "%s, %d %s(%d), %d", hostDayInWeekName, hDay, hostMonthName, hMonth + 1, hYear) : String.format(locale, "%s, (%d)%s %d, %d", hostDayInWeekName, hMonth + 1, hostMonthName, hDay, hYear);
        String date2 = isRTL ? String.format(locale, "%s, %d %s, %d", hostDayInWeekName, hDay, hostMonthName, hYear) : String.format(locale, "%s, %s %d, %d", hostDayInWeekName, hostMonthName, hDay, hYear);
        // The numeric form always puts the year first with a zero-padded month and day, whatever
        // the direction, and is chosen whenever date_format is nonzero.
        String date3 = String.format(locale, "%s %d/%02d/%02d", hostDayInWeekName, hYear, hMonth + 1, hDay);
        if (hijriFormat != 0) {
            return date3;
        }

        return !showHijriLongMon ? date2 : date1;
    }

    /**
     * Day, month name and year in that fixed order regardless of direction, with the month number
     * in brackets when display_month_number is set.
     */
    public static String hijriDateFormatWithoutDayName(Context context, DateTime dateTime) {
        int hYear = dateTime.getHYear();
        int hMonth = dateTime.getHMonth();
        int hDay = dateTime.getHDay();

        String hostMonthName = context.getResources().getStringArray(R.array.months)[hMonth];

        boolean showHijriLongMon = Preferences.getPrefs(context).getBoolean("display_month_number", false);
        Locale locale = Settings.getHijriNumberLocale(context);

        String date1 = String.format(locale, "%d %s(%d), %d", hDay, hostMonthName, hMonth + 1, hYear);
        String date2 = String.format(locale, "%d %s, %d", hDay, hostMonthName, hYear);

        return !showHijriLongMon ? date2 : date1;
    }

    /**
     * Short-name counterpart of fullGregorianDateFormat, using EEE and MMM; the numeric form keeps
     * the weekday, giving "EEE yyyy/MM/dd" right-to-left and "EEE dd/MM/yyyy" otherwise.
     */
    public static String gregorianDateFormatWithDayName(Context context, DateTime dateTime, TimeZone tz) {
        SharedPreferences sharedPreferences = Preferences.getPrefs(context);
        boolean showGregLongMon = sharedPreferences.getBoolean("display_month_number", false);
        int g_date_format = sharedPreferences.getInt("date_format", 0);


        int monthNamesLanguage = Preferences.strToInt(sharedPreferences, "gregorian_months_names", 0);
        DateFormatSymbols monthSymbol = new DateFormatSymbols();
        if (monthNamesLanguage == 1) {

            String[] monthNamesInArabic = context.getResources().getStringArray(R.array.gregorian_month_name_in_arabic);

            monthSymbol.setMonths(monthNamesInArabic);
            monthSymbol.setShortMonths(monthNamesInArabic);
        }

        String pattern = "EEE, ";
        if (context.getResources().getBoolean(R.bool.right_to_left)) {
            if (g_date_format != 0) pattern = "EEE yyyy/MM/dd";
            else {
                pattern = showGregLongMon ? pattern + "d MMM" + "(M)" : pattern + "d MMM";
                pattern += ", yyyy";
            }
        } else {
            if (g_date_format != 0) pattern = "EEE dd/MM/yyyy";
            else {
                pattern = showGregLongMon ? pattern + "(M)" : pattern;
                pattern += "MMM d, yyyy";
            }
        }

        Locale locale = Settings.getGregorianNumberLocale(context);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        sdf.setDateFormatSymbols(monthSymbol);
        sdf.setTimeZone(tz);

        return sdf.format(dateTime.getTime());
    }

    /**
     * Assembles the named form by hand from the DateTime's month, day and year fields, and passes
     * tz only to the numeric yyyy/MM/dd form.
     */
    public static String gregorianDateFormat(Context context, DateTime dateTime, TimeZone tz) {
        SharedPreferences sharedPreferences = Preferences.getPrefs(context);
        boolean isArM = Preferences.strToInt(sharedPreferences, "gregorian_months_names", 0) == 1;
        boolean showGregLongMon = sharedPreferences.getBoolean("display_month_number", false);
        int dir = context.getResources().getBoolean(R.bool.right_to_left) ? 1 : 0;
        int g_format = sharedPreferences.getInt("date_format", 0);

        Locale locale = Settings.getGregorianNumberLocale(context);

        String[] enMonths = new DateFormatSymbols().getShortMonths();
        // getMonth is used as a zero-based array index and shown plus one in the bracketed month
        // number.
        String greEnMonth = isArM ? context.getResources().getStringArray(R.array.gregorian_month_name_in_arabic)[dateTime.getMonth()] : enMonths[dateTime.getMonth()];
        String date1 = showGregLongMon ? String.format(locale, "(%d)", dateTime.getMonth() + 1) : "";

        String date2 = dir == 1 ? String.format(locale, "%d %s%s, %d", dateTime.getDay(), greEnMonth, date1, dateTime.getYear())
                : String.format(locale, "%s%s %d, %d", date1, greEnMonth, dateTime.getDay(), dateTime.getYear());

        String date3 = dateTime.toString(locale, "yyyy/MM/dd", tz);
        if (g_format != 0) {
            return date3;
        }

        return date2;
    }

    /**
     * The hour and minute are read before setH and convert(false) replace the date, then put back
     * with seconds and milliseconds cleared, so only the calendar day changes.
     */
    public static void hijriToGregorian(DateTime dateTime, int year, int month, int dayOfMonth) {
        int hour = dateTime.getHourOfDay();
        int minute = dateTime.getMinute();

        dateTime.setH(year, month, dayOfMonth);
        dateTime.convert(false);
        dateTime.set(Calendar.HOUR_OF_DAY, hour);
        dateTime.set(Calendar.MINUTE, minute);
        dateTime.set(Calendar.SECOND, 0);
        dateTime.set(Calendar.MILLISECOND, 0);
    }

    public static String timeFormat(Context context, DateTime dateTime) {
        Locale locale = Settings.getTimeNumberLocale(context);

        boolean is_time_24_hour = Preferences.getPrefs(context).getBoolean("time_24_hour_format", false);
        // Uses "HH:mm" for the 24-hour preference and "hh:mm a" otherwise.
        return dateTime.toString(locale, is_time_24_hour ? "HH:mm" : "hh:mm a");
    }

    /**
     * Formats the hour by hand for 12-hour display; for example, 0 becomes "12:00 AM" and 13
     * becomes "01:00 PM". In 24-hour mode the marker is empty, leaving a trailing space, as in
     * "13:05 ".
     */
    public static String timeFormat(Context context, int hour, int minute) {
        Locale locale = Settings.getTimeNumberLocale(context);
        DateFormatSymbols symbol = new DateFormatSymbols(locale);
        int index = hour < 12 ? 0 : 1;
        String a = symbol.getAmPmStrings()[index];
        boolean is24Hour = Preferences.getPrefs(context).getBoolean("time_24_hour_format", false);
        a = is24Hour ? "" : a;
        hour = hour >= 12 && !is24Hour ? hour - 12 : hour;
        if (hour == 0 && !is24Hour) hour = 12;
        return String.format(locale, "%02d:%02d %s", hour, minute, a);
    }

    public static String timeFormat(Context context, Date date) {
        Locale locale = Settings.getTimeNumberLocale(context);
        boolean is_time_24_hour = Preferences.getPrefs(context).getBoolean("time_24_hour_format", false);
        SimpleDateFormat dateFormat = new SimpleDateFormat(is_time_24_hour ? "HH:mm" : "hh:mm a", locale);
        return dateFormat.format(date);
    }

    /**
     * Sets only the time-of-day fields, leaving the date part of the calendar untouched.
     */
    public static void setCalendarTime(Calendar calendar, int hour, int minute, int second, int millis) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
    }

    public static void setToStartOfDay(Calendar calendar) {
        setCalendarTime(calendar, 0, 0, 0, 0);
    }

    /**
     * 23:59:59.999 is the last millisecond of the calendar's current day.
     */
    public static void setToEndOfDay(Calendar calendar) {
        setCalendarTime(calendar, 23, 59, 59, 999);
    }
}
