/*
 * Builds the Saudi payment and academic-calendar events for a date, and only when Settings reports
 * the user is in Saudi Arabia. getEvents checks each enabled payment preference against the date's
 * weekday and day of month, which is Gregorian except for social security, where it is Hijri. It
 * looks up academic events in a static map that loadData fills from a JSON asset the first time it
 * is needed. Every event gets type 3 and one shared colour, and is all-day unless the SA reminder
 * is on.
 */
package com.selrelio.hijricalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.datetime.Day;
import com.selrelio.hijricalendar.misc.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SaudiEvents {
    /**
     * Keyed by each asset entry's year and looked up with the date's Hijri year. An empty map
     * means the asset has not been loaded yet.
     */
    public static final HashMap<Integer, List<SaudiAcademicEventHolder>> sSaudiAcademicEventList = new HashMap<>();

    /**
     * Callers pass ids 1-6 and 23 for the payment kinds. begin and start time both get the same
     * instant.
     */
    public static CEvent getEvent(Context context, long date, int color, int titleResId,
                                  boolean isHijri, int eventId, boolean includeTime) {
        CEvent event = new CEvent();
        event.setEventId(eventId);
        event.setIsHijri(isHijri);
        event.setTitle(context.getString(titleResId));
        event.setAllDay(!includeTime);
        event.setDescription("");
        event.setEventColor(color);
        event.setType(3);
        event.setStartTime(date);
        event.setBegin(date);
        return event;
    }

    /**
     * Get Saudi government events/holidays and add them to the day
     *
     * @param day Day to fill its events
     */
    public static void getEvent(Context context, Day day) {
        // Each event getEvents returns for this day's instant is added to the Day.
        DateTime date = new DateTime(day.getTimeInMillis());
        date.convert(true);
        List<CEvent> events = getEvents(context, date);
        for (CEvent event : events) {
            day.addEvent(event);
        }
    }

    public static List<CEvent> getEvents(Context context, DateTime date) {
        List<CEvent> events = new ArrayList<>();
        SharedPreferences preferences = Settings.getPrefs(context);
        // Outside Saudi Arabia the result is empty, and the academic asset is never loaded.
        if (!Settings.isInSaudiArabia(context)) {
            return events;
        }
        boolean hasReminder = preferences.getBoolean("sa_event_reminder_enable", false);
        if (hasReminder) {
            int hour = preferences.getInt("sa_event_reminder_hour", 0);
            int min = preferences.getInt("sa_event_reminder_minute", 0);
            // The caller's DateTime is changed in place. With reminders on, its time becomes the
            // reminder hour and minute, so timeInMillis below is the reminder instant.
            date.set(DateTime.HOUR_OF_DAY, hour);
            date.set(DateTime.MINUTE, min);
            date.set(DateTime.SECOND, 0);
            date.set(DateTime.MILLISECOND, 0);
        }
        int dayOfWeek = date.get(DateTime.DAY_OF_WEEK);
        int jdd = date.getJulianDay();
        int day = date.getDay();
        int hDay = date.getHDay();
        int hYear = date.getHYear();
        int hLength = date.getMonthLength();
        // max is the length of the date's own Gregorian month; the pension rule uses it.
        int max = date.getMaximum(DateTime.DAY_OF_MONTH);
        long timeInMillis = date.getTimeInMillis();
        int color = Settings.getPrefs(context).getInt("sa_event_color", Color.parseColor("#0e9409"));

        // maaish
        if (preferences.getBoolean("gov_salary", false)) {
            // The payment falls on the 27th unless that day has weekday value 6 or 7. If the 27th
            // is 6, the 26th (value 5) matches instead; if it is 7, the 28th (value 1) matches
            // instead. The rules below use the same shift around other days.
            if ((dayOfWeek == 5 && day == 26)
                || (dayOfWeek == 1 && day == 28)
                || (day == 27 && (dayOfWeek != 6 && dayOfWeek != 7))) {
                events.add(getEvent(context, timeInMillis, color, R.string.gov_salary_title, false, 1, hasReminder));
            }
        }

        // citizen account
        if (preferences.getBoolean("citizen_account", false)) {
            if ((dayOfWeek == 5 && day == 9)
                || (dayOfWeek == 1 && day == 11)
                || (day == 10 && (dayOfWeek != 6 && dayOfWeek != 7))) {
                events.add(getEvent(context, timeInMillis, color, R.string.citizen_account_title, false, 2, hasReminder));
            }
        }

        // pension
        if (preferences.getBoolean("pension_salary", false)) {
            // For pension the base day is the 1st. If the 1st has weekday value 6, the match moves
            // back to the last day of the previous month, where day equals that month's max.
            if ((dayOfWeek == 5 && day == max)
                || (dayOfWeek == 1 && day == 2)
                || (day == 1 && (dayOfWeek != 6 && dayOfWeek != 7))) {
                events.add(getEvent(context, timeInMillis, color, R.string.pension_salary_title, false, 3, hasReminder));
            }
        }

        // cr_assistance
        if (preferences.getBoolean("cr_assistance", false)) {
            if ((dayOfWeek == 5 && day == 25)
                || (dayOfWeek == 1 && day == 27)
                || (day == 26 && (dayOfWeek != 6 && dayOfWeek != 7))) {
                events.add(getEvent(context, timeInMillis, color, R.string.cr_assistance_title, false, 4, hasReminder));
            }
        }

        // support_hafiz
        if (preferences.getBoolean("hafiz", false)) {
            if ((dayOfWeek == 5 && day == 4)
                || (dayOfWeek == 1 && day == 6)
                || (day == 5 && (dayOfWeek != 6 && dayOfWeek != 7))) {
                events.add(getEvent(context, timeInMillis, color, R.string.hafiz_title, false, 5, hasReminder));
            }
        }

        // housing_support
        if (preferences.getBoolean("housing_support", false)) {
            if ((dayOfWeek == 5 && day == 23)
                || (dayOfWeek == 1 && day == 25)
                || (day == 24 && (dayOfWeek != 6 && dayOfWeek != 7))) {
                events.add(getEvent(context, timeInMillis, color, R.string.housing_support_title, false, 23, hasReminder));
            }
        }

        // social_security
        if (preferences.getBoolean("social_security", false)) {
            // Same shift, on the Hijri day. The day before Hijri day 1 is the last day of the
            // previous Hijri month, matched through hLength.
            if ((dayOfWeek == 5 && hDay == hLength)
                || (dayOfWeek == 1 && hDay == 2)
                || (hDay == 1 && (dayOfWeek != 6 && dayOfWeek != 7))) {
                events.add(getEvent(context, timeInMillis, color, R.string.social_security_title, true, 6, hasReminder));
            }
        }

        // saudi_academic_calendar
        if (preferences.getBoolean("sa_school_calendar", false)) {
            // The asset is read on first use. A Hijri year missing from the map gives no academic
            // events.
            if (sSaudiAcademicEventList.isEmpty()) {
                try {
                    loadData(context);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            List<SaudiAcademicEventHolder> saudiEventHolder = sSaudiAcademicEventList.get(hYear);
            if (saudiEventHolder == null) {
                // Returning here loses nothing, because the academic calendar is the last check.
                return events;
            }
            for (int i = 0; i < saudiEventHolder.size(); i++) {
                SaudiAcademicEventHolder holder = saudiEventHolder.get(i);
                // Only the start Julian day is compared, so a multi-day entry appears on its first
                // day only. The event id is the entry's list position, and only the first match is
                // returned.
                if (holder.startJulianDay == jdd) {
                    CEvent event = new CEvent();
                    event.setEventId(i);
                    event.setIsHijri(false);
                    event.setTitle(holder.arTitle);
                    event.setAllDay(!hasReminder);
                    event.setDescription("");
                    event.setEventColor(color);
                    event.setType(3);
                    event.setStartTime(timeInMillis);
                    event.setBegin(timeInMillis);
                    events.add(event);
                    return events;
                }
            }

        }
        return events;
    }

    public static void loadData(Context context) throws IOException {
        if (!Settings.isInSaudiArabia(context)) {
            return;
        }
        // The map is cleared and then refilled. A JSON error part-way through leaves the years
        // parsed so far, and an empty result makes getEvents try again on its next call.
        sSaudiAcademicEventList.clear();
        InputStream is = context.getAssets().open("saudi_academic_calendar.json");
        int size = is.available();
        byte[] buffer = new byte[size];
        //noinspection ResultOfMethodCallIgnored
        is.read(buffer);
        is.close();
        String json = new String(buffer, Charsets.UTF_8);
        try {
            JSONObject obj = new JSONObject(json);
            // Expected shape: a "saudi_academic_calendar" array of objects, each with an integer
            // "year" and an "events" array.
            JSONArray eventList = obj.getJSONArray("saudi_academic_calendar");
            int len = eventList.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = eventList.getJSONObject(i);
                int year = item.getInt("year");
                JSONArray events = item.getJSONArray("events");
                List<SaudiAcademicEventHolder> holderList = new ArrayList<>();
                for (int j = 0; j < events.length(); j++) {
                    SaudiAcademicEventHolder e = new SaudiAcademicEventHolder(events.getJSONObject(j));
                    holderList.add(e);
                }
                // A repeated year replaces the earlier list for that year.
                sSaudiAcademicEventList.put(year, holderList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static class SaudiAcademicEventHolder {
        final String arTitle;
        final String enTitle;
        final int startJulianDay;
        final int endJulianDay;

        /**
         * A missing field throws JSONException. That stops loadData's loop through its outer
         * catch.
         */
        public SaudiAcademicEventHolder(JSONObject json) throws JSONException {
            arTitle = json.getString("arTitle");
            enTitle = json.getString("enTitle");
            startJulianDay = json.getInt("jDateStart");
            endJulianDay = json.getInt("jDateEnd");
        }
    }
}
