/*
 * Computes one day's seven solar prayer times as decimal clock hours for the configured latitude,
 * longitude and zone offset. getPrayerTimes turns the calendar date into a Julian day shifted by
 * longitude and stores it in JDate, which every sun-position call then reads. computeDayTimes
 * starts from fixed guesses and refines them through computeTimes numIterations times. It then
 * applies zone and method adjustments, optional high-latitude limits and per-prayer minute
 * offsets, in that order. Results keep the order Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha
 * and are not wrapped at the end, so they can fall outside 0–24 or be NaN where the sun never
 * reaches the angle.
 */
package com.selrelio.hijricalendar.prayerstimes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class PrayerTime {

    /**
     * calcMethod must be a key of methodParams (0 to 16), or the casts after each lookup throw a
     * NullPointerException. asrJuristic is added to 1 to form the Asr shadow factor, and
     * adjustHighLats selects the nightPortion rule (0 turns the adjustment off).
     */
    private int calcMethod = 0, asrJuristic = 0, dhuhrMinutes = 0, adjustHighLats = 1, timeFormat = 0;
    /**
     * lat and lng are in degrees and timeZone in hours east of UTC. JDate is rewritten by every
     * getPrayerTimes call and read by all sun-position steps, so one instance must not compute two
     * dates at once.
     */
    private double lat, lng, timeZone, JDate;
    private ArrayList timeNames;
    private String InvalidTime;
    private int numIterations;
    private double[] prayerTimesCurrent;
    /**
     * Minute shifts in the seven-slot order, added last by tuneTimes.
     */
    private int[] offsets;
    private HashMap methodParams;
    /**
     * Only stored and returned here; the calculation itself uses the numeric timeZone.
     */
    private String timeZoneId = TimeZone.getDefault().getID();

    public PrayerTime() {

        setCalcMethod(0);
        setAsrJuristic(0);
        setDhuhrMinutes(0);
        setAdjustHighLats(1);
        setTimeFormat(0);

        timeNames = new ArrayList();
        timeNames.add("Fajr");
        timeNames.add("Sunrise");
        timeNames.add("Dhuhr");
        timeNames.add("Asr");
        timeNames.add("Sunset");
        timeNames.add("Maghrib");
        timeNames.add("Isha");

        InvalidTime = "-----";

        setNumIterations(1);

        offsets = new int[7];
        offsets[0] = 0;
        offsets[1] = 0;
        offsets[2] = 0;
        offsets[3] = 0;
        offsets[4] = 0;
        offsets[5] = 0;
        offsets[6] = 0;


        // Keys 0 through 16 each map to a five-value array. For example, key 4 places Fajr at
        // 18.5°, Maghrib 0 minutes after sunset and Isha 90 minutes after Maghrib, while key 0
        // uses angles for all three.
        methodParams = new HashMap();

        // {fajr angle, maghrib in minutes (1) or angle (0), maghrib value, isha in minutes (1) or angle (0), isha value}
        methodParams.put(0, new double[]{16, 0, 4, 0, 14});
        methodParams.put(1, new double[]{18, 1, 0, 0, 18});
        methodParams.put(2, new double[]{15, 1, 0, 0, 15});
        methodParams.put(3, new double[]{18, 1, 0, 0, 17});
        methodParams.put(4, new double[]{18.5, 1, 0, 1, 90});
        methodParams.put(5, new double[]{19.5, 1, 0, 0, 17.5});
        methodParams.put(7, new double[]{17.7, 0, 4.5, 0, 14});

        methodParams.put(6, new double[]{18, 1, 0, 0, 17});
        methodParams.put(10,  new double[]{16, 1, 0, 0, 15});
        methodParams.put(8,  new double[]{12, 1, 0, 0, 12});
        methodParams.put(9,  new double[]{18, 1, 0, 0, 18});
        methodParams.put(12,  new double[]{18, 1, 0, 0, 17});

        methodParams.put(11,  new double[]{20, 1, 0, 0, 18});
        methodParams.put(13,  new double[]{18, 1, 0, 0, 17});
        methodParams.put(14,  new double[]{20, 1, 0, 0, 18});
        methodParams.put(15,  new double[]{20, 1, 0, 0, 18});
        methodParams.put(16,  new double[]{19, 1, 1.5, 0, 18});
    }

    private double DegreesToRadians(double degrees) {
        return (double) (degrees * Math.PI / 180.0);
    }

    /**
     * Caps how far Fajr may sit before sunrise, and Isha and Maghrib after sunset, at a fraction
     * of the night given by nightPortion. It also fills in any of the three that came out NaN. It
     * works in place and returns the same array.
     */
    private double[] adjustHighLatTimes(double[] times) {

        // timeDiff wraps across midnight: sunset 18.5 and sunrise 6 give fixhour(-12.5) = 11.5
        // hours of night.
        double nightTime = timeDiff(times[4], times[1]); // sunset to sunrise

        // Adjust Fajr
        double FajrDiff = nightPortion(((double[]) methodParams.get(getCalcMethod()))[0]) * nightTime;
        // With rule 3 and an 18° Fajr angle, FajrDiff is 18/60 × 11.5 = 3.45 h. Fajr then moves to
        // 6 − 3.45 = 2.55 when it is NaN or lies more than 3.45 h before sunrise.
        if (Double.isNaN(times[0]) || timeDiff(times[0], times[1]) > FajrDiff)
            times[0] = times[1] - FajrDiff;

        // Adjust Isha
        double IshaAngle = ((double[]) methodParams.get(getCalcMethod()))[3] == 0 ? ((double[]) methodParams.get(getCalcMethod()))[4] : 18;
        // Only angle-based Isha uses its own angle here; minute-based methods such as key 4 fall
        // back to 18° to size the portion.
        double IshaDiff = nightPortion(IshaAngle) * nightTime;
        if (Double.isNaN(times[6]) || timeDiff(times[4], times[6]) > IshaDiff)
            times[6] = times[4] + IshaDiff;

        // Adjust Maghrib
        double MaghribAngle = ((double[]) methodParams.get(getCalcMethod()))[1] == 0 ? ((double[]) methodParams.get(getCalcMethod()))[2] : 4;
        // Minute-based Maghrib methods fall back to a 4° angle for the portion.
        double MaghribDiff = nightPortion(MaghribAngle) * nightTime;
        if (Double.isNaN(times[5]) || timeDiff(times[4], times[5]) > MaghribDiff)
            times[5] = times[4] + MaghribDiff;

        return times;
    }

    /**
     * Moves the Greenwich-based solar times onto the zone clock. It then applies the Dhuhr delay
     * and the minute-based Maghrib and Isha rules, and finally the optional high-latitude limits.
     */
    private double[] adjustTimes(double[] times) {
        for (int i = 0; i < times.length; i++)
            times[i] += getTimeZone() - getLng() / 15;

        // Dividing by 60.0 keeps the fraction; an integer division would drop any delay under an
        // hour.
        times[2] += getDhuhrMinutes() / 60.0; //Dhuhr
        // Flag 1 discards the angle-based Maghrib from computeTimes. Key 16, for example, puts
        // Maghrib 1.5 minutes after sunset.
        if (((double[]) methodParams.get(getCalcMethod()))[1] == 1) // Maghrib
            times[5] = times[4] + ((double[]) methodParams.get(getCalcMethod()))[2] / 60;
        // Must follow the Maghrib step, because minute-based Isha counts from times[5]. Key 4
        // gives Maghrib + 90/60 = 1.5 h.
        if (((double[]) methodParams.get(getCalcMethod()))[3] == 1) // Isha
            times[6] = times[5] + ((double[]) methodParams.get(getCalcMethod()))[4] / 60;

        if (getAdjustHighLats() != 0)
            times = adjustHighLatTimes(times);

        return times;
    }

    /**
     * step is the shadow factor, 1 or 2. The Asr sun altitude is taken as −arccot(step + tan|lat −
     * declination|), so computeTime sees a negative g and places the time after noon.
     */
    private double computeAsr(double step, double times) {
        double d = sunDeclination(getJDate() + times);
        double g = -darccot(step + dtan(Math.abs(getLat() - d)));
        return computeTime(g, times);
    }

    /**
     * The initial guesses are rough hours for each prayer. computeTimes turns them into day
     * fractions, so the sun position is sampled near each event rather than at midnight.
     */
    private double[] computeDayTimes() {

        double[] times = new double[7];
        times[0] = 5;
        times[1] = 6;
        times[2] = 12;
        times[3] = 13;
        times[4] = 18;
        times[5] = 18;
        times[6] = 18; // some magic initial values

        // Each pass feeds the previous results back as sampling times. With numIterations 0, the
        // raw guesses would go straight to adjustTimes.
        for (int i = 1; i <= getNumIterations(); i++) {
            times = computeTimes(times);
        }

        times = adjustTimes(times);

        return tuneTimes(times);
    }

    /**
     * Solar noon at Greenwich is 12 minus the equation of time for the given day fraction, wrapped
     * into 0–24.
     */
    private double computeMidDay(double t) {
        double T = equationOfTime(getJDate() + t);
        return fixhour(12d - T);
    }

    /**
     * Solves the hour-angle equation cos H = (−sin g − sin D·sin lat)/(cos D·cos lat) and converts
     * H to hours by dividing degrees by 15. When the ratio leaves [−1, 1], acos yields NaN and so
     * does the time.
     */
    private double computeTime(double g, double t) {

        double D = sunDeclination(getJDate() + t);
        double Z = computeMidDay(t);
        double Beg = -dsin(g) - dsin(D) * dsin(getLat());
        double Mid = dcos(D) * dcos(getLat());
        double V = darccos(Beg / Mid) / 15;

        // Passing g as 180 minus an angle has the same sine as the angle but exceeds 90. That is
        // how the callers ask for a time before noon instead of after it.
        return Z + (g > 90 ? -V : V);
    }

    /**
     * dayPortion divides the passed array by 24 in place, so the caller's array is consumed;
     * computeDayTimes replaces it with the returned one.
     */
    private double[] computeTimes(double[] times) {
        double[] t = dayPortion(times);
        double[] rs = new double[7];

        // Fajr and sunrise are requested before noon by passing 180 minus their depression angle.
        // Sunrise and sunset use 0.833° below the horizon.
        double fajr = computeTime(180 - ((double[]) methodParams.get(getCalcMethod()))[0], t[0]);
        rs[0] = fajr;
        double sunrise = computeTime(180 - 0.833, t[1]);
        rs[1] = sunrise;
        double dhuhr = computeMidDay(t[2]);
        rs[2] = dhuhr;
        double asr = computeAsr(1 + getAsrJuristic(), t[3]);
        rs[3] = asr;
        double sunset = computeTime(0.833, t[4]);
        rs[4] = sunset;
        // For minute-based methods this passes the minute value (for example 0) as an angle. The
        // result is overwritten in adjustTimes.
        double maghrib = computeTime(((double[]) methodParams.get(getCalcMethod()))[2], t[5]);
        rs[5] = maghrib;
        double isha = computeTime(((double[]) methodParams.get(getCalcMethod()))[4], t[6]);
        rs[6] = isha;
        return rs;
    }

    private double darccos(double x) {
        return radiansToDegrees((double) Math.acos(x));
    }

    /**
     * atan2(1, x) keeps the result in 0–180°, unlike atan(1/x), which would flip sign for negative
     * x.
     */
    private double darccot(double x) {
        return radiansToDegrees((double) Math.atan2(1, x));
    }

    private double darcsin(double x) {
        return radiansToDegrees((double) Math.asin(x));
    }

    private double darctan2(double y, double x) {
        return radiansToDegrees((double) Math.atan2(y, x));
    }

    private double[] dayPortion(double[] times) {
        for (int i = 0; i < 7; i++)
            times[i] /= 24;
        return times;
    }

    private double dcos(double d) {
        return (double) Math.cos(DegreesToRadians(d));
    }

    private double dsin(double d) {
        return (double) Math.sin(DegreesToRadians(d));
    }

    private double dtan(double d) {
        return (double) Math.tan(DegreesToRadians(d));
    }

    /**
     * The second element of sunPosition, already in hours.
     */
    private double equationOfTime(double jd) {
        double time = sunPosition(jd)[1];
        return time;
    }

    /**
     * Wraps into [0, 360): −30 gives −30 − 360·(−1) = 330.
     */
    private double fixangle(double a) {
        a = a - 360 * (Math.floor(a / 360.0));
        a = a < 0 ? a + 360 : a;
        return a;
    }

    /**
     * Wraps into [0, 24): −1.5 gives −1.5 − 24·(−1) = 22.5, and 25 gives 1.
     */
    private double fixhour(double a) {
        a = a - 24.0 * (Math.floor(a / 24.0));
        a = a < 0 ? a + 24 : a;
        return a;
    }


    /**
     * Subtracting lng/360 days moves the Julian day from Greenwich midnight toward local midnight.
     * At lng 45 that is 0.125 days earlier.
     */
    private double[] getDatePrayerTimes(int year, int month, int day) {
        setJDate(julianDate(year, month, day));
        double lonDiff = lng / 360.0;
        setJDate(getJDate() - lonDiff);
        return computeDayTimes();
    }

    /**
     * Converts a Gregorian date to the Julian day at 0h UT. For 2000-01-01, January becomes month
     * 13 of 1999, A = 19 and B = −13, giving 2452653 + 428 + 1 − 13 − 1524.5 = 2451544.5.
     */
    private double julianDate(int year, int month, int day) {

        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double A = Math.floor(year / 100.0);
        double B = 2 - A + Math.floor(A / 4.0);

        return Math.floor(365.25 * (year + 4716)) + Math
                .floor(30.6001 * (month + 1)) + day + B - 1524.5;
    }

    /**
     * Returns the fraction of night used as a limit. Rule 3 gives angle/60 (18° → 0.3), rule 1
     * gives a half, rule 2 gives 0.14286, and any other value gives 0.
     */
    private double nightPortion(double angle) {
        double val;
        if (adjustHighLats == 3)
            val = (1 / 60.0) * angle;
        else if (adjustHighLats == 1)
            val = 1 / 2.0;
        else if (adjustHighLats == 2)
            val = 0.14286;
        else
            val = 0.0;
        return val;
    }

    private double radiansToDegrees(double alpha) {
        return (double) ((alpha * 180.0) / Math.PI);
    }

    private double sunDeclination(double d) {
        double declination = sunPosition(d)[0];
        return declination;
    }

    /**
     * D counts days from 2451545.0. g and q are the mean anomaly and mean longitude, and L is the
     * ecliptic longitude. The method returns the declination in degrees and the equation of time
     * in hours, computed as mean longitude in hours minus right ascension.
     */
    private double[] sunPosition(double jd) {
        double D = jd - 2451545.0;
        double g = fixangle(357.529 + 0.98560028 * D);
        double q = fixangle(280.459 + 0.98564736 * D);
        double L = fixangle(q + (1.915 * dsin(g)) + (0.020 * dsin(2 * g)));

        double e = 23.439 - (0.00000036 * D);
        double d = darcsin(dsin(e) * dsin(L));
        double RA = (darctan2((dcos(e) * dsin(L)), (dcos(L)))) / 15.0;
        RA = fixhour(RA);
        double EqT = q / 15.0 - RA;
        double[] rs = new double[2];
        rs[0] = d;
        rs[1] = EqT;

        return rs;
    }

    /**
     * Forward distance from time1 to time2, wrapping past midnight: from 23 to 1 is 2, not −22.
     */
    private double timeDiff(double time1, double time2) {
        return fixhour(time2 - time1);
    }

    /**
     * Offsets are whole minutes, so 5 adds 5/60 ≈ 0.0833 h. This runs after all other adjustments,
     * so it also moves any clamped time.
     */
    private double[] tuneTimes(double[] times) {
        for (int i = 0; i < times.length; i++)
            times[i] += (offsets[i] / 60.0);
        return times;
    }

    public int getAdjustHighLats() {
        return adjustHighLats;
    }

    public int getAsrJuristic() {
        return asrJuristic;
    }

    public int getCalcMethod() {
        return calcMethod;
    }

    public int getDhuhrMinutes() {
        return dhuhrMinutes;
    }

    public double getJDate() {
        return JDate;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getNumIterations() {
        return numIterations;
    }

    /**
     * Calendar months are zero-based, hence the +1 before the Julian-day formula. Only the date
     * fields of the argument are used.
     */
    public double[] getPrayerTimes(Calendar date) {
        double[] x = getDatePrayerTimes(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
        return x;
    }

    public double getTimeZone() {
        return timeZone;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setAdjustHighLats(int adjustHighLats) {
        this.adjustHighLats = adjustHighLats;
    }

    public void setAsrJuristic(int asrJuristic) {
        this.asrJuristic = asrJuristic;
    }

    public void setCalcMethod(int calcMethod) {
        this.calcMethod = calcMethod;
    }

    public void setDhuhrMinutes(int dhuhrMinutes) {
        this.dhuhrMinutes = dhuhrMinutes;
    }

    public void setJDate(double JDate) {
        this.JDate = JDate;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setNumIterations(int numIterations) {
        this.numIterations = numIterations;
    }

    /**
     * Set in minutes : [Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha]
     *
     * @param offsets
     */
    public void setOffsets(int[] offsets) {
        // Copies element by element into the fixed seven-slot array. A shorter input leaves the
        // remaining slots unchanged; a longer one throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < offsets.length; i++) {
            this.offsets[i] = offsets[i];
        }
    }

    public void setTimeFormat(int timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setTimeZone(double timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    @Override
    public String toString() {
        return "PrayerTime{" +
                "calcMethod=" + calcMethod +
                ", asrJuristic=" + asrJuristic +
                ", dhuhrMinutes=" + dhuhrMinutes +
                ", adjustHighLats=" + adjustHighLats +
                ", timeFormat=" + timeFormat +
                ", lat=" + lat +
                ", lng=" + lng +
                ", timeZone=" + timeZone +
                ", JDate=" + JDate +
                ", timeNames=" + timeNames +
                ", InvalidTime='" + InvalidTime + '\'' +
                ", numIterations=" + numIterations +
                ", methodParams=" + methodParams +
                ", prayerTimesCurrent=" + Arrays.toString(prayerTimesCurrent) +
                ", offsets=" + Arrays.toString(offsets) +
                '}';
    }
}
