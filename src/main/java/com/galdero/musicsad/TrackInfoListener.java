package com.galdero.musicsad;

/**
 * Receives the result of a track lookup (null when nothing was found).
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
