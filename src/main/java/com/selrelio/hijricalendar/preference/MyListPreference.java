/*
 * A ListPreference whose summary is treated as a format string filled with the selected entry, and
 * which refreshes its row whenever a value is set.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class MyListPreference extends ListPreference
{
    
    public MyListPreference(Context context)
    {
        super(context);
        init();
    }
    
    public MyListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    private void init()
    {
    }
    
    /* Keep tracking summary */
    @Override
    public CharSequence getSummary()
    {
        CharSequence entry = getEntry();
        CharSequence summary = super.getSummary();
        if (summary != null && entry != null)
        {
            // Example: summary "Language: %s" with entry "Arabic" gives "Language: Arabic"; when
            // either is missing, no summary is shown.
            return String.format(summary.toString(), entry);
        }
        
        return null;
    }
    
    @Override
    public void setValue(String value)
    {
        super.setValue(value);
        // Forces a redraw so the formatted summary follows the new value.
        notifyChanged();
    }
}
