package com.galdero.musicsad;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base of the background lookups behind the track-info dialog: it runs lookUp off the main thread
 * and turns any failure into StreamMetadata.empty(). Also reads the ID3v2 title of a track.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    static final int TIMEOUT_MS = 5000;

    /** Looks up the metadata for param; may throw on any failure. */
    abstract StreamMetadata lookUp(P param) throws Exception;

    @SafeVarargs
    @Override
    protected final StreamMetadata doInBackground(P... params) {
        try {
            StreamMetadata metadata = lookUp(params[0]);
            return metadata != null ? metadata : StreamMetadata.empty();
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }

    /** Opens a GET connection with the connect and read timeouts set. */
    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /**
     * Reads the title (TIT2, or TT2 in ID3v2.2) from the ID3v2 tag at the start of in, reading no
     * further than the tag; empty() when there is no tag or no title. Does not close in.
     */
    static StreamMetadata readId3Title(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        byte[] header = new byte[10];
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 2 || version > 4) {
            return StreamMetadata.empty();
        }
        int remaining = syncsafe(header, 6);
        if (version > 2 && (header[5] & 0x40) != 0) {
            // Extended header: v2.4 counts its own size field, v2.3 does not.
            byte[] size = new byte[4];
            data.readFully(size);
            int skip = version == 4 ? syncsafe(size, 0) - 4 : bigEndian(size, 0, 4);
            skipFully(data, skip);
            remaining -= 4 + skip;
        }
        int idLength = version == 2 ? 3 : 4;
        byte[] frame = new byte[version == 2 ? 6 : 10];
        while (remaining >= frame.length) {
            data.readFully(frame);
            remaining -= frame.length;
            if (frame[0] == 0) {
                break; // padding
            }
            int size = version == 4 ? syncsafe(frame, 4) : bigEndian(frame, idLength, idLength);
            if (size < 0 || size > remaining) {
                break;
            }
            String id = new String(frame, 0, idLength, StandardCharsets.ISO_8859_1);
            if (id.equals(version == 2 ? "TT2" : "TIT2")) {
                byte[] body = new byte[size];
                data.readFully(body);
                // A v2.4 data length indicator puts 4 bytes before the text.
                int offset = version == 4 && (frame[9] & 0x01) != 0 ? 4 : 0;
                String title = decodeText(body, offset);
                return title.length() > 0 ? new StreamMetadata(title) : StreamMetadata.empty();
            }
            skipFully(data, size);
            remaining -= size;
        }
        return StreamMetadata.empty();
    }

    /** Decodes a text frame body: an encoding byte, then the text, trailing NULs stripped. */
    private static String decodeText(byte[] body, int offset) {
        if (body.length <= offset) {
            return "";
        }
        Charset charset;
        switch (body[offset]) {
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
        }
        String text = new String(body, offset + 1, body.length - offset - 1, charset);
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == 0) {
            end--;
        }
        return text.substring(0, end);
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7F) << 21 | (b[at + 1] & 0x7F) << 14 | (b[at + 2] & 0x7F) << 7 | (b[at + 3] & 0x7F);
    }

    private static int bigEndian(byte[] b, int at, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (b[at + i] & 0xFF);
        }
        return value;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
