/*
 * Drives the app the way a launcher does, over a media store seeded with two songs, and plays the
 * system's part when services are started. start must be called first. It seeds the store, grants
 * storage permissions and waits for the splash to start its next screen. It then creates the
 * playback service held in the shared static field and builds MainActivity from the splash's
 * intent. The click, choose and startedServices helpers all idle the main looper afterwards, so
 * posted work has run before the caller asserts.
 */
package com.dallavan.musicplayer.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.TestMedia;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.activity.SplashActivity;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app started as the launcher starts it, on two songs; the system's part in
 * starting services.
 */
class MainScreen {
    /**
     * Assigned by start. startedServices hands PlaybackService intents to this instance, so it
     * must not be called before start.
     */
    static PlaybackService playback;

    static MainActivity start() throws Exception {
        TestMedia.register();
        TestMedia.addSong("Morning Light", "Anna Berg", "First Steps", 180000);
        TestMedia.addSong("Night Drive", "Ben Carter", "City Lines", 240000);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls at most 500 times, each round a 20 ms real sleep plus 100 ms of looper time, which
        // gives about 10 s of real time. The real sleep lets work on other threads finish, and the
        // looper time runs what that work posts back.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Fails here if the splash never started another activity within the polling budget.
        assertNotNull(next);
        playback = TestMedia.createPlaybackService();
        // The main screen is built from the splash's own intent, so it receives whatever extras
        // the splash put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** The drawer's settings row. */
    static void openSettings(MainActivity main) {
        main.findViewById(R.id.menu_settings).performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps row which of the dialog shown last. */
    static void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    /**
     * The services started since the last call; the playback service runs those meant for it.
     */
    static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // Drains the queue of started-service intents, so each intent is returned by only one
        // call.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started.add(intent);
            if (intent.getComponent().getClassName().equals(PlaybackService.class.getName())) {
                // Passes flags 0 and startId 1 as the system would. Intents for other services are
                // only collected.
                playback.onStartCommand(intent, 0, 1);
            }
        }
        // Lets work posted by the service run before the caller inspects state.
        idle();
        return started;
    }

    static void idle() {
        // Advances the main looper's clock by 500 ms, so delayed tasks due within that window run
        // too, not only those queued now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static SharedPreferences prefs() {
        return AppUtils.getPreferences(app());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
