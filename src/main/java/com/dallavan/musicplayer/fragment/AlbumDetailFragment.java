/*
 * Shows one album under a toolbar. newInstance stores the album id and name as arguments, and
 * onViewCreated reads them back to title the toolbar and to build a TYPE_ALBUM PlaylistFragment
 * inside the playlistFragmentHolder view. The close icon pops the activity back stack. The menu
 * either opens the playlist list over this screen or asks the nested PlaylistFragment to edit
 * itself. The nested list is placed through the activity's fragment manager, the same manager the
 * edit item later searches, and a banner ad stays hidden until one loads.
 */
package com.dallavan.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.util.AppConstants;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AlbumDetailFragment extends Fragment {

    private static final String ALBUM_ID_KEY = "albumId";
    private static final String ALBUM_NAME_KEY = "albumName";

    public AlbumDetailFragment() {

    }

    /**
     * Kept in the arguments Bundle so the framework restores them when it recreates the fragment;
     * onViewCreated reads them back under the same two keys.
     */
    public static AlbumDetailFragment newInstance(long albumId, String albumName) {
        final AlbumDetailFragment fragment = new AlbumDetailFragment();
        final Bundle args = new Bundle();
        args.putLong(ALBUM_ID_KEY, albumId);
        args.putString(ALBUM_NAME_KEY, albumName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The shared toolbar layout must contain the toolbar, playlistFragmentHolder and adView
        // views that onViewCreated looks up by id.
        return inflater.inflate(R.layout.layout_base_toolbar, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String albumTitle = getArguments().getString(ALBUM_NAME_KEY);
        // Relies on the arguments set by newInstance; getLong yields 0 when the key is absent.
        final long albumId = getArguments().getLong(ALBUM_ID_KEY);
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(albumTitle);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        toolbar.inflateMenu(R.menu.playlist_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Opens the playlist list over the whole main container with a back-stack entry,
                // so Back returns to this album; returning true marks the click as handled.
                if (menuItem.getItemId() == R.id.action_add_playlist) {
                    // Go to Playlists screen
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.main_container, PlaylistListFragment.newInstance());
                    ft.addToBackStack(null);
                    ft.commit();
                    return true;
                }
                if (menuItem.getItemId() == R.id.action_edit_playlist) {
                    // Edit Playlist
                    Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.playlistFragmentHolder);
                    // The lookup uses the activity's manager, the one the nested list is added
                    // through below. Anything other than a PlaylistFragment in the holder is left
                    // alone, and this item, like any unknown one, falls through to return false.
                    if (currentFragment != null && currentFragment instanceof PlaylistFragment)
                        ((PlaylistFragment) currentFragment).editPlaylist();
                }
                return false;
            }
        });

        // Put fragment for song list
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Committed without a back-stack entry, so closing this screen removes it together with
        // the screen.
        ft.replace(R.id.playlistFragmentHolder, PlaylistFragment.newInstance(AppConstants.TYPE_ALBUM, albumTitle, albumId));
        ft.commit();

        initAd(view);
    }

    private void initAd(View view) {
        final AdView adView = view.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failed ad gives its space back to the layout; the view is made visible again
                // only once an ad has loaded.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        // A default request with no extra options; the listener above decides the final
        // visibility.
        final AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }
}
