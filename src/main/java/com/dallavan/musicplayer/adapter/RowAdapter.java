package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.musicplayer.R;

import java.util.List;

/**
 * The adapters whose rows are item_row: art, title, subtitle and a menu button that starts hidden.
 * Rows without album art show a shape from ThemeGradients or ColorBackgrounds.
 */
abstract class RowAdapter<T> extends RecyclerView.Adapter<RowAdapter.RowHolder> {

    /**
     * The caller's list itself, so its changes show after a notify call.
     */
    final List<T> items;

    RowAdapter(List<T> items) {
        this.items = items;
    }

    /**
     * Corner radius of the placeholder shapes, 8dp in pixels.
     */
    static int cornerRadius(Context context) {
        return (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(parent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView art;
        final TextView title;
        final TextView subtitle;
        final View menu;

        RowHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false));
            art = itemView.findViewById(R.id.itemArt);
            title = itemView.findViewById(R.id.itemTitle);
            subtitle = itemView.findViewById(R.id.itemSubtitle);
            menu = itemView.findViewById(R.id.itemMenu);
        }

        /**
         * A null subtitle hides that line.
         */
        void bind(String titleText, String subtitleText, Drawable artwork) {
            title.setText(titleText);
            subtitle.setText(subtitleText);
            subtitle.setVisibility(subtitleText == null ? View.GONE : View.VISIBLE);
            art.setImageDrawable(artwork);
        }
    }
}
