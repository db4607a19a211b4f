/*
 * Exercises the duration screen and DurationDialog. open starts MainActivity on the duration
 * action. pick clicks a date button, fills the year, month and day fields of the typed date dialog
 * it opens, and confirms with OK. The first test stores date_picker_type "2" before opening the
 * screen, so that dialog is the one shown. The second test builds a DurationDialog directly from
 * start and end millis arguments.
 */
package com.selrelio.hijricalendar.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import android.app.AlertDialog;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.dialogs.DurationDialog;
import com.selrelio.hijricalendar.misc.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DurationFragmentTest {

    private static MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .setAction("com.selrelio.action.SHOW_DURATION")).setup().get();
        // Runs the screen's posted setup work before the tests look up its views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Types the date into the typed date picker the button opens and presses OK. */
    private static void pick(MainActivity a, int buttonId, int y, int m, int d) {
        a.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The framework AlertDialog imported here, not the appcompat one; the latest dialog is the
        // one the button just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.year_edit)).setText(String.valueOf(y));
        ((TextView) dialog.findViewById(R.id.month_edit)).setText(String.valueOf(m));
        ((TextView) dialog.findViewById(R.id.day_edit)).setText(String.valueOf(d));
        // OK is pressed only after all three fields hold text, and the looper is idled so the
        // chosen date reaches the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity a, int id) {
        // Turns any run of whitespace, line breaks included, into one space, so multi-line results
        // compare as single lines.
        return ((TextView) a.findViewById(id)).getText().toString().replaceAll("\\s+", " ");
    }

    @Test
    public void daysBetweenTwoDatesAcrossALeapYear() {
        // Written before open() so the screen reads it when it is set up.
        Settings.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("date_picker_type", "2").commit();
        MainActivity a = open();
        // The Gregorian radio makes the picked dates Gregorian.
        a.findViewById(R.id.gregorian_radio_button).performClick();
        pick(a, R.id.fromButton, 2024, 1, 1);
        pick(a, R.id.toButton, 2025, 1, 1);
        a.findViewById(R.id.calc_button).performClick();
        // 2024 is a leap year, so 1 Jan 2024 to 1 Jan 2025 is 366 days: 52 weeks (364 days) plus
        // 2.
        assertEquals("366 days", text(a, R.id.day_result_text));
        assertEquals("52 weeks 2 days", text(a, R.id.week_result_text));
        // With the default result setting the span counts as 12 months and 11 days; the Gregorian
        // result radio below makes it exactly 12 months.
        assertEquals("12 months 11 days", text(a, R.id.month_result_text));
        assertEquals("1 year 0 months 11 days", text(a, R.id.duration_result_text));
        a.findViewById(R.id.gregorian_result_radio).performClick();
        assertEquals("12 months 0 days", text(a, R.id.month_result_text));
        assertEquals("1 year 0 months 0 days", text(a, R.id.duration_result_text));
    }

    @Test
    public void durationDialogMeasuresTheSpanItIsGiven() {
        MainActivity a = open();
        Bundle args = new Bundle();
        // GregorianCalendar months are zero-based, so 1 is February and 2 is March. Noon 1 Feb to
        // noon 1 Mar 2024 is 29 days in a leap year.
        args.putLong("start_millis", new GregorianCalendar(2024, 1, 1, 12, 0).getTimeInMillis());
        args.putLong("end_millis", new GregorianCalendar(2024, 2, 1, 12, 0).getTimeInMillis());
        DurationDialog dialog = new DurationDialog();
        dialog.setArguments(args);
        // Shown through the activity's support fragment manager and then idled, so getDialog
        // returns the built dialog.
        dialog.show(a.getSupportFragmentManager(), "DurationDialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("29 days", ((TextView) dialog.getDialog().findViewById(R.id.day_result_text)).getText().toString());
    }
}
