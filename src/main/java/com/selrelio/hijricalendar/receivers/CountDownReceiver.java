/*
 * Posts the reminder notification for a countdown widget. onReceive accepts only the
 * COUNTDOWN_REMINDER action with a positive app_widget_id and a time_in_millis extra. It drops a
 * reminder whose time falls on the same date as the last one stored for that widget; otherwise it
 * notifies with the widget's saved title and the chosen ringtone. It then writes the reminder time
 * back under a per-widget preference key, which the next call compares against.
 */
package com.selrelio.hijricalendar.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.widgets.CountDownConfigure;

public class CountDownReceiver extends BroadcastReceiver {

    /**
     * Tapping the notification opens CountDownConfigure for this widget. The widget id doubles as
     * the request code because extras are not part of PendingIntent matching; without it every
     * widget would share one PendingIntent.
     */
    private PendingIntent getContentIntent(Context context, int widgetId) {
        // create the intent for the notification on click
        Intent i = new Intent(context, CountDownConfigure.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return PendingIntent.getActivity(context, widgetId, i,
                Utils.getPendingIntentFlags());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context = LocaleHelper.setLocale(context);

        String action = intent.getAction();
        Bundle data = intent.getExtras();
        int widgetId;
        long timeMillis;

        if (data == null) {
            return;
        }

        if (!"com.selrelio.action.COUNTDOWN_REMINDER".equalsIgnoreCase(action)) {
            return;
        }

        // get the extras
        timeMillis = data.getLong("time_in_millis", 0);
        widgetId = data.getInt("app_widget_id", 0);

        // A missing widget id reads as 0 and is rejected, as is any negative id.
        if (widgetId <= 0) {
            return;
        }

        SharedPreferences prefs = Settings.getPrefs(context);
        // A stored value of 0 means no reminder has been recorded for this widget yet, which is
        // why the same-date check below also requires last != 0.
        long last = prefs.getLong("cdw_last_reminder_millis_" + widgetId, 0);

        DateTime lastDate = new DateTime();
        lastDate.setTimeInMillis(last);

        DateTime currentDate = new DateTime();
        currentDate.setTimeInMillis(timeMillis);

        // prevent notifying the reminder twice in the same day
        if (last != 0 && currentDate.equalsDate(lastDate)) {
            return;
        }


        // The ringtone preference is a URI string; when it is unset, the system default
        // notification sound is used.
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String ri = Settings.getPrefs(context).getString(
                "reminder_ringtone_uri",
                defaultRingtoneUri.toString()
        );
        Uri uri = Uri.parse(ri);

        String channelId = Utils.getReminderChannelId(context);
        String title = Settings.getPrefs(context).getString(
                "cdw_event_title_" + widgetId, context.getString(R.string.no_title_label)
        );

        PendingIntent pendingIntent = getContentIntent(context, widgetId);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId);
        notification
                .setContentTitle(title)
                .setChannelId(channelId)
                .setContentIntent(pendingIntent)
                .setContentText(DateUtil.timeFormat(context, currentDate))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(uri)
                .setShowWhen(false);

        notification.setSmallIcon(R.drawable.ic_notification_icon);

        // notify the user
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The widget id is the notification id, so a later reminder for the same widget replaces
        // the earlier one in the shade.
        notificationManager.notify(widgetId, notification.build());

        // Stores the reminder's scheduled time rather than the clock time, so the next broadcast
        // is compared by the date it was meant for.
        prefs.edit().putLong("cdw_last_reminder_millis_" + widgetId,
                currentDate.getTimeInMillis()).apply();
    }

}
