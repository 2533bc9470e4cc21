/*
 * Tests the ringtone editor from both ends. The first test adds one song, opens its menu in the
 * songs list and picks the third entry. It checks the intent that entry starts, then builds the
 * editor from that same intent. Saving an empty range shows a toast and keeps the editor open;
 * saving a real range finishes with RESULT_OK and leaves a ringtone row whose file holds the cut
 * bytes. The second test gives the editor a file that does not exist and expects a toast and a
 * finish.
 */
package com.dallavan.ringdroid;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.TestMedia;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.util.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ringtone editor, opened from the song menu's "Cut ringtone".
 */
@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void songMenuOpensEditorThatRefusesEmptyRangeAndSavesPartAsRingtone() throws Exception {
        TestMedia.register();
        TestMedia.addSong("Morning Light", "Anna Berg", "First Steps", 180000);
        MainActivity main = TestMedia.openMain();
        String path = PlayerState.songs.get(0).getPath();
        Fragment nowPlaying = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
        // position 0 is the songs page.
        Fragment songsPage = nowPlaying.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.nowPlayingPager + ":0");
        RecyclerView list = songsPage.getView().findViewById(R.id.recycler_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemMenu).performClick();
        // Runs the posted work on the main looper so the song menu dialog is showing before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the third menu entry; the intent asserted below proves it opens the editor.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records the started intent instead of launching it, so the editor is built
        // by hand from it below.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(path, edit.getStringExtra("file_name"));
        // The default is true, so this fails if the extra is missing as well as if it is true.
        assertFalse(edit.getBooleanExtra("was_get_content_intent", true));

        // setup() takes the editor through create, start and resume so its views are laid out and
        // usable.
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup().get();
        assertEquals("Morning Light.mp3", ((TextView) editor.findViewById(R.id.file_name)).getText().toString());
        SeekBar start = editor.findViewById(R.id.start_bar);
        SeekBar end = editor.findViewById(R.id.end_bar);
        start.setProgress(60000);
        // Equal start and end positions give a range of zero length.
        end.setProgress(60000);
        editor.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.ringdroid_empty_range), ShadowToast.getTextOfLatestToast());
        // The refusal only warns; the editor stays open for another try.
        assertFalse(editor.isFinishing());

        // The first half of the song: two of its four bytes.
        start.setProgress(0);
        end.setProgress(90000);
        editor.findViewById(R.id.save_button).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.IS_RINGTONE + " != 0", null, null);
        assertTrue(cursor.moveToFirst());
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(cursor.getString(0)).toPath()));
        cursor.close();
    }

    @Test
    public void unreadableFileIsRefused() {
        Intent intent = new Intent(app, RingdroidEditActivity.class)
                .putExtra("file_name", new File(app.getFilesDir(), "missing.mp3").getPath());
        // Only create() is run, because the toast and finish are expected to happen by then.
        Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent).create().get();
        assertEquals(app.getString(R.string.ringdroid_cannot_read), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }
}
