package com.dallavan.musicplayer.util;

/**
 * Shared constants. The ACTION_ strings are Intent actions. The notification sends ACTION_PLAY,
 * ACTION_PAUSE, ACTION_NEXT, ACTION_PREVIOUS and ACTION_STOP to PlaybackService, so changing a
 * value changes what that service receives.
 */
public class AppConstants {

    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    /**
     * What a PlaylistFragment lists, and where MediaLibrary.playSongs plays from.
     */
    public static final int TYPE_PLAYLIST = 3;
    public static final int TYPE_ARTIST = 4;
    public static final int TYPE_ALBUM = 5;
    public static final int MODE_SEVEN = 7;
    public static final int MODE_EIGHT = 8;
    public static final int OPTION_FOUR = 4;
    /**
     * The song history count that Settings shows while none is saved.
     */
    public static final int DEFAULT_HISTORY_COUNT = 50;
    public static final int OPTION_SEVEN = 7;
    public static final int OPTION_EIGHT = 8;
    public static final int TYPE_EIGHTEEN = 18;
    public static final int OPTION_NINE = 9;
    public static final int OPTION_TEN = 10;

    /**
     * Request codes of startActivityForResult: the ringtone editor, the system-settings grant
     * and the overlay grant.
     */
    public static final int REQUEST_EDIT_RINGTONE = 32;
    public static final int REQUEST_WRITE_SETTINGS = 33;
    public static final int REQUEST_OVERLAY_PERMISSION = 34;
    public static final int INDEX_ZERO = 0;
    public static final int INDEX_ONE = 1;

    /**
     * The options that BaseListFragment runs once the songs are loaded, and the request code of
     * an image picked from another app.
     */
    public static final int OPTION_ADD_TO_PLAYLIST = 4097;
    public static final int OPTION_ADD_TO_QUEUE = 4098;
    public static final int OPTION_PLAY_ALL = 4105;
    public static final int REQUEST_PICK_IMAGE = 258;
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
