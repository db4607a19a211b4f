/*
 * Plain JUnit test of PrayerTime's high-latitude rules in Oslo on the June solstice, when the sun
 * does not sink far enough to reach the Fajr and Isha angles. In the returned array of hours,
 * index 0 is Fajr and index 6 is Isha; index 1 is sunrise and index 4 is sunset.
 */
package com.selrelio.hijricalendar.prayerstimes;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PrayerTimeTest {

    private static double[] osloOnJune21(int highLatitudeRule) {
        PrayerTime p = new PrayerTime();
        p.setCalcMethod(3);
        p.setAdjustHighLats(highLatitudeRule);
        p.setLat(59.9139);
        p.setLng(10.7522);
        p.setTimeZone(2);
        Calendar day = new GregorianCalendar(TimeZone.getTimeZone("Europe/Oslo"));
        day.set(2024, Calendar.JUNE, 21);
        return p.getPrayerTimes(day);
    }

    @Test
    public void aHighLatitudeRuleFillsFajrAndIshaWhenTheSunStaysAboveTheirAngle() {
        double[] none = osloOnJune21(0);
        // Rule 0 applies no adjustment, so both times come back as NaN.
        assertTrue(Double.isNaN(none[0]) && Double.isNaN(none[6]));

        // Angle-based: Fajr is 18/60 and Isha 17/60 of the night before sunrise and after sunset.
        double[] t = osloOnJune21(3);
        // The night length in hours is sunrise plus 24 minus sunset. For example, sunrise 3.9 and
        // sunset 22.7 give 5.2.
        double night = t[1] + 24 - t[4];
        assertTrue(Math.abs(t[1] - t[0] - night * 18 / 60) < 1e-9);
        assertTrue(Math.abs(t[6] - t[4] - night * 17 / 60) < 1e-9);
        // Index 4 may equal index 5; every other step must be strictly later.
        assertTrue(t[0] < t[1] && t[1] < t[2] && t[2] < t[3] && t[3] < t[4] && t[4] <= t[5] && t[5] < t[6]);
    }
}
