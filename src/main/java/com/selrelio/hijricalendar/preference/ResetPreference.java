/*
 * After the user confirms, resets one group of settings chosen by the integer "settingsType" XML
 * attribute, then sends two local broadcasts so listeners reload. Type 6 resets prayer time
 * adjustments through PrayerTimeHelper; 1 to 5 and 7 to 9 call the matching AppTheme reset
 * methods. Any other value resets nothing, yet the broadcasts are still sent on OK.
 */
package com.selrelio.hijricalendar.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;

public class ResetPreference extends Preference {

    private Context mContext;
    /**
     * Stays 0 unless the attribute is present; 0 matches no reset case.
     */
    private int mType = 0;
    LayoutInflater mInflater;

    public ResetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ResetPreference(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttrs(attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    private void readAttrs(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String att = attrs.getAttributeName(i);
            String val = attrs.getAttributeValue(i);
            if (att.equalsIgnoreCase("settingsType")) {
                mType = Integer.parseInt(val);
            }
        }
    }

    /**
     * Cancel dismisses the dialog without resetting or broadcasting.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.reset_message));
        builder.setTitle(mContext.getString(R.string.reset));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The reset runs before the broadcasts, so receivers read the new values.
                handleClick();
                LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(mContext);
                // LocalBroadcastManager delivers only to receivers registered with it inside this
                // app process.
                broadcast.sendBroadcast(new Intent("com.selrelio.CALENDAR_SETTINGS_CHANGED"));
                broadcast.sendBroadcast(new Intent("com.selrelio.action.RESET_SETTINGS"));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void handleClick() {
        // Unknown types fall to default and change nothing.
        switch (mType) {
            case 1:
                AppTheme.resetGeneralSettings(mContext);
                break;
            case 2:
                AppTheme.resetAppearancesSettings(mContext);
                break;
            case 3:
                AppTheme.resetDateWidgetSettings(mContext);
                break;
            case 4:
                AppTheme.resetDateTimeWidgetSettings(mContext);
                break;
            case 5:
                AppTheme.resetEventListWidgetSettings(mContext);
                break;
            case 6:
                PrayerTimeHelper.resetPrayerTimeAdjustment(mContext);
                break;
            case 7:
                AppTheme.resetPrayerWidgetSettings(mContext);
                break;
            case 8:
                AppTheme.resetPrayerHorizontalWidgetSettings(mContext);
                break;
            case 9:
                AppTheme.resetMonthWidgetSettings(mContext);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onClick() {
        super.onClick();

        showConfirmDialog();
    }

}
