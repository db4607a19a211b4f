/*
 * Builds the date widget with RemoteViews: a colored header, today's Hijri day, month and short
 * weekday name, and the Gregorian date below. Each instance's header color is read from the key
 * "tw_header_color_" plus its widget id. The configuration screen writes that key and onDeleted
 * removes it. The host's minimum width decides between short and full month names, and tapping the
 * widget opens MainActivity.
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
import android.view.View;
import android.widget.RemoteViews;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class TodayWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        context = LocaleHelper.setLocale(context);
        // Construct the RemoteViews object
        SharedPreferences prefs = Preferences.getPrefs(context);
        // Falls back to red when no color has been saved for this id.
        int color = prefs.getInt("tw_header_color_" + appWidgetId, Color.RED);
        // Exactly one header layer is shown when the stored color equals one of the seven palette
        // values; any other color hides all seven. These values must stay equal to
        // TodayWidgetConfigure's palette.
        boolean red = color == Color.RED;
        boolean green = color == Color.GREEN;
        boolean black = color == Color.BLACK;
        boolean blue = color == Color.BLUE;
        boolean orange = color == Color.parseColor("#F57C00");
        boolean purple = color == Color.parseColor("#7B1FA2");
        boolean pink = color == Color.parseColor("#C2185B");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.today_widget);
        views.setInt(R.id.red_header, "setVisibility", red ? View.VISIBLE : View.GONE);
        views.setInt(R.id.green_header, "setVisibility", green ? View.VISIBLE : View.GONE);
        views.setInt(R.id.black_header, "setVisibility", black ? View.VISIBLE : View.GONE);
        views.setInt(R.id.blue_header, "setVisibility", blue ? View.VISIBLE : View.GONE);

        views.setInt(R.id.orange_header, "setVisibility", orange ? View.VISIBLE : View.GONE);
        views.setInt(R.id.purple_header, "setVisibility", purple ? View.VISIBLE : View.GONE);
        views.setInt(R.id.pink_header, "setVisibility", pink ? View.VISIBLE : View.GONE);

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int mMaxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int mMaxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int mMinHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int mMinWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        // A minimum width of 100 or less, including a missing width read as 0, selects the short
        // month names; 101 or more selects full names.
        updateTexts(context, views, mMinWidth <= 100);

        // Using the widget id as the request code gives each instance its own PendingIntent, since
        // the intents themselves are identical.
        int requestCode = appWidgetId;
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, Utils.getPendingIntentFlags());
        views.setOnClickPendingIntent(R.id.widget, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Fills the four text views. The static adjustment and calendar type are set on DateTime
     * before convert, so the conversion uses the user's current choices.
     */
    private static void updateTexts(Context context, RemoteViews views, boolean small) {
        Locale locale = Locale.getDefault();
        Locale hijriLocale = Settings.getHijriNumberLocale(context);
        Locale gregorianLocale = Settings.getGregorianNumberLocale(context);
        SharedPreferences prefs = Preferences.getPrefs(context);
        int adjDays = Preferences.getHijriAdjustmentValue(context);

        // Set current date
        DateTime today = new DateTime();
        DateTime.setAdjustmentValue(adjDays);
        DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(context));
        today.convert(true);

        // getShortWeekdays is indexed by Calendar's day constants, Sunday 1 through Saturday 7,
        // with index 0 unused.
        String dayName = new DateFormatSymbols(locale).getShortWeekdays()[today.get(Calendar.DAY_OF_WEEK)];
        String dayNum = String.format(hijriLocale, "%d", today.getHDay());
        String[] shortMonths = context.getResources().getStringArray(R.array.short_months);
        String[] months = context.getResources().getStringArray(R.array.months);
        boolean displayNumberMonth = prefs.getBoolean("widgetDisplayMonthNumber", false);
        // getHijriMonth is used as a zero-based index into both month arrays, so each array needs
        // an entry for every value it returns.
        String shortFormat = small ? shortMonths[today.getHijriMonth()] : months[today.getHijriMonth()];

        // Prefixes the one-based month number in Hijri digits, so a month index of 8 gives "9-"
        // followed by the chosen month name.
        if (displayNumberMonth)
            shortFormat = String.format(hijriLocale, "%d-%s", today.getHijriMonth() + 1, shortFormat);

        String gregorianMonthName = today.toString(small ? "MMM" : "MMMM");

        views.setTextViewText(R.id.widget_day_name_text, dayName);
        views.setTextViewText(R.id.widget_day_text, dayNum);
        views.setTextViewText(R.id.widget_month_text, shortFormat);
        // The day number uses the Gregorian number locale, while the month name comes from the
        // pattern-only toString overload.
        views.setTextViewText(R.id.gregorian_text, today.toString(gregorianLocale, "d ") + gregorianMonthName);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removes both per-id keys for each deleted widget, so no settings remain under ids the
        // host no longer uses.
        for (int appWidgetId : appWidgetIds) {
            Preferences.getPrefs(context).edit()
                    .remove("widget_style_" + appWidgetId)
                    .remove("tw_header_color_" + appWidgetId)
                    .apply();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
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
