/*
 * Fetches one device location fix through the fused location provider after confirming the
 * location settings, and reports either that fix or a time-out to a single listener.
 * startLocationUpdate checks the settings asynchronously, then starts updates and arms a 60-second
 * time-out on the context's main looper. The first location result or TimeOutRunnable, whichever
 * comes first, removes the updates and sets mIsFinished back to true. mIsFinished is the shared
 * busy flag that stops a second request from starting while one is running.
 */
package com.selrelio.hijricalendar.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.selrelio.hijricalendar.utils.PermissionUtil;

public class LocationHelper {
    private final Context mActivity;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private OnLocationChangedListener mOnLocationChangedListener;
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * True while idle. A start is accepted only then, and the flag goes false only once updates
     * are actually requested.
     */
    private boolean mIsFinished = true;

    private final TimeOutRunnable mTimeOutRunnable = new TimeOutRunnable();
    private final Handler mHandler;

    private final long mTimeOutMillis = 1000L * 60L;

    public LocationHelper(Context activity) {
        mActivity = activity;
        initLocationApi();
        // Time-out callbacks are posted here, so they run on the context's main thread.
        mHandler = new Handler(activity.getMainLooper());

    }

    private void initLocationApi() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);

            }

            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Stopping first makes the request one-shot: later results are not delivered, and
                // the pending time-out is cancelled, so onTimeOut never follows a delivered fix.
                stopLocationUpdate();
                Location lastLocation = locationResult.getLastLocation();
                if (mOnLocationChangedListener != null) {
                    mOnLocationChangedListener.onLocationChanged(lastLocation);
                }
            }
        };

        // Asks for high-accuracy fixes at a 5000 ms interval, though only the first result is
        // used.
        mLocationRequest = new LocationRequest.Builder(5000)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY).build();

        mLocationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest).
                addLocationRequest(mLocationRequest).build();

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mActivity);
    }

    public void onDestroy() {
        mHandler.removeCallbacks(mTimeOutRunnable);
        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
    }

    public void setOnLocationChangedListener(OnLocationChangedListener listener) {
        mOnLocationChangedListener = listener;
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdate() {
        // A request is already running, so the call is ignored rather than starting a second one.
        if (!mIsFinished) {
            return;
        }
        Task<LocationSettingsResponse> locationSettingsResponseTask = LocationServices
                .getSettingsClient(mActivity)
                .checkLocationSettings(mLocationSettingsRequest);

        locationSettingsResponseTask.addOnSuccessListener(locationSettingsResponse -> {
            // mIsFinished is checked again because two start calls made before the settings check
            // completes both pass the first guard; only the first success to arrive starts
            // updates. Without permission nothing starts and the listener gets no call.
            if (PermissionUtil.checkAccessLocationPermission(mActivity) && mIsFinished) {
                mIsFinished = false;
                mHandler.postDelayed(mTimeOutRunnable, mTimeOutMillis);
                // Success listeners added without an executor run on the main thread, so
                // Looper.myLooper() is the main looper here and results arrive on it.
                mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            }
        });

        locationSettingsResponseTask.addOnFailureListener(e -> {
            // Only resolvable settings failures are handled, and only when the context is an
            // activity that can host the dialog. Any other failure ends with no listener call.
            if (e instanceof ResolvableApiException) {
                if (mActivity instanceof AppCompatActivity) {
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // The user's answer goes to the activity under request code 60. Updates
                        // start only if startLocationUpdate is called again afterwards.
                        resolvable.startResolutionForResult((AppCompatActivity) mActivity,
                                60);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    public void stopLocationUpdate() {
        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        mIsFinished = true;
        mHandler.removeCallbacks(mTimeOutRunnable);
    }

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location);

        void onTimeOut();
    }

    /**
     * Runs once, mTimeOutMillis after updates start, unless a fix or stopLocationUpdate cancelled
     * it. It ends the request like stopLocationUpdate and then reports onTimeOut.
     */
    private class TimeOutRunnable implements Runnable {

        @Override
        public void run() {
            mIsFinished = true;
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            if (mOnLocationChangedListener != null) {
                mOnLocationChangedListener.onTimeOut();
            }
        }
    }
}
