/*
 * Runs one status lookup per execution. doInBackground builds the /7.html URL from the stream URL,
 * fetches at most MAX_PAGE_BYTES of it and parses the body into a TrackMetadata, recording an
 * error code whenever it returns null. onPostExecute then calls the listener with either the
 * metadata or the stream URL and that code. url and errorCode are written on the background thread
 * and read afterwards on the main thread.
 */
package com.mivorio.app400450.sixty.radio;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream's Shoutcast server: for a stream at scheme://host:port/path it
 * reads scheme://host:port/7.html, whose body is
 * "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * Execute it with the stream's URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * Told the status, or why it could not be read, on the main thread.
     */
    public interface ResolveListener {
        void onResolved(TrackMetadata metadata);

        /**
         * The lookup for the stream at url failed. code is -1 when the server's answer was not a
         * status page, -2 when the server could not be reached or the connection broke, -3 when
         * it answered with an HTTP error (it has no status page). Only -2 may pass with time.
         */
        void onError(String url, int code);
    }

    private static final int NOT_A_STATUS_PAGE = -1;
    private static final int CONNECTION_FAILED = -2;
    private static final int HTTP_ERROR = -3;
    private static final int TIMEOUT_MILLIS = 15000;
    /** A status page is far shorter; a server that sends its stream instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 4096;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResolveListener listener;
    private String url;
    /**
     * Stays 0 only when metadata was returned; every null return sets it first.
     */
    private int errorCode;

    public StreamInfoTask(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(url);
            // Only the protocol, host and port of the stream URL are kept; its path and query are
            // dropped. A URL without a port gives -1, which means the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send a client that is no browser the stream, not the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode performs the request, so an unreachable server throws here and ends
            // as CONNECTION_FAILED.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = HTTP_ERROR;
                return null;
            }
            final TrackMetadata metadata = parse(readPage(connection.getInputStream()));
            if (metadata == null) {
                errorCode = NOT_A_STATUS_PAGE;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = CONNECTION_FAILED;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onResolved(metadata);
        } else {
            listener.onError(url, errorCode);
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            final byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int read;
            // read may return fewer bytes than asked for, so the loop runs until the buffer is
            // full or the stream ends. A 4096-byte page fills it exactly and stops without another
            // read.
            while (length < page.length && (read = in.read(page, length, page.length - length)) != -1) {
                length += read;
            }
            // ISO-8859-1 maps each byte to one char, so any bytes decode without error.
            return new String(page, 0, length, StandardCharsets.ISO_8859_1);
        } finally {
            in.close();
        }
    }

    /** The status in page's body, or null when the body holds no status. */
    private static TrackMetadata parse(String page) {
        final Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title, last, may hold commas of its own.
        final String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(number(values[0]), number(values[1]), number(values[2]),
                    number(values[3]), number(values[4]), number(values[5]), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }
}
