/*
 * Tests the month screens by reading what a page draws from a Robolectric shadow canvas. start
 * opens a chosen month screen on the month of 10 March 2025 and polls until worker threads have
 * filled the page. cells sorts drawn text into a 6 by 7 grid, and touch taps a cell with the same
 * geometry, so a cell index means the same place in both. The public static helpers are shared
 * with the dialog tests, which seed data with addEvents, start, tap and then find dialog fragments
 * by tag. The tests cover both calendars, navigation, taps and missing calendar permission.
 */
package com.selrelio.hijricalendar.fragments;

import static com.selrelio.hijricalendar.calendar.DeviceCalendar.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.selrelio.hijricalendar.DefaultZone;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.calendar.DeviceCalendar;
import com.selrelio.hijricalendar.customViews.CalendarView;
import com.selrelio.hijricalendar.dialogs.EventEditDialog;
import com.selrelio.hijricalendar.dialogs.EventListDialog2;
import com.selrelio.hijricalendar.dialogs.ReminderEditDialog;
import com.selrelio.hijricalendar.misc.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The month screens from the start, on the device calendar's events and the app's reminders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CalendarFragmentTest {

    /**
     * Expected dates, titles and cells are written for UTC, the zone handed to this rule.
     */
    @Rule
    public final DefaultZone zone = new DefaultZone(TimeZone.getTimeZone("UTC"));

    /** Starts MainActivity on a month screen at 10 March 2025 and waits for the page's events. */
    public static ActivityController<MainActivity> start(String action) throws InterruptedException {
        // The go_to_date_millis extra points the screen at noon on 10 March 2025, so the first
        // page shows the month holding that day.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(action)
                .putExtra("go_to_date_millis", at(2025, 3, 10, 12, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The page is filled by worker threads: done once its Islamic days show (as titles, or as
        // dots in the split view) and it stays put.
        String[] last = {""};
        // Each poll joins the 42 cell texts with "|" and appends the canvas description. last is a
        // one-element array because the lambda can only capture effectively final locals, yet must
        // keep the previous snapshot between polls.
        DeviceCalendar.waitFor(() -> {
            CalendarView page = page(controller.get());
            String now = String.join("|", cells(page)) + shadowOf(draw(page)).getDescription();
            boolean done = (now.contains("Beginning of Ramadan") || now.contains("Bitmap (6 x 6)"))
                    && now.equals(last[0]);
            last[0] = now;
            return done;
        });
        return controller;
    }

    /** Two device events, one weekly, and one app reminder, in March 2025. */
    public static void addEvents() {
        DeviceCalendar calendar = DeviceCalendar.install();
        // One device calendar is added to hold both device events.
        long id = calendar.addCalendar("me@example.com", "Me", 0xff3366cc, 700, true);
        calendar.addEvent(id, "Dentist", at(2025, 3, 10, 10, 0), at(2025, 3, 10, 11, 0), false, null);
        // Gym starts on Tuesday 4 March and repeats every Tuesday, so it also lands on 11 March,
        // the cell after Dentist.
        calendar.addEvent(id, "Gym", at(2025, 3, 4, 18, 0), at(2025, 3, 4, 19, 0), false, "FREQ=WEEKLY;BYDAY=TU");
        // Pay rent is added through addReminder, not to the device calendar above; the permission
        // test expects it to show even without calendar access.
        DeviceCalendar.addReminder("Pay rent", at(2025, 3, 12, 9, 0), false, null);
    }

    public static CalendarView page(AppCompatActivity activity) {
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // A ViewPager2's first child is its internal RecyclerView. The holder at the current item
        // gives the page, which must be bound or itemView fails on null.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0))
                .findViewHolderForAdapterPosition(pager.getCurrentItem());
        return (CalendarView) holder.itemView;
    }

    /** The texts the page draws in each of its 42 cells, row by row. */
    public static String[] cells(CalendarView view) {
        Canvas canvas = draw(view);
        // Cells start empty, so a cell with no text reads "" rather than null.
        String[] cells = new String[42];
        Arrays.fill(cells, "");
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = shadowOf(canvas).getDrawnTextEvent(i);
            // With a 700 by 600 view, text at x 150, y 250 gives row 250*6/600 = 2 and column
            // 150*7/700 = 1, so cell 2*7+1 = 15.
            int cell = (int) (text.y * 6 / view.getHeight()) * 7 + (int) (text.x * 7 / view.getWidth());
            // Texts in one cell are joined with spaces in draw order; trim drops the space the
            // first one would lead with.
            cells[cell] = (cells[cell] + " " + text.text).trim();
        }
        return cells;
    }

    public static Canvas draw(View view) {
        // Draws into a bitmap of the view's own size so the shadow canvas records the drawn texts
        // with their coordinates.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    public static void touch(View view, int cell, boolean longPress) {
        // Aims at the cell's centre, the inverse of the cells arithmetic: cell 15 gives x at 1.5/7
        // of the width and y at 2.5/6 of the height.
        float x = (cell % 7 + 0.5f) * view.getWidth() / 7, y = (cell / 7 + 0.5f) * view.getHeight() / 6;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress)
            view.performLongClick();
        // Up comes 10 ms after down. Idling afterwards lets a dialog shown by the tap attach
        // before callers look for it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Gives null when no fragment has this tag, which the tests use to check that a dialog is
     * absent.
     */
    public static Fragment shown(AppCompatActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void gregorianMonthShowsBothDatesEventsAndNavigates() throws Exception {
        addEvents();
        ActivityController<MainActivity> controller = start("com.selrelio.action.SHOW_GREGORIAN_CALENDAR");
        MainActivity activity = controller.get();
        String[] cells = cells(page(activity));
        // The week starts on Sunday (the locale's), so 23 February (24 Sha'ban) leads the grid.
        assertEquals("23 24", cells[0]);
        // Cells 15 to 17 are 10 to 12 March in the third row; the day numbers come first, then
        // that day's titles.
        assertEquals("10 10 Dentist", cells[15]);
        assertEquals("11 11 Gym", cells[16]);
        assertEquals("12 12 Pay rent", cells[17]);
        assertEquals("Mar 2025", activity.getSupportActionBar().getTitle());

        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // Page 501 is expected to show the month after March, as the next title check confirms.
        pager.setCurrentItem(501, false);
        idle();
        assertEquals("Apr 2025", activity.getSupportActionBar().getTitle());
        shadowOf(activity).clickMenuItem(R.id.todayAction);
        idle();
        // Today goes to the current month, so the expected title is formatted from the clock at
        // run time.
        assertEquals(new SimpleDateFormat("MMM yyyy").format(new Date()), activity.getSupportActionBar().getTitle());


        shadowOf(activity).clickMenuItem(R.id.go_to_date);
        idle();
        AlertDialog picker = (AlertDialog) ((DialogFragment) shown(activity, "DatePickerDialog")).getDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        // The picker's NumberPickers are gathered in view order. The first sets the year and the
        // second the month, where 0 gives January.
        collect(picker.getWindow().getDecorView(), pickers);
        pickers.get(0).setValue(2030);
        pickers.get(1).setValue(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Jan 2030", activity.getSupportActionBar().getTitle());
        // Back on the screen (after event details, say), the month picked last stays.
        controller.pause().resume();
        idle();
        assertEquals("Jan 2030", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void hijriMonthMarksIslamicAndSaudiDaysAndTapsOpenTheDialogs() throws Exception {
        addEvents();
        // The Saudi country code and salary option are written before start so the first drawn
        // page already shows the salary day.
        Preferences.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("country_code", "SA").putBoolean("gov_salary", true).apply();
        MainActivity activity = start("com.selrelio.action.SHOW_HIJRI_CALENDAR").get();
        String[] cells = cells(page(activity));
        assertEquals("Ramadan 1446", activity.getSupportActionBar().getTitle());
        // Cell 6 is the first row's last column and cell 35 the sixth row's first column.
        assertEquals("1 1/3 Beginning of Ramadan", cells[6]);
        assertEquals("27 27 Government salaries", cells[32]);
        assertEquals("1 30 Eid al-Fitr", cells[35]);

        // A day with events opens its list; a tap on an empty day selects it, a second opens the
        // event editor; a long press opens the reminder editor.
        touch(page(activity), 15, false);
        assertTrue(shown(activity, "EventListDialog2") instanceof EventListDialog2);
        ((DialogFragment) shown(activity, "EventListDialog2")).dismiss();
        touch(page(activity), 20, false);
        assertNull(shown(activity, "EventEditDialog"));
        touch(page(activity), 20, false);
        assertTrue(shown(activity, "EventEditDialog") instanceof EventEditDialog);
        touch(page(activity), 21, true);
        assertTrue(shown(activity, "ReminderEditDialog") instanceof ReminderEditDialog);
    }

    @Test
    public void withoutCalendarPermissionRemindersShowAndAGrantBringsTheEvents() throws Exception {
        addEvents();
        // Both calendar permissions are denied before start, so the first page is drawn without
        // calendar access.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        MainActivity activity = start("com.selrelio.action.SHOW_GREGORIAN_CALENDAR").get();
        // Dentist, a device event, is missing on 10 March, while the Pay rent reminder still shows
        // on 12 March.
        assertEquals("10 10", cells(page(activity))[15]);
        assertEquals("12 12 Pay rent", cells(page(activity))[17]);

        shadowOf(activity).clickMenuItem(R.id.add_new_event);
        // Adding an event asks for the calendar permissions. Request code 2 and READ_CALENDAR as
        // the first permission are checked, then that code is fed back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
        // The grant is recorded in the shadow before the callback runs, so events read after it
        // can come from the device calendar.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Events are read again on worker threads, so the test polls until Dentist appears.
        DeviceCalendar.waitFor(() -> cells(page(activity))[15].equals("10 10 Dentist"));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void collect(View view, List<NumberPicker> found) {
        // Depth-first walk in child order that adds each NumberPicker found and does not look
        // inside one.
        if (view instanceof NumberPicker)
            found.add((NumberPicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
    }
}
