package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.util.ColorBackgrounds;

import java.util.List;

/**
 * Playlist rows: a colour picked by the name, and the name. Taps are handled by the list's
 * RecyclerItemClickListener.
 */
public class PlaylistAdapter extends RowAdapter<Playlist> {

    private ColorBackgrounds backgrounds;

    /**
     * The only caller passes 1 for the type and null for the click listener; neither changes the
     * rows, and taps come through RecyclerItemClickListener.
     */
    public PlaylistAdapter(Context context, List<Playlist> playlists, int type, View.OnClickListener clickListener) {
        super(playlists);
        backgrounds = new ColorBackgrounds(context, cornerRadius(context));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        Playlist playlist = items.get(position);
        holder.bind(playlist.getName(), null, backgrounds.getGradient(playlist.getName()));
    }
}
