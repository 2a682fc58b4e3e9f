package com.ixlerel.dev500880.app768176;

import android.app.PendingIntent;

/**
 * What a screen bound to AudioCacheService can ask of the audio cache.
 */
interface CacheBinding {

    /** Told each time an item's status changes; filename is the item's key (its URI). */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }

    boolean download(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    boolean hasItem(String fromUri);

    CacheItem getItem(String fromUri);

    String getCachePath(String filename);

    void setItemFlag(String filename, boolean flag);

    void setItemStatus(String filename, CacheItem.CacheStatus status);

    void setItemInt(String filename, int time);

    void switchCurrentFile(String filename);

    void loadAndMergeFile(String filename);
}
