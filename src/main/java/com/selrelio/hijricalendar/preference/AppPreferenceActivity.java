/*
 * An activity that hosts one preference screen, chosen by the "settings" extra of its launch
 * intent, and reacts to what the user changes there. While resumed it listens for preference
 * changes: it reschedules alarms when the hide-icon option changes and restarts itself when the
 * language changes. On stop it rebuilds the notification channels whose ringtone changed since
 * creation, broadcasts a settings-changed event and refreshes the widgets. A local RESET_SETTINGS
 * broadcast swaps in a fresh fragment.
 */
package com.selrelio.hijricalendar.preference;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.ReminderReceiver;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PrayerScheduler;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class AppPreferenceActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AppPreferenceFragment.OnReadyListener {

    private SharedPreferences mPrefs;
    /**
     * Snapshots of the ringtone URIs taken in onCreate; onStop compares the stored values against
     * them to tell whether a channel must be rebuilt.
     */
    private String mReminderRingtone = "", mEventRingtone = "";
    private AppPreferenceFragment mFragmentPrefs;
    private ActionBar mActionBar;

    private BroadcastReceiver mReceiver;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the activity's resources use the language chosen in the app
        // settings instead of the system one.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLanguage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views created afterwards use it.
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_layout);
        mPrefs = Settings.getPrefs(this);
        ViewUtil.initActivityToolBar(this);

        // Display the fragment as the main content.
        Bundle bundle = getIntent().getExtras();
        mFragmentPrefs = new AppPreferenceFragment();
        mFragmentPrefs.setOnReadyListener(this);
        // The intent extras are passed on unchanged, so the "settings" key in them decides which
        // preference XML the fragment loads.
        mFragmentPrefs.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mFragmentPrefs)
                .commit();
        mActionBar = getSupportActionBar();
        applyCustomColors();
        AppTheme.updateTaskDescription(this);
        // save current settings
        mPrefs.getString("display_language", "default");
        mPrefs.getString("base_theme", "");
        mReminderRingtone = mPrefs.getString("reminder_ringtone_uri", "");
        mEventRingtone = mPrefs.getString("event_ringtone_uri", "");

        setTitle(null);
        // The local receiver is registered here and unregistered in onDestroy, so it lives for the
        // whole activity, not just while it is resumed.
        initReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The change listener is only registered between onResume and onPause, so changes written
        // while the activity is in the background do not trigger it.
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onReady() {
        if (mFragmentPrefs != null) {
            mFragmentPrefs.findPreference("reminder_hide_alarm_icon");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("reminder_hide_alarm_icon".equalsIgnoreCase(key)) {
            // Both the reminder alarms and the prayer alarms are rescheduled, presumably so their
            // notifications follow the new hide-icon setting.
            scheduleReminders();
            PrayerScheduler.schedule(this);
        } else if("display_language".equalsIgnoreCase(key)) {
            changeLanguage();
            Intent mLaunchIntent = getIntent();
            finish();
            // Relaunching with the same intent keeps the extras, so the restarted activity reopens
            // the same settings screen in the new language.
            startActivity(mLaunchIntent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Channels are rebuilt before the broadcast and the widget refresh, so listeners already
        // see the new channel number.
        handlingRingtoneChanged();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.selrelio.CALENDAR_SETTINGS_CHANGED"));
        updateWidgets();
    }

    private void applyCustomColors() {
        // If no colour has been saved, a fixed green is used for both the action bar and the
        // darker status bar.
        int color = mPrefs.getInt("colorPrimary", Color.parseColor("#4caf50"));
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(color);
        mActionBar.setBackgroundDrawable(colorDrawable);
        mActionBar.setElevation(0.0f);
        setStatusBarColor(color);
    }

    private void changeLanguage() {
        // apply the selected display language
        LocaleHelper.setLocale(this);
    }

    /**
     * On Android 8.0 and later this creates a high-importance channel with lights, vibration and
     * the ringtone stored under ringtonePrefKey, played with alarm usage. If nothing is stored,
     * the default notification sound is used. On older versions it does nothing.
     */
    private void createNotificationChannel(String channelName, String channelId, String ringtonePrefKey) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName,
                            importance);
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            String ringtone = Preferences.getPrefs(this).getString(ringtonePrefKey, defaultUri.toString());
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            final AudioAttributes aa = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            notificationChannel.setSound(Uri.parse(ringtone), aa);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * After a channel is rebuilt the snapshot is refreshed, so a later onStop without further
     * changes does not rebuild it again.
     */
    private void handlingRingtoneChanged() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isRingtoneChanged()) {
                updateReminderChannel();
                mReminderRingtone = mPrefs.getString("reminder_ringtone_uri", "");
            }
            if (isEventRingtoneChanged()) {
                updateEventChannel();
                mEventRingtone = mPrefs.getString("event_ringtone_uri", "");
            }
        }
    }

    private void initReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;
                if (action.equalsIgnoreCase("com.selrelio.action.RESET_SETTINGS")) {
                    // The fragment is replaced with a new instance, so every preference view is
                    // rebuilt from the stored values after a reset.
                    replaceFragment();
                }
            }
        };
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.selrelio.action.RESET_SETTINGS");
        // Intent filter to receive events from broadcasters such as fragments in this Activity
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, mFilter);
    }

    private boolean isEventRingtoneChanged() {
        String ringTone = mPrefs.getString("event_ringtone_uri", "");
        // A missing key reads as an empty string, so it counts as unchanged only while the
        // snapshot is also empty.
        return !ringTone.equals(mEventRingtone);
    }

    private boolean isRingtoneChanged() {
        String ringTone = mPrefs.getString("reminder_ringtone_uri", "");
        return !ringTone.equals(mReminderRingtone);
    }

    private void replaceFragment() {
        Bundle bundle = getIntent().getExtras();
        Fragment fragment = new AppPreferenceFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    private void scheduleReminders() {
        Intent intent = new Intent(this, ReminderReceiver.class);
        intent.setAction("com.selrelio.action.ACTION_SCHEDULE_ALARM");
        sendBroadcast(intent);
    }

    private void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(ColorUtil.toDarkerColor(color));
    }

    /**
     * A channel's sound is fixed once it has been created, so the current channel is deleted and a
     * new one is made under a new id. Example: stored number 1 becomes 2, and the channel
     * "event_channel_2" is created with the current event ringtone.
     */
    private void updateEventChannel() {
        String channelId = Utils.getEventChannelId(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        nm.deleteNotificationChannel(channelId);

        int channelNumber = mPrefs.getInt("event_channel_number", 1);
        // The incremented number is saved before the channel is created, so later lookups of the
        // current channel id can use it.
        mPrefs.edit().putInt("event_channel_number", ++channelNumber).apply();
        createNotificationChannel("Calendar notifications", "event_channel_"+channelNumber, "event_ringtone_uri");
    }

    /**
     * Same delete-and-recreate cycle as the event channel, using the reminder counter, id prefix
     * and ringtone key.
     */
    private void updateReminderChannel() {
        String channelId = Utils.getReminderChannelId(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        nm.deleteNotificationChannel(channelId);

        int channelNumber = mPrefs.getInt("reminder_channel_number",
                1);
        mPrefs.edit().putInt("reminder_channel_number", ++channelNumber).apply();
        createNotificationChannel("Reminder notifications",
                "reminder_channel_" + channelNumber, "reminder_ringtone_uri");
    }

    private void updateWidgets() {
        ViewUtil.updateAllWidgets(this);
    }
}
