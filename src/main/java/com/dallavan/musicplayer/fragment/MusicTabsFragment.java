/*
 * Hosts a two-page pager under a toolbar whose close icon pops the activity back stack.
 * TabsPagerAdapter creates a WallpaperFragment for page 0 and an ArtistListFragment for page 1.
 * The TabLayout takes its tab labels from the adapter's page titles. The pages are managed by this
 * fragment's child fragment manager, so they belong to this screen rather than to the activity.
 */
package com.dallavan.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.musicplayer.R;

import java.util.List;

/**
 * Fragment init tabs Artist and Wallpaper
 */
public class MusicTabsFragment extends Fragment {

    private List<Integer> tabIds;

    public MusicTabsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_base_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The empty title leaves the toolbar to the close icon, while the tabs name the pages.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        final TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        final ViewPager viewPager = view.findViewById(R.id.viewPager);

        // The child manager ties the page fragments to this fragment's lifecycle.
        viewPager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));
        // Must follow setAdapter so the tabs are built from the adapter's count and titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    private class TabsPagerAdapter extends FragmentPagerAdapter {

        static final int PAGE_FIRST = 0;
        static final int PAGE_SECOND = 1;
        static final int PAGE_THIRD = 2;

        public TabsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount is 2, so the pager only asks for positions 0 and 1, both of which are
            // mapped below.
            Fragment fragment = null;
            switch (position) {
                case PAGE_FIRST:
                    fragment = new WallpaperFragment();
                    break;
                case PAGE_SECOND:
                    fragment = new ArtistListFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at two pages; raising it needs matching cases in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case PAGE_FIRST:
                    title = getString(R.string.music_wallpaper);
                    break;
                case PAGE_SECOND:
                    title = getString(R.string.tab_artists);
                    break;
            }

            return title;
        }
    }
}
