package com.selrelio.hijricalendar;

import android.app.AlarmManager;
import android.app.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The tests' application (robolectric.properties). Robolectric keeps static fields between tests of
 * one sandbox, so LocalBroadcastManager's singleton would hand this test's broadcasts to receivers
 * that activities of earlier tests left registered: each test starts with a new one.
 * ShadowAlarmManager sets the default zone back, after each test, to the one it saw when first
 * loaded; loading it here, before a test changes the zone, keeps that the machine's zone.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        getSystemService(AlarmManager.class);
    }
}
