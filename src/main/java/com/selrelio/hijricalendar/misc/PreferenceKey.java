/*
 * Lists the preference keys to include in a settings backup. It covers general, prayer-time,
 * reminder and calendar-appearance keys, plus the widget keys under the ptw_, pthw_, mw_, dw_,
 * dtw_ and elw_ prefixes that AppTheme also resets. Some keys reset in AppTheme, such as
 * "dw_on_click_option", "dtw_on_click_option" and "ptw_header_text_color", do not appear here. A
 * few keys are added twice, so the result is not a set.
 */
package com.selrelio.hijricalendar.misc;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceKey {
    /**
     * Builds a new raw ArrayList of String on every call, so a caller can change its copy without
     * affecting later calls; entries keep insertion order.
     */
    public static List getKeysToBackup() {
        List keys = new ArrayList();
        // General display, prayer calculation and reminder keys come first.
        keys.add("time_24_hour_format");
        keys.add("asr_juristic");
        keys.add("prayer_calc_method");
        keys.add("prayer_adjusting_for_higher_latitudes_method");
        keys.add("base_theme");
        keys.add("athan_type");
        keys.add("reminder_snooze_minutes");
        keys.add("alarm_duration_minutes");
        keys.add("local_reminder_mode");
        keys.add("pt_enable_alerts");
        keys.add("reminder_play_alarm_tone_in_silent_mode");
        keys.add("daylight_saving_time_adjust");
        keys.add("show_events");
        keys.add("enable_split_view");
        keys.add("show_reminders");
        keys.add("font_family_id");
        keys.add("def_startup_view_id");
        // Settings of the vertical and horizontal prayer widgets; "ptw_show_am_pm" is backed up
        // here although resetPrayerWidgetSettings does not remove it.
        keys.add("ptw_on_click_option");
        keys.add("ptw_header_color");
        keys.add("ptw_body_color");
        keys.add("ptw_body_text_size");
        keys.add("ptw_header_text_size");
        keys.add("ptw_background_alpha");
        keys.add("ptw_next_prayer_color");
        keys.add("ptw_show_am_pm");
        keys.add("pthw_header_color");
        keys.add("pthw_body_color");
        keys.add("pthw_body_text_size");
        keys.add("pthw_header_text_size");
        keys.add("pthw_background_alpha");
        keys.add("pthw_show_am_pm");
        keys.add("pthw_font_family");
        keys.add("pthw_sound_icon_visibility");
        keys.add("pthw_location_icon_visibility");
        keys.add("enable_quick_task_bar");
        // Month widget keys; "mw_event_font_size" is reset in AppTheme but not listed here.
        keys.add("mw_background_color");
        keys.add("mw_primary_text_color");
        keys.add("mw_secondary_text_color");
        keys.add("mw_opacity_level");
        keys.add("mw_show_secondary_date");
        keys.add("mw_primary_calendar");
        keys.add("mw_font_size");
        keys.add("mw_title_font_size");
        keys.add("mw_week_days_font_size");
        keys.add("mw_today_background_color");
        keys.add("mw_today_text_color");
        keys.add("mw_header_background_color");
        keys.add("mw_header_text_color");
        keys.add("mw_grid_color");
        keys.add("mw_grid_style");
        // Adjustment values for each prayer time plus sunrise, one key per time.
        keys.add("adjust_fajr_time");
        keys.add("adjust_sunrise_time");
        keys.add("adjust_duhur_time");
        keys.add("adjust_asr_time");
        keys.add("adjust_maghrib_time");
        keys.add("adjust_ishaa_time");
        // Every color key read by AppTheme.themeFromPreference, followed by its size, grid and
        // title keys, so a restore brings back the whole calendar look.
        keys.add("colorPrimary");
        keys.add("backgroundColor");
        keys.add("inactiveMonthColor");
        keys.add("primaryTextColor");
        keys.add("secondaryTextColor");
        keys.add("secondaryTextColor2");
        keys.add("currentBackgroundColor");
        keys.add("currentTextColor");
        keys.add("selectedCellColor");
        keys.add("selectedTextColor");
        keys.add("gridColor");
        keys.add("hijri_date_text_size");
        keys.add("gregorian_date_text_size");
        keys.add("event_text_size");
        keys.add("week_days_text_size");
        keys.add("title_text_appearance");
        keys.add("calendar_grid_style");
        keys.add("arabic_month_names");
        keys.add("gregorian_months_names");
        keys.add("hijri_numbers_language");
        keys.add("gregorian_numbers_language");
        keys.add("time_numbers_language");
        keys.add("display_language");
        keys.add("date_format");
        keys.add("display_month_number");
        keys.add("show_gregorian_date");
        keys.add("enable_iqama_reminder");
        keys.add("enable_before_prayer_time_reminder");
        keys.add("iqama_reminder_minutes");
        // The key is literally "type"; it is kept as written.
        keys.add("type");
        keys.add("on_flipped_stop_athan");
        keys.add("location_update_interval_minutes");
        keys.add("enable_prayer_status_bar");
        keys.add("enable_travel_mode");
        keys.add("reminder_hide_alarm_icon");
        keys.add("reminder_max_snooze_count");

        // date widget
        keys.add("dw_show_hijri_month");
        // This key is added again further down, so it appears twice in the result.
        keys.add("dw_show_gregorian_date");
        // date time widget
        keys.add("dtw_show_am_pm");
        keys.add("dtw_use_24_hour");
        keys.add("dtw_show_hijri");
        keys.add("dtw_show_gregorian");
        keys.add("dtw_time_text_size");
        keys.add("dtw_dates_text_size");
        keys.add("dtw_hijri_color");
        keys.add("dtw_gregorian_color");
        keys.add("dtw_time_color");
        keys.add("dtw_background_color");
        keys.add("dtw_background_alpha");
        // event list widget
        keys.add("elw_days_count");
        keys.add("elw_header_text_size");
        keys.add("elw_event_title_text_size");
        keys.add("elw_header_color");
        keys.add("elw_header_text_color");

        // Date widget keys that use the "widget" prefix instead of dw_; they match the values
        // written by AppTheme.resetDateWidgetSettings.
        keys.add("widgetDisplayFullMonthName");
        keys.add("widgetDisplayMonthNumber");
        // Second copy of the key already added above.
        keys.add("dw_show_gregorian_date");
        keys.add("widgetWeekDayTextSize");
        keys.add("widgetDayTextSize");
        keys.add("widgetMonthTextSize");
        keys.add("widgetGregorianTextSize");
        keys.add("widgetHeaderColor");
        keys.add("widgetHeaderTextColor");
        keys.add("dw_background_color");
        keys.add("widgetDayTextColor");
        keys.add("dw_month_text_color");
        keys.add("widgetGregorianTextColor");

        // Silent-mode toggles for each prayer, including jummah; the two groups below follow the
        // same six-prayer pattern for reminders and iqama.
        keys.add("enable_silent_mode_for_fajr_prayer");
        keys.add("enable_silent_mode_for_duhur_prayer");
        keys.add("enable_silent_mode_for_jummah_prayer");
        keys.add("enable_silent_mode_for_asr_prayer");
        keys.add("enable_silent_mode_for_maghrib_prayer");
        keys.add("enable_silent_mode_for_ishaa_prayer");

        keys.add("enable_reminder_for_fajr_prayer");
        keys.add("enable_reminder_for_duhur_prayer");
        keys.add("enable_reminder_for_jummah_prayer");
        keys.add("enable_reminder_for_asr_prayer");
        keys.add("enable_reminder_for_maghrib_prayer");
        keys.add("enable_reminder_for_ishaa_prayer");

        keys.add("enable_iqama_for_fajr_prayer");
        keys.add("enable_iqama_for_duhur_prayer");
        keys.add("enable_iqama_for_jummah_prayer");
        keys.add("enable_iqama_for_asr_prayer");
        keys.add("enable_iqama_for_maghrib_prayer");
        keys.add("enable_iqama_for_ishaa_prayer");

        // Alert, date picker, event display and swipe-direction settings, plus the automatic
        // prayer calculation toggle.
        keys.add("vibrate_on_silent_mode");
        keys.add("silent_mode_alert_type");
        keys.add("date_picker_type");
        keys.add("show_islamic_events");
        keys.add("month_view_swipe_direction");
        keys.add("auto_prayer_calc_settings");

        // Font family keys for four widget prefixes, followed by the athan volume.
        keys.add("ptw_font_family");
        keys.add("cw_font_family");
        keys.add("ew_font_family");
        keys.add("mw_font_family");
        keys.add("athan_volume_level");
        // The backup bookkeeping keys are themselves included, so a restore also brings back the
        // stored last-backup time.
        keys.add("last_backup_millis");
        keys.add("backup_settings");

        keys.add("enable_qiyam_reminder");
        keys.add("adjust_qiyam_time");

        keys.add("psp_content_type");

        // A group of event toggles stored under their own plain names.
        keys.add("gov_salary");
        keys.add("pension_salary");
        keys.add("cr_assistance");
        keys.add("citizen_account");
        keys.add("social_security");
        keys.add("enable_saudi_events");
        keys.add("hafiz");
        keys.add("housing_support");

        // "calendar_grid_style" and "display_month_number" in this group were already added
        // earlier, so each appears twice.
        keys.add("hijri_calc_type");
        keys.add("auto_location_update");
        keys.add("calendar_grid_style");
        keys.add("default_reminder_time");
        keys.add("display_month_number");

        return keys;
    }

}
