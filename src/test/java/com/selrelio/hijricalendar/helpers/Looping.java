package com.selrelio.hijricalendar.helpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until work from other threads (geocoder, time-zone host) has arrived. */
public class Looping {
    public static void until(BooleanSupplier done) throws InterruptedException {
        // The time-zone host reads its zone boundaries once, which takes up to a minute here.
        for (long end = System.currentTimeMillis() + 120_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
