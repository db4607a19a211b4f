/*
 * Handles a reminder notification being dismissed or swiped away. onReceive rebuilds the event
 * from the cevent bundle, and for any event_type other than 0 it cancels the event's pending
 * REMINDER_ALARM. It then removes the notification, closes any open AlarmActivity and saves the
 * current time as the event's lastNotify, so ReminderReceiver skips another reminder for that
 * event on the same date.
 */
package com.selrelio.hijricalendar.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.selrelio.hijricalendar.activities.AlarmActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.Utils;

public class DismissReceiver extends BroadcastReceiver {

    private void handleEventDismiss(Context context, CEvent event) {

    }

    /**
     * Rebuilds the PendingIntent with the same component, action and request code that
     * ReminderReceiver.setAlarmByDay uses for today's alarm, so that cancel can match it.
     * Tomorrow's alarm carries a data URI and is not matched here.
     */
    private void handleReminderDismiss(Context context, CEvent event) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // create the intent
        Intent i = new Intent(context, ReminderReceiver.class);
        i.setAction("com.selrelio.action.REMINDER_ALARM");
        i.putExtra("event_id", event.getEventId());

        int flags = Utils.getPendingIntentFlags();

        PendingIntent pi = PendingIntent.getBroadcast(context, (int) event.getEventId(),
                i, flags);
        // cancel the reminder alarm
        am.cancel(pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        Bundle b = extras.getBundle("cevent");
        // event_type must hold an Integer because the cast below unboxes it; 0 selects the event
        // path and any other value means a reminder.
        Object eventType = extras.get("event_type");
        if (b == null || eventType == null) {
            return;
        }

        CEvent event = new CEvent();
        CEventUtil.copyEvent(b, event);

        if ((int) eventType == 0) {
            handleEventDismiss(context, event);
        } else {
            handleReminderDismiss(context, event);
        }

        // cancel the notification and dispose it from the notification manager
        notificationManager.cancel((int) event.getEventId());

        try {
            if (AlarmActivity.getInstance() != null) {
                AlarmActivity.getInstance().finish();
            }
        } catch (Exception ignore) {
        }

        DatabaseHandler db = new DatabaseHandler(context);
        event.setLastNotify("" + System.currentTimeMillis());
        db.update(event);
    }

}
