package com.selrelio.hijricalendar.datetime;

import static com.selrelio.hijricalendar.calendar.DeviceCalendar.at;
import static org.junit.Assert.assertEquals;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.utils.DateUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/**
 * The month grid: 42 days from the first day of the week on or before the 1st.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthTest {

    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("UTC"));

    /** The month of 1 March 2025 (1 Ramadan 1446), as the pager hands it over, with this week start setting. */
    private static Month month(int weekStartSetting, boolean hijri) {
        DateTime date = new DateTime();
        date.setTimeInMillis(at(2025, 3, 1, 0, 0));
        DateUtil.setFirstDayOfWeek(date, weekStartSetting);
        date.convert(true);
        return new Month(date, hijri);
    }

    private static String day(Day day) {
        return day.getGregorianDay() + "/" + (day.getGregorianMonth() + 1) + " " + day.getHijriDay() + "/"
                + (day.getHijriMonth() + 1) + (day.isActiveMonth() ? "" : " out");
    }

    @Test
    public void gridStartsOnTheChosenWeekDayAndHoldsSixWeeks() {
        // 1 March 2025 (1 Ramadan) is a Saturday.
        Month saturday = month(7, false);
        assertEquals(42, saturday.size());
        assertEquals("1/3 1/9", day(saturday.getDayAt(0)));
        assertEquals("11/4 13/10 out", day(saturday.getDayAt(41)));
        Month monday = month(2, false);
        assertEquals("24/2 25/8 out", day(monday.getDayAt(0)));
        // The locale's week (Sunday here) when the setting is 0.
        assertEquals("23/2 24/8 out", day(month(0, false).getDayAt(0)));
        // The Hijri grid is the month of Ramadan, which ends on 29 March (30 Ramadan).
        Month hijri = month(7, true);
        assertEquals("1/3 1/9", day(hijri.getDayAt(0)));
        assertEquals("29/3 29/9", day(hijri.getDayAt(28)));
        assertEquals("30/3 1/10 out", day(hijri.getDayAt(29)));
    }
}
