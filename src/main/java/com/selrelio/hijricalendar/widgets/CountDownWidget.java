/*
 * Shows a per-widget countdown to a stored event time, broken into years, months, weeks, days,
 * hours and minutes; the time can be moved forward to the next occurrence of a recurrence rule.
 * Settings live in shared preferences under keys ending in the widget id. updateAppWidget builds
 * the RemoteViews in a fixed sequence: unit labels, colours, title, the countdown itself in calc,
 * text sizes, then the tap target that opens CountDownConfigure. calc also schedules a
 * CountDownReceiver alarm when the event is close. The last seen widget size options are kept in
 * static fields shared by all instances.
 */
package com.selrelio.hijricalendar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.ical.Frequency;
import com.selrelio.hijricalendar.ical.RRule;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.CountDownReceiver;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

public class CountDownWidget extends AppWidgetProvider {

    /**
     * Sizes from the last options bundle read by widgetSizeFromOption. Being static, they are
     * shared by every CountDownWidget instance and reflect whichever widget was updated or resized
     * last.
     */
    private static int mMaxHeight;
    private static int mMaxWidth;
    private static int mMinHeight;
    private static int mMinWidth;

    /**
     * Computes the countdown for one widget and writes it into views. The target comes from the
     * stored event time, which defaults to now when missing, and is replaced by the next
     * recurrence when the rule yields one. The difference to now is then split into the enabled
     * units.
     */
    private static void calc(Context context, RemoteViews views, int appWidgetId) {
        Locale locale = Settings.getTimeNumberLocale(context);
        SharedPreferences prefs = Settings.getPrefs(context);

        long mTimeInMillis = Settings.getPrefs(context).getLong("cdw_event_time_" + appWidgetId, System.currentTimeMillis());
        String mRRule = Settings.getPrefs(context).getString("cdw_rrule_" + appWidgetId, null);

        DateTime now = new DateTime();

        DateTime dateTime = new DateTime();
        dateTime.setTimeInMillis(mTimeInMillis);
        dateTime.convert(true);

        // True, the default, makes month and year lengths use the Hijri means; it also picks the
        // Hijri branch of monthly and yearly recurrence.
        boolean mHijri = prefs.getBoolean("cdw_hijri_" + appWidgetId, true);

        long nextRecurrence = 0;
        // Any exception from parsing the rule or resolving its frequency leaves nextRecurrence at
        // 0, so the stored time is counted down unchanged.
        try {
            nextRecurrence = nextRecurrenceTime(mRRule, dateTime, mHijri);
        } catch (Exception ignored) {
        }

        if (nextRecurrence != 0) {
            dateTime.setTimeInMillis(nextRecurrence);
        }

        long diff = dateTime.getTimeInMillis() - now.getTimeInMillis();
        // An alarm is scheduled only for a future target that falls on today's date or lies within
        // 30 minutes (1,800,000 ms). Since calc runs on every update, the alarm is set again each
        // time while these hold.
        if (diff > 0 && (dateTime.equalsDate(now) || diff <= 30 * 60 * 1000)) {
            scheduleReminder(context, dateTime.getTimeInMillis(), appWidgetId);
        }

        // A target between 1 and 59,999 ms away hides all digits and shows only the
        // less-than-a-minute text; a diff of 0 or below does not take this branch.
        boolean less_than_min = (diff < 60000 && diff > 0);

        boolean[] show_unit = getUnits(prefs, appWidgetId);
        int[] ints = getResult(diff, mHijri, show_unit);

        if (less_than_min) {
            hideAllText(views);
            views.setInt(R.id.less_than_min_text_view, "setVisibility", View.VISIBLE);
            return;
        }

        // Resets all blocks and separators to visible; the per-unit and separator settings below
        // then hide the ones not wanted.
        showAllResult(views);
        views.setInt(R.id.less_than_min_text_view, "setVisibility", View.GONE);

        // Each number is zero-padded to two digits in the time number locale; for example 7 days
        // shows as 07.
        views.setTextViewText(R.id.time_unit_1, String.format(locale, "%02d", ints[0]));
        views.setTextViewText(R.id.time_unit_2, String.format(locale, "%02d", ints[1]));
        views.setTextViewText(R.id.time_unit_3, String.format(locale, "%02d", ints[2]));
        views.setTextViewText(R.id.time_unit_4, String.format(locale, "%02d", ints[3]));
        views.setTextViewText(R.id.time_unit_5, String.format(locale, "%02d", ints[4]));
        views.setTextViewText(R.id.time_unit_6, String.format(locale, "%02d", ints[5]));

        views.setInt(R.id.result_layout_1, "setVisibility", show_unit[0]? View.VISIBLE : View.GONE);
        views.setInt(R.id.result_layout_2, "setVisibility", show_unit[1]? View.VISIBLE : View.GONE);
        views.setInt(R.id.result_layout_3, "setVisibility", show_unit[2]? View.VISIBLE : View.GONE);
        views.setInt(R.id.result_layout_4, "setVisibility", show_unit[3]? View.VISIBLE : View.GONE);
        views.setInt(R.id.result_layout_5, "setVisibility", show_unit[4]? View.VISIBLE : View.GONE);
        views.setInt(R.id.result_layout_6, "setVisibility", show_unit[5]? View.VISIBLE : View.GONE);

        // Separator k shows only when unit k is visible and some later unit is too, so a colon
        // never trails the last block. With only days and minutes enabled, separator 4 (days, with
        // minutes later) is the only one shown.
        boolean show_separator1 = show_unit[0] && (show_unit[1] || show_unit[2] || show_unit[3] || show_unit[4] || show_unit[5]);
        boolean show_separator2 = show_unit[1] && (show_unit[2] || show_unit[3] || show_unit[4] || show_unit[5]);
        boolean show_separator3 = show_unit[2] && (show_unit[3] || show_unit[4] || show_unit[5]);
        boolean show_separator4 = show_unit[3] && (show_unit[4] || show_unit[5]);
        boolean show_separator5 = show_unit[4] && show_unit[5];

        // The hide-colon option overrides all the separator rules above.
        if (prefs.getBoolean("cdw_hide_colon_" + appWidgetId, false)){
            show_separator1 = false;
            show_separator2 = false;
            show_separator3 = false;
            show_separator4 = false;
            show_separator5 = false;
        }

        views.setInt(R.id.time_separator1, "setVisibility", show_separator1? View.VISIBLE : View.GONE);
        views.setInt(R.id.time_separator2, "setVisibility", show_separator2? View.VISIBLE : View.GONE);
        views.setInt(R.id.time_separator3, "setVisibility", show_separator3? View.VISIBLE : View.GONE);
        views.setInt(R.id.time_separator4, "setVisibility", show_separator4? View.VISIBLE : View.GONE);
        views.setInt(R.id.time_separator5, "setVisibility", show_separator5? View.VISIBLE : View.GONE);
    }

    /**
     * Integer.MAX_VALUE in a stored size is reported as 0; each getter returns a value from the
     * last options bundle read, or 0 before any read.
     */
    public static int getMaxHeight() {
        return mMaxHeight == Integer.MAX_VALUE ? 0 : mMaxHeight;
    }

    public static int getMaxWidth() {
        return mMaxWidth == Integer.MAX_VALUE ? 0 : mMaxWidth;
    }

    public static int getMinHeight() {
        return mMinHeight == Integer.MAX_VALUE ? 0 : mMinHeight;
    }

    public static int getMinWidth() {
        return mMinWidth == Integer.MAX_VALUE ? 0 : mMinWidth;
    }

    // Mean month length in days times one day in milliseconds
    private static long getMonthMillis(boolean hijri) {
        // Truncated to whole milliseconds: Hijri gives 29.530588 × 86,400,000 = 2,551,442,803 ms
        // and Gregorian 30.436875 × 86,400,000 = 2,629,746,000 ms.
        return (long) ((hijri ? 29.530588 : 30.436875) * 8.64E07);
    }

    // Mean year length in days times one day in milliseconds
    private static double getOneYearInMillis(boolean hijri) {
        // A Hijri year is 30,617,313,638.4 ms and a Gregorian year 31,556,952,000 ms; unlike the
        // month value, this one keeps its fraction.
        return (hijri ? 354.367056 : 365.2425) * 8.64E07;
    }

    /**
     * Splits diff greedily from years down to minutes, taking each unit only if it is enabled; a
     * disabled unit leaves its share in rest for the next enabled one. With the default days,
     * hours and minutes, 90,061,000 ms gives 1 day, then the remaining 3,661,000 ms gives 1 hour,
     * then 61,000 ms gives 1 minute. With weeks disabled, 10 days stay 10 days rather than 1 week
     * and 3 days.
     */
    private static int[] getResult(long diff, boolean hijri, boolean[] show_units) {
        int years = 0;
        int months = 0;
        int weeks = 0;
        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        double oneYearInMillis = getOneYearInMillis(hijri);
        double rest = diff;

        if (show_units[0]) {
            // The int cast truncates toward zero, and % on doubles keeps the sign of rest, so a
            // negative diff yields counts of zero or below.
            years = (int) (rest / oneYearInMillis);
            rest %= oneYearInMillis;
        }
        if (show_units[1]) {
            double oneMonthInMillis = getMonthMillis(hijri);
            months = (int) (rest / oneMonthInMillis);
            rest %= oneMonthInMillis;
        }

        if (show_units[2]) {
            // 6.048E08 is one week, 7 × 86,400,000 ms; the divisors below are one day, one hour
            // (3,600,000 ms) and one minute (60,000 ms).
            weeks = (int) (rest / 6.048E08);
            rest %= 6.048E08;
        }

        if (show_units[3]) {
            days = (int) (rest / 8.64E07);
            rest %= 8.64E07;
        }

        if (show_units[4]) {
            hours = (int) (rest / 3.6E06);
            rest %= 3.6E06;
        }

        if (show_units[5]) {
            minutes = (int) (rest / 60000.0);
            rest %= 60000.0;
        }

        seconds = (int) (rest / 60.0 * 1000.0);

        return new int[]{
                years,
                months,
                weeks,
                days,
                hours,
                minutes,
                seconds
        };
    }

    /**
     * Reads the widget's enabled units from a space-separated string of true/false tokens in the
     * order years, months, weeks, days, hours, minutes. A missing or empty string keeps the
     * default of days, hours and minutes. A shorter string overrides only the leading entries, and
     * any token other than true (ignoring case) reads as false. For example "true false false true
     * true true" enables years, days, hours and minutes.
     */
    private static boolean[] getUnits(SharedPreferences prefs, int appWidgetId) {
        boolean[] showUnits = new boolean[]{
                false, //Years
                false, //Months
                false, //Weeks
                true, //Days
                true, //Hours
                true //Minutes
        };

        String widget_unit_string = prefs.getString("cdw_units_" + appWidgetId, null);
        if (TextUtils.isEmpty(widget_unit_string)) return showUnits;
        String[] widget_units = widget_unit_string.split(" ");
        for (int i = 0; i < widget_units.length; i++) {
            showUnits[i] = Boolean.valueOf(widget_units[i]);
        }
        return showUnits;
    }

    /**
     * The layout resource is chosen by Settings from the cw_font_family key.
     */
    private static int getWidgetLayoutId(Context context) {
        return Settings.getWidgetFontLayout(context, "cw_font_family");
    }

    /**
     * Used only on the less-than-a-minute path; the caller makes the message view itself visible.
     */
    private static void hideAllText(RemoteViews views) {
        views.setInt(R.id.result_layout_1, "setVisibility", View.GONE);
        views.setInt(R.id.result_layout_2, "setVisibility", View.GONE);
        views.setInt(R.id.result_layout_3, "setVisibility", View.GONE);
        views.setInt(R.id.result_layout_4, "setVisibility", View.GONE);
        views.setInt(R.id.result_layout_5, "setVisibility", View.GONE);
        views.setInt(R.id.result_layout_6, "setVisibility", View.GONE);
        views.setInt(R.id.time_separator1, "setVisibility", View.GONE);
        views.setInt(R.id.time_separator2, "setVisibility", View.GONE);
        views.setInt(R.id.time_separator3, "setVisibility", View.GONE);
        views.setInt(R.id.time_separator4, "setVisibility", View.GONE);
        views.setInt(R.id.time_separator5, "setVisibility", View.GONE);
    }

    /**
     * Returns the time to count down to, or 0 when there is no rule or the frequency has no case
     * here. A still-future original time is returned as is. Otherwise the result is built from now
     * with the original time of day, and moved one period ahead when that moment has already
     * passed. Frequency.valueOf throws for a name that is not an enum constant, and calc swallows
     * that exception.
     */
    private static long nextRecurrenceTime(String rrule_string, DateTime originalTime, boolean isHijri) {
        if (TextUtils.isEmpty(rrule_string)) return 0;
        final RRule rrule = new RRule();
        rrule.setRRule(rrule_string);
        if (originalTime.getTimeInMillis() > System.currentTimeMillis()) {
            return originalTime.getTimeInMillis();
        }
        // next starts at now; copying hour through millisecond makes the comparisons below test
        // whether today's occurrence has passed.
        DateTime next = new DateTime();
        next.set(Calendar.HOUR_OF_DAY, originalTime.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, originalTime.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, originalTime.get(Calendar.SECOND));
        next.set(Calendar.MILLISECOND, originalTime.get(Calendar.MILLISECOND));

        String freq = rrule.getFreq();
        switch (Frequency.valueOf(freq)) {
            case DAILY:
                // Example: with an original time of 08:00 and now at 09:30, the result is tomorrow
                // at 08:00; at 07:00 it stays today at 08:00.
                if (next.getTimeInMillis() < System.currentTimeMillis()) {
                    next.add(Calendar.DAY_OF_MONTH, 1);
                }
                return next.getTimeInMillis();
            case WEEKLY:
                // Moves to the original weekday within the current week, then adds one week of
                // month when that moment is already past.
                next.set(Calendar.DAY_OF_WEEK, originalTime.get(Calendar.DAY_OF_WEEK));
                if (next.getTimeInMillis() < System.currentTimeMillis()) {
                    next.add(Calendar.WEEK_OF_MONTH, 1);
                }
                return next.getTimeInMillis();
            case MONTHLY:
                // Gregorian monthly places the original day value in the current month and moves
                // one month on if that has passed.
                if (!isHijri) {
                    next.set(Calendar.DATE, originalTime.getDay());
                    if (next.getTimeInMillis() < System.currentTimeMillis()) {
                        next.add(Calendar.MONTH, 1);
                    }
                } else {
                    // The conversion runs before the current Hijri month is read. The target is
                    // this Hijri month's occurrence of the original Hijri day.
                    next.convert(true);
                    // Rewrites next to the Gregorian date of the original Hijri day in the current
                    // Hijri year and month.
                    DateUtil.hijriToGregorian(next, next.getHijriYear(), next.getHijriMonth(), originalTime.getHijriDayOfMonth());
                    if (next.getTimeInMillis() < System.currentTimeMillis()) {
                        // After moving one Hijri month forward, the Gregorian date is rebuilt from
                        // next's own Hijri fields.
                        next.addHMonths(1);
                        DateUtil.hijriToGregorian(next, next.getHijriYear(), next.getHijriMonth(), next.getHijriDayOfMonth());
                    }
                }
                return next.getTimeInMillis();
            case YEARLY:
                if (!isHijri) {
                    // Gregorian yearly puts the original month and day values into the current
                    // year, then moves to the next year if that date is already past.
                    next.set(Calendar.MONTH, originalTime.getMonth());
                    next.set(Calendar.DATE, originalTime.getDay());
                    if (next.getTimeInMillis() < System.currentTimeMillis()) {
                        next.add(Calendar.YEAR, 1);
                    }
                } else {
                    // Yearly Hijri targets the original Hijri month and day in the current Hijri
                    // year, then in the next Hijri year when that date has passed.
                    next.convert(true);
                    DateUtil.hijriToGregorian(next, next.getHijriYear(), originalTime.getHijriMonth(), originalTime.getHijriDayOfMonth());
                    if (next.getTimeInMillis() < System.currentTimeMillis()) {
                        DateUtil.hijriToGregorian(next, next.getHijriYear() + 1, originalTime.getHijriMonth(), originalTime.getHijriDayOfMonth());
                    }
                }
                return next.getTimeInMillis();
        }


        return 0;
    }

    /**
     * The request code is the widget id, so each widget gets its own broadcast PendingIntent. A
     * later call for the same widget matches the earlier one, because extras are not part of
     * PendingIntent matching. The receiver gets the target time and widget id as extras.
     */
    private static void scheduleReminder(Context context, long mTimeInMillis, int appWidgetId) {
        Intent alarmIntent = new Intent(context, CountDownReceiver.class);
        alarmIntent.setAction("com.selrelio.action.COUNTDOWN_REMINDER");
        alarmIntent.putExtra("time_in_millis", mTimeInMillis);
        alarmIntent.putExtra("app_widget_id", appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, alarmIntent, Utils.getPendingIntentFlags());
        setAlarm(context, mTimeInMillis, pendingIntent);
    }

    private static void setAlarm(Context context, long mTimeInMillis, PendingIntent pendingIntent) {
        // One app-wide setting, not a per-widget key, chooses between the two Utils alarm calls.
        if (Settings.getPrefs(context).getBoolean("reminder_hide_alarm_icon", false)) {
            Utils.setAlarm(context, pendingIntent, mTimeInMillis);
        } else {
            Utils.setAlarmClock(context, pendingIntent, mTimeInMillis);
        }
    }

    /**
     * Tints the background and border images with the stored colours and sets each image's alpha
     * from its colour's alpha channel; for example 0x80000000 gives alpha 128. The defaults are a
     * black background, a transparent border and white text.
     */
    private static void setBackgroundColor(Context context, RemoteViews views, int appWidgetId) {
        int backgroundColor = Settings.getPrefs(context).getInt("cdw_background_color_" + appWidgetId, Color.BLACK);
        int borderColor = Settings.getPrefs(context).getInt("cdw_border_color_" + appWidgetId, Color.TRANSPARENT);
        int alphaBackground = Color.alpha(backgroundColor);
        int alphaBorder = Color.alpha(borderColor);
        views.setInt(R.id.img, "setColorFilter", backgroundColor);
        views.setInt(R.id.img, "setImageAlpha", alphaBackground);
        views.setInt(R.id.border_img, "setColorFilter", borderColor);
        views.setInt(R.id.border_img, "setImageAlpha", alphaBorder);
        updateTextColor(views, Settings.getPrefs(context).getInt("cdw_text_color_" + appWidgetId, Color.WHITE));
    }

    /**
     * Tapping the widget opens CountDownConfigure for this widget id. Using the id as the request
     * code keeps each widget's PendingIntent distinct, since extras alone do not.
     */
    private static void setupWidgetClick(Context context, int appWidgetId, RemoteViews views) {
        Intent configIntent = new Intent(context, CountDownConfigure.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, Utils.getPendingIntentFlags());
        views.setOnClickPendingIntent(R.id.widget, configPendingIntent);
    }

    private static void showAllResult(RemoteViews views) {
        views.setInt(R.id.result_layout_1, "setVisibility", View.VISIBLE);
        views.setInt(R.id.result_layout_2, "setVisibility", View.VISIBLE);
        views.setInt(R.id.result_layout_3, "setVisibility", View.VISIBLE);
        views.setInt(R.id.result_layout_4, "setVisibility", View.VISIBLE);
        views.setInt(R.id.result_layout_5, "setVisibility", View.VISIBLE);
        views.setInt(R.id.result_layout_6, "setVisibility", View.VISIBLE);
        views.setInt(R.id.time_separator1, "setVisibility", View.VISIBLE);
        views.setInt(R.id.time_separator2, "setVisibility", View.VISIBLE);
        views.setInt(R.id.time_separator3, "setVisibility", View.VISIBLE);
        views.setInt(R.id.time_separator4, "setVisibility", View.VISIBLE);
        views.setInt(R.id.time_separator5, "setVisibility", View.VISIBLE);
    }

    /**
     * The context from LocaleHelper.setLocale is used for every later step, including the unit
     * names and the no-title label read from resources. Size options are read after the push, so
     * the static size fields hold this widget's values when the call returns.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        context = LocaleHelper.setLocale(context);

        int layoutId = getWidgetLayoutId(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        updateUnitNamesText(context, views);
        setBackgroundColor(context, views, appWidgetId);
        updateTitleView(context, appWidgetId, views);
        calc(context, views, appWidgetId);
        updateTextSize(context, views, appWidgetId);
        setupWidgetClick(context, appWidgetId, views);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        widgetSizeFromOption(appWidgetManager.getAppWidgetOptions(appWidgetId));
    }

    private static void updateTextColor(RemoteViews views, int color) {
        views.setInt(R.id.unit_name_1, "setTextColor", color);
        views.setInt(R.id.unit_name_2, "setTextColor", color);
        views.setInt(R.id.unit_name_3, "setTextColor", color);
        views.setInt(R.id.unit_name_4, "setTextColor", color);
        views.setInt(R.id.unit_name_5, "setTextColor", color);
        views.setInt(R.id.unit_name_6, "setTextColor", color);
        views.setInt(R.id.time_unit_1, "setTextColor", color);
        views.setInt(R.id.time_unit_2, "setTextColor", color);
        views.setInt(R.id.time_unit_3, "setTextColor", color);
        views.setInt(R.id.time_unit_4, "setTextColor", color);
        views.setInt(R.id.time_unit_5, "setTextColor", color);
        views.setInt(R.id.time_unit_6, "setTextColor", color);
        views.setInt(R.id.less_than_min_text_view, "setTextColor", color);
        views.setInt(R.id.time_separator1, "setTextColor", color);
        views.setInt(R.id.time_separator2, "setTextColor", color);
        views.setInt(R.id.time_separator3, "setTextColor", color);
        views.setInt(R.id.time_separator4, "setTextColor", color);
        views.setInt(R.id.time_separator5, "setTextColor", color);
        views.setInt(R.id.event_title_text, "setTextColor", color);
    }

    /**
     * Sizes are stored per widget, with defaults of 16 for the title and unit names and 26 for the
     * numbers. Separators use the number size so the colons match the digits. setTextSize with a
     * float uses scaled pixel units.
     */
    private static void updateTextSize(Context context, RemoteViews views, int appWidgetId) {
        SharedPreferences prefs = Settings.getPrefs(context);
        int title_text_size = prefs.getInt("cdw_title_text_size_" + appWidgetId, 16);
        int unit_text_size = prefs.getInt("cdw_unit_text_size_" + appWidgetId, 16);
        int numbers_text_size = prefs.getInt("cdw_numbers_text_size_" + appWidgetId, 26);
        views.setFloat(R.id.event_title_text, "setTextSize", title_text_size);
        views.setFloat(R.id.unit_name_1, "setTextSize", unit_text_size);
        views.setFloat(R.id.unit_name_2, "setTextSize", unit_text_size);
        views.setFloat(R.id.unit_name_3, "setTextSize", unit_text_size);
        views.setFloat(R.id.unit_name_4, "setTextSize", unit_text_size);
        views.setFloat(R.id.unit_name_5, "setTextSize", unit_text_size);
        views.setFloat(R.id.unit_name_6, "setTextSize", unit_text_size);
        views.setFloat(R.id.time_unit_1, "setTextSize", numbers_text_size);
        views.setFloat(R.id.time_unit_2, "setTextSize", numbers_text_size);
        views.setFloat(R.id.time_unit_3, "setTextSize", numbers_text_size);
        views.setFloat(R.id.time_unit_4, "setTextSize", numbers_text_size);
        views.setFloat(R.id.time_unit_5, "setTextSize", numbers_text_size);
        views.setFloat(R.id.time_unit_6, "setTextSize", numbers_text_size);
        views.setFloat(R.id.time_separator1, "setTextSize", numbers_text_size);
        views.setFloat(R.id.time_separator2, "setTextSize", numbers_text_size);
        views.setFloat(R.id.time_separator3, "setTextSize", numbers_text_size);
        views.setFloat(R.id.time_separator4, "setTextSize", numbers_text_size);
        views.setFloat(R.id.time_separator5, "setTextSize", numbers_text_size);
    }

    private static void updateTitleView(Context context, int appWidgetId, RemoteViews views) {
        // A missing key falls back to the no-title label, so only a stored empty string hides the
        // title.
        String title = Settings.getPrefs(context).getString("cdw_event_title_" + appWidgetId, context.getString(R.string.no_title_label));
        int titleVisibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
        views.setInt(R.id.event_title_text, "setVisibility", titleVisibility);
        views.setTextViewText(R.id.event_title_text, title);
    }

    private static void updateUnitNamesText(Context context, RemoteViews views) {
        // The cdw_units array must hold at least six entries, in the same years-to-minutes order
        // as the unit blocks.
        String[] unit_names = context.getResources().getStringArray(R.array.cdw_units);
        views.setTextViewText(R.id.unit_name_1, unit_names[0]);
        views.setTextViewText(R.id.unit_name_2, unit_names[1]);
        views.setTextViewText(R.id.unit_name_3, unit_names[2]);
        views.setTextViewText(R.id.unit_name_4, unit_names[3]);
        views.setTextViewText(R.id.unit_name_5, unit_names[4]);
        views.setTextViewText(R.id.unit_name_6, unit_names[5]);
    }

    /**
     * A null bundle leaves the previous sizes in place; a missing key reads as 0.
     */
    private static void widgetSizeFromOption(Bundle bundle) {
        if (bundle == null) return;
        mMaxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        mMaxWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        mMinHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        mMinWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Only records the new size; the views are not rebuilt here.
        widgetSizeFromOption(newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        SharedPreferences prefs = Settings.getPrefs(context);
        // Each widget id gets its own editor and apply, which writes asynchronously.
        for (int appWidgetId : appWidgetIds) {
            prefs.edit()
                    .remove("cdw_event_title_" + appWidgetId)
                    .remove("cdw_event_time_" + appWidgetId)
                    .remove("cdw_hijri_" + appWidgetId)
                    .remove("cdw_units_" + appWidgetId)
                    .remove("cdw_hijri_" + appWidgetId)
                    .remove("cdw_background_color_" + appWidgetId)
                    .remove("cdw_border_color_" + appWidgetId)
                    .remove("cdw_event_time_" + appWidgetId)
                    .remove("cdw_rrule_" + appWidgetId)
                    .remove("cdw_text_color_" + appWidgetId)
                    .remove("cdw_title_text_size_" + appWidgetId)
                    .remove("cdw_unit_text_size_" + appWidgetId)
                    .remove("cdw_numbers_text_size_" + appWidgetId)
                    .remove("cdw_event_time_" + appWidgetId)
                    .remove("cdw_last_reminder_millis_" + appWidgetId)
                    .remove("cdw_rrule_" + appWidgetId)
                    .apply();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is redrawn independently, and calc may schedule a reminder for each.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
