/*
 * Drives the status-bar theme screen with the status bar enabled and a custom theme on, then
 * checks the service intents the app sends. A header-color change starts PrayerStatusBarService
 * with notification_content_changed. Toggling the custom-theme switch stops the service and starts
 * it again with no action. Robolectric queues started and stopped services, which are read one at
 * a time with getNextStartedService and getNextStoppedService.
 */
package com.selrelio.hijricalendar.preference;

import static com.selrelio.hijricalendar.AthanTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.services.PrayerStatusBarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The status-bar theme screen refreshes or restarts the prayer status bar. */
@RunWith(RobolectricTestRunner.class)
public class PTSBThemeActivityTest {

    @Test
    public void themeChangesReachTheStatusBar() {
        // commit writes synchronously, so the screen built next reads these values.
        Settings.getPrefs(app()).edit().putString("psp_content_type", "1").putBoolean("enable_prayer_status_bar", true)
                .putBoolean("ptsb_enable_custom_theme", true).commit();
        PTSBThemeActivity activity = Robolectric.buildActivity(PTSBThemeActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The color row is only present while the custom theme is on.
        assertNotNull(screen.findPreference("ptsb_header_color"));

        // The preference is only written, not clicked, so the refresh comes from the screen
        // reacting to the preference change.
        Settings.getPrefs(app()).edit().putInt("ptsb_header_color", 0xff336699).commit();
        Intent refresh = shadowOf(app()).getNextStartedService();
        assertEquals(PrayerStatusBarService.class.getName(), refresh.getComponent().getClassName());
        assertEquals("notification_content_changed", refresh.getAction());

        SwitchPreferenceCompat custom = screen.findPreference("ptsb_enable_custom_theme");
        custom.performClick();
        // Idling a second of looper time lets posted or delayed work run before the stop and
        // restart are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PrayerStatusBarService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The null action marks a plain start, unlike the refresh intent above.
        assertEquals(null, shadowOf(app()).getNextStartedService().getAction());
    }
}
