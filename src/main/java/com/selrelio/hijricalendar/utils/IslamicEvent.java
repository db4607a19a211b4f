/*
 * Builds the calendar's fixed Hijri holidays as CEvent objects: the start of Ramadan, three days
 * each of Eid al-Fitr and Eid al-Adha, the day of Arafat and Ashura. getEvents returns all nine as
 * yearly recurring rules, while getEventsByDay checks one date and returns the matching holiday
 * anchored at that date, or null. Both methods give every event the same green color, type 2,
 * all-day flag and empty description, and their recurrence rules count months from one.
 */
package com.selrelio.hijricalendar.utils;

import android.content.Context;
import android.graphics.Color;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.misc.Settings;

import java.util.ArrayList;
import java.util.List;

public abstract class IslamicEvent
{
    /**
     * Returns an empty list when the "show_islamic_events" preference is off (it defaults to on),
     * otherwise the nine events in the order they are added below. The raw List return type means
     * callers get the CEvent elements without a compile-time type check.
     */
    public static List getEvents(Context context)
    {
        List<CEvent> events = new ArrayList<>();
        if(!Settings.getPrefs(context).getBoolean("show_islamic_events", true))
            return events;
        
        CEvent ramadan = new CEvent();
        ramadan.setIsHijri(true);
        ramadan.setTitle(context.getString(R.string.ramadan_begin));
        // The rule reads FREQ=YEARLY;DTSTART=0;BYMONTHDAY=1;BYMONTH=9; where BYMONTH counts from
        // one, so 9 is the ninth Hijri month.
        ramadan.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 1 + ";" + "BYMONTH=" + 9 + ";");
        ramadan.setAllDay(true);
        ramadan.setDescription("");
        ramadan.setEventColor(Color.parseColor("#008649"));
        ramadan.setType(2);
        // Start time stays 0 for every event in this list; only getEventsByDay sets a real start
        // and begin time.
        ramadan.setStartTime(0);
        
        CEvent feteb_1 = new CEvent();
        feteb_1.setIsHijri(true);
        feteb_1.setTitle(context.getString(R.string.eid_alfiter_1));
        feteb_1.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 1 + ";" + "BYMONTH=" + 10 + ";");
        feteb_1.setAllDay(true);
        feteb_1.setDescription("");
        feteb_1.setEventColor(Color.parseColor("#008649"));
        feteb_1.setType(2);
        feteb_1.setStartTime(0);
        
        
        CEvent feteb_2 = new CEvent();
        feteb_2.setIsHijri(true);
        feteb_2.setTitle(context.getString(R.string.eid_alfiter_2));
        feteb_2.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 2 + ";" + "BYMONTH=" + 10 + ";");
        feteb_2.setAllDay(true);
        feteb_2.setDescription("");
        feteb_2.setEventColor(Color.parseColor("#008649"));
        feteb_2.setType(2);
        feteb_2.setStartTime(0);
        
        CEvent feteb_3 = new CEvent();
        feteb_3.setIsHijri(true);
        feteb_3.setTitle(context.getString(R.string.eid_alfiter_3));
        feteb_3.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 3 + ";" + "BYMONTH=" + 10 + ";");
        feteb_3.setAllDay(true);
        feteb_3.setDescription("");
        feteb_3.setEventColor(Color.parseColor("#008649"));
        feteb_3.setType(2);
        feteb_3.setStartTime(0);
        
        CEvent arafat_day = new CEvent();
        arafat_day.setIsHijri(true);
        arafat_day.setTitle(context.getString(R.string.arafat_day));
        // Unlike the other rules, this one carries a nonzero DTSTART; getEventsByDay builds the
        // identical rule for the same day.
        arafat_day.setRRule("FREQ=YEARLY;" + "DTSTART=" + 1495832400000L + ";" + "BYMONTHDAY=" + 9 + ";" + "BYMONTH=" + 12 + ";");
        arafat_day.setAllDay(true);
        arafat_day.setDescription("");
        arafat_day.setEventColor(Color.parseColor("#008649"));
        arafat_day.setType(2);
        arafat_day.setStartTime(0);
        
        CEvent adha_1 = new CEvent();
        adha_1.setIsHijri(true);
        adha_1.setTitle(context.getString(R.string.eid_al_adha_1));
        adha_1.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 10 + ";" + "BYMONTH=" + 12 + ";");
        adha_1.setAllDay(true);
        adha_1.setDescription("");
        adha_1.setEventColor(Color.parseColor("#008649"));
        adha_1.setType(2);
        adha_1.setStartTime(0);
        
        CEvent adha_2 = new CEvent();
        adha_2.setIsHijri(true);
        adha_2.setTitle(context.getString(R.string.eid_al_adha_2));
        adha_2.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 11 + ";" + "BYMONTH=" + 12 + ";");
        adha_2.setAllDay(true);
        adha_2.setDescription("");
        adha_2.setEventColor(Color.parseColor("#008649"));
        adha_2.setType(2);
        adha_2.setStartTime(0);
        
        CEvent adha_3 = new CEvent();
        adha_3.setIsHijri(true);
        adha_3.setTitle(context.getString(R.string.eid_al_adha_3));
        adha_3.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 12 + ";" + "BYMONTH=" + 12 + ";");
        adha_3.setAllDay(true);
        adha_3.setDescription("");
        adha_3.setEventColor(Color.parseColor("#008649"));
        adha_3.setType(2);
        adha_3.setStartTime(0);
        
        CEvent ashura_day = new CEvent();
        ashura_day.setIsHijri(true);
        ashura_day.setTitle(context.getString(R.string.ashura_day));
        ashura_day.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 10 + ";" + "BYMONTH=" + 1 + ";");
        ashura_day.setAllDay(true);
        ashura_day.setDescription("");
        ashura_day.setEventColor(Color.parseColor("#008649"));
        ashura_day.setType(2);
        ashura_day.setStartTime(0);
        
        // Callers receive the events in exactly this order.
        events.add(ramadan);
        events.add(feteb_1);
        events.add(feteb_2);
        events.add(feteb_3);
        events.add(arafat_day);
        events.add(adha_1);
        events.add(adha_2);
        events.add(adha_3);
        events.add(ashura_day);
        
        return events;
    }
    
    // Hijri months here are zero-based (8 = Ramadan, 11 = Dhu al-Hijjah)
    public static CEvent getEventsByDay(Context context, DateTime date)
    {
        // Only the title and rule differ per branch; the shared fields are filled after the chain,
        // so adding a holiday means one more branch with its day, its zero-based month and a
        // BYMONTH one higher.
        CEvent event = new CEvent();
        // A date with day 1 and zero-based month 8 produces BYMONTH=9 in the rule, the same rule
        // getEvents builds for this title.
        if(date.getHijriDayOfMonth() == 1 && date.getHijriMonth() == 8)
        {
            //Ramadan
            event.setTitle(context.getString(R.string.ramadan_begin));
            event.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 1 + ";" + "BYMONTH=" + 9 + ";");
        }
        else if(date.getHijriDayOfMonth() == 1 && date.getHijriMonth() == 9)
        {
            //Fetr1
            event.setTitle(context.getString(R.string.eid_alfiter_1));
            event.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 1 + ";" + "BYMONTH=" + 10 + ";");
        }
        else if(date.getHijriDayOfMonth() == 2 && date.getHijriMonth() == 9)
        {
            //Fetr2
            event.setTitle(context.getString(R.string.eid_alfiter_2));
            event.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 2 + ";" + "BYMONTH=" + 10 + ";");
        }
        else if(date.getHijriDayOfMonth() == 3 && date.getHijriMonth() == 9)
        {
            //Fetr3
            event.setTitle(context.getString(R.string.eid_alfiter_3));
            event.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 3 + ";" + "BYMONTH=" + 10 + ";");
        }
        else if(date.getHijriDayOfMonth() == 9 && date.getHijriMonth() == 11)
        {
            //Arafat
            event.setTitle(context.getString(R.string.arafat_day));
            event.setRRule("FREQ=YEARLY;" + "DTSTART=" + 1495832400000L + ";" + "BYMONTHDAY=" + 9 + ";" + "BYMONTH=" + 12 + ";");
        }
        else if(date.getHijriDayOfMonth() == 10 && date.getHijriMonth() == 11)
        {
            //Adha1
            event.setTitle(context.getString(R.string.eid_al_adha_1));
            event.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 10 + ";" + "BYMONTH=" + 12 + ";");
        }
        else if(date.getHijriDayOfMonth() == 11 && date.getHijriMonth() == 11)
        {
            //Adha2
            event.setTitle(context.getString(R.string.eid_al_adha_2));
            event.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 11 + ";" + "BYMONTH=" + 12 + ";");
        }
        else if(date.getHijriDayOfMonth() == 12 && date.getHijriMonth() == 11)
        {
            //Adha3
            event.setTitle(context.getString(R.string.eid_al_adha_3));
            event.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 12 + ";" + "BYMONTH=" + 12 + ";");
        }
        else if(date.getHijriDayOfMonth() == 10 && date.getHijriMonth() == 0)
        {
            //Ashura
            event.setTitle(context.getString(R.string.ashura_day));
            // Ashura is the tenth day of month 0, written as BYMONTH=1 in the rule.
            event.setRRule("FREQ=YEARLY;" + "DTSTART=" + 0 + ";" + "BYMONTHDAY=" + 10 + ";" + "BYMONTH=" + 1 + ";");
        }
        else
        {
            // Any other day has no holiday; unlike getEvents, this method does not read the
            // show_islamic_events preference.
            return null;
        }
        event.setIsHijri(true);
        event.setAllDay(true);
        event.setDescription("");
        event.setType(2);
        event.setEventColor(Color.parseColor("#008649"));
        // Start and begin are both the given date's time in milliseconds, so the event sits on the
        // date that was checked rather than at the rule's DTSTART.
        event.setStartTime(date.getTimeInMillis());
        event.setBegin(date.getTimeInMillis());
    
        return event;
    }
}
