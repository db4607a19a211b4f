/*
 * Opens EventDetailsActivity for a device-calendar event and for a reminder, then drives the
 * delete dialog and the share action. Each test checks the stored events, the EVENT_DELETED
 * broadcasts collected by setUp, and whatever else must disappear with the event. Times come from
 * DeviceCalendar.at in UTC, and titles() prints days of the month in the same zone, so instances
 * fall on the expected days.
 */
package com.selrelio.hijricalendar.activities;

import static com.selrelio.hijricalendar.calendar.DeviceCalendar.at;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.addEvents;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.cells;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.idle;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.calendar.DeviceCalendar;
import com.selrelio.hijricalendar.fragments.CalendarFragmentTest;
import com.selrelio.hijricalendar.receivers.ReminderReceiver;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Event details for a calendar event and for a reminder, with delete and share.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsActivityTest {

    /**
     * UTC is fixed as the default zone, so the day numbers printed by titles() match the days
     * passed to at().
     */
    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("UTC"));
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the event id from each EVENT_DELETED broadcast. A missing extra is recorded as 0.
     */
    private final List<Long> deleted = new ArrayList<>();

    /**
     * Registered fresh for every test. TestApplication gives each test a new
     * LocalBroadcastManager, so receivers from earlier tests do not add to this list.
     */
    @Before
    public void setUp() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getLongExtra("event_id", 0));
            }
        }, new IntentFilter("com.selrelio.EVENT_DELETED"));
    }

    /** Opens the details as the day's event list does, for the event shown on that day. */
    private static EventDetailsActivity open(CEvent event, long day) {
        // The event goes in as a bundle, together with the millis of the day it is shown on. Only
        // reminders (type 1) get the event_type extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class)
                .putExtra("cevent", CEventUtil.toBundle(event)).putExtra("time_in_millis", day);
        if (event.getType() == 1)
            intent.putExtra("event_type", 1);
        return Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
    }

    /**
     * Lists every instance in the range as "title day;". For example, a walk on the 14th gives
     * "Walk 14;". An instance whose begin is 0 gets no day.
     */
    private static String titles(long from, long to) {
        StringBuilder titles = new StringBuilder();
        for (CEvent e : CalendarReader.getInstances(RuntimeEnvironment.getApplication(), from, to))
            titles.append(e.getTitle()).append(' ').append(e.getBegin() == 0 ? "" : new java.text.SimpleDateFormat("d").format(e.getBegin())).append(';');
        return titles.toString();
    }

    /**
     * A choice of 0 or more taps that list item first. A choice of -1 confirms the preselected
     * item. The idle lets the deletion and its broadcasts finish before the test asserts.
     */
    private static void confirm(int choice) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (choice >= 0)
            dialog.getListView().performItemClick(null, choice, choice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void deletingThisAndFutureEndsTheSeriesTheDayBefore() {
        DeviceCalendar calendar = DeviceCalendar.install();
        long me = calendar.addCalendar("me@example.com", "Me", 0xff3366cc, 700, true);
        // A daily series that starts at 22:00 on the 14th.
        calendar.addEvent(me, "Walk", at(2025, 3, 14, 22, 0), at(2025, 3, 14, 23, 0), false, "FREQ=DAILY");
        // The instance on the 18th, the day the details are opened for.
        CEvent walk = CalendarReader.getInstances(app, at(2025, 3, 18, 0, 0), at(2025, 3, 18, 23, 59)).get(0);
        EventDetailsActivity activity = open(walk, at(2025, 3, 18, 0, 0));
        assertEquals("Walk", ((TextView) activity.findViewById(R.id.event_title_text)).getText().toString());
        assertEquals("Me", ((TextView) activity.findViewById(R.id.event_calendar_text)).getText().toString());
        assertEquals("Daily", ((TextView) activity.findViewById(R.id.repeat_text)).getText().toString());

        // "All" picked and then cancelled is forgotten: the preselected first choice ends the series.
        shadowOf(activity).clickMenuItem(R.id.delete_action);
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is chosen and then the dialog is cancelled. The next dialog must start from the
        // first item again.
        cancelled.getListView().performItemClick(null, 1, 1);
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.delete_action);
        confirm(-1);
        // The evening walks before the chosen day stay.
        assertEquals("Walk 14;Walk 15;Walk 16;Walk 17;", titles(at(2025, 3, 1, 0, 0), at(2025, 4, 30, 0, 0)));
        // Exactly one broadcast, carrying the series' id.
        assertEquals(List.of(walk.getEventId()), deleted);
        assertTrue(activity.isFinishing());
        // The app is also told to refresh its next-event display.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.selrelio.action.DISPLAY_NEXT_EVENT_ACTION".equals(i.getAction())));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void deletingAllRemovesTheSeries() throws Exception {
        // Adds the events shared with CalendarFragmentTest: a Gym series, a Dentist event and a
        // Pay rent reminder.
        addEvents();
        MainActivity month = CalendarFragmentTest.start("com.selrelio.action.SHOW_GREGORIAN_CALENDAR").get();
        assertEquals("11 11 Gym", cells(page(month))[16]);
        CEvent gym = CalendarReader.getInstances(app, at(2025, 3, 18, 0, 0), at(2025, 3, 18, 23, 59)).get(0);
        EventDetailsActivity activity = open(gym, at(2025, 3, 18, 0, 0));
        shadowOf(activity).clickMenuItem(R.id.delete_action);
        // Item 1 deletes the whole series. Only the Dentist event remains in the two-month range.
        confirm(1);
        assertEquals("Dentist 10;", titles(at(2025, 3, 1, 0, 0), at(2025, 4, 30, 0, 0)));
        // The month still open behind is redrawn without the series.
        DeviceCalendar.waitFor(() -> cells(page(month))[16].equals("11 11"));
    }

    @Test
    public void deletingAReminderCancelsItsAlarmAndNotification() {
        addEvents();
        // The only reminder saved by addEvents.
        CEvent rent = (CEvent) new DatabaseHandler(app).getEvents().get(0);
        EventDetailsActivity activity = open(rent, at(2025, 3, 12, 0, 0));
        // The alarm and notification the reminder has, as ReminderReceiver sets them.
        Intent alarm = new Intent(app, ReminderReceiver.class).setAction("com.selrelio.action.REMINDER_ALARM");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Built the way the reminder's alarm is built: same receiver, action, flags, and the event
        // id as request code. PendingIntent equality then matches the alarm that deletion must
        // cancel.
        PendingIntent pending = PendingIntent.getBroadcast(app, (int) rent.getEventId(), alarm, Utils.getPendingIntentFlags());
        alarms.set(AlarmManager.RTC_WAKEUP, rent.getStartTime(), pending);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the event id as the notification id, so deletion can cancel it by id.
        notifications.notify((int) rent.getEventId(), new NotificationCompat.Builder(app, "reminders")
                .setSmallIcon(R.drawable.ic_notification_icon).setContentTitle("Pay rent").build());
        assertEquals("Reminder", ((TextView) activity.findViewById(R.id.event_calendar_text)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.share_action);
        // The share goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Pay rent\n"));

        shadowOf(activity).clickMenuItem(R.id.delete_action);
        confirm(-1);
        // After deletion, the database, the alarm, the notification and the broadcast must all
        // reflect the removed reminder.
        assertTrue(new DatabaseHandler(app).getEvents().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().noneMatch(a -> pending.equals(a.operation)));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(List.of(rent.getEventId()), deleted);
    }
}
