/*
 * A switch for silent mode that depends on Do Not Disturb policy access. At creation, and whenever
 * the user backs out of the request dialog, it unchecks itself if access is missing. Turning it on
 * without access shows a dialog whose OK button opens the system access settings, and the switch
 * stays on while the user goes there. Change handling comes from the package's SwitchPreference
 * parent.
 */
package com.selrelio.hijricalendar.preference;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.selrelio.hijricalendar.R;

public class SilentModeEnablePrefs extends SwitchPreference {

    public SilentModeEnablePrefs(Context context) {
        super(context);
        init();
    }

    public SilentModeEnablePrefs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SilentModeEnablePrefs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A null notification manager leaves the switch as it is; only a manager that reports no
     * access clears it, and setChecked also persists the false value.
     */
    private void checkPermission() {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
            setChecked(false);
        }
    }

    private void init() {
        checkPermission();
    }

    /**
     * The settings screen is opened only while access is still missing; any failure to start it is
     * caught and printed, so the click does not crash.
     */
    private void openDNDActivity() {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        if (notificationManager == null) {
            return;
        }

        try {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                getContext().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.ask_access_dnd_message);
        builder.setTitle(R.string.ask_access_dnd_title);

        // OK does not change the checked state; the switch stays on until checkPermission runs
        // again.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openDNDActivity();
            }
        });

        // Cancel and backing out both run checkPermission again, which turns the switch off when
        // access was not granted.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPermission();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkPermission();
            }
        });

        builder.show();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    /**
     * super.onClick toggles first, so isChecked already gives the new state; turning the switch
     * off needs no check.
     */
    @Override
    protected void onClick() {
        super.onClick();

        if (isChecked()) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(
                    Context.NOTIFICATION_SERVICE
            );

            if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                showDialog();
            }
        }
    }

    /**
     * This hands the change to the parent, which enables or disables the tracked categories and
     * accepts the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return super.onPreferenceChange(preference, newValue);
    }
}
