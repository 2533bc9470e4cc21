/*
 * Lists the device's artists on top of BaseListFragment's load cycle. initViews binds the
 * RecyclerView to the artists list, fetchItems fills it in the background, and showItems shows
 * either the list or an empty message. A tap opens ArtistDetailFragment. A long press stores
 * selectedIndex and opens the options dialog with no mode, so only play all, add to playlist and
 * add to queue are offered. Those choices run loadSongs and then playSongs or the queue and
 * playlist helpers, all for the artist at selectedIndex.
 */
package com.dallavan.musicplayer.fragment;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.ArtistAdapter;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;
import com.dallavan.musicplayer.model.Artist;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment display artists
 */
public class ArtistListFragment extends BaseListFragment {

    private List<Artist> artists = new ArrayList<>();

    private ArtistAdapter adapter;
    private RecyclerView recyclerView;
    private View loadingView;
    private TextView emptyText;
    /**
     * Row of the last long-pressed artist; written before the dialog opens and read later by
     * loadSongs and playSongs.
     */
    private int selectedIndex;

    public ArtistListFragment() {

    }

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    @Override
    protected void initViews(View view) {
        artists = new ArrayList<>();
        adapter = new ArtistAdapter(getActivity(), artists, null);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnRecyclerItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        openArtist(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        selectedIndex = position;
                        // The one-argument factory leaves the mode at MODE_NONE, so edit, remove
                        // and delete are hidden and the three ignored handlers below are not
                        // reached from here.
                        DialogFragment dialog = SongOptionsDialog.newInstance(ArtistListFragment.this);
                        dialog.show(requireActivity().getSupportFragmentManager(), null);
                    }
                }));

        emptyText = view.findViewById(R.id.emptyText);
        loadingView = view.findViewById(R.id.loadingView);
    }

    @Override
    protected void playSongs() {
        // An artist whose query returned no songs ends with a toast rather than an empty playback
        // call.
        if (items.isEmpty()) {
            ToastUtils.show(requireContext(), R.string.playlist_is_empty, Toast.LENGTH_SHORT);
            return;
        }
        MediaLibrary.playSongs(getActivity(), items, artists.get(selectedIndex).getId(), AppConstants.TYPE_ARTIST);
        // Even millisecond counts show the ad, so it appears on about every second call.
        if (System.currentTimeMillis() % 2 == 0)
            ((MainActivity) requireActivity()).showAd();
    }

    @Override
    protected void loadSongs() {
        items.clear();
        // Selection string from the artist id, e.g. id 7 becomes "artist_id = 7"; clearing first
        // drops songs left from a previous artist.
        items.addAll(MediaLibrary.querySongs(getActivity(), "artist_id = " + artists.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void fetchItems() {
        // Worker thread; appends to the list created in initViews, which is empty on the first
        // load.
        artists.addAll(MediaLibrary.getArtists(getContext()));
    }

    @Override
    protected void showItems() {
        loadingView.setVisibility(View.GONE);
        // Main thread, after fetchItems: the loading view goes away and exactly one of the empty
        // text or the list becomes visible.
        if (artists.isEmpty()) {
            emptyText.setText(R.string.artist_not_exist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openArtist(int index) {
        final long artistId = artists.get(index).getId();
        final String artistName = artists.get(index).getName();

        // Go to songlist screen
        final FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        // The detail screen covers the main container; the back-stack entry lets its close icon
        // return to this list.
        ft.replace(R.id.main_container, ArtistDetailFragment.newInstance(artistId, artistName));
        ft.addToBackStack(null);
        ft.commit();

        if (System.currentTimeMillis() % 2 == 0)
            ((MainActivity) requireActivity()).showAd();
    }

    @Override
    public void pickCover() {
        // ignore
    }

    @Override
    public void removeFromPlaylist() {
        // ignore
    }

    @Override
    public void deleteSong() {
        // ignore
    }
}
