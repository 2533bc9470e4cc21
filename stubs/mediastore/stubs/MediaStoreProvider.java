/*
 * A plain stand-in for the device's media store (the "media" content provider), which Robolectric
 * lacks. It is compiled with the tests only, never into the app. It keeps the audio files, their
 * playlists and album art in SQLite, with just the tables, columns and uris that MediaLibrary,
 * AppUtils and ArtworkStore use; albums and artists are views grouped over the audio files.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Answers content://media/(external|internal)/audio/... : media[/id], albums, artists,
 * playlists[/id], playlists/id/members and albumart[/album id] (whose file openFile serves).
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 0, AUDIO_ID = 1, ALBUMS = 2, ARTISTS = 3, PLAYLISTS = 4,
            PLAYLIST_ID = 5, MEMBERS = 6, ALBUM_ART = 7, ALBUM_ART_ID = 8;

    /**
     * By uri kind: the table or view that queries read, the table that writes change, and the
     * column that the uri's number selects (null when it names none).
     */
    private static final String[] READ = {"audio", "audio", "albums", "artists", "playlists",
            "playlists", "playlist_songs", "album_art", "album_art"};
    private static final String[] WRITE = {"audio", "audio", null, null, "playlists", "playlists",
            "members", "album_art", "album_art"};
    private static final String[] KEY = {null, "_id", null, null, null, "_id", "playlist_id", null,
            "album_id"};

    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
                    + " album TEXT, album_id INTEGER, artist_id INTEGER, _data TEXT, _size INTEGER, duration INTEGER,"
                    + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0)",
            "CREATE VIEW albums AS SELECT album_id AS _id, album"
                    + " FROM audio GROUP BY album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist"
                    + " FROM audio GROUP BY artist_id",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
            "CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                    + " audio_id INTEGER, play_order INTEGER)",
            "CREATE VIEW playlist_songs AS SELECT members.*, title, artist, album, album_id, artist_id,"
                    + " _data, is_music FROM members JOIN audio ON audio._id = audio_id",
            "CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists"
                    + " BEGIN DELETE FROM members WHERE playlist_id = old._id; END",
            "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/audio/albumart", ALBUM_ART);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "mediastore.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int kind = kind(uri);
        return helper.getReadableDatabase().query(READ[kind], projection, where(uri, kind, selection),
                args(uri, kind, selectionArgs), null, null, sortOrder);
    }

    /**
     * A new audio file without album_id or artist_id gets the id that its album or artist name
     * already has, or the next free one. Returns the uri of the new row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int kind = kind(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        if (kind == AUDIO) {
            fillId(db, values, "album", "album_id");
            fillId(db, values, "artist", "artist_id");
        } else if (kind == MEMBERS) {
            values.put("playlist_id", uri.getPathSegments().get(3));
        } else if (kind != PLAYLISTS && kind != ALBUM_ART) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        long id = db.insertWithOnConflict(WRITE[kind], null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int kind = kind(uri);
        return helper.getWritableDatabase().update(writeTable(uri, kind), values, where(uri, kind, selection),
                args(uri, kind, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int kind = kind(uri);
        return helper.getWritableDatabase().delete(writeTable(uri, kind), where(uri, kind, selection),
                args(uri, kind, selectionArgs));
    }

    /**
     * Opens the file of an audio row or of an album's art.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        if (cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        cursor.close();
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int kind(Uri uri) {
        int kind = MATCHER.match(uri);
        if (kind < 0) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return kind;
    }

    private static String writeTable(Uri uri, int kind) {
        if (WRITE[kind] == null) {
            throw new UnsupportedOperationException("Cannot change " + uri);
        }
        return WRITE[kind];
    }

    /**
     * The selection, narrowed to the row or playlist that the uri's number names.
     */
    private static String where(Uri uri, int kind, String selection) {
        if (KEY[kind] == null) {
            return selection;
        }
        return KEY[kind] + " = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    /**
     * The selection's arguments, after the uri's number (as in external/audio/media/NUMBER) when
     * where() added it.
     */
    private static String[] args(Uri uri, int kind, String[] selectionArgs) {
        if (KEY[kind] == null) {
            return selectionArgs;
        }
        String number = uri.getPathSegments().get(3);
        if (selectionArgs == null) {
            return new String[]{number};
        }
        String[] all = new String[selectionArgs.length + 1];
        all[0] = number;
        System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }

    private static void fillId(SQLiteDatabase db, ContentValues values, String nameColumn, String idColumn) {
        if (values.containsKey(idColumn)) {
            return;
        }
        // A file without the name, such as a ringtone without an album, joins the others without it.
        String name = values.getAsString(nameColumn);
        Cursor cursor = db.query("audio", new String[]{idColumn}, nameColumn + (name == null ? " IS NULL" : " = ?"),
                name == null ? null : new String[]{name}, null, null, null, "1");
        long id = cursor.moveToFirst() ? cursor.getLong(0)
                : DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", null);
        cursor.close();
        values.put(idColumn, id);
    }
}
