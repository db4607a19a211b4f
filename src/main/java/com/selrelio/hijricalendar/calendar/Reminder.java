/*
 * Reads, adds and deletes rows of the Android calendar provider's Reminders table for one event,
 * and carries one reminder row as a Parcelable value. loadReminders queries by event id with the
 * fixed projection, then generateReminder turns the cursor rows into Reminder objects by column
 * position. insertReminder and deleteRemindersFromEvent write straight to the provider. Each of
 * the three first checks a permission and, when it is missing, returns null or does nothing.
 */
package com.selrelio.hijricalendar.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.selrelio.hijricalendar.utils.PermissionUtil;

import java.util.ArrayList;

public class Reminder implements Parcelable {

    /**
     * Column order matters: generateReminder reads minutes, method and id at indexes 1, 2 and 3.
     * Index 0 is not read; the caller's event id is stored instead.
     */
    private static final String[] projection = new String[]{CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD, CalendarContract.Reminders._ID};
    private long mEventId;
    private int mMinutes;
    private int mMethod;
    private long mReminderId;

    public Reminder(){}
    /**
     * Reads in exactly the order writeToParcel writes (long, int, int, long), so the two methods
     * must be changed together.
     */
    public Reminder(Parcel in){
        mEventId = in.readLong();
        mMinutes = in.readInt();
        mMethod = in.readInt();
        mReminderId = in.readLong();
    }

    /**
     * Deletes every reminder row of the event, with the id passed as a bound selection argument.
     * When the permission check fails it returns without deleting and gives the caller no signal.
     */
    public static void deleteRemindersFromEvent(Context context, long eventID) {
        String c = "((" + CalendarContract.Reminders.EVENT_ID + " = ? ))";
        String[] d = new String[]{String.valueOf(eventID)};
        if (!PermissionUtil.checkPermission(context))
            return;
        context.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, c, d);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mEventId);
        dest.writeInt(mMinutes);
        dest.writeInt(mMethod);
        dest.writeLong(mReminderId);
    }
    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
        public Reminder createFromParcel(Parcel source) {
            return new Reminder(source);
        }

        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    /**
     * Returns null for a null cursor and an empty list for a cursor with no rows. The cursor is
     * closed only on the non-null path. Every row gets the caller's event id.
     */
    private static ArrayList generateReminder(long id, Cursor cursor) {
        ArrayList reminderList = null;
        if (cursor != null) {
            reminderList = new ArrayList();
            if (cursor.moveToFirst())
                do {
                    Reminder reminder = new Reminder();
                    int minutes = cursor.getInt(1);
                    int method = cursor.getInt(2);
                    long reminderId = cursor.getLong(3);
                    reminder.setEventId(id);
                    reminder.setMinutes(minutes);
                    reminder.setMethod(method);
                    reminder.setReminderId(reminderId);
                    reminderList.add(reminder);

                } while (cursor.moveToNext());

            cursor.close();
        }
        return reminderList;
    }

    /**
     * Without WRITE_CALENDAR it returns null and inserts nothing. Otherwise it returns whatever
     * ContentResolver.insert gives back for the new row.
     */
    public static Uri insertReminder(Context context, long eventID, int minutes, int method) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.MINUTES, minutes);
        values.put(CalendarContract.Reminders.EVENT_ID, eventID);
        values.put(CalendarContract.Reminders.METHOD, method);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return resolver.insert(CalendarContract.Reminders.CONTENT_URI, values);
    }

    /**
     * Null comes back both when read permission is missing and when generateReminder gets a null
     * cursor, so callers must handle null as well as an empty list.
     */
    public static ArrayList loadReminders(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();

        if (!PermissionUtil.checkReadPermission(context)) {
            return null;
        }

        Cursor cursor = resolver.query(CalendarContract.Reminders.CONTENT_URI,
                projection,
                "( " + CalendarContract.Reminders.EVENT_ID + " =? )",
                new String[]{String.valueOf(id)},
                null);

        return generateReminder(id, cursor);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }

        if (!(o instanceof Reminder)) {
            return false;
        }

        Reminder reminder = (Reminder) o;

        // Event id and reminder id are ignored: a 15-minute reminder with method 1 on event A
        // equals a 15-minute, method 1 reminder on event B.
        return (getMethod() == reminder.getMethod() && getMinutes() == reminder.getMinutes());
    }

    public int getMethod() {
        return mMethod;
    }

    public int getMinutes() {
        return mMinutes;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    public void setMethod(int method) {
        mMethod = method;
    }

    public void setMinutes(int minutes) {
        mMinutes = minutes;
    }

    public void setReminderId(long reminderId) {
        mReminderId = reminderId;
    }

}
