package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.listener.WallpaperSelectListener;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.PlayerState;
import com.dallavan.musicplayer.util.ThemeGradients;

import java.util.List;

/**
 * Song rows. A tap on a row goes to the select listener, which plays it; the menu button, shown
 * only when an item click listener is set, goes to that listener. The row of the current song
 * (PlayerState.currentSongId) is marked.
 */
public class SongAdapter extends RowAdapter<Song> {

    private WallpaperSelectListener selectListener;
    private ItemClickListener itemClickListener;
    private ThemeGradients gradients;

    public SongAdapter(Context context, List<Song> songs, WallpaperSelectListener selectListener) {
        super(songs);
        this.selectListener = selectListener;
        gradients = new ThemeGradients(context, cornerRadius(context));
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The mark follows the current song's id, so callers pass that song's row. Every row is
     * redrawn, as the shared song list may have changed under this adapter.
     */
    public void setSelectedPosition(int position) {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final RowHolder holder = super.onCreateViewHolder(parent, viewType);
        if (selectListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        selectListener.onWallpaperSelected(holder.getAdapterPosition());
                    }
                }
            });
        }
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        Song song = items.get(position);
        holder.bind(song.getTitle(), song.getArtist(), gradients.getGradient(song.getTitle()));
        holder.itemView.setBackgroundResource(song.getId() == PlayerState.currentSongId ? R.drawable.row_playing_background : R.drawable.row_background);
        holder.menu.setVisibility(itemClickListener != null ? View.VISIBLE : View.GONE);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
