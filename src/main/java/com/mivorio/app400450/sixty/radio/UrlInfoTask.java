/*
 * Runs one tag read per execution. doInBackground opens the URL with a new MediaMetadataRetriever,
 * builds a TrackInfo or null, and always releases the retriever; onPostExecute hands the result to
 * the callback.
 */
package com.mivorio.app400450.sixty.radio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL. Execute it with the URL.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public UrlInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file could not be reached or is no media file.
            return null;
        } finally {
            // Catching here keeps a failing release from replacing the result already chosen.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
