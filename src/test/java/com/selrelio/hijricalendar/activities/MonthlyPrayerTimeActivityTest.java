/*
 * Sets the zone to Riyadh, stores Makkah, switches the monthly prayer table from Hijri to
 * Gregorian, and goes to a chosen month. It then prints the table. Two shadows stand in for the
 * platform: TextRecorder keeps every text laid out through StaticLayout.Builder, and Printer keeps
 * the job name without printing anything. Together they show what a printed page would hold.
 */
package com.selrelio.hijricalendar.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selrelio.hijricalendar.PrayerScreens;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.dialogs.DatePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Both shadows are installed for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MonthlyPrayerTimeActivityTest.TextRecorder.class, MonthlyPrayerTimeActivityTest.Printer.class})
public class MonthlyPrayerTimeActivityTest {

    /** Records each text the table lays out. */
    @Implements(StaticLayout.Builder.class)
    public static class TextRecorder {
        /**
         * Static, so a test must clear it before the step it measures.
         */
        static final List<String> TEXTS = new ArrayList<>();

        @Implementation
        protected static StaticLayout.Builder obtain(CharSequence source, int start, int end, TextPaint paint, int width) {
            TEXTS.add(source.toString());
            // After recording, the real obtain runs through the @Direct reflector, so the layout
            // still works. The whole source is recorded, even if start and end cover only part of
            // it.
            return reflector(BuilderReflector.class).obtain(source, start, end, paint, width);
        }

        @ForType(StaticLayout.Builder.class)
        interface BuilderReflector {
            @Static
            @Direct
            StaticLayout.Builder obtain(CharSequence source, int start, int end, TextPaint paint, int width);
        }
    }

    /** A printer: keeps the job name it is given. */
    @Implements(PrintManager.class)
    public static class Printer {
        static String sJob;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Returns no job and never calls the adapter, so only the name reaches the test.
            sJob = printJobName;
            return null;
        }
    }

    // Captured when the test instance is created, before the test changes the default zone.
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    // Collects NumberPickers depth first in layout order. The test uses index 0 as the year and
    // index 1 as the month.
    private static List<NumberPicker> pickers(View v, List<NumberPicker> found) {
        if (v instanceof NumberPicker) found.add((NumberPicker) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    @Test
    public void printsAGregorianMonthAcrossTheEndOfRamadan() {
        // Times are formatted in the default zone, so Riyadh gives Makkah's local times.
        TimeZone.setDefault(PrayerScreens.RIYADH);
        PrayerScreens.storeMakkah();
        MonthlyPrayerTimeActivity a = Robolectric.buildActivity(MonthlyPrayerTimeActivity.class).setup().get();
        // Moves the main-looper clock two seconds ahead, so tasks posted with delays up to then
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        shadowOf(a).clickMenuItem(R.id.settings_action);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment options = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("OptionsDialog");
        ((CompoundButton) options.getDialog().findViewById(R.id.hijri_switch)).setChecked(false);
        options.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(a).clickMenuItem(R.id.go_to_date);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker has no known tag, so it is found by type among the fragments.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DatePickerDialog) {
                AlertDialog dialog = (AlertDialog) ((DatePickerDialog) f).getDialog();
                List<NumberPicker> yearMonth = pickers(dialog.getWindow().getDecorView(), new ArrayList<>());
                yearMonth.get(0).setValue(2025);
                // Together with 2025, this value leads to the March table asserted below.
                yearMonth.get(1).setValue(2);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        shadowOf(Looper.getMainLooper()).idle();

        // Cleared so that only texts laid out by printing are counted.
        TextRecorder.TEXTS.clear();
        shadowOf(a).clickMenuItem(R.id.print_action);
        assertEquals("Monthly prayer times", Printer.sJob);
        List<String> t = TextRecorder.TEXTS;
        // 7 header cells plus 31 days of 7 cells each: 7 + 217 = 224.
        assertEquals(7 + 31 * 7, t.size());
        assertEquals(Arrays.asList("March", "Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"), t.subList(0, 7));
        // 1 March 2025 is 1 Ramadan 1446: in Saudi Arabia Isha comes 120 minutes after Maghrib.
        assertEquals(Arrays.asList("1", "05:25 AM", "06:41 AM", "12:33 PM", "03:54 PM", "06:25 PM", "08:25 PM"),
                t.subList(7, 14));
        // 31 March is in Shawwal: 90 minutes again.
        assertEquals(Arrays.asList("31", "04:58 AM", "06:15 AM", "12:25 PM", "03:50 PM", "06:35 PM", "08:05 PM"),
                t.subList(t.size() - 7, t.size()));
    }
}
