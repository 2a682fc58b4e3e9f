/*
 * Resolves the directory the audio cache writes to from an application context kept in a static
 * field. init must run first: until then isAvailable is false and getDirectory returns an empty
 * string.
 */
package com.ixlerel.dev500880.app768176;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files: the app's own folder on external storage. AudioCacheService
 * hands over the application context when it is created.
 */
final class Storage {

    private static final String CACHE_FOLDER = "audio_cache";

    /**
     * Volatile, so a context set by init on one thread is seen by readers on any other.
     */
    private static volatile Context appContext;

    private Storage() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when external storage is mounted writable and the cache service has set things up. */
    static boolean isAvailable() {
        return (appContext != null) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The cache folder on external storage, or under the app's private files while that is not
     * mounted; empty before init.
     */
    static String getDirectory() {
        // Read once into a local, so the null check and the lookups below see the same value.
        final Context context = appContext;
        if (context == null) return "";

        File directory = context.getExternalFilesDir(CACHE_FOLDER);
        // getExternalFilesDir gives null when external storage cannot be used, hence the fallback
        // to the internal files directory.
        if (directory == null) {
            directory = new File(context.getFilesDir(), CACHE_FOLDER);
        }
        return directory.getAbsolutePath();
    }
}
