/*
 * Follows a local reminder through ReminderReceiver. The schedule action arms REMINDER_ALARMs, and
 * a fired alarm posts a notification whose actions snooze or dismiss it; in alarm mode it opens
 * AlarmActivity instead. Helpers find armed alarms by event id and fire them either as
 * PendingIntents or as direct broadcasts, idling after each so the receiver's work is done.
 * Dismissal is seen through the last-notify time stored in the database.
 */
package com.selrelio.hijricalendar.receivers;

import static com.selrelio.hijricalendar.Noon.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.Chronometer;
import android.widget.TextView;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.Noon;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.AlarmActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.DatabaseHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {

    @Rule
    public final DefaultZone noon = Noon.rule();

    /** Trigger times of the armed REMINDER_ALARMs of one reminder, latest armed first. */
    private static List<ScheduledAlarm> armed(long id) {
        // Keeps only REMINDER_ALARMs whose event_id extra matches. An intent without that extra
        // reads 0 and so does not match a saved id.
        List<ScheduledAlarm> list = new ArrayList<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if ("com.selrelio.action.REMINDER_ALARM".equals(i.getAction()) && i.getLongExtra("event_id", 0) == id) {
                list.add(a);
            }
        }
        return list;
    }

    private static void send(PendingIntent pi) throws Exception {
        // Fires the stored PendingIntent as the system would, so the receiver gets exactly the
        // intent that was armed, extras included.
        pi.send();
        idle();
    }

    /**
     * Builds the broadcast an armed alarm carries, with an explicit snooze count. Returns the
     * notification posted under the event id, or null if none was posted.
     */
    private static Notification alarmFires(long id, int snoozeCount) {
        app().sendBroadcast(new Intent(app(), ReminderReceiver.class).setAction("com.selrelio.action.REMINDER_ALARM")
                .putExtra("event_id", id).putExtra("snooze_count", snoozeCount));
        idle();
        return notifications().getNotification((int) id);
    }

    private static long lastNotify(long id) {
        // The stored last-notify value is a string of milliseconds; a value that is not numeric
        // would throw here.
        return Long.parseLong(new DatabaseHandler(app()).getEventById(id).getLastNotify());
    }

    @Test
    public void remindersAreArmedNotifiedSnoozedAndDismissed() throws Exception {
        long once = saveReminder("Call home", at(0, 13, 30), null);
        long daily = saveReminder("Walk", at(0, 14, 0), "FREQ=DAILY;DTSTART=1;BYDAY=MO;");

        app().sendBroadcast(new Intent(app(), ReminderReceiver.class).setAction("com.selrelio.action.ACTION_SCHEDULE_ALARM"));
        idle();
        // The one-off reminder gets a single alarm at its own time.
        assertEquals(1, armed(once).size());
        assertEquals(at(0, 13, 30).getTimeInMillis(), armed(once).get(0).triggerAtTime);
        List<ScheduledAlarm> walk = armed(daily);
        assertEquals(2, walk.size());
        // The repeating reminder gets two alarms. Adding both trigger times compares them without
        // depending on the order they are listed in.
        assertEquals(at(1, 14, 0).getTimeInMillis() + at(0, 14, 0).getTimeInMillis(), walk.get(0).triggerAtTime + walk.get(1).triggerAtTime);

        send(armed(once).get(0).operation);
        Notification shown = notifications().getNotification((int) once);
        assertEquals("Call home", shown.extras.getString(Notification.EXTRA_TITLE));
        // Index 0 dismisses and index 1 snoozes, as the steps below use them.
        assertEquals(2, shown.actions.length);

        long now = System.currentTimeMillis();
        send(shown.actions[1].actionIntent);
        assertNull(notifications().getNotification((int) once));
        ScheduledAlarm snoozed = armed(once).get(0);
        // Snoozing hides the notification and re-arms it about 5 minutes ahead. The 60000 ms delta
        // absorbs clock movement.
        assertEquals(now + 5 * 60000L, snoozed.triggerAtTime, 60000);

        send(snoozed.operation);
        shown = notifications().getNotification((int) once);
        send(shown.actions[0].actionIntent);
        assertNull(notifications().getNotification((int) once));
        // Dismissing records the current time as the last notify time.
        assertEquals(now, lastNotify(once), 60000);
        // After dismissal, a further firing posts nothing.
        assertNull(alarmFires(once, 1));
    }

    @Test
    public void alarmModeOpensAlarmScreenThatSnoozesByItselfAndDismisses() throws Exception {
        // Reminder mode "1" shows the alarm screen, and "1" minute is how long it rings before
        // snoozing itself.
        Preferences.getPrefs(app()).edit().putString("local_reminder_mode", "1")
                .putString("alarm_duration_minutes", "1").apply();
        long id = saveReminder("Medicine", at(0, 13, 30), null);
        Notification shown = alarmFires(id, 1);
        Intent screen = shadowOf(shown.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());

        // The screen shows over the lock screen.
        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        assertEquals("Medicine", ((TextView) alarm.findViewById(R.id.title1)).getText().toString());
        // A minute of chronometer ticks (the window stays hidden here, so they are delivered by hand).
        Chronometer clock = alarm.findViewById(R.id.chronometer1);
        // A chronometer ticks once a second, so 60 ticks make up the one-minute duration set
        // above.
        for (int i = 0; i < 60; i++) clock.getOnChronometerTickListener().onChronometerTick(clock);
        idle();
        assertTrue(alarm.isFinishing());
        assertNull(notifications().getNotification((int) id));
        Intent again = shadowOf(armed(id).get(0).operation).getSavedIntent();
        // The self-snooze re-arms with the count raised from 1 to 2.
        assertEquals(2, again.getIntExtra("snooze_count", 0));

        // A fresh screen is built from the same intent, since the first one has finished.
        alarm = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        alarm.findViewById(R.id.dismiss_button).performClick();
        idle();
        assertTrue(alarm.isFinishing());
        assertEquals(System.currentTimeMillis(), lastNotify(id), 60000);
    }

    @Test
    public void snoozeIsOfferedUpToTheLimit() {
        Preferences.getPrefs(app()).edit().putString("reminder_max_snooze_count", "2").apply();
        // With a limit of 2, a firing at count 2 still offers snooze (two actions), while a firing
        // at count 3 offers only one action.
        assertEquals(2, alarmFires(saveReminder("A", at(0, 13, 0), null), 2).actions.length);
        assertEquals(1, alarmFires(saveReminder("B", at(0, 13, 0), null), 3).actions.length);
    }

    @Test
    public void dayQueryMatchesRepeatRules() {
        DateTime today = at(0, 9, 0);
        String[] days = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the codes. The modulo
        // picks the following weekday and wraps Saturday (7) to index 0, SU.
        String todayCode = days[today.get(DateTime.DAY_OF_WEEK) - 1];
        String otherCode = days[today.get(DateTime.DAY_OF_WEEK) % 7];
        saveReminder("weekly today", at(-7, 9, 0), "FREQ=WEEKLY;DTSTART=1;BYDAY=" + todayCode + ";");
        saveReminder("weekly other day", at(-7, 9, 0), "FREQ=WEEKLY;DTSTART=1;BYDAY=" + otherCode + ";");
        saveReminder("monthly", at(-40, 9, 0), "FREQ=MONTHLY;DTSTART=1;BYMONTHDAY=" + today.getDay() + ";");
        saveReminder("once yesterday", at(-1, 9, 0), null);
        // This series starts in the future, so it is not listed for today.
        saveReminder("later", at(2, 9, 0), "FREQ=DAILY;DTSTART=1;BYDAY=MO;");
        DatabaseHandler db = new DatabaseHandler(app());
        CEvent allDay = db.getEventById(saveReminder("all-day daily", at(0, 9, 0), "FREQ=DAILY;DTSTART=1;BYDAY=MO;"));
        // The all-day flag is set on the stored event by an update after it was saved.
        allDay.setAllDay(true);
        db.update(allDay);

        List<String> titles = new ArrayList<>();
        for (Object o : db.getEventsByDay(at(0, 9, 0))) titles.add(((CEvent) o).getTitle());
        // Yesterday's one-off, the weekly rule on another weekday and the future series are all
        // left out. The remaining titles must come back in this order.
        assertEquals(List.of("weekly today", "monthly", "all-day daily"), titles);
    }
}
