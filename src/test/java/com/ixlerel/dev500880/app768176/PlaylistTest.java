/*
 * Exercises Playlist directly, with no manager: expanding feed and stream entries against a local
 * HTTP server, stepping through tracks under the repeat and shuffle modes, and finding items and
 * comparing playlists. Most lists come from the playlist() helper, which marks every entry as an
 * asset and uses each file name as its title. titles() is shared with PlaylistManagerTest.
 */
package com.ixlerel.dev500880.app768176;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixlerel.dev500880.app768176.Playlist.AdvanceMode;
import com.ixlerel.dev500880.app768176.Playlist.RepeatMode;
import com.ixlerel.dev500880.app768176.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist model: feed expansion, and the list rules the screens and AudioService rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * RSS template whose two positional slots take the enclosure URLs, filled by String.format
     * once the server's address is known. Its three items are one with both a plain and an itunes
     * title, one with a CDATA description and no length, and one with no enclosure.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Weekly Podcast</title><description>Every episode.</description>"
            + "<item><title>Episode 2</title><itunes:title>Not this</itunes:title>"
            + "<description>The second one.</description>"
            + "<enclosure url=\"%1$s\" length=\"4844\" type=\"audio/wav\"/></item>"
            + "<item><title>Episode 1</title><description><![CDATA[The <b>first</b> one.]]></description>"
            + "<enclosure url=\"%2$s\" type=\"audio/wav\"/></item>"
            + "<item><title>Announcement</title><description>No audio here.</description></item>"
            + "</channel></rss>";

    @Test
    public void expandTurnsEachFeedIntoItsItemsAndKeepsOtherEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The feed arrays contain a feed entry and the fixed ones do not; PlaylistManagerTest
        // relies on this split for FEED_ARRAYS and FIXED_ARRAYS.
        assertTrue(Playlist.hasFeedEntry(app, R.array.Audioplayer_1591039917_194ba2d8c2_track_types,
                R.array.Audioplayer_1591039917_194ba2d8c2_track_files));
        assertFalse(Playlist.hasFeedEntry(app, R.array.Audioplayer_1591039150_ce38bfb1ac_track_types,
                R.array.Audioplayer_1591039150_ce38bfb1ac_track_files));

        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/podcast/feed.xml", "application/rss+xml",
                    String.format(RSS, server.url("/ep2.wav"), server.url("/ep1.wav")));
            // One feed and one stream entry: the feed is replaced by its enclosure items in feed
            // order, and the stream entry follows them as a single item.
            Playlist playlist = new Playlist.PlaylistExpander("podcast", "Podcast").expand(
                    new String[] {server.url("/podcast/feed.xml"), server.url("/live")},
                    new String[] {"Weekly Podcast", "Live Radio"},
                    new String[] {"Every episode.", "Live."},
                    new String[] {"feed", "stream"}).build();

            // The feed is fetched only once.
            assertEquals(1, server.hitsOf("/podcast/feed.xml"));
            // The item without an enclosure is dropped, and the plain title is used rather than
            // itunes:title.
            assertEquals(Arrays.asList("Episode 2", "Episode 1", "Live Radio"), titles(playlist));
            assertEquals(Arrays.asList(server.url("/ep2.wav"), server.url("/ep1.wav"), server.url("/live")),
                    uris(playlist));
            assertEquals("The second one.", playlist.itemAt(0).description);
            // CDATA content is kept as raw text, tags included.
            assertEquals("The <b>first</b> one.", playlist.itemAt(1).description);
            // Enclosure items come out as FILE sources, while the stream entry is live.
            assertEquals(AudioItem.Source.FILE, playlist.itemAt(1).source);
            assertTrue(playlist.itemAt(2).source.isLive());
            assertEquals("podcast", playlist.id);

            // A feed that cannot be read gives no playlist, so the manager reports ERROR_EXPANDING.
            assertNull(new Playlist.PlaylistExpander("podcast", "Podcast").expand(
                    new String[] {server.url("/gone.xml")}, new String[] {"Gone"}, new String[] {""},
                    new String[] {"feed"}).build());
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatAndShuffleModes() {
        // On a fresh six-track list, the first manual advance lands on index 0, and previous from
        // 0 wraps to the last index, 5.
        Playlist playlist = playlist("a", "b", "c", "d", "e", "f");
        assertTrue(playlist.advance(AdvanceMode.MANUAL));
        assertEquals(0, playlist.currentIndex());
        playlist.previous();
        assertEquals(5, playlist.currentIndex());

        // At the end of the last track: OFF stops, ONE_TRACK stays, ALL_TRACKS starts again.
        assertFalse(playlist.advance(AdvanceMode.AUTOMATIC));
        // With repeat off, the automatic advance returned false and left the index at 5.
        assertEquals(5, playlist.currentIndex());
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
        assertEquals(5, playlist.currentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.currentIndex());

        // Shuffled: the current track first, then every other one once; at the end ALL_TRACKS
        // goes on to another track, not the one just played.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // shuffle() builds the order after the mode is set, and the current track 2 must come
        // first.
        playlist.shuffle();
        List<Integer> played = new ArrayList<Integer>(Arrays.asList(playlist.currentIndex()));
        // Collects indices until there are six, the starting one included; the set check then
        // shows each index appeared exactly once.
        while (played.size() < playlist.size()) {
            assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
            played.add(playlist.currentIndex());
        }
        assertEquals(2, (int) played.get(0));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<Integer>(played));
        int last = playlist.currentIndex();
        // repeatMode is still ALL_TRACKS from above, so the advance past the end succeeds.
        assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
        assertNotEquals(last, playlist.currentIndex());

        // Shuffle turned off (the screens only set the mode): the list order again.
        playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
        // From index 0, five manual advances give 1 through 5, in list order.
        playlist.setCurrentIndex(0);
        List<Integer> next = new ArrayList<Integer>();
        for (int i = 0; i < 5; i++) {
            playlist.advance(AdvanceMode.MANUAL);
            next.add(playlist.currentIndex());
        }
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), next);
    }

    @Test
    public void findsTracksAndTellsPlaylistsApart() {
        Playlist playlist = playlist("a", "b", "c");
        // Same uri "b" as the list's asset, but with a STREAM source.
        AudioItem streamB = new AudioItem("b", "B live", "", AudioItem.Source.STREAM);
        // indexOf ignores the title but not the source: the ASSET "b" with another title is found,
        // and the STREAM "b" is not.
        assertEquals(1, playlist.indexOf(new AudioItem("b", "other title", "", AudioItem.Source.ASSET)));
        assertEquals(-1, playlist.indexOf(streamB));
        // indexOfUri compares the uri alone.
        assertEquals(1, playlist.indexOfUri(streamB.uri));
        assertEquals(-1, playlist.indexOfUri("z"));

        Playlist sameTracks = playlist("a", "b", "c");
        Playlist fewer = playlist("a", "c");
        // The same three files under the id "other", with empty title and description arrays.
        Playlist otherId = new Playlist.PlaylistExpander("other", "Other").expand(new String[] {"a", "b", "c"},
                new String[0], new String[0], new String[] {"asset", "asset", "asset"}).build();
        // matches holds for the same id even with fewer tracks and fails across ids; isEqualTo
        // also needs the same tracks.
        assertTrue(playlist.matches(fewer));
        assertFalse(playlist.isEqualTo(fewer));
        assertTrue(playlist.isEqualTo(sameTracks));
        assertFalse(playlist.matches(otherId));
        assertFalse(playlist.isEqualTo(otherId));
        assertFalse(playlist.containsSameTracks(fewer));
    }

    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        // Id "album"; titles are the file names, descriptions are empty, and every type is asset.
        return new Playlist.PlaylistExpander("album", "Album").expand(files, files, new String[0], types).build();
    }

    /**
     * Package-private so that PlaylistManagerTest can reuse it.
     */
    static List<String> titles(Playlist playlist) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            result.add(playlist.itemAt(i).title);
        }
        return result;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            result.add(playlist.uriAt(i));
        }
        return result;
    }
}
