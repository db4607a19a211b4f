/*
 * Shows a compass calibration prompt that rates the current magnetometer reading as low, medium or
 * high accuracy while the dialog is in the foreground. onResume registers for accelerometer and
 * magnetic field events, and onPause unregisters them. Each event is smoothed into mGravity or
 * mGeomagnetic under LOCK, and each magnetic event also refreshes the colored label in text1. The
 * neutral button turns off the show_compass_calibration_dialog preference, and any dismissal
 * notifies the optional Callback.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Spanned;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.CompassCalibrationLayoutBinding;
import com.selrelio.hijricalendar.misc.Settings;

public class CompassCalibrationDialog extends DialogFragment implements SensorEventListener {

    private CompassCalibrationLayoutBinding binding;
    private SensorManager mSensorManager;
    private Callback mCallBack;

    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private final float[] mR = new float[9];
    private final float[] mI = new float[9];
    private final Object LOCK = new Object();
    private boolean mLastMagnetometerSet = false;
    private boolean mLastAccelerometerSet = false;

    /**
     * Maps 0 to a red low label, 1 to an amber medium label and any other value to a green high
     * label, rendered as HTML so only the rating word carries the color.
     */
    private void updateCompassAccuracyLabel(int value) {
        Context context = requireActivity();
        int color = Color.parseColor("#119e5a");
        String label = context.getString(R.string.high);
        if (value == 0) {
            label = context.getString(R.string.low);
            color = Color.RED;
        } else if (value == 1) {
            label = context.getString(R.string.medium);
            color = Color.parseColor("#f6b508");
        }

        String compassAccuracy = context.getString(R.string.compass_accuracy) + ": ";
        Spanned spanned = HtmlCompat.fromHtml("<a>" + compassAccuracy + "</a><font color='" + color + "'> " + label + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY);
        binding.text1.setText(spanned);
    }

    // Rates accuracy by the magnetic field strength: 30..59 high, 20..29 and 60..79 medium, else low
    private void updateMagneticFieldValue(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Strength of the raw reading, not the smoothed one, truncated to int; for values 30, 0
        // and 40 the length is 50, which rates high, while a strength of 29.9 becomes 29 and rates
        // medium.
        int t = (int) Math.sqrt((x * x + y * y + z * z));
        if ((t < 30 && t >= 20) || (t >= 60 && t < 80))
            updateCompassAccuracyLabel(1);
        else if (t >= 20 && t < 80)
            updateCompassAccuracyLabel(2);
        else updateCompassAccuracyLabel(0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSensorManager = (SensorManager) requireActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The binding is created here rather than in onCreateView because its root view is handed
        // to the alert dialog builder.
        binding = CompassCalibrationLayoutBinding.inflate(getLayoutInflater());
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = requireActivity().getTheme();
        // Tints the image with the theme's colorOnSurface so it contrasts with the dialog surface.
        theme.resolveAttribute(com.google.android.material.R.attr.colorOnSurface, typedValue, true);
        binding.img1.setColorFilter(typedValue.data);
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireActivity());
        materialAlertDialogBuilder.setView(binding.getRoot());
        // A null listener means Done only closes the dialog.
        materialAlertDialogBuilder.setPositiveButton(R.string.done_label, null);
        materialAlertDialogBuilder.setNeutralButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stores false under show_compass_calibration_dialog; the button also closes the
                // dialog.
                Settings.getPrefs(requireActivity()).edit().putBoolean("show_compass_calibration_dialog", false).apply();
            }
        });
        return materialAlertDialogBuilder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires whichever way the dialog closes, including both buttons.
        if (mCallBack != null) mCallBack.onDismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor delivery while the dialog is not in the foreground, matching the
        // registrations in onResume.
        mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @Override
    public void onResume() {
        super.onResume();
        // SENSOR_DELAY_GAME gives frequent updates, so the label follows the phone as it is moved.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Low-pass filter factor for smoothing sensor readings
        float k = 0.87f;
        // Both filtered arrays and their set flags are updated only inside LOCK.
        synchronized (LOCK) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each component moves 13 percent of the way toward the new reading; starting from
                // zero, a steady reading of 10 gives 1.3, then about 2.43, so the value approaches
                // the reading over a few dozen events.
                mGravity[0] = k * mGravity[0] + (1 - k) * event.values[0];
                mGravity[1] = k * mGravity[1] + (1 - k) * event.values[1];
                mGravity[2] = k * mGravity[2] + (1 - k) * event.values[2];
                mLastAccelerometerSet = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = k * mGeomagnetic[0] + (1 - k) * event.values[0];
                mGeomagnetic[1] = k * mGeomagnetic[1] + (1 - k) * event.values[1];
                mGeomagnetic[2] = k * mGeomagnetic[2] + (1 - k) * event.values[2];
                mLastMagnetometerSet = true;
                updateMagneticFieldValue(event);
            }
        }
    }

    /**
     * Optional; while it is null, a dismissal notifies no one.
     */
    public void setCallBack(Callback callBack) {
        mCallBack = callBack;
    }

    public interface Callback {
        void onDismiss();
    }

}
