/*
 * Robolectric tests of the theme screens that check the static colours in AppTheme or the stored
 * preferences after driving the UI. The three ThemeActivity tests open its preference fragment
 * with the "settings_theme" extra and use helpers shared with SettingsActivityTest to find
 * preferences and confirm a reset. pickColor opens a colour preference, types a hex value into its
 * dialog and confirms it. Dialogs are reached as the latest shown AlertDialog, and first searches
 * a dialog's views for one of a given type. The main looper is idled after clicks whose effects
 * are posted. The preset test drives ThemePickerActivity directly instead.
 */
package com.selrelio.hijricalendar.activities;

import static com.selrelio.hijricalendar.activities.SettingsActivityTest.confirmReset;
import static com.selrelio.hijricalendar.activities.SettingsActivityTest.find;
import static com.selrelio.hijricalendar.activities.SettingsActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.preference.ThemeLoadPreference;
import com.selrelio.hijricalendar.preference.ThemeSavePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    /**
     * Builds ThemeActivity through setup, so it is created, started and resumed, and returns the
     * preference fragment that screen finds in fragment_container.
     */
    private static PreferenceFragmentCompat open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeActivity.class).putExtra("settings", "settings_theme");
        return screen(Robolectric.buildActivity(ThemeActivity.class, intent).setup().get(), R.id.fragment_container);
    }

    /**
     * Each call fetches again, so after a click opens a new dialog this returns that dialog rather
     * than the earlier one.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Depth-first, pre-order search: the view itself wins if it matches, otherwise children are
     * tried in index order; returns null when nothing in the tree has the type.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void pickColor(PreferenceFragmentCompat themes, String key, String hex) {
        // Scrolls the list to the preference and idles so the posted scroll runs before the click.
        themes.scrollToPreference(key);
        shadowOf(Looper.getMainLooper()).idle();
        themes.findPreference(key).performClick();
        ((EditText) dialog().findViewById(R.id.hex_edit)).setText(hex);
        // Confirming applies the typed hex; the idle that follows lets any posted redraw and
        // preference updates finish before the caller asserts.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedColourPaintsThePreviewAndASavedThemeLoadsBack() {
        PreferenceFragmentCompat themes = open();
        pickColor(themes, "colorPrimary", "ff0000");
        // The six-digit hex "ff0000" is expected to become fully opaque red, 0xFFFF0000, which is
        // Color.RED.
        assertEquals(Color.RED, AppTheme.colorPrimary);

        // Saves the current red colours as a theme named "Red", typed into the first EditText of
        // the save dialog.
        find(themes.getPreferenceScreen(), ThemeSavePreference.class).performClick();
        first(dialog().getWindow().getDecorView(), EditText.class).setText("Red");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Switches to blue so that loading the saved theme has something to undo.
        pickColor(themes, "colorPrimary", "0000ff");
        assertEquals(Color.BLUE, AppTheme.colorPrimary);

        find(themes.getPreferenceScreen(), ThemeLoadPreference.class).performClick();
        ListView list = first(dialog().getWindow().getDecorView(), ListView.class);
        // The saved "Red" theme is expected at position 0 of the load list; choosing it must bring
        // colorPrimary back to red.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, AppTheme.colorPrimary);
    }

    @Test
    public void resetRestoresTheDefaultColoursAndReloadsTheList() {
        PreferenceFragmentCompat themes = open();
        ThemeActivity activity = (ThemeActivity) themes.requireActivity();
        pickColor(themes, "colorPrimary", "ff0000");
        confirmReset(themes);
        assertEquals(Color.parseColor("#4caf50"), AppTheme.colorPrimary);
        // A reset must put a new fragment in the container, so the old one is no longer what
        // screen returns.
        assertNotSame(themes, screen(activity, R.id.fragment_container));
    }

    @Test
    public void fontPickedFromTheListIsStored() {
        PreferenceFragmentCompat themes = open();
        themes.findPreference("font_family_id").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) themes.requireActivity().getSupportFragmentManager().findFragmentByTag("FontPickerDialog");
        ListView fonts = first(picker.requireDialog().getWindow().getDecorView(), ListView.class);
        // The picker must list seven fonts; choosing position 2 must store 2 under
        // "font_family_id", which is read back through strToInt with -1 as the missing-value
        // fallback.
        assertEquals(7, fonts.getAdapter().getCount());
        fonts.performItemClick(null, 2, 2);
        assertEquals(2, Preferences.strToInt(Preferences.getPrefs(themes.requireContext()), "font_family_id", -1));
        // A row scrolled out and reused for another position stores that position.
        fonts.getAdapter().getView(5, fonts.getAdapter().getView(0, null, fonts), fonts).performClick();
        assertEquals(5, Preferences.strToInt(Preferences.getPrefs(themes.requireContext()), "font_family_id", -1));
    }

    @Test
    public void tappedPresetIsWrittenAndClosesThePicker() {
        ThemePickerActivity picker = Robolectric.buildActivity(ThemePickerActivity.class).setup().get();
        ViewPager pager = picker.findViewById(R.id.view_pager);
        // Jumps to page 2 without animation; the idle lets the pager lay out its pages before a
        // child is clicked.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the pager's first child view, then expects the colour #B27447 and the "dark" base
        // theme to be written and the picker to be finishing.
        pager.getChildAt(0).performClick();
        SharedPreferences prefs = Preferences.getPrefs(picker);
        assertEquals(Color.parseColor("#B27447"), prefs.getInt("colorPrimary", 0));
        assertEquals("dark", prefs.getString("base_theme", ""));
        assertTrue(picker.isFinishing());
    }
}
