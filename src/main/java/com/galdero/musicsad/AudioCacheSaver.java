package com.galdero.musicsad;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map given in AUDIO_CACHE to the app file named by FILENAME and
 * broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioCacheMap map = intent.getParcelableExtra("com.galdero.musicsad.extra.AUDIO_CACHE");
        final String filename = intent.getStringExtra("com.galdero.musicsad.extra.FILENAME");
        String result = "SAVED";
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.galdero.musicsad.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.galdero.musicsad.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
