package com.dallavan.musicplayer.model;

/**
 * One line of the more-apps feed: its priority, title, package id, icon url and the raw line.
 */
public class MoreAppInfo {
    public int prio;
    public String title;
    public String id;
    public String iconUrl;
    public String raw;
}
