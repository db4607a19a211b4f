/*
 * Runs the settings screen for the date widget, and through its four overridable getters also the
 * one for the clock widget. onCreate themes the activity and shows an AppPreferenceFragment for
 * the settings name. It also listens to the shared preferences, so any change redraws every placed
 * widget of the class. A local reset broadcast swaps in a fresh fragment. Leaving by back or the
 * toolbar's home button calls save(), which redraws the widgets and sets RESULT_OK when a widget
 * id came with the intent. onDestroy removes both listeners registered in onCreate.
 */
package com.selrelio.hijricalendar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.preference.AppPreferenceFragment;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

/**
 * Settings screen of the date widget, opened from the widget settings (action "settings") and as
 * the widget's configure activity. Every preference change redraws the placed widgets. When
 * started with a widget id, leaving the screen returns RESULT_OK for it. DateTimeWidgetConfigure
 * reuses it with its own layout, screen and widget.
 */
public class DateWidgetConfigure extends AppCompatActivity
        implements AppPreferenceFragment.OnReadyListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * A reset replaces this fragment, and onReady reads whichever one is current.
     */
    private AppPreferenceFragment mFragment;
    /**
     * Kept so that onDestroy unregisters the listener from the same object it was registered on.
     */
    private SharedPreferences mPrefs;
    /**
     * Kept so that onDestroy can unregister the receiver that onCreate registered.
     */
    private BroadcastReceiver mResetReceiver;

    /**
     * These four getters are the only things DateTimeWidgetConfigure overrides; everything else is
     * shared.
     */
    protected int getLayoutId() {
        return R.layout.date_widget_configure_layout;
    }

    protected String getSettingsName() {
        return "settings_date_widget";
    }

    protected Class<?> getWidgetClass() {
        return DateWidget.class;
    }

    protected int getAdUnitId() {
        return R.string.dateWidgetId;
    }

    /**
     * A new fragment each time, so a reset shows the reset values.
     */
    private void replacePrefsFragment() {
        mFragment = new AppPreferenceFragment();
        // The listener is set before commit, so the fragment can report back once it is ready.
        mFragment.setOnReadyListener(this);
        Bundle bundle = new Bundle();
        // The "settings" argument names the preference screen that the fragment loads.
        bundle.putString("settings", getSettingsName());
        mFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();
    }

    private void save() {
        ViewUtil.updateWidget(this, getWidgetClass());
        // Without the extra, getIntExtra returns INVALID_APPWIDGET_ID and no result is set, as
        // when the screen is opened from the app's settings.
        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Android adds a widget whose configure activity it launched only when that activity
            // returns RESULT_OK, so without this a newly placed widget is dropped.
            setResult(RESULT_OK, resultValue);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the app's locale to this activity's resources.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that inflated views use it.
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        AppTheme.initialize(this);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        setTitle(null);

        replacePrefsFragment();

        mPrefs = Preferences.getPrefs(this);
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        mResetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new fragment re-reads the preferences, so the reset values appear.
                replacePrefsFragment();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mResetReceiver,
                new IntentFilter("com.selrelio.action.RESET_SETTINGS"));

        ViewUtil.loadBanner(this, getAdUnitId());
    }

    @Override
    protected void onDestroy() {
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mResetReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // save runs before super.onBackPressed finishes the activity, so the result it sets is
        // delivered.
        save();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Same order as for back: the result is set before finish.
            save();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReady() {
        // "Add to home screen" is kept only when opened from the widget settings (API 26+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !"settings".equalsIgnoreCase(getIntent().getAction())) {
            Preference preference = mFragment.findPreference("add_to_home_screen");
            // The checks cover a screen without this preference and a preference that has no
            // parent group.
            if (preference != null && preference.getParent() != null) {
                preference.getParent().removePreference(preference);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored, so a change to any preference, even one of the other widget, redraws
        // every widget of this class.
        ViewUtil.updateWidget(this, getWidgetClass());
    }
}
