/*
 * Converts dates between the Hijri and Gregorian calendars using two sets of three pickers (day,
 * month, year) that share one DateTime, mDateTime. A change on a Hijri picker goes to
 * onValueChange, and a change on a Gregorian picker goes to mGregorianValueChangeListener. Each
 * handler rebuilds mDateTime from its own pickers, pushes the result into the other set, and then
 * showResult writes a long and a numeric form of both dates. setupUi must run first, from
 * onCreateView, because it creates mDateTime and binds the pickers. Each onResume then reloads
 * preferences, locales and month names before resetPickers and showResult, and the menu's today
 * action jumps back to the current time.
 */
package com.selrelio.hijricalendar.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.DateConvertLayoutBinding;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class DateConverterFragment extends Fragment implements NumberPicker.OnValueChangeListener, MenuProvider {

    @Nullable
    private DateConvertLayoutBinding mBinding;
    private FragmentActivity mActivity;
    private SharedPreferences mPrefs;
    private com.selrelio.hijricalendar.customViews.NumberPicker mHijriDayPicker;
    private com.selrelio.hijricalendar.customViews.NumberPicker mHijriMonthPicker;
    private com.selrelio.hijricalendar.customViews.NumberPicker mHijriYearPicker;
    private com.selrelio.hijricalendar.customViews.NumberPicker mGregorianDayPicker;
    private com.selrelio.hijricalendar.customViews.NumberPicker mGregorianMonthPicker;
    private com.selrelio.hijricalendar.customViews.NumberPicker mGregorianYearPicker;
    private boolean mIsArabic;
    private String[] mMonths;
    private String[] mHijriMonthsNames;
    private String[] mGregorianMonthsNames;
    private DateTime mDateTime = DateTime.currentDate();
    private String[] mDaysName;
    private boolean mIsHijriToGregorian = true;
    private boolean mDisplayMonthNumber;
    private boolean mUseArabicGregorianMonthName;
    private DateFormatSymbols mDateFormatSymbols;
    private String[] mGregorianArabicMonthName;
    private Locale mHijriLocale;
    private Locale mGregorianLocale;
    /**
     * A value of 1 makes gregorianDateFormat2 give a numeric date. In hijriDateFormat, 0 gives a
     * named date and any other value gives a numeric one.
     */
    private int mDateFormat = 0;



    /**
     * Reads the Gregorian pickers and subtracts 1 from the month, because the picker shows months
     * 1–12 while the set call takes the 0-based month used by Calendar.
     */
    private void buildDateFromGregorianPickers() {
        int year = mGregorianYearPicker.getValue();
        int month = mGregorianMonthPicker.getValue() - 1;
        int dayOfMonth = mGregorianDayPicker.getValue();
        // Day 1 first keeps the picked month; the day is then cut to that month's length.
        mDateTime.set(year, month, 1);
        // For example, day 31 with April picked becomes 30, and day 30 with February picked
        // becomes 28 or 29, depending on the year.
        mDateTime.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, mDateTime.getActualMaximum(Calendar.DAY_OF_MONTH)));
        mDateTime.convert(true);
    }

    /**
     * Unlike the Gregorian path, the day is not clamped here; the Hijri day picker's maximum is
     * only corrected after this call, from getMonthLength.
     */
    private void buildDateFromHijriPickers() {
        int year = mHijriYearPicker.getValue();
        int month = mHijriMonthPicker.getValue() - 1;
        int dayOfMonth = mHijriDayPicker.getValue();
        mDateTime.setH(year, month, dayOfMonth);
        mDateTime.convert(false);
    }

    /**
     * Uses the shown text as both the clip label and its content. The toast appears only when a
     * clipboard service was returned.
     */
    private void copyResultText(TextView tv) {
        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(tv.getText(), tv.getText());
        if (cm != null) {
            cm.setPrimaryClip(clip);
            Toast toast = Toast.makeText(mActivity, R.string.copy_to_clipboard_message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Named form example: "05 monthName, 2024" for Arabic and "monthName 05, 2024" otherwise. With
     * mDateFormat 1 the result is "2024/03/05". The month comes from the Arabic-name array, the
     * numbered array when month numbers are on, or otherwise straight from mDateFormatSymbols.
     */
    private String gregorianDateFormat2(DateTime dateTime) {
        String monthName;
        if (mUseArabicGregorianMonthName) {
            monthName = mGregorianArabicMonthName[dateTime.getMonth()];
        } else {
            if (mDisplayMonthNumber) {
                monthName = mGregorianMonthsNames[dateTime.getMonth()];
            } else {
                monthName = mDateFormatSymbols.getMonths()[dateTime.getMonth()];
            }
        }
        String monthNameFormat = mIsArabic ?
                String.format(mGregorianLocale, "%02d %s", dateTime.getDay(), monthName) :
                String.format(mGregorianLocale, "%s %02d", monthName, dateTime.getDay());
        String meh = String.format(mGregorianLocale, "%d/%02d/%02d", dateTime.getYear(), dateTime.getMonth() + 1, dateTime.getDay());
        String finalDateFormat;
        if (mDateFormat == 1) {
            finalDateFormat = meh;
        }else {
            finalDateFormat = String.format(mGregorianLocale, "%s, %d", monthNameFormat, dateTime.getYear());
        }

        return finalDateFormat;
    }



    /**
     * Chooses the locale whose digits are used to format each calendar's numbers, in the pickers
     * and in the result text.
     */
    private void initLocales() {
        mHijriLocale = Settings.getHijriNumberLocale(mActivity);
        mGregorianLocale = Settings.getGregorianNumberLocale(mActivity);
    }

    /**
     * Reloads all three name arrays on every call before numbering them. When month numbers are
     * on, month 3 becomes "name(3)" in Arabic or "(3)name" otherwise. The loop runs for the length
     * of the Hijri array, so the two Gregorian arrays need at least that many entries.
     */
    private void initMonthsNames() {
        mHijriMonthsNames = getResources().getStringArray(R.array.months);
        mDateFormatSymbols = new DateFormatSymbols();
        mGregorianMonthsNames = mDateFormatSymbols.getMonths();
        mGregorianArabicMonthName = getResources().getStringArray(R.array.gregorian_month_name_in_arabic);
        if (mDisplayMonthNumber) {
            for (int i = 0; i < mHijriMonthsNames.length; i++) {
                if (mIsArabic) {
                    mHijriMonthsNames[i] = String.format(mHijriLocale, "%s(%d)", mHijriMonthsNames[i], i + 1);
                    mGregorianMonthsNames[i] = String.format(mGregorianLocale, "%s(%d)", mGregorianMonthsNames[i], i + 1);
                    mGregorianArabicMonthName[i] = String.format(mGregorianLocale, "%s(%d)", mGregorianArabicMonthName[i], i + 1);
                } else {
                    mHijriMonthsNames[i] = String.format(mHijriLocale, "(%d)%s", i + 1, mHijriMonthsNames[i]);
                    mGregorianMonthsNames[i] = String.format(mGregorianLocale, "(%d)%s", i + 1, mGregorianMonthsNames[i]);
                    mGregorianArabicMonthName[i] = String.format(mGregorianLocale, "(%d)%s", i + 1, mGregorianArabicMonthName[i]);
                }
            }
        }

    }

    /**
     * Only this flag is re-read on each resume. The date format and the Gregorian-name choice are
     * read once, in setupUi.
     */
    private void initPrefs() {
        mDisplayMonthNumber = mPrefs.getBoolean("display_month_number", false);
    }

    /**
     * Fills both picker sets from mDateTime. Months are shown 1–12 and stored 0-based, hence the
     * +1 on each month value. Each year picker allows up to 1000 years past the current one. Here
     * the Hijri day picker gets a fixed limit of 30, while the Gregorian day picker gets the real
     * length of its month.
     */
    private void resetPickers() {
        mHijriMonthPicker.setMaxValue(12);
        mGregorianMonthPicker.setMaxValue(12);
        mHijriYearPicker.setMinValue(1);
        mHijriDayPicker.setMinValue(1);
        mHijriMonthPicker.setMinValue(1);
        mGregorianYearPicker.setMinValue(1);
        mGregorianDayPicker.setMinValue(1);
        mGregorianMonthPicker.setMinValue(1);
        int year1 = mDateTime.getHYear();
        int month1 = mDateTime.getHMonth();
        int day1 = mDateTime.getHDay();
        mHijriYearPicker.setMaxValue(year1 + 1000);
        mHijriDayPicker.setMaxValue(30);
        String[] hijriMonthNames = mHijriMonthsNames;
        int year2 = mDateTime.getYear();
        int month2 = mDateTime.getMonth();
        int day2 = mDateTime.getDay();
        String[] monthNames;
        if (mUseArabicGregorianMonthName) {
            monthNames = mGregorianArabicMonthName;
        } else {
            monthNames = mGregorianMonthsNames;
        }
        mGregorianYearPicker.setMaxValue(year2 + 1000);
        mGregorianDayPicker.setMaxValue(mDateTime.getActualMaximum(Calendar.DAY_OF_MONTH));
        mHijriMonthPicker.setDisplayedValues(hijriMonthNames);
        mHijriYearPicker.setValue(year1);
        mHijriMonthPicker.setValue(month1 + 1);
        mHijriDayPicker.setValue(day1);
        mGregorianMonthPicker.setDisplayedValues(monthNames);
        mGregorianYearPicker.setValue(year2);
        mGregorianMonthPicker.setValue(month2 + 1);
        mGregorianDayPicker.setValue(day2);
    }

    /**
     * Assumes mBinding is set, so it may run only while the view exists. The main text shows the
     * Hijri long form above the Gregorian long form, and the second text shows both dates as
     * numbers.
     */
    private void showResult() {

        String dateResultString = gregorianDateFormat2(mDateTime);
        String dateResultString1 = hijriDateFormat(mDateTime);

        int day = mDateTime.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so fullDaysName must list seven days starting with
        // Sunday.
        String dayName = mDaysName[day - 1];
        String resultDate1Numbers = String.format(mGregorianLocale, "%d/%02d/%02d", mDateTime.getYear(), mDateTime.getMonth() + 1, mDateTime.getDay());
        String resultDate2Numbers = String.format(mHijriLocale, "%s %d/%d/%d", dayName, mDateTime.getHijriYear(), mDateTime.getHijriMonth() + 1, mDateTime.getHijriDayOfMonth());
        mBinding.mainResultText.setText(String.format("%s \n %s", dateResultString1, dateResultString));
        mBinding.resultText2.setText(String.format("%s \n %s", resultDate2Numbers, resultDate1Numbers));
    }

    /**
     * The menu provider is tied to the view's lifecycle and shown only while it is RESUMED. The
     * new DateTime gets the same convert(true) call that follows a Gregorian build.
     */
    private void setupUi() {
        ComponentActivity activity = getActivity();

        if (activity != null) {
            activity.addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }

        mDateTime = new DateTime();
        mDateTime.convert(true);
        mBinding.appBarLayout.setVisibility(View.GONE);


        mPrefs = Preferences.getPrefs(mActivity);
        String lang = getResources().getString(R.string.language);
        // Arabic layout choices, such as the day before the month and "name(n)" numbering, depend
        // on the language string resource being exactly "ar".
        mIsArabic = lang.equals("ar");
        initLocales();
        mMonths = getResources().getStringArray(R.array.months);
        mDaysName = getResources().getStringArray(R.array.fullDaysName);
        // This preference is stored as a string, and only the value 1 selects Arabic Gregorian
        // month names.
        mUseArabicGregorianMonthName = Preferences.strToInt(mPrefs, "gregorian_months_names", 0) == 1;
        mDateFormat = mPrefs.getInt("date_format", 0);

        mHijriYearPicker = mBinding.yearPicker;
        mHijriMonthPicker = mBinding.monthPicker;
        mHijriDayPicker = mBinding.dayPicker;
        // The pickers don't save or restore their own state. Their values always come from
        // mDateTime, through resetPickers on resume.
        mHijriYearPicker.setSaveFromParentEnabled(false);
        mHijriMonthPicker.setSaveFromParentEnabled(false);
        mHijriDayPicker.setSaveFromParentEnabled(false);
        mHijriYearPicker.setSaveEnabled(false);
        mHijriMonthPicker.setSaveEnabled(false);
        mHijriDayPicker.setSaveEnabled(false);
        mHijriYearPicker.setLocale(mHijriLocale);
        mHijriMonthPicker.setLocale(mHijriLocale);
        mHijriDayPicker.setLocale(mHijriLocale);
        // The Hijri pickers use this fragment as their listener, while the Gregorian pickers use a
        // separate lambda, so each handler knows which set is the source.
        mHijriYearPicker.setOnValueChangedListener(this);
        mHijriMonthPicker.setOnValueChangedListener(this);
        mHijriDayPicker.setOnValueChangedListener(this);

        mGregorianYearPicker = mBinding.yearPicker1;
        mGregorianMonthPicker = mBinding.monthPicker1;
        mGregorianDayPicker = mBinding.dayPicker1;
        mGregorianYearPicker.setSaveFromParentEnabled(false);
        mGregorianMonthPicker.setSaveFromParentEnabled(false);
        mGregorianDayPicker.setSaveFromParentEnabled(false);
        mGregorianYearPicker.setSaveEnabled(false);
        mGregorianMonthPicker.setSaveEnabled(false);
        mGregorianDayPicker.setSaveEnabled(false);
        mGregorianYearPicker.setLocale(mGregorianLocale);
        mGregorianMonthPicker.setLocale(mGregorianLocale);
        mGregorianDayPicker.setLocale(mGregorianLocale);
        mGregorianYearPicker.setOnValueChangedListener(mGregorianValueChangeListener);
        mGregorianMonthPicker.setOnValueChangedListener(mGregorianValueChangeListener);
        mGregorianDayPicker.setOnValueChangedListener(mGregorianValueChangeListener);

        mBinding.longDateCopyImage.setOnClickListener(v1 -> copyResultText(mBinding.mainResultText));
        mBinding.shortDateCopyImage.setOnClickListener(v1 -> copyResultText(mBinding.resultText2));
    }

    // Gregorian pickers drive the Hijri pickers.
    private final NumberPicker.OnValueChangeListener mGregorianValueChangeListener = (picker, oldVal, newVal) -> {
        // After the build, the Gregorian pickers get their values back, which shows a clamped day
        // (31 → 30). The day limits are set before the values so that each value fits. The Hijri
        // year limit is also moved to 1000 past the new year.
        buildDateFromGregorianPickers();
        int actualHijriMaxVal = mDateTime.getMonthLength();
        int actualGregorianMaxVal = mDateTime.getActualMaximum(Calendar.DAY_OF_MONTH);
        mGregorianDayPicker.setMaxValue(actualGregorianMaxVal);
        mGregorianYearPicker.setValue(mDateTime.getYear());
        mGregorianMonthPicker.setValue(mDateTime.getMonth() + 1);
        mGregorianDayPicker.setValue(mDateTime.getDay());
        mHijriDayPicker.setMaxValue(actualHijriMaxVal);
        mHijriYearPicker.setMaxValue(mDateTime.getHijriYear() + 1000);
        mHijriYearPicker.setValue(mDateTime.getHijriYear());
        mHijriMonthPicker.setValue(mDateTime.getHijriMonth() + 1);
        mHijriDayPicker.setValue(mDateTime.getHijriDayOfMonth());
        showResult();
    };


    /**
     * getHDay gives the day of the month. Because mMonths is loaded without numbers, the "mo" form
     * adds the month number itself. With mDateFormat 0, the form is "dayName, (9)monthName 5,
     * 1445" when month numbers are on and "dayName, monthName 5, 1445" when they are off; any
     * other value gives "dayName 1445/9/5".
     */
    public String hijriDateFormat(DateTime dateTime) {
        int year = dateTime.getHYear();
        int month = dateTime.getHMonth();
        int daysInMonth = dateTime.getHDay();

        String monthName = mMonths[month];

        int dayIndex = dateTime.get(Calendar.DAY_OF_WEEK);
        String dayOfWeek = mDaysName[dayIndex - 1];

        String mo;
        String oneDateFormat;
        if (mIsArabic) {
            mo = String.format(mHijriLocale, "%s, %d %s(%d), %d", dayOfWeek, daysInMonth, monthName, month + 1, year);
            oneDateFormat = String.format(mHijriLocale, "%s, %d %s, %d", dayOfWeek, daysInMonth, monthName, year);
        } else {
            mo = String.format(mHijriLocale, "%s, (%d)%s %d, %d", dayOfWeek, month + 1, monthName, daysInMonth, year);
            oneDateFormat = String.format(mHijriLocale, "%s, %s %d, %d", dayOfWeek, monthName, daysInMonth, year);
        }
        String fateen = String.format(mHijriLocale, "%s %d/%d/%d", dayOfWeek, year, month +1,daysInMonth);
        String finalDateFormat = mDateFormat == 0 ? (mDisplayMonthNumber ? mo : oneDateFormat) : fateen;
        return finalDateFormat;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is kept here for setupUi, initLocales and the clipboard, which all run
        // after onCreate.
        this.mActivity = getActivity();
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prayers, menu);
        menu.findItem(R.id.gps_update_action).setVisible(false);
        menu.findItem(R.id.settings_action).setVisible(false);
        menu.findItem(R.id.qiblaAction).setVisible(false);
        menu.findItem(R.id.theme_action).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The binding must exist before setupUi, which reads the pickers and copy icons from it.
        mBinding = DateConvertLayoutBinding.inflate(inflater);
        setupUi();
        return mBinding.getRoot();
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.todayAction){
            mDateTime.setTimeInMillis(System.currentTimeMillis());
            mDateTime.convert(true);

            int actualHijriMaxVal = mDateTime.getMonthLength();
            int actualGregorianMaxVal = mDateTime.getActualMaximum(Calendar.DAY_OF_MONTH);


            mHijriYearPicker.setMaxValue(mDateTime.getHijriYear() + 1000);
            mHijriDayPicker.setMaxValue(actualHijriMaxVal);
            mGregorianYearPicker.setMaxValue(mDateTime.getYear() + 1000);
            mGregorianDayPicker.setMaxValue(actualGregorianMaxVal);


            mHijriYearPicker.setValue(mDateTime.getHijriYear());
            mHijriMonthPicker.setValue(mDateTime.getHijriMonth() + 1);
            mHijriDayPicker.setValue(mDateTime.getHijriDayOfMonth());


            mGregorianYearPicker.setValue(mDateTime.getYear());
            mGregorianMonthPicker.setValue(mDateTime.getMonth() + 1);
            mGregorianDayPicker.setValue(mDateTime.getDay());
            showResult();
        }
        return false;
    }

    @Override
    public void onResume() {
        // Order matters here. The month-number flag and the locales must be loaded before
        // initMonthsNames formats the names, and the names must be loaded before resetPickers
        // shows them. Because this runs on every resume, setting changes made elsewhere take
        // effect when the screen returns.
        super.onResume();

        initPrefs();
        initLocales();
        initMonthsNames();
        resetPickers();
        showResult();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        buildDateFromHijriPickers();
        int actualHijriMaxVal = mDateTime.getMonthLength();
        int actualGregorianMaxVal = mDateTime.getActualMaximum(Calendar.DAY_OF_MONTH);
        mHijriDayPicker.setMaxValue(actualHijriMaxVal);
        mGregorianDayPicker.setMaxValue(actualGregorianMaxVal);
        mGregorianYearPicker.setMaxValue(mDateTime.getYear() + 1000);
        mGregorianYearPicker.setValue(mDateTime.getYear());
        mGregorianMonthPicker.setValue(mDateTime.getMonth() + 1);
        mGregorianDayPicker.setValue(mDateTime.getDay());
        showResult();
    }
}
