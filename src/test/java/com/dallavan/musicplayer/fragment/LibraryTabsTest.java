/*
 * Exercises the Albums, Artists and Playlists pages of the main screen's ViewPager with real touch
 * events. setUp builds three songs, which make two albums and two artists, and two one-song
 * playlists. tab shows a page and polls until its RecyclerView has rows. touch sends a down/up
 * pair, with one second of looper time between them for a long press. option clicks a row of the
 * options dialog and waits while a ProgressDialog shows. The asserts read the static PlayerState
 * queue, MediaLibrary's playlists and album art, and the rows of the fragment that opens.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.TestMedia;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Albums, Artists and Playlists tabs of the main screen: a tap opens the songs, a long press
 * opens the options, as a finger gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {
    /**
     * The ids returned by addSong, used to compare queue and playlist contents by order.
     */
    private MainActivity activity;
    private long alpha;
    private long beta;
    private long gamma;

    @Before
    public void setUp() throws Exception {
        TestMedia.register();
        // Albums: First holds Alpha and Beta, Second holds Gamma. Artists: Anna has Alpha and
        // Gamma, Ben has Beta.
        alpha = TestMedia.addSong("Alpha", "Anna", "First", 1000);
        beta = TestMedia.addSong("Beta", "Ben", "First", 1000);
        gamma = TestMedia.addSong("Gamma", "Anna", "Second", 1000);
        // Night holds Gamma and Road holds Alpha; on the Playlists page Night is row 0 and Road is
        // row 1.
        MediaLibrary.addSongToNewPlaylist(RuntimeEnvironment.getApplication(), "Night", gamma);
        MediaLibrary.addSongToNewPlaylist(RuntimeEnvironment.getApplication(), "Road", alpha);
        activity = TestMedia.openMain();
    }

    @Test
    public void albumOptionsPlayAddAndQueueItsSongsAndATapOpensThem() throws Exception {
        // Page 1 is Albums, and its row 0 is album First.
        RecyclerView albums = tab(1);
        touch(albums, 0, true);
        option(R.id.option_play_all);
        // Play all queues the album's songs in order and makes the first one current.
        assertEquals(Arrays.asList(alpha, beta), ids(PlayerState.songs));
        assertEquals(alpha, PlayerState.currentSongId);

        touch(albums, 0, true);
        option(R.id.option_add_to_playlist);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edit_input_text)).setText("Mix");
        click(input);
        Playlist mix = MediaLibrary.getPlaylists(activity).get(0);
        assertEquals("Mix", mix.getName());
        assertEquals(Arrays.asList(alpha, beta), ids(MediaLibrary.getPlaylistSongs(activity, mix.getId())));

        touch(albums, 1, true);
        option(R.id.option_add_to_queue);
        // Add to queue appends Gamma after Alpha and Beta, and playOrder grows to three entries
        // along with the queue.
        assertEquals(Arrays.asList(alpha, beta, gamma), ids(PlayerState.songs));
        assertEquals(3, PlayerState.playOrder.size());

        // A plain tap opens the album's songs in playlistFragmentHolder, with the album name as
        // the toolbar title.
        touch(albums, 1, false);
        assertEquals("Second", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Gamma"), titles(R.id.playlistFragmentHolder));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageBecomesTheAlbumCover() throws Exception {
        RecyclerView albums = tab(1);
        touch(albums, 0, true);
        // On an album row this option starts an image picker for a result instead of showing a
        // dialog.
        option(R.id.option_edit_song);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // An 8×8 blue PNG whose file URI is handed back as the picker's result.
        File image = TestMedia.writeImage(new File(activity.getFilesDir(), "cover.png"), 8, 8, Color.BLUE);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle();

        // Both the stored album art and the row's ImageView must turn blue.
        assertBlue(MediaLibrary.getAlbumArt(activity, MediaLibrary.getAlbums(activity).get(0).getId()));
        ImageView art = albums.getChildAt(0).findViewById(R.id.itemArt);
        assertBlue(((BitmapDrawable) art.getDrawable()).getBitmap());
    }

    @Test
    public void artistPlaysItsSongsWithoutACoverOptionAndATapOpensThem() throws Exception {
        RecyclerView artists = tab(2);
        touch(artists, 0, true);
        Dialog options = ShadowDialog.getLatestDialog();
        // Artists have no cover to edit, so that option row is hidden.
        assertEquals(View.GONE, options.findViewById(R.id.option_edit_song).getVisibility());
        option(R.id.option_play_all);
        assertEquals(Arrays.asList(alpha, gamma), ids(PlayerState.songs));

        // Row 1 of Artists is Ben, whose only song is Beta.
        touch(artists, 1, false);
        assertEquals("Ben", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Beta"), titles(R.id.playlistFragmentHolder));
    }

    /**
     * The screen turns after the songs of a picked option have loaded and before the option runs.
     */
    @Test
    public void optionStillLoadingWhenTheScreenTurnsIsDropped() throws Exception {
        // A controller is kept so the screen can be recreated; the activity from setUp is replaced
        // in the field so tab() reads the new screen.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        RecyclerView albums = tab(1);
        touch(albums, 0, true);
        // Clicked directly rather than through option(), so the looper is not idled and the loaded
        // result stays undelivered.
        ShadowDialog.getLatestDialog().findViewById(R.id.option_play_all).performClick();
        // Waits until no AsyncTask thread is busy, meaning the songs have loaded but their result
        // has not yet run on the main thread.
        while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            Thread.sleep(20);
        }
        // The pending result is delivered after the recreate; the test passes if running it throws
        // nothing.
        screen.recreate();
        idle();
    }

    @Test
    public void playlistIsRenamedToAFreeNameDeletedAndOpened() throws Exception {
        RecyclerView playlists = tab(3);
        touch(playlists, 0, true);
        // On a playlist row this option row opens the rename input.
        option(R.id.option_remove_from_playlist);
        rename("Road");
        // Road is already taken, so the rename is refused with the notice toast and the list is
        // unchanged.
        assertEquals(activity.getString(R.string.notice), ShadowToast.getTextOfLatestToast());
        touch(playlists, 0, true);
        option(R.id.option_remove_from_playlist);
        rename("Dawn");
        // Night is now Dawn, and the list and row 0 show the new name.
        assertEquals(Arrays.asList("Dawn", "Road"), names());
        assertEquals("Dawn", ((TextView) playlists.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());

        // Row 1 is Road; confirming the dialog deletes it, and the adapter drops to one row.
        touch(playlists, 1, true);
        option(R.id.option_delete_song);
        click((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Dawn"), names());
        assertEquals(1, playlists.getAdapter().getItemCount());

        // A tap on the remaining playlist opens it in main_container with its title and its one
        // song.
        touch(playlists, 0, false);
        assertEquals("Dawn", ((TextView) activity.findViewById(R.id.playlistTitle)).getText().toString());
        assertEquals(Arrays.asList("Gamma"), titles(R.id.main_container));
    }

    /**
     * Shows a page of the main screen's tabs and waits until its list has loaded.
     */
    private RecyclerView tab(int page) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.nowPlayingPager)).setCurrentItem(page);
        idle();
        Fragment nowPlaying = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // "android:switcher:<pager id>:<page>" is the tag that FragmentPagerAdapter gives its page
        // fragments.
        RecyclerView list = nowPlaying.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.nowPlayingPager + ":" + page)
                .getView().findViewById(R.id.recyclerView);
        // The rows load in the background, so this polls up to 500 times, 20 ms apart, idling each
        // time until the first row is laid out.
        for (int i = 0; i < 500 && list.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        return list;
    }

    /**
     * A finger's tap or long press on a row.
     */
    private static void touch(RecyclerView list, int row, boolean longPress) {
        View child = list.getChildAt(row);
        // getX and getY are relative to the list, which is the view the events are sent to, so
        // this is the row's centre in the list's coordinates.
        float x = child.getX() + child.getWidth() / 2f;
        float y = child.getY() + child.getHeight() / 2f;
        // Both events share this down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // One second of looper time exceeds the long-press timeout, so the long-press callback
            // posted at the down runs before the up arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Picks a row of the options dialog and waits while its songs load, if it loads them.
     */
    private static void option(int id) throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
        // Options that load songs show a ProgressDialog; other options leave another dialog on
        // top, and the loop ends at once.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits at most 500 × 20 ms for the progress dialog to close.
        for (int i = 0; i < 500 && progress instanceof ProgressDialog && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static void rename(String name) {
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edit_input_text)).setText(name);
        click(input);
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> names() {
        // In the order that MediaLibrary.getPlaylists returns.
        List<String> names = new ArrayList<>();
        for (Playlist playlist : MediaLibrary.getPlaylists(activity)) {
            names.add(playlist.getName());
        }
        return names;
    }

    /**
     * The song rows that the PlaylistFragment in this container shows.
     */
    private List<String> titles(int containerId) {
        Fragment songs = activity.getSupportFragmentManager().findFragmentById(containerId);
        RecyclerView list = songs.getView().findViewById(R.id.playlistSongs);
        List<String> titles = new ArrayList<>();
        // Only rows that are laid out count; the lists here have one row each.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString());
        }
        return titles;
    }

    private static List<Long> ids(List<Song> songs) {
        List<Long> ids = new ArrayList<>();
        for (Song song : songs) {
            ids.add(song.getId());
        }
        return ids;
    }

    private static void assertBlue(Bitmap bitmap) {
        // Reads only the centre pixel, and the bounds allow for drift from scaling.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50 && Color.green(pixel) < 50);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
