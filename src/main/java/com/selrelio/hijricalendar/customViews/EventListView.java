/*
 * Lists every calendar entry that falls on one selected date. Setting a date reloads three
 * sources: device calendar instances for that day, kept when they overlap the day and, unless the
 * holidays setting is on, belong to a primary account; stored reminders and Islamic events, kept
 * when their start day or repeat rule hits the date; and Saudi events fetched for the date. The
 * merged list is sorted by the events' own ordering and handed to the adapter, which also receives
 * the date.
 */
package com.selrelio.hijricalendar.customViews;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.adapters.EventListAdapter;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.ical.RRule;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.IslamicEvent;
import com.selrelio.hijricalendar.utils.SaudiEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * this extend ListView
 * its used to show the events inside a listview
 */
public class EventListView extends ListView {
    /**
     * Selected date; filterReminders and loadEvent read its Gregorian, Hijri and Julian fields, so
     * it needs its Hijri fields filled before loadAll runs.
     */
    private DateTime mDateTime;
    private Context mContext;
    private EventListAdapter mAdapter;
    /**
     * Default zone captured once, when the view is built.
     */
    private final TimeZone tz = TimeZone.getDefault();
    private DatabaseHandler mReminderData;

    public EventListView(Context context) {
        super(context);
        // Created before init because init converts it.
        mDateTime = new DateTime();
        init(context);
    }

    /**
     * check if the event exist on the day that has been selected
     *
     * @return true if the event is exist
     */
    private boolean filterReminders(CEvent r) {
        RRule event = new RRule();
        // Only entries of type 1 or 2 are checked; any other type never matches here.
        if (r.getType() == 1 || r.getType() == 2) {
            // Hijri entries match on the Hijri day and month, all others on the Gregorian ones.
            int evtDay = r.getIsHijri() ? mDateTime.getHijriDayOfMonth() : mDateTime.getDay();
            int evtMonth = r.getIsHijri() ? mDateTime.getHijriMonth() : mDateTime.getMonth();

            // A start-day match holds whether or not the entry has a repeat rule, so an entry
            // without one appears only on this Julian day.
            if (mDateTime.getJulianDay() == r.getStartDay()) {
                return true;

            }

            // Days before the start never match; repeat rules apply only after it.
            if (mDateTime.getJulianDay() > r.getStartDay()) {
                if (r.getRRule() != null && !r.getRRule().isEmpty()) {

                    event.setRRule(r.getRRule());
                    // DAILY matches every day after the start.
                    if (event.getFreq().equals("DAILY")) {
                        return true;
                    } else if (event.getFreq().equals("WEEKLY")) {

                        int evtWeekDay = mDateTime.get(Calendar.DAY_OF_WEEK);

                        String byDayStrings = event.getByDay();

                        if (byDayStrings != null && !byDayStrings.isEmpty()) {
                            // BYDAY such as "MO,FR" is split and each code mapped to a Calendar
                            // day constant; an unknown code leaves d at 0, which no DAY_OF_WEEK
                            // value equals.
                            String[] byDaysArray = byDayStrings.split(",");
                            for (String str : byDaysArray) {
                                int d = 0;
                                switch (str) {
                                    case "FR":
                                        d = Calendar.FRIDAY;
                                        break;
                                    case "SA":
                                        d = Calendar.SATURDAY;
                                        break;
                                    case "SU":
                                        d = Calendar.SUNDAY;
                                        break;
                                    case "MO":
                                        d = Calendar.MONDAY;
                                        break;
                                    case "TU":
                                        d = Calendar.TUESDAY;
                                        break;
                                    case "WE":
                                        d = Calendar.WEDNESDAY;
                                        break;
                                    case "TH":
                                        d = Calendar.THURSDAY;
                                        break;
                                }

                                if (evtWeekDay == d) {
                                    return true;
                                }

                            }
                        }

                    } else if (event.getFreq().equals("MONTHLY")) {
                        String byMonthDay = event.getByMonthDay();
                        // MONTHLY compares a single BYMONTHDAY number, for example 15, with the
                        // day of month in the entry's calendar.
                        if (byMonthDay != null && !byMonthDay.isEmpty() && Integer.parseInt(byMonthDay) == evtDay) {
                            return true;
                        }
                    } else if (event.getFreq().equals("YEARLY")) {
                        String byMonth = event.getByMonth();
                        String byMonthDay = event.getByMonthDay();
                        // YEARLY needs both parts: BYMONTH=9 and BYMONTHDAY=27 become month 8 and
                        // day 27, and both must equal the selected date's month and day in the
                        // entry's calendar.
                        if (byMonth != null && byMonthDay != null && !byMonth.isEmpty() && !byMonthDay.isEmpty()) {
                            int evtYearMonth = Integer.parseInt(byMonth) - 1; //-1 is used to convert the month into the calendar month
                            int evtYearDay = Integer.parseInt(byMonthDay);
                            if (evtYearMonth == evtMonth && evtYearDay == evtDay) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private void init(Context context) {
        mContext = context;
        mDateTime.convert(true);

        mReminderData = new DatabaseHandler(mContext);

        mAdapter = new EventListAdapter(mContext);
        mAdapter.setShowAdsItem(false);
        this.setAdapter(mAdapter);
        initFooter();
        setDivider(null);
    }

    /**
     * Adds a blank 200-pixel footer below the last row; it is disabled and its click listener is
     * empty, so tapping it does nothing.
     */
    private void initFooter() {
        View footer = new View(mContext);
        footer.setId(R.id.footer);
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        footer.setOnClickListener(v -> {
        });
        footer.setEnabled(false);
        this.addFooterView(footer);
    }

    /**
     * Tells whether an event touches the window from start to end.
     */
    private boolean isDateInRange(DateTime start, DateTime end, CEvent event) {
        long currentOffset = tz.getRawOffset();
        // All-day events compare Julian day numbers, with the month passed plus one, the same
        // zero-based shift filterReminders undoes for BYMONTH; the day counts when it lies between
        // the event's start and end days inclusive.
        if (event.getAllDay()) {
            int start2 = event.getStartDay();
            int end2 = event.getEndDay();
            int dtDayJulian = (int) Math.ceil(DateTime.getJulianDay(start.getYear(), start.getMonth() + 1,
                    start.getDay(), start.getHourOfDay(), start.getMinute(), start.getSecond()));
            return dtDayJulian <= end2 && dtDayJulian >= start2;
        }
        long startTimeMillis = start.getTimeInMillis() + currentOffset;
        long endTimeMillis = end.getTimeInMillis() + currentOffset;

        long eventStart = event.getBegin() + currentOffset;
        long eventEnd = event.getEnd() + currentOffset;
        // Overlap test: the windows meet when each starts no later than the other ends, so an
        // event from 22:00 the day before to 01:00 overlaps a day window starting at 00:00.
        return startTimeMillis <= eventEnd && endTimeMillis >= eventStart;
    }

    private void loadAll() {

        List<CEvent> events = new ArrayList<>();
        List<CEvent> tmpEvents = loadEvent();
        if (tmpEvents != null) {
            events.addAll(tmpEvents);
        }
        events.addAll(loadReminder());

        // Sorts by CEvent's natural order, so device events and reminders end up interleaved
        // rather than grouped by source.
        Collections.sort(events);

        mAdapter.setEvents(events);
    }

    private List<CEvent> loadEvent() {
        // Copies the selected instant into fresh objects so moving them to the start and end of
        // the day leaves mDateTime unchanged.
        DateTime startTime = new DateTime();
        startTime.setTimeInMillis(mDateTime.getTimeInMillis());
        DateUtil.setToStartOfDay(startTime);
        long start = startTime.getTimeInMillis();

        DateTime endTime = new DateTime();
        endTime.setTimeInMillis(mDateTime.getTimeInMillis());
        // The query window runs from startTime to 23:59:59 of the selected day.
        DateUtil.setCalendarTime(endTime, 23, 59, 59, 0);
        long end = endTime.getTimeInMillis();

        // Each returned instance is checked again with isDateInRange before being kept.
        List<CEvent> eventsFromDevice = CalendarReader.getInstances(mContext, start, end);
        List<CAccount> primaryAccounts = CAccount.loadPrimaryAccounts(mContext);

        // When true every overlapping event is kept; otherwise only events whose calendar id
        // matches a primary account's.
        boolean showHolidays = Settings.getPrefs(mContext).getBoolean("show_holidays_calendars", false);
        List<CEvent> events = new ArrayList<>();

        if (eventsFromDevice != null) {

            for (CEvent event : eventsFromDevice) {
                boolean isPrimary = false;
                if (isDateInRange(startTime, endTime, event)) {
                    if (showHolidays) {
                        events.add(event);
                    } else {
                        // Linear scan over the primary accounts, stopping at the first matching
                        // calendar id.
                        for (CAccount account : primaryAccounts) {
                            if (event.getCalendarId() == account.getCalID()) {
                                isPrimary = true;
                                break;
                            }
                        }
                        if (isPrimary) {
                            events.add(event);
                        }
                    }
                }

            }
        }

        return events;
    }

    private List<CEvent> loadReminder() {
        // Stored reminders; a null result is treated as none.
        List<CEvent> reminders = mReminderData.getEvents();
        if (reminders == null) {
            reminders = new ArrayList<>();
        }

        // Islamic events go through the same filterReminders check as stored reminders.
        reminders.addAll(IslamicEvent.getEvents(mContext));

        List<CEvent> list = new ArrayList<>();
        for (CEvent r : reminders) {
            if (filterReminders(r)) //if true, we need to bring the event fow view
                list.add(r);
        }
        // Saudi events are fetched for the selected date and added without filtering.
        list.addAll(SaudiEvents.getEvents(mContext, mDateTime));
        return list;
    }


    public DateTime getDate() {
        return mDateTime;
    }

    /**
     * Moves the view's own DateTime and converts it before loading, so the Hijri fields match the
     * new time.
     */
    public void setDate(long timeInMillis) {
        mDateTime.setTimeInMillis(timeInMillis);
        mDateTime.convert(true);
        if (mAdapter != null) {
            mAdapter.setTimeInMillis(timeInMillis);
        }
        loadAll();
    }

    /**
     * Keeps the caller's object itself, so later changes the caller makes to it are seen here;
     * convert is not called, so its Hijri fields are used as they stand.
     */
    public void setDate(DateTime dateTime) {
        mDateTime = dateTime;
        if (mAdapter != null) {
            mAdapter.setTimeInMillis(mDateTime.getTimeInMillis());
        }
        loadAll();
    }

    /**
     * mAdapter is created in init, so this can be called at any time after construction.
     */
    public void setDialog(Dialog dialog) {
        mAdapter.setDialog(dialog);
    }


}
