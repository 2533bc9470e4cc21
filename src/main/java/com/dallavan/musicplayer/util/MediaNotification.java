/*
 * Builds the playback notification for the song at PlayerState.currentPosition. It also pushes
 * that song's metadata and play or pause state into the given media session. Album art comes from
 * the image loader, falling back to one of four bundled drawables. Each PendingIntent takes the
 * next value of a request-code counter that is read from preferences at the start of every build
 * and written back at the end, so codes keep rising across builds. The buttons target
 * PlaybackService with AppConstants actions, and tapping the notification opens MainActivity with
 * the expanded-panel action.
 */
package com.dallavan.musicplayer.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackService;

public class MediaNotification {

    /**
     * Counter for PendingIntent request codes; it is reloaded from preferences on each build, so
     * this initial 10 matters only as the stored default.
     */
    private static int requestCode = 10;

    public static Notification buildNotification(final Context context, MediaSessionCompat mediaSession) {
        requestCode = AppUtils.getPreferences(context).getInt("pref_req_code", 10);

        // Fallback album art drawables
        int[] bitmaps = {
                2131230853,
                2131230854,
                2131230855,
                2131230856,
        };

        boolean isPaused = PlayerState.isPaused;

        // Requires PlayerState.songs to hold an entry at currentPosition; otherwise get throws.
        Song currentSong = PlayerState.songs.get(PlayerState.currentPosition);
        String title = currentSong.getTitle();
        String artist;
        if (TextUtils.isEmpty(title)) {
            title = "Song Unknown";
        }
        Bitmap art = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(currentSong.getAlbumId()).toString());

        if (art == null) {
            // Picks a fallback drawable from the title, which by now is "Song Unknown" if the song
            // had none; if that decode fails, the first drawable is tried.
            art = BitmapFactory.decodeResource(context.getResources(), bitmaps[AppUtils.getHashIndex(title, bitmaps.length)]);
            if (art == null) {
                art = BitmapFactory.decodeResource(context.getResources(), bitmaps[0]);
            }
        }

        artist = currentSong.getArtist();
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown";
        }
        // Update the current metadata
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .build());

        // The state mirrors PlayerState.isPaused; position is left unknown and speed is 1.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(isPaused ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .build());

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(MainActivity.ACTION_EXPANDED_PANEL);
        // Takes the first code of this build: starting from 10, the content intent gets 10,
        // previous 11, play or pause 12, next 13, stop 14, and 15 is saved.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode++,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        // From Android O a notification needs a channel, here "music_channel"; older versions use
        // the channel-less builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "music_channel");
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // The visible text uses the song's raw title and artist; the "Song Unknown" and "Unknown"
        // fallbacks above go only into the session metadata.
        builder.setContentTitle(currentSong.getTitle())
                .setContentText(currentSong.getArtist())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .addAction(2131230948,
                        "", createActionIntent(context, AppConstants.ACTION_PREVIOUS));
        builder.setLargeIcon(art);

        // While paused offer play, otherwise pause
        if (PlayerState.isPaused) {
            builder.addAction(2131230923,
                    "", createActionIntent(context, AppConstants.ACTION_PLAY));
        } else {
            builder.addAction(2131230921,
                    "", createActionIntent(context, AppConstants.ACTION_PAUSE));
        }

        builder.addAction(2131230946,
                "", createActionIntent(context, AppConstants.ACTION_NEXT))
                .setShowWhen(false);

        // Compact view indices 1 and 2 are the play-or-pause and next actions, because previous
        // was added first at index 0.
        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent(context, AppConstants.ACTION_STOP)));

        // Show in status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(2131230949);
        } else {
            builder.setSmallIcon(2131558400);
        }

        // Saving the counter after all increments lets the next build continue from where this one
        // stopped.
        AppUtils.getPreferences(context).edit().putInt("pref_req_code", requestCode).apply();
        return builder.build();
    }

    /**
     * Each call takes and advances the shared request code, so call order inside buildNotification
     * decides which code each button gets.
     */
    private static PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, requestCode++,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
