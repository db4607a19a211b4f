/*
 * A settings row that opens PTSBThemeActivity when tapped, shown only on Android versions below
 * API level 31.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class PTSBCustomThemePreference extends Preference
{
    public PTSBCustomThemePreference(Context context)
    {
        super(context);
        init(context);
    }
    
    public PTSBCustomThemePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    public PTSBCustomThemePreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    public PTSBCustomThemePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
    
    private void init(Context context)
    {
        // Every constructor calls this, so on API 31 and later the row is hidden however it is
        // inflated.
        setVisible(Build.VERSION.SDK_INT < 31);
    }
    
    @Override
    protected void onClick()
    {
        super.onClick();
        Intent intent = new Intent(getContext(), PTSBThemeActivity.class);
        getContext().startActivity(intent);
    }
}
