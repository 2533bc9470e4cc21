package com.dallavan.musicplayer.model;

/**
 * An artist of the device's media store.
 */
public class Artist {
    private long id;
    private String name;
    private int numberOfSongs;

    public Artist(long id, String name, int numberOfSongs) {
        this.id = id;
        this.name = name;
        this.numberOfSongs = numberOfSongs;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }
}
