/*
 * Gets a location from the platform LocationManager by asking the GPS and network providers at the
 * same time and passing fixes to one LocationCallback. requestLocationUpdate registers one
 * listener per usable provider and posts a 60-second time-out. Each listener removes itself after
 * its first fix and marks its provider finished. A network fix is passed on only if no GPS fix has
 * arrived yet, and a GPS fix is passed on unless it has the same coordinates as the network fix,
 * so the callback can fire twice for one request. The time-out, both providers being off and
 * missing permission all report null.
 */
package com.selrelio.hijricalendar.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.selrelio.hijricalendar.Dialogs;
import com.selrelio.hijricalendar.utils.PermissionUtil;

public class LocationHelper2 {
    private final Context mContext;
    private final LocationManager mManager;

    private boolean mHasGps;
    private boolean mHasNetwork;
    /**
     * Each finished flag is true while its provider is idle. A new request starts only when both
     * are true.
     */
    private boolean mGpsLocationFinished = true;
    private boolean mNetworkLocationFinished = true;
    /**
     * Set by a GPS fix. It stops a later network fix from being delivered after the GPS one.
     */
    private boolean mGpsLocationReceived =false;

    private LocationCallback mLocationCallback;

    private Location mGpsLocation;
    private Location mNetworkLocation;

    public LocationHelper2(Context context) {
        mContext = context;
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mHasGps = mManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mHasNetwork = mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Compares latitude and longitude exactly as doubles. If either location is null they count as
     * different.
     */
    private boolean isEqualLocation(Location location1, Location location2){
        return location1 != null
                && location2!=null
                && location1.getLatitude() == location2.getLatitude()
                && location1.getLongitude() == location2.getLongitude();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fires only while at least one provider is still pending, and resets every flag so the next
     * request can start. A network fix alone does not cancel it while GPS is waiting, so the
     * callback can get null after a delivered network fix.
     */
    private final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            System.out.println( "Time  out");
            mManager.removeUpdates(mGpsLocationListener);
            mManager.removeUpdates(mNetworkListener);
            mGpsLocationFinished = true;
            mNetworkLocationFinished = true;
            mGpsLocationReceived = false;
            if(mLocationCallback!=null){
                mLocationCallback.onLocationReceived(null);
            }
        }
    };

    private final long timeOutMillis = 1000L * 60L;

    private final android.location.LocationListener mGpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            mGpsLocation = location;
            mGpsLocationFinished = true;
            mGpsLocationReceived = true;
            mManager.removeUpdates(this);
            // Both providers are done, so the time-out is no longer needed.
            if (mNetworkLocationFinished) {
                handler.removeCallbacks(timeOutRunnable);
            }
            if (mLocationCallback != null) {
                // Example: a network fix at 21.4, 39.8 is delivered first. A later GPS fix at
                // exactly 21.4, 39.8 is dropped, and any other GPS value is delivered as a second
                // result. If GPS answers first, mNetworkLocation is still null, so the fix is
                // delivered.
                if(!isEqualLocation(mGpsLocation, mNetworkLocation)){
                    mLocationCallback.onLocationReceived(location);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private final android.location.LocationListener mNetworkListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            mNetworkLocation = location;
            mNetworkLocationFinished = true;
            mManager.removeUpdates(this);
            // Both providers are done, so the time-out is no longer needed.
            if (mGpsLocationFinished) {
                handler.removeCallbacks(timeOutRunnable);
            }
            // Once GPS has answered, a late network fix is stored but not delivered.
            if(!mGpsLocationReceived){
                if(mLocationCallback != null){
                    mLocationCallback.onLocationReceived(location);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Resetting the flags lets a later requestLocationUpdate start again.
     */
    public void onDestroy(){
        handler.removeCallbacks(timeOutRunnable);
        if(mManager!=null){
            mManager.removeUpdates(mGpsLocationListener);
            mManager.removeUpdates(mNetworkListener);
            mNetworkLocationFinished = true;
            mGpsLocationFinished = true;
            mGpsLocationReceived = false;
        }
    }

    public void requestLocationAndCheckSettings() {
        mHasGps = mManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mHasNetwork = mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!mHasGps && !mHasNetwork) {
            // When both providers are off, the user sees an alert and the callback gets null at
            // once, without waiting for the time-out.
            Dialogs.getLocationOffAlertDialog(mContext).show();
            if (mLocationCallback != null) {
                mLocationCallback.onLocationReceived(null);
            }
        }else{
            requestLocationUpdate();
        }
    }

    public void requestLocationUpdate() {
        // While a request is pending this call does nothing.
        if (mGpsLocationFinished && mNetworkLocationFinished) {
            if (mManager == null) {
                if (mLocationCallback != null) {
                    mLocationCallback.onLocationReceived(null);
                }
                return;
            }
            // Clearing both fixes keeps the GPS equality check from matching a fix left over from
            // an earlier request.
            mGpsLocation = null;
            mNetworkLocation = null;

            boolean hasCoarseLocationPermission = PermissionUtil.checkAccessCoarseLocationPermission(mContext);
            boolean hasFineLocationPermission = PermissionUtil.checkAccessFineLocationPermission(mContext);
            // Either permission is enough to start. With only coarse permission, GPS is skipped
            // below.
            if (!hasCoarseLocationPermission && !hasFineLocationPermission) {
                if(mLocationCallback!=null){
                    mLocationCallback.onLocationReceived(null);
                }
                return;
            }
            mGpsLocationFinished = false;
            mNetworkLocationFinished = false;
            mGpsLocationReceived = false;

            // Posted before the providers are checked, so a request that ends up registering no
            // listener still reports null after 60 seconds.
            handler.postDelayed(timeOutRunnable, timeOutMillis);

            mHasGps = mManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            mHasNetwork = mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // GPS needs fine permission. Otherwise GPS is marked finished at once and only the
            // network result counts.
            if(mHasGps && hasFineLocationPermission){
                // The listener is called on the calling thread's looper, so this must run on a
                // thread that has one, such as the main thread. The minimum time is 5000 ms and
                // the minimum distance is 0.
                mManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, mGpsLocationListener);
            }else {
                mGpsLocationFinished = true;
            }

            if(mHasNetwork){
                mManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, mNetworkListener);
            }else {
                mNetworkLocationFinished = true;
            }
        }
    }

    public void setLocationCallback(LocationCallback callback){
        mLocationCallback = callback;
    }

    public interface LocationCallback{
        void onLocationReceived(Location location);
    }
}
