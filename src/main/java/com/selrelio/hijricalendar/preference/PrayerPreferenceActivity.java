package com.selrelio.hijricalendar.preference;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.selrelio.hijricalendar.R;

/**
 * The prayer time settings screen (R.xml.prayer_time_settings). Started with the settings extra
 * prayer_widget_settings, with no extra, or with the action prayer_status_bar_settings, which
 * scrolls to the status-bar switch.
 */
public class PrayerPreferenceActivity extends AppPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AppPreferenceActivity hands the intent extras to AppPreferenceFragment, which picks the
        // screen from this key.
        getIntent().putExtra("settings", "prayer_widget_settings");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReady() {
        super.onReady();
        if ("prayer_status_bar_settings".equals(getIntent().getAction())) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof PreferenceFragmentCompat) {
                ((PreferenceFragmentCompat) fragment).scrollToPreference("enable_prayer_status_bar");
            }
        }
    }
}
