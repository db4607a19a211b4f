package com.selrelio.hijricalendar.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.services.PrayerStatusBarService;
import com.selrelio.hijricalendar.services.StatusBarService;

/**
 * Starts, stops and refreshes the two foreground status-bar services: the prayer countdown
 * (enable_prayer_status_bar) and the quick-task bar (enable_quick_task_bar).
 */
public abstract class ServiceUtils {

    public static Class<?> getPrayerStatusBarClass(Context context) {
        return PrayerStatusBarService.class;
    }

    /** Reads the flag each service sets in onStartCommand and clears in onDestroy. */
    public static boolean isRunning(Class<?> serviceClass) {
        if (serviceClass == StatusBarService.class) {
            return StatusBarService.isRunning;
        }
        return serviceClass == PrayerStatusBarService.class && PrayerStatusBarService.isRunning;
    }

    public static void startForegroundService(Context context, Class<?> serviceClass) {
        ContextCompat.startForegroundService(context, new Intent(context, serviceClass));
    }

    public static void stopForegroundService(Context context, Class<?> serviceClass) {
        context.stopService(new Intent(context, serviceClass));
    }

    public static void restartForegroundService(Context context, Class<?> serviceClass) {
        stopForegroundService(context, serviceClass);
        startForegroundService(context, serviceClass);
    }

    public static void restartPrayerStatusBar(Context context) {
        restartForegroundService(context, getPrayerStatusBarClass(context));
    }

    /** Sends the action to the prayer status bar only when it is enabled, so a disabled one stays off. */
    public static void updatePrayerStatusBar(Context context, String action) {
        if (Settings.getPrefs(context).getBoolean("enable_prayer_status_bar", false)) {
            Intent intent = new Intent(context, getPrayerStatusBarClass(context));
            intent.setAction(action);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /** Starts whichever status-bar services are enabled. */
    public static void startService(Context context) {
        SharedPreferences prefs = Settings.getPrefs(context);
        if (prefs.getBoolean("enable_prayer_status_bar", false)) {
            startForegroundService(context, getPrayerStatusBarClass(context));
        }
        if (prefs.getBoolean("enable_quick_task_bar", false)) {
            startForegroundService(context, StatusBarService.class);
        }
    }
}
