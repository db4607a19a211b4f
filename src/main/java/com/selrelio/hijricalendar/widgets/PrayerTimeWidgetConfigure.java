/*
 * Configuration screen for the prayer-time widget. It hosts a preference list loaded by name into
 * AppPreferenceFragment and shows a live preview drawn by the same painter the widget uses. Every
 * change to the shared preferences triggers onDraw, which resizes the preview from
 * PrayerTimeWidget's static size getters and repaints it. Leaving through back or the home button
 * calls save, which pushes an update to all prayer-time widgets. When the widget host launched the
 * screen with a widget id, save also returns RESULT_OK for that id. Once the fragment reports it
 * is ready, onReady removes preferences that do not apply.
 */
package com.selrelio.hijricalendar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.PrayerTimeWidgetConfigureLayoutBinding;
import com.selrelio.hijricalendar.graphics.PrayerTimeWidgetPainter;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.preference.AppPreferenceFragment;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class PrayerTimeWidgetConfigure extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, AppPreferenceFragment.OnReadyListener {

    private SharedPreferences mPrefs;

    private AppPreferenceFragment mFragment;
    private PrayerTimeWidgetConfigureLayoutBinding mBinding;


    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    /**
     * Uses the same orientation rule as PrayerTimeWidget.updateAppWidget, so the preview matches
     * the size the widget is drawn at; before any widget has been updated in this process, the
     * getters return 0.
     */
    private void onDraw() {
        boolean landscape = false;
        int mode = getResources().getConfiguration().orientation;

        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }

        int width = landscape ? PrayerTimeWidget.getMaxWidth() : PrayerTimeWidget.getMinWidth();
        int height= landscape? PrayerTimeWidget.getMinHeight() : PrayerTimeWidget.getMaxHeight();

        // Only the preview container falls back to a default size; the painter still receives the
        // raw, possibly zero, width and height.
        updateWidgetSize(width, height);
        PrayerTimeWidgetPainter widget = new PrayerTimeWidgetPainter();
        Bitmap bitmap = widget.getBitmap(this, width, height);
        mBinding.widget.image.setImageBitmap(bitmap);
    }

    /**
     * Detaches a preference from its parent category, and a null preference does nothing. A parent
     * that is not a PreferenceCategory raises a ClassCastException, which is caught and ignored,
     * leaving the preference shown.
     */
    private void removePrefs(Preference preference) {
        if (preference != null) {
            try {
                PreferenceCategory category = (PreferenceCategory) preference.getParent();
                if (category != null) {
                    category.removePreference(preference);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * The "settings" argument names the preference set the fragment loads. This activity registers
     * itself for onReady, where it edits the loaded list.
     */
    private void replacePrefsFragment() {
        mFragment = new AppPreferenceFragment();
        mFragment.setOnReadyListener(this);
        Bundle args = new Bundle();
        args.putString("settings", "settings_prayer_time_widget");
        mFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, mFragment).commit();
    }

    private void save() {
        // Runs before the extras check, so the widgets pick up the new settings even when the
        // screen was opened without a widget id.
        ViewUtil.updateWidget(this, PrayerTimeWidget.class);
        Bundle extras = getIntent().getExtras();
        // With no extras, or no valid widget id, no result is set, so the caller receives the
        // default RESULT_CANCELED.
        if (extras == null) {
            finish();
            return;
        }
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void updateWidgetSize(int width, int height) {
        View layout = mBinding.widgetPreviewLayout;
        // A zero size falls back to 160 dp wide by 200 dp tall; nonzero values are treated as dp
        // and converted to pixels.
        int h = (int) ViewUtil.dipToPixel(this, height == 0 ? 200 : height);
        int w = (int) ViewUtil.dipToPixel(this, width == 0 ? 160 : width);
        int topMargin = ViewUtil.dpToPixel(this, 8);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.topMargin = topMargin;
        params.addRule(RelativeLayout.BELOW, R.id.app_bar_layout);
        // -1 is RelativeLayout.TRUE, the value a rule like CENTER_HORIZONTAL needs to be active.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        layout.setLayoutParams(params);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity uses it, so every resource lookup of this
        // activity goes through the context LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        save();
        super.onBackPressed();
    }

    /**
     * Tapping the preview toggles the settings: hiding the settings container also hides the
     * action bar, and a second tap restores both.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.widget_preview_layout) {
            View fContainer = findViewById(R.id.fragment_container);

            if (fContainer.getVisibility() == View.GONE) {
                fContainer.setVisibility(View.VISIBLE);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.show();
            }
            else {
                fContainer.setVisibility(View.GONE);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.hide();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the layout is inflated, so anything it applies to
        // the activity is in place before the first view exists.
        AppTheme.handleWallpaperTheme(this);
        super.onCreate(savedInstanceState);
        mBinding = PrayerTimeWidgetConfigureLayoutBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        AppTheme.updateTaskDescription(this);
        replacePrefsFragment();
        // The listener stays registered until onDestroy, and each preference write redraws the
        // preview.
        mPrefs = Preferences.getPrefs(this);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        findViewById(R.id.widget_preview_layout).setOnClickListener(this);
        setTitle(null);


        // mBinding must be assigned before this first draw, since onDraw writes into its preview
        // image.
        onDraw();
        ViewUtil.loadBanner(this, R.string.adPrefsUnitId);
    }

    @Override
    protected void onDestroy() {
        // Pushes the latest settings to the widgets again on any exit, including exits that skip
        // save.
        ViewUtil.updateWidget(this, PrayerTimeWidget.class);
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            save();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onReady() {
        // On Android 8.0 and later, the "add_to_home_screen" entry is removed unless the screen
        // was started with the action "settings"; below that version it stays in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String action = getIntent().getAction();

            if (action == null || !action.equalsIgnoreCase("settings")) {
                Preference pref = mFragment.findPreference("add_to_home_screen");

                if (pref != null) {
                    try {
                        PreferenceCategory category = (PreferenceCategory) pref.getParent();
                        if (category != null) {
                            category.removePreference(pref);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        // When Settings.use24Hour is true, the AM/PM option is removed.
        if (Settings.use24Hour(this)) {
            Preference pref = mFragment.findPreference("ptw_show_am_pm");
            removePrefs(pref);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change, including one unrelated to this widget, repaints the preview.
        onDraw();
    }


}
