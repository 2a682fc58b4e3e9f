/*
 * Saves an audio cache map to a named file on a background worker and reports the outcome through
 * local broadcasts. Each start intent first passes through onStartCommand on the main thread. On
 * Android O and later that step puts the service in the foreground with a "saving" notification,
 * and it acts on a cancel request at once; any other intent is queued by IntentService and handled
 * one at a time in onHandleIntent. The worker looks up the map by filename, saves it under a
 * cancel signal kept in a field, and sends SAVED, CANCELLED or ERROR with the request's extras
 * copied on.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * Same notification id and channel id as AudioCacheUpdater, so both services post into one
     * channel and one notification slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private Cancellable task;

    /**
     * Set when startForeground ran, so onHandleIntent and onDestroy leave the foreground only when
     * it was entered, then reset the flag.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All three result broadcasts go through this app-local broadcast manager, so only
        // receivers registered with it in this process see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // create notification channel
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O); on older versions this step is skipped
        // and no foreground notification is posted either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with no lights, vibration, badge or lockscreen content, keeps the
            // progress notification quiet.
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
        // Cancels a save still running on the worker when the service is torn down, for example
        // after a cancel intent called stopSelf.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only on O and later does the service move to the foreground; each start reposts
            // under the same id, so queued saves share one notification.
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
            // A cancel signals the save in progress, if any, and stops the service right away.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
                // A cancel is no save: it is not queued.
                return START_NOT_STICKY;
            }
        }

        // This queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String cacheMapFilename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(cacheMapFilename);

        // Error case: no map is found for the filename, or the filename is missing or empty; the
        // caller gets ERROR carrying its original extras.
        if (map == null || cacheMapFilename == null || cacheMapFilename.length() == 0) {

            // ERROR
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastManager.sendBroadcast(broadcastIntent);

        } else {
            // This is kept in a field so onStartCommand and onDestroy on the main thread can
            // cancel the running save. The worker reads its own reference, since onDestroy
            // clears the field.
            final Cancellable signal = new CancelSignal();
            task = signal;
            try {
                // A cancelled save can return without throwing, so the signal is read afterwards
                // to tell CANCELLED from SAVED.
                map.save(this, cacheMapFilename, signal);

                if (signal.isCancelled()) {
                    // CANCELLED
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_CANCELLED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcastIntent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcastIntent);

                } else {
                    // SAVED OK
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcastIntent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } catch (IOException e) {
                e.printStackTrace();

                // ERROR
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ERROR);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        // Leaves the foreground after each intent; the next intent's onStartCommand enters it
        // again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app768176";
    /**
     * Action that cancels the running save; onStartCommand returns before queueing it, so it never
     * reaches onHandleIntent.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".AudioCacheSaver.action.CANCEL";

    /**
     * Result broadcasts use this prefix plus SAVED, CANCELLED or ERROR, each with CATEGORY_DEFAULT
     * and the request's extras.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".AudioCacheSaver.broadcast.";

    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Required in every save intent: it names both the cache map to look up and the file it is
     * written to.
     */
    public static final String EXTRA_FILENAME = ACTION_PREFIX + ".extra.FILENAME"; // saved items cache map filename
}
