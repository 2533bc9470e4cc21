/*
 * Builds a screen with a toolbar and a four-page tab pager, and passes playback events on to the
 * Songs page. The pages live in this fragment's child fragment manager. Events find the Songs page
 * by the tag the pager adapter gave it, so no reference is held that could go stale when pages are
 * recreated. Each event does nothing while this fragment is detached or before the Songs page
 * exists.
 */
package com.dallavan.musicplayer.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.model.Song;

/**
 * The first screen: a toolbar whose button opens the drawer, and the tabs Songs, Albums, Artists
 * and Playlists. MainActivity passes the player's messages on, and the Songs page re-marks its
 * playing row.
 */
public class NowPlayingFragment extends Fragment {

    public static NowPlayingFragment newInstance() {
        return new NowPlayingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_now_playing, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        // The drawer's own three-bar icon, drawn in code.
        DrawerArrowDrawable menuIcon = new DrawerArrowDrawable(getActivity());
        menuIcon.setColor(Color.WHITE);
        toolbar.setNavigationIcon(menuIcon);
        // The cast requires the host to be MainActivity; any other host would throw
        // ClassCastException on tap.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });

        final TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        final ViewPager viewPager = view.findViewById(R.id.nowPlayingPager);
        // The child manager ties the pages to this fragment's lifecycle, and getSongsPage searches
        // that same manager.
        viewPager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));
        // The tab labels come from getPageTitle, and tapping a tab or swiping the pager keeps the
        // two in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Play or pause: the Songs page redraws its rows.
     */
    public void refreshPlayback() {
        SongListFragment songsPage = getSongsPage();
        if (songsPage != null) {
            songsPage.notifySongChanged();
        }
    }

    /**
     * Another song plays: the Songs page redraws the rows whose mark changed.
     */
    public void onSongChanged(Song song) {
        SongListFragment songsPage = getSongsPage();
        if (songsPage != null) {
            songsPage.refreshPlayingSong();
        }
    }

    /**
     * A cleared player is treated like play or pause: the Songs page redraws its rows.
     */
    public void onPlaybackCleared() {
        refreshPlayback();
    }

    /**
     * FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + position. Null
     * before the page has been created.
     */
    private SongListFragment getSongsPage() {
        // getChildFragmentManager can be used only while the fragment is attached, so a detached
        // fragment returns null here.
        if (!isAdded()) return null;
        // For position 0 this is the pager id with the ":0" suffix, so it depends on the Songs
        // page staying at position 0 and on this pager id.
        Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.nowPlayingPager + ":0");
        // instanceof is false for null, so a missing page also yields null.
        return page instanceof SongListFragment ? (SongListFragment) page : null;
    }

    private class TabsPagerAdapter extends FragmentPagerAdapter {

        TabsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return SongListFragment.newInstance();
                case 1:
                    return AlbumListFragment.newInstance();
                case 2:
                    return ArtistListFragment.newInstance();
                // This covers position 3, the last of the four pages.
                default:
                    return PlaylistListFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // This count must match the cases in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_songs);
                case 1:
                    return getString(R.string.tab_albums);
                case 2:
                    return getString(R.string.tab_artists);
                default:
                    return getString(R.string.label_playlists);
            }
        }
    }
}
