package com.dallavan.musicplayer.model;

/**
 * An artist of the device's media store.
 */
public class Artist {
    private long id;
    private String name;

    public Artist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
