/*
 * Shows a Hijri or Gregorian month calendar in a ViewPager2 driven by a MonthViewPagerController,
 * with a week-day header and an action-bar title naming the month and year. onCreateView runs
 * setupUi, which loads preferences and builds today's DateTime with the user's Hijri adjustment,
 * week start and Islamic calendar type. That DateTime is handed to the pager and also used for the
 * title. The menu, added in onViewCreated unless the fragment is a preview, jumps to today or to a
 * picked month, or opens the event or reminder editor. A one-shot go_to_date_millis argument read
 * in onResume moves the pager to a given date. setIsHijri and setIsPreview must be called before
 * the view is created to take effect.
 */
package com.selrelio.hijricalendar.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import com.selrelio.hijricalendar.Dialogs;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.ReminderEditorActivity;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.customViews.WeekView;
import com.selrelio.hijricalendar.dialogs.DatePickerDialog;
import com.selrelio.hijricalendar.dialogs.EventEditDialog;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.monthViewPager.MonthViewPagerController;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PermissionUtil;

import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Locale;

public class CalendarFragment extends Fragment implements MenuProvider {
    // Week view.
    private WeekView mWeekView;
    private ViewPager2 mViewPager;
    /**
     * Always 0, since the only constructor sets it; it is passed on to the pager controller.
     */
    private final int mViewMode;

    private SharedPreferences mPrefs;


    private AppCompatActivity mActivity;
    private DateTime mCalendar;
    private boolean mIsHijri;

    /**
     * Holds the pager's calendar and offset page; it is created in initViewPager, so the menu
     * actions, onResume and update need the view to exist first.
     */
    private MonthViewPagerController pagerController;

    /**
     * Indexed by the 0-based Gregorian month from DateTime.getMonth(); these are the default
     * locale's short names, and the next array holds the Arabic names from resources.
     */
    private String[] mGregorianMonths;
    private String[] mGregorianMonthsArabic;

    private boolean mIsPreview;

    public CalendarFragment() {
        mViewMode = 0;
        mIsHijri = false;
        mIsPreview = false;
    }

    private void initActionBar() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar == null)
            return;


        // Month indexes are 0-based, so the number shown adds one: with this preference on, month
        // index 8 appears as "(9)" after the name.
        boolean showMonthNumber = mPrefs.getBoolean("display_month_number", false);
        // tables
        final String[] months = getResources().getStringArray(R.array.months2);

        // Gregorian string
        final boolean displayGregorianInArabic = Preferences.strToInt(mPrefs,
                "gregorian_months_names", 0) == 1;

        String month;
        if (mIsHijri)
            month = months[mCalendar.getHMonth()];
        else
            month = displayGregorianInArabic ? mGregorianMonthsArabic[mCalendar.getMonth()] : mGregorianMonths[mCalendar.getMonth()];

        int monthNumber = mIsHijri ? mCalendar.getHMonth() : mCalendar.getMonth();
        int yearNumber = mIsHijri ? mCalendar.getHijriYear() : mCalendar.getYear();

        final String title;
        // The year and month numbers are formatted with the calendar's own locale from AppTheme,
        // so the numerals follow that locale.
        Locale locale = mIsHijri ? AppTheme.sHijriLocale : AppTheme.sGregorianLocale;
        if (showMonthNumber)
            title = String.format(locale, "%s(%d) %d", month, (monthNumber + 1), yearNumber);
        else
            title = String.format(locale, "%s %d", month, yearNumber);

        actionBar.setTitle(title);
        actionBar.setElevation(0f);
    }

    private void initCalendar() {
        mCalendar = new DateTime();

        // The adjustment and calendar type are set on DateTime as a class, before the conversion,
        // so they apply to later conversions as well, not only to mCalendar; the week start is set
        // on this instance.
        final int adjust = Preferences.getHijriAdjustmentValue(getContext());
        final int weekStart = Preferences.getFirstDayInWeek(getContext());
        DateUtil.setFirstDayOfWeek(mCalendar, weekStart);
        DateTime.setAdjustmentValue(adjust);
        DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(getContext()));
        mCalendar.convert(true);
    }

    /**
     * initialize preference
     */
    private void initPreferences() {
        mPrefs = Preferences.getPrefs(mActivity);
    }

    private void initViewPager(View view) {
        mViewPager = view.findViewById(R.id.viewPager);
        pagerController = new MonthViewPagerController(mViewPager, mIsHijri);
        pagerController.setCalendar(mCalendar);
        pagerController.setViewMode(mViewMode);
    }

    private void initWeekView(View view) {
        mWeekView = view.findViewById(R.id.week_layout);
        if (mWeekView == null) return;

        // Read through strToInt with a default of 11 when the preference is missing.
        int size = Preferences.strToInt(mPrefs, "week_days_text_size", 11);
        mWeekView.setTextSize(size);

        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        mWeekView.setBackground(AppTheme.colorPrimary);

        // In landscape the text is white over the primary background colour; in portrait it uses
        // the theme's primary text colour.
        int textColor = isLandscape ? Color.WHITE : AppTheme.textColorPrimary;
        mWeekView.setTextColor(textColor);

        View divider = view.findViewById(R.id.divider);
        if (divider != null) divider.setVisibility(View.GONE);
    }

    private void openEventEditor() {
        // -1 is PackageManager.PERMISSION_DENIED; the method returns after asking, so the user
        // must pick the action again once permission is granted.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CALENDAR) == -1) {
            PermissionUtil.requestReadPermissions(mActivity);
            return;
        }

        List accounts = CAccount.loadAllAccounts2(mActivity);
        // A new event needs a calendar account, so with none the user is asked to add one instead.
        if (accounts == null || accounts.isEmpty()) {
            Dialogs.showAddAccountDialog(mActivity);
            return;
        }

        EventEditDialog dialog = new EventEditDialog();

        Bundle bundle = new Bundle();
        // The new event starts ten minutes from now, which is now plus 600000 ms.
        long offset = 10 * 60 * 1000; // 10 minutes
        long time = System.currentTimeMillis(); // current time
        time += offset;
        bundle.putLong("time_in_millis", time);
        dialog.setArguments(bundle);

        FragmentActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            final FragmentManager manager = activity.getSupportFragmentManager();
            dialog.show(manager, "EventEditDialog");
        }
    }

    private void openReminderEditor(DateTime time) {
        Intent intent = new Intent(mActivity, ReminderEditorActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the task that will hold the editor before
        // starting it, so the editor starts in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // pass selected day to the intent
        long millis = time.getTimeInMillis();
        intent.putExtra("time_in_millis", millis);
        startActivity(intent);
    }

    private void setupUi(View view) {
        // Order matters: the week view and action bar read mPrefs, and the pager and title need
        // mCalendar from initCalendar.
        initPreferences();
        initCalendar();
        initWeekView(view);
        initViewPager(view);
        initActionBar();
    }

    private void showDatePickerDialog() {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.setIsHijri(mIsHijri);
        dialog.hideDayPicker(true);
        dialog.show(mActivity.getSupportFragmentManager(), "DatePickerDialog");

        // handle selected date
        dialog.setOnDateChangedListener(time -> {
            pagerController.setCalendar(time);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(LocaleHelper.onAttach(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the later setup steps and menu actions; getActivity() is non-null once the
        // fragment is attached.
        mActivity = (AppCompatActivity) getActivity();

        mGregorianMonths = (new DateFormatSymbols()).getShortMonths();

        mGregorianMonthsArabic = getResources().getStringArray(R.array.gregorian_month_name_in_arabic);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_main, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hijri_calendar_layout, container, false);

        setupUi(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // Handle item selection
        final int itemId = menuItem.getItemId();

        // The comparison uses today's date, and the pager is reset to a freshly built today.
        if (itemId == R.id.todayAction) {
            DateTime today = DateTime.currentDate();
            // if selected day is not today then update the UI
            if (!pagerController.getCalendar().equalsDate(today)
                    || pagerController.getOffset() != pagerController.getViewPager().getCurrentItem()) {
                initCalendar();
                pagerController.setCalendar(mCalendar);
                pagerController.update();
                pagerController.setTitle(pagerController.getOffset());
            }
            return true;
        } else if (itemId == R.id.go_to_date) {
            showDatePickerDialog();
            return true;
        } else if (itemId == R.id.add_new_event) {
            openEventEditor();
            return true;
        } else if (itemId == R.id.add_reminder_action) {
            openReminderEditor(DateTime.currentDate());
            return true;
        }

        // Unhandled items return false, so other menu providers or the activity can handle them.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            Object obj = bundle.get("go_to_date_millis");
            // Used once, so a later resume keeps the month the user moved to.
            bundle.remove("go_to_date_millis");
            if (obj != null) {
                // The cast expects the argument to have been stored as a long.
                long millis = (long) obj;
                // A value of 0 means no target date, so the pager keeps its current month.
                if (millis != 0) {
                    // Go to the given date
                    DateTime goToDay = new DateTime();
                    goToDay.setTimeInMillis(millis);
                    goToDay.convert(true);
                    // The user's week start is applied so the target month lays out its weeks the
                    // same way as the rest of the calendar.
                    DateUtil.setFirstDayOfWeek(goToDay, Preferences.getFirstDayInWeek(mActivity));
                    pagerController.setCalendar(goToDay);
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // previews don't contribute menu items
        if (!mIsPreview) {
            // Tied to the view lifecycle and the RESUMED state, so the items appear only while the
            // view is resumed and are dropped when it is destroyed.
            mActivity.addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
    }

    public void setIsHijri(boolean hijri) {
        mIsHijri = hijri;
    }

    public void setIsPreview(boolean preview) {
        mIsPreview = preview;
    }

    /**
     * Refreshes the month pager.
     */
    public void update() {
        // Resets the view mode to 0 before redrawing; pagerController exists only after
        // onCreateView, so call this after the view is created.
        pagerController.setViewMode(0);
        pagerController.update();
    }
}
