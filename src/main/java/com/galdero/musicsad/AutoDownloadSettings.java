package com.galdero.musicsad;

/**
 * Whether tracks are downloaded into the audio cache.
 */
public final class AutoDownloadSettings {
    /** On for this app. */
    static boolean enabled = true;

    private AutoDownloadSettings() {
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
