/*
 * Shows and changes the sound used for one prayer-related alert, stored as a string under this
 * preference's key. The summary comes from that stored value: the "silent" marker, an empty value
 * (whose default depends on the key), one of the app's bundled raw sounds, or any other ringtone
 * URI (shown by its title or file name). A click opens AthanPickerDialog for this key, and the
 * summary is rebuilt when that dialog is dismissed. onItemClick maps list positions to stored
 * values or to further pickers.
 */
package com.selrelio.hijricalendar.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.AthanPickerActivity;
import com.selrelio.hijricalendar.dialogs.AthanPickerDialog;
import com.selrelio.hijricalendar.misc.Settings;

import java.io.File;

public class PrayerRingtonePreference extends Preference implements AdapterView.OnItemClickListener {
    /**
     * Set from an integer "defaultValue" XML attribute.
     */
    private int mDefaultValue = 0;
    /**
     * Labels from R.array.prayer_ringtone_entry; updateSummary relies on index 0 for silent, index
     * 2 for the iqama default and the last entry for takbeer.
     */
    private String[] mOptions;
    private AlertDialog mDialog;
    private SharedPreferences mPrefs;

    public PrayerRingtonePreference(Context context) {
        super(context);
        init(context, null);
    }

    public PrayerRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PrayerRingtonePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PrayerRingtonePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private Context mContext;

    /**
     * updateSummary runs last because it needs mPrefs, mOptions and mContext, all assigned above
     * it.
     */
    private void init(Context context, AttributeSet attrs) {
        readAttrs(attrs);
        mContext = context;
        mPrefs = Settings.getPrefs(context);
        mOptions = context.getResources().getStringArray(R.array.prayer_ringtone_entry);
        updateSummary();
    }

    public void updateSummary() {
        // Null when nothing has been stored for this key yet.
        String uriStr = mPrefs.getString(getKey(), null);
        String result = "";

        // Matches the "silent" marker written by onItemClick position 0, ignoring case.
        if ("silent".equalsIgnoreCase(uriStr)) {
            result = mOptions[0];
        } else if (TextUtils.isEmpty(uriStr)) {
            if ("prayer_iqama_ringtone_uri".equals(getKey())) {
                result = mOptions[2];
            } else if ("prayer_reminder_ringtone_uri".equals(getKey())) {
                // The reminder default is the system notification sound; its title is shown, or ""
                // if no Ringtone can be obtained.
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
                result = ringtone == null ? "" : ringtone.getTitle(mContext);
            } else if ("qiyam_ringtone_uri".equals(getKey())) {
                result = mContext.getString(R.string.athan_makkah);
            }
            setSummary(result);
            return;
        } else {
            Uri uri = Uri.parse(uriStr);
            // Bundled sounds are compared as android.resource URIs built with resIdToUri, so a
            // stored value must match that exact form.
            if (resIdToUri(R.raw.takbeer_1).equals(uri)) {
                result = mOptions[mOptions.length - 1];
            } else if (uri.equals(resIdToUri(R.raw.iqama_ali_mulla))) {
                result = mContext.getString(R.string.iqama_makkah_label);
            } else if (uri.equals(resIdToUri(R.raw.athan_makkah_1))) {
                result = mContext.getString(R.string.athan_makkah);
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
                String title;
                // title is assigned inside the condition, so the else branch can use it.
                if (ringtone == null || TextUtils.isEmpty(title = ringtone.getTitle(mContext))) {
                    // Fall back to the file name when the ringtone has no title
                    try {
                        String lastPathSegment = uri.getLastPathSegment();
                        // For example ".../adhan.mp3" gives "adhan"; with no last segment the
                        // summary becomes "". Any exception leaves the previous summary in place.
                        setSummary(!TextUtils.isEmpty(lastPathSegment) ? removeFileExtension(lastPathSegment) : result);
                    } catch (Exception ignored) {
                    }
                    return;
                } else {
                    result = removeFileExtension(title);
                }
            }
        }

        setSummary(result);
    }

    private void readAttrs(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String att = attrs.getAttributeName(i);
            String val = attrs.getAttributeValue(i);
            if (att.equalsIgnoreCase("defaultValue")) {
                mDefaultValue = Integer.parseInt(val);
            }
        }
    }

    /**
     * Cuts at the last dot, so "a.b.mp3" gives "a.b"; empty strings and strings without a dot come
     * back unchanged.
     */
    private String removeFileExtension(String uri) {
        if (TextUtils.isEmpty(uri) || !uri.contains(".")) {
            return uri;
        }
        try {
            return uri.substring(0, uri.lastIndexOf("."));
        } catch (Exception e) {
            return uri;
        }
    }

    private Uri resIdToUri(int resID) {
        return Uri.parse("android.resource://" + mContext.getPackageName() + File.separator + resID);
    }


    @Override
    protected void onClick() {
        super.onClick();
        AthanPickerDialog dialog = new AthanPickerDialog();
        Bundle bundle = new Bundle();
        // The dialog receives this key as a one-element array under "prefs_keys".
        bundle.putStringArray("prefs_keys",new String[]{getKey()});

        // The dialog changes the stored value, so the summary is re-read once it closes.
        dialog.setOnDismissListener(new AthanPickerDialog.OnDismissListener() {
            @Override
            public void onDismiss() {
                updateSummary();
            }
        });
        dialog.setArguments(bundle);


        // The cast requires this preference to be hosted by an AppCompatActivity; any other
        // context throws ClassCastException.
        dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "AthanPickerDialog");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mDialog.dismiss();
        if (position == 0) {
            mPrefs.edit().putString(getKey(), "silent").apply();
        } else if (position == 1) {
            MyRingtonePreference2 pref = new MyRingtonePreference2(mContext);
            pref.setType(RingtoneManager.TYPE_ALL);
            pref.setKey(getKey());
            pref.onClick();
            return;
        } else if (position == 2) {
            Uri uri = resIdToUri(R.raw.iqama_ali_mulla);
            mPrefs.edit().putString(getKey(), uri.toString()).apply();
        } else if (position == 3) {
            Intent intent = new Intent(mContext, AthanPickerActivity.class);
            intent.putExtra("prefs_key", getKey());
            intent.putExtra("type", 0);
            mContext.startActivity(intent);
            return;
        } else if (position == 4) {
            Uri uri = resIdToUri(R.raw.takbeer_1);
            mPrefs.edit().putString(getKey(), uri.toString()).apply();
        }
    }


}
