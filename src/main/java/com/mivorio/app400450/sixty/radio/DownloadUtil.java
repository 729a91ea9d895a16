/*
 * Download plumbing: openConnection sends the request and rejects error statuses, hasContentType
 * checks the reply before use, and saveToFile streams the body in 8 KiB reads, calling the
 * listener as bytes build up and deleting the file if it asks to cancel. Once its streams are
 * opened, saveToFile disconnects the connection whether it returns or throws, so the caller hands
 * the connection over to it.
 */
package com.mivorio.app400450.sixty.radio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: opens a connection, tests its content type and copies its body
 * to a file while reporting progress.
 */
public final class DownloadUtil {

    /**
     * Told the total size before copying; asked every chunk whether to stop.
     */
    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesSoFar);
    }

    private DownloadUtil() {
    }

    /**
     * Connects to url; an HTTP error status ends in an IOException naming it.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout)
            throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request; statuses below 400 pass through unchecked.
        final int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return connection;
    }

    /**
     * True when the response's media type, parameters aside, is one of types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        final String contentType = connection.getContentType();
        if (contentType == null) return false;
        // Only the header is lowercased, so the entries in types must already be lowercase:
        // "Audio/MPEG; charset=x" becomes "audio/mpeg".
        return types.contains(contentType.split(";")[0].trim().toLowerCase());
    }

    /**
     * Copies the body to file; a cancel from the listener stops the copy and removes the part
     * written.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadListener listener)
            throws IOException {
        // getContentLengthLong gives -1 when the server sends no length, and the listener receives
        // that value as is.
        listener.setTotalBytes(connection.getContentLengthLong());
        final int chunkSize = listener.getChunkSize();
        final byte[] buffer = new byte[8192];
        long total = 0;
        // Reports come once per chunkSize bytes, not once per read: with chunkSize 100000 and full
        // 8192-byte reads, the first report comes after 13 reads at 106496 bytes, and the next at
        // or past 206496.
        long nextReport = chunkSize;
        boolean cancelled = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            int read;
            while (!cancelled && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                if (total >= nextReport) {
                    nextReport = total + chunkSize;
                    cancelled = listener.onProgress(total);
                }
            }
            // A last report with the final total, sent even if the loop just reported it; a cancel
            // here still deletes the whole finished file.
            if (!cancelled) cancelled = listener.onProgress(total);
        } finally {
            connection.disconnect();
        }
        if (cancelled) file.delete();
    }
}
