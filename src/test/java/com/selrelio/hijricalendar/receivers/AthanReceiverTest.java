/*
 * Exercises the prayer alarm path end to end. PrayerScheduler arms the next prayer's athan,
 * reminder, iqama and silent-mode alarms. AthanReceiver, driven by broadcasts that carry a prayer
 * index and a time, posts the alert and plays the sound through the static PrayerNotifier player.
 * Each test fixes the local hour before reading prayer times and expects Asr (index 3) next at
 * hour 13 and tomorrow's Fajr at hour 23. The static player and the default zone are reset after
 * each test so one test's state does not reach the next.
 */
package com.selrelio.hijricalendar.receivers;

import static com.selrelio.hijricalendar.AthanTestSupport.app;
import static com.selrelio.hijricalendar.AthanTestSupport.alarm;
import static com.selrelio.hijricalendar.AthanTestSupport.localHour;
import static com.selrelio.hijricalendar.AthanTestSupport.placePrayerAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.selrelio.hijricalendar.AthanTestSupport;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.PrayerNotifier;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.PrayerAlarmActivity;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.utils.PrayerScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** The next prayer's alarms, the athan alert at its time, silent mode. */
@RunWith(RobolectricTestRunner.class)
public class AthanReceiverTest {
    /**
     * One minute in milliseconds, the unit of every offset the alarms are checked against.
     */
    private static final long MINUTE = 60000L;
    private final SharedPreferences prefs = Settings.getPrefs(app());
    private final NotificationManager notifications = app().getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        AthanTestSupport.setUp();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(null); // back to the machine's zone
        // The player is static, so a player left over from one test would make another test's null
        // and isPlaying checks meaningless.
        PrayerNotifier.mAthanPlayer = null;
    }

    /**
     * Sends an explicit broadcast to AthanReceiver with the extras it reads. It then idles the
     * main looper so the receiver's work, including notifications and playback, is done before the
     * caller asserts.
     */
    private static void send(String action, int prayerIndex, long timeInMillis) {
        app().sendBroadcast(new Intent(app(), AthanReceiver.class).setAction(action)
                .putExtra("prayer_index", prayerIndex).putExtra("time_in_millis", timeInMillis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nextPrayerIsArmedAndItsAthanPlaysAtItsTime() {
        localHour(13);
        // A raw resource Uri stored as Asr's athan file; the player's source is compared with it
        // below.
        String takbeer = "android.resource://" + app().getPackageName() + "/" + R.raw.takbeer_1;
        prefs.edit().putBoolean("enable_iqama_reminder", true).putBoolean("enable_before_prayer_time_reminder", true)
                .putBoolean("enable_prayer_silent_mode", true).putInt("asr_iqama_minutes", 15)
                .putString("asr_athan_file_path", takbeer).commit();
        PrayerScheduler.schedule(app());

        long asr = PrayerTimeHelper.getPrayerTimes(app())[3].getTime();
        ScheduledAlarm athan = alarm("com.selrelio.Action.PRAYER_TIME");
        // The athan alarm fires exactly at Asr. Its request code is the prayer index, which keeps
        // each prayer's PendingIntent distinct.
        assertEquals(asr, athan.triggerAtTime);
        assertEquals(3, shadowOf(athan.operation).getRequestCode());
        // The reminder is a fixed 10 minutes before the prayer, the iqama comes at the 15 minutes
        // set above, and silent mode starts 5 minutes after the prayer.
        assertEquals(asr - 10 * MINUTE, alarm("com.selrelio.Action.PRAYER_REMINDER_TIME").triggerAtTime);
        assertEquals(asr + 15 * MINUTE, alarm("com.selrelio.Action.PRAYER_IQAMA_TIME").triggerAtTime);
        assertEquals(asr + 5 * MINUTE, alarm("com.selrelio.action.ENABLE_SILENT_MODE").triggerAtTime);

        // Asr moved to a minute ago: its alarm's broadcast posts the alert and plays Asr's athan.
        long now = System.currentTimeMillis();
        // placePrayerAt moves Asr to one minute ago, and the time it returns goes into the
        // broadcast. That is within the lateness allowed, while the six-minute test below is not.
        send("com.selrelio.Action.PRAYER_TIME", 3, placePrayerAt(3, now - MINUTE).getTime());
        // Prayer alerts are posted under notification id 1, and every alert type in these tests
        // reuses it.
        Notification alert = shadowOf(notifications).getNotification(1);
        String asrName = PrayerTimeHelper.getPrayersNames(app())[3];
        assertEquals(app().getString(R.string.it_is_time_for_prayer, asrName), alert.extras.getString(Notification.EXTRA_TITLE));
        // The channel the alert names must have been created on the manager.
        assertNotNull(notifications.getNotificationChannel(alert.getChannelId()));
        assertTrue(PrayerNotifier.mAthanPlayer.isPlaying());
        assertEquals(Uri.parse(takbeer), shadowOf(PrayerNotifier.mAthanPlayer).getSourceUri());

        // The full-screen athan screen shows over the lock screen and the alert, on that one
        // player: Close stops it.
        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Intent screen = shadowOf(alert.fullScreenIntent).getSavedIntent();
        // The activity is built from the intent saved in the alert's full-screen PendingIntent,
        // while the keyguard is locked.
        PrayerAlarmActivity activity = Robolectric.buildActivity(PrayerAlarmActivity.class, screen).setup().get();
        assertEquals(alert.extras.getString(Notification.EXTRA_TITLE), ((TextView) activity.findViewById(R.id.title1)).getText().toString());
        // After the click and an idle, the static player must have been released to null.
        activity.findViewById(R.id.snooze_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PrayerNotifier.mAthanPlayer);
    }

    @Test
    public void reminderAndIqamaPlayTheirOwnSoundsAndSilentPlaysNone() {
        localHour(13);
        prefs.edit().putBoolean("enable_iqama_reminder", true).putBoolean("enable_before_prayer_time_reminder", true).commit();
        long now = System.currentTimeMillis();
        String asrName = PrayerTimeHelper.getPrayersNames(app())[3];
        // A reminder with no sound chosen plays the system default notification sound.
        send("com.selrelio.Action.PRAYER_REMINDER_TIME", 3, now);
        assertEquals(app().getString(R.string.prayer_reminder_title, asrName),
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, shadowOf(PrayerNotifier.mAthanPlayer).getSourceUri());

        // The iqama alert replaces the reminder under the same id 1. With no ringtone set, it
        // plays the bundled iqama sound.
        send("com.selrelio.Action.PRAYER_IQAMA_TIME", 3, now);
        assertEquals(app().getString(R.string.iqama_notification_title, asrName),
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("android.resource://" + app().getPackageName() + "/" + R.raw.iqama_ali_mulla,
                shadowOf(PrayerNotifier.mAthanPlayer).getSourceUri().toString());

        // Setting the iqama ringtone to "silent" leaves a player that is not playing rather than
        // no player at all.
        prefs.edit().putString("prayer_iqama_ringtone_uri", "silent").commit();
        send("com.selrelio.Action.PRAYER_IQAMA_TIME", 3, now);
        assertFalse(PrayerNotifier.mAthanPlayer.isPlaying());

        // Vibration in place of sound: the alert's channel vibrates.
        prefs.edit().putInt("asr_sound_state", 2).commit();
        // Vibration is a property of the channel, so the check reads shouldVibrate from the
        // channel the posted alert uses.
        send("com.selrelio.Action.PRAYER_REMINDER_TIME", 3, now);
        assertTrue(notifications.getNotificationChannel(shadowOf(notifications).getNotification(1).getChannelId()).shouldVibrate());
    }

    @Test
    public void anAthanMoreThanFiveMinutesLateIsDropped() {
        localHour(13);
        // Six minutes late is over the limit while one minute late passed above, so the cut-off
        // lies between them. Neither an alert nor a player is created.
        send("com.selrelio.Action.PRAYER_TIME", 3, placePrayerAt(3, System.currentTimeMillis() - 6 * MINUTE).getTime());
        assertNull(shadowOf(notifications).getNotification(1));
        assertNull(PrayerNotifier.mAthanPlayer);
    }

    @Test
    public void afterIshaTomorrowsFajrAndTheNightsQiyamAreArmed() {
        // At hour 23 today's prayers have passed, so scheduling moves to the next day.
        localHour(23);
        prefs.edit().putBoolean("enable_qiyam_reminder", true).commit();
        PrayerScheduler.schedule(app());

        // tomorrow is one calendar day after now. Prayer times are computed for that date to get
        // the expected Fajr at index 0.
        DateTime tomorrow = new DateTime();
        tomorrow.add(Calendar.DATE, 1);
        Date fajr = PrayerTimeHelper.getPrayerTimesByDate(app(), tomorrow.getTime())[0];
        ScheduledAlarm athan = alarm("com.selrelio.Action.PRAYER_TIME");
        assertEquals(fajr.getTime(), athan.triggerAtTime);
        // Fajr's request code 0 follows the same index rule as Asr's 3, while Qiyam uses its own
        // code 7.
        assertEquals(0, shadowOf(athan.operation).getRequestCode());
        ScheduledAlarm qiyam = alarm("com.selrelio.Action.QIYAM_TIME");
        assertEquals(7, shadowOf(qiyam.operation).getRequestCode());
        // Qiyam is only checked to fall between now and Fajr, not at an exact time.
        assertTrue(qiyam.triggerAtTime > System.currentTimeMillis() && qiyam.triggerAtTime < fajr.getTime());
    }

    @Test
    public void silentModeNeedsDndAccessAndIsSwitchedOffAgain() {
        localHour(13);
        prefs.edit().putBoolean("enable_prayer_silent_mode", true).commit();
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The time a silent-mode alarm would carry: Asr plus 5 minutes.
        long silentAt = PrayerTimeHelper.getPrayerTimes(app())[3].getTime() + 5 * MINUTE;
        // Matches the receiver's restore intent by action and component, so a FLAG_NO_CREATE
        // lookup can find its PendingIntent. Extras do not take part in that match.
        Intent end = new Intent(app(), AthanReceiver.class).setAction("com.selrelio.action.DISABLE_SILENT_MODE");

        send("com.selrelio.action.ENABLE_SILENT_MODE", 3, silentAt);
        // Without notification-policy access, the ringer is left alone and no restore alarm is
        // created. getBroadcast with FLAG_NO_CREATE shows this by returning null.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertNull(PendingIntent.getBroadcast(app(), 3, end, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        send("com.selrelio.action.ENABLE_SILENT_MODE", 3, silentAt);
        // Once access is granted, the ringer goes silent and a restore PendingIntent exists at
        // request code 3, the prayer index.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertNotNull(PendingIntent.getBroadcast(app(), 3, end, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        // Firing the restore broadcast puts the ringer back to normal.
        app().sendBroadcast(end);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
