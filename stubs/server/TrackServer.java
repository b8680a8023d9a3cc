/*
 * Stand-in for the web server of the app's remote tracks and for the SHOUTcast server of its live
 * stream: a small HTTP server on 127.0.0.1 that serves /tracks/<name>.wav or .mp3 and the live
 * /stream as one second of silence (a WAV file), SHOUTcast's status page /7.html, and 404 for any
 * other path. Start it by hand with: java -cp target/classes server.TrackServer [port] (default 8089).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TrackServer {
    private final HttpServer server;

    /**
     * @param port port on 127.0.0.1, or 0 for any free one.
     */
    public TrackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        TrackServer trackServer = new TrackServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        trackServer.start();
        System.out.println("Serving http://127.0.0.1:" + trackServer.getPort() + "/tracks/<name>.wav");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.matches("/tracks/[^/]+\\.(wav|mp3)") || path.equals("/stream") ? silence() : null;
        if (path.equals("/7.html")) {
            // SHOUTcast's status page: current listeners, stream status, peak listeners, most
            // listeners, unique listeners, bitrate and the song now playing
            byte[] page = "<html><body>3,1,5,100,4,128,Stub Band - Quiet Song</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        } else if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    // One second of 16-bit mono PCM silence at 8 kHz, in a WAV file.
    static byte[] silence() {
        int dataSize = 16000;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return wav.array();
    }
}
