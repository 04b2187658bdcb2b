package com.galdero.musicsad;

/**
 * What a track-info lookup found: a live stream's listener statistics and the title it is playing,
 * or the title tag of a file (counts zero). empty() stands for "nothing found".
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String title;

    StreamMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                   int maxListeners, int bitrate, String title) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title != null ? title : "";
    }

    /** A file's title with no stream statistics. */
    StreamMetadata(String title) {
        this(0, 0, 0, 0, 0, 0, title);
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
