/*
 * Draws a month of a View as a grid of six rows by seven columns on a Canvas. Each cell shows a
 * large day number from the Hijri or Gregorian calendar, a smaller date from the other calendar,
 * and stacked event bars. The host calls onLayout to size the 42 cells and setMonth to supply
 * days, then forwards its draws to onDraw. Each draw rereads theme values, refreshes the paints,
 * paints every cell, then the grid lines, then today's border last. Inside a cell, mLastRect moves
 * down from the primary text to the secondary text to each event bar, and events that do not fit
 * are shown as dots.
 */
package com.selrelio.hijricalendar.graphics;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.datetime.Day;
import com.selrelio.hijricalendar.datetime.Month;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Cells are drawn one at a time through shared fields such as mMainRect and mLastRect, so the
 * helpers depend on being called in the order drawCalendarDate uses.
 */
public class CalendarPainter {

    /**
     * Display density, used to turn dp values into pixels; for example 4dp at density 2.5 is 10px.
     */
    private float mDensity;

    private final Path mPath = new Path();

    private TextPaint mPrimaryPaint;
    /**
     * Heights of the measured sample texts "77" and "pH", set by measureTextHeight and used as the
     * heights of the primary and secondary text rects.
     */
    private float mPrimaryTextHeight, mSecondaryTextHeight;

    /**
     * Gap above each event bar (1dp), and extra bar height added beyond the event text size
     * (3.5dp).
     */
    private float mPadding1, mPadding2;

    private float mEventRadius, mEventPadding;

    private boolean mDrawHorizontalLine = true;
    private boolean mDrawVerticalLine = true;
    private TextPaint mSecPaint;
    private TextPaint mCurPaint;
    private Paint mSelectedPaint;
    private Paint mGridPaint;
    /**
     * The cell currently being drawn; drawSelectedRect, drawPlusSign and the rect helpers all read
     * it.
     */
    private RectF mMainRect;
    /**
     * Running cursor inside the current cell: it holds the last text or event rect laid out, and
     * the next rect is placed below its bottom.
     */
    private RectF mLastRect;
    private RectF mSecRect;
    /**
     * Refers to one of the mCells objects, or is null when nothing is selected; cells are compared
     * with it by value.
     */
    private RectF mSelectedRect;
    private RectF mPrimaryRect;
    private RectF mEventRect;
    private boolean isLandscape;
    private TextPaint mEventPaint;
    private Rect mBoundsRect;

    private boolean mIsRightToLeft = false;
    private Paint.Align mAlign;
    private boolean mShowSecondaryDate = true;
    private int mAlphaInactive;
    /**
     * Screen cells in row-major order, six rows of seven; bounds are set by onLayout.
     */
    private RectF[] mCells = new RectF[42];


    private CPaint mPaint;

    private int inActiveMonthColor, selectedCellColor;
    private int currentBackgroundColor, currentTextColor;
    private int selectedTextColor;
    /**
     * Per-cell counts of event bars drawn and of events that found no room; resetCounters clears
     * both after each cell.
     */
    private int mEventCounter;
    private int mInvisibleEventCounter;
    private Resources mResources;
    private boolean mIsHijri;
    private Locale mHijriLocale, mGregorianLocale;
    private boolean mShowPlusSign;
    /**
     * Static, so the plus icon rebuilt in onDraw is shared by every painter instance.
     */
    private static Bitmap mAddBitmap;
    private boolean mUpdateThemePrefs;
    private float mPrimaryTextSize, mSecondaryTextSize, mEventTextSize;
    private Bitmap mScaledReminderBitmap;
    private RectF currentRect;
    private int gridColor;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int secondaryTextColor2;
    private int mBackgroundColor;
    private int mColorAccent;
    private int mDotColor;
    /**
     * Mode 1 hides event bars and the plus icon.
     */
    private int mViewMode;
    private Bitmap mReminderBitmap;
    private int mAlpha;
    private DateTime mCalendar;
    /**
     * Copy of today's cell, recorded while the cells are painted so its border can be drawn after
     * the grid lines; cleared at the end of onDraw.
     */
    private RectF mCurrentDayRect;
    private View mView;
    /**
     * Maps a screen cell index to a day index in right-to-left mode; each row is reversed.
     */
    private int[] RTLMap;
    // cell indexes laid out as 6 rows of 7 columns
    private static final int[][] mMatrix = {
            {0, 1, 2, 3, 4, 5, 6},
            {7, 8, 9, 10, 11, 12, 13},
            {14, 15, 16, 17, 18, 19, 20},
            {21, 22, 23, 24, 25, 26, 27},
            {28, 29, 30, 31, 32, 33, 34},
            {35, 36, 37, 38, 39, 40, 41}};
    private int secDateTextColor;
    private Month mMonth;
    /**
     * Screen cell index of the last touch selection.
     */
    private int mSelectedIndex;

    /**
     * The view must be non-null because init reads its context, resources and density. The theme's
     * colorAccent attribute replaces the hard-coded accent before init builds the paints.
     */
    public CalendarPainter(View view, SharedPreferences sharedPreferences) {
        mColorAccent = Color.parseColor("#FF4081");
        mAlign = Paint.Align.LEFT;
        mAlphaInactive = 100;
        mScaledReminderBitmap = null;
        mIsHijri = true;
        mShowPlusSign = true;
        mUpdateThemePrefs = true;
        mDotColor = Color.parseColor("#429ef4");
        mViewMode = 0;
        mCurrentDayRect = null;
        mView = view;

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = mView.getContext().getTheme();
        theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, typedValue, true);
        mColorAccent = typedValue.data;
        mResources = mView.getResources();
        init();
    }

    /**
     * Order matters here. The paints exist before updateFonts sets their typeface, readSettings
     * loads sizes and colors before initPaints applies them, and mBoundsRect is created before
     * initPaints because measureTextHeight writes into it.
     */
    private void init() {
        // mirrors every row so cells run from right to left
        this.RTLMap = new int[]{6, 5, 4, 3, 2, 1, 0, 13, 12, 11, 10, 9, 8, 7, 20, 19, 18, 17, 16, 15, 14, 27, 26, 25, 24, 23, 22, 21, 34, 33, 32, 31, 30, 29, 28, 41, 40, 39, 38, 37, 36, 35};
        // Cell rects are created once and reused; onLayout only resets their bounds.
        if (this.mCells[0] == null) {
            for (int i = 0; i < this.mCells.length; i++) {
                this.mCells[i] = new RectF();
            }
        }

        currentRect = new RectF();
        mDensity = mView.getResources().getDisplayMetrics().density;

        mPaint = new CPaint(Paint.ANTI_ALIAS_FLAG);

        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPrimaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPrimaryPaint.setColor(Color.BLACK);
        mPrimaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPrimaryPaint.setTextAlign(Paint.Align.CENTER);

        mSecPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mSecPaint.setColor(Color.BLACK);
        mSecPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSecPaint.setTextAlign(Paint.Align.CENTER);

        mCurPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mCurPaint.setColor(mColorAccent);
        mCurPaint.setStyle(Paint.Style.STROKE);
        mCurPaint.setStrokeWidth(mDensity * 1.0f);
        mCurPaint.setStrokeJoin(Paint.Join.ROUND);

        mSelectedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setTextAlign(Paint.Align.CENTER);

        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeWidth(mDensity * 0.8f);

        mEventPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mEventPaint.setStyle(Paint.Style.FILL);
        mEventPaint.setFakeBoldText(true);

        mHijriLocale = AppTheme.sHijriLocale;
        mGregorianLocale = AppTheme.sGregorianLocale;

        updateFonts();
        readSettings();
        mBoundsRect = new Rect();

        // Orientation is read once here; in landscape, event bars and the plus icon are
        // suppressed.
        isLandscape = mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        mPadding1 = dpToPixel(1);
        mPadding2 = dpToPixel(3.5f);

        // Scratch date reused by drawSecondaryText2 to find a month from a day's time in millis.
        mCalendar = DateTime.currentDate();

        initPaints();

        mMainRect = new RectF();
        mLastRect = new RectF();

        mEventRadius = ViewUtil.dipToPixel(mView.getContext(), 1.3f);
        mEventPadding = ViewUtil.dipToPixel(mView.getContext(), 0.5f);

        // The reminder icon is tinted white, matching the white event title text, and is rescaled
        // to the bar height in drawEvents.
        Drawable drawable = ViewUtil.getDrawable(mView.getContext(), R.drawable.ic_notifications_white_24dp);
        DrawableCompat.setTint(drawable, Color.WHITE);
        mReminderBitmap = ViewUtil.drawableToBitmap(drawable);

        initTheme();
    }

    private void initTheme() {
    }

    /**
     * Walks the string by code point so a surrogate pair counts once, and returns true at the
     * first character in the Arabic block range U+0600 to U+06E0. An empty string gives false.
     * drawEvents uses the result to right-align titles.
     */
    private static boolean isArabic(String s) {
        int i = 0;
        while (i < s.length()) {
            int c = s.codePointAt(i);
            if (c >= 0x0600 && c <= 0x06E0)
                return true;
            i += Character.charCount(c);
        }
        return false;
    }

    /**
     * Restores full opacity on the shared mPaint and mEventPaint before each cell, because drawing
     * an earlier cell may have lowered it.
     */
    private void setAlpha(Day day) {
        day.isActiveMonth();
        this.mAlpha = 255;
        this.mPaint.setAlpha(this.mAlpha);
        this.mEventPaint.setAlpha(this.mAlpha);
    }

    /**
     * Paints the cell as selected when mSelectedRect has the same bounds as mMainRect, and returns
     * true so drawCalendarDate skips the normal look. The fill, the plus icon and then both dates
     * are drawn in that order, so the text sits on top.
     */
    private boolean drawSelectedRect(Canvas canvas, Day cDay) {
        if (this.mSelectedRect == null || !this.mSelectedRect.equals(this.mMainRect)) {
            return false;
        }
        this.mAlpha = 255;
        this.mSelectedPaint.setColor(this.selectedCellColor);
        int radius = 5;
        // Corners are rounded only when no vertical grid lines are drawn; with vertical lines, a
        // square fill meets the lines. A 5dp radius at density 2 is 10px.
        if (!this.mDrawVerticalLine) {
            canvas.drawRoundRect(this.mSelectedRect, dpToPixel(radius), dpToPixel(radius), this.mSelectedPaint);
        } else {
            canvas.drawRect(this.mSelectedRect, this.mSelectedPaint);
        }
        drawPlusSign(canvas);

        // mSelectedPaint is reused for the text, so its color and size are switched after the
        // fill; initPaints resets the fill color on the next draw.
        this.mSelectedPaint.setColor(this.selectedTextColor);
        this.mSelectedPaint.setTextSize(this.mPrimaryTextSize);
        drawPrimaryText2(canvas, this.mSelectedPaint, cDay);
        this.mSelectedPaint.setTextSize(this.mSecondaryTextSize);
        drawSecondaryText2(canvas, this.mSelectedPaint, cDay);
        return true;
    }

    private float spToPixels(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, mView.getResources().getDisplayMetrics());
    }

    /**
     * Centers the plus icon in the part of the selected cell below the day numbers. It is drawn
     * only in portrait, outside view mode 1, when enabled, and when the day has no events.
     */
    private void drawPlusSign(Canvas canvas) {
        if (!isLandscape && mViewMode != 1 && mShowPlusSign) {
            // Maps the cell center back to a screen index and then to a day index, so
            // right-to-left layouts look up the mirrored day.
            int index = getIndex(getIndexByPoint((int) mMainRect.centerX(), (int) mMainRect.centerY()));
            if (this.mMonth.getDayAt(index).getEvents() == null || this.mMonth.getDayAt(index).getEvents().isEmpty()) {
                RectF rectF = this.mSelectedRect;
                Bitmap bitmap = CalendarPainter.mAddBitmap;
                if (bitmap != null && rectF != null) {

                    float width = (float) mAddBitmap.getWidth();
                    float height = (float) mAddBitmap.getHeight();
                    float f4 = 0.5f;
                    // The primary plus secondary text size stands in for the height of the two
                    // dates at the top of the cell. For example, 30px and 21px start the icon area
                    // 51px below the cell top.
                    float dim = (mPrimaryPaint.getTextSize() + mSecPaint.getTextSize());
                    // area below the day numbers where the icon is centered
                    RectF iconRect = new RectF(rectF.left, rectF.top + dim, rectF.right, rectF.bottom);

                    // Subtracts half the bitmap size so the bitmap's center lands on the area's
                    // center.
                    float c = iconRect.centerX() - (width * f4);
                    canvas.drawBitmap(mAddBitmap, c, iconRect.centerY() - (height * f4), mSelectedPaint);

                }
            }
        }
    }

    /**
     * Only today, and only in the active month, gets the tinted fill. Its bounds are copied
     * because mMainRect changes with the next cell. Returns true so drawCalendarDate skips the
     * normal look.
     */
    private boolean drawCurrentDate(Canvas canvas, Day day) {

        if (day.isCurrentDay() && day.isActiveMonth()) {
            mCurrentDayRect = new RectF(mMainRect.left, mMainRect.top, mMainRect.right, mMainRect.bottom);
            fillCurrentDay(canvas);
            drawPrimaryText2(canvas, mPrimaryPaint, day);
            drawSecondaryText2(canvas, mSecPaint, day);
            return true;
        }
        return false;
    }

    /**
     * A null rect means today was not drawn as an active-month cell this pass, so no border is
     * drawn.
     */
    private void drawCurrentDateFrame(Canvas canvas, RectF currentDayRect) {
        if (canvas != null && currentDayRect != null) {
            drawTodayBoarder(canvas, currentDayRect);
        }
    }

    /**
     * Fills the cell with a faint version of the accent color. It then restores the paint's style
     * and color, so the stroke border drawn later uses the full accent.
     */
    private void fillCurrentDay(Canvas canvas) {
        Paint.Style style = this.mCurPaint.getStyle();
        int color = this.mCurPaint.getColor();
        int alphaColor = ColorUtil.addAlphaValue(color, 15);
        this.mCurPaint.setColor(alphaColor);
        this.mCurPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(this.mCurrentDayRect, this.mCurPaint);
        this.mCurPaint.setStyle(style);
        this.mCurPaint.setColor(color);
    }

    /**
     * Insets the rect by half the stroke width so the whole stroke stays inside the cell; at
     * density 2 the 2px stroke is inset 1px on each side. currentRect is reused so no rect is
     * allocated per draw.
     */
    private void drawTodayBoarder(Canvas canvas, RectF rect) {
        int paddingNumber = 0;
        float strokeWidth = this.mCurPaint.getStrokeWidth() * 0.5f;
        this.currentRect.set((float) (paddingNumber + rect.left + strokeWidth), (float) (paddingNumber + rect.top + strokeWidth), (float) (paddingNumber + rect.right - strokeWidth), (float) (paddingNumber + rect.bottom - strokeWidth));
        int radius = 5;
        if (!this.mDrawVerticalLine) {
            canvas.drawRoundRect(this.currentRect, dpToPixel(radius), dpToPixel(radius), this.mCurPaint);
        } else {
            canvas.drawRect(this.currentRect, this.mCurPaint);
        }
    }

    /**
     * Centers the primary day number in the rect from getPrimaryRect and leaves mLastRect there,
     * so the secondary text and event bars stack below it. Days outside the active month use alpha
     * mAlphaInactive (100).
     */
    private void drawPrimaryText2(Canvas canvas, Paint paint, Day cDay) {
        paint.setAlpha(cDay.isActiveMonth() ? 255 : this.mAlphaInactive);
        String str = "%d";
        int gregorianDay = cDay.getGregorianDay();
        int hijriDay = cDay.getHijriDay();
        String textPrimary = String.format(this.mIsHijri ? mHijriLocale : mGregorianLocale, str,
                this.mIsHijri ? hijriDay : gregorianDay);
        this.mLastRect.set(getPrimaryRect());
        // Baseline offset for vertical centering: ascent is negative, so half of descent plus
        // ascent is subtracted. Example: height 30, ascent -22 and descent 6 give 15 + 8 = 23px
        // below the rect top.
        int top = (int) ((this.mLastRect.height() * 0.5f) - ((paint.descent() + paint.ascent()) * 0.5f));
        RectF tmpRect = this.mLastRect;
        canvas.drawText(textPrimary, tmpRect.left + (tmpRect.width() * 0.5f), tmpRect.top + top, paint);
    }

    /**
     * Draws the other calendar's day below the primary one: the Gregorian day in the Gregorian
     * locale when Hijri is primary, and the reverse otherwise. It must follow drawPrimaryText2 in
     * the same cell, because getSecondaryRect reads mPrimaryRect.
     */
    private void drawSecondaryText2(Canvas canvas, Paint paint, Day day) {

        if (!mShowSecondaryDate) {
            return;
        }
        int gregorianDay = day.getGregorianDay();
        int hijriDay = day.getHijriDay();
        paint.setAlpha(day.isActiveMonth() ? 255 : mAlphaInactive);
        Locale locale = !mIsHijri ? mHijriLocale : mGregorianLocale;
        String dateText = String.format(locale, "%d", mIsHijri ? gregorianDay : hijriDay);

        // This also moves mLastRect to the secondary rect, so event bars begin below it. When the
        // secondary date is hidden, the early return leaves mLastRect at the primary rect.
        this.mLastRect.set(getSecondaryRect());
        // first day of a month and today show day/month
        if (((gregorianDay == 1) || (hijriDay == 1) || (day.isCurrentDay())) && day.isActiveMonth()) {
            // When Hijri is primary, the month comes from mCalendar set to the day's time;
            // otherwise it comes from the day's Hijri month. Either way it is then shifted by one.
            mCalendar.setTimeInMillis(day.getTimeInMillis());
            int month = ((mIsHijri ?
                    mCalendar.getMonth() : day.getHijriMonth())) + 1;
            int dayNumber = mIsHijri ? day.getGregorianDay() : day.getHijriDay();

            // Right to left puts the month first, otherwise the day comes first; day 1 with month
            // index 2 reads 1/3 left to right.
            dateText = mIsRightToLeft ? String.format(locale, "%d/%d", month, dayNumber) : String.format(locale, "%d/%d", dayNumber, month);
        }
        int top = (int) ((this.mLastRect.height() * 0.5f) - ((paint.descent() + paint.ascent()) * 0.5f));
        RectF tmpRect = this.mLastRect;
        canvas.drawText(dateText, tmpRect.left + (tmpRect.width() / 2), tmpRect.top + top, paint);
    }

    /**
     * Draws nothing until a non-empty month is set. Each pass rereads theme values, rebuilds the
     * plus icon and refreshes the paints. It then paints the cells, the grid lines and finally
     * today's border, so the grid lines cannot cover the border.
     */
    public void onDraw(Canvas canvas) {
        if (this.mMonth != null && this.mMonth.size() > 0) {
            readSettings();
            mView.setBackgroundColor(mBackgroundColor);
            mAddBitmap = getAddEventIcon();
            initPaints();

            drawCalendarDate(canvas);
            drawGrids(canvas);
            drawCurrentDateFrame(canvas, mCurrentDayRect);
            // Cleared so this pass's border is not drawn again on a later pass that does not draw
            // today.
            mCurrentDayRect = null;
        }
    }

    /**
     * Builds a 15dp square plus sign with 2dp strokes through the center, in the theme's selected
     * text color. At density 2 this is a 30px bitmap with the lines crossing at 15px.
     */
    private Bitmap getAddEventIcon() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        int size = (int) (15.0f * mDensity);
        float center = size * 0.5f;
        paint.setStrokeWidth((int) (2.0f * mDensity));
        ColorUtil.isLightColor(AppTheme.selectedCellColor);
        paint.setColor(AppTheme.selectedTextColor);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawLine(0.0f, center, size, center, paint);
        canvas.drawLine(center, 0.0f, center, size, paint);
        return bitmap;
    }

    /**
     * Paints each of the 42 screen cells in turn. Today's fill and the selection overlay can both
     * apply; the normal look is drawn only when neither did. Event bars follow in every case.
     */
    private void drawCalendarDate(Canvas canvas) {
        int i = 0;

        RectF mCurrentCell = null;
        this.secDateTextColor = secondaryTextColor;
        while (i < this.mCells.length) {
            // Screen index i is mapped to a day index, so in right-to-left mode the first screen
            // cell shows the seventh day of its row.
            Day cDay = mMonth.getDayAt(getIndex(i));

            mCurrentCell = mCells[i];
            this.mMainRect.set(mCurrentCell);

            setAlpha(cDay);
            boolean isCurrentDate = drawCurrentDate(canvas, cDay);
            boolean isSelectedRect = drawSelectedRect(canvas, cDay);
            if (!isSelectedRect && !isCurrentDate) {
                drawCalendar(canvas, mCurrentCell, cDay);
            }
            drawEvents(canvas, cDay);
            // The counters are per cell; without the reset, hidden-event counts would carry into
            // the next cell.
            resetCounters();
            i++;
        }
    }

    /**
     * In right-to-left mode, for example, screen cell 0 maps to 6 and cell 8 maps to 12.
     */
    private int getIndex(int i) {
        if (!mIsRightToLeft) {
            return i;
        }
        return RTLMap[i];
    }

    /**
     * Returns the day under a touch point, taking right-to-left order into account.
     */
    public Day getDayByPoint(int x, int y) {
        int index = getIndexByPoint(x, y);

        return mMonth.getDayAt(getIndex(index));
    }

    /**
     * Uses integer cell sizes: in a 700px wide view each column is 100px, so x 250 falls in column
     * 2. Points outside the grid, including pixels past the last whole column, give 0. A view
     * narrower than 7px or shorter than 6px makes a cell size zero; the division error is caught
     * and 0 is returned.
     */
    private int getIndexByPoint(int x, int y) {
        try {
            int b = mView.getWidth() / 7;
            int c = mView.getHeight() / 6;

            if ((x / b < 7) && (x / b >= 0) && (y / c < 6) && (y / c >= 0)) {
                return mMatrix[y / c][x / b];
            }
        } catch (ArithmeticException e) {
        }
        return 0;
    }

    /**
     * Normal cell look: only days outside the active month get a fill, in inActiveMonthColor.
     * Active cells show the view background set in onDraw.
     */
    private void drawCalendar(Canvas canvas, RectF rect, Day day) {
        int color = day.isActiveMonth() ? this.mBackgroundColor : this.inActiveMonthColor;
        this.mPaint.setColor(color);
        this.mPaint.setAlpha(this.mAlpha);
        this.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (!day.isActiveMonth()) {
            this.mPaint.setStrokeWidth(1.0f);
            canvas.drawRect(rect, this.mPaint);
        }

        drawPrimaryText2(canvas, this.mPrimaryPaint, day);

        // The secondary text color follows the parity of the secondary calendar's month: even
        // months use secDateTextColor and odd months use secondaryTextColor2.
        int iMonth = mIsHijri ? day.getGregorianMonth() : day.getHijriMonth();

        // alternate the secondary date color from month to month
        int textColor = (iMonth % 2) == 0 ? secDateTextColor : secondaryTextColor2;
        this.mSecPaint.setColor(textColor);
        drawSecondaryText2(canvas, this.mSecPaint, day);
    }

    /**
     * Called after a cell's bars when some events had no room. mSecRect is reused as the space
     * from the last drawn rect to the cell bottom; the cell's secondary text is already drawn by
     * then.
     */
    private void drawInvisibleEventCount(Day day, Canvas canvas) {
        if (this.mSecRect == null) {
            this.mSecRect = new RectF();
        }
        RectF rectF = this.mSecRect;
        RectF rect = this.mMainRect;
        float left = rect.left;
        float right = rect.right;
        float rectF3 = this.mLastRect.bottom;
        float rectF4 = rect.bottom;
        this.mPaint.setTextSize(this.mPrimaryTextSize);
        this.mSecRect.set(left, rectF3, right, rectF4);
        // When at least one bar fit, three dark gray dots at fixed pixel offsets mark the
        // overflow.
        if (this.mEventCounter > 0) {
            this.mPaint.setColor(Color.DKGRAY);
            canvas.drawCircle(left + 10.0f, rectF.centerY(), 3.0f, this.mPaint);
            canvas.drawCircle(left + 20.0f, rectF.centerY(), 3.0f, this.mPaint);
            canvas.drawCircle(left + 30.0f, rectF.centerY(), 3.0f, this.mPaint);

        } else {
            // When no bar fit, for example in landscape or view mode 1, the events become colored
            // dots. They are drawn into an off-screen bitmap, which is centered near the cell
            // bottom.
            ArrayList<CEvent> events = day.getEvents();
            if (events != null && !events.isEmpty()) {
                // one colored dot per event, at most seven
                int eventSize = events.size();
                // At density 2, padding 8px and radius 5px give a 13px step, so three events make
                // a 39 by 13 bitmap with dot centers at 5, 18 and 31.
                float paddingBetweenCircle = 4.0f * mDensity;
                float radius = 2.5F * mDensity;
                float totalCircleSize = paddingBetweenCircle + radius;
                float circleRowWidth = totalCircleSize * Math.min(eventSize, 7);
                int circleRowHeight = (int) totalCircleSize;
                Bitmap circleRowbitmap = Bitmap.createBitmap((int) circleRowWidth, circleRowHeight, Bitmap.Config.ARGB_8888);
                Canvas circleRowBitmapCanvas = new Canvas(circleRowbitmap);
                for (int i = 0; i < events.size(); i++) {
                    CEvent event = events.get(i);
                    int eventColor = event.getColor();
                    this.mEventPaint.setColor(eventColor);
                    // Stops after seven dots, which matches the bitmap width.
                    if (i == 7) {
                        break;
                    }
                    circleRowBitmapCanvas.drawCircle((i * totalCircleSize) + radius, circleRowHeight * 0.5f, radius, this.mEventPaint);
                }
                // Placed so the bottom of the row sits one padding above the cell bottom.
                canvas.drawBitmap(circleRowbitmap, this.mMainRect.centerX() - (circleRowbitmap.getWidth() * 0.5f), this.mMainRect.bottom - (circleRowHeight + paddingBetweenCircle), this.mPaint);
            }
        }
    }

    /**
     * Vertical lines skip the left edge, while horizontal lines include the top edge at y 0.
     */
    private void drawGrids(Canvas canvas) {

        float horizontalLineSpaceResult = mView.getWidth() / 7.0f;
        float verticalLineSpaceResult = mView.getHeight() / 6.0f;
        if (mDrawVerticalLine) {
            for (int x1 = 0; x1 < 7; x1++) {
                if (x1 > 0) {
                    float x2 = x1 * horizontalLineSpaceResult;
                    canvas.drawLine(x2, 0, x2, mView.getHeight(), mGridPaint);
                }
            }
        }
        if (mDrawHorizontalLine) {
            for (int y1 = 0; y1 < 6; y1++) {
                float y2 = y1 * verticalLineSpaceResult;
                canvas.drawLine(0, y2, mView.getWidth(), y2, mGridPaint);
            }
        }
    }

    /**
     * Stacks one bar per event under mLastRect, with inactive-month bars at reduced alpha. Every
     * event is visited even after space runs out, so mInvisibleEventCounter counts all hidden
     * events before the overflow marks are drawn.
     */
    private void drawEvents(Canvas canvas, Day day) {
        int alpha;
        ArrayList<CEvent> events = day.getEvents();
        if (events != null && !events.isEmpty()) {
            if (day.isActiveMonth()) {
                alpha = 255;
            } else {
                alpha = this.mAlphaInactive;
            }
            for (int i = 0; i < events.size(); i++) {

                CEvent event = events.get(i);

                int eventColor = event.getColor();
                String eventTitle = getEventTitle(event);
                // Null when no room is left; getSingleEventRect has already counted the event as
                // hidden.
                RectF rectF = getSingleEventRect();

                boolean isArabic = isArabic(eventTitle);
                boolean showReminderIcon = (event.getType() == 1);

                if (rectF == null) {
                    continue;
                }
                float left = rectF.left;
                float top = rectF.top;
                float right = rectF.right;
                float bottom = rectF.bottom;

                // The returned rect is the shared mEventRect, so it is inset in place and later
                // restored to its full bounds.
                rectF.set(left + mEventPadding, top, right - mEventPadding, bottom);

                // The bar fill is the event color darkened through ColorUtil. Alpha is applied
                // after setColor, because setColor replaces the alpha.
                mEventPaint.setColor(ColorUtil.toDarkColor(eventColor, 0.9f));
                mEventPaint.setAlpha(alpha);

                canvas.drawRoundRect(rectF, mEventRadius, mEventRadius, mEventPaint);

                // Rescales the reminder icon to 70 percent of the bar height, so a 20px bar gets a
                // 14px icon.
                if (mScaledReminderBitmap == null || mScaledReminderBitmap.getWidth() != (rectF.height() * 0.7f)) {
                    mScaledReminderBitmap = Bitmap.createScaledBitmap(mReminderBitmap, (int) (rectF.height() * 0.7f), (int) (rectF.height() * 0.7f), true);
                }

                // leave room for the reminder icon when cutting the title
                if (showReminderIcon) {
                    rectF.set(left + mScaledReminderBitmap.getWidth() + 7, top, right, bottom);
                }
                String titleShown = breakText(eventTitle, rectF);

                // Restores the bar bounds without the inset before the text is placed.
                rectF.set(left, top, right, bottom);

                mEventPaint.getTextBounds(titleShown, 0, titleShown.length(), mBoundsRect);

                // Same baseline centering as the day numbers, using the event paint's metrics.
                int textOffset = (int) (rectF.height() * 0.5f - ((mEventPaint.descent() + mEventPaint.ascent()) * 0.5f));

                mEventPaint.setColor(Color.WHITE);
                mEventPaint.setAlpha(alpha);
                mEventPaint.setStrikeThruText(false);
                // Space left over after the measured title, used to right-align Arabic titles.
                float xmargin = rectF.width() - mBoundsRect.width();
                if (showReminderIcon && mReminderBitmap != null) {
                    // Type 1 events show the reminder icon. For Arabic titles the icon is on the
                    // right with the text right-aligned before it; otherwise the icon is on the
                    // left. Strike-through for status 1 applies only on the left-to-right path and
                    // is reset for each event.
                    if (isArabic) {
                        canvas.drawBitmap(mScaledReminderBitmap,
                                rectF.right - mScaledReminderBitmap.getWidth(),
                                rectF.top + (mScaledReminderBitmap.getHeight() * 0.2f), mEventPaint);
                        canvas.drawText(titleShown, rectF.left + xmargin - mScaledReminderBitmap.getWidth() - (2 * mDensity),
                                rectF.top + textOffset, mEventPaint);
                    } else {
                        canvas.drawBitmap(mScaledReminderBitmap,
                                rectF.left + 2 * mDensity,
                                rectF.top + (mScaledReminderBitmap.getHeight() * 0.2f), mEventPaint);
                        if (event.getStatus() == 1) {
                            mEventPaint.setStrikeThruText(true);
                        }
                        canvas.drawText(titleShown, rectF.left + mScaledReminderBitmap.getWidth() + 2 * mDensity,
                                rectF.top + textOffset, mEventPaint);

                    }
                } else {
                    // Without the icon, Arabic titles are right-aligned and others left-aligned,
                    // each 3dp from the edge.
                    if (isArabic) {
                        canvas.drawText(titleShown, rectF.left + xmargin - 3 * mDensity,
                                rectF.top + textOffset, mEventPaint);
                    } else {
                        canvas.drawText(titleShown, rectF.left + 3 * mDensity,
                                rectF.top + textOffset, mEventPaint);
                    }
                }
            }
            if (mInvisibleEventCounter > 0) {
                drawInvisibleEventCount(day, canvas);
            }
        }
    }

    /**
     * Cuts the title to the characters that fit in the rect width minus 7px, measured with the
     * event paint. If measuring throws, the full text is returned.
     */
    private String breakText(String text, RectF rect) {
        try {
            int len = mEventPaint.breakText(text, true, rect.width() - 7, null);
            text = text.substring(0, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * An empty or null title falls back to the no-title label.
     */
    private String getEventTitle(CEvent event) {
        return TextUtils.isEmpty(event.getTitle()) ?
                mView.getResources().getString(R.string.no_title_label) : event.getTitle();
    }

    /**
     * Lays out the next event bar below mLastRect and advances mLastRect, or returns null and
     * counts a hidden event. The rect is shared and is overwritten by the next call.
     */
    private RectF getSingleEventRect() {
        if (this.mEventRect == null) {
            this.mEventRect = new RectF();
        }
        this.mEventPaint.setTextSize(this.mEventTextSize);
        // no room left in the cell: count the event as hidden
        if ((this.mMainRect.bottom - this.mLastRect.bottom) < (this.mEventRect.height() * 1.4) || this.isLandscape
                || this.mViewMode == 1) {
            // The room test compares against the height of the bar previously laid out in
            // mEventRect, which is zero for a new rect. Landscape and view mode 1 hide all bars.
            mInvisibleEventCounter += 1;
            return null;
        }
        RectF rect = this.mMainRect;
        float left = rect.left;
        float f1 = this.mLastRect.bottom;
        // Bar height is the event text size plus mPadding2, and the bar is then moved mPadding1
        // below the previous rect. At density 2 with 20px text, the height is 27px and the top is
        // 2px below the last rect.
        this.mEventRect.set(left, f1, rect.right, this.mEventTextSize + f1 + this.mPadding2);
        this.mEventRect.offsetTo(this.mMainRect.left, this.mLastRect.bottom + this.mPadding1);
        this.mLastRect.set(this.mEventRect);
        this.mEventCounter += 1;
        return this.mEventRect;
    }

    /**
     * Places the secondary text rect 4dp below the primary rect, as tall as the measured secondary
     * height, and moves mLastRect to it. It relies on mPrimaryRect from the same cell.
     */
    private RectF getSecondaryRect() {
        if (this.mSecRect == null) {
            this.mSecRect = new RectF();
        }

        this.mPaint.setTextSize(this.mSecondaryTextSize);
        RectF tmpRect = this.mPrimaryRect;
        float tmpf1 = tmpRect.left;
        float tmpf2 = dpToPixel(4) + tmpRect.bottom;
        float tmpf3 = tmpRect.right;
        float tmpf4 = this.mSecondaryTextHeight;
        this.mSecRect.set(tmpf1, tmpf2, tmpf3, tmpf2 + tmpf4);
        this.mLastRect.set(this.mSecRect);
        return this.mSecRect;
    }

    private float dpToPixel(float dp) {
        return dp * mDensity;
    }

    /**
     * Primary text rect: inset 4dp from each side, starting 6dp below the cell top, as tall as the
     * measured primary height. At density 2 that is 8px in and 12px down.
     */
    private RectF getPrimaryRect() {
        if (this.mPrimaryRect == null) {
            this.mPrimaryRect = new RectF();
        }
        RectF tmpRect = this.mMainRect;
        float tmpf1 = tmpRect.left + dpToPixel(4) ;
        float tmpf2 = tmpRect.top +  dpToPixel(6);
        float tmpf3 = tmpRect.right - dpToPixel(4);
        float tmpf4 = this.mPrimaryTextHeight;
        this.mPrimaryRect.set(tmpf1, tmpf2, tmpf3, tmpf2 + tmpf4);
        return this.mPrimaryRect;
    }

    private void resetCounters() {
        this.mEventCounter = 0;
        this.mInvisibleEventCounter = 0;
    }

    /**
     * Applies the app's default typeface to five of the paints; the border and grid paints draw no
     * text. A redraw is needed to show a changed font.
     */
    public void updateFonts() {
        Typeface font = ViewUtil.getDefTypeface(mView.getContext());
        this.mPaint.setTypeface(font);
        this.mPrimaryPaint.setTypeface(font);
        this.mSecPaint.setTypeface(font);
        this.mSelectedPaint.setTypeface(font);
        this.mEventPaint.setTypeface(font);
    }

    /**
     * Measures sample text at the current sizes: "77" gives the digit height for day numbers, and
     * "pH" spans ascender to descender for the secondary line. It must run after the text sizes
     * are set, as initPaints does.
     */
    private void measureTextHeight() {
        Rect rect = this.mBoundsRect;
        this.mPrimaryPaint.getTextBounds("77", 0, 2, rect);
        this.mPrimaryTextHeight = (float) rect.height();
        Rect rect2 = this.mBoundsRect;
        this.mSecPaint.getTextBounds("pH", 0, 2, rect2);
        this.mSecondaryTextHeight = ((float) rect2.height());
    }

    /**
     * Pushes the current color and size fields into the paints and remeasures text heights. It
     * runs on each draw so changes from readSettings or setTheme take effect.
     */
    private void initPaints() {

        this.mPrimaryPaint.setColor(primaryTextColor);
        this.mPrimaryPaint.setTextSize(this.mPrimaryTextSize);

        this.mSecPaint.setColor(this.secondaryTextColor);
        this.mSecPaint.setTextSize(this.mSecondaryTextSize);
        this.mCurPaint.setColor(this.mColorAccent);

        this.mSelectedPaint.setColor(selectedCellColor);
        this.mEventPaint.setTextSize(this.mEventTextSize);
        this.mGridPaint.setColor(this.gridColor);
        measureTextHeight();
    }

    private void setTextAlign(Paint.Align align) {
        this.mAlign = align;
    }

    /**
     * Switches the screen-to-day mapping used by both drawing and touch lookup; a redraw shows the
     * change.
     */
    public void setRightToLeft(boolean rightToLeft) {
        this.mIsRightToLeft = rightToLeft;
        setTextAlign(rightToLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
    }

    /**
     * Copies colors, text sizes, grid style and locales from AppTheme, plus the secondary-date
     * setting. Skipped once setTheme has run, so the per-draw reread does not overwrite an
     * explicit theme.
     */
    public void readSettings() {
        if (!mUpdateThemePrefs) {
            return;
        }
        this.mShowSecondaryDate = Settings.showSecondaryDate(mView.getContext());

        currentBackgroundColor = AppTheme.currentBackgroundColor;
        currentTextColor = AppTheme.currentTextColor;
        selectedCellColor = AppTheme.selectedCellColor;
        selectedTextColor = AppTheme.selectedTextColor;
        inActiveMonthColor = AppTheme.inActiveMonthColor;
        mBackgroundColor = AppTheme.backgroundColor;
        primaryTextColor = AppTheme.primaryTextColor;
        secondaryTextColor = AppTheme.secondaryTextColor;
        secondaryTextColor2 = AppTheme.secondaryTextColor2;
        gridColor = AppTheme.getGridColor();

        mPrimaryTextSize = AppTheme.primaryTextSize;
        mSecondaryTextSize = AppTheme.secondaryTextSize;
        mEventTextSize = AppTheme.eventTextSize;

        int gridStyle = AppTheme.gridStyle;

        // Grid style 2 or 3 draws vertical lines and 1 or 3 draws horizontal lines; any other
        // value draws none.
        mDrawVerticalLine = gridStyle == 2 || gridStyle == 3;
        mDrawHorizontalLine = gridStyle == 1 || gridStyle == 3;

        mHijriLocale = AppTheme.sHijriLocale;
        mGregorianLocale = AppTheme.sGregorianLocale;
    }

    /**
     * Recomputes the 42 cell bounds only when the layout changed. Cell sizes are fractional here,
     * while getIndexByPoint uses integer sizes; a 1080px width gives cells about 154.29px wide.
     */
    public void onLayout(boolean changed) {
        if (changed) {
            float height = mView.getHeight() / 6.0f;
            float width = mView.getWidth() / 7.0f;
            int c = 0;
            for (int b = 0; b < 6; b++) {
                for (int a = 0; a < 7; a++) {
                    float left = a * width;
                    float top = b * height;
                    this.mCells[c].set(left, top, left + width, top + height);
                    c++;
                }
            }
        }
    }

    /**
     * Returns the selected cell object itself, or null.
     */
    public RectF getSelectedRect() {
        return this.mSelectedRect;
    }

    public void setShowPlusSign(boolean showPlusSign) {
        this.mShowPlusSign = showPlusSign;
    }

    /**
     * Chooses which calendar supplies the large day number; the other calendar becomes the
     * secondary date.
     */
    public void setIsHijri(boolean isHijri) {
        this.mIsHijri = isHijri;
    }

    /**
     * Selects the cell under a touch point, and a negative coordinate clears the selection.
     * mSelectedRect then refers to that cell object.
     */
    public void setSelectedRectPos(int px, int py) {
        if (px >= 0 && py >= 0) {
            mSelectedIndex = getIndexByPoint(px, py);
            this.mSelectedRect = this.mCells[mSelectedIndex];
        } else {
            this.mSelectedRect = null;
        }
    }

    /**
     * Takes a screen cell index, not a day index; values outside 0 to 41 leave the selection
     * unchanged.
     */
    public void setSelectedIndex(int index) {

        if (index >= 0 && index < mCells.length) {
            this.mSelectedRect = this.mCells[index];
        }
    }

    /**
     * Returns the painter's own array, so changes made by the caller alter the layout until the
     * next onLayout.
     */
    public RectF[] getCells() {
        return mCells;
    }

    /**
     * Reads colors by position: 0 primary text, 1 and 13 the two secondary text colors, 2
     * background, 3 inactive month, 4 and 5 current day, 6 and 7 selection, 12 grid and 14 accent.
     * Position 11 holds a grid style number. The array needs at least 15 entries, and parseColor
     * and parseInt throw on malformed values.
     */
    public void setTheme(String[] colors) {
        this.primaryTextColor = Color.parseColor(colors[0]);
        this.secondaryTextColor = Color.parseColor(colors[1]);
        secondaryTextColor2 = Color.parseColor(colors[13]);
        this.mColorAccent = Color.parseColor(colors[14]);
        this.mBackgroundColor = Color.parseColor(colors[2]);
        this.inActiveMonthColor = Color.parseColor(colors[3]);
        this.currentBackgroundColor = Color.parseColor(colors[4]);
        this.currentTextColor = Color.parseColor(colors[5]);
        this.selectedCellColor = Color.parseColor(colors[6]);
        this.selectedTextColor = Color.parseColor(colors[7]);
        this.gridColor = Color.parseColor(colors[12]);

        // Text sizes are fixed here: 12sp for the primary text and 70 percent of that for the
        // secondary text; the event text size is left unchanged.
        this.mPrimaryTextSize = (spToPixels(12f));
        mSecondaryTextSize = mPrimaryTextSize * 0.7f;
        int colorGridStyle = Integer.parseInt(colors[11]);
        this.mDrawVerticalLine = colorGridStyle == 2 || colorGridStyle == 3;
        this.mDrawHorizontalLine = colorGridStyle == 1 || colorGridStyle == 3;
        // Stops readSettings from replacing these values on later draws.
        mUpdateThemePrefs = false;
    }

    /**
     * onDraw draws nothing while the month is null or empty.
     */
    public void setMonth(Month month) {
        this.mMonth = month;
    }

    /**
     * Asks the host view to redraw, which leads to onDraw.
     */
    public void invalidate() {
        mView.invalidate();
    }

    public void unSelectRect() {
        this.mSelectedRect = null;
    }

    /**
     * Mode 1 hides event bars and the plus icon, so a day's events appear only as dots.
     */
    public void setViewMode(int mode) {
        mViewMode = mode;
    }
}
