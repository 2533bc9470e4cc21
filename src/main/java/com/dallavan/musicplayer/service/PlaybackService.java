package com.dallavan.musicplayer.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.AppLog;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.MediaNotification;
import com.dallavan.musicplayer.util.PlayerState;
import com.dallavan.musicplayer.visualizer.VisualizerManager;

import java.io.IOException;
import java.util.List;

/**
 * Plays PlayerState's current song with a MediaPlayer and answers the actions of the panel, the
 * notification, the widget and the lock screen. Every change is posted to MainActivity.uiHandler
 * (11 song, 12 playing, 13 paused, 14 queue ids) and LockService.handler (11, 12, 13), and shown
 * in the notification and the widgets.
 */
public class PlaybackService extends Service {

    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. Message 9 posts the current state to the UI again;
     * 10 sets PlayerState.repeatOne from its Boolean obj.
     */
    public static Handler handler;
    public static boolean isRunning = false;

    private final IBinder binder = new LocalBinder();
    private MediaPlayer player;
    private MediaSessionCompat mediaSession;
    /**
     * The song the player holds, -1 when it holds none.
     */
    private long preparedSongId = -1;
    private boolean notificationShown = false;

    private final Runnable sleepTimer = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // The widget may start the service before any screen has read the saved modes.
        SharedPreferences prefs = AppUtils.getPreferences(this);
        PlayerState.isShuffle = prefs.getBoolean("pref_shuffle", false);
        PlayerState.repeatOne = prefs.getBoolean("pref_repeat_one", false);
        PlayerState.repeatAll = prefs.getBoolean("pref_repeat_all", false);
        PlayerState.updateShuffleList();

        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                int next = nextPosition(false);
                if (next >= 0) {
                    playAt(next);
                } else {
                    PlayerState.isPaused = true;
                    onStateChanged();
                }
            }
        });

        // The session that MediaNotification shows the song and play state in.
        mediaSession = new MediaSessionCompat(this, "PlaybackService");

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 9:
                        postToUi(11, currentSong());
                        postToUi(PlayerState.isPaused ? 13 : 12, null);
                        postToUi(14, queueIds());
                        break;
                    case 10:
                        PlayerState.repeatOne = (Boolean) msg.obj;
                        break;
                }
            }
        };

        // Without RECORD_AUDIO this captures nothing; action_enable_visualizer tries again once
        // it is granted.
        VisualizerManager.getInstance().start(player.getAudioSessionId());
    }

    /**
     * A start without an action (MainActivity, the widget) only keeps the service running and
     * refreshes the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            updateNotification();
            return START_NOT_STICKY;
        }
        if (PlayerState.songs.isEmpty() && (action.equals(AppConstants.ACTION_PLAY)
                || action.equals(AppConstants.ACTION_NEXT) || action.equals(AppConstants.ACTION_PREVIOUS))) {
            loadLibrary();
        }
        switch (action) {
            case AppConstants.ACTION_INIT_PLAYER:
                Song song = currentSong();
                if (song != null && song.getId() != preparedSongId) {
                    prepare(song);
                    PlayerState.isPaused = true;
                    onStateChanged();
                }
                break;
            case AppConstants.ACTION_PLAY:
                play();
                break;
            case AppConstants.ACTION_PAUSE:
                pause();
                break;
            case AppConstants.ACTION_NEXT:
                playAt(nextPosition(true));
                break;
            case AppConstants.ACTION_PREVIOUS:
                playAt(previousPosition());
                break;
            case AppConstants.ACTION_STOP:
                stop();
                break;
            case AppConstants.ACTION_PLAY_SHUFFLE_WIDGET:
                toggleShuffle();
                break;
            case AppConstants.ACTION_PLAY_REPEAT_WIDGET:
                toggleRepeat();
                break;
            case AppConstants.ACTION_TIME_COUNTDOWN:
                handler.removeCallbacks(sleepTimer);
                long left = sleepTimeLeft(AppUtils.getPreferences(this), System.currentTimeMillis());
                if (left >= 0) {
                    handler.postDelayed(sleepTimer, left);
                }
                break;
            case AppConstants.ACTION_ENABLE_VISUALIZER:
                VisualizerManager.getInstance().start(player.getAudioSessionId());
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The player's audio session id, which the equalizer and the visualizer work on.
     */
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    /**
     * Position in PlayerState.songs of the song that plays after the current one, in playOrder,
     * or -1 when playback stops. At the end of a song (fromUser false) repeat one keeps the song,
     * and after the last one only repeat all goes back to the first; the next button (fromUser
     * true) always moves on and wraps.
     */
    static int nextPosition(boolean fromUser) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return -1;
        }
        if (!fromUser && PlayerState.repeatOne) {
            return PlayerState.currentPosition;
        }
        int index = order.indexOf(PlayerState.currentPosition) + 1;
        if (index < order.size()) {
            return order.get(index);
        }
        return fromUser || PlayerState.repeatAll ? order.get(0) : -1;
    }

    /**
     * Position of the song before the current one in playOrder; before the first comes the last.
     */
    static int previousPosition() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return -1;
        }
        int index = order.indexOf(PlayerState.currentPosition) - 1;
        return order.get(index >= 0 ? index : order.size() - 1);
    }

    /**
     * Milliseconds until the sleep timer pauses, from the timer dialog's preferences: the chosen
     * minutes (pref_time_countdown) after pref_start_time, 0 once they have passed, and -1 while
     * the timer is off.
     */
    static long sleepTimeLeft(SharedPreferences prefs, long now) {
        if (!prefs.getBoolean("pref_enable_timer", false)) {
            return -1;
        }
        long end = prefs.getLong("pref_start_time", 0) + prefs.getInt("pref_time_countdown", 0) * 60000L;
        return Math.max(0, end - now);
    }

    /**
     * playOrder, rebuilt when the song list has changed size since it was made.
     */
    private static List<Integer> playOrder() {
        if (PlayerState.playOrder.size() != PlayerState.songs.size()) {
            PlayerState.updateShuffleList();
        }
        return PlayerState.playOrder;
    }

    /**
     * For the widget in a process that no screen has opened: loads the library as the splash
     * screen does and makes the saved "song_id" the current song, or the first when it is gone.
     */
    private void loadLibrary() {
        if (MediaLibrary.refreshLibrary(this)) {
            long savedId = AppUtils.getPreferences(this).getLong("song_id", 0);
            PlayerState.currentPosition = 0;
            for (int i = 0; i < PlayerState.songs.size(); i++) {
                if (PlayerState.songs.get(i).getId() == savedId) {
                    PlayerState.currentPosition = i;
                }
            }
        }
    }

    private static Song currentSong() {
        int position = PlayerState.currentPosition;
        return position >= 0 && position < PlayerState.songs.size() ? PlayerState.songs.get(position) : null;
    }

    private static long[] queueIds() {
        long[] ids = new long[PlayerState.songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = PlayerState.songs.get(i).getId();
        }
        return ids;
    }

    private void playAt(int position) {
        if (position >= 0) {
            PlayerState.currentPosition = position;
            play();
        }
    }

    /**
     * Resumes the current song when the player holds it, else prepares it and starts. A song
     * that can't be read leaves playback paused.
     */
    private void play() {
        Song song = currentSong();
        if (song == null) {
            return;
        }
        if (song.getId() == preparedSongId || prepare(song)) {
            player.start();
            PlayerState.isPaused = false;
        } else {
            PlayerState.isPaused = true;
        }
        onStateChanged();
    }

    private void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
        PlayerState.isPaused = true;
        onStateChanged();
    }

    /**
     * The notification's close button: stops, removes the notification and closes the lock
     * screen.
     */
    private void stop() {
        player.reset();
        preparedSongId = -1;
        PlayerState.isPaused = true;
        stopForeground(true);
        notificationShown = false;
        postToUi(13, null);
        if (LockService.handler != null) {
            LockService.handler.sendEmptyMessage(15);
        }
        updateWidgets();
    }

    /**
     * Loads the song into the player and makes it the current one: its id is saved as "song_id"
     * for the widget and the screens are told. Returns false when the file can't be read.
     */
    private boolean prepare(Song song) {
        player.reset();
        preparedSongId = -1;
        PlayerState.currentSongId = song.getId();
        AppUtils.getPreferences(this).edit().putLong("song_id", song.getId()).apply();
        try {
            player.setDataSource(song.getPath());
            player.prepare();
            preparedSongId = song.getId();
        } catch (IOException e) {
            AppLog.error("Cannot play " + song.getPath() + ": " + e.getMessage());
        }
        postToUi(11, song);
        postToUi(14, queueIds());
        return preparedSongId != -1;
    }

    /**
     * The panel's shuffle toggle, for the widget's button.
     */
    private void toggleShuffle() {
        PlayerState.isShuffle = !PlayerState.isShuffle;
        AppUtils.getPreferences(this).edit().putBoolean("pref_shuffle", PlayerState.isShuffle).apply();
        PlayerState.updateShuffleList();
        onStateChanged();
    }

    /**
     * The panel's repeat cycle, for the widget's button: off, repeat all, repeat one (both flags
     * set), off.
     */
    private void toggleRepeat() {
        if (PlayerState.repeatAll) {
            PlayerState.repeatOne = !PlayerState.repeatOne;
            PlayerState.repeatAll = PlayerState.repeatOne;
        } else {
            PlayerState.repeatAll = true;
        }
        AppUtils.getPreferences(this).edit()
                .putBoolean("pref_repeat_one", PlayerState.repeatOne)
                .putBoolean("pref_repeat_all", PlayerState.repeatAll)
                .apply();
        onStateChanged();
    }

    /**
     * Shows the play state everywhere: the screens (12 or 13, which also refresh the panel's
     * shuffle and repeat buttons), the notification and the widgets.
     */
    private void onStateChanged() {
        postToUi(PlayerState.isPaused ? 13 : 12, null);
        updateNotification();
        updateWidgets();
    }

    /**
     * The notification shows from the first play until action_stop: in the foreground while a
     * song plays, and as one that can be swiped away while paused. A start through
     * startForegroundService (the widget) must reach startForeground even with nothing to show,
     * so then a bare notification is posted and removed at once.
     */
    private void updateNotification() {
        Song song = currentSong();
        if (song != null && (notificationShown || !PlayerState.isPaused)) {
            startForeground(NOTIFICATION_ID, MediaNotification.buildNotification(this, mediaSession));
            notificationShown = true;
            if (PlayerState.isPaused) {
                stopForeground(false);
            }
        } else {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "music_channel")
                    .setSmallIcon(getApplicationInfo().icon).build());
            stopForeground(true);
            notificationShown = false;
        }
    }

    /**
     * Message 14 goes to MainActivity only; the others also go to the lock screen.
     */
    private static void postToUi(int what, Object obj) {
        if (MainActivity.uiHandler != null) {
            MainActivity.uiHandler.obtainMessage(what, obj).sendToTarget();
        }
        if (what != 14 && LockService.handler != null) {
            LockService.handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * Asks every placed widget to rebuild from PlayerState.
     */
    private void updateWidgets() {
        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, MusicWidgetProvider.class));
        Intent intent = new Intent(this, MusicWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        VisualizerManager.getInstance().release();
        player.release();
        mediaSession.release();
        super.onDestroy();
    }
}
