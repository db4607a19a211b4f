/*
 * Draws a countdown ring to the next prayer time: a grey full circle, a coloured arc for the share
 * of the interval already elapsed, and the next prayer's name with the remaining HH:MM:SS. init
 * loads colours, fonts, prayer names and the PrayerTime calculator, then runs updateTimes to find
 * the previous and next prayer. It also starts a runnable on the main looper that repeats every
 * second. Each tick turns the remaining time into a target angle and moves on to the following
 * prayer once the next one has passed, notifying the OnFinishedListener. onDraw steps the drawn
 * angle toward that target, and onSizeChanged sizes the ring and the time text.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTime;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class PrayerProgressCircle extends View {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private final Rect timeBounds = new Rect();
    private final RectF ovalRect = new RectF();
    /**
     * Set to false by both constructors and not read in the drawing code.
     */
    private final boolean mDrawSmallCircle;

    private boolean showPrayerName;
    private TimeZone mTimeZone;
    private boolean pressed = false;
    private SharedPreferences mPrefs;
    /**
     * Shorter side of the view in pixels, set in onSizeChanged; the ring radius, stroke width and
     * text sizes are all fractions of it.
     */
    private float mW;
    private Typeface mFontFamily;
    private Locale mTimeLocale;
    /**
     * Gap between the view edge and the ring, 30dp.
     */
    private float padding;
    private String mPrayerNameText;
    private String mTimeRemindText;
    private int nextPrayerInSeconds;
    private int prevPrayerInSeconds;
    private DateTime mSystemDate;
    private DateTime mNextPrayerDate;
    private DateTime mPrevPrayerDate;
    /**
     * Display names indexed by mNextPrayerIndex, so they are expected in the same order as the
     * computed prayer times.
     */
    private String[] mPrayersNames;

    /**
     * Current sweep angle of the progress arc, animated toward the target angle.
     */
    private float angle = 0;

    /**
     * Target angle of the arc, derived from the remaining time until the next prayer.
     */
    private float mAngle = 360;
    private int mColor = Color.WHITE;
    private int mTextColor = Color.WHITE;
    private OnFinishedListener mOnFinishedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable = new Runnable() {

        @Override
        public void run() {

            // The same zone offset is added to the current time and both prayer times, so the
            // differences and comparisons below are unchanged by it.
            long offset = mTimeZone.getOffset(System.currentTimeMillis());
            long sysMillis = System.currentTimeMillis() + offset;

            mSystemDate.setTimeZone(mTimeZone);
            mSystemDate.setTimeInMillis(System.currentTimeMillis());

            timeToSeconds(mSystemDate);

            long nextPrayerInMillis = mNextPrayerDate.getTimeInMillis() + offset;
            long prevPrayerInMillis = mPrevPrayerDate.getTimeInMillis() + offset;

            float percent;
            // If the next prayer time has passed, we must update times.
            if (sysMillis > nextPrayerInMillis) {
                // Recomputes the pair, which moves on to the following prayer; angle is reset so
                // the arc animates again from empty.
                updateTimes();
                nextPrayerInMillis = mNextPrayerDate.getTimeInMillis() + offset;
                prevPrayerInMillis = mPrevPrayerDate.getTimeInMillis() + offset;
                if (mOnFinishedListener != null)
                    mOnFinishedListener.onFinished();
                angle = 0;
            }
            mPrayerNameText = mPrayersNames[mNextPrayerIndex];
            mTimeRemindText = getRemindTimeStr();

            // Share of the interval still remaining, e.g. previous 12:00, next 15:00, now 14:15
            // gives 45 of 180 minutes, so 25 percent and a target angle of 90.
            percent = (nextPrayerInMillis - sysMillis) * 100f / (nextPrayerInMillis - prevPrayerInMillis);

            mAngle = 360 * percent / 100;

            // Clamps a negative share, when the current time is already past the next prayer, to
            // an empty target.
            mAngle = percent < 0 ? 0 : mAngle;

            // Re-posts itself, so the countdown refreshes once per second while the view is
            // attached to a window.
            handler.postDelayed(this, 1000);
            invalidate();

        }
    };
    /**
     * Index of the next prayer into today's list; updateTimes stores 0 instead of -1 once all of
     * today's prayers have passed, which selects tomorrow's first prayer.
     */
    private int mNextPrayerIndex;
    private PrayerTime mPrayers;

    public PrayerProgressCircle(Context context) {
        super(context);
        mDrawSmallCircle = false;
        showPrayerName = true;
        mTimeZone = TimeZone.getDefault();
        init(context);
    }

    public PrayerProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDrawSmallCircle = false;
        showPrayerName = true;
        mTimeZone = TimeZone.getDefault();
        init(context);
    }

    /**
     * Returns the first prayer whose hour and minute are strictly later than now, or -1 if none
     * is; seconds are ignored on both sides and the list is assumed to be in time order. For
     * example, at 23:10 with the last prayer at 20:00 the result is -1.
     */
    private int getNextPrayerIndex(DateTime[] prayers) {

        int index = -1;

        DateTime now = new DateTime();
        now.setTimeZone(mTimeZone);
        int timeInSec = now.getHourOfDay() * 3600 + now.getMinute() * 60;

        for (int i = 0; i < prayers.length; i++) {
            DateTime prayer = prayers[i];
            int prayerTime = prayer.getHourOfDay() * 3600 + prayer.getMinute() * 60;
            if (prayerTime > timeInSec) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Formats the time left until mNextPrayerDate; whole days are removed first, so only the
     * remainder below 24 hours is shown, e.g. 3,725,000 ms gives 01:02:05.
     */
    private String getRemindTimeStr() {

        long sysMillis = System.currentTimeMillis();
        long offset = mTimeZone.getOffset(sysMillis);
        long nextPrayerInMillis = mNextPrayerDate.getTimeInMillis() + offset;

        long delta = (nextPrayerInMillis - (sysMillis + offset));

        // Despite their names, these constants hold millisecond counts, which matches the
        // millisecond delta they divide.
        long SECONDS_IN_DAY = 1000 * 60 * 60 * 24;
        long SECONDS_IN_HOUR = 1000 * 60 * 60;
        long SECONDS_IN_MINUTE = 1000 * 60;

        long days = (delta / SECONDS_IN_DAY) * SECONDS_IN_DAY;
        delta = delta - days;
        long hours = delta / SECONDS_IN_HOUR;
        delta = delta - (hours * SECONDS_IN_HOUR);
        long minutes = delta / SECONDS_IN_MINUTE;
        delta = delta - (minutes * SECONDS_IN_MINUTE);
        long seconds = delta / 1000;

        return String.format(mTimeLocale, "%02d:%02d:%02d", (int) hours, (int) minutes, (int) seconds);
    }

    private void init(Context context) {

        // Makes sure onDraw is called for this view.
        this.setWillNotDraw(false);

        mSystemDate = DateTime.create(context);

        mPrefs = Preferences.getPrefs(context);
        mColor = mPrefs.getInt("prayer_countdown_progress_color", Color.WHITE);

        float density = getResources().getDisplayMetrics().density;

        float strokeWidth = density * 8;

        mFontFamily = ViewUtil.getDefTypeface(context);

        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPressedPaint.setColor(Color.BLACK);
        mPressedPaint.setStyle(Paint.Style.FILL);

        pPaint.setStrokeWidth(strokeWidth);
        pPaint.setColor(Color.parseColor("#d7d9e0"));
        pPaint.setStyle(Paint.Style.STROKE);

        textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 15);
        textPaint.setColor(mTextColor);
        textPaint.setFakeBoldText(true);
        textPaint.setTypeface(mFontFamily);
        textPaint.setTextAlign(Paint.Align.LEFT);

        padding = density * 30;

        mTimeLocale = Settings.getTimeNumberLocale(context);

        mPrayersNames = PrayerTimeHelper.getPrayersNames(context);

        mPrayers = PrayerTimeHelper.getPrayerTime(context);

        // Must run before updateTimes so the calculator uses the stored coordinates and offset;
        // the defaults apply when the preferences hold no values.
        initLocationCoordinates();

        updateTimes();

        // updateTimes must have set mNextPrayerIndex and mNextPrayerDate before the label and the
        // countdown text can be built.
        mPrayerNameText = mPrayersNames[mNextPrayerIndex];
        mTimeRemindText = getRemindTimeStr();

        handler.postDelayed(runnable, 1000);
    }

    private void initLocationCoordinates() {

        double latitude = Preferences.strToDouble(mPrefs, "latitude", 21.3891);
        double longitude = Preferences.strToDouble(mPrefs, "longitude", 39.8579);
        double timezone = PrayerTimeHelper.getOffset(mPrefs);

        mPrayers.setLat(latitude);
        mPrayers.setLng(longitude);
        mPrayers.setTimeZone(timezone);
    }

    private int timeToSeconds(DateTime date) {
        return date.getHourOfDay() * 3600 + date.getMinute() * 60 + date.getSecond();
    }


    /**
     * Fills mNextPrayerDate and mPrevPrayerDate from today's list and does nothing while no
     * calculator is set. The list is read at indices 0 and 5, so it needs at least six entries,
     * and index 5 serves as the last prayer of the day.
     */
    private void updateTimes() {

        if (mPrayers == null)
            return;

        DateTime today = new DateTime();
        today.setTimeZone(mTimeZone);

        DateTime[] prayers = PrayerTimeHelper.getPrayerTimes2(
                getContext(),
                mPrayers,
                today
        );

        int nextPrayerIndex = getNextPrayerIndex(prayers);
        // All of today's prayers have passed: the next one is tomorrow's first prayer, and today's
        // last prayer is the previous one.
        if (nextPrayerIndex < 0) {

            prayers[0].add(Calendar.DATE, 1);

            mNextPrayerDate = prayers[0];
            mPrevPrayerDate = prayers[5];

            nextPrayerInSeconds = timeToSeconds(mNextPrayerDate);

        } else if (nextPrayerIndex == 0) {

            mNextPrayerDate = prayers[0];
            mPrevPrayerDate = prayers[5];

            // Before the first prayer of the day, the previous prayer is yesterday's last one,
            // made by moving today's entry back one day.
            mPrevPrayerDate.add(Calendar.DATE, -1);
            nextPrayerInSeconds = timeToSeconds(mNextPrayerDate);
        } else {

            mNextPrayerDate = prayers[nextPrayerIndex];
            mPrevPrayerDate = prayers[nextPrayerIndex - 1];

            nextPrayerInSeconds = timeToSeconds(mNextPrayerDate);
        }


        prevPrayerInSeconds = timeToSeconds(mPrevPrayerDate);

        mNextPrayerIndex = nextPrayerIndex < 0 ? 0 : nextPrayerIndex;
    }

    /**
     * Copies only the hour and minute of the next prayer into a new DateTime before formatting.
     */
    public String getNextPrayerTime() {
        DateTime nextPrayer = new DateTime();
        nextPrayer.set(Calendar.HOUR_OF_DAY, mNextPrayerDate.getHourOfDay());
        nextPrayer.set(Calendar.MINUTE, mNextPrayerDate.getMinute());

        return DateUtil.timeFormat(getContext(), nextPrayer);
    }

    public String getPrayerNameText() {
        return mPrayerNameText;
    }

    @Override
    public void onDraw(Canvas canvas) {

        mPath.reset();

        final String name = mPrayerNameText; // "العشاء" or Prayer name
        final String s = mTimeRemindText; // "HH:MM:SS"

        textPaint.setColor(mTextColor);
        // The name is drawn at 9 percent of the shorter side and the countdown at 12 percent.
        textPaint.setTextSize(mW * 0.09f);

        if (showPrayerName)
            textPaint.getTextBounds(name, 0, name.length(), bounds);

        float x = 0.5f * getWidth();
        float y = 0.5f * getHeight();

        // The name is centred horizontally and placed one text height above the view centre.
        if (showPrayerName)
            canvas.drawText(name, x - bounds.exactCenterX(), y - bounds.height(), textPaint);

        textPaint.setTextSize(mW * 0.12f);
        // Centring uses timeBounds from a sample string measured in onSizeChanged rather than the
        // live text, so the position stays the same as the digits change.
        if (showPrayerName)
            canvas.drawText(s, x - timeBounds.exactCenterX(), y - timeBounds.exactCenterY() * 2, textPaint);
        else
            canvas.drawText(s, x - timeBounds.exactCenterX(), y - timeBounds.exactCenterY(), textPaint);

        mPath.reset();
        // background circle
        mPath.addArc(ovalRect, 0, 360);
        canvas.drawPath(mPath, pPaint);

        mPath.reset();
        mPath.addArc(ovalRect, 0, angle);
        canvas.save();
        // Rotating by -90 degrees starts the arc at the top. angle is negative, so the sweep goes
        // counterclockwise.
        canvas.rotate(-90, 0.5f * getWidth(), 0.5f * getHeight());
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
        // Rotate the canvas by the current angle.
        canvas.rotate(angle, 0.5f * getWidth(), 0.5f * getHeight());
        /*
         * Step the current angle toward the target angle (mAngle) and redraw.
         */
        if (360 - mAngle > (int) angle * -1) {
            int offset = 10;
            if (mAngle - (angle * -1) == 1)
                offset = 1;
            angle -= offset;
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a callback posted by init from running alongside a new one, so only
        // one tick chain runs.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the repeating tick so it does not keep running after the view leaves the window.
        handler.removeCallbacks(runnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // For a 400 by 300 view, mW is 300 and the ring radius is 150 minus the padding, centred
        // in the view.
        mW = (float) Math.min(w, h);
        float maxStroke = mW * 0.023f;

        float x0 = 0.5f * w;
        float y0 = 0.5f * h;
        float W0 = mW / 2;

        float W1 = W0 - (padding);

        ovalRect.set(x0 - W1, y0 - W1, x0 + W1, y0 + W1);

        float textSize = mW * 0.12f;

        textPaint.setTextSize(textSize);

        float sw = maxStroke;

        // Replaces the 8dp stroke set in init with 2.3 percent of the shorter side.
        mPaint.setStrokeWidth(sw);
        pPaint.setStrokeWidth(sw);

        String tBounds = String.format(mTimeLocale, "%d:%d:%d", 99, 99, 99);

        // Measured at the countdown text size, so onDraw can centre the time string.
        textPaint.getTextBounds(tBounds, 0, tBounds.length(), timeBounds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Both down and up are consumed; a click fires on up only after a matching down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = true;
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (pressed) {
                performClick();
                pressed = false;
                invalidate();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }


    public void setOnFinishedListener(OnFinishedListener listener) {
        mOnFinishedListener = listener;
    }

    /**
     * Only swaps the calculator and possibly the time zone; the times are not recomputed until
     * updateTimes runs again, for example through update() or when the next prayer passes.
     */
    public void setPrayerTime(PrayerTime prayerTime) {
        mPrayers = prayerTime;
        // An empty zone id keeps the current zone.
        if (!TextUtils.isEmpty(mPrayers.getTimeZoneId())) {
            mTimeZone = TimeZone.getTimeZone(mPrayers.getTimeZoneId());
        }
    }

    /**
     * Set the color of the progress arc
     *
     * @param progressColor - new color arc
     */
    public void setProgressColor(int progressColor) {
        // There is no invalidate here; the new colour shows on the next redraw, at the latest with
        // the next one-second tick.
        mColor = progressColor;
        mPaint.setColor(mColor);
    }

    public void setShowPrayerName(boolean value) {
        showPrayerName = value;
    }

    public void setTextColor(int value) {
        mTextColor = value;

        invalidate();
    }

    /**
     * Reloads the number locale and recomputes the prayer pair. Resetting angle to 0 makes the arc
     * grow again toward the new target.
     */
    public void update() {

        mTimeLocale = Settings.getTimeNumberLocale(getContext());

        updateTimes();

        angle = 0;
    }


    public interface OnFinishedListener {
        void onFinished();
    }

}
