/*
 * Runs the player's main screen: a navigation drawer, a main fragment container that starts with
 * NowPlayingFragment, and a sliding bottom panel that holds PlayerPanelFragment. It binds to
 * PlaybackService in onStart and unbinds in onStop, and gives fragments the bound service through
 * getPlaybackService. Other code reaches the screen through the static uiHandler, which is set in
 * onCreate and cleared in onDestroy. The handler routes each message by its what code to the panel
 * fragment and to whichever NowPlayingFragment or PlaylistFragment is showing. The drawer also
 * fills four promoted-app cards, first from a cached file of JSON lines and then from a background
 * download that rewrites that file.
 */
package com.dallavan.musicplayer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.core.AdManager;
import com.dallavan.core.DialogBuilder;
import com.dallavan.core.DialogCallback;
import com.dallavan.core.DialogHelper;
import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.fragment.NowPlayingFragment;
import com.dallavan.musicplayer.fragment.PlayerPanelFragment;
import com.dallavan.musicplayer.fragment.PlaylistFragment;
import com.dallavan.musicplayer.fragment.SettingsFragment;
import com.dallavan.musicplayer.model.MoreAppInfo;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AppLog;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.PlayerState;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles clicks for the drawer menu items that initDrawer registers.
 */
public class MainActivity extends AppCompatActivity implements OnClickListener {
    private DrawerLayout drawerLayout;
    private SlidingUpPanelLayout slidingPanel;
    private PlayerPanelFragment playerFragment;

    private ImageView topWallpaper;
    private ImageView bottomWallpaper;

    /**
     * Stays null until the first onServiceConnected after onStart binds, and is not cleared on
     * disconnect or unbind.
     */
    private PlaybackService playbackService;

    private SharedPreferences prefs;

    private AdManager interstitialAd;

    /**
     * Intent action that makes initSlidingPanel open the player panel expanded, but only when a
     * song is selected; SplashActivity passes it on when it receives it.
     */
    public static final String ACTION_EXPANDED_PANEL = "action_expanded_panel";
    /**
     * Null before onCreate and after onDestroy, so code that posts to it must check for null
     * first.
     */
    public static UiHandler uiHandler = null;

    /**
     * True only between onServiceConnected and either onStop or onServiceDisconnected; onStop
     * reads it so that unbindService runs only after a connection was made.
     */
    private boolean serviceBound = false;

    private DialogBuilder dialog;

    /**
     * Set to true in onCreate and never reset in this class.
     */
    public static boolean isCreated = false;

    /**
     * Private file in the app's files directory that holds one promoted-app JSON object per line.
     */
    private String moreAppFileName = "moreApp.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Translucent status bar only on API 19 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Exit confirmation that onBackPressed shows when there is nothing left to close;
        // confirming finishes the activity.
        dialog = new DialogBuilder.Builder(this, getString(R.string.exit_app), new DialogCallback() {
            @Override
            public void onConfirm() {
                finish();
            }
        }).setCancelable(false).build();

        isCreated = true;

        interstitialAd = AdManager.from(this);
        // Auto-show is off, so the loaded ad appears only when showAd is called.
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id)).setAutoShow(false).load();

        // Must be set before initViews, because loadPlaybackPrefs and applyWallpaper both read it.
        prefs = AppUtils.getPreferences(this);

        initViews();
        // Created after initViews so that messages it routes find playerFragment already assigned
        // by initSlidingPanel.
        uiHandler = new UiHandler(this);

        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        showInitialFragment();
    }

    public void showAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    public void resetPlayer() {
        playerFragment.refreshTrackInfo();
    }

    /**
     * Always refreshes the panel; a PlaylistFragment in the main container gets onSongChanged when
     * next is true and updateSong otherwise, and any other fragment gets nothing.
     */
    public void updateSongFragment(Song song, boolean next) {
        playerFragment.refreshTrackInfo();
        //update opened fragment
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (fragment instanceof PlaylistFragment) {
            if(next)
                ((PlaylistFragment) fragment).onSongChanged(song);
            else
                ((PlaylistFragment) fragment).updateSong(song);
        }
    }

    /**
     * Order matters: drawer setup starts the promoted-app load, shuffle and repeat prefs reach
     * PlayerState before the panel fragment is created, and the wallpaper is applied last so that
     * playerFragment exists and receives it too.
     */
    private void initViews() {
        topWallpaper = findViewById(R.id.top_wallpaper);
        bottomWallpaper = findViewById(R.id.bottom_wallpaper);
        initDrawer();
        loadPlaybackPrefs();
        initSlidingPanel();
        applyWallpaper();
    }

    /**
     * Chooses between a solid color and an image wallpaper and applies it to both background views
     * and to the player panel.
     */
    public void applyWallpaper() {
        boolean useColorWallpaper = prefs.getBoolean("pref_use_wallpaper", false);
        if (useColorWallpaper) {
            topWallpaper.setImageBitmap(null);
            bottomWallpaper.setImageBitmap(null);

            // An empty color code means a palette pick: pref_color_position 2 selects the third
            // entry of wallpaper_colors_array. Any other string goes to Color.parseColor, for
            // example "#336699", which throws IllegalArgumentException if it cannot parse the
            // string.
            String color = prefs.getString("pref_color_code", "");
            if("".equals(color)) {
                int[] wallpapers = getResources().getIntArray(R.array.wallpaper_colors_array);
                int id = prefs.getInt("pref_color_position", 0);
                topWallpaper.setBackgroundColor(wallpapers[id]);
                bottomWallpaper.setBackgroundColor(wallpapers[id]);
            } else {
                topWallpaper.setBackgroundColor(Color.parseColor(color));
                bottomWallpaper.setBackgroundColor(Color.parseColor(color));
            }

            // Color mode gives the panel a null wallpaper so it drops any image.
            if (playerFragment != null) {
                playerFragment.setWallpaper(null);
            }
        } else {
            // -1, the default, and any other negative value change nothing. A positive value is a
            // drawable resource id that is decoded, and 0 selects the custom image from AppUtils.
            int wallpaperId = prefs.getInt("pref_wallpaper", -1);
            if (wallpaperId > 0) {
                Bitmap wallpaper = BitmapFactory.decodeResource(getResources(), wallpaperId);
                topWallpaper.setImageBitmap(null);
                bottomWallpaper.setImageBitmap(null);

                topWallpaper.setImageBitmap(wallpaper);
                bottomWallpaper.setImageBitmap(wallpaper);

                if (playerFragment != null) {
                    playerFragment.setWallpaper(wallpaper);
                }
            } else if (wallpaperId == 0) {
                Bitmap wallpaper = AppUtils.getCustomWallpaper(this);

                // If there is no custom image, the views keep whatever they showed before.
                if (wallpaper != null) {
                    topWallpaper.setImageBitmap(null);
                    bottomWallpaper.setImageBitmap(null);

                    topWallpaper.setImageBitmap(wallpaper);
                    bottomWallpaper.setImageBitmap(wallpaper);

                    if (playerFragment != null) {
                        playerFragment.setWallpaper(wallpaper);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent intent = new Intent(this, PlaybackService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // Starting the service as well as binding to it keeps it running after onStop unbinds.
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the in-process PlaybackService.LocalBinder that PlaybackService
            // returns.
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            playbackService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; playbackService keeps its last reference.
            serviceBound = false;
        }
    };

    public PlaybackService getPlaybackService() {
        return playbackService;
    }

    /**
     * Copies the saved shuffle and repeat flags into the static PlayerState that the rest of the
     * player reads.
     */
    private void loadPlaybackPrefs() {
        PlayerState.isShuffle = prefs.getBoolean("pref_shuffle", false);
        PlayerState.repeatOne = prefs.getBoolean("pref_repeat_one", false);
        PlayerState.repeatAll = prefs.getBoolean("pref_repeat_all", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This posts only when a song is selected (-1 means none), a song plays and the service
        // is running. The static PlaybackService.handler is used directly at that point.
        if (PlayerState.currentSongId != -1L && !PlayerState.isPaused && PlaybackService.isRunning) {
            PlaybackService.handler.sendEmptyMessage(9);
        }
    }

    private void initDrawer() {
        drawerLayout = findViewById(R.id.drawer);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        // Each menu item is dispatched through onClick.
        findViewById(R.id.menu_settings).setOnClickListener(MainActivity.this);
        findViewById(R.id.menu_rate_app).setOnClickListener(MainActivity.this);
        findViewById(R.id.menu_contact_us).setOnClickListener(MainActivity.this);
        findViewById(R.id.menu_about).setOnClickListener(MainActivity.this);
        findViewById(R.id.menu_share_app).setOnClickListener(MainActivity.this);
        findViewById(R.id.menu_quit).setOnClickListener(MainActivity.this);

        loadMoreApps();
    }

    private void showInitialFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, NowPlayingFragment.newInstance()).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so that later posts through the static field stop reaching this
        // instance.
        uiHandler = null;
        super.onDestroy();
    }

    public void lockDrawer(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Back closes, in order: an open drawer, then an expanded panel, then a back-stack entry; only
     * when none of these apply does it show the exit dialog.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

            // Shows an ad only when the current millisecond count is divisible by 5, roughly one
            // collapse in five.
            if (System.currentTimeMillis() % 5 == 0) {
                showAd();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            dialog.show();
        }
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        slidingPanel.setPanelState(state);
    }

    public void collapsePanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * The panel opens expanded only when the launch intent carries ACTION_EXPANDED_PANEL and a
     * song is selected, meaning songs is non-empty and currentPosition is not -1; otherwise the
     * fragment is made with no argument.
     */
    private void initSlidingPanel() {
        slidingPanel = findViewById(R.id.sliding_layout);
        if (getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
            if (PlayerState.songs.isEmpty() || PlayerState.currentPosition == -1) {
                playerFragment = PlayerPanelFragment.newInstance();
            } else {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                playerFragment = PlayerPanelFragment.newInstance(true);
            }
        } else {
            playerFragment = PlayerPanelFragment.newInstance();
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.slide_bottom_panel_container, playerFragment).commit();

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                playerFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The drawer is locked shut while the player panel is expanded, so a swipe cannot
                // open it over the player.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                playerFragment.onPanelStateChanged(newState);
            }
        });
    }

    public int getAudioSessionId() {
        // Relies on the service being bound; playbackService is null before the first connection.
        return playbackService.getAudioSessionId();
    }

    @Override
    public void onClick(View v) {
        // After any click, including ids not listed here, the drawer is closed at the end.
        switch (v.getId()) {
            case R.id.menu_rate_app:
                AppUtils.openAppPage(this, getPackageName());
                break;
            case R.id.menu_settings:
                // Added to the back stack so that Back pops Settings and shows the previous
                // fragment again.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_container, SettingsFragment.newInstance()).addToBackStack(null).commit();
                showAd();
                break;
            case R.id.menu_share_app:
                AppUtils.shareApp(this);
                break;
            case R.id.menu_contact_us:
                AppUtils.sendEmail(this, getString(R.string.app_name), "feedback@mail.example");
                break;
            case R.id.menu_about:
                try {
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // Message reads as the version label, a colon and the installed versionName.
                    String message = getString(R.string.version) + ": " + versionName;
                    com.dallavan.musicplayer.util.DialogHelper.showMessageDialog(this, getString(R.string.about), message, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menu_quit:
                // Uses the core DialogHelper, which is a different class from the util
                // DialogHelper used for About.
                DialogHelper.showQuitDialog(getSupportFragmentManager());
                break;
        }
        drawerLayout.closeDrawers();
    }

    /**
     * Cached cards are shown only when the file exists and the network is up; a failure on any
     * line abandons the cached display. The download task is started in every case.
     */
    private void loadMoreApps() {
        if(new File(getFilesDir(), moreAppFileName).exists() && AppUtils.isNetworkAvailable(this)) {
            try {
                List<MoreAppInfo> apps = new ArrayList<>();

                FileInputStream fis = openFileInput(moreAppFileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                while ((line = reader.readLine()) != null) {
                    JSONObject json = new JSONObject(line);

                    MoreAppInfo newInfo = new MoreAppInfo();
                    newInfo.prio = json.getInt("prio");
                    newInfo.title = json.getString("title");
                    newInfo.id = json.getString("id");
                    newInfo.iconUrl = json.getString("icon_url");

                    apps.add(newInfo);
                }

                fis.close();

                showMoreAppsCached(apps);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        new AppsLoaderTask(this).execute();
    }

    private void showMoreApps(final List<MoreAppInfo> apps, boolean cache) {
        // The four cards, icons and titles are paired by index, so apps.get(i) fills card i.
        View[] layouts = new View[4];
        ImageView[] icons = new ImageView[4];
        TextView[] titles = new TextView[4];

        layouts[0] = findViewById(R.id.more_app_card1);
        layouts[1] = findViewById(R.id.more_app_card2);
        layouts[2] = findViewById(R.id.more_app_card3);
        layouts[3] = findViewById(R.id.more_app_card4);

        icons[0] = findViewById(R.id.more_app_icon1);
        icons[1] = findViewById(R.id.more_app_icon2);
        icons[2] = findViewById(R.id.more_app_icon3);
        icons[3] = findViewById(R.id.more_app_icon4);

        titles[0] = findViewById(R.id.more_app_title1);
        titles[1] = findViewById(R.id.more_app_title2);
        titles[2] = findViewById(R.id.more_app_title3);
        titles[3] = findViewById(R.id.more_app_title4);

        for (int i = 0; i < apps.size(); i++) {
            // A card that is already visible, for example one filled from the cache, is not
            // overwritten, and its click target stays the same.
            if(layouts[i].getVisibility() != View.VISIBLE) {
                final MoreAppInfo info = apps.get(i);

                ImageLoader.getInstance().displayImage(info.iconUrl, icons[i]);
                titles[i].setText(info.title);
                layouts[i].setVisibility(View.VISIBLE);

                layouts[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the store page for the promoted app's id.
                        AppUtils.openAppPage(MainActivity.this, info.id);
                    }
                });
            }
        }

        // Cache the raw JSON lines so the cards can be shown before the next download
        if(cache && !apps.isEmpty()) {
            // MODE_PRIVATE replaces the whole file. Lines are joined with no trailing newline, so
            // three apps write "a\nb\nc". An empty list leaves the old file in place.
            try {
                FileOutputStream fos = openFileOutput(moreAppFileName, Context.MODE_PRIVATE);
                OutputStreamWriter osw = new OutputStreamWriter(fos);

                String content = "";
                for(int i = 0; i < apps.size(); i++) {
                    if (i == apps.size() - 1) {
                        content += apps.get(i).raw;
                    } else {
                        content += (apps.get(i).raw + "\n");
                    }
                }

                osw.write(content);
                osw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showMoreAppsCached(final List<MoreAppInfo> apps) {
        showMoreApps(apps, false);
    }

    /**
     * Passes the new queue of ids to the panel.
     */
    private void updateQueue(long[] ids) {
        playerFragment.onQueueChanged(ids);
    }

    /**
     * The panel is always told first. A NowPlayingFragment in the main container is refreshed;
     * otherwise the PlaylistFragment is refreshed, taken from the main container or else from
     * playlistFragmentHolder.
     */
    private void refreshCurrentTrack() {
        playerFragment.onPlaylistChanged();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (fragment instanceof NowPlayingFragment) {
            ((NowPlayingFragment) fragment).refreshPlayback();
        } else {
            Fragment playlistFragment = fragment instanceof PlaylistFragment ? fragment : getSupportFragmentManager().findFragmentById(R.id.playlistFragmentHolder);
            if (playlistFragment instanceof PlaylistFragment) {
                ((PlaylistFragment) playlistFragment).refreshPlayback();
            }
        }
    }

    /**
     * A Song in msg.obj is passed on as the new song, and a null obj is treated as cleared
     * playback; both go to NowPlayingFragment or PlaylistFragment, found by the same lookup as
     * refreshCurrentTrack.
     */
    private void handleServiceMessage(Message msg) {
        playerFragment.onTrackChanged();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (fragment instanceof NowPlayingFragment) {
            if (msg.obj != null) {
                ((NowPlayingFragment) fragment).onSongChanged((Song) msg.obj);
            } else {
                ((NowPlayingFragment) fragment).onPlaybackCleared();
            }
        } else {
            Fragment playlistFragment = fragment instanceof PlaylistFragment ? fragment : getSupportFragmentManager().findFragmentById(R.id.playlistFragmentHolder);
            if (playlistFragment instanceof PlaylistFragment) {
                if (msg.obj != null) {
                    ((PlaylistFragment) playlistFragment).onSongChanged((Song) msg.obj);
                } else {
                    ((PlaylistFragment) playlistFragment).onPlaybackCleared();
                }
            }
        }
    }

    /**
     * Holds the activity only through a WeakReference, so a pending download does not keep a
     * destroyed activity alive.
     */
    private static class AppsLoaderTask extends AsyncTask<Void, Void, List<MoreAppInfo>> {
        private WeakReference<MainActivity> activityRef;

        AppsLoaderTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<MoreAppInfo> doInBackground(Void... params) {
            return loadRemoteApps(params);
        }

        /**
         * Returns an empty list if the activity is gone, the network is down or the connection
         * fails. A line that does not parse is skipped on its own, and the app's own package and
         * apps already installed are filtered out.
         */
        protected List<MoreAppInfo> loadRemoteApps(Void... params) {
            MainActivity context = activityRef.get();
            List<MoreAppInfo> foundApps = new ArrayList<>();

            if (context != null) {
                if (AppUtils.isNetworkAvailable(context)) {
                    try {
                        URL url = new URL("http://moreapps.example/musicplayer.txt");
                        URLConnection connection = url.openConnection();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        String line;
                        List<MoreAppInfo> foundAppInfo = new ArrayList<>();

                        while ((line = reader.readLine()) != null) {
                            try {
                                JSONObject json = new JSONObject(line);

                                MoreAppInfo newInfo = new MoreAppInfo();
                                // The unparsed line is kept so that showMoreApps can write it back
                                // to the cache file as is.
                                newInfo.raw = line;
                                newInfo.prio = json.getInt("prio");
                                newInfo.title = json.getString("title");
                                newInfo.id = json.getString("id");
                                newInfo.iconUrl = json.getString("icon_url");

                                if (!newInfo.id.equalsIgnoreCase(context.getPackageName()) && !AppUtils.isAppInstalled(newInfo.id, context.getPackageManager())) {
                                    foundAppInfo.add(newInfo);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        reader.close();

                        if (!foundAppInfo.isEmpty()) {
                            Collections.sort(foundAppInfo, new Comparator<MoreAppInfo>() {
                                @Override
                                public int compare(MoreAppInfo lhs, MoreAppInfo rhs) {
                                    // Sorts by prio from high to low: with lhs 2 and rhs 7 the
                                    // result is 5, so rhs comes first, and prios 1, 5, 3 end up as
                                    // 5, 3, 1.
                                    return rhs.prio - lhs.prio;
                                }
                            });

                            // Keeps at most four, one for each card; with six matches only the
                            // four highest prios remain.
                            int maxApps = foundAppInfo.size() < 4 ? foundAppInfo.size() : 4;
                            for (int i = 0; i < maxApps; i++) {
                                foundApps.add(foundAppInfo.get(i));
                            }
                        }

                    } catch (Exception e) {
                        AppLog.error(e.toString());
                    }
                }
            }

            return foundApps;
        }

        @Override
        protected void onPostExecute(List<MoreAppInfo> data) {
            onAppsLoaded(data);
        }

        /**
         * Runs on the main thread, and asks for the result to be written to the cache file.
         */
        protected void onAppsLoaded(List<MoreAppInfo> apps) {
            if (activityRef.get() != null) {
                activityRef.get().showMoreApps(apps, true);
            }
        }
    }

    /**
     * Static, with only a weak activity reference, so queued messages do not keep the activity
     * alive. Because it is built on the main thread in onCreate, handleMessage runs there. Codes
     * 12 and 13 share a path, code 14 expects a long[] in obj, and any code not listed is ignored.
     */
    public static class UiHandler extends Handler {
        WeakReference<MainActivity> activityRef;

        UiHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    if (activityRef.get() != null) {
                        activityRef.get().handleServiceMessage(msg);
                    }
                    break;
                case 12:
                case 13:
                    if (activityRef.get() != null) {
                        activityRef.get().refreshCurrentTrack();
                    }
                    break;
                case 14:
                    if (activityRef.get() != null) {
                        activityRef.get().updateQueue((long[]) msg.obj);
                    }
                    break;
            }
        }
    }
}
