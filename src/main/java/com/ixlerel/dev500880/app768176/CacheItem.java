/*
 * Holds the mutable record for one cached audio URI and makes snapshots of it. empty gives the
 * starting state, and copy duplicates every field by hand, so a field added here must also be
 * added to copy or snapshots will lose it.
 */
package com.ixlerel.dev500880.app768176;

/**
 * One entry of an AudioCacheMap: what the cache knows about one remote audio URI (its status, the
 * cached flag, the local file and an int kept for the screens).
 */
final class CacheItem {

    /** Where an item stands in the cache and in playback. */
    enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** True while the downloaded file is counted as kept in the cache. */
    boolean flagged;

    /** The file's name inside the cache directory; empty until a download is queued. */
    String filename = "";

    /** The file's full path; empty until a download is queued. */
    String path = "";

    /**
     * Every new or empty item reports NONE until the cache changes it.
     */
    CacheStatus status = CacheStatus.NONE;

    /** The int the screens keep per item (the play position they reset to 0). */
    int value;

    /** A fresh item: not flagged, no file, status NONE. */
    static CacheItem empty() {
        return new CacheItem();
    }

    /** A detached copy, so readers on other threads never see a later change half made. */
    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.flagged = flagged;
        // Strings are immutable, so sharing the references still leaves the copy detached.
        item.filename = filename;
        item.path = path;
        item.status = status;
        item.value = value;
        return item;
    }
}
