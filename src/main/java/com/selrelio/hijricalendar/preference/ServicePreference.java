/*
 * A switch that starts or stops a foreground service instead of only storing a flag. Its key picks
 * the service class, and at creation its checked state mirrors whether that service is running.
 * Turning it on first checks that notifications are allowed, both app-wide and on the service's
 * channel. If they are not, it prompts the user, and it starts the service in either case.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.selrelio.hijricalendar.Dialogs;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.services.StatusBarService;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.ServiceUtils;

public class ServicePreference extends SwitchPreferenceCompat {

    private boolean mHasPermission;
    private boolean mIsTravelModeEnabled = false;
    private Class mClass;

    public ServicePreference(Context context) {
        super(context);
        init(context);
    }

    public ServicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mIsTravelModeEnabled = Settings.isTravelModeEnabled(getContext());
        mHasPermission = PermissionUtil.checkAccessLocationPermission(context);

        // Only this key maps to StatusBarService; any other key gets the prayer status bar class
        // from ServiceUtils.
        if ("enable_quick_task_bar".equals(getKey())) {
            mClass = StatusBarService.class;
        } else {
            mClass = ServiceUtils.getPrayerStatusBarClass(context);
        }

        // The switch follows the running service, so a stored value that disagrees is overwritten
        // here.
        setChecked(ServiceUtils.isRunning(mClass));
    }

    /**
     * On Android 8 and later the channel id follows the service class. A channel that does not
     * exist yet counts as enabled, and so does any older platform.
     */
    private boolean isNotificationChannelEnabled(NotificationManagerCompat manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Class prayerStatusBarService = ServiceUtils.getPrayerStatusBarClass(getContext());
            String channelId = mClass.equals(prayerStatusBarService)
                    ? "prayer_status_bar_channel"
                    : "status_service_channel_1";

            NotificationChannelCompat channel = manager.getNotificationChannelCompat(channelId);

            if (channel != null) {
                int importance = channel.getImportance();
                return importance != NotificationManagerCompat.IMPORTANCE_NONE;
            }
        }
        return true;
    }

    private boolean isNotificationEnabled() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(getContext());
        boolean channelEnabled = isNotificationChannelEnabled(manager);
        return manager.areNotificationsEnabled() && channelEnabled;
    }

    @Override
    protected void onClick() {
        // super.onClick flips the checked state, so isChecked below already gives the new state.
        super.onClick();

        if (isChecked()) {
            if (!isNotificationEnabled()) {
                Dialogs.showEnableNotificationDialog(getContext());
            }

            ServiceUtils.startForegroundService(getContext(), mClass);
        } else {
            ServiceUtils.stopForegroundService(getContext(), mClass);
        }
    }

}
