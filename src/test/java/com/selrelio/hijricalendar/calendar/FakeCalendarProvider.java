package com.selrelio.hijricalendar.calendar;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Instances;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's calendar provider as far as the app uses it: Calendars, Events, Reminders and
 * Colors in one in-memory SQLite database. Instances lists each event once, at its DTSTART, when
 * that instance overlaps the asked range (series are not expanded).
 */
public class FakeCalendarProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the provider, grants calendar access and adds one primary calendar with two event colours. */
    public static FakeCalendarProvider install() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
        FakeCalendarProvider provider = Robolectric.setupContentProvider(FakeCalendarProvider.class,
                CalendarContract.AUTHORITY);
        ContentValues cal = new ContentValues();
        cal.put(Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        cal.put(Calendars.ACCOUNT_NAME, "me@example.com");
        cal.put(Calendars.ACCOUNT_TYPE, "com.example");
        cal.put(Calendars.OWNER_ACCOUNT, "me@example.com");
        cal.put(Calendars.CALENDAR_COLOR, 0xff3366cc);
        cal.put(Calendars.MAX_REMINDERS, 5);
        cal.put(Calendars.ALLOWED_REMINDERS, "0,1,2");
        provider.insert(Calendars.CONTENT_URI, cal);
        String[][] colors = {{"1", String.valueOf(0xffd50000)}, {"2", String.valueOf(0xff0b8043)}};
        for (String[] c : colors) {
            ContentValues v = new ContentValues();
            v.put(Colors.ACCOUNT_NAME, "me@example.com");
            v.put(Colors.ACCOUNT_TYPE, "com.example");
            v.put(Colors.COLOR_TYPE, Colors.TYPE_EVENT);
            v.put(Colors.COLOR_KEY, c[0]);
            v.put(Colors.COLOR, Integer.parseInt(c[1]));
            provider.insert(Colors.CONTENT_URI, v);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars(_id INTEGER PRIMARY KEY, calendar_displayName, account_name,"
                + " account_type, ownerAccount, calendar_color INTEGER, calendar_access_level INTEGER DEFAULT 700,"
                + " visible INTEGER DEFAULT 1, isPrimary INTEGER, maxReminders INTEGER, allowedReminders)");
        db.execSQL("CREATE TABLE Events(_id INTEGER PRIMARY KEY, title, description, eventLocation,"
                + " dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, rrule, duration, rdate, exdate,"
                + " exrule, calendar_id INTEGER, eventColor INTEGER, eventColor_index, eventTimezone,"
                + " accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE Reminders(_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE TABLE Colors(_id INTEGER PRIMARY KEY, account_name, account_type, color_type INTEGER,"
                + " color_index, color INTEGER)");
        db.execSQL("CREATE VIEW EventsView AS SELECT e.*, c.calendar_color, c.visible FROM Events e"
                + " JOIN Calendars c ON e.calendar_id = c._id");
        return true;
    }

    private static String table(Uri uri) {
        String path = uri.getPathSegments().get(0);
        if (path.equals("events"))
            return "Events";
        if (path.equals("calendars"))
            return "Calendars";
        if (path.equals("reminders"))
            return "Reminders";
        if (path.equals("colors"))
            return "Colors";
        throw new IllegalArgumentException("unknown uri " + uri);
    }

    /** The selection narrowed to the row id at the end of the uri, if any. */
    private static String byId(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2)
            return selection;
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPathSegments().get(0).equals("instances")) {
            long begin = Long.parseLong(uri.getPathSegments().get(2));
            long end = Long.parseLong(uri.getPathSegments().get(3));
            // Julian days are counted in UTC; a DURATION is read as "P<seconds>S", the form the app writes.
            String instances = "(SELECT *, begin / 86400000 + 2440588 AS " + Instances.START_DAY + ", end / 86400000"
                    + " + 2440588 AS " + Instances.END_DAY + " FROM (SELECT *, _id AS " + Instances.EVENT_ID
                    + ", dtstart AS " + Instances.BEGIN + ", CASE WHEN dtend IS NULL THEN dtstart + 1000 *"
                    + " CAST(substr(duration, 2) AS INTEGER) ELSE dtend END AS " + Instances.END
                    + " FROM EventsView WHERE deleted = 0))";
            String where = Instances.BEGIN + " < " + end + " AND " + Instances.END + " > " + begin
                    + (selection == null ? "" : " AND (" + selection + ")");
            return db.query(instances, projection, where, args, null, null, sortOrder);
        }
        String table = table(uri);
        return db.query(table.equals("Events") ? "EventsView" : table, projection, byId(uri, selection), args,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, byId(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), byId(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
