/*
 * Drives the app in Robolectric from the same three-song library and bound PlaybackService, then
 * checks PlayerState, stored preferences, the notification or the widget after clicks and sent
 * intents. Robolectric only records started-service intents, so steps that reach the service are
 * followed by forward(), which hands the queued intents over. Song ends and the sleep timer are
 * reached by advancing the main looper's clock.
 */
package com.dallavan.musicplayer;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.playback.PlaybackControls;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.PlayerState;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs, each from the app's start on three songs: the player panel, the sleep
 * timer, the notification and the end of a song, the home-screen widget and the visualizer page.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Media-store ids of the three songs, in insertion order; the favorites checks build their
     * expected strings from them.
     */
    private final long[] ids = new long[3];
    private PlaybackService service;
    private MainActivity main;

    /**
     * As StartApp: the library is read as the splash screen reads it, the service is bound and
     * MainActivity opens, its panel showing the first song.
     */
    @Before
    public void startApp() throws Exception {
        // Clears the PlayerState kept from earlier tests and registers an empty media store before
        // any song is added.
        TestMedia.register();
        ids[0] = TestMedia.addSong("Long Road", "Anna Berg", "First Steps", 200000);
        ids[1] = TestMedia.addSong("Morning Light", "Anna Berg", "First Steps", 180000);
        ids[2] = TestMedia.addSong("Night Drive", "Ben Carter", "City Lines", 240000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaLibrary.refreshLibrary(app);
        service = TestMedia.createPlaybackService();
        // The service's binder is registered before MainActivity starts, so the activity's
        // bindService finds it.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        forward();
    }

    @Test
    public void playerPanelButtons() {
        click(R.id.btn_play);
        assertFalse(PlayerState.isPaused);
        assertEquals("Long Road", panelText(R.id.songTitle));
        click(R.id.btn_next);
        assertEquals("Morning Light", panelText(R.id.songTitle));
        // Prev from the first song wraps to the last: Morning Light, then Long Road, then Night
        // Drive.
        click(R.id.btn_prev);
        click(R.id.btn_prev);
        assertEquals("Night Drive", panelText(R.id.songTitle));
        click(R.id.btn_play);
        assertTrue(PlayerState.isPaused);

        click(R.id.btn_shuffle);
        assertTrue(PlayerState.isShuffle && prefs().getBoolean("pref_shuffle", false));
        // Repeat cycles off, all, one, off. The final check reads pref_repeat_all with a default
        // of true, so only a stored false passes.
        click(R.id.btn_repeat);
        assertTrue(PlayerState.repeatAll && !PlayerState.repeatOne);
        click(R.id.btn_repeat);
        assertTrue(PlayerState.repeatOne && prefs().getBoolean("pref_repeat_one", false));
        click(R.id.btn_repeat);
        assertFalse(PlayerState.repeatAll || PlayerState.repeatOne || prefs().getBoolean("pref_repeat_all", true));

        click(R.id.btn_fav);
        // Favorites are stored as ids, each followed by a comma; a second press removes the entry
        // and leaves an empty string.
        assertEquals(ids[2] + ",", prefs().getString("pref_list_favorites", ""));
        click(R.id.btn_fav);
        assertEquals("", prefs().getString("pref_list_favorites", null));
        // Another song's id that ends in this one's is not this song.
        prefs().edit().putString("pref_list_favorites", "1" + ids[2] + ",").commit();
        click(R.id.btn_fav);
        // The match is on the whole id, so this song is appended rather than counted as already a
        // favorite.
        assertEquals("1" + ids[2] + "," + ids[2] + ",", prefs().getString("pref_list_favorites", ""));

        AudioManager audio = main.getSystemService(AudioManager.class);
        // Starting at 5 means the dialog's plus button should raise it by exactly one step.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(R.id.btn_vol);
        ShadowDialog.getLatestDialog().findViewById(R.id.plusButton).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With activity checking on, starting an intent that no activity resolves fails, so the
        // equalizer button shows its toast instead.
        shadowOf(app).checkActivities(true);
        click(R.id.btn_eq);
        assertEquals(app.getString(R.string.no_eq_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sleepTimerPausesOnlyWhileSwitchedOn() {
        // The timer is switched on and then off before two minutes pass, so playback must go on.
        click(R.id.btn_play);
        click(R.id.btn_sleep);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) {
            // From the preset 5 minutes down to 1.
            dialog.findViewById(R.id.btn_minus).performClick();
        }
        View timer = dialog.findViewById(R.id.switch_sleep_timer);
        timer.performClick();
        forward();
        timer.performClick();
        forward();
        idleFor(Duration.ofMinutes(2));
        assertFalse(PlayerState.isPaused);

        timer.performClick();
        forward();
        // 61 seconds is one second past the one-minute setting, so the pause is due.
        idleFor(Duration.ofSeconds(61));
        assertTrue(PlayerState.isPaused);
    }

    /**
     * The notification's pause, play and next; then the ends of songs: the next one plays,
     * repeat one plays the same again, and with repeat off the last one stops.
     */
    @Test
    public void notificationActionsAndSongEnd() throws Exception {
        click(R.id.btn_play);
        assertEquals("Long Road", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Action 1 toggles pause and play; action 2 skips to the next song.
        notification().actions[1].actionIntent.send();
        forward();
        assertTrue(PlayerState.isPaused);
        notification().actions[1].actionIntent.send();
        forward();
        assertFalse(PlayerState.isPaused);
        notification().actions[2].actionIntent.send();
        forward();
        assertEquals("Morning Light", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Morning Light lasts 180 s, so one second past its end Night Drive, at position 2, is
        // playing.
        idleFor(Duration.ofSeconds(181));
        assertEquals(2, PlayerState.currentPosition);
        assertFalse(PlayerState.isPaused);
        // Two presses from off give repeat one. The 241 s span passes Night Drive's 240 s length,
        // and the same song starts again.
        click(R.id.btn_repeat);
        click(R.id.btn_repeat);
        idleFor(Duration.ofSeconds(241));
        assertEquals(2, PlayerState.currentPosition);
        assertFalse(PlayerState.isPaused);
        // A third press turns repeat off, so when the last song ends playback stops rather than
        // wrapping.
        click(R.id.btn_repeat);
        idleFor(Duration.ofSeconds(241));
        assertTrue(PlayerState.isPaused);
    }

    /**
     * With no song chosen the widget shows the one the service saved; its buttons then play
     * through the service and it shows the song that plays.
     */
    @Test
    public void widgetShowsSongAndSendsButtons() {
        // Plays Night Drive through the service, then clears the chosen position so the widget has
        // only the song the service saved.
        PlayerState.currentPosition = 2;
        PlaybackControls.play(app);
        forward();
        PlayerState.currentPosition = -1;
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MusicWidgetProvider.class, R.layout.widget_layout_2);
        assertEquals("Night Drive", widgetText(widgetId, R.id.song_name));

        // Two nexts from Night Drive wrap past the end: Long Road, then Morning Light.
        widgetView(widgetId).findViewById(R.id.btn_next).performClick();
        forward();
        widgetView(widgetId).findViewById(R.id.btn_next).performClick();
        forward();
        assertFalse(PlayerState.isPaused);
        assertEquals("Morning Light", widgetText(widgetId, R.id.song_name));
        widgetView(widgetId).findViewById(R.id.btn_pause).performClick();
        forward();
        assertTrue(PlayerState.isPaused);
        assertEquals(View.VISIBLE, widgetView(widgetId).findViewById(R.id.btn_play).getVisibility());
    }

    @Test
    public void visualizerPageAsksForRecordAudio() {
        // Without RECORD_AUDIO the visualizer page shows its permission prompt in place of the
        // visualizer.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_permission).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.visualize).getVisibility());

        main.findViewById(R.id.btn_allow_permission).performClick();
        // Dexter requests permissions from its own activity; the click starts it, and it is built
        // here from that intent.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is granted first so later checks see it, and the answer carries the
        // request code Dexter used.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.visualize).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_permission).getVisibility());
        assertEquals("action_enable_visualizer", shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Waits 400 ms of looper time and repeats after each delivered intent, so intents the widget
     * sends after 300 ms are caught too.
     */
    private void forward() {
        TestMedia.forward(service);
    }

    /**
     * Moves the main looper's clock ahead, running each callback that falls due on the way.
     */
    private void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Control ids are looked up only within the sliding bottom panel.
     */
    private View panel() {
        return main.findViewById(R.id.slide_bottom_panel_container);
    }

    private void click(int id) {
        panel().findViewById(id).performClick();
        forward();
    }

    private String panelText(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return AppUtils.getPreferences(app);
    }

    /**
     * Read again after each step, since the title and actions change with what plays.
     */
    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private View widgetView(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    private String widgetText(int widgetId, int id) {
        return ((TextView) widgetView(widgetId).findViewById(id)).getText().toString();
    }
}
