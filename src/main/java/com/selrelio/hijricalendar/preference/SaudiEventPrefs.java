/*
 * A preference row that is visible only when Settings.isInSaudiArabia is true at construction
 * time; a click opens SaudiEventActivity.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.activities.SaudiEventActivity;
import com.selrelio.hijricalendar.misc.Settings;

public class SaudiEventPrefs extends Preference {
    private Context context;

    public SaudiEventPrefs(Context context) {
        super(context);
        init(context);
    }

    public SaudiEventPrefs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SaudiEventPrefs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SaudiEventPrefs(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Visibility is decided once, when the preference is created, and is not rechecked later.
        setVisible(Settings.isInSaudiArabia(context));
    }

    @Override
    protected void onClick() {
        super.onClick();
        getActivity().startActivity(new Intent(getActivity(), SaudiEventActivity.class));
    }

    /**
     * The cast requires the hosting context to be an AppCompatActivity; any other context throws
     * ClassCastException when the row is clicked.
     */
    private AppCompatActivity getActivity() {
        return (AppCompatActivity) getContext();
    }
}
