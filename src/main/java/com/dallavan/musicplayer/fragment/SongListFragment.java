/*
 * Shows the shared PlayerState.songs list with a banner ad and handles playing, renaming,
 * deleting, sharing and ringtone actions for its entries. The songs field is the same list object
 * as PlayerState.songs, so deletes and renames made through PlayerState show up once the adapter
 * is notified. Tapping through the WallpaperSelectListener plays a song, while the adapter's item
 * click stores selectedIndex and opens RenameDialog, whose menu callbacks here all act on the song
 * at selectedIndex. playSong records the previously playing row in lastPlayedIndex and the new one
 * in playingIndex, so refreshPlayingSong can redraw just those two rows.
 */
package com.dallavan.musicplayer.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.SongAdapter;
import com.dallavan.musicplayer.listener.WallpaperSelectListener;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.AppLog;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.DialogHelper;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.PlayerState;
import com.dallavan.musicplayer.util.ToastUtils;
import com.dallavan.musicplayer.playback.PlaybackControls;
import com.dallavan.ringdroid.RingdroidEditActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

public class SongListFragment extends Fragment implements SongMenuDialog.SongMenuListener, RenameDialog.RenameListener {

    private List<Song> songs;
    private SongAdapter songAdapter;
    /**
     * Row the menu callbacks act on; set on item click and read by the rename, delete, share,
     * details, ringtone and playlist actions.
     */
    private int selectedIndex = 0;
    /**
     * Row of the song that was current before the last song switch in playSong, or -1 when none is
     * pending; refreshPlayingSong uses it once and resets it to -1.
     */
    private int lastPlayedIndex = -1;
    /**
     * Row of the song started by the last switch in playSong; only used while lastPlayedIndex is
     * not -1.
     */
    private int playingIndex = -1;


    public static SongListFragment newInstance() {
        return new SongListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_single_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initList(view);
        initAds(view);
    }

    private void initList(View rootView) {
        // Same list object as PlayerState.songs, so removals and replacements done on
        // PlayerState.songs are what the adapter shows.
        songs = PlayerState.songs;
        songAdapter = new SongAdapter(getContext(), songs, new WallpaperSelectListener() {
            @Override
            public void onWallpaperSelected(int position) {
                playSong(position);
            }
        });
        songAdapter.setItemClickListener(new SongAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                selectedIndex = position;
                RenameDialog.newInstance(songs.get(position).getTitle(), true, SongListFragment.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        });

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(songAdapter);
    }

    private void initAds(View rootView) {
        AdView adView = rootView.findViewById(R.id.ad_view);
        // The banner becomes visible only once an ad loads and is hidden when loading fails.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void confirmDeleteSong(final Song song) {
        // The song currently loaded in the player cannot be deleted; a toast is shown instead of
        // the confirm dialog.
        if (PlayerState.currentSongId == song.getId()) {
            ToastUtils.show(getActivity(), R.string.song_palying, Toast.LENGTH_SHORT);
        } else {
            DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete_title),
                    getString(R.string.dele_song_info),
                    new DialogHelper.ActionCallback() {
                        @Override
                        public void onAction() {

                            deleteSong(song);
                        }
                    });
        }
    }


    /**
     * Deletes the file first and updates MediaStore and PlayerState only on success; if the file
     * is already gone, only the MediaStore entry is removed and the error toast still shows.
     */
    private void deleteSong(Song song) {
        File file = new File(song.getPath());
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                AppUtils.removeFromMediaStore(requireContext(), song.getId());
                //delete on list
                for (int i = 0; i < PlayerState.songs.size(); i++) {
                    if (song.getId() == PlayerState.songs.get(i).getId()) {
                        // Integer.valueOf makes this remove(Object), dropping the value equal to
                        // the last index rather than the element at that position, so the values
                        // left in playOrder stay below the new size; e.g. with 10 songs the value
                        // 9 is removed before the list shrinks to 9.
                        PlayerState.playOrder.remove(Integer.valueOf(PlayerState.songs.size() - 1));
                        PlayerState.songs.remove(song);

                        // Keeps currentPosition on the same song when an earlier row disappears:
                        // with row 5 playing, deleting row 2 moves it to 4, while deleting a later
                        // row leaves it unchanged.
                        if (i < PlayerState.currentPosition) {
                            PlayerState.currentPosition--;
                        }
                        break;
                    }
                }
                ((MainActivity) requireActivity()).updateSongFragment(song, true);
                songAdapter.notifyDataSetChanged();
                ToastUtils.show(getActivity(), R.string.delete_song_success, Toast.LENGTH_LONG);
            } else {
                // Show error
                ToastUtils.show(getActivity(), R.string.delete_song_err, Toast.LENGTH_LONG);
            }
        } else {
            // Song not exists
            AppUtils.removeFromMediaStore(requireContext(), song.getId());
            ToastUtils.show(getActivity(), R.string.delete_song_err, Toast.LENGTH_LONG);
        }
    }

    private void renameSong(final Song song) {
        DialogHelper.showInputDialog(getActivity(),
                getString(R.string.rename),
                getString(R.string.enter_new_name_title),
                new DialogHelper.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        // Keeps the folder and extension and swaps only the base name; e.g.
                        // /music/a.mp3 with the text b becomes /music/b.mp3. The path needs both a
                        // dot and a slash, since lastIndexOf returns -1 otherwise and substring
                        // throws.
                        String path = song.getPath();
                        String ext = path.substring(path.lastIndexOf("."));
                        String parent = path.substring(0, path.lastIndexOf("/"));
                        String newPath = parent + "/" + text + ext;
                        // Title, path, adapter row and MediaStore change only when the file rename
                        // succeeds; otherwise nothing is modified and the error toast shows.
                        boolean result = new File(path).renameTo(new File(newPath));
                        if (result) {
                            song.setTitle(text);
                            song.setPath(newPath);
                            songAdapter.notifyItemChanged(selectedIndex);
                            AppUtils.updateMediaStore(requireContext(), song);
                            // Puts the updated song back at the entry with the same id and tells
                            // MainActivity with false, where deletion passes true.
                            for (int i = 0; i < PlayerState.songs.size(); i++) {
                                if (song.getId() == PlayerState.songs.get(i).getId()) {
                                    PlayerState.songs.set(i, song);
                                    ((MainActivity) requireActivity()).updateSongFragment(song, false);
                                    break;
                                }
                            }
                            ToastUtils.show(getActivity(), R.string.rename_song_success, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(getActivity(), R.string.rename_song_err, Toast.LENGTH_LONG);
                        }

                    }
                });
    }


    public void notifySongChanged() {
        // The adapter is null until onViewCreated has run, so calls made before the view exists
        // are ignored.
        if (songAdapter != null) {
            AppLog.debug("xxxx  notifySongChanged");
            songAdapter.notifyDataSetChanged();
        }
    }

    public void refreshPlayingSong() {
        if (songAdapter != null) {
            // When playSong has recorded a switch, only the old and new playing rows are redrawn
            // and the pending index is cleared; otherwise the whole list is redrawn.
            if (lastPlayedIndex >= 0) {
                AppLog.debug("xxxx  notifySongChanged2 aaaaaaa");
                songAdapter.notifyItemChanged(lastPlayedIndex);
                songAdapter.notifyItemChanged(playingIndex);
                lastPlayedIndex = -1;
            } else {
                AppLog.debug("xxxx  notifySongChanged2");
                songAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Marks the first row whose id matches PlayerState.currentSongId as selected; if no row
     * matches, the adapter's selection is left as it was.
     */
    public void selectPlayingSong() {
        // Get selected song index
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlayerState.currentSongId) {
                // Set selected song
                songAdapter.setSelectedPosition(i);
                break;
            }
        }
    }

    private void playSong(int position) {
        if ((PlayerState.songs.isEmpty()) || (position >= 0 && position <= PlayerState.songs.size())) {
            if (songs.get(position).getId() != PlayerState.currentSongId) {
                // Linear scan for the row of the song that was playing before the switch; if that
                // song is not in the list, lastPlayedIndex keeps its old value, and while that is
                // -1, refreshPlayingSong redraws the whole list.
                int lastPlayed = 0;
                for (Song s : songs) {
                    if (PlayerState.currentSongId == s.getId()) {
                        lastPlayedIndex = lastPlayed;
                        break;
                    }
                    lastPlayed++;
                }
                playingIndex = position;

                PlayerState.isPaused = false;
                PlayerState.currentPosition = position; // set play song index
                PlayerState.currentSongId = songs.get(position).getId();
                PlaybackControls.play(getActivity());

            } else {
                // Tapping the current song only resumes it when paused; if it is already playing,
                // nothing happens.
                if (PlayerState.isPaused) {
                    PlaybackControls.play(getActivity());
                }
            }
        }
    }


    @Override
    public void onPlayNextClicked() {

    }

    @Override
    public void onAddToQueueClicked() {

    }

    @Override
    public void onAddToPlaylistClicked() {
        // Opens SongMenuDialog for the selected song's id with this fragment as listener; its
        // answers come back through onPlaylistExists and onNewPlaylist.
        SongMenuDialog.newInstance(songs.get(selectedIndex).getId(), this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    /**
     * Below API 23, or once write-settings permission is granted, the ringtone is set right away
     * and an ad shows only if setAsRingtone reports success; otherwise a dialog offers the system
     * screen for granting it.
     */
    @Override
    public void onSetRingtoneClicked() {
        // Check if we have rights to change system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {

            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.DialogTheme);
            builder.setTitle(R.string.permission);
            builder.setMessage(R.string.set_dialog_message);

            builder.setPositiveButton(R.string.baoyue_rb, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Navigate user to the app settings
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + requireActivity().getPackageName()));
                    // The request code is handled in onActivityResult, which retries setting the
                    // ringtone.
                    startActivityForResult(intent, AppConstants.REQUEST_WRITE_SETTINGS);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else if (AppUtils.setAsRingtone(getActivity(), songs.get(selectedIndex))) {
            ((MainActivity) requireActivity()).showAd();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == AppConstants.REQUEST_WRITE_SETTINGS) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Permission is checked again because the user may return from the settings screen
                // without granting it, and the bounds check keeps a stale selectedIndex from
                // throwing.
                if (Settings.System.canWrite(getActivity())) {
                    if (selectedIndex >= 0 && selectedIndex < songs.size()) {
                        AppUtils.setAsRingtone(getActivity(), songs.get(selectedIndex));
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.set_dialog_deny), Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            // Every other request code, including the ringtone editor's, goes to the default
            // handling.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onShareClicked() {
        AppUtils.shareFile(getActivity(), songs.get(selectedIndex).getPath());
    }

    @Override
    public void onDetailsClicked() {
        Song song = songs.get(selectedIndex);
        // The dialog heading is the title and the body has three labelled lines: Artist, Album and
        // Path.
        DialogHelper.showMessageDialog(getActivity(), song.getTitle(), String.format("Artist: %s\nAlbum: %s\nPath: %s",
                song.getArtist(), song.getAlbum(), song.getPath()), null);
    }

    @Override
    public void onRenameClicked() {
        renameSong(songs.get(selectedIndex));
    }

    @Override
    public void onDeleteClicked() {
        confirmDeleteSong(songs.get(selectedIndex));
    }

    @Override
    public void onCutRingtoneClicked() {
        // Playback is paused before the editor opens unless already paused, and it is not resumed
        // here.
        if (!PlayerState.isPaused) {
            PlaybackControls.pause(getActivity());
        }
        String path = songs.get(selectedIndex).getPath();
        // A failure to launch the editor is caught and logged, and since showAd comes after
        // startActivityForResult in the same try block, no ad is shown in that case.
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, AppConstants.REQUEST_EDIT_RINGTONE);
            ((MainActivity) requireActivity()).showAd();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }


    @Override
    public void onPlaylistExists(final long playlistId, final String playlistName, final long songID) {
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.notice),
                getString(R.string.exists_list_warning),
                new DialogHelper.ActionCallback() {
                    @Override
                    public void onAction() {
                        // Confirming replaces the existing playlist: it is removed by id and a new
                        // one with the same name is created holding only this song.
                        MediaLibrary.removePlaylist(getActivity(), playlistId);
                        MediaLibrary.addSongToNewPlaylist(getActivity(), playlistName, songID);
                    }
                });
    }

    @Override
    public void onNewPlaylist(String newPlayListName, long songID) {
        // An ad shows only when the song was added to the new playlist.
        if (MediaLibrary.addSongToNewPlaylist(getActivity(), newPlayListName, songID)) {
            ((MainActivity) requireActivity()).showAd();
        }
    }

}
