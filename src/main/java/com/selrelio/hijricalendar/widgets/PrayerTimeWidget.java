/*
 * Renders the prayer-time home-screen widget as one bitmap and sets what a tap on it opens.
 * onUpdate and onAppWidgetOptionsChanged both lead to updateAppWidget. That method reads the
 * host's size options into static fields, picks a width and height from the screen orientation,
 * and asks PrayerTimeWidgetPainter for the image. It then attaches a PendingIntent chosen by the
 * "ptw_on_click_option" preference. The static size fields are shared by all instances and by the
 * configuration screen, which reads them through the getters to size its preview, so they hold
 * whatever the most recently updated instance reported.
 */
package com.selrelio.hijricalendar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.graphics.PrayerTimeWidgetPainter;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.Utils;

public class PrayerTimeWidget extends AppWidgetProvider {

    /**
     * Integer.MAX_VALUE marks a size not yet read from any widget options; the getters turn it
     * into 0, so callers must cope with a zero dimension.
     */
    private static int mMinWidth = Integer.MAX_VALUE;
    private static int mMaxHeight = Integer.MAX_VALUE;
    private static int mMinHeight = Integer.MAX_VALUE;
    private static int mMaxWidth = Integer.MAX_VALUE;

    /**
     * Maps the stored tap option to an intent action; 0, and any value outside 1 to 6, give an
     * empty string, which updateAppWidget treats as "set no action".
     */
    private static String getAction(int actionId) {
        String action = "";
        switch (actionId) {
            case 0:
                break;
            case 1:
                action = "com.selrelio.action.SHOW_HIJRI_CALENDAR";

                break;
            case 2:
                action = "com.selrelio.action.SHOW_GREGORIAN_CALENDAR";

                break;
            case 3:
                action = "com.selrelio.action.SHOW_PRAYER_TIMES";
                break;
            case 4:
                action = "com.selrelio.action.SHOW_REMINDERS";
                break;
            case 5:
                action = "com.selrelio.action.SHOW_DURATION";

                break;
            case 6:
                action = "com.selrelio.action.SHOW_DATE_CONVERTER";
                break;
        }
        return action;
    }

    public static int getMaxHeight() {
        return (mMaxHeight == Integer.MAX_VALUE) ? 0 : mMaxHeight;
    }

    public static int getMaxWidth() {
        return (mMaxWidth == Integer.MAX_VALUE) ? 0 : mMaxWidth;
    }

    public static int getMinHeight() {
        return (mMinHeight == Integer.MAX_VALUE) ? 0 : mMinHeight;
    }

    public static int getMinWidth() {
        return (mMinWidth == Integer.MAX_VALUE) ? 0 : mMinWidth;
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Stores the new bounds first; updateAppWidget then re-reads them from the manager and
        // overwrites the same fields.
        widgetSizeFromOption(newOptions);
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The returned context replaces the one passed in, so every later lookup below, including
        // the painter's, goes through it.
        context = LocaleHelper.setLocale(context);
        if (!AppTheme.isInitialized) {
            AppTheme.initialize(context);
        }
        SharedPreferences preferences = Preferences.getPrefs(context);
        Settings.getWidgetFontLayout(context, "ptw_font_family");

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Missing keys read as 0, so a host that has not reported a size leaves the getters
        // returning 0 rather than relying on the unset marker.
        mMinWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        mMaxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        mMaxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        mMinHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.prayer_time_widget_layout);

        boolean landscape = false;
        int mode = context.getResources().getConfiguration().orientation;

        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }

        // Landscape pairs the maximum width with the minimum height, and portrait pairs the
        // minimum width with the maximum height; for example min 110x40 and max 180x110 give
        // 180x40 in landscape and 110x110 in portrait.
        int width = landscape ? mMaxWidth : mMinWidth;
        int height= landscape? mMinHeight : mMaxHeight;

        PrayerTimeWidgetPainter widget = new PrayerTimeWidgetPainter();
        Bitmap bitmap = widget.getBitmap(context, width, height);
        remoteViews.setImageViewBitmap(R.id.image, bitmap);

        // Option 0 opens this widget's configuration screen with no action, and 1 to 6 open
        // MainActivity with the matching action. Any other number also opens MainActivity, without
        // an action.
        int action = Preferences.strToInt(preferences, "ptw_on_click_option", 0);
        String sAction = getAction(action);

        Class<?> tClass;
        if (action == 0)
            tClass = PrayerTimeWidgetConfigure.class;
        else
            tClass = MainActivity.class;

        Intent intent = new Intent(context, tClass);
        if (!TextUtils.isEmpty(sAction))
            intent.setAction(sAction);
        // If an instance of the target activity already exists in the task, the activities above
        // it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 27 is the same for every widget id, and the intent does not vary by id
        // either, so all instances share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 27, intent, Utils.getPendingIntentFlags());
        remoteViews.setOnClickPendingIntent(R.id.image, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Copies the four size bounds from a changed options bundle into the static fields; a null
     * bundle leaves them untouched.
     */
    private static void widgetSizeFromOption(Bundle options) {
        if (options == null)
            return;

        int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        mMaxHeight = maxHeight;
        mMinWidth = minWidth;
        mMaxWidth = maxWidth;
        mMinHeight = minHeight;
    }
}
