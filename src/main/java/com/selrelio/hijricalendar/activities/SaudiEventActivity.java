/*
 * Hosts an AppPreferenceFragment given "saudi_arabia_events_settings" and adds custom handling for
 * its reminder-time preference. When the fragment reports ready, onReady shows the stored hour and
 * minute as the preference summary and attaches a click handler. The click opens a
 * MaterialTimePicker; confirming saves the time, updates the summary and reschedules through
 * SAEventScheduler. The picker callback uses reminderTimePrefs, which onReady sets, so the
 * callback depends on onReady having run.
 */
package com.selrelio.hijricalendar.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.preference.AppPreferenceFragment;
import com.selrelio.hijricalendar.utils.SAEventScheduler;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.Calendar;

public class SaudiEventActivity extends AppCompatActivity implements AppPreferenceFragment.OnReadyListener {

    /**
     * Kept so onReady can look up preferences by key once the fragment is ready.
     */
    private AppPreferenceFragment fragment;
    private Preference reminderTimePrefs;

    protected void onCreate(Bundle savedInstanceState) {
        int theme = Preferences.getThemeId(this);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saudi_arabia_event_layout);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);

        fragment = new AppPreferenceFragment();
        Bundle bundle = new Bundle();
        bundle.putString("settings", "saudi_arabia_events_settings");
        fragment.setArguments(bundle);
        // Registered before the transaction is committed, so the fragment already has its listener
        // when it is added.
        fragment.setOnReadyListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();

        setTitle("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's home arrow closes the screen; the item still goes on to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReady() {
        // The lookup waits for onReady, when the fragment signals it is ready.
        reminderTimePrefs = fragment.findPreference("sa_event_reminder_time");

        SharedPreferences prefs = Settings.getPrefs(this);
        // Both default to 0, so a time never chosen shows as midnight.
        int hours = prefs.getInt("sa_event_reminder_hour", 0);
        int minutes = prefs.getInt("sa_event_reminder_minute", 0);
        DateTime dateTime = new DateTime();
        dateTime.set(Calendar.HOUR_OF_DAY, hours);
        dateTime.set(Calendar.MINUTE, minutes);

        // The pattern follows the 24-hour setting: "HH:mm" or "hh:mm a".
        String timeText = dateTime.toString(Settings.use24Hour(this) ? "HH:mm" : "hh:mm a");

        reminderTimePrefs.setSummary(timeText);

        if (reminderTimePrefs != null) {
            // Returning false leaves the click unmarked as handled.
            reminderTimePrefs.setOnPreferenceClickListener(preference -> {
                showTimePickerDialog();
                return false;
            });
        }
    }

    /**
     * Reads the stored time again, so the picker opens on the last saved value in the user's clock
     * format.
     */
    private void showTimePickerDialog() {
        SharedPreferences prefs = Settings.getPrefs(this);
        int hours = prefs.getInt("sa_event_reminder_hour", 0);
        int minutes = prefs.getInt("sa_event_reminder_minute", 0);
        boolean is24_hour = Settings.use24Hour(this);

        final MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(is24_hour ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                .setHour(hours)
                .setMinute(minutes)
                .build();

        picker.addOnPositiveButtonClickListener(v -> {
            DateTime dateTime = new DateTime();
            dateTime.set(Calendar.HOUR_OF_DAY, picker.getHour());
            dateTime.set(Calendar.MINUTE, picker.getMinute());

            String timeText = dateTime.toString(is24_hour ? "HH:mm" : "hh:mm a");

            reminderTimePrefs.setSummary(timeText);
            // apply writes in the background but updates the in-memory preferences at once, so the
            // new hour and minute are already there when scheduling runs next.
            prefs.edit().putInt("sa_event_reminder_hour", picker.getHour())
                    .putInt("sa_event_reminder_minute", picker.getMinute()).apply();

            new SAEventScheduler(this).schedule();
        });

        // Shown with no fragment tag.
        picker.show(getSupportFragmentManager(), null);

    }
}
