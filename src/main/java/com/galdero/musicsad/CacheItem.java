package com.galdero.musicsad;

/**
 * One entry of the audio cache: the download state of a track URL and the file it is stored in.
 */
public class CacheItem {
    public enum DownloadState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public DownloadState state = DownloadState.NONE;
    public int size;
    public String path = "";
    public boolean complete;
    /** True for entries the cache sync may drop once their file is gone. */
    public boolean removable;

    /**
     * A fresh entry with no state, standing in for a URL the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
