/*
 * Fills grid cells from a list of drawable resource ids. Each cell's click listener is attached
 * once, when its holder is made, and reads the holder's adapter position at tap time, so a
 * recycled cell reports the item it shows now.
 */
package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.listener.WallpaperSelectListener;

import java.util.List;

/**
 * Grid cells of the built-in wallpapers, each showing its drawable. A tap reports the cell's
 * position to the listener.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Kept by reference, so changes to the caller's list show only after a notify call.
     */
    private List<Integer> wallpaperIds;
    private WallpaperSelectListener listener;

    public WallpaperAdapter(Context context, List<Integer> wallpaperIds, WallpaperSelectListener listener) {
        this.context = context;
        this.wallpaperIds = wallpaperIds;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; the cast in
        // onBindViewHolder needs item_wallpaper's root to be an ImageView.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_wallpaper, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION comes when the cell was removed or the data changed before the next
                // layout, so such taps are dropped; a null listener also ignores taps.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onWallpaperSelected(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(wallpaperIds.get(position));
    }

    @Override
    public int getItemCount() {
        return wallpaperIds.size();
    }
}
