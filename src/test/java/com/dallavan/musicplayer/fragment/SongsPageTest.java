/*
 * Robolectric tests of the Songs list on the main screen. setUp seeds Alpha and Beta, which sit at
 * rows 0 and 1. Tests either tap a row or call menu(row, item), where item is the song menu row as
 * the tests use it: 0 add to playlist, 1 ringtone, 3 share, 4 details, 5 rename, 6 delete. Results
 * are checked in PlayerState, MediaLibrary, the system ringtone, toasts and started intents.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.TestMedia;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Songs page of the main screen: a tap on a row plays it, and the row's menu button opens the
 * song menu, whose rows are picked as a user picks them.
 */
@RunWith(RobolectricTestRunner.class)
public class SongsPageTest {
    private MainActivity activity;
    private RecyclerView list;
    /**
     * Store ids returned by addSong. They are compared with what the player state, playlists and
     * ringtone point at.
     */
    private long alpha;
    private long beta;

    @Before
    public void setUp() throws Exception {
        TestMedia.register();
        alpha = TestMedia.addSong("Alpha", "Anna", "First", 1000);
        beta = TestMedia.addSong("Beta", "Ben", "Second", 2000);
        activity = TestMedia.openMain();
        list = activity.findViewById(R.id.recycler_list);
        // Clears services started while the screen opened, so tappedRowPlays sees only the intent
        // its own tap starts.
        shadowOf(activity.getApplication()).clearStartedServices();
    }

    @Test
    public void tappedRowPlays() {
        // Row 1 is Beta, so position 1 and Beta's id are expected.
        row(1).performClick();

        assertEquals(1, PlayerState.currentPosition);
        assertEquals(beta, PlayerState.currentSongId);
        assertFalse(PlayerState.isPaused);
        // Only the intent is checked. The service is not run here, so playback itself does not
        // happen.
        Intent play = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), play.getComponent().getClassName());
        assertEquals(AppConstants.ACTION_PLAY, play.getAction());
    }

    @Test
    public void addToPlaylistMakesANewOneAndAsksBeforeReplacingOne() {
        // With no playlist yet, item 0 asks for a name. The EditText is the first child of the
        // dialog's custom container.
        menu(0, 0);
        AlertDialog names = latest();
        ((EditText) ((ViewGroup) names.findViewById(R.id.custom)).getChildAt(0)).setText("Road");
        click(names, DialogInterface.BUTTON_POSITIVE);
        // The only playlist is the new one, so index 0 is Road.
        long road = MediaLibrary.getPlaylists(activity).get(0).getId();
        assertEquals(alpha, MediaLibrary.getPlaylistSongs(activity, road).get(0).getId());

        menu(1, 0);
        // Beta's menu now lists the existing playlists, and row 0 is Road.
        latest().getListView().performItemClick(null, 0, 0);
        idle();
        // Picking Road changes nothing yet: a confirm dialog opens first, and Road still holds
        // Alpha.
        assertEquals(alpha, MediaLibrary.getPlaylistSongs(activity, road).get(0).getId());
        // Confirming replaces Road's contents, so afterwards it holds only Beta rather than Alpha
        // and Beta, and no second playlist is made.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        List<Playlist> playlists = MediaLibrary.getPlaylists(activity);
        assertEquals(1, playlists.size());
        assertEquals("Road", playlists.get(0).getName());
        List<Song> songs = MediaLibrary.getPlaylistSongs(activity, playlists.get(0).getId());
        assertEquals(1, songs.size());
        assertEquals(beta, songs.get(0).getId());
    }

    @Test
    public void ringtoneIsSetWithTheGrantAndAfterTheSettingsScreenGivesIt() {
        // With the write-settings op allowed, item 1 sets Alpha as the default ringtone straight
        // away.
        canWrite(true);
        menu(0, 1);
        assertEquals(uri(alpha), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        canWrite(false);
        menu(1, 1);
        // Without the grant, a dialog asks first, and confirming starts the system's
        // manage-write-settings screen for this package, for a result.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // Until the result arrives the ringtone is unchanged and stays Alpha.
        assertEquals(uri(alpha), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        canWrite(true);
        // The grant is given first and then RESULT_OK is delivered. The screen completes the
        // pending change for Beta, so it remembers the song chosen before the detour.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(uri(beta), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheSongAndDetailsShowIt() {
        // Item 3 shares through a chooser wrapping ACTION_SEND, with the song's content URI as
        // EXTRA_STREAM.
        menu(0, 3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri(alpha), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Item 4 on Beta shows artist, album and file path, one per line, in the dialog's message
        // view.
        menu(1, 4);
        TextView message = latest().findViewById(android.R.id.message);
        assertEquals("Artist: Ben\nAlbum: Second\nPath: " + PlayerState.songs.get(1).getPath(),
                message.getText().toString());
    }

    @Test
    public void renameNeedsANameAndRenamesFileAndStore() {
        menu(0, 5);
        // Confirming with the name field left empty renames nothing and toasts the prompt's title.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.enter_new_name_title), ShadowToast.getTextOfLatestToast());

        // The path is read before renaming because the list entry changes with the rename.
        String oldPath = PlayerState.songs.get(0).getPath();
        menu(0, 5);
        AlertDialog input = latest();
        ((EditText) input.findViewById(R.id.edit_input_text)).setText("Gamma");
        click(input, DialogInterface.BUTTON_POSITIVE);
        // The renamed file stays in the same folder and gets .mp3 added to the entered name, so
        // "Gamma" becomes Gamma.mp3.
        File renamed = new File(new File(oldPath).getParentFile(), "Gamma.mp3");
        assertFalse(new File(oldPath).exists());
        assertTrue(renamed.exists());
        // The store row's path and title and the visible row text all follow the rename.
        assertEquals(renamed.getPath(), MediaLibrary.getSong(activity, alpha).getPath());
        assertEquals("Gamma", MediaLibrary.getSong(activity, alpha).getTitle());
        assertEquals("Gamma", ((TextView) row(0).findViewById(R.id.itemTitle)).getText().toString());
    }

    @Test
    public void deleteRefusesThePlayingSongAndDeletesAnother() {
        String alphaPath = PlayerState.songs.get(0).getPath();
        String betaPath = PlayerState.songs.get(1).getPath();
        // Tapping Alpha makes it the playing song, so deleting it is refused with the song_palying
        // toast and its file remains.
        row(0).performClick();
        menu(0, 6);
        assertEquals(activity.getString(R.string.song_palying), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(alphaPath).exists());

        menu(1, 6);
        // After confirming, Beta is gone from disk, from the store, from PlayerState.songs and
        // from the adapter, leaving one song.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(betaPath).exists());
        assertNull(MediaLibrary.getSong(activity, beta));
        assertEquals(1, PlayerState.songs.size());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.delete_song_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOfAMissingFileGivesTheErrorAndLeavesTheStoreWithoutIt() {
        // Beta is played so that Alpha is not the playing song. Alpha's file is then removed
        // behind the app's back.
        row(1).performClick();
        assertTrue(new File(PlayerState.songs.get(0).getPath()).delete());
        menu(0, 6);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        // The failed file delete toasts the error, yet Alpha's store row is removed anyway.
        assertEquals(activity.getString(R.string.delete_song_err), ShadowToast.getTextOfLatestToast());
        assertNull(MediaLibrary.getSong(activity, alpha));
    }

    /**
     * Settings.System.canWrite answers from the app op that the settings screen grants.
     */
    private void canWrite(boolean granted) {
        // MODE_ERRORED stands for denied and MODE_ALLOWED for granted, as the settings screen
        // would set the op.
        shadowOf((AppOpsManager) activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row the RecyclerView has not laid
        // out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens the song menu of a row and picks one of its items.
     */
    private void menu(int row, int item) {
        // Idles after the click so the menu dialog is showing before its row is picked. The row
        // index is passed as both position and id.
        row(row).findViewById(R.id.itemMenu).performClick();
        idle();
        latest().getListView().performItemClick(null, item, item);
        idle();
    }

    private static AlertDialog latest() {
        // The cast requires the last dialog to be the support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static Uri uri(long songId) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
    }

    private static void idle() {
        // Unlike MainScreen.idle, this runs only tasks due now and does not advance the looper
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
