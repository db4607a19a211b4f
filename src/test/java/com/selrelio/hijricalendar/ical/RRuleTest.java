/*
 * Robolectric test that a recurrence rule survives the trip from RRule to the recurrence picker's
 * EventRecurrence parser and back, keeping the exact same iCal text.
 */
package com.selrelio.hijricalendar.ical;

import static org.junit.Assert.assertEquals;

import be.billington.calendar.recurrencepicker.EventRecurrence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RRuleTest {

    @Test
    public void rulesRoundTripThroughRRuleAndThePickersParser() {
        RRule rule = new RRule();
        rule.setRRule("freq=weekly; byday=MO,TH; count=10");
        assertEquals(Frequency.WEEKLY, rule.getFrequencyType());
        rule.setUntil("20260311T205959Z");
        // With UNTIL set, a count of 0 leaves COUNT out of the output.
        rule.setCount("0");
        String ical = rule.toIcal();
        // The output is upper case and adds WKST=SU and INTERVAL=1, neither of which was in the
        // input.
        assertEquals("FREQ=WEEKLY;WKST=SU;INTERVAL=1;UNTIL=20260311T205959Z;BYDAY=MO,TH", ical);

        EventRecurrence recurrence = new EventRecurrence();
        recurrence.parse(ical);
        assertEquals(EventRecurrence.WEEKLY, recurrence.freq);
        assertEquals(2, recurrence.bydayCount);
        rule.setRRule(recurrence.toString());
        // Feeding the parser's text back into the same rule must give identical iCal.
        assertEquals(ical, rule.toIcal());
    }
}
