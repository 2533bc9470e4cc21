/*
 * Runs SplashActivity under Robolectric through both outcomes of the storage permission request.
 * When the permissions are granted and the saved language is "FR", the test polls the looper until
 * the splash starts its next activity. It then checks the locale, the loaded songs, the init
 * intent sent to PlaybackService, and that the splash finishes. When they are refused, refuse
 * drives the DexterActivity that the splash starts, denies both permissions and returns the
 * explanation dialog. That dialog's buttons lead to the app's settings screen, then to a second
 * request, or to finishing.
 */
package com.dallavan.musicplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.TestMedia;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.PlayerState;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash: saved language, storage permission, library load and the way on to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, before any test changes the JVM-wide default, so
     * tearDown can put it back.
     */
    private final Locale systemLocale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        TestMedia.register();
        // 180000 ms is a three-minute song; it becomes the only entry that the library load reads.
        TestMedia.addSong("Morning Light", "Anna Berg", "First Steps", 180000);
    }

    @After
    public void tearDown() {
        // Locale.setDefault affects the whole JVM, so without this restore later tests would run
        // in French.
        Locale.setDefault(systemLocale);
    }

    @Test
    public void grantedAppliesLanguageLoadsLibraryInitsPlayerAndOpensMain() throws Exception {
        // commit() writes synchronously, so the language is stored before the splash reads it; the
        // stored "FR" is expected to come back as language "fr".
        AppUtils.getPreferences(app).edit().putString("pref_language", "FR").commit();
        // Granting both storage permissions up front keeps the splash off the refusal path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", splash.getResources().getConfiguration().locale.getLanguage());

        ShadowActivity shadow = shadowOf(splash);
        Intent next = null;
        // Each turn sleeps 30 ms for background work and advances the looper clock by 100 ms, so
        // delayed posts fall due; it stops at the first started activity or after 500 turns.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadow.getNextStartedActivity();
        }
        // PlayerState.songs is static, and its first entry is the song that setUp added.
        assertEquals("Morning Light", PlayerState.songs.get(0).getTitle());
        // Robolectric only records started services, so the init request is read from that record.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), service.getComponent().getClassName());
        assertEquals("action_init_player", service.getAction());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The ad stand-in never loads, so nothing but MainActivity opens, and the splash closes.
        assertNull(shadow.getNextStartedActivity());
        // The splash finishes after handing over to MainActivity.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedExplainsThenSettingsReturnAsksAgainAndCancelFinishes() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = refuse(splash);
        assertEquals(app.getString(R.string.core_permission_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button opens the app's own details screen for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The result that comes back is matched to this request by the code 1111.
        assertEquals(1111, settings.requestCode);

        // Back from the settings screen, still refused: the permission is asked for again.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The cancelled result reaches the splash, which starts a new Dexter request; that request
        // is refused again.
        dialog = refuse(splash);
        assertFalse(splash.isFinishing());
        // The negative button on the second explanation finishes the splash.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    /**
     * Refuses the permission request that the splash started; returns the dialog that follows.
     */
    private AlertDialog refuse(Activity splash) {
        // The splash asks through Dexter, which shows up as a started DexterActivity; the test
        // builds that activity itself so it can answer.
        Intent request = shadowOf(splash).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        // The system's permission prompt, which Robolectric records as a started activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dexter).getNextStartedActivityForResult().intent.getAction());
        // One DENIED result for each of the two permissions asked.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Whichever dialog came last, which here is the explanation shown after the refusal.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
