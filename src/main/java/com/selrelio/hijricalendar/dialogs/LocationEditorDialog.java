/*
 * Lets the user review and edit the saved location's name, latitude, longitude and time zone
 * offset, then saves them and notifies the app. onCreate loads stored values and the current
 * offset from preferences, and onCreateDialog builds the form plus a picker whose choice updates
 * mOffset. A text watcher keeps OK enabled only for parseable coordinates in range. OK writes the
 * coordinates, and zone fields if the offset changed, then reschedules prayers, broadcasts a
 * location-changed intent and calls the optional dismiss listener.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.adapters.TimeZoneAdapter;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.utils.PrayerScheduler;

import java.util.Locale;
import java.util.TimeZone;

public class LocationEditorDialog extends DialogFragment implements TextWatcher, View.OnClickListener {

    private Context mContext;
    private EditText mNameEdit;
    private EditText mLatEdit;
    private EditText mLngEdit;
    private TextView mZoneText;
    private View mZoneButton;
    private LayoutInflater mInflater;
    private TimeZoneAdapter mTimeZoneAdapter;
    private AlertDialog mTimeZonePickerDialog;
    /**
     * Offset in hours being edited; the picker sets it.
     */
    private double mOffset;
    private SharedPreferences mPrefs;
    private String mLatStr;
    private String mLngStr;
    private String mName;
    private OnDialogDismissListener mOnDialogDismissListener;
    /**
     * Offset in hours as loaded, compared with mOffset in save to detect a change.
     */
    private double mCurrentOffset;

    private void init() {
        // Milliseconds to hours: a raw offset of 19800000 gives 5.5.
        mOffset = TimeZone.getDefault().getRawOffset() / 1000.0 / 3600.0;
        mInflater = LayoutInflater.from(mContext);
        mPrefs = Preferences.getPrefs(mContext);
        mTimeZoneAdapter = new TimeZoneAdapter(mContext);
        // These defaults are used when no location has been saved yet.
        mLatStr = mPrefs.getString("latitude", "21.3891");
        mLngStr = mPrefs.getString("longitude", "39.8579");
        mName = mPrefs.getString("city_name", "");
        // Both the edited and the baseline offset start from the stored offset, so zone fields are
        // written only after a pick that differs.
        mCurrentOffset = mOffset = PrayerTimeHelper.getOffset(mPrefs);
    }

    public void setOnDialogDismissListener(OnDialogDismissListener onDialogDismissListener) {
        this.mOnDialogDismissListener = onDialogDismissListener;
    }

    /**
     * Lets the caller react after OK has saved and broadcast.
     */
    public interface OnDialogDismissListener {

        void onDismiss();
    }

    private void initTimeZonePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // A pick sets mOffset from the adapter row and shows its GMT text; nothing is saved until
        // OK.
        builder.setAdapter(mTimeZoneAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int pos) {
                mOffset = mTimeZoneAdapter.getOffset(pos);
                String id = mTimeZoneAdapter.getGMTString(mOffset);
                mZoneText.setText(id);
            }
        });
        builder.setTitle(getString(R.string.time_zone_picker_dialog_title));
        builder.setNegativeButton(android.R.string.cancel, null);
        mTimeZonePickerDialog = builder.create();
        // Fills the label with the starting offset before any pick.
        String id = mTimeZoneAdapter.getGMTString(mOffset);
        mZoneText.setText(id);
    }

    private void save() {
        String latStr = mLatEdit.getText().toString();
        String lngStr = mLngEdit.getText().toString();
        String name = mNameEdit.getText().toString();

        // Coordinates are written only when both fields are non-empty, and the name is written
        // along with them, even when blank.
        if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(lngStr)) {
            mPrefs.edit()
                    .putString("latitude", latStr)
                    .putString("longitude", lngStr)
                    .putString("city_name", name)
                    .apply();
        }
        // This is an exact double comparison, so re-picking the stored offset writes nothing.
        // Writing the same value to both offsets, turning off the DST auto fix and zeroing the DST
        // adjust means the picked offset is used as it stands; the times are laid on a fixed zone
        // of that offset, such as GMT+05:30.
        if (mOffset != mCurrentOffset) {
            // For mOffset -3.5, minutes is 210, giving hours 3 and minutes 30, so the id is
            // "GMT-03:30".
            int minutes = (int) Math.round(Math.abs(mOffset) * 60);
            mPrefs.edit()
                    .putString("location_time_zone_id", String.format(Locale.US, "GMT%s%02d:%02d",
                            mOffset < 0 ? "-" : "+", minutes / 60, minutes % 60))
                    .putString("timezone_offset", String.valueOf(mOffset))
                    .putString("dst_offset", String.valueOf(mOffset))
                    .putBoolean("dst_auto_fix", false)
                    .putString("daylight_saving_time_adjust", "0")
                    .apply();
        }
    }

    private void setupUi(View root) {
        mLatEdit = (EditText) root.findViewById(R.id.lat_edit1);
        mLngEdit = (EditText) root.findViewById(R.id.lng_edit1);
        mNameEdit = (EditText) root.findViewById(R.id.name_edit1);
        mZoneText = (TextView) root.findViewById(R.id.zone_text1);
        mZoneButton = root.findViewById(R.id.zone_button);
        mZoneButton.setOnClickListener(this);

        mLatEdit.setText(mLatStr);
        mLngEdit.setText(mLngStr);
        mNameEdit.setText(mName);

        // Only latitude and longitude are watched; the name has no rule.
        mLatEdit.addTextChangedListener(this);
        mLngEdit.addTextChangedListener(this);

        initTimeZonePickerDialog();

        TypedValue color = new TypedValue();
        // Resolves the theme's primary text colour attribute to a colour value for the zone label.
        mContext.getTheme().resolveAttribute(R.attr.textColorPrimary, color, true);
        mZoneText.setTextColor(color.data);
    }

    private void showTimeZonePickerDialog() {
        // Builds the picker if setupUi has not already made it.
        if (mTimeZonePickerDialog == null) {
            initTimeZonePickerDialog();
        }
        mTimeZonePickerDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();

        // init needs mContext, so it runs after the context is taken.
        init();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // mInflater comes from init, so onCreate must have run first.
        View root = mInflater.inflate(R.layout.location_dialog_layout, null);

        setupUi(root);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(root);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                save();
                // save uses apply, whose edits are visible to in-process readers straight away, so
                // the scheduler and broadcast receivers read the new values.
                PrayerScheduler.schedule(mContext);
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(new Intent("com.selrelio.prayer.ACTION_LOCATION_CHANGED"));
                if (mOnDialogDismissListener != null)
                    mOnDialogDismissListener.onDismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // With no dialog yet there is no OK button to toggle.
        if (getDialog() == null) {
            return;
        }
        Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        if (mLatEdit.getText().toString().isEmpty()
                || mLngEdit.getText().toString().isEmpty()) {
            button.setEnabled(false);
        } else {
            try {
                double latitude = Double.valueOf(mLatEdit.getText().toString());
                double longitude = Double.valueOf(mLngEdit.getText().toString());
                // OK stays on only for latitude in [-90, 90] and longitude in [-180, 180]; 91
                // disables it, and "NaN" parses but fails every comparison.
                button.setEnabled(latitude <= 90 && longitude <= 180 && latitude >= -90 && longitude >= -180);
            } catch (Exception e) {
                e.printStackTrace();
                button.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the zone button has this class as its click listener.
        if (view.getId() == R.id.zone_button) {
            showTimeZonePickerDialog();
        }
    }
}
