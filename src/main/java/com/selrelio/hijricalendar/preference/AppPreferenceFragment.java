/*
 * A preference screen that loads exactly one preference XML, chosen by the "settings" string in
 * its arguments. The loading happens in onCreate, and onCreatePreferences does nothing. After
 * loading, it tells the registered OnReadyListener that the screen exists.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.utils.LocaleHelper;

public class AppPreferenceFragment extends PreferenceFragmentCompat {

    private OnReadyListener mOnReadyListener;


    @Override
    public void onAttach(Context context) {
        // Attaching with a localized context makes the preference titles and summaries use the
        // app's chosen language.
        super.onAttach(LocaleHelper.onAttach(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first, because it sets up the preference manager that
        // addPreferencesFromResource relies on.
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null)
            return;
        String settings = bundle.getString("settings");
        if (settings == null)
            return;
        switch (settings) {
            case "settings_general":
                addPreferencesFromResource(R.xml.general_settings);
                break;
            case "reminders_settings":
                addPreferencesFromResource(R.xml.reminder_settings);
                break;
            case "settings_about":
                addPreferencesFromResource(R.xml.about_settings);
                break;
            case "iqama_reminder_settings":
                addPreferencesFromResource(R.xml.iqama_reminder_settings);
                break;
            case "month_widget_theme_edit_settings":
                addPreferencesFromResource(R.xml.month_widget_theme_edit_settings);
                break;
            case "settings_date_time_widget":
                addPreferencesFromResource(R.xml.date_time_widget_settings);
                break;
            case "month_widget_settings":
                addPreferencesFromResource(R.xml.month_widget_settings);
                break;
            case "settings_date_widget":
                addPreferencesFromResource(R.xml.date_widget_settings);
                break;
            case "settings_theme":
                addPreferencesFromResource(R.xml.theme_settings);
                break;
            case "saudi_arabia_events_settings":
                addPreferencesFromResource(R.xml.saudi_arabia_events);
                break;
            case "prayer_reminder_settings":
                addPreferencesFromResource(R.xml.prayer_reminder_settings);
                break;
            case "qiyam_reminder_settings":
                addPreferencesFromResource(R.xml.qiyam_reminder_settings);
                break;
            case "settings_event_list_widget":
                addPreferencesFromResource(R.xml.event_list_widget_settings);
                break;
            case "prayer_widget_settings":
                addPreferencesFromResource(R.xml.prayer_time_settings);
                break;
            case "settings_prayer_time_horizontal_widget":
                addPreferencesFromResource(R.xml.prayer_time_horizontal_widget_settings);
                break;
            case "widgets_settings":
                addPreferencesFromResource(R.xml.widgets_settings);
                break;
            case "settings_prayer_time_widget":
                addPreferencesFromResource(R.xml.prayer_time_widget_settings);
                break;
            case "prayer_silent_mode_settings":
                addPreferencesFromResource(R.xml.prayer_silent_mode_settings);
                break;
            case "compass_settings":
                addPreferencesFromResource(R.xml.compass_main_settings);
                break;
            case "prayer_time_adjust_settings":
                addPreferencesFromResource(R.xml.prayer_time_adjust_settings);
                break;
            // An unknown key loads nothing but still reaches the ready call below, leaving an
            // empty screen.
            default:
                break;
        }

        // The listener is only seen here during onCreate, so it must be set before the fragment is
        // committed, as the hosting activity does.
        if (mOnReadyListener != null)
            mOnReadyListener.onReady();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    public void setOnReadyListener(OnReadyListener readyListener) {
        mOnReadyListener = readyListener;
    }

    /**
     * Lets the host know the chosen XML has been added, so it can look preferences up by key.
     */
    public interface OnReadyListener {
        void onReady();
    }

}
