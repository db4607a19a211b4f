/*
 * Tests the event editor through EventEditorActivity, and once ReminderEditorActivity, against a
 * device calendar store installed for each test. The cases are: creating a weekly event with a
 * zone, a colour and reminders, then editing it from the details screen; splitting a series when a
 * later occurrence is edited; and filling the title by voice. Results are read back through
 * CalendarReader and Reminder rather than the UI. The static helpers idle, type, save and find are
 * shared with DatePickersTest.
 */
package com.selrelio.hijricalendar.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.EventDetailsActivity;
import com.selrelio.hijricalendar.activities.EventEditorActivity;
import com.selrelio.hijricalendar.activities.ReminderEditorActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.calendar.DeviceCalendar;
import com.selrelio.hijricalendar.calendar.Reminder;
import com.selrelio.hijricalendar.utils.CEventUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EventEditDialogTest {

    /** Thursday 2026-03-05 10:00 at UTC+3. */
    private static final long START = 1772694000000L;
    /**
     * Millis in a day, used to bound instance queries and to step by weeks.
     */
    private static final long DAY = 86400000L;
    private static final long WEEK = 7 * DAY;
    /**
     * Riyadh is UTC+3 all year, which fixes START and the UNTIL value checked below.
     */
    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("Asia/Riyadh"));

    @Before
    public void setUp() {
        DeviceCalendar calendar = DeviceCalendar.install();
        calendar.addCalendar("me@example.com", "Personal", 0xff3366cc, 700, true);
        // Colour keys "1" and "2"; the colour test picks key "2" by its swatch description
        // "#FF0B8043".
        calendar.addEventColor("me@example.com", "1", 0xffd50000);
        calendar.addEventColor("me@example.com", "2", 0xff0b8043);
    }

    /**
     * Runs every task pending on the main looper; needed after each click that posts fragment
     * transactions or results.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and sets up the activity, then idles so the editor dialog fragment is attached before
     * use.
     */
    private static FragmentActivity open(Intent intent) {
        FragmentActivity activity = Robolectric.buildActivity(EventEditorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * requireView throws if the editor dialog has no view yet.
     */
    private static View editor(FragmentActivity activity) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EventEditDialog")).requireView();
    }

    /**
     * Throws a NullPointerException if no fragment with that tag is added.
     */
    private static View dialogView(FragmentActivity activity, String tag) {
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        return dialog.getWindow().getDecorView();
    }

    /** Types into a field as the user does: the editor copies text only from the focused field. */
    static void type(View root, int id, String text) {
        EditText edit = root.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
    }

    /**
     * Saves through the toolbar menu action, then idles so posted work finishes.
     */
    static void save(View root) {
        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save_action, 0);
        idle();
    }

    /** Picks a row of the editor's "which events" question shown for a series. */
    private static void chooseEditMode(int row) {
        // Clicks the row on every showing appcompat AlertDialog: row 0 edits the whole series and
        // row 1 splits it at the occurrence.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing())
                ((AlertDialog) d).getListView().performItemClick(null, row, 0);
        }
        idle();
    }

    /**
     * Depth-first; returns v itself when it matches, else the first match among its descendants,
     * or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    /** Waits for the editor's thread that refills the picker's frequency list, then runs what it posted. */
    private static void awaitFrequencyList() throws InterruptedException {
        // Matches any nested or anonymous class of EventEditDialog.
        String worker = EventEditDialog.class.getName() + "$";
        // Polls every 50 ms, at most 100 times (5 seconds), until no thread runs code of such a
        // class; after that it goes on regardless.
        for (int i = 0; i < 100 && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().startsWith(worker)); i++)
            Thread.sleep(50);
        idle();
    }

    /**
     * Instances in a two-day window centred on the given time.
     */
    private static List<CEvent> listed(FragmentActivity activity, long day) {
        return CalendarReader.getInstances(activity, day - DAY, day + DAY);
    }

    @Test
    public void addEventWithRepeatZoneAndColourThenEditItFromDetails() throws Exception {
        FragmentActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), EventEditorActivity.class)
                .putExtra("time_in_millis", START));
        View root = editor(activity);
        type(root, R.id.event_title_edit_text, "Team meeting");

        root.findViewById(R.id.rep_button).performClick();
        idle();
        View picker = dialogView(activity, "RecurrencePickerDialog");
        ((Switch) picker.findViewById(be.billington.calendar.recurrencepicker.R.id.repeat_switch)).setChecked(true);
        // setSelection below needs the refilled frequency list, so the thread is awaited first;
        // index 1 gives the weekly rule.
        awaitFrequencyList();
        ((Spinner) picker.findViewById(be.billington.calendar.recurrencepicker.R.id.freqSpinner)).setSelection(1);
        idle();
        picker.findViewById(be.billington.calendar.recurrencepicker.R.id.done).performClick();
        idle();
        // Weekly on Thursday because START is a Thursday.
        assertEquals("Weekly on Thursday", ((TextView) root.findViewById(R.id.rep_button)).getText().toString());

        root.findViewById(R.id.time_zone_layout).performClick();
        idle();
        View zones = dialogView(activity, "TimeZonePickerDialog");
        // The query filters the zone list, and the first row is taken.
        find(zones, SearchView.class).setQuery("Asia/Tokyo", false);
        find(zones, ListView.class).performItemClick(null, 0, 0);
        idle();

        root.findViewById(R.id.btn_event_color).performClick();
        idle();
        ArrayList<View> swatches = new ArrayList<>();
        // Swatches are found by their colour's content description.
        dialogView(activity, "ColorPickerDialog").findViewsWithText(swatches, "#FF0B8043",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        // After one tap on add reminder, two reminders are stored.
        root.findViewById(R.id.add_reminder_label).performClick();
        save(root);

        List<CEvent> events = listed(activity, START);
        assertEquals(1, events.size());
        CEvent event = events.get(0);
        assertEquals("Team meeting", event.getTitle());
        // The saved rule gains WKST=SU beside the Thursday BYDAY.
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=TH", event.getRRule());
        assertEquals("Asia/Tokyo", event.getEventTimezone());
        // The start instant is kept when the zone changes to Tokyo.
        assertEquals(START, event.getStartTime());
        // 1800 seconds is a 30-minute event.
        assertEquals("P1800S", event.getDuration());
        assertEquals("2", event.getEventColorKey());
        assertEquals(2, Reminder.loadReminders(activity, event.getEventId()).size());

        // The details screen gets the event bundle; its edit action starts the editor, whose
        // intent is opened next.
        Intent details = new Intent(activity, EventDetailsActivity.class)
                .putExtra("cevent", CEventUtil.toBundle(event)).putExtra("time_in_millis", START);
        shadowOf(Robolectric.buildActivity(EventDetailsActivity.class, details).setup().get())
                .clickMenuItem(R.id.edit_action);
        activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Row 0 edits all events: the title changes, while the rule and both reminders stay.
        chooseEditMode(0);
        root = editor(activity);
        type(root, R.id.event_title_edit_text, "Team sync");
        save(root);

        events = listed(activity, START);
        assertEquals(1, events.size());
        assertEquals("Team sync", events.get(0).getTitle());
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=TH", events.get(0).getRRule());
        assertEquals(2, Reminder.loadReminders(activity, event.getEventId()).size());
    }

    @Test
    public void editingFromALaterOccurrenceSplitsTheSeries() {
        ContentValues values = new ContentValues();
        // Assumes the calendar from setUp got id 1.
        values.put("calendar_id", 1);
        values.put("title", "Class");
        values.put("dtstart", START);
        values.put("duration", "P3600S");
        values.put("rrule", "FREQ=WEEKLY;BYDAY=TH");
        values.put("eventTimezone", "Asia/Riyadh");
        // A plain activity serves as context for the direct insert.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();
        long id = CalendarReader.insertEvent(activity, activity.getContentResolver(), values);
        // The occurrence one week on, Thursday 12 March.
        CEvent event = listed(activity, START + WEEK).get(0);

        activity = open(new Intent(RuntimeEnvironment.getApplication(), EventEditorActivity.class)
                .putExtra("cevent", CEventUtil.toBundle(event)).putExtra("time_in_millis", START + WEEK));
        chooseEditMode(1);
        type(editor(activity), R.id.event_title_edit_text, "Class (new room)");
        save(editor(activity));

        // Stored event rows, not instances: the cut-down original and the new series.
        List<CEvent> rows = CalendarReader.getEventList(activity);
        assertEquals(2, rows.size());
        assertEquals(id, rows.get(0).getEventId());
        assertEquals("Class", rows.get(0).getTitle());
        // The stored series now ends on Wednesday 23:59:59 local time, the new one starts on the 12th.
        assertTrue(rows.get(0).getRRule().contains("UNTIL=20260311T205959Z"));
        assertEquals("Class (new room)", rows.get(1).getTitle());
        assertEquals("FREQ=WEEKLY;BYDAY=TH", rows.get(1).getRRule());
        // The new series starts at the occurrence edited, START plus one week.
        assertEquals(START + WEEK, rows.get(1).getStartTime());
        assertEquals("P3600S", rows.get(1).getDuration());
    }

    @Test
    public void spokenTitleFillsTheTitleOnlyWithARecognizer() {
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventEditorActivity.class)
                .putExtra("time_in_millis", START);
        // With no activity resolving the speech intent, the mic is hidden.
        assertEquals(View.GONE, editor(open(intent)).findViewById(R.id.title_mic_image).getVisibility());

        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        // Registering a recognizer makes the intent resolvable, so editors opened afterwards show
        // the mic.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(speech, recognizer);
        // A cancelled recognizer leaves the typed title, in the event and the reminder editor.
        FragmentActivity reminders = Robolectric.buildActivity(ReminderEditorActivity.class, intent).setup().get();
        idle();
        View reminder = ((DialogFragment) reminders.getSupportFragmentManager().findFragmentByTag("ReminderEditDialog")).requireView();
        type(reminder, R.id.title_edit, "Buy bread");
        reminder.findViewById(R.id.title_mic_image).performClick();
        // Delivers a cancelled result to the request the mic click started.
        shadowOf(reminders).receiveResult(shadowOf(reminders).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Buy bread", ((TextView) reminder.findViewById(R.id.title_edit)).getText().toString());
        FragmentActivity activity = open(intent);
        View root = editor(activity);
        type(root, R.id.event_title_edit_text, "Buy bread");
        root.findViewById(R.id.title_mic_image).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Buy bread", ((TextView) root.findViewById(R.id.event_title_edit_text)).getText().toString());

        root.findViewById(R.id.title_mic_image).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The recognizer offers two results; the title takes the first, "Dentist".
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Dentist", "Dentists"))));
        idle();
        assertEquals("Dentist", ((TextView) root.findViewById(R.id.event_title_edit_text)).getText().toString());
        save(root);
        // The saved event carries the spoken title.
        assertEquals("Dentist", listed(activity, START).get(0).getTitle());
    }
}
