package com.selrelio.hijricalendar.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selrelio.hijricalendar.Hijri.IslamicCalendar;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;

import java.util.Locale;

/**
 * The default SharedPreferences store and the readers of settings that are stored as strings.
 */
public abstract class Preferences {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Parses a number stored as a string; def when missing, blank or not a number. */
    public static int strToInt(SharedPreferences prefs, String key, int def) {
        try {
            return Integer.parseInt(prefs.getString(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double strToDouble(SharedPreferences prefs, String key, double def) {
        try {
            return Double.parseDouble(prefs.getString(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Light or dark by "base_theme" ("system" follows the night mode), in the variant of the font
     * chosen under "font_family_id" (ViewUtil.getDefTypeface ids).
     */
    public static int getThemeId(Context context) {
        String baseTheme = getPrefs(context).getString("base_theme", "system");
        boolean light = "light".equalsIgnoreCase(baseTheme)
                || (!"dark".equalsIgnoreCase(baseTheme) && AppTheme.isLightMode(context));
        int fontId = strToInt(getPrefs(context), "font_family_id", -1);
        int[] themes = light
                ? new int[]{R.style.AppTheme_Light_DroidArabicFont, R.style.AppTheme_Light_QuestvRegular,
                R.style.AppTheme_Light_Samim, R.style.AppTheme_Light_Cairo, R.style.AppTheme_Light_Tajawal,
                R.style.AppTheme_Light_ArefRuqaaFont}
                : new int[]{R.style.AppTheme_Dark_Dark_DroidArabicFont, R.style.AppTheme_Dark_Dark_QuestvRegular,
                R.style.AppTheme_Dark_Dark_Samim, R.style.AppTheme_Dark_Dark_Cairo, R.style.AppTheme_Dark_Dark_Tajawal,
                R.style.AppTheme_Dark_Dark_ArefRuqaaFont};
        if (fontId >= 0 && fontId < themes.length) return themes[fontId];
        return light ? R.style.AppTheme_Light : R.style.AppTheme_Dark_Dark;
    }

    /** The display locale from "display_language"; "default" is the system locale. */
    public static Locale getLocale(Context context) {
        String language = getPrefs(context).getString("display_language", "default");
        if ("default".equalsIgnoreCase(language) || language.isEmpty()) {
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        }
        return Locale.forLanguageTag(language);
    }

    /** 1..7 are Calendar.SUNDAY..SATURDAY; 0 means the locale's first day. */
    public static int getFirstDayInWeek(Context context) {
        return strToInt(getPrefs(context), "week_starts_on", 0);
    }

    public static int getHijriAdjustmentValue(Context context) {
        return strToInt(getPrefs(context), "hijri_date_adjustment", 0);
    }

    /** "hijri_calc_type" holds the CalculationType ordinal as a string; Umm al-Qura by default. */
    public static IslamicCalendar.CalculationType getIslamicCalendarType(Context context) {
        IslamicCalendar.CalculationType[] types = IslamicCalendar.CalculationType.values();
        int index = strToInt(getPrefs(context), "hijri_calc_type", IslamicCalendar.CalculationType.ISLAMIC_UMALQURA.ordinal());
        return index >= 0 && index < types.length ? types[index] : IslamicCalendar.CalculationType.ISLAMIC_UMALQURA;
    }

    /** Minutes before an event for the default reminder; -1 means none. */
    public static int getDefaultReminderMinutes(Context context) {
        return strToInt(getPrefs(context), "default_reminder_time", 0);
    }

    /** Puts the prayer calculation settings back to their defaults (run on first use). */
    public static void restPrayerSettings(Context context) {
        getPrefs(context).edit()
                .putString("prayer_calc_method", "4")
                .putString("asr_juristic", "0")
                .putString("prayer_adjusting_for_higher_latitudes_method", "3")
                .apply();
        PrayerTimeHelper.resetPrayerTimeAdjustment(context);
    }
}
