/*
 * Drives the quick task bar. StatusBarService posts a foreground notification whose small view
 * titles the next event and whose big view lists today's events. ActionsReceiver forwards button
 * actions to the service or opens the editor. The test then checks that a time tick rebuilds the
 * notification and that an event-changed local broadcast refreshes the list.
 */
package com.selrelio.hijricalendar.services;

import static com.selrelio.hijricalendar.Noon.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.Noon;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.ReminderEditorActivity;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.ActionsReceiver;
import com.selrelio.hijricalendar.utils.DatabaseHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StatusBarServiceTest {

    @Rule
    public final DefaultZone noon = Noon.rule();

    private static Notification bar() {
        // The quick task bar's notification is posted under id 1339.
        return notifications().getNotification(1339);
    }

    private static String title() {
        View small = bar().contentView.apply(app(), null);
        return ((TextView) small.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Counts the rows built into the big view's event container, one per listed event.
     */
    private static int rows() {
        ViewGroup list = bar().bigContentView.apply(app(), null).findViewById(R.id.event_container);
        return list.getChildCount();
    }

    /**
     * Sends an action to ActionsReceiver and returns the service it started, or null if it started
     * none.
     */
    private static Intent sentToService(String action) {
        app().sendBroadcast(new Intent(app(), ActionsReceiver.class).setAction(action));
        idle();
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void quickTaskBarListsTodayAndFollowsItsButtonsAndChanges() {
        saveReminder("Call home", at(0, 13, 30), null);
        long dentist = saveReminder("Dentist", at(0, 15, 0), null);
        saveReminder("Tomorrow", at(1, 9, 0), null);
        ServiceController<StatusBarService> controller = Robolectric.buildService(StatusBarService.class).create().startCommand(0, 1);
        // The service's foreground notification is the very object posted under 1339.
        assertSame(bar(), shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals("Call home", title());
        // Only the two reminders on the first day are rows; the third is left out.
        assertEquals(2, rows());

        // A saved event asks for the next one: the bar's service is started only while switched on.
        assertNull(sentToService("com.selrelio.action.DISPLAY_NEXT_EVENT_ACTION"));
        // The attempt above started nothing while the bar was off. Switching it on lets the same
        // action start the service.
        Settings.getPrefs(app()).edit().putBoolean("enable_quick_task_bar", true).commit();
        Intent next = sentToService("com.selrelio.action.DISPLAY_NEXT_EVENT_ACTION");
        // Robolectric does not run the started service, so the returned intent is fed back to the
        // controller as a second start command.
        controller.withIntent(next).startCommand(0, 2);
        // The next-event action moves the title from the first event to the second.
        assertEquals("Dentist", title());

        Notification before = bar();
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        // A time tick builds a new notification object instead of keeping the old one.
        assertNotSame(before, bar());

        new DatabaseHandler(app()).delete(dentist);
        // Sent through LocalBroadcastManager, which is the channel the service refreshes its list
        // from.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.selrelio.EVENT_CHANGED"));
        idle();
        assertEquals(1, rows());

        app().sendBroadcast(new Intent(app(), ActionsReceiver.class).setAction("add_reminder"));
        idle();
        Intent editor = shadowOf(app()).getNextStartedActivity();
        assertEquals(ReminderEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor opens with a time 15 minutes (900000 ms) from now, within one minute.
        assertEquals(System.currentTimeMillis() + 900000, editor.getLongExtra("time_in_millis", 0), 60000);
        // Destroying the service lets it release what it registered while running.
        controller.destroy();
    }
}
