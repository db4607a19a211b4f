/*
 * Lets the user pick one of three widget fonts from a radio group shown in an alert dialog. It
 * saves the choice under a preference key that arrives through the fragment arguments and is read
 * back in onCreate. It then reports the chosen font resource to an optional listener. Checking a
 * radio button saves and reports the choice, then closes the dialog.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;

public class WidgetFontPickerDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {
    private String mKey;
    private OnFontPickedListener mOnFontPickedListener;

    /** Used when the fragment is recreated; the key comes back from the arguments. */
    public WidgetFontPickerDialog() {
    }

    public WidgetFontPickerDialog(final String key) {
        Bundle args = new Bundle();
        args.putString("prefs_key", key);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) mKey = getArguments().getString("prefs_key");
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Without a key there is nowhere to save the choice, so it is ignored and the dialog stays
        // open.
        if (TextUtils.isEmpty(mKey)) return;

        int index;
        // Radio ids map to stored indexes: radio2 is 1, radio3 is 2, and any other id, including
        // the first button, is 0.
        if (checkedId == R.id.radio2) {
            index = 1;
        } else if (checkedId == R.id.radio3) {
            index = 2;
        } else {
            index = 0;
        }

        // save preference
        Settings.getPrefs(getContext()).edit().putString(mKey, "" + index).apply();

        // notify
        if (mOnFontPickedListener != null) {
            // The listener receives a font resource id, not the index, despite the parameter name;
            // index 0 has no font resource and is sent as -1.
            int res;
            if (index == 1)
                res = R.font.cairo;
            else if (index == 2)
                res = R.font.aref_ruqaa;
            else
                res = -1;
            mOnFontPickedListener.onFontPicked(res);
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_font_picker, null);
        RadioGroup group = view.findViewById(R.id.radioGroup);
        group.setOnCheckedChangeListener(this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    public void setOnFontPickedListener(final WidgetFontPickerDialog.OnFontPickedListener listener) {
        mOnFontPickedListener = listener;
    }

    public interface OnFontPickedListener {
        void onFontPicked(int index);
    }
}
