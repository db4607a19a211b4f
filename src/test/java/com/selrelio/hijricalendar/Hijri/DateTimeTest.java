/*
 * Checks how DateTime converts between its Gregorian calendar fields and its Hijri year, month and
 * day, how long it reports a Hijri month to be, and how it clones. DateTime keeps the day
 * adjustment and the Islamic calculation type as static settings, so resetShared must restore them
 * after every test. Hijri months count from 0, as Calendar months do: Ramadan is 8.
 */
package com.selrelio.hijricalendar.Hijri;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

public class DateTimeTest {

    /**
     * Runs after every test, failed ones included, so a test that sets adjustment 1 or the
     * astronomical type cannot shift the dates of the tests after it.
     */
    @After
    public void resetShared() {
        DateTime.setAdjustmentValue(0);
        DateTime.setIslamicCalendarType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
    }

    /**
     * Fixes the time at 10:00:00 so results do not depend on when the test runs. The month is a
     * zero-based Calendar constant.
     */
    private static DateTime gregorian(int year, int month, int day) {
        DateTime date = new DateTime();
        date.set(year, month, day, 10, 0, 0);
        return date;
    }

    private static void assertGregorian(DateTime date, int year, int month, int day) {
        assertEquals(year, date.get(Calendar.YEAR));
        assertEquals(month, date.get(Calendar.MONTH));
        assertEquals(day, date.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void hijriToGregorianUnderUmmAlQura() {
        DateTime date = new DateTime();
        date.setH(1445, 8, 1);          // 1 Ramadan 1445
        // false fills the Gregorian fields from the Hijri ones, and convert(true) goes the other
        // way.
        date.convert(false);
        assertGregorian(date, 2024, Calendar.MARCH, 11);

        // Writes into the given object, so the same date is checked a second time.
        DateTime.toGregorian(date, 1446, 0, 1);   // 1 Muharram 1446
        assertGregorian(date, 2024, Calendar.JULY, 7);
    }

    @Test
    public void gregorianToHijriAtMonthBoundaries() {
        DateTime date = gregorian(2024, Calendar.MARCH, 11);
        date.convert(true);
        assertEquals(1445, date.getHijriYear());
        assertEquals(8, date.getHijriMonth());
        assertEquals(1, date.getHijriDayOfMonth());

        // This is the day before July 7, which the first test maps to 1 Muharram 1446.
        date = gregorian(2024, Calendar.JULY, 6);   // last day of Dhu al-Hijjah 1445
        date.convert(true);
        assertEquals(1445, date.getHijriYear());
        assertEquals(11, date.getHijriMonth());
        assertEquals(30, date.getHijriDayOfMonth());
    }

    @Test
    public void monthLengthFollowsTheCalculationType() {
        DateTime date = new DateTime();
        date.setH(1445, 8, 1);
        assertEquals(30, date.getMonthLength());    // Ramadan 1445, Umm al-Qura
        date.setH(1445, 9, 1);
        assertEquals(29, date.getMonthLength());    // Shawwal 1445

        // Set before the next DateTime is built. The same Hijri month then gives 29 days instead
        // of 30.
        DateTime.setIslamicCalendarType(IslamicCalendar.CalculationType.ISLAMIC);
        DateTime astronomical = new DateTime();
        astronomical.setH(1445, 8, 1);
        assertEquals(29, astronomical.getMonthLength());
    }

    @Test
    public void dayAdjustmentShiftsBothWays() {
        DateTime.setAdjustmentValue(1);
        // With adjustment 1, 10 March gives 1 Ramadan, one day earlier than 11 March gives with no
        // adjustment. The Gregorian fields stay as they were.
        DateTime date = gregorian(2024, Calendar.MARCH, 10);
        date.convert(true);
        assertEquals(8, date.getHijriMonth());
        assertEquals(1, date.getHijriDayOfMonth());
        assertGregorian(date, 2024, Calendar.MARCH, 10);

        DateTime back = new DateTime();
        // The reverse conversion applies the same one-day shift, so it lands on 10 March and not
        // 11.
        back.setH(1445, 8, 1);
        back.convert(false);
        assertGregorian(back, 2024, Calendar.MARCH, 10);
    }

    @Test
    public void cloneKeepsItsOwnHijriFields() {
        DateTime date = gregorian(2024, Calendar.MARCH, 11);
        date.convert(true);
        DateTime copy = date.clone();
        // Moving the original from day 1 to day 3 must leave the copy on day 1, so clone must not
        // share the Hijri fields.
        date.addHijriDay(2);
        assertEquals(1, copy.getHijriDayOfMonth());
        assertEquals(3, date.getHijriDayOfMonth());
    }
}
