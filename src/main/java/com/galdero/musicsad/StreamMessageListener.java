package com.galdero.musicsad;

/**
 * Receives, on the main thread, the title tag read from a track (StreamMetadata.empty() when none).
 */
public interface StreamMessageListener {
    void onStreamMessageAvailable(StreamMetadata metadata);
}
