/*
 * Builds and refreshes the home-screen widget that shows a Hijri and Gregorian date header above a
 * scrolling event list. onUpdate, and onReceive for any broadcast that carries an action, call
 * updateAppWidget once for each widget id. updateAppWidget inflates a layout chosen by font
 * setting, colors and fills the header from shared preferences, and binds the list to
 * EventWidgetService through a per-widget adapter intent. It then wires the add, header, refresh
 * and settings buttons and the row click template. The header's Hijri date depends on static
 * DateTime settings that updateUi sets before converting.
 */
package com.selrelio.hijricalendar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.Hijri.IslamicCalendar;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.EventDetailsActivity;
import com.selrelio.hijricalendar.activities.EventEditorActivity;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.ActionsReceiver;
import com.selrelio.hijricalendar.services.EventWidgetService;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.Utils;

import java.util.List;
import java.util.TimeZone;

/**
 * Implementation of App Widget functionality.
 */
public class EventListWidget extends AppWidgetProvider {

    /**
     * Builds a fresh RemoteViews for one widget id and pushes it. Nothing from earlier updates is
     * reused, so a button that is not wired here has no click action afterward.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // The context returned by LocaleHelper is used for every later call, so the layout, the
        // header strings and the date formats all come from it.
        context = LocaleHelper.setLocale(context);

        // Construct the RemoteViews object
        int layoutId = getLayoutId(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        updateUi(context, views);

        // Set up the intent that starts the EventWidgetService, which will
        // provide the views for this collection.
        Intent intent = new Intent(context, EventWidgetService.class);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.event_list_view, intent);
        // The empty view is displayed when the collection has no items. It should be a sibling
        // of the collection view.
        views.setEmptyView(R.id.event_list_view, R.id.empty);

        handleAddEventClick(context, views);

        handleHeaderClick(context, views);

        handleRefreshClick(context, views, appWidgetId);

        handleSettingsClick(context, views);

        int pendingIntentFlags = Utils.getPendingIntentFlags();

        Intent clickIntent = new Intent(context, EventDetailsActivity.class);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // The widget id is used as the request code, and the intent data embeds that id, so each
        // widget keeps its own template. List rows must supply fill-in intents, which are merged
        // into this template when a row is tapped.
        PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, appWidgetId, clickIntent, pendingIntentFlags);
        views.setPendingIntentTemplate(R.id.event_list_view, clickPendingIntentTemplate);

        // Instruct the widget manager to update the widget
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.event_list_view);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Picks a whole layout resource from the "ew_font_family" setting. The configure screen reads
     * the same key for its preview typeface.
     */
    private static int getLayoutId(Context context) {
        return Settings.getWidgetFontLayout(context, "ew_font_family");
    }

    /**
     * Wires the add button only when at least one primary account is loaded. With no accounts, or
     * if loading throws, the button is left without a click action. The time extra is taken when
     * the widget is updated, not when it is clicked.
     */
    private static void handleAddEventClick(Context context, RemoteViews views) {
        try {
            List<CAccount> accounts = CAccount.loadPrimaryAccounts(context);

            if (accounts != null && accounts.size() > 0) {
                Intent i = new Intent(context, EventEditorActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("time_in_millis", System.currentTimeMillis());
                PendingIntent pi = PendingIntent.getActivity(context, 23, i, Utils.getPendingIntentFlags());
                views.setOnClickPendingIntent(R.id.dialog_add_event_btn, pi);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Tapping the header opens MainActivity in a new, cleared task. The fixed request codes here
     * and in the add and settings handlers differ from each other.
     */
    private static void handleHeaderClick(Context context, RemoteViews views) {
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 21, i, Utils.getPendingIntentFlags());
        views.setOnClickPendingIntent(R.id.header_title_layout, pi);
    }

    /**
     * Sends the EVENT_WIDGET_UPDATE broadcast to ActionsReceiver. Using the widget id as the
     * request code gives each widget its own PendingIntent.
     */
    private static void handleRefreshClick(Context context, RemoteViews views, int appWidgetId) {

        Intent i = new Intent(context, ActionsReceiver.class);
        i.setAction("com.selrelio.action.EVENT_WIDGET_UPDATE");
        PendingIntent pi = PendingIntent.getBroadcast(context, appWidgetId, i, Utils.getPendingIntentFlags());
        views.setOnClickPendingIntent(R.id.refresh_event_btn, pi);
    }

    /**
     * Opens EventWidgetConfigure with action "widget_settings" and no widget id extra. There,
     * save() finds no id and only refreshes the widgets. onReady also removes the
     * add-to-home-screen option, because this action does not equal "settings".
     */
    private static void handleSettingsClick(Context context, RemoteViews views) {

        Intent i = new Intent(context, EventWidgetConfigure.class);
        i.setAction("widget_settings");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 22, i, Utils.getPendingIntentFlags());
        views.setOnClickPendingIntent(R.id.settings_btn, pi);
    }

    /**
     * Tints the three header buttons with the header text color. The subtitle is sized at 0.7 of
     * the title, so the default 15 gives 10.5.
     */
    private static void updateUi(Context context, RemoteViews views) {
        SharedPreferences prefs = Preferences.getPrefs(context);
        int headerColor = prefs.getInt("elw_header_color", Color.parseColor("#4caf50"));
        int headerTextColor = prefs.getInt("elw_header_text_color", Color.WHITE);
        int backgroundColor = prefs.getInt("elw_background_color", Color.BLACK);
        int headerTextSize = Preferences.strToInt(prefs, "elw_header_text_size", 15);

        views.setInt(R.id.event_widget, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.header_layout, "setBackgroundColor", headerColor);

        views.setInt(R.id.dialog_title, "setTextColor", headerTextColor);
        views.setInt(R.id.dialog_sub_title, "setTextColor", headerTextColor);

        views.setInt(R.id.dialog_add_event_btn, "setColorFilter", headerTextColor);
        views.setInt(R.id.settings_btn, "setColorFilter", headerTextColor);
        views.setInt(R.id.refresh_event_btn, "setColorFilter", headerTextColor);

        views.setFloat(R.id.dialog_title, "setTextSize", headerTextSize);
        views.setFloat(R.id.dialog_sub_title, "setTextSize", headerTextSize * 0.7f);

        // The adjustment and the calendar type are static DateTime settings, so they must be set
        // before convert(true). They also apply to any DateTime converted afterwards.
        int hijriAdjust = Preferences.getHijriAdjustmentValue(context);
        DateTime mHijriCalendar = new DateTime();
        DateTime.setAdjustmentValue(hijriAdjust);

        IslamicCalendar.CalculationType type = Preferences.getIslamicCalendarType(context);
        DateTime.setIslamicCalendarType(type);

        mHijriCalendar.convert(true);

        String hDate = DateUtil.hijriDateFormat(context, mHijriCalendar, 1);
        views.setTextViewText(R.id.dialog_title, hDate);
        views.setTextViewText(R.id.dialog_sub_title, DateUtil.gregorianDateFormat(context, mHijriCalendar, TimeZone.getDefault()));
    }

    /**
     * Each id is rebuilt independently; an empty array updates nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * After the base class dispatches the standard widget callbacks, any broadcast with a non-null
     * action fully updates every instance of this provider. Intents without an action are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action == null) return;

        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), EventListWidget.class.getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        onUpdate(context, appWidgetManager, appWidgetIds);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

}
