/*
 * Checks that splitting a weekly series that has a COUNT divides the count between the part before
 * the split and the part from the split occurrence on, working in the event's own zone.
 */
package com.selrelio.hijricalendar.utils;

import static org.junit.Assert.assertEquals;

import com.selrelio.hijricalendar.calendar.CEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CEventUtilTest {

    /**
     * Captured when the test object is made, before the test changes the default zone, and put
     * back afterwards.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void splittingACountedSeriesSharesTheCount() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"));
        long start = 1772694000000L; // Thursday 2026-03-05 10:00
        long week = 7 * 86400000L;
        CEvent event = new CEvent();
        event.setStartTime(start);
        event.setEndTime(start + 3600000L);
        event.setEventTimezone("Asia/Riyadh");
        event.setRRule("FREQ=WEEKLY;BYDAY=TH;COUNT=10");

        // Opened on the fourth Thursday, in the evening.
        CEvent[] parts = CEventUtil.splitEvent(event, start + 3 * week + 9 * 3600000L);
        // Three occurrences came before the split, so the first part keeps COUNT=3. The rule is
        // rewritten with WKST and INTERVAL spelled out.
        assertEquals("FREQ=WEEKLY;WKST=SU;INTERVAL=1;COUNT=3;BYDAY=TH", parts[0].getRRule());
        assertEquals(start, parts[0].getStartTime());
        // The second part takes the other 7 of the 10 and starts at the split occurrence rather
        // than at the evening instant passed in. It keeps the one-hour length.
        assertEquals("FREQ=WEEKLY;WKST=SU;INTERVAL=1;COUNT=7;BYDAY=TH", parts[1].getRRule());
        assertEquals(start + 3 * week, parts[1].getStartTime());
        assertEquals(start + 3 * week + 3600000L, parts[1].getEndTime());
    }
}
