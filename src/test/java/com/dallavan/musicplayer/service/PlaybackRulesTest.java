/*
 * Tests static rules over the shared PlayerState: PlaybackService.nextPosition and
 * previousPosition, and the remaining time DialogHelper shows for the sleep timer. The first test
 * assigns the static state directly, so the list and play order must be set before positions are.
 * The boolean passed to nextPosition is true where a skip is expected to wrap past the end.
 */
package com.dallavan.musicplayer.service;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dallavan.musicplayer.R;

import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.DialogHelper;
import com.dallavan.musicplayer.util.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the player follows: which song comes after the current one, and how long the sleep
 * timer has left.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    @Test
    public void songEndFollowsRepeatModeAndPlayOrder() {
        // PlayerState is static and survives between tests, so the list is cleared before three
        // songs are added.
        PlayerState.songs.clear();
        for (int i = 0; i < 3; i++) {
            PlayerState.songs.add(new Song(i, "Song " + i, "Artist", "Album", 1, "/music/" + i + ".mp3"));
        }
        PlayerState.isShuffle = false;
        // Shuffle is off here, so the order ends at position 2, as the -1 after it shows.
        PlayerState.updateShuffleList();
        PlayerState.repeatAll = false;
        PlayerState.repeatOne = false;
        PlayerState.currentPosition = 1;
        assertEquals(2, PlaybackService.nextPosition(false));
        PlayerState.currentPosition = 2;
        // At the last song with no repeat, false gives -1, which is the end of the list. True
        // wraps to 0.
        assertEquals(-1, PlaybackService.nextPosition(false));
        assertEquals(0, PlaybackService.nextPosition(true));

        PlayerState.repeatAll = true;
        // With repeatAll set, false also wraps from the last song to 0.
        assertEquals(0, PlaybackService.nextPosition(false));
        PlayerState.repeatOne = true;
        // repeatOne takes precedence over repeatAll when false is passed and returns the current
        // position 2. True still moves on to 0.
        assertEquals(2, PlaybackService.nextPosition(false));
        assertEquals(0, PlaybackService.nextPosition(true));

        PlayerState.repeatAll = false;
        PlayerState.repeatOne = false;
        PlayerState.playOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // With order 2, 0, 1 and the current song at 2, next is the entry after 2, which is 0.
        // Previous wraps from the first entry to the last, which is 1.
        assertEquals(0, PlaybackService.nextPosition(false));
        assertEquals(1, PlaybackService.previousPosition());
        PlayerState.currentPosition = 1;
        // Position 1 is last in the play order, so false with no repeat returns -1.
        assertEquals(-1, PlaybackService.nextPosition(false));
    }

    /**
     * The timer dialog shows the chosen minutes less the whole minutes gone since the start, and
     * the preset 5, with the bar free again, once they have run out.
     */
    @Test
    public void sleepTimerShowsRemainingMinutes() {
        // A plain AppCompatActivity is enough to host the dialog.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SharedPreferences prefs = AppUtils.getPreferences(activity);
        prefs.edit().putBoolean("pref_enable_timer", true).putInt("pref_time_countdown", 45)
                .putLong("pref_start_time", System.currentTimeMillis() - 30 * 60000L - 30000L).commit();
        DialogHelper.showSleepTimerDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("15 minutes", ((TextView) dialog.findViewById(R.id.text_time)).getText().toString());
        // While the timer runs, the seek bar is disabled.
        assertFalse(dialog.findViewById(R.id.seekbar).isEnabled());

        // Fifty minutes gone exceeds the 45 chosen, so the timer has run out.
        prefs.edit().putLong("pref_start_time", System.currentTimeMillis() - 50 * 60000L).commit();
        DialogHelper.showSleepTimerDialog(activity);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("5 minutes", ((TextView) dialog.findViewById(R.id.text_time)).getText().toString());
        assertTrue(dialog.findViewById(R.id.seekbar).isEnabled());
    }
}
