package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.dallavan.musicplayer.model.Artist;
import com.dallavan.musicplayer.util.ColorBackgrounds;

import java.util.List;

/**
 * Artist rows: a colour picked by the name, and the name. Taps are handled by
 * the list's RecyclerItemClickListener.
 */
public class ArtistAdapter extends RowAdapter<Artist> {

    private ColorBackgrounds backgrounds;

    /**
     * The caller passes null for the click listener and takes taps through
     * RecyclerItemClickListener.
     */
    public ArtistAdapter(Context context, List<Artist> artists, View.OnClickListener clickListener) {
        super(artists);
        backgrounds = new ColorBackgrounds(context, cornerRadius(context));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        Artist artist = items.get(position);
        holder.bind(artist.getName(), null, backgrounds.getGradient(artist.getName()));
    }
}
