/*
 * Opens the app once under Robolectric for a person to look at, not to check. It uses native
 * graphics and a fixed 360x640dp xhdpi screen so every picture has the same size. The location and
 * athan hosts are started before the activity, so anything the screen requests during creation can
 * reach them.
 */
package com.selrelio.hijricalendar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.selrelio.hijricalendar.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import localhosts.LocationHosts;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn -B test -Dtest=Launch [-Daction=com.selrelio.action.SHOW_PRAYER_TIMES]`.
 * Builds the real MainActivity with that intent, lets its looper run, writes a screenshot to
 * target/screens/<action>.png and prints the texts shown. It asserts nothing and supplies nothing
 * but the local replacements of the web hosts (stubs/localhosts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        // Both host servers start before the activity is built, because the activity may contact
        // them while it is being set up.
        LocationHosts.start(RuntimeEnvironment.getApplication());
        // If no action property is given, this is ACTION_MAIN, which gives the file name
        // android.intent.action.MAIN.png.
        String action = System.getProperty("action", Intent.ACTION_MAIN);
        localhost.athan.AthanServer.start(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(action);
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // the main-looper tasks it posted, so later content is laid out before drawing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View root = controller.get().getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view. Bitmap.createBitmap throws if either
        // size is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + action + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Walks the views depth first and skips a whole subtree once a view is INVISIBLE or GONE.
     * Empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
