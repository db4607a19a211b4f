/*
 * Draws one month of either the Hijri or the Gregorian calendar as a 6 by 7 grid of day numbers
 * and reports the day the user taps. onLayout divides the view into 42 cell rectangles; day d of
 * the month sits in cell offset + d - 1, where offset is the weekday of the month's first day
 * counted from Sunday as 0, mirrored within each row for right-to-left layouts. Touches are mapped
 * back to a cell, stored in mSelectedIndex, redrawn and passed to the listener as a DateTime. When
 * touch exploration is on, an ExploreByTouchHelper exposes each day as a virtual view whose id is
 * its position in mItems, built by addItems after layout and after setDateTime.
 */
package com.selrelio.hijricalendar.customViews;

import com.selrelio.hijricalendar.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Constants;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SimpleCalendarView extends View implements View.OnLongClickListener {

    private final int ROW_COUNT = 6;
    private final int COL_COUNT = 7;
    /**
     * 42 cells, exactly ROW_COUNT * COL_COUNT, filled row by row in onLayout.
     */
    private final RectF[] mCells = new RectF[31 + 7 + 4];
    Rect boundRect = new Rect();
    private String[] mHijriMonths;
    private String[] mGregorianMonths;
    private boolean mIsReadyToDraw = false;
    private Paint mPaint;
    /**
     * Always positioned on day 1 of the displayed month, so its DAY_OF_WEEK gives the grid offset.
     */
    private DateTime mCalendar;
    private int mCurrentDay;
    private int mCurrentMonth;
    private int mCurrentYear;
    private int mCurrentHijriDay;
    private int mCurrentHijriMonth;
    private int mColorAccent;
    private int mCurrentHijriYear;
    private OnDateChangeListener mOnDateChangeListener;
    private Locale mHijriLocale;
    private Locale mGregorianLocale;
    private boolean mIsLightTheme;
    private String[] mWeekDays;
    /**
     * Grid position of the selected day before any right-to-left mirroring, not the day number.
     */
    private int mSelectedIndex = 0;
    private int mSelectedColor = Color.BLUE;
    private boolean mIsRTL = false;
    private boolean mIsHijri = true;
    // cell index mirrored within each row, used for right-to-left layouts
    int[] mReversedMap = new int[]{6, 5, 4, 3, 2, 1, 0, 13, 12, 11, 10, 9, 8, 7, 20, 19, 18, 17, 16, 15, 14, 27, 26, 25, 24, 23, 22, 21, 34, 33, 32, 31, 30, 29, 28, 41, 40, 39, 38, 37, 36, 35};
    private int mTextColor = Color.BLACK;
    private boolean mDownAction = false;
    /**
     * Accessibility entries, one per day of the displayed month, so entry n describes day n + 1.
     */
    private List mItems = new ArrayList<>();
    private Vibrator mVibrator;
    private ExploreByTouchHelper mTouchHelper;
    /**
     * True only when touch exploration was enabled at construction; mTouchHelper exists only in
     * that case.
     */
    private boolean mIsAccessibilityEnabled = false;

    public SimpleCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Does nothing before onLayout has built the cells, since the items keep references to those
     * rectangles.
     */
    private void addItems() {
        if (!mIsReadyToDraw)
            return;

        mItems.clear();
        int offset = getOffset();
        int startIdx = offset;
        int s = 1;
        for (int i = startIdx; i < offset + getMonthLength(mCalendar); i++) {
            int index = getIndex(i);
            RectF rect = mCells[index];
            CustomItem item = new CustomItem();
            item.bounds = rect;
            item.description = getAccessibilityDescription(s);
            mItems.add(item);
            s++;
        }
    }

    /**
     * Radius is the text size plus 5 pixels, so the circle scales with the day digits. Afterwards
     * the paint color is set to white for a filled circle and to mTextColor for an outline, so the
     * number drawn next stays readable; the previous style is restored but the stroke width is
     * not.
     */
    private void drawCircle(Canvas canvas, RectF rectF, int color, boolean fill) {
        mPaint.setColor(color);
        Paint.Style style = mPaint.getStyle();
        mPaint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        if (!fill)
            mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        float radius = mPaint.getTextSize() + 5;
        canvas.drawCircle(rectF.centerX(), rectF.centerY(), radius, mPaint);
        mPaint.setColor(fill ? Color.WHITE : mTextColor);
        mPaint.setStyle(style);
    }

    private String getAccessibilityDescription(int day) {
        int offset = getOffset();
        // DateFormatSymbols.getWeekdays uses indexes 1 (Sunday) to 7 (Saturday); a month starting
        // on Tuesday has offset 2, so day 1 gives 3 (Tuesday) and day 5 gives 7, reached through
        // the remainder 0 mapped to 7 (Saturday).
        int v = (day + offset) % 7;
        v = v == 0 ? 7 : v;
        String week = mWeekDays[v];
        return week + " " + day + " of " + (mIsHijri ? mHijriMonths[mCalendar.getHijriMonth()] : mGregorianMonths[mCalendar.get(Calendar.MONTH)]);
    }

    private int getIndex(int i) {
        if (!mIsRTL)
            return i;
        return mReversedMap[i];
    }

    private int getMonthLength(DateTime calendar) {
        return mIsHijri ? calendar.getMonthLength() : calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so a month starting on Sunday has offset 0
     * and one starting on Saturday has offset 6.
     */
    private int getOffset() {
        return (mCalendar.get(Calendar.DAY_OF_WEEK) - 1);
    }

    private DateTime getSelectedDate() {

        int offset = getOffset();
        // Inverts index = offset + day - 1; with offset 2 and index 8 the selected day is 7.
        int selectedDay = mSelectedIndex - offset + 1;
        DateTime now = new DateTime();
        int hour = now.getHourOfDay();
        int minute = now.getMinute();

        if (mIsHijri)
            now.setH(mCalendar.getHYear(), mCalendar.getHMonth(), selectedDay);
        else
            now.set(mCalendar.getYear(), mCalendar.getMonth(), selectedDay);
        // Uses the same convert flag setDate uses after setting that calendar's fields, so both
        // calendars' fields describe the chosen day before the current time of day is copied in.
        now.convert(!mIsHijri);

        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
        return now;
    }

    /**
     * Searches only the cells holding days of the month, returning the unmirrored grid position,
     * or -1 for a touch on an empty cell or outside the grid.
     */
    private int getSelectedIndex(MotionEvent event) {
        int selectedIndex = -1;
        float x = event.getX();
        float y = event.getY();
        int offset = getOffset();

        for (int i = offset; i < offset + getMonthLength(mCalendar); i++) {
            int index = getIndex(i);
            if (mCells[index].contains(x, y)) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    /**
     * Returns false when the selection changed and true when the index was -1 or already selected;
     * callers ignore the result. The listener is notified before the short vibration, and any
     * exception from the vibrator is caught so it cannot undo the selection.
     */
    private boolean handleClicked(int index) {
        if (index >= 0 && index != mSelectedIndex) {
            mSelectedIndex = index;
            invalidate();
            if (mOnDateChangeListener != null) {
                mOnDateChangeListener.onDateChanged(getSelectedDate());
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mVibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    mVibrator.vibrate(10);
                }
            } catch (Exception localException) {
            }
            return false;

        }
        return true;
    }

    private void init() {

        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            mIsAccessibilityEnabled =
                    am.isEnabled() && am.isTouchExplorationEnabled();
        }

        if (mIsAccessibilityEnabled)
            mTouchHelper = new CustomViewTouchHelper(this);

        TypedValue a = new TypedValue();
        getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, a, true);
        mColorAccent = a.data;

        getContext().getTheme().resolveAttribute(com.google.android.material.R.attr.colorOnSurface, a, true);
        mTextColor = a.data;

        mHijriMonths = getContext().getResources().getStringArray(R.array.hijri_months);
        mGregorianMonths = getContext().getResources().getStringArray(R.array.gregorian_month_names);
        mHijriLocale = Settings.getHijriNumberLocale(getContext());
        mGregorianLocale = Settings.getGregorianNumberLocale(getContext());

        // Weekday names come from the default locale, independent of mHijriLocale and
        // mGregorianLocale.
        mWeekDays = new DateFormatSymbols().getWeekdays();
        setOnLongClickListener(this);

        mIsLightTheme = "light".equalsIgnoreCase(Preferences.getPrefs(getContext()).getString("base_theme", "light"));
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface tf = ViewUtil.getDefTypeface(getContext());
        mPaint.setTypeface(tf);
        float textSize = getResources().getDimension(R.dimen.simple_calendar_text_size);
        mPaint.setTextSize(textSize);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mTextColor);
        mCalendar = new DateTime();

        // Starting from now, fields of both calendars are read to remember today for isCurrentDay,
        // then the calendar is moved to day 1 of the current Hijri month, matching the default
        // mIsHijri of true.
        mCalendar.convert(true);
        mCurrentDay = mCalendar.getDay();
        mCurrentMonth = mCalendar.getMonth();
        mCurrentHijriDay = mCalendar.getHijriDayOfMonth();
        mCurrentHijriMonth = mCalendar.getHijriMonth();
        mCurrentHijriYear = mCalendar.getHijriYear();
        mCurrentYear = mCalendar.getYear();

        mCalendar.setH(mCalendar.getHYear(), mCalendar.getHMonth(), 1);
        mCalendar.convert(false);
        // Applies the offset + day - 1 formula from setDateTime, with DAY_OF_WEEK - 1 as the
        // offset, to the calendar now at day 1.
        mSelectedIndex = mCalendar.get(Calendar.DAY_OF_WEEK) + mCalendar.getHDay() - 2;
        mIsRTL = Constants.isRightToLeft(this);
        mSelectedColor = AppTheme.getColorPrimary();
        mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Compares against today in whichever calendar is displayed, so the today marker appears only
     * while that month and year are shown.
     */
    private boolean isCurrentDay(int day) {
        int todayDay = mIsHijri ? mCurrentHijriDay : mCurrentDay;
        int todayMonth = mIsHijri ? mCurrentHijriMonth : mCurrentMonth;
        int todayYear = mIsHijri ? mCurrentHijriYear : mCurrentYear;

        int calMonth = mIsHijri ? mCalendar.getHijriMonth() : mCalendar.getMonth();
        int calYear = mIsHijri ? mCalendar.getHijriYear() : mCalendar.getYear();

        if (todayDay == day && todayMonth == calMonth && todayYear == calYear)
            return true;
        return false;
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // The helper gets the hover event first so touch exploration can focus individual days;
        // the view's own handling is used when the helper does not consume it.
        return mTouchHelper == null ? super.dispatchHoverEvent(event) :
                mTouchHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    protected CustomItem getItem(int index) {
        if (index >= 0 && index < mItems.size()) {
            return (CustomItem) mItems.get(index);
        }
        return null;
    }

    /**
     * Returns the entry position, which equals day minus 1, or -1 when no day cell contains the
     * point.
     */
    protected int getItemIndexUnder(float x, float y) {
        int index = -1;
        int i = 0;
        int s = mItems.size();
        while (i < s) {
            CustomItem item = (CustomItem) mItems.get(i);
            if (item.bounds.contains(x, y)) {
                index = i;
                break;
            }
            i++;
        }
        return index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF cell;
        mPaint.setStrokeWidth(1f);
        int offset = getOffset();
        int index = 0;
        int s = 1;
        // These flags, which start true, stop each circle from being drawn more than once per
        // pass. The today outline is drawn before the selection fill, so when both hit one cell
        // the fill covers the outline and the number is drawn in white.
        boolean currentDayDrawed = true;
        boolean selDrawed = true;
        for (int i = offset; i < offset + getMonthLength(mCalendar); i++) {
            mPaint.setColor(mTextColor);
            index = getIndex(i);
            cell = mCells[index];

            if (isCurrentDay(s)) {
                if (currentDayDrawed) {
                    currentDayDrawed = false;
                    drawCircle(canvas, cell, mColorAccent, false);
                }
            }

            if (i == mSelectedIndex) {
                if (selDrawed) {
                    selDrawed = false;
                    drawCircle(canvas, cell, mSelectedColor, true);
                }
            }

            String dayString = String.format(mIsHijri ? mHijriLocale : mGregorianLocale, "%d", s);
            mPaint.getTextBounds(dayString, 0, dayString.length(), boundRect);
            // Subtracting the measured text bounds' center centers the digits both ways in the
            // cell, regardless of font ascent.
            canvas.drawText(dayString, cell.centerX() - boundRect.exactCenterX(), cell.centerY() - boundRect.exactCenterY(), mPaint);
            s++;
        }
    }

    /**
     * Virtual view ids are day minus 1, so adding the offset turns one back into a grid position
     * for handleClicked. Only reachable through mTouchHelper, which exists whenever accessibility
     * items are built.
     */
    protected boolean onItemClicked(int index) {
        if (getItem(index) == null) {
            return false;
        }
        handleClicked(getOffset() + index);
        invalidate();
        mTouchHelper.invalidateVirtualView(index);
        mTouchHelper.sendEventForVirtualView(index, AccessibilityEvent.TYPE_VIEW_CLICKED);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Cells are built once, on the first layout with a change; later size changes keep the
        // first cell rectangles.
        if (changed && !mIsReadyToDraw) {
            // Example: a 700 by 600 pixel view gives cells 100 pixels wide and 100 pixels high.
            float height = getHeight() * 1.0f / ROW_COUNT;
            float width = getWidth() * 1.0f / COL_COUNT;

            int index = 0;

            for (int r = 0; r < ROW_COUNT; r++) {
                for (int c = 0; c < COL_COUNT; c++, index++) {
                    RectF cell = new RectF(c * width, r * height, c * width + width,
                            r * height + height);
                    mCells[index] = cell;
                }
            }
            mIsReadyToDraw = true;
            if (mIsAccessibilityEnabled) {
                addItems();
                ViewCompat.setAccessibilityDelegate(this, mTouchHelper);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // A selection happens on ACTION_UP. The ACTION_DOWN branch returns true so the view
        // receives the following UP, and the mDownAction flag makes performClick run once per
        // press.
        if (action == MotionEvent.ACTION_UP) {
            int selectedIndex = getSelectedIndex(event);
            if (mDownAction) {
                mDownAction = false;
                performClick();
            }
            handleClicked(selectedIndex);
            return true;
        } else if (action == MotionEvent.ACTION_DOWN) {
            mDownAction = true;
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * month uses the same numbering as the calendar's own setters; only the displayed month
     * changes, so mSelectedIndex and the accessibility items are left as they were.
     */
    public void setDate(int year, int month) {
        if (mIsHijri) {
            mCalendar.setH(year, month, 1);
            mCalendar.convert(false);
        } else {
            mCalendar.set(year, month, 1);
            mCalendar.convert(true);
        }
        invalidate();
    }

    public void setDateTime(DateTime calendar) {
        int offset = 0;
        int index = 0;
        if (mIsHijri) {
            setDate(calendar.getHYear(), calendar.getHMonth());
            offset = getOffset();
            index = offset + calendar.getHDay() - 1;
        } else {
            setDate(calendar.getYear(), calendar.getMonth());
            offset = getOffset();
            index = offset + calendar.getDay() - 1;
        }
        mSelectedIndex = index;
        // Clamps a selection past the month's end to its last day; with offset 3, a day 30 index
        // of 32 and a 29 day month the limit is 32, so the selection becomes 31, day 29.
        index = getMonthLength(mCalendar) + getOffset();
        if (mSelectedIndex >= index) {
            mSelectedIndex = index - 1;
        }
        // Rebuilds accessibility entries for the new month; skipped before the first layout.
        addItems();
    }

    public void setIsHijri(boolean isHijri) {
        mIsHijri = isHijri;
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        mOnDateChangeListener = listener;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    /**
     * Bounds are the shared cell rectangles, so they follow the grid built in onLayout.
     */
    private static class CustomItem {

        private RectF bounds;
        private String description;
    }

    public interface OnDateChangeListener {
        void onDateChanged(DateTime calendar);
    }

    private class CustomViewTouchHelper extends ExploreByTouchHelper {
        private final Rect mTempRect = new Rect();

        public CustomViewTouchHelper(View paramView) {
            super(paramView);
        }

        @Override
        protected int getVirtualViewAt(float x, float y) {
            int l = getItemIndexUnder(x, y);
            // Maps the -1 miss result to the helper's INVALID_ID so touches on empty cells focus
            // no virtual view.
            return l == -1 ? (int) ExploreByTouchHelper.INVALID_ID : l;
        }

        @Override
        protected void getVisibleVirtualViews(List ids) {
            int s = mItems.size();
            for (int i = 0; i < s; i++) {
                ids.add(i);
            }
        }

        @Override
        protected boolean onPerformActionForVirtualView(int id, int action, Bundle paramBundle) {
            if (action != AccessibilityNodeInfoCompat.ACTION_CLICK) {
                return false;
            }
            return onItemClicked(id);
        }

        @Override
        protected void onPopulateEventForVirtualView(int id, AccessibilityEvent event) {
            CustomItem item = getItem(id);

            if (item == null) {
                // Ids outside the current item list mean the month changed under the accessibility
                // service; throwing keeps it from describing a stale day.
                throw new IllegalArgumentException("Invalid virtual view id");
            }
            event.getText().add(item.description);
        }

        @Override
        protected void onPopulateNodeForVirtualView(int id, AccessibilityNodeInfoCompat node) {
            CustomItem item = getItem(id);
            if (item == null) {
                throw new IllegalArgumentException("Invalid virtual view id");
            }

            node.setText(item.description);
            // Cell coordinates are truncated to whole pixels because node bounds take an integer
            // Rect.
            mTempRect.set((int) item.bounds.left, (int) item.bounds.top,
                    (int) item.bounds.right, (int) item.bounds.bottom);
            node.setBoundsInParent(mTempRect);
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            node.setClickable(true);
        }
    }
}
