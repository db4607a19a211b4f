/*
 * Uses CalendarFragmentTest's helpers to add events, start MainActivity on the Gregorian calendar
 * action and touch a day on the shown page, with the default zone set to UTC by the rule. With
 * enable_split_view stored as true, the container holds a SplitMonthViewFragment. Touching a day
 * fills list_view1 with that day's events and titles toolbar2 with its Hijri date, and tapping
 * duration_text opens a DurationDialog.
 */
package com.selrelio.hijricalendar.fragments;

import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.addEvents;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.idle;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.page;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.shown;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.start;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.dialogs.DurationDialog;
import com.selrelio.hijricalendar.misc.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.TimeZone;

/**
 * The split month view, chosen by enable_split_view, lists the tapped day's events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SplitMonthViewFragmentTest {

    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("UTC"));

    @Test
    public void tappedDayListsItsEventsAndTheDaysBetween() throws Exception {
        addEvents();
        // Stored before start, so the screen chooses the split fragment when it is created.
        Preferences.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_split_view", true).apply();
        MainActivity activity = start("com.selrelio.action.SHOW_GREGORIAN_CALENDAR").get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SplitMonthViewFragment);

        touch(page(activity), 16, false);
        ListView list = activity.findViewById(R.id.list_view1);
        // The adapter count includes footer views, so they are subtracted to count event rows
        // only; exactly one is expected.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("Gym", ((CEvent) list.getAdapter().getItem(0)).getTitle());
        // The second toolbar's title names the touched day in Hijri form.
        assertEquals("Tuesday, Ram 11, 1446", ((Toolbar) activity.findViewById(R.id.toolbar2)).getTitle().toString());

        TextView days = activity.findViewById(R.id.duration_text);
        // Idling lets the dialog fragment attach before shown looks it up by tag.
        days.performClick();
        idle();
        assertTrue(shown(activity, "DurationDialog") instanceof DurationDialog);
    }
}
