/*
 * A settings row whose tap opens FontPickerDialog, handing the dialog this preference's key under
 * the "prefs_key" argument.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.dialogs.FontPickerDialog;

public class FontPreference extends Preference
{
    
    public FontPreference(Context context)
    {
        super(context);
        updateSummary();
    }
    
    public FontPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        updateSummary();
    }
    
    private void updateSummary()
    {
    
    }
    
    @Override
    protected void onClick()
    {
        super.onClick();
        
        Bundle bundle = new Bundle();
        bundle.putString("prefs_key", getKey());
        FontPickerDialog fp = new FontPickerDialog();
        fp.setArguments(bundle);
        // Assumes the preference's context is an AppCompatActivity; any other context fails this
        // cast when the row is tapped.
        fp.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "FontPickerDialog");
    }
}
