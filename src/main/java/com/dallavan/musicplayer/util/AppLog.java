/*
 * Two static helpers pass messages to Android's Log at debug and error priority.
 */
package com.dallavan.musicplayer.util;

import android.util.Log;

/**
 * Log output under one tag.
 */
public class AppLog {
    /**
     * Both methods use this tag, so one log filter shows them all.
     */
    private static final String TAG = "MusicPlayer";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
