/*
 * Keeps a low-importance foreground notification showing today's Hijri day and today's events, and
 * keeps the related widgets in step with it. onCreate loads today's events into todayEvents from
 * the calendar provider, the local database and SaudiEvents, registers for clock and event-change
 * broadcasts, builds the notification and promotes the service to foreground. Each broadcast
 * reaches onReceive, which reloads the list and moves the shown event to the next upcoming one
 * (except on minute ticks), then rebuilds the notification. onStartCommand handles the
 * notification's arrow, which steps currentEventIndex through the list and wraps at the end. Every
 * update recreates the RemoteViews and the builder from scratch.
 */
package com.selrelio.hijricalendar.services;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.ActionsReceiver;
import com.selrelio.hijricalendar.receivers.EventReceiver;
import com.selrelio.hijricalendar.receivers.MultiActionReceiver;
import com.selrelio.hijricalendar.receivers.OnBroadcastReceiverListener;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PrayerScheduler;
import com.selrelio.hijricalendar.utils.SaudiEvents;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.utils.ViewUtil;
import com.selrelio.hijricalendar.widgets.CountDownWidget;
import com.selrelio.hijricalendar.widgets.EventListWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StatusBarService extends Service implements OnBroadcastReceiverListener {
    /**
     * Set true in onStartCommand and false in onDestroy; onCreate does not set it, so it stays
     * false until the first start command arrives.
     */
    public static boolean isRunning = false;

    private NotificationManager mNotificationManager;

    private static final int NOTIFICATION_ID = 1339;
    private static final String NOTIFICATION_CHANNEL_ID = "status_service_channel_1";
    private static final String EVENT_CHANGED = "com.selrelio.EVENT_CHANGED";
    private static final String NOTIFICATION_NEXT_EVENT_ACTION = "com.selrelio.action.DISPLAY_NEXT_EVENT_ACTION";
    private static final String UPDATE_EVENT_LIST = "update_event_list";
    private static final String ACTION_NEW_EVENT = "add_event";
    private static final String ACTION_ADD_REMINDER = "add_reminder";
    private static final String SHOW_HOLIDAYS_CALENDARS = "show_holidays_calendars";
    /**
     * Index into todayEvents of the event shown in the collapsed view; being static it survives
     * the service instance, and getEvent resets it to 0 whenever it falls outside the list.
     */
    private static int currentEventIndex = 0;
    private DatabaseHandler mDataHandler;
    /**
     * tempDate is scratch space overwritten by getEventStartDate and by both collapsed-view
     * builders; currentDate is refreshed on every update and supplies the icon's Hijri day and the
     * day used for the database and SaudiEvents lookups.
     */
    private DateTime tempDate, currentDate;
    /**
     * Raw list of CEvent sorted by their natural order; every read casts elements to CEvent.
     */
    private List todayEvents;
    /**
     * mRemoteViews is the only custom view before Android S; from S onward mSmallViews and
     * mBigViews are used instead.
     */
    private RemoteViews mRemoteViews, mSmallViews, mBigViews;
    private NotificationCompat.Builder mBuilder;
    private MultiActionReceiver multiActionReceiver;
    private EventReceiver eventReceiver;
    /**
     * Created lazily on the first update and then reused for every rebuilt layout.
     */
    private PendingIntent mNextEventIntent;
    /**
     * Chooses which arrow image is visible and clickable, so the arrow sits on the
     * reading-direction side.
     */
    private boolean rtl;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so resources and strings resolve in the app's chosen language rather
        // than the system one.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // Only resets the locale; the notification text changes at the next update, which rebuilds
        // every view.
        changeLanguage();
    }

    @Override
    public void onCreate() {
        // Theme must be set before super.onCreate so inflated resources pick it up.
        setTheme(Preferences.getThemeId(this));
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mDataHandler = new DatabaseHandler(this);
        tempDate = new DateTime();
        currentDate = DateTime.create(this);
        rtl = getResources().getBoolean(R.bool.right_to_left);
        // getNextEvents reads mDataHandler and currentDate, so both must be set before this call.
        todayEvents = getNextEvents();

        this.eventReceiver = new EventReceiver(this);
        eventReceiver.setOnBroadcastReceiverListener(this);
        multiActionReceiver = new MultiActionReceiver(this);
        // ACTION_TIME_TICK arrives each minute; the other system actions cover manual clock, date
        // and zone changes that would make the event list or the displayed day stale.
        multiActionReceiver.addActions(
                EVENT_CHANGED,
                Intent.ACTION_TIME_TICK,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED
        );
        multiActionReceiver.setOnBroadcastReceiverListener(this);
        // The app sends EVENT_CHANGED through LocalBroadcastManager, so it is registered there too.
        LocalBroadcastManager.getInstance(this).registerReceiver(multiActionReceiver, new IntentFilter(EVENT_CHANGED));

        // updateNotification creates mBuilder, so it must run before startForeground; if promotion
        // throws, the error is only printed and the service keeps running without foreground
        // status.
        updateNotification();
        try {
            startForeground(NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // Undoes both registrations of multiActionReceiver (global and local) as well as
        // eventReceiver's.
        multiActionReceiver.unregisterReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(multiActionReceiver);
        eventReceiver.unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) return;
        // Minute ticks skip the event reload and only refresh the countdown and the notification.
        // Any other action reloads the list, jumps to the next upcoming event, refreshes the
        // event-list widget and reschedules prayers. For example TIME_TICK updates only
        // CountDownWidget, EVENT_CHANGED updates only EventListWidget, and ACTION_DATE_CHANGED
        // updates both.
        if (!Intent.ACTION_TIME_TICK.equalsIgnoreCase(action)) {
            updateEventList();
            currentEventIndex = findNextEventIndex();
            ViewUtil.updateWidget(context, EventListWidget.class);
            PrayerScheduler.schedule(context);
        }
        if (!EVENT_CHANGED.equalsIgnoreCase(action)) {
            ViewUtil.updateWidget(context, CountDownWidget.class);
        }
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        if (intent != null) {
            final String action = intent.getAction();
            // This is the action string placed in mNextEventIntent, the arrow's click target.
            if (NOTIFICATION_NEXT_EVENT_ACTION.equalsIgnoreCase(action)) {
                incrementIndex();
                updateNotification();
            }
            // Same reload as in onReceive, but without touching widgets or prayer scheduling.
            if (UPDATE_EVENT_LIST.equalsIgnoreCase(action)) {
                updateEventList();
                currentEventIndex = findNextEventIndex();
                updateNotification();
            }
        }
        // After the system kills and restarts a sticky service it redelivers a null intent, which
        // the null check above handles.
        return START_STICKY;
    }

    private void buildNotification() {
        // Tapping the notification body opens MainActivity; request code 8 stays apart from the
        // codes 5, 6 and 7 used for the broadcast intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 8,
                new Intent(this, MainActivity.class), Utils.getPendingIntentFlags());
        // Notification channels exist only from API 26; on older versions the builder's priority
        // stands in for channel importance.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel();
        }
        mBuilder = getBuilder(pendingIntent);
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    /**
     * Called on every update; recreating a channel with an existing id does not change the
     * importance the user sees, so the settings here only fully apply on first creation.
     */
    private void createNotificationChannel() {
        String groupId = "com.selrelio.group.STATUS_BAR";
        NotificationChannelGroup group = new NotificationChannelGroup(groupId, "Status bar");

        mNotificationManager.createNotificationChannelGroup(group);

        // The user-visible name of the channel.
        CharSequence name = getString(R.string.status_bar_notifications);
        final NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name
                , NotificationManager.IMPORTANCE_LOW);

        // No sound and no launcher badge, since the notification is refreshed every minute and is
        // informational.
        mChannel.setSound(null, null);
        mChannel.setShowBadge(false);
        mChannel.setGroup(groupId);
        mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Returns the first event whose begin is still in the future, or the last index if all have
     * begun, or 0 for an empty list. With begins at 09:00, 12:00 and 18:00: now 08:00 gives 0,
     * 13:00 gives 2, 19:00 also gives 2.
     */
    private int findNextEventIndex() {
        if (todayEvents == null || todayEvents.isEmpty()) return 0;
        final long now = System.currentTimeMillis();
        for (int i = 0; i < todayEvents.size(); i++) {
            if (now < ((CEvent) todayEvents.get(i)).getBegin()) {
                return i;
            }
        }
        return todayEvents.size() - 1;
    }

    private NotificationCompat.Builder getBuilder(PendingIntent pendingIntent) {
        // This local shadows the field; buildNotification stores the returned builder in the
        // field.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                mBuilder.setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_LOW);

        // From Android O the small icon is chosen by today's Hijri day of month, so the status bar
        // shows the date; earlier versions use the launcher icon.
        mBuilder.setSmallIcon(
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                        ? Utils.getNotificationIconResIdByDay(currentDate.getHijriDayOfMonth())
                        : R.mipmap.ic_launcher
        );


        // From Android S the collapsed and expanded views are separate layouts built fresh here;
        // before S the single mRemoteViews, filled by initRemoteView and updateContentView, is
        // used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            initSmallViews();
            initBigViews();
            mBuilder.setCustomContentView(mSmallViews);
            mBuilder.setCustomBigContentView(mBigViews);
        } else {
            mBuilder.setCustomContentView(mRemoteViews);
        }

        mBuilder.setGroup("com.selrelio.group.STATUS_BAR");
        return mBuilder;
    }

    private String getDateStr() {
        String format = "dd MMMM";
        // Chosen by the string resource R.string.language: "ar" puts the day first with the full
        // month name, any other language uses the short month first.
        if (!"ar".equals(getString(R.string.language))) {
            format = "MMM dd";
        }
        return DateUtil.hijriFormat(this, DateTime.create(this), format);
    }

    /**
     * Returns null when there is nothing to show; an index left out of range by a shrunken list is
     * wrapped and stored, e.g. index 4 in a three-event list becomes 0.
     */
    private CEvent getEvent() {
        if (todayEvents == null) return null;
        if (todayEvents.isEmpty()) return null;

        if (currentEventIndex >= todayEvents.size()) {
            currentEventIndex = 0;
        }
        return (CEvent) todayEvents.get(currentEventIndex);
    }

    /**
     * With no event shows today's Hijri date alone; with an event shows the event's date followed
     * by ", " and its start time.
     */
    private CharSequence getEventStartDate(CEvent event) {
        final long millis = event == null ? System.currentTimeMillis() : event.getBegin();
        tempDate.setTimeInMillis(millis);
        tempDate.convert(true);

        final String date = DateUtil.defHijriFormat(this, tempDate);
        final String time = DateUtil.timeFormat(this, tempDate);

        return String.format(Locale.getDefault(), "%s%s", date
                , event == null ? "" : ", " + time);
    }

    /**
     * Recurring events use the instance's begin and end, others their stored start and end.
     * All-day events get a label, type 0 events a range built by getTimeStr, any other type only
     * the start time. The event must not be null.
     */
    private String getEventTime2(CEvent event) {
        final DateTime start = DateTime.create(this);
        final DateTime end = DateTime.create(this);
        final long eventStart, eventEnd;
        if (event.isRecurringEvent()) {
            eventStart = event.getBegin();
            eventEnd = event.getEnd();
        } else {
            eventStart = event.getStartTime();
            eventEnd = event.getEndTime();
        }
        start.setTimeInMillis(eventStart);
        end.setTimeInMillis(eventEnd);
        end.convert(true);
        start.convert(true);
        String txt;
        final boolean isAll = event.getAllDay();
        if (!isAll) {
            int startDay = start.getJulianDay();
            int endDay = end.getJulianDay();
            if (event.getType() == 0) {
                txt = getTimeStr(start, end, startDay, endDay);

            } else {
                txt = DateUtil.timeFormat(this, start);
            }

        } else {
            txt = getString(R.string.edit_event_all_day_label);
        }
        return txt;
    }

    /**
     * Falls back to a "no task" string when there is no event and to a "no title" string when the
     * title is empty.
     */
    private String getEventTitle(final CEvent event) {
        int resId;
        if (event == null) {
            resId = R.string.no_task_for_today;
        } else {
            if (!TextUtils.isEmpty(event.getTitle())) {
                return event.getTitle();
            }
            resId = R.string.no_title_label;
        }
        return getString(resId);
    }

    private void initRemoteView() {
        mRemoteViews = new RemoteViews(getPackageName(), R.layout.status_bar_layout);
        // Codes 5 and 6 are used for the same two actions in every layout, so each add-event and
        // add-reminder button maps to one PendingIntent per action.
        PendingIntent openEventsPendingIntent = getPendingIntent(ACTION_NEW_EVENT, 5);
        PendingIntent openRemindersPendingIntent = getPendingIntent(ACTION_ADD_REMINDER, 6);
        mRemoteViews.setOnClickPendingIntent(R.id.event_img, openEventsPendingIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.reminder_img, openRemindersPendingIntent);
    }

    /**
     * Mirrors updateContentView for the Android S collapsed layout.
     */
    private void initSmallViews() {
        mSmallViews = new RemoteViews(getPackageName(), R.layout.status_bar_small_layout);
        final CEvent event = getEvent();
        tempDate = DateTime.create(this);
        int day = tempDate.getHijriDayOfMonth();

        if (mNextEventIntent == null)
            mNextEventIntent = getNextEventIntent();

        PendingIntent eventPi = getPendingIntent(ACTION_NEW_EVENT, 5);
        PendingIntent reminderPi = getPendingIntent(ACTION_ADD_REMINDER, 6);

        mSmallViews.setOnClickPendingIntent(R.id.event_img, eventPi);
        mSmallViews.setOnClickPendingIntent(R.id.reminder_img, reminderPi);
        mSmallViews.setTextViewText(R.id.title, getEventTitle(event));
        mSmallViews.setTextViewText(R.id.date_text, getEventStartDate(event));
        mSmallViews.setTextViewText(R.id.hijri_date, day + "");
        // Both arrows are hidden when there is no event; otherwise right-to-left shows only
        // next_img and left-to-right only prev_img, and the click target below is set on whichever
        // one is shown.
        mSmallViews.setInt(R.id.next_img, "setVisibility", event == null ? View.GONE : rtl ? View.VISIBLE : View.GONE);
        mSmallViews.setInt(R.id.prev_img, "setVisibility", event == null ? View.GONE : !rtl ? View.VISIBLE : View.GONE);
        mSmallViews.setOnClickPendingIntent(rtl ? R.id.next_img : R.id.prev_img, mNextEventIntent);

    }

    /**
     * Fills the expanded view with the date, up to four event rows and a summary row for the rest;
     * with an empty list the no-events text stays visible.
     */
    private void initBigViews() {
        mBigViews = new RemoteViews(getPackageName(), R.layout.status_bar_big_layout);
        mBigViews.setTextViewText(R.id.date_text, getDateStr());

        PendingIntent addEventPi = getPendingIntent(ACTION_NEW_EVENT, 5);
        PendingIntent addReminderPi = getPendingIntent(ACTION_ADD_REMINDER, 6);
        mBigViews.setOnClickPendingIntent(R.id.event_img, addEventPi);
        mBigViews.setOnClickPendingIntent(R.id.reminder_img, addReminderPi);

        if (todayEvents != null && !todayEvents.isEmpty()) {
            mBigViews.setViewVisibility(R.id.no_event_text, View.GONE);
            for (int i = 0; i < todayEvents.size(); i++) {
                // Caps the list at four rows; with six events, indices 0 to 3 get rows and the
                // summary row below reports 2 more.
                if (i == 4) break;
                CEvent event = (CEvent) todayEvents.get(i);
                RemoteViews item = new RemoteViews(getPackageName(), R.layout.status_bar_list_item_2);
                item.setTextViewText(R.id.event_title, getEventTitle(event));
                String txt = getEventTime2(event);
                item.setTextViewText(R.id.event_time_text, txt);
                item.setInt(R.id.circle_color, "setBackgroundColor", event.getColor());
                mBigViews.addView(R.id.event_container, item);
            }

            if (todayEvents.size() > 4) {
                RemoteViews item = new RemoteViews(getPackageName(), R.layout.status_bar_list_item);
                String txt = getString(R.string.more_events, todayEvents.size() - 4);
                // The summary row takes the colour of the first hidden event, index 4, applied as
                // an image colour filter rather than a background.
                int color = ((CEvent) todayEvents.get(4)).getColor();
                setBackgroundColor(R.id.circle_color, color, item);
                item.setTextViewText(R.id.event_title, txt);
                item.setViewVisibility(R.id.time_layout, View.GONE);
                mBigViews.addView(R.id.event_container, item);
            }
        }
    }


    private PendingIntent getNextEventIntent() {
        Intent i = new Intent(this, ActionsReceiver.class);
        i.setAction(NOTIFICATION_NEXT_EVENT_ACTION);
        return PendingIntent.getBroadcast(this, 7, i, Utils.getPendingIntentFlags());
    }

    /**
     * Collects today's events from three sources into one sorted list. The day window comes from a
     * fresh DateTime's start and end of day; calendar-provider and database events are then kept
     * only if their begin falls on today's year, month and day.
     */
    private List getNextEvents() {
        final DateTime time = new DateTime();

        DateUtil.setToStartOfDay(time);
        long startMillis = time.getTimeInMillis();
        DateUtil.setToEndOfDay(time);
        long endMillis = time.getTimeInMillis();

        final List values = CalendarReader
                .getInstances(this, startMillis, endMillis);

        final List events = mDataHandler.getEventsByDay(currentDate);

        final List results = new ArrayList();

        // The same DateTime now holds the current moment, and its year, month and day are the
        // reference each event's begin is compared against.
        time.setTimeInMillis(System.currentTimeMillis());
        final int year = time.getYear();
        final int month = time.getMonth();
        final int day = time.getDay();

        if (values != null) {
            // Unless holiday calendars are enabled (off by default), only events from primary
            // accounts' calendars are kept, matched by calendar id.
            final boolean showHolidays = Settings.getPrefs(this).getBoolean(SHOW_HOLIDAYS_CALENDARS, false);
            final ArrayList accounts = CAccount.loadPrimaryAccounts(this);
            for (int i = 0, len = values.size(); i < len; i++) {
                final CEvent event = (CEvent) values.get(i);
                time.setTimeInMillis(event.getBegin());
                if (year != time.getYear() || month != time.getMonth() || day != time.getDay()) continue;
                if (!showHolidays) {
                    boolean isActive = false;
                    for (int j = 0, size = accounts.size(); j < size; j++) {
                        CAccount account = (CAccount) accounts.get(j);
                        if (account.getCalID() == event.getCalendarId()) {
                            isActive = true;
                            break;
                        }
                    }
                    if (!isActive) continue;
                }
                results.add(event);
            }
        }

        if (events != null) {

            for (int i = 0, len = events.size(); i < len; i++) {
                CEvent event = (CEvent) events.get(i);
                time.setTimeInMillis(event.getBegin());
                if (year != time.getYear() || month != time.getMonth() || day != time.getDay()) continue;
                results.add(event);
            }
        }
        // SaudiEvents entries are added as returned, without the same-day filter applied to the
        // other two sources.
        results.addAll(SaudiEvents.getEvents(this, currentDate));
        // Sorting a raw list relies on every element being comparable with every other, whichever
        // source it came from.
        Collections.sort(results);
        return results;
    }

    private PendingIntent getPendingIntent(String action, int code) {
        Intent i = new Intent(this, ActionsReceiver.class);
        i.setAction(action);
        return PendingIntent.getBroadcast(this, code, i, Utils.getPendingIntentFlags());
    }

    /**
     * Compares Julian days to pick what a non-all-day event shows. With start day 100 and end day
     * 102: today 101 gives both dates, today 100 gives start time and end date, today 102 gives
     * start date and end time, and a same-day event gives only the start time.
     */
    private String getTimeStr(DateTime start, DateTime end, int startDay, int endDay) {
        final int today = DateTime.create(this).getJulianDay();
        String format = "dd MMMM";
        StringBuilder date;
        if (today > startDay && today < endDay) {
            date = new StringBuilder();
            date.append(DateUtil.hijriFormat(this, start, (format + " - ")));
            date.append(DateUtil.hijriFormat(this, end, format));
        } else if (today == startDay && today < endDay) {
            date = new StringBuilder();
            date.append(DateUtil.timeFormat(this, start)).append(" - ");
            date.append(DateUtil.hijriFormat(this, end, format));
        } else if (today == endDay && today > startDay) {
            date = new StringBuilder();
            date.append(DateUtil.hijriFormat(this, start, format)).append(" - ");
            date.append(DateUtil.timeFormat(this, end));
        } else {
            return DateUtil.timeFormat(this, start);
        }

        return date.toString();
    }

    /**
     * Steps to the next event and wraps to 0, e.g. size 3 goes 2 to 0; an empty list also ends at
     * 0.
     */
    private void incrementIndex() {
        if (todayEvents == null) return;
        final int size = todayEvents.size();
        currentEventIndex++;
        if (currentEventIndex >= size) {
            currentEventIndex = 0;
        }
    }


    /**
     * Despite the name, tints the image through a colour filter and forces it fully opaque.
     */
    private static void setBackgroundColor(int id, int color, RemoteViews remoteViews) {
        remoteViews.setInt(id, "setColorFilter", color);
        remoteViews.setInt(id, "setImageAlpha"
                , 255);
    }

    /**
     * Fills the pre-S layout with the current event, today's Hijri day and the direction-dependent
     * arrow.
     */
    private void updateContentView() {

        final CEvent event = getEvent();
        tempDate = DateTime.create(this);
        int day = tempDate.getHijriDayOfMonth();

        if (mNextEventIntent == null)
            mNextEventIntent = getNextEventIntent();

        final int nextBtnId = rtl ? R.id.next_img : R.id.prev_img;
        mRemoteViews.setTextViewText(R.id.title, getEventTitle(event));
        mRemoteViews.setTextViewText(R.id.date_text, getEventStartDate(event));
        mRemoteViews.setTextViewText(R.id.hijri_date, day + "");
        mRemoteViews.setInt(R.id.next_img, "setVisibility", event == null ? View.GONE : rtl ? View.VISIBLE : View.GONE);
        mRemoteViews.setInt(R.id.prev_img, "setVisibility", event == null ? View.GONE : !rtl ? View.VISIBLE : View.GONE);
        mRemoteViews.setOnClickPendingIntent(nextBtnId, mNextEventIntent);
    }

    private void updateEventList() {
        currentDate = DateTime.create(this);
        todayEvents = getNextEvents();
    }

    /**
     * initRemoteView must run before buildNotification because the builder takes mRemoteViews on
     * older versions; updateContentView then fills that same object before build() is called.
     */
    private void updateNotification() {
        currentDate = DateTime.create(this);
        initRemoteView();
        buildNotification();
        updateContentView();
        if (mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

}
