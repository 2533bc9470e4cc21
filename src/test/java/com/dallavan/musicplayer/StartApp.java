/*
 * Launches the app through SplashActivity with a launcher intent on a three-song media store and
 * waits for the splash to start the next activity. It then opens that intent as MainActivity with
 * the playback service bound. It prints every visible non-empty text on the main screen and writes
 * a screenshot of the whole window to target/main-screen.png, asserting nothing.
 */
package com.dallavan.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a launcher would (README: "Start"), on a media store of three
 * songs, prints the texts the main screen shows and saves its screenshot to target/main-screen.png.
 * It does the host's part only; surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestMedia.register();
        TestMedia.addSong("Morning Light", "Anna Berg", "First Steps", 180000);
        TestMedia.addSong("Long Road", "Anna Berg", "First Steps", 200000);
        TestMedia.addSong("Night Drive", "Ben Carter", "City Lines", 240000);
        // Storage permissions are granted before launch, as they would be after the user allowed
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = null;
        // Polls at most 100 times. Each round sleeps 50 ms of real time, letting work on other
        // threads go on, and advances the main looper by 100 ms, stopping once the splash has
        // started an activity.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("SplashActivity opened: " + (next == null ? "nothing" : next.getComponent().getClassName()));

        // Registered before MainActivity is built so that its bindService finds the service.
        TestMedia.createPlaybackService();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // One second of looper time lets callbacks posted during start-up run before texts and
        // pixels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = main.getWindow().getDecorView();
        printTexts(root);

        // The bitmap takes the decor view's laid-out size; in native graphics mode the draw
        // produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands in the working directory's target folder, which must
        // already exist for the stream to open.
        File png = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in child order and skips any view that is not VISIBLE along with
     * all its children. It prints each non-empty TextView text, button labels included, indented
     * by two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
