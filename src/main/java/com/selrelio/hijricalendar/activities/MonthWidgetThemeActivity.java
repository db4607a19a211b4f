/*
 * Lets the user page through a fixed table of month-widget color themes, shows each as a preview
 * of the current Hijri month drawn into bitmaps, and saves the chosen row to preferences. For each
 * page the adapter calls initMonthWidgetPreview. It loads that row's colors into activity fields,
 * moves the shared dateTime to the first day of the current Hijri month, and then onDraw paints
 * the header, title, weekday row and six week rows. Because the colors and dateTime are shared
 * fields overwritten by every page, each page is drawn in full before the next one is set up.
 * Saving happens from the save menu item or a click on a view with id R.id.root. It writes the
 * current page's row, sends a local broadcast and closes the activity.
 */
package com.selrelio.hijricalendar.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.NumberPicker;
import com.selrelio.hijricalendar.databinding.MonthWidgetPreviewLayoutBinding;
import com.selrelio.hijricalendar.datetime.Day;
import com.selrelio.hijricalendar.datetime.Month;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Serves as the click listener for every preview page and as the pager's page-change listener,
 * which keeps the indicator text current.
 */
public class MonthWidgetThemeActivity extends AppCompatActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener {
    private LayoutInflater mInflater;
    private Locale mHijriLocale;
    private Locale mGregorianLocale;
    private Locale mTimeLocale;
    /**
     * Fixed to true, so date conversions here work on the Hijri side and the nav-bar title uses
     * the Hijri month and year.
     */
    private final boolean isHijri = true;
    private Typeface mTypeface;
    /**
     * Each row holds nine strings in the column order listed, and a row's index is its pager
     * position. Color columns must parse with Color.parseColor. Column 5 is a decimal alpha from 0
     * to 255. The page count, the adapter size and the go-to picker's maximum all use
     * mThemes.length, so adding a row adds a page everywhere.
     */
    private final String[][] mThemes = {
            /*
             # background, primary text, secondary text, today border, today text, opacity,
               header background, header text, grid color
             */
            {"#FFFFFF", "#000000", "#FF6969", "#4caf50", "#FFFFFF", "255", "#4caf50", "#FFFFFF", "#DDDDDD"},// 1
            {"#FFFFFF", "#000000", "#FF6969", "#0087C1", "#FFFFFF", "255", "#0087C1", "#FFFFFF", "#DDDDDD"},// 2
            {"#FFFFFF", "#000000", "#FF6969", "#B90000", "#FFFFFF", "255", "#B90000", "#FFFFFF", "#DDDDDD"},// 3
            {"#FFFFFF", "#000000", "#FF6969", "#009E91", "#FFFFFF", "255", "#009E91", "#FFFFFF", "#DDDDDD"},// 4
            {"#FFFFFF", "#000000", "#FF6969", "#9E3F00", "#FFFFFF", "255", "#9E3F00", "#FFFFFF", "#DDDDDD"},// 5
            {"#FFFFFF", "#000000", "#FF6969", "#FF5722", "#FFFFFF", "255", "#FF5722", "#FFFFFF", "#DDDDDD"},// 6
            {"#FFFFFF", "#000000", "#FF6969", "#A35D12", "#FFFFFF", "255", "#A35D12", "#FFFFFF", "#DDDDDD"},// 7
            {"#FFFFFF", "#000000", "#FF6969", "#000000", "#FFFFFF", "255", "#000000", "#FFFFFF", "#DDDDDD"},// 8
            {"#FFFFFF", "#000000", "#FF6969", "#607D8B", "#FFFFFF", "255", "#607D8B", "#FFFFFF", "#DDDDDD"},// 9
            {"#BF06A9", "#FFFFFF", "#B3B3B3", "#FFFFFF", "#FFFFFF", "102", "#BF06A9", "#FFFFFF", "#DDDDDD"},// 10
            {"#000000", "#FFFFFF", "#E2E2E2", "#FFFFFF", "#FFFFFF", "200", "#000000", "#FFFFFF", "#4F4F4F"},// 11
            {"#CF5050", "#FFFFFF", "#E2E2E2", "#FFFFFF", "#FFFFFF", "150", "#CF5050", "#FFFFFF", "#DDDDDD"},// 12
            {"#FF876B", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#FD7859", "255", "#545D66", "#FFFFFF", "#FFAF9D"}, // 13
            {"#0C101F", "#CCE53C", "#FFFFFF", "#CCE53C", "#000000", "255", "#0C101F", "#FFFFFF", "#141C3A"}, // 14
            {"#292929", "#FFFFFF", "#E29600", "#E29600", "#FFFFFF", "255", "#292929", "#FFFFFF", "#474747"}, // 15
            {"#113459", "#FFFFFF", "#F58200", "#F58200", "#FFFFFF", "255", "#113459", "#E0E0E0", "#224870"}, // 16
            {"#6F1671", "#FFFFFF", "#BBBBBB", "#FFFFFF", "#FFFFFF", "255", "#6F1671", "#E0E0E0", "#802682"}, // 17
            {"#FFFFFF", "#555555", "#FF6969", "#555555", "#FFFFFF", "255", "#FFFFFF", "#555555", "#DDDDDD"},// 18
            {"#000000", "#FFFFFF", "#E2E2E2", "#FFFFFF", "#000000", "0", "#000000", "#FFFFFF", "#CCCCCC"},// 19
            {"#FFF0E8", "#442C2E", "#442C2E", "#442C2E", "#FFFFFF", "255", "#FFF0E8", "#442C2E", "#C2B6B0"},// 20
            {"#344955", "#E0E0E0", "#E0E0E0", "#F9AA33", "#FFFFFF", "255", "#344955", "#E0E0E0", "#3E5A6A"},// 21
            {"#FFC752", "#0251BA", "#C5283D", "#266BAB", "#FFFFFF", "255", "#FFC752", "#0251BA", "#E19F16"},// 22
            {"#505760", "#FFD18E", "#FFD18E", "#FFD18E", "#FFFFFF", "255", "#505760", "#FFD18E", "#40464E"},// 23
            {"#364012", "#FEA500", "#FEA500", "#FEA500", "#FFFFFF", "255", "#364012", "#FEA500", "#465317"},// 24
            {"#FFFFFF", "#ED447E", "#ED447E", "#ED447E", "#FFFFFF", "255", "#FFFFFF", "#ED447E", "#DDDDDD"} // 25
    };
    /**
     * Set by initTheme for the page being drawn and read by the draw methods. Column 4, the today
     * text color, is not loaded into a field; only apply reads it.
     */
    private int primaryTextColor;
    private int secondaryTextColor;
    private int todayBackgroundColor;
    private int headerBackgroundColor;
    private int headerTextColor;
    private int backgroundColor;
    private int mGridColor;
    /**
     * Raw 0–255 value from column 5. It is applied to the background, header background and grid
     * colors, not to the text colors.
     */
    private int alpha;
    private boolean isRTL;
    private ViewPager mViewPager;
    private TextView pageCountText;
    private AlertDialog mGoToDialog;
    /**
     * Shared by every page and reset by setToFirstDayOfMonth before each preview is drawn.
     */
    private final DateTime dateTime = new DateTime();

    /**
     * Reads the row at the pager's current item, not the row of any particular view.
     */
    private void apply() {
        int currentPosition = mViewPager.getCurrentItem();
        String[] items = mThemes[currentPosition];
        // Colors are stored as ints, but opacity is stored as a string percentage from getOpacity.
        // For example, alpha 150 is stored as "58".
        Preferences.getPrefs(this).edit()
                .putInt("mw_background_color", getColor(items, 0))
                .putInt("mw_primary_text_color", getColor(items, 1))
                .putInt("mw_secondary_text_color", getColor(items, 2))
                .putInt("mw_today_background_color", getColor(items, 3))
                .putInt("mw_today_text_color", getColor(items, 4))
                .putString("mw_opacity_level", "" + getOpacity(items))
                .putInt("mw_header_background_color", getColor(items, 6))
                .putInt("mw_header_text_color", getColor(items, 7))
                .putInt("mw_grid_color", getColor(items, 8)).apply();
        // SharedPreferences.apply updates the in-memory values at once, so anything reading the
        // prefs on this broadcast sees the new theme.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.selrelio.action.MONTH_WIDGET_SETTINGS_CHANGED"));
        finish();
    }

    /**
     * Fills a maxWidth by maxHeight bitmap with the header color. Below Android S the top two
     * corners are rounded by 16dp. On S and later a plain rectangle is drawn.
     */
    private void drawHeaderBackground(Context context, @NonNull MonthWidgetPreviewLayoutBinding binding,
                                      int maxWidth, float maxHeight) {
        // The float height is truncated, so a height of 160.7px gives a 160px bitmap.
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, (int) maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(headerBackgroundColor);
        RectF rectF = new RectF(0, 0, maxWidth, maxHeight);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            canvas.drawRect(rectF, paint);
        } else {
            Path path = new Path();
            path.moveTo(rectF.left, rectF.top);
            // 16dp in pixels. At density 2 this is 32px.
            float radius = 16 * context.getResources().getDisplayMetrics().density;
            float[] radii = new float[8];
            // The radii array holds x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the first four slots round the top edge.
            radii[0] = radius;
            radii[1] = radius;
            radii[2] = radius;
            radii[3] = radius;
            radii[4] = 0;
            radii[5] = 0;
            radii[6] = 0;
            radii[7] = 0;
            path.addRoundRect(rectF, radii, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }
        binding.widget1.headerBackgroundImg.setImageBitmap(bitmap);
    }

    /**
     * Draws six row bitmaps, each width by cellHeight, into raw1 to raw6. Across the rows it reads
     * days 0 to 41 from month.getDayAt in row-major order. For example, width 560 and height 640
     * give cellWidth 80 and cellHeight about 106.67, and each bitmap is truncated to 106px high.
     */
    private void drawMonthView(Context context, @NonNull MonthWidgetPreviewLayoutBinding binding, Month month,
                               float width, float height) {
        float cellWidth = width / 7.0f;
        float cellHeight = height / 6.0f;

        // One paint is reused for fills, lines, text and borders, so its style, color, alpha and
        // stroke width are set again before each use.
        Paint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(mTypeface);

        Rect textRect = new Rect();
        float density = context.getResources().getDisplayMetrics().density;
        float padding = density * 5;
        // Both density reads come from this activity, because onDraw passes the activity as the
        // context, so padding and density use the same scale.
        density = this.getResources().getDisplayMetrics().density;
        float scale = this.getResources().getDisplayMetrics().scaledDensity;
        float textSizeDay = scale * 12;
        float textSizeDate = scale * 11;
        int[] imageIds = {R.id.raw1, R.id.raw2, R.id.raw3, R.id.raw4,
                R.id.raw5, R.id.raw6};
        // Keeps the 1.5dp border of today's cell off the bitmap's top and bottom edges.
        float borderInset = 1 * density;
        final int _gridColor = ColorUtil.addAlphaValue(mGridColor, alpha);
        // Runs across all rows, unlike i, so the seventh cell of row 0 is followed by day 7 in row
        // 1.
        int _index = 0;
        for (int index = 0; index < 6; index++) {
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(backgroundColor);
            Bitmap bitmap = Bitmap.createBitmap((int) width, (int) cellHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            RectF rectF = new RectF(0, 0, width, cellHeight);
            // The last row gets its bottom two corners rounded by 16dp, matching the header's top
            // corners. Radii slots 4 to 7 are bottom-right and bottom-left.
            if (index == 5) {
                Path path = new Path();
                path.moveTo(0, 0);
                float radius = 16 * context.getResources().getDisplayMetrics().density;
                float[] radii = new float[8];
                radii[0] = 0;
                radii[1] = 0;
                radii[2] = 0;
                radii[3] = 0;
                radii[4] = radius;
                radii[5] = radius;
                radii[6] = radius;
                radii[7] = radius;
                path.addRoundRect(rectF, radii, Path.Direction.CW);
                canvas.drawPath(path, textPaint);
            } else {
                canvas.drawRect(rectF, textPaint);
            }
            // Rows 0 to 4 get a separator at their top edge; row 5 gets none.
            if (index < 5) {
                textPaint.setColor(_gridColor);
                textPaint.setStrokeWidth(0.5f * density);
                canvas.drawLine(0, 0, width, 0, textPaint);
                textPaint.setColor(backgroundColor);
            }
            // Vertical lines are drawn only at the left edge of columns 1 to 6, so the outer edges
            // stay unlined.
            for (int i = 0; i < 7; i++) {
                float x = (i * cellWidth);
                if (i > 0) {
                    textPaint.setColor(_gridColor);
                    textPaint.setStrokeWidth(0.5f * density);
                    canvas.drawLine(x, 0, x, cellHeight, textPaint);
                }
                Day day = month.getDayAt(_index);
                final boolean isToday = day.isCurrentDay() && day.isActiveMonth();
                final boolean isActiveMonth = day.isActiveMonth();
                // Days outside the displayed month are drawn faded
                final int alpha = isActiveMonth ? 255 : 80;
                textPaint.setTextSize(textSizeDay);
                int d1 = day.getHijriDay();
                int d2 = day.getGregorianDay();
                // getGregorianMonth() is raised by one before display, so a returned 0 prints as
                // 1.
                int m2 = day.getGregorianMonth() + 1;
                String gregorianDate;
                // The digits follow the Hijri number locale from Settings.
                String hijriDate = String.format(mHijriLocale, "%d", d1);

                textPaint.getTextBounds(hijriDate, 0, hijriDate.length(), textRect);
                textPaint.setColor(primaryTextColor);
                // setColor also replaces the alpha, so the fade is applied after it.
                textPaint.setAlpha(alpha);
                // Centers the text on the cell. With x 160, cellWidth 80 and textRect.centerX() 9,
                // X = 160 + 40 - 9 = 191.
                float X = x + cellWidth * .5f - textRect.centerX();
                float Y = textRect.height() + padding;
                canvas.drawText(hijriDate, X, Y, textPaint);
                // On the first Hijri day or the current day the Gregorian date shows as day/month,
                // such as "5/3"; otherwise it shows the day alone. This test ignores
                // isActiveMonth.
                if (d1 == 1 || day.isCurrentDay()) {
                    gregorianDate = String.format(mGregorianLocale, "%d/%d", d2, m2);
                } else {
                    gregorianDate = String.format(mGregorianLocale, "%d", d2);
                }
                textPaint.setTextSize(textSizeDate);
                textPaint.getTextBounds(gregorianDate, 0, gregorianDate.length(), textRect);
                textPaint.setColor(secondaryTextColor);
                textPaint.setAlpha(alpha);
                X = x + cellWidth * .5f - textRect.centerX();
                // The second baseline sits one text size plus padding below the first. With a
                // bounds height of 24, padding 10 and size 22, Y goes 34 and then 66.
                Y += textPaint.getTextSize() + padding;
                canvas.drawText(gregorianDate, X, Y, textPaint);
                // Only today inside the displayed month is outlined. Afterwards the style returns
                // to FILL so the next row's background fill is not drawn as an outline.
                if (isToday) {
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeWidth(1.5f * density);
                    textPaint.setColor(todayBackgroundColor);
                    // A corner radius of 0 makes this a square-cornered border.
                    canvas.drawRoundRect(new RectF(x, borderInset, x + cellWidth, cellHeight - borderInset),
                            0, 0, textPaint);
                    textPaint.setStyle(Paint.Style.FILL);
                }
                _index++;
            }
            // If a row id is not found, that row is skipped instead of throwing.
            final ImageView imageView = binding.root.findViewById(imageIds[index]);
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Renders the title as a single centered line in a bitmap. The bitmap is as wide as the text
     * bounds plus 8dp padding on each side, and as tall as the built layout.
     */
    private void drawTitleView(Context context, MonthWidgetPreviewLayoutBinding binding, String text) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        float padding = 8 * context.getResources().getDisplayMetrics().density;
        float textSize = 14 * scale;
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(mTypeface);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // A bounds width of 120px with 16px padding gives w = 152.
        int w = (int) (bounds.width() + padding + padding);
        int h;
        StaticLayout layout;
        StaticLayout.Builder builder;
        builder = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, w);
        builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
        // Keeps the bitmap height to one line of text.
        builder.setMaxLines(1);
        layout = builder.build();
        w = layout.getWidth();
        h = layout.getHeight();
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(bitmap);
        // The layout draws with this same TextPaint, so setting the color after build still takes
        // effect in layout.draw.
        textPaint.setColor(headerTextColor);
        layout.draw(canvas);
        binding.widget1.imageMonthText.setImageBitmap(bitmap);
    }

    /**
     * Draws seven short weekday names in equal columns. The first day comes from preferences, or
     * from the default Calendar when the stored value is 0 or less.
     */
    private void drawWeekDaysView(Context context, @NonNull MonthWidgetPreviewLayoutBinding binding,
                                  int maxWidth) {
        float scale = getResources().getDisplayMetrics().scaledDensity;
        float textSize = 10 * scale;
        int firstDay = Preferences.getFirstDayInWeek(context);
        if (firstDay <= 0)
            firstDay = Calendar.getInstance().getFirstDayOfWeek();
        Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The bitmap is 10px taller than the text size, and the baseline sits at textSize, which
        // leaves 10px below it for descenders.
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, (int) (10 + textSize),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        textPaint.setColor(headerTextColor);
        // Weekday names use the default locale, not the number locales used for digits.
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // getShortWeekdays is indexed by Calendar day constants, with index 0 empty, so the values
        // from sortedDayOfWeek are used as those constants.
        String[] dayNames = symbols.getShortWeekdays();
        textPaint.setTextSize(textSize);
        String text;
        Rect bounds = new Rect();
        int[] daysOfWeek = DateUtil.sortedDayOfWeek(firstDay);
        float width = (maxWidth / 7.0f);
        float X;
        for (int i = 0; i < 7; i++) {
            text = dayNames[daysOfWeek[i]];
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // Column center. With maxWidth 560 the column is 80px wide, so column 2 is centered at
            // X = 200.
            X = (i * width) + (width * 0.5f);
            canvas.drawText(text, X - bounds.exactCenterX(), textSize, textPaint);
        }
        binding.widget1.weekDaysImage.setImageBitmap(bitmap);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a malformed entry.
     */
    private int getColor(String[] bag, final int index) {
        return Color.parseColor(bag[index]);
    }

    /**
     * Integer percent, truncated: 102 → 40, 150 → 58, 200 → 78, 0 → 0, 255 → 100.
     */
    private int getOpacity(String[] bag) {
        return (Integer.parseInt(bag[5]) * 100) / 255;
    }

    /**
     * Formats one-based position, the of_label string and the total, such as "< 3 … 25 >", with
     * digits in the time locale.
     */
    private String getPageCountText() {
        return String.format(mTimeLocale, "< %d %s %d >",
                (mViewPager.getCurrentItem() + 1),
                getString(R.string.of_label),
                mThemes.length);
    }

    /**
     * The dialog is built once and reused, so the picker keeps its last value between openings.
     * Its range is 1 to mThemes.length.
     */
    private void goToPage() {
        if (mGoToDialog == null) {
            NumberPicker picker = new NumberPicker(this);
            picker.setMinValue(1);
            picker.setMaxValue(mThemes.length);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(picker);
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                        int value = picker.getValue();
                        value -= 1; // Dec because index is 0 based.
                        mViewPager.setCurrentItem(value, true);
                    });
            mGoToDialog = builder.create();
        }
        mGoToDialog.show();
    }

    /**
     * Must run before setupUi, because the adapter inflates pages with mInflater and draws text
     * with mTypeface.
     */
    private void init() {
        mInflater = LayoutInflater.from(this);
        Resources res = getResources();
        mTypeface = ViewUtil.getDefTypeface(this);
        isRTL = res.getBoolean(R.bool.right_to_left);
        ViewUtil.initActivityToolBar(this);
        setTitle(null);
    }

    /**
     * Runs before setupUi, because the page indicator and the first previews read these locales.
     */
    private void initLocales() {
        mTimeLocale = Settings.getTimeNumberLocale(this);
        mHijriLocale = Settings.getHijriNumberLocale(this);
        mGregorianLocale = Settings.getGregorianNumberLocale(this);
    }

    /**
     * The theme must load before drawing. The date is reset because dateTime is shared and
     * initNavBar converts it again.
     */
    private void initMonthWidgetPreview(View parent, int position) {
        initTheme(position);
        setToFirstDayOfMonth(this, dateTime);
        MonthWidgetPreviewLayoutBinding binding = MonthWidgetPreviewLayoutBinding.bind(parent);
        onDraw(this, binding);
    }

    /**
     * Builds the title from the short month name at getHijriMonth() in R.array.short_months,
     * followed by the Hijri year in the Hijri number locale. For month index 8 and year 1445 the
     * title is the ninth entry followed by " 1445".
     */
    private void initNavBar(Context context,
                            @NonNull MonthWidgetPreviewLayoutBinding binding) {
        dateTime.convert(isHijri);
        Resources resources = context.getResources();
        final String[] shortMonth = resources.getStringArray(R.array.short_months);
        String inactiveLabel = "";
        int month = dateTime.getHijriMonth();
        String monthText = shortMonth[month];
        int year = dateTime.getHijriYear();
        Locale numLocale = isHijri ? Settings.getHijriNumberLocale(context)
                : Settings.getGregorianNumberLocale(context);
        String monthNumber;
        if (isHijri) {
            SharedPreferences prefs = Preferences.getPrefs(context);
            int categoryIndex = Preferences.strToInt(prefs, "gregorian_months_names", 0);
            if (categoryIndex != 1) {
                monthNumber = dateTime.toString("MMM");
            } else {
                String[] months = resources.getStringArray(R.array.gregorian_month_name_in_arabic);
                monthNumber = months[dateTime.getMonth()];
            }
        } else {
            monthNumber = dateTime.toString("MMM");
        }
        String title = String.format(numLocale, "%s%s %d",
                monthText, inactiveLabel, year);

        int textColor = headerTextColor;
        drawTitleView(context, binding, title);
        // Tints the four nav icons with the header text color so they match the title.
        binding.widget1.imgPrev.setColorFilter(textColor);
        binding.widget1.imgNext.setColorFilter(textColor);
        binding.widget1.imgToday.setColorFilter(textColor);
        binding.widget1.imgSettings.setColorFilter(textColor);
    }

    /**
     * Parses one row into the color fields. Only the background and header background are combined
     * with column 5 through ColorUtil.addAlphaValue.
     */
    private void initTheme(int position) {
        String[] items = mThemes[position];
        int background = Color.parseColor(items[0]);
        primaryTextColor = Color.parseColor(items[1]);
        secondaryTextColor = Color.parseColor(items[2]);
        todayBackgroundColor = Color.parseColor(items[3]);
        headerBackgroundColor = Color.parseColor(items[6]);
        headerTextColor = Color.parseColor(items[7]);
        mGridColor = Color.parseColor(items[8]);
        alpha = Integer.parseInt(items[5]);
        backgroundColor = ColorUtil.addAlphaValue(background, alpha);
        headerBackgroundColor = ColorUtil.addAlphaValue(headerBackgroundColor, alpha);
    }

    /**
     * The preview has a fixed size of 280 by 400dp whatever the screen. The header takes 40 + 16 +
     * 24 = 80dp and the six rows share the remaining 320dp. At density 2 this gives a 560px width,
     * a 160px header and 640px for the rows.
     */
    private void onDraw(Context context, @NonNull MonthWidgetPreviewLayoutBinding binding) {
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                280.0f, d);
        int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                400.0f, d);
        // Month is built before initNavBar converts dateTime again.
        Month currentMonth = new Month(dateTime, isHijri);
        initNavBar(context, binding);
        float density = d.density;
        final float headerHeight = (40.0f * density) + (16.0f * density) + (24.0f * density);
        drawHeaderBackground(context, binding, maxWidth, headerHeight);
        drawWeekDaysView(context, binding, maxWidth);
        float height = maxHeight - headerHeight;
        drawMonthView(context, binding, currentMonth, maxWidth, height);
    }

    /**
     * Sets dateTime to now, converts it to Hijri, then uses toGregorian to move it to day 1 of
     * that Hijri month. It then sets the adjustment, calendar type and first weekday, and converts
     * back with convert(false). setAdjustmentValue and setIslamicCalendarType are called on the
     * class, not on this instance.
     */
    private void setToFirstDayOfMonth(Context context, DateTime dateTime) {
        final int hijriAdjustment = Preferences.getHijriAdjustmentValue(context);
        final int startDay = Preferences.getFirstDayInWeek(context);
        dateTime.setTimeInMillis(System.currentTimeMillis());
        dateTime.convert(isHijri);
        DateTime.toGregorian(dateTime, dateTime.getHijriYear(), dateTime.getHijriMonth(), 1);
        DateTime.setAdjustmentValue(hijriAdjustment);
        DateTime.setIslamicCalendarType(
                Preferences.getIslamicCalendarType(MonthWidgetThemeActivity.this));
        dateTime.setFirstDayOfWeek(startDay);
        dateTime.convert(false);
    }

    /**
     * Needs init to have run first, since setting the adapter can instantiate pages at once.
     */
    private void setupUi() {
        pageCountText = findViewById(R.id.page_indicator_text);
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(new ThemePagerAdapter());
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        showHideNavButtons();
        pageCountText.setText(getPageCountText());
    }

    /**
     * Only refreshes the page indicator text.
     */
    private void showHideNavButtons() {
        String pageCount = getPageCountText();
        pageCountText.setText(pageCount);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Preview pages are given this activity as their click listener, so a click on a view with
        // id R.id.root saves the current theme.
        if (id == R.id.root) {
            apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppTheme.handleWallpaperTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.month_widget_theme_picker_layout);
        if (!AppTheme.isInitialized)
            AppTheme.initialize(this);
        // Locales and init run before setupUi, because the first pages are drawn while setupUi
        // attaches the adapter.
        initLocales();
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateTaskDescription(this);
        AppTheme.updateActionBarColor(this);
        init();
        setupUi();
    }

    // Here we inflate the menu; this adds items to the action bar if it's present
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_menu, menu);
        MenuItem item = menu.findItem(R.id.goTo_action);
        // Shows the go-to item on this screen.
        if (item != null)
            item.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        if (id == R.id.save_action) {
            apply();
            return true;
        }
        if (id == R.id.goTo_action) {
            goToPage();
            return true;
        }
        // Home closes the activity and still falls through to the superclass call.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //Empty
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Empty
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the "< n … total >" text in step with swipes and go-to jumps.
        showHideNavButtons();
    }

    /**
     * Each page is inflated and drawn when instantiated. POSITION_NONE makes notifyDataSetChanged
     * rebuild every page.
     */
    private class ThemePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the preview layout's root to be a RelativeLayout; any other root
            // throws ClassCastException.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            return mThemes.length;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated without attaching, then added by hand below, so the layout params come from
            // the container.
            View parent = mInflater.inflate(R.layout.month_widget_preview_layout, container, false);
            initMonthWidgetPreview(parent, position);
            parent.setOnClickListener(MonthWidgetThemeActivity.this);
            container.addView(parent);
            return parent;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * position is the page's offset from the center, in page widths. Pages beyond ±1 are hidden,
     * and nearer pages shrink and fade toward 85% size and 50% opacity.
     */
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();
            final int pageHeight = page.getHeight();
            if (position < -1 || position > 1) {
                // This page is way off-screen.
                page.setAlpha(0);
            } else {
                final float MIN_SCALE = 0.85f;
                final float MIN_ALPHA = 0.5f;
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // With width 1000, height 1600 and scale 0.85, horzMargin is 75 and vertMargin is
                // 120. A page to the right then shifts by -75 + 60 = -15px.
                final float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                final float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Offset the page to account for the shrink
                if (position < 0) {
                    page.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    page.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                page.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            }
        }
    }
}
