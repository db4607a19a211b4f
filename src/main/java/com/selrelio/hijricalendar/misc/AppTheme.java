/*
 * Holds the calendar's look as mutable static fields that other code reads directly, and keeps
 * them in step with stored preferences. initialize saves a context and loads text sizes, colors,
 * grid style and title style. Unset keys fall back to light or dark defaults chosen by the current
 * night mode, and the number locales come from Settings. The reset methods either remove keys, so
 * later reads fall back to defaults, or write fixed values; only resetAppearancesSettings re-runs
 * initialize so the fields follow at once. Other helpers apply the night mode, the wallpaper
 * theme, the action bar and status bar colors, and the recents-screen task description.
 */
package com.selrelio.hijricalendar.misc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.Locale;

public abstract class AppTheme {

    /**
     * After themeFromPreference runs, this and the other public size fields hold the pixel result
     * of ViewUtil.spToPixel; the initial 15 applies only before initialization.
     */
    public static float primaryTextSize = 15f;
    public static float secondaryTextSize = 13f;
    /**
     * Holds the plain number read from the preference, which is passed to ViewUtil.spToPixel as an
     * sp value; the converted result goes into the matching public field.
     */
    private static float pxPrimaryTextSize = 15f;
    private static float pxSecondaryTextSize = 13f;
    public static float eventTextSize = 11f;
    private static float pxEventTextSize = 11f;

    /**
     * Stays Color.BLUE until themeFromPreference replaces it; updateTaskDescription reads this
     * field directly.
     */
    public static int colorPrimary = Color.BLUE;
    public static int currentTextColor;
    /**
     * Set only by initialize and used for the night-mode check, the preference reads and the theme
     * attribute lookup; themeFromPreference does nothing while it is null.
     */
    private static Context mContext;

    public static int currentBackgroundColor;
    public static int primaryTextColor;
    public static int selectedTextColor;
    public static int secondaryTextColor;
    public static int selectedCellColor;
    public static int backgroundColor;
    public static int sundayTextColor;
    public static int inActiveMonthColor;
    /**
     * Filled from the theme attribute R.attr.textColorPrimary at the end of themeFromPreference,
     * not from preferences.
     */
    public static int textColorPrimary = Color.BLACK;
    public static int gridColor;
    public static int secondaryTextColor2;
    public static int weekDaysTextSize = 11;
    public static String baseTheme = "light";
    /**
     * Becomes true at the end of initialize and is never set back to false here.
     */
    public static boolean isInitialized;
    public static int titleTextAppearance = R.style.ToolbarTextAppearance_Medium;

    public static int gridStyle = 3;

    /**
     * Each locale is the device default until initialize replaces it with the one Settings
     * returns.
     */
    public static Locale sHijriLocale = Locale.getDefault();
    public static Locale sGregorianLocale = Locale.getDefault();
    public static Locale sTimeLocale = Locale.getDefault();

    /**
     * This and the five helpers below give the light or dark fallback for one color, and each is
     * used only as the default in themeFromPreference.
     */
    private static int getDefSecondaryTextColor(boolean isDayTheme) {
        return Color.parseColor(isDayTheme ? "#D75200" : "#E29600");
    }

    private static int getDefPrimaryColor(boolean isDayTheme) {
        String color = isDayTheme ? "#4caf50" : "#292929";
        return Color.parseColor(color);
    }

    private static int getDefGridColor(boolean isDayTheme) {
        return Color.parseColor(isDayTheme ? "#CCCCCC" : "#555555");
    }

    private static int getDefBackgroundColor(boolean isDayTheme) {
        return isDayTheme ? Color.WHITE : Color.parseColor("#292929");
    }

    private static int getDefInactiveMonthColor(boolean isDayTheme) {
        return isDayTheme ? Color.parseColor("#d3d3d3") : Color.parseColor("#3C3C3C");
    }

    private static int getDefPrimaryTextColor(boolean isDayTheme) {
        return isDayTheme ? Color.BLACK : Color.WHITE;
    }

    /**
     * Masks uiMode with UI_MODE_NIGHT_MASK, so only UI_MODE_NIGHT_NO counts as light;
     * UI_MODE_NIGHT_UNDEFINED gives false and therefore the dark choices.
     */
    public static boolean isLightMode(Context context) {
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_NO;

    }

    /**
     * Picks the light or dark wallpaper style from the same night-mode test; setTheme affects only
     * views inflated after the call.
     */
    public static void handleWallpaperTheme(Context context) {
        int theme;
        if (isLightMode(context)) {
            theme = R.style.AppTheme_Light_Wallpaper;
        } else {
            theme = R.style.AppTheme_Dark_Wallpaper;
        }
        context.setTheme(theme);
    }

    /**
     * Case-insensitive match: "light" forces day, "dark" forces night, and anything else,
     * including the "system" default, follows the system. setDefaultNightMode is app-wide, so it
     * affects every AppCompat activity, not only the caller.
     */
    public static void applyTheme(Context context) {
        String theme = Settings.getPrefs(context).getString("base_theme", "system");
        int mode;
        if ("light".equalsIgnoreCase(theme)) {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if ("dark".equalsIgnoreCase(theme)) {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }

        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * isDayTheme is computed first so that every fallback color matches the current mode. For
     * example, with nothing stored in dark mode, backgroundColor becomes #292929 and
     * primaryTextColor becomes white.
     */
    private static void themeFromPreference() {
        if (mContext == null) return;
        boolean isDayTheme = isLightMode(mContext);
        SharedPreferences prefs = Preferences.getPrefs(mContext);
        // Each size is read as a number stored in string form, then converted. For example, a
        // stored "15" is passed to spToPixel(mContext, 15) and the result goes into
        // primaryTextSize.
        pxPrimaryTextSize = Preferences.strToInt(prefs, "hijri_date_text_size", 15);
        pxSecondaryTextSize = Preferences.strToInt(prefs, "gregorian_date_text_size", 13);
        pxEventTextSize = Preferences.strToInt(prefs, "event_text_size", 11);
        primaryTextSize = ViewUtil.spToPixel(mContext, pxPrimaryTextSize);
        secondaryTextSize = ViewUtil.spToPixel(mContext, pxSecondaryTextSize);
        eventTextSize = ViewUtil.spToPixel(mContext, pxEventTextSize);
        colorPrimary = prefs.getInt("colorPrimary", getDefPrimaryColor(isDayTheme));
        currentBackgroundColor = prefs.getInt("currentBackgroundColor", Color.parseColor("#fffcb5"));
        currentTextColor = prefs.getInt("currentTextColor", Color.BLACK);
        primaryTextColor = prefs.getInt("primaryTextColor", getDefPrimaryTextColor(isDayTheme));
        secondaryTextColor = prefs.getInt("secondaryTextColor", getDefSecondaryTextColor(isDayTheme));
        // Must come after the secondaryTextColor line, because its fallback is the value just
        // loaded. With nothing stored in light mode, both become #D75200.
        secondaryTextColor2 = prefs.getInt("secondaryTextColor2", secondaryTextColor);
        selectedCellColor = prefs.getInt("selectedCellColor", Color.parseColor("#0f7d99"));
        selectedTextColor = prefs.getInt("selectedTextColor", Color.WHITE);
        backgroundColor = prefs.getInt("backgroundColor", getDefBackgroundColor(isDayTheme));
        sundayTextColor = prefs.getInt("sundayTextColor", Color.RED);
        inActiveMonthColor = prefs.getInt("inactiveMonthColor", getDefInactiveMonthColor(isDayTheme));
        gridColor = prefs.getInt("gridColor", getDefGridColor(isDayTheme));
        // The fallback here is "system", unlike the field's initial "light", so after
        // initialization an unset key reads as "system".
        baseTheme = prefs.getString("base_theme", "system");
        gridStyle = Preferences.strToInt(prefs, "calendar_grid_style", 3);
        weekDaysTextSize = Preferences.strToInt(prefs, "week_days_text_size", 12);
        titleTextAppearance = getTitleTextAppearance(prefs);

        // Resolves the theme attribute with reference resolution on, then reads the result as a
        // color int.
        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.textColorPrimary,
                typedValue, true);

        textColorPrimary = typedValue.data;
    }

    /**
     * Maps the stored number 0 to 4 onto Small, Medium, Large, XLarge and XXLarge. The default 1
     * and any value outside 0 to 4 give Medium; for example, a stored "3" gives XLarge.
     */
    private static int getTitleTextAppearance(SharedPreferences prefs) {
        int type = Preferences.strToInt(prefs, "title_text_appearance", 1);
        int style;
        switch (type) {
            case 0:
                style = R.style.ToolbarTextAppearance_Small;
                break;
            case 1:
                style = R.style.ToolbarTextAppearance_Medium;
                break;
            case 2:
                style = R.style.ToolbarTextAppearance_Large;
                break;
            case 3:
                style = R.style.ToolbarTextAppearance_XLarge;
                break;
            case 4:
                style = R.style.ToolbarTextAppearance_XXLarge;
                break;
            default:
                style = R.style.ToolbarTextAppearance_Medium;
                break;
        }
        return style;
    }

    /**
     * Treats 0 as unset and returns #009688 instead. A stored fully transparent color (int 0)
     * therefore never comes back through this getter, and the same rule holds for the two getters
     * below.
     */
    public static int getColorPrimary() {
        return colorPrimary == 0 ? Color.parseColor("#009688") : colorPrimary;
    }

    public static int getGridColor() {
        return gridColor == 0 ? Color.parseColor("#CCCCCC") : gridColor;
    }

    public static int getBackgroundColor() {
        return backgroundColor == 0 ? Color.WHITE : backgroundColor;
    }

    /**
     * Reads colorPrimary from preferences rather than from the static field. Its fallback is the
     * light-mode green #4caf50 whatever the night mode is, so it can differ from
     * AppTheme.colorPrimary when the key is unset.
     */
    public static void updateActionBarColor(AppCompatActivity activity) {
        SharedPreferences prefs = Preferences.getPrefs(activity);
        ActionBar actionBar = activity.getSupportActionBar();
        int colorPrimary = prefs.getInt("colorPrimary", Color.parseColor("#4caf50"));

        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(colorPrimary);

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(colorDrawable);
            // Zero elevation removes the action bar shadow, so it blends with the colored status
            // bar.
            actionBar.setElevation(0);
        }

        Window window = activity.getWindow();
        // The status bar gets a darker shade of the same color, computed by
        // ColorUtil.toDarkerColor.
        window.setStatusBarColor(ColorUtil.toDarkerColor(colorPrimary));
    }

    /**
     * mContext must be set before themeFromPreference, which returns early while it is null;
     * isInitialized is set last, after the locales are loaded.
     */
    public static void initialize(Context context) {
        mContext = context;
        themeFromPreference();
        sHijriLocale = Settings.getHijriNumberLocale(context);
        sGregorianLocale = Settings.getGregorianNumberLocale(context);
        sTimeLocale = Settings.getTimeNumberLocale(context);
        isInitialized = true;
    }

    /**
     * Removes every key that themeFromPreference reads. It then re-runs initialize, so the static
     * fields are rebuilt, with defaults for each removed key.
     */
    public static void resetAppearancesSettings(Context context) {
        Preferences.getPrefs(context).edit()
                .remove("colorPrimary")
                .remove("currentBackgroundColor")
                .remove("currentTextColor")
                .remove("primaryTextColor")
                .remove("secondaryTextColor")
                .remove("secondaryTextColor2")
                .remove("selectedCellColor")
                .remove("selectedTextColor")
                .remove("backgroundColor")
                .remove("sundayTextColor")
                .remove("inactiveMonthColor")
                .remove("gridColor")
                .remove("base_theme")
                .remove("hijri_date_text_size")
                .remove("gregorian_date_text_size")
                .remove("event_text_size")
                .remove("calendar_grid_style")
                .remove("week_days_text_size")
                .remove("title_text_appearance")
                .apply();
        initialize(context);
    }

    /**
     * Only removes the month widget keys; it does not touch the static fields or refresh any
     * widget.
     */
    public static void resetMonthWidgetSettings(Context context) {
        Preferences.getPrefs(context).edit()
                .remove("mw_header_background_color")
                .remove("mw_header_text_color")
                .remove("mw_background_color")
                .remove("mw_primary_text_color")
                .remove("mw_secondary_text_color")
                .remove("mw_today_background_color")
                .remove("mw_today_text_color")
                .remove("mw_grid_color")
                .remove("mw_opacity_level")
                .remove("mw_title_font_size")
                .remove("mw_font_size")
                .remove("mw_font_family")
                .remove("mw_week_days_font_size")
                .remove("mw_event_font_size")
                .remove("mw_grid_style")
                .remove("mw_primary_calendar")
                .remove("mw_show_secondary_date")
                .apply();
    }

    /**
     * "reminder_ringtone_uri" is removed twice; in one editor this has the same effect as removing
     * it once.
     */
    public static void resetGeneralSettings(Context context) {
        Preferences.getPrefs(context).edit()
                .remove("display_language")
                .remove("hijri_numbers_language")
                .remove("gregorian_numbers_language")
                .remove("def_startup_view_id")
                .remove("enable_quick_task_bar")
                .remove("date_format")
                .remove("reminder_ringtone_uri")
                .remove("reminder_hide_alarm_icon")
                .remove("show_gregorian_date")
                .remove("display_month_number")
                .remove("time_24_hour_format")
                .remove("reminder_play_alarm_tone_in_silent_mode")
                .remove("hijri_date_adjustment")
                .remove("gregorian_months_names")
                .remove("default_reminder_time")
                .remove("week_starts_on")
                .remove("reminder_mode")
                .remove("reminder_snooze_minutes")
                .remove("alarm_duration_minutes")
                .remove("reminder_ringtone_uri")
                .remove("alarm_ringtone_uri")
                .remove("event_ringtone_uri")
                .remove("hijri_calc_type")
                .apply();
    }

    /**
     * Removes the vertical prayer widget keys so that their readers fall back to their own
     * defaults.
     */
    public static void resetPrayerWidgetSettings(Context context) {
        Preferences.getPrefs(context).edit()
                .remove("ptw_on_click_option")
                .remove("ptw_header_color")
                .remove("ptw_header_text_color")
                .remove("ptw_body_color")
                .remove("ptw_body_text_color")
                .remove("ptw_next_prayer_color")
                .remove("ptw_next_prayer_border_color")
                .remove("ptw_next_prayer_text_color")
                .remove("ptw_background_alpha")
                .remove("ptw_header_text_size")
                .remove("ptw_body_text_size")
                .remove("ptw_font_family")
                .apply();
    }

    /**
     * Same approach for the horizontal prayer widget, whose keys use the pthw_ prefix.
     */
    public static void resetPrayerHorizontalWidgetSettings(Context context) {
        Preferences.getPrefs(context).edit()
                .remove("pthw_on_click_option")
                .remove("pthw_header_color")
                .remove("pthw_body_color")
                .remove("pthw_background_alpha")
                .remove("pthw_header_text_size")
                .remove("pthw_body_text_size")
                .remove("pthw_show_am_pm")
                .remove("pthw_font_family")
                .remove("pthw_show_sunrise_time")
                .remove("pthw_body_text_color")
                .remove("pthw_header_text_color")
                .remove("pthw_font_id")
                .apply();
    }

    /**
     * Writes explicit defaults instead of removing keys. Sizes and the click option are stored as
     * strings and colors as ints, so readers must use the matching getter type, because
     * SharedPreferences throws ClassCastException on a type mismatch.
     */
    public static void resetDateWidgetSettings(Context context) {
        Preferences.getPrefs(context).edit()
                .putString("dw_on_click_option", "0")
                .putBoolean("widgetDisplayFullMonthName", false)
                .putBoolean("widgetDisplayMonthNumber", false)
                .putBoolean("dw_show_hijri_month", true)
                .putBoolean("dw_show_gregorian_date", true)
                .putString("widgetMonthTextSize", "12")
                .putString("widgetDayTextSize", "20")
                .putString("widgetWeekDayTextSize", "12")
                .putString("widgetGregorianTextSize", "12")
                .putInt("widgetHeaderColor", Color.parseColor("#388E3C"))
                .putInt("widgetHeaderTextColor", Color.WHITE)
                .putInt("dw_background_color", Color.WHITE)
                .putInt("dw_month_text_color", Color.BLACK)
                .putInt("widgetDayTextColor", Color.BLACK)
                .putInt("widgetWeekDayTextColor", Color.BLACK)
                .putInt("widgetGregorianTextColor", Color.RED)
                .apply();
    }

    /**
     * Writes fixed defaults for the date-time widget; the time size "45" and the alpha "0" are
     * stored as strings.
     */
    public static void resetDateTimeWidgetSettings(Context context) {
        Preferences.getPrefs(context).edit()
                .putString("dtw_on_click_option", "0")
                .putBoolean("dtw_show_am_pm", true)
                .putBoolean("dtw_use_24_hour", false)
                .putBoolean("dtw_show_hijri", true)
                .putBoolean("dtw_show_gregorian", true)
                .putString("dtw_time_text_size", "45")
                .putString("dtw_dates_text_size", "15")
                .putInt("dtw_hijri_color", Color.WHITE)
                .putInt("dtw_gregorian_color", Color.WHITE)
                .putInt("dtw_time_color", Color.WHITE)
                .putInt("dtw_background_color", Color.BLACK)
                .putString("dtw_background_alpha", "0")
                .apply();
    }

    /**
     * Writes fixed defaults for the event list widget, showing one day by default.
     */
    public static void resetEventListWidgetSettings(Context context) {
        Preferences.getPrefs(context).edit()
                .putString("elw_days_count", "1")
                .putString("elw_header_text_size", "15")
                .putString("elw_event_title_text_size", "13")
                .putInt("elw_header_color", Color.parseColor("#4caf50"))
                .putInt("elw_header_text_color", Color.WHITE)
                .apply();
    }

    /**
     * Uses the static colorPrimary field, so the recents-screen color reflects the last
     * initialize, unlike updateActionBarColor, which reads preferences.
     */
    public static void updateTaskDescription(Activity activity) {
        String appName = activity.getResources().getString(R.string.app_name);
        int colorPrimary = AppTheme.colorPrimary;
        ActivityManager.TaskDescription description;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28+ accepts the icon as a resource id
            description = new ActivityManager.TaskDescription(appName, R.mipmap.ic_launcher, colorPrimary);
        } else {
            // Before API 28 the TaskDescription constructor needs a Bitmap, so the launcher icon
            // is decoded here on each call.
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
            description = new ActivityManager.TaskDescription(appName, icon, colorPrimary);
        }
        activity.setTaskDescription(description);
    }
}
