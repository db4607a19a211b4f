/*
 * Drives the places screen end to end under Robolectric, with a geocoder shadow that answers only
 * the places registered through knownPlaces. The first test reaches the screen from the main
 * activity's chip row and adds two places through the picker. It then reorders them by calling the
 * drag callback directly, makes one the default and deletes it, checking shared preferences, the
 * stored PlaceData and the scheduled alarms. Last, it edits the remaining place's coordinates with
 * Arabic digits. The second test points the time zone lookup at a socket that never answers, gives
 * up waiting and checks that the zone picked by hand is stored. Both tests find the picker under
 * the empty fragment tag.
 */
package com.selrelio.hijricalendar.activities;

import static com.selrelio.hijricalendar.helpers.GeocoderNamesShadow.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.database.PlaceData;
import com.selrelio.hijricalendar.dialogs.PlaceEditDialog;
import com.selrelio.hijricalendar.dialogs.PlacePickerDialog;
import com.selrelio.hijricalendar.helpers.GeocoderNamesShadow;
import com.selrelio.hijricalendar.helpers.Looping;
import com.selrelio.hijricalendar.misc.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import localhosts.LocationHosts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderNamesShadow.class)
public class PlacesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Types the name into the picker's search view and submits it, then taps the first result row.
     * The caller therefore always gets the first geocoder match and continues only after the
     * picker fragment has been removed.
     */
    private static void pick(PlacesActivity places, String name) throws InterruptedException {
        PlacePickerDialog picker = (PlacePickerDialog) places.getSupportFragmentManager().findFragmentByTag("");
        ((SearchView) picker.requireView().findViewById(R.id.search_view)).setQuery(name, true);
        ListView list = picker.requireView().findViewById(R.id.list_view);
        // The adapter is set only once the search has returned, so tapping earlier would hit an
        // empty list.
        Looping.until(() -> list.getAdapter() != null);
        list.performItemClick(null, 0, 0);
        Looping.until(() -> !picker.isAdded());
    }

    /**
     * Depth-first search that returns root itself when it is a ListView, otherwise the first
     * ListView among its descendants, or null when there is none. Views that are not groups end
     * the loop at once.
     */
    private static ListView listIn(View root) {
        if (root instanceof ListView) return (ListView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) root).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /**
     * The child index stands for the adapter position only while every row is laid out and nothing
     * is scrolled, which holds for the one or two rows used here.
     */
    private static String rowText(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.text1)).getText().toString();
    }

    @Test
    public void placesAreAddedReorderedMadeDefaultAndDeleted() throws Exception {
        LocationHosts.start(app);
        // Only these two names resolve. The country codes SA and GB are also the names of the flag
        // files awaited below.
        GeocoderNamesShadow.knownPlaces(place("Mecca", "SA", 21.4225, 39.8262), place("London", "GB", 51.5072, -0.1276));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction("com.selrelio.action.SHOW_PRAYER_TIMES")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The chip row ends with the add button, which opens the places screen with its picker.
        ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(R.id.place_chip_group)).getChildAt(0);
        // The click only records the intent. Robolectric starts nothing, so the test builds
        // PlacesActivity from that intent itself.
        row.getChildAt(row.getChildCount() - 1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.selrelio.action.ADD_PLACE", intent.getAction());
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pick(places, "Mecca");
        // The floating button opens the picker again for the second place.
        places.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(places, "London");

        RecyclerView list = places.findViewById(R.id.recycler_view);
        // Rows appear in the order the places were picked.
        assertEquals(2, list.getChildCount());
        assertEquals("Mecca", rowText(list, 0));
        assertEquals("London", rowText(list, 1));
        File flags = app.getDir("Flags", 0);
        // Flags are written into the app's "Flags" directory under the country code, and may
        // arrive after the rows. Both files must exist before the drawable is checked.
        Looping.until(() -> new File(flags, "SA.png").exists() && new File(flags, "GB.png").exists());
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.flagImage)).getDrawable());
        // Each row's clock shows the place's own zone, not the device's.
        assertEquals("Europe/London", ((TextClock) list.getChildAt(1).findViewById(R.id.text_clock)).getTimeZone());

        // Drag London above Mecca.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(list.getItemDecorationAt(1), "mCallback");
        // The touch helper's callback is read from the list's second item decoration, and onMove
        // is called directly with London's holder as the source and Mecca's as the target, since
        // no real drag can be made here. A freshly loaded PlaceData then shows that onMove itself
        // persisted the new order.
        drag.onMove(list, list.getChildViewHolder(list.getChildAt(1)), list.getChildViewHolder(list.getChildAt(0)));
        PlaceData saved = new PlaceData();
        saved.load(app);
        assertEquals("London", saved.get(0).getLocationName());

        // Mecca: high-latitude rule "one-seventh" (1), make default, then delete.
        shadowOf(Looper.getMainLooper()).idle();
        // The idle just before lets the moved rows settle. Mecca now sits at adapter position 1,
        // and tapping its row opens the edit dialog, which is found by its class name used as the
        // tag.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlaceEditDialog edit = (PlaceEditDialog) places.getSupportFragmentManager().findFragmentByTag(PlaceEditDialog.class.getName());
        edit.requireView().findViewById(R.id.adjusting_higher_latitudes_prefs).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The default button copies the place's settings into the app preferences. Only after that
        // is the place deleted from the toolbar menu, so the values asserted next outlive the
        // place itself.
        edit.requireView().findViewById(R.id.adhan_def_button).performClick();
        ((Toolbar) edit.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete_action, 0);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = Preferences.getPrefs(app);
        // Latitude is kept as a string, so the check compares text, not a double.
        assertEquals("Mecca", prefs.getString("city_name", null));
        assertEquals("21.4225", prefs.getString("latitude", null));
        assertEquals("4", prefs.getString("prayer_calc_method", null));
        assertEquals("1", prefs.getString("prayer_adjusting_for_higher_latitudes_method", null));
        // The prayer times take the place's zone, and its athan alarms are armed.
        assertEquals("Asia/Riyadh", prefs.getString("location_time_zone_id", null));
        // Only alarms whose PendingIntent carries the prayer-time action are counted; other
        // scheduled alarms do not affect the count of one.
        assertEquals(1, shadowOf(places.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> "com.selrelio.Action.PRAYER_TIME".equals(shadowOf(a.operation).getSavedIntent().getAction())).count());
        // Reloading shows the deletion was saved: London is the single stored place and the only
        // row.
        saved.load(app);
        assertEquals(1, saved.size());
        assertEquals("London", saved.get(0).getLocationName());
        assertEquals(1, list.getChildCount());

        // London's coordinates in Arabic digits: a typed latitude is stored with the longitude as
        // shown, and a digit put before it that leaves the range is dropped.
        prefs.edit().putString("time_numbers_language", "1").commit();
        // The number language is written before the dialog opens so the dialog reads it. London is
        // now at position 0.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit = (PlaceEditDialog) places.getSupportFragmentManager().findFragmentByTag(PlaceEditDialog.class.getName());
        edit.requireView().findViewById(R.id.coordinate_layout).performClick();
        AlertDialog coordinates = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText latitude = coordinates.findViewById(R.id.edit1);
        latitude.setText("51.5");
        // Prepending 9 would make 951.5, beyond the 90 degree latitude limit, so the field rejects
        // the edit and keeps 51.5.
        latitude.getText().insert(0, "9");
        assertEquals("51.5", latitude.getText().toString());
        coordinates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected summary is built with the same locale's symbols rather than fixed digits.
        // The ".####" pattern allows up to four fraction digits and needs no integer digit, so
        // -0.1276 is written without its leading zero.
        DecimalFormat arabic = new DecimalFormat(".####", new DecimalFormatSymbols(new Locale("ar")));
        assertEquals(arabic.format(51.5) + "/" + arabic.format(-0.1276), ((TextView) edit.requireView()
                .findViewById(R.id.coordinate_layout).findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void aTimeZonePickedByHandWhileTheLookupWaitsIsKept() throws Exception {
        LocationHosts.start(app);
        GeocoderNamesShadow.knownPlaces(place("Mecca", "SA", 21.4225, 39.8262));
        // Port 0 takes any free port. The socket accepts nothing and sends nothing, and it stays
        // open until the picker has closed, so the lookup is still waiting when the progress
        // dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            Preferences.getPrefs(app).edit().putString("timezonedb_vip_url", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class,
                    new Intent(app, PlacesActivity.class).setAction("com.selrelio.action.ADD_PLACE")).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            PlacePickerDialog picker = (PlacePickerDialog) places.getSupportFragmentManager().findFragmentByTag("");
            ((SearchView) picker.requireView().findViewById(R.id.search_view)).setQuery("Mecca", true);
            ListView found = picker.requireView().findViewById(R.id.list_view);
            Looping.until(() -> found.getAdapter() != null);
            // Tapping the result starts the zone lookup, whose progress dialog is then dismissed
            // with its negative button.
            found.performItemClick(null, 0, 0);
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The zone list is found by walking the latest dialog's views, without relying on the
            // dialog's class.
            ListView zones = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            int dubai = 0;
            while (!String.valueOf(zones.getAdapter().getItem(dubai)).endsWith("Asia/Dubai")) dubai++;
            zones.performItemClick(null, dubai, dubai);
            Looping.until(() -> !picker.isAdded());
        }
        PlaceData saved = new PlaceData();
        saved.load(app);
        assertEquals(1, saved.size());
        // The hand-picked zone wins over Asia/Riyadh, the zone that Mecca gets in the first test.
        assertEquals("Asia/Dubai", saved.get(0).getTimeZoneId());
    }
}
