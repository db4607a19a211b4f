/*
 * Reads events along two paths. queryInstances reads the Instances table, expanded over a time
 * window, and getEventList reads raw Events rows. Both build a CEvent from each row with fill,
 * which depends on the first 19 columns lining up across the two projections. Writes go straight
 * to an Events or Calendars row by id, with caller-built ContentValues such as
 * CEvent.getContentValues. query and each write catch SecurityException.
 */
package com.selrelio.hijricalendar.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the calendar provider's events. Without calendar permission reads return empty
 * lists (or null for one instance) and writes do nothing.
 */
public class CalendarReader {

    /** Columns common to Events and Instances, read by fill() in this order. */
    private static final String[] EVENT_COLUMNS = new String[]{Events._ID, Events.TITLE,
            Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND, Events.ALL_DAY,
            Events.RRULE, Events.DURATION, Events.RDATE, Events.EXDATE, Events.EXRULE,
            Events.CALENDAR_ID, Events.CALENDAR_COLOR, Events.EVENT_COLOR, Events.EVENT_COLOR_KEY,
            Events.EVENT_TIMEZONE, Events.ACCESS_LEVEL, Events.AVAILABILITY};

    /**
     * The first 19 columns match EVENT_COLUMNS in the same order, so fill can read both. Indexes
     * 19 to 22 are begin, end, start day and end day, which queryInstances reads.
     */
    private static final String[] INSTANCE_COLUMNS = new String[]{Instances.EVENT_ID, Instances.TITLE,
            Instances.DESCRIPTION, Instances.EVENT_LOCATION, Instances.DTSTART, Instances.DTEND,
            Instances.ALL_DAY, Instances.RRULE, Instances.DURATION, Instances.RDATE, Instances.EXDATE,
            Instances.EXRULE, Instances.CALENDAR_ID, Instances.CALENDAR_COLOR, Instances.EVENT_COLOR,
            Instances.EVENT_COLOR_KEY, Instances.EVENT_TIMEZONE, Instances.ACCESS_LEVEL,
            Instances.AVAILABILITY, Instances.BEGIN, Instances.END, Instances.START_DAY, Instances.END_DAY};

    /**
     * The instances of events in visible calendars that overlap begin..end, ordered by begin.
     */
    public static ArrayList<CEvent> getInstances(Context context, long begin, long end) {
        // VISIBLE is compared with the string "1", which leaves out calendars the user has hidden.
        return queryInstances(context, begin, end, Instances.VISIBLE + "=?", new String[]{"1"});
    }

    /**
     * The first instance of this event within begin..end, or null.
     */
    public static CEvent getInstancesById(Context context, long begin, long end, long eventId) {
        // There is no VISIBLE filter here, so an event in a hidden calendar is still found.
        ArrayList<CEvent> events = queryInstances(context, begin, end, Instances.EVENT_ID + "=?",
                new String[]{String.valueOf(eventId)});
        // Rows come sorted by BEGIN ascending, so index 0 is the earliest instance in the window.
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * Every event row that is not marked deleted; begin is its DTSTART and end its DTEND, or
     * DTSTART plus DURATION for a series.
     */
    public static List<CEvent> getEventList(Context context) {
        ArrayList<CEvent> events = new ArrayList<>();
        // Rows whose DELETED flag is not "0" are left out, and results are sorted by DTSTART.
        Cursor cursor = query(context, Events.CONTENT_URI, EVENT_COLUMNS, Events.DELETED + "=?",
                new String[]{"0"}, Events.DTSTART + " ASC");
        if (cursor == null)
            return events;
        while (cursor.moveToNext()) {
            CEvent event = fill(cursor);
            event.setBegin(event.getStartTime());
            // For example, DTSTART 1000 with no DTEND and DURATION "PT1H" gives an end of 1000 +
            // 3,600,000 = 3,601,000.
            event.setEnd(event.getEndTime() != -1 ? event.getEndTime()
                    : event.getStartTime() + durationMillis(event.getDuration()));
            events.add(event);
        }
        cursor.close();
        return events;
    }

    /**
     * Returns the new event's id, or -1 when it could not be inserted.
     */
    public static long insertEvent(Context context, ContentResolver resolver, ContentValues values) {
        try {
            Uri uri = resolver.insert(Events.CONTENT_URI, values);
            // parseId reads the new row id from the last path segment of the returned URI.
            return uri == null ? -1 : ContentUris.parseId(uri);
        } catch (SecurityException e) {
            return -1;
        }
    }

    public static void updateEvent(long id, ContentResolver resolver, ContentValues values) {
        try {
            // The count of updated rows is not checked, so an id that matches no row passes with
            // no sign.
            resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), values, null, null);
        } catch (SecurityException ignored) {
        }
    }

    public static void deleteEvent(ContentResolver resolver, long id) {
        try {
            resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
        } catch (SecurityException ignored) {
        }
    }

    public static void updateCalendar(Activity activity, long calId, ContentValues values) {
        try {
            activity.getContentResolver().update(ContentUris.withAppendedId(Calendars.CONTENT_URI, calId),
                    values, null, null);
        } catch (SecurityException ignored) {
        }
    }

    private static ArrayList<CEvent> queryInstances(Context context, long begin, long end,
                                                    String selection, String[] args) {
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        // The window goes into the URI path as two millisecond values, begin then end, which is
        // the form Instances.CONTENT_URI takes.
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        ArrayList<CEvent> events = new ArrayList<>();
        Cursor cursor = query(context, builder.build(), INSTANCE_COLUMNS, selection, args,
                Instances.BEGIN + " ASC");
        if (cursor == null)
            return events;
        while (cursor.moveToNext()) {
            CEvent event = fill(cursor);
            // These indexes are the instance-only columns past fill's first 19.
            event.setBegin(cursor.getLong(19));
            event.setEnd(cursor.getLong(20));
            event.setStartDay(cursor.getInt(21));
            event.setEndDay(cursor.getInt(22));
            // A series has no DTEND; its end then keeps the instance length from DTSTART.
            if (cursor.isNull(5))
                event.setEndTime(event.getStartTime() + event.getEnd() - event.getBegin());
            events.add(event);
        }
        cursor.close();
        return events;
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection,
                                String[] args, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, args, sortOrder);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Length of an RFC 5545 duration such as "P3600S", "PT1H30M" or "P1D"; 0 for null.
     */
    private static long durationMillis(String duration) {
        long seconds = 0;
        if (duration == null)
            return 0;
        // Each number-and-unit pair adds to the total, and letters not after digits (P, T) match
        // nothing. For example, "PT1H30M" gives 3600 + 1800 = 5400 seconds.
        Matcher matcher = Pattern.compile("(\\d+)([WDHMS])").matcher(duration);
        while (matcher.find()) {
            long value = Long.parseLong(matcher.group(1));
            switch (matcher.group(2)) {
                case "W":
                    value *= 7 * 86400;
                    break;
                case "D":
                    value *= 86400;
                    break;
                case "H":
                    value *= 3600;
                    break;
                case "M":
                    value *= 60;
                    break;
            }
            seconds += value;
        }
        // For example, "P1D" gives 86400 seconds, which is 86,400,000 ms.
        return seconds * 1000;
    }

    /**
     * Builds an event from the EVENT_COLUMNS part of a row (the first 19 columns).
     */
    private static CEvent fill(Cursor cursor) {
        CEvent event = new CEvent();
        // Indexes follow EVENT_COLUMNS. In an Instances row index 0 is EVENT_ID, so this is always
        // the event's id, not an instance id.
        event.setEventId(cursor.getLong(0));
        event.setTitle(cursor.getString(1));
        event.setDescription(cursor.getString(2));
        event.setEventLocation(cursor.getString(3));
        event.setStartTime(cursor.getLong(4));
        // A null DTEND becomes -1, which setEndTime writes back to mValues as an explicit null.
        event.setEndTime(cursor.isNull(5) ? -1 : cursor.getLong(5));
        event.setAllDay(cursor.getInt(6) == 1);
        event.setRRule(cursor.getString(7));
        event.setDuration(cursor.getString(8));
        event.setRDate(cursor.getString(9));
        event.setExDate(cursor.getString(10));
        event.setExRule(cursor.getString(11));
        event.setCalendarId(cursor.getInt(12));
        event.setCalendarColor(cursor.getInt(13));
        event.setEventColor(cursor.getInt(14));
        event.setEventColorKey(cursor.getString(15));
        event.setEventTimezone(cursor.getString(16));
        event.setAccessLevel(cursor.getInt(17));
        event.setAvailability(cursor.getInt(18));
        return event;
    }
}
