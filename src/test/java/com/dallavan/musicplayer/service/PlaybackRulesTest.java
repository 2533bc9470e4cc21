package com.dallavan.musicplayer.service;

import android.content.SharedPreferences;

import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The rules the player follows: which song comes after the current one, and how long the sleep
 * timer has left.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    @Test
    public void songEndFollowsRepeatModeAndPlayOrder() {
        PlayerState.songs.clear();
        for (int i = 0; i < 3; i++) {
            PlayerState.songs.add(new Song(i, "Song " + i, "Artist", "Album", 1, "/music/" + i + ".mp3", 1000));
        }
        PlayerState.isShuffle = false;
        PlayerState.updateShuffleList();
        PlayerState.repeatAll = false;
        PlayerState.repeatOne = false;
        PlayerState.currentPosition = 1;
        assertEquals(2, PlaybackService.nextPosition(false));
        PlayerState.currentPosition = 2;
        assertEquals(-1, PlaybackService.nextPosition(false));
        assertEquals(0, PlaybackService.nextPosition(true));

        PlayerState.repeatAll = true;
        assertEquals(0, PlaybackService.nextPosition(false));
        PlayerState.repeatOne = true;
        assertEquals(2, PlaybackService.nextPosition(false));
        assertEquals(0, PlaybackService.nextPosition(true));

        PlayerState.repeatAll = false;
        PlayerState.repeatOne = false;
        PlayerState.playOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(0, PlaybackService.nextPosition(false));
        assertEquals(1, PlaybackService.previousPosition());
        PlayerState.currentPosition = 1;
        assertEquals(-1, PlaybackService.nextPosition(false));
    }

    @Test
    public void sleepTimerCountsChosenMinutesFromItsStart() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("timer", 0);
        assertEquals(-1, PlaybackService.sleepTimeLeft(prefs, 1000));
        prefs.edit().putBoolean("pref_enable_timer", true).putInt("pref_time_countdown", 30)
                .putLong("pref_start_time", 1000).commit();
        assertEquals(30 * 60000L, PlaybackService.sleepTimeLeft(prefs, 1000));
        assertEquals(20 * 60000L, PlaybackService.sleepTimeLeft(prefs, 1000 + 10 * 60000L));
        assertEquals(0, PlaybackService.sleepTimeLeft(prefs, 1000 + 31 * 60000L));
    }
}
