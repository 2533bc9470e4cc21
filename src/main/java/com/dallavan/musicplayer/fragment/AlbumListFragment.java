/*
 * Lists the device's albums and routes actions on them. BaseListFragment drives the lifecycle:
 * initViews binds the RecyclerView to the albums list, fetchItems fills it off the main thread,
 * and showItems reveals either the list or an empty message. A tap opens AlbumDetailFragment. A
 * long press records selectedIndex and opens the options dialog in song mode. Its choices come
 * back through loadSongs and playSongs, or through pickCover and onActivityResult, and all of
 * these act on the album at selectedIndex.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.AlbumAdapter;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;
import com.dallavan.musicplayer.model.Album;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.ArtworkStore;
import com.dallavan.musicplayer.util.BitmapDecoder;
import com.dallavan.musicplayer.util.FileUtil;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment display albums
 */
public class AlbumListFragment extends BaseListFragment {

    private List<Album> albums;

    private AlbumAdapter adapter;
    /**
     * Position of the last long-pressed album; set before the dialog opens and read by loadSongs,
     * playSongs and onActivityResult to pick the album they act on.
     */
    private int selectedIndex;
    private RecyclerView recyclerView;
    private View loadingView;
    private TextView emptyText;

    public AlbumListFragment() {
    }

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    @Override
    protected void initViews(View view) {
        // Created before the adapter that receives it; fetchItems later adds to this same list
        // instead of assigning a new one.
        albums = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), albums, null);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView,
                new RecyclerItemClickListener.OnRecyclerItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        openAlbum(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        selectedIndex = position;
                        // MODE_SONG keeps the edit option visible, which leads to pickCover;
                        // remove and delete stay hidden, so their empty handlers below are not
                        // reached from this dialog.
                        DialogFragment dialog = SongOptionsDialog.newInstance(SongOptionsDialog.MODE_SONG, AlbumListFragment.this);
                        dialog.show(requireActivity().getSupportFragmentManager(), null);
                    }
                }));

        emptyText = view.findViewById(R.id.emptyText);
        loadingView = view.findViewById(R.id.loadingView);
    }

    @Override
    protected void playSongs() {
        // loadSongs has already run in the background; an album with no matching songs gets a
        // toast instead of playback.
        if (items.isEmpty()) {
            ToastUtils.show(requireContext(), R.string.playlist_is_empty, Toast.LENGTH_SHORT);
            return;
        }
        MediaLibrary.playSongs(getActivity(), items, albums.get(selectedIndex).getId(), AppConstants.TYPE_ALBUM);
        // True when the current millisecond count is even, so MainActivity shows its ad on roughly
        // half of the calls.
        if (System.currentTimeMillis() % 2 == 0)
            ((MainActivity) requireActivity()).showAd();
    }

    @Override
    protected void loadSongs() {
        items.clear();
        // Builds the selection from the album id, e.g. id 42 gives "album_id = 42"; items is
        // cleared first so songs of an earlier album do not remain.
        items.addAll(MediaLibrary.querySongs(getActivity(), "album_id = " + albums.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void fetchItems() {
        // Runs on a worker thread through LoadTask and only appends, so the list must start empty,
        // as initViews leaves it.
        albums.addAll(MediaLibrary.getAlbums(getContext()));
    }

    @Override
    protected void showItems() {
        loadingView.setVisibility(View.GONE);
        // Runs on the main thread after fetchItems; the empty text and the list stay hidden from
        // showLoading until one of them is chosen here.
        if (albums.isEmpty()) {
            emptyText.setText(R.string.albums_no_result);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openAlbum(int index) {
        final long albumId = albums.get(index).getId();
        final String albumName = albums.get(index).getName();

        // Go to song list screen
        final FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        // Replaces the whole main container and records a back-stack entry, so Back or the detail
        // screen's close icon returns to this list.
        ft.replace(R.id.main_container, AlbumDetailFragment.newInstance(albumId, albumName));
        ft.addToBackStack(null);
        ft.commit();

        if (System.currentTimeMillis() % 2 == 0)
            ((MainActivity) requireActivity()).showAd();
    }

    @Override
    public void pickCover() {
        Intent intent = new Intent();
        intent.setType("image/*");
        // Lets any app that can return an image answer through ACTION_GET_CONTENT.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The request code is matched in onActivityResult.
        startActivityForResult(intent, AppConstants.REQUEST_PICK_IMAGE);
    }

    @Override
    public void removeFromPlaylist() {
        // ignore
    }

    @Override
    public void deleteSong() {
        // ignore
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful result for the request code sent by pickCover; a cancelled
        // pick leaves the artwork unchanged.
        if (requestCode == AppConstants.REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri newArtworkUri = data.getData();
            // The returned content Uri is turned into a file path, then decoded with the screen
            // width in pixels taken from the display metrics.
            String filePath = FileUtil.getPath(getContext(), newArtworkUri);
            DisplayMetrics dm = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            BitmapDecoder decoder = new BitmapDecoder(getContext());
            Bitmap bitmap = decoder.decode(filePath, dm.widthPixels);
            // On success only the changed row is redrawn and MainActivity resets its player; on
            // failure a toast is the only effect.
            if (ArtworkStore.changeArtwork(getContext(), bitmap, albums.get(selectedIndex).getId())) {
                adapter.notifyItemChanged(selectedIndex);
                ((MainActivity) requireActivity()).resetPlayer();
            } else {
                ToastUtils.show(getContext(), getString(R.string.failed_to_change_artwork), Toast.LENGTH_SHORT);
            }
        }
    }
}
