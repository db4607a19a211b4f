/*
 * Tests the reminder backup screen against the app's DatabaseHandler. Every action is a button
 * whose confirmation dialog tapAndConfirm accepts, and the main looper is idled so posted work
 * ends before the asserts. A backup followed by a deletion and two restores must leave exactly the
 * original reminders. Restoring with no backup file must add nothing and say so in a toast.
 */
package com.selrelio.hijricalendar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.utils.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderBackupActivityTest {

    /**
     * Builds a reminder lasting one hour (3,600,000 ms) from start. The rule may be null, as for
     * the one-off reminder below.
     */
    static CEvent reminder(String title, long start, String rrule) {
        CEvent event = new CEvent();
        event.setTitle(title);
        event.setStartTime(start);
        event.setEndTime(start + 3600_000L);
        event.setRRule(rrule);
        event.setDescription("");
        return event;
    }

    /**
     * Lists titles in the order getEvents returns them, casting each raw element to CEvent.
     */
    static List<String> titles(DatabaseHandler db) {
        List<String> titles = new ArrayList<>();
        for (Object e : db.getEvents()) titles.add(((CEvent) e).getTitle());
        return titles;
    }

    /** Taps the button and confirms the dialog it opens. */
    private static void tapAndConfirm(Activity a, int buttonId) {
        // Takes the dialog this click opened as the latest one shown. The idle afterwards lets
        // posted backup or restore work finish before the caller asserts.
        a.findViewById(buttonId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupThenRestoreBringsBackADeletedReminder() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.insert(reminder("Dentist", 1_700_000_000_000L, null));
        // A repeating rule is included so the restore also has to bring back a recurring reminder.
        db.insert(reminder("Rent", 1_700_100_000_000L, "FREQ=MONTHLY;BYMONTHDAY=15"));
        Activity a = Robolectric.buildActivity(ReminderBackupActivity.class).setup().get();

        tapAndConfirm(a, R.id.backup_button);
        assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());
        // The info text reports the backup size in KB, which shows a file was written.
        assertTrue(((TextView) a.findViewById(R.id.backup_info_text)).getText().toString().contains("KB"));

        // Only Rent is removed, by its id, so Dentist is both in the backup and still in the
        // database.
        for (Object e : db.getEvents())
            if (((CEvent) e).getTitle().equals("Rent")) db.delete(((CEvent) e).getEventId());
        assertEquals(List.of("Dentist"), titles(db));

        tapAndConfirm(a, R.id.restore_button);
        assertEquals(List.of("Dentist", "Rent"), titles(db));
        // A second restore leaves the same two titles, so reminders already present are not added
        // again.
        tapAndConfirm(a, R.id.restore_button);
        assertEquals(List.of("Dentist", "Rent"), titles(db));
    }

    @Test
    public void restoreWithoutABackupFileSaysSoAndAddsNothing() {
        Activity a = Robolectric.buildActivity(ReminderBackupActivity.class).setup().get();
        tapAndConfirm(a, R.id.restore_button);
        assertEquals("No backup file found", ShadowToast.getTextOfLatestToast());
        // The database starts empty in each test, so zero events means the restore added nothing.
        assertEquals(0, new DatabaseHandler(a).getEvents().size());
    }
}
