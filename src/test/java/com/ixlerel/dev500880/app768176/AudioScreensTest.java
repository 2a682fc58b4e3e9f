/*
 * Drives the Music and Podcast audio screens with Robolectric the way a user would: it opens them
 * from the launcher list and clicks rows, buttons and menu entries. Robolectric only records
 * startService calls, so each step takes the recorded service intent and runs it by hand, through
 * the audio service, the playlist manager or SetRingtoneService. The helpers share the
 * application, a local HTTP server holding a feed and one episode, and the main looper, which
 * every step idles so that posted work lands before the next assertion. Order matters: an intent
 * must be taken with find or next before deliver or runManager runs it.
 */
package com.ixlerel.dev500880.app768176;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The two audio screens, opened from the launcher as a user opens them: "Music" (a fixed playlist
 * of three asset tracks) and "Podcast" (expandable: a feed and a live stream, its playlist handed
 * over by its playlist manager).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Launcher list positions, passed to performItemClick as both position and id, and also used
     * as indexes into LauncherActivity.SCREENS to pick the activity class to build.
     */
    private static final int MUSIC = 1;
    private static final int PODCAST = 3;
    /**
     * Prefix of the playlist manager's actions and broadcasts. The trailing dot is cut off to get
     * the manager's preferences name in recreationKeepsTheScreensState.
     */
    private static final String MANAGER = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.";
    /**
     * Passed as FILENAME when podcastScreen saves a playlist, so that the LOAD the screen starts
     * afterwards finds that saved file.
     */
    private static final String PODCAST_FILE = "Audioplayer_1591039917_194ba2d8c2_playlist.json";

    /**
     * Both fields are rebuilt before each test, so no test sees another's server or application
     * state.
     */
    private Application app;
    private LocalHttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Each media source reports a 3000 ms duration and no preparation delay, so every track
        // shows a total of "0:03" once it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The screens' background tasks (cache sync, track info) run when started, so their
        // results are there on the next turn of the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The tests reach the running services through TestServices.audioService and
        // TestServices.cacheService, so this must run before any screen opens.
        TestServices.bindRealServices();
        server = new LocalHttpServer();
        // The feed holds two items whose enclosures point back at this server, so the episode URLs
        // only resolve while the server runs.
        server.serve("/feed.xml", "application/rss+xml", "<rss><channel><title>Weekly</title>"
                + "<item><title>Episode 1</title><description>The first.</description>"
                + "<enclosure url=\"" + server.url("/ep1.mp3") + "\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Episode 2</title><description>The second.</description>"
                + "<enclosure url=\"" + server.url("/ep2.mp3") + "\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>");
        // Only episode two has a body. Episode one's URL is left unserved, which
        // soundChecksOfTheScreensAndTheServicesError relies on to get the service's error. The
        // body bytes are later compared verbatim with the stored notification sound.
        server.serve("/ep2.mp3", "audio/mpeg", "ID3 episode two");
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp, so the next test starts its own.
        server.close();
    }

    /**
     * Plays Music end to end. A tap only records an ACTION_PLAY intent, and nothing on screen
     * changes until deliver runs it. After that the title and a "0:03" total appear, and the pause
     * button replaces play.
     */
    @Test
    public void listsAndPlaysThroughTheAudioService() {
        ActivityController<?> musicScreen = open(MUSIC);
        AndromoActivity music = (AndromoActivity) musicScreen.get();
        assertEquals(Arrays.asList("Morning Tune", "Evening Tune", "Night Tune"), titles(music));
        assertEquals("No track", text(music, R.id.track_title));

        // Taps the first row, so the expected track index is 0.
        rows(music).getChildAt(0).performClick();
        Intent play = next(AudioService.ACTION_PLAY);
        assertEquals(0, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        deliver(play);
        assertEquals("Morning Tune", text(music, R.id.track_title));
        assertEquals("0:03", text(music, R.id.time_total));
        assertEquals(View.VISIBLE, music.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, music.findViewById(R.id.play).getVisibility());
        assertEquals(0, marked(music));
        // Two seconds of looper time let the progress updates run. The seek bar counts
        // milliseconds, so its value is anywhere from 2000 up to, but not including, 3000, while
        // the label rounds down to "0:02".
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        assertEquals("0:02", text(music, R.id.time_current));
        SeekBar seekBar = music.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);
        // fromUser true acts as a drag to 1000 ms. The test expects the service to seek to that
        // position and the label to read "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        ShadowLooper.idleMainLooper();
        assertEquals("0:01", text(music, R.id.time_current));
        assertEquals(1000, TestServices.audioService.getPosition());

        // While paused, the elapsed label blinks: it is invisible after 500 ms and visible again
        // after another 500 ms.
        music.findViewById(R.id.pause).performClick();
        deliver(next(AudioService.ACTION_PAUSE));
        assertEquals(View.VISIBLE, music.findViewById(R.id.play).getVisibility());
        View elapsed = music.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        // Next and previous move both the service's track and the marked row, from 0 to 1 and back
        // to 0.
        music.findViewById(R.id.next).performClick();
        deliver(next(AudioService.ACTION_NEXT));
        assertEquals("Evening Tune", text(music, R.id.track_title));
        assertEquals(1, marked(music));
        music.findViewById(R.id.prev).performClick();
        deliver(next(AudioService.ACTION_PREVIOUS));
        assertEquals("Morning Tune", text(music, R.id.track_title));
        // Stop from the menu clears the title to an empty string rather than "No track", resets
        // the elapsed time to "0:00" and shows play again.
        select(music, R.id.stop);
        deliver(next(AudioService.ACTION_STOP));
        assertEquals("", text(music, R.id.track_title));
        assertEquals("0:00", text(music, R.id.time_current));
        assertEquals(View.VISIBLE, music.findViewById(R.id.play).getVisibility());
        musicScreen.pause().stop();

        // The service stays on Music's playlist: Podcast's previous and next only move its
        // selection; a tap plays, and a track the player cannot open shows the service's error.
        AndromoActivity podcast = openPodcast();
        // Podcast lists the feed's two items followed by the live stream, because podcastPlaylist
        // expands the feed row into its episodes.
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Live Radio"), titles(podcast));
        // With no row marked, the first next marks row 0 and the second marks row 1; previous then
        // returns to row 0. None of these start the service, which the null from find confirms.
        // That find also empties the queue of started services.
        podcast.findViewById(R.id.next).performClick();
        podcast.findViewById(R.id.next).performClick();
        assertEquals(1, marked(podcast));
        podcast.findViewById(R.id.prev).performClick();
        assertEquals(0, marked(podcast));
        assertNull(find(AudioService.ACTION_NEXT));
        assertEquals("No track", text(podcast, R.id.track_title));
        // Opening the stream's URL now throws, so tapping row 2 ends in the error title, and a
        // later tap on row 1 still plays normally.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url("/live")), new IOException("offline"));
        rows(podcast).getChildAt(2).performClick();
        deliver(next(AudioService.ACTION_PLAY));
        assertEquals("Unable to play Live Radio", text(podcast, R.id.track_title));
        rows(podcast).getChildAt(1).performClick();
        deliver(next(AudioService.ACTION_PLAY));
        assertEquals("Episode 2", text(podcast, R.id.track_title));
        assertEquals(1, marked(podcast));
    }

    /**
     * The shuffle indicator is tinted ACCENT while off and WHITE while on. Each tap on repeat
     * cycles off, one track, all tracks, off, with a toast and a drawable for each state. Every
     * change is written to modes() and reaches the audio service at once.
     */
    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreStored() {
        AndromoActivity music = (AndromoActivity) open(MUSIC).get();
        ImageView shuffle = music.findViewById(R.id.indicator_shuffle);
        ImageView repeat = music.findViewById(R.id.indicator_repeat);
        assertEquals(tint(ACCENT), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(tint(WHITE), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, TestServices.audioService.getShuffleMode());
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, TestServices.audioService.getRepeatMode());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(tint(WHITE), repeat.getColorFilter());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        assertEquals(tint(ACCENT), repeat.getColorFilter());

        // The menu's radio entries set the same preferences and the same icons as the indicator
        // buttons. checked rebuilds the menu first, so the entries show the stored state.
        select(music, R.id.repeat_mode_single);
        select(music, R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, TestServices.audioService.getRepeatMode());
        assertEquals(tint(ACCENT), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(checked(music, R.id.repeat_mode_single));
        assertTrue(checked(music, R.id.shuffle_mode_off));

        // Podcast opens with the stored modes, and changes them for both screens.
        AndromoActivity podcast = openPodcast();
        // The repeat icon is read again from the Podcast screen. It starts as the stored ONE_TRACK
        // icon and is tinted WHITE because repeat is on.
        repeat = podcast.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(tint(WHITE), repeat.getColorFilter());
        select(podcast, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        podcast.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertTrue(checked(podcast, R.id.shuffle_mode_on));
        assertTrue(checked(podcast, R.id.repeat_mode_all));
    }

    /**
     * Modes stored before the screen opens must show on the icons. The first pass checks the fresh
     * screen and the second checks it after recreate, which builds a new activity, so the screen
     * is fetched again on each pass.
     */
    @Test
    public void storedModesShowOnTheIconsAfterReopeningAndRotating() {
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        ActivityController<?> screen = open(MUSIC);
        for (int turn = 0; turn < 2; turn++) {
            AndromoActivity music = (AndromoActivity) screen.get();
            ImageView repeat = music.findViewById(R.id.indicator_repeat);
            assertEquals(tint(WHITE), ((ImageView) music.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(tint(WHITE), repeat.getColorFilter());
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            screen.recreate();
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Twelve episodes are stored, with each URL also used as title and description. The loop
     * presses next eleven times and records the service's index each time. fileOrder is the
     * sequence that plain order would give from the first index; for example, a first index of 10
     * gives 10, 11, 0, 1 and so on. The test expects no index to repeat and the order not to match
     * that sequence.
     */
    @Test
    public void loadedPodcastListPlaysInTheStoredShuffledOrder() {
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        String[] files = new String[12];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = server.url("/ep" + i + ".mp3");
            types[i] = "file";
        }
        Playlist stored = new Playlist.PlaylistExpander(Audioplayer_1591039917_194ba2d8c2.class.getName(), "Podcast")
                .expand(files, files, files, types).build();
        AndromoActivity podcast = (AndromoActivity) podcastScreen(stored).get();
        List<Integer> played = new ArrayList<>();
        List<Integer> fileOrder = new ArrayList<>();
        for (int i = 0; i < files.length - 1; i++) {
            podcast.findViewById(R.id.next).performClick();
            deliver(next(AudioService.ACTION_NEXT));
            played.add(TestServices.audioService.getPlaylist().currentIndex());
            fileOrder.add((played.get(0) + i) % files.length);
        }
        assertEquals(played.size(), new HashSet<>(played).size());
        assertNotEquals(fileOrder, played);
    }

    /**
     * With nothing playing, the share text uses the screen's own title. Once row 1 plays, the text
     * names that track and its file. A context-menu share names the long-pressed row, whatever is
     * playing at the time.
     */
    @Test
    public void sharesFromTheMenuAndFromATracksContextMenu() {
        ActivityController<?> musicScreen = open(MUSIC);
        AndromoActivity music = (AndromoActivity) musicScreen.get();
        select(music, R.id.share);
        assertEquals("Listening to Audio Guide", shared(music));
        rows(music).getChildAt(1).performClick();
        deliver(next(AudioService.ACTION_PLAY));
        select(music, R.id.share);
        assertEquals("Listening to Evening Tune track_2.wav", shared(music));
        contextSelect(music, 2, "Share");
        assertEquals("Listening to Night Tune track_3.wav", shared(music));
        select(music, R.id.stop);
        deliver(next(AudioService.ACTION_STOP));
        musicScreen.pause().stop();

        // On Podcast, next only selects episode 1 without playing it, and sharing then uses the
        // selected episode and its URL.
        AndromoActivity podcast = openPodcast();
        podcast.findViewById(R.id.next).performClick();
        select(podcast, R.id.share);
        assertEquals("Listening to Episode 1 " + server.url("/ep1.mp3"), shared(podcast));
        contextSelect(podcast, 2, "Share");
        assertEquals("Listening to Live Radio " + server.url("/live"), shared(podcast));
    }

    /**
     * Covers the whole permission path. The write-settings app op is refused, so the screen shows
     * a dialog and then opens the system settings screen. Storage access is then requested. Once
     * everything is granted and storage is mounted, the service copies the asset, registers it
     * with the media store and makes it the default.
     */
    @Test
    public void setsATrackAsRingtoneNotificationOrAlarmSound() throws IOException {
        AndromoActivity music = (AndromoActivity) open(MUSIC).get();
        // Without the settings permission the screen asks for it, then for storage access.
        allowWriteSettings(false);
        // Row 1 is Evening Tune, whose asset file is track_2.wav, as the copied bytes and title
        // confirm.
        contextSelect(music, 1, "Set as ringtone");
        allowWhenAsked(music);
        // No shared storage mounted: the screen says so and starts nothing.
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        // find removes every started-service intent it passes over, so this also clears the queue
        // for the next request.
        assertNull(find(SetRingtoneService.class.getName()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This time both permissions are already granted, so the request goes straight to the
        // service without any dialog.
        contextSelect(music, 1, "Set as ringtone");
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound(RingtoneManager.TYPE_RINGTONE));
        Uri ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(asset("Audioplayer_1591039150_ce38bfb1ac/playlist_1/track_2.wav"), read(ringtone));
        assertEquals("Evening Tune", column(ringtone, MediaStore.MediaColumns.TITLE));
        assertTrue(column(ringtone, MediaStore.MediaColumns.DATA).matches(".*/Ringtones/track_2.*\\.wav"));
        assertEquals("1", column(ringtone, MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // Setting the alarm sound leaves the default ringtone pointing at the entry set before.
        contextSelect(music, 2, "Set as alarm sound");
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound(RingtoneManager.TYPE_ALARM));
        Uri alarm = defaultSound(RingtoneManager.TYPE_ALARM);
        assertTrue(column(alarm, MediaStore.MediaColumns.DATA).matches(".*/Alarms/track_3.*\\.wav"));
        assertEquals("1", column(alarm, MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(ringtone, defaultSound(RingtoneManager.TYPE_RINGTONE));

        // A podcast episode is fetched from its server, once the permissions are given again.
        AndromoActivity podcast = openPodcast();
        // Both permissions are withdrawn again, so the Podcast screen repeats the dialog, settings
        // and storage request before the episode is fetched from the server.
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextSelect(podcast, 1, "Set as notification sound");
        allowWhenAsked(podcast);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound(RingtoneManager.TYPE_NOTIFICATION));
        Uri notification = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("ID3 episode two", new String(read(notification), StandardCharsets.UTF_8));
        assertTrue(column(notification, MediaStore.MediaColumns.DATA).matches(".*/Notifications/ep2.*\\.mp3"));
    }

    /**
     * A live stream is refused as an alarm sound with a toast, and no service is started. An
     * episode whose file the server lacks makes the service broadcast its error, and no default
     * ringtone is set.
     */
    @Test
    public void soundChecksOfTheScreensAndTheServicesError() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndromoActivity podcast = openPodcast();
        contextSelect(podcast, 2, "Set as alarm sound");
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(find(SetRingtoneService.class.getName()));
        // Episode 1's file is not on its server: the service reports an error and sets nothing.
        contextSelect(podcast, 0, "Set as ringtone");
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setSound(RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // A ringtone asked for on Music while storage access is still to be granted, on a device
        // that turns out to have no phone: the entry is gone, and the granted request is refused.
        AndromoActivity music = (AndromoActivity) open(MUSIC).get();
        // Storage access is withdrawn, so this request only records a permission request. The
        // phone type changes while that request is pending.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextSelect(music, 0, "Set as ringtone");
        ShadowActivity.PermissionsRequest request = shadowOf(music).getLastRequestedPermission();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // contextEntries dismisses its dialog after reading it, so each call starts a fresh
        // long-press. Without a phone, the ringtone entry is left out while the other sound
        // entries stay.
        assertFalse(contextEntries(music, 0).contains("Set as ringtone"));
        assertTrue(contextEntries(music, 0).contains("Set as notification sound"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even with the permission granted, the screen checks the phone again when the result
        // arrives and refuses the ringtone with a toast.
        music.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        assertNull(find(SetRingtoneService.class.getName()));
    }

    /**
     * The PODCAST screen opens without a saved file, so the manager's LOAD finds nothing and the
     * screen asks it to expand the resource arrays and save the result. 86400000 ms is 24 hours,
     * the maximum age sent with every LOAD. Progress shows on the refresh item until
     * PLAYLIST_EXPANDED or the manager's error broadcast arrives.
     */
    @Test
    public void refreshExpandsThroughTheManagerAndARestartCatchesUp() {
        ActivityController<?> screen = open(PODCAST);
        AndromoActivity podcast = (AndromoActivity) screen.get();
        Intent load = next(MANAGER + "action.LOAD");
        assertEquals(86400000L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        runManager(load);
        // Nothing stored yet: the screen has the manager expand its arrays, with progress shown.
        Intent expand = next(MANAGER + "action.EXPAND");
        assertEquals(R.array.Audioplayer_1591039917_194ba2d8c2_track_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        assertEquals(R.array.Audioplayer_1591039917_194ba2d8c2_track_types, expand.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        assertTrue(expand.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
        assertEquals(Audioplayer_1591039917_194ba2d8c2.class.getName(),
                Audioplayer_1591039917_194ba2d8c2_PlaylistManager.getCurrentPlaylist().id);
        assertTrue(refreshing(podcast));
        expanded(podcastPlaylist());
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Live Radio"), titles(podcast));
        assertFalse(refreshing(podcast));

        // The refresh action: the manager fails this time, the progress ends and the list stays.
        select(podcast, R.id.refresh);
        next(MANAGER + "action.EXPAND");
        assertTrue(refreshing(podcast));
        // The error is sent the way the manager sends it, with CATEGORY_DEFAULT and a STATUS
        // extra. The list must keep its three rows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MANAGER + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "STATUS", "ERROR_EXPANDING"));
        ShadowLooper.idleMainLooper();
        assertFalse(refreshing(podcast));
        assertEquals(3, titles(podcast).size());

        // Stopped, the screen has its playlist saved; on the restart it loads what was saved.
        screen.pause().stop();
        // Stopping the screen starts a SAVE, which is run here. The manager's current playlist is
        // then cleared, so the restart must load the saved file rather than reuse the playlist in
        // memory.
        Intent save = next(MANAGER + "action.SAVE");
        runManager(save);
        Audioplayer_1591039917_194ba2d8c2_PlaylistManager.setCurrentPlaylist(null);
        screen.restart().resume();
        Intent reload = next(MANAGER + "action.LOAD");
        assertEquals(86400000L, reload.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        runManager(reload);
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Live Radio"), titles(podcast));

        // A refresh that brings other tracks while this playlist plays: the service takes the new
        // list with its current index carried across.
        rows(podcast).getChildAt(1).performClick();
        // Row 1, Episode 2, plays, so the service holds this playlist at index 1.
        deliver(next(AudioService.ACTION_PLAY));
        select(podcast, R.id.refresh);
        next(MANAGER + "action.EXPAND");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                Audioplayer_1591039917_194ba2d8c2.class.getName(), "Podcast");
        // In the refreshed list index 1 is Episode 1. The service must take this very object and
        // keep index 1 as a number, not follow Episode 2 to index 2.
        Playlist refreshed = expander.expand(new String[] { server.url("/ep0.mp3"), server.url("/ep1.mp3"),
                server.url("/ep2.mp3") }, new String[] { "Episode 0", "Episode 1", "Episode 2" },
                new String[] { "", "", "" }, new String[] { "file", "file", "file" }).build();
        expanded(refreshed);
        assertSame(refreshed, TestServices.audioService.getPlaylist());
        assertEquals(1, refreshed.currentIndex());
    }

    /**
     * Recreating Music keeps the playing title, the marked row and the open track-info dialog,
     * which shows again for Night Tune (row 2) with its description.
     */
    @Test
    public void recreationKeepsTheScreensState() {
        ActivityController<?> screen = open(MUSIC);
        AndromoActivity music = (AndromoActivity) screen.get();
        rows(music).getChildAt(1).performClick();
        deliver(next(AudioService.ACTION_PLAY));
        contextSelect(music, 2, "Track info");
        screen.recreate();
        music = (AndromoActivity) screen.get();
        ShadowLooper.idleMainLooper();
        assertEquals("Evening Tune", text(music, R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Night Tune", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The lowest tone, for the night.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(1, marked(music));
        info.dismiss();
        screen.pause().stop();

        // Podcast: a refresh still under way in the manager shows its progress again, nothing is
        // loaded meanwhile, and the expansion is delivered to the new screen.
        ActivityController<?> podcastScreen = podcastScreen();
        // The EXPAND is taken from the queue but never run, so the manager is still in the middle
        // of the refresh.
        select((AndromoActivity) podcastScreen.get(), R.id.refresh);
        next(MANAGER + "action.EXPAND");
        // The manager is still expanding (its status, as it records it when it starts).
        app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // After recreation the new screen reads the stored STATUS. It shows progress again, starts
        // no LOAD, and receives the expansion that finishes afterwards.
        podcastScreen.recreate();
        AndromoActivity podcast = (AndromoActivity) podcastScreen.get();
        assertTrue(refreshing(podcast));
        assertNull(find(MANAGER + "action.LOAD"));
        expanded(podcastPlaylist());
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Live Radio"), titles(podcast));
        assertFalse(refreshing(podcast));
    }

    /**
     * On restart the cache statuses follow what the service plays. The playing track_1 is marked
     * PLAYING, the stale PLAYING mark on track_2 becomes STOPPED, and the DOWNLOADED track_3 is
     * expected to become NONE. Stopping the screen unbinds two service connections, which the
     * counts taken before and after confirm.
     */
    @Test
    public void theCacheFollowsWhatPlays() {
        ActivityController<?> screen = open(MUSIC);
        AndromoActivity music = (AndromoActivity) screen.get();
        rows(music).getChildAt(0).performClick();
        deliver(next(AudioService.ACTION_PLAY));
        AudioCacheService cache = TestServices.cacheService;
        cache.setItemStatus("track_2.wav", CacheItem.CacheStatus.PLAYING);
        cache.setItemStatus("track_3.wav", CacheItem.CacheStatus.DOWNLOADED);
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        screen.pause().stop();
        assertEquals(unbound + 2, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(bound - 2, shadowOf(app).getBoundServiceConnections().size());
        screen.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getItem("track_1.wav").status);
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItem("track_2.wav").status);
        assertEquals(CacheItem.CacheStatus.NONE, cache.getItem("track_3.wav").status);
        screen.pause().stop();

        // Podcast's list is not what plays: a playing mark on one of its episodes is stale.
        cache.setItemStatus(server.url("/ep2.mp3"), CacheItem.CacheStatus.PLAYING);
        // Podcast's episodes are not what the service plays, so the stale mark is reset to
        // STOPPED. Music's track_1 keeps its PLAYING mark.
        openPodcast();
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItem(server.url("/ep2.mp3")).status);
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getItem("track_1.wav").status);
    }

    // ---- how a user gets there, and what the screens show ----

    private static final int WHITE = 0xffffffff;
    /**
     * Per the assertions, ACCENT tints an indicator whose mode is off and WHITE tints one whose
     * mode is on. EXTRA is the prefix of the manager's intent extras, and unlike MANAGER it
     * carries no screen segment.
     */
    private static final int ACCENT = 0xffffb300;
    private static final String EXTRA = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.";

    /**
     * The assertions compare this new filter with the indicator's filter, so they rely on two
     * filters comparing equal by color and mode.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The preferences where the screens store PLAYLIST_MODE and REPEAT_MODE, shared by both
     * screens.
     */
    private SharedPreferences modes() {
        return app.getSharedPreferences("com.ixlerel.dev500880.app768176.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the next started activity, so each share must be checked before anything else starts
     * an activity. It fails unless that activity is a plain-text ACTION_SEND.
     */
    private static String shared(AndromoActivity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * MODE_ERRORED makes the screen treat the write-settings permission as missing, and
     * MODE_ALLOWED as given.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers a screen's requests as a user who allows: the settings screen, then storage access. */
    private void allowWhenAsked(AndromoActivity screen) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the screen start the settings activity after the positive button is pressed.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The app op is allowed before the result arrives, so any recheck the screen makes on that
        // result sees it granted.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric grants nothing on its own, so the permission is granted before the result is
        // sent in case the screen checks it again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
    }

    /** Runs the SetRingtoneService the screen started for this type; what it broadcast. */
    private String setSound(int type) {
        // Dropping the intents recorded before this one leaves the queue empty, which later null
        // checks rely on.
        Intent intent = find(SetRingtoneService.class.getName());
        assertNotNull("SetRingtoneService not started", intent);
        assertEquals(type, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                heard.add(broadcast.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent matches only if all of its categories are in the filter, so this lets
        // broadcasts sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // onHandleIntent runs on the test thread, so the work is finished when the call returns.
        // Idling then delivers the local broadcasts, which are posted to the main looper.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one outcome is expected, either RINGTONE_SET or ERROR, never both.
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return readAll(in);
        }
    }

    /** A column of a media store entry. */
    private String column(Uri uri, String name) {
        // The query projects only the named column, so index 0 is that column. The assertion fails
        // if the entry has no row.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] { name }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** The default sound of this type: a sound registered with the media store. */
    private Uri defaultSound(int type) {
        // A default sound must be set and must point under the external audio media content URI.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        return uri;
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            return readAll(in);
        }
    }

    /**
     * Copies 4096 bytes at a time until read returns -1. An empty stream gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static boolean refreshing(AndromoActivity screen) {
        // While refreshing, the refresh item's action view is a group whose first child is a
        // ProgressBar. A null action view means no refresh is under way.
        View progress = MenuItemCompat.getActionView(menu(screen).findItem(R.id.refresh));
        return progress != null && ((ViewGroup) progress).getChildAt(0) instanceof ProgressBar;
    }

    /** The podcast's playlist as its manager expands it: the feed's episodes, then the live stream. */
    private Playlist podcastPlaylist() {
        // The arrays are URLs, titles, descriptions and types. The "feed" row is replaced by the
        // feed's items while the "stream" row stays as it is, which gives Episode 1, Episode 2 and
        // Live Radio.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                Audioplayer_1591039917_194ba2d8c2.class.getName(), "Podcast");
        expander.folder = "Audioplayer_1591039917_194ba2d8c2/playlist_3";
        return expander.expand(new String[] { server.url("/feed.xml"), server.url("/live") },
                new String[] { "Weekly Podcast", "Live Radio" }, new String[] { "", "Live." },
                new String[] { "feed", "stream" }).build();
    }

    /** The manager's answer to an EXPAND: its playlist, then PLAYLIST_EXPANDED. */
    private static void expanded(Playlist playlist) {
        // The playlist is set before the broadcast, because a screen that reads the manager's
        // current playlist on PLAYLIST_EXPANDED must already find it there.
        Audioplayer_1591039917_194ba2d8c2_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(MANAGER + "broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();
    }

    private ActivityController<?> open(int row) {
        // The launcher's list is the first child of the content view. The intent the launcher
        // starts is then used to build the screen's activity class, and setup() carries it through
        // to resumed and visible.
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, row, row);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        ActivityController<?> screen = Robolectric.buildActivity(
                LauncherActivity.SCREENS[row].asSubclass(android.app.Activity.class), started).setup();
        // Idling lets the screen's background work and its bound service connections settle before
        // the test asserts anything.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private AndromoActivity openPodcast() {
        return (AndromoActivity) podcastScreen().get();
    }

    /** Stores the podcast's expanded playlist the manager's way, then opens the screen, which loads it. */
    private ActivityController<?> podcastScreen() {
        // Each call builds a fresh expanded podcast playlist from the local server.
        return podcastScreen(podcastPlaylist());
    }

    private ActivityController<?> podcastScreen(Playlist stored) {
        // The stored playlist is saved to PODCAST_FILE through the manager. The LOAD the screen
        // starts when opened is then run, so the screen lists the saved playlist.
        Audioplayer_1591039917_194ba2d8c2_PlaylistManager.setCurrentPlaylist(stored);
        runManager(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", PODCAST_FILE));
        ActivityController<?> screen = open(PODCAST);
        runManager(next(MANAGER + "action.LOAD"));
        return screen;
    }

    private void runManager(Intent intent) {
        // onHandleIntent is called directly on the test thread, and the idle that follows delivers
        // whatever the manager broadcast.
        Robolectric.buildIntentService(Audioplayer_1591039917_194ba2d8c2_PlaylistManager.class, intent)
                .create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView rows(AndromoActivity screen) {
        // The RecyclerView only creates child views once measured and laid out. At 1080 by 1500
        // pixels the few rows all fit, so child index equals row position.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1500);
        return list;
    }

    private List<String> titles(AndromoActivity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = rows(screen);
        // Reads only the rows laid out by rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The one row marked as the current track. */
    private int marked(AndromoActivity screen) {
        // Returns -1 when no row shows the now-playing mark, and fails if more than one row does.
        RecyclerView list = rows(screen);
        int marked = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE) {
                assertEquals(-1, marked);
                marked = i;
            }
        }
        return marked;
    }

    private static String text(AndromoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Menu menu(AndromoActivity screen) {
        // The menu belongs to the toolbar, which is where the screens put their entries.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Whether the menu entry is checked once the menu is built again. */
    private static boolean checked(AndromoActivity screen, int id) {
        // The menu is invalidated and the looper idled, so the menu is rebuilt and its checked
        // states come from the stored modes.
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return menu(screen).findItem(id).isChecked();
    }

    private static void select(AndromoActivity screen, int id) {
        // The looper is idled afterwards so that intents, toasts and UI updates caused by the
        // action are present for the next assertion.
        menu(screen).performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The entries of a row's context menu. */
    private List<String> contextEntries(AndromoActivity screen, int row) {
        // The entries are read from the dialog's adapter after it is dismissed, so the next
        // long-press opens a fresh dialog.
        AlertDialog menu = contextMenu(screen, row);
        menu.dismiss();
        return entries(menu);
    }

    /** Long-presses a row and taps the context menu entry with this title. */
    private void contextSelect(AndromoActivity screen, int row, String title) {
        // Fails with the missing title if the row has no such entry. The click uses the entry's
        // position as both position and id.
        AlertDialog menu = contextMenu(screen, row);
        int entry = entries(menu).indexOf(title);
        assertTrue("no context menu entry " + title, entry >= 0);
        menu.getListView().performItemClick(null, entry, entry);
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog contextMenu(AndromoActivity screen, int row) {
        // The long-press must be consumed, and the context menu is then the most recently shown
        // dialog.
        assertTrue(rows(screen).getChildAt(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        // Each adapter item is a MenuItem whose title is read as text.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    /** The next service intent started with this action or for this service, the ones before it dropped; or null. */
    private Intent find(String actionOrService) {
        // Matches either the intent's action or its component class name, for intents addressed by
        // action or by service.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (actionOrService.equals(intent.getAction()) || actionOrService.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent next(String action) {
        // Fails with the action named when no matching service intent was started.
        Intent intent = find(action);
        assertNotNull("no service started with " + action, intent);
        return intent;
    }

    /** Hands a screen's intent to the audio service, as the system does with startService. */
    private static void deliver(Intent intent) {
        // Flags 0 and start id 1 stand in for a system start. The idle lets the screen receive the
        // service's updates.
        TestServices.audioService.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }
}
