/*
 * On the request_location_update broadcast, and only while travel mode is enabled in settings,
 * starts a silent location lookup and reschedules prayer alarms when it completes. The
 * LocationHandler is kept in a field because its callbacks arrive later, and onTimezoneDbFinished
 * needs its context for PrayerScheduler.
 */
package com.selrelio.hijricalendar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrelio.hijricalendar.helpers.LocationHandler;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.PrayerScheduler;

public class LocationUpdateReceiver extends BroadcastReceiver implements LocationHandler.CallBack {
    private LocationHandler mLocationHandler;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"request_location_update".equals(action)) {
            return;
        }

        if (!Settings.getPrefs(context).getBoolean("enable_travel_mode", false)) {
            // travel mode is not enabled
            return;
        }

        mLocationHandler = new LocationHandler(context);
        mLocationHandler.setCallBack(this);
        mLocationHandler.requestSilentLocationUpdate();
    }

    @Override
    public void onLocationFinished() {
        System.out.println("LocationUpdateReceiver->onLocationFinished");
    }

    @Override
    public void onLocationFailure() {

    }

    @Override
    public void onGeocoderFinished() {

    }

    /**
     * Prayer times are rescheduled only after the time zone lookup finishes, not after the
     * location fix alone.
     */
    @Override
    public void onTimezoneDbFinished() {
        PrayerScheduler.schedule(mLocationHandler.getContext());
    }

}
