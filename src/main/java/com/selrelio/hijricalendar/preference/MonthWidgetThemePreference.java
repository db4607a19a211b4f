/*
 * A settings row that opens MonthWidgetThemeActivity when tapped, using the context kept from
 * construction.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.selrelio.hijricalendar.activities.MonthWidgetThemeActivity;

public class MonthWidgetThemePreference extends Preference
{
    
    private Context context;
    
    public MonthWidgetThemePreference(Context context)
    {
        super(context);
        init(context);
    }
    
    public MonthWidgetThemePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    public MonthWidgetThemePreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    private void init(Context context)
    {
        // All three constructors route here, so the context is set whichever one inflation uses.
        this.context = context;
    }
    
    @Override
    protected void onClick()
    {
        super.onClick();
        
        Intent intent = new Intent(context, MonthWidgetThemeActivity.class);
        context.startActivity(intent);
    }
}
