/*
 * Checks that the calendar-alert receiver turns one alert broadcast into one notification per
 * event whose reminder falls at that instant. It also checks that a provider-change broadcast
 * makes the receiver refresh the event list widget. setUp installs a device calendar with two
 * events that share a start and a 10-minute reminder. The test drives the receiver with explicit
 * broadcasts and idles before each set of assertions.
 */
package com.selrelio.hijricalendar.receivers;

import static com.selrelio.hijricalendar.Noon.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.Noon;
import com.selrelio.hijricalendar.calendar.DeviceCalendar;
import com.selrelio.hijricalendar.widgets.EventListWidget;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {

    /**
     * Ids the calendar returned for the two events. The notifications are looked up under these
     * ids cast to int.
     */
    private long id, standup;

    @Rule
    public final DefaultZone noon = Noon.rule();

    /** Two events at 14:00 today, each with a reminder 10 minutes before it. */
    @Before
    public void setUp() {
        DeviceCalendar calendar = DeviceCalendar.install();
        long me = calendar.addCalendar("me@example.com", "Me", 0xff3366cc, 700, true);
        id = calendar.addEvent(me, "Team meeting", at(0, 14, 0).getTimeInMillis(), at(0, 15, 30).getTimeInMillis(), false, null);
        calendar.addAlert(id, 10);
        standup = calendar.addEvent(me, "Standup", at(0, 14, 0).getTimeInMillis(), at(0, 14, 15).getTimeInMillis(), false, null);
        calendar.addAlert(standup, 10);
    }

    @Test
    public void calendarAlertNotifiesTheEventAndChangesRefreshTheWidget() {
        // The Uri path is the alert time in milliseconds: the shared start minus 600000 ms, which
        // is the 10 minutes given to addAlert. Both events' reminders match this instant.
        Uri alert = Uri.parse("content://com.android.calendar/" + (at(0, 14, 0).getTimeInMillis() - 600000));
        // The calendar provider's broadcast, as delivered to the receiver its manifest filter names.
        app().sendBroadcast(new Intent("android.intent.action.EVENT_REMINDER", alert).setClass(app(), AlertReceiver.class));
        // Lets the receiver's queued work finish so the notifications exist before they are read.
        idle();
        Notification shown = notifications().getNotification((int) id);
        assertEquals("Team meeting", shown.extras.getString(Notification.EXTRA_TITLE));
        // The body is the event's start and end in 12-hour form, so it depends on the zone the
        // rule sets.
        assertEquals("02:00 - 03:30 PM", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(id, shadowOf(shown.contentIntent).getSavedIntent().getLongExtra("event_id", 0));
        // The second event shares the alert time, so it gets its own notification under its own id
        // and does not replace the first.
        Notification other = notifications().getNotification((int) standup);
        assertEquals("Standup", other.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(standup, shadowOf(other.contentIntent).getSavedIntent().getLongExtra("event_id", 0));

        app().sendBroadcast(new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://com.android.calendar"))
                .setClass(app(), AlertReceiver.class));
        idle();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Only the last broadcast sent is checked, so the widget update has to come after anything
        // else the receiver sends.
        assertEquals(EventListWidget.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
    }
}
