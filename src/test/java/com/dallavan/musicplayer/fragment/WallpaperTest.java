/*
 * Robolectric tests of wallpapers, run in native graphics mode so decoded bitmaps hold real pixels
 * and can be compared. Both tests reach the cloud tabs through openWallpapers. A built-in
 * wallpaper is picked by clicking the grid. A picked image goes through pick, which fakes the
 * image chooser's result and answers the type dialog. Each test then checks the saved preferences
 * and the bitmaps on the main screen's two wallpaper views and the player background.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.TestMedia;
import com.dallavan.musicplayer.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.dallavan.musicplayer.fragment.MainScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wallpapers, from Settings' cloud tabs: a built-in one, and a picked image stretched or kept in
 * aspect, shown on the main screen and the player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    @Test
    public void builtInWallpaperIsApplied() throws Exception {
        MainActivity main = openWallpapers(MainScreen.start());
        RecyclerView grid = main.findViewById(R.id.rv_wallpapers);
        // Grid position 1 holds w_2, so both the drawable id and position 1 are saved.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        MainScreen.idle();

        assertEquals(R.drawable.w_2, MainScreen.prefs().getInt("pref_wallpaper", -1));
        assertEquals(1, MainScreen.prefs().getInt("pref_wallpaper_pos", -1));
        // Decoded from the same resource, so sameAs compares the shown bitmaps pixel by pixel.
        Bitmap w2 = BitmapFactory.decodeResource(main.getResources(), R.drawable.w_2);
        for (int id : new int[]{R.id.top_wallpaper, R.id.bottom_wallpaper, R.id.playerBackground}) {
            assertTrue(bitmap(main, id).sameAs(w2));
        }
    }

    @Test
    public void pickedImageIsStretchedOrKeptInAspect() throws Exception {
        MainActivity main = MainScreen.start();
        // A 200 by 100 red image, whose 2:1 aspect makes the kept-aspect height half the screen
        // width.
        File image = TestMedia.writeImage(new File(main.getCacheDir(), "photo.png"), 200, 100, Color.RED);
        DisplayMetrics screen = main.getResources().getDisplayMetrics();

        // Type 0 stretches the image over the screen, type 1 keeps its aspect.
        int[] heights = {screen.heightPixels, screen.widthPixels / 2};
        // For example, on a 320 px wide screen type 0 gives 320 by the screen height, and type 1
        // gives 320 by 160.
        for (int type = 0; type < 2; type++) {
            pick(openWallpapers(main), Uri.fromFile(image), type);
            // A picked image saves 0 in pref_wallpaper instead of a drawable id.
            assertEquals(0, MainScreen.prefs().getInt("pref_wallpaper", -1));
            for (int id : new int[]{R.id.top_wallpaper, R.id.bottom_wallpaper, R.id.playerBackground}) {
                Bitmap shown = bitmap(main, id);
                assertEquals(screen.widthPixels, shown.getWidth());
                assertEquals(heights[type], shown.getHeight());
                // The loose bounds allow for colour shifts from scaling while still requiring red.
                assertTrue(Color.red(shown.getPixel(10, 10)) > 240 && Color.green(shown.getPixel(10, 10)) < 15);
            }
        }
        // The player shows it again at the next start.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A newly built MainActivity loads the saved image. The last type used was 1, so its
        // height is half the width.
        assertEquals(heights[1], bitmap(again, R.id.playerBackground).getHeight());

        // An image that can't be read is reported, and the wallpaper stays.
        pick(openWallpapers(main), Uri.fromFile(new File(main.getCacheDir(), "missing.png")), 0);
        // The unreadable file gives the action_failed toast, and the views keep the earlier type-1
        // image.
        assertEquals(main.getString(R.string.action_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(heights[1], bitmap(main, R.id.top_wallpaper).getHeight());
    }

    private static MainActivity openWallpapers(MainActivity main) {
        MainScreen.openSettings(main);
        // The click idles, so the cloud tabs are in place when the caller uses the activity.
        click(main, R.id.btn_cloud);
        return main;
    }

    /** The add button, the picker's result and the type dialog; waits for the task to end. */
    private static void pick(MainActivity main, Uri uri, int type) throws Exception {
        click(main, R.id.btn_add_wallpaper);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The add button starts a chooser for any image type, and its result is delivered back
        // with the file URI as the picker would.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        MainScreen.idle();
        // The type dialog appears only after the result arrives, and its row picks stretch (0) or
        // keep aspect (1).
        MainScreen.choose(type);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 500 rounds of 20 ms real sleep plus 500 ms of looper time. The loop ends
        // without failing if the progress dialog never closes, so the later assertions then fail
        // instead.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(20);
            MainScreen.idle();
        }
    }

    private static Bitmap bitmap(MainActivity main, int id) {
        // The cast requires each view to hold a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap();
    }
}
