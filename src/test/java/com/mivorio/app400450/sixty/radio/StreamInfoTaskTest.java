/*
 * Tests StreamInfoTask, which reads a stream server's status page and reports it either as
 * TrackMetadata or as an error code with the stream URL. Two servers back the tests. The
 * ShoutcastServer, serving stubs/server/files, reports real listener counts. A bare JDK HttpServer
 * answers /7.html with whatever the page field holds, so any page text can be fed in. lookUp runs
 * the task, waits up to 10 s for it, then drains the main looper so the listener has been called
 * before the assertions.
 */
package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private ShoutcastServer shoutcast;
    /** Another server, whose /7.html answers with page. */
    private HttpServer other;
    private String page;
    private String otherStream;

    private TrackMetadata resolved;
    private String failedUrl;
    private int errorCode;

    @Before
    public void setUp() throws Exception {
        shoutcast = new ShoutcastServer(0, new File("stubs/server/files")).start();
        // Loopback only; port 0 picks a free port, and backlog 0 takes the system default.
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/7.html", exchange -> {
            // Sent as ISO-8859-1 with an exact Content-Length.
            final byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        // The stream path itself is never served. The task reaches /7.html on this host and port,
        // since that is the only content the server answers.
        otherStream = "http://127.0.0.1:" + other.getAddress().getPort() + "/live;stream.mp3";
    }

    @After
    public void tearDown() {
        shoutcast.stop();
        other.stop(0);
    }

    private void lookUp(String streamUrl) throws Exception {
        // Reset so a lookup that reports nothing leaves resolved and failedUrl null.
        resolved = null;
        failedUrl = null;
        new StreamInfoTask(new StreamInfoTask.ResolveListener() {
            @Override
            public void onResolved(TrackMetadata metadata) {
                resolved = metadata;
            }

            @Override
            public void onError(String url, int code) {
                failedUrl = url;
                errorCode = code;
            }
        }).execute(streamUrl).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheLiveStatusOfTheStreamsServer() throws Exception {
        // The song is read before and after the lookup, because the server may switch songs in
        // between, and either one is accepted.
        final String song = shoutcast.songPlaying();
        lookUp(shoutcast.url("/stream"));
        assertEquals(0, resolved.currentListeners);
        assertEquals(1, resolved.status);
        assertEquals(32, resolved.maxListeners);
        // Zero listeners, status 1, a 32-listener cap and 128 kbps from the stub server.
        assertEquals(128, resolved.bitrate);
        assertTrue(Arrays.asList(song, shoutcast.songPlaying()).contains(resolved.getSongTitle()));

        try (InputStream stream = new URL(shoutcast.url("/stream")).openStream()) {
            // Opening the stream and reading one byte makes the server count a listener. The
            // lookup runs while it is still open, so current, peak and unique listeners all read
            // 1.
            assertNotEquals(-1, stream.read());
            lookUp(shoutcast.url("/stream"));
        }
        assertEquals(1, resolved.currentListeners);
        assertEquals(1, resolved.peakListeners);
        assertEquals(1, resolved.uniqueListeners);
    }

    @Test
    public void aSongTitleKeepsItsCommas() throws Exception {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,0,7,50,2,64,Smith, Jones - Hello, World</body></html>";
        lookUp(otherStream);
        assertEquals(0, resolved.status);
        assertEquals(2, resolved.uniqueListeners);
        assertEquals("Smith, Jones - Hello, World", resolved.getSongTitle());
    }

    @Test
    public void aFailedLookupNamesTheStreamAndWhy() throws Exception {
        // A page without the comma-separated values gives code -1.
        page = "<html><body>It works!</body></html>";
        lookUp(otherStream);
        assertNull(resolved);
        assertEquals(otherStream, failedUrl);
        assertEquals(-1, errorCode);

        // With the context removed the server answers 404, giving -3.
        other.removeContext("/7.html");
        lookUp(otherStream);
        assertEquals(-3, errorCode);

        // With the server stopped the connection fails, giving -2, and the failing URL is still
        // reported.
        other.stop(0);
        lookUp(otherStream);
        assertEquals(otherStream, failedUrl);
        assertEquals(-2, errorCode);
    }
}
