package com.dallavan.musicplayer.util;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.TestMedia;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.fragment.SongListFragment;
import com.dallavan.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The song list's delete of a song whose file is missing, through the Songs page of the running
 * main screen, on the first song of the list (the row that the menu acts on before any row is picked).
 */
@RunWith(RobolectricTestRunner.class)
public class SongFileTest {
    private MainActivity activity;
    private SongListFragment songsPage;
    private Song song;

    @Before
    public void setUp() throws Exception {
        TestMedia.register();
        TestMedia.addSong("Alpha", "Anna", "First", 1000);
        TestMedia.addSong("Beta", "Anna", "First", 1000);
        MediaLibrary.refreshLibrary(RuntimeEnvironment.getApplication());
        TestMedia.createPlaybackService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment nowPlaying = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        songsPage = (SongListFragment) nowPlaying.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.nowPlayingPager + ":0");
        song = PlayerState.songs.get(0);
    }

    @Test
    public void songWhoseFileIsMissingGivesTheErrorAndLeavesTheStoreWithoutIt() {
        PlayerState.currentSongId = PlayerState.songs.get(1).getId();
        assertTrue(new File(song.getPath()).delete());
        songsPage.onDeleteClicked();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.delete_song_err), ShadowToast.getTextOfLatestToast());
        assertNull(MediaLibrary.getSong(activity, song.getId()));
    }
}
