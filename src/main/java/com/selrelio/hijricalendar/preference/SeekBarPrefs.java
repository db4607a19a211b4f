/*
 * Shows a preference row with a seek bar and a formatted value label, and keeps the chosen integer
 * in shared preferences as a string. Attributes read at construction set the range, the default
 * and the label format. Binding the row reads the stored value, places the bar and fills the
 * label. Each move of the bar refreshes the label, but the value is written only when the user
 * lifts their finger. The bar runs from zero, so every conversion adds or subtracts mMin.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;

import java.util.Locale;

public class SeekBarPrefs extends Preference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar mSeekBar;
    private TextView mValueText;
    private Context mContext;

    /**
     * Until readAttrs runs this holds the XML max; after that it is the bar's span, max minus min.
     */
    private Integer mMax = 100;
    private Integer mMin = 0;
    private Integer mDefaultValue = 0;

    private boolean isPercentage = false;

    public SeekBarPrefs(Context context) {
        super(context);
        init(context, null);
    }

    public SeekBarPrefs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SeekBarPrefs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SeekBarPrefs(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Plain values are zero-padded to two digits, so 7 shows as "07"; percentages are
     * space-padded, so 7 shows as " 7%". Locale.US keeps the digits Western.
     */
    private String getText(int val) {
        String format = "%02d";
        if (isPercentage) {
            format = "%2d%%";
        }

        return String.format(Locale.US, format, val);
    }

    /**
     * The stored value is a string, and mDefaultValue is passed as the fallback for the integer
     * conversion.
     */
    private int getValue() {
        int prefVal = Preferences.strToInt(Settings.getPrefs(mContext), getKey(), mDefaultValue);
        return prefVal;
    }

    private void init(Context context, AttributeSet attributeSet) {
        mContext = context;
        readAttrs(attributeSet);

        // The layout must provide seek_bar, text1 and value_text, which the bind step looks up.
        setLayoutResource(R.layout.seekbar_preference_layout);
    }

    private void initSeekBar(PreferenceViewHolder holder) {
        mSeekBar = (SeekBar) holder.findViewById(R.id.seek_bar);
        mSeekBar.setMax(mMax);
        mSeekBar.setOnSeekBarChangeListener(this);

        // Example: min 5 and a stored 20 put the bar at 15.
        int progress = getValue() - mMin;
        mSeekBar.setProgress(progress);
    }

    private void initTitleText(PreferenceViewHolder holder) {
        TextView titleText = (TextView) holder.findViewById(R.id.text1);
        titleText.setText(getTitle());
    }

    /**
     * Attribute names match without regard to case; max, min and defaultValue must parse as
     * integers, or construction throws NumberFormatException.
     */
    private void readAttrs(AttributeSet attrs) {

        if (attrs == null) return;

        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attr_name = attrs.getAttributeName(i);
            String attr_value = attrs.getAttributeValue(i);

            if (attr_name.equalsIgnoreCase("max"))
                mMax = Integer.valueOf(attr_value);
            else if (attr_name.equalsIgnoreCase("min"))
                mMin = Integer.valueOf(attr_value);
            else if (attr_name.equalsIgnoreCase("defaultValue"))
                mDefaultValue = Integer.valueOf(attr_value);
            else if (attr_name.equalsIgnoreCase("percentage"))
                isPercentage = Boolean.parseBoolean(attr_value);
        }

        // the seek bar always starts at zero, so its max is the size of the range
        mMax -= mMin;
    }

    private void setValue(String value) {
        getSharedPreferences().edit().putString(getKey(), value).apply();
    }

    private void updateLabel() {
        int progress = mSeekBar.getProgress();
        int value = progress + mMin;

        String text = getText(value);
        mValueText.setText(text);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        initTitleText(holder);

        // This is looked up before initSeekBar because setProgress there can fire
        // onProgressChanged, which writes to this view.
        mValueText = (TextView) holder.findViewById(R.id.value_text);
        initSeekBar(holder);
        // This is called explicitly because setProgress fires no callback when the progress does
        // not change, for example when the stored value equals min.
        updateLabel();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: progress 15 with min 5 saves "20".
        String value = String.valueOf(seekBar.getProgress() + mMin);
        setValue(value);
    }
}
