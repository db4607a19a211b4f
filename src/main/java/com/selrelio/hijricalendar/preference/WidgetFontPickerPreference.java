/*
 * Preference that lets the user pick one of three widget fonts from a dialog of radio buttons, and
 * stores the choice as a string index under this preference's key. The current index is read once
 * at construction. The first tap builds the dialog and checks the matching button, and later taps
 * show the same dialog again. Tapping a button writes "0", "1" or "2" and closes the dialog.
 */
package com.selrelio.hijricalendar.preference;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;

public class WidgetFontPickerPreference extends Preference implements View.OnClickListener {

    private LayoutInflater mInflater;
    private SharedPreferences mPrefs;
    /**
     * Read once in init and only used when the dialog is first built, to decide which button
     * starts checked.
     */
    private int mValue;
    private Dialog mDialog;
    private RadioButton radio1, radio2, radio3;


    public WidgetFontPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mInflater = LayoutInflater.from(context);
        mPrefs = Settings.getPrefs(context);
        mValue = Settings.getWidgetFontIndex(context, getKey());
    }


    @Override
    protected void onClick() {
        super.onClick();
        // The dialog and its buttons are built once and cached in mDialog, so later taps reuse the
        // same view instead of inflating again.
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // A null parent is passed because the view is placed into the dialog through setView;
            // the annotation silences the lint check about it.
            @SuppressLint("InflateParams") View view = mInflater.inflate(R.layout.widget_font_picker, null);
            radio1 = view.findViewById(R.id.radio1);
            radio1.setOnClickListener(this);
            radio2 = view.findViewById(R.id.radio2);
            radio2.setOnClickListener(this);
            radio3 = view.findViewById(R.id.radio3);
            radio3.setOnClickListener(this);

            radio1.setChecked(mValue == 0);
            radio2.setChecked(mValue == 1);
            radio3.setChecked(mValue == 2);

            // Button 1 keeps the default typeface, while buttons 2 and 3 preview the bundled cairo
            // and aref_ruqaa fonts, so each option is drawn in the font it selects.
            radio1.setTypeface(null);
            radio2.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cairo));
            radio3.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aref_ruqaa));
            builder.setView(view);
            builder.setTitle(R.string.choose_font_title);
            mDialog = builder.create();
        }
        mDialog.show();
    }


    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        // Any view other than radio2 or radio3 maps to index 0; for example, tapping radio3 stores
        // "2".
        int index = 0;
        if (viewID == R.id.radio2) {
            index = 1;
        } else if (viewID == R.id.radio3) {
            index = 2;
        }
        // The index is saved as text through index + "", and apply() writes it asynchronously
        // before the dialog is dismissed.
        mPrefs.edit().putString(getKey(), index + "").apply();
        mDialog.dismiss();
    }
}
