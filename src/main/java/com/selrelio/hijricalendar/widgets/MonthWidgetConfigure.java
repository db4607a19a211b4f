/*
 * Settings screen for the month widget. It shows a preference fragment built from
 * "month_widget_settings" and, when the theme-edit preference is clicked, swaps in a second
 * fragment built from "month_widget_theme_edit_settings"; back and home return from that second
 * fragment to the first before leaving. Any shared preference change pushes an update to
 * MonthWidget, and the local broadcast handled in initReceiver makes the activity recreate itself.
 * onReady is the ready callback for both fragments: it hooks the theme-edit click and removes
 * preferences depending on the platform version and the launch action.
 */
package com.selrelio.hijricalendar.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.preference.AppPreferenceFragment;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class MonthWidgetConfigure extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener, AppPreferenceFragment.OnReadyListener {
    /**
     * Main settings fragment, built once in replacePrefsFragment and reattached when leaving the
     * theme editor; onReady reads it without a null check, so it must exist before any fragment
     * reports ready.
     */
    private AppPreferenceFragment mFragment;
    /**
     * Built on the first theme-edit click and reused afterwards; it stays null until then, which
     * is why back, home and onReady check for null.
     */
    private AppPreferenceFragment mThemEditFragment;
    private BroadcastReceiver mReceiver;
    private SharedPreferences prefs;


    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    /**
     * The activity rebuilds itself whenever the local broadcast
     * "com.selrelio.action.MONTH_WIDGET_SETTINGS_CHANGED" arrives. The receiver is unregistered in
     * onDestroy.
     */
    private void initReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Recreating runs onDestroy and then onCreate again, so the receiver and the
                // preference listener are dropped and registered anew along with the rebuilt
                // fragments.
                recreate();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selrelio.action.MONTH_WIDGET_SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    private void removePrefs(@Nullable Preference remPref) {
        if (remPref == null) return;
        try {
            // Only a PreferenceScreen parent is handled; any other parent type throws here, the
            // exception is swallowed, and the preference stays in place.
            PreferenceScreen root = (PreferenceScreen) remPref.getParent();
            if (root == null) return;
            root.removePreference(remPref);
        } catch (Exception ignore) {
        }
    }

    private void replacePrefsFragment() {
        // Guarding on null keeps a single fragment instance, so returning from the theme editor
        // reattaches the same object with its listener already set.
        if (mFragment == null) {
            mFragment = new AppPreferenceFragment();
            Bundle bundle = new Bundle();
            bundle.putString("settings", "month_widget_settings");
            mFragment.setArguments(bundle);
            mFragment.setOnReadyListener(this);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mFragment)
                .commit();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's chosen locale before the activity loads any
        // resources.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onBackPressed() {
        // Swapping with replace adds no back stack entry, so this branch is what returns from the
        // theme editor to the main settings; otherwise back leaves the activity.
        if (mThemEditFragment != null && mThemEditFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, mFragment)
                    .commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so that the inflated
        // views pick it up.
        int themeId = Preferences.getThemeId(this);
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.month_widget_configure_layout);
        AppTheme.initialize(this);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);

        prefs = Preferences.getPrefs(this);
        // Unregistered in onDestroy; while registered, every change to any key calls updateWidget.
        prefs.registerOnSharedPreferenceChangeListener(this);
        replacePrefsFragment();
        setTitle(null);
        initReceiver();
        ViewUtil.loadBanner(this, R.string.adPrefsUnitId);
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home first leaves the theme editor if it is visible; otherwise it refreshes MonthWidget
        // and finishes, then still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            if (mThemEditFragment != null && mThemEditFragment.isVisible()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, mFragment)
                        .commit();
                return true;
            }

            ViewUtil.updateWidget(this, MonthWidget.class);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceClick(@NonNull Preference preference) {
        if (mThemEditFragment == null) {
            mThemEditFragment = new AppPreferenceFragment();
            mThemEditFragment.setOnReadyListener(this);
            Bundle bundle = new Bundle();
            bundle.putString("settings", "month_widget_theme_edit_settings");
            mThemEditFragment.setArguments(bundle);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mThemEditFragment)
                .commit();

        // The click is reported as not handled to the preference.
        return false;
    }

    @Override
    public void onReady() {
        // The lookup always uses mFragment, even when the callback comes from the theme-edit
        // fragment, so the listener is simply set again.
        Preference themePrefs = mFragment.findPreference("month_widget_theme_edit");
        if (themePrefs != null) {
            themePrefs.setOnPreferenceClickListener(this);
        }

        // On Android O and later, "add_to_home_screen" is removed unless the activity was launched
        // with the action "settings" (any letter case). Below O, "mw_font_family" is removed from
        // the theme editor instead; before that fragment exists this returns early, and the
        // removal happens on its own later onReady.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String action = getIntent().getAction();
            if (action != null && action.equalsIgnoreCase("settings")) return;

            removePrefs(mFragment.findPreference("add_to_home_screen"));
        } else {
            if (mThemEditFragment == null) return;
            removePrefs(mThemEditFragment.findPreference("mw_font_family"));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored: any change at all redraws the widget.
        ViewUtil.updateWidget(this, MonthWidget.class);
    }
}
