/*
 * Drives the app's sliding now-playing panel, which shows a mini player when collapsed and a full
 * player with a three-page ViewPager when expanded. Track, play, shuffle, repeat and favourite
 * state is read from the static fields of PlayerState. Playback commands go out through
 * PlaybackControls or PlaybackService, and the chosen modes are saved in SharedPreferences. The
 * host MainActivity forwards panel slide and state events and track, playlist and queue changes to
 * the public methods here. Those methods redraw the views and pass updates on to the visualizer,
 * queue and song-list pages when those pages exist. Views are bound in onViewCreated, so the
 * view-touching methods need the view to exist first.
 */
package com.dallavan.musicplayer.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.playback.PlaybackControls;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.DialogHelper;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.PlayerState;
import com.dallavan.musicplayer.util.ToastUtils;
import com.dallavan.musicplayer.view.CircleImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;

public class PlayerPanelFragment extends Fragment implements View.OnClickListener {

    /**
     * Page indexes used both by PanelPagerAdapter.getItem and by the tag lookups in the page
     * getters, so the two must stay in step.
     */
    public static final int PAGE_COUNT = 3;
    public static final int PAGE_FIRST = 0;
    public static final int PAGE_SECOND = 1;
    public static final int PAGE_THIRD = 2;
    /**
     * Argument key read in onCreate to decide whether the panel starts expanded.
     */
    public static final String PANEL_EXPANDED_KEY = "panelExpanded";

    private ImageView playButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private ImageView favoriteButton;
    private ImageView backgroundImage;
    private TextView titleText;
    private TextView artistText;

    // mini player
    private TextView miniTitleText;
    private TextView miniArtistText;
    private ImageView miniPlayButton;

    private SharedPreferences preferences;
    private CircleImageView albumArt;
    /**
     * Stays false when the no-argument factory is used, because that factory sets no arguments.
     */
    private boolean panelExpanded = false;
    private View expandedPanelView;
    /**
     * Shared by updatePlayButton, which starts it on spinningView while playing and clears it
     * while paused.
     */
    private Animation rotateAnimation;
    private View spinningView;
    private View miniPlayerView;

    public static PlayerPanelFragment newInstance() {
        return new PlayerPanelFragment();
    }

    /**
     * Returns a fragment whose arguments decide whether the expanded player or the mini player is
     * visible first.
     */
    public static PlayerPanelFragment newInstance(boolean panelExpanded) {
        Bundle args = new Bundle();
        args.putBoolean(PANEL_EXPANDED_KEY, panelExpanded);
        PlayerPanelFragment fragment = new PlayerPanelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            panelExpanded = getArguments().getBoolean(PANEL_EXPANDED_KEY);
        }
        // Set here because onCreate runs before onViewCreated, and initViews calls updateWallpaper
        // and updateFavoriteButton, which read preferences.
        preferences = AppUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_panel_player, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        backgroundImage = view.findViewById(R.id.playerBackground);
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        // Uses the child fragment manager so the pages belong to this fragment, and the page
        // getters search that same manager.
        PanelPagerAdapter pagerAdapter = new PanelPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        CirclePageIndicator pageIndicator = view.findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(viewPager);
        playButton = view.findViewById(R.id.playButton);
        miniPlayButton = view.findViewById(R.id.miniPlayButton);
        titleText = view.findViewById(R.id.songTitle);
        miniTitleText = view.findViewById(R.id.miniSongTitle);
        artistText = view.findViewById(R.id.artistText);
        miniArtistText = view.findViewById(R.id.miniArtistText);
        albumArt = view.findViewById(R.id.albumImage);
        miniPlayerView = view.findViewById(R.id.miniPlayerView);
        expandedPanelView = view.findViewById(R.id.expandedPlayPanel);
        spinningView = view.findViewById(R.id.spinningView);
        shuffleButton = view.findViewById(R.id.img_shuffle);
        repeatButton = view.findViewById(R.id.img_repeat);
        favoriteButton = view.findViewById(R.id.img_fav);

        // Every button sends its clicks to this fragment's onClick, which switches on the view id.
        view.findViewById(R.id.btn_play).setOnClickListener(this);
        view.findViewById(R.id.btn_mini_play).setOnClickListener(this);
        view.findViewById(R.id.pullDownButton).setOnClickListener(this);
        view.findViewById(R.id.miniNextButton).setOnClickListener(this);
        view.findViewById(R.id.miniPrevButton).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        view.findViewById(R.id.btn_prev).setOnClickListener(this);
        view.findViewById(R.id.miniPlayerContainer).setOnClickListener(this);
        view.findViewById(R.id.btn_sleep).setOnClickListener(this);
        view.findViewById(R.id.btn_repeat).setOnClickListener(this);
        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_fav).setOnClickListener(this);
        view.findViewById(R.id.btn_eq).setOnClickListener(this);
        view.findViewById(R.id.btn_vol).setOnClickListener(this);

        // On API levels below KitKat the expanded layout wrapper is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.findViewById(R.id.expandedLayoutWrapper).setVisibility(View.GONE);
        }

        // Loaded before refreshTrackInfo because updatePlayButton, which that method calls, may
        // start this animation at once.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_around_center_point);
        updateWallpaper();
        refreshTrackInfo();
        // Expanded start runs the EXPANDED branch, which hides the mini player. Collapsed start
        // keeps the mini player and makes the full player transparent.
        if (panelExpanded) {
            onPanelStateChanged(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            expandedPanelView.setAlpha(0);
        }
        updateFavoriteButton();
    }

    /**
     * With pref_use_wallpaper set, the background becomes a plain colour: a custom code wins,
     * otherwise the stored palette index is used. Otherwise pref_wallpaper selects the image: a
     * positive value is a drawable resource id, 0 means the custom wallpaper image, and the default
     * -1 leaves the background unchanged.
     */
    public void updateWallpaper() {
        if (preferences.getBoolean("pref_use_wallpaper", false)) {
            // Clears any image so the colour set below is what shows.
            backgroundImage.setImageBitmap(null);
            String code = preferences.getString("pref_color_code", "");
            if ("".equals(code)) {
                int[] colors = getResources().getIntArray(R.array.immutable_colors);
                int position = preferences.getInt("pref_color_position", 0);
                backgroundImage.setBackgroundColor(colors[position]);
            } else {
                backgroundImage.setBackgroundColor(Color.parseColor(code));
            }
        } else {
            int res = preferences.getInt("pref_wallpaper", -1);
            if (res > 0) {
                Bitmap wallpaper = BitmapFactory.decodeResource(getResources(), res);
                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(wallpaper);
            } else if (res == 0) {
                Bitmap customWallpaper = AppUtils.getCustomWallpaper(getActivity());
                // If no custom wallpaper is returned, the current image is kept.
                if (customWallpaper != null) {
                    backgroundImage.setImageBitmap(null);
                    backgroundImage.setImageBitmap(customWallpaper);
                }
            }
        }
    }

    /**
     * A non-null bitmap is shown at once. A null one applies the colour background only when
     * pref_use_wallpaper is set, and otherwise changes nothing. Nothing happens before the views
     * are bound.
     */
    public void setWallpaper(Bitmap wallpaper) {
        if (backgroundImage != null) {
            if (wallpaper != null) {
                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(wallpaper);
            } else if (preferences.getBoolean("pref_use_wallpaper", false)) {
                backgroundImage.setImageBitmap(null);
                String code = preferences.getString("pref_color_code", "");
                if ("".equals(code)) {
                    int[] colors = getResources().getIntArray(R.array.immutable_colors);
                    int position = preferences.getInt("pref_color_position", 0);
                    backgroundImage.setBackgroundColor(colors[position]);
                } else {
                    backgroundImage.setBackgroundColor(Color.parseColor(code));
                }
            }
        }
    }

    /**
     * Runs only while currentPosition indexes songs. A negative position is treated as "nothing
     * selected yet": it is reset to the first song, and the service is asked to initialise the
     * player for it. The song list page is refreshed even when the queue is empty.
     */
    public void refreshTrackInfo() {
        // Also skips a position at or past the end of the list. A negative position passes this
        // test and is reset just below.
        if (!PlayerState.songs.isEmpty() && PlayerState.currentPosition < PlayerState.songs.size()) {
            if (PlayerState.currentPosition < 0) {
                PlayerState.currentPosition = 0;
                PlayerState.currentSongId = PlayerState.songs.get(0).getId();
                Intent i = new Intent(getActivity(), PlaybackService.class);
                i.setAction(AppConstants.ACTION_INIT_PLAYER);
                getActivity().startService(i);
            }
            // Both the full player and the mini player get the same title and artist.
            Song song = PlayerState.songs.get(PlayerState.currentPosition);
            titleText.setText(song.getTitle());
            miniTitleText.setText(song.getTitle());
            artistText.setText(song.getArtist());
            miniArtistText.setText(song.getArtist());
            QueueFragment queueFragment = getSecondPageFragment();

            // loadImageSync returns the decoded album art or null, and null hides the album image
            // view.
            Bitmap albumArtwork = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(song.getAlbumId()).toString());

            if (albumArtwork != null) {
                albumArt.setVisibility(View.VISIBLE);
                albumArt.setImageBitmap(albumArtwork);
            } else {
                albumArt.setVisibility(View.GONE);
            }
            if (queueFragment != null) {
                // The queue page gets the same artwork, or null, along with the title.
                queueFragment.updateTrack(albumArtwork, song.getTitle());
            }

            // The play, favourite and shuffle icons are redrawn for the new current song.
            updatePlayButton();
            updateFavoriteButton();
            updateShuffleButton();
        }
        // Runs whether or not a song was shown above, so the list page is refreshed even with an
        // empty queue.
        SongListFragment songListFragment = getThirdPageFragment();
        if (songListFragment != null) {
            songListFragment.selectPlayingSong();
        }
    }

    /**
     * Same as refreshTrackInfo, except that the song list page receives refreshPlayingSong instead
     * of selectPlayingSong.
     */
    public void onTrackChanged() {
        if (!PlayerState.songs.isEmpty() && PlayerState.currentPosition < PlayerState.songs.size()) {
            if (PlayerState.currentPosition < 0) {
                PlayerState.currentPosition = 0;
                PlayerState.currentSongId = PlayerState.songs.get(0).getId();
                Intent i = new Intent(getActivity(), PlaybackService.class);
                i.setAction(AppConstants.ACTION_INIT_PLAYER);
                getActivity().startService(i);
            }
            Song song = PlayerState.songs.get(PlayerState.currentPosition);
            titleText.setText(song.getTitle());
            miniTitleText.setText(song.getTitle());
            artistText.setText(song.getArtist());
            miniArtistText.setText(song.getArtist());
            QueueFragment queueFragment = getSecondPageFragment();

            Bitmap albumArtwork = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(song.getAlbumId()).toString());

            if (albumArtwork != null) {
                albumArt.setVisibility(View.VISIBLE);
                albumArt.setImageBitmap(albumArtwork);
            } else {
                albumArt.setVisibility(View.GONE);
            }
            if (queueFragment != null) {
                queueFragment.updateTrack(albumArtwork, song.getTitle());
            }

            updatePlayButton();
            updateFavoriteButton();
            updateShuffleButton();
        }
        SongListFragment songListFragment = getThirdPageFragment();
        if (songListFragment != null) {
            songListFragment.refreshPlayingSong();
        }
    }

    /**
     * Refreshes the song list page and the play, shuffle and repeat icons. The title, artist and
     * artwork are left as they are.
     */
    public void onPlaylistChanged() {
        SongListFragment songListFragment = getThirdPageFragment();
        if (songListFragment != null) {
            songListFragment.notifySongChanged();
        }
        updatePlayButton();
        updateShuffleButton();
        updateRepeatButton();
    }

    /**
     * Passes the queue array on to the queue page. Nothing happens if that page has not been
     * created yet.
     */
    public void onQueueChanged(long[] queue) {
        QueueFragment queueFragment = getSecondPageFragment();
        if (queueFragment != null) {
            queueFragment.updateQueue(queue);
        }
    }

    private void updatePlayButton() {
        // The icon shows the available action: pause while playing, play while paused.
        // spinningView rotates only while playing.
        if (!PlayerState.isPaused) {
            playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
            miniPlayButton.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
            spinningView.startAnimation(rotateAnimation);
        } else {
            playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            miniPlayButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            spinningView.clearAnimation();
        }

        // The queue page is told the same playing state.
        QueueFragment queueFragment = getSecondPageFragment();
        if (queueFragment != null) {
            queueFragment.setPlaying(!PlayerState.isPaused);
        }
    }

    private VisualizerFragment getFirstPageFragment() {
        // Returns null while the fragment is not attached, so callers never query the child
        // manager at that point.
        if (!isAdded()) return null;
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager's view id plus
        // ":" plus the item id, which by default is the position. A page that has not been created
        // gives null.
        Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + PAGE_FIRST);
        if (page instanceof VisualizerFragment) {
            return (VisualizerFragment) page;
        }
        return null;
    }

    private QueueFragment getSecondPageFragment() {
        if (!isAdded()) return null;
        Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + PAGE_SECOND);
        if (page instanceof QueueFragment) {
            return (QueueFragment) page;
        }
        return null;
    }

    private SongListFragment getThirdPageFragment() {
        if (!isAdded()) return null;
        Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + PAGE_THIRD);
        if (page instanceof SongListFragment) {
            return (SongListFragment) page;
        }
        return null;
    }

    /**
     * Any state other than EXPANDED or COLLAPSED leaves both views as they are, and onPanelSlide
     * sets their alphas during drags.
     */
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            miniPlayerView.setAlpha(0);
            // GONE here is undone by onPanelSlide as soon as the panel moves again.
            miniPlayerView.setVisibility(View.GONE);
            expandedPanelView.setAlpha(1);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            miniPlayerView.setAlpha(1);
            expandedPanelView.setAlpha(0);
        }
    }

    public void onPanelSlide(float slideOffset) {
        // Restores the mini player hidden by the EXPANDED branch of onPanelStateChanged, so that
        // it can fade back in.
        if (miniPlayerView.getVisibility() == View.GONE) {
            miniPlayerView.setVisibility(View.VISIBLE);
        }
        // The two views cross-fade. For example, an offset of 0.25 gives the mini player alpha
        // 0.75 and the full player alpha 0.25.
        miniPlayerView.setAlpha(1.0f - slideOffset);
        expandedPanelView.setAlpha(slideOffset);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
            case R.id.btn_mini_play:
                // Chooses the command from the shared isPaused flag, not from the icon shown.
                if (!PlayerState.isPaused) {
                    PlaybackControls.pause(getActivity());
                } else {
                    PlaybackControls.play(getActivity());
                }
                break;
            case R.id.pullDownButton:
                ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                // Only on roughly one click in five, picked by the clock
                if (System.currentTimeMillis() % 5 == 0) {
                    ((MainActivity) requireActivity()).showAd();
                }

                break;
            case R.id.miniNextButton:
            case R.id.btn_next:
                PlaybackControls.next(getActivity());
                break;
            case R.id.miniPrevButton:
            case R.id.btn_prev:
                PlaybackControls.previous(getActivity());
                break;
            case R.id.miniPlayerContainer:
                if (getActivity() instanceof MainActivity) {
                    // With no songs the panel is not expanded, so an empty queue keeps the mini
                    // player.
                    if (!PlayerState.songs.isEmpty()) {
                        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
                break;
            case R.id.btn_sleep:
                DialogHelper.showSleepTimerDialog(getActivity());

                // Only on roughly every other click, picked by the clock
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showAd();
                }

                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_fav:
                toggleFavorite();
                break;
            case R.id.btn_eq:
                openEqualizer();
                break;
            case R.id.btn_vol:
                showVolumeDialog();

                // Only on roughly every other click, picked by the clock
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showAd();
                }

                break;
        }
    }

    private void showVolumeDialog() {
        // The bar runs from 0 to the music stream's maximum index and starts at the current
        // volume.
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_volume, null);
        final SeekBar volumeBar = view.findViewById(R.id.volumeBar);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currentVolume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last progress applied, so each change can be turned into a count of volume
            // steps.
            int lastVolume = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step is one adjustStreamVolume call. For example, going from 5 to 8 sends
                // three ADJUST_RAISE calls. fromUser is not checked, so the plus and minus buttons
                // take this same path through setProgress.
                if (progress > lastVolume) {
                    for (int i = 0; i < progress - lastVolume; i++) {
                        // FLAG_REMOVE_SOUND_AND_VIBRATE stops the system from playing its feedback
                        // sound or vibration for each step.
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastVolume - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                lastVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        view.findViewById(R.id.plusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one step and stays at the maximum. The minus button below likewise stays
                // at 0.
                int currentVolume = volumeBar.getProgress();
                if (currentVolume < maxVolume) {
                    volumeBar.setProgress(currentVolume + 1);
                }
            }
        });

        view.findViewById(R.id.minusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentVolume = volumeBar.getProgress();
                if (currentVolume > 0) {
                    volumeBar.setProgress(currentVolume - 1);
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setView(view).create();
        if (dialog.getWindow() != null) {
            // The window animation is set before show so that it applies when the dialog opens.
            dialog.getWindow().getAttributes().windowAnimations = R.style.AppTheme_DialogAnimation;
        }
        dialog.show();
    }

    private void openEqualizer() {
        // Asks the platform for an audio effect control panel bound to the player's audio session,
        // which the host activity provides.
        Intent eqIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        eqIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, ((MainActivity) requireActivity()).getAudioSessionId());
        try {
            startActivityForResult(eqIntent, 666);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            ToastUtils.show(getActivity(), R.string.no_eq_message, Toast.LENGTH_SHORT);
        }
    }

    private void toggleRepeat() {
        // Repeat cycles off, then all, then one, then off again. Repeat one keeps repeatAll true
        // as well.
        if (PlayerState.repeatAll) {
            if (PlayerState.repeatOne) {
                PlayerState.repeatAll = false;
                PlayerState.repeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_repeat_white_36dp);
                ToastUtils.show(getActivity(), R.string.repeat_off_message, Toast.LENGTH_SHORT);
                // The service handler gets message 10 with a boolean, but only when leaving or
                // entering repeat one. Turning on repeat all sends no message.
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, false));
            } else {
                PlayerState.repeatAll = true;
                PlayerState.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one_white_36dp);
                ToastUtils.show(getActivity(), R.string.repeat_one_message, Toast.LENGTH_SHORT);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, true));
            }
        } else {
            PlayerState.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_black_36dp);
            ToastUtils.show(getActivity(), R.string.repeat_all_message, Toast.LENGTH_SHORT);
        }
        // Both flags are saved on every toggle so the mode can be restored from preferences.
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("pref_repeat_one", PlayerState.repeatOne);
        preferencesEditor.putBoolean("pref_repeat_all", PlayerState.repeatAll);
        preferencesEditor.apply();
        // Home-screen widgets are refreshed so they show the new mode.
        updateWidgets();
    }

    private void toggleShuffle() {
        // The flag is flipped and saved before updateShuffleList runs, so that call sees the new
        // value.
        PlayerState.isShuffle = !PlayerState.isShuffle;
        preferences.edit().putBoolean("pref_shuffle", PlayerState.isShuffle).apply();
        if (PlayerState.isShuffle) {
            ToastUtils.show(getActivity(), R.string.shuffle_on_message, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.shuffle_off_message, Toast.LENGTH_SHORT);
        }
        PlayerState.updateShuffleList();
        updateShuffleButton();
        updateWidgets();
    }

    /**
     * Favourites are kept in one preference string, with each id followed by a comma, for example
     * "12,40,". Removing song 40 deletes "40," and leaves "12,". Nothing happens unless
     * currentPosition indexes songs.
     */
    private void toggleFavorite() {
        // Nothing happens unless currentPosition is a valid index into songs.
        if (PlayerState.songs.size() > PlayerState.currentPosition && PlayerState.currentPosition >= 0) {
            String id = PlayerState.songs.get(PlayerState.currentPosition).getId() + ",";
            String ids = preferences.getString("pref_list_favorites", "");
            boolean isFav = true;
            if (!"".equals(ids)) {
                // The leading comma keeps whole ids apart. With ids "12,40," and song 2, ",12,40,"
                // does not contain ",2,", so 12 is not taken for 2.
                if (("," + ids).contains("," + id)) {
                    isFav = false;
                    // substring(1) removes the comma that was added in front. Removing 12 from
                    // "12,40," gives ",40," and then "40,".
                    ids = ("," + ids).replace("," + id, ",").substring(1);
                } else {
                    isFav = true;
                    ids = ids + id;
                }
            } else {
                // The first favourite starts the list, for example "7,".
                ids = id;
            }
            if (isFav) {
                favoriteButton.setImageResource(R.drawable.ic_favorite_white_36dp);
                ToastUtils.show(getActivity(), R.string.added_to_favs, Toast.LENGTH_SHORT);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_36dp);
                ToastUtils.show(getActivity(), R.string.removed_from_favs, Toast.LENGTH_SHORT);
            }
            preferences.edit().putString("pref_list_favorites", ids).apply();
        }
    }

    public void updateShuffleButton() {
        if (PlayerState.isShuffle) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle_white_36dp);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_shuffle_disabled_36dp);
        }
    }

    /**
     * Repeat one is checked first, because in that mode repeatAll is also true.
     */
    private void updateRepeatButton() {
        if (PlayerState.repeatOne && PlayerState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one_white_36dp);
        } else if (PlayerState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_black_36dp);
        } else {
            repeatButton.setImageResource(R.drawable.ic_repeat_white_36dp);
        }
    }

    public void updateFavoriteButton() {
        // An invalid index, including an empty list, shows the empty-heart icon.
        if (PlayerState.currentPosition >= 0 && PlayerState.currentPosition < PlayerState.songs.size()) {
            String id = PlayerState.songs.get(PlayerState.currentPosition).getId() + ",";
            String ids = preferences.getString("pref_list_favorites", "");
            // Matches with the same leading-comma rule as toggleFavorite.
            if (("," + ids).contains("," + id)) {
                favoriteButton.setImageResource(R.drawable.ic_favorite_white_36dp);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_36dp);
            }
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_36dp);
        }
    }

    private void updateWidgets() {
        // Skipped while detached. Otherwise an update broadcast is sent that carries the ids of
        // every MusicWidgetProvider widget.
        if (getContext() != null) {
            ComponentName thisWidget = new ComponentName(getContext(), MusicWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            Intent refreshIntent = new Intent(getContext(), MusicWidgetProvider.class);
            refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            getActivity().sendBroadcast(refreshIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shuffle and repeat icons are redrawn on each resume. The visualizer page is started only
        // if it already exists.
        updateShuffleButton();
        updateRepeatButton();
        VisualizerFragment visualizerFragment = getFirstPageFragment();
        if (visualizerFragment != null) {
            visualizerFragment.startVisualizer();
        }
    }

    /**
     * Creates the visualizer, queue and song-list pages for positions 0, 1 and 2.
     */
    private class PanelPagerAdapter extends FragmentPagerAdapter {

        PanelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount limits positions to 0 through 2, so the null default is not returned.
            Fragment item = null;
            switch (position) {
                case PAGE_FIRST:
                    item = new VisualizerFragment();
                    break;
                case PAGE_SECOND:
                    item = QueueFragment.newInstance();
                    break;
                case PAGE_THIRD:
                    item = SongListFragment.newInstance();
                    break;
            }
            return item;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
