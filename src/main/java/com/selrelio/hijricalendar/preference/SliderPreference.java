/*
 * A preference whose summary shows an integer setting and whose click opens a dialog with a large
 * value label above a seek bar. The layout, label and bar are built once in init and reused for
 * every dialog, so each opening detaches the layout from its old parent and resets the bar to the
 * stored value. Moving the bar only updates the label. OK writes the value as a string and
 * refreshes the summary, while Cancel leaves both unchanged. Labels show a percentage, days,
 * minutes or a plain number, written in the configured time locale.
 */
package com.selrelio.hijricalendar.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.Locale;

public class SliderPreference extends Preference {

    private SeekBar mSeekBar;
    private TextView mValueText;
    private LinearLayout mLayout;
    private SharedPreferences mPrefs;
    /**
     * This stays 0 unless the defaultValue attribute is given.
     */
    private int mDefaultValue;

    private int mMinValue = 0;
    private int mMaxValue = 100;

    private boolean mPercentage = false;

    // 1 = days, 3 = minutes, anything else = plain number
    private int mTimeUnit = 0;

    /**
     * Set in init from Settings; it decides how digits are written in every label.
     */
    private Locale mTimeLocale;

    public SliderPreference(Context context) {
        super(context);
        init();
    }

    /**
     * Attributes are read before init so that the bar's max and the starting value use them. The
     * one-argument constructor keeps the range 0 to 100 and the default 0.
     */
    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttrs(attrs);
        init();
    }

    private LinearLayout getLayout() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        int padding = ViewUtil.dpToPixel(getContext(), 8);
        layout.setPadding(padding, padding, padding, padding);

        return layout;
    }

    private SeekBar getSeekBar() {
        SeekBar seekBar = new SeekBar(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.gravity = Gravity.CENTER_VERTICAL;
        seekBar.setLayoutParams(params);

        seekBar.setMax(mMaxValue);

        return seekBar;
    }

    /**
     * Percentage takes priority over timeUnit. With days, 1 gives the "today" string, and with
     * right-to-left resources 2 gives only the plural word with no number. Other day and minute
     * counts print the number, space-padded to two characters, then the plural unit, so 5 minutes
     * starts with " 5".
     */
    private String getText(int val) {
        if (mPercentage) {
            return String.format(mTimeLocale, "%2d%%", val);
        } else if (mTimeUnit == 1) {

            boolean rtl = getContext().getResources().getBoolean(R.bool.right_to_left);

            if (val == 1) {
                return getContext().getResources().getString(R.string.today);
            } else if (val == 2 && rtl) {
                return getContext().getResources().getQuantityString(R.plurals.day_plural, val);
            }

            String unit = getContext().getResources().getQuantityString(R.plurals.day_plural, val);
            return String.format(mTimeLocale, "%2d %s", val, unit);
        } else if (mTimeUnit == 3) {
            String unit = getContext().getResources().getQuantityString(R.plurals.minute_plural, val);
            return String.format(mTimeLocale, "%2d %s", val, unit);
        }

        return String.format(mTimeLocale, "%2d", val);
    }

    private int getValue() {
        // This reads through mPrefs, obtained in init, and passes mDefaultValue as the fallback.
        return Preferences.strToInt(mPrefs, getKey(), mDefaultValue);
    }

    private void setValue(String value) {
        getSharedPreferences().edit().putString(getKey(), value).apply();
    }

    private TextView getValueText() {
        TextView textView = new TextView(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);

        int padding = ViewUtil.dpToPixel(getContext(), 12);
        textView.setPadding(padding, padding, padding, padding);

        TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Large);

        return textView;
    }

    private void init() {
        mTimeLocale = Settings.getTimeNumberLocale(getContext());

        mPrefs = Preferences.getPrefs(getContext());
        mSeekBar = getSeekBar();
        // The listener writes to mValueText, which is assigned below; that view must exist before
        // the first setProgress.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: min 10 and progress 5 display 15.
                int value = progress + mMinValue;

                String text = getText(value);
                mValueText.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mLayout = getLayout();

        mValueText = getValueText();
        mLayout.addView(mValueText);
        mLayout.addView(mSeekBar);

        // The label is set explicitly below because setProgress fires no callback when progress
        // stays 0, that is, when the value equals min.
        int curValue = getValue();
        mSeekBar.setProgress(curValue - mMinValue);

        updateSummaryValue();

        String text = getText(curValue);
        mValueText.setText(text);
    }

    /**
     * attrs must be non-null here. Names match without regard to case, and numeric values must
     * parse as integers.
     */
    private void readAttrs(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attrName = attrs.getAttributeName(i);
            String attrValue = attrs.getAttributeValue(i);

            if (attrName.equalsIgnoreCase("maxValue"))
                mMaxValue = Integer.parseInt(attrValue);
            else if (attrName.equalsIgnoreCase("minValue"))
                mMinValue = Integer.parseInt(attrValue);
            else if (attrName.equalsIgnoreCase("percentage"))
                mPercentage = Boolean.parseBoolean(attrValue);
            else if (attrName.equalsIgnoreCase("timeUnit"))
                mTimeUnit = Integer.parseInt(attrValue);
            else if (attrName.equalsIgnoreCase("defaultValue"))
                mDefaultValue = Integer.parseInt(attrValue);
        }

        // the seek bar always starts at zero, so its max is the size of the range
        mMaxValue -= mMinValue;
    }

    /**
     * The text is built from the bar position, not the stored value, so after OK it shows what was
     * just saved.
     */
    private void updateSummaryValue() {
        String value = getText(mSeekBar.getProgress() + mMinValue);
        setSummary(value);
    }

    @Override
    protected void onClick() {
        super.onClick();

        // A view can have only one parent, so clearing it from the previous dialog's container
        // lets setView take mLayout again.
        ViewParent parent = mLayout.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeAllViews();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getTitle());
        builder.setView(mLayout);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setValue(String.valueOf(mSeekBar.getProgress() + mMinValue));
                updateSummaryValue();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // This drops any position left from a cancelled dialog, so the bar opens at the saved
        // value; for example, a stored 20 with min 10 gives progress 10.
        mSeekBar.setProgress(getValue() - mMinValue);

        builder.show();
    }
}
