/*
 * Opens the main screen on the date converter and drives its two sets of number pickers: the Hijri
 * ones (year_picker, month_picker, day_picker) and the Gregorian ones, whose ids end in 1. type
 * enters a value the way a user would, so each entry converts into the other calendar's pickers
 * and result text. The test also checks the copy-to-clipboard icon, that a Gregorian day of 31
 * survives a pause and resume, and that the today menu item sets the Gregorian pickers to the
 * device date.
 */
package com.selrelio.hijricalendar.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateConverterFragmentTest {

    /** Types a value into the picker's own text field and leaves it, as a user does. */
    static void type(MainActivity a, int pickerId, int value) {
        ViewGroup picker = a.findViewById(pickerId);
        // The picker keeps its editable field as a child view; the loop types into every EditText
        // child it finds.
        for (int i = 0; i < picker.getChildCount(); i++)
            if (picker.getChildAt(i) instanceof EditText input) {
                input.setText(String.valueOf(value));
                // Calling the focus listener with false acts as leaving the field, which is when
                // the picker reads the typed text into its value; setText alone would leave
                // getValue unchanged.
                input.getOnFocusChangeListener().onFocusChange(input, false);
            }
    }

    private static int value(MainActivity a, int pickerId) {
        return ((NumberPicker) a.findViewById(pickerId)).getValue();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void convertsEachWayCopiesAndKeepsThe31stOnResume() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .setAction("com.selrelio.action.SHOW_DATE_CONVERTER")).setup();
        MainActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Hijri 1445/9/1 converts to Monday 2024/3/11, and result_text2 shows both dates split by
        // a line break.
        type(a, R.id.year_picker, 1445);
        type(a, R.id.month_picker, 9);
        type(a, R.id.day_picker, 1);
        assertEquals(2024, value(a, R.id.year_picker1));
        assertEquals(3, value(a, R.id.month_picker1));
        assertEquals(11, value(a, R.id.day_picker1));
        assertEquals("Monday 1445/9/1 \n 2024/03/11", text(a, R.id.result_text2));

        // In the other direction, Gregorian 2023/12/31 converts to Hijri 1445/6/18.
        type(a, R.id.year_picker1, 2023);
        type(a, R.id.month_picker1, 12);
        type(a, R.id.day_picker1, 31);
        assertEquals(1445, value(a, R.id.year_picker));
        assertEquals(6, value(a, R.id.month_picker));
        assertEquals(18, value(a, R.id.day_picker));

        // The copy icon puts main_result_text into the clipboard as the first item of the primary
        // clip.
        a.findViewById(R.id.long_date_copy_image).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(a, R.id.main_result_text), cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The Gregorian day must still be 31 after the screen pauses and resumes.
        c.pause().resume();
        assertEquals(31, value(a, R.id.day_picker1));

        shadowOf(a).clickMenuItem(R.id.todayAction);
        // Calendar.MONTH is zero-based, hence the +1 when it is compared with the month picker.
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), value(a, R.id.year_picker1));
        assertEquals(today.get(Calendar.MONTH) + 1, value(a, R.id.month_picker1));
        assertEquals(today.get(Calendar.DAY_OF_MONTH), value(a, R.id.day_picker1));
    }
}
