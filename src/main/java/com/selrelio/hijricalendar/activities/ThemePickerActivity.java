/*
 * Shows every theme in the mThemes table as a swipeable live calendar preview and saves the one
 * the user picks into preferences. The ViewPager's ThemeAdapter inflates one preview per table row
 * and colours its CalendarView, toolbar and week header from that row. Page changes refresh the "<
 * n of total >" indicator, and a menu action opens a number picker that jumps to a page. Clicking
 * a preview writes the current page's colours into SharedPreferences, sends a local THEME_CHANGED
 * broadcast and closes the activity. Every page is built from the single shared dateTime field.
 */
package com.selrelio.hijricalendar.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.CalendarView;
import com.selrelio.hijricalendar.customViews.NumberPicker;
import com.selrelio.hijricalendar.customViews.WeekView;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class ThemePickerActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    private LayoutInflater mInflater;
    private SharedPreferences mPrefs;
    private TextView mPageIndicatorText;
    private AlertDialog mGoToDialog;
    private Locale mTimeLocale;
    /**
     * Shared by every preview page and by the title; instantiateItem resets its day to 1 before
     * each use, and getDateTitle reads its month and year.
     */
    private DateTime dateTime = new DateTime();
    /**
     * Toolbar title for every preview; built once in onCreate and read by initHeaderTheme for each
     * page header.
     */
    private String mTitle;
    /**
     * One row per theme, each holding 15 strings in the column order listed below. Colours must be
     * strings that Color.parseColor accepts, and the flag and grid style columns must parse as
     * integers, or applyTheme throws. Rows are indexed by pager position, so page 0 is the first
     * row and the table length (14) is the page count.
     */
    private final String[][] mThemes = {
            // {primaryTextColor, secondaryTextColor, backgroundColor, inactiveColor,
            // toTodayBackgroundColor, todayTextColor, activeCellColor, activeTextColor,
            // currentDayColor, currentDayTextColor, isDarkTheme, gridStyle, gridColor,
            //  secondaryTextColor2,
            //  statusBarAlphaColor}
            // currentDayColor => also the preview toolbar and week header background
            // currentDayTextColor => also the preview week header text color
            // isDarkTheme => 0 for the light base theme, else dark
            // gridColor => dates separators color

            {"#000000", "#D75200", "#FFFFFF", "#D3D3D3", "#FFF3D0", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#4caf50", "#FFFFFF", "0", "3", "#CCCCCC", "#D75200", "#ffab00"},
            {"#FFFFFF", "#E29600", "#292929", "#3C3C3C", "#F9FFCF", "#000000", "#000000",
                    "#FFFFFF",
                    "#1F1F1F", "#FFFFFF", "1", "3", "#555555", "#E29600", "#ffab00"},
            {"#FFFFFF", "#B27447", "#3F3F3F", "#535050", "#F9FFCF", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#B27447", "#FFFFFF", "1", "0", "#737373", "#B27447", "#ffab00"},
            {"#000000", "#D75200", "#FFFFFF", "#D3D3D3", "#FFF3D0", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#A35D12", "#FFFFFF", "0", "3", "#CCCCCC", "#D75200", "#ffab00"},
            {"#000000", "#D75200", "#FFFFFF", "#D3D3D3", "#FFF3D0", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#1099A3", "#FFFFFF", "0", "3", "#CCCCCC", "#D75200", "#ffab00"},
            {"#000000", "#D75200", "#FFFFFF", "#D3D3D3", "#FFF3D0", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#673ab7", "#FFFFFF", "0", "3", "#CCCCCC", "#D75200", "#ffab00"},
            {"#000000", "#D75200", "#FFFFFF", "#D3D3D3", "#FFF3D0", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#B73A3A", "#FFFFFF", "0", "3", "#CCCCCC", "#D75200", "#ffab00"},
            {"#000000", "#D75200", "#FFFFFF", "#D3D3D3", "#FFF3D0", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#607d8b", "#FFFFFF", "0", "3", "#CCCCCC", "#D75200", "#ffab00"},
            {"#000000", "#D75200", "#FFFFFF", "#D3D3D3", "#FFF3D0", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#ff5722", "#FFFFFF", "0", "3", "#CCCCCC", "#D75200", "#ffab00"},
            {"#000000", "#D75200", "#FFFFFF", "#D3D3D3", "#FFF3D0", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#000000", "#FFFFFF", "0", "3", "#CCCCCC", "#D75200", "#ffab00"},
            {"#000000", "#D75200", "#FFFFFF", "#D3D3D3", "#FFF3D0", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#7A11A3", "#FFFFFF", "0", "3", "#CCCCCC", "#D75200", "#ffab00"},


            {"#CF1A45", "#FFFFFF", "#2D2D2D", "#2D2D2D", "#CF1A45", "#FFFFFF", "#0F7D99",
                    "#FFFFFF",
                    "#2D2D2D", "#FFFFFF", "1", "0", "#CCCCCC", "#FFFFFF", "#ffab00"},
            {"#CCE53C", "#FFFFFF", "#0C101F", "#0E1427", "#CCE53C", "#000000", "#0F7D99",
                    "#FFFFFF",
                    "#0C101F", "#FFFFFF", "0", "0", "#CCCCCC", "#FFFFFF", "#ffab00"},
            {"#D75200", "#FFFFFF", "#1E4446", "#133638", "#D75200", "#FFFFFF", "#0F7D99",
                    "#FFFFFF",
                    "#1E4446", "#FFFFFF", "0", "0", "#BABABA", "#FFFFFF", "#ffab00"},
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppTheme.handleWallpaperTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.month_widget_theme_picker_layout);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        AppTheme.updateTaskDescription(this);
        mTimeLocale = Settings.getTimeNumberLocale(this);
        viewPager = findViewById(R.id.view_pager);
        mPageIndicatorText = findViewById(R.id.page_indicator_text);
        mPrefs = Preferences.getPrefs(this);
        mInflater = LayoutInflater.from(this);
        viewPager.setAdapter(new ThemeAdapter());
        viewPager.addOnPageChangeListener(this);
        // Shows "< 1 of 14 >" at start, since the indicator reads the pager's current item, which
        // is 0 here.
        updatePageNumber(0);
        mTitle = getDateTitle();
        setTitle(R.string.themes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.theme_picker_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.go_to_date) {
            // Opens the jump dialog, then still falls through to the superclass handler.
            goToPage();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Every preview page has this activity as its click listener; only a view with the
        // main_layout id applies a theme. The theme saved is the pager's current page, which
        // applyTheme reads itself.
        if (v.getId() == R.id.main_layout) {
            applyTheme();
            // Listeners of the local THEME_CHANGED action are told after the preferences edit has
            // been queued, and then the picker closes.
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.example.action.THEME_CHANGED"));
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updatePageNumber(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void applyTheme() {
        // The pager position is the row index into mThemes, e.g. indicator "< 3 of 14 >" is item 2
        // and the third row.
        int index = viewPager.getCurrentItem();
        String[] theme = mThemes[index];
        int primaryTextColor = Color.parseColor(theme[0]);
        int secondaryTextColor = Color.parseColor(theme[1]);
        int secondaryTextColor2 = Color.parseColor(theme[13]);
        int backgroundColor = Color.parseColor(theme[2]);
        int inactiveColor = Color.parseColor(theme[3]);
        int toTodayBackgroundColor = Color.parseColor(theme[4]);
        int todayTextColor = Color.parseColor(theme[5]);
        int activeCellColor = Color.parseColor(theme[6]);
        int activeTextColor = Color.parseColor(theme[7]);
        int currentDayColor = Color.parseColor(theme[8]);
        int currentDayTextColor = Color.parseColor(theme[9]);
        int gridColor = Color.parseColor(theme[12]);
        // Column 11 goes back into a string preference, so "3" is stored as "3" after the integer
        // round-trip; column 10 maps "0" to "light" and any other number to "dark".
        int gridStyle = Integer.parseInt(theme[11]);
        String mode = Integer.parseInt(theme[10]) == 0 ? "light" : "dark";

        // colorPrimary takes the currentDayColor column, the same value the preview uses for its
        // toolbar and week header. All keys go into one edit, and apply() saves it asynchronously.
        mPrefs.edit()
                .putInt("colorPrimary", currentDayColor)
                .putInt("currentBackgroundColor", toTodayBackgroundColor)
                .putInt("currentTextColor", todayTextColor)
                .putInt("primaryTextColor", primaryTextColor)
                .putInt("secondaryTextColor", secondaryTextColor)
                .putInt("secondaryTextColor2", secondaryTextColor2)
                .putInt("selectedCellColor", activeCellColor)
                .putInt("selectedTextColor", activeTextColor)
                .putInt("backgroundColor", backgroundColor)
                .putInt("inactiveMonthColor", inactiveColor)
                .putInt("gridColor", gridColor)
                .putString("base_theme", mode)
                .putString("calendar_grid_style", String.valueOf(gridStyle))
                .apply();
    }

    private String getCountText(int position) {
        String ofLabel = getResources().getString(R.string.of_label);
        // Formats with the time-number locale; callers pass a 1-based number, e.g. 2 with 14
        // themes gives "< 2 ", the of_label text, then " 14 >".
        return String.format(mTimeLocale, "< %d %s %d >",
                position, ofLabel, mThemes.length);
    }

    private String getDateTitle() {
        // Short month names come from the default locale's DateFormatSymbols and are indexed
        // directly by dateTime.getMonth(), so that value must lie within the array. The year's
        // digits use the Gregorian number locale.
        String monthName = new DateFormatSymbols().getShortMonths()[dateTime.getMonth()];
        int year = dateTime.getYear();
        return String.format(Settings.getGregorianNumberLocale(this), "%s %d", monthName, year);
    }

    private void goToPage() {
        // The dialog and its picker are built once and reused, so the picker keeps its last chosen
        // value between openings.
        if (mGoToDialog == null) {
            final NumberPicker numberPicker = new NumberPicker(this);
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(mThemes.length);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(numberPicker);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picker is 1-based and pager items are 0-based, so choosing 5 scrolls
                    // smoothly to item 4.
                    int value = numberPicker.getValue() - 1;
                    viewPager.setCurrentItem(value, true);
                }
            });
            mGoToDialog = builder.create();
        }
        mGoToDialog.show();
    }

    private void updatePageNumber(int position) {
        // Takes the pager's current item plus one, e.g. item 0 shows "< 1 of 14 >".
        String countText = getCountText(viewPager.getCurrentItem() + 1);
        mPageIndicatorText.setText(countText);
    }

    /**
     * Colours the preview toolbar and week header with the currentDayColor column and the week
     * labels with currentDayTextColor. It also fixes the week text size at 10, sets the shared
     * title and inflates the main menu into the preview toolbar.
     */
    private void initHeaderTheme(View view, String[] theme) {
        int currentDayColor = Color.parseColor(theme[8]);
        int currentDayTextColor = Color.parseColor(theme[9]);
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        WeekView weekView = view.findViewById(R.id.week_layout);
        weekView.setTextSize(10);
        toolbar.setBackgroundColor(currentDayColor);
        weekView.setBackgroundColor(currentDayColor);
        weekView.setTextColor(currentDayTextColor);
        toolbar.setTitle(mTitle);
        toolbar.inflateMenu(R.menu.menu_main);
    }

    /**
     * Builds each page on demand from the matching mThemes row. The page view itself is the key
     * object: destroyItem removes it, and isViewFromObject compares it by identity.
     */
    private class ThemeAdapter extends PagerAdapter {

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mThemes.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated with attachToRoot false because the view is added to the container
            // explicitly below.
            final View itemView = mInflater.inflate(
                    R.layout.calendar_preview_layout, container, false);
            itemView.setOnClickListener(ThemePickerActivity.this);
            CalendarView calendarView = itemView.findViewById(R.id.calendar_view);
            // Resets the shared date to the first of its month before handing it to the calendar,
            // so every page starts from the same day whatever earlier pages did.
            dateTime.set(Calendar.DAY_OF_MONTH, 1);
            dateTime.convert(true);
            // Preview mode with non-Hijri dates and no plus sign, reminders or events, so the page
            // shows only the theme's colours over the calendar grid.
            calendarView.setIsHijri(false);
            calendarView.setIsPreview(true);
            calendarView.showPlusSign(false);
            calendarView.setShowReminders(false);
            calendarView.setShowEvents(false);
            calendarView.setShowInAppEvents(false);
            calendarView.setTheme(mThemes[position]);
            calendarView.setCalendar(dateTime);

            // Add the page view to the view group
            container.addView(itemView);

            // Header theming runs after the view is attached to the container and uses the mTitle
            // set in onCreate.
            initHeaderTheme(itemView, mThemes[position]);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View v, @NonNull Object o) {
            return v == o;
        }
    }
}
