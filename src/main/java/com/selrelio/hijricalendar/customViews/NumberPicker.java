/*
 * Subclasses the platform NumberPicker to restyle its text field and control how numbers are
 * rendered. Each addView overload passes the new child to updateView, which gives any EditText
 * child the app typeface at 18sp. The formatter decides which locale's digits the values use.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.Locale;

public class NumberPicker extends android.widget.NumberPicker {

    /**
     * Only this constructor installs a formatter. It uses Locale.US, so 7 is shown as "7" in
     * Western digits.
     */
    public NumberPicker(Context context) {
        super(context);
        setFormatter(new Formatter() {
            @Override
            public String format(int i) {
                return String.format(Locale.US, "%d", i);
            }
        });
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only EditText children are changed, and all other children keep their own styling.
     */
    private void updateView(View view) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setTypeface(ViewUtil.getDefTypeface(getContext()));
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateView(child);
    }

    /**
     * Replaces the current formatter, so values are then written with the digits of loc.
     */
    public void setLocale(final Locale loc) {
        setFormatter(new Formatter() {
            @Override
            public String format(int i) {
                return String.format(loc, "%d", i);
            }
        });
    }
}
