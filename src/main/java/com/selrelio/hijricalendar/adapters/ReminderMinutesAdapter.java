/*
 * Fills reminder-minutes spinners straight from two parallel resource arrays, one of labels and
 * one of minute values. Position i shows label i and stores value i as the row TextView's tag,
 * which is how the selected minutes are read back.
 */
package com.selrelio.hijricalendar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.billington.calendar.recurrencepicker.R;

public class ReminderMinutesAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private String[] mMinutesLabel;
    private int[] mMinutesValue;

    public ReminderMinutesAdapter(Context context) {

        // The count comes from the labels array, so the values array must hold at least as many
        // entries or getSpinnerItem fails on the last rows.
        mMinutesLabel = context.getResources().getStringArray(
                R.array.reminder_minutes_labels);
        mMinutesValue = context.getResources().getIntArray(
                R.array.reminder_minutes_values);

        mInflater = LayoutInflater.from(context);
    }

    private View getSpinnerItem(int position, View convertView, ViewGroup parent, int layoutId) {

        if (convertView == null) {
            convertView = mInflater.inflate(layoutId, parent, false);
        }

        String label = mMinutesLabel[position];
        int value = mMinutesValue[position];

        TextView minutesTextView = convertView.findViewById(android.R.id.text1);
        minutesTextView.setText(label);
        // The minute value is stored on the row view because getItem returns null and getItemId
        // returns 0 for every row.
        minutesTextView.setTag(value);

        return convertView;
    }

    public int getCount() {
        return mMinutesLabel.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getSpinnerItem(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getSpinnerItem(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

}
