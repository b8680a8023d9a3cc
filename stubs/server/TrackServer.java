/*
 * Stand-in for the web server of the app's remote tracks and for the SHOUTcast server of its live
 * stream: a small HTTP server on 127.0.0.1 that serves the files of a folder as /tracks/<name>,
 * streams one MP3 file of that folder as the live /stream for as long as a listener stays, answers
 * SHOUTcast's status page /7.html from what it is doing, and 404 for anything else. The most
 * listeners it allows at once is the setting -DmaxListeners (100 when unset). Start it by hand with:
 * java -cp target/classes server.TrackServer <port> <folder> <stream file of the folder>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackServer {
    // Layer III bitrates in kbps by the frame header's bitrate index, for MPEG 1 and MPEG 2 / 2.5
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final File streamFile;
    private final int maxListeners = Integer.getInteger("maxListeners", 100);
    // the address of each open /stream connection, and the most there were at once
    private final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private int peakListeners;

    /**
     * @param port port on 127.0.0.1, or 0 for any free one.
     * @param folder the folder whose files are served as /tracks/<name>.
     * @param streamName the MP3 file of the folder that /stream plays.
     */
    public TrackServer(int port, File folder, String streamName) throws IOException {
        this.folder = folder;
        this.streamFile = new File(folder, streamName);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // a listener of the stream holds its thread as long as it stays
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    TrackServer.this.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static void main(String[] args) throws IOException {
        TrackServer trackServer = new TrackServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        trackServer.start();
        System.out.println("Serving http://127.0.0.1:" + trackServer.getPort() + "/tracks/<name> from " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File track = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (path.equals("/7.html")) {
            send(exchange, "text/html", statusPage().getBytes("UTF-8"));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.matches("/tracks/[^/]+") && track.isFile()) {
            String type = URLConnection.guessContentTypeFromName(track.getName());
            send(exchange, type != null ? type : "application/octet-stream", Files.readAllBytes(track.toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    // SHOUTcast's status page: current listeners, stream status, peak listeners, most listeners,
    // unique listeners, bitrate and the song now playing
    private synchronized String statusPage() throws IOException {
        String song = streamFile.getName().replaceFirst("\\.[^.]*$", "");
        return "<html><body>" + listeners.size() + "," + (streamFile.isFile() ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + new HashSet<InetAddress>(listeners).size() + "," + bitrate() + "," + song
                + "</body></html>";
    }

    // Sends the stream file over and over, at its bitrate, until the listener goes or the server stops.
    private void stream(HttpExchange exchange) throws IOException {
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        byte[] audio = Files.readAllBytes(streamFile.toPath());
        // a quarter of a second of audio at a time
        int chunk = Math.max(1, bitrate() * 1000 / 8 / 4);
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int offset = 0, count; ; offset = (offset + count) % audio.length) {
                count = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, count);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went, or the server stops
        } finally {
            synchronized (this) {
                listeners.remove(listener);
            }
        }
    }

    // The bitrate in kbps of the stream file's first MPEG audio frame, after its ID3v2 tag if any.
    private int bitrate() throws IOException {
        byte[] audio = Files.readAllBytes(streamFile.toPath());
        int start = 0;
        if (audio.length > 10 && audio[0] == 'I' && audio[1] == 'D' && audio[2] == '3')
            start = 10 + ((audio[6] & 0x7f) << 21 | (audio[7] & 0x7f) << 14 | (audio[8] & 0x7f) << 7 | (audio[9] & 0x7f));
        for (int i = start; i + 2 < audio.length; i++) {
            if ((audio[i] & 0xff) == 0xff && (audio[i + 1] & 0xe0) == 0xe0 && (audio[i + 2] & 0xf0) != 0xf0) {
                boolean mpeg1 = (audio[i + 1] & 0x18) == 0x18;
                return (mpeg1 ? MPEG1_BITRATES : MPEG2_BITRATES)[(audio[i + 2] & 0xf0) >> 4];
            }
        }
        return 0;
    }
}
