/*
 * Fetches the /7.html status page from the stream's own server and turns its comma-separated
 * statistics line into StreamMetadata. lookUp runs inside TrackInfoTask.doInBackground, so any
 * exception it throws, a non-numeric field included, becomes StreamMetadata.empty(). onPostExecute
 * then hands whatever came back to the listener on the main thread.
 */
package com.galdero.musicsad;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from its server's SHOUTcast v1 page /7.html
 * (CURRENT,ONLINE,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE) and hands them to the listener.
 */
public class ShoutcastLookupTask extends TrackInfoTask<String> {
    private static final int MAX_PAGE = 8192;
    /**
     * Case-insensitive and dot-all, so tags in any case and a body spanning lines both match; the
     * greedy group runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("(?is)<body>(.*)</body>");

    public interface ShoutcastListener {
        void onShoutcastDataRetrieved(StreamMetadata metadata);
    }

    private final ShoutcastListener listener;

    public ShoutcastLookupTask(ShoutcastListener listener) {
        this.listener = listener;
    }

    @Override
    StreamMetadata lookUp(String streamUrl) throws Exception {
        URL url = new URL(streamUrl);
        // Keeps only the protocol, host and port of the stream URL; its path and query are
        // replaced by /7.html.
        HttpURLConnection connection = open(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html"));
        // SHOUTcast v1 answers /7.html only to browsers; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            // At most MAX_PAGE bytes are read; a longer page is cut off, and if that loses </body>
            // the match below fails and the result is empty.
            byte[] page = new byte[MAX_PAGE];
            int length = 0;
            InputStream in = connection.getInputStream();
            for (int n; length < MAX_PAGE && (n = in.read(page, length, MAX_PAGE - length)) > 0; ) {
                length += n;
            }
            Matcher body = BODY.matcher(new String(page, 0, length, StandardCharsets.UTF_8));
            if (!body.find()) {
                return StreamMetadata.empty();
            }
            // The song title is everything after the sixth comma.
            String[] f = body.group(1).trim().split(",", 7);
            // The split limit of 7 keeps commas inside the title, so "12,1,30,100,25,128,Artist,
            // Song" gives seven fields with f[6] "Artist, Song"; fewer than seven means the body
            // is not a statistics line.
            if (f.length < 7) {
                return StreamMetadata.empty();
            }
            // The page order is CURRENT, ONLINE, PEAK, MAX, UNIQUE, BITRATE, but the constructor
            // takes online, current, unique, peak, max, bitrate, hence the shuffled indexes.
            return new StreamMetadata(number(f[1]), number(f[0]), number(f[4]), number(f[2]),
                    number(f[3]), number(f[5]), f[6].trim());
        } finally {
            connection.disconnect();
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onShoutcastDataRetrieved(metadata);
    }
}
