/*
 * Lets the user type a year, month and day, Hijri or Gregorian, and returns a DateTime through
 * OnDatePickedListener. Input filters bound each field while typing, and losing focus zero-pads a
 * field. The positive button checks that all fields are filled and that the day did not roll into
 * the next month before passing the date on. The neutral button passes today. Fields are prefilled
 * from the setCalendar date, or from today when none was given.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;

import java.util.Calendar;
import java.util.Locale;

public class InputDatePickerDialog extends DialogFragment implements View.OnFocusChangeListener {

	private boolean mIsHijri = true;

	private EditText yearEdit;
	private EditText monthEdit;
	private EditText dayEdit;

	private TextView errorText;

	/**
	 * The object from setCalendar is itself overwritten by the positive button and handed to the
	 * listener.
	 */
	private DateTime mDateTime;

	private OnDatePickedListener mOnDatePickedListener;

	public interface OnDatePickedListener {
		void onDatePicked(DateTime dateTime);
	}

	/**
	 * Rejects any edit that would leave the field outside min..max. Deletions still go through,
	 * because returning "" for empty replacement text is the deletion itself, so a field can
	 * become empty.
	 */
	private class InputFilterMinMax implements InputFilter {

		private int min;
		private int max;

		public InputFilterMinMax(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		/**
		 * Accepts bounds in either order, e.g. (12, 1, 5) and (1, 12, 5) are both true.
		 */
		private boolean isInRange(int a, int b, int c) {
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			try {
				// The candidate is the field text as it would read after the edit, e.g. "1" then
				// "3" gives 13, which month max 12 rejects. Returning null keeps the input; "" drops
				// it, including non-numeric input.
				String candidate = dest.subSequence(0, dstart).toString()
						+ source.subSequence(start, end).toString()
						+ dest.subSequence(dend, dest.length()).toString();
				int input = Integer.parseInt(candidate);
				if (isInRange(min, max, input)) {
					return null;
				}
			} catch (NumberFormatException nfe) {
			}
			return "";
		}
	}

	private void bindViews(View view) {
		yearEdit = view.findViewById(R.id.year_edit);
		monthEdit = view.findViewById(R.id.month_edit);
		dayEdit = view.findViewById(R.id.day_edit);
		errorText = view.findViewById(R.id.error_date_text);
	}

	/**
	 * Only checks that no field is empty. Ranges come from the filters, and month-end overflow is
	 * checked in the positive button.
	 */
	private boolean isValidDate() {
		String yStr = yearEdit.getText().toString();
		String mStr = monthEdit.getText().toString();
		String dStr = dayEdit.getText().toString();
		return !(TextUtils.isEmpty(yStr) || TextUtils.isEmpty(mStr) || TextUtils.isEmpty(dStr));
	}

	private void setupUi(View view) {
		bindViews(view);
		yearEdit.setFilters(new InputFilter[]{new InputFilterMinMax("1", "4000")});
		monthEdit.setFilters(new InputFilter[]{new InputFilterMinMax("1", "12")});
        // The day cap depends on the mode: 30 for Hijri, 31 for Gregorian.
        dayEdit.setFilters(new InputFilter[]{new InputFilterMinMax("1", mIsHijri ? "30" : "31")});
		yearEdit.setOnFocusChangeListener(this);
		monthEdit.setOnFocusChangeListener(this);
		dayEdit.setOnFocusChangeListener(this);
		updateUi();
	}

	private void updateUi() {

		if (mDateTime == null) {
			mDateTime = new DateTime();
			mDateTime.convert(true);
		}

		int year = mIsHijri ? mDateTime.getHijriYear() : mDateTime.getYear();
		// DateTime months are 0-based, so month 0 shows as "01".
		int month = (mIsHijri ? mDateTime.getHijriMonth() : mDateTime.getMonth()) + 1;
		int day = mIsHijri ? mDateTime.getHijriDayOfMonth() : mDateTime.getDay();
		final String FMT = "%02d";
		Locale locale = Locale.getDefault();
		yearEdit.setText(String.format(locale, "%04d", year));
		monthEdit.setText(String.format(locale, FMT, month));
		dayEdit.setText(String.format(locale, FMT, day));
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.input_date_picker_layout, null);
		setupUi(view);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(view);
		builder.setPositiveButton(R.string.ok_label, null);
		// Uses the current date regardless of what was typed, and the dialog closes on its own.
		builder.setNeutralButton(R.string.today, (dialog, which) -> {
			DateTime dateTime = new DateTime();
			dateTime.convert(true);
			if (mOnDatePickedListener != null)
				mOnDatePickedListener.onDatePicked(dateTime);
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setTitle(R.string.enter_date);

		final AlertDialog d = builder.create();
		// The positive button validates before dismissing, so its listener is replaced once shown
		d.setOnShowListener(dialogInterface -> {
			Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(view1 -> {

				if (isValidDate()) {
					errorText.setVisibility(View.GONE);
					if (mOnDatePickedListener != null) {
						int year = Integer.parseInt(yearEdit.getText().toString());
						// Converts back to the 0-based month DateTime expects.
						int month = Integer.parseInt(monthEdit.getText().toString()) - 1;
						int day = Integer.parseInt(dayEdit.getText().toString());
						boolean rolled;
						if (mIsHijri) {
							mDateTime.setH(year, month, day);
							mDateTime.convert(false);
							// Hijri input counts as rolled when the typed day exceeds
							// getMonthLength() after the set.
							rolled = day > mDateTime.getMonthLength();
						}
						else {
							mDateTime.set(year, month, day);
							mDateTime.convert(true);
							// A Gregorian overflow, e.g. day 31 for April (index 3), lands in May
							// (index 4), so the months differ.
							rolled = mDateTime.get(Calendar.MONTH) != month;
						}
						// A day past the end of the typed month rolls into the next month.
						if (rolled) {
							errorText.setVisibility(View.VISIBLE);
							// Returning here leaves the dialog open with the error shown.
							return;
						}
						mOnDatePickedListener.onDatePicked(mDateTime);
					}
					// With no listener, the dialog closes after the filled check alone.
					d.dismiss();
				}
				else {
					errorText.setVisibility(View.VISIBLE);
				}
			});
		});
		return d;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Pads the field just left, e.g. month "7" becomes "07" and year "5" becomes "0005". Empty
		// fields are skipped, and the padded text still passes the range filter.
		if (!hasFocus && v instanceof EditText) {
			int viewId = v.getId();
			EditText editText = (EditText) v;
			String text;
			int tmp;

			if (TextUtils.isEmpty(editText.getText().toString()))
				return;

			if (viewId == R.id.year_edit) {
				tmp = Integer.parseInt(editText.getText().toString());
				text = String.format(Locale.getDefault(), "%04d", tmp);
				editText.setText(text);
			}
			else if (viewId == R.id.month_edit || viewId == R.id.day_edit) {
				tmp = Integer.parseInt(editText.getText().toString());
				text = String.format(Locale.getDefault(), "%02d", tmp);
				editText.setText(text);
			}
		}
	}

	/**
	 * Must be called before the dialog is created for the fields to show this date. Null falls
	 * back to today.
	 */
	public void setCalendar(DateTime dateTime) {
		mDateTime = dateTime;
	}

	public void setIsHijri(boolean isHijri) {
		mIsHijri = isHijri;
	}

	public void setOnDatePickedListener(OnDatePickedListener onDatePickedListener) {
		mOnDatePickedListener = onDatePickedListener;
	}
}
