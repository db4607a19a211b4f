package com.selrelio.hijricalendar.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.selrelio.hijricalendar.misc.Preferences;

import java.util.Locale;

/**
 * Applies the display language chosen in "display_language" ("default" is the system locale).
 */
public abstract class LocaleHelper {

    /** For attachBaseContext: the base context wrapped with the chosen locale. */
    public static Context onAttach(Context context) {
        return setLocale(context);
    }

    /**
     * Updates the context's own resources to the chosen locale, so a caller that keeps using that
     * context sees it, and returns a context configured with it.
     */
    @SuppressWarnings("deprecation")
    public static Context setLocale(Context context) {
        Locale locale = Preferences.getLocale(context);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
