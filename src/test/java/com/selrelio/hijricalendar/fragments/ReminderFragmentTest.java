/*
 * Tests the reminder list on MainActivity, with the Noon rule setting the default zone and the
 * Noon helpers saving reminders and running the looper. Three reminders are stored before the
 * screen opens, and the walk is then made all-day through DatabaseHandler. The test checks the
 * filter chips, toolbar search, selection by long click and then click, delete with confirmation,
 * and moving a reminder to today. Each read of the list lays out its rows through the list's
 * shadow. activity and list are set inside the test before any helper that reads them.
 */
package com.selrelio.hijricalendar.fragments;

import static com.selrelio.hijricalendar.Noon.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.Noon;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.utils.DatabaseHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderFragmentTest {
    /**
     * Set by the test before rows, chip or click run; until then they are null.
     */
    private MainActivity activity;
    private ListView list;

    @Rule
    public final DefaultZone noon = Noon.rule();

    /**
     * populateItems has the shadow lay out the adapter's items as children; only children that
     * contain a card_view are counted as reminder rows.
     */
    private List<View> rows() {
        idle();
        shadowOf(list).populateItems();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.card_view) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (View row : rows()) titles.add(((TextView) row.findViewById(R.id.event_title_text)).getText().toString());
        return titles;
    }

    /**
     * Clicks a filter chip and returns the titles the list then shows.
     */
    private List<String> chip(int id) {
        activity.findViewById(id).performClick();
        return titles();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void filtersSearchesSelectsDeletesAndMovesReminders() {
        saveReminder("Call home", at(0, 13, 30), null);
        long dentist = saveReminder("Dentist", at(1, 9, 0), null);
        DatabaseHandler db = new DatabaseHandler(app());
        // saveReminder returns the id used to load the event back; the event is marked all-day and
        // written with update.
        CEvent walk = db.getEventById(saveReminder("Walk", at(-1, 18, 0), "FREQ=DAILY;DTSTART=1;BYDAY=MO;"));
        walk.setAllDay(true);
        db.update(walk);

        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .setAction("com.selrelio.action.SHOW_REMINDERS")).setup().get();
        list = activity.findViewById(R.id.list_view);
        // With no filter, all three show, with Walk first.
        assertEquals(List.of("Walk", "Call home", "Dentist"), titles());
        assertEquals(List.of("Walk", "Call home"), chip(R.id.today_chip));
        assertEquals(List.of("Dentist"), chip(R.id.tomorrow_chip));
        assertEquals(List.of("Walk"), chip(R.id.overdue_chip));
        assertEquals(3, chip(R.id.all_chip).size());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The action view is expanded first so the SearchView is live; setQuery with true also
        // submits it.
        toolbar.getMenu().findItem(R.id.search_action).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.search_action).getActionView()).setQuery("Den", true);
        assertEquals(List.of("Dentist"), titles());
        // Collapsing the search clears the filter, and all three rows return.
        toolbar.getMenu().findItem(R.id.search_action).collapseActionView();
        assertEquals(3, titles().size());

        // The long click starts selection on the first row, Walk, and the plain click adds the
        // second, Call home; delete and then OK leave only Dentist.
        rows().get(0).findViewById(R.id.card_view).performLongClick();
        rows().get(1).findViewById(R.id.card_view).performClick();
        click(R.id.delete_action);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Dentist"), titles());

        // The move dialog's today button moves Dentist into the today filter, and its start time
        // must then equal the millis that at(0, 9, 0) gives.
        rows().get(0).findViewById(R.id.card_view).performLongClick();
        click(R.id.move_action);
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.today_button).performClick();
        assertEquals(List.of("Dentist"), chip(R.id.today_chip));
        assertEquals(at(0, 9, 0).getTimeInMillis(), db.getEventById(dentist).getStartTime());
    }
}
