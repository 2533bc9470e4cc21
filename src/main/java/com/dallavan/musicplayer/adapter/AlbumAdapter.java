package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.View;

import com.dallavan.musicplayer.model.Album;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.ThemeGradients;

import java.util.List;

/**
 * Album rows: the album's art, or a gradient picked by its name when it has none, with the name and
 * the artist. Taps are handled by the list's RecyclerItemClickListener.
 */
public class AlbumAdapter extends RowAdapter<Album> {

    private Context context;
    private ThemeGradients gradients;

    /**
     * The caller passes null for the click listener and takes taps through
     * RecyclerItemClickListener.
     */
    public AlbumAdapter(Context context, List<Album> albums, View.OnClickListener clickListener) {
        super(albums);
        this.context = context;
        gradients = new ThemeGradients(context, cornerRadius(context));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        Album album = items.get(position);
        // Read on each bind, so a changed cover shows after notifyItemChanged.
        Bitmap art = MediaLibrary.getAlbumArt(context, album.getId());
        holder.bind(album.getName(), null,
                art != null ? new BitmapDrawable(context.getResources(), art) : gradients.getGradient(album.getName()));
    }
}
