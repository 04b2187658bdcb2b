package com.galdero.musicsad;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from the app file named by FILENAME and broadcasts LOADED with the
 * map in AUDIO_CACHE, or ERROR when the file exists but can't be read. A file that does not exist
 * yet is an empty cache: LOADED carries a new, empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.galdero.musicsad.extra.FILENAME");
        final Intent broadcast = new Intent();
        try {
            if (getFileStreamPath(filename).exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    broadcast.putExtra("com.galdero.musicsad.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
                } finally {
                    in.close();
                }
            } else {
                broadcast.putExtra("com.galdero.musicsad.extra.AUDIO_CACHE", new AudioCacheMap());
            }
            broadcast.setAction("com.galdero.musicsad.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | IllegalArgumentException e) {
            broadcast.setAction("com.galdero.musicsad.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.galdero.musicsad.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
