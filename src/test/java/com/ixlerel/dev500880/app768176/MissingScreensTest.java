/*
 * For each of the two screens in turn, the test opens it, checks its rows against the shipped
 * titles, taps the second row and hands the resulting play intent to the test's AudioService by
 * hand. It then gives the screen a two-track list served by a local HTTP server and asks for track
 * info on each track. The expected title lists are paired with the screens by index i, so the two
 * arrays must stay in the same order. Each pass tears its activity down before the next screen
 * opens.
 */
package com.ixlerel.dev500880.app768176;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Audiobook and Radio screens: opened from the launcher, they list their own playlists, play a
 * tapped track through AudioService and look tracks up from the context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {

    @Before
    public void setUp() {
        // Host preparation shared with TrackInfoTest. The media info provider below gives every
        // source a 60000 ms duration and no preparation delay, so the shadow player can prepare
        // any URI and reach Playing.
        TrackInfoTest.prepareHost();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void openListPlayAndLookUpTracks() throws IOException {
        // Index 0 belongs to AUDIOBOOK and index 1 to RADIO, matching the screens array.
        List<List<String>> shipped = Arrays.asList(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"),
                Arrays.asList("Radio One", "Radio Two"));
        TrackInfoTest.Screen[] screens = { TrackInfoTest.AUDIOBOOK, TrackInfoTest.RADIO };
        for (int i = 0; i < screens.length; i++) {
            TrackInfoTest.Screen s = screens[i];
            ActivityController<? extends Activity> controller = TrackInfoTest.open(s);
            Activity screen = controller.get();
            assertEquals(shipped.get(i), titles(screen));

            // Row 1 is the second track, so the expected title is shipped.get(i).get(1), e.g.
            // "Chapter 2" for the audiobook.
            TrackInfoTest.rowView(screen, 1).performClick();
            Intent play;
            // The screen may start other services first, so started services are drained until one
            // carries ACTION_PLAY; if the queue runs dry, getNextStartedService returns null and
            // play.getAction() fails the test.
            do {
                play = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (!AudioService.ACTION_PLAY.equals(play.getAction()));
            // Robolectric records startService without running it, so the service gets the intent
            // by hand, and idling the main looper lets posted work run before the state is read.
            TestServices.audioService.onStartCommand(play, 0, 1);
            ShadowLooper.idleMainLooper();
            assertEquals(AudioService.State.Playing, TestServices.audioService.getState());
            assertEquals(shipped.get(i).get(1), TestServices.audioService.getCurrentItem().title);
            // The now-playing marker must show on the tapped row.
            assertEquals(View.VISIBLE, TrackInfoTest.rowView(screen, 1).findViewById(R.id.row_now_playing).getVisibility());

            // Only /7.html is served; hitsOf counts its requests, and try-with-resources closes
            // the server at the end of each pass.
            try (LocalHttpServer server = new LocalHttpServer().serve("/7.html", "text/html", TrackInfoTest.STATUS_PAGE)) {
                // The second track has a type the player does not know: it has nothing to look up.
                TrackInfoTest.handOver(s, screen, new String[] { server.url("/stream"), server.url("/clip") },
                        new String[] { "Station", "Clip" }, new String[] { "stream", "video" });
                // Track 0 has the "stream" type, and its info must match the status page's text.
                TrackInfoTest.trackInfo(screen, 0);
                assertEquals(TrackInfoTest.STATUS_TEXT, TrackInfoTest.row(R.id.shoutcast_text));
                TrackInfoTest.closeInfo();
                ShadowToast.reset();
                TrackInfoTest.trackInfo(screen, 1);
                assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
                // Exactly one hit: the first lookup fetched the page, and the failed "video"
                // lookup fetched nothing.
                assertEquals(1, server.hitsOf("/7.html"));
            }
            // The screen is paused, stopped and destroyed before the next one opens.
            controller.pause().stop().destroy();
        }
    }

    /** The titles of the list's rows. */
    private static List<String> titles(Activity screen) {
        // rowView is called only for its effect before the children are read; its result is
        // dropped.
        TrackInfoTest.rowView(screen, 0);
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only the recycler's attached children are read, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
