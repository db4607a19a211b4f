/*
 * Schedules and shows local event reminders. ACTION_SCHEDULE_ALARM, sent at boot and by a daily
 * alarm, schedules SA events and sets an alarm for each of today's and tomorrow's stored reminders
 * that has not passed yet. Each alarm later returns here as REMINDER_ALARM, which loads the event,
 * skips it if it was already notified on the current date, and posts a notification with a dismiss
 * and an optional snooze action. SA_EVENT_REMINDER shows a plain notification built only from the
 * intent extras. onReceive refreshes mCurrentDate first, and the past-time and same-date checks
 * read it.
 */
package com.selrelio.hijricalendar.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.AlarmActivity;
import com.selrelio.hijricalendar.activities.EventDetailsActivity;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.SAEventScheduler;
import com.selrelio.hijricalendar.utils.Utils;

import java.util.Calendar;
import java.util.List;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Holds the current time as of this onReceive; setAlarmByDay and handleReminderAlarm compare
     * against it, so it must be refreshed before either runs.
     */
    DateTime mCurrentDate = new DateTime();

    /**
     * Snooze count of the reminder being handled, taken from the incoming extras and copied into
     * the content, snooze and alarm-screen intents.
     */
    private int mSnoozeCount = 1;
    /**
     * Maximum number of snoozes from settings, where 0 means no limit; notify sets it before
     * normalNotification reads it.
     */
    private int mMaxSnoozeCount = 0;

    /**
     * Opens EventDetailsActivity in a fresh task with the event, its start time, event_type 1 and
     * the snooze count. It shares request code eventId with the dismiss and snooze intents, but
     * those are broadcasts to other components, so the three do not replace each other.
     */
    private PendingIntent getContentIntent(Context context, CEvent event,
                                           DateTime n) {
        // create the intent for the notification on click
        Intent i = new Intent(context, EventDetailsActivity.class);
        // flags to launch the activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("cevent", CEventUtil.toBundle(event));
        i.putExtra("time_in_millis", n.getTimeInMillis());
        i.putExtra("event_type", 1);
        i.putExtra("snooze_count", mSnoozeCount);

        int flags = Utils.getPendingIntentFlags();

        return PendingIntent.getActivity(context, (int) event.getEventId(), i,
                flags);
    }

    /**
     * event_type 1 makes DismissReceiver treat this as a reminder and cancel its pending alarm.
     * The same intent serves as the notification's delete intent and as its Dismiss button.
     */
    private PendingIntent getDismissIntent(Context context, CEvent event) {

        // create the intent
        Intent i = new Intent(context, DismissReceiver.class);
        i.putExtra("cevent", CEventUtil.toBundle(event));
        i.putExtra("event_type", 1);

        int flags = Utils.getPendingIntentFlags();

        return PendingIntent.getBroadcast(context, (int) event.getEventId(), i,
                flags);
    }

    /**
     * Returns the raw list from the database; callers cast each element to CEvent.
     */
    private List getReminderByDate(Context context, DateTime dt) {
        DatabaseHandler db = new DatabaseHandler(context);
        List reminders = db.getEventsByDay(dt);
        db.close();
        return reminders;
    }

    private PendingIntent getSnoozeIntent(Context context, CEvent event) {
        Intent i = new Intent(context, SnoozeReceiver.class);
        i.putExtra("cevent", CEventUtil.toBundle(event));
        i.putExtra("event_type", 1);
        i.putExtra("snooze_count", mSnoozeCount);

        int flags = Utils.getPendingIntentFlags();

        return PendingIntent.getBroadcast(context, (int) event.getEventId(), i,
                flags);
    }

    private String getTitle(Context context, CEvent event) {
        if (TextUtils.isEmpty(event.getTitle())) {
            return context.getString(R.string.no_title_label);
        } else {
            return event.getTitle();
        }
    }


    private void handleReminderAlarm(Context context, Bundle extras) {
        if (extras == null) {
            return;
        }
        DatabaseHandler db = new DatabaseHandler(context);

        // A missing snooze_count means the first showing, counted as 1.
        int snoozeCount = extras.getInt("snooze_count", 1);
        mSnoozeCount = snoozeCount;

        long id = extras.getLong("event_id");

        CEvent reminder = db.getEventById(id);
        if (reminder == null) {
            return;
        }

        // lastNotify holds epoch milliseconds as a string, written by notify and by
        // DismissReceiver. If it falls on today's date the reminder is dropped: a reminder
        // dismissed at 09:00 that fires again at 18:00 the same day gives no second notification.
        // A value that fails to parse is ignored, and the notification goes ahead.
        String lastNotify = reminder.getLastNotify();
        if (!TextUtils.isEmpty(lastNotify)) {
            DateTime lastNotifyDate = new DateTime();
            try {
                lastNotifyDate.setTimeInMillis(Long.parseLong(lastNotify));
                if (lastNotifyDate.equalsDate(mCurrentDate)) {
                    // ignore this notification
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        notify(context, reminder);
    }

    private void handleSAEventReminder(Context context, Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // Every value comes from the extras: a missing title shows as empty, a missing id becomes
        // 1 and a missing time falls back to now.
        String title = bundle.getString("event_title", "");
        long eventId = bundle.getLong("event_id", 1);
        long startTime = bundle.getLong("time_in_millis", System.currentTimeMillis());

        DateTime date = new DateTime();
        date.setTimeInMillis(startTime);

        // Picks the 24-hour pattern when the user setting asks for it, otherwise the 12-hour
        // pattern with an AM/PM marker.
        String timeFormat = "hh:mm a";
        if (Settings.use24Hour(context)) {
            timeFormat = "HH:mm";
        }


        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String ri = Settings.getPrefs(context).getString(
                "reminder_ringtone_uri",
                defaultRingtoneUri.toString()
        );
        Uri uri = Uri.parse(ri);

        String text = date.toString(timeFormat);

        // Tapping opens MainActivity in a fresh task; the event id is both the request code and
        // the notification id.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, (int) eventId, intent, Utils.getPendingIntentFlags()
        );

        String channelId = Utils.getReminderChannelId(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(uri)
                .setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_notification_icon);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // From API 33, posting needs the POST_NOTIFICATIONS runtime permission; without it the
        // notification is skipped without any message.
        if (Build.VERSION.SDK_INT < 33 || PermissionUtil.checkPostNotificationsPermission(context)) {
            notificationManager.notify((int) eventId, builder.build());
        }
    }

    private void normalNotification(Context context, CEvent event, int mode) {

        DateTime date = new DateTime();
        date.setTimeInMillis(event.getStartTime());

        PendingIntent pendingIntent = getContentIntent(context, event, date);
        String title = getTitle(context, event);

        SharedPreferences prefs = Preferences.getPrefs(context);
        String uri = prefs.getString(
                "reminder_ringtone_uri",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()
        );

        // build the notification
        String channelId = Utils.getReminderChannelId(context);

        // Snooze is hidden only once a positive limit is exceeded. With a limit of 3, counts 1 to
        // 3 keep the button and count 4 hides it; a limit of 0 never hides it.
        boolean hideSnooze = mMaxSnoozeCount > 0 && mMaxSnoozeCount < mSnoozeCount;


        PendingIntent dismissIntent = getDismissIntent(context, event);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(DateUtil.timeFormat(context, date))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(Uri.parse(uri))
                .setDeleteIntent(dismissIntent)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setShowWhen(false)
                .setContentIntent(pendingIntent);

        PendingIntent snoozeIntent = getSnoozeIntent(context, event);
        builder.addAction(R.drawable.ic_alarm_off_white, context.getString(R.string.dismiss_label),
                dismissIntent);

        if (!hideSnooze) {
            builder.addAction(R.drawable.ic_snooze_white, context.getString(R.string.snooze_label),
                    snoozeIntent);
        }

        builder.setSmallIcon(R.drawable.ic_notification_icon);

        // Mode 1 (alarm) opens the full-screen AlarmActivity over the notification.
        if (mode == 1) {
            Intent alarm = new Intent(context, AlarmActivity.class);
            alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarm.putExtra("cevent", CEventUtil.toBundle(event));
            alarm.putExtra("event_type", 1);
            alarm.putExtra("snooze_count", mSnoozeCount);
            builder.setFullScreenIntent(PendingIntent.getActivity(context, (int) event.getEventId(),
                    alarm, Utils.getPendingIntentFlags()), true);
        }

        // notify the user
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // cancel old one
        notificationManager.cancel((int) event.getEventId());
        // dispatch the notification
        if (Build.VERSION.SDK_INT < 33 || PermissionUtil.checkPostNotificationsPermission(context)) {
            notificationManager.notify((int) event.getEventId(), builder.build());
        }
    }

    /**
     * The mode comes from local_reminder_mode, 0 by default, while 1 adds the full-screen alarm.
     * After posting, lastNotify is set to now and saved, so handleReminderAlarm ignores further
     * alarms for this event until the date changes.
     */
    private void notify(Context context, CEvent reminder) {

        SharedPreferences prefs = Settings.getPrefs(context);
        int mode = Preferences.strToInt(prefs, "local_reminder_mode", 0);

        mMaxSnoozeCount = Preferences.strToInt(prefs, "reminder_max_snooze_count", 0);

        normalNotification(context, reminder, mode);

        DatabaseHandler db = new DatabaseHandler(context);
        reminder.setLastNotify("" + System.currentTimeMillis());
        db.update(reminder);
    }

    /**
     * Moves the given date to the event's start hour and minute with seconds zeroed, changing the
     * caller's object. For example, an event starting at 07:30 handled at 09:00 is skipped for
     * today but set for tomorrow at 07:30, since only tomorrow's copy is later than mCurrentDate.
     */
    private void setAlarmByDay(Context context, CEvent event, DateTime date) {
        DateTime hm = new DateTime();
        hm.setTimeInMillis(event.getStartTime());
        date.set(Calendar.HOUR_OF_DAY, hm.getHourOfDay());
        date.set(Calendar.MINUTE, hm.getMinute());
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        // check if the minute passed
        if (date.getTimeInMillis() < mCurrentDate.getTimeInMillis()) {
            return;
        }

        // create the intent
        Intent i = new Intent(context, ReminderReceiver.class);
        i.setAction("com.selrelio.action.REMINDER_ALARM");
        i.putExtra("event_id", event.getEventId());
        // Tomorrow's alarm gets its own PendingIntent, so it does not replace today's.
        if (date.getJulianDay() != mCurrentDate.getJulianDay()) {
            i.setData(Uri.fromParts("tomorrow", String.valueOf(event.getEventId()), null));
        }

        int flags = Utils.getPendingIntentFlags();

        // For today's alarm, component, action and request code must match
        // DismissReceiver.handleReminderDismiss, or that cancel will miss this alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) event.getEventId(), i,
                flags);

        // reminder_hide_alarm_icon chooses Utils.setAlarm over Utils.setAlarmClock; both get the
        // same PendingIntent and trigger time.
        SharedPreferences prefs = Settings.getPrefs(context);
        if (prefs.getBoolean("reminder_hide_alarm_icon", false)) {
            Utils.setAlarm(context, pi, date.getTimeInMillis());
        } else {
            Utils.setAlarmClock(context, pi, date.getTimeInMillis());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Bundle extras = intent.getExtras();

        mCurrentDate.setTimeInMillis(System.currentTimeMillis());

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Runs nightly and at boot. Because the past-time check skips reminders already due, each
        // run registers only upcoming ones, and tomorrow's alarms use separate PendingIntents.
        if (action.equalsIgnoreCase("com.selrelio.action.ACTION_SCHEDULE_ALARM")) {
            // schedule the SA events
            new SAEventScheduler(context).schedule();

            // setAlarmByDay changes today to each event's time, but only its date matters
            // afterwards, so adding one day still gives tomorrow's date.
            DateTime today = new DateTime();
            // get today reminders
            List reminders = getReminderByDate(context, today);
            if (reminders != null) {
                for (int i = 0; i < reminders.size(); i++) {
                    setAlarmByDay(context, (CEvent) reminders.get(i), today);
                }
            }

            today.add(Calendar.DAY_OF_MONTH, 1);
            // get tomorrow reminders
            reminders = getReminderByDate(context, today);
            if (reminders != null) {
                for (int i = 0; i < reminders.size(); i++) {
                    setAlarmByDay(context, (CEvent) reminders.get(i), today);
                }
            }
        } else if (action.equalsIgnoreCase("com.selrelio.action.REMINDER_ALARM")) {
            // show notification
            handleReminderAlarm(context, extras);
        } else if ("com.selrelio.action.SA_EVENT_REMINDER".equalsIgnoreCase(action)) {
            handleSAEventReminder(context, extras);
        }
    }
}
