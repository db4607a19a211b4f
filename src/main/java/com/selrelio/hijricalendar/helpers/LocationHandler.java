/*
 * Drives a location refresh through a chain of callbacks. A fix from LocationHelper2 is saved and
 * prayers are scheduled, then GeocoderHelper2 reverse-geocodes it, then the timezone service is
 * queried for the same coordinates. Each step stores its results in the shared preferences and
 * reports to the optional CallBack through onLocationFinished, onGeocoderFinished and then
 * onTimezoneDbFinished. mLat and mLng carry the coordinates from the location step to the timezone
 * request, and isGeocoderFailed tells the timezone step whether it must fill in place names. Only
 * requestLocationUpdate shows the progress dialog; a silent update runs the same chain without it.
 */
package com.selrelio.hijricalendar.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.utils.PrayerScheduler;

import java.util.List;

public class LocationHandler implements LocationHelper2.LocationCallback, GeocoderHelper2.OnGeocoderHelperFinishedListener, TimezoneDbApi.OnResultListener {

    private final Context mContext;
    private LocationHelper2 mLocationHelper;
    private GeocoderHelper2 mGeoHelper;
    private SharedPreferences mPrefs;
    private ProgressDialog mProgressDialog;
    private TimezoneDbApi mTimezoneDbApi;
    private CallBack mCallBack;
    /**
     * Written by each geocoder result and read by the timezone result that follows it.
     */
    private boolean isGeocoderFailed = false;
    /**
     * Stay 0 until a non-null location arrives. The timezone request uses whatever values they
     * hold at that moment.
     */
    private double mLat = 0, mLng = 0;

    public LocationHandler(Context context) {
        mContext = context;
        init();
    }

    /**
     * All three helpers report back to this object, and the constructor runs this, so they exist
     * before any request method can be called.
     */
    private void init() {
        mPrefs = Settings.getPrefs(mContext);
        mGeoHelper = new GeocoderHelper2(mContext);
        mGeoHelper.setOnGeocoderHelperFinishedListener(this);
        mLocationHelper = new LocationHelper2(mContext);
        mLocationHelper.setLocationCallback(this);
        mTimezoneDbApi = new TimezoneDbApi(mContext);
        mTimezoneDbApi.setOnResultListener(this);
        initProgressDialog();
    }

    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.getting_coordinates_message));
        // The dialog is not cancelable, so this Close button is the user's only way to dismiss it.
        // It reports failure only if the dialog was still showing, always stops the location
        // helper, and ignores any exception from either step.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.close), (dialog, which) -> {
            try {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    if (mCallBack != null) {
                        mCallBack.onLocationFailure();
                    }
                }
                mLocationHelper.onDestroy();
            } catch (Exception ignored) {
            }
        });
        mProgressDialog.setCancelable(false);
    }

    private void saveLocation(Location location) {
        SharedPreferences prefs = Settings.getPrefs(mContext);
        prefs.edit()
                .putString("longitude", String.valueOf(location.getLongitude()))
                .putString("latitude", String.valueOf(location.getLatitude()))
                .putString("altitude", String.valueOf(location.getAltitude()))
                .apply();
        // City and country names are cleared so old names do not stay attached to the new
        // coordinates. country_code is kept so later steps can fall back to it.
        prefs.edit()
                .remove("city_name")
                .remove("country_name")
                .apply();
    }

    private void savePrayerSettings(TimezoneDbApi.TimezoneDbInfo timezoneDbInfo) {
        // When automatic calculation settings are turned off (the default is on), the stored
        // prayer settings are left unchanged.
        if (!mPrefs.getBoolean("auto_prayer_calc_settings", true))
            return;

        String country_code = mPrefs.getString("country_code", null);
        // If both the result and the preferences lack a country code, null is passed to the
        // PrayerTimeHelper lookups.
        if (TextUtils.isEmpty(timezoneDbInfo.countryCode)) {
            timezoneDbInfo.countryCode = country_code;
        }
        int calcMethod = PrayerTimeHelper.getCalcMethodByCountryCode(timezoneDbInfo.countryCode);
        int asrJuristic = PrayerTimeHelper.getJuristicByCountryCode(timezoneDbInfo.countryCode);
        // The array must have at least six entries, in the order fajr, sunrise, duhur, asr,
        // maghrib, ishaa.
        int[] adjustments = PrayerTimeHelper.getPrayerAdjustmentValuesByCountryCode(timezoneDbInfo.countryCode);

        mPrefs.edit()
                .putString("asr_juristic", "" + asrJuristic)
                .putString("prayer_calc_method", "" + calcMethod)
                .putString("prayer_adjusting_for_higher_latitudes_method", "3")
                .putString("adjust_fajr_time", "" + adjustments[0])
                .putString("adjust_sunrise_time", "" + adjustments[1])
                .putString("adjust_duhur_time", "" + adjustments[2])
                .putString("adjust_asr_time", "" + adjustments[3])
                .putString("adjust_maghrib_time", "" + adjustments[4])
                .putString("adjust_ishaa_time", "" + adjustments[5])
                .apply();
    }

    /**
     * Stores the zone id and both offsets as strings. country_code is taken from the timezone
     * result when it has one.
     */
    private void saveTimeZoneOffset(TimezoneDbApi.TimezoneDbInfo timezoneDbInfo) {
        mPrefs.edit()
                .putString("location_time_zone_id", timezoneDbInfo.zoneName)
                .putString("timezone_offset", String.valueOf(timezoneDbInfo.rawOffset))
                .putString("dst_offset", String.valueOf(timezoneDbInfo.gmtOffset))
                .putString("country_code", TextUtils.isEmpty(timezoneDbInfo.countryCode) ? mPrefs.getString("country_code", null) : timezoneDbInfo.countryCode)
                .apply();
    }

    private void stopProgressDialog() {
        if (mProgressDialog.isShowing()) {
            try {
                // Any exception from dismiss is ignored so the location callback can go on.
                mProgressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void onDestroy() {
        mLocationHelper.onDestroy();
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void onGeocoderFinished(List<Address> addresses) {
        // A null or empty list counts as a failure; on success only the first address is stored.
        isGeocoderFailed = addresses == null || addresses.isEmpty();
        if (!isGeocoderFailed) {
            Address address = addresses.get(0);
            String cityName;
            String cc = address.getCountryCode();
            String cn = address.getCountryName();

            cityName = address.getLocality();

            mPrefs.edit()
                    .putString("city_name", cityName)
                    .putString("country_name", cn)
                    .putString("country_code", cc)
                    .apply();
        }

        // onGeocoderFinished is reported on failure too, and the timezone request always follows,
        // so a failed geocode does not stop the chain.
        if (mCallBack != null)
            mCallBack.onGeocoderFinished();

        mTimezoneDbApi.setCoordinates(mLat, mLng);
        mTimezoneDbApi.requestTimezoneInfoVIP();
    }

    @Override
    public void onLocationReceived(Location location) {
        stopProgressDialog();
        // A null location only closes the dialog: nothing is saved, no callback runs, and neither
        // geocoding nor the timezone step starts.
        if (location != null) {
            mLat = location.getLatitude();
            mLng = location.getLongitude();
            saveLocation(location);
            PrayerScheduler.schedule(mContext);
            Settings.getPrefs(mContext)
                    .edit()
                    .putLong("last_location_update_millis", System.currentTimeMillis())
                    .apply();
            // GeocoderHelper2 drops this request while an earlier lookup is running. That earlier
            // result then saves its own place names, but its timezone request uses the newer mLat
            // and mLng.
            mGeoHelper.requestGeocoder(location);
        }

        if (mCallBack != null && location != null) {
            mCallBack.onLocationFinished();
        }
    }

    @Override
    public void onOffsetResult(TimezoneDbApi.TimezoneDbInfo timezoneDbInfo) {
        if (timezoneDbInfo != null) {
            System.out.println("info.toString() = " + timezoneDbInfo.toString());
            // Fall back to the timezone service's place names when geocoding failed
            if (isGeocoderFailed) {
                // An empty city name is stored as a single space rather than left empty, while the
                // country name is stored as given, even when it is null.
                String cityName = TextUtils.isEmpty(timezoneDbInfo.cityName) ? " " : timezoneDbInfo.cityName;
                String countryName = timezoneDbInfo.countryName;
                mPrefs.edit()
                        .putString("city_name", cityName)
                        .putString("country_name", countryName)
                        .putString("country_code", TextUtils.isEmpty(timezoneDbInfo.countryCode) ? mPrefs.getString("country_code", null) : timezoneDbInfo.countryCode)
                        .apply();
            }
            // The prayer settings come first: they fill an empty country code with the stored
            // one, which the offsets then keep.
            savePrayerSettings(timezoneDbInfo);
            saveTimeZoneOffset(timezoneDbInfo);
        }

        // Reported whether or not a result arrived, so a null result still ends the chain for the
        // caller.
        if (mCallBack != null)
            mCallBack.onTimezoneDbFinished();
    }

    public void requestLocationUpdate() {
        // If the dialog is already visible it is left as it is; the location request is made
        // either way.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        mLocationHelper.requestLocationAndCheckSettings();
    }

    /**
     * Calls requestLocationUpdate instead of requestLocationAndCheckSettings and shows no dialog.
     * Any fix still arrives through the same LocationCallback.
     */
    public void requestSilentLocationUpdate() {
        mLocationHelper.requestLocationUpdate();
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public interface CallBack {
        void onLocationFinished();

        void onLocationFailure();

        void onGeocoderFinished();

        void onTimezoneDbFinished();

    }
}
