/*
 * Static helpers for alarms, notification channels, status-bar icons, coordinate text and small
 * conversions. The two channel getters build their ids from a stored number and create the channel
 * on first use through createChannel, so callers can post to the returned id at once. setAlarm and
 * getPendingIntentFlags branch on API level to meet the rules of newer platform versions; the
 * other helpers are independent.
 */
package com.selrelio.hijricalendar.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;

import java.util.List;
import java.util.Locale;

public abstract class Utils {

    /** Result of computeDistanceAndBearing. */
    public static class DistanceBearing {
        /** Initial bearing in degrees east of true north, -180..180. */
        public float mInitialBearing;
    }

    /**
     * FLAG_UPDATE_CURRENT, so new extras replace old ones; mutable on API 31+, which the widget
     * list template needs for its rows' fill-in extras.
     */
    public static int getPendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_MUTABLE exists only from API 31; before that a PendingIntent is mutable unless
        // marked immutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    /** An exact alarm, or an inexact one when exact alarms are not allowed (API 31+). */
    public static void setAlarm(Context context, PendingIntent pendingIntent, long timeInMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // canScheduleExactAlarms exists only from API 31, so the version test must come first; the
        // && skips the call on older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // Both branches use the allow-while-idle form, so the alarm can fire in Doze.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
    }

    /** An alarm clock, shown with the system alarm icon. */
    public static void setAlarmClock(Context context, PendingIntent pendingIntent, long timeInMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The null show intent leaves the system with no screen of its own to open for this alarm.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeInMillis, null), pendingIntent);
    }

    /** "reminder_channel_N", created first if it does not exist yet. */
    public static String getReminderChannelId(Context context) {
        // A channel's sound is fixed once it is created, so a different stored number yields a
        // different id and thus a fresh channel built from the current ringtone preference.
        String channelId = "reminder_channel_" + Preferences.getPrefs(context).getInt("reminder_channel_number", 1);
        createChannel(context, channelId, context.getString(R.string.reminder_notifications_label), "reminder_ringtone_uri");
        return channelId;
    }

    /** "event_channel_N", created first if it does not exist yet. */
    public static String getEventChannelId(Context context) {
        String channelId = "event_channel_" + Preferences.getPrefs(context).getInt("event_channel_number", 1);
        createChannel(context, channelId, context.getString(R.string.calendar_notifications_label), "event_ringtone_uri");
        return channelId;
    }

    /** Same channel settings as AppPreferenceActivity uses when it rebuilds a channel. */
    private static void createChannel(Context context, String channelId, String name, String ringtoneKey) {
        // Channels exist only from API 26; on older systems nothing is created, but the id is
        // still returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is left untouched, so any later changes to it are kept.
        if (manager == null || manager.getNotificationChannel(channelId) != null) return;
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        SharedPreferences prefs = Preferences.getPrefs(context);
        // Without a stored ringtone the system default notification sound is used.
        String ringtone = prefs.getString(ringtoneKey,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        channel.enableLights(true);
        channel.enableVibration(true);
        // The alarm usage attributes go with the sound.
        channel.setSound(Uri.parse(ringtone), new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build());
        manager.createNotificationChannel(channel);
    }

    /** The status-bar icon showing Hijri day 1..30; the plain icon for any other day. */
    public static int getNotificationIconResIdByDay(int hijriDay) {
        int[] icons = {R.drawable.ic_notification_icon_1, R.drawable.ic_notification_icon_2,
                R.drawable.ic_notification_icon_3, R.drawable.ic_notification_icon_4,
                R.drawable.ic_notification_icon_5, R.drawable.ic_notification_icon_6,
                R.drawable.ic_notification_icon_7, R.drawable.ic_notification_icon_8,
                R.drawable.ic_notification_icon_9, R.drawable.ic_notification_icon_10,
                R.drawable.ic_notification_icon_11, R.drawable.ic_notification_icon_12,
                R.drawable.ic_notification_icon_13, R.drawable.ic_notification_icon_14,
                R.drawable.ic_notification_icon_15, R.drawable.ic_notification_icon_16,
                R.drawable.ic_notification_icon_17, R.drawable.ic_notification_icon_18,
                R.drawable.ic_notification_icon_19, R.drawable.ic_notification_icon_20,
                R.drawable.ic_notification_icon_21, R.drawable.ic_notification_icon_22,
                R.drawable.ic_notification_icon_23, R.drawable.ic_notification_icon_24,
                R.drawable.ic_notification_icon_25, R.drawable.ic_notification_icon_26,
                R.drawable.ic_notification_icon_27, R.drawable.ic_notification_icon_28,
                R.drawable.ic_notification_icon_29, R.drawable.ic_notification_icon_30};
        // Day n maps to icons[n - 1]; 0, 31 or a negative day gets the plain icon.
        return hijriDay >= 1 && hijriDay <= icons.length ? icons[hijriDay - 1] : R.drawable.ic_notification_icon;
    }

    /** Degrees and minutes with hemisphere letters, e.g. 21°25'N 39°49'E. */
    public static String coordinateToMinutes(Locale locale, double latitude, double longitude) {
        return toDegreesMinutes(locale, latitude, latitude < 0 ? 'S' : 'N') + " "
                + toDegreesMinutes(locale, longitude, longitude < 0 ? 'W' : 'E');
    }

    private static String toDegreesMinutes(Locale locale, double value, char hemisphere) {
        // Rounding the total minutes first avoids a minutes value of 60: 39.8262 gives 2389.57,
        // rounded to 2390, printed as 39°50'.
        int totalMinutes = (int) Math.round(Math.abs(value) * 60);
        // The formatter uses the given locale, so digits follow that locale.
        return String.format(locale, "%d°%02d'%c", totalMinutes / 60, totalMinutes % 60, hemisphere);
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives false when the manager is missing or no network is active.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static StaticLayout getStaticLayout(String text, TextPaint paint, int width, Layout.Alignment alignment) {
        // Lays out the whole string, 0 to length; only the alignment differs from the builder
        // defaults.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment)
                .build();
    }

    public static Uri resIdToUri(String packageName, int resId) {
        return Uri.parse("android.resource://" + packageName + "/" + resId);
    }

    /** An Integer (or any Number) or a numeric string as int; def otherwise. */
    public static int objectToInt(Object value, int def) {
        // Any Number is narrowed by intValue, so a Double 3.9 gives 3.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value != null) {
            try {
                // Trimmed first, so " 42 " gives 42; "4.2" or "abc" throws and falls through to
                // def.
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    public static int[] convertIntegers(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxes each element, so the list must not contain null.
            result[i] = list.get(i);
        }
        return result;
    }

    public static boolean isEmptyList(List list) {
        return list == null || list.isEmpty();
    }

    public static DistanceBearing computeDistanceAndBearing(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[2];
        // distanceBetween writes the distance to results[0] and the initial bearing to results[1];
        // only the bearing is kept.
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        DistanceBearing leg = new DistanceBearing();
        leg.mInitialBearing = results[1];
        return leg;
    }
}
