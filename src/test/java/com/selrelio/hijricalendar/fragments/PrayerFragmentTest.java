/*
 * Tests the prayer-times screen of MainActivity, with the default zone pinned by the DefaultZone
 * rule to PrayerScreens.RIYADH and screens opened through the PrayerScreens helpers. The first
 * test stores Makkah and two saved places. It then checks the next-prayer outline, Friday naming,
 * fixed times for one day, stepping the date, switching to a saved place's chip and back across a
 * pause and resume, the row sound icon, the settings dialog and the launched activities. The
 * second test starts with no location and checks what first run resets.
 */
package com.selrelio.hijricalendar.fragments;

import static com.selrelio.hijricalendar.PrayerScreens.openPrayers;
import static com.selrelio.hijricalendar.PrayerScreens.pickHijri;
import static com.selrelio.hijricalendar.PrayerScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.PrayerScreens;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.activities.MonthlyPrayerTimeActivity;
import com.selrelio.hijricalendar.database.PlaceData;
import com.selrelio.hijricalendar.dialogs.PrayerSettingsDialog;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.preference.PrayerPreferenceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PrayerFragmentTest {

    @Rule
    public final DefaultZone zone = new DefaultZone(PrayerScreens.RIYADH);

    private static String dateText(MainActivity a) {
        return ((TextView) a.findViewById(R.id.date_text1)).getText().toString();
    }

    /**
     * Two ViewGroups down from place_chip_group sit the chips: index 0 is the stored place, and
     * the saved places follow in the order they were added.
     */
    private static ViewGroup chips(MainActivity a) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.place_chip_group)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void showsTheDayForTheStoredPlaceAndASavedPlace() {
        Context c = PrayerScreens.storeMakkah();
        PlaceData places = new PlaceData();
        PlaceData.PlaceHolder oslo = new PlaceData.PlaceHolder("Oslo", "Europe/Oslo", 59.91, 10.75, 1.0);
        oslo.setCountry("Norway");
        oslo.setCountryCode("NO");
        oslo.setLanguage("en");
        places.add(oslo);
        // A place from coordinates alone, with no country, language or country code.
        places.add(new PlaceData.PlaceHolder("Bodo", "Europe/Oslo", 67.28, 14.40, 1.0));
        // Saved before the screen is built, so both places get chips.
        places.saveAll(c);
        ActivityController<MainActivity> screen = PrayerScreens.prayersScreen();
        MainActivity a = screen.get();

        // Today: the next prayer's row is outlined, and the card above names the same prayer.
        ViewGroup list = a.findViewById(R.id.prayerView);
        // The outlined row is the one with a non-null foreground; if no row has one, outlined
        // stays null and the next assertion throws a NullPointerException.
        String outlined = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getForeground() != null) outlined = rows(a).get(i);
        ViewGroup card = (ViewGroup) ((ViewGroup) a.findViewById(R.id.next_prayer_card)).getChildAt(0);
        // The card's first child names the next prayer, and the outlined row's text must begin
        // with that name and a space, as in "Asr 03:43 PM" and "Asr ".
        assertTrue(outlined, outlined.startsWith(((TextView) card.getChildAt(0)).getText() + " "));

        // 6 Muharram 1446 is Friday 12 July 2024: Dhuhr's row is named Jumuah, and only on that day.
        pickHijri(a, 1446, 1, 6);
        // Rows follow the order Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha, so index 2 is the Dhuhr
        // slot.
        assertTrue(rows(a).get(2), rows(a).get(2).startsWith("Jumuah "));
        // 1 Muharram 1446 is 7 July 2024: Umm al-Qura times in Makkah, Isha 90 minutes after Maghrib.
        pickHijri(a, 1446, 1, 1);
        assertTrue(dateText(a), dateText(a).endsWith("Jul 7, 2024"));
        assertEquals(Arrays.asList("Fajr 04:17 AM", "Sunrise 05:44 AM", "Dhuhr 12:26 PM", "Asr 03:43 PM",
                "Maghrib 07:07 PM", "Isha 08:37 PM"), rows(a));
        // The next-date button moves the shown day forward by one.
        a.findViewById(R.id.nextDateButton).performClick();
        assertTrue(dateText(a), dateText(a).endsWith("Jul 8, 2024"));

        // The saved place's chip shows that place's day; the date above follows it.
        ViewGroup chips = chips(a);
        assertEquals("Oslo", ((TextView) chips.getChildAt(1)).getText().toString());
        assertEquals("Bodo", ((TextView) chips.getChildAt(2)).getText().toString());
        chips.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only inequalities are asserted, because Oslo's times and date are not fixed here; its
        // sunrise row is kept for the checks that follow.
        assertNotEquals("Sunrise 05:44 AM", rows(a).get(1));
        assertTrue(dateText(a), !dateText(a).endsWith("Jul 8, 2024"));
        String osloSunrise = rows(a).get(1);
        // Back on the screen the stored place shows again, and the saved place can be chosen again.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(osloSunrise, rows(a).get(1));
        chips(a).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(osloSunrise, rows(a).get(1));

        // A row's sound icon cycles sound on -> vibration; the row opens that prayer's settings.
        ViewGroup fajr = (ViewGroup) ((ViewGroup) a.findViewById(R.id.prayerView)).getChildAt(0);
        // From the default state 1, the getInt fallback, one tap on the sound icon stores 2.
        fajr.findViewById(R.id.img1).performClick();
        assertEquals(2, Preferences.getPrefs(c).getInt("fajr_sound_state", 1));
        // Tapping the row itself opens PrayerSettingsDialog under that tag once the looper runs.
        fajr.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("PrayerSettingsDialog") instanceof PrayerSettingsDialog);

        while (shadowOf(a).getNextStartedActivity() != null) ;
        shadowOf(a).clickMenuItem(R.id.settings_action);
        assertEquals(PrayerPreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.monthly_time_card).performClick();
        assertEquals(MonthlyPrayerTimeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoLocationStoredUsesTheDefaultsOnFirstRun() {
        // With the default zone set to UTC, Makkah's 04:17 Fajr at UTC+3 prints as 01:17.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Context c = RuntimeEnvironment.getApplication();
        // Method "2" and Fajr adjustment "7" are stored before the first run; the assertions show
        // that first run replaces them with "4" and "0".
        Preferences.getPrefs(c).edit().putString("prayer_calc_method", "2").putString("adjust_fajr_time", "7").apply();
        MainActivity a = openPrayers();
        ViewGroup chips = chips(a);
        // The stored-place chip shows the fallback coordinates to two decimals.
        assertEquals("21.39/39.86", ((TextView) chips.getChildAt(0)).getText().toString());
        assertEquals("4", Preferences.getPrefs(c).getString("prayer_calc_method", null));
        assertEquals("0", Preferences.getPrefs(c).getString("adjust_fajr_time", null));
        // Makkah's coordinates in the device's zone: on 7 July 2024 (1 Muharram 1446) Fajr is 04:17 in Makkah.
        pickHijri(a, 1446, 1, 1);
        assertEquals("Fajr 01:17 AM", rows(a).get(0));
    }
}
