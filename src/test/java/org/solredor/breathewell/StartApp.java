/*
 * Launches the app the way the home screen would, then renders its window into one bitmap twice:
 * once after a second of main-looper time, and again after tapping the toolbar's navigation button
 * and stepping the drawer animation frame by frame. Both renders go through save, which writes a
 * PNG and prints the visible texts.
 */
package org.solredor.breathewell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (README): opens the manifest's launcher activity as a user does, saves a
 * screenshot of the first screen to target/start.png and one with the drawer opened to
 * target/start-drawer.png, and prints the texts on each. Run it alone with
 * -Dtest=StartApp; it is no part of the test suite (native graphics need x86_64).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.startLibraryProviders();
        // The launch intent comes from the manifest's launcher entry, so the test follows
        // whichever activity is declared there. getLaunchIntentForPackage returns null when there
        // is none, and the next line would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // One second of simulated main-looper time lets work posted during startup run before the
        // first screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Started " + launcher.getName());
        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized once from the laid-out decor view and reused for both screenshots,
        // so the drawer shot has the same dimensions.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        save(screen, bitmap, "target/start.png");

        // The user taps the toolbar's menu button: the drawer slides open as frames are drawn.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child is clicked. The navigation icon is one of them, but any other
        // image button in the toolbar would be clicked as well.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Thirty steps of 50 ms give 1.5 s of looper time, with a draw after each step as the
        // screen would do while the drawer slides.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(new Canvas(bitmap));
        }
        save(screen, bitmap, "target/start-drawer.png");
    }

    /**
     * Draws again before encoding, so the file shows the current state; PNG at quality 100 is
     * lossless. The path is relative to the working directory, so its target folder has to exist
     * for the stream to open.
     */
    private static void save(View screen, Bitmap bitmap, String path) throws Exception {
        screen.draw(new Canvas(bitmap));
        File png = new File(path);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + png.getAbsolutePath() + ", texts on it:");
        for (String text : TestSupport.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
