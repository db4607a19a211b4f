/*
 * Runs one device-location refresh and saves the results to shared preferences.
 * requestLocationUpdate checks Play services and starts LocationHelper. Each fix stores the
 * coordinates and starts a reverse-geocode, and the geocoder callback then asks TimezoneDbApi for
 * zone data at the same coordinates. The timezone result saves zone offsets, a fallback city name
 * and, unless disabled, country-based prayer settings. Two shared finished-flags mark the stages;
 * the listener fires and the progress dialog closes when a stage completes and finds the other
 * already done.
 */
package com.selrelio.hijricalendar.locations;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.helpers.GeocoderHelper;
import com.selrelio.hijricalendar.helpers.LocationHelper;
import com.selrelio.hijricalendar.helpers.TimezoneDbApi;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;

import java.util.List;

public class LocationUpdater implements GeocoderHelper.OnGeoResultListener, TimezoneDbApi.OnResultListener
{
    /**
     * May be any Context. Dialogs are shown only when it is an AppCompatActivity.
     */
    private Context mActivity;
    private SharedPreferences mPrefs;
    private GeocoderHelper mGeocoderHelper;
    private LocationHelper mLocationHelper;
    private TimezoneDbApi mTimezoneDbApi;

    private ProgressDialog mProgressDialog;
    private OnLocationUpdateFinishedListener mOnLocationUpdateFinishedListener;

    /**
     * Kept from the last fix so the timezone request can reuse the coordinates after geocoding.
     */
    private double mLat;
    private double mLng;

    /**
     * Both flags start true so that the first requestLocationUpdate passes its in-progress guard.
     */
    private boolean mGeocoderFinished = true;
    private boolean mGeoNameFinished = true;

    private boolean mShowProgressDialog = true;

    /**
     * Set by onGeoResult and read later by onOffsetResult to decide whether the timezone service's
     * names should replace the missing geocoder names.
     */
    private boolean isGeocoderFailed = false;

    public LocationUpdater(Context context)
    {
        mActivity = context;

        mPrefs = Settings.getPrefs(mActivity);

        init();
    }

    private void init()
    {
        mGeocoderHelper = new GeocoderHelper(mActivity);
        mGeocoderHelper.setOnGeoResultListener(this);

        mTimezoneDbApi = new TimezoneDbApi(mActivity);
        mTimezoneDbApi.setOnResultListener(this);

        initLocationHelper();

        initProgressDialog();
    }

    private void initLocationHelper()
    {
        mLocationHelper = new LocationHelper(mActivity);
        mLocationHelper.setOnLocationChangedListener(new LocationHelper.OnLocationChangedListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                if (location != null)
                {
                    mLat = location.getLatitude();
                    mLng = location.getLongitude();

                    saveLocation(location);

                    mGeocoderHelper.getFromLocation(mLat, mLng);

                }
            }

            @Override
            public void onTimeOut()
            {
                stopProgressDialog();

                // Resets both stages without notifying the listener, so another request can start.
                mGeoNameFinished = mGeocoderFinished = true;
            }
        });
    }

    private void initProgressDialog()
    {
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getString(R.string.getting_coordinates_message));
        // The dialog is not cancelable, so this button is the only way to close it mid-run.
        // Resetting the flags lets requestLocationUpdate accept a new run, and any exception here
        // is ignored.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    stopProgressDialog();

                    mLocationHelper.stopLocationUpdate();

                    mGeoNameFinished = true;
                    mGeocoderFinished = true;
                }
                catch (Exception e)
                { }
            }
        });
        mProgressDialog.setCancelable(false);
    }

    private void saveLocation(Location location)
    {
        mPrefs.edit().putString("longitude", String.valueOf(location.getLongitude())).
                putString("latitude", String.valueOf(location.getLatitude())).apply();

        // Clears the old place names so names from a previous location do not remain beside the
        // new coordinates until a lookup fills them.
        mPrefs.edit().putString("city_name", null).putString("country_name", null).apply();
    }

    private void savePrayerSettings(TimezoneDbApi.TimezoneDbInfo timezoneDbInfo)
    {
        // return if auto prayer calculation is disabled in settings
        if (!mPrefs.getBoolean("auto_prayer_calc_settings", true))
            return;

        int calMethod = PrayerTimeHelper.getCalcMethodByCountryCode(timezoneDbInfo.countryCode);
        int juristic = PrayerTimeHelper.getJuristicByCountryCode(timezoneDbInfo.countryCode);
        // Must hold at least six values, read in order fajr, sunrise, duhur, asr, maghrib and
        // ishaa.
        int[] adjustments = PrayerTimeHelper.getPrayerAdjustmentValuesByCountryCode(timezoneDbInfo.countryCode);

        // All values are stored as strings.
        mPrefs.edit().putString("asr_juristic", "" + juristic).
                putString("prayer_calc_method", "" + calMethod).
                putString("prayer_adjusting_for_higher_latitudes_method", "3").
                putString("adjust_fajr_time", "" + adjustments[0]).
                putString("adjust_sunrise_time", "" + adjustments[1]).
                putString("adjust_duhur_time", "" + adjustments[2]).
                putString("adjust_asr_time", "" + adjustments[3]).
                putString("adjust_maghrib_time", "" + adjustments[4]).
                putString("adjust_ishaa_time", "" + adjustments[5]).
                apply();
    }

    private void saveTimeZoneOffset(TimezoneDbApi.TimezoneDbInfo info)
    {
        // rawOffset and gmtOffset are saved as strings under separate keys.
        mPrefs.edit().
                putString("location_time_zone_id", info.zoneName).
                putString("timezone_offset", String.valueOf(info.rawOffset)).
                putString("dst_offset", String.valueOf(info.gmtOffset)).
                putString("country_code", info.countryCode).
                apply();
    }

    private void showProgressDialog()
    {
        if (mShowProgressDialog)
            mProgressDialog.show();
    }

    private void stopProgressDialog()
    {
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    public void onDestroy()
    {
        // Stops location updates first, then closes the dialog if it is still open.
        mLocationHelper.onDestroy();

        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    @Override
    public void onGeoResult(List addresses)
    {
        // Only the first address is used, and a null or empty list counts as failure.
        isGeocoderFailed = addresses == null || addresses.isEmpty();

        if (addresses != null && !addresses.isEmpty())
        {
            Address address = (Address) addresses.get(0);
            String cityName = address.getLocality();
            String countryName = address.getCountryName();

            mPrefs.edit().putString("city_name", cityName).putString("country_name", countryName).apply();
        }

        mGeocoderFinished = true;
        // Within a normal run the timezone stage is still pending here, so this branch fires only
        // when the flags were reset earlier, for example by the Close button.
        if (mGeoNameFinished)
        {
            if (mOnLocationUpdateFinishedListener != null)
                mOnLocationUpdateFinishedListener.onFinished();
            stopProgressDialog();
        }

        // The timezone lookup runs whether geocoding succeeded or not, because it supplies the
        // fallback names.
        mTimezoneDbApi.setCoordinates(mLat, mLng);
        mTimezoneDbApi.requestTimezoneInfoVIP();
    }

    @Override
    public void onOffsetResult(TimezoneDbApi.TimezoneDbInfo info)
    {
        // A null result saves nothing but still completes the stage, so the run always ends.
        if (info != null)
        {
            if (isGeocoderFailed)
            {
                // An empty city is saved as a single space rather than empty.
                String cityName = TextUtils.isEmpty(info.cityName) ? " " : info.cityName;
                String countryName = info.countryName;
                mPrefs.edit().putString("city_name", cityName).putString("country_name", countryName).apply();
            }
            saveTimeZoneOffset(info);

            savePrayerSettings(info);
        }

        mGeoNameFinished = true;
        // After a normal run the geocoder stage has already finished, so this is where the
        // listener usually fires and the dialog closes.
        if (mGeocoderFinished)
        {
            if (mOnLocationUpdateFinishedListener != null)
                mOnLocationUpdateFinishedListener.onFinished();
            stopProgressDialog();
        }
    }

    public void onStart()
    {
    }

    public void requestLocationUpdate()
    {
        // Returns while either stage is unfinished, which means a run is in progress.
        if (!mGeocoderFinished || !mGeoNameFinished)
            return;

        mGeocoderFinished = false;
        mGeoNameFinished = false;

        int apiAvailabilityCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);

        // Only this branch leaves the flags false. They are restored later by the location
        // callbacks, by the timeout, or by the Close button.
        if (apiAvailabilityCode == ConnectionResult.SUCCESS)
        {
            mLocationHelper.startLocationUpdate();

            if (mActivity instanceof AppCompatActivity)
                showProgressDialog();
        }
        else if (apiAvailabilityCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
        {
            if (mActivity instanceof AppCompatActivity)
            {
                // The error dialog needs an activity, so a plain Context gets no prompt, though
                // the flags are still reset.
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                        (AppCompatActivity) mActivity, apiAvailabilityCode, 0);
                if (dialog != null)
                    dialog.show();
            }

            mGeocoderFinished = true;
            mGeoNameFinished = true;
            stopProgressDialog();
        }
        else
        {
            mGeocoderFinished = true;
            mGeoNameFinished = true;
            stopProgressDialog();
            Toast.makeText(mActivity, R.string.google_play_service_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    public void setOnLocationUpdateFinishedListener(OnLocationUpdateFinishedListener listener)
    {
        mOnLocationUpdateFinishedListener = listener;
    }

    /**
     * Called from onGeoResult or onOffsetResult, whichever finds the other stage already done. It
     * is not called on timeout or when the Close button is pressed.
     */
    public interface OnLocationUpdateFinishedListener
    {
        void onFinished();
    }
}
