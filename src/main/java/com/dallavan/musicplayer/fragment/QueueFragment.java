package com.dallavan.musicplayer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.adapter.SongAdapter;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.PlayerState;
import com.dallavan.musicplayer.util.ThemeGradients;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's second page: the current song's art and title, whether it plays, and the queue.
 * PlayerPanelFragment calls in on each change; calls made before the view exists are dropped,
 * because the view starts from PlayerState.
 */
public class QueueFragment extends Fragment {

    private ImageView artImage;
    private TextView titleText;
    private ImageView playStateImage;
    private ThemeGradients gradients;
    private final List<Song> queue = new ArrayList<>();
    private SongAdapter adapter;

    public static QueueFragment newInstance() {
        return new QueueFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_queue, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        artImage = view.findViewById(R.id.queueArt);
        titleText = view.findViewById(R.id.queueTitle);
        playStateImage = view.findViewById(R.id.queuePlayState);
        gradients = new ThemeGradients(getActivity(), true);

        queue.clear();
        queue.addAll(PlayerState.songs);
        // No select listener: the queue is shown, not played from.
        adapter = new SongAdapter(getActivity(), queue, null);
        RecyclerView queueList = view.findViewById(R.id.queueList);
        queueList.setLayoutManager(new LinearLayoutManager(getActivity()));
        queueList.setAdapter(adapter);

        if (PlayerState.currentPosition >= 0 && PlayerState.currentPosition < PlayerState.songs.size()) {
            Song song = PlayerState.songs.get(PlayerState.currentPosition);
            updateTrack(MediaLibrary.getAlbumArt(getActivity(), song.getAlbumId()), song.getTitle());
        }
        setPlaying(!PlayerState.isPaused);
    }

    /**
     * Without art, a round gradient picked by the title stands in.
     */
    public void updateTrack(Bitmap art, String title) {
        if (artImage == null) return;
        titleText.setText(title);
        if (art != null) {
            artImage.setImageBitmap(art);
        } else {
            artImage.setImageDrawable(gradients.getGradient(title));
        }
        // The queue marks the current song's row.
        adapter.notifyDataSetChanged();
    }

    /**
     * The same icons as the panel's play button.
     */
    public void setPlaying(boolean playing) {
        if (playStateImage == null) return;
        playStateImage.setImageResource(playing ? R.drawable.ic_pause_circle_outline_white_48dp
                : R.drawable.ic_play_circle_outline_white_48dp);
    }

    /**
     * Shows the songs of PlayerState.songs with these ids, in the order of the ids.
     */
    public void updateQueue(long[] ids) {
        if (adapter == null) return;
        queue.clear();
        for (long songId : ids) {
            for (Song song : PlayerState.songs) {
                if (song.getId() == songId) {
                    queue.add(song);
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
