/*
 * Lists the device's playlists and acts on them through hooks overridden from BaseListFragment.
 * initViews builds the list, showLoading and showItems switch between the spinner, the empty
 * message and the list, fetchItems fills the playlists, and loadSongs and playSongs work on the
 * inherited items list. A tap opens the playlist in a PlaylistFragment on the back stack, while a
 * long press records selectedIndex and opens SongOptionsDialog with this fragment as its target.
 * Rename, delete, loading and playing all act on the playlist at selectedIndex, so that field must
 * point at a valid entry when they run.
 */
package com.dallavan.musicplayer.fragment;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.PlaylistAdapter;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;
import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.DialogHelper;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistListFragment extends BaseListFragment {

    /**
     * Backing list held by reference by playlistAdapter; it is changed in place and the adapter is
     * then notified, so reassigning it would leave the adapter showing the old list.
     */
    private List<Playlist> playlists;
    private PlaylistAdapter playlistAdapter;
    private TextView emptyText;
    private View loadingView;
    private RecyclerView recyclerView;
    /**
     * Position of the last long-pressed playlist, 0 until a long press happens; rename, delete,
     * loadSongs and playSongs all read it.
     */
    private int selectedIndex;


    public static PlaylistListFragment newInstance() {
        return new PlaylistListFragment();
    }


    @Override
    protected void initViews(View view) {
        playlists = new ArrayList<>();
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, 1, null);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(playlistAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openPlaylist(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Stored before the dialog opens so its rename and delete callbacks know which
                // playlist to act on.
                selectedIndex = position;
                SongOptionsDialog.newInstance(SongOptionsDialog.MODE_PLAYLIST, PlaylistListFragment.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        }));
        emptyText = view.findViewById(R.id.emptyText);
        loadingView = view.findViewById(R.id.loadingView);
    }

    @Override
    protected void playSongs() {
        if (items.isEmpty()) {
            ToastUtils.show(requireContext(), R.string.play_haha, Toast.LENGTH_SHORT);
        } else {
            // Passes the playlist id and TYPE_PLAYLIST with the songs; afterwards an ad is shown
            // only when the current millisecond time is even, roughly half the time.
            MediaLibrary.playSongs(getActivity(), items, playlists.get(selectedIndex).getId(), AppConstants.TYPE_PLAYLIST);
            if (System.currentTimeMillis() % 2 == 0) {
                ((MainActivity) requireActivity()).showAd();
            }
        }
    }

    @Override
    protected void loadSongs() {
        // Cleared first so items holds only the songs of the playlist at selectedIndex, not those
        // of an earlier selection.
        items.clear();
        items.addAll(MediaLibrary.getPlaylistSongs(getActivity(), playlists.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void fetchItems() {
        // Appends to the list created empty in initViews; the adapter is only notified later, in
        // showItems.
        playlists.addAll(MediaLibrary.getPlaylists(getContext()));
    }

    @Override
    protected void showItems() {
        // showLoading hid the list, so on an empty result only the message becomes visible and the
        // RecyclerView stays gone.
        loadingView.setVisibility(View.GONE);
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_playlist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the main container with a PlaylistFragment for the tapped playlist and adds the
     * swap to the back stack, so Back returns to this list; the same even-millisecond check then
     * decides on an ad.
     */
    private void openPlaylist(int position) {
        long id = playlists.get(position).getId();
        String name = playlists.get(position).getName();

        FragmentTransaction transaction = requireActivity()
                .getSupportFragmentManager()
                .beginTransaction();

        transaction.replace(R.id.main_container, PlaylistFragment.newInstance(AppConstants.TYPE_PLAYLIST, name, id));
        transaction.addToBackStack(null);
        transaction.commit();

        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showAd();
        }
    }


    public void onAddToPlaylistClicked() {
        // DONOTHING
    }

    @Override
    public void pickCover() {
        // ignore
    }

    @Override
    public void removeFromPlaylist() {
        onRenameClicked();
    }

    @Override
    public void deleteSong() {
        onDeleteClicked();
    }

    public void onRenameClicked() {
        DialogHelper.showInputDialog(getContext(), getString(R.string.rename), getString(R.string.enter_new_name_title), new DialogHelper.TextInputListener() {
            @Override
            public void onTextEntered(String text) {
                // Rejects any name equal to an existing playlist name, compared exactly and
                // case-sensitively, including the selected playlist's own name; e.g. renaming Rock
                // to Rock only shows the notice toast.
                for (Playlist list : playlists) {
                    if (list.getName().equals(text)) {
                        ToastUtils.show(getContext(), R.string.notice, Toast.LENGTH_SHORT);
                        return;
                    }
                }
                // A positive count from MediaLibrary means the rename was stored, and only then
                // are the in-memory name and the list updated; zero or less changes nothing and
                // shows the error toast.
                int renamed = MediaLibrary.renamePlaylist(getContext(), playlists.get(selectedIndex).getId(), text);
                if (renamed > 0) {
                    playlists.get(selectedIndex).setName(text);
                    playlistAdapter.notifyDataSetChanged();
                    ToastUtils.show(getContext(), getString(R.string.change_name_success), Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.show(getContext(), getString(R.string.change_name_err), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    public void onDeleteClicked() {
        DialogHelper.showConfirmDialog(getActivity(),
                getString(R.string.delete_title),
                getString(R.string.dele_list_info),
                new DialogHelper.ActionCallback() {
                    @Override
                    public void onAction() {
                        // The row is removed only after at least one stored row was deleted, and
                        // by position, since selectedIndex is an int, keeping the list in step
                        // with the stored playlists.
                        int rowsDeleted = MediaLibrary.deletePlaylist(getActivity(), playlists.get(selectedIndex).getId());
                        if (rowsDeleted > 0) {
                            playlists.remove(selectedIndex);
                            playlistAdapter.notifyDataSetChanged();
                            ToastUtils.show(getActivity(), getString(R.string.delete_list_success), Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(getActivity(), getString(R.string.delete_list_err), Toast.LENGTH_LONG);
                        }
                    }
                });
    }
}
