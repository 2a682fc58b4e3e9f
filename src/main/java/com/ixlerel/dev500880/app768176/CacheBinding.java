/*
 * Declares the callback through which a bound screen hears of each cache item's status change,
 * keyed by URI.
 */
package com.ixlerel.dev500880.app768176;

/**
 * What a screen bound to AudioCacheService can ask of the audio cache.
 */
interface CacheBinding {

    /** Told each time an item's status changes; key is the item's URI. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
