/*
 * Robolectric tests of the prayer settings screens, with the default zone held at Riyadh by the
 * DefaultZone rule. screen() builds a settings activity from an intent and returns its preference
 * fragment. subScreens() opens the prayer settings and collects the intent of every row, in each
 * top-level category, that opens another screen. The tests set a two-minute Fajr adjustment and
 * see it in the day view, open each linked screen, and turn on the Asr reminder from the prayer
 * dialog.
 */
package com.selrelio.hijricalendar.preference;

import static com.selrelio.hijricalendar.PrayerScreens.openPrayers;
import static com.selrelio.hijricalendar.PrayerScreens.pickHijri;
import static com.selrelio.hijricalendar.PrayerScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.PrayerScreens;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.misc.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrayerPreferenceActivityTest {

    @Rule
    public final DefaultZone zone = new DefaultZone(PrayerScreens.RIYADH);

    private static PreferenceFragmentCompat screen(Class<? extends Activity> cls, Intent intent) {
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Every activity passed in is cast to AppPreferenceActivity, so it must be that class or a
        // subclass of it.
        return (PreferenceFragmentCompat) ((AppPreferenceActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    /** The rows of the prayer settings screen that open another screen. */
    private static List<Intent> subScreens(Context c) {
        PreferenceGroup root = screen(PrayerPreferenceActivity.class, new Intent(c, PrayerPreferenceActivity.class)).getPreferenceScreen();
        List<Intent> intents = new ArrayList<>();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            // Each top-level row is cast to PreferenceGroup, so the screen must hold only
            // categories at that level; rows nested deeper are not searched.
            PreferenceGroup category = (PreferenceGroup) root.getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++)
                if (category.getPreference(j).getIntent() != null) intents.add(category.getPreference(j).getIntent());
        }
        return intents;
    }

    @Test
    public void anAdjustmentOfTwoMinutesShowsInTheDayView() {
        Context c = PrayerScreens.storeMakkah();
        openPrayers(); // its first run resets the calculation settings
        // The first linked row must be the time-adjust screen, which is identified by its settings
        // extra.
        Intent adjust = subScreens(c).get(0);
        assertEquals("prayer_time_adjust_settings", adjust.getStringExtra("settings"));
        Preference fajr = screen(AppPreferenceActivity.class, adjust).findPreference("adjust_fajr_time");
        fajr.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two presses of +1 and then OK are expected to store "2" as a string and set the summary
        // to "2 minutes".
        dialog.findViewById(R.id.buttonPlus1).performClick();
        dialog.findViewById(R.id.buttonPlus1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", Preferences.getPrefs(c).getString("adjust_fajr_time", null));
        assertEquals("2 minutes", fajr.getSummary().toString());

        MainActivity a = openPrayers();
        // pickHijri fixes the day shown, so the Fajr time is stable; 04:19 AM already includes the
        // two-minute shift.
        pickHijri(a, 1446, 1, 1);
        assertEquals("Fajr 04:19 AM", rows(a).get(0));
    }

    @Test
    public void eachAlertScreenOpensFromItsRow() {
        List<Intent> intents = subScreens(PrayerScreens.storeMakkah());
        // Five rows open another screen. Each must show more than two preferences, and its
        // settings extra is the failure message.
        assertEquals(5, intents.size());
        for (Intent intent : intents) {
            PreferenceGroup screen = screen(AppPreferenceActivity.class, intent).getPreferenceScreen();
            assertTrue(intent.getStringExtra("settings"), screen.getPreferenceCount() > 2);
        }
    }

    @Test
    public void thePrayerDialogTurnsOnAReminderBeforeAsr() {
        Context c = PrayerScreens.storeMakkah();
        MainActivity a = openPrayers();
        ((ViewGroup) a.findViewById(R.id.prayerView)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PrayerSettingsDialog")).requireView();
        CompoundButton reminder = dialog.findViewById(R.id.reminder_switch);
        // Unchecking first makes the final check a real change, so the listener fires even if the
        // switch started out checked.
        reminder.setChecked(false);
        reminder.setChecked(true);
        assertTrue(Preferences.getPrefs(c).getBoolean("enable_before_prayer_time_reminder", false));
        assertTrue(Preferences.getPrefs(c).getBoolean("enable_reminder_for_asr_prayer", false));
        // Turning the reminder on shows the minute picker.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.reminder_minute_picker_layout).getVisibility());

        View plus = dialog.findViewById(R.id.reminder_minute_picker).findViewById(R.id.increment_button);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same moment and position form one tap on the picker's increment
        // button.
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(11, Preferences.getPrefs(c).getInt("minutes_before_asr_time", 0));
    }
}
