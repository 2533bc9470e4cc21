/*
 * Tests MediaLibrary against the media store that TestMedia registers before each test.
 * refreshLibrary is checked on an empty store and then on two music rows plus one row that is not
 * music. The playlist calls are checked against an id that matches no playlist.
 */
package com.dallavan.musicplayer.util;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.dallavan.musicplayer.TestMedia;
import com.dallavan.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The library rules that the splash's load, the playlist screen and the album covers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    private Context context;

    @Before
    public void setUp() {
        TestMedia.register();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void refreshLibraryFillsTheSharedListWithTheMusicOfTheStore() throws Exception {
        // The reference is kept to show that refresh fills the same list in place, so any holder
        // of PlayerState.songs sees the new songs.
        List<Song> shared = PlayerState.songs;
        // An empty store makes refreshLibrary return false and leaves the list empty.
        assertFalse(MediaLibrary.refreshLibrary(context));
        assertTrue(PlayerState.songs.isEmpty());

        long b = TestMedia.addSong("B side", "Anna", "First", 1000);
        long a = TestMedia.addSong("A side", "Ben", "Second", 2000);
        ContentValues notMusic = new ContentValues();
        notMusic.put(MediaStore.Audio.Media.TITLE, "Alarm");
        notMusic.put(MediaStore.Audio.Media.ARTIST, "Phone");
        notMusic.put(MediaStore.Audio.Media.ALBUM, "Tones");
        // IS_MUSIC 0 marks this row as a tone, which the library must leave out.
        notMusic.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, notMusic);

        assertTrue(MediaLibrary.refreshLibrary(context));
        // A second refresh still yields two songs, so each refresh replaces the contents rather
        // than appending.
        assertTrue(MediaLibrary.refreshLibrary(context));
        assertSame(shared, PlayerState.songs);
        assertEquals(2, PlayerState.songs.size());
        // "A side" comes first though it was added second, so songs are ordered by title rather
        // than by insertion.
        assertEquals(a, PlayerState.songs.get(0).getId());
        assertEquals(b, PlayerState.songs.get(1).getId());
        assertEquals("Anna", PlayerState.songs.get(1).getArtist());
        // The play order is rebuilt to match the two loaded songs.
        assertEquals(Arrays.asList(0, 1), PlayerState.playOrder);
    }

    /**
     * The Playlists tab makes, renames and deletes playlists (LibraryTabsTest); one that is gone
     * changes no row, which sends PlaylistListFragment to its error toasts.
     */
    @Test
    public void playlistThatIsGoneIsNeitherRenamedNorDeleted() {
        // Id 99 matches no playlist, so both calls report 0 rows changed.
        assertEquals(0, MediaLibrary.renamePlaylist(context, 99, "Again"));
        assertEquals(0, MediaLibrary.deletePlaylist(context, 99));
    }
}
