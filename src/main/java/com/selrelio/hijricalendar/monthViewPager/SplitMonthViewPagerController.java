/*
 * Drives a two-calendar month pager: a ViewPager2 of 1000 month pages, each a CalendarView placed
 * relative to the shared mCalendar, plus a day list and toolbar for the selected day. The
 * constructor runs init, which reads preferences, month names and reminders, builds today's event
 * list and moves the adapter to page 500, the current month. Settled pages call back through
 * onPageSelected to title the action bar. Cell clicks update the list, the toolbar title and the
 * day-count text. setToolbar and setListView attach views afterwards, and update re-reads settings
 * and data and rebinds every page.
 */
package com.selrelio.hijricalendar.monthViewPager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.EventDetailsActivity;
import com.selrelio.hijricalendar.activities.ReminderEditorActivity;
import com.selrelio.hijricalendar.adapters.EventListAdapter;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.customViews.CalendarView;
import com.selrelio.hijricalendar.datetime.Day;
import com.selrelio.hijricalendar.dialogs.DurationDialog;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Constants;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.IslamicEvent;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SplitMonthViewPagerController extends ViewPager2.OnPageChangeCallback
        implements AdapterView.OnItemClickListener, View.OnClickListener, CalendarView.OnCellClickedListener {

    /**
     * Scratch DateTime shared by getDurationText and getTodayEvents; each resets it with
     * setTimeInMillis before use, so no value carries between calls.
     */
    private final DateTime mTempDateTime;
    private boolean mIsHijri;
    private AppCompatActivity mContext;
    private DateTime mCalendar;

    private ViewPager2 mViewPager;

    /**
     * Events shown in the day list, in list order; onItemClick indexes it by row position, so it
     * is replaced together with the list adapter's events each time.
     */
    private List mEvents;
    /**
     * Stored reminders plus Islamic events, handed to each CalendarView page when it is bound.
     */
    private List mReminders;
    private EventListAdapter mEventListAdapter;

    /**
     * Passed to every CalendarView in onBindViewHolder; starts at 1 and changes only through
     * setViewMode, taking effect when pages are next bound.
     */
    private int mViewMode;

    private Toolbar mToolbar;
    private TextView mDurText;
    private ListView mListView;

    private SharedPreferences mPrefs;
    private DatabaseHandler mReminderData;
    private CalendarMonthAdapter mAdapter;

    private String[] mMonths;
    private String[] mFullMonths;
    private String[] mGregorianMonths;
    private String[] mFullGregorianMonths;
    private String[] mGregorianArabicMonths;

    private boolean mShowSecondaryDate;

    /**
     * Time of the selected day, starting at construction time; it seeds new events and reminders
     * from the popup menu, the duration dialog's end and the detail screen's time extra.
     */
    private long mEventStartTimeInMillis;

    public SplitMonthViewPagerController(ViewPager2 viewPager, boolean isHijri) {
        mTempDateTime = new DateTime();
        mToolbar = null;

        mEventStartTimeInMillis = System.currentTimeMillis();
        mViewMode = 1;

        mIsHijri = isHijri;
        mViewPager = viewPager;
        // The pager's context is cast, so the pager must live in an AppCompatActivity, which
        // supplies resources, the support action bar and the fragment manager.
        mContext = (AppCompatActivity) viewPager.getContext();
        mShowSecondaryDate = Settings.showSecondaryDate(mContext);

        init();
    }

    /**
     * Counts whole days from today to startMillis by subtracting Julian day numbers, so the time
     * of day does not matter; a day three days ahead gives "3", a line break and the plural unit,
     * a past day gives a negative count, and today gives the today string.
     */
    private String getDurationText(long startMillis) {
        mTempDateTime.setTimeInMillis(System.currentTimeMillis());
        int startDay = mTempDateTime.getJulianDay();

        mTempDateTime.setTimeInMillis(startMillis);
        int endDay = mTempDateTime.getJulianDay();

        int duration = endDay - startDay;
        String text = mContext.getResources()
                .getQuantityString(R.plurals.day_plural, duration);
        String todayStr = mContext.getResources().getString(R.string.today);
        if (duration == 0) {
            return todayStr;
        }
        return String.format(Locale.getDefault(), "%d\n%s", duration, text);

    }

    /**
     * A stored value of 0 means no preference, so the locale's first weekday from Calendar is
     * used; any other value is returned unchanged.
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
     * Builds the secondary-calendar range for a month: the other calendar's month containing day
     * 1, then the next month of that calendar. When the first month has index 11, its year is
     * written after it and the year is incremented for the second, so index 11 of year Y gives
     * "name11 Y - name0 Y+1"; otherwise only the closing year appears. In Hijri mode the arguments
     * are a Hijri year and month and Gregorian names are shown, Arabic ones when isArabic;
     * otherwise the arguments are Gregorian and full Hijri names are shown.
     */
    private String getSubTitle(int hijriYear, int hijriMonth, boolean isArabic) {
        DateTime date = new DateTime();
        if (mIsHijri) {
            date.setH(hijriYear, hijriMonth, 1);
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

            if (gregorianMonth > 11) {
                str += String.format(AppTheme.sHijriLocale, " %d", year2);
                year2++;
            }

            if (gregorianMonth > 11) {
                gregorianMonth %= 12;
            }
            str += " - " + (isArabic ? mGregorianArabicMonths[gregorianMonth]
                    : mFullGregorianMonths[gregorianMonth]);
            return String.format(AppTheme.sHijriLocale, "%s %d", str, year2);
        } else {
            date.set(hijriYear, hijriMonth, 1);
            date.convert(true);

            int hijriMonth2 = date.getHijriMonth();
            int year2 = date.getHijriYear();
            String str = mFullMonths[hijriMonth2];
            hijriMonth2 = hijriMonth2 + 1;

            if (hijriMonth2 > 11) {
                str += String.format(AppTheme.sGregorianLocale, " %d", year2);
                year2++;
            }

            if (hijriMonth2 > 11) {
                hijriMonth2 %= 12;
            }
            str += " - " + mFullMonths[hijriMonth2];
            return String.format(AppTheme.sGregorianLocale, "%s %d", str, year2);
        }
    }

    /**
     * Queries calendar instances from one day before now to one day after, then keeps only those
     * overlapping the span from the start of today to the same time tomorrow; a null result from
     * CalendarReader gives an empty list.
     */
    private List getTodayEvents() {
        mTempDateTime.setTimeInMillis(System.currentTimeMillis());
        mTempDateTime.add(Calendar.DAY_OF_MONTH, -1);
        long start = mTempDateTime.getTimeInMillis();

        mTempDateTime.add(Calendar.DAY_OF_MONTH, 2);
        long end = mTempDateTime.getTimeInMillis();

        List allEvents = CalendarReader.getInstances(mContext, start, end);
        DateTime dt1 = new DateTime();
        DateUtil.setToStartOfDay(dt1);

        DateTime dt2 = new DateTime();
        dt2.add(Calendar.DAY_OF_MONTH, 1);

        List filteredEvent = new ArrayList();
        if (allEvents != null) {
            for (int i = 0; i < allEvents.size(); i++) {
                if (isDateInRange(dt1, dt2, (CEvent) allEvents.get(i))) {
                    filteredEvent.add(allEvents.get(i));
                }
            }
        }
        return filteredEvent;
    }

    /**
     * Reminders stored for the current day, read through a fresh DatabaseHandler; the result may
     * be null, which callers check.
     */
    private List getTodayReminders() {
        DatabaseHandler db = new DatabaseHandler(mContext);
        return db.getEventsByDay(new DateTime());
    }

    /**
     * Order matters: mPrefs must be loaded before updateSwipeDirection reads it, month names and
     * mCalendar must exist before the adapter binds pages or a page selection calls setTitle, and
     * the page callback is registered before the adapter moves to its offset page.
     */
    private void init() {
        initPopUpWindow();
        initPrefs();
        updateSwipeDirection();
        loadDateResource();
        initPageTransformer();
        onPageChangeListener();
        loadReminderData();
        initCalendar();
        initEventListAdapter();
        initAdapter();
    }

    /**
     * Starting at page 500 of 1000 leaves 500 months of scrolling either way from mCalendar's
     * month; mAdapter is assigned before setAdapter so setTitle can reach it during the jump.
     */
    private void initAdapter() {
        mAdapter = new CalendarMonthAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mAdapter.getOffset(), false);
    }

    /**
     * Starts at the current time with the configured first weekday; convert(true) fills the Hijri
     * fields that Hijri-mode paging reads.
     */
    private void initCalendar() {
        mCalendar = new DateTime();
        mCalendar.setFirstDayOfWeek(getFirstDayOfWeek());
        mCalendar.convert(true);
    }

    /**
     * The list starts with today's calendar events and stored reminders merged and sorted by the
     * elements' natural order, so both kinds must be mutually comparable; landscape orientation
     * turns on the adapter's ads item.
     */
    private void initEventListAdapter() {
        boolean isLand = mContext.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;

        mEventListAdapter = new EventListAdapter(mContext);
        mEventListAdapter.setShowAdsItem(isLand);
        List events = getTodayEvents();

        List notes = getTodayReminders();

        List sortedEvents = new ArrayList(events);
        if (notes != null) {
            sortedEvents.addAll(notes);
        }
        if (!sortedEvents.isEmpty()) {
            java.util.Collections.sort(sortedEvents);
        }

        mEvents = sortedEvents;
        mEventListAdapter.setEvents(sortedEvents);
    }

    private void initPageTransformer() {
    }

    private void initPopUpWindow() {
    }

    private void initPrefs() {
        if (mPrefs == null) {
            mPrefs = Settings.getPrefs(mContext);
        }
    }

    // Returns true if the event overlaps the given range.
    private boolean isDateInRange(DateTime begin, DateTime end, CEvent event) {
        // Calculate GMT time offset.
        long gmtOffset = TimeZone.getDefault().getRawOffset();

        // All-day events are compared by day number: the Julian day of begin, rounded up, must lie
        // between the event's start and end day inclusive, and only begin is tested. Timed events
        // use inclusive overlap: true when the range starts no later than the event ends and ends
        // no earlier than it starts.
        boolean isInRange;

        if (event.getAllDay()) {
            int fday = event.getStartDay();
            int lday = event.getEndDay();

            DateTime dt = begin;
            int day = (int) Math.ceil(DateTime.getJulianDay(dt.getYear(), dt.getMonth() + 1, dt.getDay(), dt.getHourOfDay(), dt.getMinute(), dt.getSecond()));
            isInRange = day <= lday && day >= fday;
        } else {
            long beginMillis = begin.getTimeInMillis() + gmtOffset;
            long endMillis = end.getTimeInMillis() + gmtOffset;

            long beginEvent = event.getBegin() + gmtOffset;
            long endEvent = event.getEnd() + gmtOffset;

            isInRange = beginMillis <= endEvent && endMillis >= beginEvent;
        }


        return isInRange;
    }

    /**
     * mMonths and mFullMonths end up sharing the months2 array, used for Hijri titles and
     * subtitles; Gregorian short and full names come from the default locale's DateFormatSymbols,
     * indexed 0 to 11 like DateTime.getMonth.
     */
    private void loadDateResource() {
        mMonths = mContext.getResources().getStringArray(R.array.short_months);
        mMonths = mFullMonths = mContext.getResources().getStringArray(R.array.months2);

        DateFormatSymbols dfs = new DateFormatSymbols();

        mGregorianMonths = dfs.getShortMonths();
        mFullGregorianMonths = dfs.getMonths();
        mGregorianArabicMonths = mContext.getResources().getStringArray(R.array.gregorian_month_name_in_arabic);
    }

    /**
     * A null result from the database becomes an empty list so the Islamic events can always be
     * appended; this list is what every page receives.
     */
    private void loadReminderData() {
        mReminderData = new DatabaseHandler(mContext);
        mReminders = mReminderData.getEvents();
        if (mReminders == null) {
            mReminders = new ArrayList();
        }

        mReminders.addAll(IslamicEvent.getEvents(mContext));
    }

    private void onPageChangeListener() {
        mViewPager.registerOnPageChangeCallback(this);
    }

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

    /**
     * Icons are forced on through MenuPopupHelper; choosing add_new_event opens the event editor
     * for the selected time only if the write permission check passes, and any other item opens
     * the reminder editor with that time.
     */
    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(R.menu.add_menu);
        MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, (MenuBuilder) popup.getMenu(), view);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.add_new_event) {
                if (PermissionUtil.checkWritePermission(mContext)) {
                    ViewUtil.openEventEditorActivity(mContext,
                            mEventStartTimeInMillis, mIsHijri);
                }
            } else {
                Intent intent = new Intent(mContext, ReminderEditorActivity.class);
                intent.putExtra("time_in_millis", mEventStartTimeInMillis);
                mContext.startActivity(intent);
            }
            return true;
        });
    }

    /**
     * Any nonzero stored value selects vertical paging; 0 or a missing value keeps horizontal.
     */
    private void updateSwipeDirection() {
        int hor = Preferences.strToInt(mPrefs,
                "month_view_swipe_direction", 0);
        mViewPager.setOrientation(hor != 0 ? ViewPager2.ORIENTATION_VERTICAL : ViewPager2.ORIENTATION_HORIZONTAL);
    }

    /**
     * Converts the millis to a DateTime with Hijri fields filled, shows it on the toolbar, then
     * refreshes the day-count text; mDurText is created by setToolbar, so this needs setToolbar to
     * have run with a toolbar.
     */
    private void updateToolbarTitle(long timeInMillis) {
        DateTime date = new DateTime();
        date.setTimeInMillis(timeInMillis);
        date.convert(true);
        updateToolbarTitle(date);

        String text = getDurationText(timeInMillis);
        mDurText.setText(text);
    }

    /**
     * The Hijri date is the title and the Gregorian date the subtitle, which is cleared when the
     * secondary date is off; nothing happens without a toolbar.
     */
    private void updateToolbarTitle(DateTime date) {
        if (mToolbar != null) {
            String hijriDate = DateUtil.hijriDateFormat(mContext, date, 1);
            String gregorianDate = DateUtil.gregorianDateFormat(mContext, date, TimeZone.getDefault());
            mToolbar.setTitle(hijriDate);
            if (mShowSecondaryDate) {
                mToolbar.setSubtitle(gregorianDate);
            } else {
                mToolbar.setSubtitle(null);
            }
        }
    }

    public DateTime getCalendar() {
        return mCalendar;
    }

    /**
     * Same 500 as the adapter's offset, the page that shows mCalendar's month.
     */
    public int getOffset() {
        return 500;
    }

    public ViewPager2 getViewPager() {
        return mViewPager;
    }

    @Override
    public void onCellClicked(Day view) {
        if (mListView != null) {
            mEvents = view.getEvents();
            mEventStartTimeInMillis = view.getTimeInMillis();
            mEventListAdapter.setTimeInMillis(view.getTimeInMillis());
            mEventListAdapter.setEvents(mEvents);
            mListView.setAdapter(mEventListAdapter);
        }
        updateToolbarTitle(view.getTimeInMillis());
    }

    @Override
    public void onClick(View view) {
        // Shows the gap from now to the selected day in a DurationDialog; other views are ignored.
        if (view.getId() == R.id.duration_text) {
            Bundle bundle = new Bundle();
            bundle.putLong("start_millis", System.currentTimeMillis());
            bundle.putLong("end_millis", mEventStartTimeInMillis);
            DurationDialog dialog = new DurationDialog();
            dialog.setArguments(bundle);
            dialog.show(mContext.getSupportFragmentManager(), "DurationDialog");
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // position indexes mEvents, which holds the same events given to the list adapter; the
        // event goes to the details screen as a bundle with the selected day's time, and types 1
        // and 2 are passed on as event_type while other types send none.
        if (mEvents == null) {
            return;
        }
        final CEvent event = (CEvent) mEvents.get(position);

        Intent intent = new Intent(mContext, EventDetailsActivity.class);
        intent.putExtra("cevent", CEventUtil.toBundle(event));

        intent.putExtra("time_in_millis", mEventStartTimeInMillis);
        if (event.getType() == 1) {
            intent.putExtra("event_type", 1);
        } else if (event.getType() == 2) {
            intent.putExtra("event_type", 2);
        }
        mContext.startActivity(intent);
    }

    @Override
    public void onPageSelected(int position) {
        // Every settled page retitles the action bar for that page's month.
        super.onPageSelected(position);
        setTitle(position);
    }

    public void setCalendar(DateTime calendar) {
        // Jumps back to the offset page, which now stands for the new calendar's month, then
        // rebinds every page since each computes its month from mCalendar.
        mCalendar = calendar;
        mViewPager.setCurrentItem(mAdapter.getOffset(), true);
        setTitle(mViewPager.getCurrentItem());
        mAdapter.notifyDataSetChanged();
    }

    public void setListView(ListView listView) {
        // Row clicks come back to onItemClick, and the list shows the adapter built in init until
        // a cell is clicked.
        mListView = listView;
        if (mListView != null) {
            mListView.setOnItemClickListener(this);
            mListView.setAdapter(mEventListAdapter);
        }
    }


    /**
     * Titles the month that lies position minus 500 months away from mCalendar. In Hijri mode
     * months are counted from Hijri year zero: hYear 10, hMonth 11 and page 1 give 10*12+11+1 =
     * 132, so month 0 of year 11. In Gregorian mode a copy of the calendar is moved by page
     * months. display_month_number adds the 1-based month in brackets, and gregorian_months_names
     * equal to 1 selects Arabic Gregorian names.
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
            hMonth += hYear * 12 + page;
            int month = hMonth % 12;
            int year = hMonth / 12;
            title = "";
            subTitle = getSubTitle(year, month, isArabic);
            // Guards the index because mMonths comes from a resource array whose length the code
            // does not fix; out of range leaves an empty title.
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
            date.add(Calendar.MONTH, page);
            int month = date.getMonth();
            int year = date.getYear();
            title = "";
            subTitle = getSubTitle(year, month, isArabic);

            if (isMonthNo) {
                title = String.format(AppTheme.sGregorianLocale, "%s(%d) %d", isArabic ? mGregorianArabicMonths[month] : mGregorianMonths[month], month + 1, year);
            } else {
                title = String.format(AppTheme.sGregorianLocale, "%s %d", isArabic ? mGregorianArabicMonths[month] : mGregorianMonths[month], year);
            }
        }
        // The subtitle appears only when it is non-empty and the secondary date setting is on.
        setTitle(title, subTitle);
    }

    /**
     * Adds an add button that opens the popup menu and a bold day-count text that opens the
     * duration dialog, both at the end edge; in right-to-left layouts the text is added first, so
     * the two swap places. It then titles the toolbar with today.
     */
    public void setToolbar(final Toolbar toolbar) {
        mToolbar = toolbar;
        if (mToolbar != null) {
            ImageButton addBtn = new ImageButton(mContext, null, androidx.appcompat.R.attr.borderlessButtonStyle);
            ActionBar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.END;
            addBtn.setLayoutParams(params);

            TypedValue typedValue = new TypedValue();
            mContext.getTheme().resolveAttribute(R.attr.toolbarTheme, typedValue, true);
            // The light icon is used only when the theme's toolbarTheme resolves to the app bar
            // overlay style; any other theme gets the black icon.
            addBtn.setImageResource(typedValue.data == R.style.AppTheme_AppBarOverlay ? R.drawable.ic_add_light_24dp :
                    R.drawable.ic_add_black_24dp);
            addBtn.setScaleType(ImageView.ScaleType.CENTER);
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });

            mDurText = new TextView(mContext);
            mDurText.setOnClickListener(this);
            mDurText.setId(R.id.duration_text);
            mDurText.setTypeface(mDurText.getTypeface(), Typeface.BOLD);

            ActionBar.LayoutParams textParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textParams.gravity = Gravity.END;
            mDurText.setGravity(Gravity.CENTER);
            mDurText.setLayoutParams(textParams);
            String text = getDurationText(System.currentTimeMillis());
            mDurText.setText(text);
            if (Constants.isRightToLeft(mDurText)) {
                toolbar.addView(mDurText);
                toolbar.addView(addBtn);
            } else {
                toolbar.addView(addBtn);
                toolbar.addView(mDurText);
            }

            updateToolbarTitle(System.currentTimeMillis());
        }
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
    }

    /**
     * Rereads settings and data that may have changed. Reminders are refetched and Islamic events
     * appended; a null result stays null and gets no Islamic events. The static Hijri adjustment
     * and calendar type are applied before mCalendar converts. The list and toolbar refresh uses
     * mListView and mDurText, so setListView and setToolbar must already have supplied views;
     * finally every page rebinds.
     */
    public void update() {
        mShowSecondaryDate = Settings.showSecondaryDate(mContext);

        List reminders = mReminderData.getEvents();
        mReminders = reminders;
        if (mReminders != null) {
            mReminders.addAll(IslamicEvent.getEvents(mContext));
        }
        updateSwipeDirection();
        DateTime.setAdjustmentValue(getHijriAdjustmentValue());
        DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(mContext));
        // The Hijri fields follow a changed adjustment or calculation type.
        mCalendar.convert(true);
        mCalendar.setFirstDayOfWeek(getFirstDayOfWeek());

        if (mEventListAdapter != null) {
            List events = getTodayEvents();
            List notes = getTodayReminders();

            List sortedEvents = new ArrayList(events);
            if (notes != null) {
                sortedEvents.addAll(notes);
            }
            if (!sortedEvents.isEmpty()) {
                java.util.Collections.sort(sortedEvents);
            }

            mEvents = sortedEvents;
            mEventListAdapter.setEvents(sortedEvents);
            mListView.setAdapter(mEventListAdapter);
            // Here the toolbar shows mCalendar rather than the last clicked day, and the day count
            // is measured to mCalendar's time.
            updateToolbarTitle(mCalendar);
            String text = getDurationText(mCalendar.getTimeInMillis());
            mDurText.setText(text);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Pages are indexed 0 to 999, with position 500 showing mCalendar's month; each page's month
     * is computed from its position at bind time, so changing mCalendar and notifying rebuilds
     * every page.
     */
    public class CalendarMonthAdapter extends RecyclerView.Adapter<CalendarMonthAdapter.MyViewHolder> {

        public int getOffset() {
            return 500;
        }

        @Override
        public int getItemCount() {
            return 1000;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Binding sets everything that may have changed since the view was created, so a
            // recycled CalendarView picks up the current view mode, reminders and calendar mode;
            // the calendar is set last.
            CalendarView calendarView = holder.calendarView;
            calendarView.setViewMode(mViewMode);
            calendarView.setOnCellClickedListener(SplitMonthViewPagerController.this);
            calendarView.setReminders(mReminders);
            calendarView.setIsHijri(mIsHijri);
            calendarView.setCalendar(getTimeByPagePosition(position));
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each page is a full-size CalendarView reading the shared preferences.
            CalendarView calendarView = new CalendarView(mContext, mPrefs);
            calendarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new MyViewHolder(calendarView);
        }


        /**
         * Starts from day 1 of mCalendar's month in the paging calendar: in Hijri mode the
         * Gregorian date of Hijri day 1 is computed and Hijri months are added, otherwise day 1
         * and Gregorian months. Position 498 thus lands two months before mCalendar's month. The
         * date is then converted so the other calendar's fields follow it, and the time is cleared
         * to midnight so every page starts at the day's beginning.
         */
        private DateTime getTimeByPagePosition(int page) {
            page = page - getOffset(); // relative to start date
            DateTime date = new DateTime();
            date.setFirstDayOfWeek(mCalendar.getFirstDayOfWeek());
            date.setTimeInMillis(mCalendar.getTimeInMillis());
            if (mIsHijri) {
                DateTime.toGregorian(date, mCalendar.getHYear(), mCalendar.getHMonth(), 1);
                date.addHMonths(page);
            } else {
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.add(Calendar.MONTH, page);
            }
            date.convert(!mIsHijri);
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
            CalendarView calendarView;

            MyViewHolder(@NonNull CalendarView itemView) {
                super(itemView);
                calendarView = itemView;
            }
        }
    }
}
