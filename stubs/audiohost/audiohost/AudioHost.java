// Stand-in for the audio host the track URLs point at (a plain HTTP server on 127.0.0.1), not the real service.
package audiohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioHost {
    public static final int MAX_LISTENERS = 100;
    public static final int BITRATE = 128;
    public static final String LIVE_SONG = "Live Loop Song";
    static final int FRAME_LEN = 417;
    static final int FRAME_COUNT = 40;

    private final HttpServer server;
    private final ExecutorService pool;
    private final Set<String> seen = new HashSet<>();
    private int current;
    private int peak;

    private AudioHost(HttpServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    public static AudioHost start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "audio-host");
            t.setDaemon(true);
            return t;
        });
        AudioHost host = new AudioHost(server, pool);
        server.createContext("/", host::handle);
        server.setExecutor(pool);
        server.start();
        return host;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** One silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, 417 bytes. */
    static byte[] frame() {
        byte[] f = new byte[FRAME_LEN];
        f[0] = (byte) 0xFF; f[1] = (byte) 0xFB; f[2] = (byte) 0x90; f[3] = (byte) 0x64;
        return f;
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = t.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(size >>> 24); out.write(size >>> 16); out.write(size >>> 8); out.write(size);
        out.write(0); out.write(0); // flags
        out.write(0);               // ISO-8859-1 encoding
        out.write(t, 0, t.length);
    }

    /** Deterministic MP3: ID3v2.3 tag (TIT2 title, TPE1 "Audio Host") then silent frames. */
    public static byte[] mp3(String title) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", title);
        textFrame(frames, "TPE1", "Audio Host");
        int n = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('I'); out.write('D'); out.write('3');
        out.write(3); out.write(0); out.write(0); // v2.3.0, no flags
        out.write((n >>> 21) & 0x7F); out.write((n >>> 14) & 0x7F); out.write((n >>> 7) & 0x7F); out.write(n & 0x7F);
        out.write(frames.toByteArray(), 0, n);
        byte[] f = frame();
        for (int i = 0; i < FRAME_COUNT; i++) {
            out.write(f, 0, f.length);
        }
        return out.toByteArray();
    }

    synchronized String stats() {
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + seen.size() + "," + BITRATE + "," + LIVE_SONG;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            boolean head = "HEAD".equals(method);
            if (!head && !"GET".equals(method)) {
                send(ex, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8), false);
            } else if (path.equals("/track2.mp3")) {
                send(ex, 200, "audio/mpeg", mp3("Remote Track Tag"), head);
            } else if (path.equals("/live")) {
                live(ex, head);
            } else if (path.equals("/7.html")) {
                String body = "<html><body>" + stats() + "</body></html>";
                send(ex, 200, "text/html", body.getBytes(StandardCharsets.UTF_8), head);
            } else if (path.equals("/page.html")) {
                String body = "<html><head><title>Not audio</title></head><body><p>This is a web page, not a track.</p></body></html>\n";
                send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), head);
            } else {
                send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8), head);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, boolean head) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void live(HttpExchange ex, boolean head) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", "Audio Host Live");
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        if (head) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            seen.add(String.valueOf(ex.getRemoteAddress()));
        }
        byte[] batch = new byte[FRAME_LEN * 4]; // 4 frames of ~26 ms each
        byte[] f = frame();
        for (int i = 0; i < 4; i++) {
            System.arraycopy(f, 0, batch, i * FRAME_LEN, FRAME_LEN);
        }
        try {
            ex.sendResponseHeaders(200, 0); // chunked
            OutputStream out = ex.getResponseBody();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(batch);
                out.flush();
                Thread.sleep(104);
            }
        } catch (IOException | InterruptedException gone) {
            // client disconnected or host stopped
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("--write-mp3")) {
            Files.write(Paths.get(args[2]), mp3(args[1]));
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        AudioHost host = start(port);
        System.out.println("audio host on http://127.0.0.1:" + host.port());
        Thread.currentThread().join();
    }
}
