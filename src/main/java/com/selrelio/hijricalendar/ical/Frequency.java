/*
 * Lists the recurrence frequencies a rule can name, from seconds to years.
 */
package com.selrelio.hijricalendar.ical;

public enum Frequency
{
    SECONDLY,
    MINUTELY,
    HOURLY,
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY;

}
