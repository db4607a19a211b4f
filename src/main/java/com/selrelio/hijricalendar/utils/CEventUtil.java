/*
 * Converts a CEvent to a Bundle and back under a fixed set of string keys, and uses that round
 * trip to copy one event into another. splitEvent builds on the copy: it clones the event twice,
 * then rewrites the earlier clone's recurrence rule and moves the later clone's start. Both
 * toBundle and copyEvent must list the same keys, or a field is silently lost when copying.
 */
package com.selrelio.hijricalendar.utils;

import android.os.Bundle;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.ical.RRule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Copies CEvent objects to and from Bundles, and splits a recurring series in two.
 */
public class CEventUtil {

    /**
     * Every getter result goes in under its own key; copyEvent reads the same keys back.
     */
    public static Bundle toBundle(CEvent event) {
        Bundle b = new Bundle();
        b.putLong("event_id", event.getEventId());
        b.putString("title", event.getTitle());
        b.putString("description", event.getDescription());
        b.putString("event_location", event.getEventLocation());
        b.putLong("start_time", event.getStartTime());
        b.putLong("end_time", event.getEndTime());
        b.putLong("begin", event.getBegin());
        b.putLong("end", event.getEnd());
        b.putInt("start_day", event.getStartDay());
        b.putInt("end_day", event.getEndDay());
        b.putBoolean("all_day", event.getAllDay());
        b.putBoolean("is_hijri", event.getIsHijri());
        b.putInt("year", event.getYear());
        b.putInt("month", event.getMonth());
        b.putInt("day", event.getDay());
        b.putString("rrule", event.getRRule());
        b.putString("duration", event.getDuration());
        b.putString("rdate", event.getRDate());
        b.putString("exdate", event.getExDate());
        b.putString("exrule", event.getExRule());
        b.putInt("event_color", event.getEventColor());
        b.putString("event_color_key", event.getEventColorKey());
        b.putInt("calendar_color", event.getCalendarColor());
        b.putInt("calendar_id", event.getCalendarId());
        b.putInt("access_level", event.getAccessLevel());
        b.putInt("availability", event.getAvailability());
        b.putString("event_timezone", event.getEventTimezone());
        b.putInt("type", event.getType());
        b.putInt("status", event.getStatus());
        b.putString("last_notify", event.getLastNotify());
        b.putString("last_update", event.getLastUpdate());
        b.putInt("request_code", event.getRequestCode());
        b.putInt("before_minutes", event.getAlarmBeforeMinutes());
        b.putBoolean("event_exist", event.isEventExist());
        b.putString("key", event.getKey());
        return b;
    }

    /**
     * Missing keys fall back to Bundle defaults, 0 for numbers, false for booleans and null for
     * strings, except the explicit defaults below.
     */
    public static void copyEvent(Bundle b, CEvent event) {
        event.setEventId(b.getLong("event_id"));
        event.setTitle(b.getString("title"));
        event.setDescription(b.getString("description"));
        event.setEventLocation(b.getString("event_location"));
        event.setStartTime(b.getLong("start_time"));
        event.setEndTime(b.getLong("end_time"));
        event.setBegin(b.getLong("begin"));
        event.setEnd(b.getLong("end"));
        event.setStartDay(b.getInt("start_day"));
        event.setEndDay(b.getInt("end_day"));
        event.setAllDay(b.getBoolean("all_day"));
        event.setIsHijri(b.getBoolean("is_hijri"));
        // Year, month and day default to -1 rather than 0 when the bundle lacks them.
        event.setYear(b.getInt("year", -1));
        event.setMonth(b.getInt("month", -1));
        event.setDay(b.getInt("day", -1));
        event.setRRule(b.getString("rrule"));
        event.setDuration(b.getString("duration"));
        event.setRDate(b.getString("rdate"));
        event.setExDate(b.getString("exdate"));
        event.setExRule(b.getString("exrule"));
        event.setEventColor(b.getInt("event_color"));
        event.setEventColorKey(b.getString("event_color_key"));
        event.setCalendarColor(b.getInt("calendar_color"));
        event.setCalendarId(b.getInt("calendar_id"));
        event.setAccessLevel(b.getInt("access_level"));
        event.setAvailability(b.getInt("availability"));
        event.setEventTimezone(b.getString("event_timezone"));
        event.setType(b.getInt("type"));
        event.setStatus(b.getInt("status"));
        event.setLastNotify(b.getString("last_notify"));
        event.setLastUpdate(b.getString("last_update"));
        event.setRequestCode(b.getInt("request_code"));
        event.setAlarmBeforeMinutes(b.getInt("before_minutes"));
        // A bundle without "event_exist" marks the event as existing.
        event.setIsEventExist(b.getBoolean("event_exist", true));
        event.setKey(b.getString("key"));
    }

    public static void copyEvent(CEvent src, CEvent dst) {
        // Goes through a Bundle, so exactly the fields toBundle writes reach dst; anything else on
        // dst keeps its old value.
        copyEvent(toBundle(src), dst);
    }

    /**
     * Splits a recurring event at the day of atMillis. [0] is the earlier part, to be written over
     * the stored series: its rule stops before that day (a COUNT keeps the occurrences already
     * passed, otherwise UNTIL is the last second of the day before). [1] is the later part, a new
     * series starting on that day at the original time of day and keeping the rest of any COUNT.
     */
    public static CEvent[] splitEvent(CEvent event, long atMillis) {
        CEvent before = new CEvent();
        CEvent after = new CEvent();
        // Both halves start as full copies; only the rule of before and the times of after are
        // changed below.
        copyEvent(event, before);
        copyEvent(event, after);

        RRule rule = new RRule();
        rule.setRRule(event.getRRule());
        // The rule is anchored at the series start so occurrence counting starts from the first
        // event.
        rule.setStartDate(new DateTime(event.getStartTime()));
        int count = rule.getCount();
        if (count > 0) {
            // One rule object is reused, so each toIcal must run right after its own setCount:
            // with COUNT=10 and 4 occurrences before atMillis, before gets COUNT=4 and after
            // COUNT=6.
            int passed = rule.getEventCountFromStart(new DateTime(atMillis));
            rule.setCount(String.valueOf(passed));
            before.setRRule(rule.toIcal());
            rule.setCount(String.valueOf(count - passed));
            after.setRRule(rule.toIcal());
        } else {
            // Without a positive count, only before's rule changes; after keeps the original rule
            // unchanged.
            Calendar dayStart = Calendar.getInstance();
            dayStart.setTimeInMillis(atMillis);
            DateUtil.setToStartOfDay(dayStart);
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Midnight of the day in the default zone minus 1000 ms is 23:59:59 of the day before,
            // written as a UTC timestamp with the Z suffix that the formatter's UTC zone matches.
            rule.setUntil(df.format(dayStart.getTimeInMillis() - 1000));
            before.setRRule(rule.toIcal());
        }

        // Move the later part to the day of atMillis, keeping its time of day in its own zone.
        String zone = event.getEventTimezone();
        // A null event zone means the device zone is used for the time of day.
        Calendar start = Calendar.getInstance(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        start.setTimeInMillis(event.getStartTime());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(atMillis);
        // Takes year, month and day from atMillis in the device zone but keeps hour, minute and
        // second of the original start in the event zone.
        start.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        // shift is the distance between the old and the new start, e.g. three days for a series
        // started three days before atMillis at the same time of day.
        long shift = start.getTimeInMillis() - event.getStartTime();
        after.setStartTime(event.getStartTime() + shift);
        // An end time of -1 is left as it is; any other end moves by the same shift, so the
        // duration is kept.
        if (event.getEndTime() != -1)
            after.setEndTime(event.getEndTime() + shift);
        return new CEvent[]{before, after};
    }
}
