/*
 * Drives the audio service through Robolectric, both from the Music screen's rows and buttons and
 * from intents sent straight to the service, and checks what it reports. setUp registers a local
 * broadcast receiver that turns each state, title, position and error broadcast into a string in
 * seen, and most assertions compare that list. Clicks on the screen only record startService
 * intents, so tapRow and press pass them to the bound service through runStartedServices. Time
 * moves only when idleFor advances the main looper, so track ends, errors and preparation delays
 * happen inside those calls.
 */
package com.ixlerel.dev500880.app768176;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Playback as the Music screen (Audioplayer_1591039150_ce38bfb1ac) drives it, and by intents to
 * the service. Its three asset tracks last 4, 5 and 6 seconds on the shadow player.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Asset folder holding track_1 to track_3; asset() opens files under it, and the playlist
     * tests set it as the expander's folder so their tracks resolve to the same sources.
     */
    private static final String FOLDER = "Audioplayer_1591039150_ce38bfb1ac/playlist_1";
    /**
     * Used as the playlist id wherever a test stands in for the screen's own playlist.
     */
    private static final String SCREEN = Audioplayer_1591039150_ce38bfb1ac.class.getName();

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the service reported, in order: "STATE Playing", "TEXT Night Tune", "ERROR ...". */
    private final List<String> seen = new ArrayList<String>();
    /**
     * Set by openMusicScreen; tapRow, press and text all read it, so each test opens the screen
     * before using them.
     */
    private Audioplayer_1591039150_ce38bfb1ac screen;

    @Before
    public void setUp() throws IOException {
        // Runs before any test body, because runStartedServices and several checks read
        // TestServices.audioService.
        TestServices.bindRealServices();
        // An asset is opened from the resource package: its offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Durations are 3000 + 1000 * i: track_1 lasts 4000 ms, track_2 5000 ms and track_3 6000
        // ms. The second MediaInfo argument is the preparation delay, so these tracks prepare
        // without waiting.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(asset("track_" + i + ".wav"), new ShadowMediaPlayer.MediaInfo(3000 + 1000 * i, 0));
        }
        // One filter for all four actions the receiver sorts below. CATEGORY_DEFAULT lets
        // broadcasts that carry that category still match, since every category of an intent must
        // be in the filter.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Never unregistered, so every broadcast for the rest of the test lands in seen until a
        // test clears it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                    seen.add("STATE " + intent.getStringExtra(AudioService.EXTRA_STATE));
                } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    seen.add("TEXT " + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
                } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                    // -1 is recorded if a position broadcast arrives without its extra.
                    seen.add("POSITION " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
                } else {
                    // Only BROADCAST_ERROR can reach this branch, because the filter admits just
                    // four actions.
                    seen.add("ERROR " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                }
            }
        }, filter);
    }

    @Test
    public void tappedTrackPlaysAndItsTitleAndTimesReachTheScreen() {
        openMusicScreen();
        // Row 1 is track_2, 5000 ms long, hence "0:05"; the title broadcast comes before the
        // preparing and playing states.
        tapRow(1);
        assertEquals(Arrays.asList("TEXT Evening Tune", "STATE Preparing", "STATE Playing"), seen);
        assertEquals("Evening Tune", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        // 2100 ms into the track the current time shows whole seconds only, so it reads "0:02".
        idleFor(2100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeMoveSeekAndStop() {
        openMusicScreen();
        tapRow(0);
        idleFor(2100);
        seen.clear();
        press(R.id.pause);
        press(R.id.play);
        // Resumed where it was, not started again.
        assertEquals(Arrays.asList("STATE Paused", "STATE Playing"), seen);
        assertEquals("0:02", text(R.id.time_current));
        // Previous from row 0 wraps to the last track, and the two Next presses then go to the
        // first and the second.
        press(R.id.prev);
        assertEquals("Night Tune", text(R.id.track_title));
        press(R.id.next);
        assertEquals("Morning Tune", text(R.id.track_title));
        press(R.id.next);
        assertEquals("Evening Tune", text(R.id.track_title));
        idleFor(100);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag by the user would, asking for
        // 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        // Zero-length idle runs only work already posted, here the seek's broadcast and the
        // screen's update.
        idleFor(0);
        assertEquals("POSITION 3000", last());
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, TestServices.audioService.getPosition());
        // The stop entry is a menu item, and its intent is recorded like the buttons', so it is
        // handed over by hand as well.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertEquals("STATE Stopped", last());
        assertEquals("", text(R.id.track_title));
        // A stopped service reports -1 as its position.
        assertEquals(-1, TestServices.audioService.getPosition());
        // Pausing what is stopped changes nothing.
        int count = seen.size();
        press(R.id.pause);
        assertEquals(count, seen.size());
    }

    @Test
    public void endOfTrackGoesOnByRepeatAndShuffle() {
        openMusicScreen();
        // Row 1 is Evening Tune (5000 ms); the two idles end it and then Night Tune (6000 ms), the
        // last row.
        tapRow(1);
        seen.clear();
        idleFor(5000);
        idleFor(6000);
        // Repeat off: on to the last track, then stop.
        assertEquals(Arrays.asList("TEXT Night Tune", "STATE Preparing", "STATE Playing", "STATE Stopped"), seen);

        // With one press, the ending track starts again instead of moving on or stopping.
        press(R.id.indicator_repeat);
        tapRow(2);
        seen.clear();
        idleFor(6000);
        assertEquals(Arrays.asList("TEXT Night Tune", "STATE Preparing", "STATE Playing"), seen);

        // A second press makes the last track wrap to the first; the third press below returns to
        // stopping at the end.
        press(R.id.indicator_repeat);
        seen.clear();
        idleFor(6000);
        assertEquals(Arrays.asList("TEXT Morning Tune", "STATE Preparing", "STATE Playing"), seen);

        // Shuffled on the last track, repeat off: the two others follow once each, then stop.
        press(R.id.indicator_repeat);
        tapRow(2);
        press(R.id.indicator_shuffle);
        seen.clear();
        // The tapped track is shuffled out of what follows, so only the two others play before the
        // stop.
        assertEquals(Arrays.asList("Evening Tune", "Morning Tune"), sorted(playedUntilStopped()));
    }

    @Test
    public void shuffledTrackTappedIsFollowedByEveryOtherOnce() {
        openMusicScreen();
        press(R.id.indicator_shuffle);
        List<String> titles = Arrays.asList("Morning Tune", "Evening Tune", "Night Tune");
        tapRow(0);
        // seen was not cleared after the tap, so the tapped track's own title is the first of the
        // three played.
        List<String> played = playedUntilStopped();
        assertEquals(sorted(titles), sorted(played));
        // The track that came last starts the list again: the two others follow it.
        tapRow(titles.indexOf(played.get(2)));
        List<String> again = playedUntilStopped();
        assertEquals(played.get(2), again.get(0));
        assertEquals(sorted(titles), sorted(again));
    }

    @Test
    public void trackThatCannotBePlayedShowsItsError() throws IOException {
        // setDataSource on track_2 throws, so Evening Tune fails at once and the error text
        // replaces the title.
        ShadowMediaPlayer.addException(asset("track_2.wav"), new IOException("not audio"));
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(6000, 0);
        // Replaces setUp's info for track_3: it now fails with an I/O error 1000 ms into its 6000
        // ms.
        breaks.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(asset("track_3.wav"), breaks);
        openMusicScreen();
        tapRow(1);
        assertEquals("ERROR Unable to play Evening Tune", last());
        assertEquals("Unable to play Evening Tune", text(R.id.track_title));
        assertTrue(TestServices.audioService.isStopped());

        // Breaking off while playing: the error is shown and nothing goes on to another track.
        tapRow(2);
        idleFor(6000);
        assertEquals("ERROR Unable to play Night Tune", last());
        assertEquals("Unable to play Night Tune", text(R.id.track_title));
        assertTrue(TestServices.audioService.isStopped());
    }

    @Test
    public void playIntentForAPlaylistNotHeldLoadsItThenPlays() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = FOLDER;
        expander.playlistId = SCREEN;
        // The screen's four resource arrays build the playlist that the manager later loads from
        // the saved JSON file.
        Playlist saved = expander.withResources(app, R.array.Audioplayer_1591039150_ce38bfb1ac_track_files,
                R.array.Audioplayer_1591039150_ce38bfb1ac_track_titles,
                R.array.Audioplayer_1591039150_ce38bfb1ac_track_descriptions,
                R.array.Audioplayer_1591039150_ce38bfb1ac_track_types).build();
        new Playlist.PlaylistFile(saved).save(app, "Audioplayer_1591039150_ce38bfb1ac_playlist.json");

        // The intent of the screen's context menu entry 11, as the cache service sends it.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Cleared so that the next started service recorded is the one the play intent causes.
        shadowOf(app).clearStartedServices();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.getActionPrefix());
        play.putExtra(AudioService.EXTRA_TITLE, "Night Tune");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.createLoadIntent(app,
                        "Audioplayer_1591039150_ce38bfb1ac_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // The service does not hold this playlist id, so it fires the load PendingIntent, which
        // Robolectric records as a started service, and broadcasts nothing yet.
        service.onStartCommand(play, 0, 1);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.class.getName(), load.getComponent().getClassName());
        idleFor(0);
        assertEquals(Collections.emptyList(), seen);

        // The manager runs on its worker thread, whose looper ends when the intent is handled.
        Audioplayer_1591039150_ce38bfb1ac_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.class, load).create().get();
        // quit is posted together with the work, so join returns once onHandleIntent has finished.
        HandlerThread worker = new HandlerThread("manager");
        worker.start();
        new Handler(worker.getLooper()).post(() -> {
            manager.onHandleIntent(load);
            worker.quit();
        });
        worker.join();
        // Runs what the manager posted back to the main looper, which gives the service its
        // playlist and starts index 2.
        idleFor(0);
        assertEquals(Arrays.asList("TEXT Night Tune", "STATE Preparing", "STATE Playing"), seen);
        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().currentIndex());
    }

    @Test
    public void remoteFileAndLiveStreamPlayByUrl() {
        // Nothing listens on port 1; the shadow player finds these sources by their URL string and
        // never connects.
        String file = "http://127.0.0.1:1/episode.mp3";
        String stream = "http://127.0.0.1:1/live";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // The shadow player ends every source: the live stream is given an hour.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("podcast", "Podcast");
        Playlist playlist = expander.expand(new String[] { file, stream }, new String[] { "Episode", "" },
                new String[] { "", "" }, new String[] { "file", "stream" }).build();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        idleFor(0);
        assertEquals(Arrays.asList("TEXT Episode", "STATE Preparing", "STATE Playing"), seen);
        // A track played by URL counts as streaming, even a file of known length.
        assertTrue(service.isStreaming());
        assertEquals(8000, service.getDuration());
        // A stream without a title is named by its URL.
        service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
        idleFor(0);
        // Index 3 is the first event after the three of the first track.
        assertEquals("TEXT " + stream, seen.get(3));
        assertEquals("STATE Playing", last());
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrackUntilPlay() {
        String stream = "http://127.0.0.1:1/slow";
        // 500 ms preparation delay, so the pause intent arrives while the stream is still
        // preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 500));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistExpander("radio", "Radio").expand(new String[] { stream },
                new String[] { "Live" }, new String[] { "" }, new String[] { "stream" }).build());
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        idleFor(1000);
        // After the delay the prepared stream stays paused rather than playing.
        assertEquals(Arrays.asList("TEXT Live", "STATE Preparing", "STATE Paused"), seen);
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 3);
        idleFor(0);
        assertEquals("STATE Playing", last());
        assertTrue(service.isPlaying());
    }

    @Test
    public void brokenStreamIsTriedAgainBeforeItFails() {
        String stream = "http://127.0.0.1:1/live";
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(3600000, 0);
        breaks.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), breaks);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistExpander("radio", "Radio").expand(new String[] { stream },
                new String[] { "Live" }, new String[] { "" }, new String[] { "stream" }).build());
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        // Four steps of 1000 ms give the error at the 1000 ms offset time to recur on each new
        // try.
        for (int i = 0; i < 4; i++) {
            idleFor(1000);
        }
        // Three preparations in all, the first start and two more tries, before the error is
        // broadcast.
        assertEquals(3, Collections.frequency(seen, "STATE Preparing"));
        assertEquals("ERROR Unable to play Live", last());
        assertTrue(service.isStopped());
    }

    @Test
    public void handOverDropsAPlayThatWaitsForItsPlaylist() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN);
        // The load intent names the manager with no extras; the test delivers a playlist itself
        // instead.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                new Intent(app, Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // A screen hands over its own playlist before the loaded one arrives.
        service.setResumeEnabled(false);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "Music");
        expander.folder = FOLDER;
        // A playlist with the awaited id arrives after setResumeEnabled(false); the waiting play
        // is dropped, so nothing is broadcast.
        AudioService.onPlaylistLoaded(expander.expand(new String[] { "track_1.wav" }, new String[] { "Morning Tune" },
                new String[] { "" }, new String[] { "asset" }).build());
        idleFor(0);
        assertEquals(Collections.emptyList(), seen);
    }

    /**
     * With setUp's transform the result is keyed "asset@" plus the asset's start offset, which is
     * the key the shadow player looks up when the service opens the same asset.
     */
    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + name);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /** The launcher, then a tap on Music, as a user starts it. */
    private void openMusicScreen() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row is found by the screen's place in SCREENS, so it holds if screens are added or
        // reordered.
        int row = Arrays.asList(LauncherActivity.SCREENS).indexOf(Audioplayer_1591039150_ce38bfb1ac.class);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Built from the intent the launcher started, so whatever the launcher puts in it reaches
        // the screen.
        screen = Robolectric.buildActivity(Audioplayer_1591039150_ce38bfb1ac.class, started).setup().get();
        idleFor(0);
    }

    private void tapRow(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out creates the view holders; without it
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        runStartedServices();
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    /** Robolectric only records startService: hand the screen's intents to the bound service. */
    private void runStartedServices() {
        // Drains every recorded start; intents for other services are dropped, and each reaches
        // the bound service with start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                TestServices.audioService.onStartCommand(intent, 0, 1);
            }
        }
        // Lets the service's broadcasts and the screen's updates run before the caller checks
        // them.
        idleFor(0);
    }

    /** The titles that play, one after another, until the service stops. */
    private List<String> playedUntilStopped() {
        // 20000 ms is more than the three tracks together (4000 + 5000 + 6000), so play has run
        // out by then.
        idleFor(20000);
        assertEquals("STATE Stopped", last());
        List<String> played = new ArrayList<String>();
        for (String event : seen) {
            if (event.startsWith("TEXT ")) {
                // substring(5) drops the "TEXT " prefix, leaving the title.
                played.add(event.substring(5));
            }
        }
        // Cleared so the caller's next call starts from an empty list.
        seen.clear();
        return played;
    }

    private static List<String> sorted(List<String> titles) {
        // Copies, so the caller's list keeps its order.
        List<String> copy = new ArrayList<String>(titles);
        Collections.sort(copy);
        return copy;
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs what falls due; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private String last() {
        // Throws if nothing has been reported yet.
        return seen.get(seen.size() - 1);
    }
}
