package com.dallavan.musicplayer.util;

/**
 * Shared constants. The ACTION_ strings are Intent actions. The notification sends ACTION_PLAY,
 * ACTION_PAUSE, ACTION_NEXT, ACTION_PREVIOUS and ACTION_STOP to PlaybackService, so changing a
 * value changes what that service receives.
 */
public class AppConstants {

    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    public static final int MODE_FIVE = 5;
    public static final int MODE_SEVEN = 7;
    public static final int MODE_EIGHT = 8;
    public static final int OPTION_FOUR = 4;
    public static final int OPTION_FIFTY = 50;
    public static final int OPTION_SEVEN = 7;
    public static final int OPTION_EIGHT = 8;
    public static final int TYPE_EIGHTEEN = 18;
    public static final int OPTION_NINE = 9;
    public static final int OPTION_TEN = 10;

    public static final int TYPE_THIRTY_TWO = 32;
    public static final int TYPE_THIRTY_THREE = 33;
    public static final int TYPE_THIRTY_FOUR = 34;
    public static final int INDEX_ZERO = 0;
    public static final int INDEX_ONE = 1;

    /**
     * Each name spells its value in hex: 0x1001 = 4097, 0x1002 = 4098, 0x1009 = 4105, 0x102 = 258.
     */
    public static final int FLAG_0X1001 = 4097;
    public static final int FLAG_0X1002 = 4098;
    public static final int FLAG_0X1009 = 4105;
    public static final int FLAG_0X102 = 258;
    public static final int CODE_FIVE = 5;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    public static final long ID_MINUS_ONE = -1;
    public static final long ID_MINUS_TWO = -2;
    public static final long ID_MINUS_THREE = -3;
    public static final long ID_MINUS_TEN = -10;

    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_PLAY_SHUFFLE = "action_play_shuffle";
    public static final String ACTION_PLAY_SHUFFLE_WIDGET = "action_play_shuffle_widget";
    public static final String ACTION_PLAY_REPEAT_WIDGET = "action_play_repeat_widget";
    public static final String ACTION_TIME_COUNTDOWN = "action_time_countdown";
    public static final String ACTION_INIT_PLAYER = "action_init_player";
    public static final String ACTION_ENABLE_VISUALIZER = "action_enable_visualizer";

    /**
     * Upper bound of the sleep timer seek bar and of its plus button. 180 minutes is 3 hours.
     */
    public static final int MAX_COUNTDOWN_MINUTES = 180;
    public static final String UPDATE_URL = "http://apps.example/musicplayer.txt";
    public static final String SUPPORT_EMAIL = "support@mail.example";
}
