/*
 * Configuration activity for the horizontal prayer-time widget. It shows a preference fragment
 * built from "settings_prayer_time_horizontal_widget" next to a live preview drawn by
 * PrayerTimeHorizontalWidgetPainter. The preview is sized from the sizes
 * PrayerTimeHorizontalWidget last recorded, with fallbacks when they are 0, and is redrawn when
 * any of a fixed set of "pthw_" keys changes. Tapping the preview toggles the settings and the
 * action bar so the preview can be seen alone. Leaving through back or home calls save, which
 * refreshes the widget and, when the activity was launched with a widget id, returns RESULT_OK
 * with that id.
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
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.PrayerTimeWidgetConfigureLayoutBinding;
import com.selrelio.hijricalendar.graphics.PrayerTimeHorizontalWidgetPainter;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.preference.AppPreferenceFragment;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class PrayerTimeHorizontalWidgetConfigure extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, AppPreferenceFragment.OnReadyListener {
    PrayerTimeWidgetConfigureLayoutBinding mBinding;
    private AppPreferenceFragment mFragment;
    private SharedPreferences mPrefs;
    /**
     * Created in onCreate just before the first initWidget; preference changes that redraw the
     * preview rely on it being set.
     */
    private PrayerTimeHorizontalWidgetPainter mWidgetPainter;

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    private void initWidget() {
        int orientation = getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Uses the same orientation rule as the provider, read back through its static getters.
        float width = landscape ? PrayerTimeHorizontalWidget.getMaxWidth() : PrayerTimeHorizontalWidget.getMinWidth();
        float height = landscape ? PrayerTimeHorizontalWidget.getMinHeight() : PrayerTimeHorizontalWidget.getMaxHeight();

        // If either side is 0 (no size recorded yet), both sides are replaced. For example, in
        // portrait with min width 0 and max height 110, the preview is still drawn at 316 x 104.
        if (width == 0 || height == 0) {
            width = 316f;
            height = 104f;
        }

        Bitmap bitmap = mWidgetPainter.getBitmap(this, (int) width, (int) height);
        mBinding.widget.image.setImageBitmap(bitmap);
    }

    private void removePrefs(@Nullable Preference remPref) {
        if (remPref == null) return;
        try {
            // Only a PreferenceCategory parent is handled; any other parent type throws, the
            // exception is swallowed, and the preference stays.
            PreferenceCategory root = (PreferenceCategory) remPref.getParent();
            if (root == null) return;
            root.removePreference(remPref);
        } catch (Exception ignore) {
        }
    }

    private void replacePrefsFragment() {
        // A new fragment is created on every call, and this activity registers as its ready
        // listener.
        mFragment = new AppPreferenceFragment();
        mFragment.setOnReadyListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("settings", "settings_prayer_time_horizontal_widget");
        mFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mFragment)
                .commit();
    }

    private void save() {
        // The widget is refreshed before any extras are checked, so it updates even when no result
        // is returned.
        ViewUtil.updateWidget(this, PrayerTimeHorizontalWidget.class);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        // A missing id reads as INVALID_APPWIDGET_ID, which ends the activity without setting a
        // result.
        int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Returning RESULT_OK with the widget id is how an app widget configuration activity
        // confirms a newly placed widget to the host.
        setResult(RESULT_OK, resultValue);

        finish();
    }

    private void updateWidgetSize(int gravity) {
        int orientation = getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        View root = mBinding.widget.getRoot();

        // Uses the same orientation rule as initWidget, but this sizes the preview's frame rather
        // than its bitmap.
        int dpHeight = landscape ? PrayerTimeHorizontalWidget.getMinHeight() : PrayerTimeHorizontalWidget.getMaxHeight();
        int dpWidth = landscape ? PrayerTimeHorizontalWidget.getMaxWidth() : PrayerTimeHorizontalWidget.getMinWidth();

        // A zero side means no size was recorded; the frame then falls back to 250 dp wide or 100
        // dp high, each side on its own.
        if (dpHeight == 0) dpHeight = 100;
        if (dpWidth == 0) dpWidth = 250;

        // Layout params take pixels, so the dp sizes are converted first.
        int pxHeight = (int) ViewUtil.dipToPixel(this, dpHeight);
        int pxWidth = (int) ViewUtil.dipToPixel(this, dpWidth);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pxWidth, pxHeight);
        params.gravity = gravity;

        root.setLayoutParams(params);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onBackPressed() {
        // save calls finish before the superclass handles back.
        save();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // When settings are hidden, the tap shows them and the action bar and pins the preview to
        // the top centre; otherwise it hides both and centres the preview on the screen.
        if (v.getId() == R.id.widget_preview_layout) {
            View fragmentLayout = findViewById(R.id.fragment_container);
            int gravity;
            if (fragmentLayout.getVisibility() == View.GONE) {
                fragmentLayout.setVisibility(View.VISIBLE);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.show();
                gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            } else {
                fragmentLayout.setVisibility(View.GONE);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.hide();
                gravity = Gravity.CENTER;
            }
            updateWidgetSize(gravity);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in place when the layout is inflated.
        AppTheme.handleWallpaperTheme(this);
        super.onCreate(savedInstanceState);
        mBinding = PrayerTimeWidgetConfigureLayoutBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        AppTheme.updateTaskDescription(this);

        replacePrefsFragment();
        ViewUtil.loadBanner(this, R.string.adPrefsUnitId);

        mPrefs = Settings.getPrefs(this);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        findViewById(R.id.widget_preview_layout).setOnClickListener(this);

        // The initial top-centre gravity matches the starting state, in which the settings are
        // visible.
        updateWidgetSize(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        // The painter must exist before initWidget; a preference change arriving earlier would
        // reach initWidget through the listener registered above.
        mWidgetPainter = new PrayerTimeHorizontalWidgetPainter();
        initWidget();
    }

    @Override
    protected void onDestroy() {
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        // The widget is refreshed again on destroy, whichever way the activity was closed.
        ViewUtil.updateWidget(this, PrayerTimeHorizontalWidget.class);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home saves and finishes, then still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) save();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReady() {
        // On Android O and later, "add_to_home_screen" is removed unless the launch action is
        // "settings" (any letter case); below O it is kept. Failures here are printed rather than
        // silently ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String action = getIntent().getAction();
            if (action == null || !action.equalsIgnoreCase("settings")) {
                Preference preference = mFragment.findPreference("add_to_home_screen");
                if (preference != null) {
                    try {
                        PreferenceCategory root = (PreferenceCategory) preference.getParent();
                        if (root != null) root.removePreference(preference);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // With 24-hour time on, the AM/PM toggle has no effect, so it is removed.
        if (Settings.use24Hour(this))
            removePrefs(mFragment.findPreference("pthw_show_am_pm"));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only these keys redraw the preview; changes to any other key are ignored here.
        switch (key) {
            case "pthw_header_color":
            case "pthw_header_text_color":
            case "pthw_header_text_size":
            case "pthw_body_text_size":
            case "pthw_body_text_color":
            case "pthw_background_alpha":
            case "pthw_body_color":
            case "pthw_show_sunrise_time":
            case "pthw_location_icon_visibility":
            case "pthw_sound_icon_visibility":
            case "pthw_font_id":
            case "pthw_show_am_pm":
            case "pthw_font_family":
                initWidget();
                break;
        }
    }
}
