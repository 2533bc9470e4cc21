/*
 * Holds a playlist's id, fixed at construction, and its name, which setName may change after the
 * playlist is made.
 */
package com.dallavan.musicplayer.model;

/**
 * A playlist of the device's media store.
 */
public class Playlist {
    private long id;
    private String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
