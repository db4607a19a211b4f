/*
 * Static helpers build the app's shared AlertDialogs. showAddAccountDialog and
 * showEnableNotificationDialog show their dialog at once, while buildAlertDialog and
 * getLocationOffAlertDialog return an unshown dialog for the caller to show. Each settings
 * dialog's positive button starts a system settings activity with FLAG_ACTIVITY_NEW_TASK, and its
 * cancel button has no listener, so that button only dismisses the dialog.
 */
package com.selrelio.hijricalendar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * Alert dialogs shared by several screens. The settings dialogs lead to the system screen that
 * fixes the problem.
 */
public abstract class Dialogs {

    /**
     * Returns the created dialog without showing it. A null listener leaves its button only
     * dismissing the dialog.
     */
    public static AlertDialog buildAlertDialog(Context context, String title, String message,
                                               String positive, String negative,
                                               DialogInterface.OnClickListener positiveListener,
                                               DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .create();
    }

    /** Offers the system "add account" screen, limited to accounts that sync calendars. */
    public static void showAddAccountDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.no_syncable_calendars)
                .setMessage(R.string.no_calendars_found)
                .setPositiveButton(R.string.add_account, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                    // The authorities extra limits the offered account types to those that sync
                    // the calendar provider.
                    intent.putExtra(Settings.EXTRA_AUTHORITIES, new String[]{CalendarContract.AUTHORITY});
                    // NEW_TASK lets startActivity work even when the context is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Leads to this app's notification settings. */
    public static void showEnableNotificationDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.notification_disabled)
                .setMessage(R.string.notification_disabled_message)
                .setPositiveButton(R.string.settings, (dialog, which) -> {
                    Intent intent;
                    // The per-app notification settings screen exists from API 26. Older versions
                    // open the app's details screen instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    } else {
                        // The "package:<name>" URI selects this app's details page.
                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Leads to the system location settings. */
    public static Dialog getLocationOffAlertDialog(Context context) {
        // Built but not shown; the caller decides when to show it.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.gps_off_title)
                .setMessage(R.string.gps_off_message)
                .setPositiveButton(R.string.ok_label, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
