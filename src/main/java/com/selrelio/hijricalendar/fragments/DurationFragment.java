/*
 * Lets the user pick two dates and shows how far apart they are, in days, in weeks plus days, in
 * months plus days, and in years plus months plus days. The month and year lengths come from Hijri
 * or Gregorian averages, depending on the result radio button. onCreate stores the activity and
 * the number locale before onCreateView inflates the layout. setupUi then wires the views, sets
 * both dates to today, applies any start and end passed as arguments, and runs the first
 * calculation. The date buttons open a picker whose result is written into whichever date was
 * tapped, but the results are only recomputed by the calc, clear or result-calendar buttons.
 */
package com.selrelio.hijricalendar.fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.helpers.DatePickerHelper;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DateUtil;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DurationFragment extends Fragment implements View.OnClickListener, DatePickerHelper.OnDatePickedListener {

	private FragmentActivity mActivity;
	private SharedPreferences mPrefs;
	private RadioButton mHijriRadioButton;
	private RadioButton mGregorianRadioButton;
	private RadioButton mHijriResultRadioButton;
	private RadioButton mGregorianResultRadioButton;
	private TextView mWeekResultText;
	private TextView mDurationResultText;
	private TextView mDayResultText;
	private TextView mMonthResultText;
	private DateTime mFromDate;
	private DateTime mToDate;
	/**
	 * The date the open picker edits. It refers to mFromDate or mToDate itself, so onDateSet
	 * changes that date in place. It is null while no picker is pending.
	 */
	private DateTime mDatePicked;
	private Button mFromButton;
	private Button mToButton;
	private NumberFormat mNumberFormat;
	/**
	 * Locale used to format every number in the results. It is read in onCreate, so it is set
	 * before any calc runs.
	 */
	private Locale mTimeLocale;

	/**
	 * Subtracts Julian day numbers, so the difference is in whole days whatever calendar was used
	 * to pick the dates. The sign is dropped so the order of the dates does not matter. For
	 * example, 2459990 minus 2460000 gives -10, which becomes 10.
	 */
	private void calc() {

		long fromJulian = mFromDate.getJulianDay();
		long toJulian = mToDate.getJulianDay();

		long differenceDays = toJulian - fromJulian;
		if (differenceDays < 0) differenceDays *= -1;

		calcDay(differenceDays);
		calcDuration(differenceDays);
		calcWeek(differenceDays);
		calcMonth(differenceDays);
	}

	private void calcDay(long differenceDays) {
		// The day count selects the plural form of the unit word, so the label agrees with the
		// number shown.
		String daysFormat = getResources().getQuantityString(R.plurals.day_plural, (int) differenceDays);

		Spanned dayResult = Html.fromHtml(String.format(mTimeLocale, "<b>%d</b> %s", differenceDays, daysFormat));
		mDayResultText.setText(dayResult);
	}

	private void calcDuration(long differenceDays) {
		int[] yearsResult = getYearsResult(differenceDays);

		String years = getResources().getQuantityString(R.plurals.year_plural, yearsResult[0]);

		String months = getResources().getQuantityString(R.plurals.month_plural, yearsResult[1]);

		String days = getResources().getQuantityString(R.plurals.day_plural, yearsResult[2]);

		// Html.fromHtml makes each number bold, and tabs separate the three number-and-unit pairs.
		Spanned yearsResultText = Html.fromHtml(String.format(mTimeLocale,
				"<b>%d</b> %s \t <b>%d</b> %s \t <b>%d</b> %s",
				yearsResult[0], years,
				yearsResult[1], months,
				yearsResult[2], days));

		mDurationResultText.setText(yearsResultText);
	}

	private void calcMonth(long differenceDays) {

		int[] monthsResult = getMonthsResult(differenceDays);

		String months = getResources().getQuantityString(R.plurals.month_plural, monthsResult[0]);

		String days = getResources().getQuantityString(R.plurals.day_plural, monthsResult[1]);

		Spanned yearsResultText = Html.fromHtml(String.format(mTimeLocale,
				"<b>%d</b> %s \t <b>%d</b> %s",
				monthsResult[0], months,
				monthsResult[1], days));

		mMonthResultText.setText(yearsResultText);
	}

	private void calcWeek(long differenceDays) {
		long differenceWeeks = getDiffWeeks(differenceDays);
		// For example, 17 days gives 17 / 7 = 2 weeks and 17 % 7 = 3 remaining days.
		int remainingDays = (int) (differenceDays % 7);

		String daysFormat = getResources().getQuantityString(R.plurals.day_plural, remainingDays);

		String weeksFormat = getResources().getQuantityString(R.plurals.week_plural, (int) differenceWeeks);

		Spanned weekResult = Html.fromHtml(String.format(mTimeLocale,
				"<b>%d</b> %s \t <b>%d</b> %s",
				differenceWeeks, weeksFormat,
				remainingDays, daysFormat));
		mWeekResultText.setText(weekResult);
	}

	private int getDiffMonths(long differenceDays) {
		// Uses the mean lunar month for Hijri results, and 365.2425 / 12 = 30.436875 days for
		// Gregorian results. The quotient is truncated to whole months.
		double monthLength = mHijriResultRadioButton.isChecked() ? 29.530588 : 30.436875;

		return (int) (differenceDays / monthLength);
	}

	private int getDiffWeeks(long differenceDays) {
		return (int) (differenceDays / 7);
	}

	private int getDiffYears(long differenceDays) {
		// The Hijri year is 12 × 29.530588 = 354.367056 days, which keeps years consistent with
		// the month lengths above.
		double yearLength = mHijriResultRadioButton.isChecked() ? 354.367056 : 365.2425;

		return (int) (differenceDays / yearLength);
	}

	private int[] getMonthsResult(long differenceDays) {
		double monthLength = mHijriResultRadioButton.isChecked() ? 29.530588 : 30.436875;

		// For 100 days in Gregorian mode, 100 / 30.436875 ≈ 3.29 gives 3 months, and 100 %
		// 30.436875 ≈ 8.69 gives 8 days. In Hijri mode the same input gives 3 months and 11 days.
		int months = (int) (differenceDays / monthLength);
		int days = (int) (differenceDays % monthLength);

		return new int[]{months, days};
	}

	/**
	 * Peels off whole years first, then whole months from the leftover days, then the final days.
	 * For example, 400 Gregorian days gives 1 year with 34.76 days left, truncated to 34. That
	 * gives 1 month with 3.56 days left, truncated to 3, so the result is 1 year, 1 month and 3
	 * days.
	 */
	private int[] getYearsResult(long differenceDays) {
		double monthLength = mHijriResultRadioButton.isChecked() ? 29.530588 : 30.436875;
		double yearLength = mHijriResultRadioButton.isChecked() ? 354.367056 : 365.2425;

		int years = getDiffYears(differenceDays);

		// The remainder is truncated to whole days before months are taken from it, so fractions
		// of a day never carry into the month step.
		long yearDay = (long) (differenceDays % yearLength);

		int months = getDiffMonths(yearDay);

		long monthDay = (long) (yearDay % monthLength);

		return new int[]{years, months, (int) monthDay};
	}

	/**
	 * Sets both dates to the current time, calling convert(true) after each change, which is the
	 * same pattern used wherever a DateTime is reset here. This must run before updateUi or calc,
	 * because both read these objects.
	 */
	private void init(View view) {
		view.findViewById(R.id.app_bar_layout).setVisibility(View.GONE);
		mPrefs = Preferences.getPrefs(mActivity);

		mFromDate = new DateTime();
		mToDate = new DateTime();
		mFromDate.convert(true);
		mToDate.convert(true);

		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = mActivity.getTheme();
		theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true);

		mHijriRadioButton = view.findViewById(R.id.hijri_radio_button);
		mGregorianRadioButton = view.findViewById(R.id.gregorian_radio_button);
		mHijriResultRadioButton = view.findViewById(R.id.hijri_result_radio);
		mGregorianResultRadioButton = view.findViewById(R.id.gregorian_result_radio);
		mDayResultText = view.findViewById(R.id.day_result_text);
		mDurationResultText = view.findViewById(R.id.duration_result_text);
		mWeekResultText = view.findViewById(R.id.week_result_text);
		mMonthResultText = view.findViewById(R.id.month_result_text);

		// The input-calendar radios only change how the dates are labelled. The result-calendar
		// radios change the month and year lengths, so they trigger a recalculation (see onClick).
		mHijriRadioButton.setOnClickListener(this);
		mGregorianRadioButton.setOnClickListener(this);
		mHijriResultRadioButton.setOnClickListener(this);
		mGregorianResultRadioButton.setOnClickListener(this);

		mFromButton = view.findViewById(R.id.fromButton);
		mToButton = view.findViewById(R.id.toButton);
		mFromButton.setOnClickListener(this);
		mToButton.setOnClickListener(this);

		// The clear and calc buttons get their own listeners, so the shared onClick ignores their
		// ids.
		initClearButton(view);
		initCalcButton(view);

		updateUi();
	}

	private void initCalcButton(View v) {
		Button resetButton = v.findViewById(R.id.calc_button);
		int color = Color.parseColor("#2196F3");
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				calc();
			}
		});
	}

	private void initClearButton(View v) {
		Button resetButton = v.findViewById(R.id.clearButton);
		int color = ContextCompat.getColor(mActivity, R.color.red);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				// Each date is reset to now only if it is not already today's date. Labels are
				// refreshed only when something changed, but the results are always recomputed.
				boolean reset = false;
				DateTime newDate = new DateTime();
				if (!mFromDate.equalsDate(newDate)) {
					mFromDate.setTimeInMillis(newDate.getTimeInMillis());
					mFromDate.convert(true);
					reset = true;
				}
				if (!mToDate.equalsDate(newDate)) {
					mToDate.setTimeInMillis(newDate.getTimeInMillis());
					mToDate.convert(true);
					reset = true;
				}
				if (reset) {
					updateUi();
				}
				calc();
			}
		});
	}

	/**
	 * init must come first because it creates the DateTime objects the arguments overwrite. If a
	 * bundle exists but lacks a key, getLong returns 0 for that key.
	 */
	private void setupUi(View dateRangeLayout) {
		init(dateRangeLayout);
		mNumberFormat = NumberFormat.getInstance(mTimeLocale);

		Bundle args = getArguments();
		if (args != null) {
			long start = args.getLong("start_millis");
			long end = args.getLong("end_millis");
			mFromDate.setTimeInMillis(start);
			mToDate.setTimeInMillis(end);
			mFromDate.convert(true);
			mToDate.convert(true);
			updateUi();
		}

		// In right-to-left layouts the arrow between the date fields is rotated 180 degrees in
		// landscape and 90 degrees otherwise.
		if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			dateRangeLayout.findViewById(R.id.arrow1).setRotation(isLandscape ? 180 : 90);
		}

		// Fills the result fields once so they are not empty on first display.
		calc();
	}

	/**
	 * Remembers which date is being edited so onDateSet knows where to write. The picker shows the
	 * calendar chosen by the input radio.
	 */
	private void showDatePicker(DateTime time) {
		mDatePicked = time;
		DatePickerHelper.showDatePickerDialog((AppCompatActivity) mActivity, time, mHijriRadioButton.isChecked(), this);
	}

	/**
	 * The buttons show a short numeric date. The content description gives a screen reader the
	 * full date with its from or to label, in the same calendar.
	 */
	private void updateUi() {
		boolean isHijri = mHijriRadioButton.isChecked();
		String from = DateUtil.numericDateFormat(mActivity, mFromDate, isHijri, false);
		String to = DateUtil.numericDateFormat(mActivity, mToDate, isHijri, false);
		mFromButton.setText(from);
		mToButton.setText(to);
		String fromLabel = getString(R.string.from);
		String toLabel = getString(R.string.to);
		String fromDate = isHijri ? DateUtil.fullHijriFormat(mActivity, mFromDate) : DateUtil.fullGregorianDateFormat(mActivity, mFromDate, TimeZone.getDefault());
		String toDate = isHijri ? DateUtil.fullHijriFormat(mActivity, mToDate) : DateUtil.fullGregorianDateFormat(mActivity, mToDate, TimeZone.getDefault());
		mFromButton.setContentDescription(fromLabel + " " + fromDate);
		mToButton.setContentDescription(toLabel + " " + toDate);
	}

	@Override
	public void onClick(View v) {
		// Input-calendar radios relabel, result-calendar radios recalculate, and the date buttons
		// open the picker. Any other id is ignored.
		int id = v.getId();

		if (id == R.id.hijri_radio_button || id == R.id.gregorian_radio_button) {
			updateUi();
			return;
		}

		if (id == R.id.hijri_result_radio || id == R.id.gregorian_result_radio) {
			calc();
			return;
		}

		DateTime time;
		if (id == R.id.fromButton) {
			time = mFromDate;
		} else if (id == R.id.toButton) {
			time = mToDate;
		} else {
			return;
		}

		showDatePicker(time);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is stored here because onCreate runs before onCreateView, where init and
		// the formatters need it.
		mActivity = getActivity();
		mTimeLocale = Settings.getTimeNumberLocale(mActivity);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.duration_layout, container, false);
		setupUi(root);
		return root;
	}

	@Override
	public void onDateSet(DateTime date) {
		// The null check drops a callback when no picker is pending. Clearing mDatePicked
		// afterwards stops a later callback from overwriting the same date. The results are not
		// recalculated here.
		if (mDatePicked != null) {
			mDatePicked.setTimeInMillis(date.getTimeInMillis());
			mDatePicked.convert(true);
			updateUi();
			mDatePicked = null;
		}
	}

}
