/*
 * Builds the rows of a widget list from three sources: calendar instances from now to the end of
 * the last counted day, Saudi events for each of those days and, when enabled, at most one Islamic
 * event per day. onDataSetChanged rebuilds and sorts the shared mEvents list, and getCount and
 * getViewAt only read it, so the rows show the state of the last refresh. Each row's click fill-in
 * carries the event as a bundle, its begin time and its type.
 */
package com.selrelio.hijricalendar.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.IslamicEvent;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.SaudiEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Feeds the list of EventListWidget. The rows are the ones the EventWidgetConfigure preview shows:
 * calendar instances over "elw_days_count" days, the Saudi events and, if enabled, the Islamic
 * events of those days.
 */
public class EventWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps the application context and derives a locale-applied context from it
        // on every refresh.
        return new EventViewsFactory(getApplicationContext());
    }

    private static class EventViewsFactory implements RemoteViewsFactory {
        private final Context mAppContext;
        private final List<CEvent> mEvents = new ArrayList<>();
        /**
         * Null until the first onDataSetChanged. Until then mEvents is empty and getCount returns
         * 0, so getViewAt is not reached while it is unset.
         */
        private Context mContext;

        EventViewsFactory(Context context) {
            mAppContext = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // Locale, the static Hijri adjustment and the calendar type are applied again on every
            // refresh, so settings changed since the last one take effect before any Hijri
            // conversion below.
            mContext = LocaleHelper.setLocale(mAppContext);
            DateTime.setAdjustmentValue(Preferences.getHijriAdjustmentValue(mContext));
            DateTime.setIslamicCalendarType(Preferences.getIslamicCalendarType(mContext));

            SharedPreferences prefs = Settings.getPrefs(mContext);
            // The setting counts today as one of the days, so one less is added to reach the last
            // day. For example, 3 gives 2 extra days and the loop below runs for i = 0, 1 and 2. A
            // value below 1 falls back to today only.
            int eventsDayCount = Math.max(Preferences.strToInt(prefs, "elw_days_count", 1) - 1, 0);

            Calendar start = new DateTime();
            long startMillis = start.getTimeInMillis();
            start.add(Calendar.DATE, eventsDayCount);
            DateUtil.setToEndOfDay(start);
            // The range starts at the current time, not midnight, and ends one second before the
            // time setToEndOfDay gave the last day.
            long endMillis = start.getTimeInMillis() - 1000;

            mEvents.clear();
            List<CEvent> cEvents = CalendarReader.getInstances(mContext, startMillis, endMillis);
            if (cEvents != null) {
                // When holiday calendars are hidden, only instances whose calendar id matches a
                // primary account are kept. The break stops an event from being added twice when
                // more than one account matches.
                if (prefs.getBoolean("show_holidays_calendars", false)) {
                    mEvents.addAll(cEvents);
                } else {
                    List<CAccount> accounts = CAccount.loadPrimaryAccounts(mContext);
                    for (CEvent event : cEvents) {
                        for (CAccount account : accounts) {
                            if (event.getCalendarId() == account.getCalID()) {
                                mEvents.add(event);
                                break;
                            }
                        }
                    }
                }
            }

            boolean showIslamicEvent = prefs.getBoolean("show_islamic_events", true);
            // cal walks the same days as the instance range. convert(true) after each step
            // refreshes its Hijri fields before the next Saudi and Islamic lookups.
            DateTime cal = new DateTime();
            cal.setTimeInMillis(startMillis);
            cal.convert(true);
            for (int i = 0; i <= eventsDayCount; i++) {
                mEvents.addAll(SaudiEvents.getEvents(mContext, cal));
                if (showIslamicEvent) {
                    CEvent event = IslamicEvent.getEventsByDay(mContext, cal);
                    if (event != null) {
                        mEvents.add(event);
                    }
                }
                cal.add(Calendar.DATE, 1);
                cal.convert(true);
            }
            // Sorting by CEvent's natural order merges the three sources into one list.
            Collections.sort(mEvents);
        }

        @Override
        public void onDestroy() {
            mEvents.clear();
        }

        @Override
        public int getCount() {
            return mEvents.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            CEvent event = mEvents.get(position);
            int fontIndex = Settings.getWidgetFontIndex(mContext, "ew_font_family");
            // Font index 1 picks the kufi layout and 2 the aref ruqaa layout. Any other value
            // falls back to the default layout.
            int layoutId = fontIndex == 1 ? R.layout.event_list_item_kufi
                    : fontIndex == 2 ? R.layout.event_list_item_arefruqaa : R.layout.event_list_item;
            RemoteViews views = new RemoteViews(mContext.getPackageName(), layoutId);

            // Same texts, sizes and colour as the rows of the EventWidgetConfigure preview.
            DateTime time = new DateTime();
            time.setTimeInMillis(event.getStartTime());
            time.convert(true);
            String startTimeText = event.getAllDay()
                    ? mContext.getString(R.string.edit_event_all_day_label)
                    : DateUtil.timeFormat(mContext, time);
            Locale hijriLocale = Settings.getHijriNumberLocale(mContext);
            String[] hijriMonthNames = mContext.getResources().getStringArray(R.array.months);
            // The Hijri day and month name use the Hijri number locale. The Gregorian day and
            // short month name that follow use the Gregorian number locale.
            String startDateText = String.format(hijriLocale, "%d %s", time.getHijriDayOfMonth(),
                    hijriMonthNames[time.getHijriMonth()]) + " - "
                    + time.toString(Settings.getGregorianNumberLocale(mContext), "d ") + time.toString("MMM");

            int titleTextSize = Preferences.strToInt(Settings.getPrefs(mContext), "elw_event_title_text_size", 14);
            // The colour bar shows the event colour darkened with a factor of 0.8.
            views.setInt(R.id.color_view, "setBackgroundColor", ColorUtil.toDarkColor(event.getColor(), 0.8f));
            views.setTextViewText(R.id.event_title_text, event.getTitle());
            views.setTextViewText(R.id.event_start_time_text, startTimeText);
            views.setTextViewText(R.id.event_start_date_text, startDateText);
            views.setFloat(R.id.event_title_text, "setTextSize", titleTextSize);
            // The time and date texts are 70% of the title size, so a title size of 14 gives 9.8.
            views.setFloat(R.id.event_start_time_text, "setTextSize", titleTextSize * 0.7f);
            views.setFloat(R.id.event_start_date_text, "setTextSize", titleTextSize * 0.7f);

            // Completes EventListWidget's EventDetailsActivity template.
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("cevent", CEventUtil.toBundle(event));
            fillInIntent.putExtra("time_in_millis", event.getBegin());
            fillInIntent.putExtra("event_type", event.getType());
            views.setOnClickFillInIntent(R.id.layout1, fillInIntent);
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // One row layout per widget font: default, kufi and aref ruqaa.
            return 3;
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions and hasStableIds is false, so an id names a row only within
            // one refresh.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
