/*
 * Asks the user to lift the battery restriction on the app and can open the system's battery usage
 * detail screen for it. Whichever button is pressed, the state of the checkbox is saved under
 * "battery_restrict_do_not_ask_me_again".
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;

/**
 * A dialog that notifies the user about battery restrictions and provides a link to the app's battery usage settings.
 */
public class BatterRestrictDialog extends DialogFragment {
    private Context mContext;

    /**
     * Shows the app's battery usage detail settings.
     */
    private void showAppSettings() {
        try {
            Intent intent = new Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
            intent.setData(uri);
            // If no activity handles the intent or the launch fails, the exception is swallowed
            // and the dialog simply closes.
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context is kept here so that onCreateDialog can build the Material dialog with it.
        mContext = getContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.batter_restrict_dialog_layout, null);
        CheckBox checkBox = view.findViewById(R.id.checkbox1);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
        builder.setTitle(R.string.battery_usage_dialog_title);
        builder.setView(view);
        // Both buttons write the checkbox state before closing; a dismissal by back press or an
        // outside tap writes nothing, so the stored value stays as it was.
        builder.setPositiveButton(R.string.settings, (dialog, which) -> {
            Settings.getPrefs(getContext()).edit()
                    .putBoolean("battery_restrict_do_not_ask_me_again",
                            checkBox.isChecked())
                    .apply();
            showAppSettings();
            dialog.dismiss();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            Settings.getPrefs(getContext()).edit()
                    .putBoolean("battery_restrict_do_not_ask_me_again",
                            checkBox.isChecked())
                    .apply();
            dialog.dismiss();
        });

        return builder.create();
    }
}
