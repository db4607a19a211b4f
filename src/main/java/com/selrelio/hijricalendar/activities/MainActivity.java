package com.selrelio.hijricalendar.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.database.OnlineDatabaseHelper;
import com.selrelio.hijricalendar.databinding.ActivityMainBinding;
import com.selrelio.hijricalendar.dialogs.CalToDisplayDialog;
import com.selrelio.hijricalendar.fragments.CalendarFragment;
import com.selrelio.hijricalendar.fragments.DateConverterFragment;
import com.selrelio.hijricalendar.fragments.DurationFragment;
import com.selrelio.hijricalendar.fragments.PrayerFragment;
import com.selrelio.hijricalendar.fragments.ReminderFragment;
import com.selrelio.hijricalendar.fragments.SplitMonthViewFragment;
import com.selrelio.hijricalendar.helpers.BillingClientHelper;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

/**
 * Launcher. Hosts one of six screens in the container, chosen by the intent's SHOW_* action, the
 * def_view_id extra or the def_startup_view_id setting, and switches them from the drawer.
 * Screens by index: 0 Hijri month, 1 Gregorian month, 2 prayer times, 3 reminders, 4 duration,
 * 5 date converter.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String[] ACTIONS = {
            "com.selrelio.action.SHOW_HIJRI_CALENDAR",
            "com.selrelio.action.SHOW_GREGORIAN_CALENDAR",
            "com.selrelio.action.SHOW_PRAYER_TIMES",
            "com.selrelio.action.SHOW_REMINDERS",
            "com.selrelio.action.SHOW_DURATION",
            "com.selrelio.action.SHOW_DATE_CONVERTER"};

    // Drawer items in screen order.
    private final int[] mScreenItems = {R.id.hijri_calendar, R.id.gregorian_calendar, R.id.prayer_action,
            R.id.reminder_action, R.id.calculate_duration_action, R.id.date_convert_action};

    private ActivityMainBinding mBinding;
    private BillingClientHelper mBillingHelper;
    private BroadcastReceiver mReceiver;
    private int mScreen;
    // Sign-in for the online backup: the drawer header's login button, hidden once a user is signed in.
    private final ActivityResultLauncher<Intent> mSignIn = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                updateLoginButton();
                invalidateOptionsMenu();
            });

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme, night mode and the AppTheme colours the fragments read must be in place before
        // super.onCreate and the first inflation.
        setTheme(Preferences.getThemeId(this));
        AppTheme.applyTheme(this);
        AppTheme.initialize(this);
        super.onCreate(savedInstanceState);
        mBinding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        setSupportActionBar(mBinding.toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mBinding.drawerLayout, mBinding.toolbar,
                androidx.appcompat.R.string.abc_action_bar_home_description, R.string.close);
        mBinding.drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        mBinding.navView.setNavigationItemSelectedListener(this);

        applyColors();
        AppTheme.updateTaskDescription(this);

        // A recreated activity shows the screen it had, built anew so the month screens get their
        // calendar type back.
        showScreen(savedInstanceState != null ? savedInstanceState.getInt("screen") : getScreen(getIntent()));

        initBilling();
        ViewUtil.loadBanner(this, R.string.mainActivityUnitId);
        initReceiver();
        mBinding.navView.getHeaderView(0).findViewById(R.id.login_button)
                .setOnClickListener(v -> OnlineDatabaseHelper.signIn(this, mSignIn));
        updateLoginButton();
    }

    private void updateLoginButton() {
        mBinding.navView.getHeaderView(0).findViewById(R.id.login_button)
                .setVisibility(OnlineDatabaseHelper.getCurrentFirebaseUser() == null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showScreen(getScreen(intent));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("screen", mScreen);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * The SHOW_* action wins, then the def_view_id extra, then the def_startup_view_id setting.
     */
    private int getScreen(Intent intent) {
        for (int i = 0; i < ACTIONS.length; i++) {
            if (ACTIONS[i].equals(intent.getAction())) return i;
        }
        int screen = intent.getIntExtra("def_view_id", -1);
        if (screen < 0) screen = Preferences.strToInt(Preferences.getPrefs(this), "def_startup_view_id", 0);
        return screen >= 0 && screen < ACTIONS.length ? screen : 0;
    }

    private void showScreen(int screen) {
        mScreen = screen;
        boolean isMonth = screen <= 1;
        // Same rule as ThemeActivity: landscape always uses the split month view.
        boolean isSplit = Preferences.getPrefs(this).getBoolean("enable_split_view", false) || ViewUtil.isLandScape(this);
        Fragment fragment;
        if (isMonth && isSplit) {
            SplitMonthViewFragment month = new SplitMonthViewFragment();
            month.setIsHijri(screen == 0);
            fragment = month;
        } else if (isMonth) {
            CalendarFragment month = new CalendarFragment();
            month.setIsHijri(screen == 0);
            fragment = month;
        } else if (screen == 2) {
            fragment = new PrayerFragment();
        } else if (screen == 3) {
            fragment = new ReminderFragment();
        } else if (screen == 4) {
            fragment = new DurationFragment();
        } else {
            fragment = new DateConverterFragment();
        }
        if (isMonth) {
            // The month screens read it as a long; 0 means no date to go to.
            Bundle args = new Bundle();
            args.putLong("go_to_date_millis", getIntent().getLongExtra("go_to_date_millis", 0));
            fragment.setArguments(args);
        }
        // The split layout draws its own week row.
        mBinding.weekLayout.setVisibility(isMonth && !isSplit ? View.VISIBLE : View.GONE);
        mBinding.navView.setCheckedItem(mScreenItems[screen]);
        // The month screens replace this title with the month name and their subtitle.
        getSupportActionBar().setTitle(mBinding.navView.getMenu().findItem(mScreenItems[screen]).getTitle());
        getSupportActionBar().setSubtitle(null);
        // Settings broadcasts can arrive while this activity is stopped.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    private void applyColors() {
        int color = AppTheme.colorPrimary;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
            getSupportActionBar().setElevation(0);
        }
        getWindow().setStatusBarColor(ColorUtil.toDarkerColor(color));
        mBinding.weekLayout.setBackground(color);
        mBinding.weekLayout.setTextColor(Color.WHITE);
        mBinding.weekLayout.setTextSize(Preferences.strToInt(Preferences.getPrefs(this), "week_days_text_size", 11));
        mBinding.weekLayout.updateDayOfWeek();
    }

    private void initBilling() {
        mBillingHelper = new BillingClientHelper(this);
        mBillingHelper.setCallback(new BillingClientHelper.Callback() {
            @Override
            public void onShowAds() {
                Preferences.getPrefs(MainActivity.this).edit().putBoolean("show_ads", true).apply();
            }

            @Override
            public void onDisableAds() {
                Preferences.getPrefs(MainActivity.this).edit().putBoolean("show_ads", false).apply();
                if (mBinding.adContainer != null) mBinding.adContainer.setVisibility(View.GONE);
            }
        });
        mBillingHelper.initialize();
    }

    /**
     * Rebuilds the screen or the activity when other screens report changes: settings and theme
     * changes, language or font changes, and changed or deleted events.
     */
    private void initReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("recreate_required".equals(action)) {
                    recreate();
                } else if ("com.selrelio.EVENT_CHANGED".equals(action) || "com.selrelio.EVENT_DELETED".equals(action)) {
                    updateMonth();
                } else {
                    AppTheme.initialize(MainActivity.this);
                    applyColors();
                    showScreen(mScreen);
                }
            }
        };
        IntentFilter filter = new IntentFilter("recreate_required");
        filter.addAction("com.selrelio.CALENDAR_SETTINGS_CHANGED");
        filter.addAction("com.example.action.THEME_CHANGED");
        filter.addAction("com.selrelio.EVENT_CHANGED");
        filter.addAction("com.selrelio.EVENT_DELETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        for (int i = 0; i < mScreenItems.length; i++) {
            if (mScreenItems[i] == id) {
                // A screen picked here starts at today, not at the date the intent asked for.
                getIntent().removeExtra("go_to_date_millis");
                showScreen(i);
            }
        }
        if (id == R.id.calendar_to_display_action) {
            new CalToDisplayDialog().show(getSupportFragmentManager(), "CalToDisplayDialog");
        } else if (id == R.id.theme_picker_action) {
            startActivity(new Intent(this, ThemePickerActivity.class));
        } else if (id == R.id.remove_ads_action) {
            mBillingHelper.loadAdsRemovePrice();
        } else if (id == R.id.rate_action) {
            rateApp();
        } else if (id == R.id.settings_action) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.search_action) {
            startActivity(new Intent(this, SearchActivity.class));
        }
        mBinding.drawerLayout.closeDrawers();
        return true;
    }

    private void rateApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            // No store app: the store page opens in a browser.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Redraws a shown month screen, keeping its month. Does nothing before its view exists.
     */
    private void updateMonth() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null || fragment.getView() == null) return;
        if (fragment instanceof CalendarFragment) ((CalendarFragment) fragment).update();
        if (fragment instanceof SplitMonthViewFragment) ((SplitMonthViewFragment) fragment).update();
    }

    /**
     * The month screens ask for calendar read access (request code 2); once it is granted they
     * are redrawn with the events they could not read before. Location results reach the
     * fragments through their own launchers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateMonth();
        }
    }
}
