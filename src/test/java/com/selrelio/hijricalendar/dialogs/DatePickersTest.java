/*
 * Exercises the three date picker kinds, chosen by the "date_picker_type" preference, and the time
 * picker, from the event and reminder editors in Riyadh time. The first test moves the start date
 * through each kind in turn, checking the shown date each time, sets the time, saves, and reads
 * the stored instance back. The second sets a monthly repeat in the reminder editor, changes the
 * day, and checks the stored rule. Idling, typing, saving and view search come from
 * EventEditDialogTest.
 */
package com.selrelio.hijricalendar.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.EventEditorActivity;
import com.selrelio.hijricalendar.activities.ReminderEditorActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.calendar.DeviceCalendar;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.DatabaseHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DatePickersTest {

    /** Thursday 2026-03-05 10:00 at UTC+3 (16 Ramadan 1447). */
    private static final long START = 1772694000000L;
    /**
     * Riyadh keeps UTC+3 all year, so START and the expected millis line up without daylight
     * shifts.
     */
    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("Asia/Riyadh"));

    /**
     * Each editor needs a writable calendar to save into.
     */
    @Before
    public void setUp() {
        DeviceCalendar.install().addCalendar("me@example.com", "Personal", 0xff3366cc, 700, true);
    }

    /**
     * Set before picker() is called: the kind is read when the start date is tapped.
     */
    private static void pickerKind(FragmentActivity activity, String kind) {
        Preferences.getPrefs(activity).edit().putString("date_picker_type", kind).commit();
    }

    /**
     * Taps the start date, idles so the dialog fragment is added, then looks it up by tag; the
     * result is null if the kind shown has another tag.
     */
    private static DialogFragment picker(FragmentActivity activity, View editor, String tag) {
        editor.findViewById(R.id.start_date_view).performClick();
        EventEditDialogTest.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Collects NumberPickers in layout order: index 1 is the month and index 2 the day.
     */
    private static void numberPickers(View v, List<NumberPicker> found) {
        if (v instanceof NumberPicker)
            found.add((NumberPicker) v);
        else if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                numberPickers(((android.view.ViewGroup) v).getChildAt(i), found);
    }

    private static String startDate(View editor) {
        return ((TextView) editor.findViewById(R.id.start_date_view)).getText().toString();
    }

    @Test
    public void startDateFromEachPickerKindAndTimeFromTheTimePicker() {
        FragmentActivity activity = Robolectric.buildActivity(EventEditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventEditorActivity.class)
                        .putExtra("time_in_millis", START)).setup().get();
        EventEditDialogTest.idle();
        // Hijri digits Arabic-Indic, Gregorian digits Western: the Gregorian picker must show "2026".
        Preferences.getPrefs(activity).edit().putString("hijri_numbers_language", "1")
                .putString("gregorian_numbers_language", "2").commit();
        View editor = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("EventEditDialog")).requireView();
        // Gives the event a title so the save at the end stores it.
        EventEditDialogTest.type(editor, R.id.event_title_edit_text, "Picked");

        pickerKind(activity, "1");
        AlertDialog spinner = (AlertDialog) picker(activity, editor, "SpinnerDatePickerDialog").getDialog();
        List<NumberPicker> ymd = new ArrayList<>();
        numberPickers(spinner.getWindow().getDecorView(), ymd);
        // Sets the day picker to 31: 5 March becomes 31 March.
        ymd.get(2).setValue(31);
        spinner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EventEditDialogTest.idle();
        assertEquals("Tue, Mar 31, 2026", startDate(editor));

        pickerKind(activity, "0");
        View simple = picker(activity, editor, "SimpleDatePickerDialog").getDialog().getWindow().getDecorView();
        assertEquals("2026", ((TextView) simple.findViewById(R.id.year_text1)).getText().toString());
        // One month forward from 31 March gives 30 April, as April has only 30 days.
        simple.findViewById(R.id.next_button).performClick();
        simple.findViewById(R.id.ok_button).performClick();
        EventEditDialogTest.idle();
        assertEquals("Thu, Apr 30, 2026", startDate(editor));

        // With the 30th kept, picking February gives February's last day.
        pickerKind(activity, "1");
        spinner = (AlertDialog) picker(activity, editor, "SpinnerDatePickerDialog").getDialog();
        ymd.clear();
        numberPickers(spinner.getWindow().getDecorView(), ymd);
        // The month picker counts from 0, so 1 is February; the kept 30th becomes 28 February, as
        // 2026 is not a leap year.
        ymd.get(1).setValue(1);
        spinner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EventEditDialogTest.idle();
        assertEquals("Sat, Feb 28, 2026", startDate(editor));

        pickerKind(activity, "2");
        AlertDialog input = (AlertDialog) picker(activity, editor, "InputDatePickerDialog").getDialog();
        // 31 April is refused: the error shows and the dialog stays open.
        ((TextView) input.findViewById(R.id.day_edit)).setText("31");
        ((TextView) input.findViewById(R.id.month_edit)).setText("04");
        // 31/04 is entered; only day and month are typed, so the year stays 2026.
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EventEditDialogTest.idle();
        assertTrue(input.isShowing());
        ((TextView) input.findViewById(R.id.day_edit)).setText("20");
        ((TextView) input.findViewById(R.id.month_edit)).setText("05");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EventEditDialogTest.idle();
        assertEquals("Wed, May 20, 2026", startDate(editor));

        // Opens the time picker, found by its tag.
        editor.findViewById(R.id.event_start_time_button).performClick();
        EventEditDialogTest.idle();
        MaterialTimePicker time = (MaterialTimePicker) activity.getSupportFragmentManager()
                .findFragmentByTag("MaterialTimePicker");
        // Hour 2 plus the PM button below gives 14:45, shown as 02:45 PM.
        time.setHour(2);
        time.setMinute(45);
        View clock = time.requireDialog().getWindow().getDecorView();
        clock.findViewById(com.google.android.material.R.id.material_clock_period_pm_button).performClick();
        clock.findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        EventEditDialogTest.idle();
        assertEquals("02:45 PM", ((TextView) editor.findViewById(R.id.event_start_time_button)).getText().toString());
        EventEditDialogTest.save(editor);

        // Built in the default (Riyadh) zone; clear() zeroes seconds and millis so the value
        // matches the saved start exactly.
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2026, Calendar.MAY, 20, 14, 45);
        // Instances from START to one day past 20 May 14:45; the first is the saved event.
        assertEquals(expected.getTimeInMillis(),
                CalendarReader.getInstances(activity, START, expected.getTimeInMillis() + 86400000L).get(0).getStartTime());
    }

    @Test
    public void changingTheDateAfterAMonthlyRepeatMovesItsDay() {
        // The reminder editor, opened at the same START (16 Ramadan).
        FragmentActivity activity = Robolectric.buildActivity(ReminderEditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReminderEditorActivity.class)
                        .putExtra("time_in_millis", START)).setup().get();
        EventEditDialogTest.idle();
        View root = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ReminderEditDialog")).requireView();
        root.findViewById(R.id.rep_button).performClick();
        EventEditDialogTest.idle();
        ListView rows = null;
        // Takes the showing appcompat alert dialog, the repeat list; rows stays null if none is
        // shown.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof androidx.appcompat.app.AlertDialog && d.isShowing())
                rows = EventEditDialogTest.find(d.getWindow().getDecorView(), ListView.class);
        // Row 3 of the repeat list gives the monthly rule checked at the end.
        rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 0);

        pickerKind(activity, "2");
        root.findViewById(R.id.start_button).performClick();
        EventEditDialogTest.idle();
        AlertDialog input = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("InputDatePickerDialog")).getDialog();
        ((TextView) input.findViewById(R.id.day_edit)).setText("20");
        // Only the day is typed, so month and year stay at Ramadan 1447 and the date becomes 20
        // Ramadan.
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rule's BYMONTHDAY follows the new day, 20, and DTSTART moves with the start.
        EventEditDialogTest.save(root);

        // 20 Ramadan 1447 is Monday 2026-03-09.
        assertEquals("FREQ=MONTHLY;DTSTART=1773039600000;BYMONTHDAY=20;",
                ((CEvent) new DatabaseHandler(activity).getEvents().get(0)).getRRule());
    }
}
