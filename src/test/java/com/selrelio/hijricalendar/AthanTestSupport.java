package com.selrelio.hijricalendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Shared by the athan tests: a stored place where it is now a chosen local hour, whatever the
 * machine's clock and zone (the caller restores TimeZone's default), the local athan server, and
 * players that accept any sound.
 */
public final class AthanTestSupport {
    /** This test's application (each test gets a new one). */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants notifications, lets every sound play for a minute and points downloads at this machine. */
    public static String setUp() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        return localhost.athan.AthanServer.start(app());
    }

    /** A zone where it is now hour:00–hour:59, and a place (latitude 21.39) on its meridian. */
    public static void localHour(int hour) {
        int n = hour - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        if (n < -12) n += 24;
        else if (n > 14) n -= 24;
        TimeZone.setDefault(TimeZone.getTimeZone(n == 0 ? "Etc/GMT" : "Etc/GMT" + (n > 0 ? "-" : "+") + Math.abs(n)));
        Settings.getPrefs(app()).edit().putString("latitude", "21.39").putString("longitude", String.valueOf(15 * n)).commit();
    }

    /** Moves the place east or west (4 minutes a degree) until prayer `index` falls at `when`. */
    public static Date placePrayerAt(int index, long when) {
        SharedPreferences prefs = Settings.getPrefs(app());
        for (int i = 0; i < 3; i++) {
            long time = PrayerTimeHelper.getPrayerTimes(app())[index].getTime();
            double longitude = Double.parseDouble(prefs.getString("longitude", "0")) + (time - when) / 240000.0;
            prefs.edit().putString("longitude", String.valueOf(longitude)).commit();
        }
        return PrayerTimeHelper.getPrayerTimes(app())[index];
    }

    /** The pending alarm whose broadcast has this action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        return null;
    }

    /** Runs the main looper until the condition holds (downloads run on real threads), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first visible TextView under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
