/*
 * Turns rows of the calendar provider's Calendars table into plain objects through one private
 * query helper that all three public loaders share. The helper reads each field by its column
 * position, so the order of PROJECTION is the contract between the two. When the query is refused
 * or gives no cursor, the helper returns null. loadPrimaryAccounts turns that null into an empty
 * list, and getCalendarById turns it into null.
 */
package com.selrelio.hijricalendar.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the calendar provider's Calendars table.
 */
public class CAccount {

    /**
     * This order fixes the indexes read in load: 0 id, 1 display name, 2 account name, 3 account
     * type, 4 owner account, 5 colour, 6 access level, 7 visible, 8 primary, 9 max reminders, 10
     * allowed reminders. Reordering or inserting a column means changing every index there.
     */
    private static final String[] PROJECTION = new String[]{Calendars._ID,
            Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE,
            Calendars.OWNER_ACCOUNT, Calendars.CALENDAR_COLOR, Calendars.CALENDAR_ACCESS_LEVEL,
            Calendars.VISIBLE, Calendars.IS_PRIMARY, Calendars.MAX_REMINDERS,
            Calendars.ALLOWED_REMINDERS};

    private long mCalID;
    private String mDisplayName;
    private String mAccountName;
    private String mAccountType;
    private int mColor;
    private String mAccessLevel;
    private String mVisible;
    private boolean mPrimary;
    private int mMaxReminders;
    private String mAllowedReminders;

    /**
     * Every calendar on the device, or null without READ_CALENDAR or a provider.
     */
    public static List<CAccount> loadAllAccounts2(Context context) {
        // A null selection and null arguments apply no filter, so every row is returned.
        return load(context, null, null);
    }

    /**
     * The primary calendar of each account; empty when none can be read.
     */
    public static ArrayList<CAccount> loadPrimaryAccounts(Context context) {
        ArrayList<CAccount> result = new ArrayList<>();
        // This filters in memory rather than with a selection on IS_PRIMARY, because load derives
        // the primary flag itself when that column is null.
        ArrayList<CAccount> all = load(context, null, null);
        if (all != null) {
            for (CAccount account : all) {
                if (account.isPrimary())
                    result.add(account);
            }
        }
        return result;
    }

    /**
     * The calendar with this id, or null when it cannot be read.
     */
    public static CAccount getCalendarById(Context context, long calId) {
        // The id is bound as a selection argument, and only the first matching row is used.
        ArrayList<CAccount> found = load(context, Calendars._ID + "=?",
                new String[]{String.valueOf(calId)});
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    private static ArrayList<CAccount> load(Context context, String selection, String[] args) {
        Cursor cursor;
        try {
            // A SecurityException from the query is caught and gives null, the same result as a
            // null cursor.
            cursor = context.getContentResolver().query(Calendars.CONTENT_URI, PROJECTION,
                    selection, args, null);
        } catch (SecurityException e) {
            return null;
        }
        if (cursor == null)
            return null;
        ArrayList<CAccount> accounts = new ArrayList<>();
        while (cursor.moveToNext()) {
            CAccount a = new CAccount();
            a.mCalID = cursor.getLong(0);
            a.mDisplayName = cursor.getString(1);
            a.mAccountName = cursor.getString(2);
            a.mAccountType = cursor.getString(3);
            // Index 4, the owner account, is skipped here; it is read only below, for the primary
            // fallback.
            a.mColor = cursor.getInt(5);
            a.mAccessLevel = cursor.getString(6);
            a.mVisible = cursor.getString(7);
            // The provider reports IS_PRIMARY as 1 when it is unset and the owner is the account.
            a.mPrimary = cursor.isNull(8) ? a.mAccountName != null && a.mAccountName.equals(cursor.getString(4))
                    : cursor.getInt(8) == 1;
            a.mMaxReminders = cursor.getInt(9);
            a.mAllowedReminders = cursor.getString(10);
            accounts.add(a);
        }
        cursor.close();
        return accounts;
    }

    public long getCalID() {
        return mCalID;
    }

    public String getCalendarDisplayName() {
        return mDisplayName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public int getIntCalendarColor() {
        return mColor;
    }

    public String getCalendarAccessLevel() {
        return mAccessLevel;
    }

    public boolean isPrimary() {
        return mPrimary;
    }

    /**
     * "1" when the calendar's events are shown, "0" otherwise.
     */
    public String isVisible() {
        return mVisible;
    }

    public int getMaxRemindersInInteger() {
        return mMaxReminders;
    }

    public String getAllowedReminders() {
        return mAllowedReminders;
    }
}
