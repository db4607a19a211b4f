/*
 * A plain preference whose click opens a share action carrying the app's name and a store link
 * built from the package name.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class ShareAppPreference extends Preference {
    public ShareAppPreference(Context context) {
        super(context);
    }

    public ShareAppPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareAppPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onClick() {
        super.onClick();

        // Each part ends with a newline, and the package name comes from the running context, so
        // the link matches the installed build.
        String text = getContext().getString(R.string.app_name)
                + "\n"
                + "https://play.google.com/store/apps/details?id=" + getContext().getPackageName()
                + "\n";

        ViewUtil.shareText(getContext(), text);
    }
}
