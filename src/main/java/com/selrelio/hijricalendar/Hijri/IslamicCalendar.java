package com.selrelio.hijricalendar.Hijri;

import android.icu.util.ULocale;

import java.util.GregorianCalendar;

/**
 * Gregorian calendar that also holds a Hijri year, month (0-based) and day. Day numbers are
 * Julian day numbers (2451545 is 2000-01-01); the conversion is done by the platform's ICU
 * IslamicCalendar under the chosen calculation type.
 */
public class IslamicCalendar extends GregorianCalendar {

    public enum CalculationType { ISLAMIC, ISLAMIC_CIVIL, ISLAMIC_UMALQURA, ISLAMIC_TBLA }

    private android.icu.util.IslamicCalendar icu =
            new android.icu.util.IslamicCalendar(android.icu.util.TimeZone.GMT_ZONE, ULocale.ROOT);
    private CalculationType calculationType;
    private int hYear;
    private int hMonth;
    private int hDay;

    public IslamicCalendar() {
        setCalculationType(CalculationType.ISLAMIC_UMALQURA);
    }

    public void setCalculationType(CalculationType type) {
        icu.setCalculationType(android.icu.util.IslamicCalendar.CalculationType.valueOf(type.name()));
        calculationType = type;
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }

    /** field is YEAR, MONTH (0-based) or DATE. */
    public int getH(int field) {
        switch (field) {
            case YEAR:
                return hYear;
            case MONTH:
                return hMonth;
            case DATE:
                return hDay;
            default:
                throw new IllegalArgumentException("Hijri field " + field);
        }
    }

    public void setH(int year, int month, int day) {
        hYear = year;
        hMonth = month;
        hDay = day;
    }

    public int getHijriYear() {
        return hYear;
    }

    public int getHijriMonth() {
        return hMonth;
    }

    public int getHijriDayOfMonth() {
        return hDay;
    }

    public void setHijriYear(int year) {
        hYear = year;
    }

    public void setHijriMonth(int month) {
        hMonth = month;
    }

    public void setHijriDayOfMonth(int day) {
        hDay = day;
    }

    /** Julian day number of the day before the first day of the Hijri month; month may overflow. */
    protected int handleComputeMonthStart(int year, int month, boolean useMonth) {
        icu.clear();
        icu.set(android.icu.util.Calendar.EXTENDED_YEAR, year);
        icu.set(android.icu.util.Calendar.MONTH, month);
        icu.set(android.icu.util.Calendar.DAY_OF_MONTH, 1);
        return icu.get(android.icu.util.Calendar.JULIAN_DAY) - 1;
    }

    /** Sets the Hijri fields from a Julian day number. */
    protected void handleComputeFields(int julianDay) {
        icu.clear();
        icu.set(android.icu.util.Calendar.JULIAN_DAY, julianDay);
        hYear = icu.get(android.icu.util.Calendar.EXTENDED_YEAR);
        hMonth = icu.get(android.icu.util.Calendar.MONTH);
        hDay = icu.get(android.icu.util.Calendar.DAY_OF_MONTH);
    }

    protected int handleGetMonthLength(int year, int month) {
        return handleComputeMonthStart(year, month + 1, true) - handleComputeMonthStart(year, month, true);
    }

    @Override
    public IslamicCalendar clone() {
        IslamicCalendar other = (IslamicCalendar) super.clone();
        other.icu = (android.icu.util.IslamicCalendar) icu.clone();
        return other;
    }
}
