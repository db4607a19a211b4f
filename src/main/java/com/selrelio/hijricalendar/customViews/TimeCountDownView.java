/*
 * Draws a circular countdown to the next prayer time, with the prayer name and the remaining
 * hh:mm:ss centred over a ring. Its child views are built in code during construction: a
 * CircleProgressBar fills the frame, and a vertical LinearLayout with two text views sits above
 * it. The ring's maximum is the length in seconds of the span between the previous and the next
 * prayer, and its value is the number of seconds left. A Runnable posted to the main looper
 * reposts itself every second, updating the text and the ring; once the next time has passed, it
 * recomputes the times and notifies the listener. refreshSettings reloads the locale and the
 * location, and stopUpdates ends the ticking.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import helpers.UiHelper;

import com.selrelio.hijricalendar.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import calendar.CustomCalendar;

import utils.LocaleUtils;
import utils.PrefUtils;

import prayer.PrayerConfig;
import prayer.PrayerUtils;

public class TimeCountDownView extends FrameLayout {
    private String[] prayerNames;
    private double latitude, longitude, timeZone;
    /**
     * now is shared by the ticker, the progress setup and getRemindTimeStr, and it is reset in
     * place each tick.
     */
    private Date nextPrayerDate, previousPrayerDate, now;
    /**
     * Index into prayerNames for the upcoming prayer; it is never negative, because
     * refreshPrayerTimes clamps it.
     */
    private int nextPrayerIndex;
    private TextView remainingTimeView;
    private Locale locale;
    private CircleProgressBar progressBar;
    private PrayerChangeListener listener;
    private TextView prayerNameView;
    private Typeface typeface;
    /**
     * Bound to the main looper, so the ticker runs on the UI thread and may touch views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private PrayerConfig calendarConfig;
    private SharedPreferences prefs;
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            now.setTime(System.currentTimeMillis());
            // Only when the target time has passed are the times recomputed, the ring's range is
            // reset and the listener is called; in every other tick only the text and the value
            // change.
            if (now.after(nextPrayerDate)) {
                refreshPrayerTimes();
                progressBar.setMaxValue((int) (nextPrayerDate.getTime() - previousPrayerDate.getTime()) / 1000);

                if (listener != null)
                    listener.onPrayerChanged();
            }
            prayerNameView.setText(prayerNames[nextPrayerIndex]);
            long dif = nextPrayerDate.getTime() - now.getTime();

            progressBar.setValue((int) dif / 1000);

            remainingTimeView.setText(getRemindTimeStr());
            // Reposts itself, so ticking continues until stopUpdates removes the callback.
            handler.postDelayed(ticker, 1000);
        }
    };

    public TimeCountDownView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Creates both text views as a side effect, so it must run before init sets their text.
     */
    private LinearLayout getLinearLayout() {
        createPrayerNameView();
        createRemainingTimeView();
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setFocusable(true);
        LayoutParams llLayoutParams = new LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llLayoutParams.gravity = Gravity.CENTER;
        ll.setLayoutParams(llLayoutParams);

        ll.addView(prayerNameView);
        ll.addView(remainingTimeView);

        return ll;
    }

    /**
     * Time left, with whole days dropped. For example, 90,061,000 ms is 1 day 1 h 1 min 1 s;
     * subtracting one day leaves 3,661,000, giving hour 1, minute 1, sec 1, and so "01:01:01".
     */
    private String getRemindTimeStr() {
        long dif = nextPrayerDate.getTime() - now.getTime();
        long day = 86400000;
        dif -= (dif / day) * day;
        long hour = dif / 3600000;
        long minute = (dif - hour * 3600000) / 60000;
        long sec = (dif - 3600000 * hour - minute * 60000) / 1000;
        return String.format(locale, "%02d:%02d:%02d", (int) hour, (int) minute, (int) sec);
    }

    /**
     * Compares against a fresh current time rather than the now field, and returns -1 when every
     * time today has passed.
     */
    private int indexOfNextDate(Date[] dates) {
        Date now = new Date();
        for (int i = 0; i < dates.length; i++)
            if (dates[i].after(now))
                return i;
        return -1;
    }

    /**
     * Order matters: the typeface must be loaded before setupProgressBar builds the text views,
     * the location before refreshPrayerTimes, and the times and now before setupProgressBar uses
     * them.
     */
    private void init() {
        locale = LocaleUtils.getLocale(getContext());
        prayerNames = PrayerUtils.getPrayerNames(getContext());
        calendarConfig = PrayerUtils.getConfig(getContext());
        typeface = UiHelper.getTypeface(getContext());
        prefs = PrefUtils.getPreferences(getContext());
        loadLocation();
        refreshPrayerTimes();
        now = new Date();
        setupProgressBar();

        prayerNameView.setText(prayerNames[nextPrayerIndex]);
        remainingTimeView.setText(getRemindTimeStr());
    }

    private void loadLocation() {
        // These are fallback coordinates, used when no location has been stored.
        latitude = PrefUtils.getDouble(prefs, "latitude", 21.3891);
        longitude = PrefUtils.getDouble(prefs, "longitude", 39.8579);
        timeZone = PrayerUtils.getTimeZone(prefs);
    }

    private void createPrayerNameView() {
        prayerNameView = new TextView(getContext());
        LinearLayout.LayoutParams prayerNameLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        prayerNameLp.gravity = Gravity.CENTER;
        prayerNameView.setGravity(Gravity.CENTER);
        prayerNameView.setLayoutParams(prayerNameLp);
        prayerNameView.setTextColor(Color.WHITE);
        prayerNameView.setTextSize(Dimension.SP, 17);
        prayerNameView.setTypeface(Typeface.DEFAULT_BOLD);
        // This replaces the DEFAULT_BOLD set on the previous line with the app typeface in bold.
        prayerNameView.setTypeface(typeface, Typeface.BOLD);
    }

    private void createRemainingTimeView() {
        remainingTimeView = new TextView(getContext());
        LinearLayout.LayoutParams remindTimeViewLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        remindTimeViewLp.gravity = Gravity.CENTER;
        remainingTimeView.setGravity(Gravity.CENTER);
        remainingTimeView.setLayoutParams(remindTimeViewLp);
        remainingTimeView.setTextSize(Dimension.SP, 17);
        remainingTimeView.setTextColor(Color.WHITE);
        remainingTimeView.setTypeface(typeface);
    }

    private void setupProgressBar() {
        progressBar = new CircleProgressBar(this.getContext());
        progressBar.setStyle(1);

        FrameLayout.LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        progressBar.setLayoutParams(progressParams);
        // The range is the previous-to-next span in seconds; the ring value counts down toward 0
        // as the next time nears.
        progressBar.setMaxValue((int) (nextPrayerDate.getTime() - previousPrayerDate.getTime()) / 1000);
        progressBar.setMinValue(0);
        progressBar.setReverseProgress(false);
        long dif = nextPrayerDate.getTime() - now.getTime();
        progressBar.setValue((int) dif / 1000);

        // A zero delay schedules the first tick on the next pass of the main loop, after the
        // constructor has finished adding the child views.
        handler.postDelayed(ticker, 0);
        this.addView(progressBar);
        this.addView(getLinearLayout());

        // Resolves colorAccent from the current theme so the ring follows the app's accent colour.
        TypedValue typedValue = new TypedValue(); // getting the color
        getContext().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int color = typedValue.data;
        progressBar.setProgressColor(color);
        progressBar.setEmptyProgressColor(Color.LTGRAY);
    }

    // Finds the next prayer time and the one before it; wraps around midnight.
    private void refreshPrayerTimes() {
        // Returns without changes when there is no config.
        if (this.calendarConfig == null)
            return;
        PrayerUtils.updateConfig(getContext(), calendarConfig);
        CustomCalendar tempCalendar = new CustomCalendar();
        Date[] prayerDates = PrayerUtils.getPrayerDates(getContext(), calendarConfig, tempCalendar, this.latitude, this.longitude, this.timeZone);
        int nextIdx = indexOfNextDate(prayerDates);
        // When all of today's times have passed, the next time is tomorrow's first (prayerDates[0]
        // plus one day), and the previous time is today's prayerDates[5].
        if (nextIdx < 0) {
            tempCalendar.setTimeInMillis(prayerDates[0].getTime());
            tempCalendar.add(Calendar.DATE, 1);
            nextPrayerDate = tempCalendar.getTime();
            previousPrayerDate = prayerDates[5];
        } else if (nextIdx == 0) {
            nextPrayerDate = prayerDates[0];
            tempCalendar.setTimeInMillis(prayerDates[5].getTime());
            tempCalendar.add(Calendar.DATE, -1);
            previousPrayerDate = tempCalendar.getTime();
        } else {
            nextPrayerDate = prayerDates[nextIdx];
            previousPrayerDate = prayerDates[nextIdx - 1];
        }
        // Clamping -1 to 0 makes the name shown after the day's last time that of the first
        // prayer, which matches the wrapped next time.
        this.nextPrayerIndex = Math.max(nextIdx, 0);
    }

    public Date getNextPrayerDate() {
        return nextPrayerDate;
    }

    public CircleProgressBar getProgressBar() {
        return progressBar;
    }


    /**
     * Removes any pending tick, which stops the self-reposting loop.
     */
    public void stopUpdates() {
        handler.removeCallbacks(ticker);
    }

    public void setOnNextPrayerChangedListener(PrayerChangeListener l) {
        this.listener = l;
    }

    /**
     * Rereads the locale and the location and recomputes the times and the ring's range; the
     * remaining value is updated on the next tick.
     */
    public void refreshSettings() {
        locale = LocaleUtils.getLocale(getContext());
        loadLocation();
        refreshPrayerTimes();
        progressBar.setMaxValue((int) (nextPrayerDate.getTime() - previousPrayerDate.getTime()) / 1000);
    }

    public interface PrayerChangeListener {
        void onPrayerChanged();
    }


}
