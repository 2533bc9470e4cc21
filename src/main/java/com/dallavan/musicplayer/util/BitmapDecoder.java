package com.dallavan.musicplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files no wider than they are needed, so that large photos fit in memory.
 */
public class BitmapDecoder {

    /**
     * The context is not needed to read a file; the constructor keeps its callers' form.
     */
    public BitmapDecoder(Context context) {
    }

    /**
     * The image at path, scaled down to reqWidthPx wide with its aspect kept (a narrower image
     * keeps its size); null when the file can't be decoded.
     */
    public Bitmap decode(String path, int reqWidthPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The largest power of two that still leaves the image at least reqWidthPx wide.
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidthPx) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || bitmap.getWidth() <= reqWidthPx) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, reqWidthPx,
                Math.round((float) bitmap.getHeight() * reqWidthPx / bitmap.getWidth()), true);
    }
}
