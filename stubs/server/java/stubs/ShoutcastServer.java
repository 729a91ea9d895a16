package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio's Shoutcast server, for the tests and the start: a small HTTP server on
 * 127.0.0.1 that serves the files of one folder under /files/, and besides them
 * <ul>
 * <li>/stream: a live MP3 stream with ICY headers. It plays the songs below in a loop on one clock,
 * so a listener joins wherever the broadcast is; the server counts the listeners connected.</li>
 * <li>/7.html: the Shoutcast status page, computed from that live state:
 * {@code <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.</li>
 * <li>/files/ song files made at start-up (silent MP3 frames behind an ID3v2.3 tag with title,
 * artist, album, year and genre) and /files/stations.m3u, a playlist of the stream and the songs.
 * A file of the same name in the folder comes first.</li>
 * </ul>
 * The audio is silence: valid MPEG-1 Layer III frames with no sound in them.
 */
public class ShoutcastServer {
    public static final int DEFAULT_PORT = 8765;

    private final File filesDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Bytes a second at which /files/ are sent, as over a slow network; 0 sends at once. */
    public volatile int filesBytesPerSecond;

    /** The stream's bitrate in kbit/s: 128 kbit/s, 44100 Hz mono MPEG-1 Layer III frames. */
    public static final int BITRATE = 128;
    /** A frame of silence: its header, then zeroed side info and no main data. */
    private static final byte[] SILENT_FRAME = new byte[144 * BITRATE * 1000 / 44100];
    private static final double FRAMES_PER_SECOND = 44100 / 1152.0;
    private static final int SONG_SECONDS = 30;
    /** The songs the stream plays in turn: file name, title, artist, album, year, genre. */
    private static final String[][] SONGS = {
            {"song1.mp3", "Morning Loop", "The Stand-ins", "Loopback Sessions", "2019", "Ambient"},
            {"song2.mp3", "Port 8765", "The Stand-ins", "Loopback Sessions", "2019", "Electronic"},
            {"song3.mp3", "Quiet Carrier", "Null Signal", "Silent Frames", "2021", "Ambient"},
    };
    /** The number of listeners the status page gives as the most the server takes. */
    public volatile int maxListeners = 32;

    private final Map<String, byte[]> songFiles = new HashMap<>();
    private final long startNanos = System.nanoTime();
    /** Listeners connected now, counted by client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
        SILENT_FRAME[2] = (byte) 0x90; // 128 kbit/s, 44100 Hz, no padding
        SILENT_FRAME[3] = (byte) 0xC0; // mono
    }

    public ShoutcastServer(int port, File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        for (String[] song : SONGS) {
            songFiles.put(song[0], songFile(song));
        }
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
        final byte[] made = name.equals("stations.m3u") ? playlist() : songFiles.get(name);
        if (name.contains("..") || (!file.isFile() && made == null)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, file.isFile() ? file.length() : made.length);
        try (OutputStream out = exchange.getResponseBody();
             InputStream in = file.isFile() ? new FileInputStream(file) : new ByteArrayInputStream(made)) {
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (filesBytesPerSecond > 0) sleep(1000L * read / filesBytesPerSecond);
            }
        }
    }

    /**
     * Sends the broadcast from where it is now, a second ahead so a player can start at once, then
     * keeps pace with the clock until the listener leaves or the server stops.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        final Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "audio/mpeg");
        headers.set("icy-name", "Sixty Radio stand-in");
        headers.set("icy-genre", "Ambient");
        headers.set("icy-br", String.valueOf(BITRATE));
        headers.set("icy-pub", "0");
        // No icy-metaint header is sent and no StreamTitle metadata is woven into the audio, even
        // if the client asks for it with Icy-MetaData: 1, unlike a Shoutcast server; the song
        // title is given only on /7.html.
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            listeners.merge(address, 1, Integer::sum);
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            for (long frame = frameNow(); ; sleep(100)) {
                for (final long ahead = frameNow() + (long) FRAMES_PER_SECOND; frame < ahead; frame++) {
                    out.write(SILENT_FRAME);
                }
                out.flush();
            }
        } catch (IOException e) {
            // The listener left, or the server stopped.
        } finally {
            synchronized (this) {
                listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
                currentListeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        final String status;
        synchronized (this) {
            // The second field, the stream status, is always 1 here, whereas a Shoutcast server
            // gives 0 while no source is connected.
            status = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + listeners.size() + "," + BITRATE + "," + songPlaying();
        }
        final byte[] page = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /** "Artist - Title" of the song the stream plays now. */
    public String songPlaying() {
        final String[] song = SONGS[(int) (frameNow() / songFrames() % SONGS.length)];
        return song[2] + " - " + song[1];
    }

    private long frameNow() {
        return (long) ((System.nanoTime() - startNanos) / 1e9 * FRAMES_PER_SECOND);
    }

    private static long songFrames() {
        return (long) (SONG_SECONDS * FRAMES_PER_SECOND);
    }

    /** The stream and the songs, as an extended M3U playlist. */
    private byte[] playlist() {
        final StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXTINF:-1,Sixty Radio stand-in\n")
                .append(url("/stream")).append('\n');
        for (String[] song : SONGS) {
            m3u.append("#EXTINF:").append(SONG_SECONDS).append(',').append(song[2]).append(" - ")
                    .append(song[1]).append('\n').append(url("/files/" + song[0])).append('\n');
        }
        return m3u.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** An ID3v2.3 tag with the song's title, artist, album, year and genre, then its audio. */
    private static byte[] songFile(String[] song) {
        final ByteArrayOutputStream frames = new ByteArrayOutputStream();
        final String[] ids = {"TIT2", "TPE1", "TALB", "TYER", "TCON"};
        for (int i = 0; i < ids.length; i++) {
            final byte[] text = song[i + 1].getBytes(StandardCharsets.ISO_8859_1);
            frames.writeBytes(ids[i].getBytes(StandardCharsets.ISO_8859_1));
            frames.writeBytes(bigEndian(text.length + 1, 6)); // size, no flags
            frames.write(0); // ISO-8859-1 text
            frames.writeBytes(text);
        }
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0});
        final int size = frames.size();
        file.writeBytes(new byte[]{(byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F),
                (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
        file.writeBytes(frames.toByteArray());
        for (long i = songFrames(); i > 0; i--) {
            file.writeBytes(SILENT_FRAME);
        }
        return file.toByteArray();
    }

    /** value's 4 bytes, most significant first, then zeros up to length. */
    private static byte[] bigEndian(int value, int length) {
        final byte[] bytes = new byte[length];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (value >> (24 - 8 * i));
        }
        return bytes;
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
        final ShoutcastServer server = new ShoutcastServer(port, dir).start();
        System.out.println("Stand-in server on 127.0.0.1:" + port + " serving " + dir);
        System.out.println("Stream " + server.url("/stream") + ", status " + server.url("/7.html")
                + ", playlist " + server.url("/files/stations.m3u"));
    }
}
