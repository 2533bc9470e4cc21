/*
 * Robolectric tests of the settings screen. Each test starts the app with MainScreen.start, opens
 * settings from the drawer, then clicks buttons and picks dialog rows through MainScreen's
 * helpers. It checks both what was written to the preferences and what the screen shows.
 */
package com.dallavan.musicplayer.fragment;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static com.dallavan.musicplayer.fragment.MainScreen.choose;
import static com.dallavan.musicplayer.fragment.MainScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, opened from the drawer: language, history count, about, feedback and the cloud tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void languageAndHistoryAreSavedAndShown() throws Exception {
        MainActivity main = MainScreen.start();
        MainScreen.openSettings(main);
        // Nothing has been chosen yet, so 50 is the history count the screen shows by default.
        assertEquals("50", text(main, R.id.tv_history_count));

        click(main, R.id.btn_language);
        // Row 1 of the language dialog stores the code "de" and shows a toast saying the UI
        // language changes.
        choose(1);
        assertEquals("de", MainScreen.prefs().getString("pref_language", null));
        assertEquals(main.getString(R.string.msg_change_ui_language), ShadowToast.getTextOfLatestToast());
        click(main, R.id.btn_history);
        // Row 0 of the history dialog maps to a count of 10.
        choose(0);
        // The default of 0 given to getInt makes a missing key fail the assertion rather than
        // pass.
        assertEquals(10, MainScreen.prefs().getInt("pref_num_of_song_history", 0));

        // Opened again, the screen reads both from the preferences.
        main.getSupportFragmentManager().popBackStack();
        MainScreen.openSettings(main);
        // The language label shows the locale's display name in the current default locale, not
        // the stored code "de".
        assertEquals(new Locale("de").getDisplayLanguage(), text(main, R.id.tv_language));
        assertEquals("10", text(main, R.id.tv_history_count));
    }

    @Test
    public void aboutFeedbackAndCloudTabs() throws Exception {
        MainActivity main = MainScreen.start();
        MainScreen.openSettings(main);

        click(main, R.id.btn_about);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The about dialog's message is the version label, a colon and the version name 1.0.
        assertEquals(main.getString(R.string.version) + ": 1.0", message.getText().toString());

        click(main, R.id.btn_feedback);
        // Feedback starts a chooser, and the actual mail intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // ACTION_SENDTO with a mailto URI addresses the support mailbox, and the subject is the
        // app's name.
        assertEquals("mailto:support@app.example", mail.getDataString());
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The cloud button puts MusicTabsFragment into main_container, replacing settings.
        click(main, R.id.btn_cloud);
        Fragment cloud = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(cloud instanceof MusicTabsFragment);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.music_wallpaper), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.tab_artists), tabs.getTabAt(1).getText());
        // The wallpaper tab comes first and its grid holds 12 built-in wallpapers.
        assertEquals(12, ((RecyclerView) main.findViewById(R.id.rv_wallpapers)).getAdapter().getItemCount());
        tabs.getTabAt(1).select();
        MainScreen.idle();
        // Selecting the second tab moves the ViewPager to page 1. The idle before the check lets
        // the page change settle.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        // The pages are child fragments of the tabs fragment, so index 1 of its child manager is
        // the artists page.
        assertTrue(cloud.getChildFragmentManager().getFragments().get(1) instanceof ArtistListFragment);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
