package com.galdero.musicsad;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v2 title of a remote track from the start of its URL, and hands it to the listener.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final StreamMessageListener listener;

    public StreamInfoTask(StreamMessageListener listener) {
        this.listener = listener;
    }

    @Override
    StreamMetadata lookUp(String url) throws Exception {
        HttpURLConnection connection = open(new URL(url));
        try {
            return readId3Title(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onStreamMessageAvailable(metadata);
    }
}
