/*
 * Tests the lock-screen player: turning it on in Settings, the LockService overlay that a
 * SCREEN_OFF broadcast adds to the window manager, its playback buttons and swipe to dismiss, and
 * what happens when READ_PHONE_STATE is denied or overlay drawing is withdrawn. The helpers
 * statically imported from MainScreen start the main screen and supply the app, the preferences,
 * clicks and the list of started services. switchOn opens Settings, allows overlay drawing and
 * optionally grants phone state before tapping the switch. Robolectric only records started
 * services, so startLockService builds LockService from the last start intent recorded for it.
 * screenOff finds the overlay among the window manager's views by a view id found inside the
 * overlay.
 */
package com.dallavan.musicplayer.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.service.LockService;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.PlayerState;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.dallavan.musicplayer.fragment.MainScreen.app;
import static com.dallavan.musicplayer.fragment.MainScreen.click;
import static com.dallavan.musicplayer.fragment.MainScreen.prefs;
import static com.dallavan.musicplayer.fragment.MainScreen.startedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock-screen player: Settings' switch starts LockService, whose overlay opens
 * when the screen goes off.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Test
    public void overlayShowsAndControlsPlayback() throws Exception {
        MainActivity main = MainScreen.start();
        click(main, R.id.btn_mini_play);
        startedServices();
        switchOn(main, true);
        assertTrue(prefs().getBoolean("pref_enable_lock_screen", false));
        // Built after the switch, from the start intent the switch sent, so the service runs as
        // Settings asked.
        ServiceController<LockService> lock = startLockService();

        // The clock is read before the overlay opens and again after, so the shown "date time"
        // still matches if a minute turns over in between.
        SimpleDateFormat clock = new SimpleDateFormat("EEE, MMM dd HH:mm");
        String before = clock.format(new Date());
        View overlay = screenOff();
        assertTrue(LockService.isShowing);
        int flags = ((WindowManager.LayoutParams) overlay.getLayoutParams()).flags;
        // Masking with the flag leaves the flag itself only if it is set, so the overlay is shown
        // above the keyguard.
        assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        assertEquals("Morning Light", text(overlay, R.id.song_name));
        assertEquals("Anna Berg", text(overlay, R.id.artist_name));
        String shown = text(overlay, R.id.date) + " " + text(overlay, R.id.time);
        assertTrue(shown.equals(before) || shown.equals(clock.format(new Date())));

        // Each button must start the service with its action, and the overlay's title follows the
        // move to the next and back to the previous song.
        tap(overlay, R.id.btn_play_pause, AppConstants.ACTION_PAUSE);
        assertTrue(PlayerState.isPaused);
        tap(overlay, R.id.btn_next, AppConstants.ACTION_NEXT);
        assertEquals("Night Drive", text(overlay, R.id.song_name));
        tap(overlay, R.id.btn_previous, AppConstants.ACTION_PREVIOUS);
        assertEquals("Morning Light", text(overlay, R.id.song_name));

        // Clearing first makes the shuffle's widget update the first broadcast in the list.
        shadowOf(app()).clearBroadcastIntents();
        overlay.findViewById(R.id.btn_shuffle).performClick();
        assertTrue(PlayerState.isShuffle && prefs().getBoolean("pref_shuffle", false));
        Intent widget = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(MusicWidgetProvider.class.getName(), widget.getComponent().getClassName());
        // Repeat goes off -> all -> one -> off.
        for (boolean[] step : new boolean[][]{{true, false}, {true, true}, {false, false}}) {
            overlay.findViewById(R.id.btn_repeat).performClick();
            assertEquals(step[0], prefs().getBoolean("pref_repeat_all", false));
            assertEquals(step[1], prefs().getBoolean("pref_repeat_one", false));
        }

        // A swipe short of a third of the width springs back; a longer one removes the overlay.
        int width = overlay.getResources().getDisplayMetrics().widthPixels;
        swipe(overlay, width / 4);
        assertTrue(LockService.isShowing);
        swipe(overlay, width / 2);
        // The overlay must also be gone from the window manager, not just flagged as hidden.
        assertFalse(LockService.isShowing || windows().getViews().contains(overlay));

        // Turning the switch off clears the preference and stops LockService; destroy() then does
        // what the system would do.
        click(main, R.id.btn_lock_screen_control);
        assertFalse(prefs().getBoolean("pref_enable_lock_screen", true));
        assertEquals(LockService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        lock.destroy();
    }

    @Test
    public void deniedPhoneStateStillTurnsItOn() throws Exception {
        MainActivity main = MainScreen.start();
        switchOn(main, false);
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        // With phone state not granted, the switch asks Dexter for READ_PHONE_STATE alone.
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        MainScreen.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("If you do not grant this permission"));
        // The denial only shows a warning toast; the switch stays on, and LockService still
        // starts.
        assertTrue(((SwitchCompat) main.findViewById(R.id.switch_lock_screen_control)).isChecked());
        startLockService().destroy();
    }

    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void refusedOverlayCancelsTheLockScreen() throws Exception {
        MainActivity main = MainScreen.start();
        switchOn(main, true);
        ServiceController<LockService> lock = startLockService();

        // The user withdraws the overlay permission in the system's settings.
        ShadowSettings.setCanDrawOverlays(false);
        // The refusing shadow throws on addView, so no overlay view is found.
        assertNull(screenOff());
        // The service records the cancel in preferences and stops itself.
        assertTrue(prefs().getBoolean("pref_cancel_enable_lock_screen", false));
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
        lock.destroy();

        // Popping leaves Settings, so switchOn opens it again and the switch reads the cancel
        // flag.
        main.getSupportFragmentManager().popBackStack();
        switchOn(main, true);
        assertEquals(main.getString(R.string.msg_need_to_unlock_screen_first), ShadowToast.getTextOfLatestToast());
        // With the cancel flag set, the switch asks the user to unlock first and stays off.
        assertFalse(((SwitchCompat) main.findViewById(R.id.switch_lock_screen_control)).isChecked());
    }

    /** The system refuses an overlay window to an app that may not draw over others. */
    @Implements(WindowManagerImpl.class)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only application-overlay windows are refused, and only while overlay drawing is not
            // allowed; other windows go through to the normal shadow.
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && !Settings.canDrawOverlays(RuntimeEnvironment.getApplication())) {
                throw new WindowManager.BadTokenException("permission denied for window type 2038");
            }
            super.addView(view, params);
        }
    }

    /** Settings' lock switch, tapped with the overlay permission. */
    private static void switchOn(MainActivity main, boolean phoneState) {
        MainScreen.openSettings(main);
        // Overlay drawing is allowed before each tap, so the refusal test can withdraw it later.
        ShadowSettings.setCanDrawOverlays(true);
        if (phoneState) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        click(main, R.id.btn_lock_screen_control);
    }

    /** Settings' start of LockService, run as the system runs it. */
    private static ServiceController<LockService> startLockService() {
        Intent start = null;
        // The loop keeps the last matching intent, so an earlier start of LockService is ignored.
        for (Intent intent : startedServices()) {
            if (intent.getComponent().getClassName().equals(LockService.class.getName())) {
                start = intent;
            }
        }
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, after onCreate.
        return Robolectric.buildService(LockService.class, start).create().startCommand(0, 1);
    }

    /** The overlay that the screen going off opens, or null. */
    private static View screenOff() {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        MainScreen.idle();
        for (View view : windows().getViews()) {
            // lockscreen_visual_line sits inside the overlay's layout, so it singles out the
            // overlay among the open windows.
            if (view.findViewById(R.id.lockscreen_visual_line) != null) {
                return view;
            }
        }
        return null;
    }

    /** A playback button: the service gets the action, and the overlay its messages. */
    private static void tap(View overlay, int id, String action) {
        overlay.findViewById(id).performClick();
        boolean sent = false;
        for (Intent intent : startedServices()) {
            // Any matching intent among the started services counts, not just the latest.
            sent |= action.equals(intent.getAction());
        }
        assertTrue(sent);
    }

    private static void swipe(View overlay, int distance) {
        View layout = overlay.findViewById(R.id.sliding_layout);
        long now = SystemClock.uptimeMillis();
        // One move takes the finger from x 0 to the given distance at a fixed y of 5, all within
        // one gesture time.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 5, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, distance, 5, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, distance, 5, 0));
        MainScreen.idle();
    }

    private static ShadowWindowManagerImpl windows() {
        // Shadow.extract returns the Robolectric shadow of the window service, which lists the
        // views added to it.
        return Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }
}
