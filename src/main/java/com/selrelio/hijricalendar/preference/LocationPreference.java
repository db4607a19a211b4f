/*
 * Shows the saved city name as the summary and opens LocationEditorDialog when tapped. When the
 * dialog reports a dismiss, the summary is reread so a changed city shows at once.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.dialogs.LocationEditorDialog;
import com.selrelio.hijricalendar.misc.Preferences;

public class LocationPreference extends Preference
{
    private FragmentManager mFm;
    
    public LocationPreference(Context context)
    {
        super(context);
        init(context);
    }
    
    public LocationPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context)
    {
        // The fragment manager is taken once at construction, so the context must be an
        // AppCompatActivity or this cast fails.
        mFm = ((AppCompatActivity) context).getSupportFragmentManager();
        updateSummary();
    }
    
    private void updateSummary()
    {
        // An absent city_name gives an empty summary.
        String city = Preferences.getPrefs(getContext()).getString("city_name", "");
        setSummary(city);
    }
    
    @Override
    protected void onClick()
    {
        LocationEditorDialog led = new LocationEditorDialog();
        led.setOnDialogDismissListener(new LocationEditorDialog.OnDialogDismissListener()
        {
            @Override
            public void onDismiss()
            {
                updateSummary();
            }
        });
        led.show(mFm, "LocationEditorDialog");
    }
}
