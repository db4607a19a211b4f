/*
 * Lets the user pick a Hijri date display pattern from a fixed list, showing each option as the
 * date captured at construction, already formatted. Choosing an entry saves the pattern under the
 * preference key and a matching shorter pattern under the key plus "_sub_format", then closes the
 * dialog.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DateUtil;

public class DateFormatPickerPrefs extends Preference
{
    /**
     * Index-paired with subDateFormatList: both arrays must keep the same length and order,
     * because the chosen index reads from each.
     */
    private final String[] dateFormatList =
            {"EEE, dd MMM yyyy", "EEE, dd MMM", "dd MMM", "EEE, MMM dd yyyy", "EEE, MMM dd", "MMM dd",
                    "EEE, yyyy/MM/dd", "EEE, dd/MM/yyyy", "EEE, MM/dd/yyyy", "yyyy/MM/dd", "dd/MM/yyyy",
                    "MM/dd/yyyy",};
    private final String[] subDateFormatList =
            {"dd MMM", "dd MMM", "dd MMM", "MMM dd", "MMM dd", "MMM dd", "yyyy/MM/dd", "dd/MM/yyyy",
                    "MM/dd/yyyy", "yyyy/MM/dd", "dd/MM/yyyy", "MM/dd/yyyy",};
    private DateTime dateTime;
    private Context mContext;
    
    public DateFormatPickerPrefs(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    private String[] getFormatList()
    {
        String[] fl = new String[dateFormatList.length];
        for (int i = 0; i < dateFormatList.length; i++)
        {
            String format = dateFormatList[i];
            // Renders pattern i with the stored dateTime, so the list shows real sample dates
            // rather than raw patterns.
            fl[i] = DateUtil.hijriFormat(mContext, dateTime, format);
        }
        
        return fl;
    }
    
    private void init(Context context)
    {
        mContext = context;
        dateTime = DateTime.create(mContext);
    }
    
    @Override
    protected void onClick()
    {
        super.onClick();
        
        String[] formatList = getFormatList();
        
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
        builder.setTitle(getTitle());
        // The first entry is always shown as checked, whatever was saved before.
        builder.setSingleChoiceItems(formatList, 0, (di, which) ->
        {
            String format = dateFormatList[which];
            String subFormat = subDateFormatList[which];
            // Example: picking "EEE, MMM dd" stores it under the key and "MMM dd" under the
            // _sub_format key.
            Settings.getPrefs(mContext).edit().putString(getKey(), format)
                    .putString(getKey() + "_sub_format", subFormat).apply();
            
            di.dismiss();
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
