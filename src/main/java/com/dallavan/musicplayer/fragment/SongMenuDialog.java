package com.dallavan.musicplayer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.util.MediaLibrary;

import java.util.List;

/**
 * Asks which playlist a song goes to: one of the playlists listed, or a name typed in. A name that
 * a playlist already has is answered with onPlaylistExists, any other with onNewPlaylist.
 */
public class SongMenuDialog extends DialogFragment {

    private static final String KEY_SONG_ID = "songId";

    /**
     * Kept only in a field, like SongOptionsDialog's, so a dialog recreated by the system has no
     * listener and answers nothing.
     */
    private RenameDialog.RenameListener listener;

    private List<Playlist> playlists;

    public static SongMenuDialog newInstance(long songId, RenameDialog.RenameListener listener) {
        Bundle args = new Bundle();
        args.putLong(KEY_SONG_ID, songId);
        SongMenuDialog dialog = new SongMenuDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        playlists = MediaLibrary.getPlaylists(getActivity());
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        final EditText nameInput = new EditText(getActivity());
        nameInput.setHint(R.string.playlist_name_hint);

        return new AlertDialog.Builder(getActivity(), R.style.UiAlertDialog)
                .setTitle(R.string.option_add_to_playlist)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(playlists.get(which).getName());
                    }
                })
                .setView(nameInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(nameInput.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * An empty name answers nothing.
     */
    private void answer(String name) {
        if (listener == null || name.isEmpty())
            return;
        long songId = getArguments().getLong(KEY_SONG_ID);
        for (Playlist playlist : playlists) {
            if (playlist.getName().equals(name)) {
                listener.onPlaylistExists(playlist.getId(), name, songId);
                return;
            }
        }
        listener.onNewPlaylist(name, songId);
    }

    /**
     * The rows of the song menu (RenameDialog). SongListFragment leaves onPlayNextClicked and
     * onAddToQueueClicked empty, so the menu does not offer them.
     */
    public interface SongMenuListener {
        void onPlayNextClicked();

        void onAddToQueueClicked();

        void onAddToPlaylistClicked();

        void onSetRingtoneClicked();

        void onShareClicked();

        void onDetailsClicked();

        void onRenameClicked();

        void onDeleteClicked();

        void onCutRingtoneClicked();
    }
}
