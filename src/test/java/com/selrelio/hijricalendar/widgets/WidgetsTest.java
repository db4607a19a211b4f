/*
 * Exercises the app's home-screen widgets under Robolectric: each test places widgets through the
 * shadow AppWidgetManager, writes the shared preferences, asks for a refresh, then reads the views
 * inflated from the widgets' RemoteViews. Taps on those views fire their pending intents, and the
 * started activity or broadcast is checked, or the configure screen is opened with the widget id
 * and driven. The helpers depend on order: add must place and refresh widgets before view, text,
 * bitmap or tap can read them. Each step that sends a broadcast or posts work is followed by idle.
 * The preferences, the Hijri adjustment, MonthWidget's static page and the default time zone are
 * shared across tests, so resetStatics puts the statics back after each test.
 */
package com.selrelio.hijricalendar.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.selrelio.hijricalendar.Hijri.DateTime;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.viewpager.widget.ViewPager;

import com.selrelio.hijricalendar.Noon;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MonthWidgetThemeActivity;
import com.selrelio.hijricalendar.preference.MonthWidgetThemePreference;
import com.selrelio.hijricalendar.activities.EventEditorActivity;
import com.selrelio.hijricalendar.calendar.DeviceCalendar;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.receivers.CountDownReceiver;
import com.selrelio.hijricalendar.services.EventWidgetService;
import com.selrelio.hijricalendar.utils.ViewUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Prefix of the app's intent actions; the tests append a suffix such as SHOW_PRAYER_TIMES and
     * compare the result with the action of the intent a tap starts.
     */
    private static final String ACTION = "com.selrelio.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Creates widget ids for a provider and returns the view inflated from each widget's latest
     * RemoteViews, which the helpers below read.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The same store the widgets and configure screens use, so a value written before add or
     * before a refresh is what the widget draws with.
     */
    private final SharedPreferences prefs = Preferences.getPrefs(app);
    /**
     * Captured when the test instance is built, before any test changes it, so resetStatics can
     * restore it after eventListShowsTodayAndItsServiceFeedsEventRows sets a different zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void resetStatics() {
        // The static values that the tests here change are reset so that one test's setting does
        // not leak into the next: the Hijri adjustment (appIcon sets it to 1 through prefs), the
        // month page that monthWidgetDrawsTheMonthAndTurnsPages turns, and the default zone.
        DateTime.setAdjustmentValue(0);
        MonthWidget.currentMonth();
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        // Runs the work queued on the main looper, such as delivered broadcasts and posted widget
        // updates; without it, an assertion made right after a click or a refresh would read the
        // widget as it was before.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Places two widgets of 250 x 300 dp and refreshes them as the app does. Robolectric also hands an
     * explicit broadcast to every receiver whose filter has its action, so the other providers are
     * unregistered first: the refresh then reaches this provider alone, as on a device.
     */
    private int[] add(Class<? extends AppWidgetProvider> provider, int layout) {
        // Walks a copy of the list, because unregisterReceiver is called inside the loop.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers()))
            if (w.broadcastReceiver instanceof AppWidgetProvider && w.broadcastReceiver.getClass() != provider)
                app.unregisterReceiver(w.broadcastReceiver);
        // Two widgets are placed, so the tests can check one of them (ids[1]) for the refreshed
        // content and use the other (ids[0]) for taps or to show that a change reached only one
        // widget.
        int[] ids = widgets.createWidgets(provider, layout, 2);
        // The minimum and maximum are equal, which fixes the size at 250 x 300 dp; the bitmap
        // tests expect a width of (int) (250 * density) px, for example 500 at a density of 2.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
        for (int id : ids)
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
        // Sends the refresh the app itself uses; it is delivered only when idle() runs next.
        ViewUtil.updateWidget(app, provider);
        idle();
        return ids;
    }

    private View view(int widgetId, int viewId) {
        // Reads the view from whatever RemoteViews the widget was last given, so every read
        // reflects the most recent update.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private Bitmap bitmap(int widgetId, int viewId) {
        // Expects the widget to have set a bitmap on the ImageView; any other drawable fails here
        // with a ClassCastException.
        return ((BitmapDrawable) ((ImageView) view(widgetId, viewId)).getDrawable()).getBitmap();
    }

    private Intent tap(int widgetId, int viewId) {
        // Fires the pending intent set on the view. getNextStartedActivity then takes the next
        // started activity off the queue, or gives null when the tap only sent a broadcast, as the
        // refresh button does.
        view(widgetId, viewId).performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Opens the screen as the launcher does. Robolectric gives each context that a screen makes for its
     * language its own AppWidgetManager, so the screen is handed the one that holds the placed widgets.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist before the system service is swapped.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext()))
                .setSystemService(Context.APPWIDGET_SERVICE, AppWidgetManager.getInstance(app));
        return activity;
    }

    private <T extends Activity> T configure(Class<T> screen, int widgetId) {
        // Builds the intent a host sends to a configure screen; tests pass INVALID_APPWIDGET_ID
        // here to check refusal.
        return open(screen, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    @Test
    public void appIconShowsTheAdjustedHijriDayAndOpensTheStartupScreen() {
        // Both values are stored as strings. The tap assertion below requires startup view "2" to
        // give the SHOW_PRAYER_TIMES action.
        prefs.edit().putString("hijri_date_adjustment", "1").putString("def_startup_view_id", "2").commit();
        int[] icons = add(AppIconWidget.class, R.layout.app_icon_widget);
        // Serves as the reference: the first assertion requires the icon's day number to equal
        // this widget's day text, and both are drawn with the adjustment of 1 stored above.
        int today = widgets.createWidget(TodayWidget.class, R.layout.today_widget);
        assertEquals(text(today, R.id.widget_day_text), text(icons[1], R.id.day_num_text));
        // getShortWeekdays is indexed by the Calendar constants, whose index 0 is empty, so on a
        // Tuesday (DAY_OF_WEEK 3) this reads element 3.
        assertEquals(new DateFormatSymbols().getShortWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)],
                text(icons[0], R.id.day_name_text));
        assertEquals(ACTION + "SHOW_PRAYER_TIMES", tap(icons[0], R.id.widget).getAction());
    }

    @Test
    public void todayConfigureColoursOnlyItsOwnWidget() {
        int[] ids = add(TodayWidget.class, R.layout.today_widget);
        TodayWidgetConfigure screen = configure(TodayWidgetConfigure.class, ids[1]);
        ListView list = screen.findViewById(R.id.list_View1);
        // getView builds the row, and performClick runs the row's click handling; the assertions
        // below require position 2 to give the blue header.
        list.getAdapter().getView(2, null, list).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(View.VISIBLE, view(ids[1], R.id.blue_header).getVisibility());
        assertEquals(View.GONE, view(ids[1], R.id.red_header).getVisibility());
        // The other widget keeps its red header, which shows the screen wrote its colour only
        // under the widget id it was given.
        assertEquals(View.VISIBLE, view(ids[0], R.id.red_header).getVisibility());
    }

    @Test
    public void countDownConfigureSavesTheEventAndTheWidgetCountsDown() {
        int[] ids = add(CountDownWidget.class, R.layout.count_down_widget);
        // Now plus 2 days, 3 hours and 4 minutes: (2 * 24 + 3) * 60 + 4 = 3064 minutes, or
        // 183,840,000 ms. The extra 30 s keeps the display at 02:03:04 while the test runs,
        // instead of dropping to 02:03:03.
        long target = System.currentTimeMillis() + ((2 * 24 + 3) * 60 + 4) * 60000L + 30000;
        // Stored before the screen opens, so the screen loads this time for widget ids[1] and
        // saves it again.
        prefs.edit().putLong("cdw_event_time_" + ids[1], target).commit();
        CountDownConfigure screen = configure(CountDownConfigure.class, ids[1]);
        ((EditText) screen.findViewById(R.id.title_edit)).setText("Trip");
        ((CompoundButton) screen.findViewById(R.id.colon_switch)).setChecked(true);
        screen.findViewById(R.id.rep_button).performClick();
        // The repeat button opens a list dialog; the rrule assertion requires item 3 to be the
        // monthly repeat.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        shadowOf(screen).clickMenuItem(R.id.save_action);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Six flags, one for each time_unit view; the last three are true, so units 4 to 6 are the
        // ones read below as days, hours and minutes.
        assertEquals("false false false true true true", prefs.getString("cdw_units_" + ids[1], null));
        assertEquals("FREQ=MONTHLY;", prefs.getString("cdw_rrule_" + ids[1], null));
        assertEquals(View.GONE, view(ids[1], R.id.time_separator4).getVisibility());
        assertEquals("Trip", text(ids[1], R.id.event_title_text));
        assertEquals("02:03:04", text(ids[1], R.id.time_unit_4) + ":" + text(ids[1], R.id.time_unit_5) + ":"
                + text(ids[1], R.id.time_unit_6));
        assertEquals(View.GONE, view(ids[1], R.id.result_layout_1).getVisibility());
        // Tapping the other widget opens the same configure screen, so taps on both placed widgets
        // lead there.
        assertEquals(CountDownConfigure.class.getName(), tap(ids[0], R.id.widget).getComponent().getClassName());

        // The font dialog comes back after the screen is recreated, and still saves the choice.
        ActivityController<CountDownConfigure> turned = Robolectric.buildActivity(CountDownConfigure.class, screen.getIntent()).setup();
        turned.get().findViewById(R.id.font_text).performClick();
        idle();
        // Recreation rebuilds the activity; the fragment manager restores the font dialog under
        // its tag, and the check below shows that the restored dialog still saves the choice.
        turned.recreate();
        idle();
        DialogFragment font = (DialogFragment) turned.get().getSupportFragmentManager().findFragmentByTag("WidgetFontPickerDialog");
        ((RadioGroup) font.requireDialog().findViewById(R.id.radioGroup)).check(R.id.radio2);
        // Selecting radio2 must store "1"; the font setting has no widget id in its key.
        assertEquals("1", prefs.getString("cw_font_family", null));
    }

    @Test
    public void countDownRemindsOncePerDayOfItsEvent() {
        // No widget with id 7 is placed; the receiver gets the id from the broadcast's extra and
        // looks up the title stored for it.
        prefs.edit().putString("cdw_event_title_7", "Exam").commit();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Intent reminder = new Intent(ACTION + "COUNTDOWN_REMINDER").setClass(app, CountDownReceiver.class)
                .putExtra("time_in_millis", System.currentTimeMillis() + 600000).putExtra("app_widget_id", 7);
        app.sendBroadcast(reminder);
        idle();
        assertEquals("Exam", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        // With all notifications cleared, the second, identical broadcast must still post nothing.
        // The receiver therefore has to remember that it already reminded for this day rather than
        // look at the notifications on screen.
        notifications.cancelAll();
        app.sendBroadcast(reminder);
        idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void monthlyCountDownReachesTheNextOccurrence() {
        // Created without a refresh, so their ids are known before their event prefs are written.
        // The refresh sent by add must then redraw these two as well as the two it places.
        int[] ids = widgets.createWidgets(CountDownWidget.class, R.layout.count_down_widget, 2);
        Calendar start = Calendar.getInstance();
        // The start time is now plus 2 hours, moved back 3 months, so it lies in the past; a
        // monthly repeat must move it forward to a future occurrence. The second widget counts in
        // Hijri months.
        start.add(Calendar.HOUR_OF_DAY, 2);
        start.add(Calendar.MONTH, -3);
        for (int i = 0; i < 2; i++)
            prefs.edit().putLong("cdw_event_time_" + ids[i], start.getTimeInMillis()).putBoolean("cdw_hijri_" + ids[i], i == 1)
                    .putString("cdw_rrule_" + ids[i], "FREQ=MONTHLY;").commit();
        add(CountDownWidget.class, R.layout.count_down_widget);
        for (int id : ids) {
            int days = Integer.parseInt(text(id, R.id.time_unit_4));
            // A day count from 0 to 31 and no leading minus show the widget counts toward a coming
            // occurrence rather than the past start. The hours text is reported on failure.
            assertTrue(text(id, R.id.time_unit_5), days >= 0 && days <= 31 && !text(id, R.id.time_unit_5).startsWith("-"));
        }
    }

    @Test
    public void eventListShowsTodayAndItsServiceFeedsEventRows() {
        TimeZone.setDefault(Noon.zone()); // the clock reads 12:xx, so the widget still lists today's 12:00-14:00 event
        DeviceCalendar calendar = DeviceCalendar.install();
        long begin = Noon.at(0, 12, 0).getTimeInMillis();
        calendar.addEvent(calendar.addCalendar("me@example.com", "Me", 0xff3366cc, 700, true), "Meeting", begin,
                begin + 7200000, false, null);
        int[] ids = add(EventListWidget.class, R.layout.event_widget);
        assertFalse(text(ids[1], R.id.dialog_title).isEmpty());
        assertEquals(EventEditorActivity.class.getName(), tap(ids[0], R.id.dialog_add_event_btn).getComponent().getClassName());
        Intent settings = tap(ids[0], R.id.settings_btn);
        assertEquals(EventWidgetConfigure.class.getName(), settings.getComponent().getClassName());
        assertEquals("widget_settings", settings.getAction());
        // The refresh button sends a broadcast instead of starting an activity, so the last
        // broadcast sent must be addressed to the provider.
        tap(ids[0], R.id.refresh_event_btn);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(EventListWidget.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());

        // Builds the row factory that the widget's list would use; onDataSetChanged loads the rows
        // before getCount is read.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(EventWidgetService.class)
                .onGetViewFactory(new Intent());
        rows.onDataSetChanged();
        Intent fillIn = null;
        for (int i = 0; i < rows.getCount(); i++) {
            RemoteViews views = rows.getViewAt(i);
            views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the list's host marks its rows
            View row = views.apply(app, null);
            if (((TextView) row.findViewById(R.id.event_title_text)).getText().toString().equals("Meeting")) {
                View layout = row.findViewById(R.id.layout1);
                // The per-row fill-in intent is kept as a view tag under the framework id
                // "fillInIntent", and its launch options give it back as the pair's first element.
                // If no row titled Meeting exists, fillIn stays null and the test fails below.
                fillIn = ((RemoteViews.RemoteResponse) layout.getTag(Resources.getSystem()
                        .getIdentifier("fillInIntent", "id", "android"))).getLaunchOptions(layout).first;
            }
        }
        assertEquals(begin, fillIn.getLongExtra("time_in_millis", 0));
        assertEquals("Meeting", fillIn.getBundleExtra("cevent").getString("title"));
    }

    @Test
    public void monthWidgetDrawsTheMonthAndTurnsPages() {
        int[] ids = add(MonthWidget.class, R.layout.month_widget_layout);
        Bitmap row = bitmap(ids[1], R.id.raw1);
        float density = app.getResources().getDisplayMetrics().density;
        // The row bitmap is drawn at the widget's width from add, 250 dp converted to pixels.
        assertEquals((int) (250 * density), row.getWidth());
        // With the default week start the grid starts on the locale's first day, as the weekday strip does.
        DateTime grid = ReflectionHelpers.getStaticField(MonthWidget.class, "dateTime");
        assertEquals(Calendar.getInstance().getFirstDayOfWeek(), grid.getFirstDayOfWeek());
        DateTime now = new DateTime();
        now.convert(true);
        tap(ids[0], R.id.img_next);
        DateTime shown = new DateTime();
        // Tapping the month area opens the month on screen, and its go_to_date_millis gives the
        // page that img_next moved to.
        shown.setTimeInMillis(tap(ids[0], R.id.month_layout).getLongExtra("go_to_date_millis", 0));
        shown.convert(true);
        // Months run from 0 to 11, so the modulo wraps the last month to 0: a current month of 11
        // expects 0.
        assertEquals((now.getHijriMonth() + 1) % 12, shown.getHijriMonth());
        tap(ids[0], R.id.img_today);
        assertTrue(MonthWidget.isCurrentDate());

        MonthWidgetConfigure settings = open(MonthWidgetConfigure.class, tap(ids[0], R.id.img_settings));
        PreferenceScreen screen = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getPreferenceScreen();
        // Locates the theme preference by type and clicks it, which starts the theme screen that
        // the next line opens.
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (screen.getPreference(i) instanceof MonthWidgetThemePreference)
                screen.getPreference(i).performClick();
        MonthWidgetThemeActivity themes = open(MonthWidgetThemeActivity.class, shadowOf(app).getNextStartedActivity());
        ((ViewPager) themes.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(themes).clickMenuItem(R.id.save_action);
        idle();
        assertEquals(Color.parseColor("#0087C1"), prefs.getInt("mw_header_background_color", 0));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Saving a theme also asks MonthWidget to redraw, which is the last broadcast sent.
        assertEquals(MonthWidget.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
    }

    /**
     * Shared steps for the two prayer widgets, which differ only in provider, layout, configure
     * screen and the key of their on-click option.
     */
    private void prayerWidget(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Activity> screen,
                              String optionKey) {
        int[] ids = add(provider, layout);
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals((int) (250 * density), bitmap(ids[1], R.id.image).getWidth());
        // Before the option is set, a tap on the drawing opens the configure screen.
        assertEquals(screen.getName(), tap(ids[0], R.id.image).getComponent().getClassName());
        Activity settings = configure(screen, ids[0]);
        settings.findViewById(R.id.widget_preview_layout).performClick();
        // A tap on the preview hides the settings list.
        assertEquals(View.GONE, settings.findViewById(R.id.fragment_container).getVisibility());
        // Option "3" is the choice that the last assertion requires to open the prayer times
        // screen.
        prefs.edit().putString(optionKey, "3").commit();
        settings.onBackPressed();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(ACTION + "SHOW_PRAYER_TIMES", tap(ids[1], R.id.image).getAction());
    }

    @Test
    public void prayerTimeWidgetDrawsAndOpensTheChosenScreen() {
        prayerWidget(PrayerTimeWidget.class, R.layout.prayer_time_widget_layout, PrayerTimeWidgetConfigure.class,
                "ptw_on_click_option");
    }

    @Test
    public void horizontalPrayerTimeWidgetDrawsAndOpensTheChosenScreen() {
        prayerWidget(PrayerTimeHorizontalWidget.class, R.layout.prayer_time_horizontal_widget_layout,
                PrayerTimeHorizontalWidgetConfigure.class, "pthw_on_click_option");
    }

    @Test
    public void dateWidgetFollowsItsSettings() {
        int[] ids = add(DateWidget.class, R.layout.date_widget_layout);
        assertEquals(View.VISIBLE, view(ids[0], R.id.gregorian_text).getVisibility());
        assertEquals(DateWidgetConfigure.class.getName(), tap(ids[0], R.id.widget).getComponent().getClassName());
        Activity settings = configure(DateWidgetConfigure.class, ids[0]);
        // The setting is changed while the screen is open and, after only an idle, the other
        // widget is redrawn. The key holds no widget id, so the setting applies to every date
        // widget.
        prefs.edit().putBoolean("dw_show_gregorian_date", false).commit();
        idle();
        assertEquals(View.GONE, view(ids[1], R.id.gregorian_text).getVisibility());
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void dateTimeWidgetFollowsItsSettings() {
        int[] ids = add(DateTimeWidget.class, R.layout.date_time_widget);
        assertFalse(text(ids[1], R.id.hijri_date_text).isEmpty());
        assertEquals(View.VISIBLE, view(ids[1], R.id.text_clock2).getVisibility());
        assertEquals(DateTimeWidgetConfigure.class.getName(), tap(ids[0], R.id.widget).getComponent().getClassName());
        configure(DateTimeWidgetConfigure.class, ids[0]);
        // As with the date widget, the change reaches the widgets while the screen stays open; the
        // 24-hour setting hides the second clock.
        prefs.edit().putBoolean("dtw_use_24_hour", true).commit();
        idle();
        assertEquals(View.GONE, view(ids[1], R.id.text_clock2).getVisibility());
    }

    @Test
    public void configureScreensRefuseAnInvalidWidgetId() {
        TodayWidgetConfigure today = configure(TodayWidgetConfigure.class, AppWidgetManager.INVALID_APPWIDGET_ID);
        ListView list = today.findViewById(R.id.list_View1);
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(today).getResultCode());
        // INVALID_APPWIDGET_ID is 0, so a colour saved for it would appear under the key
        // tw_header_color_0.
        assertFalse(prefs.contains("tw_header_color_0"));
        for (Class<? extends Activity> screen : new Class[]{PrayerTimeWidgetConfigure.class,
                PrayerTimeHorizontalWidgetConfigure.class}) {
            Activity settings = configure(screen, AppWidgetManager.INVALID_APPWIDGET_ID);
            settings.onBackPressed();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        }
        // Unlike the other screens, the count-down screen finishes during setup when the id is
        // invalid.
        assertTrue(configure(CountDownConfigure.class, AppWidgetManager.INVALID_APPWIDGET_ID).isFinishing());
    }
}
