/*
 * A settings entry whose summary is always set to a fixed string literal, whichever of the four
 * standard preference constructors creates it; each constructor passes its arguments to the base
 * class and then calls the shared init step.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class AboutAppPrefs extends Preference {

    public AboutAppPrefs(Context context) {
        super(context);
        init(context);
    }

    public AboutAppPrefs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AboutAppPrefs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AboutAppPrefs(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // The summary is set here rather than read from XML, so any summary attribute in the
        // layout is overwritten when the entry is built.
        setSummary("1.7.0");
    }

}
