package com.dallavan.musicplayer.listener;

/**
 * Told the position of the row that was picked: a wallpaper in the wallpaper grid, or the song to
 * play in a song list.
 */
public interface WallpaperSelectListener {
    void onWallpaperSelected(int position);
}
