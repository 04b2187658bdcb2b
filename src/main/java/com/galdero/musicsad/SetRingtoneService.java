/*
 * Handles one request at a time on the IntentService worker thread. It picks the shared folder
 * from the ringtone type, builds a file name and a media-store row from the track title, copies
 * the track's bytes and sets the result as the default sound. From Android Q on, the row is
 * inserted first and filled through the content resolver, and it is removed again if the copy
 * fails. On older versions the file is written to the public folder first and then registered by
 * its path. Any IOException or SecurityException ends in the ERROR broadcast.
 */
package com.galdero.musicsad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track, from the app's assets or from its URL, into the shared ringtone, notification or
 * alarm folder, registers it with the media store and makes it the default sound of that type.
 * Answers with a RINGTONE_SET or an ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.galdero.musicsad.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.galdero.musicsad.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.galdero.musicsad.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.galdero.musicsad.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.galdero.musicsad.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.galdero.musicsad.SetRingtoneService.ERROR_MESSAGE";
    public static final String URI = "com.galdero.musicsad.SetRingtoneService.URI";

    private static final int TIMEOUT_MILLIS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // An absent type counts as a ringtone. Any type other than notification or alarm goes to
        // the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            if (item == null || !item.hasUrl()) {
                throw new IOException("No track to set");
            }
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // A null or empty title falls back to "sound".
            String title = item.title != null && item.title.length() > 0 ? item.title : "sound";
            // Every character other than a word character, space, dot or hyphen becomes an
            // underscore: "Rock/Roll: Live" becomes "Rock_Roll_ Live.mp3". The .mp3 ending and the
            // audio/mpeg type are used whatever the source format is.
            String fileName = title.replaceAll("[^\\w .-]", "_") + ".mp3";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For each of the three known types exactly one of these flags is true. For any other
            // type all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store names the file and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row exists before the copy starts, so a failed copy has to delete it again.
                uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    copy(open(item, folder), getContentResolver().openOutputStream(uri));
                }
                catch (IOException e) {
                    // Removes the half-filled entry from the media store, then rethrows so the
                    // failure still ends in the ERROR broadcast.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, the FileOutputStream below throws
                // FileNotFoundException, an IOException that ends in ERROR.
                dir.mkdirs();
                File file = new File(dir, fileName);
                // On this path the file is written before its media-store row exists, and it is
                // then registered through its absolute path in DATA.
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Writing the default sound can throw SecurityException, which the catch below turns
            // into the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent done = broadcast(RINGTONE_SET);
            done.putExtra(RINGTONE_TYPE, type);
            done.putExtra(URI, uri.toString());
            sendBroadcast(done);
        }
        catch (IOException | SecurityException e) {
            Intent error = broadcast(ERROR);
            // String.valueOf turns a null message into the text "null" instead of failing.
            error.putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
            sendBroadcast(error);
        }
    }

    private Uri insert(Uri contentUri, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(contentUri, values);
        // The resolver returns null when it rejects the row. Turning that into an IOException
        // sends it to the ERROR broadcast.
        if (uri == null) {
            throw new IOException("The media store did not accept the track");
        }
        return uri;
    }

    /**
     * An asset track lies in the playlist's asset folder; any other track is fetched from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder when one is given: folder "tracks"
            // with url "a.mp3" opens "tracks/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        int code = connection.getResponseCode();
        // Only 200 is accepted. Any other code, 204 or 206 included, disconnects and fails.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            // Both streams are closed even when a read or write fails, with the output closed
            // first.
            out.close();
            in.close();
        }
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // With CATEGORY_DEFAULT added, only receivers whose filters include that category match.
        // setPackage keeps delivery within this app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
