package com.galdero.musicsad;

/**
 * Access to the audio cache: one CacheItem per track URL, and the folder the downloads go to.
 */
public interface CacheHandle {
    CacheItem getItem(String filename);

    String getCachePath();

    void setListener(AudioCacheListener listener);

    void setSize(String filename, int size);

    void setSizeAndState(String filename, int size, CacheItem.DownloadState state);

    void setState(String filename, CacheItem.DownloadState state);

    void setPath(String filename, String path);

    void setComplete(String filename, boolean complete);

    boolean contains(String filename);

    boolean isCached(String filename);

    CacheItem.DownloadState getState(String filename);

    String getPath(String filename);

    String getFileName(String filename);

    String getTempPath(String filename);

    /**
     * Told of every state set on an entry.
     */
    interface AudioCacheListener {
        void onStateChanged(String filename, CacheItem.DownloadState state);
    }
}
