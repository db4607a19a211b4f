/*
 * App widget provider that draws the horizontal prayer-time widget as a single bitmap. Each update
 * reads the widget's size options into static fields, picks a width and height from the screen
 * orientation, has PrayerTimeHorizontalWidgetPainter render the bitmap, and attaches a click
 * intent chosen by "pthw_on_click_option". PrayerTimeHorizontalWidgetConfigure reads the same
 * static sizes through the getters, which report 0 until a size has been read. Because the fields
 * are static, they hold the size of whichever widget instance was updated last.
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
import com.selrelio.hijricalendar.graphics.PrayerTimeHorizontalWidgetPainter;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.Utils;

public class PrayerTimeHorizontalWidget extends AppWidgetProvider {
    /**
     * Integer.MAX_VALUE marks a size that has not been read yet; the getters turn it into 0.
     */
    private static int mMaxHeight = Integer.MAX_VALUE;
    private static int mMaxWidth = Integer.MAX_VALUE;
    private static int mMinHeight = Integer.MAX_VALUE;
    private static int mMinWidth = Integer.MAX_VALUE;

    /**
     * Options 1 to 6 each map to an action string; any other value, including 0, returns an empty
     * string, so initOnClick sets no action.
     */
    private static String getAction(int askOnClick) {
        String action = "";
        switch (askOnClick) {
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

    private static void initOnClick(Context context, RemoteViews views, SharedPreferences prefs) {
        // The default of 0 opens this widget's configure activity. Any other value opens
        // MainActivity with the mapped action; for example, option 3 opens MainActivity with
        // SHOW_PRAYER_TIMES.
        int askOnClick = Preferences.strToInt(prefs, "pthw_on_click_option", 0);
        String action = getAction(askOnClick);
        Class cls = PrayerTimeHorizontalWidgetConfigure.class;
        if (askOnClick != 0) cls = MainActivity.class;

        Intent intent = new Intent(context, cls);
        if (!TextUtils.isEmpty(action)) intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 26 is fixed, so every instance of this widget uses the same request code
        // for its click intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 26, intent, Utils.getPendingIntentFlags());

        views.setOnClickPendingIntent(R.id.image, pendingIntent);
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The locale-wrapped context is used for the layout, the painter's resources and the click
        // intent.
        context = LocaleHelper.setLocale(context);
        if (!AppTheme.isInitialized)
            AppTheme.initialize(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.prayer_time_horizontal_widget_layout);
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        widgetSizeFromOption(options);
        int orientation = context.getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Following the AppWidgetManager size convention, landscape uses max width and min height,
        // and portrait uses min width and max height.
        int width = landscape ? mMaxWidth : mMinWidth;
        int height = landscape ? mMinHeight : mMaxHeight;

        PrayerTimeHorizontalWidgetPainter widget = new PrayerTimeHorizontalWidgetPainter();
        Bitmap bitmap = widget.getBitmap(context, width, height);
        views.setImageViewBitmap(R.id.image, bitmap);

        initOnClick(context, views, Settings.getPrefs(context));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void widgetSizeFromOption(Bundle options) {
        // A null bundle leaves the sizes from the previous call unchanged.
        if (options == null) return;
        // Bundle.getInt returns 0 for a missing key, so an absent option becomes 0, which the
        // getters pass through as is.
        mMaxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        mMaxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

        mMinHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        mMinWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // A resize triggers a redraw at the new size.
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each id is redrawn in turn, and each call overwrites the shared static sizes with
            // that widget's options.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
