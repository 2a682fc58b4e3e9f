/*
 * Runs as an IntentService, so intents are handled one at a time on one worker thread. Each intent
 * builds a fresh AudioCacheMap with the service's cache size, fills it through AudioCacheMap.load,
 * and only then hands it to AudioCacheService. The current load's cancel signal is kept in task so
 * that onDestroy, on the main thread, can stop it.
 */
package com.ixlerel.dev500880.app768176;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one audio cache map file per intent on the worker thread and registers the map with
 * AudioCacheService.putCache under its file name. The result goes out as a local broadcast:
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each broadcast carries all extras of the request
 * (FILENAME, and MERGE_AND_DELETE when set).
 */
public class AudioCacheLoader extends IntentService {

    /** Read on the main thread by onDestroy while the worker loads. */
    private volatile Cancellable task;

    /**
     * Set in onCreate, which runs before any intent is handled, so broadcast never sees it null.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stopping the service cancels the running load, which then reports CANCELLED.
     */
    @Override
    public void onDestroy() {
        // Copied to a local so the field cannot turn null between the check and the cancel when
        // the worker finishes.
        final Cancellable running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty name reports ERROR and never touches the cache.
        if ((filename == null) || (filename.length() <= 0)) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }

        // With no delete listener, items evicted while loading still have their kept files
        // deleted, and no one is told the outcome.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        final Cancellable signal = new CancelSignal();
        // Published before load starts, so a stop during the load reaches this signal.
        task = signal;
        try {
            map.load(this, filename, signal);

            // A cancelled load returns normally with part of the file read; that map is dropped.
            if (signal.isCancelled()) {
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                // Registered before LOADED goes out, since the receiver takes it from there.
                AudioCacheService.putCache(filename, map);
                broadcast(BROADCAST_LOADED, intent);
            }
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
        } finally {
            // Cleared in every outcome, so a later onDestroy never cancels a finished load.
            task = null;
        }
    }

    private void broadcast(String action, Intent request) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras are copied unchanged, so a receiver can match the reply to its request by
        // FILENAME.
        if (request.getExtras() != null) {
            broadcastIntent.putExtras(request.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app768176";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".AudioCacheLoader.broadcast.";

    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = ACTION_PREFIX + ".extra.FILENAME"; // cache map file to load
}
