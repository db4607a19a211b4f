/*
 * Tests the day-events dialog on the Gregorian month screen. It seeds events, starts on March 2025
 * and taps the 10 March cell. It then checks the pager's titles and toolbar date, paging on to the
 * next day, and that the reminder button replaces this dialog with the reminder editor. Seeding,
 * start, tap and lookup come from CalendarFragmentTest, so cell numbers match that test's grid.
 */
package com.selrelio.hijricalendar.dialogs;

import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.addEvents;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.idle;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.page;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.shown;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.start;
import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.customViews.EventListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.TimeZone;

/**
 * A day's events in a pager, reached by tapping a day of the month.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class EventListDialog2Test {

    /**
     * The expected toolbar dates and titles are written for UTC, the zone handed to this rule.
     */
    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("UTC"));

    /** The titles listed on the pager's page for this day of the month. */
    private static String titles(ViewPager pager, int day) {
        // Scans every page the pager has laid out and keeps the last one whose date has the asked
        // day. The pager must hold such a page, or the adapter call below fails on null.
        EventListView list = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((EventListView) pager.getChildAt(i)).getDate().getDay() == day)
                list = (EventListView) pager.getChildAt(i);
        StringBuilder titles = new StringBuilder();
        // Footer rows are counted by the adapter but are not events, so they are left off the end.
        // Each title gets a trailing semicolon, giving "Dentist;" for one event.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            titles.append(((CEvent) list.getAdapter().getItem(i)).getTitle()).append(';');
        return titles.toString();
    }

    @Test
    public void pagesThroughDaysAndOpensTheEditors() throws Exception {
        addEvents();
        MainActivity activity = start("com.selrelio.action.SHOW_GREGORIAN_CALENDAR").get();
        // Cell 15 is the second column of the third row, which holds 10 March on this grid.
        touch(page(activity), 15, false);
        EventListDialog2 dialog = (EventListDialog2) shown(activity, "EventListDialog2");
        View root = dialog.getView();
        ViewPager pager = root.findViewById(R.id.viewPager);
        assertEquals("Dentist;", titles(pager, 10));
        assertEquals("Mon, Mar 10, 2025", ((Toolbar) root.findViewById(R.id.toolbar)).getTitle().toString());

        // Page 501 is expected to show 11 March. Both 11 and 12 March are read after this, so the
        // page beside the current one must also be laid out as a pager child.
        pager.setCurrentItem(501, false);
        idle();
        assertEquals("Tue, Mar 11, 2025", ((Toolbar) root.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Gym;", titles(pager, 11));
        assertEquals("Pay rent;", titles(pager, 12));

        root.findViewById(R.id.fab_reminder1).performClick();
        idle();
        assertNull(shown(activity, "EventListDialog2"));
        assertTrue(shown(activity, "ReminderEditDialog2") instanceof ReminderEditDialog);
    }
}
