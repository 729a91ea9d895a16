/*
 * Holds the tags MediaMetadataRetriever gives for one file, read once in the constructor. The
 * genre tag stays private and is seen only through getDescription, which turns its absence into an
 * empty string.
 */
package com.mivorio.app400450.sixty.radio;

import android.media.MediaMetadataRetriever;

/**
 * An audio file's tags: title, artist, album and year, null where the file has none, and a
 * description line.
 */
public final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    private final String genre;

    /** Reads the tags of the file the retriever is set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /** A line to show below the title: the genre tag, "" when the file has none. */
    public String getDescription() {
        return genre != null ? genre : "";
    }
}
