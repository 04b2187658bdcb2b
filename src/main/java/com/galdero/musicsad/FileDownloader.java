/*
 * Downloads one URL into a file for each queued intent, on the IntentService worker thread, and
 * reports progress to this app through broadcasts. onStartCommand runs on the main thread and
 * records a cancelled URL in the volatile field, which the copy loop reads between buffers.
 * onHandleIntent checks the overwrite flag, the HTTP status and the refused MIME types before it
 * copies any bytes. Every outcome goes out through send().
 */
package com.galdero.musicsad;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, broadcasting DOWNLOADING when it starts
 * and then DOWNLOADED, CANCELLED or ERROR; a download that does not complete leaves no file. The
 * CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.galdero.musicsad.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.galdero.musicsad.FileDownloader.broadcast.";
    private static final String EXTRA = "com.galdero.musicsad.extra.";

    /** Set on the main thread by CANCEL, checked by the copy loop on the worker thread. */
    private volatile String cancelledUrl;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel for a URL whose download has not started yet is cleared when that download
        // begins, so only a running download is stopped.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUrl = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        // CANCEL is queued as well, and ignored by onHandleIntent, so the service still stops
        // once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        final String to = intent.getStringExtra(EXTRA + "TO_PATH");
        final File target = new File(to);
        // Without OVERWRITE, an existing file is reported as DOWNLOADED at once, with no network
        // request.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            sendDownloaded(intent, from, to);
            return;
        }
        // A cancel left over from an earlier download must not stop this one.
        cancelledUrl = null;
        send(new Intent(BROADCAST + "DOWNLOADING").putExtra(EXTRA + "FROM_URI", from).putExtra(EXTRA + "TO_PATH", to));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // Allows 15 s to connect and 30 s between reads. A timeout surfaces as an IOException,
            // which the catch below reports as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int status = connection.getResponseCode();
            // Any 4xx or 5xx status ends here, before the target file is opened, so no file is
            // left behind. The finally block still disconnects.
            if (status >= 400) {
                sendError(from, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mime : unacceptable) {
                    // This is a prefix match: an entry "text/" refuses "text/html; charset=utf-8".
                    if (type.startsWith(mime)) {
                        sendError(from, type);
                        return;
                    }
                }
            }
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so a cancel stops the copy
                    // within one buffer of up to 8192 bytes. The bytes already written are deleted
                    // below.
                    if (from.equals(cancelledUrl)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed before the target is deleted or reported as downloaded.
                out.close();
                in.close();
            }
            if (cancelled) {
                target.delete();
                send(new Intent(BROADCAST + "CANCELLED").putExtra(EXTRA + "FROM_URI", from));
            } else {
                sendDownloaded(intent, from, to);
            }
        } catch (IOException e) {
            // Any I/O failure, timeouts included, deletes the partial file. If the file was never
            // created, the delete does nothing.
            target.delete();
            sendError(from, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendDownloaded(Intent request, String from, String to) {
        // AUTOPLAY is carried over from the request, and is false when the request has none.
        send(new Intent(BROADCAST + "DOWNLOADED").putExtra(EXTRA + "FROM_URI", from).putExtra(EXTRA + "TO_PATH", to)
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
    }

    private void sendError(String from, String detail) {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "FROM_URI", from)
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, detail)));
    }

    private void send(Intent intent) {
        // With CATEGORY_DEFAULT added, only receivers whose filters include that category match.
        // setPackage limits delivery to this app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
