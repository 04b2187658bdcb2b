package com.galdero.musicsad;

/**
 * How a track is played: a file streamed or played whole, or a live stream that has no end.
 */
public enum PlayerType {
    STREAM,
    LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
