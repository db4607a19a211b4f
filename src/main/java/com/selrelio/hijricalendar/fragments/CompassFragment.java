/*
 * Drives a compass and Qibla-direction screen from the accelerometer and magnetometer, together
 * with a location card that fetches and shows the device position. Sensor events are low-pass
 * filtered, turned into a 0–360 azimuth and compared with the stored great-circle bearing to
 * Mecca, tinting and vibrating the arrow when they line up. Coordinates come from shared
 * preferences, which the location handler's callbacks refresh; each refresh rebuilds the
 * geomagnetic model and the bearing. The view must be built in onCreateView before onResume
 * registers the sensor listeners, because the event path uses the binding, the geomagnetic field
 * and the calibration dialog that setupUi creates. A low field reading opens a calibration dialog
 * that pauses the sensors until it is dismissed.
 */
package com.selrelio.hijricalendar.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.CompassPrefsLayoutBinding;
import com.selrelio.hijricalendar.databinding.FragmentCompassBinding;
import com.selrelio.hijricalendar.dialogs.CompassCalibrationDialog;
import com.selrelio.hijricalendar.helpers.LocationHandler;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.PrayerScheduler;
import com.selrelio.hijricalendar.utils.ServiceUtils;
import com.selrelio.hijricalendar.utils.Utils;

import java.util.Locale;

/**
 * Acts as its own sensor, click, menu and location callback, so each listener registration refers
 * back to this fragment.
 */
public class CompassFragment extends Fragment implements
        SensorEventListener, View.OnClickListener, MenuProvider, LocationHandler.CallBack {

    private AppCompatActivity mActivity;
    private SensorManager mSensorManager;
    private String strengthLabel;
    private Vibrator vibrator;
    private float mBearing;
    private FragmentCompassBinding binding;

    /**
     * Low-pass filtered accelerometer and magnetometer vectors, both starting at zero and fed to
     * SensorManager.getRotationMatrix.
     */
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];

    /**
     * Output buffers for the rotation and inclination matrices, reused on every event to avoid
     * allocation.
     */
    private final float[] mR = new float[9];
    private final float[] mI = new float[9];

    /**
     * An azimuth is computed only once both flags are true, so a rotation matrix is never built
     * from an all-zero vector.
     */
    private boolean mLastMagnetometerSet = false;
    private boolean mLastAccelerometerSet = false;
    private boolean isCompassSupported;
    private boolean isArabic;
    private boolean mUseTrueNorth = false;

    /**
     * Last integer magnitude of the raw magnetic field in microtesla, used to pick the strength
     * colour and to skip redundant text updates.
     */
    private int agAbsVal = 0;

    private float azimuth = 0.0F;
    private float currentAzimuth = 0.0F;

    private final float[] mOrientation = new float[3];
    private float azimuthFix = 0f;

    /**
     * Geomagnetic model for the stored position, whose declination turns magnetic north into true
     * north when that preference is on.
     */
    private GeomagneticField field;

    private LocationHandler mLocationHandler;

    /**
     * Stored coordinates; they stay 0 until initLatLng parses saved preferences, and keep their
     * last good values if parsing fails.
     */
    private double mLat = 0;
    private double mLng = 0;
    private double mAlt = 0;

    private final int redColor = Color.parseColor("#ff0000");
    private final int lowStrengthColor = Color.parseColor("#e37400");

    private final Locale mLocale = Locale.US;

    /**
     * Guards the shared filter arrays and azimuth while one sensor event is processed.
     */
    private final Object LOCK = new Object();

    private CompassCalibrationDialog mCalibrationDialog;

    private String compassAccuracy = "";

    private boolean mShowCalibrationDialog = true;

    private ActivityResultLauncher locationPermissionRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launcher has to be registered in onCreate, before the fragment is started. The
        // result is only checked on API 24 and above, which matches requestLocation launching it
        // only there; granting either fine or coarse access is enough to start a location update.
        locationPermissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Boolean fineLocationGranted = result.getOrDefault(
                                Manifest.permission.ACCESS_FINE_LOCATION, false);
                        Boolean coarseLocationGranted = result.getOrDefault(
                                Manifest.permission.ACCESS_COARSE_LOCATION, false);
                        if ((fineLocationGranted != null && fineLocationGranted) ||
                                (coarseLocationGranted != null && coarseLocationGranted)) {
                            mLocationHandler.requestLocationUpdate();
                        }
                    }
                }
        );

        mActivity = (AppCompatActivity) getActivity();
        vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Cached so getColor can decide whether to open the calibration dialog without reading
        // preferences on every sensor event.
        mShowCalibrationDialog = Settings.getPrefs(mActivity)
                .getBoolean("show_compass_calibration_dialog", true);
        // Resolves the theme's colorOnSurface so the Qibla arrow returns to the normal text colour
        // when it is not aligned.
        TypedValue typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(com.google.android.material.R.attr.colorOnSurface, typedValue, true);
        mColorOnSurface = typedValue.data;
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.compass_menu, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // Returning false leaves menu item handling to other providers or the activity.
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The binding has to exist before setupUi, which reads and wires every view.
        binding = FragmentCompassBinding.inflate(inflater);
        setupUi();
        return binding.getRoot();
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {

    }

    /**
     * Maps agAbsVal to a colour and an accuracy label: 30–59 µT is high and returns -1, the ARGB
     * int for opaque white; 20–29 and 60–79 are low (orange); anything else is weak (red). For
     * example, 25 gives orange and 90 gives red. On low or weak readings it opens the calibration
     * dialog, but only when the dialog is not already visible or added and the user has not turned
     * it off.
     */
    private int getColor() {
        int resultColor;
        boolean isLow;
        if ((agAbsVal < 30 && agAbsVal >= 20) || (agAbsVal >= 60 && agAbsVal < 80)) {
            resultColor = lowStrengthColor;
            isLow = true;
            compassAccuracy = "Low";
        } else if (agAbsVal >= 20 && agAbsVal < 80) {
            resultColor = -1;
            isLow = false;
            compassAccuracy = "high";
        } else {
            resultColor = redColor;
            isLow = true;
            compassAccuracy = "weak";
        }
        if (!mCalibrationDialog.isVisible() && !mCalibrationDialog.isAdded()
                && isLow) {
            if (mShowCalibrationDialog)
                showCompassCalibrationDialog();
        }
        return resultColor;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the location handler together with the view, because its callbacks update views
        // through the binding.
        mLocationHandler.onDestroy();
    }

    /**
     * @param degree direction degree
     * @return Direction name
     */
    private String getDirectName(float degree) {
        // Buckets the heading into eight 45° sectors centred on the compass points, with north
        // split across both ends. Because the ranges overlap by one degree, a value such as 22.5
        // matches the earlier branch and gives N; an out-of-range value returns an empty string.
        if (degree >= 0 && degree < 23) {
            return isArabic ? "ش" : "N";
        } else if (degree > 22 && degree < 68) {
            return isArabic ? "ش ش" : "NE";
        } else if (degree > 67 && degree < 113) {
            return isArabic ? "ق" : "E";
        } else if (degree > 112 && degree < 158) {
            return isArabic ? "ج ش" : "SE";
        } else if (degree > 157 && degree < 203) {
            return isArabic ? "ج" : "S";
        } else if (degree > 202 && degree < 248) {
            return isArabic ? "ج غ" : "SW";
        } else if (degree > 247 && degree < 293) {
            return isArabic ? "غ" : "W";
        } else if (degree > 292 && degree < 338) {
            return isArabic ? "ش غ" : "NW";
        } else if (degree > 337 && degree < 361) {
            return isArabic ? "ش" : "N";
        } else return "";
    }

    /**
     * Runs after a new position is saved: it reloads the coordinates, then rebuilds the
     * geomagnetic model for that place and the current time, so declination and bearing follow the
     * new location.
     */
    private void handleLocationChanged() {
        initLatLng();

        field = new GeomagneticField(
                (float) mLat,
                (float) mLng,
                (float) mAlt,
                System.currentTimeMillis()
        );
        updateBearing();
        updateQiblaDirectionInfo();
        boolean showQiblaDirection = Settings.showQiblaDirection(getContext());
        mUseTrueNorth = Settings.useTrueNorth(mActivity);
        binding.compassView.setShowQibla(showQiblaDirection);
        binding.qiblaDegreeText.setVisibility(showQiblaDirection ? View.VISIBLE : View.GONE);
        // Swaps the progress spinner back to the location icon that onClick hid.
        binding.progress1.setVisibility(View.GONE);
        binding.image1.setVisibility(View.VISIBLE);
        // Shows the formatted coordinates straight away; the address text replaces them later,
        // once the geocoder or timezone callbacks call updateLocationName.
        binding.locationNameText.setText(String.format(Locale.US, "%s",
                Utils.coordinateToMinutes(Locale.US, mLat, mLng)));
    }

    /**
     * Register SensorEventListener if compass is supported.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Preferences may have changed while the fragment was paused, so they are reloaded before
        // the sensors start delivering events.
        initPrefs();

        registerSensorListener();
        if (!isCompassSupported) {
            final String message = getString(R.string.compass_not_supported_message);
            final String title = getString(R.string.compass_not_supported_title);
            new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // With no magnetometer, shows a fixed 0° reading so the heading text is not left
            // empty.
            updateCompassAngle(0f);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSensorListener();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Events can still arrive after the view is destroyed; the binding is null then, so the
        // event is dropped.
        if (binding == null)
            return;
        synchronized (LOCK) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Exponential smoothing: each sample moves the stored value 3% of the way toward
                // it. For example, starting from 0 with a reading of 9.81 gives 0.294 after one
                // event, so the needle settles over many events instead of jittering.
                float alpha = 0.97f;
                mGravity[0] = alpha * mGravity[0] + (1.0F - alpha) * sensorEvent.values[0];
                mGravity[1] = alpha * mGravity[1] + (1.0F - alpha) * sensorEvent.values[1];
                mGravity[2] = alpha * mGravity[2] + (1.0F - alpha) * sensorEvent.values[2];
                mLastAccelerometerSet = true;
                binding.compassView.setValue1(mGravity[0]);
                binding.compassView.setValue2(mGravity[1]);
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                float alpha = 0.97f;
                mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1.0F - alpha) * sensorEvent.values[0];
                mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1.0F - alpha) * sensorEvent.values[1];
                mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1.0F - alpha) * sensorEvent.values[2];
                mLastMagnetometerSet = true;
                // The strength readout uses the raw sample rather than the filtered vector, so it
                // reacts at once to magnetic interference.
                updateMagneticFieldValue(sensorEvent);
            }

            if (mLastAccelerometerSet && mLastMagnetometerSet && SensorManager.getRotationMatrix(mR, mI, mGravity, mGeomagnetic)) {
                SensorManager.getOrientation(mR, mOrientation);
                // getOrientation gives the azimuth in radians from -π to π; once in degrees, the
                // optional declination is added, and the +360 and % 360 fold the result into
                // 0–360. For example, -30° becomes 330°.
                this.azimuth = (float) Math.toDegrees(mOrientation[0]);
                this.azimuth = azimuth + (mUseTrueNorth ? field.getDeclination() : 0);
                this.azimuth = (this.azimuth + azimuthFix + 360) % 360;
                binding.compassView.setAzimuth(this.azimuth);
                binding.compassView.invalidate();
                updateCompassAngle(azimuth);
            }
        }
    }

    /**
     * Set while the arrow is aligned, so the vibration fires once on entering alignment and not on
     * every following event.
     */
    private boolean hover = false;
    private int mColorOnSurface = Color.BLACK;

    private void updateCompassAngle(float headingAngle) {
        // Simplifies to bearing minus heading, cut toward zero by the int cast, so any difference
        // strictly between -1° and 1° counts as aligned. For example, a bearing of 118.5 with a
        // heading of 118.2 or 119.0 gives 0.
        int mQiblaAngle = (int) (360 - (headingAngle + (360 - mBearing)));

        // If the Qibla is in the middle
        if (mQiblaAngle == 0) {
            if (!hover) {
                try {
                    // Any failure to vibrate is ignored, so the alignment feedback cannot stop the
                    // screen from updating.
                    vibrator.vibrate(100);
                } catch (Exception ignored) {
                }
            }
            hover = true;
            binding.arrow1.setColorFilter(Color.GREEN);
        } else {
            hover = false;
            binding.arrow1.setColorFilter(mColorOnSurface);
        }
        binding.degreeText.setText(String.format(mLocale, "%d° %s", (int) headingAngle,
                getDirectName(headingAngle)));
    }

    private void updateMagneticFieldValue(SensorEvent sensorEvent) {
        float xAxis = sensorEvent.values[0];
        float yAxis = sensorEvent.values[1];
        float zAxis = sensorEvent.values[2];

        // Magnitude of the field vector, truncated to whole microtesla. For example, (20, 30, 20)
        // gives √1700 ≈ 41.2, which becomes 41 and falls in the high range.
        int agVal = (int) Math.sqrt(xAxis * xAxis + yAxis * yAxis + zAxis * zAxis);
        // The colour is looked up and the HTML is rebuilt only when the integer value changes,
        // which keeps this work out of most sensor events.
        if (agVal != agAbsVal) {
            agAbsVal = agVal;
            int resultColor = getColor();
            Spanned sp = HtmlCompat.fromHtml(
                    "<a>" + strengthLabel +
                            "</a><font color='" + resultColor + "'> " +
                            agAbsVal + " " + "\u03bcT" + "</font>"
                    , HtmlCompat.FROM_HTML_MODE_LEGACY);
            binding.strengthText.setText(sp);
        }
    }

    private void setupUi() {
        updateCardViewBackgroundColor();
        // The location handler is created first so the card's click and the callbacks always have
        // one to use.
        initLocation();

        // Chooses Arabic or Latin direction abbreviations from the language string resource.
        isArabic = "ar".equalsIgnoreCase(getString(R.string.language));
        strengthLabel = getString(R.string.magnetic_field_label);
        binding.cardView1.setOnClickListener(this);

        var typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(com.google.android.material.R.attr.colorOnPrimary, typedValue, true);
        binding.image1.setColorFilter(typedValue.data);
        // The sensor manager has to exist before initCompassCalibrationDialog, because that method
        // unregisters the listeners through it.
        initSensorManager();
        // Coordinates are loaded before the geomagnetic model and updateUi, so the first bearing
        // and declination use the saved position rather than 0,0.
        initLatLng();

        field = new GeomagneticField(
                (float) mLat,
                (float) mLng,
                (float) mAlt,
                System.currentTimeMillis()
        );
        // The settings sheet calls back on every switch change, which re-applies visibility, true
        // north and the bearing at once.
        updateUi();
        binding.closeImg.setOnClickListener(v -> mActivity.finish());
        binding.settingsImg.setOnClickListener(v -> {
            PrefsDialog prefsDialog = new PrefsDialog(mActivity);
            prefsDialog.setCallback(new PrefsDialog.Callback() {
                @Override
                public void onPrefsChanged() {
                    updateUi();
                }
            });
            prefsDialog.show();
        });

        // Builds the dialog here so getColor, which runs on sensor events after onResume, always
        // has a dialog instance.
        initCompassCalibrationDialog();
    }

    /**
     * Tints the location card with the primary color in enabled and pressed states.
     */
    private void updateCardViewBackgroundColor() {
        // Both states get the same primary colour, so pressing the card does not change its tint.
        int[][] states = {{android.R.attr.state_enabled}, {android.R.attr.state_pressed}};
        int[] colors = {AppTheme.getColorPrimary(), AppTheme.getColorPrimary()};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        ViewCompat.setBackgroundTintList(binding.cardView1, colorStateList);
    }

    @Override
    public void onLocationFinished() {
        // Posts the work to the main thread because it touches views, reschedules prayer alarms
        // for the new location and stores the time of the update.
        mActivity.runOnUiThread(() -> {
            handleLocationChanged();
            PrayerScheduler.schedule(mActivity);

            Settings.getPrefs(mActivity).edit()
                    .putLong("last_location_update_millis", System.currentTimeMillis())
                    .apply();
        });
    }

    @Override
    public void onTimezoneDbFinished() {
        // A new timezone changes prayer times, so alarms, the location text and the status-bar
        // notification are all refreshed.
        mActivity.runOnUiThread(() -> {
            // reschedule the prayer notifications.
            PrayerScheduler.schedule(mActivity);
            updateLocationName();
            ServiceUtils.updatePrayerStatusBar(mActivity, "notification_content_changed");
        });
    }

    @Override
    public void onGeocoderFinished() {
        mActivity.runOnUiThread(this::updateLocationName);
    }

    /**
     * Reads the saved coordinates, with altitude defaulting to 5 when absent. Without latitude or
     * longitude the Qibla overlay and text are hidden and the previous values stay in place.
     */
    private void initLatLng() {
        String latStr, longStr, altStr;
        SharedPreferences prefs = Settings.getPrefs(getContext());
        longStr = prefs.getString("longitude", null);
        latStr = prefs.getString("latitude", null);
        altStr = prefs.getString("altitude", "5");

        if (latStr == null || longStr == null) {
            binding.compassView.setShowQibla(false);
            binding.qiblaDegreeText.setVisibility(View.GONE);
        } else {
            try {
                mLat = Double.parseDouble(latStr);
                mLng = Double.parseDouble(longStr);
                mAlt = Double.parseDouble(altStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the current preferences to the views. The bearing here is computed from whatever
     * coordinates were loaded beforehand, since initLatLng runs last.
     */
    private void updateUi() {
        boolean showQiblaDirection = Settings.showQiblaDirection(mActivity);
        mUseTrueNorth = Settings.useTrueNorth(mActivity);

        binding.qiblaDegreeText.setVisibility(
                showQiblaDirection ? View.VISIBLE : View.GONE
        );
        binding.compassView.setShowQibla(showQiblaDirection);
        updateLocationName();
        updateBearing();
        updateQiblaDirectionInfo();
        initLatLng();
    }

    /**
     * - Show the current location name
     * - Show a message if location is not determined.
     */
    private void updateLocationName() {
        // Returns early when the fragment is detached, since the callbacks can fire after that.
        Context context = getContext();
        if (context == null) return;
        String phoneLongitude = Settings.getPrefs(getContext()).getString("longitude", null);
        String phoneLatitude = Settings.getPrefs(getContext()).getString("latitude", null);

        // Falls back from street name to city name to the "no location" message, treating
        // whitespace-only values as missing.
        if (phoneLongitude != null && phoneLatitude != null) {
            String address = Settings.getPrefs(getContext()).getString("thoroughfare", "");
            if (address.trim().isEmpty()) {
                address = Settings.getPrefs(getContext()).getString("city_name", "");
            }
            if (address.trim().isEmpty()) {
                address = context.getString(R.string.no_location_message);
            }
            binding.locationNameText.setText(address);
        } else {
            binding.locationNameText.setText(R.string.no_location_message);
        }
    }

    /**
     * Show direction info
     */
    private void updateQiblaDirectionInfo() {

        var context = getContext();
        if (context == null)
            return;

        // The bearing is truncated to whole degrees for display.
        String msg = context.getString(R.string.direction_info_message,
                String.format(mLocale, " %d°", (int) mBearing));
        binding.qiblaDegreeText.setText(msg);
    }

    /**
     * Computes the bearing to the Kaaba location (Qibla direction)
     */
    private void updateBearing() {
        // Fixed latitude and longitude used as the destination of the bearing.
        double lat = 21.422502;
        double lng = 39.826190;
        var leg = Utils.computeDistanceAndBearing(
                mLat, mLng, lat, lng);

        mBearing = leg.mInitialBearing;

        // The initial bearing can be negative, so it is moved into 0–360. For example, -10°
        // becomes 350°.
        if (leg.mInitialBearing < 0) {
            mBearing = leg.mInitialBearing + 360;
        }
        // Guarded because this can run when no view exists.
        if (binding != null)
            binding.compassView.setQiblaAngle(mBearing);
    }

    /**
     * Gets an instance of the SensorManager
     * and checks whether a compass sensor is available
     */
    private void initSensorManager() {
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            // A compass is considered supported when at least one magnetometer is listed.
            isCompassSupported = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0;
        }
    }

    private void registerSensorListener() {
        SensorManager sensorManager = mSensorManager;
        // The game delay gives frequent enough updates for a smoothly turning needle.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);
    }

    private void unregisterSensorListener() {
        SensorManager sensorManager = mSensorManager;
        // Listeners are removed per sensor, to mirror the two registrations in
        // registerSensorListener.
        sensorManager.unregisterListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorManager.unregisterListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @Override
    public void onClick(View view) {
        // Tapping the location card starts a location request and shows a spinner with a status
        // message until a finish or failure callback restores the icon.
        if (view.getId() == R.id.cardView1) {
            requestLocation();
            binding.image1.setVisibility(View.GONE);
            binding.progress1.setVisibility(View.VISIBLE);
            binding.locationNameText.setText(R.string.getting_coordinates_message);
        }
    }

    private void initLocation() {
        mLocationHandler = new LocationHandler(mActivity);
        mLocationHandler.setCallBack(this);
    }

    private void requestLocation() {

        // On API 24 and above the request is handed to the launcher and this method returns; the
        // update then starts in the result callback. Below that, it continues only when
        // PermissionUtil reports success.
        if (!PermissionUtil.checkAccessLocationPermission(mActivity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationPermissionRequest.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
                return;
            } else {
                if (!PermissionUtil.requestLocationPermission(getActivity())) {
                    return;
                }
            }
        }
        mLocationHandler.requestLocationUpdate();
    }

    @Override
    public void onLocationFailure() {
        handleLocationRequestFailure();
    }

    private void handleLocationRequestFailure() {
        // Restores the icon in place of the spinner and puts back the saved address or the "no
        // location" message.
        binding.progress1.setVisibility(View.GONE);
        binding.image1.setVisibility(View.VISIBLE);
        updateLocationName();
    }

    /**
     * Reloads the true north and Qibla direction preferences.
     */
    private void initPrefs() {
        // Only the true-north flag is reloaded when there is no view, because everything else here
        // needs the binding.
        mUseTrueNorth = Settings.useTrueNorth(getContext());

        if (binding != null) {
            boolean showQiblaDirection = Settings.showQiblaDirection(getContext());
            binding.compassView.setShowQibla(showQiblaDirection);
            initLatLng();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Ties the menu to the view's lifecycle, so it appears only while the fragment is resumed
        // and is removed along with the view.
        mActivity.addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    private void initCompassCalibrationDialog() {
        // Sensors stay off while the calibration dialog is open; dismissing it turns them back on
        // and re-reads the preference, so a change made while it was open takes effect.
        unregisterSensorListener();
        mCalibrationDialog = new CompassCalibrationDialog();
        mCalibrationDialog.setCallBack(new CompassCalibrationDialog.Callback() {
            @Override
            public void onDismiss() {
                registerSensorListener();
                mShowCalibrationDialog = Settings.getPrefs(mActivity)
                        .getBoolean("show_compass_calibration_dialog", true);
            }
        });
    }

    private void showCompassCalibrationDialog() {
        // If showing the dialog throws, the listeners are registered again so the compass does not
        // stay frozen.
        unregisterSensorListener();
        try {
            mCalibrationDialog.show(getChildFragmentManager(), "CompassCalibrationDialog");
        } catch (Exception e) {
            registerSensorListener();
        }
    }

    /**
     * Bottom sheet with two switches that write the true-north and show-Qibla preferences
     * directly, then notify the fragment.
     */
    @Keep
    private static class PrefsDialog extends BottomSheetDialog
            implements CompoundButton.OnCheckedChangeListener {

        private Callback mCallback;

        public PrefsDialog(@NonNull Context context) {
            super(context);
            init(context);
        }

        @SuppressLint("UseSwitchCompatOrMaterialCode")
        private void init(@NonNull Context context) {
            boolean useTrueNorth = Settings.useTrueNorth(context);
            boolean showQiblaDirection = Settings.showQiblaDirection(context);

            CompassPrefsLayoutBinding binding
                    = CompassPrefsLayoutBinding.inflate(
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            );

            // Initial states are set before the listeners are attached, so filling in the switches
            // does not write preferences or fire the callback.
            binding.trueNorthSwitch.setChecked(useTrueNorth);
            binding.qiblaSwitch.setChecked(showQiblaDirection);
            binding.qiblaSwitch.setOnCheckedChangeListener(this);
            binding.trueNorthSwitch.setOnCheckedChangeListener(this);
            setContentView(binding.getRoot());
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Each switch writes only its own key, and the callback runs after any change so the
            // fragment can re-read both values.
            if (compoundButton.getId() == R.id.qibla_switch) {
                Settings.getPrefs(getContext()).edit()
                        .putBoolean("show_qibla_direction", b)
                        .apply();
            } else if (compoundButton.getId() == R.id.true_north_switch) {
                Settings.getPrefs(getContext()).edit()
                        .putBoolean("use_true_north", b)
                        .apply();
            }
            if (mCallback != null)
                mCallback.onPrefsChanged();
        }

        @Keep
        public interface Callback {
            void onPrefsChanged();
        }

        public void setCallback(Callback callback) {
            this.mCallback = callback;
        }
    }
}
