/*
 * Keeps an in-memory audio cache map for the current cache file, and drives downloads, saves and
 * loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services, then handling their local broadcasts and re-sending the results as AudioCache
 * broadcasts. Clients bind to it or send action intents. download queues a request, raises
 * activeDownloads and posts a foreground notification, and end events from the downloader or
 * updater lower the count; at zero the changed map is saved and the foreground is left. Maps are
 * shared through a static registry from file name to map: startSaver and merge loads use it to
 * pass maps by name. Status changes stamp lastChangedTime, and a finished save copies its start
 * time into lastSavedTime, so isCacheChanged tells whether a save is due. onCreate must run before
 * events arrive, because it creates the notification channel, attaches the status listener and
 * registers the four receivers.
 */
package com.ixlerel.dev500880.app768176;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Assigned in onCreate and used for every receiver registration and every outgoing broadcast,
     * so it is null until then.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of download requests queued by download whose end event has not been handled yet.
     * Each end handler lowers it and clamps it at zero, and reaching zero saves the changed map
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs with a request in flight. A repeated download call returns early for them, and they
     * decide which end event lowers activeDownloads. Set back to null whenever it empties, which
     * isPending treats as empty.
     */
    private Set<String> pendingUris;

    /**
     * Stamped on every status change and after a merge load or a load of the current file;
     * compared with lastSavedTime by isCacheChanged.
     */
    private long lastChangedTime;
    private long lastSavedTime;
    /**
     * Start time of the running save, copied into lastSavedTime when SAVED arrives.
     */
    private long saveStartedTime;
    /**
     * Cache file whose save is running, or empty. startSaver refuses a second save of the same
     * name, and the saver receiver ignores events for any other name.
     */
    private String savingFilename;
    /**
     * Cache file whose load is running, or empty. loadFile skips a request for this name until the
     * loader receiver clears it after CANCELLED, FILE_NOT_FOUND or ERROR for that name, or after a
     * LOADED for the current file.
     */
    private String loadingFilename;
    /**
     * Cache file the in-memory map belongs to. It is empty until the first switchCurrentFile, and
     * it is sent with each download and cancel so that end events can be matched back to it.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends. It is cleared when loadFile starts it, or when a
     * LOADED arrives for it as the current file.
     */
    private String nextFilename = "";

    private CacheBinding.StatusListener listener;

    /**
     * Process-wide registry from cache file name to map, created lazily by putCache. startSaver
     * registers the map here before starting the saver with only the file name, and merge loads
     * look up the loaded map here by name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Reports file deletions done by an AudioCacheMap. A success becomes a DELETED broadcast; a
     * failure becomes an ERROR broadcast with the URI and a message formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String fullPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, fullPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * deleteListener is declared above, so it is already assigned when this initializer runs.
     * statusListener comes later in the class and is attached in onCreate instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), deleteListener);

    /**
     * The one size passed to every AudioCacheMap created in this class.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Attached to the current map. Each status change stamps lastChangedTime, so isCacheChanged
     * turns true and the next saveCurrentCache writes the map. The change is then sent as a
     * STATUS_CHANGE broadcast with the status name and URI, and passed on to listener when one is
     * set.
     */
    private CacheBinding.StatusListener statusListener = new CacheBinding.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastChangedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev500880.app768176.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev500880.app768176.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Registers cache under filename, or removes the entry when cache is null; a null or empty
     * filename does nothing.
     */
    public static void putCache(final String filename, final AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0)) return;

        if (AudioCacheService.caches == null) {
            AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (AudioCacheService.caches == null) return;

        if (cache != null) {
            AudioCacheService.caches.put(filename, cache);
        } else {
            AudioCacheService.caches.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before the first putCache, or when nothing is registered
     * under filename.
     */
    public static AudioCacheMap getCache(final String filename) {
        if ((filename == null) || (filename.length() <= 0) || (AudioCacheService.caches == null)) {
            return null;
        }

        return AudioCacheService.caches.get(filename);
    }

    /**
     * Records in the service's private preferences that filename had nothing to load, so
     * loadAndMergeFile will not request a merge of it again. apply updates the preferences in
     * memory at once and writes to disk in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;

        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if (prefs == null) return;

        final SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver as a foreground service. Its intent carries just the file name, so
     * the map is registered under that name first.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0) || (cache == null)) return;
        // A save of this name is already running; its SAVED, CANCELLED or ERROR event clears
        // savingFilename.
        if (filename.equals(savingFilename)) return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        AudioCacheService.putCache(filename, cache);

        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FILENAME", filename);
        savingFilename = filename;
        // Taken before the save starts, so a change made while the save runs is stamped later and
        // still counts as unsaved after SAVED.
        saveStartedTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no map registered under filename, an empty one is registered and a load started; the
     * later LOADED broadcast comes back here to take the registered map. With merge set, entries
     * of the previous map are copied into the registered one; with no map registered, the previous
     * map itself is registered, so its entries are merged on LOADED.
     */
    private void setCurrentFilename(final String filename, final boolean merge) {
        final AudioCacheMap existingCache = AudioCacheService.getCache(filename);
        if (existingCache == null) {
            // When not merging, the previous map is dropped here without being saved.
            // switchCurrentFile saves it before calling with merge false.
            if (!merge || (cache == null)) cache = new AudioCacheMap(getCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.putCache(filename, cache);
            // The registered map stays current until a LOADED for this name arrives. The loader
            // receiver drops a LOADED for any file that is no longer current.
            loadFile(filename);
        } else {
            // onDestroy clears the listeners of its map, which may still be in the registry, so
            // both are attached again here.
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;

            if (merge && (cache != null) && (existingCache != cache)) {
                existingCache.mergeFrom(cache);
            }

            cache = existingCache;
        }

        currentFilename = filename;
    }

    /**
     * Handles download events. An event counts as current when its cache file name matches
     * currentFilename; otherwise only URIs already held in the current map are updated here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.AUDIO_CACHE_FILENAME");
            // The same AUDIO_CACHE_FILENAME that download and cancelDownload put on their intents,
            // so a file switch during a download makes later events for it non-current.
            final boolean isCurrent = (audioCacheFilename != null) && audioCacheFilename.equals(currentFilename);

            if ("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                // Events for another cache file about URIs that this map doesn't hold are dropped.
                if (!isCurrent && !cache.contains(fromUri)) return;

                final String toPath = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH");

                cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                // The URI is normally already pending from download; the set keeps a single copy.
                addPending(fromUri);

                broadcastDownloading(fromUri, toPath);
            }

            if ("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;

                if (isCurrent || cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH");
                    // The item is marked cached at its path before any DOWNLOADED broadcast goes
                    // out, so listeners can find the file.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // download put AUTOPLAY and AUTOPLAY_INTENT on the request. When the event
                    // carries them back, the PendingIntent is fired, and a cancelled one is
                    // ignored.
                    if (intent.getBooleanExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is no longer available
                            }
                        }
                    }

                    // Read before the URI leaves pendingUris. A current event lowers the count
                    // even when the URI is not pending, while a non-current one does so only if
                    // this service still waits on it.
                    final boolean shouldDecrement = isCurrent || isPending(fromUri);

                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);

                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Example: two queued downloads give activeDownloads 2 and pendingUris {a, b}.
                    // DOWNLOADED for a leaves 1. When b ends, the count reaches 0 and pendingUris
                    // becomes null, so the changed map is saved and the foreground notification
                    // removed.
                    if (shouldDecrement) {
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // For another cache file, AudioCacheUpdater records the result in that file's map.
                // A URI still pending here is lowered either by this receiver or by the updater
                // SAVED handler, whichever first finds it pending; the other only broadcasts.
                if (!isCurrent) {
                    final String toPath = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH");

                    if ((audioCacheFilename == null) || (toPath == null) || (fromUri == null)) return;
                    if ((audioCacheFilename.length() <= 0) || (fromUri.length() <= 0) || (toPath.length() <= 0)) return;

                    // the download belongs to another cache file, let the updater record it there
                    final Intent updaterIntent = new Intent("com.ixlerel.dev500880.app768176.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                    if (intent != null) {
                        // All downloader extras are copied over first, then the cache file, key
                        // and path are set under the names the updater reads.
                        updaterIntent.putExtras(intent.getExtras());
                    }

                    updaterIntent.putExtra("com.ixlerel.dev500880.app768176.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    updaterIntent.putExtra("com.ixlerel.dev500880.app768176.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.ixlerel.dev500880.app768176.extra.PATH", toPath);

                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            if ("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                if (!isCurrent && !cache.contains(fromUri)) return;

                // Both counts default to 0 when absent and are narrowed to int for setProgress.
                long progressBytes = intent.getLongExtra("com.ixlerel.dev500880.app768176.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.ixlerel.dev500880.app768176.extra.TOTAL_BYTES", 0);
                String fileName = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH");

                // Only the last path segment is shown, with either separator, e.g. /x/y/song.mp3
                // gives song.mp3; a missing path shows empty text.
                if (fileName == null) {
                    fileName = "";
                } else {
                    int ix = fileName.lastIndexOf('/');
                    if (ix < 0) ix = fileName.lastIndexOf('\\');
                    if (ix >= 0) fileName = fileName.substring(ix + 1);
                }

                final Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                // Uses the same id as the foreground notification started by download, so each
                // update replaces it in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                if (!isCurrent && !cache.contains(fromUri)) return;

                cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                // FileDownloader reports a cancel twice (at once and when the download returns), so
                // only the first, still pending, lowers the count.
                if (isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);

                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            if ("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                if (!isCurrent && !cache.contains(fromUri)) return;
                cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                final String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    // A non-empty ERROR_MESSAGE is broadcast as the message; otherwise a generic
                    // ERROR with an empty FILE goes out.
                    broadcastErrorMessage(errorMessage);
                } else {
                    broadcastError();
                }

                // Same rule as DOWNLOADED: a current event lowers the count even if the URI was
                // not pending.
                if (isCurrent || isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);

                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Ends the running save. Each event is honoured only for savingFilename and clears it so the
     * file can be saved again, then starts any load waiting in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev500880.app768176.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FILENAME");
                if ((filename == null) || !filename.equals(savingFilename)) return;
                // A change made while the save ran is newer than this and is saved next time.
                lastSavedTime = saveStartedTime;
                broadcastSaved(filename);

                savingFilename = "";

                if ((nextFilename != null) && (nextFilename.length() > 0)) {
                    loadFile(nextFilename);
                    nextFilename = "";
                }
            }

            // CANCELLED and ERROR leave lastSavedTime alone, so isCacheChanged stays true and the
            // next saveCurrentCache tries again.
            if ("com.ixlerel.dev500880.app768176.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FILENAME");
                if ((filename == null) || !filename.equals(savingFilename)) return;
                broadcastCancelled(filename);

                savingFilename = "";

                if ((nextFilename != null) && (nextFilename.length() > 0)) {
                    loadFile(nextFilename);
                    nextFilename = "";
                }
            }

            if ("com.ixlerel.dev500880.app768176.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FILENAME");
                if ((filename == null) || !filename.equals(savingFilename)) return;
                broadcastError();

                savingFilename = "";

                if ((nextFilename != null) && (nextFilename.length() > 0)) {
                    loadFile(nextFilename);
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Takes loader results. Events flagged MERGE_AND_DELETE come from loadAndMergeFile and are
     * handled apart from plain loads of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev500880.app768176.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FILENAME");
                if ((filename == null) || (filename.length() <= 0)) return;

                if (intent.getBooleanExtra("com.ixlerel.dev500880.app768176.extra.MERGE_AND_DELETE", false)) {
                    // A merge of the current file into itself is refused; otherwise the map
                    // registered under filename is taken.
                    final AudioCacheMap loaded = filename.equals(currentFilename) ? null : AudioCacheService.getCache(filename);

                    if (loaded != null) {
                        if (loaded != null) {
                            loaded.deleteListener = deleteListener;
                            loaded.statusListener = statusListener;

                            // Example: with current file a and merge source b, b's map receives
                            // a's entries, becomes cache, and is registered under a in place of
                            // the old map.
                            if ((loaded != cache) && (cache != null)) {
                                loaded.mergeFrom(cache);
                            }

                            cache = loaded;
                            AudioCacheService.putCache(currentFilename, cache);
                        }

                        // getFileStreamPath resolves the name in the app's private files
                        // directory, and an existing file is handed to FileDeleteTask.
                        final File cacheFile = getFileStreamPath(filename);
                        final String filePath = cacheFile.getAbsolutePath();

                        if (cacheFile.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    // the result of removing the merged file is ignored
                                }
                            }).execute(filePath);
                        }

                        // Marking the source not found and removing it from the registry keeps
                        // loadAndMergeFile from merging it again. lastChangedTime makes the merged
                        // map due for saving under currentFilename.
                        markNotFound(AudioCacheService.this, filename);
                        if (AudioCacheService.caches != null) {
                            AudioCacheService.caches.remove(filename);
                        }
                        lastChangedTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }

                    // A merge event never falls through to the plain load handling, whether or not
                    // anything was merged.
                    return;
                }

                // Plain loads matter only for the current file; a LOADED for a file switched away
                // from is dropped.
                if (filename.equals(currentFilename)) {
                    // Re-running with merge takes the map registered under this name. If that map
                    // is a different object from the in-memory one, the in-memory entries are
                    // folded into it.
                    setCurrentFilename(filename, true);

                    if (filename.equals(nextFilename)) {
                        nextFilename = "";
                    }

                    lastChangedTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    loadingFilename = "";
                }
            }

            if ("com.ixlerel.dev500880.app768176.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FILENAME");
                // Clearing loadingFilename lets loadFile request the same file again.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.ixlerel.dev500880.app768176.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FILENAME");

                // A missing merge source is remembered so loadAndMergeFile stops asking for it;
                // the current load state is left alone.
                if (intent.getBooleanExtra("com.ixlerel.dev500880.app768176.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.ixlerel.dev500880.app768176.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // A failed merge is not marked not found, so a later loadAndMergeFile tries again.
                if (intent.getBooleanExtra("com.ixlerel.dev500880.app768176.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                final String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Results of AudioCacheUpdater requests sent for downloads that belong to other cache files,
     * with the URI in KEY and the file in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev500880.app768176.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;

                final String toPath = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.PATH");

                if (intent.getBooleanExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // the autoplay target is no longer available
                        }
                    }
                }

                // Lowers the count only if the downloader receiver hasn't already done so for this
                // URI; DOWNLOADED is broadcast either way.
                if (isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);

                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }

            // CANCELLED and ERROR from the updater only settle the download count; no AudioCache
            // event is broadcast.
            if ("com.ixlerel.dev500880.app768176.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;

                if (isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);

                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            if ("com.ixlerel.dev500880.app768176.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;

                if (isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);

                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The cache folder is found through the application context from here on.
        Storage.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android 8 and later, the audio_cache channel used by getNotificationBuilder must
        // exist before startForeground posts the download notification. It has low importance, no
        // badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // android 8.OREO
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared AudioCacheMap.EMPTY is replaced, so the status listener
        // below is not attached to the shared EMPTY instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
        }

        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null; onDestroy unregisters them and
        // nulls the fields.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app768176.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The name starts as an empty string, so the equals checks in startSaver and the
                // receivers compare against a value.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app768176.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app768176.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev500880.app768176.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers go first, so no event can reach handlers that dereference cache after it
        // is nulled below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cache is nulled, since startSaver needs the map; it still saves only if
        // isCacheChanged.
        saveCurrentCache();

        if (cache != null) {
            // The map may remain in the static registry, so its listeners are cleared to stop it
            // calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the current map under currentFilename only when isCacheChanged; with no current file,
     * startSaver ignores the empty name.
     */
    private void saveCurrentCache() {
        if (isCacheChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Saves the current map under filename, whatever file that is, without checking for changes;
     * SAVE_CACHE can therefore write it under another name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Starts AudioCacheLoader as a plain service. A request for the name already loading is
     * dropped until the loader receiver clears loadingFilename.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev500880.app768176.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in the FILE extra. The two-argument form instead sets ERROR_MESSAGE and
     * puts the URI in FILE.
     */
    private void broadcastErrorMessage(String message) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FILE", message);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app768176.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True when a change is newer than the start of the last successful save. A change at 1000
     * with a save started at 1200 gives false after SAVED; a change at 1300, made during that
     * save, gives true.
     */
    private boolean isCacheChanged() {
        return (lastChangedTime > lastSavedTime);
    }

    /**
     * Handles action intents from clients. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.ixlerel.dev500880.app768176.AudioCache.action.START")) {
            // nothing to do, the service only has to be running
        } else if (action.equals("com.ixlerel.dev500880.app768176.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename; if that is empty too, startSaver
            // ignores the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            // ONLY_IF_CHANGED makes the otherwise unconditional save depend on isCacheChanged.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev500880.app768176.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isCacheChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev500880.app768176.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // loadFile ignores an empty name and a file that is already loading.
            loadFile(filename);
        } else if (action.equals("com.ixlerel.dev500880.app768176.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.ixlerel.dev500880.app768176.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev500880.app768176.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev500880.app768176.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the count is lowered later, when the
     * downloader's CANCELLED event arrives.
     */
    public void cancelDownload(String fromUri) {
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) return;

        final CacheItem.CacheStatus status = cache.getStatus(fromUri);
        if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
            final Intent intent = new Intent("com.ixlerel.dev500880.app768176.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev500880.app768176.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.ixlerel.dev500880.app768176.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(intent);
        }
    }

    /**
     * Built once and reused. Callers overwrite its text and progress before each build, and its
     * channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created lazily; the end handlers set it back to null once emptied.
     */
    private void addPending(String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return (pendingUris != null) && (fromUri != null) && pendingUris.contains(fromUri);
    }

    public boolean download(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the item is already present or a request is queued, and false for an empty
     * URI, no map or unavailable storage. A URI already pending returns true without a second
     * request or count.
     */
    public boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // overwrite only bypasses this check; the downloader is always told not to overwrite.
            if (!overwrite && cache.isCached(fromUri)) {
                final String toPath = cache.getPath(fromUri);

                // A cached flag whose file is gone falls through to a fresh download.
                if ((new File(toPath)).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (Storage.isAvailable()) {
                // Only a queued download starts the foreground notification and raises
                // activeDownloads by one: a cached or refused request has no end event to lower it.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // The directory is created if needed and the local name recorded before the
                // request, so the TO_PATH sent is the item's final path.
                final File directory = new File(cache.getDirectory());
                directory.mkdirs();

                final String filenameLocal = cache.createFileName(fromUri);
                cache.setFileName(fromUri, filenameLocal);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.ixlerel.dev500880.app768176.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.ixlerel.dev500880.app768176.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.ixlerel.dev500880.app768176.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.ixlerel.dev500880.app768176.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("com.ixlerel.dev500880.app768176.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.ixlerel.dev500880.app768176.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(downloadIntent);
                // Added after the request starts; a later DOWNLOADING event adds it again, and the
                // set keeps one copy.
                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Every call raises activeDownloads by one, to be matched by exactly one end event. Repeated
     * startForeground calls reuse the same notification id.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public void setItemInt(final String fromUri, final int time) {
        if (cache != null) {
            cache.setValue(fromUri, time);
        }
    }

    public void setItemIntStatus(final String fromUri, final int time, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setValue(fromUri, time, status);
        }
    }

    public void setItemStatus(final String fromUri, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public void setItemFlag(final String fromUri, boolean flag) {
        if (cache != null) {
            cache.setCached(fromUri, flag);
        }
    }

    /**
     * Returns true once a delete is under way or the item has been unmarked, even though the file
     * deletion finishes later. Returns false for no map, an empty URI, unavailable storage or an
     * item that is not cached.
     */
    public boolean deleteItem(final String fromUri) {
        if (cache == null) return false;
        if ((fromUri == null) || (fromUri.length() <= 0)) return false;
        if (!Storage.isAvailable()) return false;
        if (!cache.isCached(fromUri)) return false;

        final String path = cache.getPath(fromUri);
        if ((path != null) && (path.length() > 0)) {
            final File file = new File(path);
            if (file.exists()) {
                // The result callback reads the cache field when it runs, so it updates whichever
                // map is current at that time.
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // A cached item whose file is already gone is unmarked at once, without a DELETED
                // broadcast.
                cache.setCached(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            }
        }

        return true;
    }

    /**
     * Falls back to CacheItem.empty() when the service has no map, as after onDestroy.
     */
    public CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    public boolean isInCache(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    /**
     * The path a cache file name has in the cache directory, e.g. for CacheItem.filename.
     */
    public String getCachePath(String filename) {
        if (cache != null) {
            return cache.getFilePath(filename);
        }
        return "";
    }

    public String getItemName(String fromUri) {
        if (cache != null) {
            return cache.getName(fromUri);
        }
        return "";
    }

    /**
     * Switches the in-memory map to another cache file; the same name or an empty one does
     * nothing.
     */
    public void switchCurrentFile(String filename) {
        if (filename.length() <= 0) return;

        if (cache != null) {
            if (filename.equals(currentFilename)) return;

            if ((currentFilename != null) && (currentFilename.length() > 0)) {
                // The outgoing map is registered and saved under its own name before
                // setCurrentFilename replaces it without merging.
                AudioCacheService.putCache(currentFilename, cache);

                // save current cache
                saveCache(currentFilename);

                // now we load next cache
                setCurrentFilename(filename, false);
            } else {
                // With no current file yet, the entries gathered so far are carried into the new
                // file's map.
                setCurrentFilename(filename, true);
            }
        } else {
            // cache is null only after onDestroy, so a fresh map is set up.
            setCurrentFilename(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file so it can be merged into the current one;
     * the loader receiver merges it, deletes the file and marks it not found. Names already marked
     * not found, and the current file, are skipped.
     */
    public void loadAndMergeFile(String filename) {
        if (filename.length() > 0) {
            boolean skipNofound = false;

            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if (prefs != null) {
                    skipNofound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!skipNofound && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev500880.app768176.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev500880.app768176.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

}
