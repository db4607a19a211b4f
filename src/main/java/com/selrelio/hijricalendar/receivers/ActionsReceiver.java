/*
 * Broadcast receiver that turns app-defined action strings into work: refreshing the event list
 * widget, starting or stopping the status-bar foreground services, and opening the event or
 * reminder editor. onReceive drops intents with no action and passes the rest to handleAction,
 * which compares the action against each known string. Unknown actions are ignored. Failures to
 * start a service are caught and ignored, so a refused start leaves the service stopped.
 */
package com.selrelio.hijricalendar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.selrelio.hijricalendar.activities.EventEditorActivity;
import com.selrelio.hijricalendar.activities.ReminderEditorActivity;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.services.StatusBarService;
import com.selrelio.hijricalendar.utils.ServiceUtils;
import com.selrelio.hijricalendar.utils.ViewUtil;
import com.selrelio.hijricalendar.widgets.EventListWidget;

public class ActionsReceiver extends BroadcastReceiver {
    private void handleAction(final Context context, String action) {
        // Most actions are matched ignoring case, but "request_location_update" must match
        // exactly.
        if (action.equalsIgnoreCase("com.selrelio.action.EVENT_WIDGET_UPDATE")) {
            ViewUtil.updateWidget(context, EventListWidget.class);
        } else if (action.equalsIgnoreCase("com.selrelio.action.DISPLAY_NEXT_EVENT_ACTION")) {
                // The quick-task bar runs only while it is switched on in Settings.
                if (!Settings.isStatusBarEnabled(context)) return;
                Intent startIntent = new Intent(context, StatusBarService.class);
                startIntent.setAction("com.selrelio.action.DISPLAY_NEXT_EVENT_ACTION");
                try {
                    // startForegroundService can throw, for example when the system refuses a
                    // foreground start from the background; the exception is swallowed and nothing
                    // is started.
                    ContextCompat.startForegroundService(context, startIntent);
                } catch (Exception ignore) {
                }
        } else if (action.equalsIgnoreCase("stop_location_update_service")) {
            // Stopping uses the same ServiceUtils class lookup as the location-update start below,
            // so both branches act on the same service class.
            Class<?> clz = ServiceUtils.getPrayerStatusBarClass(context);
            Intent intent = new Intent(context, clz);
            context.stopService(intent);

        } else if ("request_location_update".equals(action)) {
            Class<?> clz = ServiceUtils.getPrayerStatusBarClass(context);
            Intent intent = new Intent(context, clz);
            // The service receives the same action string that this broadcast carried.
            intent.setAction("request_location_update");
            try {
                ContextCompat.startForegroundService(context, intent);
            } catch (Exception ignore) {
            }
        } else if ("add_event".equalsIgnoreCase(action)) {
            showEditor(context, EventEditorActivity.class);
        } else if ("add_reminder".equalsIgnoreCase(action)) {
            showEditor(context, ReminderEditorActivity.class);
        }
    }

    private void showEditor(Context context, Class clz) {
        Intent intent = new Intent(context, clz);
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 15 * 60 * 1000 = 900000 ms, so time_in_millis is set to the current time plus fifteen
        // minutes.
        int afterMinute = 15 * 60 * 1000;
        intent.putExtra("time_in_millis", System.currentTimeMillis() + afterMinute);
        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) handleAction(context, action);
    }
}
