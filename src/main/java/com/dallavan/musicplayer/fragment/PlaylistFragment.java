package com.dallavan.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.adapter.SongAdapter;
import com.dallavan.musicplayer.listener.WallpaperSelectListener;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.playback.PlaybackControls;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.PlayerState;
import com.dallavan.musicplayer.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs of a playlist, an artist or an album (the type, one of AppConstants' TYPE_ values). A
 * tap plays the list from that song, and the playing row is marked. A playlist is opened as a
 * screen of its own and shows its name; artists and albums are shown inside their detail screen,
 * whose toolbar names them.
 */
public class PlaylistFragment extends Fragment implements SongOptionsDialog.SongOptionsListener {

    private static final String KEY_TYPE = "type";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ID = "id";

    private final List<Song> songs = new ArrayList<>();
    private SongAdapter adapter;
    private int type;
    private long id;

    /**
     * The values are kept in the arguments, so a recreated fragment shows the same list.
     */
    public static PlaylistFragment newInstance(int type, String title, long id) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        args.putString(KEY_TITLE, title);
        args.putLong(KEY_ID, id);
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        type = getArguments().getInt(KEY_TYPE);
        id = getArguments().getLong(KEY_ID);

        // One playlist, artist or album is a short query, so it is read at once.
        songs.clear();
        if (type == AppConstants.TYPE_PLAYLIST) {
            TextView titleText = view.findViewById(R.id.playlistTitle);
            titleText.setText(getArguments().getString(KEY_TITLE));
            titleText.setVisibility(View.VISIBLE);
            songs.addAll(MediaLibrary.getPlaylistSongs(getActivity(), id));
        } else {
            songs.addAll(MediaLibrary.querySongs(getActivity(), (type == AppConstants.TYPE_ARTIST ? "artist_id" : "album_id") + " = ?", String.valueOf(id)));
        }

        adapter = new SongAdapter(getActivity(), songs, new WallpaperSelectListener() {
            @Override
            public void onWallpaperSelected(int position) {
                playFrom(position);
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.playlistSongs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.playlistEmpty).setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The shown songs become the player's list, and the tapped one plays.
     */
    private void playFrom(int position) {
        // PlayerState.songs is one list object that other screens keep, so it is refilled.
        PlayerState.songs.clear();
        PlayerState.songs.addAll(songs);
        PlayerState.currentPosition = position;
        PlayerState.currentSongId = songs.get(position).getId();
        PlayerState.isPaused = false;
        PlayerState.updateShuffleList();
        PlaybackControls.play(getActivity());
        adapter.setSelectedPosition(position);
    }

    /**
     * The toolbar's Edit: play all, add to playlist or add to queue for the shown songs.
     */
    public void editPlaylist() {
        SongOptionsDialog.newInstance(this).show(requireActivity().getSupportFragmentManager(), null);
    }

    public void onSongChanged(Song song) {
        markPlayingSong();
    }

    /**
     * A song that was renamed elsewhere: its row shows the new title.
     */
    public void updateSong(Song song) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == song.getId()) {
                songs.set(i, song);
                if (adapter != null) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    public void refreshPlayback() {
        markPlayingSong();
    }

    public void onPlaybackCleared() {
        markPlayingSong();
    }

    /**
     * The rows are redrawn, and the one of PlayerState.currentSongId is marked.
     */
    private void markPlayingSong() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void playAll() {
        if (songs.isEmpty()) {
            ToastUtils.show(requireContext(), R.string.playlist_is_empty, Toast.LENGTH_SHORT);
            return;
        }
        MediaLibrary.playSongs(getActivity(), songs, id, type);
        markPlayingSong();
    }

    @Override
    public void addToPlaylist() {
        MediaLibrary.addToPlaylist(getActivity(), songs);
    }

    @Override
    public void addToQueue() {
        MediaLibrary.addToQueue(getActivity(), songs);
    }

    @Override
    public void pickCover() {
        // ignore: the dialog opens without this row
    }

    @Override
    public void removeFromPlaylist() {
        // ignore: the dialog opens without this row
    }

    @Override
    public void deleteSong() {
        // ignore: the dialog opens without this row
    }
}
