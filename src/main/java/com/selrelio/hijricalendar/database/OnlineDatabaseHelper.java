/*
 * Static helpers for a per-user Firebase Realtime Database backup under users/<uid>/backups, with
 * child nodes reminders, settings and last_backup. Every reference getter returns null when no
 * Firebase user is signed in, and its callers then return without doing anything, or return false.
 * Reminders are written as pushed children with snake_case fields, and getReminderList maps those
 * same names back onto CEvent. Reads go through single-value listeners, so each callback fires
 * once. Sign-in uses FirebaseUI with Google, and sign-out ends both the Firebase and the Google
 * sessions.
 */
package com.selrelio.hijricalendar.database;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.misc.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class OnlineDatabaseHelper {


    /**
     * Writes the same fields as insert but leaves last_backup untouched. The result is false only
     * when no user is signed in; true means the writes were issued, since setValue completes
     * asynchronously.
     */
    public static boolean autoInsert(CEvent event) {
        DatabaseReference reference = getReminderReference();
        if (reference == null)
            return false;

        // push creates a child under a newly generated key, so each call adds a separate reminder
        // and never overwrites an existing one.
        DatabaseReference newReminderRef = reference.push();
        newReminderRef.child("title").setValue(event.getTitle());
        newReminderRef.child("start_time").setValue(event.getStartTime());
        newReminderRef.child("end_time").setValue(event.getEndTime());
        newReminderRef.child("all_day").setValue(event.getAllDay());
        newReminderRef.child("start_jd").setValue(event.getStartDay());
        newReminderRef.child("end_jd").setValue(event.getEndDay());
        newReminderRef.child("color").setValue(event.getEventColor());
        newReminderRef.child("rrule").setValue(event.getRRule());
        newReminderRef.child("last_notify").setValue(event.getLastNotify());
        newReminderRef.child("last_update").setValue(event.getLastUpdate());
        newReminderRef.child("status").setValue(event.getStatus());
        newReminderRef.child("request_code").setValue(event.getRequestCode());
        newReminderRef.child("is_hijri").setValue(event.getIsHijri());
        newReminderRef.child("description").setValue(event.getDescription());
        newReminderRef.child("before_minutes").setValue(event.getAlarmBeforeMinutes());
        newReminderRef.child("year").setValue(event.getYear());
        newReminderRef.child("month").setValue(event.getMonth());
        newReminderRef.child("day").setValue(event.getDay());
        return true;
    }

    public static void deleteSettings() {
        FirebaseUser user = getCurrentFirebaseUser();
        if (user != null) {
            FirebaseDatabase database = getDatabase();
            // Writing null removes the settings node; the call does nothing when signed out.
            database.getReference("users/" + user.getUid()+"/backups/settings").setValue(null);
        }
    }

    public static void deleteUserData() {
        FirebaseUser user = getCurrentFirebaseUser();
        if (user != null) {
            FirebaseDatabase database = getDatabase();
            // Removes the whole user subtree, including reminders, settings and last_backup.
            database.getReference("users/" + user.getUid()).setValue(null);
        }
    }

    /**
     * A missing value reads as false; a stored value of any other type throws ClassCastException
     * on the cast.
     */
    public static boolean getBoolean(DataSnapshot requestCode) {
        Object value = requestCode.getValue();
        return value != null && (boolean) value;
    }

    public static FirebaseUser getCurrentFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static FirebaseDatabase getDatabase() {
        return FirebaseDatabase.getInstance();
    }

    /**
     * When no user is signed in the listener is never called, so the caller gets no callback at
     * all.
     */
    public static void getLastBackupMillis(ValueEventListener listener) {
        Query ref = getLastBackupRefs();
        if (ref == null)
            return;

        ref.addListenerForSingleValueEvent(listener);
    }

    public static DatabaseReference getLastBackupRefs() {
        FirebaseUser user = getCurrentFirebaseUser();
        if (user == null) return null;
        FirebaseDatabase database = getDatabase();
        return database.getReference("users/" + user.getUid() + "/backups/last_backup");
    }

    /**
     * Firebase returns whole numbers as Long, which unboxes here; a missing value reads as -1.
     */
    public static long getLong(DataSnapshot requestCode) {
        Object value = requestCode.getValue();
        return value != null ? (long) value : -1;
    }

    /**
     * Builds one CEvent per child of the snapshot, using the child's key as the event key and
     * setting type 1. Unrecognised field names are ignored, and fields that are absent keep
     * whatever value the CEvent constructor gave them.
     */
    public static List getReminderList(DataSnapshot dataSnapshot) {
        List array = new ArrayList<>();
        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
            CEvent event = new CEvent();
            event.setKey(snapshot.getKey());
            event.setType(1);
            String key;
            for (DataSnapshot vnode : snapshot.getChildren()) {
                key = vnode.getKey();
                if (key != null) {
                    switch (key) {
                        case "title":
                            event.setTitle(getString(vnode));
                            break;
                        case "start_time":
                            event.setStartTime(getLong(vnode));
                            break;
                        case "end_time":
                            event.setEndTime(getLong(vnode));
                            break;
                        case "all_day":
                            event.setAllDay(getBoolean(vnode));
                            break;
                        case "rrule":
                            event.setRRule(getString(vnode));
                            break;
                        case "last_notify":
                            event.setLastNotify(getString(vnode));
                            break;
                        case "last_update":
                            event.setLastUpdate(getString(vnode));
                            break;
                        case "status":
                            // The int cast keeps only the low 32 bits of the stored long, and a
                            // missing value becomes -1.
                            event.setStatus((int) getLong(vnode));
                            break;
                        case "request_code":
                            event.setRequestCode((int) getLong(vnode));
                            break;
                        case "is_hijri":
                            event.setIsHijri(getBoolean(vnode));
                            break;
                        case "description":
                            event.setDescription(getString(vnode));
                            break;
                        case "before_minutes":
                            event.setAlarmBeforeMinutes((int) getLong(vnode));
                            break;
                        case "year":
                            event.setYear((int) getLong(vnode));
                            break;
                        case "month":
                            event.setMonth((int) getLong(vnode));
                            break;
                        case "day":
                            event.setDay((int) getLong(vnode));
                            break;
                        case "start_jd":
                            event.setStartDay((int) getLong(vnode));
                            break;
                        case "end_jd":
                            event.setEndDay((int) getLong(vnode));
                            break;
                        case "color":
                            event.setEventColor((int) getLong(vnode));
                            break;
                    }
                }
            }

            // This applies only to Hijri events; -1 is what getLong yields for a missing year,
            // month or day.
            if (event.getIsHijri() && (event.getYear() == -1 || event.getMonth() == -1 || event.getDay() == -1)) {
                // Hijri date is missing; derive it from the start time.
                DateTime dateTime = new DateTime();
                dateTime.setTimeInMillis(event.getStartTime());
                dateTime.convert(true);
                event.setYear(dateTime.getHijriYear());
                event.setMonth(dateTime.getHijriMonth());
                event.setDay(dateTime.getHijriDayOfMonth());
            }

            array.add(event);
        }
        return array;
    }

    public static DatabaseReference getReminderReference() {
        FirebaseUser user = getCurrentFirebaseUser();
        if (user == null) return null;
        FirebaseDatabase database = getDatabase();
        return database.getReference("users/" + user.getUid() + "/backups/reminders");
    }

    /**
     * Reads all reminders once, ordered by key; Firebase push keys sort by creation time, so the
     * snapshot lists the oldest reminder first.
     */
    public static void getReminders2(ValueEventListener listener) {
        Query ref = getReminderReference();
        if (ref == null)
            return;
        Query orderByChild = ref.orderByKey();
        orderByChild.addListenerForSingleValueEvent(listener);
    }

    public static void getSettings(ValueEventListener listener) {
        Query ref = getSettingsReference();
        if (ref == null)
            return;

        ref.addListenerForSingleValueEvent(listener);
    }

    public static DatabaseReference getSettingsReference() {
        FirebaseUser user = getCurrentFirebaseUser();
        if (user == null) return null;
        FirebaseDatabase database = getDatabase();
        return database.getReference("users/" + user.getUid() + "/backups/settings");
    }

    /**
     * A missing value reads as an empty string; a non-string value throws ClassCastException on
     * the cast.
     */
    public static String getString(DataSnapshot dataSnapshot) {
        Object value = dataSnapshot.getValue();
        return value != null ? (String) value : "";
    }

    /**
     * Same writes as autoInsert, plus it stamps last_backup with the current time; the result is
     * false only when signed out.
     */
    public static boolean insert(CEvent event) {
        DatabaseReference reference = getReminderReference();
        if (reference == null)
            return false;

        DatabaseReference newReminderRef = reference.push();
        newReminderRef.child("title").setValue(event.getTitle());
        newReminderRef.child("start_time").setValue(event.getStartTime());
        newReminderRef.child("end_time").setValue(event.getEndTime());
        newReminderRef.child("all_day").setValue(event.getAllDay());
        newReminderRef.child("start_jd").setValue(event.getStartDay());
        newReminderRef.child("end_jd").setValue(event.getEndDay());
        newReminderRef.child("color").setValue(event.getEventColor());
        newReminderRef.child("rrule").setValue(event.getRRule());
        newReminderRef.child("last_notify").setValue(event.getLastNotify());
        newReminderRef.child("last_update").setValue(event.getLastUpdate());
        newReminderRef.child("status").setValue(event.getStatus());
        newReminderRef.child("request_code").setValue(event.getRequestCode());
        newReminderRef.child("is_hijri").setValue(event.getIsHijri());
        newReminderRef.child("description").setValue(event.getDescription());
        newReminderRef.child("before_minutes").setValue(event.getAlarmBeforeMinutes());
        newReminderRef.child("year").setValue(event.getYear());
        newReminderRef.child("month").setValue(event.getMonth());
        newReminderRef.child("day").setValue(event.getDay());

        setLastBackup(System.currentTimeMillis());
        return true;
    }

    /**
     * Deletes every stored reminder at once by writing null over the reminders node.
     */
    public static void removeAllReminders() {
        DatabaseReference reference = getReminderReference();
        if (reference == null)
            return;

        reference.setValue(null);
    }

    /**
     * Stores the epoch milliseconds that getLastBackupMillis later delivers to its listener.
     */
    public static void setLastBackup(long millis) {
        DatabaseReference ref = getLastBackupRefs();
        if(ref == null)
            return;
        ref.setValue(millis);
    }

    /**
     * Launches the FirebaseUI sign-in screen with Google as its only provider, styled with the app
     * theme from preferences; the outcome arrives in the launcher's result callback.
     */
    public static void signIn(AppCompatActivity context, ActivityResultLauncher launcher) {
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build());
        launcher.launch(AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setLogo(R.drawable.app_icon)
                .setTheme(Preferences.getThemeId(context))
                .setAvailableProviders(providers)
                .build());
    }


    /**
     * Signs out of Firebase first and then out of the Google sign-in client, so both sessions are
     * cleared.
     */
    public static void signOut(AppCompatActivity context) {
        FirebaseAuth.getInstance().signOut();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder()
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        mGoogleSignInClient.signOut();

    }
}
