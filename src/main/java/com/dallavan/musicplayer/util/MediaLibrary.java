package com.dallavan.musicplayer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.model.Album;
import com.dallavan.musicplayer.model.Artist;
import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.playback.PlaybackControls;
import com.dallavan.musicplayer.service.PlaybackService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The music library, read from and written to the device's media store: songs, albums, artists,
 * playlists and their members, and album art.
 */
public class MediaLibrary {

    /**
     * Album art by album id, as the media store serves it.
     */
    static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * The columns of a Song, in readSongs' order. Playlist members name the song id AUDIO_ID.
     */
    private static final String[] SONG_COLUMNS = {MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA};

    /**
     * Loads every music file of the store into PlayerState.songs (the same list object stays).
     * Returns true when the library holds songs.
     */
    public static boolean refreshLibrary(Context context) {
        List<Song> songs = querySongs(context, MediaStore.Audio.Media.IS_MUSIC + " != 0");
        PlayerState.songs.clear();
        PlayerState.songs.addAll(songs);
        PlayerState.updateShuffleList();
        return !PlayerState.songs.isEmpty();
    }

    /**
     * Songs that match the given selection and its arguments, sorted by title.
     */
    public static List<Song> querySongs(Context context, String selection, String... selectionArgs) {
        return readSongs(context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                SONG_COLUMNS, selection, selectionArgs, MediaStore.Audio.Media.TITLE));
    }

    public static Song getSong(Context context, long id) {
        List<Song> songs = readSongs(context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                SONG_COLUMNS, MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)}, null));
        return songs.isEmpty() ? null : songs.get(0);
    }

    public static List<Album> getAlbums(Context context) {
        List<Album> albums = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM},
                null, null, MediaStore.Audio.Albums.ALBUM);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                albums.add(new Album(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return albums;
    }

    public static List<Artist> getArtists(Context context) {
        List<Artist> artists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST},
                null, null, MediaStore.Audio.Artists.ARTIST);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                artists.add(new Artist(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return artists;
    }

    public static List<Playlist> getPlaylists(Context context) {
        List<Playlist> playlists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return playlists;
    }

    /**
     * The songs of a playlist in their play order.
     */
    public static List<Song> getPlaylistSongs(Context context, long playlistId) {
        String[] columns = SONG_COLUMNS.clone();
        columns[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
        return readSongs(context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                columns, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER));
    }

    /**
     * Returns the number of playlists renamed (1 on success).
     */
    public static int renamePlaylist(Context context, long playlistId, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        return context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(playlistId)});
    }

    /**
     * Returns the number of playlists deleted (1 on success).
     */
    public static int deletePlaylist(Context context, long playlistId) {
        return context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(playlistId)});
    }

    public static void removePlaylist(Context context, long playlistId) {
        deletePlaylist(context, playlistId);
    }

    /**
     * Makes a playlist of this name holding the song. Returns false when the store refuses it.
     */
    public static boolean addSongToNewPlaylist(Context context, String name, long songId) {
        long playlistId = findOrCreatePlaylist(context, name);
        return playlistId >= 0 && addMembers(context, playlistId, songId);
    }

    /**
     * Asks for a playlist name and adds the songs to that playlist, which is made when no playlist
     * has that name yet.
     */
    public static void addToPlaylist(final Context context, final List<Song> songs) {
        DialogHelper.showInputDialog(context, context.getString(R.string.option_add_to_playlist),
                context.getString(R.string.enter_new_name_title), new DialogHelper.TextInputListener() {
                    @Override
                    public void onTextEntered(String name) {
                        long playlistId = findOrCreatePlaylist(context, name);
                        if (playlistId >= 0) {
                            long[] ids = new long[songs.size()];
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = songs.get(i).getId();
                            }
                            addMembers(context, playlistId, ids);
                        }
                    }
                });
    }

    /**
     * Appends the songs to the list that plays; they play after the songs already there.
     */
    public static void addToQueue(Context context, List<Song> songs) {
        for (Song song : songs) {
            PlayerState.playOrder.add(PlayerState.songs.size());
            PlayerState.songs.add(song);
        }
        // The service posts the state again, so the song lists and the queue show the new songs.
        if (PlaybackService.handler != null) {
            PlaybackService.handler.sendEmptyMessage(9);
        }
    }

    /**
     * Makes the songs the list that plays and starts its first song. sourceId and type (one of
     * AppConstants' TYPE_ values) name where the list came from.
     */
    public static void playSongs(Context context, List<Song> songs, long sourceId, int type) {
        List<Song> list = new ArrayList<>(songs);
        PlayerState.songs.clear();
        PlayerState.songs.addAll(list);
        PlayerState.currentPosition = 0;
        PlayerState.currentSongId = list.get(0).getId();
        PlayerState.isPaused = false;
        PlayerState.updateShuffleList();
        PlaybackControls.play(context);
    }

    /**
     * The album's art, or null when it has none.
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        try {
            InputStream in = context.getContentResolver().openInputStream(getAlbumArtUri(albumId));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    private static List<Song> readSongs(Cursor cursor) {
        List<Song> songs = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4), cursor.getString(5)));
            }
            cursor.close();
        }
        return songs;
    }

    /**
     * The id of the playlist with this name, made when there is none; -1 when the store refuses it.
     */
    private static long findOrCreatePlaylist(Context context, String name) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + " = ?",
                new String[]{name}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * Appends the songs to the end of the playlist. Returns false when the store refuses one.
     */
    private static boolean addMembers(Context context, long playlistId, long... songIds) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int order = 0;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                null, null, null);
        if (cursor != null) {
            order = cursor.getCount();
            cursor.close();
        }
        for (long songId : songIds) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
            if (resolver.insert(uri, values) == null) {
                return false;
            }
        }
        return true;
    }
}
