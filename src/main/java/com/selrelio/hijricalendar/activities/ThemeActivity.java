/*
 * Shows a live calendar preview above the theme preference screen. A preview fragment, either
 * split month or regular, fills one container, and an AppPreferenceFragment showing settings_theme
 * fills another. A preference listener reapplies the AppTheme colors and refreshes the preview on
 * every change, then handles per-key work: week-day text size, toolbar title size, swapping the
 * preview on split view, recreating for fonts, and setting the night mode. A local receiver
 * rebuilds the preference screen after a settings reset, and each stop broadcasts a calendar
 * settings change.
 */
package com.selrelio.hijricalendar.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.WeekView;
import com.selrelio.hijricalendar.databinding.ThemeActivityLayoutBinding;
import com.selrelio.hijricalendar.fragments.CalendarFragment;
import com.selrelio.hijricalendar.fragments.SplitMonthViewFragment;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.preference.AppPreferenceFragment;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class ThemeActivity extends AppCompatActivity {
    private ThemeActivityLayoutBinding mBinding;
    private WeekView mWeekView;
    private ActionBar mActionBar;
    private BroadcastReceiver mReceiver;
    private Toolbar mToolbar;
    private CalendarFragment mCalendarFragment;
    private SplitMonthViewFragment mSplitCalendarFragment;
    /**
     * True when split view is enabled or the screen is landscape. It decides the first preview
     * fragment, the week-view visibility and whether a banner loads.
     */
    private boolean mIsSplitView;
    private SharedPreferences mPrefs;
    /**
     * Kept in a field so that onDestroy can unregister this exact instance.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mListener;

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getThemeId(this));

        // applyCustomColors reads AppTheme.colorPrimary, so AppTheme is initialized here when it
        // has not been already.
        if (!AppTheme.isInitialized) {
            AppTheme.initialize(this);
        }

        super.onCreate(savedInstanceState);
        mBinding = ThemeActivityLayoutBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        mPrefs = Settings.getPrefs(this);
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape forces the split preview even when the preference is off.
        mIsSplitView = mPrefs.getBoolean("enable_split_view", false) || isLandscape;
        mToolbar = mBinding.toolbar;
        // Needs mToolbar and mPrefs already assigned, because it reads the preference and styles
        // the toolbar.
        updateToolbarTextSize();
        ViewUtil.initActivityToolBar(this);

        // Fetched after the toolbar is initialized; applyCustomColors uses it for the background
        // color.
        mActionBar = getSupportActionBar();
        initWeekView();

        if (mIsSplitView) {
            mSplitCalendarFragment = new SplitMonthViewFragment();
            mSplitCalendarFragment.setIsPreview(true);
            mSplitCalendarFragment.setIsHijri(true);
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.calendar_container, mSplitCalendarFragment);
            ft.commit();
        } else {
            mCalendarFragment = new CalendarFragment();
            mCalendarFragment.setIsPreview(true);
            mCalendarFragment.setIsHijri(true);
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.calendar_container, mCalendarFragment);
            ft.commit();
        }

        // Runs after initWeekView, because it paints mWeekView.
        applyCustomColors();

        // Runs on every key change. The colors and preview are refreshed first, then the
        // key-specific branches run.
        mListener = (sharedPreferences, key) -> {
            AppTheme.initialize(ThemeActivity.this);
            applyCustomColors();
            if (mCalendarFragment != null) {
                mCalendarFragment.update();
            }
            if (mSplitCalendarFragment != null) {
                mSplitCalendarFragment.update();
            }
            if ("week_days_text_size".equals(key)) {
                // Falls back to 11 when the preference is unset.
                int textSize = Preferences.strToInt(sharedPreferences, key, 11);
                mWeekView.setTextSize(textSize);
            } else if ("title_text_appearance".equals(key)) {
                updateToolbarTextSize();
            } else if ("enable_split_view".equals(key)) {
                // Only the stored preference is read here. Landscape is not reconsidered, so
                // turning split view off in landscape still switches to the regular preview.
                boolean splitView = sharedPreferences.getBoolean(key, false);
                FragmentTransaction ft;
                if (splitView) {
                    // A fragment created earlier is reused; the preview flags are set again before
                    // replacing.
                    if (mSplitCalendarFragment == null) {
                        mSplitCalendarFragment = new SplitMonthViewFragment();
                    }
                    mSplitCalendarFragment.setIsPreview(true);
                    mSplitCalendarFragment.setIsHijri(true);
                    ft = this.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.calendar_container, mSplitCalendarFragment);

                } else {
                    if (mCalendarFragment == null) {
                        mCalendarFragment = new CalendarFragment();
                    }
                    mCalendarFragment.setIsPreview(true);
                    mCalendarFragment.setIsHijri(true);
                    ft = this.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.calendar_container, mCalendarFragment);
                }
                ft.commit();
                // The week-day header is shown only with the regular preview.
                mWeekView.setVisibility(splitView ? View.GONE : View.VISIBLE);
            } else if ("font_family_id".equals(key)) {
                updateFonts();
            }

            // Checked apart from the chain above. Any value other than light or dark follows the
            // system, and setDefaultNightMode applies to the whole app.
            if ("base_theme".equals(key)) {
                final String value = mPrefs.getString(key, "light");
                if ("light".equalsIgnoreCase(value)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else if ("dark".equalsIgnoreCase(value)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
            }
        };

        mPrefs.registerOnSharedPreferenceChangeListener(mListener);

        // Loads the theme preference screen into fragment_container.
        replaceFragment();

        // Tapping the overlay toggles the settings panel, which shows or hides the preview beneath
        // it.
        mBinding.transparentView.setOnClickListener(view -> {
            mBinding.fragmentContainer.setVisibility(mBinding.fragmentContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        initReceiver();

        // The banner is loaded only for the regular, non-split preview.
        if (!mIsSplitView) {
            ViewUtil.loadBanner(this, R.string.themeUnitId);
        }
    }


    /**
     * Maps stored ids 0 to 4 onto toolbar styles; any other value is passed on as a style resource
     * id. For example, a stored "3" gives XLarge, and the default 1 gives Medium.
     */
    private void updateToolbarTextSize() {
        int textStyleId = Preferences.strToInt(mPrefs, "title_text_appearance", 1);
        int textAppearanceId;
        if (textStyleId == 0) {
            textAppearanceId = R.style.ToolbarTextAppearance_Small;
        } else if (textStyleId == 1) {
            textAppearanceId = R.style.ToolbarTextAppearance_Medium;
        } else if (textStyleId == 2) {
            textAppearanceId = R.style.ToolbarTextAppearance_Large;
        } else if (textStyleId == 3) {
            textAppearanceId = R.style.ToolbarTextAppearance_XLarge;
        } else if (textStyleId == 4) {
            textAppearanceId = R.style.ToolbarTextAppearance_XXLarge;
        } else {
            textAppearanceId = textStyleId;
        }

        mToolbar.setTitleTextAppearance(this, textAppearanceId);
        mToolbar.setSubtitleTextAppearance(this, R.style.ToolbarTextAppearance_Smaller);
    }


    private void updateFonts() {
        // recreate the activity to get the new font family.
        recreate();
    }

    private void replaceFragment() {
        // A new fragment is built on each call, so a reset rebuilds the screen from the stored
        // values.
        Fragment fragment = new AppPreferenceFragment();
        Bundle bundle = new Bundle();
        bundle.putString("settings", "settings_theme");
        fragment.setArguments(bundle);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    private void initReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Null or empty actions are ignored; the match is case-insensitive.
                if (action != null && action.length() > 0) {
                    if (action.equalsIgnoreCase("com.selrelio.action.RESET_SETTINGS")) {
                        replaceFragment();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selrelio.action.RESET_SETTINGS");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    /**
     * Paints the action bar and week view with the primary color, draws white week-day text and
     * sets the status bar to a darker shade of the same color.
     */
    private void applyCustomColors() {
        int color = AppTheme.colorPrimary;
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(color);
        mActionBar.setBackgroundDrawable(colorDrawable);
        mActionBar.setElevation(0);
        setStatusBarColor(color);
        mWeekView.setBackgroundColor(color);
        mWeekView.setTextColor(Color.WHITE);
        mWeekView.invalidate();
    }

    private void setStatusBarColor(int color) {
        // ColorUtil.toDarkerColor gives the shade used for the status bar.
        getWindow().setStatusBarColor(ColorUtil.toDarkerColor(color));
    }

    private void initWeekView() {
        mWeekView = mBinding.weekLayout;
        mWeekView.setVisibility(mIsSplitView ? View.GONE : View.VISIBLE);
        int textSize = Preferences.strToInt(mPrefs, "week_days_text_size", 11);
        mWeekView.setTextSize(textSize);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate before super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        Settings.getPrefs(this).unregisterOnSharedPreferenceChangeListener(mListener);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop tells other screens to reload the calendar settings, whether or not anything
        // changed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.selrelio.CALENDAR_SETTINGS_CHANGED"));
    }
}
