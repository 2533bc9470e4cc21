package com.dallavan.musicplayer.util;

import com.dallavan.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player's shared state: the song list that plays, the current song and the play modes.
 * Nothing is selected at first (-1).
 */
public class PlayerState {
    public static List<Song> songs = new ArrayList<>();

    /**
     * Indices into songs in the order they play: shuffled while isShuffle is set, else in order.
     */
    public static List<Integer> playOrder = new ArrayList<>();

    public static int currentPosition = -1;

    public static long currentSongId = -1L;

    public static boolean isPaused = true;

    public static boolean isShuffle;

    public static boolean repeatAll;

    public static boolean repeatOne;

    /**
     * Rebuilds playOrder for the current songs and shuffle flag.
     */
    public static void updateShuffleList() {
        playOrder = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            playOrder.add(i);
        }
        if (isShuffle) {
            Collections.shuffle(playOrder);
        }
    }
}
