/*
 * Broadcast receiver that turns system calendar reminders into the app's own notifications and
 * refreshes the event list widget when calendar data changes. onReceive first sets the number
 * locales and preferences, then stops unless an action is present and calendar read permission is
 * granted. For EVENT_REMINDER it finds the event ids whose alarm time equals the last segment of
 * the intent's data URI. It then loads each event's instance within the next seven days and posts
 * one notification per event, with a title and a time-range text. The locale and preference fields
 * are set in onReceive before the helpers read them.
 */
package com.selrelio.hijricalendar.receivers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.calendar.Reminder;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.utils.ViewUtil;
import com.selrelio.hijricalendar.widgets.EventListWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AlertReceiver extends BroadcastReceiver {
    /**
     * Set in each onReceive; notify reads the event ringtone setting from it.
     */
    private SharedPreferences mPrefs;
    /**
     * Locale used for Gregorian date text; initLocales sets it before any text is built.
     */
    private Locale mGregorianLocale;
    private Locale mTimeLocale;

    private String getContentText(Context context, CEvent event) {
        DateTime dateNow = new DateTime();
        DateTime startDate = new DateTime();
        startDate.setTimeInMillis(event.getBegin());
        boolean isToday = dateNow.equalsDate(startDate);
        // Tomorrow means a Julian day difference of exactly 1, so an event two or more days ahead
        // falls through to the date branch.
        boolean isTomorrow = startDate.getJulianDay() - dateNow.getJulianDay() == 1;
        String date = startDate.toString(mGregorianLocale, "MMM d");
        // The start uses "hh:mm" without AM/PM and the end uses "hh:mm a", giving for example
        // "09:00 - 10:30 AM".
        String start = startDate.toString(mTimeLocale, "hh:mm");
        // startDate is reused for the end time only after both begin-time strings have been taken
        // from it.
        startDate.setTimeInMillis(event.getEnd());
        String end = startDate.toString(mTimeLocale, "hh:mm a");
        String time = String.format(mTimeLocale, "%s - %s", start, end);
        // Today gives only the range; tomorrow puts the localised tomorrow label in front; later
        // days prefix the date, for example "Mar 5, 09:00 - 10:30 AM".
        if (!isToday) {
            if (isTomorrow) {
                String tomorrow = context.getString(R.string.tomorrow);
                time = String.format(mGregorianLocale, "%s, %s", tomorrow, time);
            } else {
                time = String.format(mGregorianLocale, "%s, %s", date, time);
            }
        }
        return time;
    }

    private ArrayList<Long> getEventIds(Context context, Uri uri) {
        ArrayList<Long> eventIds = new ArrayList<>();
        if (uri == null) return eventIds;
        // The reminder URI's last path segment is matched against CalendarAlerts.ALARM_TIME, so
        // every alert due at that moment is returned. One broadcast can therefore yield several
        // ids, and repeated ids are kept.
        String[] args = {uri.getLastPathSegment()};
        String[] proj = {CalendarContract.CalendarAlerts.EVENT_ID};
        String selection = CalendarContract.CalendarAlerts.ALARM_TIME + "=?";
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE, proj, selection, args, null);
        // A null URI or a null cursor gives an empty list, so onReceive then posts nothing.
        if (cursor == null) return eventIds;
        while (cursor.moveToNext()) {
            eventIds.add(cursor.getLong(0));
        }
        cursor.close();
        return eventIds;
    }

    private String getEventTitle(Context context, CEvent event) {
        String title;
        if (!TextUtils.isEmpty(event.getTitle())) {
            title = event.getTitle();
        } else {
            // Null or empty titles fall back to the localised no-title string.
            title = context.getString(R.string.no_title_label);
        }
        return title;
    }

    private void initLocales(Context context) {
        Settings.getHijriNumberLocale(context);
        mGregorianLocale = Settings.getGregorianNumberLocale(context);
        mTimeLocale = Settings.getTimeNumberLocale(context);
    }

    /**
     * Each event notification uses its event id as request code, so each event gets its own
     * PendingIntent carrying its own event_id.
     */
    private void notify(Context context, CEvent event) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an Activity from a receiver, and CLEAR_TASK makes
        // MainActivity open in a fresh task carrying the event_id extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("event_id", event.getEventId());
        intent.putExtra("time_in_millis", 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) event.getEventId(), intent, Utils.getPendingIntentFlags());
        String title = getEventTitle(context, event);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A ringtone stored under event_ringtone_uri takes priority; otherwise the system default
        // notification sound is used.
        Uri defaultSoundUri = Uri.parse(mPrefs.getString("event_ringtone_uri", alarmSound.toString()));
        String channelId = Utils.getEventChannelId(context);
        String time = getContentText(context, event);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(time)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // The notification is built first but only posted when POST_NOTIFICATIONS is granted;
        // otherwise the method returns without any error.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        // The event id cast to int is also the notification id, so a later reminder for the same
        // event replaces the earlier notification.
        notificationManagerCompat.notify((int) event.getEventId(), mBuilder.build());
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        initLocales(context);
        String action = intent.getAction();
        // The preferences must be loaded before the reminder loop, because notify reads the
        // ringtone from mPrefs.
        mPrefs = Preferences.getPrefs(context);
        boolean canRead = PermissionUtil.checkReadPermission(context);
        if (action == null || !canRead) {
            return;
        }
        // PROVIDER_CHANGED only refreshes the event list widget; no notification is posted for it.
        if (action.equalsIgnoreCase("android.intent.action.PROVIDER_CHANGED")) {
            ViewUtil.updateWidget(context, EventListWidget.class);
            return;
        }
        if (action.equalsIgnoreCase("android.intent.action.EVENT_REMINDER")) {
            for (long eventId : getEventIds(context, intent.getData())) {

                // The search window runs from the start of today to the end of the seventh day
                // after it, for example from Monday 00:00 to the end of the following Monday, and
                // it is rebuilt for each id.
                Calendar begin = new DateTime();
                DateUtil.setToStartOfDay(begin);
                long start = begin.getTimeInMillis();
                begin.add(Calendar.DAY_OF_MONTH, 7);
                DateUtil.setToEndOfDay(begin);
                long end = begin.getTimeInMillis();
                CEvent event = CalendarReader.getInstancesById(context, start, end, eventId);
                // This is reached when no instance was found.
                if (event == null) {
                    continue;
                }
                ArrayList<Reminder> reminders = Reminder.loadReminders(context, event.getEventId());
                // Finds the smallest reminder offset in minutes among the event's reminders;
                // Integer.MAX_VALUE remains when there are none or the list is null.
                int initUserReminder = Integer.MAX_VALUE;
                if (reminders != null) {
                    for (Reminder item : reminders) {
                        if (item.getMinutes() < initUserReminder) {
                            initUserReminder = item.getMinutes();
                        }
                    }
                }
                notify(context, event);
            }
        }
    }
}
