/*
 * Draws a small home-screen widget showing today's short weekday name and Hijri day of the month,
 * and makes a tap open MainActivity on a chosen screen. onUpdate calls updateAppWidget for each
 * widget id. That method reads the locale, Hijri adjustment and calendar type from preferences,
 * converts the current time, fills the two text views and attaches the click intent before pushing
 * the views.
 */
package com.selrelio.hijricalendar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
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

public class AppIconWidget extends AppWidgetProvider {

    /**
     * Maps the stored startup view index to an intent action; for example 2 gives the prayer times
     * action. Any index outside 0 to 5 gives an empty string, and the caller then leaves the
     * intent without an action.
     */
    private static String getAction(int item){
        if (item == 0)
            return "com.selrelio.action.SHOW_HIJRI_CALENDAR";
        if (item == 1)
            return "com.selrelio.action.SHOW_GREGORIAN_CALENDAR";
        if (item == 2)
            return "com.selrelio.action.SHOW_PRAYER_TIMES";
        if (item == 3)
            return "com.selrelio.action.SHOW_REMINDERS";
        if (item == 4)
            return "com.selrelio.action.SHOW_DURATION";
        if (item == 5)
            return "com.selrelio.action.SHOW_DATE_CONVERTER";
        return "";
    }
    
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        Preferences.getLocale(context);
        Locale locale = Settings.getHijriNumberLocale(context);

        context = LocaleHelper.setLocale(context);

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.app_icon_widget);

        final DateTime dateTime = new DateTime();
        // Both values are set through static calls and must be in place before convert, which
        // fills the Hijri fields read below.
        DateTime.setAdjustmentValue(Preferences.getHijriAdjustmentValue(context));
        DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(context));
        dateTime.convert(true);

        // The short weekday array is indexed by the Calendar constants 1 to 7, so DAY_OF_WEEK
        // indexes it directly.
        String dayOfTheWeek = new DateFormatSymbols().getShortWeekdays()[dateTime.get(Calendar.DAY_OF_WEEK)];
        int day = dateTime.getHijriDayOfMonth();

        views.setTextViewText(R.id.day_name_text, dayOfTheWeek);
        views.setTextViewText(R.id.day_num_text, String.format(locale, "%d", day));

        SharedPreferences prefs = Settings.getPrefs(context);
        int startup_view_id = Preferences.strToInt(prefs, "def_startup_view_id", 0);
        String action = getAction(startup_view_id);

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(action)){
            intent.setAction(action);
        }

        // Request code 0 is used for every instance, so all icon widgets share one PendingIntent
        // for MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                Utils.getPendingIntentFlags());
        views.setOnClickPendingIntent(R.id.widget, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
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
