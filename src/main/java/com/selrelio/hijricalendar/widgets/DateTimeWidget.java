/*
 * Draws the home-screen clock widget: onUpdate rebuilds one RemoteViews per widget id from the
 * "dtw_*" settings and hands it to AppWidgetManager. Today's Hijri date is converted only after
 * the stored Hijri adjustment and calendar type have been set on DateTime. Both date lines are
 * drawn through DateWidget.setText. The time is shown by two TextClocks that keep ticking between
 * updates, while the date lines change only when the widget is redrawn. Clicks go through
 * DateWidget.getClickIntent, which this widget shares with the date widget.
 */
package com.selrelio.hijricalendar.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;

import java.util.TimeZone;

/**
 * A clock (TextClock, so it ticks by itself) over today's Hijri and Gregorian dates. Appearance
 * comes from the "dtw_*" settings.
 */
public class DateTimeWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The localized context returned here is the one passed to the date formatters and used
        // for the package name below.
        context = LocaleHelper.setLocale(context);
        SharedPreferences prefs = Preferences.getPrefs(context);

        DateTime today = new DateTime();
        // The adjustment and calendar type are static on DateTime and are set before convert(true)
        // is called, so the conversion uses the values stored now.
        DateTime.setAdjustmentValue(Preferences.getHijriAdjustmentValue(context));
        DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(context));
        today.convert(true);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.date_time_widget);

        // The opacity is a percentage, converted to 0..255 as the other widgets do.
        int alpha = Preferences.strToInt(prefs, "dtw_background_alpha", 45) * 255 / 100;
        // With the default 45 percent, 45 * 255 / 100 truncates to 114, and 100 percent gives 255;
        // ColorUtil.addAlphaValue merges that alpha into the stored colour.
        views.setInt(R.id.widget, "setBackgroundColor",
                ColorUtil.addAlphaValue(prefs.getInt("dtw_background_color", Color.BLACK), alpha));

        // Both formats get the same pattern so the widget's own 24-hour setting wins over the
        // system one. The AM/PM marker is a second, smaller clock.
        boolean use24Hour = prefs.getBoolean("dtw_use_24_hour", false);
        // "HH" counts hours 0 to 23 and "hh" counts 1 to 12, so at quarter past three in the
        // afternoon the clock shows 15:15 or 03:15.
        String timePattern = use24Hour ? "HH:mm" : "hh:mm";
        int timeColor = prefs.getInt("dtw_time_color", Color.WHITE);
        int datesTextSize = Preferences.strToInt(prefs, "dtw_dates_text_size", 15);
        views.setCharSequence(R.id.text_clock, "setFormat12Hour", timePattern);
        views.setCharSequence(R.id.text_clock, "setFormat24Hour", timePattern);
        views.setTextColor(R.id.text_clock, timeColor);
        // The main clock takes dtw_time_text_size (default 45), while the AM/PM clock uses the
        // dates' size, so with the defaults the marker is much smaller than the time.
        views.setFloat(R.id.text_clock, "setTextSize", Preferences.strToInt(prefs, "dtw_time_text_size", 45));
        // Pattern "a" shows only the AM/PM marker, and it is set for both formats for the same
        // reason as the main clock.
        views.setCharSequence(R.id.text_clock2, "setFormat12Hour", "a");
        views.setCharSequence(R.id.text_clock2, "setFormat24Hour", "a");
        views.setTextColor(R.id.text_clock2, timeColor);
        views.setFloat(R.id.text_clock2, "setTextSize", datesTextSize);
        // In 24-hour mode the marker is hidden whatever dtw_show_am_pm holds.
        views.setViewVisibility(R.id.text_clock2,
                !use24Hour && prefs.getBoolean("dtw_show_am_pm", true) ? View.VISIBLE : View.GONE);

        DateWidget.setText(views, R.id.hijri_date_text, DateUtil.hijriDateFormat(context, today, 2),
                prefs.getInt("dtw_hijri_color", Color.WHITE), datesTextSize);
        DateWidget.setText(views, R.id.gregorian_date_text, DateUtil.gregorianDateFormat(context, today, TimeZone.getDefault()),
                prefs.getInt("dtw_gregorian_color", Color.WHITE), datesTextSize);
        // The text of a hidden date line is still set; only its visibility follows the switch.
        views.setViewVisibility(R.id.hijri_date_text, prefs.getBoolean("dtw_show_hijri", true) ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.gregorian_date_text, prefs.getBoolean("dtw_show_gregorian", true) ? View.VISIBLE : View.GONE);

        int option = Preferences.strToInt(prefs, "dtw_on_click_option", 0);
        // Request code 29 differs from the date widget's 28, so the two widgets get separate
        // PendingIntents even when both open MainActivity with the same action.
        views.setOnClickPendingIntent(R.id.widget, DateWidget.getClickIntent(context, option, DateTimeWidgetConfigure.class, 29));

        // updateAppWidget replaces the whole view state for this id, so every property is set
        // again on each pass.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id is drawn from the same "dtw_*" keys, so all placed clock widgets look alike.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
