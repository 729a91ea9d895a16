/*
 * Value object that StreamInfoTask builds from a parsed /7.html body, plus one shared empty
 * instance. All fields are final, so an instance never changes after construction.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * A Shoutcast server's status as its /7.html page gives it: whether the stream is online, the
 * listeners connected now, their peak, the most the server takes, the distinct listeners, the
 * bitrate in kbit/s and the song playing.
 */
public final class TrackMetadata {
    /**
     * Its values, zeros and an empty title, match what a parsed body of "0,0,0,0,0,0," would give,
     * so equal fields do not identify it.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is online, 0 when it is not. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Kept private behind getSongTitle; StreamInfoTask passes the trimmed last field, so it is
     * never null from that path.
     */
    private final String songTitle;

    /** The values in the order /7.html gives them. */
    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no status", shown when a stream's lookup is not tried;
     * callers tell it apart by reference.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song playing, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
