/*
 * Shows one event, one of four kinds, picked by the "event_type" extra: a calendar event, a
 * reminder, an Islamic event or a Saudi Arabia event. The layout is filled from the extras, with
 * Hijri and Gregorian dates, a day count and a repeat summary. From the menu the user can edit,
 * share or delete it. onCreate must run init, setupUi and readExtras in that order, because
 * readExtras fills the DateTime fields and the views that the first two create. Calendar events
 * are deleted or cut short through the calendar provider, and reminders through the local database
 * and AlarmManager. Each delete then sends broadcasts so that other screens, the notification and
 * the widget refresh.
 */
package com.selrelio.hijricalendar.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import be.billington.calendar.recurrencepicker.EventRecurrence;
import be.billington.calendar.recurrencepicker.EventRecurrenceFormatter;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.customViews.ReminderViewGroup;
import com.selrelio.hijricalendar.dialogs.DurationDialog;
import com.selrelio.hijricalendar.ical.Frequency;
import com.selrelio.hijricalendar.ical.RRule;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.ActionsReceiver;
import com.selrelio.hijricalendar.receivers.ReminderReceiver;
import com.selrelio.hijricalendar.services.StatusBarService;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.utils.ViewUtil;
import com.selrelio.hijricalendar.widgets.EventListWidget;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventDetailsActivity extends AppCompatActivity {

    /**
     * The day the event was opened for, from "time_in_millis", which can differ from the event's
     * own start in mBeginTime; sharing, series truncation and the day count use this one.
     */
    private DateTime mCalendar;
    private DateTime mBeginTime;
    private DateTime mEndTime;

    private CAccount mCAccount;
    private CEvent mEvent;

    private TextView mTitleText;
    private TextView mCalendarText;
    private TextView mDateTimeText;
    private TextView mTimeText;
    private TextView mLocationText;
    private TextView mDesText;
    private ReminderViewGroup mReminderViewGroup;
    /**
     * Index of the choice picked in the delete dialog; 0 is used for non-repeating events, which
     * get no choices.
     */
    private int mDeleteOption = 0;
    /**
     * Whether the calendar write permission is held; it can turn true later in
     * onRequestPermissionsResult, which then re-checks the menu.
     */
    private boolean mCanWrite = false;
    private int mEventType = 0; // 0 Calendar event, 1 Reminder , 2 Islamic Event, 3 Saudi Arabia Event
    /**
     * Kept so that the permission callback can redo item visibility after the menu has been
     * inflated.
     */
    private Menu mMenu;
    private int mDefaultReminderMinutes = 0;
    /**
     * True when "time_in_millis" was 0, meaning there is no particular day, so the day-count text
     * is not built.
     */
    private boolean mIgnoreDurationCalc;

    /**
     * PendingIntent matching compares action, component and request code but not extras, so the
     * action string and the (int) id used as request code must equal those used when the alarm was
     * set; otherwise cancel finds nothing.
     */
    private void cancelAlarm(long alarmId) {
        Intent reminderIntent = new Intent(this, ReminderReceiver.class);
        reminderIntent.setAction("com.selrelio.action.REMINDER_ALARM");
        reminderIntent.putExtra("event_id", alarmId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) alarmId, reminderIntent, Utils.getPendingIntentFlags());
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void cancelNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // The notification id is the event id cast to int, so it must match the id used when the
        // notification was posted.
        manager.cancel((int) mEvent.getEventId());
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    private void closeActivity() {
        // Only calendar events have an editable reminder group; for the other kinds it stays
        // hidden and unsaved.
        if (mEventType == 0)
            mReminderViewGroup.save();
        finish();
    }

    private void deleteEvent() {
        String msg = getResources().getString(R.string.delete_label);
        String cancelLabel = getResources().getString(R.string.cancel);
        String title = getResources().getString(R.string.delete_event_msg);

        String[] choices = getResources().getStringArray(be.billington.calendar.recurrencepicker.R.array.delete_repeating_labels_no_selected);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Reset on every opening so that a choice left from an earlier dialog does not carry over.
        mDeleteOption = 0;
        if (mEvent.isRecurringEvent())
            builder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDeleteOption = which;
                }
            });
        builder.setPositiveButton(msg, (dialog, which) -> {
            // Option 0 on a repeating event keeps the past occurrences by ending the series; any
            // other option, or a single event, removes the whole event row.
            if (mDeleteOption == 0)
                if (mEvent.isRecurringEvent())
                    deleteEventByUntilDate();
                else
                    CalendarReader.deleteEvent(getContentResolver(), mEvent.getEventId());
            else
                CalendarReader.deleteEvent(getContentResolver(), mEvent.getEventId());


            // Local listeners get the deleted id. The broadcast to ActionsReceiver and the widget
            // update let views outside this screen drop the event.
            Intent intent = new Intent("com.selrelio.EVENT_DELETED");
            intent.putExtra("event_id", mEvent.getEventId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            Intent notification = new Intent(this, ActionsReceiver.class);
            notification.setAction("com.selrelio.action.DISPLAY_NEXT_EVENT_ACTION");
            sendBroadcast(notification);
            ViewUtil.updateWidget(this, EventListWidget.class);
            this.finish();
        });
        builder.setNegativeButton(cancelLabel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Ends the series before the shown occurrence instead of deleting the row. UNTIL becomes
     * 23:59:59 of the day before mCalendar, written in UTC, so that day's occurrence and all later
     * ones drop out and earlier ones stay. The new rule is then written back with saveEvent.
     */
    private void deleteEventByUntilDate() {
        RRule rRule = new RRule();
        rRule.setRRule(mEvent.getRRule());

        DateTime calendar = new DateTime();
        calendar.setTimeInMillis(mCalendar.getTimeInMillis());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        // Example: at UTC+3, 23:59:59 local on the day before is written as 20:59:59Z on that same
        // day, so UNTIL still marks the same instant.
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        rRule.setUntil(df.format(calendar.getTime()));
        mEvent.setRRule(rRule.toIcal());
        saveEvent();
    }

    private void deleteReminder() {
        String msg = getResources().getString(R.string.delete_label);
        String cancelLabel = getResources().getString(R.string.cancel);
        String title = getResources().getString(R.string.delete_reminder_msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Only a message is added here; a repeating reminder is deleted as a whole, since there is
        // no choice list.
        if (mEvent.isRecurringEvent())
            builder.setMessage(R.string.delete_recurring_reminder_msg);

        builder.setPositiveButton(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DatabaseHandler dbHandler = new DatabaseHandler(EventDetailsActivity.this);
                // A reminder lives in the local database and not in the calendar provider, so its
                // row, its alarm and its notification are all removed here one by one.
                dbHandler.delete(mEvent.getEventId());

                cancelAlarm(mEvent.getEventId());

                Intent intent = new Intent("com.selrelio.EVENT_DELETED");
                intent.putExtra("event_id", mEvent.getEventId());
                LocalBroadcastManager.getInstance(EventDetailsActivity.this).sendBroadcast(intent);

                // RESULT_CANCELED is what the caller gets back after this screen closes following
                // the delete.
                setResult(RESULT_CANCELED);
                cancelNotification();
                updateStatusBarEvents();
                finish();
            }
        });

        builder.setNegativeButton(cancelLabel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns seconds. A parsed duration string is used only when there is no end time, marked by
     * -1; otherwise the result is end minus start, for example 5,400,000 ms apart gives 5400.
     */
    private long getDuration() {
        if (mEvent.getEndTime() == -1 &&
                mEvent.getDuration() != null && mEvent.getDuration().length() > 0)
            return parseDurationValue(mEvent.getDuration());
        return (mEvent.getEndTime() - mEvent.getStartTime()) / 1000L;
    }

    private String[] getEventDateTime() {

        // The app's language string decides the order: Arabic puts the day first ("dd MMMM"),
        // other languages put the month first ("MMMM dd").
        boolean isHijriLang = "ar".equalsIgnoreCase(getResources().getString(R.string.language));
        String dateFormat, hijriDate, gregorianDate;
        DateTime calendar = new DateTime();
        calendar.convert(true);
        // The year is left out only when both the Gregorian and the Hijri year of the start match
        // the current ones; if either differs, the year is shown.
        boolean isDifferentYear = !(mBeginTime.getYear() == calendar.getYear() &&
                mBeginTime.getHijriYear() == calendar.getHijriYear());

        dateFormat = isDifferentYear ? "dd MMMM, yyyy" : "dd MMMM";
        String dateFormatEn = isDifferentYear ? "MMMM dd, yyyy" : "MMMM dd";
        dateFormat = isHijriLang ? dateFormat : dateFormatEn;

        hijriDate = DateUtil.hijriFormat(this, mBeginTime, dateFormat);
        gregorianDate = mBeginTime.toString(dateFormat);

        Locale locale = Settings.getTimeNumberLocale(this);

        // Returns {date line, time line or null}. Timed calendar events show a start–end range.
        // Timed events of the other kinds show only the start, since their end is never loaded.
        // All-day events show just the all-day label with a null second line, which updateUi uses
        // to hide the time view.
        if (!mEvent.getAllDay() && mEventType == 0) {
            String fullDate = String.format(locale, "%s - %s", hijriDate, gregorianDate);
            String time = String.format(locale, "%s - %s",
                    DateUtil.timeFormat(this, mBeginTime), DateUtil.timeFormat(this, mEndTime));

            return new String[]{fullDate, time};
        } else {
            if (((mEventType == 1 || mEventType == 2 || mEventType == 3)) && !mEvent.getAllDay()) {
                return new String[]{String.format(locale, "%s - %s", hijriDate, gregorianDate),
                        DateUtil.timeFormat(this, mBeginTime)};
            } else {
                String time = getResources().getString(R.string.edit_event_all_day_label);
                return new String[]{time, null};
            }
        }
    }

    private ContentValues getValues() {
        ContentValues values = new ContentValues();

        values.put("dtstart", mEvent.getStartTime());
        values.put("title", mEvent.getTitle());
        values.put("calendar_id", mEvent.getCalendarId());
        values.put("allDay", mEvent.getAllDay());
        values.put("eventLocation", mEvent.getEventLocation());
        values.put("description", mEvent.getDescription());
        values.put("eventColor", mEvent.getColor());

        values.put("rrule", mEvent.getRRule());
        values.put("rdate", mEvent.getRDate());
        values.put("exdate", mEvent.getExDate());
        values.put("exrule", mEvent.getExRule());

        // The provider takes dtend for single events and duration for repeating ones, so the
        // column that is filled is chosen by whether there is a rule, and the other is cleared.
        if (mEvent.getRRule() == null || mEvent.getRRule().trim().isEmpty()) {
            values.put("dtend", mEvent.getEndTime());
            values.putNull("duration");
        } else {
            values.put("duration", mEvent.getDuration());
            values.putNull("dtend");
        }

        Object duration = values.get("duration");
        Object dtend = values.get("dtend");

        // Both columns are still null when the chosen one was stored as null, for example a rule
        // with no duration string. A repeating event then gets a duration in seconds built from
        // getDuration, such as 5400 becoming "P5400S". A single event gets its end time, or start
        // plus one minute if the end is not positive.
        if (duration == null && dtend == null) {
            if (mEvent.isRecurringEvent()) {
                values.put("duration", "P" + getDuration() + "S");
                values.putNull("dtend");
            } else {
                values.put("dtend", mEvent.getEndTime() > 0 ? mEvent.getEndTime() :
                        mEvent.getStartTime() + 60000L);
                values.putNull("duration");
            }
        }
        return values;
    }

    private void handleDurationText() {
        TextView durationText = findViewById(R.id.duration_text);
        DateTime dateTime = new DateTime();
        // Days between the shown day and today by Julian day number: +3 gives the "days left"
        // plural, 1 gives "tomorrow", 0 gives "today", and -2 gives "days ago" with 2.
        int days = mCalendar.getJulianDay() - dateTime.getJulianDay();
        String today = getString(R.string.today);
        String tomorrow = getString(R.string.tomorrow);
        String daysLeft = getResources().getQuantityString(R.plurals.days_left, days, days);
        String daysAgo = getResources().getQuantityString(R.plurals.days_ago, -days, -days);
        AppCompatImageView imageView = findViewById(R.id.duration_img);
        if (days > 0)
            imageView.setImageResource(R.drawable.ic_hourglass_full);
        else
            imageView.setImageResource(R.drawable.baseline_hourglass_empty_24);

        String duration;
        if (days < 0) {
            duration = daysAgo;
        } else if (days == 0) {
            duration = today;
        } else if (days == 1) {
            duration = tomorrow;
        } else {
            duration = daysLeft;
        }

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(
                androidx.appcompat.R.attr.colorAccent,
                typedValue,
                true
        );
        // The alpha byte is masked off so the HTML font color is #RRGGBB; for example 0xFF2196F3
        // becomes "#2196F3".
        int c = typedValue.data;
        int colorValue = c & 0xFFFFFF;
        String hexColor = String.format(Locale.US, "#%06X", colorValue);
        String text = "<font color='" + hexColor + "'><u>" + duration + "</u></font>";
        durationText.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

        durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The dialog gets "now", taken when this method ran, as its start and the shown
                // day as its end.
                bundle.putLong("start_millis", dateTime.getTimeInMillis());
                bundle.putLong("end_millis", mCalendar.getTimeInMillis());
                DurationDialog durationDialog = new DurationDialog();
                durationDialog.setArguments(bundle);
                durationDialog.show(getSupportFragmentManager(), "DurationDialog");
            }
        });

    }

    private void handleEditMenuItemVisibility(Menu menu) {
        boolean isVisible = false;
        // This block runs only for calendar events, which are the only ones with an account
        // loaded. Access levels above 200 (CalendarContract's read-only level) allow edits, but
        // only while write permission is held.
        if (mCAccount != null && mCAccount.getCalendarAccessLevel() != null) {
            if (Integer.parseInt(mCAccount.getCalendarAccessLevel()) > 200)
                isVisible = true;
            if (isVisible && !mCanWrite)
                isVisible = false;

            setEditMenuItemVisibility(menu, isVisible);
        }

        // Islamic and Saudi Arabia events are built in and never editable, whatever the checks
        // above found.
        if (mEventType == 2 || mEventType == 3) {
            setEditMenuItemVisibility(menu, false);
        }
    }

    private void handleRepeatText() {
        TextView repeatText = findViewById(R.id.repeat_text);
        if (TextUtils.isEmpty(mEvent.getRRule())) {
            String doesNotRepeat = getResources().getString(R.string.does_not_repeat);
            // The lowercase word for "event" is swapped inside the "does not repeat" text, so this
            // works only when the translation contains that exact lowercase word.
            String event = getString(R.string.event).toLowerCase();
            String reminder = getString(R.string.reminder).toLowerCase();

            if (mEventType == 1)
                doesNotRepeat = doesNotRepeat.replace(event, reminder);
            else if (mEventType == 2)
                doesNotRepeat = doesNotRepeat.replace(event, getString(R.string.islamic_events));

            repeatText.setText(doesNotRepeat);
            return;
        }
        try {
            // Reminders and Islamic events show only their frequency name, taken by index 0–3 from
            // the recurrence array. Other kinds get the full readable rule from
            // EventRecurrenceFormatter.
            if (mEventType == 1 || mEventType == 2) {
                RRule rRule = new RRule();
                rRule.setRRule(mEvent.getRRule());
                String text = "";
                String[] values = getResources().getStringArray(be.billington.calendar.recurrencepicker.R.array.recurrence_freq);
                if (rRule.getFrequencyType() == Frequency.DAILY)
                    text = values[0];
                else if (rRule.getFrequencyType() == Frequency.WEEKLY)
                    text = values[1];
                else if (rRule.getFrequencyType() == Frequency.MONTHLY)
                    text = values[2];
                else if (rRule.getFrequencyType() == Frequency.YEARLY)
                    text = values[3];
                repeatText.setText(text);
            } else {
                EventRecurrence eventRecurrence = new EventRecurrence();
                eventRecurrence.parse(mEvent.getRRule());
                String text = EventRecurrenceFormatter.getRepeatString(this, getResources(), eventRecurrence, true);
                repeatText.setText(text);
            }

        } catch (Exception exception) {
        }
    }

    private void init() {
        // These are created before readExtras, which sets their time in place and never replaces
        // them.
        mBeginTime = new DateTime();
        mEndTime = new DateTime();
        mCalendar = new DateTime();
        mCanWrite = PermissionUtil.checkWritePermission(this);
        // Asked once when the screen opens; the answer comes back in onRequestPermissionsResult.
        if (!mCanWrite)
            PermissionUtil.requestWritePermissions(this);

        SharedPreferences sharedPreferences = Preferences.getPrefs(this);
        mDefaultReminderMinutes = Preferences.strToInt(sharedPreferences,
                "default_reminder_time", 0);

    }

    private void initAdView() {
        ViewUtil.loadBanner(this, R.string.eventDetailsUnitId);
    }

    private int parseDurationValue(String durationValue) {
        // Each number followed by an uppercase unit letter counts as one part. "P" and "T" have no
        // digits before them and are skipped. Units other than W, D, H and M, such as S, count as
        // seconds. For example "P1DT2H30M" gives 86400 + 7200 + 1800 = 95400.
        Pattern pattern = Pattern.compile("(\\d+)([A-Z])");
        Matcher matcher = pattern.matcher(durationValue);
        int totalSeconds = 0;

        while (matcher.find()) {
            String value = matcher.group(1);
            String unit = matcher.group(2);

            int seconds = Integer.parseInt(value);
            switch (unit) {
                case "W":
                    seconds *= 604800;
                    break;
                case "D":
                    seconds *= 86400;
                    break;
                case "H":
                    seconds *= 3600;
                    break;
                case "M":
                    seconds *= 60;
                    break;
            }
            totalSeconds += seconds;
        }
        return totalSeconds;
    }

    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
            return;
        Object obj = bundle.get("time_in_millis");
        if (obj != null) {
            // A value of 0 counts as "no particular day" and turns off the day-count text in
            // onCreate.
            long timeInMillis = (long) obj;
            mIgnoreDurationCalc = timeInMillis == 0;
            mCalendar.setTimeInMillis(timeInMillis);
            mCalendar.convert(true);
        }


        obj = bundle.get("event_type");
        if (obj != null) {
            int eventType = ((int) obj);
            // Only types 1–3 are taken; any other value leaves the calendar-event type 0. These
            // kinds have no location or editable reminders, so those views are hidden, which needs
            // setupUi to have run first.
            if ((eventType == 1 || eventType == 2 || eventType == 3)) {
                mEventType = eventType;
                mReminderViewGroup.setVisibility(View.INVISIBLE);
                findViewById(R.id.add_reminder_label).setVisibility(View.GONE);
                findViewById(R.id.add_reminder_img).setVisibility(View.GONE);
                mLocationText.setVisibility(View.GONE);
                findViewById(R.id.location_img).setVisibility(View.GONE);
            }
        }

        // The event type must already be known here, since setStartEndTime and setCalendarHolder
        // branch on it. setCalendarHolder must run before updateUi, which reads the account's
        // display name for calendar events.
        obj = bundle.get("cevent");
        if (obj != null) {
            Bundle b = (Bundle) obj;
            mEvent = new CEvent();
            CEventUtil.copyEvent(b, mEvent);
            setStartEndTime();
            setCalendarHolder();
            updateUi();
        }
    }

    private void saveEvent() {
        ContentValues values = getValues();
        // Writes back the row with the same id using the columns from getValues. It is used by the
        // series truncation in deleteEventByUntilDate.
        CalendarReader.updateEvent(mEvent.getEventId(), getContentResolver(), values);

    }

    private void setActionBarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(color);
        actionBar.setBackgroundDrawable(colorDrawable);
    }

    private void setCalendarHolder() {
        // Only calendar events belong to an account; for the other kinds mCAccount stays null, and
        // the code that reads it runs only for type 0.
        if (this.mEventType != 0)
            return;
        mCAccount = CAccount.getCalendarById(this, mEvent.getCalendarId());
    }

    private void setEditMenuItemVisibility(Menu menu, boolean isVisible) {
        // Before the menu is inflated, neither the menu items nor the reminder views are changed.
        if (menu == null)
            return;
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        menu.findItem(R.id.edit_action).setVisible(isVisible);
        menu.findItem(R.id.delete_action).setVisible(isVisible);
        findViewById(R.id.add_reminder_label).setVisibility(visibility);
        mReminderViewGroup.setVisibility(visibility);
        findViewById(R.id.add_reminder_img).setVisibility(visibility);
    }

    private void setHeaderColor(int color) {
        getWindow().getDecorView().setBackgroundColor(color);
        // The window keeps the event color, while the action bar, status bar and title strip get
        // the same color darkened by a factor of 0.8.
        int darkColor = ColorUtil.toDarkColor(color, 0.8f);
        setActionBarColor(darkColor);
        setStatusBarColor(darkColor);
        mTitleText.setBackgroundColor(darkColor);
    }

    private void setStartEndTime() {
        mBeginTime.setTimeInMillis(mEvent.getStartTime());
        mBeginTime.convert(true);

        // Only calendar events have an end time; the other kinds show just the start, so mEndTime
        // is left unset for them.
        if (mEventType == 0) {
            mEndTime.setTimeInMillis(mEvent.getEndTime());
            mEndTime.convert(true);
        }
    }

    private void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    private void setupUi() {
        mTitleText = findViewById(R.id.event_title_text);
        mCalendarText = findViewById(R.id.event_calendar_text);
        mDateTimeText = findViewById(R.id.event_time_text);
        mTimeText = findViewById(R.id.event_time_text1);
        mLocationText = findViewById(R.id.event_location_text);
        mDesText = findViewById(R.id.event_des_text);
        mReminderViewGroup = findViewById(R.id.test_reminder_group);
        // The label is registered as the group's add control, which is why
        // setEditMenuItemVisibility shows and hides both together.
        mReminderViewGroup.setAddButton(findViewById(R.id.add_reminder_label));
    }

    private void showEventEditor() {
        Intent intent = new Intent(this, EventEditorActivity.class);
        // Sends the event, its id and the day being viewed. This screen then finishes, so going
        // back does not show details that may be out of date.
        intent.putExtra("cevent", CEventUtil.toBundle(mEvent));
        intent.putExtra("event_id", mEvent.getEventId());
        intent.putExtra("time_in_millis", mCalendar.getTimeInMillis());
        ViewUtil.startActivity(this, intent);
        this.finish();
    }

    private void updateStatusBarEvents() {
        // The service is started only when the status-bar option is on; on newer Android it must
        // call startForeground soon after starting.
        if (Settings.isStatusBarEnabled(this)) {
            Intent serviceIntent = new Intent(this, StatusBarService.class);
            serviceIntent.setAction("update_event_list");
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    private void updateUi() {
        ViewUtil.setText(mTitleText, mEvent.getTitle(), getResources().getString(R.string.no_title_label));

        String[] dateTime = getEventDateTime();
        ViewUtil.setText(mDateTimeText, dateTime[0], "");
        // A null second entry from getEventDateTime means all-day, so the time line is hidden
        // rather than left empty.
        mTimeText.setVisibility(dateTime[1] == null ? View.GONE : View.VISIBLE);
        if (dateTime[1] != null)
            ViewUtil.setText(mTimeText, dateTime[1], "");
        ViewUtil.setText(mLocationText, mEvent.getEventLocation(), "");
        ViewUtil.setText(mDesText, mEvent.getDescription(), "");
        // Lets links in the description be tapped.
        mDesText.setMovementMethod(LinkMovementMethod.getInstance());

        if (mEventType == 0)
            ViewUtil.setText(mCalendarText, mCAccount.getCalendarDisplayName(), "");
        else if (mEventType == 1)
            ViewUtil.setText(mCalendarText, getString(R.string.reminder), "");
        else if (mEventType == 2)
            ViewUtil.setText(mCalendarText, getString(R.string.islamic_events), "");
        else if (mEventType == 3) {
            ViewUtil.setText(mCalendarText, getString(R.string.saudi_arabia_events), "");
        }

        setHeaderColor(mEvent.getColor());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources use the app's chosen locale from the start.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme must be set before super.onCreate and before the layout is inflated, or the
        // views would use the default theme.
        setTheme(Preferences.getThemeId(this));
        super.onCreate(bundle);
        changeLanguage();
        setContentView(R.layout.event_details_layout);
        ViewUtil.initActivityToolBar(this);
        init();
        setupUi();
        readExtras();
        setHeaderColor(mEvent.getColor());
        initAdView();

        setTitle(null);


        if (mEvent != null) {
            // Reminder settings for an event come from its calendar account: the maximum number of
            // reminders and the allowed methods.
            if (mEventType == 0) {
                mReminderViewGroup.setEventId(mEvent.getEventId());
                mReminderViewGroup.setMaxReminder(mCAccount.getMaxRemindersInInteger());
                mReminderViewGroup.setAllowedReminderMethods(mCAccount.getAllowedReminders());
                mReminderViewGroup.updateUi();
            }
        }

        if (!mIgnoreDurationCalc)
            handleDurationText();
        handleRepeatText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.event_details_menu, menu);
        handleEditMenuItemVisibility(menu);
        mMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.edit_action) {
            if (mEventType == 0) {
                showEventEditor();
            } else if (mEventType == 1) {
                Intent intent = new Intent(this, ReminderEditorActivity.class);
                intent.putExtra("event_id", mEvent.getEventId());
                ViewUtil.startActivity(this, intent);
                this.finish();
            }
            return true;
        } else if (itemId == R.id.delete_action) {
            if (this.mEventType == 1) {
                deleteReminder();
            } else {
                deleteEvent();
            }
            return true;
        } else if (itemId == R.id.share_action) {
            String sharedText = TextUtils.isEmpty(mEvent.getTitle()) ?
                    getString(R.string.no_title_label) : mEvent.getTitle();
            sharedText += "\n";
            // The shared dates come from the day being viewed, not the event's start, so an
            // occurrence of a repeating event shares its own day.
            sharedText += DateUtil.hijriDateFormat(this, mCalendar, 2);
            sharedText += " | " + DateUtil.gregorianDateFormat(this, mCalendar, TimeZone.getDefault());
            ViewUtil.shareText(this, sharedText);
        }

        if (itemId == android.R.id.home) {
            closeActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 is treated as the write-permission request. Only the first result is
        // checked, and a grant shows the menu items again if access allows.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCanWrite = true;
                handleEditMenuItemVisibility(mMenu);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
