/*
 * Checks which titles the day list shows by building a fresh list view for noon of a 2025 date and
 * reading its adapter rows. One test seeds the device calendar store with two calendars and flips
 * the holidays setting. The other adds app reminders with Hijri and Gregorian rules and checks the
 * days each lands on.
 */
package com.selrelio.hijricalendar.customViews;

import static com.selrelio.hijricalendar.calendar.DeviceCalendar.addReminder;
import static com.selrelio.hijricalendar.calendar.DeviceCalendar.at;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.DeviceCalendar;
import com.selrelio.hijricalendar.misc.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/**
 * The event list of a day: device events of shown calendars, and app reminders whose rule (in
 * their own calendar, Hijri or Gregorian) falls on that day.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListViewTest {

    /**
     * UTC as the default zone keeps the millis from at() and the list's day boundaries on the same
     * calendar days.
     */
    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("UTC"));
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new view for each call, so each list reflects the data and settings of that moment; an
     * empty day gives "".
     */
    private String titles(int month, int day) {
        EventListView list = new EventListView(app);
        list.setDate(at(2025, month, day, 12, 0));
        StringBuilder titles = new StringBuilder();
        // The adapter's count includes footer rows, which are not events, so they are left out of
        // the loop.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            titles.append(((CEvent) list.getAdapter().getItem(i)).getTitle()).append(';');
        return titles.toString();
    }

    @Test
    public void holidayCalendarsAreListedOnlyWhenChosen() {
        DeviceCalendar calendar = DeviceCalendar.install();
        long me = calendar.addCalendar("me@example.com", "Me", 0xff3366cc, 700, true);
        long holidays = calendar.addCalendar("me@example.com", "Holidays", 0xff009900, 200, false);
        calendar.addEvent(me, "Dentist", at(2025, 3, 20, 10, 0), at(2025, 3, 20, 11, 0), false, null);
        calendar.addEvent(me, "Trip", at(2025, 3, 19, 0, 0), at(2025, 3, 22, 0, 0), true, null);
        calendar.addEvent(holidays, "Spring", at(2025, 3, 20, 0, 0), at(2025, 3, 21, 0, 0), true, null);
        // The all-day Trip comes before the timed Dentist, and Holidays events stay hidden while
        // the setting is off.
        assertEquals("Trip;Dentist;", titles(3, 20));
        // Trip ends at midnight starting 22 March, so that day is not covered: the end is
        // exclusive.
        assertEquals("", titles(3, 22));
        Settings.getPrefs(app).edit().putBoolean("show_holidays_calendars", true).apply();
        // Both all-day events come first, Trip (started the 19th) before Spring.
        assertEquals("Trip;Spring;Dentist;", titles(3, 20));
    }

    @Test
    public void repeatingRemindersFallOnTheDaysOfTheirRule() {
        // 19 February 2025 is 20 Sha'ban 1446, a Wednesday.
        addReminder("Hijri monthly", at(2025, 2, 19, 8, 0), true, "FREQ=MONTHLY;BYMONTHDAY=20");
        addReminder("Gregorian monthly", at(2025, 2, 19, 9, 0), false, "FREQ=MONTHLY;BYMONTHDAY=19");
        addReminder("Weekly", at(2025, 2, 19, 10, 0), false, "FREQ=WEEKLY;BYDAY=WE");
        addReminder("Yearly", at(2025, 2, 19, 11, 0), true, "FREQ=YEARLY;BYMONTH=8;BYMONTHDAY=20");
        // Each rule matches its own start day, 20 Sha'ban or 19 February.
        assertEquals("Hijri monthly;Gregorian monthly;Weekly;Yearly;", titles(2, 19));
        // 19 March is the Gregorian 19th and a Wednesday four weeks on; the Hijri reminder has
        // moved to 20 Ramadan.
        assertEquals("Gregorian monthly;Weekly;", titles(3, 19));
        // With 1 March being 1 Ramadan, 20 Ramadan falls on 20 March.
        assertEquals("Hijri monthly;", titles(3, 20));
        assertEquals("Weekly;", titles(3, 26));
        // The day before the reminders start shows none of them.
        assertEquals("", titles(2, 18));
    }
}
