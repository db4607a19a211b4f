/*
 * Re-arms the app's alarms once the device has finished booting; onReceive ignores every other
 * action. It registers three repeating alarms: a daily prayer-scheduling broadcast to
 * AthanReceiver near 00:40, a one-minute widget refresh to WidgetsUpdateReceiver, and a daily
 * 23:30 ACTION_SCHEDULE_ALARM broadcast to ReminderReceiver. It then runs PrayerScheduler, starts
 * the background service and sends ACTION_SCHEDULE_ALARM once right away. Each alarm's
 * PendingIntent has its own request code (13, 9, 10), so resetting one leaves the others in place.
 */
package com.selrelio.hijricalendar.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.utils.PrayerScheduler;
import com.selrelio.hijricalendar.utils.ServiceUtils;
import com.selrelio.hijricalendar.utils.Utils;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Sets the first trigger to 00:40 of the current day. If boot happens after that, the trigger
     * time is already past, so AlarmManager delivers the first broadcast promptly and then repeats
     * it roughly once a day.
     */
    private void initPrayerRepeatAlarm(Context context) {
        DateTime now = new DateTime();
        // schedule every 12:40 a.m
        now.set(DateTime.HOUR_OF_DAY, 0);
        now.set(DateTime.MINUTE, 40);
        now.set(DateTime.SECOND, 0);
        now.set(DateTime.MILLISECOND, 0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent updateIntent = new Intent(context, AthanReceiver.class);
        updateIntent.setAction("com.selrelio.action.ACTION_SCHEDULE_PRAYER");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 13,
                updateIntent, Utils.getPendingIntentFlags());
        if (alarmManager != null) {
            // Cancelling first drops any alarm registered earlier for the same target, action and
            // request code 13 before registering it again.
            alarmManager.cancel(pendingIntent);
            // fire the broadcast every 24 hours
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        }
    }

    /**
     * Refreshes widgets on a one-minute cadence starting now: INTERVAL_FIFTEEN_MINUTES / 15 is
     * 900000 / 15 = 60000 ms. ELAPSED_REALTIME does not wake the device, so while it sleeps the
     * broadcast waits until the device wakes.
     */
    private void initRepeatAlarm(Context context) {
        Intent alarmIntent = new Intent(context, WidgetsUpdateReceiver.class);
        alarmIntent.setAction("com.selrelio.action.UPDATE_WIDGETS");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 9,
                alarmIntent, Utils.getPendingIntentFlags());
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // fire the broadcast every 60 seconds
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(),
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15, pendingIntent);
        }
    }

    private void initRepeatAlarms(Context context) {
        initPrayerRepeatAlarm(context);
        initRepeatAlarm(context);
        setAlarm(context);
    }

    /**
     * Sends ACTION_SCHEDULE_ALARM immediately so that today's and tomorrow's reminders are set at
     * boot instead of waiting for the 23:30 alarm from setAlarm.
     */
    private void scheduleReminders(Context context) {
        Intent schedule = new Intent(context, ReminderReceiver.class);
        schedule.setAction("com.selrelio.action.ACTION_SCHEDULE_ALARM");
        context.sendBroadcast(schedule);
    }

    /**
     * Sends ACTION_SCHEDULE_ALARM to ReminderReceiver daily at 23:30, which sets up the next day's
     * reminder alarms; request code 10 keeps this alarm apart from the other two repeating alarms.
     */
    private void setAlarm(Context context) {
        DateTime date = new DateTime();
        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 30);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, ReminderReceiver.class);
        i.setAction("com.selrelio.action.ACTION_SCHEDULE_ALARM");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10, i,
                Utils.getPendingIntentFlags());

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    date.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action)) {

                initRepeatAlarms(context);

                PrayerScheduler.schedule(context);

                // A failure to start the service is printed and swallowed so that
                // scheduleReminders below still runs.
                try {
                    ServiceUtils.startService(context);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            scheduleReminders(context);
        }
    }

}
