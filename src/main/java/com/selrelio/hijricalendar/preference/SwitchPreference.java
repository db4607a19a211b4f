/*
 * A switch that registers itself as its own change listener, so flipping it enables or disables
 * every preference in its tracked categories. Items that are themselves SwitchPreference instances
 * are skipped and keep their own enabled state. The change is always accepted.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwitchPreference extends SwitchPreferenceCompat
        implements Preference.OnPreferenceChangeListener {

    /**
     * A raw list that updateUi reads as PreferenceCategory items; while it is empty, flipping the
     * switch affects nothing else.
     */
    private List mCategories = new ArrayList();

    public SwitchPreference(Context context) {
        super(context);
        init();
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnPreferenceChangeListener(this);
    }

    /**
     * This runs before the new value is stored, so it uses the value passed in rather than
     * isChecked.
     */
    private void updateUi(boolean enable) {
        if (mCategories == null || mCategories.isEmpty())
            return;

        Iterator<PreferenceCategory> iterator = mCategories.iterator();

        while (iterator.hasNext()) {
            PreferenceCategory category = iterator.next();

            for (int i = 0; i < category.getPreferenceCount(); i++) {
                Preference preference = category.getPreference(i);

                if (!(preference instanceof SwitchPreference)) {
                    preference.setEnabled(enable);
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        updateUi((boolean) newValue);
        // Returning true lets the switch save the new state.
        return true;
    }

}
