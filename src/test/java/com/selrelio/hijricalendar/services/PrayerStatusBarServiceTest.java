/*
 * Starts PrayerStatusBarService and checks the foreground notification it posts. The notification
 * shows the next prayer's name in the small and big views, plus a percent for how far time has
 * moved through the gap since the previous prayer. The clock is set to a fixed local hour so Asr
 * (index 3) is next and Dhuhr (index 2) is the previous prayer.
 */
package com.selrelio.hijricalendar.services;

import static com.selrelio.hijricalendar.AthanTestSupport.app;
import static com.selrelio.hijricalendar.AthanTestSupport.localHour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

/** The next prayer, its countdown and percent in the foreground notification. */
@RunWith(RobolectricTestRunner.class)
public class PrayerStatusBarServiceTest {

    @After
    public void restoreZone() {
        TimeZone.setDefault(null); // back to the machine's zone
    }

    /**
     * Reads the text of a TextView in a view tree built from RemoteViews.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theNextPrayerAndItsCountdownAreShown() {
        localHour(13);
        Date[] times = PrayerTimeHelper.getPrayerTimes(app());
        // Measured before the service starts, so the service's own reading comes a little later.
        // The tolerance below allows for that.
        long left = times[3].getTime() - System.currentTimeMillis();
        PrayerStatusBarService service = Robolectric.buildService(PrayerStatusBarService.class).create().startCommand(0, 1).get();

        NotificationManager manager = app().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1340);
        // The notification under 1340 is the one the service passed when it went to the
        // foreground.
        assertEquals(1340, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        String asr = PrayerTimeHelper.getPrayersNames(app())[3];
        // RemoteViews are applied to real views so their text can be read.
        assertEquals(asr, text(notification.contentView.apply(app(), null), R.id.text1));
        View big = notification.bigContentView.apply(app(), null);
        assertEquals(asr, text(big, R.id.prayer_name_text));
        int percent = Integer.parseInt(text(big, R.id.percent_text).replace("%", ""));
        // This is integer arithmetic. With 210 minutes between Dhuhr and Asr and 150 left,
        // 150*100/210 gives 71, so the expected value is 29.
        long expected = 100 - left * 100 / (times[3].getTime() - times[2].getTime()); // time gone since Dhuhr
        // Within one point, to absorb rounding and the time between the two readings.
        assertTrue(percent + " vs " + expected, Math.abs(percent - expected) <= 1);
    }
}
