/*
 * A settings row that runs the normal preference click handling and then opens
 * ReminderBackupActivity in the preference's own context; it holds no state and stores no value of
 * its own.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.selrelio.hijricalendar.activities.ReminderBackupActivity;

public class BackupPreference extends Preference
{
    
    public BackupPreference(Context context)
    {
        super(context);
        init();
    }
    
    public BackupPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    private void init()
    {
    }
    
    @Override
    protected void onClick()
    {
        super.onClick();
        
        Intent intent = new Intent(getContext(), ReminderBackupActivity.class);
        getContext().startActivity(intent);
    }
}
