/*
 * Shows the current Hijri date as the summary and, on click, offers two date layouts in a
 * single-choice dialog. The chosen index, 0 or 1, is stored as an int under the preference key.
 * The static formatter builds those layouts from the Hijri year, month and day of a DateTime,
 * while DateUtil produces the summary.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.DateUtil;

import java.util.Calendar;
import java.util.Locale;

public class PatternPickerPreference extends Preference {
    private DateTime mDateTime;
    private Context mContext;

    public PatternPickerPreference(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PatternPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Returns 0, the month-name layout in the first dialog row, when nothing is stored.
     */
    private int getValue() {
        return Preferences.getPrefs(mContext).getInt(getKey(), 0);
    }

    public static String hijriDateFormat(Context context, DateTime hijriDate, boolean od) {
        Resources resources = context.getResources();
        int y = hijriDate.getHYear();
        int m = hijriDate.getHMonth();
        int d = hijriDate.getHDay();
        // The month is zero-based here: it indexes short_months directly and is shown as m + 1 in
        // the numeric forms.
        String sMonthName = resources.getStringArray(R.array.short_months)[m];
        // DAY_OF_WEEK runs from 1 to 7, so subtracting one gives the array index; for example, 1
        // picks fullDaysName[0].
        String sDayName = resources.getStringArray(R.array.fullDaysName)[(hijriDate.get(Calendar.DAY_OF_WEEK)) - 1];

        boolean showMonthNumber = Preferences.getPrefs(context).getBoolean("display_month_number", false);

        String pattern1 = String.format(Locale.getDefault(), "%s, %d %s(%d), %d", sDayName, d, sMonthName, m + 1, y);
        String pattern2 = String.format(Locale.getDefault(), "%s, %d %s, %d", sDayName, d, sMonthName, y);
        // Example: day name X, year 1445, month index 8 and day 5 give "X 1445/09/05", with the
        // month and day zero-padded.
        String pattern3 = String.format(Locale.getDefault(), "%s %d/%02d/%02d", sDayName, y, m + 1, d);

        // od takes priority over the display_month_number setting, which only chooses between the
        // two month-name forms.
        return od ? pattern3 : showMonthNumber ? pattern1 : pattern2;
    }

    private void init() {
        mDateTime = new DateTime();
        mDateTime.convert(true);
        updateSummary();
    }

    private void setValue(int i) {
        Preferences.getPrefs(mContext).edit().putInt(getKey(), i).apply();
    }

    private void updateSummary() {
        setSummary(DateUtil.hijriDateFormat(mContext, mDateTime, 1));
    }

    @Override
    protected void onClick() {
        super.onClick();
        // Resets to the current time on every click, so the sample strings show today rather than
        // the date from construction.
        mDateTime.setTimeInMillis(System.currentTimeMillis());
        mDateTime.convert(true);

        int checkedItem = getValue();
        String[] items = {hijriDateFormat(getContext(), mDateTime, false), hijriDateFormat(getContext(), mDateTime, true)};

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
        builder.setTitle(getTitle());
        builder.setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
            setValue(which);
            updateSummary();
            dialog.dismiss();
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
