/*
 * Holds one calendar cell's data: its Hijri and Gregorian date parts, its time in milliseconds,
 * flags for lying in the shown month, being today and being a special day, and the events attached
 * to it. Instances are filled through setters, as Month does for each of its 42 cells, and are
 * read back through getters. The object can travel in a Parcel. A Parcel carries no field names,
 * so the Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.selrelio.hijricalendar.datetime;

import android.os.Parcel;
import android.os.Parcelable;

import com.selrelio.hijricalendar.calendar.CEvent;

import java.util.ArrayList;

/**
 * Represent the "day" of a month.
 */

public class Day implements Parcelable {
    private int hijriDay;
    private int gregorianDay;
    private int dayOfWeek;
    private long timeInMillis;
    private int hijriMonth;
    private int mHijriYear;
    private int mGregorianMonth;
    private int mGregorianYear;
    private boolean isCurrentMonth;
    private boolean isCurrentDay;
    /**
     * A raw list of CEvent that starts empty. setEvents, or unparcelling a list that was null, can
     * leave it null, which is why hasEvents checks for null.
     */
    private ArrayList mEvents = new ArrayList<>();
    private int mHijriMonthLength;
    private boolean mIsSpecialDay;

    public Day() {
    }

    /**
     * Reads in the same order as writeToParcel. The events list sits between isCurrentDay and
     * mHijriMonthLength, so adding or moving a field means changing both methods together.
     */
    protected Day(Parcel in) {
        hijriDay = in.readInt();
        gregorianDay = in.readInt();
        dayOfWeek = in.readInt();
        timeInMillis = in.readLong();
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        isCurrentMonth = in.readByte() != 0;
        isCurrentDay = in.readByte() != 0;
        // Rebuilds each event through CEvent.CREATOR, replacing the empty list set by the field
        // initializer.
        mEvents = in.createTypedArrayList(CEvent.CREATOR);
        mHijriMonthLength = in.readInt();
        hijriMonth = in.readInt();
        mHijriYear = in.readInt();
        mGregorianMonth = in.readInt();
        mGregorianYear = in.readInt();
        mIsSpecialDay = in.readByte() != 0;
    }

    public static final Creator<Day> CREATOR = new Creator<Day>() {
        @Override
        public Day createFromParcel(Parcel in) {
            return new Day(in);
        }

        @Override
        public Day[] newArray(int size) {
            return new Day[size];
        }
    };

    public void addEvent(CEvent event) {
        // Skips an event that is already present, as judged by CEvent's equals. The check scans
        // the whole list, so each add costs time linear in the list's size.
        if (!mEvents.contains(event))
            mEvents.add(event);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcelled data holds no special objects such as file descriptors.
        return 0;
    }

    public ArrayList getEvents() {
        return mEvents;
    }

    public int getGregorianDay() {
        return gregorianDay;
    }

    public int getGregorianMonth() {
        return mGregorianMonth;
    }

    /**
     * @return The Hijri day of the month.
     */
    public int getHijriDay() {
        return hijriDay;
    }

    /**
     * @return The Hijri month.
     */
    public int getHijriMonth() {
        return hijriMonth;
    }

    public int getHijriYear() {
        return mHijriYear;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public boolean hasEvents() {
        // Treats a null list the same as an empty one, so a day without a list reports no events.
        return mEvents != null && !mEvents.isEmpty();
    }

    public boolean isActiveMonth() {
        return isCurrentMonth;
    }

    public boolean isCurrentDay() {
        return isCurrentDay;
    }

    public void setActiveMonth(boolean value) {
        isCurrentMonth = value;
    }

    public void setCurrentDay(boolean currentDay) {
        isCurrentDay = currentDay;
    }

    public void setDayOfWeek(int value) {
        dayOfWeek = value;
    }

    public void setEvents(ArrayList events) {
        // Keeps the caller's list itself, so later changes the caller makes to that list show up
        // here.
        mEvents = events;
    }

    public void setGregorianDay(int gregorianDay) {
        this.gregorianDay = gregorianDay;
    }

    public void setGregorianMonth(int gregorianMonth) {
        mGregorianMonth = gregorianMonth;
    }

    public void setGregorianYear(int gregorianYear) {
        mGregorianYear = gregorianYear;
    }

    /**
     * Set Hijri day of the month.
     *
     * @param value The day 1 to 30.
     */
    public void setHijriDay(int value) {
        hijriDay = value;
    }
    public void setHijriMonth(int value) {
        hijriMonth = value;
    }

    public void setHijriMonthLength(int length) {
        mHijriMonthLength = length;
    }
    public void setHijriYear(int year) {
        mHijriYear = year;
    }

    public void setSpecialDay(boolean specialDay) {
        mIsSpecialDay = specialDay;
    }

    public void setTimeInMillis(long value) {
        timeInMillis = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hijriDay);
        dest.writeInt(gregorianDay);
        dest.writeInt(dayOfWeek);
        dest.writeLong(timeInMillis);
        dest.writeByte((byte) (isCurrentMonth ? 1 : 0));
        dest.writeByte((byte) (isCurrentDay ? 1 : 0));
        // writeTypedList writes each CEvent through its own writeToParcel. A null list is written
        // as a marker that createTypedArrayList reads back as null.
        dest.writeTypedList(mEvents);
        dest.writeInt(mHijriMonthLength);
        dest.writeInt(hijriMonth);
        dest.writeInt(mHijriYear);
        dest.writeInt(mGregorianMonth);
        dest.writeInt(mGregorianYear);
        dest.writeByte((byte) (mIsSpecialDay ? 1 : 0));
    }
}
