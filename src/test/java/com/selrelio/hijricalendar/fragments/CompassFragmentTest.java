/*
 * Drives the app's two compass screens end to end under Robolectric. openCompass stores the screen
 * choice and an optional location, registers fake accelerometer and magnetometer sensors, opens
 * the prayer screen and follows its qibla menu item to the activity that setting selects. turnTo
 * then sends one flat pose many times over, and the tests read the heading text, field strength,
 * total vibration time, dialogs and stored preferences. The sensors are added before any event is
 * sent, because turnTo builds its events from getDefaultSensor.
 */
package com.selrelio.hijricalendar.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.CompassActivity;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.activities.QiblaActivity;
import com.selrelio.hijricalendar.misc.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassFragmentTest {

    /**
     * The test application context that every helper uses for settings, sensors and the vibrator.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The cast is needed because getSystemService returns Object; the shadow of this manager holds
     * the fake sensors and delivers events to the screen's listeners.
     */
    private static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Opens the compass from the prayer screen's menu, with the compass UI setting ("0" or "1"). */
    private static Activity openCompass(String ui, String lat, String lng) {
        // compass_default_ui picks the screen; the coordinates are written only when lat is
        // non-null, so a null lat stores no location and lng is ignored.
        var prefs = Settings.getPrefs(app()).edit().putString("compass_default_ui", ui);
        if (lat != null) prefs.putString("latitude", lat).putString("longitude", lng);
        // commit writes synchronously, so MainActivity sees these values when it is set up.
        prefs.commit();
        // Both sensor types must be present, or getDefaultSensor in turnTo would have nothing to
        // build events for.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // The prayer-times action opens the screen whose menu holds qiblaAction.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).setAction("com.selrelio.action.SHOW_PRAYER_TIMES")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.qiblaAction);
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow and the target is built by hand with that same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        // "0" expects CompassActivity and any other value QiblaActivity; the assertion checks that
        // the app chose the same screen.
        Class<? extends Activity> cls = ui.equals("0") ? CompassActivity.class : QiblaActivity.class;
        assertEquals(cls.getName(), next.getComponent().getClassName());
        Activity compass = Robolectric.buildActivity(cls, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return compass;
    }

    /** A flat phone whose top points at the heading (degrees), in a field of the given strength (μT). */
    private static void turnTo(double heading, float strength) {
        double r = Math.toRadians(heading);
        // The field is split into 0.6 horizontal and 0.8 vertical, so its length equals strength
        // (0.36 + 0.64 = 1). For example, strength 50 gives h = 30 and z = -40, a total of 50 μT.
        float h = strength * 0.6f;
        // The screens smooth the readings (3 % a reading), so a steady pose is sent many times.
        for (int i = 0; i < 200; i++) {
            // Gravity along +z alone describes a phone lying flat and face up.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, 9.8f}).build());
            // x = -h·sin r and y = h·cos r: heading 0 puts the whole horizontal field on +y,
            // toward the phone's top, and heading 90 gives x = -h, y = 0.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    new float[]{(float) (-h * Math.sin(r)), (float) (h * Math.cos(r)), -strength * 0.8f}).build());
        }
        // Runs the UI work that the listeners posted, so the text views are current when they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Total milliseconds of vibration requested so far in this test; 0 means none.
     */
    private static long vibrated() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void qiblaScreenFromCairoTurnsWithTheSensorsAndTrueNorth() {
        // The qibla bearing for Cairo is shown before any sensor event arrives.
        Activity a = openCompass("1", "30.0444", "31.2357");
        assertEquals("The Qibla is at 135° from north", text(a, R.id.qibla_degree_text));
        // 136.5 is close to the 135° qibla, so the heading shows as 136 and the phone vibrates
        // once, for 100 ms in total.
        turnTo(136.5, 50);
        assertEquals("136° SE", text(a, R.id.degree_text));
        assertTrue(text(a, R.id.strengthText).endsWith("50 μT"));
        assertEquals(100, vibrated());

        // The settings icon opens a dialog whose true_north_switch writes the value that
        // Settings.useTrueNorth reads back.
        a.findViewById(R.id.settings_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.true_north_switch).performClick();
        assertTrue(Settings.useTrueNorth(a));
        // The same pose is sent again, so fresh readings use the new setting.
        turnTo(136.5, 50);
        // The declination at Cairo, altitude 5, for the current time; with true north on, the
        // shown heading should be the magnetic heading plus this, within 1° because the text shows
        // whole degrees.
        float declination = new GeomagneticField(30.0444f, 31.2357f, 5, System.currentTimeMillis()).getDeclination();
        // Keeps only the digits before the degree sign; "136° SE" gives 136.
        int shown = Integer.parseInt(text(a, R.id.degree_text).split("°")[0]);
        assertEquals(136.5 + declination, shown, 1.0);
    }

    @Test
    public void compassScreenFromLondonVibratesWhenAligned() {
        // From London the qibla is 118°, and it ends the direction text on the classic compass
        // screen.
        Activity a = openCompass("0", "51.5074", "-0.1278");
        assertTrue(text(a, R.id.direction_info_text).endsWith("The Qibla is at 118° from north"));
        // 100° is 18° off the qibla, so nothing vibrates; 119.5° is within reach, and the total
        // then becomes 100 ms.
        turnTo(100, 50);
        assertEquals("100° E", text(a, R.id.angle_text));
        assertEquals(0, vibrated());
        turnTo(119.5, 50);
        assertEquals("119° SE", text(a, R.id.angle_text));
        assertEquals(100, vibrated());
    }

    @Test
    public void weakFieldOpensTheCalibrationDialogUntilTurnedOff() {
        Activity a = openCompass("1", "30.0444", "31.2357");
        // A 10 μT field is low enough to open the calibration dialog while the strength text still
        // updates.
        turnTo(0, 10);
        assertTrue(text(a, R.id.strengthText).endsWith("10 μT"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A second batch arrives while the dialog shows, and its text1 line then ends with "Low".
        turnTo(0, 10);
        assertTrue(((TextView) dialog.findViewById(R.id.text1)).getText().toString().endsWith("Low"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // After the neutral button, the main looper is idled so its effect is saved:
        // show_compass_calibration_dialog is stored as false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings.getPrefs(a).getBoolean("show_compass_calibration_dialog", true));
        // A 90 μT field is read next. The last assertion passes if the latest dialog is still the
        // old one, or is a newer one that is not showing.
        turnTo(0, 90);
        assertTrue(text(a, R.id.strengthText).endsWith("90 μT"));
        assertFalse(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutAStoredLocationTheQiblaIsHiddenOrMeccaIsAssumed() {
        // With no stored location the qibla screen hides its bearing line and says so in the
        // location name.
        Activity qibla = openCompass("1", null, null);
        assertEquals(View.GONE, qibla.findViewById(R.id.qibla_degree_text).getVisibility());
        assertEquals("Location not set", text(qibla, R.id.location_name_text));
        // The classic compass screen instead falls back to Mecca's coordinates, printed in degrees
        // and minutes.
        Activity compass = openCompass("0", null, null);
        assertTrue(text(compass, R.id.direction_info_text).startsWith("21°23'N 39°51'E"));
    }
}
