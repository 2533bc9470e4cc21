package com.dallavan.musicplayer.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.model.Song;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * App-wide helpers: preferences, intents to other apps, the custom wallpaper image and the song
 * rows of the media store.
 */
public class AppUtils {

    private static final String STORE_PAGE = "market://details?id=";

    /**
     * The custom wallpaper image in the app's files.
     */
    private static final String WALLPAPER_FILE = "wallpaper.jpg";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Picks an index in [0, size) from the string, the same one for the same string.
     */
    public static int getHashIndex(String input, int size) {
        return Math.abs(input.hashCode() % size);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app's page in the store app.
     */
    public static void openAppPage(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + packageName)));
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, STORE_PAGE + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }

    public static void sendEmail(Context context, String subject, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Shares a song file. Another app gets it through the media store's uri of the song, because
     * a file uri may not leave the app; the file uri is the fallback for a file the store lacks.
     */
    public static void shareFile(Context context, String path) {
        Uri uri = Uri.fromFile(new File(path));
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
            cursor.close();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The image at imagePath as a wallpaper as wide as the screen: stretched to the screen's
     * height, or with its own aspect when keepAspect is set. Throws when the image can't be read.
     */
    public static Bitmap createWallpaper(Context context, String imagePath, boolean keepAspect) throws IOException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap image = new BitmapDecoder(context).decode(imagePath, metrics.widthPixels);
        if (image == null) {
            throw new FileNotFoundException("Cannot decode " + imagePath);
        }
        int height = keepAspect ? Math.round((float) image.getHeight() * metrics.widthPixels / image.getWidth())
                : metrics.heightPixels;
        return Bitmap.createScaledBitmap(image, metrics.widthPixels, height, true);
    }

    /**
     * Stores the wallpaper in the app's files, where getCustomWallpaper reads it.
     */
    public static void saveWallpaper(Context context, Bitmap wallpaper) throws IOException {
        FileOutputStream out = context.openFileOutput(WALLPAPER_FILE, Context.MODE_PRIVATE);
        try {
            if (!wallpaper.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write the wallpaper");
            }
        } finally {
            out.close();
        }
    }

    /**
     * The wallpaper that saveWallpaper stored, or null when there is none.
     */
    public static Bitmap getCustomWallpaper(Context context) {
        File file = new File(context.getFilesDir(), WALLPAPER_FILE);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public static void removeFromMediaStore(Context context, long songId) {
        context.getContentResolver().delete(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId), null, null);
    }

    /**
     * Writes the song's title and path back to its media store row.
     */
    public static void updateMediaStore(Context context, Song song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        context.getContentResolver().update(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()), values, null, null);
    }

    /**
     * Makes the song the phone's ringtone. Returns true when it is set; false when the song is not
     * in the media store or the system refuses the setting.
     */
    public static boolean setAsRingtone(Context context, Song song) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            if (context.getContentResolver().update(uri, values, null, null) == 0) {
                return false;
            }
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        } catch (Exception e) {
            AppLog.error("Cannot set the ringtone: " + e);
            return false;
        }
    }
}
