/*
 * Launches one activity under Robolectric, with native graphics on a 360×640 dp xhdpi screen. It
 * advances the main looper by two seconds of simulated time, then draws the window's decor view
 * into a bitmap and writes it as a PNG.
 */
package com.fentedex.netmaster;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (not part of the test run): launches the activity named by
 * -Dactivity (default MainActivity), lets the main looper settle and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "com.fentedex.netmaster.activity.MainActivity");
        // asSubclass fails at once when the property names a class that is not an Activity; setup
        // takes the activity to resumed and visible.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        // Twenty 100 ms steps move the clock forward gradually, so delayed posts and animation
        // frames run in order.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        // The decor view has its size once setup made it visible, so drawing it captures the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands in target under the working directory, which must
        // already exist.
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
