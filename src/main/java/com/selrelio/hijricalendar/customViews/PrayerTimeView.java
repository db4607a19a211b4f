/*
 * Builds a vertical list with one inflated row per prayer for a chosen date, showing the prayer's
 * name, its time and a live "remaining" or "ago" text. A main-thread Runnable rewrites that text
 * every second until onDestroy removes it. Each setter first recomputes mPrayersTimes, and
 * sometimes mPrayersNames, and then calls updateUi, which discards and re-inflates every row. Row
 * holders read mPrayersTimes, mPrayersNames, mNextPrayerDate and mCurrentDate in their
 * constructor, so those must be set before any row is built. Tapping a row's icon cycles that
 * prayer's sound state and stores it in SharedPreferences.
 */
package com.selrelio.hijricalendar.customViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.NotificationManagerCompat;

import com.selrelio.hijricalendar.Dialogs;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.dialogs.PrayerSettingsDialog;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Constants;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTime;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class PrayerTimeView extends LinearLayout implements View.OnClickListener {

    private final Handler mHandler;
    private final Runnable mRunnable;
    /**
     * Holds the current moment for the "is this date today" test, and the ticker advances it every
     * second. It therefore starts at construction time and is only as fresh as the last tick.
     */
    private final DateTime mCurrentDate = new DateTime();
    private SharedPreferences mPrefs;
    private PrayerTime mPrayer;
    private String[] mPrayersNames;
    private DateTime mDateTime = new DateTime();
    private boolean mAlertEnabled;
    private boolean mNotificationEnabled;
    private float mDensity;
    private LayoutInflater mInflater;
    private int mAccentColor;
    /**
     * Prayer times for mDateTime, indexed like mPrayersNames; rows and the ticker index into it by
     * row position.
     */
    private DateTime[] mPrayersTimes;
    /**
     * Time of the next prayer today, which updateUi sets before building rows so each holder can
     * compare against it.
     */
    private DateTime mNextPrayerDate;
    private boolean mIsLandScape;
    private SimpleDateFormat mDateFormatter;
    private TimeZone mTimeZone;
    private Locale mTimeLocale;
    private Vibrator vibrator;
    /**
     * Built on first use and then reused, so repeated taps show the same dialog.
     */
    private AlertDialog mEnableAlertDialog;

    {

        // Bound to the main looper, so the ticker may touch views no matter which thread
        // constructed the handler.
        mHandler = new Handler(Looper.getMainLooper());

        mRunnable = new Runnable() {
            @Override
            public void run() {

                // Each child's tag is cast to PrayerViewHolder, so every child must be a row added
                // by updateUi; children without that tag would make the cast fail.
                for (int i = 0; i < getChildCount(); i++) {
                    PrayerViewHolder child = (PrayerViewHolder) getChildAt(i).getTag();
                    Calendar calendar = mPrayersTimes[child.index];
                    String str = getRemindTimeStr2(calendar.getTimeInMillis(), System.currentTimeMillis());
                    child.timeDurationText.setText(str);
                }
                // Keeps mCurrentDate moving so rows built later judge "today" against a recent
                // time.
                mCurrentDate.setTimeInMillis(System.currentTimeMillis());

                // Reposts itself with a one-second delay, so the loop runs until onDestroy removes
                // the callback.
                mHandler.postDelayed(this, 1000);
            }
        };

    }

    public PrayerTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private boolean areNotificationEnabled() {
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    }

    /**
     * Returns the index of the first prayer whose hour and minute fall strictly after the current
     * hour and minute in mTimeZone; seconds are ignored. For example, at 13:05 (47100 s) a prayer
     * at 12:30 (45000 s) is skipped and one at 15:40 (56400 s) is returned. The dates must be in
     * day order for "first later" to mean "next".
     */
    private int getNextPrayerIndex(DateTime[] dates) {

        DateTime currentDate = new DateTime();
        currentDate.setTimeZone(mTimeZone);
        int currentSeconds = (currentDate.getHourOfDay() * 60 * 60) + currentDate.getMinute() * 60;

        for (int i = 0; i < dates.length; i++) {
            DateTime date = dates[i];
            int prayerSeconds = (date.getHourOfDay() * 3600) + (date.getMinute() * 60);
            if (prayerSeconds > currentSeconds) return i;
        }
        // When every prayer has passed, it wraps to index 0, the first prayer of the list.
        return 0;
    }

    /**
     * Turns the absolute gap between two instants into localized text, using "remaining" for
     * future times and "ago" for past ones. The locale is re-read from AppTheme on each call, so
     * number formatting follows theme changes.
     */
    private String getRemindTimeStr2(long destinationTime, long currentTime) {
        mTimeLocale = AppTheme.sTimeLocale;
        long diff = destinationTime - currentTime;
        boolean isPassed = diff < 0;

        if (isPassed)
            diff = diff * -1;


        // Whole days are peeled off first and are not shown, so the hours part stays between 0 and
        // 23. For example, a gap of 5,430,000 ms gives 0 days, 1 hour, 30 minutes and 30 seconds,
        // which renders as hours and minutes only.
        long days = diff / (24 * 3600 * 1000L);
        diff = diff - days * (24 * 3600 * 1000L);

        long hours = diff / (3600 * 1000);
        diff = diff - hours * (3600 * 1000);

        long minutes = diff / (60 * 1000);
        diff = diff - minutes * (60 * 1000);

        long seconds = diff / 1000;

        // Passing the count picks the matching plural form for the locale; the count is cast to
        // int, which is enough because each part is below 60 or 24.
        String hours_i18n = getResources().getQuantityString(R.plurals.hour_plural, (int) hours);
        String minutes_i18n = getResources().getQuantityString(R.plurals.minute_plural, (int) minutes);
        String seconds_i18n = getResources().getQuantityString(R.plurals.second_plural, (int) seconds);
        boolean isRTL = Constants.isArabicLanguage(PrayerTimeView.this);

        String dateStr;
        // Hours and minutes are each left out when zero, so 0 h 12 min prints only the minutes
        // part.
        dateStr = (hours == 0 ? "" : String.format(mTimeLocale, "%d %s ", hours, hours_i18n)) +
                (minutes == 0 ? "" : String.format(mTimeLocale, "%d %s", minutes, minutes_i18n));

        // Seconds are shown only in the last minute, when hours and minutes are both zero.
        if (hours <= 0 && minutes <= 0)
            dateStr = String.format(mTimeLocale, "%d %s", seconds, seconds_i18n);

        String ago = getResources().getString(R.string.ago);
        String remaining = getResources().getString(R.string.remaining);

        // In Arabic the word goes before the amount, and in other languages it goes after.
        if (isPassed) {
            if (isRTL)
                dateStr = ago + " " + dateStr;
            else
                dateStr = dateStr + " " + ago;
        } else {
            if (isRTL)
                dateStr = remaining + " " + dateStr;
            else
                dateStr = dateStr + " " + remaining;
        }
        return dateStr;
    }

    // sound states: 0 = muted, 1 = sound on, 2 = vibration
    private CharSequence getSoundStateContentDescription(int prayerIndex, int switchState_) {
        // Index 1 never reports "Sound On": state 1 falls through to the vibration text there, the
        // same way getSoundStateImage picks the vibration icon.
        String prayerName = mPrayersNames[prayerIndex];
        if (switchState_ == 0) {
            return prayerName + " Sound muted";
        } else if (switchState_ == 1 && prayerIndex != 1) {
            return prayerName + " Sound On";
        } else {
            return prayerName + " Vibration";
        }
    }

    private int getSoundStateImage(int i, int switchState_) {
        int imgRes;
        if (switchState_ == 0) {
            imgRes = R.drawable.ic_volume_off_black_24dp;
        } else if (switchState_ == 1 && i != 1) {
            imgRes = R.drawable.ic_volume_up_black_24dp;
        } else {
            imgRes = R.drawable.ic_vibration_black_24dp;
        }
        return imgRes;
    }

    /**
     * Maps row index 0 to 5 to a per-prayer preference key; updateUi and the icon tap both use it,
     * so the two always read and write the same entry.
     */
    private String getSoundStatePreferenceKey(int index) {
        String key = "";
        switch (index) {
            case 0:
                key = "fajr_sound_state";
                break;
            case 1:
                key = "sunrise_sound_state";
                break;
            case 2:
                key = "dhuhr_sound_state";
                break;
            case 3:
                key = "asr_sound_state";
                break;
            case 4:
                key = "maghrib_sound_state";
                break;
            case 5:
                key = "ishaa_sound_state";
                break;
        }
        return key;
    }

    private void init(Context context) {
        mDensity = getResources().getDisplayMetrics().density;
        // The locale is set before the formatter below is built, because the formatter takes
        // mTimeLocale.
        initLocales(context);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        mIsLandScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        mPrefs = Preferences.getPrefs(context);
        mDateTime.convert(true);
        setOrientation(VERTICAL);
        mInflater = LayoutInflater.from(context);
        mDateFormatter = new SimpleDateFormat("hh:mm a", mTimeLocale);

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, typedValue, true);
        mAccentColor = typedValue.data;
        mPrayersNames = PrayerTimeHelper.getPrayersNames(getContext());
        mPrayer = PrayerTimeHelper.getPrayerTime(getContext());
        // Times and names must exist before updateUi, because the row holders index into both
        // arrays.
        updatePrayerTimes();
        updateUi();

        // Starts the one-second ticker right away; it keeps running until onDestroy is called.
        mHandler.postDelayed(mRunnable, 0);

    }

    private void initLocales(Context context) {
        // Falls back to Settings when AppTheme has not yet set its static locale.
        mTimeLocale = AppTheme.isInitialized ? AppTheme.sTimeLocale : Settings.getTimeNumberLocale(context);
    }

    private void showAlertEnableDialog() {
        if (mEnableAlertDialog == null) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getContext().getString(R.string.enable_notification_msg));
            builder.setPositiveButton(getContext().getString(R.string.Enable), (dialog, which) -> {
                // The pref is written and the rows are rebuilt, so every row's icon is redrawn
                // from the updated settings.
                PrayerTimeView.this.mPrefs.edit().putBoolean("pt_enable_alerts", true).apply();
                PrayerTimeView.this.updateUi();
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            mEnableAlertDialog = builder.create();
        }
        mEnableAlertDialog.show();
    }

    /**
     * Returns the field itself, so a caller that changes it also changes the date this view shows.
     */
    public DateTime getDateTime() {
        return mDateTime;
    }

    public PrayerTime getPrayerTimeObj() {
        return mPrayer;
    }

    /**
     * Moves one day forward and rebuilds the rows; prayer names are kept from the earlier date.
     */
    public void next() {
        mDateTime.add(Calendar.DAY_OF_MONTH, 1);
        mDateTime.convert(true);
        mPrayersTimes = PrayerTimeHelper.getPrayerTimes2(getContext(), mPrayer, mDateTime);
        updateUi();
    }

    @Override
    public void onClick(View v) {
        PrayerViewHolder holder = (PrayerViewHolder) v.getTag();
        if (v.getId() == R.id.root) {
            Context context = getContext();
            if (context == null) return;
            // Index 1 has no settings dialog, and updateUi also leaves that row without a click
            // listener.
            if (holder.index == 1) return;
            PrayerSettingsDialog dialog = new PrayerSettingsDialog();
            Bundle args = new Bundle();
            args.putInt("prayer_index", holder.index);
            dialog.setArguments(args);
            // The context is cast to AppCompatActivity, so the view must live inside one or this
            // line throws.
            dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "PrayerSettingsDialog");
        }
    }

    /**
     * The owner must call this, or the Runnable keeps posting every second and keeps the view
     * referenced from the main looper.
     */
    public void onDestroy() {
        mHandler.removeCallbacks(mRunnable);
    }

    public void prev() {
        mDateTime.add(Calendar.DAY_OF_MONTH, -1);
        mDateTime.convert(true);
        mPrayersTimes = PrayerTimeHelper.getPrayerTimes2(getContext(), mPrayer, mDateTime);
        updateUi();
    }

    /**
     * Adopts the caller's object rather than a copy, so later next or prev calls change that
     * object too.
     */
    public void setDateTime(DateTime dateTime) {
        mDateTime = dateTime;
        mPrayersTimes = PrayerTimeHelper.getPrayerTimes2(getContext(), mPrayer, mDateTime);
        updateUi();
    }

    /**
     * Both the displayed date and the "today" clock move to the prayer's zone, so the "today" test
     * and the countdown use the same zone.
     */
    public void setPrayerTime(PrayerTime prayerTime) {
        mPrayer = prayerTime;
        mTimeZone = TimeZone.getTimeZone(prayerTime.getTimeZoneId());
        mDateTime.setTimeZone(mTimeZone);
        mCurrentDate.setTimeZone(mTimeZone);
        mPrayersTimes = PrayerTimeHelper.getPrayerTimes2(getContext(), mPrayer, mDateTime);
        updateUi();
    }

    /**
     * Unlike next and prev, this also reloads prayer names for the new date before rebuilding.
     */
    public void setTimeInMillis(long timeInMillis) {
        mDateTime.setTimeInMillis(timeInMillis);
        mDateTime.convert(true);
        mPrayersNames = PrayerTimeHelper.getPrayersNames(getContext(), mDateTime);
        mPrayersTimes = PrayerTimeHelper.getPrayerTimes2(getContext(), mPrayer, mDateTime);
        updateUi();
    }

    /**
     * Only the formatter is swapped and no rows are rebuilt, so the change shows once the rows are
     * rebuilt.
     */
    public void setUse24Hour(boolean use24Hour) {
        mDateFormatter = use24Hour ? new SimpleDateFormat("HH:mm", mTimeLocale) :
                new SimpleDateFormat("hh:mm a", mTimeLocale);
    }

    public void updatePrayerTimes() {
        mPrayersNames = PrayerTimeHelper.getPrayersNames(getContext(), mDateTime);

        PrayerTimeHelper.updatePrayerSettings(getContext(), mPrayer);
        // Coordinates are stored as strings, and the given defaults apply when a key is missing.
        double lat = Preferences.strToDouble(mPrefs, "latitude", 21.3891);
        double lng = Preferences.strToDouble(mPrefs, "longitude", 39.8579);
        double offset = PrayerTimeHelper.getOffset(mPrefs);
        mPrayer.setLat(lat);
        mPrayer.setLng(lng);
        mPrayer.setTimeZone(offset);

        mPrayer.setTimeZoneId(PrayerTimeHelper.getTimeZoneId(mPrefs));
        mPrayer.setOffsets(PrayerTimeHelper.getPrayersTimeOffset(getContext()));
        // The zone comes from the stored zone id, and mDateTime is then moved to it so day
        // boundaries match the location.
        mTimeZone = TimeZone.getTimeZone(mPrayer.getTimeZoneId());

        mDateTime.setTimeZone(mTimeZone);

        mPrayersTimes = PrayerTimeHelper.getPrayerTimes2(getContext(), mPrayer, mDateTime);
        getNextPrayerIndex(mPrayersTimes);

    }

    public void updateUi() {
        initLocales(getContext());

        mAlertEnabled = Settings.isPrayerAlertEnabled(getContext());
        mNotificationEnabled = areNotificationEnabled();

        // The next-prayer time must be known before the loop, because each holder's constructor
        // compares its time against it.
        mNextPrayerDate = mPrayersTimes[getNextPrayerIndex(mPrayersTimes)];

        // Every call removes all rows and inflates new ones, so per-row state that is not in prefs
        // is lost.
        if (getChildCount() > 0) removeAllViews();
        for (int i = 0; i < mPrayersNames.length; i++) {
            View v = mInflater.inflate(R.layout.prayer_time_item_layout, this, false);
            LinearLayout prayerNameLayout = v.findViewById(R.id.prayer_name_layout);
            if (mIsLandScape && null != prayerNameLayout) {
                prayerNameLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView timeDurationText = v.findViewById(R.id.time_duration_text);
                // The padding is 8 dp in pixels; at density 2.0 it is 16 px.
                int padding = (int) (8 * mDensity);
                timeDurationText.setPadding(padding, 0, padding, 0);
            }
            PrayerViewHolder prayerViewHolder = new PrayerViewHolder(v, i);

            int switchState_ = 0;
            String soundStatePreferenceKey = getSoundStatePreferenceKey(i);
            // Icons show muted (0) unless both the app alert setting and system notifications are
            // on; otherwise the stored state is used, with a default of 1.
            if (mAlertEnabled && mNotificationEnabled) {
                switchState_ = mPrefs.getInt(soundStatePreferenceKey, 1);
            }
            int soundStateImage = getSoundStateImage(i, switchState_);
            prayerViewHolder.img.setImageResource(soundStateImage);
            prayerViewHolder.img.setContentDescription(getSoundStateContentDescription(i, switchState_));
            v.setTag(prayerViewHolder);
            // Row 1 gets no row click, matching the guard in onClick.
            if (i != 1) v.setOnClickListener(this);
            addView(v);

        }
    }

    /**
     * Binds one inflated row to its prayer index and owns the icon's tap handler.
     */
    private class PrayerViewHolder implements View.OnClickListener {

        final TextView prayerNameText;
        final TextView prayerTimeText;
        final TextView timeDurationText;
        final int index;
        final View parent;
        final AppCompatImageView img;

        /**
         * Reads the outer view's arrays, mNextPrayerDate and mCurrentDate, so it may only run from
         * updateUi after those are set.
         */
        PrayerViewHolder(View v, int index) {
            prayerNameText = v.findViewById(R.id.prayer_name_text);
            prayerTimeText = v.findViewById(R.id.prayer_time_text);
            timeDurationText = v.findViewById(R.id.time_duration_text);
            img = v.findViewById(R.id.img1);
            img.setOnClickListener(this);
            int defaultColor = prayerNameText.getTextColors().getDefaultColor();
            img.setColorFilter(defaultColor);

            this.index = index;
            this.parent = v;

            DateTime prayerTime = mPrayersTimes[index];
            String text = mPrayersNames[index];
            DateUtil.timeFormat(getContext(), prayerTime);
            prayerNameText.setText(text);

            prayerTimeText.setText(DateUtil.timeFormat(getContext(), prayerTime.getHourOfDay(), prayerTime.getMinute()));
            if (Constants.isRightToLeft(PrayerTimeView.this)) {
                // A zero-length rotation with fillAfter flips the icon 180 degrees at once for
                // right-to-left layouts and keeps it flipped.
                RotateAnimation rotateAnimation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(0);
                rotateAnimation.setFillAfter(true);
                rotateAnimation.setInterpolator(new LinearInterpolator());

                img.startAnimation(rotateAnimation);
            }
            updateColors();

            // Compares year, month and day against mCurrentDate; a row counts as today only if the
            // view's date matches the ticker's last update.
            boolean isToday = prayerTime.getYear() == mCurrentDate.getYear() &&
                    prayerTime.getMonth() == mCurrentDate.getMonth() &&
                    prayerTime.getDay() == mCurrentDate.getDay();

            // The accent border goes only on today's next prayer, because times on other days can
            // share the same millis only by matching today.
            if (prayerTime.getTimeInMillis() == mNextPrayerDate.getTimeInMillis() && isToday) {
                getBorder(v, mAccentColor);
            }

            // Only today's rows show the countdown; other dates keep the visibility set in the
            // layout.
            if (isToday) {
                timeDurationText.setVisibility(View.VISIBLE);
            }
        }

        private void getBorder(View v, int color) {
            GradientDrawable drawableBorder = new GradientDrawable();
            // The stroke is 1.5 dp in pixels, truncated to an int; at density 3.0, 4.5 becomes 4
            // px.
            drawableBorder.setStroke((int) (1.5 * mDensity), color, 0, 0);
            v.setForeground(drawableBorder);
        }

        private void updateColors() {
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.img1 == id) {

                try {

                    // The app-level alert setting is checked before system notifications, so the
                    // enable dialog takes priority.
                    if (!PrayerTimeView.this.mAlertEnabled) {
                        showAlertEnableDialog();
                        return;
                    }
                    if (!areNotificationEnabled()) {
                        Dialogs.showEnableNotificationDialog(getContext());
                        return;
                    }

                    // The holder is read from the icon's parent view tag, so the icon must be a
                    // direct child of the row root.
                    PrayerViewHolder holder = (PrayerViewHolder) ((View) v.getParent()).getTag();
                    String soundStatePreferenceKey = getSoundStatePreferenceKey(holder.index);
                    int switchState_ = mPrefs.getInt(soundStatePreferenceKey, 1);

                    // cycle: muted -> sound on -> vibration -> muted
                    switch (switchState_) {
                        case 0:
                            switchState_ = 1;
                            break;
                        case 1:
                            switchState_ = 2;
                            break;
                        default:
                            switchState_ = 0;
                            break;
                    }

                    // sunrise has no sound: it only toggles between vibration and muted
                    if (1 == holder.index) {
                        // For sunrise, the cycled value 1 becomes 2 and anything else becomes 0.
                        // So stored 0 becomes 2, stored 2 stays 0, and the default 1 cycles to 2
                        // and then to 0.
                        switchState_ = switchState_ == 1 ? 2 : 0;
                    }

                    try {

                        // A 200 ms buzz confirms the vibration state; VibrationEffect is used on
                        // API 26 and up, and the older call below that. Any failure is caught so
                        // the state still gets saved.
                        if (switchState_ == 2 && vibrator != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                VibrationEffect vibrationEffect;
                                vibrationEffect = VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE);
                                vibrator.vibrate(vibrationEffect);
                            } else {
                                vibrator.vibrate(200);
                            }
                        }
                    } catch (Exception ignore) {
                    }

                    int soundStateImage = getSoundStateImage(holder.index, switchState_);
                    holder.img.setImageResource(soundStateImage);
                    holder.img.setContentDescription(getSoundStateContentDescription(holder.index, switchState_));
                    // apply() writes in the background; the icon has already been updated in place
                    // without a full rebuild.
                    PrayerTimeView.this.mPrefs.edit().putInt(soundStatePreferenceKey, switchState_).apply();

                } catch (Exception ignore) {
                }
            }

        }
    }
}
