/*
 * Stores calendar reminders as rows of one SQLite table and turns them into CEvent objects and
 * back. Reads go through generateFromCursor, which maps columns by position and, for Hijri events
 * with a stored Hijri date, rebuilds the start time from that date; writes go through
 * toContentValues. Each public method opens its own connection and closes it before returning, so
 * no connection is shared across calls. getEventsByDay picks rows that start on the given Julian
 * day or carry a repeat rule, and checkRRuleByDate decides whether a repeating event falls on that
 * day. Rows migrated from version 1 get -1 for year, month and day, which eventJdToYMD fills in
 * from the stored start time.
 */
package com.selrelio.hijricalendar.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.ical.Frequency;
import com.selrelio.hijricalendar.ical.RRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Handle reminders database table operations
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // database version
    public final static int DATABASE_VERSION = 2;
    // database name
    public final static String DATABASE_NAME = "calendar.db";
    // table name
    private final static String TABLE_REMINDERS = "reminders";

    // constructor to save the database parameters, and set the database version
    public DatabaseHandler(Context context) {
        // Passing version 2 makes the helper call onUpgrade for a database file created at version
        // 1, and onCreate when no file exists yet.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * generate CEvent instance from database cursor
     *
     * @param cursor database cursor positioned on a reminder row
     * @return CEvent entity
     */
    private CEvent generateFromCursor(Cursor cursor) {
        // Stays null when the cursor is null or has no columns.
        CEvent cEvent = null;
        if (cursor != null && cursor.getColumnCount() > 0) {
            cEvent = new CEvent();
            // Columns are read by position, so this order must match the column order that SELECT
            // * returns: id first, then the order in onCreate. On upgraded tables, ALTER appends
            // year, month and day at the end, which keeps the same order.
            int index = 0;
            // Every event read from this table is marked with type 1.
            cEvent.setType(1);
            cEvent.setEventId(cursor.getLong(index++));
            cEvent.setTitle(cursor.getString(index++));
            cEvent.setStartTime(cursor.getLong(index++));
            cEvent.setEndTime(cursor.getLong(index++));
            // Any stored value other than 1 reads as false, and is_hijri below follows the same
            // rule.
            cEvent.setAllDay(cursor.getInt(index++) == 1);
            cEvent.setStartDay(cursor.getInt(index++));
            cEvent.setEndDay(cursor.getInt(index++));
            cEvent.setEventColor(cursor.getInt(index++));
            cEvent.setRRule(cursor.getString(index++));
            cEvent.setLastNotify(cursor.getString(index++));
            cEvent.setLastUpdate(cursor.getString(index++));
            cEvent.setStatus(cursor.getInt(index++));
            cEvent.setRequestCode(cursor.getInt(index++));
            cEvent.setIsHijri(cursor.getInt(index++) == 1);
            cEvent.setDescription(cursor.getString(index++));
            cEvent.setAlarmBeforeMinutes(cursor.getInt(index++));
            cEvent.setYear(cursor.getInt(index++));
            cEvent.setMonth(cursor.getInt(index++));
            cEvent.setDay(cursor.getInt(index++));
            // fix hijri event
            fixHijriEvent(cEvent);
        }
        return cEvent;
    }

    /**
     * fix Hijri event date, and time from multiple parameters
     *
     * @param cEvent CEvent entity
     */
    private void fixHijriEvent(CEvent cEvent) {
        if (cEvent.getIsHijri()) {
            // The stored date must be complete: year and day above zero, and month zero or more,
            // so months count from zero. The -1 defaults written by onUpgrade fail this test and
            // leave the event unchanged.
            if (cEvent.getYear() > 0 && cEvent.getMonth() >= 0 && cEvent.getDay() > 0) {
                DateTime dateTime = new DateTime();
                dateTime.setTimeInMillis(cEvent.getStartTime());
                // Hour and minute are taken from the stored start time and set again after
                // convert(false), so the rebuilt start keeps its time of day on the Hijri date's
                // day.
                int hour = dateTime.getHourOfDay();
                int minute = dateTime.getMinute();
                dateTime.setHijriYear(cEvent.getYear());
                dateTime.setHijriMonth(cEvent.getMonth());
                dateTime.setHijriDayOfMonth(cEvent.getDay());
                dateTime.convert(false);
                dateTime.set(Calendar.MINUTE, minute);
                dateTime.set(Calendar.HOUR_OF_DAY, hour);
                // The Julian day and the millis are read only after convert(false) runs on the
                // three Hijri fields, so start_jd, the start time and begin follow the stored
                // Hijri date rather than the stored start_time.
                cEvent.setStartDay(dateTime.getJulianDay());
                cEvent.setStartTime(dateTime.getTimeInMillis());
                cEvent.setBegin(dateTime.getTimeInMillis());
            }
        }
    }

    /**
     * generate CEvent Content Value from CEvent entity
     *
     * @param cEvent CEvent entity
     * @return CEvent Content Value
     */
    private ContentValues toContentValues(CEvent cEvent) {
        // No id goes into the values, so inserts get one from AUTOINCREMENT and updates leave the
        // row's id as it is.
        ContentValues values = new ContentValues();
        values.put("title", cEvent.getTitle());
        // start_time and end_time are TEXT columns, so the millisecond values are written as
        // decimal strings, and generateFromCursor reads them back with getLong.
        values.put("start_time", cEvent.getStartTime() + "");
        values.put("end_time", cEvent.getEndTime() + "");
        values.put("all_day", cEvent.getAllDay() ? 1 : 0);
        values.put("start_jd", cEvent.getStartDay());
        values.put("end_jd", cEvent.getEndDay());
        values.put("color", cEvent.getEventColor());
        values.put("rrule", cEvent.getRRule());
        values.put("last_notify", cEvent.getLastNotify());
        values.put("last_update", cEvent.getLastUpdate());
        values.put("status", cEvent.getStatus());
        values.put("request_code", cEvent.getRequestCode());
        // is_hijri is put as a boolean, while all_day is turned into 1 or 0 by hand.
        values.put("is_hijri", cEvent.getIsHijri());
        values.put("description", cEvent.getDescription());
        values.put("before_minutes", cEvent.getAlarmBeforeMinutes());
        values.put("year", cEvent.getYear());
        values.put("month", cEvent.getMonth());
        values.put("day", cEvent.getDay());
        return values;
    }

    /**
     * deleting the selected reminder
     *
     * @param id Event id
     * @return affected rows count
     */
    public int delete(long id) {
        // get the writable database
        SQLiteDatabase db = this.getWritableDatabase();

        // delete the selected item
        int result = db.delete(TABLE_REMINDERS,
                "id=?",
                new String[]{id + ""});
        // close the database connection
        db.close();

        // Zero when no row has the given id.
        return result;
    }

    // fixes year, month, day of records that still hold the -1 defaults
    public void eventJdToYMD() {
        // Matches rows where any of year, month or day still holds -1, the default that onUpgrade
        // gives existing rows.
        String query = "SELECT * FROM " + TABLE_REMINDERS + " WHERE " +
                "year=? OR month=? OR day=?";
        String[] selectionArgs = new String[]{-1 + "", -1 + "", -1 + ""};
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, selectionArgs);
        DateTime dateTime = new DateTime();
        if (cursor.moveToFirst()) {
            do {
                // The -1 values fail the check in fixHijriEvent, so the event keeps its stored
                // start time here, and the date below is derived from it.
                CEvent cEvent = generateFromCursor(cursor);
                dateTime.setTimeInMillis(cEvent.getStartTime());
                // After convert(true) on the start time, is_hijri chooses whether the Hijri
                // getters or the plain year, month and day getters fill the fields. All three are
                // rewritten even when only one was -1.
                dateTime.convert(true);
                cEvent.setYear(cEvent.getIsHijri() ? dateTime.getHijriYear() : dateTime.getYear());
                cEvent.setMonth(cEvent.getIsHijri() ? dateTime.getHijriMonth() : dateTime.getMonth());
                cEvent.setDay(cEvent.getIsHijri() ? dateTime.getHijriDayOfMonth() : dateTime.getDay());
                // Each row is rewritten on the open connection, which also stamps last_update with
                // the current time.
                cEvent.setLastUpdate(DateTime.currentDate().getTimeInMillis() + "");
                db.update(TABLE_REMINDERS, toContentValues(cEvent), "id=?",
                        new String[]{cEvent.getEventId() + ""});
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
    }

    /***
     * get CEvent instance by id
     *
     * @param id Event id
     * @return CEvent entity
     */
    public CEvent getEventById(long id) {
        // Stays null when no row has the id.
        CEvent result = null;
        String query = "SELECT * FROM " + TABLE_REMINDERS + " WHERE id=?";
        String[] selectionArgs = new String[]{id + ""};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, selectionArgs);
        if (cursor.moveToFirst()) {
            result = generateFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * get all reminders records
     *
     * @return CEvents list
     */
    public List getEvents() {
        List result = null;
        String query = "SELECT * FROM " + TABLE_REMINDERS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // The list is created even when the table is empty, so an empty table gives an empty list
        // rather than null.
        result = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                CEvent cEvent = generateFromCursor(cursor);
                cEvent.setType(1);
                result.add(cEvent);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * return all CEvents for one day
     *
     * @param today Date to return it's events
     * @return CEvents list
     */
    public List getEventsByDay(DateTime today) {
        List result = null;
        // In SQL, NULL != '' is not true, so a row whose rrule is NULL or empty is returned only
        // when its start_jd matches.
        String query = "SELECT * FROM " + TABLE_REMINDERS + " WHERE start_jd=? OR rrule != ''";
        String[] selectionArgs = new String[]{today.getJulianDay() + ""};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, selectionArgs);
        // One DateTime is reused for every row, since each branch resets it with setTimeInMillis
        // before begin is read.
        DateTime dateTime = new DateTime();
        if (cursor.moveToFirst()) {
            // The list is created only when at least one row matches, so no matching rows gives
            // null, unlike getEvents.
            result = new ArrayList();
            do {
                CEvent cEvent = generateFromCursor(cursor);
                // A one-off event is here only because its start_jd equals today's Julian day, so
                // its begin is just its stored start time.
                if (TextUtils.isEmpty(cEvent.getRRule())) {
                    dateTime.setTimeInMillis(cEvent.getStartTime());
                } else {
                    if (!checkRRuleByDate(cEvent, today)) {
                        // In a do-while, continue jumps to moveToNext, so a rule that does not
                        // fall on today skips the row without adding it.
                        continue;
                    } else {
                        dateTime.setTimeInMillis(cEvent.getStartTime());
                        // Sets only year, month and day, keeping the start's hour and minute, so a
                        // repeating event's begin is its time of day on today's date.
                        dateTime.set(today.getYear(), today.getMonth(), today.getDay());
                    }
                }
                cEvent.setBegin(dateTime.getTimeInMillis());
                result.add(cEvent);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * to check if today getting the RRULE period or not
     *
     * @param cEvent CEvent entity
     * @param today  Date to check repeating events
     * @return True if today getting RRULE period, False if not
     */
    private boolean checkRRuleByDate(CEvent cEvent, DateTime today) {
        boolean result = false;
        RRule rule = new RRule();
        // convert(true) runs on the caller's today object itself, before its Hijri day and month
        // are read.
        today.convert(true);
        DateTime dateTime = new DateTime();
        dateTime.setTimeInMillis(cEvent.getStartTime());
        // tDay and tMonth come from the event's own calendar: Hijri fields when is_hijri is set,
        // Gregorian ones otherwise.
        int tDay = cEvent.getIsHijri() ? today.getHDay() : today.getDay();
        int tMonth = cEvent.getIsHijri() ? today.getHMonth() : today.getMonth();
            // An event starting on today's Julian day matches whatever its rule is, and one
            // starting after today never matches. Only earlier starts reach the rule checks.
            if (today.getJulianDay() == dateTime.getJulianDay()) {
                result = true;
            } else if (dateTime.getJulianDay() < today.getJulianDay() && cEvent.getRRule() != null && !cEvent.getRRule().isEmpty()) {
                rule.setRRule(cEvent.getRRule());
                // DAILY matches every later day, and frequencies other than these four leave the
                // result false.
                if (rule.getFrequencyType() == Frequency.DAILY) {
                    result = true;
                } else if (rule.getFrequencyType() == Frequency.WEEKLY) {
                    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. For BYDAY
                    // "MO,WE" on a Wednesday, wDay is 4 and "WE" matches.
                    int wDay = today.get(Calendar.DAY_OF_WEEK);
                    String day = rule.getByDay();
                    // An empty BYDAY gives no match for a weekly rule, even on the start's own
                    // weekday.
                    if (!TextUtils.isEmpty(day)) {
                        String[] days = day.split(",");
                        for (String d : days) {
                            if ((d.equals("SU") && wDay == 1)
                                    || (d.equals("MO") && wDay == 2)
                                    || (d.equals("TU") && wDay == 3)
                                    || (d.equals("WE") && wDay == 4)
                                    || (d.equals("TH") && wDay == 5)
                                    || (d.equals("FR") && wDay == 6)
                                    || (d.equals("SA") && wDay == 7)) {
                                result = true;
                                break;
                            }
                        }
                    }
                } else if (rule.getFrequencyType() == Frequency.MONTHLY) {
                    // MONTHLY compares only the day of month with BYMONTHDAY, so for BYMONTHDAY 15
                    // every 15th after the start matches.
                    if (tDay == Integer.parseInt(rule.getByMonthDay())) {
                        result = true;
                    }
                } else if (rule.getFrequencyType() == Frequency.YEARLY) {
                    // BYMONTH counts from 1 but is compared with tMonth as a zero-based month.
                    // BYMONTH 9 becomes 8 and matches when tMonth is 8 and tDay equals BYMONTHDAY.
                    int m = Integer.parseInt(rule.getByMonth());
                    m = m - 1;
                    if (tDay == Integer.parseInt(rule.getByMonthDay()) && tMonth == m) {
                        result = true;
                    }
                }

            }

        return result;
    }

    /**
     * inserting new reminder record
     *
     * @param cEvent New CEvent entity to insert
     */
    public void insert(CEvent cEvent) {
        // get the writable database
        SQLiteDatabase db = this.getWritableDatabase();

        // insert new event
        db.insert(TABLE_REMINDERS, null, toContentValues(cEvent));
        // close the database connection
        db.close();
    }

    /**
     * Runs only when the database file does not exist yet; year, month and day are created here
     * without the -1 default that onUpgrade gives them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table
        String path = "CREATE TABLE " + TABLE_REMINDERS + "(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title TEXT," +
                "start_time TEXT," +
                "end_time TEXT," +
                "all_day INTEGER," +
                "start_jd INTEGER," +
                "end_jd INTEGER," +
                "color INTEGER," +
                "rrule TEXT," +
                "last_notify TEXT," +
                "last_update TEXT," +
                "status INTEGER," +
                "request_code INTEGER," +
                "is_hijri INTEGER," +
                "description TEXT," +
                "before_minutes INTEGER," +
                "year INTEGER," +
                "month INTEGER," +
                "day INTEGER" +
                ")";

        // just run create table at the first time we use the database
        db.execSQL(path);
    }

    /**
     * Only an upgrade from below version 2 does anything, and it adds the three date columns at
     * the end of the table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // add new fields to the database table for the newer version
        if (oldVersion < 2) {
            // Each ALTER has its own try, so if one column already exists or fails, the others are
            // still added; the error is only printed.
            try {
                // DEFAULT -1 fills every existing row, which marks those rows for eventJdToYMD.
                String path = "ALTER TABLE " + TABLE_REMINDERS + " ADD COLUMN " + "year INTEGER DEFAULT -1";
                db.execSQL(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String path = "ALTER TABLE " + TABLE_REMINDERS + " ADD COLUMN " + "month INTEGER DEFAULT -1";
                db.execSQL(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String path = "ALTER TABLE " + TABLE_REMINDERS + " ADD COLUMN " + "day INTEGER DEFAULT -1";
                db.execSQL(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * updating one record by id
     *
     * @param cEvent CEvent to update by id
     * @return affected rows count
     */
    public int update(CEvent cEvent) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Unlike insert, every update stamps last_update with the current time in milliseconds, as
        // a string, on the passed-in object itself.
        cEvent.setLastUpdate(DateTime.currentDate().getTimeInMillis() + "");
        // update selected item
        int result = db.update(TABLE_REMINDERS,
                toContentValues(cEvent),
                "id=?",
                new String[]{cEvent.getEventId() + ""});
        db.close();
        // Zero when no row has the event's id.
        return result;
    }
}
