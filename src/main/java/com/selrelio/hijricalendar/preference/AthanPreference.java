/*
 * A settings entry that, when tapped, opens PrayerAthanListDialog on top of the hosting activity.
 * It draws no custom view; its behaviour is only the click handling.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.dialogs.PrayerAthanListDialog;

public class AthanPreference extends Preference {

    private int mType = 0;

    public AthanPreference(Context context) {
        super(context);
        init(null);
    }

    public AthanPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
    }

    @Override
    protected void onClick() {
        super.onClick();
        Context context = getContext();
        // The dialog needs a support fragment manager, so if the context is not an
        // AppCompatActivity the tap shows nothing.
        if (context instanceof AppCompatActivity) {
            PrayerAthanListDialog dialog = new PrayerAthanListDialog();
            dialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "");
        }
    }
}
