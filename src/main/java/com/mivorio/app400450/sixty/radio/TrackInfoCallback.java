package com.mivorio.app400450.sixty.radio;

/**
 * Told the tags UrlInfoTask or AssetInfoTask read, on the main thread.
 */
public interface TrackInfoCallback {
    /** trackInfo is null when the file could not be opened or read. */
    void onTrackInfo(TrackInfo trackInfo);
}
