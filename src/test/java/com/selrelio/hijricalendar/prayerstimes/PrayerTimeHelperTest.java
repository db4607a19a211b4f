/*
 * Robolectric test that prayer times for a stored place follow the daylight-saving state of the
 * date being computed, not the state stored with the place. dhuhr asks PrayerTimeHelper for the
 * given day at noon in New York and formats index 2 of the result as HH:mm in that zone.
 */
package com.selrelio.hijricalendar.prayerstimes;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.selrelio.hijricalendar.misc.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimeHelperTest {

    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

    private static String dhuhr(Context c, int year, int month, int day) {
        Calendar noon = new GregorianCalendar(NEW_YORK);
        // Month is 0-based here, so the Calendar constants are passed; noon keeps the date the
        // same in any zone the helper might use.
        noon.set(year, month, day, 12, 0, 0);
        Date[] times = PrayerTimeHelper.getPrayerTimesByDate(c, noon.getTime());
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(NEW_YORK);
        return format.format(times[2]);
    }

    @Test
    public void daylightSavingTimeIsJudgedForTheComputedDate() {
        Context c = RuntimeEnvironment.getApplication();
        // New York looked up in winter: both stored offsets are standard time.
        Preferences.getPrefs(c).edit().putString("latitude", "40.7128").putString("longitude", "-74.006")
                .putString("location_time_zone_id", "America/New_York").putString("timezone_offset", "-5.0")
                .putString("dst_offset", "-5.0").putString("prayer_calc_method", "2").apply();
        // In July New York is on daylight time (UTC-4), so Dhuhr shows almost an hour later on the
        // clock than in January, 13:01 against 12:02, even though both stored offsets are -5.0.
        assertEquals("13:01", dhuhr(c, 2024, Calendar.JULY, 7));
        assertEquals("12:02", dhuhr(c, 2024, Calendar.JANUARY, 7));
    }
}
