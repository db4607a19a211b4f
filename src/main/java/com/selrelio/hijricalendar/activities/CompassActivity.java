/*
 * Shows a qibla compass. The phone's heading, taken from the accelerometer and magnetometer,
 * rotates a compass view. The great-circle bearing from the saved location to the Kaaba is drawn
 * on that view and highlighted when the heading matches it. onCreate reads coordinates from
 * preferences, computes the bearing and fills the location text; onResume registers both sensors,
 * and onPause unregisters them and releases the wake lock. Each sensor event is low-pass filtered
 * into shared arrays, turned into an azimuth, optionally corrected to true north, then passed to
 * the rotation animation and the match check.
 */
package com.selrelio.hijricalendar.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.text.HtmlCompat;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.CompassView;
import com.selrelio.hijricalendar.databinding.ActivityCompassBinding;
import com.selrelio.hijricalendar.helpers.LocationHandler;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.ServiceUtils;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.Locale;
import java.util.Map;

/**
 * <p>Direction activity logic, code for qibla direction screen.
 */

public class CompassActivity extends AppCompatActivity implements SensorEventListener, View.OnClickListener,
        LocationHandler.CallBack {
    
    /**
     * Kaaba coordinates are kept in radians because bearing() takes radians directly.
     */
    private final static double kaabaLat = Math.toRadians(21.4225);
    private final static double kaabaLon = Math.toRadians(39.8262);
    private View dirView;
    private TextView angleText;
    private TextView strengthText;
    private CompassView compassView;
    // current latitude and longitude in radians
    private double mLatInRadians = Math.toRadians(24.4687);
    private double mLonInRadians = Math.toRadians(39.6112);
    private double mLatitude;
    private double mLongitude;
    private double mAltitude;
    /**
     * Qibla bearing in degrees from north, 0..360; it is also printed in the location text, so it
     * must be computed before updateLocationName().
     */
    private double mBearing;
    private ActivityCompassBinding mBinding;
    /**
     * True while the heading is inside the match window, so the vibration fires only on entering
     * it rather than on every sensor event.
     */
    private boolean hover = false;
    private boolean mUseTrueNorth = false;
    private boolean isCompassSupported;
    private Vibrator vibrator;
    private SensorManager mSensorManager;
    /**
     * Built in setLocation() for the current position and time; its declination shifts the azimuth
     * when true north is enabled.
     */
    private GeomagneticField mGeomagneticField;
    private LocationHandler mLocationHandler;
    private PowerManager.WakeLock mWakeLock;
    private SharedPreferences mPrefs;
    private String strengthLabel;
    /**
     * The filtered sensor vectors start at zero, so the filter ramps up over the first events; mR
     * and mI receive the 3x3 rotation and inclination matrices from getRotationMatrix.
     */
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private final float[] mR = new float[9];
    private final float[] mI = new float[9];
    private float azimuth = 0f;
    private float currentAzimuth = 0f;
    private final float[] mOrientation = new float[3];
    /**
     * Last whole-microtesla field strength shown, used to skip text updates when the value has not
     * changed.
     */
    private int agAbsVal = 0;
    private final int redColor = Color.parseColor("#ff0000");
    private final int lowStrengthColor = Color.parseColor("#ffff00");
    private boolean mLastMagnetometerSet = false;
    private boolean mLastAccelerometerSet = false;
    private Locale mTimeLocale;
    private Locale mLocale;
    /**
     * Constant offset added to every azimuth; at zero it has no effect.
     */
    private float azimuthFix = 0;

    /**
     * Created as a field initializer because an activity result launcher must be registered before
     * the activity is started.
     */
    private final ActivityResultLauncher<String[]> locationPermissionRequest =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        onLocationPermissionResult(result);
                    });

    /**
     * Calculate Qibla direction according to current location
     *
     * @param lat1 current latitude in radian
     * @param lon1 current longitude in radian
     * @param lat2 target latitude in radian
     * @param lon2 target longitude in radian
     * @return Angle (Qibla direction), in degrees from north, 0..360
     */
    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        // Initial great-circle bearing, where y and x are the east and north components toward the
        // target. For a point due south of the Kaaba on the same longitude, dLon is 0, so y is 0
        // and x is positive, giving atan2 of 0 and a bearing of 0° (north).
        double dLon = (lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        // atan2 yields -180..180 degrees; adding 360 and taking the remainder maps, for example,
        // -90 to 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     * @param altitude altitude used for the geomagnetic field
     */
    private void setLocation(double lat, double lon, double altitude) {
        mLatInRadians = Math.toRadians(lat);
        mLonInRadians = Math.toRadians(lon);
        mLatitude = lat;
        mLongitude = lon;
        mAltitude = altitude;
        // The field is evaluated at the current time, so its declination matches the location just
        // stored.
        mGeomagneticField = new GeomagneticField((float) mLatitude, (float) mLongitude, (float) mAltitude,
                System.currentTimeMillis());
    }

    private void bindViews() {
        dirView = mBinding.directionView;
        angleText = mBinding.angleText;
        strengthText = mBinding.strengthText;
        compassView = mBinding.compassView;
        // The switch and the compass view are both set from the saved setting, so they agree when
        // the screen opens.
        boolean isQiblaActive = Settings.showQiblaDirection(this);
        mBinding.qiblaSwitch.setChecked(isQiblaActive);
        compassView.setShowQibla(isQiblaActive);
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    private void updateCoordinates() {
        // Uses the given defaults when no coordinates are saved, then recomputes the radians and
        // the geomagnetic field through setLocation.
        setLocation(Preferences.strToDouble(mPrefs, "latitude", 21.3891),
                Preferences.strToDouble(mPrefs, "longitude", 39.8579),
                Preferences.strToDouble(mPrefs, "altitude", 5.0));
    }

    private void initLocationUpdater() {
        mLocationHandler = new LocationHandler(this);
        mLocationHandler.setCallBack(this);
    }

    private void initOnClickListener() {
        mBinding.closeImg.setOnClickListener(this);
        mBinding.qiblaSwitch.setOnClickListener(this);
        mBinding.locationImg.setOnClickListener(this);
    }

    private void updateLocationName() {
        String locationName;
        String cityName = mPrefs.getString("city_name", "");
        String countryName = mPrefs.getString("country_name", "");
        if (TextUtils.isEmpty(cityName)) {
            // no city name saved, show the coordinates instead
            locationName = String.format(Locale.US, "%s",
                    Utils.coordinateToMinutes(Locale.US, mLatitude, mLongitude));
        } else if (!TextUtils.isEmpty(countryName)) {
            locationName = cityName + ", " + countryName;
        } else {
            locationName = cityName;
        }
        // Reads mBearing, so the bearing must be refreshed first; it is truncated, so 135.7 shows
        // as 135°.
        mBinding.directionInfoText.setText(HtmlCompat.fromHtml("<b>" + locationName + "</b><br/>"
                + getString(R.string.direction_info_message, String.format(mTimeLocale, " %d°", (int) mBearing)), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    private void initWakeLock() {
        // Does not re-acquire while the lock is still held, as happens when onResume follows
        // onCreate.
        if (mWakeLock != null && mWakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":compass");
            // The timeout makes the lock lapse by itself after five minutes if onPause never
            // releases it.
            mWakeLock.acquire(5 * 60 * 1000L /*5 minutes*/);
        }
    }

    private void initSensorManager() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (hasSensorService()) {
            // On a device without a magnetometer this stays false, which makes onResume show the
            // not-supported dialog.
            isCompassSupported = !mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).isEmpty();
        }
    }

    private boolean hasSensorService() {
        return mSensorManager != null;
    }

    private void updateBearing() {
        // The bearing runs from the current position to the Kaaba; compassView is null-checked
        // because it is only set in bindViews.
        mBearing = bearing(mLatInRadians, mLonInRadians, kaabaLat, kaabaLon);
        if (compassView != null) {
            compassView.setQiblaAngle(mBearing);
        }
    }

    private void updateCompassAngle(float angle) {
        //for qibla direction
        if ((int) (360.0f - ((360.0 - mBearing) + (angle))) == 0) {
            if (!hover) {
                // Vibrates only on the move into the match; exceptions from the vibrator are
                // swallowed so the display still updates.
                try {
                    vibrator.vibrate(100);
                } catch (Exception ignored) {
                }
            }
            hover = true;
            dirView.setBackgroundColor(Color.GREEN);
        } else {
            hover = false;
            dirView.setBackgroundColor(Color.WHITE);
        }
        // mTimeLocale controls how the digits are written, while the compass letters stay fixed.
        angleText.setText(String.format(mTimeLocale, "%d° %s", (int) angle, getDirectName(angle)));

    }

    private void updateMagneticFieldValue(SensorEvent event) {
        float vSum;
        // The magnitude uses the raw event values, not the filtered vector; for values 30, 0 and
        // 40 it is 50 μT, which is shown in white.
        vSum = event.values[0] * event.values[0] +
                event.values[1] * event.values[1] +
                event.values[2] * event.values[2];
        int agSqrt = (int) Math.sqrt(vSum);
        // Only a change in the whole-number value rewrites the text, which avoids rebuilding the
        // HTML on every event.
        if (agSqrt != agAbsVal) {
            agAbsVal = agSqrt;
            int c = getColor();
            String agLabel = String.format(Locale.US, " %d μT", agAbsVal);
            strengthText.setText(HtmlCompat.fromHtml("<a>" + strengthLabel + "</a>" +
                    "<font color='" + c + "'>" + agLabel + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }

    private int getColor() {
        // Values from 30 to 59 μT are white, 20 to 29 and 60 to 79 are yellow, and anything below
        // 20 or from 80 up is red.
        if ((agAbsVal >= 20 && agAbsVal < 30) || (agAbsVal >= 60 && agAbsVal < 80)) {
            return lowStrengthColor;
        } else if (agAbsVal >= 20 && agAbsVal < 80) {
            return Color.WHITE;
        } else {
            return redColor;
        }
    }

    private String getDirectName(float angle) {
        // Eight 45-degree sectors centred on the compass points, tested with integer bounds. For
        // example, 22.5 passes the first test and returns N, 100 returns E, and 350 returns N from
        // the wrap-around branch.
        if (angle >= 0 && angle < 23) {
            return "N";
        } else if (angle > 22 && angle < 68) {
            return "NE";
        } else if (angle > 67 && angle < 113) {
            return "E";
        } else if (angle > 112 && angle < 158) {
            return "SE";
        } else if (angle > 157 && angle < 203) {
            return "S";
        } else if (angle > 202 && angle < 248) {
            return "SW";
        } else if (angle > 247 && angle < 293) {
            return "W";
        } else if (angle > 292 && angle < 338) {
            return "NW";
        } else if (angle > 337 && angle < 361) {
            return "N";
        } else {
            return "";
        }
    }

    private void rotateCompass() {
        // Shortest signed turn in the range -180..180. Going from 350 to 10 gives ((10 - 350) +
        // 540) % 360 - 180 = 20, so the view turns 20 degrees instead of 340 back. Adding 540
        // keeps the left operand non-negative because both angles lie in 0..360.
        float delta = ((azimuth - currentAzimuth) + 540) % 360 - 180;
        // The angles are negated so the dial turns against the device heading and north stays in
        // place; the pivot is the centre of the view.
        RotateAnimation ra = new RotateAnimation(
                -currentAzimuth,
                -(currentAzimuth + delta),
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        ra.setDuration(500);
        // Fill-after keeps the final angle on screen, and the next animation starts from
        // currentAzimuth, which is set to the new heading just below.
        ra.setFillAfter(true);
        ra.setRepeatCount(0);
        compassView.startAnimation(ra);
        currentAzimuth = azimuth;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_img) {
            finish();
        } else if (id == R.id.qibla_switch) {
            SwitchCompat switchCompat = (SwitchCompat) v;
            boolean isChecked = switchCompat.isChecked();
            // The choice is saved under the same setting that bindViews reads, so it applies the
            // next time the screen opens.
            Settings.getPrefs(this).edit().putBoolean("show_qibla_direction", isChecked).apply();
            compassView.setShowQibla(isChecked);
        } else if (id == R.id.location_img) {
            // From API 24 the launcher asks for both fine and coarse location, and the answer
            // comes back in onLocationPermissionResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationPermissionRequest.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
            } else {
                if (PermissionUtil.requestLocationPermission(this)) {
                    mLocationHandler.requestLocationUpdate();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen is set before super.onCreate so the window is styled before content is
        // attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The locale is applied before inflating so the layout and strings use the chosen
        // language.
        changeLanguage();
        mBinding = ActivityCompassBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        mTimeLocale = Settings.getTimeNumberLocale(this);
        mPrefs = Settings.getPrefs(this);
        initLocationUpdater();
        initWakeLock();
        mBinding.getRoot().setBackgroundColor(Color.BLACK);
        strengthLabel = getString(R.string.magnetic_field_label); // update the magnetic field label
        // Coordinates must be loaded before updateBearing and updateLocationName, which both read
        // them.
        updateCoordinates();
        mUseTrueNorth = Settings.useTrueNorth(this);
        initSensorManager();
        mLocale = Locale.US;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        bindViews();
        initOnClickListener();
        updateBearing();
        compassView.setQiblaAngle(mBearing);
        updateLocationName();
        ViewUtil.loadBanner(this, R.string.compassUnitId);
        // Runs last, once the location handler and preferences are ready.
        handleAutoLocation();
    }

    @Override
    protected void onDestroy() {
        mLocationHandler.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLocationFinished() {
        // Reloads the coordinates from preferences, recomputes the bearing and stores the time
        // that handleAutoLocation compares against. The location text itself is refreshed in
        // onTimezoneDbFinished.
        updateCoordinates();
        updateBearing();
        Settings.getPrefs(this).edit().putLong("last_location_update_millis", System.currentTimeMillis()).apply();
    }

    @Override
    public void onTimezoneDbFinished() {
        // runOnUiThread makes the view update run on the main thread, whichever thread delivers
        // this callback.
        runOnUiThread(() -> {
            updateLocationName();
            ServiceUtils.updatePrayerStatusBar(this, "notification_content_changed");
        });

    }

    @Override
    public void onGeocoderFinished() {
    }

    @Override
    public void onLocationFailure() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so sensor events stop while the screen is
        // paused.
        mSensorManager.unregisterListener(this);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            // Clearing the field lets initWakeLock create a fresh lock on resume.
            mWakeLock = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initWakeLock();
        // SENSOR_DELAY_GAME gives frequent readings for smooth rotation; both sensors share this
        // listener and are told apart by sensor type.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);
        if (!isCompassSupported) {
            String text = getString(R.string.compass_not_supported_message);
            String title = getString(R.string.compass_not_supported_title);
            new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(text)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Fills the angle text with a 0° reading when no compass is available.
            updateCompassAngle(0);
        }
    }

    // Get readings from accelerometer and magnetometer. To simplify calculations,
    // low-pass filtering is used to flat out accelerometer readings, it needs to be
    // based on a strong ground to work it's magic, aka gravity .
    @Override
    public void onSensorChanged(SensorEvent event) {
        // With alpha 0.97 each reading contributes 3 percent: a steady 9.8 m/s² starting from zero
        // gives 0.294 after the first event.
        final float alpha = 0.97F; // Constant for Low-Pass filter .
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                mGravity[0] = alpha * mGravity[0] + (1 - alpha) *
                        event.values[0];
                mGravity[1] = alpha * mGravity[1] + (1 - alpha) *
                        event.values[1];
                mGravity[2] = alpha * mGravity[2] + (1 - alpha) *
                        event.values[2];
                mLastAccelerometerSet = true;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 -
                        alpha) * event.values[0];
                mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 -
                        alpha) * event.values[1];
                mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 -
                        alpha) * event.values[2];
                mLastMagnetometerSet = true;
                updateMagneticFieldValue(event);
            }

            // An orientation is computed only after both sensors have delivered at least one
            // reading; when getRotationMatrix returns false the event is dropped.
            if (mLastAccelerometerSet && mLastMagnetometerSet) {
                if (SensorManager.getRotationMatrix(mR, mI, mGravity,
                        mGeomagnetic)) {
                    SensorManager.getOrientation(mR, mOrientation);
                    //get the orientation values
                    azimuth = (float) (Math.toDegrees(mOrientation[0])); // orientation contains: azimuth, pitch and roll
                    //Fix the angle according to true north
                    if (mUseTrueNorth) {
                        // Adding the declination turns the magnetic heading into a true-north
                        // heading for the stored location.
                        float trueNorth = azimuth + mGeomagneticField.getDeclination();
                        azimuth = trueNorth;
                    }
                    azimuth += azimuthFix;
                    // Adding 360 before the remainder maps the -180..180 azimuth from
                    // getOrientation to 0..360, so -90 becomes 270.
                    azimuth = (azimuth + 360) % 360;
                    rotateCompass();
                    updateCompassAngle(azimuth);
                }
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void handleAutoLocation() {
        // Fifteen minutes in milliseconds; with no saved timestamp the default of 0 always passes
        // the check, so the first opening may trigger an update.
        final int UPDATE_TIME_MILLIS = 15 * 60 * 1000;
        long lastMills = Settings.getPrefs(this).getLong("last_location_update_millis", 0);
        if (lastMills + UPDATE_TIME_MILLIS < System.currentTimeMillis()) {
            boolean autoUpdateLocation = mPrefs.getBoolean("auto_location_update", false);
            boolean hasLocationPermission = PermissionUtil.checkAccessLocationPermission(this);
            // A silent update runs only when auto updates are enabled and permission is already
            // granted; no prompt is shown here.
            if (autoUpdateLocation && hasLocationPermission) {
                mLocationHandler.requestSilentLocationUpdate();
            }
        }
    }

    private void onLocationPermissionResult(Map<String, Boolean> result) {
        // getOrDefault needs API 24, which matches the check in onClick that launches this
        // request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Boolean fineLocationGranted = result.getOrDefault(
                    Manifest.permission.ACCESS_FINE_LOCATION, false);
            Boolean coarseLocationGranted = result.getOrDefault(
                    Manifest.permission.ACCESS_COARSE_LOCATION, false);
            // Either precise or approximate access is enough to start an update; if both are
            // denied, nothing happens.
            if (fineLocationGranted != null && fineLocationGranted) {
                // Precise location access granted.
                mLocationHandler.requestLocationUpdate();
            } else if (coarseLocationGranted != null && coarseLocationGranted) {
                // Approximate location access granted.
                mLocationHandler.requestLocationUpdate();
            }
        }
    }


}
