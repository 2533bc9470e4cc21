/*
 * Holds one song's media store id, text and album id; the title and path can change in place, the
 * rest are fixed at construction.
 */
package com.dallavan.musicplayer.model;

/**
 * A song of the device's media store.
 */
public class Song {
    /**
     * PlaybackService compares this with preparedSongId, where -1 means none, and QueueFragment
     * finds queue songs by it.
     */
    private long id;
    private String title;
    private String artist;
    private String album;
    private long albumId;
    /**
     * The file that PlaybackService.prepare gives to the MediaPlayer.
     */
    private String path;

    public Song(long id, String title, String artist, String album, long albumId, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
