package com.dallavan.musicplayer.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Changes the art of an album in the media store.
 */
public class ArtworkStore {

    /**
     * Saves the bitmap as an image file and makes it the album's art in the media store, so that
     * MediaLibrary.getAlbumArt and getAlbumArtUri serve it. The file lies in the app's external
     * files, which the media store can read. Returns false when either step fails.
     */
    public static boolean changeArtwork(Context context, Bitmap bitmap, long albumId) {
        File dir = context.getExternalFilesDir(null);
        if (bitmap == null || dir == null) {
            return false;
        }
        try {
            File file = new File(dir, "album_art_" + albumId + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return false;
                }
            } finally {
                out.close();
            }
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(MediaLibrary.getAlbumArtUri(albumId), null, null);
            ContentValues values = new ContentValues();
            values.put("album_id", albumId);
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            return resolver.insert(MediaLibrary.ALBUM_ART_URI, values) != null;
        } catch (Exception e) {
            AppLog.error("Cannot change the album art: " + e);
            return false;
        }
    }
}
