/*
 * Presents a list of actions for a song collection or playlist and forwards the chosen one to a
 * SongOptionsListener. The factories set the listener directly, and the two-argument form also
 * stores a mode in the arguments. onCreate reads the mode back, and onCreateDialog uses it to
 * decide which of edit, remove and delete are wired or hidden, while play all, add to playlist and
 * add to queue are always wired. onClick maps the tapped view id to one listener call and then
 * dismisses the dialog.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dallavan.musicplayer.R;

/**
 * Fragment display options of song or playlist
 */
public class SongOptionsDialog extends DialogFragment implements View.OnClickListener {

    public static final int MODE_NONE = 0;
    public static final int MODE_SONG = 1;
    public static final int MODE_PLAYLIST = 2;
    /**
     * The arguments key of the mode.
     */
    private static final String KEY_MODE = "isPlaylist";

    /**
     * Set only by the factories and not kept in the arguments, so a dialog created any other way
     * has no listener and its clicks just close it.
     */
    private SongOptionsListener listener;

    /**
     * Stays MODE_NONE with the one-argument factory, because that factory sets no arguments.
     */
    private int mode = MODE_NONE;

    public static SongOptionsDialog newInstance(SongOptionsListener listener) {
        SongOptionsDialog dialog = new SongOptionsDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static SongOptionsDialog newInstance(int mode, SongOptionsListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_MODE, mode);

        SongOptionsDialog dialog = new SongOptionsDialog();
        dialog.setArguments(bundle);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0, which equals MODE_NONE, if arguments exist without the key.
        if (getArguments() != null)
            mode = getArguments().getInt(KEY_MODE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateDialog, so the dialog exists; only its window may be missing.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_song_options, null);
        contentView.findViewById(R.id.option_play_all).setOnClickListener(this);
        contentView.findViewById(R.id.option_add_to_playlist).setOnClickListener(this);
        contentView.findViewById(R.id.option_add_to_queue).setOnClickListener(this);

        // PLAYLIST: edit hidden, remove and delete wired. SONG: edit wired, remove and delete
        // hidden. Any other mode hides all three.
        if (mode == MODE_PLAYLIST) {
            contentView.findViewById(R.id.option_edit_song).setVisibility(View.GONE);
            contentView.findViewById(R.id.option_remove_from_playlist).setOnClickListener(this);
            contentView.findViewById(R.id.option_delete_song).setOnClickListener(this);
        } else if (mode == MODE_SONG) {
            contentView.findViewById(R.id.option_edit_song).setOnClickListener(this);
            contentView.findViewById(R.id.option_remove_from_playlist).setVisibility(View.GONE);
            contentView.findViewById(R.id.option_delete_song).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.option_edit_song).setVisibility(View.GONE);
            contentView.findViewById(R.id.option_remove_from_playlist).setVisibility(View.GONE);
            contentView.findViewById(R.id.option_delete_song).setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialog);
        // A null listener on the negative button means the button only closes the dialog.
        builder.setNegativeButton(R.string.dialog_negative_button, null);
        builder.setView(contentView);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;

        // An id with no matching case gets no callback and goes straight to dismiss.
        switch (v.getId()) {
            case R.id.option_add_to_playlist:
                listener.addToPlaylist();
                break;
            case R.id.option_add_to_queue:
                listener.addToQueue();
                break;
            case R.id.option_edit_song:
                listener.pickCover();
                break;
            case R.id.option_play_all:
                listener.playAll();
                break;
            case R.id.option_remove_from_playlist:
                listener.removeFromPlaylist();
                break;
            case R.id.option_delete_song:
                listener.deleteSong();
        }

        // Runs after every click, whether or not a callback was made.
        dismiss();
    }

    public interface SongOptionsListener {
        void pickCover();

        void removeFromPlaylist();

        void deleteSong();

        void playAll();

        void addToPlaylist();

        void addToQueue();
    }
}
