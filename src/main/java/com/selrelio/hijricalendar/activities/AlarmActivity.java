/*
 * Shows a full-screen alarm over the lock screen for a reminder event passed in the launching
 * intent, plays a looping alarm tone and counts elapsed seconds with a chronometer. Each tick
 * advances the circular progress bar and refreshes the clock, and the alarm snoozes itself once
 * the configured duration in minutes has passed. Dismiss and snooze both forward the event bundle
 * and type to broadcast receivers and then finish the activity. The power and volume keys also
 * snooze. onDestroy frees the player and the static wake lock, keeping the lock if the alarm was
 * snoozed.
 */
package com.selrelio.hijricalendar.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.customViews.CircleProgressBar;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.receivers.DismissReceiver;
import com.selrelio.hijricalendar.receivers.SnoozeReceiver;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.lang.ref.WeakReference;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so it outlives this instance; onDestroy keeps it held after a snooze, and only the
     * acquire timeout then bounds it.
     */
    public static PowerManager.WakeLock mWakeLock;
    /**
     * Seconds counted by chronometer ticks; drives both the progress bar value and the auto-snooze
     * check.
     */
    private int mSeconds = 0;
    /**
     * Alarm length in minutes; the default 5 is replaced in onCreate from the
     * "alarm_duration_minutes" preference before the wake lock and progress bar use it.
     */
    private int mAlarmMinute = 5;
    private int mSnoozeCount;
    /**
     * Set only when snooze actually broadcasts, which tells onDestroy to leave the wake lock held.
     */
    private boolean isSnoozed = false;
    private MediaPlayer mMediaPlayer;
    private boolean mPlayInSilentMode;
    /**
     * Raw event bundle from the intent, forwarded unchanged to the dismiss and snooze receivers.
     */
    private Bundle mEventBundle;
    private CEvent mEvent;
    private int mType;
    private TextView mTimeText;
    private CircleProgressBar mProgressBar;
    private DateTime mSysTime = new DateTime();
    private View mDecorView;
    private int mBackgroundColor = Color.parseColor("#333333");

    private void dismiss() {
        Intent intent = new Intent(this, DismissReceiver.class);
        intent.putExtra("cevent", mEventBundle);
        intent.putExtra("event_type", mType);
        sendBroadcast(intent);
        finish();
    }

    private void dismissKeyguard() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) keyguardManager.requestDismissKeyguard(this, null);
    }

    /**
     * From API 27 the activity methods replace the lock-screen window flags, leaving only
     * keep-screen-on as a flag; older versions set all four flags instead.
     */
    private void handleWindowFlags(Window window) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            dismissKeyguard();
            flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        } else
            flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        window.addFlags(flags);
    }

    private void hideActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
            // The status bar gets a darker shade of the same background grey.
            setStatusBarColor(Color.parseColor("#333333"));
        }
    }

    private void initChronometer() {
        Chronometer mChronometer = findViewById(R.id.chronometer1);
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                mSeconds++;
                mProgressBar.setValue(mSeconds);

                // Equality fires exactly once: with the default 5 minutes, the 300th tick snoozes.
                if (mSeconds == mAlarmMinute * 60) snooze();

                // After the first tick the label shows the current time instead of the event start
                // time.
                mSysTime.setTimeInMillis(System.currentTimeMillis());
                mTimeText.setText(DateUtil.timeFormat(AlarmActivity.this, mSysTime));
            }
        });

        mChronometer.start();
    }

    private void initWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The acquire timeout below is mAlarmMinute * 60 * 1000 ms, e.g. 5 minutes gives
            // 300000 ms.
            mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, ":reminderWakeLock");

            //Held for the alarm duration at most
            mWakeLock.acquire(mAlarmMinute * 60 * 1000);
        }
    }

    private void playSound() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        int ringermode;
        // Without an AudioManager the ringer is treated as normal, so the tone still plays.
        if (audioManager == null) {
            ringermode = AudioManager.RINGER_MODE_NORMAL;
        } else {
            ringermode = audioManager.getRingerMode();
        }

        //If the Ringer Mode is silent or vibrate, don't play sound unless allowed
        if ((ringermode == AudioManager.RINGER_MODE_SILENT || ringermode == AudioManager.RINGER_MODE_VIBRATE) && !mPlayInSilentMode)
            return;

        //Get ringtone
        Uri soundUri_ = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // The stored ringtone URI string is used if present, otherwise the system default alarm
        // URI.
        Uri soundUri = Uri.parse(Preferences.getPrefs(this).getString("alarm_ringtone_uri",
                soundUri_.toString()));

        // A failure is logged, and the system default alarm tone is tried instead.
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(this, soundUri);

            // The alarm stream is set before prepare so playback follows the alarm volume.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            Log.e("AlarmActivity", "Cannot play alarm tone", e);
            if (mMediaPlayer != null) mMediaPlayer.release();
            mMediaPlayer = null;
            // The fallback runs only when the stored URI differs from the default; retrying the
            // same URI would fail again.
            if (!soundUri.equals(soundUri_)) try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(this, soundUri_);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (Exception e2) {
                Log.e("AlarmActivity", "Cannot play default alarm tone", e2);
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Missing int extras read as 0; mEvent is built only when a "cevent" bundle exists, and its
     * type is overwritten with the separate "event_type" extra.
     */
    private void readExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mSnoozeCount = extras.getInt("snooze_count");
            mType = extras.getInt("event_type");

            mEventBundle = extras.getBundle("cevent");
            if (mEventBundle != null) {
                mEvent = new CEvent();
                CEventUtil.copyEvent(mEventBundle, mEvent);
                mEvent.setType(mType);
            }
        }
    }

    private void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(ColorUtil.toDarkerColor(color));
    }

    /**
     * Without an event nothing is broadcast and isSnoozed stays false, but the activity still
     * finishes. The snooze count is passed on exactly as received.
     */
    private void snooze() {
        if (mEventBundle != null && mEvent != null) {
            isSnoozed = true;
            Intent intent = new Intent(this, SnoozeReceiver.class);
            intent.putExtra("cevent", mEventBundle);
            intent.putExtra("event_type", mEvent.getType());
            intent.putExtra("snooze_count", mSnoozeCount);
            sendBroadcast(intent);
        }
        finish();
    }

    /**
     * Each onCreate replaces the reference, so getInstance returns the most recent activity until
     * it is garbage-collected.
     */
    public static void updateActivity(AlarmActivity activity) {
        mActivityRef = new WeakReference<>(activity);
    }

    public static AlarmActivity getInstance() {
        return (AlarmActivity) mActivityRef.get();
    }
    private static WeakReference mActivityRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate for the views to use it.
        setTheme(R.style.AppTheme_Dark_Dark);
        super.onCreate(savedInstanceState);
        updateActivity(this);
        Window window = getWindow();
        mDecorView = window.getDecorView();
        // Lock-screen and screen-on flags are applied before the layout is set.
        handleWindowFlags(window);
        window.setNavigationBarColor(mBackgroundColor);
        window.setStatusBarColor(mBackgroundColor);
        setContentView(R.layout.alarm_layout);
        initChronometer();

        ViewUtil.loadBanner(this, R.string.alarmUnitId);

        SharedPreferences preferences = Preferences.getPrefs(this);
        mPlayInSilentMode = preferences.getBoolean("reminder_play_alarm_tone_in_silent_mode", true);
        mAlarmMinute = Preferences.strToInt(preferences, "alarm_duration_minutes", 5);

        // Must run after mAlarmMinute is read, since the timeout derives from it.
        initWakeLock();
        playSound();
        hideActionBar();
        readExtras();

        // With no event, the time shown defaults to the current time.
        DateTime date = new DateTime();

        if (mEvent != null) {
            date.setTimeInMillis(mEvent.getStartTime());
            ((TextView) findViewById(R.id.title1)).setText(TextUtils.isEmpty(mEvent.getTitle()) ? getString(R.string.no_title_label) : mEvent.getTitle());
        }

        date.convert(true);
        mTimeText = findViewById(R.id.time1);
        // Shows the event start time until the first chronometer tick replaces it.
        mTimeText.setText(DateUtil.timeFormat(this, date));

        Button dismiss = findViewById(R.id.dismiss_button);
        dismiss.setOnClickListener(this);

        mProgressBar = findViewById(R.id.snooze_button);
        // The maximum is the duration in seconds, matching mSeconds, so the bar fills as
        // auto-snooze nears.
        mProgressBar.setMaxValue(mAlarmMinute * 60);
        mProgressBar.setReverseProgress(true);
        mProgressBar.setOnClickListener(this);
        mProgressBar.setEmptyProgressColor(Color.LTGRAY);
        mProgressBar.setText(getString(R.string.snooze_label));

        ViewUtil.applyBackgroundDrawable(dismiss, ViewUtil.getStateListDrawable(this, Color.parseColor("#00af00"), 50));
    }

    @Override
    protected void onDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // A snoozed alarm keeps the lock; release errors are ignored so super.onDestroy still
        // runs.
        if (mWakeLock != null && !isSnoozed) try {
            mWakeLock.release();
            mWakeLock = null;
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These hardware keys are consumed and snooze the alarm; all other keys get default
        // handling.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                snooze();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        // The progress bar doubles as the snooze button, so both views share this listener.
        int id = v.getId();
        if (id == R.id.dismiss_button) {
            dismiss();
        } else if (id == R.id.snooze_button) {
            snooze();
        }
    }
}
