/*
 * Drives the drawer dialog that hides and shows calendars, in a MainActivity started on the
 * Gregorian month, reading month cells through CalendarFragmentTest's helpers. Two calendars get
 * one event each. The dialog is opened from the navigation menu; the test unticks the first
 * calendar and turns on the holidays switch, then after dismissal waits until the month redraws
 * with the new choice.
 */
package com.selrelio.hijricalendar.dialogs;

import static com.selrelio.hijricalendar.calendar.DeviceCalendar.at;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.cells;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.idle;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.page;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.shown;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.calendar.DeviceCalendar;
import com.selrelio.hijricalendar.misc.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Hide and show calendars, and the holidays switch, from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CalToDisplayDialogTest {

    /**
     * UTC keeps the event millis on the expected March days.
     */
    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("UTC"));

    /**
     * Depth-first in child order, so the indexes used below follow the order of the list on
     * screen.
     */
    private static List<CheckBox> boxes(View view) {
        List<CheckBox> found = new ArrayList<>();
        if (view instanceof CheckBox)
            found.add((CheckBox) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(boxes(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    @Test
    public void hidingACalendarTakesItsEventsOffTheMonth() throws Exception {
        DeviceCalendar calendar = DeviceCalendar.install();
        long me = calendar.addCalendar("me@example.com", "Me", 0xff3366cc, 700, true);
        long holidays = calendar.addCalendar("me@example.com", "Holidays", 0xff009900, 200, false);
        calendar.addEvent(me, "Dentist", at(2025, 3, 10, 10, 0), at(2025, 3, 10, 11, 0), false, null);
        calendar.addEvent(holidays, "Spring", at(2025, 3, 20, 0, 0), at(2025, 3, 21, 0, 0), true, null);
        MainActivity activity = start("com.selrelio.action.SHOW_GREGORIAN_CALENDAR").get();
        // Cell 15 holds 10 March and cell 25 holds 20 March; Spring is absent while holiday
        // calendars are hidden.
        assertEquals("10 10 Dentist", cells(page(activity))[15]);
        assertEquals("20 20", cells(page(activity))[25]);

        // Calls the drawer handler directly with the menu item, as a tap would.
        activity.onNavigationItemSelected(activity.<NavigationView>findViewById(R.id.nav_view)
                .getMenu().findItem(R.id.calendar_to_display_action));
        // Runs the posted fragment transaction so shown() can find the dialog.
        idle();
        CalToDisplayDialog dialog = (CalToDisplayDialog) shown(activity, "CalToDisplayDialog");
        View root = dialog.getView();
        // Read-only calendars are listed only with holiday calendars shown.
        assertEquals(1, boxes(root).size());
        // The only box is Me, ticked at first; this click unticks it.
        boxes(root).get(0).performClick();
        ((SwitchCompat) root.findViewById(R.id.switch1)).setChecked(true);
        // The switch writes the preference as soon as it changes, before the dialog closes.
        assertTrue(Settings.getPrefs(activity).getBoolean("show_holidays_calendars", false));
        // The longer list keeps the tick just taken off.
        List<CheckBox> boxes = boxes(root);
        assertEquals("Me", boxes.get(0).getText().toString());
        assertFalse(boxes.get(0).isChecked());
        assertEquals("Holidays", boxes.get(1).getText().toString());
        assertTrue(boxes.get(1).isChecked());

        // Dismissing applies the choice, and the month reloads in the background, so waitFor polls
        // until Spring is drawn.
        dialog.dismiss();
        DeviceCalendar.waitFor(() -> cells(page(activity))[25].contains("Spring"));
        // Me's Dentist has left the 10th because Me was unticked.
        assertEquals("10 10", cells(page(activity))[15]);
    }
}
