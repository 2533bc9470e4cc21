/*
 * Drives the player's home-screen widget. buildRemoteViews assembles the layout from the shared
 * PlayerState and saved preferences, and onUpdate pushes that layout to each widget id. Every
 * button carries a broadcast PendingIntent back to this provider, so taps arrive in onReceive.
 * onReceive first starts PlaybackService if it is not among the running services, then forwards
 * the six recognised playback actions to it as service intents. A static request-code counter,
 * stored in preferences between builds, gives each PendingIntent its own request code.
 */
package com.dallavan.musicplayer.receiver;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.activity.SplashActivity;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.PlayerState;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.service.PlaybackService;

public class MusicWidgetProvider extends AppWidgetProvider {

    /**
     * Request-code counter shared by buildRemoteViews and buildActionIntent. It is reloaded from
     * preferences at the start of each build, incremented once per PendingIntent created, and
     * written back at the end.
     */
    static int reqCode = 0;

    /**
     * Builds a separate RemoteViews for each widget id rather than sharing one. Each build
     * advances reqCode by seven: one for the album-art intent and six for the action intents.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = buildRemoteViews(context);
            // Tell the AppWidgetManager to perform an update on the current app widget

            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts, such as ACTION_APPWIDGET_UPDATE
     * to onUpdate. The code after it then handles the button actions.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        super.onReceive(context, intent);

        // needDelay records that the service was started just now, so forwarding the action waits
        // for it to come up.
        boolean needDelay = false;
        if (!isServiceRunning(context)) {
            // From API 26 on, a start from the background has to use startForegroundService; older
            // versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, PlaybackService.class));
            } else {
                context.startService(new Intent(context, PlaybackService.class));
            }
            needDelay = true;
        }
        final String action = intent.getAction();
        // The service start check above runs for every broadcast, including update broadcasts.
        // Only the six widget button actions go on to be forwarded.
        if (action.equals(AppConstants.ACTION_PLAY) || action.equals(AppConstants.ACTION_PAUSE) ||
                action.equals(AppConstants.ACTION_NEXT) || action.equals(AppConstants.ACTION_PREVIOUS) ||
                action.equals(AppConstants.ACTION_PLAY_SHUFFLE_WIDGET) || action.equals(AppConstants.ACTION_PLAY_REPEAT_WIDGET
        )) {

            // The 300 ms delay is posted on a Handler bound to the current thread's looper. The
            // action goes out as a second startService call, so the service receives it in
            // onStartCommand.
            if (needDelay) {
                // Give the freshly started service time to come up before forwarding the action
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent serviceIntent = new Intent(context, PlaybackService.class);
                        serviceIntent.setAction(action);
                        context.startService(serviceIntent);
                    }
                }, 300);
            } else {
                Intent serviceIntent = new Intent(context, PlaybackService.class);
                serviceIntent.setAction(action);
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * Builds the whole widget: click targets, title, artist, art, play/pause visibility, and
     * shuffle and repeat icons. Example with a stored pref_req_code of 10: the album-art intent
     * uses code 28, the six action intents use 11 through 16, and 17 is saved for the next call.
     */
    public static RemoteViews buildRemoteViews(Context context) {
        // Placeholder backgrounds used when a song has no album art. AppUtils.getHashIndex picks one
        // from the title and the array length.
        final int[] avatarDrawables = {
                R.drawable.rounded_shape_pink,
                R.drawable.rounded_shape_yellow,
                R.drawable.rounded_shape_blue,
                R.drawable.rounded_shape_green
        };

        final SharedPreferences preferences = AppUtils.getPreferences(context);
        reqCode = preferences.getInt("pref_req_code", 10);

        Intent intentShowExtendMain = new Intent(context, SplashActivity.class);
        intentShowExtendMain.setAction(MainActivity.ACTION_EXPANDED_PANEL);
        // The album-art tap opens SplashActivity with the expanded-panel action. Its request code
        // is the current reqCode plus 18, and reqCode then advances by one.
        PendingIntent ptShowExtendMain = PendingIntent.getActivity(context, reqCode++ + 18, intentShowExtendMain, PendingIntent.FLAG_UPDATE_CURRENT);

        // Each action intent is a broadcast back to this provider carrying the action name, so a
        // tap lands in onReceive.
        PendingIntent ptPlay = buildActionIntent(context, AppConstants.ACTION_PLAY);
        PendingIntent ptPause = buildActionIntent(context, AppConstants.ACTION_PAUSE);
        PendingIntent ptPre = buildActionIntent(context, AppConstants.ACTION_PREVIOUS);
        PendingIntent ptNext = buildActionIntent(context, AppConstants.ACTION_NEXT);

        PendingIntent ptShuffle = buildActionIntent(context, AppConstants.ACTION_PLAY_SHUFFLE_WIDGET);
        PendingIntent ptRepeat = buildActionIntent(context, AppConstants.ACTION_PLAY_REPEAT_WIDGET);

        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_2);
        views.setOnClickPendingIntent(R.id.img_album_art, ptShowExtendMain);
        views.setOnClickPendingIntent(R.id.btn_previous, ptPre);
        views.setOnClickPendingIntent(R.id.btn_next, ptNext);
        views.setOnClickPendingIntent(R.id.btn_pause, ptPause);
        views.setOnClickPendingIntent(R.id.btn_play, ptPlay);
        views.setOnClickPendingIntent(R.id.btn_shuffle, ptShuffle);
        views.setOnClickPendingIntent(R.id.btn_repeat, ptRepeat);


        // only show pause icon when a song is playing, otherwise show play icon
        if (PlayerState.currentPosition >= 0 && PlayerState.currentPosition < PlayerState.songs.size() && !PlayerState.songs.isEmpty()) {
            // Play and pause are separate views in the layout, and exactly one is made visible,
            // chosen by PlayerState.isPaused.
            if (PlayerState.isPaused) {
                views.setViewVisibility(R.id.btn_pause, View.GONE);
                views.setViewVisibility(R.id.btn_play, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.btn_pause, View.VISIBLE);
                views.setViewVisibility(R.id.btn_play, View.GONE);
            }


            Song playingSong = PlayerState.songs.get(PlayerState.currentPosition);
            String title = playingSong.getTitle();
            // Empty or null titles fall back to a fixed label. That label also feeds the
            // placeholder choice below when no art exists.
            if (TextUtils.isEmpty(title)) {
                title = "Song Unknown";
            }
            String artist = playingSong.getArtist();
            if (TextUtils.isEmpty(artist)) {
                artist = "Unknown";
            }

            views.setTextViewText(R.id.song_name, title);
            views.setTextViewText(R.id.artist_name, artist);

            // The album-art bitmap goes straight into the RemoteViews; a null result falls back to
            // a placeholder shape.
            Bitmap albumArt = MediaLibrary.getAlbumArt(context, playingSong.getAlbumId());
            if (albumArt != null) {
                views.setImageViewBitmap(R.id.img_album_art, albumArt);
            } else {
                views.setImageViewResource(R.id.img_album_art, avatarDrawables[AppUtils.getHashIndex(title, avatarDrawables.length)]);
            }

        } else {
            // Nothing valid is at currentPosition, so the song whose id was last stored under
            // song_id is shown, with 0 when none was saved. Unlike the branch above, an empty
            // title or artist here is shown as is, with no fallback label.
            long lastSongId = preferences.getLong("song_id", 0);
            Song lastSong = MediaLibrary.getSong(context, lastSongId);
            if (lastSong != null) {
                views.setTextViewText(R.id.song_name, lastSong.getTitle());
                views.setTextViewText(R.id.artist_name, lastSong.getArtist());
                Bitmap albumArt = MediaLibrary.getAlbumArt(context, lastSong.getAlbumId());
                if (albumArt != null) {
                    views.setImageViewBitmap(R.id.img_album_art, albumArt);
                } else {
                    views.setImageViewResource(R.id.img_album_art, avatarDrawables[AppUtils.getHashIndex(lastSong.getTitle(), avatarDrawables.length)]);
                }
            } else {
                // No stored song could be loaded, so the localized unknown strings and the blue
                // placeholder are shown.
                views.setTextViewText(R.id.song_name, context.getString(R.string.song_unknown));
                views.setTextViewText(R.id.artist_name, context.getString(R.string.artist_unknown));
                views.setImageViewResource(R.id.img_album_art, R.drawable.rounded_shape_blue);
            }
            // With no current song the widget always shows the play button.
            views.setViewVisibility(R.id.btn_pause, View.GONE);
            views.setViewVisibility(R.id.btn_play, View.VISIBLE);

        }


        //  Shuffle
        if (preferences.getBoolean("pref_shuffle", false)) {
            // Shuffle and repeat icons are read from preferences, not from PlayerState, so they
            // reflect the last saved toggles, such as those written by LockService.
            views.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_shuffle_blue_24dp);
        } else {
            views.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_shuffle_white_24dp);
        }

        // Repeat
        boolean repeatOne = preferences.getBoolean("pref_repeat_one", false);
        boolean repeatAll = preferences.getBoolean("pref_repeat_all", false);
        // Three repeat states: both flags set shows repeat-one, repeatAll alone shows repeat-all,
        // and anything else, including repeatOne alone, shows the white off icon.
        if (repeatOne && repeatAll) {
            views.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_one_blue_24dp);
        } else if (repeatAll) {
            views.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_blue_24dp);
        } else {
            views.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_white_24dp);
        }
        // On every build, when PlaybackService has a live static handler, it gets message 10 with
        // the repeatOne flag as its object. A null handler skips this.
        if (PlaybackService.handler != null) {
            PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, repeatOne));
        }

        // Persisting the counter lets the next build continue from here even after the static
        // field is reset in a new process.
        preferences.edit().putInt("pref_req_code", reqCode).apply();
        return views;
    }

    /**
     * Wraps a broadcast to this provider, carrying the given action, in a PendingIntent. It uses
     * reqCode as the request code and then increments it; flags are 0.
     */
    public static PendingIntent buildActionIntent(Context context, String name) {
        Intent intent = new Intent(context, MusicWidgetProvider.class);
        intent.setAction(name);
        return PendingIntent.getBroadcast(context, reqCode++, intent, 0);
    }

    /**
     * Scans the running services that ActivityManager reports for PlaybackService's class name,
     * and returns false when it is not in the list.
     */
    private boolean isServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlaybackService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
