/*
 * Full-screen alarm screen for a prayer time. It wakes and unlocks the display and shows the
 * prayer title and time taken from the launching intent. It closes itself after a countdown whose
 * length comes from the shared athan player's duration. onCreate runs its setup in a fixed order:
 * it registers the static weak reference, sets the window flags and layout, then builds the
 * progress bar (which sets the countdown length) before the title, the chronometer and the wake
 * lock that depend on it. Tapping the progress circle broadcasts a dismiss to AthanReceiver;
 * volume or power keys stop the player and close the screen.
 */
package com.selrelio.hijricalendar.activities;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrelio.hijricalendar.AthanPlayer;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.PrayerNotifier;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.CircleProgressBar;
import com.selrelio.hijricalendar.receivers.AthanReceiver;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.lang.ref.WeakReference;

public class PrayerAlarmActivity extends AppCompatActivity implements
        View.OnClickListener {

    private TextView mTitleText, mTimeText;
    private Button mDismissButton;
    private CircleProgressBar mProgressBar;
    private AthanPlayer mAthanPlayer;
    /**
     * Number of chronometer ticks counted since the screen started.
     */
    private int mSeconds = 0;
    /**
     * Countdown length in seconds; the initial 3 is replaced in initProgressBar before the
     * chronometer or wake lock use it.
     */
    private int mAlarmSeconds = 3;
    private int mBackgroundColor = Color.parseColor("#333333");
    /**
     * Weak, so this static holder does not keep a finished activity from being garbage collected.
     */
    private static WeakReference mActivityRef;
    private DateTime mPrayerTime;
    /**
     * Static and public, so it outlives the instance; onDestroy releases it and clears it to null.
     */
    public static PowerManager.WakeLock mWakeLock;

    public PrayerAlarmActivity() {
        mPrayerTime = new DateTime();
    }

    private void bindViews() {
        mTimeText = findViewById(R.id.time1);
        mTitleText = findViewById(R.id.title1);
        mDismissButton = findViewById(R.id.dismiss_button);
    }

    /**
     * Returns the activity last passed to updateActivity, or null if none was registered or it has
     * been collected.
     */
    public static PrayerAlarmActivity getInstance() {
        if (mActivityRef != null) {
            return (PrayerAlarmActivity) mActivityRef.get();
        }
        return null;
    }

    private void handleWindowFlags(@NonNull Window window) {
        int flags = 0;
        // From O_MR1 on, lock-screen display and screen wake are set through activity calls, so
        // only keep-screen-on is left as a window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            // Older versions get all four behaviours as combined window flags.
            flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                             | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                             | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                             | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        }
        window.addFlags(flags);
    }

    private void hideActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
            // The status bar is recoloured only when an action bar existed to hide; the helper
            // darkens the given colour.
            setStatusBarColor(Color.parseColor("#333333"));
        }
    }

    private void initChronometer() {
        Chronometer chronometer = findViewById(R.id.chronometer1);
        // The listener runs on each chronometer tick, about once a second, so mSeconds counts
        // elapsed seconds.
        chronometer.setOnChronometerTickListener(tickChronometer -> {
            mSeconds += 1;
            // The screen closes once the count reaches mAlarmSeconds, with 240 as a hard ceiling;
            // for a 90-second countdown it finishes on tick 90.
            if (mSeconds >= mAlarmSeconds || mSeconds > 240) {
                AthanReceiver.releaseWakeLock();
                PrayerAlarmActivity.this.finish();
            } else {
                // Otherwise the bar advances and the prayer time text is refreshed on each tick.
                mProgressBar.setValue(mSeconds);
                mTimeText.setText(DateUtil.timeFormat(this, mPrayerTime));
            }
        });
        chronometer.start();
    }

    private void initProgressBar() {
        long duration = 0;
        // The duration is in milliseconds; any failure, such as no shared player, leaves it at 0.
        try { duration = PrayerNotifier.mAthanPlayer.getDuration(); }
        catch (Exception ignore) {}
        // A floor of 60 s and a cap of 240 s apply: a duration of 0 gives 60, 90000 ms gives 90,
        // and 300000 ms gives 300, which is cut to 240.
        mAlarmSeconds = (int) (Math.max(duration, 60000L) / 1000L);
        // no more than 4 minute
        mAlarmSeconds = (int)Math.min(mAlarmSeconds, 240);

        mProgressBar = findViewById(R.id.snooze_button);
        mProgressBar.setMaxValue(mAlarmSeconds);
        // The bar starts full and is drawn in reverse, so it reads as time remaining as ticks
        // raise the value.
        mProgressBar.setValue(mAlarmSeconds);
        mProgressBar.setReverseProgress(true);
        // Clicks arrive in onClick under the snooze_button id.
        mProgressBar.setOnClickListener(this);
        mProgressBar.setEmptyProgressColor(Color.LTGRAY);
        mProgressBar.setText(getString(R.string.close));
    }

    private void initTitleText() {
        String title = "";

        // text title intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key yields 0, giving an epoch-based time; without any extras the title
            // stays empty.
            long timeInMillis = bundle.getLong("time_in_millis");
            mPrayerTime.setTimeInMillis(timeInMillis);
            mPrayerTime.convert(true);
            title = bundle.getString("message");
            // A missing or empty message falls back to the no-title label.
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.no_title_label);
            }
        }
        mTitleText.setText(title);
    }

    private void initWakeLock() {
        PowerManager powerManager =
                (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // The lock times out after the countdown length in milliseconds, e.g. 60 s gives 60000
            // ms, so initProgressBar must run first.
            mWakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK,
                    ":reminderWakeLock");
            mWakeLock.acquire(mAlarmSeconds * 1000L);
        }
    }

    private void sendDismiss() {
        // An explicit broadcast to AthanReceiver carries the dismiss action and the current time.
        Intent intent = new Intent(this, AthanReceiver.class);
        intent.setAction("com.selrelio.action.ACTION_ATHAN_DISMISS");
        intent.putExtra("time_in_millis", System.currentTimeMillis());
        sendBroadcast(intent);
    }

    private void setStatusBarColor(int color){
        getWindow().setStatusBarColor(ColorUtil.toDarkerColor(color));
    }

    //----------------------------------------------------------------------------------------------

    // snooze button clicked
    private void snooze() {
        stop();
    }

    private void stop() {
        // The dismiss is broadcast before finishing, so the receiver hears it even as the activity
        // closes.
        sendDismiss();
        finish();
    }

    public static void updateActivity(PrayerAlarmActivity activity) {
        mActivityRef = new WeakReference(activity);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // The dismiss button toggles the player between pause and play; any player exception is
        // swallowed.
        int id = v.getId();
        if (id == R.id.dismiss_button) {
            if (mAthanPlayer != null) {
                try {
                    if (mAthanPlayer.isPlaying()) {
                        mAthanPlayer.pause();
                    } else {
                        mAthanPlayer.start();
                    }
                } catch (Exception ignore) {
                }
            }
        } else if (id == R.id.snooze_button) {
            snooze();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first, so getInstance can return this activity during the rest of setup.
        updateActivity(this);
        Window window = getWindow();
        handleWindowFlags(window);
        window.setNavigationBarColor(mBackgroundColor);
        window.setStatusBarColor(mBackgroundColor);

        setContentView(R.layout.alarm_layout);
        // Shares the notifier's player, which may be null; every use checks it.
        mAthanPlayer = PrayerNotifier.mAthanPlayer;

        bindViews();
        // Must precede initChronometer, whose tick uses mProgressBar, and initWakeLock, which
        // reads mAlarmSeconds.
        initProgressBar();
        initTitleText();
        initChronometer();
        initWakeLock();
        hideActionBar();

        mDismissButton.setOnClickListener(this);
        // The button is wired but hidden, so the pause toggle in onClick is not reachable from it
        // in this state.
        mDismissButton.setVisibility(View.GONE);
        StateListDrawable sld = ViewUtil.getStateListDrawable(this, Color.parseColor("#00af00"), 50f);
        ViewUtil.applyBackgroundDrawable(mDismissButton, sld);

        ViewUtil.loadBanner(PrayerAlarmActivity.this, R.string.alarmUnitId);
    }

    @Override
    protected void onDestroy() {
        // The lock is released only while it is held; it is cleared so later checks see no lock.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            try {
                mWakeLock.release();
                mWakeLock = null;
            } catch (Exception ignore) {
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        int vol_key = event.getKeyCode();
        // Volume up, down, mute and power all count as a request to silence the alarm.
        if (vol_key == KeyEvent.KEYCODE_VOLUME_DOWN
                    || vol_key == KeyEvent.KEYCODE_VOLUME_UP
                    || vol_key == KeyEvent.KEYCODE_VOLUME_MUTE
                    || vol_key == KeyEvent.KEYCODE_POWER
        ) {
            if (mAthanPlayer != null) {
                try {
                    if (mAthanPlayer.isPlaying()) {
                        // The player is stopped and released only if it is playing; a paused
                        // player is left as it is.
                        mAthanPlayer.stop();
                        mAthanPlayer.release();
                    }
                } catch (Exception ignore) {
                }
            }
            // The key is consumed after releasing the receiver's wake lock and closing; any other
            // key falls through to the default handling.
            AthanReceiver.releaseWakeLock();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
