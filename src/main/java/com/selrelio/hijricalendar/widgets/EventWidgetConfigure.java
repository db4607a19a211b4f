/*
 * Runs the settings screen for the event list widget. A preference fragment loaded with
 * "settings_event_list_widget" sits beside a live preview that copies the widget's header and
 * event list. loadEvents fills the preview by merging calendar provider instances with SaudiEvents
 * and optional IslamicEvent entries for the configured number of days, and updateUi redraws the
 * header and list from the same preferences the widget reads. Preference changes reload, redraw
 * and update the placed widgets, while provider-change and time-tick broadcasts only reload and
 * redraw. A local reset broadcast swaps in a fresh fragment, and save returns the widget id as
 * RESULT_OK when the screen was opened for a specific widget.
 */
package com.selrelio.hijricalendar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.preference.AppPreferenceFragment;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.IslamicEvent;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.SaudiEvents;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EventWidgetConfigure extends AppCompatActivity implements AppPreferenceFragment.OnReadyListener {
    private TextView mTitleText, mSubTitleText;
    private ListView mListView;
    private View mHeaderView;
    private SharedPreferences mPrefs;
    private BroadcastReceiver mReceiver;
    private BroadcastReceiver mLocalReceiver;
    /**
     * Raw list of CEvent objects that loadEvents fills and sorts and the adapter reads. After it
     * is first created it is cleared and refilled in place, never replaced.
     */
    private List mEvents;
    private LayoutInflater mInflater;
    private Locale mTimeLocale, mHijriLocale, mGregorianLocale;
    private ImageView addButton;
    private ImageView refreshButton;
    private ImageView settingsButton;
    private String[] mHijriMonthNames;
    private SharedPreferences.OnSharedPreferenceChangeListener mListener;
    private String mAllDayText;
    /**
     * A single DateTime shared by every getView call. Each row sets it to its own event's start
     * before formatting, so its value only holds for the row being built.
     */
    private DateTime mEventTime;
    /**
     * Set in updateUi just before a new adapter is attached, so the rows always use the current
     * title size.
     */
    private int mEventTitleTextSize;
    private AppPreferenceFragment mFragment;

    private void changeLanguage() {

        LocaleHelper.setLocale(this);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before the activity finishes
        save();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppTheme.handleWallpaperTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_widget_configure_layout);

        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);

        initLocales();

        changeLanguage();

        mInflater = LayoutInflater.from(this);

        // The fragment calls onReady once its preferences exist. The "settings" argument selects
        // the preference set to load, and the reset receiver reuses the same argument.
        mFragment = new AppPreferenceFragment();

        mFragment.setOnReadyListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("settings", "settings_event_list_widget");
        mFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();

        // mPrefs must be set before loadEvents and updateUi below, because both read every widget
        // setting from it.
        mPrefs = Settings.getPrefs(this);

        mHijriMonthNames = getResources().getStringArray(R.array.months);

        mAllDayText = getResources().getString(R.string.edit_event_all_day_label);

        mEventTime = new DateTime();
        mEventTime.convert(true);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadEvents();
                updateUi();
            }
        };

        // Any change in the registered preferences reloads the events, rebuilds the preview and
        // also refreshes the placed widgets, so edits reach the home screen before saving.
        mListener = (sharedPreferences, key) -> {
            loadEvents();
            updateUi();
            updateWidget();
        };

        SharedPreferences mPreferences = getSharedPreferences("com.selrelio.hijricalendar_preferences", Context.MODE_PRIVATE);
        mPreferences.registerOnSharedPreferenceChangeListener(mListener);

        setTitle(null);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        filter.addDataScheme("content");
        filter.addAction(Intent.ACTION_TIME_TICK);
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        IntentFilter tickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        ContextCompat.registerReceiver(this, mReceiver, tickFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Order matters: loadEvents fills mEvents, and setupUi binds the view fields, before
        // updateUi uses both.
        loadEvents();

        setupUi();
        updateUi();

        initLocalReceiver();

        ViewUtil.loadBanner(this, R.string.eventListUnitId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(mReceiver);

        Preferences.getPrefs(this).unregisterOnSharedPreferenceChangeListener(mListener);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            save();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initLocalReceiver() {
        mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The fragment is replaced with a fresh one so the reset values are shown. This
                // new fragment gets the same OnReadyListener.
                mFragment = new AppPreferenceFragment();
                mFragment.setOnReadyListener(EventWidgetConfigure.this);
                Bundle bundle = new Bundle();
                bundle.putString("settings", "settings_event_list_widget");
                mFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();
            }
        };
        // Only in-app local broadcasts with this action reach the receiver; it is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter("com.selrelio.action.RESET_SETTINGS");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, filter);
    }

    private void initLocales() {
        mTimeLocale = Settings.getTimeNumberLocale(this);
        mHijriLocale = Settings.getHijriNumberLocale(this);
        mGregorianLocale = Settings.getGregorianNumberLocale(this);
    }

    /**
     * Runs only after the fragment reports that it is ready, since findPreference needs its
     * preferences loaded. The widget's own settings button uses action "widget_settings", so the
     * option is removed on that route too.
     */
    @Override
    public void onReady() {

        // Remove "Add to Home Screen" option on Oreo and above unless opened with the "settings" action
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String action = getIntent().getAction();
            if (action == null || !action.equalsIgnoreCase("settings")) {
                Preference preference = mFragment.findPreference("add_to_home_screen");
                if (preference != null) {
                    try {
                        PreferenceCategory category = (PreferenceCategory) preference.getParent();
                        if (category != null) {
                            category.removePreference(preference);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Covers today plus elw_days_count minus one further days. For example, the setting "3" gives
     * eventsDayCount 2: the calendar query runs from the current time to one second before the
     * end-of-day instant two days ahead, and the Hijri loop makes three passes. Values below 1 are
     * clamped to 0, which covers only today.
     */
    private void loadEvents() {
        int eventsDayCount = Preferences.strToInt(mPrefs, "elw_days_count", 1) - 1;

        if (eventsDayCount < 0) eventsDayCount = 0;

        Calendar start = new DateTime();//today;
        long startMillis = start.getTimeInMillis();

        start.add(Calendar.DATE, eventsDayCount);
        DateUtil.setToEndOfDay(start);
        long endMillis = start.getTimeInMillis() - 1000;

        boolean showHolidays = Settings.getPrefs(this).getBoolean("show_holidays_calendars", false);

        // Without show_holidays_calendars, an instance is kept only when its calendar id matches a
        // primary account. The break stops an event being added twice when several accounts share
        // that id.
        ArrayList<CAccount> accounts = CAccount.loadPrimaryAccounts(this);

        List cEvents = CalendarReader.getInstances(this, startMillis, endMillis);

        if (mEvents == null) {
            mEvents = new ArrayList();
        } else {
            mEvents.clear();
        }

        if (cEvents != null) {
            if (showHolidays) {
                mEvents.addAll(cEvents);
            } else {
                for (CEvent event : (List<CEvent>) cEvents) {
                    for (CAccount account : accounts) {
                        if (event.getCalendarId() == account.getCalID()) {
                            mEvents.add(event);
                            break;
                        }
                    }
                }
            }
        }

        // A separate DateTime starts at the same instant and moves forward one day per pass.
        // Calling convert(true) after each add keeps its Hijri fields in step with the new date
        // before the lookups.
        DateTime cal = new DateTime();
        cal.setTimeInMillis(startMillis);
        cal.convert(true);

        boolean showIslamicEvent = Settings.getPrefs(this).getBoolean("show_islamic_events", true);

        // Covers the same days as the calendar range: today plus eventsDayCount days
        for (int i = 0; i <= eventsDayCount; i++) {
            List<CEvent> events = SaudiEvents.getEvents(this, cal);

            mEvents.addAll(events);

            if (showIslamicEvent) {
                CEvent event = IslamicEvent.getEventsByDay(this, cal);
                if (event != null) {
                    mEvents.add(event);
                }
            }

            cal.add(Calendar.DATE, 1);
            cal.convert(true);
        }

        // Calendar and Hijri-based events end up in one list, ordered by CEvent's natural
        // ordering.
        Collections.sort(mEvents);
    }

    /**
     * The subtitle and the row detail texts are 0.7 of their base size, so a header of 15 gives
     * 10.5 and an event title of 14 gives 9.8.
     */
    private void updateUi() {
        int headerColor = mPrefs.getInt("elw_header_color", Color.parseColor("#4caf50"));
        int headerTextColor = mPrefs.getInt("elw_header_text_color", Color.WHITE);

        mEventTitleTextSize = Preferences.strToInt(mPrefs, "elw_event_title_text_size", 14);
        int headerTextSize = Preferences.strToInt(mPrefs, "elw_header_text_size", 15);

        DateTime cal = new DateTime();
        cal.convert(true);

        int fontId = Settings.getWidgetFontId(this, "ew_font_family");
        // A font id of -1 means no custom font, and the null typeface falls back to the default.
        Typeface typeface = fontId == -1 ? null : ResourcesCompat.getFont(this, fontId);

        mTitleText.setTypeface(typeface);
        mSubTitleText.setTypeface(typeface);

        mTitleText.setText(DateUtil.hijriDateFormat(this, cal, 2));
        mSubTitleText.setText(DateUtil.gregorianDateFormat(this, cal, TimeZone.getDefault()));

        addButton.setColorFilter(headerTextColor);
        refreshButton.setColorFilter(headerTextColor);
        settingsButton.setColorFilter(headerTextColor);

        mTitleText.setTextSize(headerTextSize);
        mSubTitleText.setTextSize(headerTextSize * 0.7f);

        mTitleText.setTextColor(headerTextColor);
        mSubTitleText.setTextColor(headerTextColor);

        mHeaderView.setBackgroundColor(headerColor);

        // A new adapter makes the list re-read mEvents and mEventTitleTextSize.
        mListView.setAdapter(new EventListAdapter());
    }

    /**
     * updateUi and the adapter dereference these fields, so this must run before the first
     * updateUi.
     */
    private void setupUi() {

        mHeaderView = findViewById(R.id.header_layout);
        mTitleText = findViewById(R.id.dialog_title);
        mSubTitleText = findViewById(R.id.dialog_sub_title);
        mListView = findViewById(R.id.event_list_view);

        TextView emptyView = findViewById(R.id.empty);
        mListView.setEmptyView(emptyView);

        addButton = findViewById(R.id.dialog_add_event_btn);
        refreshButton = findViewById(R.id.refresh_event_btn);
        settingsButton = findViewById(R.id.settings_btn);

    }

    private void updateWidget() {
        ViewUtil.updateWidget(this, EventListWidget.class);
    }

    /**
     * Always refreshes the placed widgets first. Without extras or a valid widget id it finishes
     * at once. Otherwise it sets RESULT_OK carrying that id and leaves finishing to its callers,
     * onBackPressed and the home button.
     */
    private void save() {

        Intent fromIntent = getIntent();
        Bundle extras = fromIntent.getExtras();

        updateWidget();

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

    }

    /**
     * Recycles rows through convertView, and each row reads its event from mEvents by position.
     */
    private class EventListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mEvents.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                view = mInflater.inflate(R.layout.event_list_item, parent, false);
            }

            CEvent event = (CEvent) mEvents.get(index);

            // The color view shows the event color darkened with factor 0.8.
            int eventColor = ColorUtil.toDarkColor(event.getColor(), 0.8f);

            mEventTime.setTimeInMillis(event.getStartTime());
            mEventTime.convert(true);

            TextView eventTitle = view.findViewById(R.id.event_title_text);
            TextView startTime = view.findViewById(R.id.event_start_time_text);
            TextView startDate = view.findViewById(R.id.event_start_date_text);
            View colorView = view.findViewById(R.id.color_view);

            String startTimeText;

            // All-day events show the localized all-day label instead of a start time.
            if (event.getAllDay()) {
                startTimeText = mAllDayText;
            } else {
                startTimeText = DateUtil.timeFormat(EventWidgetConfigure.this, mEventTime);
            }

            // The Hijri day number uses the Hijri number locale, and the month name comes from the
            // months array indexed by getHijriMonth. The Gregorian day number uses the Gregorian
            // number locale, while the month abbreviation is formatted without an explicit locale.
            // An example result is "5 <month name> - 12 Mar".
            String d = String.format(mHijriLocale, "%d %s", mEventTime.getHijriDayOfMonth(), mHijriMonthNames[mEventTime.getHijriMonth()]);
            String m = mEventTime.toString("MMM");

            String g = mEventTime.toString(mGregorianLocale, "d ") + m;

            String startDateText = d + " - " + g;

            colorView.setBackgroundColor(eventColor);
            eventTitle.setText(event.getTitle());
            startTime.setText(startTimeText);
            startDate.setText(startDateText);
            startDate.setVisibility(View.VISIBLE);

            // The start time and date lines are 0.7 of the title size; a title of 14 gives 9.8.
            eventTitle.setTextSize(mEventTitleTextSize);
            startTime.setTextSize(mEventTitleTextSize * 0.7f);
            startDate.setTextSize(mEventTitleTextSize * 0.7f);

            return view;
        }
    }
}
