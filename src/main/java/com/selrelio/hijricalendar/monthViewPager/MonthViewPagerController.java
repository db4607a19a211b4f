/*
 * Each page is a CalendarView bound to one month, found by its distance from page 500, which holds
 * mCalendar's month. onPageSelected turns the same distance into the action bar title and a
 * subtitle naming the months of the other calendar. Events from DatabaseHandler and IslamicEvent
 * are merged into one list that every page shares. update() and setCalendar() change this shared
 * state and then rebind every page.
 */
package com.selrelio.hijricalendar.monthViewPager;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.CalendarView;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.IslamicEvent;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Drives a ViewPager2 of month pages with the month shown in the action bar title. The
 * single-month form of SplitMonthViewPagerController, without its event list and toolbar: day
 * taps are handled by each CalendarView itself.
 */
public class MonthViewPagerController extends ViewPager2.OnPageChangeCallback {

    /**
     * Picks Hijri or Gregorian month steps for paging, titles and subtitles.
     */
    private final boolean mIsHijri;
    private final AppCompatActivity mContext;
    /**
     * Centre date. Position 500 maps to its month, and setCalendar() replaces it.
     */
    private DateTime mCalendar;

    private final ViewPager2 mViewPager;

    /**
     * One list handed to every page on bind; update() rebuilds it.
     */
    private List mReminders;

    /**
     * Passed to each CalendarView on bind; setViewMode() alone does not rebind pages.
     */
    private int mViewMode;

    private SharedPreferences mPrefs;
    private DatabaseHandler mReminderData;
    private CalendarMonthAdapter mAdapter;

    /**
     * mMonths and mFullMonths point to the same array (see loadDateResource).
     */
    private String[] mMonths;
    private String[] mFullMonths;
    private String[] mGregorianMonths;
    private String[] mFullGregorianMonths;
    /**
     * Used instead of the locale's names when gregorian_months_names is 1.
     */
    private String[] mGregorianArabicMonths;

    private boolean mShowSecondaryDate;

    /**
     * The pager's context is cast to AppCompatActivity, so the pager must live in one.
     */
    public MonthViewPagerController(ViewPager2 viewPager, boolean isHijri) {
        mIsHijri = isHijri;
        mViewPager = viewPager;
        mContext = (AppCompatActivity) viewPager.getContext();
        mShowSecondaryDate = Settings.showSecondaryDate(mContext);

        init();
    }

    /**
     * A stored 0 falls back to the default locale's first day of the week.
     */
    private int getFirstDayOfWeek() {
        int weekStart = Preferences.getFirstDayInWeek(mContext);
        if (weekStart == 0) {
            weekStart = Calendar.getInstance().getFirstDayOfWeek();
        }
        return weekStart;
    }

    private int getHijriAdjustmentValue() {
        return Preferences.getHijriAdjustmentValue(mContext);
    }

    /**
     * In Gregorian mode the two parameters are a Gregorian year and month. The subtitle names the
     * other calendar's month on day 1 and the month after it: Hijri day 1 falling in December 2024
     * gives "December 2024 - January 2025", while March 2025 gives "March - April 2025".
     */
    private String getSubTitle(int hijriYear, int hijriMonth, boolean isArabic) {
        DateTime date = new DateTime();
        if (mIsHijri) {
            date.setH(hijriYear, hijriMonth, 1);
            // Month and year are read right after this call as the Gregorian date of that Hijri
            // day 1.
            date.convert(false);

            int gregorianMonth = date.getMonth();
            int year2 = date.getYear();
            String str;
            if (isArabic) {
                str = mGregorianArabicMonths[gregorianMonth];
            } else {
                str = mFullGregorianMonths[gregorianMonth];
            }

            gregorianMonth = gregorianMonth + 1;

            // The first year is printed only when the span crosses a year end.
            if (gregorianMonth > 11) {
                str += String.format(AppTheme.sHijriLocale, " %d", year2);
                year2++;
                gregorianMonth %= 12;
            }
            str += " - " + (isArabic ? mGregorianArabicMonths[gregorianMonth]
                    : mFullGregorianMonths[gregorianMonth]);
            return String.format(AppTheme.sHijriLocale, "%s %d", str, year2);
        } else {
            // Calendar.set(year, month, date): the parameters are Gregorian here.
            date.set(hijriYear, hijriMonth, 1);
            date.convert(true);

            int hijriMonth2 = date.getHijriMonth();
            int year2 = date.getHijriYear();
            // Hijri names have no Arabic alternative; the same array is used either way.
            String str = mFullMonths[hijriMonth2];
            hijriMonth2 = hijriMonth2 + 1;

            if (hijriMonth2 > 11) {
                str += String.format(AppTheme.sGregorianLocale, " %d", year2);
                year2++;
                hijriMonth2 %= 12;
            }
            str += " - " + mFullMonths[hijriMonth2];
            return String.format(AppTheme.sGregorianLocale, "%s %d", str, year2);
        }
    }

    /**
     * Same order as the twin: the page callback is registered before initAdapter's
     * setCurrentItem, so setTitle runs then and needs the month names, mPrefs, mCalendar and
     * mAdapter already set.
     */
    private void init() {
        initPrefs();
        updateSwipeDirection();
        loadDateResource();
        mViewPager.registerOnPageChangeCallback(this);
        loadReminderData();
        initCalendar();
        initAdapter();
    }

    /**
     * Starts on the middle page (500 of 1000).
     */
    private void initAdapter() {
        mAdapter = new CalendarMonthAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mAdapter.getOffset(), false);
    }

    /**
     * Starts at the current time, with the first day of week applied before the conversion.
     */
    private void initCalendar() {
        mCalendar = new DateTime();
        mCalendar.setFirstDayOfWeek(getFirstDayOfWeek());
        mCalendar.convert(true);
    }

    /**
     * Must run before updateSwipeDirection, which reads mPrefs.
     */
    private void initPrefs() {
        if (mPrefs == null) {
            mPrefs = Settings.getPrefs(mContext);
        }
    }

    private void loadDateResource() {
        mMonths = mFullMonths = mContext.getResources().getStringArray(R.array.months2);

        // Default-locale Gregorian names: short ones for titles, full ones for subtitles.
        DateFormatSymbols dfs = new DateFormatSymbols();
        mGregorianMonths = dfs.getShortMonths();
        mFullGregorianMonths = dfs.getMonths();
        mGregorianArabicMonths = mContext.getResources().getStringArray(R.array.gregorian_month_name_in_arabic);
    }

    /**
     * A null from getEvents becomes an empty list; the Islamic events are then added to whichever
     * list mReminders holds.
     */
    private void loadReminderData() {
        mReminderData = new DatabaseHandler(mContext);
        mReminders = mReminderData.getEvents();
        if (mReminders == null) {
            mReminders = new ArrayList();
        }

        mReminders.addAll(IslamicEvent.getEvents(mContext));
    }

    /**
     * Does nothing without an action bar. An empty subtitle, or the secondary date turned off,
     * clears the subtitle so an earlier one does not stay.
     */
    private void setTitle(String title, String subTitle) {
        ActionBar actionBar = mContext.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            if (!TextUtils.isEmpty(subTitle) && mShowSecondaryDate) {
                actionBar.setSubtitle(subTitle);
            } else {
                actionBar.setSubtitle(null);
            }
        }
    }

    private void updateSwipeDirection() {
        // Any nonzero value makes paging vertical.
        int hor = Preferences.strToInt(mPrefs, "month_view_swipe_direction", 0);
        mViewPager.setOrientation(hor != 0 ? ViewPager2.ORIENTATION_VERTICAL : ViewPager2.ORIENTATION_HORIZONTAL);
    }

    public DateTime getCalendar() {
        return mCalendar;
    }

    /**
     * Must match CalendarMonthAdapter.getOffset.
     */
    public int getOffset() {
        return 500;
    }

    public ViewPager2 getViewPager() {
        return mViewPager;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        setTitle(position);
    }

    /**
     * Jumps back to the offset page so the new date becomes the centre page, and rebinds all
     * pages.
     */
    public void setCalendar(DateTime calendar) {
        mCalendar = calendar;
        // Selecting the page already shown reports no page change, so the title is set directly on
        // the next line.
        mViewPager.setCurrentItem(mAdapter.getOffset(), true);
        setTitle(mViewPager.getCurrentItem());
        // Pages already bound still show months around the old centre until they rebind.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Position 505 with a centre of Hijri month 8 of 1446 gives 8 + 1446*12 + 5 = 17365, that is
     * month 1 (17365 % 12) of year 1447 (17365 / 12).
     */
    public void setTitle(int position) {
        DateTime calender = mAdapter.getCalendar();
        int page = position - mAdapter.getOffset(); // relative to start date
        int hYear = calender.getHYear();
        int hMonth = calender.getHMonth();
        boolean isMonthNo = mPrefs.getBoolean("display_month_number", false);
        boolean isArabic = Preferences.strToInt(mPrefs, "gregorian_months_names", 0) == 1;
        String title, subTitle;
        if (mIsHijri) {
            // Counts months since year 0 so the offset can cross year ends.
            hMonth += hYear * 12 + page;
            int month = hMonth % 12;
            int year = hMonth / 12;
            title = "";
            subTitle = getSubTitle(year, month, isArabic);
            // The title stays empty if the month has no entry in the name array.
            if (month < mMonths.length && month >= 0) {
                if (isMonthNo) {
                    title = String.format(AppTheme.sHijriLocale, "%s(%d) %d", mMonths[month], month + 1, year);
                } else {
                    title = String.format(AppTheme.sHijriLocale, "%s %d", mMonths[month], year);
                }
            }
        } else {
            DateTime date = new DateTime();
            date.setTimeInMillis(calender.getTimeInMillis());
            // Calendar.add clamps the day, so Jan 31 plus one month lands in February, and the
            // month read here is still right.
            date.add(Calendar.MONTH, page);
            int month = date.getMonth();
            int year = date.getYear();
            subTitle = getSubTitle(year, month, isArabic);

            if (isMonthNo) {
                // Shows the name, the 1-based month number and the year, for example "Mar(3)
                // 2025".
                title = String.format(AppTheme.sGregorianLocale, "%s(%d) %d", isArabic ? mGregorianArabicMonths[month] : mGregorianMonths[month], month + 1, year);
            } else {
                title = String.format(AppTheme.sGregorianLocale, "%s %d", isArabic ? mGregorianArabicMonths[month] : mGregorianMonths[month], year);
            }
        }
        setTitle(title, subTitle);
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
    }

    /**
     * Reapplies changed settings. The static DateTime adjustment and calendar type are set before
     * pages rebind so they use the new values.
     */
    public void update() {
        // The events are fetched again and the list is replaced rather than appended to before the
        // Islamic events are added.
        mShowSecondaryDate = Settings.showSecondaryDate(mContext);

        mReminders = mReminderData.getEvents();
        if (mReminders == null) {
            mReminders = new ArrayList();
        }
        mReminders.addAll(IslamicEvent.getEvents(mContext));
        updateSwipeDirection();
        DateTime.setAdjustmentValue(getHijriAdjustmentValue());
        DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(mContext));
        // The Hijri fields follow a changed adjustment or calculation type.
        mCalendar.convert(true);
        // Rebound pages copy this first day of the week in getTimeByPagePosition.
        mCalendar.setFirstDayOfWeek(getFirstDayOfWeek());
        mAdapter.notifyDataSetChanged();
    }

    public class CalendarMonthAdapter extends RecyclerView.Adapter<CalendarMonthAdapter.MyViewHolder> {

        public int getOffset() {
            return 500;
        }

        @Override
        public int getItemCount() {
            // Positions 0..999 cover months from 500 before the centre to 499 after it.
            return 1000;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            CalendarView calendarView = holder.calendarView;
            // Holders are recycled, so each bind sets every input again.
            calendarView.setViewMode(mViewMode);
            calendarView.setReminders(mReminders);
            calendarView.setIsHijri(mIsHijri);
            calendarView.setCalendar(getTimeByPagePosition(position));
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Built in code with the shared prefs and sized to fill the page.
            CalendarView calendarView = new CalendarView(mContext, mPrefs);
            calendarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new MyViewHolder(calendarView);
        }

        /**
         * Maps a pager position to the first day of its month at midnight. Position 500 is
         * mCalendar's month.
         */
        private DateTime getTimeByPagePosition(int page) {
            page = page - getOffset(); // relative to start date
            DateTime date = new DateTime();
            date.setFirstDayOfWeek(mCalendar.getFirstDayOfWeek());
            date.setTimeInMillis(mCalendar.getTimeInMillis());
            if (mIsHijri) {
                // Moves date to day 1 of mCalendar's Hijri month, then steps page Hijri months, so
                // the Gregorian day 1 is never used.
                DateTime.toGregorian(date, mCalendar.getHYear(), mCalendar.getHMonth(), 1);
                date.addHMonths(page);
            } else {
                // Day 1 first keeps days 29-31 from being clamped into a different month.
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.add(Calendar.MONTH, page);
            }
            // Uses the same direction as elsewhere in this class: true after Gregorian changes
            // (initCalendar), false after Hijri ones (getSubTitle).
            date.convert(!mIsHijri);
            // Cleared to midnight so the page's time carries only the date.
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            return date;
        }

        public DateTime getCalendar() {
            return mCalendar;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            final CalendarView calendarView;

            MyViewHolder(@NonNull CalendarView itemView) {
                super(itemView);
                calendarView = itemView;
            }
        }
    }
}
