/*
 * Sets one ReminderReceiver alarm per Saudi event at the configured hour and minute. Today's
 * events are armed only if that time is still ahead; tomorrow's are always armed. schedule gets
 * the events from SaudiEvents.getEvents and passes each event with its trigger time to setAlarm.
 */
package com.selrelio.hijricalendar.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.ReminderReceiver;

import java.util.List;

public class SAEventScheduler {

    private final Context mContext;

    public SAEventScheduler(Context context) {
        mContext = context;
    }

    /**
     * The event id is used both as the PendingIntent request code and as an extra, and the title
     * travels with it. The icon preference chooses the Utils helper in the same way as
     * PrayerScheduler.setAlarm.
     */
    private void setAlarm(CEvent event, DateTime calendar) {
        Intent i = new Intent(mContext, ReminderReceiver.class);
        i.setAction("com.selrelio.action.SA_EVENT_REMINDER");
        i.putExtra("event_id", event.getEventId());
        i.putExtra("time_in_millis", calendar.getTimeInMillis());
        i.putExtra("event_title", event.getTitle());
        PendingIntent finalPi = PendingIntent.getBroadcast(mContext,
            (int) event.getEventId(), i, Utils.getPendingIntentFlags());
        boolean hideAlarmIcon = Settings.getPrefs(mContext).getBoolean("reminder_hide_alarm_icon", false);
        if (hideAlarmIcon) {
            Utils.setAlarm(mContext, finalPi, calendar.getTimeInMillis());
        } else {
            Utils.setAlarmClock(mContext, finalPi, calendar.getTimeInMillis());
        }
    }

    public void schedule() {
        SharedPreferences preferences = Settings.getPrefs(mContext);
        if (!preferences.getBoolean("sa_event_reminder_enable", false)) {
            return;
        }
        int hour = preferences.getInt("sa_event_reminder_hour", 0);
        int min = preferences.getInt("sa_event_reminder_minute", 0);
        DateTime today = new DateTime();
        // Seconds since midnight are compared with the configured time. Example: 09:30 is 34,200
        // s, and at 10:00:00 the current value is 36,000, so today counts as passed. At exactly
        // 09:30:00 it does not.
        int timeInSeconds = today.getHourOfDay() * 60 * 60 + today.getMinute() * 60 + today.getSecond();
        // the reminder time for today has already passed
        boolean todayPassed = timeInSeconds > (hour * 60 * 60 + min * 60);
        // set events for today...
        today.convert(true);
        List<CEvent> events = SaudiEvents.getEvents(mContext, today);
        today.set(DateTime.HOUR_OF_DAY, hour);
        today.set(DateTime.MINUTE, min);
        today.set(DateTime.SECOND, 0);
        today.set(DateTime.MILLISECOND, 0);
        if (!todayPassed) {
            for (CEvent event : events) {
                setAlarm(event, today);
            }
        }
        // set events for tomorrow...
        today.add(DateTime.DATE, 1);
        today.convert(true);
        events = SaudiEvents.getEvents(mContext, today);
        today.set(DateTime.HOUR_OF_DAY, hour);
        today.set(DateTime.MINUTE, min);
        today.set(DateTime.SECOND, 0);
        today.set(DateTime.MILLISECOND, 0);
        for (CEvent event : events) {
            setAlarm(event, today);
        }
    }
}
