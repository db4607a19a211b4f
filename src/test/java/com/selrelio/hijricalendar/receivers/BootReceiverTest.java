/*
 * Checks that the boot-completed broadcast re-arms the app's alarms and starts the quick task bar
 * service when its preference is on. The test saves one reminder, sends the boot broadcast, then
 * indexes every scheduled alarm by its intent's action so each can be checked by name.
 */
package com.selrelio.hijricalendar.receivers;

import static com.selrelio.hijricalendar.Noon.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.Noon;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.services.StatusBarService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Rule
    public final DefaultZone noon = Noon.rule();

    @Test
    public void bootArmsAlarmsAndStartsTheQuickTaskBar() {
        // apply updates the in-memory preferences at once, so the receiver sees the flag when the
        // broadcast runs.
        Preferences.getPrefs(app()).edit().putBoolean("enable_quick_task_bar", true).apply();
        long id = saveReminder("Call home", at(0, 13, 30), null);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        Map<String, ScheduledAlarm> byAction = new HashMap<>();
        // The map is keyed by action, so if two alarms share an action only the last one listed is
        // kept.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            byAction.put(shadowOf(a.operation).getSavedIntent().getAction(), a);
        }
        ScheduledAlarm reminder = byAction.get("com.selrelio.action.REMINDER_ALARM");
        assertEquals(id, shadowOf(reminder.operation).getSavedIntent().getLongExtra("event_id", 0));
        assertEquals(at(0, 13, 30).getTimeInMillis(), reminder.triggerAtTime);
        // Both the reminder-scheduling alarm and the prayer-scheduling alarm repeat once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, byAction.get("com.selrelio.action.ACTION_SCHEDULE_ALARM").interval);
        assertEquals(at(0, 23, 30).getTimeInMillis(), byAction.get("com.selrelio.action.ACTION_SCHEDULE_ALARM").triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, byAction.get("com.selrelio.action.ACTION_SCHEDULE_PRAYER").interval);
        assertNotNull(byAction.get("com.selrelio.action.UPDATE_WIDGETS"));
        // Only the next started service is read, so StatusBarService has to be the first one not
        // yet read.
        assertEquals(StatusBarService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
