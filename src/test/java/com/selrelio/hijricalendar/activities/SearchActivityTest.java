/*
 * Opens search from the main drawer and checks title matching over the events added by
 * CalendarFragmentTest.addEvents. The upper-case query "EN" finds both "Dentist" and "Pay rent",
 * so matching ignores case. With calendar permission denied, only "Pay rent" is found, which shows
 * that Dentist comes from the device calendar and Pay rent from the app's reminders.
 */
package com.selrelio.hijricalendar.activities;

import static com.selrelio.hijricalendar.fragments.CalendarFragmentTest.addEvents;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Title search over the device calendar's events and the app's reminders, from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens search from the start's drawer and types the query. */
    private SearchActivity search(String query) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer handler is called directly with the search menu item.
        main.onNavigationItemSelected(main.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view)
                .getMenu().findItem(R.id.search_action));
        // The started intent is recorded on the application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        // Results are read right after this, so the search runs on the text change itself.
        activity.<EditText>findViewById(R.id.search_edit_text).setText(query);
        return activity;
    }

    /**
     * Joins the titles in adapter order, each followed by ';'. An empty result gives an empty
     * string.
     */
    private static String results(SearchActivity activity) {
        ListView list = activity.findViewById(R.id.list_View1);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.append(((CEvent) list.getAdapter().getItem(i)).getTitle()).append(';');
        return titles.toString();
    }

    @Test
    public void findsEventsAndRemindersByTitleAndOpensOne() {
        addEvents();
        SearchActivity activity = search("EN");
        assertEquals("Dentist;Pay rent;", results(activity));
        // A tap on the row's card opens the details at that event's own date.
        ListView list = activity.findViewById(R.id.list_View1);
        // Position 1 is "Pay rent". A fresh row view is built for it, and its card is clicked.
        list.getAdapter().getView(1, null, list).findViewById(R.id.card_view).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("event_type", 0));
        // The details open at the tapped event's own start time.
        assertEquals(((CEvent) list.getAdapter().getItem(1)).getStartTime(), details.getLongExtra("time_in_millis", 0));
    }

    @Test
    public void withoutCalendarPermissionOnlyRemindersAreFound() {
        addEvents();
        // Permissions are denied before search opens, so the calendar query is skipped from the
        // start.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        assertEquals("Pay rent;", results(search("en")));
    }
}
