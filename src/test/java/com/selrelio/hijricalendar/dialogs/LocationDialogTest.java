/*
 * Tests the prayer location settings through their dialogs. A city search is answered from the
 * GeocoderNamesShadow place list and followed by the editor. Then come hand entry of name,
 * coordinates and a GMT offset, and the coordinate bounds that switch the OK button on and off.
 * Results are read from the shared preferences the dialogs write, from the settings row summary
 * and, for the hand entry, from the computed prayer times. Dialogs are found by tag only after the
 * main looper is idled, since shown dialog fragments attach when queued work runs.
 */
package com.selrelio.hijricalendar.dialogs;

import static com.selrelio.hijricalendar.helpers.GeocoderNamesShadow.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.helpers.GeocoderNamesShadow;
import com.selrelio.hijricalendar.helpers.Looping;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.preference.PrayerPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

import localhosts.LocationHosts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderNamesShadow.class)
public class LocationDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Preferences.getPrefs(app);
    private PrayerPreferenceActivity settings;

    @Before
    public void openPrayerSettings() throws Exception {
        // LocationHosts is started before the settings activity is built and set up.
        LocationHosts.start(app);
        settings = Robolectric.buildActivity(PrayerPreferenceActivity.class).setup().get();
        // Lets posted work finish so the preference fragment is attached before a test looks up
        // its rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference preference(String key) {
        // Finds a settings row by key in the preference fragment held by the activity's fragment
        // container.
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).findPreference(key);
    }

    private AlertDialog dialog(String tag) {
        // Idles first so a dialog fragment whose show was just requested is committed before the
        // tag lookup. requireDialog throws if the fragment has no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void cityIsFoundThenEditedByHand() throws Exception {
        // The shadowed geocoder knows only this place, so the search below must list exactly one
        // result.
        GeocoderNamesShadow.knownPlaces(place("Mecca", "SA", 21.4225, 39.8262));
        preference("location_search").performClick();
        AlertDialog search = dialog("LocationSearchDialog");
        EditText query = search.findViewById(R.id.search_edit);
        query.setText("mecca");
        // Sends the keyboard search action, the path a user's search key takes.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.findViewById(R.id.list_view);
        // Results come in asynchronously, so the test waits on the adapter count instead of
        // reading it at once.
        Looping.until(() -> results.getAdapter().getCount() == 1);
        results.performItemClick(null, 0, 0);
        // Picking the result stores the place and opens the editor; waiting for the editor's tag
        // lets those stored values be checked.
        Looping.until(() -> settings.getSupportFragmentManager().findFragmentByTag("LocationEditorDialog") != null);

        assertEquals("Mecca", prefs.getString("city_name", null));
        assertEquals("21.4225", prefs.getString("latitude", null));
        assertEquals("Asia/Riyadh", prefs.getString("location_time_zone_id", null));
        assertEquals("3.0", prefs.getString("dst_offset", null));
        assertEquals("4", prefs.getString("prayer_calc_method", null));
        AlertDialog editor = dialog("LocationEditorDialog");
        // The editor shows the found zone as its GMT offset, agreeing with the stored DST offset
        // of 3.0.
        assertEquals("GMT+3.0", ((TextView) editor.findViewById(R.id.zone_text1)).getText().toString());
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // By hand, from the settings row: name, coordinates and a GMT offset.
        preference("location_manual").performClick();
        editor = dialog("LocationEditorDialog");
        type(editor, R.id.name_edit1, "Home");
        type(editor, R.id.lat_edit1, "24.86");
        type(editor, R.id.lng_edit1, "67.01");
        editor.findViewById(R.id.zone_button).performClick();
        // The zone button opens the offset list as the newest dialog. Each row's text is read
        // through the adapter so the GMT+5.0 row can be found and clicked.
        ListView offsets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = offsets.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if ("GMT+5.0".equals(((TextView) adapter.getView(i, null, offsets)).getText().toString()))
                offsets.performItemClick(null, i, i);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Home", prefs.getString("city_name", null));
        assertEquals("24.86", prefs.getString("latitude", null));
        assertEquals("67.01", prefs.getString("longitude", null));
        // A hand-picked offset is stored as both the base and the DST offset, and automatic DST
        // correction is switched off.
        assertEquals("5.0", prefs.getString("timezone_offset", null));
        assertEquals("5.0", prefs.getString("dst_offset", null));
        assertFalse(prefs.getBoolean("dst_auto_fix", true));
        assertEquals("Home", preference("location_manual").getSummary().toString());
        // The times are laid on the picked offset, not on Riyadh's: Dhuhr there falls in the noon hour.
        Calendar dhuhr = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:00"));
        dhuhr.setTime(PrayerTimeHelper.getPrayerTimes(app)[2]);
        // At 67.01 degrees east, solar noon comes about 4.47 hours after Greenwich noon. That is
        // near 12:30 on GMT+5, where on GMT+3 it would fall near 10:30.
        assertEquals(12, dhuhr.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void coordinatesOutOfRangeAreRefused() {
        preference("location_manual").performClick();
        AlertDialog editor = dialog("LocationEditorDialog");
        Button ok = editor.getButton(DialogInterface.BUTTON_POSITIVE);
        // Each row holds latitude, longitude and whether OK should be enabled. The limits of plus
        // or minus 90 and 180 pass, and 90.1 and -180.5 are refused. An empty or lone minus
        // latitude, which does not parse as a number, is refused too.
        String[][] cases = {{"90", "-180", "true"}, {"-90", "180", "true"}, {"90.1", "0", "false"},
                {"0", "-180.5", "false"}, {"", "10", "false"}, {"-", "10", "false"}};
        for (String[] c : cases) {
            type(editor, R.id.lat_edit1, c[0]);
            type(editor, R.id.lng_edit1, c[1]);
            // The message names the failing pair. The button is read right after typing, so its
            // state must follow each text change.
            assertEquals(c[0] + "/" + c[1], Boolean.parseBoolean(c[2]), ok.isEnabled());
        }
    }
}
