/*
 * A preference screen that picks its content at creation: when psp_content_type is 0 or unset it
 * loads the countdown theme preferences, and for any other value it loads the other theme
 * preferences.
 */
package com.selrelio.hijricalendar.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;

public class PSBThemePrefsFragment extends PreferenceFragmentCompat
{
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        SharedPreferences prefs = Settings.getPrefs(requireActivity());
        int contentType = Preferences.strToInt(prefs, "psp_content_type", 0);
        
        // Runs after super.onCreate, which sets up the preference manager that
        // addPreferencesFromResource needs; onCreatePreferences adds nothing, so this is the only
        // source of the screen's items.
        addPreferencesFromResource(contentType == 0 ? R.xml.ptsb_countdown_theme_prefs : R.xml.ptsb_theme_prefs);
    }
}
