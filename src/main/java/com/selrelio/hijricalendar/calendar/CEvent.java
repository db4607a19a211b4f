/*
 * Carries one calendar item between the provider readers, the Parcel boundary and the writers.
 * Parceling goes through a single Bundle, written by CEventUtil.toBundle and read back by
 * CEventUtil.copyEvent. compareTo orders events by instance begin, and equals and hashCode share
 * the same five identity fields. Instance times, Hijri date parts, type, status and notification
 * fields have no setter that touches mValues, so passing getContentValues to an insert or update
 * writes only Events columns.
 */
package com.selrelio.hijricalendar.calendar;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract.Events;

import com.selrelio.hijricalendar.utils.CEventUtil;

import java.util.Objects;

/**
 * One calendar-provider event instance, app reminder, Islamic event or Saudi event (see getType).
 * Setters of provider fields also write the matching Events column into one cached ContentValues,
 * so getContentValues holds exactly the columns set so far.
 */
public class CEvent implements Parcelable, Comparable<CEvent> {

    /**
     * getContentValues returns this same object, so a caller that edits it changes what the event
     * later writes. A later setter call overwrites its key.
     */
    private final ContentValues mValues = new ContentValues();

    private long mEventId;
    private String mTitle;
    private String mDescription;
    private String mEventLocation;
    /** Series start (DTSTART); begin and end are those of one instance. */
    private long mStartTime;
    /** DTEND, or -1 when the event has none and uses its duration. */
    private long mEndTime;
    private long mBegin;
    private long mEnd;
    private int mStartDay;
    private int mEndDay;
    private boolean mAllDay;
    private boolean mIsHijri;
    /**
     * The Hijri date parts start at -1 until a setter assigns them.
     */
    private int mYear = -1;
    private int mMonth = -1;
    private int mDay = -1;
    private String mRRule;
    private String mDuration;
    private String mRDate;
    private String mExDate;
    private String mExRule;
    private int mEventColor;
    private String mEventColorKey;
    private int mCalendarColor;
    private int mCalendarId;
    private int mAccessLevel;
    private int mAvailability;
    private String mEventTimezone;
    /** 0 provider event, 1 app reminder, 2 Islamic event, 3 Saudi event. */
    private int mType;
    private int mStatus;
    private String mLastNotify;
    private String mLastUpdate;
    private int mRequestCode;
    private int mAlarmBeforeMinutes;
    private boolean mIsEventExist = true;
    private String mKey;

    public CEvent() {
    }

    protected CEvent(Parcel in) {
        // The Parcel holds one Bundle; this constructor and writeToParcel must stay symmetric
        // through CEventUtil.
        CEventUtil.copyEvent(in.readBundle(CEvent.class.getClassLoader()), this);
    }

    public static final Creator<CEvent> CREATOR = new Creator<CEvent>() {
        @Override
        public CEvent createFromParcel(Parcel in) {
            return new CEvent(in);
        }

        @Override
        public CEvent[] newArray(int size) {
            return new CEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(CEventUtil.toBundle(this));
    }

    /**
     * Orders by instance begin; events without one (most app reminders) by their start time.
     */
    @Override
    public int compareTo(CEvent other) {
        // Long.compare avoids the overflow that subtracting two millisecond values could cause.
        // For example, an instance with begin 1000 sorts before a reminder with begin 0 and start
        // 2000.
        return Long.compare(sortTime(), other.sortTime());
    }

    private long sortTime() {
        // A begin of 0 is treated as unset, and the start time is used instead.
        return mBegin != 0 ? mBegin : mStartTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CEvent))
            return false;
        CEvent e = (CEvent) o;
        // Only these five fields decide equality, so two objects that differ only in description,
        // colour or other fields count as the same event in sets and lists.
        return mType == e.mType && mEventId == e.mEventId && mBegin == e.mBegin
                && mStartTime == e.mStartTime && Objects.equals(mTitle, e.mTitle);
    }

    @Override
    public int hashCode() {
        // This must hash exactly the fields that equals compares, or hash-based sets and maps
        // would lose events.
        return Objects.hash(mType, mEventId, mBegin, mStartTime, mTitle);
    }

    public ContentValues getContentValues() {
        return mValues;
    }

    public boolean isRecurringEvent() {
        // A null, empty or whitespace-only rule counts as not recurring.
        return mRRule != null && !mRRule.trim().isEmpty();
    }

    /**
     * The display colour: the event's own colour, or the calendar colour when it has none.
     */
    public int getColor() {
        // For example, with event colour 0 and calendar colour 0xFF3366CC, this returns
        // 0xFF3366CC.
        return mEventColor != 0 ? mEventColor : mCalendarColor;
    }

    public long getEventId() {
        return mEventId;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        // Each provider setter stores its column even when the value is null, so a later update
        // clears that column rather than leaving it as it was.
        mValues.put(Events.TITLE, title);
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
        mValues.put(Events.DESCRIPTION, description);
    }

    public String getEventLocation() {
        return mEventLocation;
    }

    public void setEventLocation(String eventLocation) {
        mEventLocation = eventLocation;
        mValues.put(Events.EVENT_LOCATION, eventLocation);
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
        mValues.put(Events.DTSTART, startTime);
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
        // -1 becomes an explicit null DTEND, not the number -1, so the written row has no end
        // time.
        if (endTime == -1)
            mValues.putNull(Events.DTEND);
        else
            mValues.put(Events.DTEND, endTime);
    }

    public long getBegin() {
        return mBegin;
    }

    public void setBegin(long begin) {
        // Instance begin and end, and the day numbers below, are display state only and are never
        // written to mValues.
        mBegin = begin;
    }

    public long getEnd() {
        return mEnd;
    }

    public void setEnd(long end) {
        mEnd = end;
    }

    public int getStartDay() {
        return mStartDay;
    }

    public void setStartDay(int startDay) {
        mStartDay = startDay;
    }

    public int getEndDay() {
        return mEndDay;
    }

    public void setEndDay(int endDay) {
        mEndDay = endDay;
    }

    public boolean getAllDay() {
        return mAllDay;
    }

    public void setAllDay(boolean allDay) {
        mAllDay = allDay;
        // ALL_DAY is an integer column, so the boolean is stored as 1 or 0.
        mValues.put(Events.ALL_DAY, allDay ? 1 : 0);
    }

    public boolean getIsHijri() {
        return mIsHijri;
    }

    public void setIsHijri(boolean isHijri) {
        mIsHijri = isHijri;
    }

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int month) {
        mMonth = month;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        mDay = day;
    }

    public String getRRule() {
        return mRRule;
    }

    public void setRRule(String rRule) {
        mRRule = rRule;
        mValues.put(Events.RRULE, rRule);
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
        mValues.put(Events.DURATION, duration);
    }

    public String getRDate() {
        return mRDate;
    }

    public void setRDate(String rDate) {
        mRDate = rDate;
        mValues.put(Events.RDATE, rDate);
    }

    public String getExDate() {
        return mExDate;
    }

    public void setExDate(String exDate) {
        mExDate = exDate;
        mValues.put(Events.EXDATE, exDate);
    }

    public String getExRule() {
        return mExRule;
    }

    public void setExRule(String exRule) {
        mExRule = exRule;
        mValues.put(Events.EXRULE, exRule);
    }

    public int getEventColor() {
        return mEventColor;
    }

    /**
     * 0 means no colour of its own, so the event shows its calendar colour.
     */
    public void setEventColor(int eventColor) {
        mEventColor = eventColor;
        // 0 clears the column rather than storing 0, which matches the calendar-colour fallback in
        // getColor.
        if (eventColor == 0)
            mValues.putNull(Events.EVENT_COLOR);
        else
            mValues.put(Events.EVENT_COLOR, eventColor);
    }

    public String getEventColorKey() {
        return mEventColorKey;
    }

    public void setEventColorKey(String eventColorKey) {
        mEventColorKey = eventColorKey;
        mValues.put(Events.EVENT_COLOR_KEY, eventColorKey);
    }

    public int getCalendarColor() {
        return mCalendarColor;
    }

    public void setCalendarColor(int calendarColor) {
        mCalendarColor = calendarColor;
    }

    public int getCalendarId() {
        return mCalendarId;
    }

    public void setCalendarId(int calendarId) {
        mCalendarId = calendarId;
        mValues.put(Events.CALENDAR_ID, calendarId);
    }

    public int getAccessLevel() {
        return mAccessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        mAccessLevel = accessLevel;
        mValues.put(Events.ACCESS_LEVEL, accessLevel);
    }

    public int getAvailability() {
        return mAvailability;
    }

    public void setAvailability(int availability) {
        mAvailability = availability;
        mValues.put(Events.AVAILABILITY, availability);
    }

    public String getEventTimezone() {
        return mEventTimezone;
    }

    public void setEventTimezone(String eventTimezone) {
        mEventTimezone = eventTimezone;
        mValues.put(Events.EVENT_TIMEZONE, eventTimezone);
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        // Type and the fields after it (status, notify and update stamps, request code, alarm
        // minutes, existence flag, key) are app state with no Events column.
        mType = type;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getLastNotify() {
        return mLastNotify;
    }

    public void setLastNotify(String lastNotify) {
        mLastNotify = lastNotify;
    }

    public String getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        mLastUpdate = lastUpdate;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public int getAlarmBeforeMinutes() {
        return mAlarmBeforeMinutes;
    }

    public void setAlarmBeforeMinutes(int alarmBeforeMinutes) {
        mAlarmBeforeMinutes = alarmBeforeMinutes;
    }

    public boolean isEventExist() {
        return mIsEventExist;
    }

    public void setIsEventExist(boolean isEventExist) {
        mIsEventExist = isEventExist;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }
}
