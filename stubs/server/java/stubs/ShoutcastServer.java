package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio's Shoutcast server, for the tests and the start: a small HTTP server on
 * 127.0.0.1 that serves the files of one folder under /files/.
 */
public class ShoutcastServer {
    public static final int DEFAULT_PORT = 8765;

    private final File filesDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Bytes a second at which /files/ are sent, as over a slow network; 0 sends at once. */
    public volatile int filesBytesPerSecond;

    public ShoutcastServer(int port, File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::serveFile);
        server.setExecutor(executor);
    }

    public ShoutcastServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring("/files/".length());
        final File file = new File(filesDir, name);
        if (name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody();
             InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (filesBytesPerSecond > 0) sleep(1000L * read / filesBytesPerSecond);
            }
        }
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** Serves stubs/server/files (or the folder given second) on the port given first. */
    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final File dir = new File(args.length > 1 ? args[1] : "stubs/server/files");
        new ShoutcastServer(port, dir).start();
        System.out.println("Stand-in server on 127.0.0.1:" + port + " serving " + dir);
    }
}
