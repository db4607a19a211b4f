/*
 * Checks the Saudi events source: the payment days it lists for salaries and the citizen account,
 * the school calendar read from an asset, and the reminder flow. That flow runs from choosing a
 * time in the settings screen to the notification ReminderReceiver posts. A rule pins the default
 * zone to Riyadh, and the country code is set to SA before each test. Each test then switches on
 * the event types it needs through preferences, and days() asks SaudiEvents for each day in a
 * range and collects those carrying a title.
 */
package com.selrelio.hijricalendar.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.SaudiEventActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.preference.AppPreferenceFragment;
import com.selrelio.hijricalendar.receivers.ReminderReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SaudiEventsTest {
    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("Asia/Riyadh"));

    @Before
    public void inRiyadh() {
        // commit writes synchronously, so the value is in place before the test body reads it.
        Settings.getPrefs(app()).edit().putString("country_code", "SA").commit();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static long at(int y, int m, int d, int h, int min) {
        // Calendar months are zero-based, hence m - 1. The instant is taken in the default zone
        // the rule sets.
        return new GregorianCalendar(y, m - 1, d, h, min).getTimeInMillis();
    }

    /** The days from..to of the month that have an event with the title. */
    private static List<Integer> days(int y, int m, int from, int to, String title) {
        List<Integer> days = new ArrayList<>();
        for (int d = from; d <= to; d++) {
            // Each day is taken at 12:00 and converted before SaudiEvents is asked for it.
            DateTime date = new DateTime(at(y, m, d, 12, 0));
            date.convert(true);
            for (CEvent e : SaudiEvents.getEvents(app(), date))
                if (e.getTitle().equals(title)) days.add(d);
        }
        return days;
    }

    @Test
    public void reminderTimeIsSavedAndTheEventAlarmNotifies() {
        Settings.getPrefs(app()).edit().putBoolean("gov_salary", true).putBoolean("sa_event_reminder_enable", true).commit();
        SaudiEventActivity a = Robolectric.buildActivity(SaudiEventActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment is hosted in the activity's container.
        AppPreferenceFragment f = (AppPreferenceFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        Preference time = f.findPreference("sa_event_reminder_time");
        // Clicking the time preference shows a MaterialTimePicker as a fragment. Idling lets it
        // attach before it is looked up.
        time.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialTimePicker picker = null;
        // The picker is found by its type among the activity's fragments. If none is shown it
        // stays null, and setHour would then throw.
        for (var fr : a.getSupportFragmentManager().getFragments())
            if (fr instanceof MaterialTimePicker p) picker = p;
        picker.setHour(9);
        picker.setMinute(30);
        // Pressing the picker's OK button is what saves the time and updates the summary.
        picker.requireDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09:30 AM", time.getSummary().toString());
        // The chosen time is stored as separate hour and minute ints.
        assertEquals(9, Settings.getPrefs(a).getInt("sa_event_reminder_hour", 0));
        assertEquals(30, Settings.getPrefs(a).getInt("sa_event_reminder_minute", 0));

        // The alarm SAEventScheduler arms (its arming depends on the machine's clock).
        Intent alarm = new Intent(app(), ReminderReceiver.class).setAction("com.selrelio.action.SA_EVENT_REMINDER")
                .putExtra("event_id", 1L).putExtra("time_in_millis", at(2024, 9, 26, 9, 30))
                .putExtra("event_title", "Government salaries");
        // Granted before the receiver runs, so it is allowed to post the notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Called directly rather than sent as a broadcast, so it runs at once without idling.
        new ReminderReceiver().onReceive(app(), alarm);
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Government salaries", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the time_in_millis value formatted in 12-hour form.
        assertEquals("09:30 AM", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void paymentsMoveOffTheWeekend() {
        Settings.getPrefs(app()).edit().putBoolean("gov_salary", true).putBoolean("citizen_account", true).commit();
        // 27 January 2024 is a Saturday, 27 September 2024 a Friday, 27 February a Tuesday.
        assertEquals(List.of(28), days(2024, 1, 24, 29, "Government salaries"));
        // A Friday payday moves back one day.
        assertEquals(List.of(26), days(2024, 9, 24, 29, "Government salaries"));
        // A payday on a weekday stays where it is.
        assertEquals(List.of(27), days(2024, 2, 24, 29, "Government salaries"));
        // 10 February 2024 is a Saturday.
        assertEquals(List.of(11), days(2024, 2, 8, 12, "Citizen Account"));
    }

    @Test
    public void academicCalendarComesFromTheAssetOnlyInSaudiArabia() {
        Settings.getPrefs(app()).edit().putBoolean("sa_school_calendar", true).commit();
        // With the school calendar switched on and country SA, the first semester begins on the
        // 18th of that month.
        assertEquals(List.of(18), days(2024, 8, 16, 19, "First semester begins"));
        Settings.getPrefs(app()).edit().putString("country_code", "EG").commit();
        // Changing the country to EG removes the event, even though the preference is still on.
        assertEquals(List.of(), days(2024, 8, 16, 19, "First semester begins"));
    }
}
