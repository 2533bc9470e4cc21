package com.dallavan.musicplayer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.dallavan.musicplayer.R;

/**
 * The menu of one song, titled with the song. Each row calls its SongMenuDialog.SongMenuListener
 * callback. Play next and add to queue do nothing in the song list, so they are not offered.
 */
public class RenameDialog extends DialogFragment {

    private static final String KEY_TITLE = "songTitle";

    /**
     * Kept only in a field, like SongOptionsDialog's, so a dialog recreated by the system has no
     * listener and its rows do nothing.
     */
    private SongMenuDialog.SongMenuListener listener;

    /**
     * The flag has no use that its caller shows; it is accepted for that caller.
     */
    public static RenameDialog newInstance(String songTitle, boolean showAll, SongMenuDialog.SongMenuListener listener) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, songTitle);
        RenameDialog dialog = new RenameDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.UiAlertDialog)
                .setTitle(getArguments().getString(KEY_TITLE))
                // The order of R.array.song_menu_items.
                .setItems(R.array.song_menu_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener == null)
                            return;
                        switch (which) {
                            case 0:
                                listener.onAddToPlaylistClicked();
                                break;
                            case 1:
                                listener.onSetRingtoneClicked();
                                break;
                            case 2:
                                listener.onCutRingtoneClicked();
                                break;
                            case 3:
                                listener.onShareClicked();
                                break;
                            case 4:
                                listener.onDetailsClicked();
                                break;
                            case 5:
                                listener.onRenameClicked();
                                break;
                            case 6:
                                listener.onDeleteClicked();
                                break;
                        }
                    }
                })
                .create();
    }

    /**
     * Answers the playlist-name dialog (SongMenuDialog): an existing playlist was named, which the
     * caller may replace, or a new name was given.
     */
    public interface RenameListener {
        void onPlaylistExists(long playlistId, String playlistName, long songId);

        void onNewPlaylist(String newPlaylistName, long songId);
    }
}
