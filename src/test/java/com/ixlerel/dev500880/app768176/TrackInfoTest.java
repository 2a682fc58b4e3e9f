/*
 * Runs each test over the four player screens in turn. open goes through the launcher, and
 * handOver loads a playlist into the screen's manager and broadcasts PLAYLIST_LOADED. askTrackInfo
 * long-presses a row and picks the menu item, and runBackground drains the AsyncTasks that
 * prepareHost diverted into the shared background list. Dialog 2's rows are then read back from
 * the latest shown dialog. The list, the retriever metadata and the bound services are all static,
 * so setUp resets them before every test, and each screen is paused, stopped and destroyed before
 * the next one opens.
 */
package com.ixlerel.dev500880.app768176;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * "Track info" from a track's context menu on every player screen: progress dialog 3, the lookup,
 * then dialog 2 (or the screen's failure ending). Each screen is opened from the launcher and gets
 * a playlist with loopback addresses the way its manager hands one over.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** A player screen and its manager's hand-over of a loaded playlist. */
    static final class Screen {
        /**
         * The activity built for the screen and the key for its launcher position; through getName
         * it is also the playlist id, the broadcast prefix and the label on failed assertions.
         */
        final Class<? extends Activity> type;
        /**
         * Receives the Playlist that handOver builds; each Screen here passes its own
         * PlaylistManager's setCurrentPlaylist.
         */
        final Consumer<Playlist> manager;

        Screen(Class<? extends Activity> type, Consumer<Playlist> manager) {
            this.type = type;
            this.manager = manager;
        }
    }

    /**
     * Tests compare against AUDIOBOOK and PODCAST by identity where those screens behave
     * differently.
     */
    static final Screen AUDIOBOOK = new Screen(Audioplayer_1591038749_e4c98aef1b.class,
            Audioplayer_1591038749_e4c98aef1b_PlaylistManager::setCurrentPlaylist);
    static final Screen MUSIC = new Screen(Audioplayer_1591039150_ce38bfb1ac.class,
            Audioplayer_1591039150_ce38bfb1ac_PlaylistManager::setCurrentPlaylist);
    static final Screen RADIO = new Screen(Audioplayer_1591039542_ddd2911031.class,
            Audioplayer_1591039542_ddd2911031_PlaylistManager::setCurrentPlaylist);
    static final Screen PODCAST = new Screen(Audioplayer_1591039917_194ba2d8c2.class,
            Audioplayer_1591039917_194ba2d8c2_PlaylistManager::setCurrentPlaylist);
    /**
     * The order every test visits the screens in; a failure message names the screen by class, not
     * by index.
     */
    static final Screen[] SCREENS = { AUDIOBOOK, MUSIC, RADIO, PODCAST };

    /**
     * Every playlist is expanded against this one asset folder whichever screen it is for, so
     * asset tracks such as track_1.wav resolve under it on all four screens.
     */
    static final String FOLDER = "Audioplayer_1591039150_ce38bfb1ac/playlist_1";
    static final String NL = System.getProperty("line.separator");
    /**
     * Served as /7.html; the text after its last comma is what the title row must show under the
     * track's title, after one blank line, with its non-ASCII letter kept intact.
     */
    static final String STATUS_PAGE = "<html><body>3,1,9,100,2,128,Artist - \u0130stanbul</body></html>";
    /**
     * The exact text the shoutcast row must hold for STATUS_PAGE, its lines joined by NL.
     */
    static final String STATUS_TEXT = "Stream is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 9"
            + NL + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps";

    /** The lookups (and other AsyncTasks) the screens start, run when the test says so. */
    static final List<Runnable> background = new ArrayList<>();

    /**
     * Both assetKey overloads hash this many leading bytes; if they read different counts, a
     * descriptor's key would never equal the key its metadata was added under.
     */
    private static final int KEY_BYTES = 1024;

    @Before
    public void setUp() {
        prepareHost();
    }

    static void prepareHost() {
        // The list is static, so tasks queued by an earlier test are dropped first.
        background.clear();
        // With this executor, execute only appends the task to background, so no lookup runs until
        // runBackground takes it off the list.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // An asset's descriptor is known to the retriever and the player by the asset's bytes.
        DataSource.setFileDescriptorTransform(TrackInfoTest::assetKey);
        // Bound last so the fresh services belong to this test's application; screens opened
        // afterwards bind to them.
        TestServices.bindRealServices();
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws IOException {
        for (Screen s : SCREENS) {
            // The server closes after each screen, so every screen starts with a hit count of
            // zero.
            try (LocalHttpServer server = new LocalHttpServer().serve("/7.html", "text/html", STATUS_PAGE)) {
                ActivityController<? extends Activity> screen = open(s);
                handOver(s, screen.get(), new String[] { server.url("/stream") }, new String[] { "Station" },
                        new String[] { "stream" });
                trackInfo(screen.get(), 0);
                assertEquals(s.type.getName(), "Station" + NL + NL + "Artist - \u0130stanbul", row(R.id.title_text));
                assertEquals(s.type.getName(), STATUS_TEXT, row(R.id.shoutcast_text));
                // Exactly one fetch of the status page for the one lookup.
                assertEquals(1, server.hitsOf("/7.html"));
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void streamWithoutStatusPageIsAskedOnce() throws IOException {
        for (Screen s : SCREENS) {
            // One server has no 7.html, the other answers it with a page that is no status page.
            try (LocalHttpServer none = new LocalHttpServer();
                    LocalHttpServer other = new LocalHttpServer().serve("/7.html", "text/html", "<html><body>Hi</body></html>")) {
                // Each screen runs once against each server, with a new activity each time.
                for (LocalHttpServer server : new LocalHttpServer[] { none, other }) {
                    ActivityController<? extends Activity> screen = open(s);
                    handOver(s, screen.get(), new String[] { server.url("/stream") }, new String[] { "Quiet Station" },
                            new String[] { "stream" });
                    // Two requests in a row, yet the hit count checked after the loop must still
                    // be 1, so the second request fetches no status page from either server.
                    for (int ask = 0; ask < 2; ask++) {
                        trackInfo(screen.get(), 0);
                        assertEquals(s.type.getName(), "Quiet Station", row(R.id.title_text));
                        // Null here means the shoutcast row is hidden, not that it is empty.
                        assertNull(s.type.getName(), row(R.id.shoutcast_text));
                        // OK closes dialog 2 before the next request.
                        closeInfo();
                    }
                    assertEquals(s.type.getName(), 1, server.hitsOf("/7.html"));
                    screen.pause().stop().destroy();
                }
            }
        }
    }

    @Test
    public void tagsOfAssetsAndRemoteFilesShowInDialog() throws IOException {
        // Metadata is keyed by the hash of the asset's leading bytes. That is the same string the
        // descriptor transform gives when the screen opens this asset, so the shadow retriever
        // finds it.
        String tagged = assetKey(FOLDER + "/track_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        for (Screen s : SCREENS) {
            try (LocalHttpServer server = new LocalHttpServer()) {
                String remote = server.url("/song.mp3");
                // The remote track's tags are registered under its URL; it gets no year and no
                // genre.
                ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
                ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
                ActivityController<? extends Activity> screen = open(s);
                // types pairs with files by index: two assets resolved in FOLDER, then one remote
                // file.
                handOver(s, screen.get(), new String[] { "track_1.wav", "track_2.wav", remote },
                        new String[] { "Tagged", "Untagged", "Remote" }, new String[] { "asset", "asset", "file" });
                // The Audiobook screen shows the genre in the year's row.
                String yearRow = s == AUDIOBOOK ? "Jazz" : "1999";

                trackInfo(screen.get(), 0);
                assertEquals(Arrays.asList("Tagged", "The Band", "First Album", yearRow), rows());
                closeInfo();
                trackInfo(screen.get(), 1);
                // Nothing was registered for track_2.wav, so only the title row is visible.
                assertEquals(Arrays.asList("Untagged", null, null, null), rows());
                closeInfo();
                trackInfo(screen.get(), 2);
                // The last row stays hidden even on the Audiobook screen, since neither a year nor
                // a genre was registered for the remote track.
                assertEquals(Arrays.asList("Remote", "Remote Artist", "Remote Album", null), rows());
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void cancellingDialog3CancelsTheLookup() throws IOException {
        for (Screen s : SCREENS) {
            try (LocalHttpServer server = new LocalHttpServer().serve("/7.html", "text/html", STATUS_PAGE)) {
                ActivityController<? extends Activity> screen = open(s);
                handOver(s, screen.get(), new String[] { server.url("/stream") }, new String[] { "Station" },
                        new String[] { "stream" });
                // This only asks, so the lookup is queued but has not run when dialog 3 is
                // cancelled.
                askTrackInfo(screen.get(), 0);
                Dialog progress = ShadowDialog.getLatestDialog();
                progress.cancel();
                // Runs whatever was queued; the zero hits on /7.html below show that the cancelled
                // lookup never reached the server.
                runBackground();
                assertNull(Shadows.shadowOf(screen.get()).getDialogById(3));
                // The latest dialog is still the cancelled progress dialog, so no dialog 2
                // followed it.
                assertTrue(s.type.getName(), ShadowDialog.getLatestDialog() == progress);
                assertEquals(0, server.hitsOf("/7.html"));
                // The next request looks the stream up afresh.
                trackInfo(screen.get(), 0);
                assertEquals(STATUS_TEXT, row(R.id.shoutcast_text));
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void assetThatCannotBeOpenedEndsAsTheScreenSays() {
        for (Screen s : SCREENS) {
            ActivityController<? extends Activity> screen = open(s);
            handOver(s, screen.get(), new String[] { "missing.wav" }, new String[] { "Missing" }, new String[] { "asset" });
            ShadowToast.reset();
            trackInfo(screen.get(), 0);
            // Only the Podcast screen ends with the toast and no dialog 2; the other three still
            // show dialog 2 with the track's title and no toast.
            if (s == PODCAST) {
                assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
                assertNull(Shadows.shadowOf(screen.get()).getDialogById(2));
            } else {
                assertEquals(s.type.getName(), "Missing", row(R.id.title_text));
                assertNull(ShadowToast.getLatestToast());
            }
            screen.pause().stop().destroy();
        }
    }

    /**
     * After recreation the system shows dialog 3 again; when its lookup had ended meanwhile, there
     * is no track to look up. (Robolectric's activity does not restore managed dialogs, so the test
     * shows it as the system does.)
     */
    @Test
    public void dialog3WithoutATrackShowsTheFailureToast() {
        ActivityController<? extends Activity> screen = open(MUSIC);
        ShadowToast.reset();
        // Dialog 3 is shown straight away, without askTrackInfo, so this activity has no chosen
        // track.
        screen.get().showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The screen has removed dialog 3 after giving up.
        assertNull(Shadows.shadowOf(screen.get()).getDialogById(3));
        screen.pause().stop().destroy();
    }

    /** Opens a screen the way a user does: the launcher, then a tap on the screen's title. */
    static ActivityController<? extends Activity> open(Screen s) {
        // setup takes the launcher through create, start, resume and visible, so its list exists.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The launcher's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0);
        // The list must show LauncherActivity.SCREENS in that order, so a screen's index there is
        // its row.
        int position = Arrays.asList(LauncherActivity.SCREENS).indexOf(s.type);
        list.performItemClick(null, position, position);
        // The launcher's own intent is reused, so the screen gets whatever the launcher put into
        // it.
        Intent started = Shadows.shadowOf(launcher.get()).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(s.type, started).setup();
        // Lets posted work, such as service connections, reach the new screen before the test goes
        // on.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Gives the screen a playlist as its manager does: setCurrentPlaylist, then PLAYLIST_LOADED. */
    static void handOver(Screen s, Activity screen, String[] files, String[] titles, String[] types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        // The expander gets the shared FOLDER and the screen's class name as playlist id before it
        // builds the tracks.
        expander.folder = FOLDER;
        expander.playlistId = s.type.getName();
        s.manager.accept(expander.expand(files, titles, new String[0], types).build());
        // Sent after setCurrentPlaylist, so the playlist is already current when the screen
        // handles it; the action is the screen's class name plus the manager's suffix.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(s.type.getName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // LocalBroadcastManager delivers through the main looper, so the screen sees the broadcast
        // only after this idle.
        ShadowLooper.idleMainLooper();
    }

    /** The track's row, as the list shows it. */
    static View rowView(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A forced measure and layout at 1080 by 1920 makes the RecyclerView create holders for
        // the rows that fit. For a position with no holder the lookup gives null, and reading
        // itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A long press on the track's row, then "Track info" in its context menu: dialog 3 shows. */
    static void askTrackInfo(Activity screen, int position) {
        assertTrue(rowView(screen, position).showContextMenu());
        // The context menu appears as a framework AlertDialog with a list, taken from the latest
        // dialog.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String trackInfo = screen.getString(R.string.audio_context_menu_track_info);
        int item = 0;
        // Finds the Track info item by its text; the item must exist, because the loop has no end
        // bound.
        while (!trackInfo.equals(String.valueOf(menu.getItemAtPosition(item)))) {
            item++;
        }
        menu.performItemClick(null, item, item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Dialog 3 is showing at once, before any queued task has run.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /**
     * Asks for track info and lets the lookup run to its end, which removes dialog 3. (Robolectric's
     * activity keeps its own managed dialogs: removeDialog drops one without dismissing it, and a
     * dialog shown again is not prepared again.)
     */
    static void trackInfo(Activity screen, int position) {
        askTrackInfo(screen, position);
        runBackground();
        // Dialog 3 is gone only after the lookup finished and the screen removed it.
        assertNull(Shadows.shadowOf(screen).getDialogById(3));
    }

    static void runBackground() {
        // The first idle delivers anything posted earlier. After each task another idle lets its
        // results reach the screen. The loop checks the list again because a task or its result
        // may queue more tasks.
        ShadowLooper.idleMainLooper();
        while (!background.isEmpty()) {
            background.remove(0).run();
            ShadowLooper.idleMainLooper();
        }
    }

    /** The text of a row of the shown dialog 2, or null when the row is hidden. */
    static String row(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialog 2 is a support AlertDialog, unlike the context menu and the ProgressDialog, so
        // this fails when dialog 2 never appeared or is no longer showing.
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        TextView text = (TextView) dialog.findViewById(textId);
        // INVISIBLE and GONE both count as hidden.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Title, artist, album and year (genre on the Audiobook screen) of the shown dialog 2. */
    static List<String> rows() {
        return Arrays.asList(row(R.id.title_text), row(R.id.artist_text), row(R.id.album_text), row(R.id.year_text));
    }

    /** Taps OK on the shown dialog 2. */
    static void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Idling lets the dismissal finish before the next request.
        ShadowLooper.idleMainLooper();
    }

    /** An asset is known by its first KEY_BYTES bytes (its descriptor may be one of a whole package). */
    static String assetKey(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            // Arrays.hashCode of up to KEY_BYTES leading bytes, prefixed with "asset " so it takes
            // the same form as the descriptor overload's strings.
            return "asset " + Arrays.hashCode(in.readNBytes(KEY_BYTES));
        }
    }

    /**
     * The descriptor transform reads KEY_BYTES from offset, where the asset starts in the
     * descriptor's file. It uses a positional read, which leaves the channel's position unchanged.
     */
    private static String assetKey(FileDescriptor fd, long offset) {
        try {
            ByteBuffer bytes = ByteBuffer.allocate(KEY_BYTES);
            new FileInputStream(fd).getChannel().read(bytes, offset);
            return "asset " + Arrays.hashCode(bytes.array());
        } catch (IOException e) {
            // IOException is rethrown unchecked, so this method declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }
}
