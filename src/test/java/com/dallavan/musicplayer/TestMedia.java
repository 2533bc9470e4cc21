package com.dallavan.musicplayer;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.service.LockService;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.PlayerState;

import stubs.MediaStoreProvider;

/**
 * Test helper: the media-store stand-in, and song files in it that MediaPlayer can play.
 */
public class TestMedia {

    /**
     * Registers an empty media-store stand-in under the authority "media", and resets the
     * player's state, which Robolectric keeps from one test to the next.
     */
    public static MediaStoreProvider register() {
        PlayerState.songs.clear();
        PlayerState.playOrder.clear();
        PlayerState.currentPosition = -1;
        PlayerState.currentSongId = -1L;
        PlayerState.isPaused = true;
        PlayerState.isShuffle = false;
        PlayerState.repeatAll = false;
        PlayerState.repeatOne = false;
        LockService.handler = null;
        LockService.isShowing = false;
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
    }

    /**
     * Writes a song file of a few bytes into the app's music folder, adds it to the media store
     * and tells Robolectric's MediaPlayer its duration. Returns the song's id.
     */
    public static long addSong(String title, String artist, String album, int durationMs) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "music");
        dir.mkdirs();
        File file = new File(dir, title + ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return ContentUris.parseId(context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    /**
     * Creates the playback service as the system would and hands its binder to bindService
     * callers, as Robolectric binds nothing by itself.
     */
    public static PlaybackService createPlaybackService() {
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class), service.onBind(null));
        return service;
    }

    /**
     * Hands the service each intent started for it, as the system would; the widget forwards its
     * buttons after 300 ms.
     */
    public static void forward(PlaybackService service) {
        Intent intent;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    /**
     * Opens MainActivity on the songs added so far, read as the splash screen reads them, with
     * the playback service bound.
     */
    public static MainActivity openMain() {
        MediaLibrary.refreshLibrary(RuntimeEnvironment.getApplication());
        createPlaybackService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Writes a PNG image of one colour, as a picked picture.
     */
    public static File writeImage(File file, int width, int height, int color) throws IOException {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
