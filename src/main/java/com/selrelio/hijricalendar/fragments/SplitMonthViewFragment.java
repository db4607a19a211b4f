/*
 * Shows a month pager above a bottom panel that lists events, and titles the action bar with the
 * current month and year in either the Hijri or the Gregorian calendar. When the view is created,
 * setupUi runs preferences, the calendar date, the week-day header, the pager controller and the
 * bottom panel in that order. The pager controller must exist before the list view and toolbar are
 * handed to it, and the calendar must exist before the pager and the title read it. setIsHijri and
 * setIsPreview have to be called before the view is created, because the pager and the menu
 * registration read them then. Menu actions jump to today, open a month picker, or open the event
 * or reminder editors, and a date passed in the arguments is applied once on resume.
 */
package com.selrelio.hijricalendar.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import com.selrelio.hijricalendar.Dialogs;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.ReminderEditorActivity;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.customViews.WeekView;
import com.selrelio.hijricalendar.databinding.MonthViewSplitLayoutBinding;
import com.selrelio.hijricalendar.dialogs.DatePickerDialog;
import com.selrelio.hijricalendar.dialogs.EventEditDialog;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.monthViewPager.SplitMonthViewPagerController;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PermissionUtil;

import java.text.DateFormatSymbols;
import java.util.List;

public class SplitMonthViewFragment extends Fragment implements MenuProvider {

    /**
     * Given to the pager controller on creation and on each update, and never changes.
     */
    private final int mViewMode = 1;
    private boolean mIsHijri = false;
    private boolean mIsPreview = false;
    private DateTime mCalendar;
    /**
     * Set in onCreate from getActivity, so it is null until then; preferences, dialogs and menu
     * registration all go through it.
     */
    private AppCompatActivity mActivity;
    /**
     * Short month names from the default locale's DateFormatSymbols, indexed by the zero-based
     * Gregorian month of mCalendar.
     */
    private String[] mGregorianMonths;
    private String[] mGregorianMonthsArabic;

    private ViewPager2 mViewPager;
    private View mBottomLayout;
    private MonthViewSplitLayoutBinding mBinding;
    private WeekView mWeekView;
    private SharedPreferences mPrefs;
    private SplitMonthViewPagerController pagerController;


    public SplitMonthViewFragment() {
        // Required empty public constructor
    }

    /**
     * Picks the month name from the Hijri array, or from the short or Arabic Gregorian names when
     * the gregorian_months_names preference is 1. With display_month_number on, the one-based
     * number is added, so zero-based month 2 of year 1445 gives "name(3) 1445". The format uses
     * the Hijri or Gregorian locale from AppTheme, so the digits follow that locale. Nothing
     * happens if the activity has no support action bar.
     */
    private void initActionBar() {
        ActionBar ab = mActivity.getSupportActionBar();
        if (ab == null) return;

        boolean showMonthNumber = mPrefs.getBoolean("display_month_number", false);

        String[] monthsHijri = getResources().getStringArray(R.array.months2);
        boolean useArabicFormat = Preferences.strToInt(mPrefs, "gregorian_months_names", 0) == 1;
        String month = mIsHijri
                ? monthsHijri[mCalendar.getHMonth()]
                : useArabicFormat
                ? mGregorianMonthsArabic[mCalendar.getMonth()]
                : mGregorianMonths[mCalendar.getMonth()];
        int monthNumber = mIsHijri ? mCalendar.getHMonth() : mCalendar.getMonth();
        int year = mIsHijri ? mCalendar.getHijriYear() : mCalendar.getYear();

        String title = showMonthNumber
                ? String.format(
                mIsHijri ? AppTheme.sHijriLocale : AppTheme.sGregorianLocale,
                "%s(%d) %d",
                month,
                monthNumber + 1,
                year)
                : String.format(
                mIsHijri ? AppTheme.sHijriLocale : AppTheme.sGregorianLocale,
                "%s %d",
                month,
                year);

        ab.setTitle(title);
        ab.setElevation(0);
    }

    /**
     * Hands the list view and toolbar to pagerController, so this must run after initViewPager.
     */
    private void initBottomView() {
        mBottomLayout = mBinding.bottomLayout;
        mBottomLayout.setVisibility(View.VISIBLE);
        ListView listView = mBinding.listView1;
        listView.setEmptyView(mBinding.empty); //shown when the events list is empty
        Toolbar toolbar = mBinding.toolbar2;
        pagerController.setListView(listView);
        pagerController.setToolbar(toolbar);

    }

    /**
     * Builds a fresh DateTime for now and applies the first day of the week to it. The Hijri
     * adjustment and calendar type are set through static DateTime methods rather than on this
     * instance, and convert(true) runs after all three so the conversion sees them.
     */
    private void initCalendar() {
        mCalendar = new DateTime();
        int adjustment = Preferences.getHijriAdjustmentValue(getContext());
        int firstDayOfWeek = Preferences.getFirstDayInWeek(getContext());
        DateUtil.setFirstDayOfWeek(mCalendar, firstDayOfWeek);
        DateTime.setAdjustmentValue(adjustment);
        DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(getContext()));
        mCalendar.convert(true);
    }

    private void initPreferences() {
        mPrefs = Preferences.getPrefs(mActivity);
    }

    /**
     * Reads mCalendar and mIsHijri, so initCalendar must run first and the Hijri flag must already
     * be set.
     */
    private void initViewPager() {
        mViewPager = mBinding.viewPager;
        pagerController = new SplitMonthViewPagerController(mViewPager, mIsHijri);
        pagerController.setCalendar(mCalendar);
        pagerController.setViewMode(mViewMode);

    }

    /**
     * The header and the divider may both be absent from the layout binding, so each is
     * null-checked before use.
     */
    private void initWeekView() {
        mWeekView = mBinding.weekLayout;
        if (mWeekView == null) return;
        View divider = mBinding.divider;
        if (divider != null) divider.setVisibility(View.VISIBLE);
        updateWeekViewUi(mWeekView);
    }

    /**
     * Stops at the first unmet need. Without read-calendar permission it requests it and returns,
     * and with no accounts it offers to add one. Otherwise the dialog opens with a start time ten
     * minutes from now, passed as time_in_millis.
     */
    private void openEventEditor() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) {
            PermissionUtil.requestReadPermissions(mActivity);
            return;
        }

        List<CAccount> accounts = CAccount.loadAllAccounts2(mActivity);
        if (accounts == null || accounts.isEmpty()) {
            Dialogs.showAddAccountDialog(mActivity);
            return;
        }
        EventEditDialog eventEditDialog = new EventEditDialog();
        Bundle args = new Bundle();
        args.putLong("time_in_millis", System.currentTimeMillis() + 10 * DateUtils.MINUTE_IN_MILLIS);
        eventEditDialog.setArguments(args);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            eventEditDialog.show(fm, "EventEditDialog");
        }

    }

    /**
     * The editor receives the date only as epoch milliseconds under time_in_millis.
     */
    private void openReminderEditor(DateTime selectedDate) {
        Intent i = new Intent(mActivity, ReminderEditorActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("time_in_millis", selectedDate.getTimeInMillis());
        startActivity(i);
    }

    private void setupUi() {
        initPreferences();
        initCalendar();
        initWeekView();
        initViewPager();
        initBottomView();
        initActionBar();
    }

    /**
     * The day column is hidden, so only a month and year are picked, and the result goes straight
     * to the pager controller. The listener's parameter shadows the mCalendar field, so the field
     * keeps its value.
     */
    private void showDatePickerDialog() {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.setIsHijri(mIsHijri);
        dialog.hideDayPicker(true);
        AppCompatActivity activity = mActivity;
        dialog.show(activity.getSupportFragmentManager(), "DatePickerDialog");
        dialog.setOnDateChangedListener(mCalendar -> {
            pagerController.setCalendar(mCalendar);
        });
    }

    private void updateWeekViewUi(@Nullable WeekView weekView) {
        if (weekView == null) return;
        // Falls back to a text size of 11 when week_days_text_size is unset.
        weekView.setTextSize(Preferences.strToInt(mPrefs, "week_days_text_size", 11));
        weekView.setBackground(AppTheme.getBackgroundColor());
        weekView.setTextColor(AppTheme.textColorPrimary);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The fragment attaches with the context returned by LocaleHelper.onAttach rather than the
        // one passed in.
        super.onAttach(LocaleHelper.onAttach(context));

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The month name arrays are filled here, before onCreateView, because initActionBar
        // indexes them while the view is being built.
        mActivity = (AppCompatActivity) getActivity();
        DateFormatSymbols dfs = new DateFormatSymbols();
        mGregorianMonths = dfs.getShortMonths();
        mGregorianMonthsArabic = getResources().getStringArray(R.array.gregorian_month_name_in_arabic);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and the root is returned only after setupUi has wired every
        // view.
        mBinding = MonthViewSplitLayoutBinding.inflate(inflater);
        setupUi();
        return mBinding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.todayAction) {
            DateTime today = DateTime.currentDate();
            // The pager is reset only when it is away from today's date or not on its base offset
            // page. It is reset to today, rebuilt by initCalendar.
            if (!(pagerController.getCalendar().equalsDate(today))
                    || pagerController.getOffset() != pagerController.getViewPager().getCurrentItem()) {
                initCalendar();
                pagerController.setCalendar(mCalendar);
                pagerController.update();
                // The title is set for the offset page, the same index compared with the current
                // item above.
                pagerController.setTitle(pagerController.getOffset());
            }
            return true;
        }
        if (id == R.id.go_to_date) {
            showDatePickerDialog();
            return true;
        }
        if (id == R.id.add_new_event) {
            openEventEditor();
            return true;
        }

        if (id == R.id.add_reminder_action) {
            openReminderEditor(DateTime.currentDate());
            return true;
        }
        // Returning false leaves unknown items to other menu providers or to the activity.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        if (bundle == null) return;

        // A missing or zero value means no jump. It is used once, so a later resume keeps the
        // month the user moved to.
        Long diff = (Long) bundle.get("go_to_date_millis");
        bundle.remove("go_to_date_millis");
        if (diff == null || diff == 0L) return;

        // Only the first day of the week is applied here; the Hijri adjustment and calendar type
        // were already set statically by initCalendar.
        DateTime calendar = new DateTime();
        calendar.setTimeInMillis(diff);
        calendar.convert(true);
        DateUtil.setFirstDayOfWeek(calendar, Preferences.getFirstDayInWeek(mActivity));
        pagerController.setCalendar(calendar);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Preview instances add no menu. The provider is tied to the view lifecycle and shown only
        // while RESUMED, so it goes away when the view is destroyed.
        if (!mIsPreview) {
            mActivity.addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
    }

    public void setIsHijri(boolean isHijri) {
        mIsHijri = isHijri;
    }

    public void setIsPreview(boolean isPreview) {
        mIsPreview = isPreview;
    }

    /**
     * Uses mBottomLayout and pagerController, so it may only be called after onCreateView has run.
     */
    public void update() {
        mBottomLayout.setVisibility(View.VISIBLE);
        pagerController.setViewMode(mViewMode);
        pagerController.update();
        updateWeekViewUi(mWeekView);
    }
}
