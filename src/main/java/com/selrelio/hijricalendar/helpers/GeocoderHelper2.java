/*
 * Runs one Geocoder lookup at a time on a plain background thread and posts the result to the main
 * thread. mFinished acts as a shared gate: a request made while it is false is dropped, not
 * queued, and the worker sets it back to true on success and on IOException. Name lookups ask for
 * up to five addresses and coordinate lookups for one.
 */
package com.selrelio.hijricalendar.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderHelper2 {

    private final Geocoder geocoder;
    private Context mActivity;
    private boolean mFinished = true;
    private OnGeocoderHelperFinishedListener mOnGeocoderHelperFinishedListener;

    public GeocoderHelper2(Context activity) {
        mActivity = activity;
        geocoder = new Geocoder(activity, Locale.getDefault());
    }

    /**
     * Returns without any callback while an earlier lookup is still running, so the caller cannot
     * tell that the request was skipped.
     */
    public void requestGeocoder(double lat, double lng) {
        if (mFinished) {
            mFinished = false;
            new Thread(new GeocoderThread(lat, lng)).start();
        }
    }

    public void requestGeocoder(Location location) {
        requestGeocoder(location.getLatitude(), location.getLongitude());
    }

    public void requestGeocoder(String name) {
        if (mFinished) {
            mFinished = false;
            new Thread(new GeocoderThread(name)).start();
        }
    }

    public void setOnGeocoderHelperFinishedListener(OnGeocoderHelperFinishedListener onGeocoderHelperFinishedListener) {
        mOnGeocoderHelperFinishedListener = onGeocoderHelperFinishedListener;
    }

    public interface OnGeocoderHelperFinishedListener {
        void onGeocoderFinished(List<Address> addresses);
    }

    /**
     * A null mName selects the coordinate lookup. The name constructor leaves mLat and mLng at 0,
     * and they go unused.
     */
    private class GeocoderThread implements Runnable {

        private double mLat;
        private double mLng;
        private String mName;

        public GeocoderThread(double lat, double lng) {
            mLat = lat;
            mLng = lng;
            mName = null;
        }

        public GeocoderThread(String name) {
            mName = name;

        }

        @Override
        public void run() {
            try {
                List<Address> addresses;
                if (mName != null) {
                    addresses = geocoder.getFromLocationName(mName, 5);
                } else {
                    // Only the first reverse-geocoding match is requested, so the listener gets at
                    // most one address here.
                    addresses = geocoder.getFromLocation(mLat, mLng, 1);
                }
                if (mOnGeocoderHelperFinishedListener != null) {
                    // Success is posted to the UI thread, for an activity's context and a
                    // receiver's alike.
                    new Handler(Looper.getMainLooper()).post(() -> mOnGeocoderHelperFinishedListener.onGeocoderFinished(addresses));
                }
                // This runs after the post is queued, so the listener may run either before or
                // after the gate reopens.
                mFinished = true;
            } catch (IOException e) {
                // On IOException the listener is called with null, posted to the UI thread as well.
                e.printStackTrace();
                mFinished = true;
                if (mOnGeocoderHelperFinishedListener != null) {
                    new Handler(Looper.getMainLooper()).post(() -> mOnGeocoderHelperFinishedListener.onGeocoderFinished(null));
                }
            }
        }
    }
}
