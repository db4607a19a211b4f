/*
 * Robolectric tests of how a device location fix becomes stored place, time-zone and
 * prayer-calculation settings. Before each test LocationHosts.start is called and fine location is
 * granted, and after each test the device zone is put back, because two tests change it. A fix
 * arrives in one of two ways: by opening the prayer screen, where locateFromPrayerScreen feeds the
 * screen's geocoder a reply, or by time ticks sent to the prayer status bar service. Looping.until
 * then waits for a marker preference to appear. The results are read back from SharedPreferences,
 * the chip row, the shown times and the alarms recorded by ShadowAlarmManager.
 */
package com.selrelio.hijricalendar.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrelio.hijricalendar.PrayerScreens;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.services.PrayerStatusBarService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import localhosts.LocationHosts;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Preferences.getPrefs(app);
    /**
     * This is captured when the test object is built, before any test changes the default, so
     * restoreZone can put back the zone the run started with.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        LocationHosts.start(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Opens the prayer screen for the first time, which asks for the location; the device answers. */
    private MainActivity locateFromPrayerScreen(Location fix, Address address) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction("com.selrelio.action.SHOW_PRAYER_TIMES")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The handler and its geocoder are private fields of the fragment in the container and of
        // its geo helper, so they are reached by reflection; renaming mLocationHandler, mGeoHelper
        // or geocoder breaks this helper.
        Object handler = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.container), "mLocationHandler");
        Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(handler, "mGeoHelper"), "geocoder");
        // The reverse lookup answers with the given address, so the city and country stored later
        // come from it.
        shadowOf(geocoder).setFromLocation(List.of(address));
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The update runs off the main thread, so the main looper is idled until timezone_offset
        // is present, and only then are the results read.
        Looping.until(() -> prefs.contains("timezone_offset"));
        return main;
    }

    private static String timesShown(MainActivity main) {
        // The rows and the text of the second child of the card's first child are joined into one
        // string, so two screens can be compared with a single equality.
        ViewGroup card = (ViewGroup) ((ViewGroup) main.findViewById(R.id.next_prayer_card)).getChildAt(0);
        return PrayerScreens.rows(main) + " " + ((TextView) card.getChildAt(1)).getText();
    }

    /**
     * Only the locality and the country code are set; the tests read them back as city_name and
     * country_code.
     */
    private static Address address(String city, String countryCode) {
        Address address = new Address(java.util.Locale.US);
        address.setLocality(city);
        address.setCountryCode(countryCode);
        return address;
    }

    @Test
    public void prayerScreenStoresTheFixPlaceZoneAndPrayerSettings() throws Exception {
        // The screen first shows Makkah's default coordinates in the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
        MainActivity main = locateFromPrayerScreen(fix(21.4225, 39.8262), address("Mecca", "SA"));

        assertEquals("21.4225", prefs.getString("latitude", null));
        assertEquals("39.8262", prefs.getString("longitude", null));
        assertEquals("Mecca", prefs.getString("city_name", null));
        assertEquals("SA", prefs.getString("country_code", null));
        // The stored zone comes from the fix, not from the device's Cairo zone. Riyadh is UTC+3
        // with no daylight saving, so timezone_offset and dst_offset are both 3.0.
        assertEquals("Asia/Riyadh", prefs.getString("location_time_zone_id", null));
        assertEquals("3.0", prefs.getString("timezone_offset", null));
        assertEquals("3.0", prefs.getString("dst_offset", null));
        // Method 4 and Asr 0 are the values expected for SA. The travel-mode test expects method 2
        // and Asr 1 for GB.
        assertEquals("4", prefs.getString("prayer_calc_method", null));
        assertEquals("0", prefs.getString("asr_juristic", null));
        // The chip row names the place, and the next prayer's alarm is armed for it.
        TextView currentChip = main.findViewById(R.id.place_chip_group).findViewWithTag(-1);
        assertEquals("Mecca", currentChip.getText().toString());
        // The list and the next-prayer card show the place's times, as the screen opened anew does.
        assertEquals(timesShown(PrayerScreens.openPrayers()), timesShown(main));
        assertTrue(nextPrayerAlarmIsArmed(main));
    }

    /**
     * Computes the next prayer from the stored settings and checks that some scheduled alarm fires
     * at exactly that millisecond.
     */
    private boolean nextPrayerAlarmIsArmed(Context context) {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // After the last prayer of the day, the next one is tomorrow's first.
        Date next = PrayerTimeHelper.getNextPrayerDate(PrayerTimeHelper.getPrayerTimes(app));
        // getNextPrayerDate gives null when no prayer is left today. In that case index 0 of
        // tomorrow's times is used, with tomorrow taken as now plus 86400000 ms, which is one day.
        if (next == null) {
            next = PrayerTimeHelper.getPrayerTimesByDate(app, new Date(System.currentTimeMillis() + 86400000L))[0];
        }
        long expected = next.getTime();
        return alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.triggerAtTime == expected);
    }

    @Test
    public void travelModeTickUpdatesThePlaceWithNamesAndCountryRulesFromTheTimeZoneHost() throws Exception {
        // The prayer status bar runs; with Travel mode off, a tick over a stale stamp asks for no fix.
        prefs.edit().putLong("last_location_update_millis", 0).apply();
        PrayerStatusBarService service = Robolectric.buildService(PrayerStatusBarService.class).create().startCommand(0, 1).get();
        // TIME_TICK is the broadcast the running service reacts to; the request count is read
        // after idling the looper.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(0, locationRequests());
        // Travel mode on just after a fix; once the interval has passed, one tick asks, and the next waits for it.
        prefs.edit().putLong("last_location_update_millis", System.currentTimeMillis()).putBoolean("enable_travel_mode", true).apply();
        assertEquals(0, locationRequests());
        // Moving the stamp back 16 minutes puts it past the interval. Two ticks must still give a
        // cumulative count of one, so the second tick must not ask again while the first request
        // is pending.
        prefs.edit().putLong("last_location_update_millis", System.currentTimeMillis() - 16 * 60000L).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(1, locationRequests());
        // The geocoder finds nothing here (Robolectric's default), so the host's names are kept. Robolectric hands
        // the receiver the sender's context, whose location and alarm services are the service's own.
        shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(fix(51.5072, -0.1276));
        Looping.until(() -> prefs.contains("location_time_zone_id"));

        assertEquals("London", prefs.getString("city_name", null));
        assertEquals("GB", prefs.getString("country_code", null));
        assertEquals("Europe/London", prefs.getString("location_time_zone_id", null));
        // The expected dst_offset is London's offset in hours at this moment: getOffset gives
        // milliseconds, divided by 3.6e6 per hour. For example, 3600000 in summer gives 1.0, and 0
        // in winter gives 0.0.
        double offset = TimeZone.getTimeZone("Europe/London").getOffset(System.currentTimeMillis()) / 3.6e6;
        assertEquals(String.valueOf(offset), prefs.getString("dst_offset", null));
        // timezone_offset holds London's standard offset, 0.0, in either season.
        assertEquals("0.0", prefs.getString("timezone_offset", null));
        // Country table: Great Britain calculates by method 2 with the Hanafi Asr (1).
        assertEquals("2", prefs.getString("prayer_calc_method", null));
        assertEquals("1", prefs.getString("asr_juristic", null));
        assertTrue(nextPrayerAlarmIsArmed(service));
    }

    /**
     * Idles the main looper so that broadcasts the service posted are recorded, then counts every
     * request_location_update sent so far in the test; the total is cumulative, not per tick.
     */
    private long locationRequests() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "request_location_update".equals(i.getAction())).count();
    }

    @Test
    public void withNoTimeZoneAnswerTheDeviceZoneAndTheGeocodedCountryAreUsed() throws Exception {
        // When the time-zone host gives no answer, this device zone is what the test expects to be
        // stored.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Karachi"));
        // Port 1 on this machine does not answer.
        prefs.edit().putString("timezonedb_api_url", "http://127.0.0.1:1").putString("timezonedb_vip_url", "http://127.0.0.1:1").apply();
        locateFromPrayerScreen(fix(24.8607, 67.0011), address("Karachi", "PK"));

        assertEquals("Karachi", prefs.getString("city_name", null));
        // Asia/Karachi and 5.0 come from the device zone set above, because both time-zone URLs
        // point at a port that does not answer.
        assertEquals("Asia/Karachi", prefs.getString("location_time_zone_id", null));
        assertEquals("5.0", prefs.getString("timezone_offset", null));
        // The country code comes from the geocoded address; PK is expected to give method 1 and
        // Asr 1.
        assertEquals("PK", prefs.getString("country_code", null));
        assertEquals("1", prefs.getString("prayer_calc_method", null));
        assertEquals("1", prefs.getString("asr_juristic", null));
    }
}
