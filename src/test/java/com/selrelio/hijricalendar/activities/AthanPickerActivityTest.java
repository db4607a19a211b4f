/*
 * Saves a three-byte recording in the app's private Athan directory and opens the picker with
 * "isha_athan_file_path" as the key. It then taps that recording's row twice to start and stop the
 * preview, and saves. The row's play icon shows whether a preview is playing.
 */
package com.selrelio.hijricalendar.activities;

import static com.selrelio.hijricalendar.AthanTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.selrelio.hijricalendar.AthanTestSupport;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The athan picker screen previews a saved recording and stores the choice under its key. */
@RunWith(RobolectricTestRunner.class)
public class AthanPickerActivityTest {

    @Test
    public void aRowPreviewsItsSoundAndSaveStoresIt() throws Exception {
        AthanTestSupport.setUp();
        File mine = new File(app().getDir("Athan", Context.MODE_PRIVATE), "Mine.mp3");
        // The content is never played for real. The file only has to exist in order to be listed.
        Files.write(mine.toPath(), new byte[]{1, 2, 3});
        Intent intent = new Intent(app(), AthanPickerActivity.class).putExtra("prefs_key", "isha_athan_file_path");
        AthanPickerActivity activity = Robolectric.buildActivity(AthanPickerActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view1);
        // A ListView outside a real window creates no rows until asked, so getChildAt would return
        // null.
        shadowOf(list).populateItems();
        // The test relies on the saved recording being the second row, since its URI is what gets
        // stored.
        View row = list.getChildAt(1);
        ImageButton play = row.findViewById(R.id.play_button);

        row.performClick();
        assertTrue(((RadioButton) row.findViewById(R.id.radio1)).isChecked());
        // Drawables are compared by constant state, because getDrawable returns a new instance
        // each time.
        assertSame(activity.getDrawable(R.drawable.ic_stop).getConstantState(), play.getDrawable().getConstantState());
        row.performClick();
        assertSame(activity.getDrawable(R.drawable.ic_play).getConstantState(), play.getDrawable().getConstantState());

        // Saving stores the file URI under the key from the intent and finishes the activity.
        shadowOf(activity).clickMenuItem(R.id.save_action);
        assertEquals(mine.toURI().toString(), Settings.getPrefs(app()).getString("isha_athan_file_path", null));
        assertTrue(activity.isFinishing());
    }
}
