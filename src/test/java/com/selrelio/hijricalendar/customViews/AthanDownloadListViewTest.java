/*
 * Robolectric test of the athan picker's download list, run against the setup in AthanTestSupport.
 * It opens PrayerPreferenceActivity, clicks the "custom_athan_file_path" preference to show
 * AthanPickerDialog, and waits until the list shows the "Eid takbeer" row. Clicking the first
 * child of that row's DownloadButton must save the recording to the private Athan folder, hide the
 * row and add the recording to the picker's own list. A second row whose link answers 404 must
 * keep its row and show its icon again. Rows are found by their text through findText, and their
 * parent view is treated as the row.
 */
package com.selrelio.hijricalendar.customViews;

import static com.selrelio.hijricalendar.AthanTestSupport.app;
import static com.selrelio.hijricalendar.AthanTestSupport.findText;
import static com.selrelio.hijricalendar.AthanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.selrelio.hijricalendar.AthanTestSupport;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.dialogs.AthanPickerDialog;
import com.selrelio.hijricalendar.preference.PrayerPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The download list inside the athan picker saves a recording and the picker lists it. */
@RunWith(RobolectricTestRunner.class)
public class AthanDownloadListViewTest {

    @Test
    public void aDownloadedRecordingJoinsThePickersList() throws Exception {
        AthanTestSupport.setUp();
        PrayerPreferenceActivity activity = Robolectric.buildActivity(PrayerPreferenceActivity.class).setup().get();
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((PreferenceFragmentCompat) settings).findPreference("custom_athan_file_path").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AthanPickerDialog picker = (AthanPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("AthanPickerDialog");
        // The list is filled asynchronously, so the test waits for the row to appear before using
        // it.
        waitFor(() -> findText(picker.requireView().findViewById(R.id.athan_download_list_view), "Eid takbeer") != null);

        View row = (View) findText(picker.requireView().findViewById(R.id.athan_download_list_view), "Eid takbeer").getParent();
        DownloadButton button = row.findViewById(R.id.download_button);
        ((ViewGroup) button).getChildAt(0).performClick();
        // The row goes out of view once its download has finished.
        waitFor(() -> row.getVisibility() == View.GONE);

        File saved = new File(app().getDir("Athan", Context.MODE_PRIVATE), "Eid takbeer.mp3");
        assertTrue(saved.length() > 44);
        assertNotNull(findText(picker.requireView().findViewById(R.id.athan_container), "Eid takbeer"));
        // Downloading one recording leaves other rows, such as "Madinah athan", visible.
        assertEquals(View.VISIBLE, findText(picker.requireView().findViewById(R.id.athan_download_list_view), "Madinah athan").getVisibility());

        // A link that answers 404 brings the icon back and keeps its row.
        View missing = (View) findText(picker.requireView().findViewById(R.id.athan_download_list_view), "Old athan").getParent();
        ViewGroup missingButton = missing.findViewById(R.id.download_button);
        missingButton.getChildAt(0).performClick();
        waitFor(() -> missingButton.getChildAt(0).getVisibility() == View.VISIBLE);
        // After the failed download, the first child is visible again and the second child is
        // invisible.
        assertEquals(View.INVISIBLE, missingButton.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, missing.getVisibility());
    }
}
