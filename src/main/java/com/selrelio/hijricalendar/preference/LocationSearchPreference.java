/*
 * Shows the saved city name as its summary and, when tapped, opens LocationDialog on the hosting
 * activity's fragment manager.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.dialogs.LocationDialog;
import com.selrelio.hijricalendar.misc.Preferences;

public class LocationSearchPreference extends Preference
{
    private AppCompatActivity mActivity;
    
    public LocationSearchPreference(Context context)
    {
        super(context);
        // Both constructors cast the context, so this preference can only be created with an
        // AppCompatActivity.
        mActivity = (AppCompatActivity) context;
        init();
    }
    
    public LocationSearchPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mActivity = (AppCompatActivity) context;
        init();
    }
    
    private void init()
    {
        updateSummary();
    }
    
    private void updateSummary()
    {
        // Called only from init at construction; an empty string is used when no city_name is
        // stored.
        String city = Preferences.getPrefs(getContext()).getString("city_name", "");
        setSummary(city);
    }
    
    @Override
    protected void onClick()
    {
        super.onClick();
        
        LocationDialog locationDialog = new LocationDialog();
        locationDialog.show(mActivity.getSupportFragmentManager(), "LocationSearchDialog");
    }
}
