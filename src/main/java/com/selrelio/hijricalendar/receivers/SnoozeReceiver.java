package com.selrelio.hijricalendar.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.Utils;

/**
 * Handles the snooze action of reminder notifications and the alarm screen. The notification is
 * cancelled and ReminderReceiver's REMINDER_ALARM is armed again after "reminder_snooze_minutes"
 * with the next snooze count. An event_type of 0 (a calendar event) is only cancelled, as in
 * DismissReceiver.
 */
public class SnoozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        Bundle b = extras.getBundle("cevent");
        if (b == null) {
            return;
        }
        CEvent event = new CEvent();
        CEventUtil.copyEvent(b, event);

        NotificationManagerCompat.from(context).cancel((int) event.getEventId());

        if (extras.getInt("event_type", 1) == 0) {
            return;
        }

        // ReminderReceiver skips a reminder whose last_notify is today, so the stamp written when
        // it was shown is cleared; it is written again when the snoozed alarm shows it.
        DatabaseHandler db = new DatabaseHandler(context);
        CEvent reminder = db.getEventById(event.getEventId());
        if (reminder == null) {
            db.close();
            return;
        }
        reminder.setLastNotify("");
        db.update(reminder);
        db.close();

        Intent i = new Intent(context, ReminderReceiver.class);
        i.setAction("com.selrelio.action.REMINDER_ALARM");
        // The data makes this PendingIntent differ from the daily one of setAlarmByDay, so the
        // snooze does not replace the reminder's alarm for tomorrow.
        i.setData(Uri.fromParts("snooze", String.valueOf(event.getEventId()), null));
        i.putExtra("event_id", event.getEventId());
        i.putExtra("snooze_count", extras.getInt("snooze_count", 1) + 1);
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) event.getEventId(), i,
                Utils.getPendingIntentFlags());

        SharedPreferences prefs = Settings.getPrefs(context);
        long time = System.currentTimeMillis()
                + Preferences.strToInt(prefs, "reminder_snooze_minutes", 5) * 60000L;
        // Same choice between the two alarm kinds as ReminderReceiver.setAlarmByDay.
        if (prefs.getBoolean("reminder_hide_alarm_icon", false)) {
            Utils.setAlarm(context, pi, time);
        } else {
            Utils.setAlarmClock(context, pi, time);
        }
    }
}
