package com.selrelio.hijricalendar.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts only edits whose result stays between min and max. The bounds may be given in either
 * order.
 */
public class InputFilterMinMax implements InputFilter {
    private final double min;
    private final double max;
    public InputFilterMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }
    private boolean isInRange(double a, double b, double c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        try {
            // Checks the text that results from putting the new text in place of the edited range.
            // Example: with range
            // 1–60, "5" plus "9" gives 59, which is kept; "6" plus "5" gives 65, which is
            // rejected.
            double input = Double.parseDouble(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
            // Text at the very start that does not parse yet, such as a leading "-", is kept.
            if (dstart == 0)
                return source;
        }
        // Returning "" drops the typed text. This also covers input that does not parse as a
        // number.
        return "";
    }
}
