package com.galdero.musicsad;

/**
 * Artist, album and year of a track, as a lookup found them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
