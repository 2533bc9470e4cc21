package com.dallavan.musicplayer.playback;

import android.content.Context;
import android.content.Intent;

import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AppConstants;

/**
 * The player's buttons: each sends its action to PlaybackService, which plays the song that
 * PlayerState names.
 */
public class PlaybackControls {

    public static void play(Context context) {
        send(context, AppConstants.ACTION_PLAY);
    }

    public static void pause(Context context) {
        send(context, AppConstants.ACTION_PAUSE);
    }

    public static void next(Context context) {
        send(context, AppConstants.ACTION_NEXT);
    }

    public static void previous(Context context) {
        send(context, AppConstants.ACTION_PREVIOUS);
    }

    /**
     * The service reads the sleep timer again from the preferences that the timer dialog wrote.
     */
    public static void updateCountdown(Context context) {
        send(context, AppConstants.ACTION_TIME_COUNTDOWN);
    }

    private static void send(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        context.startService(intent);
    }
}
