package com.selrelio.hijricalendar.timezonepicker;

import java.util.TimeZone;

/**
 * A picked time zone: its id, a display name (the zone's long name unless a caller replaces it)
 * and its current offset. The country or label argument of the picker API is accepted but not
 * kept, since nothing reads it.
 */
public class TimeZoneInfo {
    public String mTzId;
    public String mDisplayName;
    private final TimeZone mTz;

    public TimeZoneInfo(TimeZone tz, String country) {
        mTz = tz;
        mTzId = tz.getID();
        mDisplayName = tz.getDisplayName();
    }

    /**
     * The zone's offset from UTC at this moment, daylight saving included.
     */
    public int getNowOffsetMillis() {
        return mTz.getOffset(System.currentTimeMillis());
    }
}
