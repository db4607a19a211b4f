/*
 * Chooses a light or dark full-screen style for a dialog fragment from the "base_theme"
 * preference, falling back to the device night mode.
 */
package com.selrelio.hijricalendar.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;

public abstract class DialogUtils {
    public static void applyFullScreenStyle(Context context, DialogFragment dialog) {
        // Only UI_MODE_NIGHT_NO counts as light, so an undefined night mode falls through to the
        // dark style.
        boolean isLightMode = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
        final String base_theme = Settings.getPrefs(context).getString("base_theme", "system");

        // An explicit theme preference wins; "system" follows the device night mode.
        boolean useLight = "light".equalsIgnoreCase(base_theme) || (!"dark".equalsIgnoreCase(base_theme) && isLightMode);
        // DialogFragment applies this style when it creates its dialog, so this call must come
        // before the dialog is created.
        dialog.setStyle(DialogFragment.STYLE_NORMAL, useLight ? R.style.AppTheme_FullScreenDialog_Light : R.style.AppTheme_FullScreenDialog_Dark);
    }
}
