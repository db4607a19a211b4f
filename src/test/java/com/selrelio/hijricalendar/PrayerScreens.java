/*
 * Holds the steps the prayer-time tests share: storing Makkah's coordinates and zone as
 * preferences, opening MainActivity on the prayer screen, entering a Hijri date in the date
 * dialog, and reading the shown rows back. Every step idles the main looper after a click, so the
 * dialog and list are updated before the next step reads them.
 */
package com.selrelio.hijricalendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.misc.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Shared steps of the prayer-time tests: Makkah stored as the location, the prayer screen, its date picker. */
public final class PrayerScreens {

    public static final TimeZone RIYADH = TimeZone.getTimeZone("Asia/Riyadh");

    public static Context storeMakkah() {
        Context c = RuntimeEnvironment.getApplication();
        // All values are stored as strings. apply() writes them in the background, but the
        // in-memory preferences already hold them for the screen opened next.
        Preferences.getPrefs(c).edit().putString("latitude", "21.4225").putString("longitude", "39.8262")
                .putString("location_time_zone_id", "Asia/Riyadh").putString("timezone_offset", "3.0")
                .putString("dst_offset", "3.0").putString("country_code", "SA").putString("city_name", "Makkah").apply();
        return c;
    }

    public static ActivityController<MainActivity> prayersScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("com.selrelio.action.SHOW_PRAYER_TIMES");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the posted main-looper tasks so the prayer list is filled before a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static MainActivity openPrayers() {
        return prayersScreen().get();
    }

    /** Taps the date and types a Hijri date into the picker's input mode. */
    public static void pickHijri(MainActivity a, int year, int month, int day) {
        // Idling here commits the dialog fragment. Without it, findFragmentByTag returns null and
        // getDialog throws.
        a.findViewById(R.id.date_text1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View v = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("CalendarDatePickerDialog"))
                .getDialog().getWindow().getDecorView();
        v.findViewById(R.id.edit_img).performClick();
        ((TextView) v.findViewById(R.id.year_edit)).setText(String.valueOf(year));
        ((TextView) v.findViewById(R.id.month_edit)).setText(String.valueOf(month));
        ((TextView) v.findViewById(R.id.day_edit)).setText(String.valueOf(day));
        // The OK click is followed by an idle so the prayer screen redraws for the new date before
        // rows() reads it.
        v.findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The day's rows as "name time". */
    public static List<String> rows(MainActivity a) {
        // Each child of prayerView must hold both text views. A row without them throws a
        // NullPointerException. Rows come out in list order.
        ViewGroup list = a.findViewById(R.id.prayerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.prayer_name_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.prayer_time_text)).getText());
        }
        return rows;
    }

    /**
     * Only static helpers, so no instances.
     */
    private PrayerScreens() {
    }
}
