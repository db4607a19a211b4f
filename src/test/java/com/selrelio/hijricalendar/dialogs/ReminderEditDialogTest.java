/*
 * Tests the reminder editor hosted by ReminderEditorActivity. A new reminder is made to repeat
 * monthly on the Hijri calendar, given a picked colour, then reopened by id and renamed. A
 * reminder saved without a title is also tested. Each save is read back through DatabaseHandler,
 * and the monthly rule is also checked on the same Hijri day a month later. Typing, saving, idling
 * and view search come from EventEditDialogTest.
 */
package com.selrelio.hijricalendar.dialogs;

import static com.selrelio.hijricalendar.dialogs.EventEditDialogTest.idle;
import static com.selrelio.hijricalendar.dialogs.EventEditDialogTest.save;
import static com.selrelio.hijricalendar.dialogs.EventEditDialogTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.activities.ReminderEditorActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.utils.DatabaseHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderEditDialogTest {

    /** Thursday 2026-03-05 10:00 at UTC+3. */
    private static final long START = 1772694000000L;
    /**
     * Riyadh's zone makes START fall on the local date and hour its comment gives.
     */
    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("Asia/Riyadh"));

    /**
     * Builds and sets up the editor activity from the intent, then idles so its dialog fragment is
     * attached.
     */
    private static FragmentActivity open(Intent intent) {
        FragmentActivity activity = Robolectric.buildActivity(ReminderEditorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static View dialogView(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The reminder editor is searched through its fragment view; other dialogs, such as the
        // colour picker, through their window's decor view.
        return tag.equals("ReminderEditDialog") ? dialog.requireView() : dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void addMonthlyHijriReminderThenEditIt() {
        Context app = RuntimeEnvironment.getApplication();
        FragmentActivity activity = open(new Intent(app, ReminderEditorActivity.class).putExtra("time_in_millis", START));
        View root = dialogView(activity, "ReminderEditDialog");
        type(root, R.id.title_edit, "Pay rent");
        root.findViewById(R.id.rep_button).performClick();
        idle();
        // The repeat choices appear in an AlertDialog. The ListView of the one still showing is
        // picked out, and one must exist or the click below fails on null.
        ListView rows = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing())
                rows = EventEditDialogTest.find(d.getWindow().getDecorView(), ListView.class);
        // Row 3 is the choice that yields the monthly rule asserted below; passing the row's view
        // makes the click act like a tap on it.
        rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 0);
        root.findViewById(R.id.color_palette).performClick();
        idle();
        ArrayList<View> swatches = new ArrayList<>();
        // Swatches are found by content description, the colour written as text. The same ARGB
        // value is later expected as the saved colour.
        dialogView(activity, "ColorPickerDialog").findViewsWithText(swatches, "#FF51B749",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        save(root);

        List<CEvent> saved = new DatabaseHandler(app).getEvents();
        assertEquals(1, saved.size());
        CEvent reminder = saved.get(0);
        // 16 Ramadan 1447 (month 8 counted from 0), repeating on the 16th of each Hijri month
        assertEquals("FREQ=MONTHLY;DTSTART=1772694000000;BYMONTHDAY=16;", reminder.getRRule());
        assertEquals(1447, reminder.getYear());
        assertEquals(8, reminder.getMonth());
        assertEquals(16, reminder.getDay());
        assertEquals(0xFF51B749, reminder.getEventColor());
        // Saving is expected to broadcast the alarm-scheduling action first.
        assertEquals("com.selrelio.action.ACTION_SCHEDULE_ALARM",
                shadowOf((android.app.Application) app).getBroadcastIntents().get(0).getAction());
        // Moves START onto the 16th of the next Hijri month, index 9, where the monthly rule
        // should give exactly one event.
        DateTime nextMonth = new DateTime();
        nextMonth.setTimeInMillis(START);
        nextMonth.setHijriYear(1447);
        nextMonth.setHijriMonth(9);
        nextMonth.setHijriDayOfMonth(16);
        nextMonth.convert(false);
        assertEquals(1, new DatabaseHandler(app).getEventsByDay(nextMonth).size());

        // Opening by event id edits the stored reminder: the count stays one and the repeat rule
        // is unchanged.
        root = dialogView(open(new Intent(app, ReminderEditorActivity.class).putExtra("event_id", reminder.getEventId())),
                "ReminderEditDialog");
        type(root, R.id.title_edit, "Pay the rent");
        save(root);
        saved = new DatabaseHandler(app).getEvents();
        assertEquals(1, saved.size());
        assertEquals("Pay the rent", saved.get(0).getTitle());
        assertEquals(reminder.getRRule(), saved.get(0).getRRule());
    }

    @Test
    public void reminderWithoutTitleIsSavedAndShownAsUntitled() {
        Context app = RuntimeEnvironment.getApplication();
        save(dialogView(open(new Intent(app, ReminderEditorActivity.class).putExtra("time_in_millis", START)),
                "ReminderEditDialog"));
        // With nothing typed, the title is saved as an empty string and no repeat rule is stored.
        CEvent saved = (CEvent) new DatabaseHandler(app).getEvents().get(0);
        assertEquals("", saved.getTitle());
        assertNull(saved.getRRule());
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction("com.selrelio.action.SHOW_REMINDERS")).setup().get();
        idle();
        ArrayList<View> shown = new ArrayList<>();
        // The reminders screen shows the empty title as the no_title_label text, found exactly
        // once.
        main.getWindow().getDecorView().findViewsWithText(shown, app.getString(R.string.no_title_label),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }
}
