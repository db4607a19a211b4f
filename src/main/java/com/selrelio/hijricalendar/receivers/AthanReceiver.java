/*
 * Broadcast receiver for prayer alerts. Every broadcast first calls PrayerScheduler.schedule, then
 * either toggles the ringer's silent mode around a prayer, dismisses a playing athan, or hands the
 * alert to PrayerNotifier. A static partial wake lock, held for at most one minute, keeps the
 * device awake while an alert starts; the dismiss action or releaseWakeLock frees it. Enabling
 * silent mode schedules a later DISABLE_SILENT_MODE broadcast back to this receiver, timed as the
 * prayer time plus a per-prayer duration from preferences. The athan player is the static field on
 * PrayerNotifier, which stopAthan stops and clears.
 */
package com.selrelio.hijricalendar.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.PrayerNotifier;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PrayerScheduler;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.utils.ViewUtil;
import com.selrelio.hijricalendar.widgets.PrayerTimeWidget;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AthanReceiver extends BroadcastReceiver {

    /**
     * Static because each broadcast may be handled by a new receiver instance, so the lock has to
     * outlive any single receiver object.
     */
    public static PowerManager.WakeLock sWakeLock;

    private void cancelNotification(Context context) {
        // Cancels only the notification with id 1.
        NotificationManagerCompat.from(context).cancel(1);
    }

    private String getDisplaySilentModeKey(int prayerIndex) {
        // Index 1 has no case, and neither do values outside 0 to 6, so they give an empty key and
        // no silent period is scheduled. Index 6 is the Friday substitute for index 2, set in
        // scheduleDisableSilentMode.
        String tag = "";
        switch (prayerIndex) {
            case 0:
                tag = "fajr_silent_duration";
                break;
            case 2:
                tag = "duhur_silent_duration";
                break;
            case 3:
                tag = "asr_silent_duration";
                break;
            case 4:
                tag = "maghrib_silent_duration";
                break;
            case 5:
                tag = "ishaa_silent_duration";
                break;
            case 6:
                tag = "jummah_silent_duration";
                break;
        }
        return tag;
    }

    private int getSilentModeDefaultDuration(int prayerIndex) {
        // Default durations in minutes when nothing is stored: 10 for index 4, 45 for Friday (6),
        // and 20 for the rest.
        switch (prayerIndex) {
            case 4:
                return 10;
            case 6:
                return 45;
            default:
                return 20;
        }

    }

    private void initWakeLock(Context context) {

        // If a lock is already held, a second alert does not replace it, so the first one-minute
        // timeout still applies.
        if (sWakeLock != null && sWakeLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "prayer:athanWakeLock");
            // The 60000 ms timeout releases the lock on its own if no dismiss arrives.
            sWakeLock.acquire(60000);
        }
    }

    private static boolean isJummahPrayer(Date athanTime, int prayerIndex) {
        Calendar athanCalendar = new DateTime();
        athanCalendar.setTime(athanTime);
        // Only the index-2 prayer on a Friday counts as jummah; every other index returns false.
        return athanCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                && prayerIndex == 2;
    }

    public static void releaseWakeLock() {

        if (sWakeLock != null && sWakeLock.isHeld()) {
            // Setting the field to null lets initWakeLock create a fresh lock next time.
            sWakeLock.release();
            sWakeLock = null;
        }
    }

    private void scheduleDisableSilentMode(Context context, Bundle bundle) {
        if (bundle == null) return;
        int prayerIndex = bundle.getInt("prayer_index", -1);
        // Without a time_in_millis extra, the time defaults to 10 ms after the epoch.
        long prayerTimeInMillis = bundle.getLong("time_in_millis", 10);
        Date prayerDate = new Date();
        prayerDate.setTime(prayerTimeInMillis);
        if (isJummahPrayer(prayerDate, prayerIndex)) prayerIndex = 6;
        String tag = getDisplaySilentModeKey(prayerIndex);
        if (TextUtils.isEmpty(tag)) return;
        SharedPreferences prefs = Settings.getPrefs(context);
        // For example, a Friday index-2 prayer at 12:30 with no stored value uses 45 minutes, so
        // the disable broadcast is due at 13:15.
        int duration = prefs.getInt(tag, getSilentModeDefaultDuration(prayerIndex));
        long disableTime = prayerTimeInMillis + TimeUnit.MINUTES.toMillis(duration);
        Intent disableIntent = new Intent(context, AthanReceiver.class);
        disableIntent.setAction("com.selrelio.action.DISABLE_SILENT_MODE");
        // The request code is the prayer index, so each slot gets its own PendingIntent, and
        // repeated calls for the same slot address the same one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, prayerIndex, disableIntent, Utils.getPendingIntentFlags());

        setAlarm(context, disableTime, pendingIntent);
    }

    private static void setAlarm(Context context, long time, PendingIntent pendingIntent) {
        SharedPreferences prefs = Settings.getPrefs(context);
        // reminder_hide_alarm_icon chooses between Utils.setAlarm and Utils.setAlarmClock for the
        // same time and intent.
        boolean hideAlarm = prefs.getBoolean("reminder_hide_alarm_icon", false);
        if (hideAlarm) {
            Utils.setAlarm(context, pendingIntent, time);
        } else {
            Utils.setAlarmClock(context, pendingIntent, time);
        }
    }

    private void stopAthan() {
        if (PrayerNotifier.mAthanPlayer == null) return;
        // stop and release are guarded separately, so an exception from stop still lets release
        // run and the field be cleared.
        try {
            PrayerNotifier.mAthanPlayer.stop();
        } catch (Exception e) {
        }
        try {
            PrayerNotifier.mAthanPlayer.release();
        } catch (Exception e) {
        }
        PrayerNotifier.mAthanPlayer = null;
    }


    /**
     * Enables/disables silent mode before/after prayer
     *
     * @param context context
     * @param enable  true if we want enable silent mode, false otherwise
     */
    private void toggleSilentMode(Context context, Bundle bundle, boolean enable) {
        boolean enableSilentMode = Settings.getPrefs(context).getBoolean("enable_prayer_silent_mode", false);
        if (!enableSilentMode) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        int silentMode = audioManager.getRingerMode();
        // Vibrate counts as silent, so enabling does nothing when the phone is already quiet, and
        // no disable alarm is scheduled either.
        boolean isSilentMode = silentMode == AudioManager.RINGER_MODE_SILENT || silentMode == AudioManager.RINGER_MODE_VIBRATE;
        boolean vibrateIfSilent = Settings.getPrefs(context).getBoolean("vibrate_on_silent_mode", false);
        if (enable && isSilentMode) {
            return;
        }
        // Without Do Not Disturb access, setting a silent ringer mode throws on newer Android, so
        // the method returns before vibrating or changing the mode.
        if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
            return;
        }
        // A short vibration marks each switch, whether silent mode is being turned on or off.
        vibrate(context);
        // Enabling picks silent, or vibrate when vibrate_on_silent_mode is set; disabling always
        // sets normal.
        int ringerMode = AudioManager.RINGER_MODE_SILENT;

        if (enable) {
            if (vibrateIfSilent) ringerMode = AudioManager.RINGER_MODE_VIBRATE;
        } else {
            //TODO: We should check last ringer mode before change it, so if the user was in silent or vibration
            // we just don't change ringer mode
            ringerMode = AudioManager.RINGER_MODE_NORMAL;
        }
        audioManager.setRingerMode(ringerMode);
        // The disable alarm is scheduled only after the mode has changed; the disable path passes
        // a null bundle and never reaches this call.
        if (enable) {
            scheduleDisableSilentMode(context, bundle);
        }
    }

    private void vibrate(Context context) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A 500 ms pulse, using VibrationEffect from Android O and the older vibrate(long)
                // overload below it.
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(500);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {

        // Everything after this uses the context returned by LocaleHelper.setLocale rather than
        // the one passed in.
        Context context = LocaleHelper.setLocale(ctx);

        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        // Scheduling runs on every broadcast, including the silent-mode and dismiss actions,
        // before the action is examined.
        PrayerScheduler.schedule(context);

        if ("com.selrelio.action.ACTION_SCHEDULE_PRAYER".equalsIgnoreCase(action)) {
            //already handled
            return;
        }


        // A widget refresh failure is only logged, so the silent-mode and alert handling still
        // run.
        try {
            ViewUtil.updateWidget(context, PrayerTimeWidget.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ("com.selrelio.action.ENABLE_SILENT_MODE".equalsIgnoreCase(action)) {
            // enable silent mode
            toggleSilentMode(context, bundle, true);
            return;
        } else if ("com.selrelio.action.DISABLE_SILENT_MODE".equalsIgnoreCase(action)) {
            // disable silent mode
            toggleSilentMode(context, null, false);
            return;
        } else if ("com.selrelio.action.ACTION_ATHAN_DISMISS".equalsIgnoreCase(action)) {
            // from notification dismiss button
            stopAthan();
            cancelNotification(context);
            releaseWakeLock();
            return;
        }


        // The app's notifications must be enabled and prayer alerts switched on before the bundle
        // and action are checked.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean notificationEnabled = notificationManagerCompat.areNotificationsEnabled();
        boolean prayerAlertEnabled = Settings.isPrayerAlertEnabled(context);
        if (!prayerAlertEnabled || !notificationEnabled) {
            return;
        }

        if (bundle == null) return;

        if (action == null) return;

        // The lock is taken only after every early return has been passed, so ignored broadcasts
        // never acquire it.
        initWakeLock(context);

        // PrayerNotifier is created for its side effects and the instance is not kept; the wake
        // lock stays held while it runs.
        new PrayerNotifier(context, action, bundle);
    }

}
