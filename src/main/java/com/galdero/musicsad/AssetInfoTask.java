package com.galdero.musicsad;

import android.content.res.AssetFileDescriptor;

import java.io.InputStream;

/**
 * Reads the ID3v2 title of an asset track, and hands it to the listener. Closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final StreamMessageListener listener;

    public AssetInfoTask(StreamMessageListener listener) {
        this.listener = listener;
    }

    @Override
    StreamMetadata lookUp(AssetFileDescriptor fd) throws Exception {
        InputStream in = fd.createInputStream();
        try {
            return readId3Title(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onStreamMessageAvailable(metadata);
    }
}
