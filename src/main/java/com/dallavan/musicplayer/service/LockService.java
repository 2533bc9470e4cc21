/*
 * Shows a full-screen player in a system overlay window above the keyguard and removes it again.
 * showLockScreen builds window parameters, inflates the layout and adds it to the WindowManager.
 * bindViews then wires the controls, clock, visualizer and song details, read from the shared
 * PlayerState. windowManager and rootView double as the "overlay attached" state: they are filled
 * during showLockScreen and cleared together in detachLockScreenView. The song and play/pause
 * updates check them before touching any view. Shuffle and repeat taps change PlayerState, save
 * the flags to preferences and broadcast an update to MusicWidgetProvider.
 */
package com.dallavan.musicplayer.service;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.playback.PlaybackControls;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.AppLog;
import com.dallavan.musicplayer.util.PlayerState;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.visualizer.VisualizerMiniView;
import com.dallavan.musicplayer.visualizer.VisualizerManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Service that draws a player over the keyguard in an overlay window. It opens when the screen
 * goes off and on ACTION_OPEN_LOCK_SCREEN, stops on ACTION_STOP_FOREGROUND, and is also driven
 * through the static handler.
 */
public class LockService extends Service implements View.OnClickListener {
    /**
     * Actions read in onStartCommand. Any other action, or none, leaves the service running with
     * nothing changed.
     */
    public static final String ACTION_OPEN_LOCK_SCREEN = "open_lock_screen";
    public static final String ACTION_STOP_FOREGROUND = "stop_foreground";

    /**
     * Public and static, so it can be reached without binding. It is set in onCreate and nulled in
     * onDestroy, so senders have to check it for null.
     */
    public static Handler handler;
    /**
     * True from a successful addView until the next detach.
     */
    public static boolean isShowing = false;
    /**
     * windowManager and rootView are both null while no overlay exists, and showLockScreen only
     * builds a new overlay in that state.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LayoutInflater layoutInflater = null;
    private View rootView = null;
    private RelativeLayout slidingLayout = null;
    /**
     * Width in pixels, read in bindViews; slideTo uses a third of it as the swipe threshold.
     */
    private int screenWidth = 0;
    private ImageView backgroundImage;
    private ImageView albumArtImage;
    private ImageView defaultArtImage;
    private ImageView playPauseButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private TextView titleText;
    private TextView artistText;
    private TextView dateText;
    private TextView timeText;
    /**
     * Created in bindViews; updateTime needs them set before the first minute tick.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    /**
     * Frame animation on the background image; detach stops it if it is still running.
     */
    private AnimationDrawable backgroundAnimation;
    private SharedPreferences preferences;

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate() {
        super.onCreate();

        AppLog.debug("Lock Service onCreate()");
        preferences = AppUtils.getPreferences(this.getApplicationContext());

        // The Handler is created in onCreate, which runs on the main thread, so messages are
        // handled on the main looper and may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message codes: 11 reloads title, artist and art; 12 and 13 both only refresh the
                // play/pause icon; 15 removes the overlay. Other codes are ignored.
                switch (msg.what) {

                    case 11:
                        updateSongInfo();
                        break;
                    case 12:
                    case 13:
                        updatePlayPauseIcon();
                        break;
                    case 15:
                        detachLockScreenView();
                        break;
                }
            }
        };
        // ACTION_SCREEN_OFF is only delivered to receivers registered at runtime like this one.
        // onDestroy unregisters it.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Opens the overlay each time the screen goes off while this service runs.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLockScreen();
        }
    };

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_OPEN_LOCK_SCREEN:
                    showLockScreen();
                    break;
                case ACTION_STOP_FOREGROUND:
                    stopSelf();
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Does nothing while an overlay is already attached, so repeated screen-off events do not
     * stack windows. The three steps must run in this order, because attachView needs both the
     * params and the inflated view.
     */
    private void showLockScreen() {
        if (windowManager == null && rootView == null) {
            initWindowParams();
            inflateView();
            attachView();
        }

    }

    /**
     * Before API 26 the overlay uses TYPE_SYSTEM_ERROR; from API 26, TYPE_APPLICATION_OVERLAY is
     * the type apps may use. The window fills the screen, never takes key focus and may show over
     * the keyguard.
     */
    private void initWindowParams() {
        int type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);
        // Forces the window to portrait whatever the device rotation.
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // On API 19 and later the status bar is drawn translucent over the overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        // An existing manager is kept; one is fetched only when none is held.
        if (windowManager == null) {
            windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        }
    }

    /**
     * Both the inflater and the root view are created lazily and reused if already present. The
     * layout is inflated with no parent because the WindowManager becomes its parent in
     * attachView.
     */
    private void inflateView() {
        if (layoutInflater == null)
            layoutInflater = (LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (rootView == null)
            rootView = layoutInflater.inflate(R.layout.activity_lock_screen, null);
    }

    /**
     * Adds the view, binds its children and starts the minute-tick receiver; isShowing is set only
     * after all of this succeeds. Any exception ends the service through the catch below.
     */
    private void attachView() {
        try {
            if (windowManager != null && rootView != null && layoutParams != null) {
                // This listener returns false, so the root view itself consumes no touch.
                rootView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

                // addView can throw when the window type is not permitted for the app; that lands
                // in the catch.
                windowManager.addView(rootView, layoutParams);
                bindViews();

                // ACTION_TIME_TICK arrives once a minute and also needs a runtime registration;
                // detach unregisters it.
                timeTickReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        updateTime();
                    }
                };
                registerReceiver(timeTickReceiver,
                        new IntentFilter(Intent.ACTION_TIME_TICK));

                isShowing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A window that was never added leaves onDestroy nothing to remove.
            if (rootView.getParent() == null)
                rootView = null;
            // Saves pref_cancel_enable_lock_screen as true, then stops the service.
            AppUtils.getPreferences(getApplicationContext()).edit().putBoolean("pref_cancel_enable_lock_screen", true).apply();
            stopSelf();
        }
    }

    private BroadcastReceiver timeTickReceiver;

    /**
     * Posted to the root view so the text changes run on the UI thread. The clock is read when the
     * runnable runs, not when the tick arrived.
     */
    private void updateTime() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                dateText.setText(dateFormat.format(now));
                timeText.setText(timeFormat.format(now));
            }
        });
    }

    /**
     * Returns true only when an overlay was attached and is now removed. A second call, such as
     * from onDestroy after a swipe dismissal, returns false and changes nothing. Clearing both
     * fields lets the next screen-off build a new overlay.
     */
    private boolean detachLockScreenView() {
        if (windowManager != null && rootView != null) {
            AppLog.debug("Lock Service detachLockScreenView()");
            if (timeTickReceiver != null) {
                unregisterReceiver(timeTickReceiver);
            }

            if (backgroundAnimation != null && backgroundAnimation.isRunning()) {
                backgroundAnimation.stop();
            }
            windowManager.removeView(rootView);
            rootView = null;
            windowManager = null;
            isShowing = false;
            return true;
        }
        return false;
    }

    /**
     * Must run after addView. It looks up every child from rootView and fills them at once, ending
     * with song info and the shuffle and repeat icons.
     */
    private void bindViews() {

        VisualizerMiniView visualizerView = rootView.findViewById(R.id.lockscreen_visual_line);
        // Hands the mini visualizer view to the shared VisualizerManager singleton.
        VisualizerManager.getInstance().attachView(visualizerView);

        slidingLayout = rootView.findViewById(R.id.sliding_layout);
        slidingLayout.setOnTouchListener(slideTouchListener);
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        backgroundImage = rootView.findViewById(R.id.bg_image);
        startBackgroundAnimation();

        titleText = rootView.findViewById(R.id.song_name);
        artistText = rootView.findViewById(R.id.artist_name);
        albumArtImage = rootView.findViewById(R.id.img_album_art);
        playPauseButton = rootView.findViewById(R.id.btn_play_pause);
        defaultArtImage = rootView.findViewById(R.id.img_default_art);
        dateText = rootView.findViewById(R.id.date);
        timeText = rootView.findViewById(R.id.time);
        shuffleButton = rootView.findViewById(R.id.btn_shuffle);
        repeatButton = rootView.findViewById(R.id.btn_repeat);

        // Weekday, month and day for the date line, and 24-hour hours and minutes for the time;
        // both use the default locale.
        dateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Fills the clock once now, since the first tick can be up to a minute away.
        updateTime();

        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        rootView.findViewById(R.id.btn_next).setOnClickListener(this);
        rootView.findViewById(R.id.btn_previous).setOnClickListener(this);

        updateSongInfo();
        updateShuffleIcon();
        updateRepeatIcon();

    }

    /**
     * Next, previous and play/pause are delegated to PlaybackControls. Play/pause picks play or
     * pause from PlayerState.isPaused at the moment of the tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                PlaybackControls.next(this);
                break;
            case R.id.btn_previous:
                PlaybackControls.previous(this);
                break;
            case R.id.btn_play_pause:
                if (PlayerState.isPaused) {
                    PlaybackControls.play(this);
                } else {
                    PlaybackControls.pause(this);
                }
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            default:
        }
    }

    /**
     * Flips shuffle in PlayerState, saves it under pref_shuffle and has PlayerState rebuild its
     * shuffle list, then redraws this icon and the widget.
     */
    private void toggleShuffle() {
        PlayerState.isShuffle = !PlayerState.isShuffle;
        preferences.edit().putBoolean("pref_shuffle", PlayerState.isShuffle).apply();
        PlayerState.updateShuffleList();

        updateShuffleIcon();
        notifyWidgetUpdate();
    }

    /**
     * Unlike the song and play/pause updates, this has no attachment check and needs shuffleButton
     * to be bound already.
     */
    public void updateShuffleIcon() {
        if (PlayerState.isShuffle) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle_blue_24dp);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_shuffle_white_24dp);
        }
    }

    /**
     * Same three-state mapping as the widget: both flags give repeat-one, repeatAll alone gives
     * repeat-all, and anything else is off.
     */
    private void updateRepeatIcon() {
        if (PlayerState.repeatOne && PlayerState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one_blue_24dp);
        } else if (PlayerState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_blue_24dp);
        } else {
            repeatButton.setImageResource(R.drawable.ic_repeat_white_24dp);
        }
    }

    /**
     * With repeatAll unset, only repeatAll becomes true. With repeatAll set and repeatOne unset,
     * both become true and PlaybackService gets message 10 with true. With both set, both clear
     * and it gets message 10 with false. Starting from both false: tap one sets repeatAll, tap two
     * adds repeatOne, tap three clears both. The flags are then saved and the widget redrawn.
     */
    private void toggleRepeat() {
        if (PlayerState.repeatAll) {
            if (PlayerState.repeatOne) {
                PlayerState.repeatAll = false;
                PlayerState.repeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_repeat_white_24dp);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, false));
            } else {
                PlayerState.repeatAll = true;
                PlayerState.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one_blue_24dp);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, true));
            }

        } else {

            PlayerState.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_blue_24dp);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_repeat_one", PlayerState.repeatOne);
        editor.putBoolean("pref_repeat_all", PlayerState.repeatAll);
        editor.apply();
        notifyWidgetUpdate();
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE explicitly to MusicWidgetProvider with every current widget
     * id. Its onUpdate then rebuilds each widget from the preferences just saved.
     */
    private void notifyWidgetUpdate() {
        ComponentName widget = new ComponentName(getApplicationContext(), MusicWidgetProvider.class);
        int[] widgetIds = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(widget);
        Intent intent = new Intent(getApplicationContext(), MusicWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Acts only while the overlay is attached. An empty song list shows the unknown strings and
     * leaves art and icon as they were; otherwise the song at PlayerState.currentPosition is
     * shown.
     */
    private void updateSongInfo() {
        if (windowManager != null && rootView != null) {
            if (PlayerState.songs.isEmpty()) {
                titleText.setText(R.string.song_unknown);
                artistText.setText(R.string.artist_unknown);
            } else {
                Song playingSong = PlayerState.songs.get(PlayerState.currentPosition);
                titleText.setText(playingSong.getTitle());
                artistText.setText(playingSong.getArtist());

                // The old art is cleared first, then the new art is loaded synchronously through
                // Universal Image Loader on the calling thread.
                albumArtImage.setImageBitmap(null);
                Bitmap albumArt = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(playingSong.getAlbumId()).toString());
                // With no art, the default-art view replaces the album image view, which stays
                // hidden until a bitmap is found.
                if (albumArt == null) {
                    defaultArtImage.setVisibility(View.VISIBLE);
                    albumArtImage.setVisibility(View.GONE);
                } else {
                    albumArtImage.setImageBitmap(albumArt);
                    defaultArtImage.setVisibility(View.GONE);
                    albumArtImage.setVisibility(View.VISIBLE);
                }

                updatePlayPauseIcon();
            }
        }
    }

    /**
     * Play icon when paused, pause icon otherwise; does nothing while no overlay is attached.
     */
    private void updatePlayPauseIcon() {
        if (windowManager != null && rootView != null) {
            if (PlayerState.isPaused) {
                playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
            }
        }
    }

    /**
     * Started here and stopped in detachLockScreenView.
     */
    private void startBackgroundAnimation() {
        // Installs the animation-list drawable as the background and starts it; the cast requires
        // that resource to be an AnimationDrawable.
        backgroundImage.setBackgroundResource(R.drawable.animation_lock_screen_bg);
        backgroundAnimation = (AnimationDrawable) backgroundImage.getBackground();
        backgroundAnimation.start();
    }

    // Snap back when released before a third of the screen width, otherwise slide out and dismiss
    private void slideTo(float fromX) {
        // Example on a 1080 px wide screen: the threshold is 360 by integer division. A release at
        // 300 animates back to 0; one at 400 slides to 1080 and then removes the overlay.
        if (fromX < screenWidth / 3) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(slidingLayout, "translationX", fromX, 0);
            animator.setDuration(300);
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(slidingLayout, "translationX", fromX, screenWidth);
            animator.setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Detach runs only after the slide-out finishes, so the view is not removed
                    // mid-animation.
                    detachLockScreenView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    /**
     * Clears the static handler first so no more messages reach this instance, then unregisters
     * screen-off and removes any overlay still attached.
     */
    @Override
    public void onDestroy() {

        AppLog.debug("Lock Service onDestroy()");
        handler = null;
        unregisterReceiver(screenOffReceiver);
        detachLockScreenView();
        super.onDestroy();
    }

    /**
     * Drags the sliding layout horizontally only, with its position held at 0 or more. On release,
     * slideTo decides from the final position whether to snap back or dismiss.
     */
    private View.OnTouchListener slideTouchListener = new View.OnTouchListener() {

        private float downX = 0;
        private float startX = 0;
        private float currentX = 0;
        private int deltaX = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Records the finger and layout positions at touch-down; moves are measured
                    // from these.
                    downX = event.getX();
                    startX = slidingLayout.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    deltaX = (int) (event.getRawX() - downX);
                    // Moves only while the layout is at or right of its origin. A position that
                    // would go below 0 is reset to 0, and currentX keeps the last tracked
                    // position.
                    if (slidingLayout.getX() >= 0) {
                        slidingLayout.setX((int) (startX + deltaX));
                        if (slidingLayout.getX() < 0) {
                            slidingLayout.setX(0);
                        }
                        currentX = slidingLayout.getX();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Reapplies the last tracked position and zeroes Y before animating from it.
                    // The fields are reset afterwards so the next gesture starts from zero.
                    slidingLayout.setX(currentX);
                    slidingLayout.setY(0);
                    slideTo(currentX);

                    downX = 0;
                    startX = 0;
                    deltaX = 0;
                    currentX = 0;
                    break;
            }
            // Returning true claims the gesture, so the MOVE and UP events keep arriving.
            return true;
        }
    };

    /**
     * Not bindable; it is driven only through start intents and the static handler.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
