/*
 * Shows a date picker built entirely in code: a Hijri switch above a row of year, month and
 * optional day number pickers, filled from a DateTime in either Hijri or Gregorian terms. The
 * setters must run before onCreateDialog, which reads isHijri, showDayPicker and mShowTodayButton
 * when it builds the views. The factory methods store each picker in a field, and switchDate and
 * setCalendarFromPickersValue both read those fields. On OK the picker values are written back
 * into mCalendar and handed to the listener. Today sends a fresh current date instead.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.NumberPicker;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerDialog extends DialogFragment {
    private Context mContext;
    private DateTime mCalendar = new DateTime();
    private NumberPicker mDayPicker;
    private Locale mHijrLocale, mGregorianLocale;
    private Switch mSwitch;
    private NumberPicker mMonthPicker;
    private NumberPicker mYearPicker;
    private DateTime mInCalendar = new DateTime();
    private LinearLayout mMainLayout;
    private Locale mLocale;
    /**
     * When false, no day picker is created and mDayPicker stays null, so every read of it is
     * guarded by this flag.
     */
    private boolean showDayPicker = true;
    /**
     * Nothing shown here changes this value, so the switch is created hidden unless it is changed
     * elsewhere.
     */
    private int mSwitchVisibility = View.GONE;
    private boolean isHijri;
    private OnDateChangedListener mOnDateChangedListener;
    private boolean mShowTodayButton = true;
    /**
     * Month labels for the month picker, filled by intiMonthDisplayedValues;
     * getMonthDisplayedValues picks one of the three arrays.
     */
    private String[] mHMonths;
    private String[] mGMonths;
    private boolean mUseArabicGregorianMonths;
    private String[] mArabicGregorianMonths;

    public DatePickerDialog() {
    }

    /**
     * Builds the Hijri switch. Its checked state mirrors isHijri when the dialog is built, and it
     * is styled as a header band.
     */
    private Switch getDateSwitch() {
        mSwitch = new Switch(getContext());
        mSwitch.setVisibility(mSwitchVisibility);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mSwitch.setLayoutParams(lp);
        int padding = ViewUtil.dpToPixel(mContext, 20);
        mSwitch.setPadding(padding, padding, padding, padding);
        mSwitch.setChecked(isHijri);
        mSwitch.setText(R.string.hijri);
        mSwitch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, typedValue.data holds the final colour value, which is
        // used as the background below.
        mContext.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, typedValue, true);
        mSwitch.setTextColor(Color.WHITE);
        mSwitch.setBackgroundColor(typedValue.data);
        return mSwitch;
    }

    public void hideDayPicker(boolean hidePicker) {
        showDayPicker = !hidePicker;
    }

    private NumberPicker getDayPicker() {
        NumberPicker dayPeaker = getNumberPicker();
        dayPeaker.setMinValue(1);
        mDayPicker = dayPeaker;
        return dayPeaker;
    }

    private LinearLayout getMainLayout() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(lp);
        linearLayout.setMinimumWidth(ViewUtil.dpToPixel(mContext, 300));
        return linearLayout;
    }

    /**
     * Gregorian uses Calendar-style getActualMaximum on DATE, and Hijri asks DateTime for its
     * month length. Both read the month currently set in calendar.
     */
    private int getMaxDaysInMonth(DateTime calendar, boolean isGregorian) {
        return (isGregorian) ? calendar.getActualMaximum(Calendar.DATE) : calendar.getMonthLength();
    }

    /**
     * Hijri mode always uses the Hijri names. Gregorian mode uses the Arabic-script names only
     * when the gregorian_months_names preference was 1 in onCreate.
     */
    private String[] getMonthDisplayedValues() {
        if (isHijri)
            return mHMonths;
        else {
            if (mUseArabicGregorianMonths)
                return mArabicGregorianMonths;
            else
                return mGMonths;
        }
    }

    private NumberPicker getMonthPicker() {
        NumberPicker monthPeaker = getNumberPicker();
        // The month picker holds zero-based indices 0 to 11. The displayed labels carry the
        // one-based number, so index 0 shows as "name(1)".
        monthPeaker.setMaxValue(11);
        monthPeaker.setMinValue(0);
        mMonthPicker = monthPeaker;
        return monthPeaker;
    }

    private NumberPicker getNumberPicker() {
        NumberPicker numberPicker = new NumberPicker(getContext());
        // The digit locale is fixed when the picker is created, so isHijri must already be set at
        // that point.
        numberPicker.setLocale(isHijri ? mHijrLocale : mGregorianLocale);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = ViewUtil.dpToPixel(mContext, 10);
        lp.setMargins(margin, 0, margin, 0);
        // Weight 1 on each picker shares the row width equally between two or three pickers.
        lp.weight = 1;
        numberPicker.setLayoutParams(lp);
        return numberPicker;
    }

    private LinearLayout getPickersLayout() {
        LinearLayout pickers = new LinearLayout(getContext());
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Order matters: each getter also assigns its field, so mYearPicker, mMonthPicker and
        // mDayPicker exist only after this layout is built.
        pickers.addView(getYearPicker());
        pickers.addView(getMonthPicker());
        if (showDayPicker)
            pickers.addView(getDayPicker());
        pickers.setMinimumHeight(ViewUtil.dpToPixel(mContext, 200));
        return pickers;
    }

    private NumberPicker getYearPicker() {
        mYearPicker = getNumberPicker();
        return mYearPicker;
    }

    /**
     * Must run before switchDate, because switchToHijri and switchToGregorian pass these arrays to
     * the month picker.
     */
    private void intiMonthDisplayedValues() {
        mGMonths = (new DateFormatSymbols()).getMonths();
        mArabicGregorianMonths = mContext.getResources().getStringArray(R.array.gregorian_month_name_in_arabic);
        mHMonths = getResources().getStringArray(R.array.months);
        // Only the first 12 entries are used, so every source array needs at least 12. Each
        // becomes "name(n)" with n rendered through the given locale's digits, for example the
        // first Hijri name with 1.
        for (int i = 0; i < 12; ++i) {
            mGMonths[i] = String.format(mGregorianLocale, "%s(%d)", mGMonths[i], i + 1);
            mHMonths[i] = String.format(mHijrLocale, "%s(%d)", mHMonths[i], (i + 1));
            mArabicGregorianMonths[i] = String.format(mGregorianLocale, "%s(%d)", mArabicGregorianMonths[i], (i + 1));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mCalendar.convert(true);
        mInCalendar.convert(true);
        mLocale = Locale.getDefault();
        mHijrLocale = Settings.getHijriNumberLocale(mContext);
        mGregorianLocale = Settings.getGregorianNumberLocale(mContext);
        // Keeps this fragment instance across configuration changes, so fields such as the
        // listener and the chosen mode survive.
        setRetainInstance(true);
        SharedPreferences prefs = Preferences.getPrefs(mContext);
        // The preference is stored as a string and parsed to an int, defaulting to 0; only 1
        // switches to Arabic Gregorian month names.
        mUseArabicGregorianMonths = Preferences.strToInt(prefs, "gregorian_months_names", 0) == 1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mMainLayout = getMainLayout();
        LinearLayout pickers = getPickersLayout();
        mMainLayout.addView(getDateSwitch());
        mMainLayout.addView(pickers);
        // Month labels are loaded after the pickers exist and before switchDate pushes values and
        // labels into them.
        intiMonthDisplayedValues();
        switchDate();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(mMainLayout);
        alertDialogBuilder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mCalendar is the object given to setCalendar, if any, so that caller's instance
                // is changed in place before the listener receives it.
                setCalendarFromPickersValue(mCalendar);
                if (mOnDateChangedListener != null)
                    mOnDateChangedListener.onDateChanged(mCalendar);
                DatePickerDialog.this.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        if (mShowTodayButton)
            alertDialogBuilder.setNeutralButton(R.string.today, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Today ignores the pickers and reports a fresh DateTime prepared with
                    // convert(true).
                    DateTime currentD = new DateTime();
                    currentD.convert(true);
                    if (mOnDateChangedListener != null)
                        mOnDateChangedListener.onDateChanged(currentD);
                    DatePickerDialog.this.dismiss();
                }
            });
        alertDialogBuilder.setTitle(R.string.date_picker_title);
        return alertDialogBuilder.create();
    }

    /**
     * Sets day 1 first so the chosen month's length can be read, then clamps the chosen day to
     * that length. For example, a day of 31 in a month whose length is 30 stores day 30. Each set
     * is followed by convert, so the final call leaves the converted state on dateTime.
     */
    private void setCalendarFromPickersValue(DateTime dateTime) {
        int chosenYear = mYearPicker.getValue();
        int chosenMonth = mMonthPicker.getValue();
        // With no day picker shown, the first of the month is used.
        int chosenDay = showDayPicker ? mDayPicker.getValue() : 1;
        if (isHijri) {
            dateTime.setH(chosenYear, chosenMonth, 1);
            dateTime.convert(false);
            dateTime.setH(chosenYear, chosenMonth, Math.min(chosenDay, getMaxDaysInMonth(dateTime, false)));
            dateTime.convert(false);
        } else {
            dateTime.set(chosenYear, chosenMonth, 1);
            dateTime.convert(true);
            dateTime.set(chosenYear, chosenMonth, Math.min(chosenDay, getMaxDaysInMonth(dateTime, true)));
            dateTime.convert(true);
        }
    }

    /**
     * Stores the reference, not a copy; the OK button later writes into this same object.
     */
    public void setCalendar(DateTime calendar) {
        mCalendar = calendar;
    }

    public void setIsHijri(boolean isHijri) {
        this.isHijri = isHijri;
    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        mOnDateChangedListener = onDateChangedListener;
    }

    public void setShowTodayButton(boolean showTodayButton) {
        mShowTodayButton = showTodayButton;
    }

    /**
     * Loads the pickers from mCalendar using Hijri or Gregorian fields, depending on the mode set
     * before the dialog was built.
     */
    private void switchDate() {
        if (isHijri)
            switchToHijri();
        else
            switchToGregorian();
    }

    private void switchToGregorian() {
        // The year range is 1 to the current year plus 1000. The maximum is set before the value
        // so the current year is inside the range.
        mYearPicker.setMaxValue(mCalendar.getYear() + 1000);
        mYearPicker.setMinValue(1);
        mYearPicker.setValue(mCalendar.getYear());
        mMonthPicker.setValue(mCalendar.getMonth());
        mMonthPicker.setDisplayedValues(getMonthDisplayedValues());
        if (showDayPicker) {
            // The day range is fixed to the starting month's length when the dialog opens.
            // setCalendarFromPickersValue clamps the day again for the month finally chosen.
            mDayPicker.setMaxValue(getMaxDaysInMonth(mCalendar, true));
            mDayPicker.setValue(mCalendar.getDay());
        }
    }

    private void switchToHijri() {
        mYearPicker.setMaxValue(mCalendar.getHYear() + 1000);
        mYearPicker.setMinValue(1);
        mYearPicker.setValue(mCalendar.getHYear());
        mMonthPicker.setValue(mCalendar.getHMonth());
        mMonthPicker.setDisplayedValues(getMonthDisplayedValues());
        if (showDayPicker) {
            mDayPicker.setMaxValue(getMaxDaysInMonth(mCalendar, false));
            mDayPicker.setValue(mCalendar.getHDay());
        }
    }

    /**
     * Receives the chosen date from OK or the current date from Today.
     */
    public interface OnDateChangedListener {
        void onDateChanged(DateTime dateTime);
    }
}
