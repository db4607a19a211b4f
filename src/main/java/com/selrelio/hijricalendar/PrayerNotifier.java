/*
 * Turns one broadcast action and its extras into a prayer alert. The constructor sends the action
 * to a single handler. That handler checks that the alert is enabled and not stale, builds the
 * notification with getBuilder2, starts audio through playSound and posts through doNotify. The
 * athan player lives in a static field, so a later instance can stop and release the player an
 * earlier one started; a later instance is one made for the show-times action, or the one whose
 * onCompletion fires. The wake lock lives in AthanReceiver's static field: a timed hold is taken
 * when no audio starts, and the lock is released when audio completes or the alert is dismissed.
 * Every alert is posted under notification id 1, so each replaces the last one.
 */
package com.selrelio.hijricalendar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.activities.PrayerAlarmActivity;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.receivers.AthanReceiver;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.PrayerScheduler;
import com.selrelio.hijricalendar.utils.Utils;

import java.util.Date;
import java.util.Locale;

public class PrayerNotifier implements MediaPlayer.OnCompletionListener {
    /**
     * Static so that the instance handling a tap or a completion can stop a player that another
     * instance started; null after stopAthanPlayer.
     */
    public static AthanPlayer mAthanPlayer;

    /**
     * Used both as the broadcast action the notification tap sends and as the action of the
     * MainActivity intent in showPrayerTime.
     */
    private static final String ACTION_SHOW_PRAYER_TIMES = "com.selrelio.action.SHOW_PRAYER_TIMES";

    private final Context mContext;

    private final SharedPreferences mPrefs;

    private final Bundle mExtras;

    /**
     * Five minutes, 300000 ms: the prayer, reminder and iqama handlers drop an alert whose
     * scheduled time lies further in the past than this.
     */
    private final int FIFE_MINUTES_IN_MILLIS = 5 * 60 * 1000;

    /**
     * In Android's long[] vibration format the first entry is the delay before vibrating and the
     * rest alternate on and off, here all 500 ms.
     */
    private static final long[] VIBRATION_PATTERN = new long[]{500L, 500L, 500L, 500L, 500L};

    /**
     * All the work happens here. Fields are assigned before the switch because every handler reads
     * them, and an action not listed does nothing.
     */
    public PrayerNotifier(Context context, String action, Bundle bundle) {
        mContext = context;
        mPrefs = Settings.getPrefs(context);
        mExtras = bundle;
        switch (action) {
            case "com.selrelio.Action.PRAYER_TIME":
                handlePrayerTime();
                break;
            case "com.selrelio.Action.PRAYER_REMINDER_TIME":
                handlePrayerReminder();
                break;
            case "com.selrelio.Action.PRAYER_IQAMA_TIME":
                handlePrayerIqamaTime();
                break;
            case "com.selrelio.Action.QIYAM_TIME":
                handleQiyamReminder();
                break;
            // A tap stops the audio, clears the notification and frees the wake lock before
            // opening the prayer times screen.
            case ACTION_SHOW_PRAYER_TIMES:
                dismissAthan();
                showPrayerTime();
                break;
        }
    }

    private void cancelNotification() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        // Id 1 is the id doNotify posts with, so this clears whichever alert is showing.
        notificationManagerCompat.cancel(1);
    }

    private void dismissAthan() {
        stopAthanPlayer();
        cancelNotification();
        releaseWakeLock();
    }

    private void doNotify(NotificationCompat.Builder builder) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(mContext);
        // On API 33 and up, posting needs the runtime notification permission; without it this
        // returns before any channel is made, although playSound has already run by then.
        if (Build.VERSION.SDK_INT >= 33) {
            if (!PermissionUtil.checkPostNotificationsPermission(mContext)) {
                return;
            }
        }
        // Both channels have no sound because audio comes from AthanPlayer. Re-creating an
        // existing channel id is allowed, so doing this on each post is harmless.
        compat.createNotificationChannel(new NotificationChannelCompat.Builder("channel_prayer_02",
                NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(mContext.getString(R.string.athan_notifications_label)).setSound(null, null).build());
        // From Android 8 the channel decides vibration, so the vibrating alerts have their own.
        compat.createNotificationChannel(new NotificationChannelCompat.Builder("channel_prayer_vibrate",
                NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(mContext.getString(R.string.athan_vibrate_notifications_label)).setSound(null, null)
                .setVibrationEnabled(true).setVibrationPattern(VIBRATION_PATTERN).build());
        // The same id for every alert type means a new alert replaces the one before it.
        compat.notify(1, builder.build());
    }

    /**
     * A soundState of 2 moves the alert onto the vibrating channel; other values keep the silent
     * channel, and whether audio plays is decided only in playSound. A tap sends the show-times
     * broadcast and a swipe sends the dismiss broadcast, both to AthanReceiver.
     */
    private NotificationCompat.Builder getBuilder2(int soundState, String message, String title) {
        NotificationCompat.Builder mBuilder = new NotificationCompat
                .Builder(mContext, "channel_prayer_02")
                .setChannelId("channel_prayer_02")
                .setContentTitle(title)
                .setContentText(message)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setContentIntent(getDismissAndShowPrayerTimeIntent(mContext))
                .setAutoCancel(true)
                .setOngoing(false)
                .setDeleteIntent(getDismissIntent(mContext));
        mBuilder.setSmallIcon(R.drawable.ic_notification_icon);

        // use vibration instead of sound
        if (soundState == 2) {
            mBuilder.setVibrate(VIBRATION_PATTERN).setChannelId("channel_prayer_vibrate");
        }
        return mBuilder;
    }

    private PendingIntent getDismissAndShowPrayerTimeIntent(Context context) {
        Intent intent = new Intent(context, AthanReceiver.class);
        intent.setAction(ACTION_SHOW_PRAYER_TIMES);
        // Records when the notification was built, not the prayer time.
        intent.putExtra("time_in_millis", System.currentTimeMillis());
        // Request code 12 here and 11 in getDismissIntent, together with their different actions,
        // keep the two PendingIntents apart.
        return PendingIntent.getBroadcast(context, 12, intent, Utils.getPendingIntentFlags());
    }

    private PendingIntent getDismissIntent(Context context) {
        Intent intent = new Intent(context, AthanReceiver.class);
        intent.setAction("com.selrelio.action.ACTION_ATHAN_DISMISS");
        intent.putExtra("time_in_millis", System.currentTimeMillis());
        return PendingIntent.getBroadcast(context, 11, intent, Utils.getPendingIntentFlags());
    }

    /**
     * Indexes 0 to 5 map to per-prayer keys. Any other index gives an empty key, so getInt returns
     * the caller's default; callers turn 6 into 2 before calling this.
     */
    private String getSoundStatePreferenceKey(int prayerIndex) {
        String key;
        switch (prayerIndex) {
            case 0:
                key = "fajr_sound_state";
                break;
            case 1:
                key = "sunrise_sound_state";
                break;
            case 2:
                key = "dhuhr_sound_state";
                break;
            case 3:
                key = "asr_sound_state";
                break;
            case 4:
                key = "maghrib_sound_state";
                break;
            case 5:
                key = "ishaa_sound_state";
                break;
            default:
                key = "";
        }
        return key;
    }

    private void handlePrayerIqamaTime() {
        // -1 when the extra is absent.
        int prayerIndex = mExtras.getInt("prayer_index", -1);
        if (!PrayerScheduler.isPrayerIqamaEnabled(mContext, prayerIndex)) {
            return;
        }
        long timeInMillis = mExtras.getLong("time_in_millis", 0L);
        // the adjusted Dhuhr entry is treated as Dhuhr
        if (prayerIndex == 6) {
            prayerIndex = 2;
        }
        DateTime dateTime = new DateTime();
        dateTime.setTimeInMillis(timeInMillis);
        long when = System.currentTimeMillis();
        // For example, iqama at 12:30:00 handled at 12:36:00 gives 360000 ms, which is over the
        // limit, so the alert is dropped; an alert that fires early gives a negative value and
        // goes ahead.
        long missedTime = when - dateTime.getTimeInMillis();
        if (missedTime > FIFE_MINUTES_IN_MILLIS) {
            return;
        }
        String[] prayerLabels = PrayerTimeHelper.getPrayersNames(mContext, dateTime);
        String prayerName = prayerLabels[prayerIndex];
        String title = mContext.getString(R.string.iqama_notification_title, prayerName);
        String key = getSoundStatePreferenceKey(prayerIndex);
        // With no stored value, sunrise (index 1) defaults to 0 and every other prayer to 1.
        int soundState = mPrefs.getInt(key, prayerIndex == 1 ? 0 : 1);
        NotificationCompat.Builder mBuilder = getBuilder2(soundState, null, title);
        // Type 2 selects the iqama sound in playSound.
        playSound(mContext, prayerIndex, soundState, 2);
        doNotify(mBuilder);

        // schedule a dismiss 20 minutes later
        long time = dateTime.getTimeInMillis() + 20 * 60 * 1000L;
        PrayerScheduler.scheduleNotificationDismiss(mContext, time);
    }

    private void handlePrayerReminder() {
        if (mExtras == null) return;
        int prayerIndex = mExtras.getInt("prayer_index", -1);
        if (!PrayerScheduler.isPrayerReminderEnabled(mContext, prayerIndex)) {
            return;
        }
        long timeInMillis = mExtras.getLong("time_in_millis", 0L);
        // The prayer's own time is used only for the message text; the reminder's firing time in
        // time_in_millis is what the staleness check uses.
        long prayerTimeInMillis = mExtras.getLong("prayer_time_in_millis", 0L);
        if (prayerIndex == 6) {
            prayerIndex = 2;
        }
        DateTime dateTime = new DateTime();
        dateTime.setTimeInMillis(timeInMillis);
        DateTime prayerTime = new DateTime();
        prayerTime.setTimeInMillis(prayerTimeInMillis);
        long when = System.currentTimeMillis();
        long missedTime = when - dateTime.getTimeInMillis();
        if (missedTime > FIFE_MINUTES_IN_MILLIS) {
            return;
        }
        String[] prayerLabels = PrayerTimeHelper.getPrayersNames(mContext, dateTime);
        String prayerName = prayerLabels[prayerIndex];
        String message = String.format(Locale.getDefault(), "%s: %s",
                prayerName,
                DateUtil.timeFormat(mContext, prayerTime));
        String title = mContext.getString(R.string.prayer_reminder_title, prayerName);
        String key = getSoundStatePreferenceKey(prayerIndex);
        int soundState = mPrefs.getInt(key, prayerIndex == 1 ? 0 : 1);
        NotificationCompat.Builder mBuilder = getBuilder2(soundState, message, title);
        playSound(mContext, prayerIndex, soundState, 0);
        doNotify(mBuilder);
    }

    private void handlePrayerTime() {
        int prayerIndex = mExtras.getInt("prayer_index", -1);
        long timeInMillis = mExtras.getLong("time_in_millis", 0L);
        if (prayerIndex == 6) {
            prayerIndex = 2;
        }
        // The mapping of 6 to 2 runs first, so a missing index (-1) still returns here.
        if (prayerIndex < 0 || timeInMillis == 0L) {
            return;
        }
        DateTime dateTime = new DateTime();
        dateTime.setTimeInMillis(timeInMillis);
        String[] prayerLabels = PrayerTimeHelper.getPrayersNames(mContext, dateTime);
        String prayerName = prayerLabels[prayerIndex];
        Date[] times = PrayerTimeHelper.getPrayerTimes(mContext);
        Date time = dateTime.getTime();
        Date prayerTime = times[prayerIndex];
        // Date.compareTo compares milliseconds, so the alert goes ahead only if its time exactly
        // equals today's freshly computed time for that prayer.
        if (time.compareTo(prayerTime) != 0) {
            return;
        }
        // An alarm that fired early posts nothing and only asks for everything to be rescheduled.
        if (dateTime.getTimeInMillis() > System.currentTimeMillis()) {
            PrayerScheduler.schedule(mContext);
            return;
        }
        long when = System.currentTimeMillis();
        long millis = dateTime.getTimeInMillis();
        long missedTime = when - millis;
        if (missedTime > FIFE_MINUTES_IN_MILLIS) {
            return;
        }
        String key = getSoundStatePreferenceKey(prayerIndex);
        int soundState = mPrefs.getInt(key, prayerIndex == 1 ? 0 : 1);
        String message2 = String.format(Locale.getDefault(), "%s: %s",
                prayerName,
                DateUtil.timeFormat(mContext, dateTime));
        // Sunrise (index 1) gets a different title from the real prayers.
        int title_id = prayerIndex == 1 ?
                R.string.it_is_time_for :
                R.string.it_is_time_for_prayer;
        String title = mContext.getResources().getString(title_id, prayerName);
        NotificationCompat.Builder mBuilder = getBuilder2(soundState, message2, title);
        // Type 1 plays the athan for this prayer index.
        playSound(mContext, prayerIndex, soundState, 1);
        // While the athan plays, the full-screen athan screen shows over the notification and
        // controls that same player.
        if (mAthanPlayer != null) {
            Intent alarm = new Intent(mContext, PrayerAlarmActivity.class);
            alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarm.putExtra("time_in_millis", timeInMillis);
            alarm.putExtra("message", title);
            // Request code 13 keeps this activity PendingIntent apart from the two broadcasts.
            mBuilder.setFullScreenIntent(PendingIntent.getActivity(mContext, 13, alarm, Utils.getPendingIntentFlags()), true);
        }
        doNotify(mBuilder);
    }

    private void handleQiyamReminder() {
        if (mExtras == null) return;
        // The qiyam reminder is off unless the preference is set to true.
        boolean enableQiyamReminder = mPrefs.getBoolean("enable_qiyam_reminder", false);
        if (!enableQiyamReminder) return;

        long timeInMillis = mExtras.getLong("time_in_millis", 0L);
        DateTime dateTime = new DateTime();
        dateTime.setTimeInMillis(timeInMillis);

        long when = System.currentTimeMillis();
        long missedTime = when - dateTime.getTimeInMillis();
        // Qiyam tolerates 75 minutes (4500000 ms) of lateness instead of five.
        if (missedTime > 75 * 60 * 1000) {
            return;
        }
        String label = mContext.getString(R.string.qiyam_label);
        String msg = String.format(Locale.getDefault(), "%s: %s",
                label,
                DateUtil.timeFormat(mContext, dateTime));
        String title = mContext.getResources().getString(R.string.it_is_time_for_prayer, label);
        // soundState 1 keeps getBuilder2 on the silent channel; the next line then moves the alert
        // onto the vibrating channel anyway.
        NotificationCompat.Builder mBuilder = getBuilder2(1, msg, title);
        mBuilder.setVibrate(VIBRATION_PATTERN).setChannelId("channel_prayer_vibrate");
        // Index 7 is not 1 and soundState is 1, so the qiyam sound plays unless the ringer rule in
        // playSound stops it.
        playSound(mContext, 7, 1, 3);
        doNotify(mBuilder);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        releaseWakeLock();
        stopAthanPlayer();
    }

    /**
     * type selects the sound: 0 reminder, 1 athan, 2 iqama, 3 qiyam.
     */
    private void playSound(Context context, int prayerIndex, int soundState, int type) {
        boolean silentMode = false;
        AudioManager audio;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int status = AudioManager.RINGER_MODE_NORMAL;
        if (audio != null) {
            status = audio.getRingerMode();
        }
        if (status == AudioManager.RINGER_MODE_SILENT
                || status == AudioManager.RINGER_MODE_VIBRATE) {
            silentMode = true;
        }
        int streamType = Settings.getPrefs(context).getInt("athan_stream_type", 0);
        // A silent or vibrate ringer with stream type 0 skips audio and any wake lock. Other
        // stream types play even in silent mode.
        if (silentMode && streamType == 0) return;
        // Sunrise never plays audio, and a soundState of 0 or 2 plays nothing here.
        if (soundState == 1 && prayerIndex != 1) {
            try {
                // Any earlier player is stopped first so two sounds never overlap.
                stopAthanPlayer();
                mAthanPlayer = new AthanPlayer(context);
                // This instance's onCompletion gets the end-of-playback callback.
                mAthanPlayer.setOnCompletionListener(this);
                if (type == 0) {
                    mAthanPlayer.startPrayerReminder(context);
                } else if (type == 1) {
                    mAthanPlayer.startAthan(context, prayerIndex);
                } else if (type == 2) {
                    mAthanPlayer.startIqama(context);
                } else if (type == 3) {
                    mAthanPlayer.startQiyam(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopAthanPlayer();
                // On failure this falls back to the no-audio path: a wake lock hold with a 30 s
                // timeout.
                PowerManager.WakeLock sWakeLock = AthanReceiver.sWakeLock;
                if (sWakeLock != null && sWakeLock.isHeld() == false) {
                    sWakeLock.acquire(30000L);
                }
            }
        } else {
            // The 30000 ms timeout lets the lock release itself, since no completion callback will
            // come. It is acquired only when not already held.
            PowerManager.WakeLock sWakeLock = AthanReceiver.sWakeLock;
            if (sWakeLock != null && sWakeLock.isHeld() == false) {
                sWakeLock.acquire(30000L);
            }
        }
    }

    private void releaseWakeLock() {
        PowerManager.WakeLock sWakeLock = AthanReceiver.sWakeLock;
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
            // The shared reference is cleared only after this method has released a held lock.
            AthanReceiver.sWakeLock = null;
        }
    }

    private void showPrayerTime() {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setAction(ACTION_SHOW_PRAYER_TIMES);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("def_view_id", 2);
        mContext.startActivity(intent);
    }

    /**
     * mAthanPlayer may already be null; the catches absorb that along with failures from stop or
     * release.
     */
    private void stopAthanPlayer() {
        try {
            mAthanPlayer.stop();
        } catch (Exception ignored) {
        }
        try {
            mAthanPlayer.release();
        } catch (Exception ignored) {
        }
        // Cleared even when stop or release threw, so handlePrayerTime's player check sees no
        // player afterwards.
        mAthanPlayer = null;
    }

}
