/*
 * Reads and writes individual settings from the store that Preferences.getPrefs returns, fetching
 * the store on each call. Numbers kept as strings go through Preferences.strToInt, so a missing or
 * unparsable value becomes the default given there. Booleans fall back to getBoolean defaults.
 * Number locales, athan audio usage and widget fonts and layouts are each chosen from a small
 * integer code, with any unknown code taking a fallback branch.
 */
package com.selrelio.hijricalendar.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;

import com.selrelio.hijricalendar.R;

import java.util.Locale;

/**
 * Typed readers of the app settings. All of them read the default SharedPreferences, the same
 * store as Preferences.getPrefs.
 */
public abstract class Settings {

    /**
     * Delegates so that values written here and through Preferences share one store.
     */
    public static SharedPreferences getPrefs(Context context) {
        return Preferences.getPrefs(context);
    }

    /**
     * Stored "0" follows the display language, "1" gives Arabic-Indic digits and "2" Western
     * digits (as NumberLangPickerDialog writes them).
     */
    private static Locale getNumberLocale(Context context, String key) {
        // The strToInt default of 0 also covers a missing, blank or non-numeric value, so those
        // follow the display language.
        int value = Preferences.strToInt(getPrefs(context), key, 0);
        if (value == 1) return new Locale("ar");
        if (value == 2) return Locale.US;
        // Any other number, such as 3 or -1, lands here too and uses Preferences.getLocale.
        return Preferences.getLocale(context);
    }

    public static Locale getHijriNumberLocale(Context context) {
        return getNumberLocale(context, "hijri_numbers_language");
    }

    public static Locale getGregorianNumberLocale(Context context) {
        return getNumberLocale(context, "gregorian_numbers_language");
    }

    public static Locale getTimeNumberLocale(Context context) {
        return getNumberLocale(context, "time_numbers_language");
    }

    public static boolean use24Hour(Context context) {
        // Defaults to false, so the 12-hour format is used until the setting is turned on.
        return getPrefs(context).getBoolean("time_24_hour_format", false);
    }

    public static boolean useTrueNorth(Context context) {
        return getPrefs(context).getBoolean("use_true_north", false);
    }

    public static boolean showQiblaDirection(Context context) {
        // Defaults to true, so the direction shows until the user turns it off.
        return getPrefs(context).getBoolean("show_qibla_direction", true);
    }

    /** 0 opens the compass screen, any other value the Qibla screen. */
    public static int getCompassDefaultUi(Context context) {
        return Preferences.strToInt(getPrefs(context), "compass_default_ui", 0);
    }

    public static boolean showSecondaryDate(Context context) {
        return getPrefs(context).getBoolean("show_gregorian_date", true);
    }

    public static boolean isInSaudiArabia(Context context) {
        // Compares without case, so "sa" also counts; a missing code is the empty string and gives
        // false.
        return "SA".equalsIgnoreCase(getPrefs(context).getString("country_code", ""));
    }

    public static boolean isStatusBarEnabled(Context context) {
        return getPrefs(context).getBoolean("enable_quick_task_bar", false);
    }

    public static boolean isPrayerAlertEnabled(Context context) {
        // Unlike the reminder and iqamah switches below, alerts default to on.
        return getPrefs(context).getBoolean("pt_enable_alerts", true);
    }

    public static boolean isPrayerReminderEnabled(Context context) {
        return getPrefs(context).getBoolean("enable_before_prayer_time_reminder", false);
    }

    public static void enablePrayerReminder(Context context) {
        // apply writes asynchronously, but reads through the same SharedPreferences instance see
        // the new value at once.
        getPrefs(context).edit().putBoolean("enable_before_prayer_time_reminder", true).apply();
    }

    public static boolean isPrayerIqamaEnabled(Context context) {
        return getPrefs(context).getBoolean("enable_iqama_reminder", false);
    }

    public static void enablePrayerIqama(Context context) {
        getPrefs(context).edit().putBoolean("enable_iqama_reminder", true).apply();
    }

    public static boolean isPrayerSilentModeEnabled(Context context) {
        return getPrefs(context).getBoolean("enable_prayer_silent_mode", false);
    }

    public static boolean isTravelModeEnabled(Context context) {
        return getPrefs(context).getBoolean("enable_travel_mode", false);
    }

    public static AudioAttributes getAthanAudioAttributes(Context context) {
        // Read with getInt, so the value must be stored as an int; a string under this key makes
        // getInt throw ClassCastException. Missing means 0, the notification stream.
        return getAthanAudioAttributes(getPrefs(context).getInt("athan_stream_type", 0));
    }

    /** Stream type 0 is the notification stream, 1 media, anything else alarm. */
    public static AudioAttributes getAthanAudioAttributes(int streamType) {
        int usage;
        // Example: 1 gives USAGE_MEDIA, while 2, 7 or -1 all give USAGE_ALARM.
        if (streamType == 0) {
            usage = AudioAttributes.USAGE_NOTIFICATION;
        } else if (streamType == 1) {
            usage = AudioAttributes.USAGE_MEDIA;
        } else {
            usage = AudioAttributes.USAGE_ALARM;
        }
        // Every stream type gets the music content type; only the usage differs.
        return new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Index stored by WidgetFontPickerPreference: 0 default, 1 Cairo, 2 Aref Ruqaa. */
    public static int getWidgetFontIndex(Context context, String key) {
        return Preferences.strToInt(getPrefs(context), key, 0);
    }

    /** The font resource for the widget font under key, or -1 for the default font. */
    public static int getWidgetFontId(Context context, String key) {
        // Only indexes 1 and 2 map to a font; 0, an unknown index or an unparsable value gives -1.
        int index = getWidgetFontIndex(context, key);
        if (index == 1) return R.font.cairo;
        if (index == 2) return R.font.aref_ruqaa;
        return -1;
    }

    /** The RemoteViews layout of the widget whose font is stored under key. */
    public static int getWidgetFontLayout(Context context, String key) {
        int[] layouts;
        // Any key other than the countdown and event keys, including an unknown one, selects the
        // prayer-time layouts.
        if ("cw_font_family".equals(key)) {
            layouts = new int[]{R.layout.count_down_widget, R.layout.count_down_widget_kufi,
                    R.layout.count_down_widget_arefruqaa};
        } else if ("ew_font_family".equals(key)) {
            layouts = new int[]{R.layout.event_widget, R.layout.event_widget_kufi,
                    R.layout.event_widget_arefruqaa};
        } else {
            layouts = new int[]{R.layout.prayer_time_widget, R.layout.prayer_time_widget_kufi,
                    R.layout.prayer_time_widget_arefruqaa};
        }
        int index = getWidgetFontIndex(context, key);
        // Only 1 and 2 index the array; every other value, such as 3 or -1, takes layouts[0] and
        // never goes out of range. Example: "ew_font_family" stored as "2" gives
        // event_widget_arefruqaa.
        return index == 1 || index == 2 ? layouts[index] : layouts[0];
    }
}
