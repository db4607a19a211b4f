/*
 * Checks DatabaseHandler.getEventsByDay against a weekly reminder set on two weekdays. The
 * reminder must be listed on a matching weekday after its start, but not on other weekdays, not
 * before its start, and not after it is deleted.
 */
package com.selrelio.hijricalendar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.calendar.CEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private static final long DAY = 86400000L;
    /**
     * Captured before a test changes the zone, and restored afterwards.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static DateTime day(long millis) {
        DateTime d = new DateTime();
        d.setTimeInMillis(millis);
        d.convert(true);
        return d;
    }

    @Test
    public void weeklyReminderIsListedOnItsWeekdaysFromItsStart() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"));
        long start = 1772694000000L; // Thursday 2026-03-05 10:00
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        CEvent reminder = new CEvent();
        reminder.setTitle("Gym");
        reminder.setStartTime(start);
        // The start day is stored separately from the start time, as the Julian day of the same
        // instant.
        reminder.setStartDay(day(start).getJulianDay());
        reminder.setRRule("FREQ=WEEKLY;DTSTART=" + start + ";BYDAY=MO,TH;");
        db.insert(reminder);

        // Four days after the Thursday start is a Monday, so one occurrence is listed.
        List monday = db.getEventsByDay(day(start + 4 * DAY));
        assertEquals(1, monday.size());
        // The occurrence begins at the reminder's time of day on that Monday.
        assertEquals(start + 4 * DAY, ((CEvent) monday.get(0)).getBegin());
        // A Tuesday matches neither weekday. Three days before the start is a Monday, but it lies
        // before the series begins.
        assertEquals(0, db.getEventsByDay(day(start + 5 * DAY)).size());
        assertEquals(0, db.getEventsByDay(day(start - 3 * DAY)).size());

        db.delete(((CEvent) monday.get(0)).getEventId());
        // Once the reminder is deleted, the query returns null rather than an empty list.
        assertNull(db.getEventsByDay(day(start + 4 * DAY)));
    }
}
