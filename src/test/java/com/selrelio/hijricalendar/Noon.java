package com.selrelio.hijricalendar;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.utils.DatabaseHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the reminder tests: picks a default time zone in which the wall clock now reads
 * 12:xx, so "today" and "tomorrow" hold whatever the machine's date and zone, and saves
 * reminders the way ReminderEditDialog does.
 */
public final class Noon {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static TimeZone zone() {
        int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour));
    }

    /** The noon zone for each test of a class, with the permission to notify. */
    public static DefaultZone rule() {
        return new DefaultZone(zone()) {
            @Override
            protected void before() {
                super.before();
                shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            }
        };
    }

    /** A local time days from today at hour:minute. */
    public static DateTime at(int days, int hour, int minute) {
        DateTime date = new DateTime();
        date.add(Calendar.DAY_OF_MONTH, days);
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, minute);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        date.convert(true);
        return date;
    }

    /** Saves a reminder as ReminderEditDialog.buildEvent and save do; returns its id. */
    public static long saveReminder(String title, DateTime start, String rrule) {
        CEvent event = new CEvent();
        event.setTitle(title);
        event.setStartTime(start.getTimeInMillis());
        event.setStartDay(start.getJulianDay());
        event.setType(1);
        event.setRRule(rrule);
        event.setYear(start.getYear());
        event.setMonth(start.getMonth());
        event.setDay(start.getDay());
        DatabaseHandler db = new DatabaseHandler(app());
        db.insert(event);
        List all = db.getEvents();
        return ((CEvent) all.get(all.size() - 1)).getEventId();
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
    }

    public static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(NotificationManager.class));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
