/*
 * Hosts the top-level settings menu. A preference fragment is inflated from a resource, and its
 * entries route clicks back to the activity, which opens one sub-screen per key. onCreate
 * snapshots split view, font family and language. onStop compares those snapshots with the current
 * values and sends a local recreate request or a settings-changed broadcast. While registered, it
 * listens for preference changes: a display-language change restarts the activity, and changes to
 * the Hijri calculation settings refresh the status bar services. After such a restart, the intent
 * carries a restart flag, so leaving by back or home also broadcasts a recreate request and
 * restarts the enabled services.
 */
package com.selrelio.hijricalendar.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.preference.AppPreferenceActivity;
import com.selrelio.hijricalendar.preference.PrayerPreferenceActivity;
import com.selrelio.hijricalendar.services.StatusBarService;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ServiceUtils;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private SharedPreferences mPrefs;
    /**
     * Baseline values taken in onCreate and compared in onStop to choose which broadcast to send.
     */
    private boolean mIsSplitView;
    private int mFontFamilyId;
    private String mCurrentLanguage;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper before anything is inflated, so resources
        // resolve with the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app locale through LocaleHelper after every configuration change.
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that it applies to the views inflated
        // afterwards.
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        changeLanguage();
        ViewUtil.initActivityToolBar(this);


        mPrefs = Preferences.getPrefs(this);

        mIsSplitView = mPrefs.getBoolean("enable_split_view", false);
        mFontFamilyId = Preferences.strToInt(mPrefs, "font_family_id", -1);
        mCurrentLanguage = Preferences.getLocale(this).getLanguage();

        setTitle(null);
        AppTheme.updateActionBarColor(this);
        AppTheme.updateTaskDescription(this);

        // With a settings_id extra, a sub-screen is launched on top at once; the menu fragment
        // below is still attached.
        readExtras();
        // The activity itself is the click listener. A fragment that the system recreates through
        // the no-arg constructor has a null listener, and its preferences then get no click
        // wiring.
        SettingsFragment fragment = new SettingsFragment(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameLayout1, fragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Maps settings_id 0, 1 and 2 to the general, theme and about screens; other values or no
     * extra open nothing. The extra is cast to int, so it must be stored as an Integer.
     */
    private void readExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Object obj = extras.get("settings_id");
            if (obj != null) {
                int id = (int) obj;
                if (id == 0) {
                    showGeneralActivity();
                } else if (id == 1) {
                    showThemeActivity();
                } else if (id == 2) {
                    showAboutCalendarActivity();
                }
            }
        }
    }

    /**
     * Acts only when restartActivity relaunched this screen with restart=true. It then tells other
     * screens to recreate and restarts whichever foreground services are enabled.
     */
    private void checkRestartApp() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            boolean restart = extras.getBoolean("restart", false);
            if (restart) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recreate_required"));
                restartServices();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reuses the current intent, marked with restart=true, so that a later back or home press
     * knows a recreate broadcast is due. The old instance is finished before the new one starts.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        intent.putExtra("restart", true);
        finish();
        ViewUtil.startActivity(this, intent);
    }


    @Override
    public void onBackPressed() {
        checkRestartApp();
        super.onBackPressed();
    }


    @Override
    protected void onStop() {
        super.onStop();
        boolean is_split_view = mPrefs.getBoolean("enable_split_view", false);
        int font_family_id = Preferences.strToInt(mPrefs, "font_family_id", -1);
        String language = Preferences.getLocale(this).getLanguage();
        // A font or language change wins and requests a full recreate. A split-view change alone
        // sends a settings-changed broadcast. For example, language "en" at start and "ar" at stop
        // sends recreate_required.
        if (font_family_id != mFontFamilyId || !language.equalsIgnoreCase(mCurrentLanguage)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recreate_required"));
        } else if (is_split_view != mIsSplitView) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.selrelio.CALENDAR_SETTINGS_CHANGED"));
        }

        // Sent on every stop, in addition to whichever broadcast the branch above sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.selrelio.CALENDAR_SETTINGS_CHANGED"));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys are compared case-insensitively. A display-language change relaunches the activity
        // so that the new locale takes effect; calculation type or date adjustment only refresh
        // service content.
        if ("display_language".equalsIgnoreCase(key)) {
            restartActivity();
        } else if ("hijri_calc_type".equalsIgnoreCase(key) || "hijri_date_adjustment".equalsIgnoreCase(key)) {
            updateServices();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppTheme.initialize(this);
        AppTheme.updateActionBarColor(this);
        // Registered on each resume but unregistered only in onDestroy, so changes made in
        // sub-screens while this activity is paused still reach onSharedPreferenceChanged.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each service is restarted only when its enable flag is true; disabled services are left
     * alone.
     */
    private void restartServices() {
        boolean enablePrayerStatusBar = mPrefs.getBoolean("enable_prayer_status_bar", false);
        boolean enableQuickTaskBar = mPrefs.getBoolean("enable_quick_task_bar", false);
        if (enablePrayerStatusBar) {
            ServiceUtils.restartPrayerStatusBar(this);
        }
        if (enableQuickTaskBar) {
            ServiceUtils.restartForegroundService(this, StatusBarService.class);
        }
    }

    /**
     * The prayer status bar is told to refresh every time. The quick task bar service receives
     * update_event_list only when Settings reports the status bar enabled, and it is started as a
     * foreground service.
     */
    private void updateServices() {
        boolean enable = Settings.isStatusBarEnabled(this);
        ServiceUtils.updatePrayerStatusBar(this, "notification_content_changed");

        if (enable) {
            Intent intent = new Intent(this, StatusBarService.class);
            intent.setAction("update_event_list");
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is handled like back: check for a pending restart, finish, then still
        // defer to super.
        if (item.getItemId() == android.R.id.home) {
            checkRestartApp();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if ("general".equals(key)) {
            showGeneralActivity();
        } else if ("appearances".equals(key)) {
            showThemeActivity();
        } else if ("prayerTime".equals(key)) {
            showPrayerTimeSettingsActivity();
        } else if ("widgets".equals(key)) {
            showWidgetsSettings();
        } else if ("about".equals(key)) {
            showAboutCalendarActivity();
        } else if ("app_system_settings".equals(key)) {
            showAppSystemSettings();
        } else if ("compass".equals(key)) {
            showCompassActivity();
        }

        // Returning false does not mark the click as consumed, so the preference's default
        // handling runs too.
        return false;
    }

    private void showAppSystemSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens the system application-details page for this app.
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        startActivity(intent);
    }

    /**
     * Each show method starts a host activity whose "settings" extra names the preference screen
     * to show. General, widgets, about and compass all use AppPreferenceActivity.
     */
    private void showGeneralActivity() {
        Intent intent = new Intent(SettingsActivity.this, AppPreferenceActivity.class);
        intent.putExtra("settings", "settings_general");
        ViewUtil.startActivity(this, intent);
    }

    private void showThemeActivity() {
        Intent intent = new Intent(SettingsActivity.this, ThemeActivity.class);
        intent.putExtra("settings", "settings_theme");
        ViewUtil.startActivity(this, intent);
    }

    private void showPrayerTimeSettingsActivity() {
        Intent intent = new Intent(SettingsActivity.this, PrayerPreferenceActivity.class);
        intent.putExtra("settings", "prayer_widget_settings");
        ViewUtil.startActivity(this, intent);
    }

    private void showWidgetsSettings() {
        Intent intent = new Intent(SettingsActivity.this, AppPreferenceActivity.class);
        intent.putExtra("settings", "widgets_settings");
        ViewUtil.startActivity(this, intent);
    }

    private void showAboutCalendarActivity() {
        Intent intent = new Intent(SettingsActivity.this, AppPreferenceActivity.class);
        intent.putExtra("settings", "settings_about");
        ViewUtil.startActivity(this, intent);
    }

    private void showCompassActivity() {
        Intent intent = new Intent(SettingsActivity.this, AppPreferenceActivity.class);
        intent.putExtra("settings", "compass_settings");
        ViewUtil.startActivity(this, intent);
    }

    /**
     * Inflates settings_main in onCreate; onCreatePreferences is left empty. The seven menu keys
     * are wired to the listener.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        Preference.OnPreferenceClickListener listener;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        public SettingsFragment() {

        }

        public SettingsFragment(Preference.OnPreferenceClickListener listener) {
            this.listener = listener;
        }

        private void initPrefClickListener(String key) {
            // A key missing from the resource, or a null listener, is skipped silently.
            Preference preference = findPreference(key);
            if (preference != null && listener != null) {
                preference.setOnPreferenceClickListener(listener);
            }
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_main);

            initPrefClickListener("general");
            initPrefClickListener("appearances");
            initPrefClickListener("prayerTime");
            initPrefClickListener("compass");
            initPrefClickListener("widgets");
            initPrefClickListener("about");
            initPrefClickListener("app_system_settings");

        }
    }
}
