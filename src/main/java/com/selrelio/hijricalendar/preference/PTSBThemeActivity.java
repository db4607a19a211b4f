/*
 * Hosts the status-bar theme settings screen. It applies the saved theme before inflating,
 * installs a PSBThemePrefsFragment in the fragment container, and listens to the shared
 * preferences only while resumed. Turning the custom-theme switch off disables that switch,
 * restarts the prayer status bar after one second and then enables the switch again. Every other
 * preference change asks the status bar to refresh its content.
 */
package com.selrelio.hijricalendar.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ServiceUtils;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class PTSBThemeActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set once in onCreate. The change listener looks preferences up through it, so it must exist
     * before onResume registers the listener.
     */
    private PSBThemePrefsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ptsb_theme_activity_layout);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        AppTheme.updateTaskDescription(this);

        mFragment = new PSBThemePrefsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen, and the item is still passed to super
        // afterwards.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Settings.getPrefs(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Settings.getPrefs(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if ("ptsb_enable_custom_theme".equalsIgnoreCase(key)){
            // Only switching the custom theme off does anything here; switching it on makes no
            // call at all.
            if (!sharedPreferences.getBoolean(key, false)) {
                Preference preference = mFragment.findPreference(key);
                if (preference != null) {
                    preference.setEnabled(false);
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ServiceUtils.restartPrayerStatusBar(PTSBThemeActivity.this);
                    if (preference != null) {
                        preference.setEnabled(true);
                    }
                }, 1000);
            }
        } else {
            ServiceUtils.updatePrayerStatusBar(PTSBThemeActivity.this, "notification_content_changed");
        }
    }
}
