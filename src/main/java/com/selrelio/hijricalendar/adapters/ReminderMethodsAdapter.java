/*
 * Fills reminder-method spinners with only the methods allowed by the string given to the
 * constructor. Each row's value comes from the parsed allowed list, and its label is found by
 * matching that value in the parallel label and value resource arrays. The value is stored as the
 * row TextView's tag, so the selection is read from the view or from getAllowedMethodsValue, not
 * from getItem.
 */
package com.selrelio.hijricalendar.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.billington.calendar.recurrencepicker.R;

import com.selrelio.hijricalendar.utils.ReminderUtils;

/**
 * The row count and each row's value follow the allowed-method list; the label is looked up by
 * value in the full resource arrays.
 */
public class ReminderMethodsAdapter extends BaseAdapter {
    private String[] mMethodsLabels;
    private int[] mMethodsValue;
    private LayoutInflater mInflater;
    private int[] mAllowedMethodsValue;


    public ReminderMethodsAdapter(Context context, String allowedMethods) {
        Resources res = context.getResources();
        // Labels and values are parallel arrays: the label at index i belongs to the value at
        // index i.
        mMethodsLabels =
                res.getStringArray(R.array.reminder_methods_labels);
        mMethodsValue = res.getIntArray(R.array.reminder_methods_values);
        mInflater = LayoutInflater.from(context);
        mAllowedMethodsValue = ReminderUtils.parseAllowedReminderValue(allowedMethods);
    }

    private View getSpinnerItem(int position, View convertView, ViewGroup parent, int layoutId) {

        if (convertView == null) {
            convertView = mInflater.inflate(layoutId, parent, false);
        }

        // Example: allowed values [1, 4] give a count of 2; row 1 searches the values array for 4
        // and shows the label at the matching index.
        int methodValue = mAllowedMethodsValue[position];
        // Stays empty when the allowed value has no entry in the resource arrays, so the row shows
        // blank text but still carries the value as its tag.
        String methodLabel = "";
        for (int i = 0; i < mMethodsValue.length; i++) {
            if (mMethodsValue[i] == methodValue) {
                methodLabel = mMethodsLabels[i];
                break;
            }
        }

        TextView methodTextView = convertView.findViewById(android.R.id.text1);
        methodTextView.setTag(methodValue);
        methodTextView.setText(methodLabel);

        return convertView;
    }

    /**
     * Returns the field itself, in row order, so index i is the value shown at spinner position i.
     */
    public int[] getAllowedMethodsValue() {
        return mAllowedMethodsValue;
    }

    public int getCount() {
        return mAllowedMethodsValue.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getSpinnerItem(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * No item objects are kept; callers use the view tag or getAllowedMethodsValue to find a row's
     * value.
     */
    public Object getItem(int pos) {
        return null;
    }

    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getSpinnerItem(position, convertView, parent, android.R.layout.simple_spinner_item);
    }
}
