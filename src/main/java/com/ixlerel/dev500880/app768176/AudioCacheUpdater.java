/*
 * Records that one key's audio has been downloaded. It loads a cache map from a named file, sets
 * that key's path, cached flag and DOWNLOADED status, and saves the map back, handling one intent
 * at a time on an IntentService worker. onStartCommand runs first on the main thread: it moves the
 * service to the foreground on Android O and later and cancels the running load or save when it
 * sees ACTION_CANCEL. The current cancel signal sits in a volatile field shared by both threads
 * and onDestroy. Results go out as local SAVED, CANCELLED or ERROR broadcasts carrying the
 * request's extras.
 */
package com.ixlerel.dev500880.app768176;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent swaps load and save signals on the worker. Each reader copies it into a local
     * first, so a concurrent clear cannot null it between the check and the cancel call.
     */
    private volatile Cancellable task;

    private boolean foreground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Both broadcast helpers copy the incoming intent's extras, so a receiver can tell which
     * filename, key and path the result belongs to.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(Intent intent) {
        // ERROR
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // create notification channel
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel( channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels whichever load or save is in progress when the service is destroyed, as after
        // stopSelf on a cancel.
        final Cancellable running = task;
        if (running != null) {
            running.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                // Starts true and is cleared only on the cancelled-load path or after a save that
                // returns. Any missing extra or IOException leaves it set, giving one ERROR at the
                // end. Example: filename "a" and key "k" with an empty path skip every inner
                // block, so ERROR is sent.
                boolean error = true;

                // get cache filename
                final String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

                // cache filename given
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    // get key
                    final String key = intent.getStringExtra(EXTRA_KEY);

                    // key given
                    if (key != null && key.length() > 0) {
                        // get path
                        final String path = intent.getStringExtra(EXTRA_PATH);

                        // path given
                        if (path != null && path.length() > 0) {
                            // create audio cache map
                            AudioCacheMap audioCacheMap = new AudioCacheMap();

                            // Set before loading so a cancel from onStartCommand reaches the load.
                            // The worker reads its own reference, since onDestroy clears the field.
                            final Cancellable loadSignal = new CancelSignal();
                            task = loadSignal;
                            // Turned false on a cancelled load or a failed read, which skips both
                            // the map changes and the save.
                            boolean update = true;
                            try {
                                // load cache map
                                audioCacheMap.load(this, cacheFilename, loadSignal);

                                // stop if loading was cancelled
                                if (loadSignal.isCancelled()) {
                                    // A cancelled load sends CANCELLED and clears error so no
                                    // ERROR follows; the map is neither changed nor saved.
                                    broadcastCancelled(intent);
                                    update = false;
                                    error = false;
                                }
                                task = null;

                            } catch (FileNotFoundException e) {
                                // no saved map yet, go on with the empty one
                            } catch (IOException e) {
                                // Read failures other than a missing file leave error set, so
                                // ERROR is broadcast below.
                                e.printStackTrace();

                                // reported as error below
                                task = null;
                                update = false;
                            }

                            // Reached after a completed load or a missing file; in the latter case
                            // the empty map is saved holding only this key.
                            if (update) {
                                // set new file data in map
                                audioCacheMap.setPath(key, path);
                                audioCacheMap.setCached(key, true);
                                audioCacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                                // save map with modifications
                                if (cacheFilename != null && cacheFilename.length() > 0) {
                                    // A new signal for the save replaces the load signal, so a
                                    // cancel arriving from here on stops the save instead.
                                    final Cancellable saveSignal = new CancelSignal();
                                    task = saveSignal;
                                    try {
                                        audioCacheMap.save(this, cacheFilename, saveSignal);

                                        // cancelled
                                        if (saveSignal.isCancelled()) {
                                            // CANCELLED
                                            broadcastCancelled(intent);
                                        } else {
                                            task = null;

                                            // SAVED OK
                                            Intent broadcastIntent = new Intent();
                                            broadcastIntent.setAction(BROADCAST_SAVED);
                                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null)
                                                broadcastIntent.putExtras(intent.getExtras());
                                            broadcastManager.sendBroadcast(broadcastIntent);
                                        }

                                        // Cleared for both the saved and the cancelled outcome; an
                                        // IOException from save skips this line and leaves error
                                        // set.
                                        error = false; // not an error

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                if (error) {
                    // ERROR
                    broadcastError(intent);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // Leaves the foreground after each intent; the next start reposts the notification and
        // enters it again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only on O and later is the service moved to the foreground, reusing the same
            // notification id on every start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // A cancel signals the running load or save and stops the service, but unlike in
            // AudioCacheSaver it then falls through and is queued too.
            if (action != null && action.equals(ACTION_CANCEL)) {
                final Cancellable running = task;
                if (running != null) {
                    running.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // Every intent, cancels included, is queued for onHandleIntent, where ACTION_CANCEL
        // matches no work and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action and extra names build on this prefix; the broadcast prefix differs from
     * AudioCacheSaver's, so receivers can tell the two services' results apart.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app768176";
    // store the downloaded path for a key
    public static final String ACTION_SET_DOWNLOADED = ACTION_PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    // cancel
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".AudioCacheUpdater.action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".AudioCacheUpdater.broadcast.";

    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * These three extras are needed by ACTION_SET_DOWNLOADED; each must be non-null and non-empty,
     * or ERROR is sent.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = ACTION_PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = ACTION_PREFIX + ".extra.KEY";
    public static final String EXTRA_PATH = ACTION_PREFIX + ".extra.PATH";
}
