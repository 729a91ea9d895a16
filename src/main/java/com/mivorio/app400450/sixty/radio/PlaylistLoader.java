/*
 * Declares the cache operations clients use, each addressed by a serial string: lookups of an
 * entry and its file and temporary paths, state and pin changes, starting, cancelling and deleting
 * downloads, and choosing and loading the cache file. Listeners hear each entry's CacheState
 * change along with its serial.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.PendingIntent;

/**
 * The audio cache as its clients see it: entries keyed by serial (the item's URI), their
 * downloads, and the cache file that holds them.
 */
public interface PlaylistLoader {

    interface OnStatusChangeListener {
        void onStatusChanged(String serial, CacheItem.CacheState status);
    }

    CacheItem getItem(String serial);

    String getFilePath(String serial);

    String getTempPath(String serial);

    boolean isCached(String serial);

    boolean hasItem(String serial);

    void setItemState(String serial, CacheItem.CacheState state);

    void setItemPinned(String serial, boolean pinned);

    boolean downloadIfAbsent(String serial);

    boolean download(String serial, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteItem(String serial);

    void cancelDownload(String serial);

    String getCacheDirectory();

    void selectFile(String filename);

    void loadInBackground(String filename);
}
