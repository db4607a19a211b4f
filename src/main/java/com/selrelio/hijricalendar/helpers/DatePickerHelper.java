/*
 * Shows one of three date picker dialogs, chosen by the stored date_picker_type preference, and
 * seeds each with the same date and Hijri flag. Whichever dialog appears, its own picked or
 * changed callback is passed on to the single OnDatePickedListener the caller supplies. Callers
 * therefore receive a DateTime the same way whatever style is set.
 */
package com.selrelio.hijricalendar.helpers;

import androidx.appcompat.app.AppCompatActivity;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.dialogs.DatePickerDialog;
import com.selrelio.hijricalendar.dialogs.InputDatePickerDialog;
import com.selrelio.hijricalendar.dialogs.SimpleDatePickerDialog;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;

public abstract class DatePickerHelper {


    /**
     * A null listener is allowed: the dialog still opens, but the picked date is dropped.
     */
    private static void showCalendarDatePickerDialog(AppCompatActivity activity, DateTime date, boolean showHijri, OnDatePickedListener listener) {
        SimpleDatePickerDialog datePicker = new SimpleDatePickerDialog();
        datePicker.setCalendar(date);
        datePicker.setIsHijri(showHijri);
        datePicker.setOnDatePickedListener(new SimpleDatePickerDialog.OnDatePickedListener() {
            @Override
            public void onDatePicked(DateTime pickedDate) {
                if (listener != null) {
                    listener.onDateSet(pickedDate);
                }
            }
        });

        // Each style is shown under its own fragment tag, so the three dialogs can be told apart
        // in the activity's support fragment manager.
        datePicker.show(activity.getSupportFragmentManager(), "CalendarDatePickerDialog");
    }

    /**
     * Type 0, which is also the default handed to strToInt, is the calendar dialog, 1 is the
     * spinner dialog and 2 is the typed-input dialog. Any other value shows nothing and never
     * calls the listener.
     */
    public static void showDatePickerDialog(AppCompatActivity activity, DateTime date, boolean showHijri, OnDatePickedListener listener) {
        int prefDatePickerType = Preferences.strToInt(Settings.getPrefs(activity), "date_picker_type", 0);
        if (prefDatePickerType == 0) {
            showCalendarDatePickerDialog(activity, date, showHijri, listener);
        } else if (prefDatePickerType == 1) {
            showSpinnerDatePickerDialog(activity, date, showHijri, listener);
        } else if (prefDatePickerType == 2) {
            showInputDatePickerDialog(activity, date, showHijri, listener);
        }
    }

    private static void showInputDatePickerDialog(AppCompatActivity activity, DateTime date, boolean hijri, OnDatePickedListener listener) {
        InputDatePickerDialog dialog = new InputDatePickerDialog();
        dialog.setIsHijri(hijri);
        dialog.setCalendar(date);
        dialog.setOnDatePickedListener(new InputDatePickerDialog.OnDatePickedListener() {
            @Override
            public void onDatePicked(DateTime date) {
                if (listener != null) {
                    listener.onDateSet(date);
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "InputDatePickerDialog");

    }

    private static void showSpinnerDatePickerDialog(AppCompatActivity activity, DateTime date, boolean showHijri, OnDatePickedListener listener) {
        DatePickerDialog datePicker = new DatePickerDialog();
        datePicker.setCalendar(date);
        datePicker.setIsHijri(showHijri);
        // The spinner dialog reports through OnDateChangedListener, yet its date is passed to
        // onDateSet just as the other styles' picked dates are.
        datePicker.setOnDateChangedListener(new DatePickerDialog.OnDateChangedListener() {
            @Override
            public void onDateChanged(DateTime date) {
                if (listener != null) {
                    listener.onDateSet(date);
                }
            }
        });
        datePicker.show(activity.getSupportFragmentManager(), "SpinnerDatePickerDialog");
    }

    public interface OnDatePickedListener {
        void onDateSet(DateTime date);
    }
}
