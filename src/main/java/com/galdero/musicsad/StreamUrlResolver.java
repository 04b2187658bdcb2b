package com.galdero.musicsad;

/**
 * Holds the callback through which a stream URL lookup reports its metadata and resolved URL.
 */
public final class StreamUrlResolver {
    private StreamUrlResolver() {
    }

    public interface Listener {
        void onMetadata(StreamMetadata streamMeta);

        void onUrlResult(String url, int type);
    }
}
