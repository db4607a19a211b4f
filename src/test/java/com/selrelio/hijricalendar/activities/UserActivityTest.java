/*
 * Robolectric tests of the account screen backed by Firebase auth and the Firebase database.
 * openAccount starts the sign-in screen, opens MainActivity on the reminders action, clicks its
 * backup menu item and launches UserActivity from the intent that click started. tapAndConfirm
 * clicks a view and then the positive button of the latest dialog. online reads the reminders
 * stored online into a one-slot array. After each test, the signed-in account and all online data
 * are cleared so tests do not see each other's backups.
 */
package com.selrelio.hijricalendar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.database.OnlineDatabaseHelper;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DatabaseHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    /**
     * Signs out and writes null at the database root, removing every online value the test stored.
     */
    @After
    public void forgetTheAccount() {
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference("").setValue(null);
    }

    /** Signs in through the sign-in screen, then opens the account screen from the reminders menu. */
    private static Activity openAccount() {
        Robolectric.buildActivity(KickoffActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .setAction("com.selrelio.action.SHOW_REMINDERS")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.backup_action);
        // Uses the intent the menu click started, so UserActivity receives whatever extras
        // MainActivity put on it.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity user = Robolectric.buildActivity(UserActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return user;
    }

    /**
     * Expects the click to show an appcompat AlertDialog; its positive button runs the action, and
     * the idle lets posted results arrive before asserting.
     */
    private static void tapAndConfirm(Activity a, int id) {
        a.findViewById(id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object[] online() {
        // One-element array so the anonymous listener can hand back its result; got[0] stays null
        // if onDataChange has not run by the time the looper is idle, or if the read is cancelled.
        Object[] got = new Object[1];
        OnlineDatabaseHelper.getReminders2(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { got[0] = OnlineDatabaseHelper.getReminderList(snapshot); }
            public void onCancelled(DatabaseError error) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    @Test
    public void backsUpAndRestoresRemindersAndSettings() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Two local reminders, one without a repeat rule and one monthly on the 15th, so the
        // backup covers both kinds.
        db.insert(ReminderBackupActivityTest.reminder("Dentist", 1_700_000_000_000L, null));
        db.insert(ReminderBackupActivityTest.reminder("Rent", 1_700_100_000_000L, "FREQ=MONTHLY;BYMONTHDAY=15"));
        // commit writes synchronously, so the backup that follows sees "1".
        Settings.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("asr_juristic", "1").commit();
        Activity a = openAccount();

        // The "Backup" row backs up as the button does.
        tapAndConfirm(a, R.id.backup1);
        // The backup must have stored both reminders online and updated the date label.
        assertEquals(2, ((List<?>) online()[0]).size());
        assertTrue(((android.widget.TextView) a.findViewById(R.id.backup_date_text)).getText().toString().startsWith("Last backup"));

        // Deletes the second stored event and changes the setting to "0", so the restore must
        // bring back both the reminder and the old value.
        db.delete(((com.selrelio.hijricalendar.calendar.CEvent) db.getEvents().get(1)).getEventId());
        Settings.getPrefs(a).edit().putString("asr_juristic", "0").commit();
        a.findViewById(R.id.restore1).performClick();
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Dentist", "Rent"), ReminderBackupActivityTest.titles(db));
        assertEquals("1", Settings.getPrefs(a).getString("asr_juristic", null));
        assertTrue(a.isFinishing());
    }

    @Test
    public void signOutAndDeleteAccount() {
        Activity a = openAccount();
        // Logging out must clear the current user and close the screen.
        tapAndConfirm(a, R.id.logout_layout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(a.isFinishing());

        a = openAccount();
        // Backs up first so that deleting the account has online data to remove.
        tapAndConfirm(a, R.id.backup_button);
        tapAndConfirm(a, R.id.delete_layout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signs in again so the online read can run; the empty list shows that deleting the
        // account also removed the backup.
        Robolectric.buildActivity(KickoffActivity.class).setup();
        assertEquals(0, ((List<?>) online()[0]).size());
        assertTrue(a.isFinishing());
    }
}
