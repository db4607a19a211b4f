/*
 * Converts between Gregorian calendar fields and the Hijri fields kept by the IslamicCalendar
 * superclass, using Julian day numbers as the bridge: getJulianDay turns a Gregorian date into a
 * Julian day and julianDayToDate turns one back. The calculation type and the day adjustment are
 * static, so every instance reads and writes the same two values, and Builder.build or
 * setAdjustmentValue changes the adjustment for all DateTime objects at once. convertToHijri and
 * convertToGregorian apply the adjustment, while the static toHijri and toGregorian do not. The
 * remaining methods read Gregorian fields, format the Gregorian instant or test Hijri days.
 */
package com.selrelio.hijricalendar.Hijri;

import android.content.Context;

import com.selrelio.hijricalendar.misc.Preferences;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime extends IslamicCalendar {
	/**
	 * Shared by all instances; the constructors, toHijri and toGregorian read it, and only
	 * setIslamicCalendarType writes it. Builder sets an instance's own type without touching this
	 * field.
	 */
	private static IslamicCalendar.CalculationType calculationType = CalculationType.ISLAMIC_UMALQURA;
	/**
	 * Day offset used when converting; static, so setAdjustment, setAdjustmentValue and
	 * Builder.build all change it for every DateTime.
	 */
	private static int mAdjustment;

	public DateTime() {
		super();
		setCalculationType(calculationType);
	}

	public DateTime(long date) {
		super();
		setTimeInMillis(date);
		setCalculationType(calculationType);
	}

	/**
	 * Julian rule before 1600 (every fourth year), Gregorian rule from 1600: centuries are leap
	 * only when divisible by 400, so 1900 (remainder 300) is not and 2000 is.
	 */
	private static boolean LeapYearQ(int year) {
		int rem4 = year % 4;
		if (year < 1600) {
			return (rem4 == 0);
		} else {
			int rem400 = year % 400;
			return (rem4 == 0 && rem400 != 100 && rem400 != 200 && rem400 != 300);
		}
	}

	/**
	 * Rebuilds the Gregorian fields from the current Hijri year and month: the superclass
	 * month-start value plus half a day goes through julianDayToDate, then the date moves forward
	 * by the Hijri day minus one and back by the adjustment.
	 */
	private void convertToGregorian() {
		double t = handleComputeMonthStart(getH(IslamicCalendar.YEAR), getH(IslamicCalendar.MONTH), false) + 0.5;
		double[] date = julianDayToDate(t);
		double[] time = julianDayToTime(t);
		set(YEAR, (int) date[0]);
		set(MONTH, (int) date[1]);
		set(DAY_OF_MONTH, (int) date[2]);

		set(HOUR_OF_DAY, (int) time[0]);
		set(MINUTE, (int) time[1]);
		set(SECOND, (int) time[2]);

		add(DAY_OF_MONTH, getHijriDayOfMonth() - 1);

		add(DAY_OF_MONTH, mAdjustment * -1);
	}

	/**
	 * Computes Hijri fields for the date shifted forward by the adjustment, then restores the
	 * original millis; with an adjustment of 1 the Hijri fields come from the next Gregorian day.
	 */
	private void convertToHijri() {
		long time = mAdjustment * 24L * 60L * 60L * 1000L;
		long tempTime = getTimeInMillis();
		setTimeInMillis(tempTime + time);
		// Noon is used because its Julian day is a whole number, so the int cast loses nothing:
		// 2000-01-01 at 12:00 gives 2451545.0. getMonth is zero-based, hence the +1.
		handleComputeFields((int) getJulianDay(getYear(), getMonth() + 1, getDay(), 12, 0, 0));
		setTimeInMillis(tempTime);
	}

	/**
	 * build also writes the preference adjustment into the shared static field.
	 */
	public static DateTime create(Context context) {
		return new Builder()
				.setAdjustmentValue(Preferences.getHijriAdjustmentValue(context))
				.setCalculationType(Preferences.getIslamicCalendarType(context))
				.build();
	}

	/**
	 * toHijri(int,int,int) ignores the adjustment, so the result is the unadjusted Hijri date.
	 */
	public static DateTime currentDate() {
		return new DateTime().toHijri();
	}

	/**
	 * Returns -1 for a year before -4712, a month outside 1-12, or a day below 1 or above 31 (29
	 * for February of a leap year). Worked: 2000-01-01 12:00 becomes year 1999, month 13,
	 * correction -13, and 2452653 + 428 + 1.5 - 13 - 1524.5 = 2451545.0.
	 */
	public static double getJulianDay(int the_year, int month, double day, int hour, int minute, int second) {
		final double DAYS_PER_YEAR = 365.25;
		final double JULIAN_DAY_OF_GREGORIAN_STARTDATE = 1.5821015e+07;
		final double MONTH_FACTOR = 30.6001;

		if (the_year < -4712 || month < 1 || month > 12) return -1;
		if (day < 1 || (int) day > (LeapYearQ(the_year) && month == 2 ? 29 : 31)) return -1;

		// compared against the start of the Gregorian calendar using the unshifted year and month
		double current_date = the_year * 10000 + month * 100 + day;
		// January and February count as months 13 and 14 of the previous year, so the leap day
		// falls at the end of the counted year.
		if (month <= 2) {
			the_year--;
			month += 12;
		}

		int gregorian_correction = 0;
		// Dates on or after that start get the century correction; for 1999, 2 - 19 + 4 = -13.
		if (current_date >= JULIAN_DAY_OF_GREGORIAN_STARTDATE) {
			int first_digits = the_year / 100;
			gregorian_correction = 2 - first_digits + first_digits / 4;
		}

		int year_correction = (int) ((the_year + 4716) * DAYS_PER_YEAR);
		int month_correction = (int) ((month + 1.0) * MONTH_FACTOR);
		double intraday_correction = day + ((hour + minute / 60.0 + second / 3600.0) / 24.0);
		return year_correction + month_correction + intraday_correction + gregorian_correction - 1524.5;
	}

	/**
	 * Inverse of getJulianDay: returns {year, zero-based month, day with fraction}, the month
	 * matching Calendar.MONTH. Worked: 2451545.0 gives Z 2451545, F 0.5, alpha 15, B 2453082, C
	 * 6715, E 14, so k 13, month 0, year 2000 and day 1.5.
	 */
	private static double[] julianDayToDate(double t) {
		double[] dateFields = new double[3];
		t += 0.5;
		int Z = (int) t;
		double F = t - Z;

		int A, k;
		if (Z < 2299161) {
			A = Z;
		} else {
			int alpha = (int) ((Z - 1867216.25) / 36524.25);
			A = Z + 1 + alpha - alpha / 4;
		}
		int B = A + 1524;
		int C = (int) ((B - 122.1) / (365.25));
		int D = (int) (365.25 * C);
		int E = (int) (((int) ((double) (B - D)) / 30.6001));
		dateFields[2] = B - D - ((int) (30.6001 * E)) + F; // calculated day with decimals
		// E of 14 or 15 gives month 0 or 1, which belong to the next year, hence C - 4715 below.
		k = (E < 14 ? 1 : 13);

		dateFields[1] = E - k - 1;
		dateFields[0] = (C - (E - k > 2 ? 4716 : 4715));
		return dateFields;
	}

	private static double[] julianDayToTime(double t) {
		int day = (int) julianDayToDate(t)[2];
		double decimals = day - (int) day;
		double hours = decimals * 24;

		decimals = hours - (int) hours;
		double minutes = decimals * 60;

		decimals = minutes - (int) minutes;
		double seconds = decimals * 60;

		double[] time = new double[3];
		time[0] = (int) hours;
		time[1] = (int) minutes;
		time[2] = (int) seconds;

		return time;
	}

	private void setAdjustment(int adjustment) {
		mAdjustment = adjustment;
	}

	public static void setAdjustmentValue(int value) {
		mAdjustment = value;
	}

	public static void setIslamicCalendarType(IslamicCalendar.CalculationType type) {
		calculationType = type;
	}

	/**
	 * Writes the Gregorian date for the given Hijri year, month and day into date and stores those
	 * Hijri values with setH; no adjustment is applied.
	 */
	public static void toGregorian(DateTime date, int year, int month, int day) {
		date.setCalculationType(calculationType);

		double t = date.handleComputeMonthStart(year, month, false) + 0.5;
		double[] dateFields = julianDayToDate(t);
		double[] timeFields = julianDayToTime(t);

		date.set((int) dateFields[0], (int) dateFields[1], (int) dateFields[2],
				(int) timeFields[0], (int) timeFields[1], (int) timeFields[2]);

		date.add(DAY_OF_MONTH, day - 1);
		date.setH(year, month, day);
	}

	/**
	 * month is zero-based as in Calendar.MONTH, hence the +1. Hijri fields come from the Julian
	 * day at noon; the Gregorian date fields are then set to the arguments while the time of day
	 * stays that of creation.
	 */
	public static DateTime toHijri(int year, int month, int day) {
		DateTime date = new DateTime();
		date.setCalculationType(calculationType);

		double d = getJulianDay(year, month + 1, day, 12, 0, 0);
		date.handleComputeFields((int) d);

		date.set(YEAR, year);
		date.set(MONTH, month);
		date.set(DAY_OF_MONTH, day);

		return date;
	}

	/**
	 * Works on a month count so carries cross years: Hijri 1445, month 11 plus 1 gives 1445*12 +
	 * 12 = 17352, that is year 1446, month 0. The day is passed through unchanged, even when the
	 * target month is shorter.
	 */
	public void addHMonths(int months) {
		int year = getH(1);
		int month = getH(2);
		int day = getH(5);

		int totalMonths = year*12 + month + months;

		int newYear = totalMonths / 12;
		int newMonth = totalMonths % 12;

		setH(newYear, newMonth, day);
	}

	/**
	 * Moves the Gregorian date by day days; if the new Hijri day stays between 1 and the month
	 * length read beforehand, only the Hijri day is set, otherwise all Hijri fields are
	 * recomputed. Day 29 of a 30-day month plus 1 takes the fast path, plus 2 recomputes.
	 */
	public void addHijriDay(int day) {
		int monthLength = getMonthLength();
		int hijriDay = getHijriDayOfMonth() + day;
		add(DAY_OF_MONTH, day);

		if (hijriDay > monthLength || hijriDay <= 0)
			convertToHijri();
		else
			setHijriDayOfMonth(hijriDay);

	}

	@Override
	public DateTime clone() {
		return (DateTime) super.clone();
	}

	public void convert(boolean toHijri) {
		if (toHijri)
			convertToHijri();
		else
			convertToGregorian();
	}

	/**
	 * setAdjustmentValue writes the shared static from the same static, so the adjustment is
	 * unchanged by copying.
	 */
	public void copy(DateTime date) {
		this.setH(date.getHYear(), date.getHMonth(), date.getHDay());
		this.setCalculationType(date.getCalculationType());
		this.setAdjustmentValue(date.getAdjustmentValue());
		super.setTimeInMillis(date.getTimeInMillis());
	}

	/**
	 * Compares Gregorian year, month and day only; time of day and Hijri fields are ignored.
	 */
	public boolean equalsDate(DateTime date) {
		return (date.getYear() == this.getYear()
				&& date.getMonth() == this.getMonth()
				&& date.getDay() == this.getDay());
	}

	public int getAdjustmentValue() {
		return mAdjustment;
	}

	public int getDay() {
		return get(DAY_OF_MONTH);
	}

	public int getHDay() {
		return getH(5);
	}

	public int getHMonth() {
		return getH(2);
	}

	public int getHYear() {
		return getH(1);
	}

	public int getHourOfDay() {
		return get(HOUR_OF_DAY);
	}

	/**
	 * Midnight gives a Julian day ending in .5 that the cast truncates: 2000-01-01 returns
	 * 2451544, one less than the noon value convertToHijri uses.
	 */
	public int getJulianDay() {
		return (int) getJulianDay(getYear(), getMonth() + 1, getDay(), 0, 0, 0);
	}

	public int getMinute() {
		return get(MINUTE);
	}

	public int getMonth() {
		return get(MONTH);
	}

	public int getMonthLength() {
		return handleGetMonthLength(getH(1), getH(2));
	}

	public int getSecond() {
		return get(SECOND);
	}

	public int getYear() {
		return get(YEAR);
	}

	/**
	 * Hijri months are zero-based, as the cases show: 0 is Muharram, 11 is Dhul-Hijjah.
	 */
	public boolean isSpecialIslamicDay() {
		int month = getHMonth();
		int day = getHDay();

		switch (month) {
			case 0:   // Muharram, Day 10
				if (day == 10) return true;
				break;
			case 8:   //  Ramadan, Day 1
				if (day == 1) return true;
				break;
			case 9:   // Shawwal, Day 1 and 2 and 3
				if (day == 1 || day == 2 || day == 3) return true;
				break;

			case 11:  // Dhiḥijjah, Days 9-12
				if (day == 9 || day == 10 || day == 11 || day == 12) return true;
				break;

			default:
				break;
		}

		return false;
	}

	public void printGregorian() {
		int year = get(YEAR);
		int month = get(MONTH) + 1;
		int day = get(DAY_OF_MONTH);

		int hour = get(HOUR_OF_DAY);
		int minute = get(MINUTE);
		int second = get(SECOND);

		System.out.println(String.format(Locale.US, "G = %d-%d-%d %d:%d:%d", year, month, day, hour, minute, second));
	}

	public void setDay(int day) {
		set(DAY_OF_MONTH, day);
	}

	public void setMonth(int month) {
		set(MONTH, month);
	}

	public void setYear(int year) {
		set(YEAR, year);
	}

	public DateTime toHijri() {
		return toHijri(get(YEAR), get(MONTH), get(DAY_OF_MONTH));
	}

	/**
	 * All toString overloads format the Gregorian instant; those without a TimeZone use the
	 * formatter's default zone.
	 */
	public String toString(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		return format.format(getTime());
	}

	public String toString(String pattern, Locale locale, TimeZone tz) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setTimeZone(tz);
		return format.format(getTime());
	}

	public String toString(Locale locale, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		return format.format(getTime());
	}

	public String toString(Locale locale, String pattern, TimeZone tz) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setTimeZone(tz);
		return format.format(getTime());
	}

	public static class Builder {

		private int adjustmentValue = 0;
		private IslamicCalendar.CalculationType calculationType;
		private boolean convertToHijri = true;

		/**
		 * No setter changes convertToHijri, so build always takes the Hijri path; the calculation
		 * type is set on this instance only, not in the static field.
		 */
		public DateTime build() {
			DateTime date = new DateTime();

			date.setAdjustment(adjustmentValue);
			date.setCalculationType(calculationType);
			date.convert(convertToHijri);

			return date;
		}

		public Builder setAdjustmentValue(int value) {
			adjustmentValue = value;
			return this;
		}

		public Builder setCalculationType(IslamicCalendar.CalculationType type) {
			calculationType = type;
			return this;
		}
	}

}
