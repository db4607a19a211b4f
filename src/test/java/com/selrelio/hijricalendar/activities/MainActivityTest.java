/*
 * Checks how MainActivity picks the fragment in its container: an action outranks a def_view_id
 * extra, and that extra outranks the stored startup setting. It also checks that the drawer
 * switches screens and titles, and that the drawer's login button starts Firebase UI sign-in.
 * Every screen is looked up after idling the main looper, because fragments are added by posted
 * transactions.
 */
package com.selrelio.hijricalendar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.firebase.ui.auth.KickoffActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.fragments.CalendarFragment;
import com.selrelio.hijricalendar.fragments.DateConverterFragment;
import com.selrelio.hijricalendar.fragments.DurationFragment;
import com.selrelio.hijricalendar.fragments.PrayerFragment;
import com.selrelio.hijricalendar.fragments.ReminderFragment;
import com.selrelio.hijricalendar.misc.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds a new activity for each intent and returns whatever fragment sits in R.id.container
     * after the looper has run.
     */
    private static Fragment screen(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Adds the app's action prefix, so "SHOW_DURATION" becomes com.selrelio.action.SHOW_DURATION.
     */
    private static Intent show(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("com.selrelio.action." + action);
    }

    @Test
    public void eachShowActionOpensItsScreen() {
        assertTrue(screen(show("SHOW_HIJRI_CALENDAR")) instanceof CalendarFragment);
        assertTrue(screen(show("SHOW_GREGORIAN_CALENDAR")) instanceof CalendarFragment);
        assertTrue(screen(show("SHOW_PRAYER_TIMES")) instanceof PrayerFragment);
        assertTrue(screen(show("SHOW_REMINDERS")) instanceof ReminderFragment);
        assertTrue(screen(show("SHOW_DURATION")) instanceof DurationFragment);
        assertTrue(screen(show("SHOW_DATE_CONVERTER")) instanceof DateConverterFragment);

        // The drawer switches from a month to another screen, which shows its own title alone.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, show("SHOW_HIJRI_CALENDAR")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A calendar month shows a subtitle, so its clearing below can be checked.
        assertNotNull(activity.getSupportActionBar().getSubtitle());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // performIdentifierAction runs the same selection listener a tap on the drawer item would.
        drawer.performIdentifierAction(R.id.calculate_duration_action, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DurationFragment);
        assertEquals(drawer.findItem(R.id.calculate_duration_action).getTitle(), activity.getSupportActionBar().getTitle());
        assertNull(activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void extraThenStartupSettingChooseTheScreen() {
        // Stored as a string. With no action or extra, the value "5" opens the date converter.
        Preferences.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("def_startup_view_id", "5").apply();
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        assertTrue(screen(main) instanceof DateConverterFragment);
        // The extra 2 wins over the stored setting and opens prayer times.
        assertTrue(screen(new Intent(main).putExtra("def_view_id", 2)) instanceof PrayerFragment);
        // The action wins over the setting. getClass checks for exactly CalendarFragment, not a
        // subclass.
        assertEquals(CalendarFragment.class, screen(show("SHOW_HIJRI_CALENDAR")).getClass());
    }

    @Test
    public void drawerLoginSignsInForTheOnlineBackup() {
        // FirebaseAuth is a singleton kept between tests, so signing out first makes the login
        // button visible.
        FirebaseAuth.getInstance().signOut();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, show("SHOW_REMINDERS")).setup().get();
        View login = activity.findViewById(R.id.login_button);
        login.performClick();
        // The button must start Firebase UI's KickoffActivity for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KickoffActivity.class.getName(), request.intent.getComponent().getClassName());
        Robolectric.buildActivity(KickoffActivity.class, request.intent).setup();
        // A RESULT_OK handed back to the activity is what hides the login button.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, login.getVisibility());
        // Signs out again so later tests in the same sandbox start signed out.
        FirebaseAuth.getInstance().signOut();
    }
}
