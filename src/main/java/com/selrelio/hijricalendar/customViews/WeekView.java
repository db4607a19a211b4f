/*
 * Draws one row of seven short weekday names, each centred in an equal-width column. The first day
 * of the week comes from the stored preference or the locale. The sorted order is mapped onto
 * columns mirrored for right-to-left layouts. Column rectangles are built once in the first
 * changed layout pass, and onDraw reads them on every draw.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.selrelio.hijricalendar.misc.Constants;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class WeekView extends View {

    private TextPaint mPaint;
    private int mTextColor = Color.BLACK;
    private float mTextSize = 14;
    private int mBackgroundColor;
    private boolean mIsRTL = false;
    private String mDays[];
    private boolean mIsReadyToDraw = false;
    /**
     * Seven column rectangles from left to right; they stay null until onLayout fills them.
     */
    private RectF mRow[] = new RectF[7];
    Rect bounds = new Rect();
    private int mShadowColor = 0;
    private int mDayOfWeek = Calendar.SUNDAY;
    /**
     * Weekday values in display order; each entry is used directly as an index into mDays.
     */
    private int[] mSortedDays;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * A preference of zero or below means unset, so the default Calendar's locale first day is
     * used instead.
     */
    private int getFirstDayOfWeek() {
        int day = Preferences.getFirstDayInWeek(getContext());
        if (day <= 0)
            day = Calendar.getInstance().getFirstDayOfWeek();
        return day;
    }

    /**
     * In right-to-left layouts the position is mirrored: position 0 draws in column 6, position 6
     * in column 0.
     */
    private int getIndex(int pos) {
        if (mIsRTL) {
            int index[] = {6, 5, 4, 3, 2, 1, 0};
            return index[pos];
        }
        return pos;
    }

    private void init() {
        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG); //paint for the weekday names
        mPaint.setColor(mTextColor);
        // mPaint must exist before this call, because updateFonts sets its typeface.
        updateFonts();
        mTextSize = ViewUtil.spToPixel(getContext(), 12);
        // getShortWeekdays returns names indexed by the Calendar day constants, so mDays is
        // indexed the same way.
        mDays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        mIsRTL = Constants.isRightToLeft(WeekView.this);
        mDayOfWeek = getFirstDayOfWeek();
        mSortedDays = DateUtil.sortedDayOfWeek(mDayOfWeek);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setTextSize(mTextSize);
        for (int i = 0; i < mRow.length; i++) {
            RectF rect = mRow[getIndex(i)];
            int dayIndex = mSortedDays[i];
            String s = mDays[dayIndex];
            mPaint.getTextBounds(s, 0, s.length(), bounds);
            mPaint.setColor(mTextColor);
            // Subtracting the text bounds' exact centre from the cell centre centres the glyphs
            // both ways; e.g. cell centreX 50 with bounds 1 to 31 gives x = 50 - 16 = 34.
            canvas.drawText(s, rect.centerX() - bounds.exactCenterX(), rect.centerY() - bounds.exactCenterY(), mPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rectangles are built only once, so a later size change keeps the first widths. Integer
        // division can leave a gap at the end: a width of 1000 gives 142 per column, covering 994
        // px.
        if (changed && !mIsReadyToDraw) {
            int w = getWidth() / 7;
            for (int i = 0; i < 7; i++) {
                int start = i * w;
                mRow[i] = new RectF(start, 0, start+w, getHeight());
            }
            mIsReadyToDraw = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the text size plus 12 dp of padding; e.g. 36 px text at density 3 gives 36 +
        // 36 = 72 px.
        int h = (int) mTextSize + ViewUtil.dpToPixel(getContext(), 12);
        setMeasuredDimension(widthMeasureSpec, h);
    }

    public void setBackground(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        setBackgroundColor(mBackgroundColor);
    }

    /**
     * Only the display order changes here; mDayOfWeek keeps its value, so updateDayOfWeek still
     * compares against the last preference-derived day.
     */
    public void setDayOfWeek(int dayOfWeek) {
        mSortedDays = DateUtil.sortedDayOfWeek(dayOfWeek);
        invalidate();
    }

    /**
     * There is no invalidate here, so the colour shows on the next redraw.
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public void setTextShadow(int color) {
        mShadowColor = color;
    }

    public void setTextSize(float size) {
        mTextSize = size;
        invalidate();
    }

    /**
     * The int argument is read as a size in sp and converted to pixels.
     */
    public void setTextSize(int unit) {
        mTextSize = ViewUtil.spToPixel(getContext(), unit);
        invalidate();
    }

    /**
     * Re-reads the preference and redraws only when the first day actually differs from the stored
     * one.
     */
    public void updateDayOfWeek() {
        int day = getFirstDayOfWeek();
        if (day != mDayOfWeek) {
            mDayOfWeek = day;
            mSortedDays = DateUtil.sortedDayOfWeek(mDayOfWeek);
            invalidate();
        }

    }

    public void updateFonts() {
        Typeface tf = ViewUtil.getDefTypeface(getContext());
        mPaint.setTypeface(tf);
        invalidate();
    }
}
