/*
 * Tests the athan download dialog from AthanPickerActivity. A row's download icon fetches a
 * recording from the server set up by AthanTestSupport and saves it under the app's private
 * "Athan" directory, after which the picker lists it. A link that fails leaves no file and no
 * toast, and can be tried again. waitFor polls for the background fetches.
 */
package com.selrelio.hijricalendar.dialogs;

import static com.selrelio.hijricalendar.AthanTestSupport.app;
import static com.selrelio.hijricalendar.AthanTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selrelio.hijricalendar.AthanTestSupport;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.AthanPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

/** The athan list and recordings come from the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAthanDialogTest {
    private AthanPickerActivity activity;
    /**
     * Base URL that "files/..." is appended to, so the test can fetch the same recording and
     * compare bytes.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        server = AthanTestSupport.setUp();
        activity = Robolectric.buildActivity(AthanPickerActivity.class).setup().get();
    }

    /** The download dialog from the picker's download button, once its list has arrived. */
    private View openDownloads() {
        // The list loads in the background, so this waits until the dialog exists and shows the
        // "Old athan" row.
        activity.findViewById(R.id.fab_download).performClick();
        waitFor(() -> dialog() != null && AthanTestSupport.findText(dialog().requireDialog().getWindow().getDecorView(), "Old athan") != null);
        return dialog().requireDialog().getWindow().getDecorView();
    }

    /**
     * Null until the dialog fragment has been added.
     */
    private DownloadAthanDialog dialog() {
        return (DownloadAthanDialog) activity.getSupportFragmentManager().findFragmentByTag("DownloadAthanDialog");
    }

    /**
     * The row is the title's parent; img1 and progress_bar1 are looked up inside it.
     */
    private static View row(View root, String title) {
        return (View) AthanTestSupport.findText(root, title).getParent();
    }

    @Test
    public void aRecordingIsDownloadedIntoTheAthanFolderAndListed() throws Exception {
        View root = openDownloads();
        row(root, "Madinah athan").findViewById(R.id.img1).performClick();
        File saved = new File(app().getDir("Athan", Context.MODE_PRIVATE), "Madinah athan.mp3");
        // The completion toast names the recording and marks the file as fully written.
        waitFor(() -> app().getString(R.string.download_complete_msg, "Madinah athan").equals(ShadowToast.getTextOfLatestToast()));
        try (java.io.InputStream in = new URL(server + "files/madinah_athan.mp3").openStream()) {
            // The saved file must match the server's bytes exactly.
            assertArrayEquals(in.readAllBytes(), java.nio.file.Files.readAllBytes(saved.toPath()));
        }
        dialog().dismiss();
        // Lets the picker handle the dismissal and refresh its list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_view1);
        // Counts rows without footers; the new recording is among them.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void aLinkAnswering404SavesNothingAndCanBeTriedAgain() {
        View old = row(openDownloads(), "Old athan");
        ProgressBar progress = old.findViewById(R.id.progress_bar1);
        // Two attempts: after a failure the icon is shown again, so the row can be tapped once
        // more.
        for (int attempt = 0; attempt < 2; attempt++) {
            old.findViewById(R.id.img1).performClick();
            // The progress bar leaves the visible state once the attempt ends.
            waitFor(() -> progress.getVisibility() != View.VISIBLE);
            assertEquals(View.VISIBLE, old.findViewById(R.id.img1).getVisibility());
        }
        assertFalse(new File(app().getDir("Athan", Context.MODE_PRIVATE), "Old athan.mp3").exists());
        // A failed download raises no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
