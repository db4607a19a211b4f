/*
 * Draws the date widget and holds two helpers that the clock widget also uses. getClickIntent maps
 * an on-click option to a PendingIntent, and setText sets a view's text, colour and size.
 * updateAppWidget localizes the context and converts today to Hijri after setting DateTime's
 * stored adjustment and calendar type. It then builds the weekday, Hijri day, month and Gregorian
 * strings and pushes one RemoteViews per widget id. Numbers are formatted with the Hijri or
 * Gregorian number locale from Settings, and names come from string arrays of the localized
 * resources.
 */
package com.selrelio.hijricalendar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Today's Hijri date: the weekday in a coloured header, the Hijri day and month, and the
 * Gregorian date. Appearance comes from the "dw_*" and "widget*" settings.
 */
public class DateWidget extends AppWidgetProvider {

    /**
     * Option 0 opens the widget's configure screen. 1 to 6 open MainActivity on the Hijri or
     * Gregorian calendar, prayer times, reminders, duration or date converter, the same order as
     * the prayer widgets' on-click options.
     */
    static PendingIntent getClickIntent(Context context, int option, Class<?> configureClass, int requestCode) {
        // Index 0 is null because option 0 opens the configure screen and needs no action; indexes
        // 1 to 6 line up with the options.
        String[] actions = {
                null,
                "com.selrelio.action.SHOW_HIJRI_CALENDAR",
                "com.selrelio.action.SHOW_GREGORIAN_CALENDAR",
                "com.selrelio.action.SHOW_PRAYER_TIMES",
                "com.selrelio.action.SHOW_REMINDERS",
                "com.selrelio.action.SHOW_DURATION",
                "com.selrelio.action.SHOW_DATE_CONVERTER"
        };
        // Any option other than 0 targets MainActivity: option 3 gives SHOW_PRAYER_TIMES, while 7
        // or -1 start MainActivity with no action.
        Intent intent = new Intent(context, option == 0 ? configureClass : MainActivity.class);
        if (option > 0 && option < actions.length) {
            intent.setAction(actions[option]);
        }
        // CLEAR_TOP finishes any activities above an existing instance of the target in its task,
        // so the click does not leave older screens stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code keeps each widget type's PendingIntent apart from the other's; the
        // flags come from Utils.
        return PendingIntent.getActivity(context, requestCode, intent, Utils.getPendingIntentFlags());
    }

    /**
     * The size goes through the reflected "setTextSize" call, which takes a float in scaled
     * pixels, so the int is widened.
     */
    static void setText(RemoteViews views, int viewId, String text, int color, int textSize) {
        views.setTextViewText(viewId, text);
        views.setTextColor(viewId, color);
        views.setFloat(viewId, "setTextSize", textSize);
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        context = LocaleHelper.setLocale(context);
        SharedPreferences prefs = Preferences.getPrefs(context);
        // Separate number locales let Hijri digits and Gregorian digits be formatted differently.
        Locale hijriLocale = Settings.getHijriNumberLocale(context);
        Locale gregorianLocale = Settings.getGregorianNumberLocale(context);

        DateTime today = new DateTime();
        DateTime.setAdjustmentValue(Preferences.getHijriAdjustmentValue(context));
        DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(context));
        today.convert(true);

        boolean fullMonthName = prefs.getBoolean("widgetDisplayFullMonthName", false);
        // getHijriMonth() indexes the month arrays directly and is shown plus one as a number, so
        // it counts from 0; with index 8 and the number option on, the text is "9-" followed by
        // the name.
        String month = context.getResources().getStringArray(fullMonthName ? R.array.months : R.array.short_months)[today.getHijriMonth()];
        if (prefs.getBoolean("widgetDisplayMonthNumber", false)) {
            month = String.format(hijriLocale, "%d-%s", today.getHijriMonth() + 1, month);
        }
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives 0 to 6 and
        // fullDaysName is read with Sunday first.
        String dayName = context.getResources().getStringArray(R.array.fullDaysName)[today.get(Calendar.DAY_OF_WEEK) - 1];
        // The day number uses the Gregorian number locale with a trailing space, and the month
        // name follows, full or short under the same switch as the Hijri month.
        String gregorian = today.toString(gregorianLocale, "d ") + today.toString(fullMonthName ? "MMMM" : "MMM");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.date_widget_layout);
        views.setInt(R.id.widget, "setBackgroundColor", prefs.getInt("dw_background_color", Color.WHITE));
        views.setInt(R.id.header_layout, "setBackgroundColor", prefs.getInt("widgetHeaderColor", Color.parseColor("#388E3C")));
        setText(views, R.id.widget_day_name_text, dayName, prefs.getInt("widgetHeaderTextColor", Color.WHITE),
                Preferences.strToInt(prefs, "widgetWeekDayTextSize", 12));
        // The Hijri day goes through the Hijri number locale, so its digits match the month
        // number.
        setText(views, R.id.widget_day_text, String.format(hijriLocale, "%d", today.getHDay()),
                prefs.getInt("widgetDayTextColor", Color.BLACK), Preferences.strToInt(prefs, "widgetDayTextSize", 15));
        setText(views, R.id.widget_month_text, month, prefs.getInt("dw_month_text_color", Color.BLACK),
                Preferences.strToInt(prefs, "widgetMonthTextSize", 14));
        setText(views, R.id.gregorian_text, gregorian, prefs.getInt("widgetGregorianTextColor", Color.RED),
                Preferences.strToInt(prefs, "widgetGregorianTextSize", 12));
        // The weekday and the day are always shown; only the month and the Gregorian line can be
        // hidden.
        views.setViewVisibility(R.id.widget_month_text, prefs.getBoolean("dw_show_hijri_month", true) ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.gregorian_text, prefs.getBoolean("dw_show_gregorian_date", true) ? View.VISIBLE : View.GONE);

        int option = Preferences.strToInt(prefs, "dw_on_click_option", 0);
        // Request code 28 differs from the clock widget's 29.
        views.setOnClickPendingIntent(R.id.widget, getClickIntent(context, option, DateWidgetConfigure.class, 28));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // All ids are drawn from the same keys, so every placed date widget looks alike.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
