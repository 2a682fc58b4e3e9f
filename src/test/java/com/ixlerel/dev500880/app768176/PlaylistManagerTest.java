/*
 * The same five tests run against each of the four playlist managers, which managers() supplies as
 * Manager records. Each test builds a manager IntentService with Robolectric and calls its
 * onHandleIntent directly, on the test thread or, for the slow feed, on a worker thread. It then
 * checks the actions of the local broadcasts collected by listen(), the status read back through
 * the manager's status function, and the playlist held in its static current slot or written to
 * its file. Because that slot is static, listen() clears it before each test. noProxy() removes
 * the HTTPS proxy properties that some tests set.
 */
package com.ixlerel.dev500880.app768176;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The jobs of the four playlist managers, one test body each for all four: the intents the screens
 * send, handled as the IntentService worker handles them, read back from the local broadcasts, the
 * stored status and the playlist file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All managers share this one prefix for extra keys, while actions use the per-screen prefix
     * built in listen().
     */
    private static final String EXTRA = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.";
    /**
     * Arrays of a fixed three-track list, in the order files, titles, descriptions, types that
     * expand() relies on.
     */
    private static final int[] FIXED_ARRAYS = {R.array.Audioplayer_1591039150_ce38bfb1ac_track_files,
            R.array.Audioplayer_1591039150_ce38bfb1ac_track_titles,
            R.array.Audioplayer_1591039150_ce38bfb1ac_track_descriptions,
            R.array.Audioplayer_1591039150_ce38bfb1ac_track_types};
    /**
     * Same order, for a list that includes a feed entry (see PlaylistTest), so expanding it needs
     * the network.
     */
    private static final int[] FEED_ARRAYS = {R.array.Audioplayer_1591039917_194ba2d8c2_track_files,
            R.array.Audioplayer_1591039917_194ba2d8c2_track_titles,
            R.array.Audioplayer_1591039917_194ba2d8c2_track_descriptions,
            R.array.Audioplayer_1591039917_194ba2d8c2_track_types};

    /** One manager: its screen, class, worker step and static members (named apart in each file). */
    static final class Manager {
        final String screen;
        final Class<? extends IntentService> type;
        /**
         * Calls onHandleIntent on a service of this manager's type; the cast fails if the service
         * was built for another Manager.
         */
        final BiConsumer<IntentService, Intent> handle;
        /**
         * Getter and setter for the manager's static current playlist.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * The fourth manager's reader is named loadStatus rather than readStatus; this one
         * function type covers both.
         */
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(String screen, Class<? extends IntentService> type, BiConsumer<IntentService, Intent> handle,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.screen = screen;
            this.type = type;
            this.handle = handle;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
        }

        @Override
        public String toString() {
            return screen;
        }
    }

    /**
     * "{0}" names each run after Manager.toString(), i.e. the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {new Manager("Audioplayer_1591038749_e4c98aef1b", Audioplayer_1591038749_e4c98aef1b_PlaylistManager.class,
                    (s, i) -> ((Audioplayer_1591038749_e4c98aef1b_PlaylistManager) s).onHandleIntent(i),
                    Audioplayer_1591038749_e4c98aef1b_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1591038749_e4c98aef1b_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1591038749_e4c98aef1b_PlaylistManager::readStatus)},
            {new Manager("Audioplayer_1591039150_ce38bfb1ac", Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.class,
                    (s, i) -> ((Audioplayer_1591039150_ce38bfb1ac_PlaylistManager) s).onHandleIntent(i),
                    Audioplayer_1591039150_ce38bfb1ac_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1591039150_ce38bfb1ac_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1591039150_ce38bfb1ac_PlaylistManager::readStatus)},
            {new Manager("Audioplayer_1591039542_ddd2911031", Audioplayer_1591039542_ddd2911031_PlaylistManager.class,
                    (s, i) -> ((Audioplayer_1591039542_ddd2911031_PlaylistManager) s).onHandleIntent(i),
                    Audioplayer_1591039542_ddd2911031_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1591039542_ddd2911031_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1591039542_ddd2911031_PlaylistManager::readStatus)},
            {new Manager("Audioplayer_1591039917_194ba2d8c2", Audioplayer_1591039917_194ba2d8c2_PlaylistManager.class,
                    (s, i) -> ((Audioplayer_1591039917_194ba2d8c2_PlaylistManager) s).onHandleIntent(i),
                    Audioplayer_1591039917_194ba2d8c2_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1591039917_194ba2d8c2_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1591039917_194ba2d8c2_PlaylistManager::loadStatus)},
        });
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order by the receiver from listen(); the tests idle the main looper
     * before reading it so that queued deliveries have run.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private String prefix;
    private String filename;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void listen() {
        // Actions are prefix + "action." or "broadcast." + name; actions() strips the prefix
        // again, leaving e.g. "broadcast.ERROR".
        prefix = "com.ixlerel.dev500880.app768176." + manager.screen + ".PlaylistManager.";
        filename = manager.screen + "_playlist.json";
        // The current playlist is static, so without this reset a value left by an earlier test or
        // manager would leak in.
        manager.setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action a manager sends goes unseen.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void noProxy() {
        // proxyHttpsTo sets these for the whole JVM, so they are cleared after every test to keep
        // later tests off the proxy.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void savedPlaylistLoadsBackWithTheSameItems() {
        // The fixed list gives the titles "Morning Tune", "Evening Tune" and "Night Tune", as
        // asserted below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withResources(app, FIXED_ARRAYS[0],
                FIXED_ARRAYS[1], FIXED_ARRAYS[2], FIXED_ARRAYS[3]);
        expander.playlistId = manager.screen;
        expander.folder = manager.screen + "/playlist_1";
        Playlist saved = expander.build();
        // Index 1 makes the second track current; its description is checked after the reload.
        saved.setCurrentIndex(1);
        manager.setCurrent.accept(saved);

        IntentService service = service();
        manager.handle.accept(service, intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        // Cleared so the later asserts show that LOAD put the playlist back from the file.
        manager.setCurrent.accept(null);
        // The file was just written, so under a one-day max age it is fresh and the status becomes
        // FRESH.
        manager.handle.accept(service, load(filename, DateUtils.DAY_IN_MILLIS));
        ShadowLooper.idleMainLooper();

        // The save broadcast must come before the load broadcast.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED"), actions());
        assertEquals(filename, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(manager.screen, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
        Playlist loaded = manager.current.get();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(Arrays.asList("Morning Tune", "Evening Tune", "Night Tune"), PlaylistTest.titles(loaded));
        assertEquals("A lower tone for the evening.", loaded.currentItem().description);
        assertEquals(manager.screen + "/playlist_1", loaded.folder);
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        IntentService service = service();
        // No file exists yet, so the load ends NOT_FOUND.
        manager.handle.accept(service, load(filename, DateUtils.DAY_IN_MILLIS));
        assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(app));

        new Playlist.PlaylistFile(playlist("old")).save(app, filename);
        File file = app.getFileStreamPath(filename);
        // Backdating the file two days puts it past the one-day max age (2 days > 1 day), so LOAD
        // reports STALE instead of loading it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        manager.handle.accept(service, load(filename, DateUtils.DAY_IN_MILLIS));
        assertEquals(PlaylistStatus.STALE, manager.status.apply(app));

        manager.handle.accept(service, load("", DateUtils.DAY_IN_MILLIS));
        ShadowLooper.idleMainLooper();

        // The two NOT_LOADED broadcasts carry the NOT_FOUND and STALE reasons; the third load is
        // reported as ERROR instead.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_NOT_LOADED", "broadcast.ERROR"),
                actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));
        // None of the three loads set a playlist.
        assertNull(manager.current.get());

        // A max age of 0 (the screens' first load) takes the old file as it is.
        manager.handle.accept(service, load(filename, 0));
        // The id "old" shows that the playlist came from the file saved earlier in this test.
        assertEquals("old", manager.current.get().id);
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        // An empty base list under the screen's id; matches() below checks that expansion kept it.
        Playlist base = playlist(manager.screen);
        manager.setCurrent.accept(base);
        // the screen has handed the player its list before the refresh
        TestServices.bindRealServices();
        AudioService player = TestServices.audioService;
        // The player holds base before EXPAND, so assertSame after it shows the player was
        // switched to the expanded object.
        player.setPlaylist(base);

        manager.handle.accept(service(), expand(FIXED_ARRAYS, filename));
        ShadowLooper.idleMainLooper();
        Playlist playing = player.getPlaylist();
        // The playlist is read before the bound service is destroyed.
        player.onDestroy();

        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), actions());
        assertEquals(manager.screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        Playlist expanded = manager.current.get();
        // The player holds the very object the manager stores, not a copy.
        assertSame(expanded, playing);
        assertTrue(expanded.matches(base));
        assertEquals(Arrays.asList("Morning Tune", "Evening Tune", "Night Tune"), PlaylistTest.titles(expanded));
        assertTrue(expanded.itemAt(0).isAsset());
        // Reads the file back without going through the manager, to show that SAVE_AFTER_EXPANDING
        // wrote it.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, filename);
        assertTrue(file.read(app).isEqualTo(expanded));
    }

    @Test
    public void expandFailsWithoutAPlaylistOrWithAFeedThatCannotBeRead() throws Exception {
        IntentService service = service();
        // listen() left no current playlist, so EXPAND fails with ERROR_EXPANDING, and its
        // broadcast has no PLAYLIST_ID, as checked below.
        manager.handle.accept(service, expand(FIXED_ARRAYS, filename));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status.apply(app));

        // The shipped feed (https://example.com/...) through a proxy port that nothing listens on:
        // no network, as on a device offline.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        proxyHttpsTo(closed.getLocalPort());
        Playlist base = playlist(manager.screen);
        manager.setCurrent.accept(base);
        manager.handle.accept(service, expand(FEED_ARRAYS, filename));
        ShadowLooper.idleMainLooper();

        // One ERROR broadcast per failed EXPAND: the first has no playlist id, the second has the
        // base's id.
        assertEquals(Arrays.asList("broadcast.ERROR", "broadcast.ERROR"), actions());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(broadcasts.get(0).hasExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("ERROR_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(manager.screen, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status.apply(app));
        // A failed expansion keeps the base playlist and writes no file.
        assertSame(base, manager.current.get());
        assertFalse(app.getFileStreamPath(filename).exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        // A saved file exists, so only the cancel keeps the LOAD below from succeeding.
        new Playlist.PlaylistFile(playlist("saved")).save(app, filename);
        Intent cancel = intent("CANCEL");

        // CANCEL reaches onStartCommand while the LOAD before it waits for the worker.
        IntentService loading = service();
        // The cancel goes through the service's own onStartCommand on the test thread, so the
        // service has seen it before the worker method runs.
        loading.onStartCommand(cancel, 0, 2);
        manager.handle.accept(loading, load(filename, 0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));
        assertNull(manager.current.get());

        // The same before an EXPAND: it ends cancelled, reported once.
        Playlist base = playlist(manager.screen);
        manager.setCurrent.accept(base);
        // Each case builds its own service, so every cancel is set up on the instance that then
        // handles the job.
        IntentService beforeExpand = service();
        beforeExpand.onStartCommand(cancel, 0, 2);
        manager.handle.accept(beforeExpand, expand(FIXED_ARRAYS, filename));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));

        // CANCEL arrives while the worker waits for the feed (a proxy that accepts and never answers).
        IntentService expanding = service();
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        // Backlog 1 on loopback; accept waits at most 10000 ms for the worker's connection before
        // it throws a timeout.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(10000);
            proxyHttpsTo(proxy.getLocalPort());
            // onHandleIntent blocks while it waits on a proxy that never replies, so it runs off
            // the test thread. Any throwable goes into failure and is rethrown on the test thread
            // after join, because a failure inside the thread alone would not fail the test.
            Thread worker = new Thread(() -> {
                try {
                    manager.handle.accept(expanding, expand(FEED_ARRAYS, filename));
                } catch (Throwable t) {
                    failure.set(t);
                }
            });
            worker.start();
            // Once the connection is accepted, the job is known to be in progress, so the status
            // must read EXPANDING; the cancel is then sent while the worker waits.
            try (Socket feedRequest = proxy.accept()) {
                assertEquals(PlaylistStatus.EXPANDING, manager.status.apply(app));
                expanding.onStartCommand(cancel, 0, 2);
            }
            // The accepted socket is already closed, and closing the proxy too ends the worker's
            // wait; join gives it 10000 ms, and the thread must have finished.
            proxy.close();
            worker.join(10000);
            assertFalse(worker.isAlive());
        }
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
        ShadowLooper.idleMainLooper();

        // Three ERROR broadcasts, one per cancelled job, in the order the jobs ran.
        assertEquals(Arrays.asList("broadcast.ERROR", "broadcast.ERROR", "broadcast.ERROR"), actions());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        // Cancelled expansions leave the base playlist in place.
        assertSame(base, manager.current.get());
    }

    private IntentService service() {
        // create() runs only onCreate, so this LOAD intent serves just to build the service and is
        // never handled.
        return Robolectric.buildIntentService(manager.type, intent("LOAD")).create().get();
    }

    private Intent intent(String action) {
        // An explicit intent to the manager class, with action prefix + "action." + name and no
        // data URI.
        return new Intent(prefix + "action." + action, null, app, manager.type);
    }

    private Intent load(String name, long maxAge) {
        // maxAge goes in as a long extra alongside the file name.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As the screens' refresh sends it: the four array ids, the file, and save when done. */
    private Intent expand(int[] arrays, String name) {
        // arrays must be ordered files, titles, descriptions, types, as FIXED_ARRAYS and
        // FEED_ARRAYS are.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** An empty playlist under an id, as a screen hands the manager before EXPAND. */
    private Playlist playlist(String id) {
        // With no resources, the expander builds an empty list that carries only the id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = id;
        return expander.build();
    }

    private List<String> actions() {
        List<String> result = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // The filter admits only actions that start with prefix, so cutting prefix.length()
            // characters leaves the suffix.
            result.add(intent.getAction().substring(prefix.length()));
        }
        return result;
    }

    private static void proxyHttpsTo(int port) {
        // Sets the standard Java HTTPS proxy properties for the whole JVM; noProxy() clears them
        // after each test.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }
}
