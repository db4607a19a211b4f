/*
 * Stores which of six prayers a feature is enabled for, as six booleans under keys chosen by the
 * settingType attribute: 0 for silent mode, 1 for reminder, 2 for iqama. The flags are read into
 * checkedList once at construction, and a missing key counts as true. A click opens a cached
 * multi-choice dialog over the prayers array. Every tick updates checkedList and immediately
 * writes all six keys back.
 */
package com.selrelio.hijricalendar.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;

public class PrayerPickerPreference extends Preference {
    /**
     * Fixed at six slots in the order fajr, duhur, jummah, asr, maghrib, ishaa; the dialog indexes
     * it by position in the prayers array.
     */
    private boolean[] checkedList = new boolean[6];
    /**
     * Any value other than 0, 1 or 2 loads nothing, which leaves all flags false and makes save
     * write nothing.
     */
    private Integer mType = 0;
    /**
     * Created on the first click and reused, so it keeps showing the same checkedList array.
     */
    private AlertDialog mDialog;

    public PrayerPickerPreference(Context context) {
        super(context);
        init(context, null);
    }

    public PrayerPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PrayerPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PrayerPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            readAttrs(attrs);
        }
        // Runs after readAttrs so that mType is already known when the matching key set is loaded.
        loadDefaultValue(context);
    }

    private void loadDefValuesForIqama(SharedPreferences prefs) {

        // A default of true means a prayer counts as enabled until the user turns it off.
        boolean fajrMode = prefs.getBoolean("enable_iqama_for_fajr_prayer", true);
        boolean duhurMode = prefs.getBoolean("enable_iqama_for_duhur_prayer", true);
        boolean jummahMode = prefs.getBoolean("enable_iqama_for_jummah_prayer", true);
        boolean asrMode = prefs.getBoolean("enable_iqama_for_asr_prayer", true);
        boolean maghribMode = prefs.getBoolean("enable_iqama_for_maghrib_prayer", true);
        boolean ishaaMode = prefs.getBoolean("enable_iqama_for_ishaa_prayer", true);

        checkedList[0] = fajrMode;
        checkedList[1] = duhurMode;
        checkedList[2] = jummahMode;
        checkedList[3] = asrMode;
        checkedList[4] = maghribMode;
        checkedList[5] = ishaaMode;

    }

    private void loadDefValuesForReminder(SharedPreferences prefs) {

        boolean fajrMode = prefs.getBoolean("enable_reminder_for_fajr_prayer", true);
        boolean duhurMode = prefs.getBoolean("enable_reminder_for_duhur_prayer", true);
        boolean jummahMode = prefs.getBoolean("enable_reminder_for_jummah_prayer", true);
        boolean asrMode = prefs.getBoolean("enable_reminder_for_asr_prayer", true);
        boolean maghribMode = prefs.getBoolean("enable_reminder_for_maghrib_prayer", true);
        boolean ishaaMode = prefs.getBoolean("enable_reminder_for_ishaa_prayer", true);

        checkedList[0] = fajrMode;
        checkedList[1] = duhurMode;
        checkedList[2] = jummahMode;
        checkedList[3] = asrMode;
        checkedList[4] = maghribMode;
        checkedList[5] = ishaaMode;

    }

    private void loadDefValuesForSilentMode(SharedPreferences prefs) {
        boolean fajrMode = prefs.getBoolean("enable_silent_mode_for_fajr_prayer", true);
        boolean duhurMode = prefs.getBoolean("enable_silent_mode_for_duhur_prayer", true);
        boolean jummahMode = prefs.getBoolean("enable_silent_mode_for_jummah_prayer", true);
        boolean asrMode = prefs.getBoolean("enable_silent_mode_for_asr_prayer", true);
        boolean maghribMode = prefs.getBoolean("enable_silent_mode_for_maghrib_prayer", true);
        boolean ishaaMode = prefs.getBoolean("enable_silent_mode_for_ishaa_prayer", true);

        checkedList[0] = fajrMode;
        checkedList[1] = duhurMode;
        checkedList[2] = jummahMode;
        checkedList[3] = asrMode;
        checkedList[4] = maghribMode;
        checkedList[5] = ishaaMode;
    }

    private void loadDefaultValue(Context context) {
        // Values are read only here, so changes made to these keys elsewhere after construction
        // are not reloaded into checkedList.
        SharedPreferences prefs = Settings.getPrefs(context);

        if (mType == 0) {
            loadDefValuesForSilentMode(prefs);
        } else if (mType == 1) {
            loadDefValuesForReminder(prefs);
        } else if (mType == 2) {
            loadDefValuesForIqama(prefs);
        }
    }

    private void readAttrs(AttributeSet attrs) {

        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);

            if (name.equalsIgnoreCase("settingType")) {
                // Only settingType is read; a non-integer value makes Integer.valueOf throw
                // NumberFormatException during construction.
                mType = Integer.valueOf(value);
            }
        }
    }

    /**
     * Writes all six flags of the current type in one editor batch, not just the one that changed.
     */
    private void save() {
        SharedPreferences.Editor editor = Settings.getPrefs(getContext()).edit();
        if (mType == 0) {
            saveSilentModeValues(editor);
        } else if (mType == 1) {
            saveReminderValues(editor);
        } else if (mType == 2) {
            saveIqamaValues(editor);
        }
    }

    private void saveIqamaValues(SharedPreferences.Editor editor) {

        // apply updates the in-memory preferences at once and saves to disk in the background, so
        // the click handler is not blocked.
        editor.putBoolean("enable_iqama_for_fajr_prayer", checkedList[0])
                .putBoolean("enable_iqama_for_duhur_prayer", checkedList[1])
                .putBoolean("enable_iqama_for_jummah_prayer", checkedList[2])
                .putBoolean("enable_iqama_for_asr_prayer", checkedList[3])
                .putBoolean("enable_iqama_for_maghrib_prayer", checkedList[4])
                .putBoolean("enable_iqama_for_ishaa_prayer", checkedList[5])
                .apply();

    }

    private void saveReminderValues(SharedPreferences.Editor editor) {

        editor.putBoolean("enable_reminder_for_fajr_prayer", checkedList[0])
                .putBoolean("enable_reminder_for_duhur_prayer", checkedList[1])
                .putBoolean("enable_reminder_for_jummah_prayer", checkedList[2])
                .putBoolean("enable_reminder_for_asr_prayer", checkedList[3])
                .putBoolean("enable_reminder_for_maghrib_prayer", checkedList[4])
                .putBoolean("enable_reminder_for_ishaa_prayer", checkedList[5])
                .apply();

    }

    private void saveSilentModeValues(SharedPreferences.Editor editor) {

        editor.putBoolean("enable_silent_mode_for_fajr_prayer", checkedList[0])
                .putBoolean("enable_silent_mode_for_duhur_prayer", checkedList[1])
                .putBoolean("enable_silent_mode_for_jummah_prayer", checkedList[2])
                .putBoolean("enable_silent_mode_for_asr_prayer", checkedList[3])
                .putBoolean("enable_silent_mode_for_maghrib_prayer", checkedList[4])
                .putBoolean("enable_silent_mode_for_ishaa_prayer", checkedList[5])
                .apply();
    }

    @Override
    protected void onClick() {
        super.onClick();

        if (mDialog == null) {
            // The iqama title is the fallback, used for type 2 and for any unrecognised type.
            int titleResId = R.string.select_prayers_for_iqama;

            if (mType == 0) {
                titleResId = R.string.select_prayers_silent_mode;
            } else if (mType == 1) {
                titleResId = R.string.select_prayers_for_reminder;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(titleResId);
            builder.setMultiChoiceItems(R.array.prayers, checkedList, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Each tick is saved at once, so Cancel closes the dialog without undoing
                    // earlier ticks.
                    checkedList[which] = isChecked;
                    save();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, null);

            mDialog = builder.create();
        }

        mDialog.show();

    }
}
