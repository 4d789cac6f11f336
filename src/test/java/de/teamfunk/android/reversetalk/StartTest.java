/*
 * Resolves the package's launcher intent, checks that it targets TalkReverseActivity, starts that
 * activity, checks the first screen's visibility and hint font, then renders the window into a
 * PNG.
 */
package de.teamfunk.android.reversetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app as a tap on its icon would and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherOpensRecordScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.teamfunk.android.reversetalk");
        // If the manifest declares no launcher activity, launch is null and this line throws a
        // NullPointerException instead of failing an assertion.
        assertEquals(TalkReverseActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible, so its views are
        // laid out before they are checked and drawn.
        TalkReverseActivity activity = Robolectric.buildActivity(TalkReverseActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordToggle).getVisibility());
        // assertNotEquals accepts either INVISIBLE or GONE for both panels.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.replayPanel).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.controlsPanel).getVisibility());
        Typeface hintFont = ((TextView) activity.findViewById(R.id.hintText)).getTypeface();
        // Passes only when a custom font was assigned; a null or default typeface fails.
        assertTrue(hintFont != null && hintFont != Typeface.DEFAULT);

        View window = activity.getWindow().getDecorView();
        // A zero width or height would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, so the target folder must already exist
        // or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
