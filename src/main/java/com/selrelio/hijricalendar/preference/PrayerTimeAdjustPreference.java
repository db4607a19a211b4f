/*
 * Lets the user shift one prayer's time by a number of minutes, stored as a string integer under
 * this preference's key. The "prayer" XML attribute picks which time; index 7 is a time derived
 * from the day's other times rather than read from the computed list. The row shows "N minutes" as
 * its summary plus the prayer time, and a click opens a dialog with a seek bar and ±1, ±5 and zero
 * buttons. The seek bar's centre means no shift: progress p stands for p - max/2 minutes, and OK
 * saves that value and refreshes the row.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTime;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PrayerTimeAdjustPreference extends Preference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Index into the computed prayer times; 7 selects the derived time in initPrayerTimeDate.
     */
    private int mPrayerIndex = 0;
    private TextView mValueText;
    private TextView mPrayerTimeText;
    private SharedPreferences mPrefs;
    private AlertDialog mDialog;
    private Context mContext;
    private Locale mTimeLocale;
    private SimpleDateFormat mTimeFormatter;
    private SeekBar mSeekBar;
    private TextView mMinLebal;
    private View mMaxLabel;
    private TextView mPrayerTimeText2;
    /**
     * Reused between dialog updates to hold the adjusted preview time.
     */
    private Date mDateAdjusted;
    /**
     * Unadjusted base time, set by initPrayerTimeDate; updatePrayerTimeText2 reads it, so it must
     * be set first.
     */
    private Date prayerTime;

    public PrayerTimeAdjustPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PrayerTimeAdjustPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public PrayerTimeAdjustPreference(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {

        // Locale for the digits in the offset label and in the time formatter.
        mTimeLocale = Settings.getTimeNumberLocale(context);

        readAttrs(attrs);
        setLayoutResource(R.layout.prayer_time_adjust_layout);
        mContext = context;
        mPrefs = Preferences.getPrefs(context);
        // updateSummary needs only mPrefs and mContext; mTimeFormatter is created afterwards
        // because the summary does not use it.
        updateSummary();

        boolean use24H = Settings.use24Hour(context);
        if (use24H) {
            mTimeFormatter = new SimpleDateFormat("HH:mm", mTimeLocale);
        } else {
            mTimeFormatter = new SimpleDateFormat("hh:mm a", mTimeLocale);
        }

    }

    /**
     * Index 7 takes the second-to-last time moved back one day and adds two thirds of the gap up
     * to the first time. Example: 19:00 the day before and 04:00 give a 9 h gap, a third is 3 h,
     * so the result is 19:00 + 6 h = 01:00. The Date in the returned array is changed in place.
     */
    private void initPrayerTimeDate() {
        if (mPrayerIndex == 7) {
            // Two thirds of the way from the previous day's second-to-last time to the first time
            Date[] dates = PrayerTimeHelper.getPrayerTimes(getContext());
            Date firstDate = dates[0];
            Date leastDate = dates[dates.length - 2];
            leastDate.setTime(leastDate.getTime() - 86400000L);
            long time = firstDate.getTime() - leastDate.getTime();
            time = time / 3;
            leastDate.setTime(leastDate.getTime() + (time * 2));
            prayerTime = leastDate;
        } else {
            prayerTime = getPrayerTimes(getContext())[mPrayerIndex];
        }
    }

    /**
     * Coordinates are stored as strings and fall back to fixed defaults when absent; times are
     * computed for the current date.
     */
    public static Date[] getPrayerTimes(Context context) {
        SharedPreferences prefs = Preferences.getPrefs(context);
        double lat = Preferences.strToDouble(prefs, "latitude", 21.3891);
        double lng = Preferences.strToDouble(prefs, "longitude", 39.8579);
        PrayerTime prayerTime = PrayerTimeHelper.getPrayerTime(context);
        prayerTime.setLat(lat);
        prayerTime.setLng(lng);
        prayerTime.setTimeZone(PrayerTimeHelper.getOffset(prefs));
        return PrayerTimeHelper.getPrayerTimes(context, prayerTime, new DateTime());
    }

    /**
     * Falls back to "0" when unset; callers parse it with Integer.parseInt.
     */
    private String getCurrentValue() {
        return mPrefs.getString(getKey(), "0");
    }

    private void readAttrs(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String att = attrs.getAttributeName(i);
            String val = attrs.getAttributeValue(i);
            if (att.equalsIgnoreCase("prayer")) {
                mPrayerIndex = Integer.parseInt(val);
            }
        }
    }

    /**
     * The dialog and its views are built once and reused, and each later call only resets the seek
     * bar and the preview.
     */
    private void showDialog() {
        if (mDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.adjust_dialog_layout, null);
            mMinLebal = view.findViewById(R.id.min_value_text);
            mMaxLabel = view.findViewById(R.id.max_value_text);
            mValueText = view.findViewById(R.id.value_text);
            mPrayerTimeText2 = view.findViewById(R.id.prayer_time_text2);
            mSeekBar = view.findViewById(R.id.seek_bar);
            mSeekBar.setOnSeekBarChangeListener(this);
            view.findViewById(R.id.buttonPlus1).setOnClickListener(this);
            view.findViewById(R.id.buttonPlus5).setOnClickListener(this);
            view.findViewById(R.id.buttonNegative1).setOnClickListener(this);
            view.findViewById(R.id.buttonNegative5).setOnClickListener(this);
            view.findViewById(R.id.buttonZero).setOnClickListener(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(view);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveCurrentValue();
                    updateSummary();
                    updatePrayerTimeText();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setTitle(getTitle());

            mDialog = builder.create();

        }
        // Turns the stored offset into progress; with a max of 240, an offset of -10 becomes 110.
        int startValue = Integer.parseInt(getCurrentValue());
        startValue = mSeekBar.getMax() / 2 + startValue;
        mSeekBar.setProgress(startValue);

        // Must come before updatePrayerTimeText2, which reads prayerTime.
        initPrayerTimeDate();

        updatePrayerTimeText2();

        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void updateSummary() {
        // The plural form of "minute" is chosen from the same count that is displayed.
        int minutes = Preferences.strToInt(mPrefs, getKey(), 0);
        String suffex = mContext.getResources().getQuantityString(R.plurals.minute_plural, minutes);
        String result = String.format(Locale.getDefault(), "%d %s", minutes, suffex);
        setSummary(result);
    }

    private void saveCurrentValue() {
        int result = getAdjustmentValue();
        mPrefs.edit().putString(getKey(), "" + result).apply();
    }

    private int getAdjustmentValue() {
        // Inverse of the mapping in showDialog: with a max of 240, progress 125 gives +5.
        int value = mSeekBar.getProgress() - mSeekBar.getMax() / 2;
        return value;
    }

    private void updatePrayerTimeText() {
        // Null until the row has been bound.
        if (mPrayerTimeText == null) return;
        // Only index 7 adds the saved offset here; other indices show the time from
        // PrayerTimeHelper.getPrayerTimes as it is returned.
        if (mPrayerIndex == 7) {
            initPrayerTimeDate();
            int minutes = Integer.parseInt(getCurrentValue());
            Date prayerTime = new Date();
            prayerTime.setTime(this.prayerTime.getTime() + minutes * 60000L);
            mPrayerTimeText.setText(mTimeFormatter.format(prayerTime));
        } else {
            Date[] prayerTimes = PrayerTimeHelper.getPrayerTimes(mContext);
            Date prayerTime = prayerTimes[mPrayerIndex];
            mPrayerTimeText.setText(mTimeFormatter.format(prayerTime));
        }
    }

    private void updatePrayerTimeText2() {
        int minutes = getAdjustmentValue();
        if (mDateAdjusted == null) {
            mDateAdjusted = new Date();
        }
        // The long multiplier keeps minutes-to-milliseconds math out of int overflow.
        mDateAdjusted.setTime(prayerTime.getTime() + minutes * 60000L);
        String result = DateUtil.timeFormat(getContext(), mDateAdjusted);

        mPrayerTimeText2.setText(result);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mPrayerTimeText = (TextView) holder.findViewById(R.id.prayer_time_text);
        updatePrayerTimeText();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows the signed offset, for example "-3" for progress 117 with a max of 240.
        int halfMax = seekBar.getMax() / 2;
        mValueText.setText(String.format(mTimeLocale, "%d", progress - halfMax));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Dragging updates the preview only when the touch ends; the buttons update it
        // immediately.
        updatePrayerTimeText2();
    }

    @Override
    protected void onClick() {
        super.onClick();
        showDialog();
    }

    @Override
    public void onClick(View v) {
        int increaseValue = 0;
        int id = v.getId();
        if (id == R.id.buttonPlus1) {
            increaseValue = 1;
            setIncreaseSeekBarValue(increaseValue);
        } else if (id == R.id.buttonPlus5) {
            increaseValue = 5;
            setIncreaseSeekBarValue(increaseValue);
        } else if (id == R.id.buttonNegative1) {
            increaseValue = -1;
            setIncreaseSeekBarValue(increaseValue);
        } else if (id == R.id.buttonNegative5) {
            increaseValue = -5;
            setIncreaseSeekBarValue(increaseValue);
        } else if (id == R.id.buttonZero) {
            // 120 is the centre when the max is 240, which means a zero offset.
            mSeekBar.setProgress(240 / 2);
        }
        updatePrayerTimeText2();
    }

    /**
     * Steps that would leave the 0..240 range are ignored rather than clamped; at 238, +5 gives
     * 243, so progress stays 238.
     */
    private void setIncreaseSeekBarValue(int value) {
        if (mSeekBar == null) {
            return;
        }
        int progress = mSeekBar.getProgress();
        progress += value;
        if (progress <= 240 && progress >= 0) {
            mSeekBar.setProgress(progress);
        }
    }

    /**
     * Public refresh of the summary and the shown time after outside changes.
     */
    public void update() {
        updateSummary();
        updatePrayerTimeText();
    }
}
