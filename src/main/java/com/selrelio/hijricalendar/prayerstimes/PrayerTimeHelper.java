/*
 * Bridges stored app preferences and the PrayerTime calculator, and turns its decimal-hour results
 * into dated clock values. The Context-based getPrayerTimes methods read location, zone and
 * per-prayer offsets, configure a PrayerTime built by getPrayerTime, and pass it with a target
 * DateTime to getPrayerTimes(Context, PrayerTime, DateTime). That method may replace the zone
 * offset with the one in force on that date, converts through convertToDate, applies a Hijri-month
 * Isha rule and drops the Sunset slot. Other helpers derive default method and juristic values
 * from a country code, find the next prayer after now, and read or reset adjustment preferences.
 */
package com.selrelio.hijricalendar.prayerstimes;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class PrayerTimeHelper {

    /**
     * Builds one DateTime per decimal hour, all on base's date and zone. NaN becomes midnight. If
     * anything throws partway, every slot not yet filled is also set to midnight, so no entry is
     * returned null.
     */
    public static DateTime[] convertToDate(DateTime base, double[] prayerTimes) {
        DateTime[] prayerTimesDate = new DateTime[prayerTimes.length];
        try {

            for (int i = 0; i < prayerTimes.length; i++) {
                double d = prayerTimes[i];

                DateTime tm = new DateTime();
                if (Double.isNaN(d)) {
                    copyDateTime(base, tm, 0, 0);
                } else {
                    // Adding half a minute before flooring rounds to the nearest minute: 13.9 h
                    // becomes 13.9083, giving 13:54. The wrap also keeps 23.995 on the same date
                    // as 00:00.
                    d = fixhour(d + 0.5 / 60); // add 0.5 minutes to round
                    int hours = (int) Math.floor(d);
                    double minutes = Math.floor((d - hours) * 60);
                    copyDateTime(base, tm, hours, (int) Math.round(minutes));
                }
                prayerTimesDate[i] = tm;
            }
        } catch (Exception e) {
            for (int i = 0; i < prayerTimes.length; i++) {
                if (prayerTimesDate[i] == null) {
                    DateTime tm = new DateTime();
                    copyDateTime(base, tm, 0, 0);
                    prayerTimesDate[i] = tm;
                }
            }
        }
        return prayerTimesDate;
    }

    /**
     * Copies only the date and zone from src. It sets the clock time explicitly and zeroes seconds
     * and milliseconds.
     */
    private static void copyDateTime(DateTime src, DateTime dest, int hourOfDay, int minute) {
        dest.setYear(src.getYear());
        dest.setMonth(src.getMonth());
        dest.setDay(src.getDay());
        dest.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dest.set(Calendar.MINUTE, minute);
        dest.set(Calendar.SECOND, 0);
        dest.set(Calendar.MILLISECOND, 0);
        dest.setTimeZone(src.getTimeZone());
    }

    private static double fixhour(double a) {
        a = a - 24.0 * (Math.floor(a / 24.0));
        a = a < 0 ? a + 24 : a;
        return a;
    }

    /**
     * The returned values are keys of PrayerTime's method table. A null code or any code not
     * listed falls back to 3, and matching ignores case.
     */
    public static int getCalcMethodByCountryCode(String countryCode) {
        System.out.println("code = " + countryCode);
        if (countryCode == null)
            return 3;

        switch (countryCode.toUpperCase()) {
            case "PK":
            case "IN":
            case "BD":
            case "OM":
            case "AE":
            case "AF":
                return 1;

            case "EG":
            case "SD":
            case "LY":
                return 5;

            case "SA":
            case "SY":
            case "JO":
            case "YE":
            case "QA":
                return 4;

            case "RU":
                return 10;

            case "US":
            case "CA":
            case "GB":
                return 2;

            case "FR":
                return 8;

            case "TN":
                return 9;

            case "DZ":
                return 12;

            case "TR":
                return 13;

            case "MY":
                return 15;

            case "ID":
                return 14;

            case "SG":
                return 11;
        }


        return 3;
    }


    /**
     * 1 makes the Asr shadow factor 2 in PrayerTime. A null code gives 0, because equalsIgnoreCase
     * is called on the literal.
     */
    public static int getJuristicByCountryCode(String countryCode) {

        if ("PK".equalsIgnoreCase(countryCode) || "GB".equalsIgnoreCase(countryCode))
            return 1;

        return 0;
    }

    /**
     * Returns the first entry strictly after now, which is only the next prayer if the array is
     * ascending. Returns null when every time has passed.
     */
    public static Date getNextPrayerDate(Date[] prayersTimes) {
        Date now = new Date();
        Date nextPrayer = null;
        for (int i = 0; i < prayersTimes.length; i++) {
            if (prayersTimes[i].after(now)) {
                nextPrayer = prayersTimes[i];
                break;
            }
        }
        return nextPrayer;
    }

    /**
     * Unlike getNextPrayerDate, returns 0 rather than a missing value once all times have passed,
     * pointing back to the first prayer.
     */
    public static int getNextPrayerIndex(Date[] prayersTimes) {
        Date now = new Date();
        for (int i = 0; i < prayersTimes.length; i++) {
            if (prayersTimes[i].after(now)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the zone offset in hours. Stored timezone_offset and dst_offset preferences override
     * the zone's raw and current offsets. With the auto fix on and the zone currently in DST, the
     * current offset is used; otherwise the raw offset is used plus the user's adjustment, which
     * is nonzero only when the auto fix is off. For example, raw 1 with an adjustment of 1 gives
     * 2.
     */
    public static double getOffset(SharedPreferences prefs) {
        String locationTimeZoneString = getTimeZoneId(prefs);
        boolean daylightAutoFix = prefs.getBoolean("dst_auto_fix", true);
        double timezoneOffset;
        double dstOffset;
        int dbdt = 0;

        //Get current time zone with and without dbdt
        TimeZone timeZone = TimeZone.getTimeZone(locationTimeZoneString);
        timezoneOffset = Preferences.strToDouble(prefs, "timezone_offset",
                timeZone.getRawOffset() / 1000.0 / 3600.0);
        dstOffset = Preferences.strToDouble(prefs, "dst_offset",
                timeZone.getOffset(System.currentTimeMillis()) / 1000.0 / 3600.0);


        //Get user adjustment to daylight saving time
        int userDbdt = Preferences.strToInt(prefs, "daylight_saving_time_adjust", 0);

        //Check daylight saving time; the user adjustment only applies when the auto fix is off
        if (daylightAutoFix)
            daylightAutoFix = timeZone.inDaylightTime(new Date());
        else
            dbdt = userDbdt;

        //Final time zone value
        if (!daylightAutoFix) timezoneOffset += dbdt;
        else timezoneOffset = dstOffset;
        return timezoneOffset;
    }

    /**
     * Holds six minute values in the order listed, unlike the seven-slot array
     * getPrayersTimeOffset builds for PrayerTime.
     */
    public static int[] getPrayerAdjustmentValuesByCountryCode(String countryCode) {

        if ("MA".equalsIgnoreCase(countryCode)) {
            //  Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha
            return new int[]{-7, -3, 5, 0, 4, 0};
        }
        return new int[]{0, 0, 0, 0, 0, 0};

    }

    /**
     * Returns a calculator carrying only the preference-based method settings; location, zone and
     * offsets still need to be set by the caller.
     */
    public static PrayerTime getPrayerTime(Context context) {
        PrayerTime prayersHrs = new PrayerTime();
        updatePrayerSettings(context, prayersHrs);
        return prayersHrs;
    }

    public static Date[] getPrayerTimes(Context context) {
        SharedPreferences prefs = Preferences.getPrefs(context);
        // These default coordinates apply only when no location has been stored.
        double locLatitude = Preferences.strToDouble(prefs, "latitude", 21.3891d);
        double locLongitude = Preferences.strToDouble(prefs, "longitude", 39.8579d);

        PrayerTime prayersHrs = getPrayerTime(context); // Prayer Times Object


        prayersHrs.setLat(locLatitude);
        prayersHrs.setLng(locLongitude);
        prayersHrs.setTimeZone(getOffset(prefs));
        prayersHrs.setTimeZoneId(getTimeZoneId(prefs));
        prayersHrs.setOffsets(getPrayersTimeOffset(context));

        DateTime c = new DateTime();
        c.setTimeZone(TimeZone.getTimeZone(prayersHrs.getTimeZoneId()));

        // c holds the current instant in the stored zone, so this computes today's times.
        return getPrayerTimes(context, prayersHrs, c);
    }

    /**
     * Same steps as the Date-returning getPrayerTimes, but keeps the DateTime objects.
     */
    public static DateTime[] getPrayerTimes2(Context context, PrayerTime prayersHrs, DateTime c) {

        SharedPreferences prefs = Settings.getPrefs(context);

        DateTime hijri = new DateTime();
        hijri.setTimeZone(TimeZone.getTimeZone(prayersHrs.getTimeZoneId()));
        hijri.setTimeInMillis(c.getTimeInMillis());
        hijri.convert(true);
        // With the automatic DST fix, the zone's offset on c's own date applies.
        if (prefs.getBoolean("dst_auto_fix", true))
            prayersHrs.setTimeZone(TimeZone.getTimeZone(prayersHrs.getTimeZoneId()).getOffset(c.getTimeInMillis()) / 3600000.0);

        DateTime[] prayerTimesDate = PrayerTimeHelper.convertToDate(c, prayersHrs.getPrayerTimes(c));
        String countryCode = prefs.getString("country_code", "");

        if (prayersHrs.getCalcMethod() == 4
                && hijri.getHijriMonth() == 8 && "sa".equalsIgnoreCase(countryCode))// Saudi Arabia: Isha 30 minutes later in Hijri month 8
            prayerTimesDate[6].add(Calendar.MINUTE, 30);

        // Sunset, slot 4, is left out, so the six results are Fajr, Sunrise, Dhuhr, Asr, Maghrib
        // and Isha.
        return new DateTime[]{prayerTimesDate[0],
                prayerTimesDate[1],
                prayerTimesDate[2],
                prayerTimesDate[3],
                prayerTimesDate[5],
                prayerTimesDate[6]};
    }

    /**
     * Mutates prayersHrs: its timeZone may be replaced before computing. Slot 6 is Isha in the
     * seven-slot result, which is why the 30-minute shift targets it.
     */
    public static Date[] getPrayerTimes(Context context, PrayerTime prayersHrs, DateTime c) {

        SharedPreferences prefs = Settings.getPrefs(context);

        DateTime hijri = new DateTime();
        hijri.setTimeZone(TimeZone.getTimeZone(prayersHrs.getTimeZoneId()));
        hijri.setTimeInMillis(c.getTimeInMillis());
        hijri.convert(true);
        // With the automatic DST fix, the zone's offset on c's own date applies.
        if (prefs.getBoolean("dst_auto_fix", true))
            prayersHrs.setTimeZone(TimeZone.getTimeZone(prayersHrs.getTimeZoneId()).getOffset(c.getTimeInMillis()) / 3600000.0);

        DateTime[] prayerTimesDate = PrayerTimeHelper.convertToDate(c, prayersHrs.getPrayerTimes(c));
        String countryCode = prefs.getString("country_code", "");

        if (prayersHrs.getCalcMethod() == 4
                && hijri.getHijriMonth() == 8 && "sa".equalsIgnoreCase(countryCode))// Saudi Arabia: Isha 30 minutes later in Hijri month 8
            prayerTimesDate[6].add(Calendar.MINUTE, 30);

        // Drops slot 4 (sunset), returning six instants in the same order as the other overload.
        return new Date[]{prayerTimesDate[0].getTime(),
                prayerTimesDate[1].getTime(),
                prayerTimesDate[2].getTime(),
                prayerTimesDate[3].getTime(),
                prayerTimesDate[5].getTime(),
                prayerTimesDate[6].getTime()};
    }


    /**
     * Like getPrayerTimes(Context), but for the given instant's date as seen in the stored zone
     * rather than for now.
     */
    public static Date[] getPrayerTimesByDate(Context context, Date date) {

        SharedPreferences prefs = Preferences.getPrefs(context);
        double locLatitude = Preferences.strToDouble(prefs, "latitude", 21.3891d);
        double locLongitude = Preferences.strToDouble(prefs, "longitude", 39.8579d);

        PrayerTime prayersHrs = getPrayerTime(context); // Prayer Times Object

        prayersHrs.setLat(locLatitude);
        prayersHrs.setLng(locLongitude);
        prayersHrs.setTimeZone(getOffset(prefs));
        prayersHrs.setOffsets(getPrayersTimeOffset(context));
        prayersHrs.setTimeZoneId(getTimeZoneId(prefs));

        DateTime c = new DateTime();
        c.setTimeZone(TimeZone.getTimeZone(prayersHrs.getTimeZoneId()));
        c.setTime(date);

        return getPrayerTimes(context, prayersHrs, c);
    }

    public static String[] getPrayersNames(Context context) {
        DateTime date = new DateTime();
        return getPrayersNames(context, date);
    }

    /**
     * The Friday test uses date's own zone. Index 2 of the names array matches Dhuhr in the
     * six-slot result order.
     */
    public static String[] getPrayersNames(Context context, DateTime date) {
        String jumuahName = context.getString(R.string.jumuah);
        String[] prayerNames = context.getResources().getStringArray(R.array.prayers_names);
        if (date.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
            prayerNames[2] = jumuahName;
        return prayerNames;
    }

    /**
     * The Maghrib adjustment fills both the sunset and Maghrib slots, so sunset moves with it;
     * Isha has its own value.
     */
    public static int[] getPrayersTimeOffset(Context context) {
        int[] offsets = new int[7];
        SharedPreferences prefs = Settings.getPrefs(context);

        offsets[0] = Preferences.strToInt(prefs, "adjust_fajr_time", 0);
        offsets[1] = Preferences.strToInt(prefs, "adjust_sunrise_time", 0);
        offsets[2] = Preferences.strToInt(prefs, "adjust_duhur_time", 0);
        offsets[3] = Preferences.strToInt(prefs, "adjust_asr_time", 0);
        int maghrib = Preferences.strToInt(prefs, "adjust_maghrib_time", 0);
        int ishaa = Preferences.strToInt(prefs, "adjust_ishaa_time", 0);
        offsets[4] = maghrib;
        offsets[5] = maghrib;
        offsets[6] = ishaa;
        return offsets;
    }

    /**
     * Falls back to the device zone when no zone id has been stored.
     */
    public static String getTimeZoneId(SharedPreferences prefs) {
        String locationTimeZoneString = prefs.getString("location_time_zone_id", null);
        if (locationTimeZoneString == null) {
            //If locationTimeZoneString is null then set it to current
            //time zone string id
            locationTimeZoneString = TimeZone.getDefault().getID();
        }
        return locationTimeZoneString;
    }

    /**
     * Values are written as strings because they are read back through strToInt. apply() saves
     * asynchronously.
     */
    public static void resetPrayerTimeAdjustment(Context context) {
        SharedPreferences prefs = Preferences.getPrefs(context);
        prefs.edit()
                .putString("adjust_fajr_time", "0")
                .putString("adjust_sunrise_time", "0")
                .putString("adjust_duhur_time", "0")
                .putString("adjust_asr_time", "0")
                .putString("adjust_maghrib_time", "0")
                .putString("adjust_ishaa_time", "0")
                .apply();
    }

    /**
     * Defaults are method 4, juristic 0 and high-latitude rule 3, which is the angle-based
     * nightPortion.
     */
    public static void updatePrayerSettings(Context context, PrayerTime prayersHrs) {

        SharedPreferences prefs = Preferences.getPrefs(context);

        int prayer_calc_method = Preferences.strToInt(prefs, "prayer_calc_method", 4);
        int asr_juristic = Preferences.strToInt(prefs, "asr_juristic", 0);
        int higher_lats_method = Preferences.strToInt(prefs, "prayer_adjusting_for_higher_latitudes_method", 3);

        prayersHrs.setTimeFormat(1);
        prayersHrs.setCalcMethod(prayer_calc_method);
        prayersHrs.setAsrJuristic(asr_juristic);
        prayersHrs.setAdjustHighLats(higher_lats_method);
    }

}
