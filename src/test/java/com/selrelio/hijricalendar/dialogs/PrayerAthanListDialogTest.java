/*
 * Tests the per-prayer athan list, opened from the prayer settings screen, and the picker each
 * list row opens. A pick is checked both in the preference named by the row's tag and in the row's
 * subtitle. The silent choice is checked to survive reopening the picker. An imported file is
 * followed from the file picker's result through the name dialog to its saved copy, its selection
 * and its deletion. The lookup helpers idle the main looper first, so dialogs shown by clicks are
 * attached before they are searched for.
 */
package com.selrelio.hijricalendar.dialogs;

import static com.selrelio.hijricalendar.AthanTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.selrelio.hijricalendar.AthanTestSupport;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.preference.AthanPreference;
import com.selrelio.hijricalendar.preference.PrayerPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Choosing, importing and deleting athan sounds per prayer. */
@RunWith(RobolectricTestRunner.class)
public class PrayerAthanListDialogTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // Shared athan test state is prepared before the settings activity is built and set up.
        AthanTestSupport.setUp();
        activity = Robolectric.buildActivity(PrayerPreferenceActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the preference tree that returns the first preference of the given
     * class, descending into nested groups, or null when none matches.
     */
    private static Preference find(PreferenceGroup group, Class<?> type) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (type.isInstance(p)) return p;
            if (p instanceof PreferenceGroup && find((PreferenceGroup) p, type) != null) return find((PreferenceGroup) p, type);
        }
        return null;
    }

    private <T extends Fragment> T shown(Class<T> type) {
        idle();
        T last = null;
        // Returns the last matching fragment in the manager's list, or null when none of that
        // class is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) last = type.cast(f);
        return last;
    }

    /** The athan list, opened from its preference on the prayer settings screen. */
    private PrayerAthanListDialog openList() {
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The athan row is found by class through the whole preference tree rather than by key.
        find(((PreferenceFragmentCompat) settings).getPreferenceScreen(), AthanPreference.class).performClick();
        return shown(PrayerAthanListDialog.class);
    }

    private static RadioButton radio(DialogFragment picker, Uri uri) {
        // Each picker choice is a row tagged with its sound URI; the radio button inside that row
        // shows whether it is chosen.
        return picker.requireView().findViewById(R.id.athan_container).findViewWithTag(uri).findViewById(R.id.radio1);
    }

    private static Uri raw(int id) {
        // Builds the android.resource URI of a raw sound from the package name and resource id,
        // the form compared with the stored preference below.
        return Uri.parse("android.resource://" + app().getPackageName() + "/" + id);
    }

    @Test
    public void aPrayersAthanIsPickedAndListed() {
        PrayerAthanListDialog list = openList();
        list.requireView().findViewWithTag("asr_athan_file_path").performClick();
        AthanPickerDialog picker = shown(AthanPickerDialog.class);
        // Before any choice the Asr row has athan_makkah_1 checked.
        assertTrue(radio(picker, raw(R.raw.athan_makkah_1)).isChecked());
        radio(picker, raw(R.raw.takbeer_1)).performClick();
        picker.dismiss();
        idle();

        // The picked URI is stored under the row's tag, which is the preference key.
        assertEquals(raw(R.raw.takbeer_1).toString(), Settings.getPrefs(app()).getString("asr_athan_file_path", null));
        String[] labels = app().getResources().getStringArray(R.array.prayer_ringtone_entry);
        TextView subtitle = list.requireView().findViewWithTag("asr_athan_file_path").findViewById(R.id.text2);
        // After takbeer_1 is chosen, the subtitle is expected to show the last label in
        // prayer_ringtone_entry.
        assertEquals(labels[labels.length - 1], subtitle.getText().toString());
    }

    @Test
    public void silentIsStoredAndShownAsChosen() {
        openList().requireView().findViewWithTag("fajr_athan_file_path").performClick();
        AthanPickerDialog picker = shown(AthanPickerDialog.class);
        // Silent is the row tagged with an empty URI. It is stored as the word "silent" as soon as
        // it is clicked, before the picker closes.
        radio(picker, Uri.parse("")).performClick();
        assertEquals("silent", Settings.getPrefs(app()).getString("fajr_athan_file_path", null));
        picker.dismiss();
        idle();
        shown(PrayerAthanListDialog.class).requireView().findViewWithTag("fajr_athan_file_path").performClick();
        // Reopening the picker maps the stored word back to the empty-URI row and shows it
        // checked.
        assertTrue(radio(shown(AthanPickerDialog.class), Uri.parse("")).isChecked());
    }

    @Test
    public void anImportedFileIsSavedChosenAndDeleted() throws Exception {
        ViewGroup rows = (ViewGroup) openList().requireView().findViewById(R.id.container);
        rows.getChildAt(0).performClick(); // "All"
        AthanPickerDialog picker = shown(AthanPickerDialog.class);
        // The browse card asks for a file through an activity result; the shadow records that
        // request instead of launching anything.
        picker.requireView().findViewById(R.id.browse_card).performClick();
        idle();
        // A three-byte temporary file is handed back as the result, so the length of the copy can
        // be checked.
        File source = File.createTempFile("recording", ".ogg");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        // The returned file opens a name dialog. The typed name becomes the saved file's name with
        // an .mp3 ending.
        AlertDialog name = (AlertDialog) shown(FileNameInputDialog.class).getDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("My athan");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        File saved = new File(app().getDir("Athan", Context.MODE_PRIVATE), "My athan.mp3");
        // The copy lands in the app's private Athan directory with all three bytes.
        assertEquals(3, saved.length());
        // The picker tags the saved file's row with its file URI, built the same way here so
        // radio() finds it.
        Uri savedUri = Uri.parse(saved.toURI().toString());
        radio(picker, savedUri).performClick();
        // The choice made from the first row is checked through the Maghrib entry.
        assertEquals(savedUri.toString(), Settings.getPrefs(app()).getString("maghrib_athan_file_path", null));

        Toolbar toolbar = picker.requireView().findViewById(R.id.toolbar);
        // Edit mode shows check boxes tagged with the same URIs; the delete action removes the
        // checked files.
        toolbar.getMenu().performIdentifierAction(R.id.edit_action, 0);
        CheckBox box = picker.requireView().findViewById(R.id.athan_container).findViewWithTag(savedUri);
        box.performClick();
        toolbar.getMenu().performIdentifierAction(R.id.delete_action, 0);
        assertFalse(saved.exists());
        // Deleting the chosen file also removes its preference entry. With no imported file left,
        // the container's first child is the no_file_label text.
        assertNull(Settings.getPrefs(app()).getString("maghrib_athan_file_path", null));
        View empty = ((ViewGroup) picker.requireView().findViewById(R.id.athan_container)).getChildAt(0);
        assertEquals(app().getString(R.string.no_file_label), ((TextView) empty).getText().toString());
    }
}
