// Stand-in for the sample stream's server on this machine: serves /remote.ogg, the endless live /stream and its SHOUTcast status page /7.html.
package com.dalmerix.songs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SampleServer {
    /** The most streams served at once. */
    static final int LIMIT = 32;

    private final int port;
    private final byte[] audio;
    private final String title;
    /** Kbit/s: the Vorbis nominal bitrate of the file, 128 when it has none. */
    private final int kbps;
    private final Set<String> clients = new HashSet<>();
    private int open, peak;
    private HttpServer server;
    private ExecutorService executor;

    public SampleServer(int port, File file) throws IOException {
        this.port = port;
        audio = Files.readAllBytes(file.toPath());
        title = file.getName().replaceFirst("\\.[^.]*$", "");
        int bps = 0;
        for (int i = 0; i + 27 < audio.length && i < 4096; i++) {
            // The identification header: 0x01 "vorbis", version, channels, rate, max, nominal bitrate.
            if (audio[i] == 1 && new String(audio, i + 1, 6, StandardCharsets.ISO_8859_1).equals("vorbis")) {
                bps = (audio[i + 20] & 0xff) | (audio[i + 21] & 0xff) << 8 | (audio[i + 22] & 0xff) << 16 | audio[i + 23] << 24;
                break;
            }
        }
        kbps = bps >= 1000 ? bps / 1000 : 128;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/remote.ogg", x -> send(x, 200, "audio/ogg", audio));
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", x -> send(x, 200, "text/html", status().getBytes(StandardCharsets.UTF_8)));
        server.setExecutor(executor = Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Current listeners, status (1 online), peak, max, unique listeners, bitrate, song title. */
    synchronized String status() {
        // Stream status here is always 1, whereas a SHOUTcast server reports 0 when no source is
        // connected.
        return "<html><body>" + open + ",1," + peak + "," + LIMIT + "," + clients.size() + "," + kbps + "," + title
                + "</body></html>";
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Loops the file at its bitrate while the client reads; counted as an open stream meanwhile. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (open >= LIMIT) {
                send(exchange, 503, "text/plain", new byte[0]);
                return;
            }
            peak = Math.max(peak, ++open);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            int chunk = kbps * 1000 / 8 / 4;
            for (int at = 0; ; ) {
                int n = Math.min(chunk, audio.length - at);
                out.write(audio, at, n);
                out.flush();
                at = (at + n) % audio.length;
                Thread.sleep(n * 8L / kbps);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the server stops.
        } finally {
            synchronized (this) {
                open--;
            }
            exchange.close();
        }
    }

    /** Arguments: port (8765) and the file (the app's sample asset). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File file = new File(args.length > 1 ? args[1] : "src/main/assets/Audio294168/playlist_776024_591227_294168/sample.ogg");
        new SampleServer(port, file).start();
        System.out.println("Sample server on http://localhost:" + port + "/ (stream, remote.ogg, 7.html)");
    }
}
