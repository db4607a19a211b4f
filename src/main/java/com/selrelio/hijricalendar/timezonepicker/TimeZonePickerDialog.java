package com.selrelio.hijricalendar.timezonepicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;

/**
 * Shows a TimeZonePickerView in a dialog. The arguments, both optional, give the time the offsets
 * are shown for and the zone the list opens at. A pick is passed to the listener and closes the
 * dialog.
 */
public class TimeZonePickerDialog extends DialogFragment {
    public static final String TAG = TimeZonePickerDialog.class.getSimpleName();

    private OnTimeZoneSetListener mTimeZoneSetListener;

    public interface OnTimeZoneSetListener {
        void onTimeZoneSet(TimeZoneInfo tzi);
    }

    public void setOnTimeZoneSetListener(OnTimeZoneSetListener l) {
        mTimeZoneSetListener = l;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        long timeMillis = 0;
        String timeZone = null;
        Bundle b = getArguments();
        if (b != null) {
            timeMillis = b.getLong("bundle_event_start_time");
            timeZone = b.getString("bundle_event_time_zone");
        }

        TimeZonePickerView view = new TimeZonePickerView(requireContext(), null, timeZone, timeMillis,
                tzi -> {
                    if (mTimeZoneSetListener != null) {
                        mTimeZoneSetListener.onTimeZoneSet(tzi);
                    }
                    dismiss();
                }, false);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.time_zone_picker_dialog_title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
