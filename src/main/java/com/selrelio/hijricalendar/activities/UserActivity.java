/*
 * Manages the current user's account screen: it backs up local reminders and, optionally,
 * whitelisted settings to the online database, restores them, signs out or deletes the account.
 * onCreate reads local preferences in init, binds the views and shows the last backup time from
 * the local last_backup_millis value. It then asks OnlineDatabaseHelper for the remote value,
 * whose listener may replace the local one later. lastBackupDate is shared by the backup path,
 * that listener and updateUi. Backup, restore and delete each run only after the user confirms a
 * dialog, and the backup and restore dialogs are built once and cached.
 */
package com.selrelio.hijricalendar.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.ui.auth.AuthUI;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.selrelio.hijricalendar.Dialogs;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.database.OnlineDatabaseHelper;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.PreferenceKey;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.BackupUtils;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView nameText;
    private TextView emailText;
    private CheckBox settingCheckBox;
    private CircleImageView profileImage;
    private TextView logoutSummaryText;
    private TextView backupDateText;
    private AlertDialog mBackupConfirmDialog;
    private AlertDialog mRestoreConfirmDialog;
    private boolean backupSettings;
    private SimpleDateFormat dateFormat;
    /**
     * Null means no backup is known; once set, the same Date object is reused and only its time is
     * changed.
     */
    private Date lastBackupDate;
    private DatabaseHandler mDatabaseHandler;

    /**
     * Does nothing when the local database has no events, so remote reminders are left untouched
     * and the date does not move. Otherwise it clears all remote reminders and uploads each local
     * one, making the remote set match the local list, then stamps the current time and refreshes
     * the label.
     */
    private void backupReminders() {
        List<CEvent> events = mDatabaseHandler.getEvents();
        if (events.size() > 0) {
            OnlineDatabaseHelper.removeAllReminders();
            for (CEvent event : events) {
                OnlineDatabaseHelper.insert(event);
            }
            if (lastBackupDate == null) {
                lastBackupDate = new Date();
            }
            lastBackupDate.setTime(System.currentTimeMillis());
            updateUi();
        }
    }

    private void backupSettings() {
        // Only keys from PreferenceKey.getKeysToBackup() are sent, and prayer_view_color is
        // skipped in any letter case. A key missing from preferences yields null, which Firebase's
        // setValue treats as deleting that child. If the settings reference is null, nothing is
        // written.
        Map<String, ?> allSettings = Settings.getPrefs(this).getAll();
        List<String> keys = PreferenceKey.getKeysToBackup();
        DatabaseReference settingsReference = OnlineDatabaseHelper.getSettingsReference();

        if (settingsReference != null) {
            for (String key : keys) {
                if ("prayer_view_color".equalsIgnoreCase(key)) {
                    continue;
                }
                Object value = allSettings.get(key);
                settingsReference
                    .child(key)
                    .setValue(value);
            }
        }
    }

    private AlertDialog buildMaterialBackupConfirmDialog() {
        if (mBackupConfirmDialog == null) {

            String message = String.format("%s %s",
                    getString(R.string.backup_confirm_message_2),
                    getString(R.string.are_you_sure_label));

            mBackupConfirmDialog = Dialogs.buildAlertDialog(this, getString(R.string.backup), message,
                    getString(R.string.backup_now_label),
                getString(android.R.string.cancel),
                ((dialog, which) -> {
                    // Reminders go first. Settings are uploaded when the checkbox is ticked;
                    // otherwise any remote settings are deleted.
                    backupReminders();
                    if (settingCheckBox.isChecked()) {
                        backupSettings();
                    } else {
                        OnlineDatabaseHelper.deleteSettings();
                    }
                    // The local timestamp is recorded on every confirm, including when there were
                    // no reminders to upload; init reads it on the next launch.
                    Settings.getPrefs(this).edit()
                            .putLong("last_backup_millis", System.currentTimeMillis())
                            .apply();
                    Toast.makeText(this, getString(R.string.backups_finished_message),
                            Toast.LENGTH_LONG).show();
                }), null);


        }
        return mBackupConfirmDialog;
    }

    private AlertDialog buildRestoreConfirmDialog() {
        if (mRestoreConfirmDialog == null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.restore_backup_title);
            builder.setMessage(R.string.restore_confirm_message);
            builder.setPositiveButton(R.string.restore, (dialog, which) -> {
                // A progress dialog covers the screen while restore runs. The settings restore
                // starts only from the reminders callback, and only after both finish is the theme
                // broadcast sent, the widgets refreshed, the dialog dismissed and the activity
                // closed.
                ProgressDialog dialog2 = ProgressDialog.show(this, "",
                        getString(R.string.restore_wait_message));
                BackupUtils.restoreReminders(this, () -> {
                    BackupUtils.restoreSettings(this, () -> {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.action.THEME_CHANGED"));
                        ViewUtil.updateAllWidgets(this);
                        dialog2.dismiss();
                        finish();
                    });
                });
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            mRestoreConfirmDialog = builder.create();
        }
        return mRestoreConfirmDialog;
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    private void bindViews() {
        nameText = findViewById(R.id.name_text);
        emailText = findViewById(R.id.email_text);
        profileImage = findViewById(R.id.nav_header_imageView);
        backupDateText = findViewById(R.id.backup_date_text);
        findViewById(R.id.backup1).setOnClickListener(this);
        findViewById(R.id.backup_button).setOnClickListener(this);
        findViewById(R.id.restore1).setOnClickListener(this);
        findViewById(R.id.logout_layout).setOnClickListener(this);
        findViewById(R.id.delete_layout).setOnClickListener(this);
        settingCheckBox = findViewById(R.id.settingCheckBox);
        // init must have run first, because the checkbox mirrors the backupSettings value read
        // there; later clicks are saved by onClick.
        settingCheckBox.setChecked(backupSettings);
        settingCheckBox.setOnClickListener(this);
        logoutSummaryText = findViewById(R.id.logout_summary);
    }

    private void init() {
        // Defaults to true, so settings are backed up until the user unticks the box.
        backupSettings = Settings.getPrefs(this).getBoolean("backup_settings", true);
        dateFormat = new SimpleDateFormat("MMM dd yy hh:mm a", Locale.getDefault());
        mDatabaseHandler = new DatabaseHandler(this);
        // 0, the default, means no recorded backup; lastBackupDate then stays null and updateUi
        // hides the label.
        long lastBackupMillis = Settings.getPrefs(this).getLong("last_backup_millis", 0);
        if (lastBackupMillis > 0) {
            lastBackupDate = new Date(lastBackupMillis);
        }
    }

    private void showBackupConfirmDialog() {
        buildMaterialBackupConfirmDialog().show();
    }

    private void showDeleteAccountConfirmDialog() {
        String message = getString(R.string.delete_account_summary) + " "
                + getString(R.string.are_you_sure_label);
        Dialogs.buildAlertDialog(this, getString(R.string.delete_account_label),
                message, getString(R.string.delete_account_label), getString(android.R.string.cancel),
                ((dialog, which) -> {
                    // Remote user data is removed before the account itself. Whether the account
                    // deletion succeeds or fails, the completion listener signs out and closes the
                    // screen.
                    OnlineDatabaseHelper.deleteUserData();
                    // delete account
                    AuthUI.getInstance()
                            .delete(this)
                            .addOnCompleteListener(task -> {
                                OnlineDatabaseHelper.signOut(this);
                                finish();
                            });
                }), null).show();
    }

    private void showLogOutConfirmDialog() {
        String message = getString(R.string.logout_confirm_message);
        Dialogs.buildAlertDialog(this, getString(R.string.logout_label), message,
                getString(R.string.logout_label), getString(android.R.string.cancel),
                ((dialog, which) -> signOut()), null).show();
    }

    private void showRestoreConfirmDialog() {
        buildRestoreConfirmDialog().show();
    }

    private void signOut() {
        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener(task -> {
                    // The screen closes only when sign-out succeeds; on failure a toast is shown
                    // and the screen stays open.
                    if (task.isSuccessful()) {
                        finish();
                    } else {
                        Toast.makeText(this, getString(R.string.logout_failed_label),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void updateUi() {
        String backupDateLabel = getString(R.string.last_backup_label);
        // The label gets the date formatted by DateUtil.hijriFormat as "dd MMM, yyyy " plus the
        // 24-hour "HH:mm" time, e.g. a backup at 14:05 ends with "14:05".
        if (lastBackupDate != null) {
            DateTime dateTime = new DateTime();
            dateTime.setTimeInMillis(lastBackupDate.getTime());
            dateTime.convert(true);
            String date = DateUtil.hijriFormat(this, dateTime, "dd MMM, yyyy ") +
                    dateTime.toString("HH:mm");
            backupDateLabel += date;
            backupDateText.setText(backupDateLabel);
            backupDateText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the text's space in the layout.
            backupDateText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup of this activity goes through the context that
        // LocaleHelper.onAttach returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.logout_layout) {
            showLogOutConfirmDialog();
        } else if (id == R.id.delete_layout) {
            showDeleteAccountConfirmDialog();
        } else if (id == R.id.backup_button || id == R.id.backup1) {
            showBackupConfirmDialog();
        } else if (id == R.id.restore1) {
            showRestoreConfirmDialog();
        } else if (id == R.id.settingCheckBox) {
            // The checkbox state is saved on each click; the backup confirm reads the box itself,
            // not this preference.
            Settings.getPrefs(this).edit()
                    .putBoolean("backup_settings", settingCheckBox.isChecked()).apply();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored locale through LocaleHelper whenever the configuration changes.
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView for the stored theme to
        // apply to the inflated views.
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        AppTheme.updateTaskDescription(this);
        getWindow().getDecorView().setBackgroundColor(AppTheme.colorPrimary);
        // These three calls must stay in this order: bindViews reads backupSettings from init, and
        // updateUi needs the bound views and lastBackupDate.
        init();
        bindViews();
        updateUi();
        setTitle(null);
        // The remote value arrives later through the listener and, when present, replaces the
        // locally stored time.
        OnlineDatabaseHelper.getLastBackupMillis(new OnLastBackupValueListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen and still passes the item to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class OnLastBackupValueListener implements ValueEventListener {

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            Object value = dataSnapshot.getValue();
            // Null means nothing is stored remotely, and the local time stays on screen. The value
            // is cast to long, so it has to be a Long; any other type throws here.
            if (value != null) {
                long millis = (long) value;
                if (lastBackupDate == null) {
                    lastBackupDate = new Date();
                }
                lastBackupDate.setTime(millis);

                updateUi();
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    }
}
