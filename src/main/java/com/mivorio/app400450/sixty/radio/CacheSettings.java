/*
 * Static switches the cache code consults: whether external storage is mounted, and two feature
 * flags that are fixed here.
 */
package com.mivorio.app400450.sixty.radio;

import android.os.Environment;

/**
 * The audio cache's settings.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * The cache directory is on external storage, so downloads and deletions need it mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files are kept in the cache (pinned) while they exist.
     */
    public static boolean isCacheEnabled() {
        // Constant true, so code testing it always takes the enabled branch.
        return true;
    }

    /**
     * Items left QUEUED are requested again when the pages sync their lists with the cache.
     */
    public static boolean isAutoDownloadEnabled() {
        // Also constant true, so the re-request of QUEUED items always happens.
        return true;
    }
}
