/*
 * Drives MainActivity under Robolectric through its drawer items, the Back key, a UiHandler built
 * with no activity, and the four more-apps cards. setUp registers TestMedia and creates the
 * playback service before each test builds its own activity. The helpers click a view and then
 * drain the main looper, so fragment transactions and dialogs posted by the click exist before the
 * asserts read them. The cache test writes moreApp.txt before the activity starts. The feed test
 * instead starts a local HttpServer, keeps it in a field so tearDown can stop it, and afterwards
 * reads back the file the activity wrote.
 */
package com.dallavan.musicplayer.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.TestMedia;
import com.dallavan.musicplayer.fragment.NowPlayingFragment;
import com.dallavan.musicplayer.fragment.SettingsFragment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's drawer: its menu, Back and the more-apps cards.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * CARDS and TITLES run in parallel: index i of each is the card and its title view for the
     * same slot, and assertCards walks both with one index, so the two arrays must keep the same
     * order.
     */
    private static final int[] CARDS = {R.id.more_app_card1, R.id.more_app_card2, R.id.more_app_card3, R.id.more_app_card4};
    private static final int[] TITLES = {R.id.more_app_title1, R.id.more_app_title2, R.id.more_app_title3, R.id.more_app_title4};

    /**
     * Shared by the tests to read strings and to reach the files directory that holds moreApp.txt.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by serve; it stays null in tests that never serve, which is why tearDown checks it.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        TestMedia.register();
        TestMedia.createPlaybackService();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for open exchanges, which frees port 80
            // for the next test that serves.
            server.stop(0);
        }
    }

    @Test
    public void drawerMenuOpensSettingsStoreShareMailAboutAndQuits() {
        // setup() takes the activity through create, start and resume, so the drawer views exist
        // and can be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.menu_settings);
        // This only holds because click idles the looper, which commits the replacement of the
        // container's fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SettingsFragment);

        click(main, R.id.menu_rate_app);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.dallavan.musicplayer", rate.getDataString());

        click(main, R.id.menu_share_app);
        // The started intent carries the share intent as its EXTRA_INTENT, as a chooser does, so
        // the action and text are read from that inner intent.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.dallavan.musicplayer"));

        click(main, R.id.menu_contact_us);
        // Contact also arrives wrapped, and the inner SENDTO intent holds the mail address as its
        // data.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());

        click(main, R.id.menu_about);
        assertEquals("Version: 1.0", message((AlertDialog) ShadowDialog.getLatestDialog()));

        click(main, R.id.menu_quit);
        // Quit shows a DialogFragment found by its tag, not a plain dialog; its dialog then gets
        // the same exit check that Back leads to.
        DialogFragment quit = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("quit_dialog");
        confirmsExit(main, (AlertDialog) quit.getDialog());
    }

    @Test
    public void messageAfterTheActivityIsCollectedIsDropped() {
        // With a null activity, message 12 must be dropped without throwing; the test passes
        // simply by returning.
        new MainActivity.UiHandler(null).handleMessage(Message.obtain(null, 12));
    }

    @Test
    public void backPopsThenAsksBeforeExit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.menu_settings);
        // The first Back pops Settings off the back stack, and idling runs the pop before the
        // container is checked.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof NowPlayingFragment);

        // With nothing left to pop, the second Back asks to exit instead of finishing at once.
        main.onBackPressed();
        confirmsExit(main, (AlertDialog) ShadowDialog.getLatestDialog());
    }

    /**
     * The dialog asks whether to exit, and its OK finishes the activity.
     */
    private void confirmsExit(MainActivity main, AlertDialog dialog) {
        assertEquals(app.getString(R.string.exit_app), message(dialog));
        // Checked before the click, so that the finish can only come from OK.
        assertFalse(main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void cachedFileFillsCardsAtStart() throws Exception {
        // Mode 0 is MODE_PRIVATE. The file holds one JSON object per line, and the cards follow
        // it: prio 9 in card 1, prio 5 in card 2, cards 3 and 4 gone.
        FileOutputStream out = app.openFileOutput("moreApp.txt", 0);
        out.write(("{\"prio\": 9, \"title\": \"Radio Tuner\", \"id\": \"com.example.radiotuner\", \"icon_url\": \"\"}\n"
                + "{\"prio\": 5, \"title\": \"Sound Meter\", \"id\": \"com.example.soundmeter\", \"icon_url\": \"\"}").getBytes());
        out.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertCards(main, "Radio Tuner", "Sound Meter");
    }

    /**
     * The sample feed, then a broken line and one more app: this app (prio 7) and the installed
     * Podcast Shelf (8) are left out, Metronome (1) is the fifth and is cut.
     */
    @Test
    public void downloadedFeedIsFilteredSortedCutShownAndCached() throws Exception {
        // The served feed is the stubs file plus a cut-off line and Alarm Clock (prio 6), which
        // the titles below expect between Radio Tuner (9) and Sound Meter (5).
        serve(new String(Files.readAllBytes(Paths.get("stubs/moreapps/musicplayer.txt")))
                + "{\"prio\": 4, \"title\": \n"
                + "{\"prio\": 6, \"title\": \"Alarm Clock\", \"id\": \"com.example.alarmclock\", \"icon_url\": \"\"}\n");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.podcastshelf";
        // Registers Podcast Shelf with the package manager, so it counts as installed for the
        // filter.
        shadowOf(app.getPackageManager()).installPackage(installed);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = main.findViewById(R.id.more_app_card1);
        // The download happens off the main thread, so this polls up to 500 times, 30 ms apart
        // (about 15 s), and idles each time so a posted result can show the cards.
        for (int i = 0; i < 500 && card.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String[] titles = {"Radio Tuner", "Alarm Clock", "Sound Meter", "Voice Notes"};
        assertCards(main, titles);
        // Tapping card 1 opens the store page of that card's app id.
        card.performClick();
        assertEquals("market://details?id=com.example.radiotuner", shadowOf(main).getNextStartedActivity().getDataString());

        // The cache keeps exactly the four shown apps, one JSON line each, in card order; that is
        // the format cachedFileFillsCardsAtStart writes before a start.
        String[] cached = new String(Files.readAllBytes(new File(app.getFilesDir(), "moreApp.txt").toPath())).split("\n");
        assertEquals(4, cached.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], new JSONObject(cached[i]).getString("title"));
        }
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling after the click runs anything the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Slots past the given titles must be GONE: with two titles, cards 1 and 2 are VISIBLE and
     * show those titles, while cards 3 and 4 are GONE.
     */
    private static void assertCards(MainActivity main, String... titles) {
        for (int i = 0; i < 4; i++) {
            assertEquals(i < titles.length ? View.VISIBLE : View.GONE, main.findViewById(CARDS[i]).getVisibility());
            if (i < titles.length) {
                assertEquals(titles[i], ((TextView) main.findViewById(TITLES[i])).getText().toString());
            }
        }
    }

    /**
     * Serves http://moreapps.example/musicplayer.txt (the tests' hosts file maps it here).
     */
    private void serve(final String feed) throws IOException {
        // Binds loopback port 80; a backlog of 0 lets the system choose the default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/musicplayer.txt", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = feed.getBytes();
                // The length is counted in bytes of the encoded feed, not in characters, so the
                // fixed-length response matches the body written next.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                // Closing the response body ends the exchange.
                out.close();
            }
        });
        server.start();
    }
}
