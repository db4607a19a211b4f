/*
 * Opens a dialog of three radio groups that choose the number style for Hijri dates, Gregorian
 * dates and times. Each group's choice is an index from 0 to 2, stored as a string. On the first
 * tap the stored values are loaded into fields and the radios are checked from them. Every newly
 * checked radio updates its field and saves all three at once, so OK and Cancel only close the
 * dialog, which is built once and reused.
 */
package com.selrelio.hijricalendar.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;

import java.util.Locale;

public class NumberLangPickerDialog extends Preference implements CompoundButton.OnCheckedChangeListener
{
    private final Context mContext;
    /**
     * These three fields hold the working choice, 0, 1 or 2 per group, and are what save() writes.
     */
    private int mHijriValue = 0;
    private int mGregorianValue = 0;
    private int mTimeValue = 0;
    private AlertDialog mDialog;
    
    public NumberLangPickerDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }
    
    private void load()
    {
        SharedPreferences prefs = Settings.getPrefs(getContext());
        // A missing value defaults to 0, the first radio in its group.
        mHijriValue = Preferences.strToInt(prefs, "hijri_numbers_language", 0);
        mGregorianValue = Preferences.strToInt(prefs, "gregorian_numbers_language", 0);
        mTimeValue = Preferences.strToInt(prefs, "time_numbers_language", 0);
    }
    
    private void save()
    {
        // All three keys are written together on any single change, as strings such as "1".
        Preferences.getPrefs(getContext()).edit().putString("gregorian_numbers_language", String.valueOf(mGregorianValue))
                .putString("hijri_numbers_language", String.valueOf(mHijriValue))
                .putString("time_numbers_language", String.valueOf(mTimeValue)).apply();
        
    }
    
    @SuppressWarnings("ALL")
    private void setupUi(View root)
    {
        final Locale engLocale = Locale.US;
        final Locale arLocale = new Locale("ar");
        
        String indian = getContext().getString(R.string.hindi_numbers);
        String arabic = getContext().getString(R.string.arabic_numbers);
        
        RadioButton hr1 = root.findViewById(R.id.hijri_radio_1);
        RadioButton hr2 = root.findViewById(R.id.hijri_radio_2);
        RadioButton hr3 = root.findViewById(R.id.hijri_radio_3);
        // The second and third labels show 1234567890 formatted in the Arabic locale and in the US
        // locale; the first radio keeps its layout text.
        hr2.setText(String.format(arLocale, "%d", 1234567890));
        hr3.setText(String.format(engLocale, "%d", 1234567890));
        
        hr1.setChecked(mHijriValue == 0);
        hr2.setChecked(mHijriValue == 1);
        hr3.setChecked(mHijriValue == 2);
        
        // Listeners are attached after the initial setChecked calls, so filling in the dialog
        // doesn't trigger a save.
        hr1.setOnCheckedChangeListener(this);
        hr2.setOnCheckedChangeListener(this);
        hr3.setOnCheckedChangeListener(this);
        
        RadioButton gr1 = root.findViewById(R.id.gregorian_radio_1);
        RadioButton gr2 = root.findViewById(R.id.gregorian_radio_2);
        RadioButton gr3 = root.findViewById(R.id.gregorian_radio_3);
        gr2.setText(indian);
        gr3.setText(arabic);
        gr2.setText(String.format(arLocale, "%d", 1234567890));
        gr3.setText(String.format(engLocale, "%d", 1234567890));
        
        gr1.setChecked(mGregorianValue == 0);
        gr2.setChecked(mGregorianValue == 1);
        gr3.setChecked(mGregorianValue == 2);
        
        gr1.setOnCheckedChangeListener(this);
        gr2.setOnCheckedChangeListener(this);
        gr3.setOnCheckedChangeListener(this);
        
        RadioButton tr1 = root.findViewById(R.id.time_radio_1);
        RadioButton tr2 = root.findViewById(R.id.time_radio_2);
        RadioButton tr3 = root.findViewById(R.id.time_radio_3);
        tr2.setText(String.format(arLocale, "%d", 1234567890));
        tr3.setText(String.format(engLocale, "%d", 1234567890));
        
        tr1.setChecked(mTimeValue == 0);
        tr2.setChecked(mTimeValue == 1);
        tr3.setChecked(mTimeValue == 2);
        
        tr1.setOnCheckedChangeListener(this);
        tr2.setOnCheckedChangeListener(this);
        tr3.setOnCheckedChangeListener(this);
        
    }
    
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        // Unchecked callbacks are ignored; only the radio being turned on sets a value.
        if (!isChecked) return;
        
        int id = compoundButton.getId();
        if (id == R.id.hijri_radio_1)
        {
            mHijriValue = 0;
        }
        else if (id == R.id.hijri_radio_2)
        {
            mHijriValue = 1;
        }
        else if (id == R.id.hijri_radio_3)
        {
            mHijriValue = 2;
        }
        else if (id == R.id.gregorian_radio_1)
        {
            mGregorianValue = 0;
        }
        else if (id == R.id.gregorian_radio_2)
        {
            mGregorianValue = 1;
        }
        else if (id == R.id.gregorian_radio_3)
        {
            mGregorianValue = 2;
        }
        else if (id == R.id.time_radio_1)
        {
            mTimeValue = 0;
        }
        else if (id == R.id.time_radio_2)
        {
            mTimeValue = 1;
        }
        else if (id == R.id.time_radio_3)
        {
            mTimeValue = 2;
        }
        
        // Saves on every checked change, so a choice persists even if the dialog is then
        // cancelled.
        save();
    }
    
    @Override
    protected void onClick()
    {
        super.onClick();
        
        // Built and loaded only once; later taps reopen the same view, whose radios already match
        // the fields.
        if (mDialog == null)
        {
            load();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(R.layout.number_lang_picker_dialog, null);
            setupUi(v);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(v);
            // OK has nothing to do, since each choice was saved when it was checked.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            
            mDialog = builder.create();
        }
        
        mDialog.show();
    }
}
