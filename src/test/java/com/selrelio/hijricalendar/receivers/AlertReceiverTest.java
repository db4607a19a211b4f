package com.selrelio.hijricalendar.receivers;

import static com.selrelio.hijricalendar.Noon.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.selrelio.hijricalendar.Noon;
import com.selrelio.hijricalendar.widgets.EventListWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {

    /** The calendar provider: one event, 14:00-15:30 today, with its alert and a reminder. */
    public static class Calendar extends ContentProvider {
        static final Map<String, Object> ROW = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = ROW.get(projection[i]);
            cursor.addRow(values);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Noon.set();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        long begin = at(0, 14, 0).getTimeInMillis(), end = at(0, 15, 30).getTimeInMillis();
        Map<String, Object> row = Calendar.ROW;
        row.put("event_id", 42L); row.put("_id", 42L); row.put("title", "Team meeting");
        row.put("dtstart", begin); row.put("dtend", end); row.put("begin", begin); row.put("end", end);
        row.put("alarmTime", begin - 600000); row.put("minutes", 10); row.put("method", 1);
        row.put("allDay", 0); row.put("visible", 1);
        Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
    }

    @After
    public void tearDown() {
        Noon.restore();
    }

    @Test
    public void calendarAlertNotifiesTheEventAndChangesRefreshTheWidget() {
        Uri alert = Uri.parse("content://com.android.calendar/" + (at(0, 14, 0).getTimeInMillis() - 600000));
        // The calendar provider's broadcast, as delivered to the receiver its manifest filter names.
        app().sendBroadcast(new Intent("android.intent.action.EVENT_REMINDER", alert).setClass(app(), AlertReceiver.class));
        idle();
        Notification shown = notifications().getNotification(42);
        assertEquals("Team meeting", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("02:00 - 03:30 PM", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(42L, shadowOf(shown.contentIntent).getSavedIntent().getLongExtra("event_id", 0));

        app().sendBroadcast(new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://com.android.calendar"))
                .setClass(app(), AlertReceiver.class));
        idle();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals(EventListWidget.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
    }
}
