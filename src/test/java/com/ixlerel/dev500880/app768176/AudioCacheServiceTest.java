/*
 * Drives AudioCacheService under Robolectric by calling onStartCommand and its public methods
 * directly. Robolectric only records the services the service starts, so the tests run the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater jobs by hand. Each local
 * broadcast of interest becomes a short string in events, so every test can assert the exact
 * sequence the service reports. Audio comes from a LocalHttpServer on loopback, whose hit counts
 * show whether a file was fetched again. Tests that need real concurrency let the IntentService
 * worker loopers run and poll for events instead.
 */
package com.ixlerel.dev500880.app768176;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AudioCacheService's jobs, sent as the screens send them, with the downloader, saver, loader and
 * updater it starts run in turn, against files served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix of every action and extra name; the receiver strips it from the events it
     * records.
     */
    private static final String P = "com.ixlerel.dev500880.app768176.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts recorded as "Class.ACTION tail", for example "AudioCache.DOWNLOADED one.mp3", in
     * delivery order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Started services that runStarted does not run itself, such as the autoplay intent aimed at
     * AudioService.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private LocalHttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Storage only reports the cache as available while external storage reads as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalHttpServer();
        // services of earlier tests stay registered with the LocalBroadcastManager and in the
        // shared maps: each test starts with a fresh manager, as a new process does
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clears the shared map kept for audio_cache.dat, so entries left by earlier tests are not
        // seen.
        AudioCacheService.putCache("audio_cache.dat", null);
        // create() runs only onCreate; jobs then reach the service through direct onStartCommand
        // and method calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        // An IntentFilter matches only when it lists every category the intent carries, so
        // broadcasts sent with the default category would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Example: P + "FileDownloader.broadcast.PROGRESS" becomes
                // "FileDownloader.PROGRESS".
                String name = intent.getAction().substring(P.length()).replace(".broadcast", "");
                String uri = intent.getStringExtra(P + "extra.FROM_URI");
                String file = intent.getStringExtra(P + "extra.FILENAME");
                // The recorded text is "PROGRESS done/max name", read back from the download
                // notification rather than from the broadcast.
                if (name.endsWith("PROGRESS")) {
                    // the service has already turned this broadcast into its notification
                    Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    name += " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                } else if (name.equals("FileDownloader.CANCELLED") && shadowOf(service).isForegroundStopped()) {
                    // the service has already counted it as the last download
                    name += " (last)";
                }
                // The URI's last path segment ends the event. Without FROM_URI the FILENAME extra
                // is used, and with neither the tail reads "null", as in "AudioCache.ERROR null".
                events.add(name + " " + (uri != null ? uri.substring(uri.lastIndexOf('/') + 1) : file));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the loopback server so its port is released between tests.
        server.close();
    }

    /**
     * Delivers a job straight to onStartCommand with start id 1; any services it starts wait until
     * runStarted.
     */
    private void send(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs every job the service started, in order, and delivers their broadcasts, until none is left. */
    private void runStarted() {
        // Delivers broadcasts already posted to the main looper before the first job runs.
        ShadowLooper.idleMainLooper();
        // getNextStartedService removes the intent it returns, so each job runs once. Jobs started
        // by a job, such as the updater a download starts, are picked up in later rounds. The main
        // looper is idled after each job, so its broadcasts are recorded in order.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String cls = next.getComponent().getClassName();
            if (cls.equals(FileDownloader.class.getName())) {
                // onHandleIntent runs on this thread, so the job finishes before the loop goes on;
                // onStartCommand would hand it to the IntentService worker instead.
                Robolectric.buildIntentService(FileDownloader.class, next).create().get().onHandleIntent(next);
            } else if (cls.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else if (cls.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (cls.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class, next).create().get().onHandleIntent(next);
            } else {
                otherStarts.add(next);
            }
        }
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, for events raised off this thread, idling the
        // main looper so their broadcasts arrive.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(events.toString(), events.contains(event));
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // Each value is i * seed cut to a byte: a fixed pattern that differs per seed, so files
        // can be compared byte for byte.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * seed);
        return b;
    }

    @Test
    public void downloadCachesTwoFilesWithProgressAndAutoplayThenAnswersFromTheCache() throws Exception {
        // Both files are far below the 2 MiB progress step, so each gets a single PROGRESS at its
        // full size.
        byte[] one = bytes(40000, 7), two = bytes(9000, 3);
        server.serve("/one.mp3", "audio/mpeg", one).serve("/two.mp3", "audio/mpeg", two);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", server.url("/one.mp3"));
        download.putExtra(P + "extra.AUTOPLAY", true);
        // FLAG_IMMUTABLE PendingIntent the service sends once one.mp3 is cached; under Robolectric
        // the send shows up as a started service.
        download.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(download, 0, 1);
        // two.mp3 has no AUTOPLAY extra, so only one AudioService start is expected below.
        send("DOWNLOAD", server.url("/two.mp3"));
        runStarted();

        // The notification text of each PROGRESS event is the item name the service gives that
        // URL.
        String oneName = service.getItemName(server.url("/one.mp3")), twoName = service.getItemName(server.url("/two.mp3"));
        assertEquals(Arrays.asList("FileDownloader.PROGRESS 40000/40000 " + oneName + " one.mp3", "AudioCache.DOWNLOADING one.mp3",
                "AudioCache.DOWNLOADED one.mp3", "FileDownloader.PROGRESS 9000/9000 " + twoName + " two.mp3",
                "AudioCache.DOWNLOADING two.mp3", "AudioCache.DOWNLOADED two.mp3"), events);
        CacheItem item = service.getItem(server.url("/one.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.flagged);
        assertArrayEquals(one, Files.readAllBytes(new File(item.path).toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(service.getItemPath(server.url("/two.mp3"))).toPath()));
        // The only start that is not a cache job is the autoplay intent for one.mp3.
        assertEquals(1, otherStarts.size());
        assertEquals(AudioService.ACTION_PLAY, otherStarts.get(0).getAction());

        // asked again, the file is answered from the cache without fetching it
        events.clear();
        send("DOWNLOAD", server.url("/one.mp3"));
        runStarted();
        assertEquals(Arrays.asList("AudioCache.ALREADY_IN_CACHE one.mp3"), events);
        assertEquals(1, server.hitsOf("/one.mp3"));
        assertTrue("no download runs, so no download notification stays", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadedTrackPlaysFromItsCachedFile() throws Exception {
        server.serve("/one.mp3", "audio/mpeg", bytes(6000, 7));
        TestServices.register(service, new Intent(app, AudioCacheService.class));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        ShadowLooper.idleMainLooper();
        player.setPlaylist(new Playlist.PlaylistExpander("remote", "Remote").expand(new String[] {server.url("/one.mp3")},
                new String[] {"One"}, new String[] {""}, new String[] {"file"}).build());
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        service.download(server.url("/one.mp3"), false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        runStarted();
        String path = service.getItemPath(server.url("/one.mp3"));
        // only the cached file is known to the player: the URL would fail to open
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The last started service that runStarted left alone is the autoplay intent.
        Intent autoplay = otherStarts.get(otherStarts.size() - 1);
        assertEquals(AudioService.ACTION_PLAY, autoplay.getAction());
        // The player gets the autoplay intent as if the system had started it.
        player.onStartCommand(autoplay, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.State.Playing, player.getState());
        // Playing, not streaming, and a single server hit together show that the track came from
        // the cached file.
        assertFalse(player.isStreaming());
        assertEquals(1, server.hitsOf("/one.mp3"));
    }

    @Test
    public void refusedTypeAndMissingFileEndInErrorWithoutAFile() {
        server.serve("/page.html", "text/html", "<html>not audio</html>");
        send("DOWNLOAD", server.url("/page.html"));
        send("DOWNLOAD", server.url("/missing.mp3"));
        runStarted();

        // Both ERROR broadcasts carry neither FROM_URI nor FILENAME, hence the "null" tail; the
        // HTML type is refused just like the missing file.
        assertEquals(Arrays.asList("AudioCache.DOWNLOADING page.html", "AudioCache.ERROR null",
                "AudioCache.DOWNLOADING missing.mp3", "AudioCache.ERROR null"), events);
        for (String uri : new String[] {server.url("/page.html"), server.url("/missing.mp3")}) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(service.isInCache(uri));
            // getItemPath still names a path for a failed item, and no file may exist there.
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 3 << 20 = 3145728 bytes but sends 5 << 19 = 2621440 at once, then holds
            // back the last 1 << 19 = 524288 until the gate opens or 10 s pass.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[5 << 19]); // 2.5 MiB: past the first 2 MiB progress chunk
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[1 << 19]);
            } catch (Exception e) {
                // the client has gone
            }
        });
        slow.start();
        // A separate HttpServer, so the response can be held back in the middle of its body.
        String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/long.mp3";
        server.serve("/next.mp3", "audio/mpeg", bytes(7000, 3));
        try {
            // true here means a FileDownloader start was recorded; the next line takes it off the
            // list to feed the downloader by hand.
            assertTrue(service.download(uri));
            Intent job = shadowOf(app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, job).create().get();
            // the downloader's own worker runs its queue, as on a device
            downloader.onStartCommand(job, 0, 1);
            // the server holds the rest back once the first 2 MiB chunk is reported
            for (int i = 0; i < 1000 && events.stream().noneMatch(e -> e.contains("PROGRESS")); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(service.download(server.url("/next.mp3")));
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2); // queued behind it
            service.cancelDownload(uri);
            // The cancel reaches the downloader as a started-service intent like any job, so it
            // must be fed in by hand too.
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
            downloader.onStartCommand(cancel, 0, 3);
            // the downloader stays for the download queued behind the cancelled one
            assertFalse(shadowOf(downloader).isStoppedBySelf());
            // Opening the gate lets the server finish its response.
            gate.countDown();
            awaitEvent("AudioCache.DOWNLOADED next.mp3");
            // then the queued cancel request
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        } finally {
            // stop(0) closes the server without waiting.
            slow.stop(0);
        }

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
        // one PROGRESS once 2 MiB have come, however the socket splits its reads
        String progress = events.stream().filter(e -> e.startsWith("FileDownloader.PROGRESS")).findFirst().get();
        events.remove(progress);
        // Pulls the first number, the bytes done, out of "FileDownloader.PROGRESS done/max name
        // tail".
        long progressBytes = Long.parseLong(progress.replaceAll("FileDownloader.PROGRESS (\\d+)/.*", "$1"));
        // The value must lie between 2 << 20 = 2097152 and 5 << 19 = 2621440, the bytes sent
        // before the hold.
        assertTrue(progress, progressBytes >= 2 << 20 && progressBytes <= 5 << 19);
        assertTrue(progress, progress.endsWith("/3145728 " + service.getItemName(uri) + " long.mp3"));
        // the queued cancel request is no failed download: no ERROR after CANCELLED; the cancel is
        // reported twice but counted once, so the queued download keeps its notification
        assertEquals(Arrays.asList("AudioCache.DOWNLOADING long.mp3", "FileDownloader.CANCELLED long.mp3",
                "FileDownloader.CANCELLED long.mp3"), events.subList(0, 3));
        assertEquals(events.toString(), 6, events.size()); // and the next one's PROGRESS, DOWNLOADING, DOWNLOADED
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(server.url("/next.mp3")).status);
        // The last download has finished, so the foreground notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(new File(service.getItemPath(uri)).exists());
        // Neither the target file nor its .part file is left behind.
        assertFalse(new File(service.getItemPath(uri) + ".part").exists());
    }

    @Test
    public void saverAndUpdaterStoppedMidSaveReportCancelledAndASaverCancelSavesNothing() throws Exception {
        // An empty map registered under the file name gives the saver something to save.
        AudioCacheService.putCache("audio_cache.dat", new AudioCacheMap());
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheSaver.EXTRA_FILENAME, "audio_cache.dat");
        AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get();
        stopMidSave(saver, () -> saver.onHandleIntent(save));
        Intent update = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, app, AudioCacheUpdater.class)
                .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "audio_cache.dat")
                .putExtra(AudioCacheUpdater.EXTRA_KEY, "http://127.0.0.1/one.mp3")
                .putExtra(AudioCacheUpdater.EXTRA_PATH, "/x/one.mp3");
        AudioCacheUpdater updater = Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().get();
        stopMidSave(updater, () -> updater.onHandleIntent(update));
        ShadowLooper.idleMainLooper();
        // The saver's CANCELLED names its file; the updater's carries neither a name nor a URI,
        // hence "null".
        assertEquals(Arrays.asList("AudioCacheSaver.CANCELLED audio_cache.dat", "AudioCacheUpdater.CANCELLED null"), events);

        // a cancel is no save request, even when it names the file
        Intent cancel = new Intent(AudioCacheSaver.ACTION_CANCEL, null, app, AudioCacheSaver.class).putExtras(save);
        // onStartCommand queues the cancel on the saver's worker looper, which the loop below
        // drains.
        Robolectric.buildIntentService(AudioCacheSaver.class, cancel).create().get().onStartCommand(cancel, 0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
        // Still only the two CANCELLED events, and no file was written.
        assertEquals(2, events.size());
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    }

    /**
     * Runs job on a thread of its own and stops service while the save waits for a reader of its
     * file, a pipe here; then reads the pipe so that the save goes on.
     */
    private void stopMidSave(Service service, Runnable job) throws Exception {
        // The save writes this temporary file, so a FIFO in its place blocks the writer until
        // someone opens it for reading.
        File pipe = app.getFileStreamPath("audio_cache.dat.tmp");
        // Needs mkfifo on the host; exit code 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread worker = new Thread(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        worker.start();
        // Up to 1000 polls of 10 ms, about 10 s, until the worker's stack shows
        // AudioCacheMap.save.
        for (int i = 0; i < 1000 && !saving(worker); i++) {
            Thread.sleep(10);
        }
        assertTrue(saving(worker));
        // The stop arrives while the save is still blocked on the pipe.
        service.onDestroy();
        try (InputStream in = new FileInputStream(pipe)) {
            while (in.read() != -1) {
                // the save writes its header, then sees the cancel
            }
        }
        // Waits at most 10 s; a Throwable from the job is rethrown so it fails the test instead of
        // dying with the thread.
        worker.join(10000);
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    private static boolean saving(Thread worker) {
        // Matches a frame of AudioCacheMap.save anywhere in the worker's call chain.
        return Arrays.stream(worker.getStackTrace()).anyMatch(
                e -> e.getClassName().equals(AudioCacheMap.class.getName()) && e.getMethodName().equals("save"));
    }

    @Test
    public void deleteRemovesTheCachedFileOnly() throws Exception {
        server.serve("/one.mp3", "audio/mpeg", bytes(5000, 5));
        send("DOWNLOAD", server.url("/one.mp3"));
        runStarted();
        String path = service.getItemPath(server.url("/one.mp3"));
        assertTrue(new File(path).exists());
        events.clear();

        send("DELETE", server.url("/other.mp3")); // never cached: nothing to delete
        send("DELETE", server.url("/one.mp3"));
        // Deletion completes asynchronously, so the test polls for its broadcast.
        awaitEvent("AudioCache.DELETED one.mp3");

        assertEquals(Arrays.asList("AudioCache.DELETED one.mp3"), events);
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(server.url("/one.mp3")));
        // The entry stays, back at READY; only its file is removed.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(server.url("/one.mp3")).status);
    }

    @Test
    public void screenFileIsMergedAndDeletedAndTheCacheSurvivesARestart() throws Exception {
        // A per-screen cache file, written with a saved entry before the service touches it.
        String screenFile = "Audioplayer_1591039150_ce38bfb1ac_cache.dat";
        String old = "http://127.0.0.1/old.mp3";
        AudioCacheMap saved = new AudioCacheMap();
        saved.setPath(old, "/x/old.mp3");
        saved.setCached(old, true);
        saved.setStatus(old, CacheItem.CacheStatus.DOWNLOADED);
        // Written straight through AudioCacheMap, so the entry exists only in this file.
        saved.save(app, screenFile, null);

        // recorded before any file is current, then kept in the first one
        String early = "http://127.0.0.1/early.mp3";
        service.setItemInt(early, 5);
        // as a screen does when it binds
        service.switchCurrentFile("audio_cache.dat");
        // Merges the screen's file into the current one; gone_cache.dat does not exist.
        service.loadAndMergeFile(screenFile);
        service.loadAndMergeFile("gone_cache.dat");
        runStarted();
        awaitEvent("AudioCache.LOADED " + screenFile);
        // Waits up to about 5 s for the merged file to be deleted.
        for (int i = 0; i < 500 && app.getFileStreamPath(screenFile).exists(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(app.getFileStreamPath(screenFile).exists());
        assertEquals("/x/old.mp3", service.getItemPath(old));
        service.setItemInt("http://127.0.0.1/new.mp3", 1234);

        // merged and missing files are not looked for again
        service.loadAndMergeFile(screenFile);
        service.loadAndMergeFile("gone_cache.dat");
        // Neither call started a loader.
        assertNull(shadowOf(app).getNextStartedService());

        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // With ONLY_IF_CHANGED the save runs only when something changed since the last save, here
        // the value set for new.mp3.
        save.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        runStarted();
        service.onStartCommand(save, 0, 1); // nothing changed since: no second save
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(events.toString(), events.contains("AudioCache.SAVED audio_cache.dat"));

        // a new process: the shared maps are gone, the file is read back
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCurrentFile("audio_cache.dat");
        // The new service knows no items until its loader job runs.
        assertFalse(service.hasItem(old));
        runStarted();
        CacheItem item = service.getItem(old);
        assertEquals("/x/old.mp3", item.path);
        assertTrue(item.flagged);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // This value was set after the merge, so it shows the save above reached the file.
        assertEquals(1234, service.getItem("http://127.0.0.1/new.mp3").value);
        assertEquals(5, service.getItem(early).value);

        events.clear();
        send("LOAD_CACHE", null); // no file name: the current file
        runStarted();
        assertEquals(Arrays.asList("AudioCache.LOADED audio_cache.dat"), events);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        byte[] one = bytes(3000, 9);
        server.serve("/one.mp3", "audio/mpeg", one);
        String uri = server.url("/one.mp3");
        service.switchCurrentFile("a_cache.dat");
        runStarted();
        service.download(uri);
        // Taken off the started list now, so the runStarted call below runs only the loader for
        // b_cache.dat.
        Intent job = shadowOf(app).getNextStartedService();
        // the screen moves to another cache file while the download runs
        service.switchCurrentFile("b_cache.dat");
        runStarted();
        events.clear();
        // The download finishes while b_cache.dat is current.
        Robolectric.buildIntentService(FileDownloader.class, job).create().get().onHandleIntent(job);
        runStarted();

        assertTrue(events.toString(), events.contains("AudioCache.DOWNLOADED one.mp3"));
        // The item is absent from b_cache.dat's map; it was recorded in a_cache.dat, which is read
        // back below.
        assertFalse(service.hasItem(uri));
        AudioCacheMap a = new AudioCacheMap();
        // Loading a_cache.dat into a fresh map reads what the updater saved.
        a.load(app, "a_cache.dat", null);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.getStatus(uri));
        assertTrue(a.isCached(uri));
        assertArrayEquals(one, Files.readAllBytes(new File(a.getPath(uri)).toPath()));
    }
}
