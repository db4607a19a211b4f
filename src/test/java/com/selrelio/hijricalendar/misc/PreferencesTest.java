/*
 * Robolectric tests of the Preferences and Settings readers over the app's SharedPreferences.
 * Numbers are stored as strings and parsed when read, and the caller's default is returned for a
 * value that is empty, missing or cannot be parsed. The Hijri calendar type, the Hijri date
 * adjustment and the number locales are each chosen by a string code stored under their own key.
 */
package com.selrelio.hijricalendar.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.selrelio.hijricalendar.Hijri.IslamicCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void numbersStoredAsStringsFallBackToTheDefault() {
        SharedPreferences prefs = Preferences.getPrefs(context);
        // Both helpers return the same instance, so a write through one is seen by the other.
        assertSame(prefs, Settings.getPrefs(context));
        prefs.edit().putString("def_startup_view_id", "2").putString("week_starts_on", "").apply();
        assertEquals(2, Preferences.strToInt(prefs, "def_startup_view_id", 0));
        // An empty string counts as absent, so the default 0 comes back.
        assertEquals(0, Preferences.strToInt(prefs, "week_starts_on", 0));
        assertEquals(7, Preferences.strToInt(prefs, "missing_key", 7));
        prefs.edit().putString("latitude", "abc").apply();
        // "abc" cannot be parsed, so 21.4 is returned; a delta of 0 requires exactly the default.
        assertEquals(21.4, Preferences.strToDouble(prefs, "latitude", 21.4), 0);
    }

    @Test
    public void hijriSettingsAreReadFromTheirKeys() {
        SharedPreferences prefs = Preferences.getPrefs(context);
        // With nothing stored, the type is ISLAMIC_UMALQURA and the adjustment is 0.
        assertEquals(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA, Preferences.getIslamicCalendarType(context));
        assertEquals(0, Preferences.getHijriAdjustmentValue(context));
        // Code "1" selects ISLAMIC_CIVIL, and the adjustment may be negative.
        prefs.edit().putString("hijri_calc_type", "1").putString("hijri_date_adjustment", "-1").apply();
        assertEquals(IslamicCalendar.CalculationType.ISLAMIC_CIVIL, Preferences.getIslamicCalendarType(context));
        assertEquals(-1, Preferences.getHijriAdjustmentValue(context));
    }

    @Test
    public void numberLanguagesPickTheDigits() {
        SharedPreferences prefs = Preferences.getPrefs(context);
        prefs.edit().putString("hijri_numbers_language", "1").putString("gregorian_numbers_language", "2").apply();
        // Code "1" gives Arabic digits for Hijri numbers, and "2" gives Locale.US for Gregorian
        // numbers.
        assertEquals("ar", Settings.getHijriNumberLocale(context).getLanguage());
        assertEquals(Locale.US, Settings.getGregorianNumberLocale(context));
    }
}
