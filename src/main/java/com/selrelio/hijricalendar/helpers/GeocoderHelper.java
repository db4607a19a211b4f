/*
 * Runs Android Geocoder lookups off the main thread with AsyncTask, either from a place name or
 * from coordinates. onPostExecute hands the resulting address list to a single OnGeoResultListener
 * on the main thread. Each call starts a new task, so several lookups can run at once and their
 * results arrive in the order they finish. The coordinate lookup checks network connectivity when
 * its task is created, and when offline it builds a synthetic address instead of calling the
 * geocoder.
 */
package com.selrelio.hijricalendar.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.selrelio.hijricalendar.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderHelper {

    private final Context mContext;
    private Geocoder mGeocoder;
    private OnGeoResultListener mOnGeoResultListener;

    public GeocoderHelper(Context context) {
        mContext = context;
        Locale loc = Locale.getDefault();
        mGeocoder = new Geocoder(mContext, loc);
    }

    public GeocoderHelper(Context context, Locale loc) {
        mContext = context;
        mGeocoder = new Geocoder(context, loc);
    }

    /**
     * Latitude goes first and longitude second, because LocationAsync reads them back by index.
     */
    public void getFromLocation(double latitude, double longitude) {
        new LocationAsync().execute(latitude, longitude);
    }

    public void getFromLocationName(String name) {
        new NameAsync().execute(name);
    }

    public void setOnGeoResultListener(OnGeoResultListener onGeoResultListener) {
        mOnGeoResultListener = onGeoResultListener;
    }

    public interface OnGeoResultListener {
        void onGeoResult(List<Address> addresses);
    }

    private class NameAsync extends AsyncTask<String, Void, List<Address>> {
        @Override
        protected List<Address> doInBackground(String... strings) {
            List<Address> addresses;
            try {
                String name = strings[0];
                addresses = mGeocoder.getFromLocationName(name, 5);
            } catch (IOException e) {
                addresses = null;
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);

            if (mOnGeoResultListener != null) {
                mOnGeoResultListener.onGeoResult(addresses);
            }
        }
    }

    private class LocationAsync extends AsyncTask<Double, Void, List<Address>> {

        private final boolean connected;

        /**
         * Connectivity is checked here, on the thread that creates the task, and a null context
         * counts as connected.
         */
        LocationAsync() {
            boolean netConnection = true;
            if (mContext != null)
                netConnection = Utils.isNetworkConnected(mContext);

            connected = netConnection;
        }

        @Override
        protected List<Address> doInBackground(Double... SinglePosition) {
            List<Address> addresses = null;
            double latitude, longitude;
            latitude = SinglePosition[0];
            longitude = SinglePosition[1];

            if (!connected) {
                // Offline: return a single address labelled with the rounded coordinates
                Address address = new Address(Locale.getDefault());
                address.setLatitude(latitude);
                address.setLongitude(longitude);

                // The .## pattern keeps at most two decimals, drops trailing zeros and uses the
                // default locale's separator. For example, 21.4225 and 39.8262 give 21.42/39.83.
                DecimalFormat decimalFormat = new DecimalFormat(".##");
                String format = decimalFormat.format(latitude) + "/" + decimalFormat.format(longitude);
                address.setLocality(format);
                addresses = new ArrayList<>();
                addresses.add(address);
            } else {
                try {
                    // Online, up to five addresses are requested. An IOException leaves the list
                    // null, and the listener then receives that null.
                    addresses = mGeocoder.getFromLocation(latitude, longitude, 5);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);

            if (mOnGeoResultListener != null) {
                mOnGeoResultListener.onGeoResult(addresses);
            }
        }
    }


}
