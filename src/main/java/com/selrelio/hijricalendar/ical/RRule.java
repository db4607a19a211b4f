/*
 * Parses an iCalendar-style recurrence rule string into a key/value map and reads fields back from
 * it as strings or integers. The rule is then serialized again in a fixed field order. setRRule
 * must run before the getters return anything, and setStartDate supplies the anchor that
 * getEventCountFromStart measures from. That method counts elapsed days, weeks, months or years
 * between the anchor and a given date using the Julian-day and year/month accessors of DateTime.
 */
package com.selrelio.hijricalendar.ical;

import com.selrelio.hijricalendar.Hijri.DateTime;

import java.util.HashMap;
import java.util.Map;

public class RRule
{

    private static final String[] SHORT_WEEK_DAYS = {"", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    private DateTime mCurrentDate;
    private DateTime mBeginDate;

    private boolean mIsForever = true;
    private String mAttrsStr;
    /**
     * Raw map of upper-cased rule keys to upper-cased string values, filled by parseRRule and by
     * the two setters.
     */
    private Map mAttrs;

    public RRule()
    {
        mAttrs = new HashMap();
        init();
    }

    private void clearData()
    {
        mAttrs.clear();
    }

    private int getDiffDays(DateTime startDate, DateTime endDate)
    {
        return endDate.getJulianDay() - startDate.getJulianDay();
    }

    /**
     * The +1 on both months cancels out, so a one-year gap gives endMonth - startMonth + 12. For
     * example, month 10 to month 1 of the next year gives 3. A negative year gap falls back to
     * whole 30.5-day blocks.
     */
    private int getDiffMonths(DateTime startDate, DateTime endDate)
    {
        int diffYear = endDate.getYear() - startDate.getYear();

        if(diffYear == 0)
            return endDate.getMonth() + 1 - (startDate.getMonth() + 1);
        else if(diffYear == 1)
            return endDate.getMonth() + 1 + (12 - (startDate.getMonth() + 1));
        else if(diffYear >1)
            return (diffYear * 12) + (endDate.getMonth() + 1) - (startDate.getMonth() + 1);
        else
            return (int) (getDiffDays(startDate, endDate) / 30.5);
    }

    private int getDiffWeeks(DateTime startDate, DateTime endDate)
    {
        // Integer division truncates, so 13 days counts as 1 week.
        return (endDate.getJulianDay() - startDate.getJulianDay()) / 7;
    }

    private int getDiffYears(DateTime startDate, DateTime endDate)
    {
        // Truncates to whole 365-day years, so 730 days gives 2.
        int daysDiff = getDiffDays(new DateTime(startDate.getTimeInMillis()),
                                   new DateTime(endDate.getTimeInMillis()));

        return daysDiff / 365;
    }

    private void init()
    {
        mCurrentDate = new DateTime();
        mBeginDate = new DateTime();
    }

    private void parseRRule()
    {
        // Whitespace is removed everywhere, so " FREQ = daily " still parses. Keys and values are
        // both upper-cased, including UNTIL.
        String cleanRRule = mAttrsStr.replaceAll("\\s+", "");
        if (cleanRRule.isEmpty())
        {
            return;
        }

        String[] items = cleanRRule.split(";");
        for (String item : items)
        {
            // An item without "=" leaves one element here, and reading index 1 throws
            // ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
            String[] keyValuePair = item.split("=");
            mAttrs.put(keyValuePair[0].toUpperCase(), keyValuePair[1].toUpperCase());
        }
    }

    /**
     * Maps a missing or non-numeric value to -1, which callers treat as "not set".
     */
    private int stringToInt(String num)
    {
        if (num == null)
            return -1;

        try
        {
            int result = Integer.valueOf(num);
            return result;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public String getByDay()
    {
        return (String) mAttrs.get("BYDAY");
    }

    public String getByMonth()
    {
        return (String) mAttrs.get("BYMONTH");
    }

    public String getByMonthDay()
    {
        return (String) mAttrs.get("BYMONTHDAY");
    }

    public String getByYearDay()
    {
        return (String) mAttrs.get("BYYEARDAY");
    }

    public int getCount()
    {
        return stringToInt((String) mAttrs.get("COUNT"));
    }

    /**
     * Frequencies other than the four handled leave the count at 0. A null FREQ makes the string
     * switch throw NullPointerException. getInterval never returns below 1, so the division cannot
     * be by zero. For example, DAILY with INTERVAL=2 over 9 days gives 4.
     */
    public int getEventCountFromStart(DateTime endDate)
    {
        int countFromStart = 0;

        switch (getFreq())
        {
            case "DAILY":
                countFromStart = getDiffDays(mBeginDate, endDate);
                break;
            case "WEEKLY":
                countFromStart = getDiffWeeks(mBeginDate, endDate);
                break;
            case "MONTHLY":
                countFromStart = getDiffMonths(mBeginDate, endDate);
                break;
            case "YEARLY":
                countFromStart = getDiffYears(mBeginDate, endDate);
                break;
        }

        if (getInterval() > 1)
            return countFromStart / getInterval();
        else
            return countFromStart / getInterval();
    }

    public String getFreq()
    {
        return (String) mAttrs.get("FREQ");
    }

    public Frequency getFrequencyType()
    {
        // Throws IllegalArgumentException when FREQ is not one of the enum names, and
        // NullPointerException when it is absent.
        return Frequency.valueOf(getFreq());
    }

    public int getInterval()
    {
        int interval = stringToInt((String) mAttrs.get("INTERVAL"));
        // An absent, non-numeric, zero or negative INTERVAL all read as 1.
        return interval <= 0 ? 1 : interval;
    }

    public String getUntil()
    {
        return (String) mAttrs.get("UNTIL");
    }

    /**
     * Stored as given, without upper-casing. A non-numeric count reads back as -1 and is then left
     * out of toIcal.
     */
    public void setCount(String count)
    {
        mAttrs.put("COUNT", count);
    }

    public void setRRule(String rrule)
    {
        // Clearing first keeps keys from an earlier rule from surviving. A null rule leaves the
        // map empty.
        clearData();
        mAttrsStr = rrule;

        if (rrule != null)
            parseRRule();
    }

    public void setStartDate(DateTime startDateTime)
    {
        // Keeps the given object itself, so later changes to it move the anchor.
        mBeginDate = startDateTime;
    }

    public void setUntil(String until)
    {
        mAttrs.put("UNTIL", until);
    }

    /**
     * Fields are written in this fixed order whatever the input order was, and keys not listed
     * here are dropped. WKST is always SU, and INTERVAL is always written because getInterval is
     * at least 1. For example, "freq=weekly;byday=mo,we" becomes
     * "FREQ=WEEKLY;WKST=SU;INTERVAL=1;BYDAY=MO,WE". An absent FREQ is written as "FREQ=null".
     */
    public String toIcal()
    {
        StringBuilder rrule = new StringBuilder();

        // FREQ
        rrule.append("FREQ");
        rrule.append("=");
        rrule.append(getFreq());

        // WKST
        rrule.append(";");
        rrule.append("WKST");
        rrule.append("=");
        rrule.append("SU");

        // INTERVAL
        if (getInterval() > 0)
        {
            rrule.append(";");
            rrule.append("INTERVAL");
            rrule.append("=");
            rrule.append(getInterval());
        }

        // COUNT
        if (getCount() > 0)
        {
            rrule.append(";");
            rrule.append("COUNT");
            rrule.append("=");
            rrule.append(getCount());
        }

        // UNTIL
        if (getUntil() != null)
        {
            rrule.append(";");
            rrule.append("UNTIL");
            rrule.append("=");
            rrule.append(getUntil());
        }

        // BYDAY
        if (getByDay() != null)
        {
            rrule.append(";");
            rrule.append("BYDAY");
            rrule.append("=");
            rrule.append(getByDay());
        }

        // BYYEARDAY
        if (getByYearDay() != null)
        {
            rrule.append(";");
            rrule.append("BYYEARDAY");
            rrule.append("=");
            rrule.append(getByYearDay());
        }

        // BYMONTHDAY
        if (getByMonthDay() != null)
        {
            rrule.append(";");
            rrule.append("BYMONTHDAY");
            rrule.append("=");
            rrule.append(getByMonthDay());
        }

        // BYMONTH
        if (getByMonth() != null)
        {
            rrule.append(";");
            rrule.append("BYMONTH");
            rrule.append("=");
            rrule.append(getByMonth());
        }

        return rrule.toString();
    }
}
