/*
 * Tests the full-screen athan alert while a real AthanPlayer sits in PrayerNotifier's static
 * field. The player is started before each test and the field is cleared after each one, so no
 * player leaks between tests. One test closes the alert with its button; the other drives the
 * chronometer by hand and expects the alert to finish on its own after a minute.
 */
package com.selrelio.hijricalendar.activities;

import static com.selrelio.hijricalendar.AthanTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.Chronometer;
import android.widget.TextView;

import com.selrelio.hijricalendar.AthanPlayer;
import com.selrelio.hijricalendar.AthanTestSupport;
import com.selrelio.hijricalendar.PrayerNotifier;
import com.selrelio.hijricalendar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The full-screen athan alert. */
@RunWith(RobolectricTestRunner.class)
public class PrayerAlarmActivityTest {

    @Before
    public void setUp() throws Exception {
        AthanTestSupport.setUp();
        // the alert shows over the lock screen
        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The field is static and shared with the activity, which is why tearDown sets it back to
        // null.
        PrayerNotifier.mAthanPlayer = new AthanPlayer(app());
        PrayerNotifier.mAthanPlayer.startAthan(app(), 0);
    }

    @After
    public void tearDown() {
        PrayerNotifier.mAthanPlayer = null;
    }

    /**
     * Builds the alert for the current time with "Fajr" as its message, which the activity shows
     * as its title.
     */
    private static PrayerAlarmActivity show() {
        Intent intent = new Intent(app(), PrayerAlarmActivity.class)
                .putExtra("time_in_millis", System.currentTimeMillis()).putExtra("message", "Fajr");
        return Robolectric.buildActivity(PrayerAlarmActivity.class, intent).setup().get();
    }

    @Test
    public void closeStopsTheAthan() {
        PrayerAlarmActivity activity = show();
        assertEquals("Fajr", ((TextView) activity.findViewById(R.id.title1)).getText().toString());
        // The button with the snooze id closes the alert. A null player afterwards shows the
        // activity also stopped and released the shared athan.
        activity.findViewById(R.id.snooze_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(PrayerNotifier.mAthanPlayer);
    }

    @Test
    public void theAlertClosesItselfWhenTheAthanEnds() {
        PrayerAlarmActivity activity = show();
        // Robolectric reports this window as not visible, so the chronometer never ticks: its
        // one-second ticks are sent here.
        Chronometer chronometer = activity.findViewById(R.id.chronometer1);
        // Seconds 1 to 59 leave the alert open; the sixtieth tick below is the one that finishes
        // it.
        for (int second = 1; second < 60; second++) chronometer.getOnChronometerTickListener().onChronometerTick(chronometer);
        assertFalse(activity.isFinishing());
        chronometer.getOnChronometerTickListener().onChronometerTick(chronometer);
        assertTrue(activity.isFinishing());
    }
}
