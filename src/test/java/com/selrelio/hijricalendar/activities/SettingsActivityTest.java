/*
 * Covers the settings hub and the preference screens that AppPreferenceActivity shows for each
 * value of its "settings" extra. Shared helpers open a screen after idling the looper, find a
 * preference of a given class anywhere in a nested tree, and confirm the reset dialog. The tests
 * read settings back through Settings and Preferences after acting on the widgets, and follow side
 * effects beyond the screen: restarted activities, started and stopped services, local broadcasts,
 * the Hijri month grid and a ringtone list served by a fake media provider. Before each test, the
 * media player shadow is made to accept any source.
 */
package com.selrelio.hijricalendar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.google.android.material.slider.Slider;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.DeviceCalendar;
import com.selrelio.hijricalendar.customViews.WeekView;
import com.selrelio.hijricalendar.fragments.CalendarFragmentTest;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.preference.AppPreferenceActivity;
import com.selrelio.hijricalendar.preference.NumberLangPickerDialog;
import com.selrelio.hijricalendar.preference.ResetPreference;
import com.selrelio.hijricalendar.services.StatusBarService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Each name is passed as the "settings" extra, and each must inflate a screen with at least
     * one preference.
     */
    private static final String[] SCREENS = {"settings_general", "reminders_settings", "settings_about",
            "iqama_reminder_settings", "month_widget_theme_edit_settings", "settings_date_time_widget",
            "month_widget_settings", "settings_date_widget", "settings_theme", "saudi_arabia_events_settings",
            "prayer_reminder_settings", "qiyam_reminder_settings", "settings_event_list_widget",
            "prayer_widget_settings", "settings_prayer_time_horizontal_widget", "widgets_settings",
            "settings_prayer_time_widget", "prayer_silent_mode_settings", "compass_settings",
            "prayer_time_adjust_settings"};
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void soundsPlay() {
        // Ringtone titles need a playable sound; Robolectric's media player knows none by default.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Idles the main looper first so the fragment transaction has been committed before the lookup
     * by container id.
     */
    static PreferenceFragmentCompat screen(AppCompatActivity activity, int containerId) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    private PreferenceFragmentCompat open(String settings) {
        Intent intent = new Intent(app, AppPreferenceActivity.class).putExtra("settings", settings);
        return screen(Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup().get(), R.id.fragment_container);
    }

    /**
     * Depth-first over the group's children in order. The type is checked before recursing, so a
     * matching group is returned itself. Returns null when nothing matches, which makes
     * confirmReset throw on a screen without a ResetPreference.
     */
    static <T extends Preference> T find(PreferenceGroup group, Class<T> type) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (type.isInstance(p)) return type.cast(p);
            if (p instanceof PreferenceGroup) {
                T found = find((PreferenceGroup) p, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The reset asks for confirmation in a platform AlertDialog, accepted through
     * ShadowAlertDialog.
     */
    static void confirmReset(PreferenceFragmentCompat fragment) {
        find(fragment.getPreferenceScreen(), ResetPreference.class).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void generalEntryOpensItsScreenAndEveryScreenInflates() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The hub's own preference fragment lives in frameLayout1.
        screen(settings, R.id.frameLayout1).findPreference("general").performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppPreferenceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("settings_general", next.getStringExtra("settings"));
        for (String name : SCREENS) {
            // The screen name is the failure message, so a screen that fails to inflate is named.
            assertTrue(name, open(name).getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    public void generalSettingsAreReadBackAndResetRestoresThem() {
        PreferenceFragmentCompat general = open("settings_general");
        find(general.getPreferenceScreen(), NumberLangPickerDialog.class).performClick();
        // The second Hijri number option gives an Arabic locale, and reset later takes the stored
        // index back to 0.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hijri_radio_2).performClick();
        // One click turns 24-hour time on from its default of off.
        general.findPreference("time_24_hour_format").performClick();
        assertEquals("ar", Settings.getHijriNumberLocale(app).getLanguage());
        assertTrue(Settings.use24Hour(app));
        Preference pattern = general.findPreference("date_format");
        pattern.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Option 1 gives a summary ending in three digit groups separated by slashes. \p{Nd}
        // accepts decimal digits of any script, so the check holds whichever digits the summary
        // uses.
        assertTrue(pattern.getSummary().toString(), pattern.getSummary().toString().matches(".*\\p{Nd}+/\\p{Nd}+/\\p{Nd}+"));

        confirmReset(general);
        // Reads the stored string as an int, falling back to 0 when it is absent.
        assertEquals(0, Preferences.strToInt(Preferences.getPrefs(app), "hijri_numbers_language", 0));
        assertFalse(Settings.use24Hour(app));
    }

    @Test
    public void languageChangeReopensTheScreensInTheNewLanguage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat general = open("settings_general");
        ((ListPreference) general.findPreference("display_language")).setValue("ar");
        // Setting the language finishes both the open screen and the hub.
        assertTrue(general.requireActivity().isFinishing());
        assertTrue(settings.isFinishing());
        // Both screens restart; the order follows the preference listeners, which is not fixed.
        Intent first = shadowOf(settings).getNextStartedActivity();
        Intent second = shadowOf(settings).getNextStartedActivity();
        // The intent carrying "restart" belongs to the hub, so the other one must reopen the
        // general screen.
        Intent reopened = first.hasExtra("restart") ? second : first;
        assertEquals("settings_general", reopened.getStringExtra("settings"));
        assertTrue((reopened == first ? second : first).getBooleanExtra("restart", false));
        assertEquals("ar", Preferences.getLocale(app).getLanguage());
    }

    @Test
    public void quickTaskBarSwitchStartsAndStopsItsService() {
        Preference quickBar = open("settings_general").findPreference("enable_quick_task_bar");
        // The first click turns the bar on and starts the service; the second turns it off and
        // stops it. Both are recorded on the application's shadow.
        quickBar.performClick();
        assertEquals(StatusBarService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        quickBar.performClick();
        assertEquals(StatusBarService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void athanVolumeAndStreamAreSavedOnOk() {
        Preference volume = open("prayer_widget_settings").findPreference("athan_volume_level");
        volume.performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds a radio group first and then a group whose first child is
        // the slider. These indices follow that layout.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((RadioGroup) content.getChildAt(0)).getChildAt(3).performClick();
        ((Slider) ((ViewGroup) content.getChildAt(1)).getChildAt(0)).setValue(40);
        // Radio index 3 is saved as stream type 2, stored as an int, while the volume is stored as
        // the string "40".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, Preferences.strToInt(Preferences.getPrefs(app), "athan_volume_level", 100));
        assertEquals(2, Preferences.getPrefs(app).getInt("athan_stream_type", 0));
        assertTrue(volume.getSummary().toString().startsWith("40%"));
    }

    @Test
    public void fontChangeAsksOpenScreensToRebuildOnLeaving() {
        // Records actions in the order they arrive.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("recreate_required");
        filter.addAction("com.selrelio.CALENDAR_SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The font is changed while the hub is open. The broadcasts come only when the hub is
        // paused and stopped, and the idle delivers them in the order asserted.
        Preferences.getPrefs(app).edit().putString("font_family_id", "3").apply();
        settings.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("recreate_required", "com.selrelio.CALENDAR_SETTINGS_CHANGED"), heard);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void weekStartPickedInSettingsLeadsTheHijriMonthGrid() throws Exception {
        // The calendar is already open when the setting changes, so the grid must update in place.
        MainActivity activity = CalendarFragmentTest.start("com.selrelio.action.SHOW_HIJRI_CALENDAR").get();
        Intent intent = new Intent(app, AppPreferenceActivity.class).putExtra("settings", "settings_general");
        ActivityController<AppPreferenceActivity> general = Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup();
        ((ListPreference) screen(general.get(), R.id.fragment_container).findPreference("week_starts_on")).setValue("7");
        // Leaving the general screen is what lets the new week start reach the open calendar.
        general.pause().stop();
        // 1 Ramadan 1446 is Saturday 1 March 2025: with Saturday first it opens the grid, under "Sat".
        DeviceCalendar.waitFor(() -> CalendarFragmentTest.cells(CalendarFragmentTest.page(activity))[0]
                .equals("1 1/3 Beginning of Ramadan"));
        WeekView week = activity.findViewById(R.id.week_layout);
        // The week header's first drawn label must now be Saturday.
        assertEquals("Sat", shadowOf(CalendarFragmentTest.draw(week)).getDrawnTextEvent(0).text);
    }

    /** The media provider's ringtone table: two internal notification tones. */
    public static class Tones extends android.content.ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id = 1; uri.toString().contains("internal") && id <= 2; id++) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = projection[i].equals("_id") ? id : projection[i].startsWith("title")
                            ? "Tone " + id : projection[i].replace("\"", "");
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Returning true makes the provider usable once created.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void ringtonePickedFromTheListIsStoredUnderItsKey() {
        Robolectric.buildContentProvider(Tones.class).create("media");
        Preference tone = open("reminders_settings").findPreference("alarm_ringtone_uri");
        tone.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        // Only the internal query has rows, which gives two entries.
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is id 2, so the stored URI ends in 2 and the summary reads "Tone 2".
        list.getAdapter().getView(1, null, list).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("content://media/internal/audio/media/2", Preferences.getPrefs(app).getString("alarm_ringtone_uri", null));
        assertEquals("Tone 2", tone.getSummary());
    }
}
