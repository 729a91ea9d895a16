/*
 * Plain mutable record of one cached audio item; callers read and write its public fields
 * directly, with the download service and the pages setting state as CacheState describes.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * One entry of the audio cache: the state of an item's download or playback, whether its
 * downloaded file is kept, the file's name in the cache directory and the playback progress.
 */
public class CacheItem {

    /**
     * Download states, set by AudioCacheService, and playback states, set by the pages while the
     * item plays. READY means nothing is queued or running for the item.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean pinned;
    /**
     * Name of the downloaded file in the cache directory; empty before a download is queued.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * An entry with no file, state NONE and no progress, for serials the cache does not hold.
     */
    public static CacheItem empty() {
        // A new object on each call, so a caller that changes the returned entry affects no other
        // holder of an empty entry.
        return new CacheItem();
    }
}
