/*
 * Robolectric test of the widget settings screen. It opens AppPreferenceActivity with the
 * widgets_settings extra and clicks every leaf row. Each WidgetPreference row must start a
 * configure activity with the settings action. With pin requests reported as supported, it then
 * expects one widget id for each of seven providers. After updateAllWidgets it counts the distinct
 * components that received APPWIDGET_UPDATE broadcasts.
 */
package com.selrelio.hijricalendar.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.utils.ViewUtil;
import com.selrelio.hijricalendar.widgets.DateTimeWidget;
import com.selrelio.hijricalendar.widgets.DateWidget;
import com.selrelio.hijricalendar.widgets.EventListWidget;
import com.selrelio.hijricalendar.widgets.MonthWidget;
import com.selrelio.hijricalendar.widgets.PrayerTimeHorizontalWidget;
import com.selrelio.hijricalendar.widgets.PrayerTimeWidget;
import com.selrelio.hijricalendar.widgets.TodayWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class WidgetPreferenceTest {

    /**
     * Flattens depth-first: groups are recursed into, and only leaf rows are kept, in screen
     * order.
     */
    private static void collect(PreferenceGroup group, List<Preference> rows) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference row = group.getPreference(i);
            if (row instanceof PreferenceGroup)
                collect((PreferenceGroup) row, rows);
            else
                rows.add(row);
        }
    }

    @Test
    public void widgetSettingsOpenTheConfigureScreensPinTheWidgetsAndRefreshThemAll() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferenceActivity activity = Robolectric.buildActivity(AppPreferenceActivity.class,
                new Intent(app, AppPreferenceActivity.class).putExtra("settings", "widgets_settings")).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        List<Preference> rows = new ArrayList<>();
        collect(fragment.getPreferenceScreen(), rows);
        AppWidgetManager manager = AppWidgetManager.getInstance(rows.get(0).getContext());
        // Pin support is switched on before the rows are clicked, because the clicks come before
        // the provider ids are checked.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        TreeSet<String> opened = new TreeSet<>();
        for (Preference row : rows) {
            row.performClick();
            // The started activity is taken from the queue after every click, including rows that
            // are not WidgetPreference, so each check reads the activity started by its own row.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (row instanceof WidgetPreference) {
                assertEquals("settings", started.getAction());
                // Short class names go into a TreeSet, so the comparison below is sorted and
                // ignores duplicates.
                opened.add(started.getComponent().getShortClassName());
            }
        }
        assertEquals("[.widgets.DateTimeWidgetConfigure, .widgets.DateWidgetConfigure, .widgets.EventWidgetConfigure,"
                + " .widgets.MonthWidgetConfigure, .widgets.PrayerTimeHorizontalWidgetConfigure,"
                + " .widgets.PrayerTimeWidgetConfigure]", opened.toString());

        // All seven providers, TodayWidget and EventListWidget included, must each hold exactly
        // one id.
        for (Class<?> widget : new Class[]{DateWidget.class, DateTimeWidget.class, TodayWidget.class, EventListWidget.class,
                PrayerTimeWidget.class, MonthWidget.class, PrayerTimeHorizontalWidget.class})
            assertEquals(1, manager.getAppWidgetIds(new ComponentName(app, widget)).length);

        // The flag is static and another test in this sandbox may have left a refresh pending.
        ReflectionHelpers.setStaticField(ViewUtil.class, "sUpdateAllWidgetFinished", true);
        ViewUtil.updateAllWidgets(app);
        // Twenty-five seconds of looper time lets delayed update work run before the broadcasts
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        TreeSet<String> refreshed = new TreeSet<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction()))
                refreshed.add(sent.getComponent().getShortClassName());
        // Nine distinct components are expected, two more than the seven providers checked above.
        assertEquals(9, refreshed.size());
    }
}
