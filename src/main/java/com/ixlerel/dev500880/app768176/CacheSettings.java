/*
 * Answers two fixed switches through static getters, and both always return true because the
 * constants are final.
 */
package com.ixlerel.dev500880.app768176;

/**
 * The audio cache's settings. The app has no settings screen for them, so they hold the values it
 * ships with.
 */
final class CacheSettings {

    /** Downloaded files stay in the cache between sessions. */
    private static final boolean KEEP_FILES = true;

    /** Items still QUEUED when a screen opens are downloaded again. */
    private static final boolean AUTO_DOWNLOAD = true;

    /**
     * Private, so the class is never instantiated.
     */
    private CacheSettings() {
    }

    static boolean isKeepFilesEnabled() {
        return KEEP_FILES;
    }

    static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
