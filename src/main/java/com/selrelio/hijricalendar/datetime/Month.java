package com.selrelio.hijricalendar.datetime;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.utils.DateUtil;

import java.util.Calendar;

/**
 * Respresent month in calendar view.
 * It needs {@link DateTime} object with any day
 * of the month because it do not have information about the whole month.
 */

public class Month {
    private int mActiveMonth;
    private int mActiveYear;
    private final DateTime mCalendar;
    private int mCurDay;
    private int mCurMonth;
    private int mCurYear;
    private final int mFirstDayInWeek;
    /**
     * 42 cells are six rows of seven days. That is enough for any month: 31 days plus up to 6
     * leading days from the previous month is 37.
     */
    private final Day[] mMonthData = new Day[42];
    private boolean mIsHijri;

    /**
     * Create new month object.
     *
     * @param calendar   {@link DateTime} object with any day of the month.
     * @param hijriCalendar is Hijri Month or not
     */
    public Month(DateTime calendar, boolean hijriCalendar) {
        mIsHijri = hijriCalendar;
        // Starts from today so that setCurrentDay records today's date before copy overwrites
        // mCalendar with the requested month.
        mCalendar = DateTime.currentDate();
        setCurrentDay(mCalendar);

        mCalendar.copy(calendar);
        // The week start comes from the passed calendar, not from today's instance.
        mFirstDayInWeek = calendar.getFirstDayOfWeek();
        if (hijriCalendar){
            initMonth();
        }
        else {
            initGregorianMonth();
        }

    }

    private Day[] initGregorianMonth() {
        // The active month is captured before moving back to the week start, because that move can
        // land in the previous month.
        setActiveMonth(mCalendar);
        DateUtil.setToFirstDayInWeek(mCalendar, mFirstDayInWeek);
        mCalendar.convert(true);
        /* The Hijri day is counted by hand and the date is only converted again
            once the count passes the current Hijri month's length.
         */
        var curHijriDay = mCalendar.getHijriDayOfMonth();
        var curHijriMonthLength = mCalendar.getMonthLength();
        for (
                int day_counter = 0;
                day_counter < mMonthData.length;
                day_counter++
        ) {
            Day day = new Day();

            // Current Hijri month's length
            day.setHijriMonthLength(curHijriMonthLength);

            // Gregorian day of month
            day.setGregorianDay(mCalendar.getDay());
            // Gregorian month
            day.setGregorianMonth(mCalendar.getMonth());
            // Gregorian year
            day.setGregorianYear(mCalendar.getYear());

            // Time in milliseconds
            day.setTimeInMillis(mCalendar.getTimeInMillis());
            // Hijri day of the month
            day.setHijriDay(curHijriDay);
            // Hijri month
            day.setHijriMonth(mCalendar.getHijriMonth());
            // Hijri year
            day.setHijriYear(mCalendar.getHijriYear());
            // Week day
            day.setDayOfWeek(mCalendar.get(Calendar.DAY_OF_WEEK));
            // Is current day
            day.setCurrentDay(isCurrentDay(mCalendar));
            day.setActiveMonth(isActiveMonth(mCalendar));
            // Save day
            mMonthData[day_counter] = day;
            // Continue to the next day
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);

            // Example: the grid starts on Hijri day 28 of a 29-day month. The cells get 28 and 29,
            // then the count reaches 30 > 29, so the date is converted again and gives day 1 of
            // the next month.
            if (++curHijriDay > curHijriMonthLength) {
                mCalendar.convert(true);
                curHijriDay = mCalendar.getHijriDayOfMonth();
                curHijriMonthLength = mCalendar.getMonthLength();
            }
        }

        return mMonthData;
    }

    private Day[] initMonth() {
        setActiveMonth(mCalendar);
        DateUtil.setToFirstDayInWeek(mCalendar, mFirstDayInWeek);
        mCalendar.convert(true);
        // Unlike the Gregorian grid, each cell reads its Hijri day from mCalendar and advances
        // with addHijriDay.
        for (int i = 0; i < mMonthData.length; i++) {
            Day day = new Day();
            // Hijri day of the month
            day.setHijriDay(mCalendar.getHijriDayOfMonth());
            // Hijri month
            day.setHijriMonth(mCalendar.getHijriMonth());
            // Hijri year
            day.setHijriYear(mCalendar.getHijriYear());
            // Gregorian day of month
            day.setGregorianDay(mCalendar.getDay());
            // Gregorian month
            day.setGregorianMonth(mCalendar.getMonth());
            // Gregorian year
            day.setGregorianYear(mCalendar.getYear());
            // Time in milliseconds
            day.setTimeInMillis(mCalendar.getTimeInMillis());
            // Week day
            day.setDayOfWeek(mCalendar.get(Calendar.DAY_OF_WEEK));
            // Is current day
            day.setCurrentDay(isCurrentDay(mCalendar));
            day.setActiveMonth(isActiveMonth(mCalendar));
            // Is special day
            day.setSpecialDay(mCalendar.isSpecialIslamicDay());
            // Current Hijri month's length
            day.setHijriMonthLength(this.mCalendar.getMonthLength());
            // Save day
            mMonthData[i] = day;
            // Continue to the next day
            mCalendar.addHijriDay(1);
        }

        return mMonthData;
    }

    private boolean isActiveMonth(DateTime cal){
        // The active month is judged in the grid's own calendar system, Hijri or Gregorian.
        if (mIsHijri)
            return mActiveYear == cal.getHijriYear() &&
                mActiveMonth == cal.getHijriMonth();
        else
            return mActiveYear == cal.getYear() &&
                    mActiveMonth == cal.getMonth();
    }

    /**
     * Today is always matched on Gregorian year, month and day, in either mode.
     */
    private boolean isCurrentDay(DateTime cal) {
        return mCurYear == cal.getYear() &&
                mCurMonth == cal.getMonth() &&
                mCurDay == cal.getDay();
    }

    private void setActiveMonth(DateTime calendar) {
        if (mIsHijri) {
            mActiveYear = calendar.getHijriYear();
            mActiveMonth = calendar.getHijriMonth();
        }
        else {
            mActiveYear = calendar.getYear();
            mActiveMonth = calendar.getMonth();
        }
    }

    private void setCurrentDay(DateTime calendar) {
        mCurYear = calendar.getYear();
        mCurMonth = calendar.getMonth();
        mCurDay = calendar.getDay();
    }

    public Day getDayAt(int index) {
        // index must be 0 to 41. Anything else throws ArrayIndexOutOfBoundsException.
        return mMonthData[index];
    }

    public int size() {
        return mMonthData.length;
    }
}
