/*
 * Draws a month-calendar home-screen widget by painting the header background, title, weekday
 * strip and six week rows into bitmaps that are pushed through RemoteViews. A redraw enters
 * through onUpdate or onAppWidgetOptionsChanged and goes to updateAppWidget. That method loads
 * settings into static fields, reads the widget size, moves the shared dateTime to the first day
 * of the displayed month, and calls onDraw. onDraw builds a Month, attaches events to its days
 * (initEvents then filterEventByDate), sets the navigation bar and paints each strip. All state is
 * static and shared by every widget instance, and the nextMonth, prevMonth and currentMonth offset
 * changes only show on the next updateAppWidget call.
 */
package com.selrelio.hijricalendar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.datetime.Day;
import com.selrelio.hijricalendar.datetime.Month;
import com.selrelio.hijricalendar.ical.RRule;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.WidgetsUpdateReceiver;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.IslamicEvent;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.SaudiEvents;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MonthWidget extends AppWidgetProvider {
    /**
     * Widget size bounds in dp as reported by AppWidgetManager options; onDraw picks a
     * width/height pair from them by orientation and converts it to pixels.
     */
    private static int sMaxHeight;
    private static int sMinWidth;
    private static int sMaxWidth;
    private static int sMinHeight;
    /**
     * Display density set by initPrefs; the drawing methods multiply dp constants by it, so it
     * must be loaded before any draw call.
     */
    private static float density;

    private static Typeface mTypeface;
    /**
     * Shared calendar cursor: setToFirstDayOfMonth moves it to the first day of the displayed
     * month, and onDraw, initNavBar and the root click intent then read it.
     */
    private static DateTime dateTime = new DateTime();
    /**
     * The calendar background color with the opacity alpha applied; calendarColor keeps the raw
     * preference value.
     */
    private static int backgroundColor;
    private static int calendarColor;
    private static int primaryTextColor;
    private static int secondaryTextColor;
    private static int headerBackgroundColor;
    private static int headerTextColor;
    private static int todayBackgroundColor;
    private static int todayTextColor;
    /**
     * Text sizes below are held in sp-like units and scaled by scaledDensity at draw time, except
     * eventFontSize, which initPrefs already stores in pixels.
     */
    private static float primaryTextSize;
    private static float secondaryTextSize;
    private static float titleTextSize;
    private static int weekDaysFontSize;
    private static float eventFontSize;
    /**
     * Months to shift away from the current month: 0 shows the current month, -1 the previous one,
     * and so on. setToFirstDayOfMonth applies it on each update.
     */
    private static int monthIncrementValue = 0;
    /**
     * Opacity in the 0–255 range, derived from the percentage preference in initPrefs and applied
     * to background, header and grid colors.
     */
    private static int alpha;
    private static boolean showSecondaryDate;
    private static boolean showMonthNumber;
    private static boolean isHijri;
    private static boolean hideEvents;
    /**
     * Replaced in initPrefs by the right_to_left resource, so getIndex only mirrors columns
     * correctly after the settings are loaded.
     */
    private static boolean isRTL = true;
    /**
     * Index table for 42 grid cells that reverses the order inside each row of 7, so a cell
     * position maps to the day drawn at the mirrored column.
     */
    private static int[] RTLMap;
    private static int mGridColor;
    /**
     * 1 draws row lines, 2 column lines, 3 both; any other value draws no grid lines.
     */
    private static int mGridStyle;
    /**
     * Locales used only to format day numbers, so each calendar can show its own digits.
     */
    private static Locale hijriLocale;
    private static Locale gregorianLocale;

    /**
     * Only resets the offset; the widget shows the current month after the next updateAppWidget
     * call.
     */
    public static void currentMonth() {
        monthIncrementValue = 0;
    }

    /**
     * Paints the header strip into a bitmap of the given pixel size for header_background_img. The
     * float height is truncated to whole pixels.
     */
    private static void drawHeaderBackground(Context context, RemoteViews remoteViews, int width, float height) {

        Bitmap mBitmap = Bitmap.createBitmap(width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(headerBackgroundColor);
        RectF r = new RectF(0, 0, width, height);

        // From Android 12 the strip is a plain rectangle; on older versions the top two corners
        // are rounded by 16dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            canvas.drawRect(r, paint);
        } else {
            Path path = new Path();
            path.moveTo(r.left, r.top);
            float rad = 16 * context.getResources().getDisplayMetrics().density;
            // The radii array holds x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so the first four values round only the top corners.
            path.addRoundRect(r, new float[]{rad, rad, rad, rad, 0, 0, 0, 0}, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }

        remoteViews.setImageViewBitmap(R.id.header_background_img, mBitmap);
    }

    /**
     * Splits the grid area into 7 columns and 6 rows and renders each row into its own bitmap for
     * image views raw1 to raw6. Within a row, cells stack the main day number, the optional
     * secondary date and event pills, and draw a today outline. With a 700×600 px area, each cell
     * is 100×100 px.
     */
    private static void drawMonthView(Context context, RemoteViews remoteViews, Month month, float width, float availableHeight) {
        float dayWidth = width / 7;
        float dayHeight = availableHeight / 6;


        int bitmapHeight = (int) (dayHeight);
        int bitmapWidth = (int) (width);
        int dayCellWidth = (int) (dayWidth);


        // Bitmap.createBitmap rejects zero or negative sizes, so a widget too small for one pixel
        // per cell draws nothing.
        if (bitmapHeight <= 0 || bitmapWidth <= 0 || dayCellWidth <= 0) {
            return;
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(mTypeface);
        Rect textBounds = new Rect();

        float padding = 5 * context.getResources().getDisplayMetrics().density;
        // Local copies shadow the static fields and turn the stored sizes into pixels with
        // scaledDensity.
        float primaryTextSize = MonthWidget.primaryTextSize * context.getResources().getDisplayMetrics().scaledDensity;
        float secondaryTextSize = MonthWidget.secondaryTextSize * context.getResources().getDisplayMetrics().scaledDensity;
        int[] rows = {R.id.raw1, R.id.raw2, R.id.raw3, R.id.raw4, R.id.raw5, R.id.raw6};
        // 2dp gap reused as the event pill inset, the pill spacing and the width trimmed from
        // event layouts.
        float todayIndicatorPadding = 2 * MonthWidget.density;
        // Runs from 0 to 41 over all rows, giving each cell's position in the Month before RTL
        // mirroring.
        int dayNumberIndex = 0;
        int gridColor = ColorUtil.addAlphaValue(mGridColor, alpha);
        float dayBorder = 1 * MonthWidget.density;

        for (int i = 0; i < 6; i++) {
            textPaint.setStyle(Paint.Style.FILL);
            // Each row bitmap is first filled with the translucent background, and then lines,
            // text and markers are drawn over it.
            textPaint.setColor(backgroundColor);

            Bitmap mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBitmap);
            RectF r = new RectF(0,
                    0,
                    width,
                    dayHeight);
            // Only the sixth row rounds its bottom corners, mirroring the rounded top corners of
            // the header background.
            if (i == 5) {
                Path path = new Path();
                path.moveTo(0, 0);
                float rad = 16 * MonthWidget.density;
                path.addRoundRect(r, new float[]{0, 0, 0, 0, rad, rad, rad, rad}, Path.Direction.CW);
                canvas.drawPath(path, textPaint);
            } else canvas.drawRect(r, textPaint);

            // grid style: 1 draws row lines, 2 column lines, 3 both
            if (mGridStyle == 1 || mGridStyle == 3) {
                textPaint.setColor(gridColor);
                textPaint.setStrokeWidth(0.5f * MonthWidget.density);
                // A line along the top edge of every row gives the horizontal separators,
                // including one under the weekday strip.
                canvas.drawLine(0, 0, width, 0, textPaint);
                textPaint.setColor(backgroundColor);
            }
            for (int j = 0; j < 7; j++) {
                int dayIndex = dayNumberIndex;
                // Mirrors the position in RTL: for example, the first cell of the first row uses
                // RTLMap[0] = 6, so that day is painted at the left edge.
                Day day = month.getDayAt(getIndex(dayIndex));
                boolean isToday = day.isCurrentDay() && day.isActiveMonth();
                float shiftLeft = j * dayWidth;

                // The last column gets no right-edge line, so lines appear only between columns.
                if (j < 6 && (mGridStyle == 2 || mGridStyle == 3)) {
                    textPaint.setColor(gridColor);
                    textPaint.setStrokeWidth(.5f * MonthWidget.density);
                    canvas.drawLine(shiftLeft + dayWidth, 0, shiftLeft + dayWidth, dayHeight, textPaint);
                }
                // Days outside the displayed month are drawn faded, at alpha 80 of 255.
                int dayTextAlpha = day.isActiveMonth() ? 255 : 80;


                textPaint.setTextSize(primaryTextSize);
                int mainDay = isHijri ? day.getHijriDay() : day.getGregorianDay();
                int secondaryDay = isHijri ? day.getGregorianDay() : day.getHijriDay();
                int secondaryMonth = isHijri ? day.getGregorianMonth() : day.getHijriMonth();
                // The secondary calendar's zero-based month plus one, the month number shown after
                // the slash in the secondary date.
                int hijriMonth = secondaryMonth + 1;

                String mainDayText = String.format(isHijri ? hijriLocale : gregorianLocale, "%d", mainDay);
                textPaint.getTextBounds(mainDayText, 0, mainDayText.length(), textBounds);
                textPaint.setColor(primaryTextColor);
                textPaint.setAlpha(dayTextAlpha);
                // Baseline for the main number: the top padding plus the measured glyph height, so
                // the digits sit fully inside the cell.
                float topText = padding + textBounds.height();
                // Subtracting the bounds' center from the cell's middle centers the text
                // horizontally, whatever the digit width.
                canvas.drawText(mainDayText, shiftLeft + (dayWidth * .5f) - textBounds.centerX(), topText, textPaint);

                if (showSecondaryDate) {
                    String gregDay;
                    // On the first day of the main month and on today's cell, the secondary date
                    // also carries its month, for example 14/9; other days show only the day.
                    if (mainDay == 1 || day.isCurrentDay()) {
                        gregDay = String.format(isHijri ? gregorianLocale : hijriLocale, "%d/%d", secondaryDay, hijriMonth);
                    } else {
                        gregDay = String.format(isHijri ? gregorianLocale : hijriLocale, "%d", secondaryDay);
                    }
                    textPaint.setTextSize(secondaryTextSize);
                    textPaint.getTextBounds(gregDay, 0, gregDay.length(), textBounds);
                    textPaint.setColor(secondaryTextColor);
                    textPaint.setAlpha(dayTextAlpha);
                    // Moves the baseline below the main number by the secondary text size plus one
                    // padding.
                    topText += textPaint.getTextSize() + padding;
                    canvas.drawText(gregDay, shiftLeft + (dayWidth * .5f) - textBounds.centerX(), topText, textPaint);
                }


                if (day.hasEvents()) {
                    topText += padding;

                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setTextSize(eventFontSize);
                    float strokeWidth = 0;

                    textPaint.setStrokeWidth(strokeWidth);
                    // Measures a sample word at the event font size only to get the height of one
                    // event line; that height sets the pill rows.
                    StaticLayout.Builder builder = StaticLayout.Builder.obtain("Title",
                            0,
                            5,
                            textPaint,
                            dayCellWidth);

                    StaticLayout mainEventTitle = builder.setEllipsize(TextUtils.TruncateAt.END).build();
                    // Counts how many event lines fit in the space left below the dates. For
                    // example, (100 - 50) / (14 + 2) truncates to 3.
                    int maxVisibleEventsCount = (int) ((dayHeight - (topText)) / (mainEventTitle.getHeight() + todayIndicatorPadding));

                    // With no room for a line, or with events hidden, a 10dp gray triangle in the
                    // cell's bottom-left corner marks that the day has events.
                    if (maxVisibleEventsCount <= 0 || hideEvents) {
                        float size = 10 * MonthWidget.density;
                        Path path = new Path();
                        path.moveTo(shiftLeft, dayHeight);
                        path.lineTo(shiftLeft, dayHeight - size);
                        path.lineTo(shiftLeft + size, dayHeight);
                        path.lineTo(shiftLeft, dayHeight);
                        path.close();

                        textPaint.setStyle(Paint.Style.FILL);
                        textPaint.setColor(Color.GRAY);
                        canvas.drawPath(path, textPaint);
                    } else {
                        int visibleEvents = 0;
                        RectF eventRectF = new RectF();
                        float eventRadius = 2 * MonthWidget.density;
                        // Events are drawn in the order they were attached to the day, which
                        // follows the sort in initEvents, until the count that fits is reached.
                        for (int k = 0; k < day.getEvents().size(); k++) {
                            if (visibleEvents == maxVisibleEventsCount) {
                                break;
                            }
                            CEvent event = (CEvent) day.getEvents().get(k);
                            String eventName = getEventTitle(context, event);

                            int color = event.getColor();
                            // The event color is darkened so the white title drawn on it stays
                            // readable.
                            color = ColorUtil.toDarkColor(color);
                            textPaint.getTextBounds(eventName, 0, eventName.length(), textBounds);
                            textPaint.setColor(color);
                            // This rect only supplies the translation origin; after translating,
                            // it is reset to the layout's size in local coordinates.
                            eventRectF.set(shiftLeft + dayBorder,
                                    topText,
                                    shiftLeft + dayWidth - todayIndicatorPadding - todayIndicatorPadding,
                                    topText + mainEventTitle.getHeight() + todayIndicatorPadding);
                            textPaint.setAlpha(dayTextAlpha);
                            // The title is limited to one ellipsized line, slightly narrower than
                            // the cell, so long names end with an ellipsis.
                            StaticLayout layout = StaticLayout.Builder.obtain(eventName,
                                            0,
                                            eventName.length(),
                                            textPaint,
                                            dayCellWidth - (int) todayIndicatorPadding)
                                    .setEllipsize(TextUtils.TruncateAt.END).setMaxLines(1)
                                    .build();
                            // save and restore keep the translation local to this pill, so later
                            // cells and markers draw in row coordinates.
                            canvas.save();

                            canvas.translate(eventRectF.left, eventRectF.top);
                            eventRectF.set(0, todayIndicatorPadding, layout.getWidth(), layout.getHeight());
                            canvas.drawRoundRect(eventRectF, eventRadius, eventRadius, textPaint);
                            textPaint.setColor(Color.WHITE);
                            layout.draw(canvas);
                            canvas.restore();
                            // Moves down one measured line height for the next pill.
                            topText += mainEventTitle.getHeight();

                            visibleEvents++;
                        }
                    }
                }


                if (isToday) {
                    // With both grid line sets drawn, the today outline uses square corners to
                    // match the grid; otherwise it uses a 5dp radius.
                    float radius = mGridStyle != 3 ? (5 * MonthWidget.density) : 0;
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeWidth(1.5f * MonthWidget.density);
                    textPaint.setColor(todayBackgroundColor);
                    // The outline is inset by 1dp on every side so its stroke stays inside the
                    // cell and doesn't overlap neighbouring grid lines.
                    canvas.drawRoundRect(new RectF(shiftLeft + dayBorder,
                                    dayBorder,
                                    shiftLeft + dayWidth - dayBorder,
                                    dayHeight - dayBorder),
                            radius,
                            radius,
                            textPaint);
                    textPaint.setStyle(Paint.Style.FILL);
                }
                dayNumberIndex++;
            }


            // Each row bitmap is a separate image view, so the six rows share the available height
            // through the layout.
            remoteViews.setImageViewBitmap(rows[i], mBitmap);


        }

    }

    /**
     * Renders the month title as a single centered bold line into a bitmap sized to the text. The
     * layout width is the measured text width plus 8dp on each side, so the bitmap fits the title
     * with a small margin.
     */
    private static void drawTitleView(Context context, RemoteViews remoteViews, String title) {
        float textSize = titleTextSize * context.getResources().getDisplayMetrics().scaledDensity;
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(mTypeface);
        textPaint.setFakeBoldText(true);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(title, 0, title.length(), textBounds);

        float padding = 8f * context.getResources().getDisplayMetrics().density;

        StaticLayout layout = StaticLayout.Builder.obtain(title,
                        0,
                        title.length(),
                        textPaint,
                        (int) (textBounds.width() + padding + padding))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setMaxLines(1)
                .build();
        Bitmap mBitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        // The layout keeps this paint and uses it when drawing, so the color set after building
        // still applies.
        textPaint.setColor(headerTextColor);
        layout.draw(canvas);
        remoteViews.setImageViewBitmap(R.id.image_month_text, mBitmap);
    }

    /**
     * Paints the short weekday names across the full widget width, one centered label per seventh,
     * in the same column order as the grid. The bitmap is 10 px taller than the text size, and the
     * baseline sits at the text size.
     */
    private static void drawWeekDays(Context context, RemoteViews remoteViews, int width) {
        float textSize = weekDaysFontSize * context.getResources().getDisplayMetrics().scaledDensity;
        int firstDayInWeek = Preferences.getFirstDayInWeek(context);
        // A stored first day of zero or less falls back to the default locale's first day of the
        // week.
        if (firstDayInWeek <= 0) {
            firstDayInWeek = Calendar.getInstance().getFirstDayOfWeek();
        }
        Paint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(textSize);
        mPaint.setStyle(Paint.Style.FILL);
        float height = 10 + textSize;
        float squareWidth = width * 1f;//the same width as the whole widget
        float squareSize = squareWidth;
        float singleDayWidth = width / 7f;
        float singleDayHeight = height;
        Bitmap mBitmap = Bitmap.createBitmap((int) squareSize, (int) singleDayHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mBitmap);

        mPaint.setColor(headerTextColor);

        // DateFormatSymbols indexes short names by Calendar day constants from SUNDAY (1) to
        // SATURDAY (7); the values from sortedDayOfWeek are used directly as those indices.
        String[] shortWeekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();

        mPaint.setTextSize(textSize);
        // draw the text content
        float offset = 0;
        float xPaddingOffset = singleDayWidth * .5f;

        int[] sortedDays = DateUtil.sortedDayOfWeek(firstDayInWeek);
        Rect textBounds = new Rect();


        for (int i = 0; i < 7; i++) {
            // getIndex with i below 7 reads the first row of RTLMap, so in RTL the labels reverse
            // exactly like the first week of the grid.
            String name = shortWeekdays[sortedDays[getIndex(i)]];
            mPaint.getTextBounds(name, 0, name.length(), textBounds);
            canvas.drawText(name,
                    offset + xPaddingOffset - textBounds.exactCenterX(),
                    textSize, mPaint);
            offset += singleDayWidth;
        }
        remoteViews.setImageViewBitmap(R.id.week_days_image, mBitmap);

    }

    /**
     * Attaches each event to every day of the month it belongs to. Calendar-provider events (type
     * 0) are matched by time overlap. App and Islamic events (types 1 and 2) are matched on their
     * start Julian day or by their recurrence rule. The Calendar objects are reused across
     * iterations.
     */
    private static void filterEventByDate(Context context, List events, Month month) {
        ArrayList<CAccount> cAccounts = CAccount.loadPrimaryAccounts(context);
        SharedPreferences prefs = Settings.getPrefs(context);
        // When true, provider events from any calendar are kept; otherwise only those whose
        // calendar id belongs to a primary account.
        boolean showHolidaysEvents = prefs.getBoolean("show_holidays_calendars", false);
        DateTime c2 = new DateTime();
        Calendar eventStartTime = new DateTime();
        Calendar eventEndTime = new DateTime();
        DateTime eventEndObj = new DateTime();
        RRule rRule = new RRule();

        try {
            for (Object object : events) {
                CEvent event = (CEvent) object;

                eventStartTime.setTimeInMillis(event.getStartTime());
                eventEndTime.setTimeInMillis(event.getEndTime());
                for (int d = 0; d < month.size(); d++) {
                    Day dayObj = month.getDayAt(d);

                    // c2 holds the day's time with milliseconds cleared and eventEndObj holds
                    // 23:59:59 of the same date, together giving the day's span for overlap
                    // checks.
                    c2.setTimeInMillis(dayObj.getTimeInMillis());
                    c2.set(Calendar.MILLISECOND, 0);

                    eventEndObj.setTimeInMillis(c2.getTimeInMillis());
                    eventEndObj.set(Calendar.HOUR_OF_DAY, 23);
                    eventEndObj.set(Calendar.MINUTE, 59);
                    eventEndObj.set(Calendar.SECOND, 59);
                    eventEndObj.set(Calendar.MILLISECOND, 0);

                    // event type 0: calendar provider instance, 1 and 2: app and islamic events
                    if (event.getType() == 0) {
                        if (showHolidaysEvents) {
                            if (isDateInRange(c2, eventEndObj, event)) {
                                dayObj.addEvent(event);
                            }
                            continue;
                        }

                        // The inner break stops after the first matching account, so a day
                        // receives a provider event at most once.
                        for (CAccount account : cAccounts) {
                            if (account.getCalID() == event.getCalendarId() && isDateInRange(c2, eventEndObj, event)) {
                                dayObj.addEvent(event);
                                break;
                            }
                        }
                    } else if (event.getType() == 1 || event.getType() == 2) {

                        // Day-of-month and month in the event's own calendar, used by the MONTHLY
                        // and YEARLY rules; both months are zero-based.
                        int day = event.getIsHijri() ? dayObj.getHijriDay() : dayObj.getGregorianDay();
                        int month1 = event.getIsHijri() ? dayObj.getHijriMonth() : c2.getMonth();

                        // The event's start day always matches. Later days match only through a
                        // non-empty RRULE, and days before the start are never matched.
                        if (c2.getJulianDay() == event.getStartDay()) {
                            dayObj.addEvent(event);
                        } else if (c2.getJulianDay() > event.getStartDay() &&
                                event.getRRule() != null &&
                                !event.getRRule().isEmpty()) {
                            rRule.setRRule(event.getRRule());
                            switch (rRule.getFreq()) {
                                // DAILY attaches the event to every grid day after its start day.
                                case "DAILY":
                                    dayObj.addEvent(event);
                                    break;
                                case "WEEKLY":
                                    // WEEKLY compares the day's DAY_OF_WEEK with each two-letter
                                    // BYDAY code; an unknown code maps to 0, which no Calendar
                                    // weekday equals.
                                    int currentDay = c2.get(Calendar.DAY_OF_WEEK);
                                    String byDay = rRule.getByDay();
                                    if (byDay != null && !byDay.isEmpty()) {
                                        String[] days = byDay.split(",");
                                        for (String str : days) {
                                            int day1;
                                            switch (str) {
                                                case "SU":
                                                    day1 = Calendar.SUNDAY;
                                                    break;
                                                case "MO":
                                                    day1 = Calendar.MONDAY;
                                                    break;
                                                case "TU":
                                                    day1 = Calendar.TUESDAY;
                                                    break;
                                                case "WE":
                                                    day1 = Calendar.WEDNESDAY;
                                                    break;
                                                case "TH":
                                                    day1 = Calendar.THURSDAY;
                                                    break;
                                                case "FR":
                                                    day1 = Calendar.FRIDAY;
                                                    break;
                                                case "SA":
                                                    day1 = Calendar.SATURDAY;
                                                    break;
                                                default:
                                                    day1 = 0;
                                            }
                                            if (currentDay == day1) {
                                                dayObj.addEvent(event);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case "MONTHLY":
                                    String byMonthDay = rRule.getByMonthDay();
                                    if (byMonthDay != null && !byMonthDay.isEmpty()) {
                                        // MONTHLY parses BYMONTHDAY as one integer and matches
                                        // days with that day-of-month number in the event's
                                        // calendar.
                                        int day1 = Integer.parseInt(byMonthDay);

                                        if (day1 == day) dayObj.addEvent(event);
                                    }
                                    break;
                                case "YEARLY":
                                    String byMonth = rRule.getByMonth();
                                    byMonthDay = rRule.getByMonthDay();
                                    if (byMonth != null && byMonthDay != null && !byMonth.isEmpty() && !byMonthDay.isEmpty()) {
                                        // YEARLY subtracts one from BYMONTH to compare with the
                                        // zero-based month. For example, BYMONTH=9 and
                                        // BYMONTHDAY=1 on a Hijri event match Hijri month index 8,
                                        // day 1.
                                        int m = Integer.parseInt(byMonth) - 1;
                                        int d1 = Integer.parseInt(byMonthDay);
                                        if (m == month1 && d1 == day) {
                                            dayObj.addEvent(event);
                                        }
                                    }
                                    break;
                            }

                        }
                    }

                }

            }
        } catch (RuntimeException e) {
            // Any runtime failure, such as a number that won't parse, ends processing of the
            // remaining events, while days keep the events already attached.
            e.printStackTrace();
        }

    }

    /**
     * Mode 1 selects the Hijri calendar action and any other value the Gregorian one.
     */
    private static String getAction(int displayMode) {
        return displayMode == 1 ?
                "com.selrelio.action.SHOW_HIJRI_CALENDAR" :
                "com.selrelio.action.SHOW_GREGORIAN_CALENDAR";
    }

    /**
     * TextUtils.isEmpty also covers a null title; the leading space keeps the text off the left
     * edge of the colored pill.
     */
    private static String getEventTitle(Context context, CEvent event) {
        if (TextUtils.isEmpty(event.getTitle())) {

            return " " + context.getString(R.string.no_title_label);
        }

        return " " + event.getTitle();
    }

    /**
     * Used for both the weekday strip and the grid, so the two stay in the same column order.
     */
    private static int getIndex(int index) {
        return isRTL ? RTLMap[index] : index;
    }

    /**
     * Queries calendar-provider instances from midnight of the day before the first grid day to
     * 23:59:59 of the last grid day, so leading and trailing days of adjacent months are covered.
     */
    private static ArrayList getInstances(Context context, Month month) {
        Calendar beginTime = new DateTime();
        Calendar endTime = new DateTime();
        long monthStartTime = month.getDayAt(0).getTimeInMillis() - DateUtils.DAY_IN_MILLIS;
        long monthEndTime = month.getDayAt(month.size() - 1).getTimeInMillis();


        beginTime.setTimeInMillis(monthStartTime);
        endTime.setTimeInMillis(monthEndTime);
        beginTime.set(Calendar.HOUR_OF_DAY, 0);
        beginTime.set(Calendar.MINUTE, 0);
        beginTime.set(Calendar.SECOND, 0);
        endTime.setTimeInMillis(monthEndTime);
        endTime.set(Calendar.HOUR_OF_DAY, 23);
        endTime.set(Calendar.MINUTE, 59);
        endTime.set(Calendar.SECOND, 59);


        return CalendarReader.getInstances(context, beginTime.getTimeInMillis(), endTime.getTimeInMillis());
    }

    /**
     * Opens MainActivity in the widget's primary calendar mode and passes the shown month's
     * first-day time so the app can jump to it.
     */
    private static PendingIntent getPendingIntent(Context context, long millis) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(getAction(isHijri ? 1 : 2));
        intent.putExtra("go_to_date_millis", millis);
        return PendingIntent.getActivity(context, 0, intent, Utils.getPendingIntentFlags());
    }

    /**
     * Merges calendar-provider instances, Islamic events and stored app events into one list,
     * sorts it, and lets filterEventByDate attach the matches to the month's days.
     * SaudiEvents.getEvent is given each day of the grid directly.
     */
    private static void initEvents(Context context, Month month) {
        List instances = getInstances(context, month);
        List dbEvents = null;

        // try-with-resources closes the database handler; a failure only leaves the stored events
        // out.
        try (DatabaseHandler handler = new DatabaseHandler(context)) {
            dbEvents = handler.getEvents();
        } catch (Exception e) {
            // stored events are optional
        }

        List finalEvents = new ArrayList<>();

        if (instances != null && !instances.isEmpty()) {
            finalEvents.addAll(instances);
        }

        List islamicEvents = IslamicEvent.getEvents(context);
        finalEvents.addAll(islamicEvents);

        if (dbEvents != null && dbEvents.size() > 0) {
            finalEvents.addAll(dbEvents);
        }

        for (int i = 0; i < month.size(); i++) {
            Day day = month.getDayAt(i);
            SaudiEvents.getEvent(context, day);
        }

        // Collections.sort needs mutually comparable elements; the resulting order decides which
        // events appear first when a cell has room for only a few.
        Collections.sort(finalEvents);

        filterEventByDate(context, finalEvents, month);
    }

    /**
     * Builds the title text for the displayed month, tints the four navigation icons with the
     * header text color, and wires each icon to its broadcast or activity.
     */
    private static void initNavBar(Context context, RemoteViews remoteViews) {
        // convert(true) is called before the Hijri month and year are read, as in
        // setToFirstDayOfMonth.
        dateTime.convert(true);
        String hijriMonth = context.getResources().getStringArray(R.array.short_months)[dateTime.getHijriMonth()];
        int hijriYear = dateTime.getHijriYear();
        Locale hijriNumberLocale = Settings.getHijriNumberLocale(context);
        Locale gregorianNumberLocale = Settings.getGregorianNumberLocale(context);

        int month = (isHijri ? dateTime.getHijriMonth() : dateTime.getMonth()) + 1;

        // With the month number option on, the title gets the one-based month in parentheses,
        // formatted with the calendar's digit locale.
        String mntStr = showMonthNumber ? String.format(isHijri ? hijriNumberLocale : gregorianNumberLocale, "(%d)", month) : "";

        SharedPreferences preferences = Preferences.getPrefs(context);
        int type = Preferences.strToInt(preferences, "gregorian_months_names", 0);
        // Preference value 1 takes the Gregorian month name from the Arabic names array; any other
        // value formats the month with the pattern MMM.
        String monthName = type == 1 ? context.getResources().getStringArray(R.array.gregorian_month_name_in_arabic)[dateTime.getMonth()]
                : dateTime.toString("MMM");

        // The format puts the month name, the optional number and a space before the year of the
        // primary calendar.
        String title = isHijri ? String.format(hijriNumberLocale, "%s%s %d", hijriMonth, mntStr, hijriYear)
                :
                String.format(gregorianNumberLocale, "%s%s %d", monthName, mntStr, dateTime.getYear());

        int mWidgetHeaderColor = headerTextColor;
        drawTitleView(context, remoteViews, title);
        remoteViews.setInt(R.id.img_prev, "setColorFilter", mWidgetHeaderColor);
        remoteViews.setInt(R.id.img_next, "setColorFilter", mWidgetHeaderColor);
        remoteViews.setInt(R.id.img_today, "setColorFilter", mWidgetHeaderColor);
        remoteViews.setInt(R.id.img_settings, "setColorFilter", mWidgetHeaderColor);

        int PENDING_FLAGS = Utils.getPendingIntentFlags();

        Intent backIntent = new Intent(context, WidgetsUpdateReceiver.class);
        backIntent.setAction("com.selrelio.action.MONTH_WIDGET_PREV");
        // Request codes 14 to 17 are distinct, so the four pending intents stay separate even with
        // the same flags.
        PendingIntent actionNext = PendingIntent.getBroadcast(context, 14, backIntent, PENDING_FLAGS);
        remoteViews.setOnClickPendingIntent(R.id.img_prev, actionNext);

        Intent nextIntent = new Intent(context, WidgetsUpdateReceiver.class);
        nextIntent.setAction("com.selrelio.action.MONTH_WIDGET_NEXT");
        PendingIntent actionBack = PendingIntent.getBroadcast(context, 15, nextIntent, PENDING_FLAGS);
        remoteViews.setOnClickPendingIntent(R.id.img_next, actionBack);

        Intent todayIntent = new Intent(context, WidgetsUpdateReceiver.class);
        todayIntent.setAction("com.selrelio.action.MONTH_WIDGET_TODAY");
        PendingIntent pendingIntentToday = PendingIntent.getBroadcast(context, 16, todayIntent, PENDING_FLAGS);
        remoteViews.setOnClickPendingIntent(R.id.img_today, pendingIntentToday);

        Intent settingsIntent = new Intent(context, MonthWidgetConfigure.class);
        settingsIntent.setAction("month_widget_settings");
        PendingIntent pendingSettingsIntent = PendingIntent.getActivity(context, 17, settingsIntent, PENDING_FLAGS);
        remoteViews.setOnClickPendingIntent(R.id.img_settings, pendingSettingsIntent);

    }

    /**
     * Loads every appearance setting from preferences into the static fields read by the drawing
     * methods, so it must run before onDraw. It derives the 0–255 alpha from the opacity
     * percentage and applies it to the background and header colors.
     */
    private static void initPrefs(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        float scaleDensity = context.getResources().getDisplayMetrics().scaledDensity;
        SharedPreferences prefs = Settings.getPrefs(context);
        calendarColor = prefs.getInt("mw_background_color", Color.WHITE);
        primaryTextColor = prefs.getInt("mw_primary_text_color", Color.parseColor("#737373"));
        secondaryTextColor = prefs.getInt("mw_secondary_text_color", Color.parseColor("#FF6969"));
        headerBackgroundColor = prefs.getInt("mw_header_background_color", Color.parseColor("#4caf50"));
        headerTextColor = prefs.getInt("mw_header_text_color", Color.WHITE);
        todayBackgroundColor = prefs.getInt("mw_today_background_color", Color.parseColor("#4caf50"));
        todayTextColor = prefs.getInt("mw_today_text_color", Color.WHITE);
        showSecondaryDate = prefs.getBoolean("mw_show_secondary_date", true);
        // The primary calendar is Hijri when the stored value is 0, which is also the default.
        isHijri = Preferences.strToInt(prefs, "mw_primary_calendar", 0) == 0;
        hideEvents = prefs.getBoolean("mw_hide_events", false);
        int mOpacityLevel = Preferences.strToInt(prefs, "mw_opacity_level", 100);

        primaryTextSize = Preferences.strToInt(prefs, "mw_font_size", 15);
        weekDaysFontSize = Preferences.strToInt(prefs, "mw_week_days_font_size", 11);
        titleTextSize = Preferences.strToInt(prefs, "mw_title_font_size", 15);
        // Only the event size is converted to pixels here; the other sizes are scaled where they
        // are drawn.
        eventFontSize = Preferences.strToInt(prefs, "mw_event_font_size", 11) * scaleDensity;

        secondaryTextSize = primaryTextSize * .7f;

        // Integer math on the percentage: 100 gives 255, and 50 gives 12750 / 100 = 127.
        alpha = mOpacityLevel * 255 / 100;
        backgroundColor = ColorUtil.addAlphaValue(calendarColor, alpha);
        headerBackgroundColor = ColorUtil.addAlphaValue(headerBackgroundColor, alpha);

        isRTL = context.getResources().getBoolean(R.bool.right_to_left);

        showMonthNumber = prefs.getBoolean("display_month_number", false);

        mGridColor = prefs.getInt("mw_grid_color", Color.LTGRAY);
        mGridStyle = Preferences.strToInt(prefs, "mw_grid_style", 3);

        mTypeface = ViewUtil.getDefTypeface(context, "mw_font_id", Preferences.strToInt(prefs, "font_family_id", -1));


        hijriLocale = Settings.getHijriNumberLocale(context);
        gregorianLocale = Settings.getGregorianNumberLocale(context);
    }

    public static boolean isCurrentDate() {
        return monthIncrementValue == 0;
    }

    /**
     * Decides whether an event falls on the day spanned by c2 and eventEndObj. All-day events
     * compare the day's Julian day number with the event's start and end days, with both ends
     * inclusive. Timed events use an overlap test, so an event running from 23:00 to 01:00 counts
     * on both days. Adding the same raw offset to all four times doesn't change the overlap
     * result.
     */
    private static boolean isDateInRange(DateTime c2, DateTime eventEndObj, CEvent event) {
        long offset = TimeZone.getDefault().getRawOffset();
        if (event.getAllDay()) {
            int eventStart = event.getStartDay();
            int eventEnd = event.getEndDay();
            // The fractional Julian day for c2's date and time is rounded up to a whole day number
            // to compare with the event's stored day numbers.
            int currentDate = (int) Math.ceil(DateTime.getJulianDay(
                    c2.getYear(), c2.getMonth() + 1, c2.getDay(),
                    c2.getHourOfDay(), c2.getMinute(), c2.getSecond()));
            return currentDate <= eventEnd && currentDate >= eventStart;
        } else {
            long time1 = c2.getTimeInMillis() + offset;
            long time2 = eventEndObj.getTimeInMillis() + offset;

            long eventStartTime = event.getBegin() + offset;
            long eventEndTime = event.getEnd() + offset;

            return time1 <= eventEndTime && time2 >= eventStartTime;
        }
    }

    public static void nextMonth() {
        monthIncrementValue += 1;
    }

    /**
     * Turns the widget's dp size into pixels, builds the month, loads its events, and draws the
     * title, weekday strip, header background and day grid.
     */
    private static void onDraw(Context context, RemoteViews remoteViews) {
        Configuration config = context.getResources().getConfiguration();
        boolean mIsLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Landscape uses the maximum width and minimum height, portrait the minimum width and
        // maximum height.
        int mDrawWidth = mIsLandscape ? sMaxWidth : sMinWidth;
        int mDrawHeight = mIsLandscape ? sMinHeight : sMaxHeight;


        // Before the host reports a size, the options are zero, so nothing is drawn and the views
        // keep their previous bitmaps.
        if (mDrawWidth <= 0 || mDrawHeight <= 0)
            return;


        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mDrawWidth, displayMetrics);
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mDrawHeight, displayMetrics);


        Month mCurrentMonth = new Month(dateTime, isHijri);
        // Events must be attached before drawMonthView, which reads each day's event list.
        initEvents(context, mCurrentMonth);
        initNavBar(context, remoteViews);

        // The grid gets the widget height minus this fixed 80dp header. For example, at density 2
        // a 400dp widget gives 800 - 160 = 640 px, and rows of 106 px.
        float headerHeight = 40 * density + 16 * density + 24 * density;
        drawWeekDays(context, remoteViews, width);
        drawHeaderBackground(context, remoteViews, width, headerHeight);
        drawMonthView(context, remoteViews, mCurrentMonth, width, height - headerHeight);

    }

    public static void prevMonth() {
        monthIncrementValue -= 1;
    }

    /**
     * Moves calendar to the first day of the displayed month in the primary calendar, shifted by
     * monthIncrementValue. It starts from the current time on every call, so the offset is always
     * counted from today's month.
     */
    private static void setToFirstDayOfMonth(Context context, DateTime calendar) {
        int adjustDaysNumber = Preferences.getHijriAdjustmentValue(context);
        int firstDayInWeek = Preferences.getFirstDayInWeek(context);
        // As in the weekday strip, zero or less means the locale's first day of the week.
        if (firstDayInWeek <= 0) {
            firstDayInWeek = Calendar.getInstance().getFirstDayOfWeek();
        }
        // Local copy of the static flag, read once for the branch below.
        boolean isHijri = MonthWidget.isHijri;

        calendar.setTimeInMillis(System.currentTimeMillis());
        if (isHijri) {
            calendar.convert(true);
            int hY = calendar.getHijriYear();
            int hM = calendar.getHijriMonth();
            // Sets the calendar to the Gregorian date of day 1 of the current Hijri month, and
            // then moves by whole Hijri months.
            DateTime.toGregorian(calendar, hY, hM, 1);

            calendar.addHMonths(monthIncrementValue);
            DateTime.setAdjustmentValue(adjustDaysNumber);
            DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(context));
            calendar.setFirstDayOfWeek(firstDayInWeek);
            calendar.convert(false);


        } else {
            // The Gregorian branch sets day 1 and adds the offset. For example, an offset of -1
            // gives the first of the previous month, with the time then set to midnight.
            calendar.set(Calendar.DATE, 1);
            calendar.add(Calendar.MONTH, monthIncrementValue);
            DateTime.setAdjustmentValue(adjustDaysNumber);
            DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(context));
            calendar.setFirstDayOfWeek(firstDayInWeek);
            calendar.convert(true);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * Rebuilds one widget: it sets the locale, loads settings, reads the size options, positions
     * dateTime and draws, then makes a tap on the grid open the app at the shown month. The static
     * fields are overwritten for each widget id, so every instance is drawn from the same shared
     * settings.
     */
    static void updateAppWidget(Context prefContext, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The locale-adjusted context is used for all resources and strings below.
        Context context = LocaleHelper.setLocale(prefContext);

        int[] rtlMap = {
                6, 5, 4, 3, 2, 1, 0,
                13, 12, 11, 10, 9, 8, 7,
                20, 19, 18, 17, 16, 15, 14,
                27, 26, 25, 24, 23, 22, 21,
                34, 33, 32, 31, 30, 29, 28,
                41, 40, 39, 38, 37, 36, 35};
        RTLMap = rtlMap;

        initPrefs(context);

        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.month_widget_layout);

        Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        sMinWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        sMaxHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        sMaxWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        sMinHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        setToFirstDayOfMonth(context, dateTime);

        onDraw(context, mRemoteViews);

        // dateTime now holds the first day of the displayed month, which becomes the date the app
        // opens at.
        mRemoteViews.setOnClickPendingIntent(R.id.month_layout, getPendingIntent(context, dateTime.getTimeInMillis()));

        appWidgetManager.updateAppWidget(appWidgetId, mRemoteViews);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Stores the new size bounds, then redraws the widget right away to fit them.
        sMaxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        sMinWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        sMinHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        sMaxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id is redrawn in turn through the same shared static state.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
