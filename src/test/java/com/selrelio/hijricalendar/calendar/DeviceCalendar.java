/*
 * Tests call install to register the provider under CalendarContract.AUTHORITY, then seed rows
 * with addCalendar, addEvent, addAlert and addEventColor, which write to the database directly and
 * skip the permission checks. The app reaches it through query, insert, update and delete, which
 * each check a calendar permission first. The URI's first path segment selects the table, and a
 * numeric last segment narrows the operation to one row. An Instances query clears the Instances
 * table, rebuilds it from every event that is not deleted for the requested range, and then reads
 * view_instances. The static helpers at, addReminder and waitFor serve tests that work with the
 * app's own database and worker threads.
 */
package com.selrelio.hijricalendar.calendar;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.utils.DatabaseHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's calendar provider (com.android.calendar), which Robolectric does not have: the
 * Calendars, Events, Instances, Reminders, Colors and CalendarAlerts tables the app reads and
 * writes, in one in-memory database. Like the device, it needs READ_CALENDAR to read and
 * WRITE_CALENDAR to write, and expands repeating events (FREQ, INTERVAL, COUNT, UNTIL, BYDAY)
 * into instances. An event's alerts fall its reminders' minutes before its first start.
 */
public class DeviceCalendar extends ContentProvider {

    /**
     * The in-memory database behind every table; it is null until onCreate runs and is lost with
     * the provider.
     */
    private SQLiteDatabase db;

    /** Registers the provider for this test, with the app's calendar permissions granted. */
    public static DeviceCalendar install() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // setupContentProvider creates the provider, calls onCreate and registers it under the
        // calendar authority.
        return Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
    }

    /** Milliseconds of a wall-clock time in the default zone; month counted from 1. */
    public static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds as well, so the result falls exactly on the
        // minute.
        c.clear();
        // Calendar months are counted from 0, so month 3 is stored as index 2.
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** Saves an app reminder (calendar.db) as ReminderEditDialog does; rrule may be null. */
    public static void addReminder(String title, long start, boolean hijri, String rrule) {
        DateTime date = new DateTime();
        date.setTimeInMillis(start);
        // The fields below are read from the converted date: the Hijri year, month and day when
        // hijri is set, otherwise the Gregorian ones.
        date.convert(true);
        CEvent event = new CEvent();
        event.setType(1);
        event.setTitle(title);
        event.setStartTime(start);
        // Start and end are the same instant, so the reminder has no length.
        event.setEndTime(start);
        event.setStartDay(date.getJulianDay());
        event.setEndDay(date.getJulianDay());
        event.setIsHijri(hijri);
        event.setRRule(rrule);
        event.setYear(hijri ? date.getHijriYear() : date.getYear());
        event.setMonth(hijri ? date.getHijriMonth() : date.getMonth());
        event.setDay(hijri ? date.getHijriDayOfMonth() : date.getDay());
        new DatabaseHandler(RuntimeEnvironment.getApplication()).insert(event);
    }

    /** Runs the main looper until the app's worker threads have met the condition (5 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all; a condition that already
        // holds returns after one idle, with no sleep.
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Adds a calendar as an account's sync adapter would; access level 700 is the owner's. */
    public long addCalendar(String account, String name, int color, int accessLevel, boolean primary) {
        ContentValues v = new ContentValues();
        v.put("account_name", account);
        v.put("account_type", "com.google");
        // Only a primary calendar is owned by its account; other calendars get a different owner.
        v.put("ownerAccount", primary ? account : "holidays@group");
        v.put("calendar_displayName", name);
        v.put("calendar_color", color);
        v.put("calendar_access_level", accessLevel);
        v.put("isPrimary", primary ? 1 : 0);
        return db.insert("Calendars", null, v);
    }

    /** Adds an event as the device's calendar app would save it; rrule and duration may be null. */
    public long addEvent(long calendarId, String title, long start, long end, boolean allDay, String rrule) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendarId);
        v.put("title", title);
        v.put("dtstart", start);
        v.put("allDay", allDay ? 1 : 0);
        // All-day events are stored in UTC, and expand steps them in UTC.
        v.put("eventTimezone", allDay ? "UTC" : TimeZone.getDefault().getID());
        v.put("rrule", rrule);
        // A repeating event stores its length as a duration in seconds instead of dtend; a
        // one-hour event becomes "P3600S", which seconds reads back as 3600.
        if (rrule == null)
            v.put("dtend", end);
        else
            v.put("duration", "P" + (end - start) / 1000 + "S");
        return db.insert("Events", null, v);
    }

    /** Adds a reminder to an event as the device's calendar app would; method 1 is an alert. */
    public void addAlert(long eventId, int minutes) {
        ContentValues v = new ContentValues();
        v.put("event_id", eventId);
        v.put("minutes", minutes);
        v.put("method", 1);
        db.insert("Reminders", null, v);
    }

    /** Adds an event colour (color_type 1) to an account's palette, as its sync adapter would. */
    public void addEventColor(String account, String key, int color) {
        ContentValues v = new ContentValues();
        v.put("account_name", account);
        v.put("account_type", "com.google");
        v.put("color_type", 1);
        v.put("color_index", key);
        v.put("color", color);
        db.insert("Colors", null, v);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a database that lives only in memory.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                + " ownerAccount TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                + " calendar_access_level INTEGER, visible INTEGER DEFAULT 1, isPrimary INTEGER,"
                + " maxReminders INTEGER DEFAULT 5, allowedReminders TEXT DEFAULT '0,1,2')");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER,"
                + " rrule TEXT, duration TEXT, rdate TEXT, exdate TEXT, exrule TEXT, eventColor INTEGER,"
                + " eventColor_index TEXT, eventTimezone TEXT, accessLevel INTEGER DEFAULT 0,"
                + " availability INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE TABLE Colors (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                + " color_type INTEGER, color INTEGER, color_index TEXT)");
        db.execSQL("CREATE TABLE Instances (event_id INTEGER, begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER)");
        // Events queries go through this view, so each row also carries its calendar's colour and
        // visibility.
        db.execSQL("CREATE VIEW view_events AS SELECT Events.*, calendar_color, visible FROM Events"
                + " JOIN Calendars ON calendar_id = Calendars._id");
        db.execSQL("CREATE VIEW view_instances AS SELECT Instances.*, view_events.* FROM Instances"
                + " JOIN view_events ON event_id = view_events._id");
        // Alert times are taken from the event's first start only, not from later occurrences: a
        // 10-minute reminder gives alarmTime = dtstart - 600000.
        db.execSQL("CREATE VIEW CalendarAlerts AS SELECT event_id, title, dtstart AS begin, dtend AS end,"
                + " CAST(dtstart - minutes * 60000 AS INTEGER) AS alarmTime, minutes FROM Reminders JOIN Events ON event_id = Events._id");
        return true;
    }

    /**
     * Any first segment not listed here, such as "instances", maps to Instances.
     */
    private static String table(Uri uri) {
        String name = uri.getPathSegments().get(0);
        return name.equals("events") ? "Events" : name.equals("calendars") ? "Calendars"
                : name.equals("reminders") ? "Reminders" : name.equals("colors") ? "Colors"
                : name.equals("calendar_alerts") ? "CalendarAlerts" : "Instances";
    }

    /**
     * Throws SecurityException when the permission is not held, as the device provider would.
     */
    private void check(String permission) {
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission denial: requires " + permission);
    }

    /** With an id in the uri, the row with that id; otherwise the given selection. */
    private static String where(Uri uri, String selection) {
        // "events/5" gives "_id=5" and drops the caller's selection; "events" keeps the selection.
        return uri.getLastPathSegment().matches("\\d+") ? "_id=" + ContentUris.parseId(uri) : selection;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        check(Manifest.permission.READ_CALENDAR);
        String table = table(uri);
        if (table.equals("Instances")) {
            List<String> path = uri.getPathSegments();
            // Instances URIs carry the range as segments 2 and 3, after "instances/when", as begin
            // and end in milliseconds.
            expand(Long.parseLong(path.get(2)), Long.parseLong(path.get(3)));
            // Filled here, before another thread's query expands another range.
            Cursor instances = db.query("view_instances", projection, selection, args, null, null, sortOrder);
            instances.getCount();
            return instances;
        } else if (table.equals("Events")) {
            table = "view_events";
        }
        return db.query(table, projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(Manifest.permission.WRITE_CALENDAR);
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        check(Manifest.permission.WRITE_CALENDAR);
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        check(Manifest.permission.WRITE_CALENDAR);
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Fills Instances with every occurrence that overlaps begin..end. */
    private void expand(long begin, long end) {
        // Drops the previous expansion, so Instances holds only the latest requested range.
        db.delete("Instances", null, null);
        try (Cursor c = db.query("Events", new String[]{"_id", "dtstart", "dtend", "duration", "rrule",
                "allDay", "eventTimezone"}, "deleted=0", null, null, null, null)) {
            while (c.moveToNext()) {
                // Length comes from dtend - dtstart, or from the duration when dtend is null:
                // "P3600S" gives 3600000 ms.
                long length = c.isNull(2) ? seconds(c.getString(3)) * 1000 : c.getLong(2) - c.getLong(1);
                TimeZone zone = c.getInt(5) == 1 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
                Calendar day = Calendar.getInstance(zone);
                day.setTimeInMillis(c.getLong(1));
                String rule = c.isNull(4) ? "" : c.getString(4);
                // COUNT 0 means no limit, INTERVAL defaults to 1, and a missing UNTIL becomes
                // Long.MAX_VALUE.
                int count = Integer.parseInt(part(rule, "COUNT", "0"));
                int interval = Integer.parseInt(part(rule, "INTERVAL", "1"));
                long until = parseUntil(part(rule, "UNTIL", null));
                Calendar first = (Calendar) day.clone();
                // Steps one calendar day at a time from the first start. It stops at end, after
                // UNTIL, or once COUNT occurrences have been counted, including any that fall
                // before begin.
                for (int n = 0; day.getTimeInMillis() < end && day.getTimeInMillis() <= until
                        && (count == 0 || n < count); day.add(Calendar.DAY_OF_MONTH, 1)) {
                    // An event without a rule takes its first day unchecked and stops after it,
                    // because of the break below.
                    if (!rule.isEmpty() && !occurs(rule, first, day, interval))
                        continue;
                    n++;
                    long b = day.getTimeInMillis();
                    // Kept if it ends at or after begin, so an occurrence that ends exactly at
                    // begin is still listed.
                    if (b + length >= begin) {
                        ContentValues v = new ContentValues();
                        v.put("event_id", c.getLong(0));
                        v.put("begin", b);
                        v.put("end", b + length);
                        v.put("startDay", julianDay(b, zone));
                        // An all-day event ends at the next UTC midnight, so 1 ms is taken off to
                        // keep endDay on its last day: a one-day event has endDay equal to
                        // startDay.
                        v.put("endDay", julianDay(b + length - (c.getInt(5) == 1 ? 1 : 0), zone));
                        db.insert("Instances", null, v);
                    }
                    if (rule.isEmpty())
                        break;
                }
            }
        }
    }

    private static boolean occurs(String rule, Calendar first, Calendar day, int interval) {
        // Rounding absorbs the hour gained or lost across a daylight-saving change in the default
        // zone.
        long days = Math.round((day.getTimeInMillis() - first.getTimeInMillis()) / 86400000.0);
        int months = (day.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12
                + day.get(Calendar.MONTH) - first.get(Calendar.MONTH);
        String byDay = part(rule, "BYDAY", null);
        switch (part(rule, "FREQ", "")) {
            case "DAILY":
                return days % interval == 0;
            case "WEEKLY":
                // Two-letter weekday code: DAY_OF_WEEK 1 (Sunday) gives "SU", and 5 (Thursday)
                // gives "TH".
                String weekday = "SUMOTUWETHFRSA".substring(day.get(Calendar.DAY_OF_WEEK) * 2 - 2,
                        day.get(Calendar.DAY_OF_WEEK) * 2);
                // Weeks are whole 7-day blocks since the first start: with INTERVAL=2, a day 14
                // days later falls in week 2 and occurs, and one 7 days later falls in week 1 and
                // does not.
                return (byDay == null ? day.get(Calendar.DAY_OF_WEEK) == first.get(Calendar.DAY_OF_WEEK)
                        : byDay.contains(weekday)) && (days / 7) % interval == 0;
            case "MONTHLY":
                // Matches the first start's day of month, so an event starting on the 31st skips
                // months that have no 31st.
                return day.get(Calendar.DAY_OF_MONTH) == first.get(Calendar.DAY_OF_MONTH) && months % interval == 0;
            case "YEARLY":
                // months % (12 * interval) is zero only in the first start's month, so the month
                // match comes from this test.
                return day.get(Calendar.DAY_OF_MONTH) == first.get(Calendar.DAY_OF_MONTH) && months % (12 * interval) == 0;
        }
        // Any other FREQ matches no day, so such an event gets no instances at all, not even its
        // first.
        return false;
    }

    private static String part(String rule, String name, String fallback) {
        // The key must open the rule or follow ";": in "FREQ=WEEKLY;BYDAY=MO,WE", BYDAY gives
        // "MO,WE".
        Matcher m = Pattern.compile("(?:^|;)" + name + "=([^;]*)").matcher(rule);
        return m.find() ? m.group(1) : fallback;
    }

    private static long parseUntil(String until) {
        if (until == null)
            return Long.MAX_VALUE;
        // More than 8 characters means a date-time, otherwise a date alone; a trailing Z selects
        // UTC.
        SimpleDateFormat format = new SimpleDateFormat(until.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd", Locale.US);
        format.setTimeZone(until.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        try {
            // A date-only UNTIL is pushed to the last millisecond of that day, so occurrences on
            // that day still count.
            return format.parse(until).getTime() + (until.length() > 8 ? 0 : 86399999);
        } catch (ParseException e) {
            throw new IllegalArgumentException(until);
        }
    }

    private static long seconds(String duration) {
        long total = 0;
        // A null duration counts as 0. "P1DT2H" gives 86400 + 7200 = 93600, and M is read as
        // minutes.
        Matcher m = Pattern.compile("(\\d+)([WDHMS])").matcher(duration == null ? "" : duration);
        while (m.find())
            total += Long.parseLong(m.group(1)) * switch (m.group(2)) {
                case "W" -> 604800;
                case "D" -> 86400;
                case "H" -> 3600;
                case "M" -> 60;
                default -> 1;
            };
        return total;
    }

    /** The provider's Julian day: day 2440588 is 1970-01-01 in the given zone. */
    private static int julianDay(long millis, TimeZone zone) {
        // The zone's offset is added before the floor division: millis 0 in UTC gives 2440588, and
        // negative times floor to earlier days.
        return (int) Math.floorDiv(millis + zone.getOffset(millis), 86400000L) + 2440588;
    }
}
