/*
 * Checks that the widget's play button starts the song saved in the preferences when no screen has
 * loaded the library. The widget is created through Robolectric's AppWidgetManager shadow and its
 * play view is clicked. The service created beforehand is then passed to TestMedia.forward, after
 * which the player state and the widget's pause button are checked.
 */
package com.dallavan.musicplayer.receiver;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.TestMedia;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widget in a new process, where no screen has loaded the library.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playInNewProcessLoadsLibraryAndPlaysSavedSong() throws Exception {
        TestMedia.register();
        TestMedia.addSong("Long Road", "Anna Berg", "First Steps", 200000);
        long saved = TestMedia.addSong("Night Drive", "Ben Carter", "City Lines", 240000);
        // The saved id is the second song, so playing the first row by default would fail the
        // test. commit writes the value synchronously.
        AppUtils.getPreferences(app).edit().putLong("song_id", saved).commit();
        PlaybackService service = TestMedia.createPlaybackService();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(MusicWidgetProvider.class, R.layout.widget_layout_2);

        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.btn_play).performClick();
        TestMedia.forward(service);

        assertFalse(PlayerState.isPaused);
        // The service plays the saved song rather than position 0 of the loaded list.
        assertEquals(saved, PlayerState.currentSongId);
        // The widget's views are read again after playback starts, and they now show the pause
        // button.
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.btn_pause).getVisibility());
    }
}
