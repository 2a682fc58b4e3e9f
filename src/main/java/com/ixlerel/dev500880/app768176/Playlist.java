/*
 * Keeps an audio playlist and its play position, builds one from resource arrays with podcast
 * feeds fetched over HTTP, and stores one as JSON. PlaylistExpander collects items through expand
 * or withResources, and build turns them into a Playlist, adding each item so the play order keeps
 * in step. PlaylistFile loads a stored list through open and then read, or writes one with save.
 * Inside a Playlist, items holds the tracks, order holds positions into items, and currentIndex
 * names an item position, not an order position. previous and advance rebuild or shuffle order
 * before every move, so a changed shuffleMode takes effect on the next move.
 */
package com.ixlerel.dev500880.app768176;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, the shuffle and repeat modes, and the
 * player state last seen for it. Built by {@link PlaylistExpander}, stored by {@link PlaylistFile}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the screen's playlist is loaded: built at once, or by its manager on request. */
    public enum LoadMode { AUTOMATIC, MANUAL }

    /** Who moves to the next track: the user, or the end of the current track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The track type of a playlist entry that is a podcast feed, expanded into its items. */
    static final String FEED_TYPE = "feed";

    /**
     * Shared by every playlist; shuffle and resetShuffle both hold the Playlist class lock while
     * using it, so two threads never draw from it at once.
     */
    private static Random shuffleRandom = new Random();

    String id = "";
    String title = "";
    String author = "";
    String copyright = "";
    String publisher = "";
    String description = "";
    String imageUrl = "";
    String folder = "";
    String titleSource = "";
    String descriptionSource = "";
    String trackTypeSource = "";
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order: positions into items. Sequential unless shuffled. */
    private final List<Integer> order = new ArrayList<Integer>();
    /** Whether order is shuffled; a list whose mode is set to SHUFFLE is shuffled on its next move. */
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex and selectIndex accept only positions of existing
     * items.
     */
    private int currentIndex = -1;

    /** Whether the track types hold an entry that must be expanded (a feed). */
    static boolean hasFeedEntry(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // Only indexes present in both arrays are checked, so a feed type beyond the end of the
        // files array is ignored; three types and two files check types 0 and 1.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (FEED_TYPE.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Starts shuffles afresh, so orders from before do not repeat. */
    static synchronized void resetShuffle() {
        // A new unseeded Random replaces the shared one, and playlists shuffled afterwards draw
        // from it.
        shuffleRandom = new Random();
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    int currentIndex() {
        return currentIndex;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Out-of-range values, including the -1 that read falls back to, are ignored and keep the
     * current index.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** Makes index the current track when it is one; tells whether it was. */
    boolean selectIndex(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    int indexOf(AudioItem item) {
        // The first item that matches wins, so with duplicates the lowest position is returned; -1
        // when none match.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Sequential mode rebuilds order as 0..n-1 on each move, so leaving shuffle mode drops the
        // shuffled order at once; in SHUFFLE mode an order that is not yet shuffled is shuffled
        // first.
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            resetOrder();
        } else if (!shuffled) {
            shuffle();
        }
        // Example: order [2,0,1] with current 2 is position 0, which wraps to position 2, so
        // current becomes 1; with no current track indexOf gives -1 and the move also lands on the
        // last position.
        int position = order.indexOf(currentIndex);
        position = position <= 0 ? order.size() - 1 : position - 1;
        currentIndex = order.get(position);
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it and OFF
     * stops after the last one; a manual move and ALL_TRACKS wrap to the first. Returns false when
     * there is no next track.
     */
    boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            resetOrder();
        } else if (!shuffled) {
            shuffle();
        }
        // ONE_TRACK holds only at the end of a track and only with a current track; the index is
        // kept and true tells the caller to play it again.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track indexOf gives -1, so the move starts at position 0.
        int position = order.indexOf(currentIndex) + 1;
        // Example with three sequential tracks and current 2: position 3 is past the end, so an
        // automatic move under OFF returns false and keeps 2, while a manual move or ALL_TRACKS
        // goes to 0.
        if (position >= order.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
            // At the wrap a shuffled list gets a new order with the current track first, so
            // position 1 starts on another track; with a single track min gives 0 and the same
            // track plays again.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
                // the new order starts with the track just played
                position = Math.min(1, order.size() - 1);
            }
        }
        currentIndex = order.get(position);
        return true;
    }

    /** A new random play order that starts with the current track. */
    void shuffle() {
        // order is rebuilt first so each item position appears exactly once before shuffling.
        resetOrder();
        synchronized (Playlist.class) {
            Collections.shuffle(order, shuffleRandom);
        }
        // Example: items 0..3 with current 2, shuffled to [3,2,0,1], become [2,3,0,1]; with no
        // current track the shuffled order is kept as drawn.
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // Set last so previous and advance reuse this order rather than drawing a new one.
        shuffled = true;
    }

    /** The same tracks in the same order. */
    boolean containsSameTracks(Playlist other) {
        // Compares the items in stored order, not play order, so a shuffled list still has the
        // same tracks as its sequential twin.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist: the same id. */
    boolean matches(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks. */
    boolean isEqualTo(Playlist other) {
        return other == this || (matches(other) && containsSameTracks(other));
    }

    /**
     * The new position is appended to order too, so order stays a permutation of item positions;
     * in a shuffled list the new track plays last.
     */
    private void add(AudioItem item) {
        items.add(item);
        order.add(items.size() - 1);
    }

    /**
     * Clearing shuffled here means a SHUFFLE list draws a new order on its next move after any
     * rebuild.
     */
    private void resetOrder() {
        shuffled = false;
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Builds a playlist from the four resource arrays (files, titles, descriptions, track types).
     * A feed entry is fetched and turned into its items; every other entry gives one item.
     */
    public static class PlaylistExpander {
        String playlistId = "";
        String title = "";
        String author = "";
        String copyright = "";
        String publisher = "";
        String description = "";
        String imageUrl = "";
        String folder = "";
        String titleSource = "";
        String descriptionSource = "";
        String trackTypeSource = "";
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        LoadMode loadMode = LoadMode.AUTOMATIC;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel may be called from another thread while expand runs, and the
         * state queries read these flags across threads.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Reads the four arrays and adds their entries. */
        PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Adds the entries, expanding each feed into its items; stops early when cancelled. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // started is never cleared, so isPending stays false once expansion has begun.
            started = true;
            running = true;
            try {
                // cancelled is checked before each entry; a cancel keeps the items already added,
                // and build still returns them unless a feed failed.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Shorter titles, descriptions or track-type arrays give an empty string for
                    // missing entries, while files sets the count: three files and two titles give
                    // the third item an empty title.
                    String type = i < trackTypes.length ? trackTypes[i] : "";
                    if (FEED_TYPE.equals(type)) {
                        try {
                            items.addAll(readFeed(files[i]));
                        } catch (IOException | XmlPullParserException e) {
                            // A failed feed is logged and skipped so the other entries still load,
                            // but failed makes build return null.
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : "", AudioItem.Source.fromTrackType(type)));
                    }
                }
            } finally {
                // Cleared in finally, so running also drops when an entry throws an unchecked
                // exception.
                running = false;
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read. */
        Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.publisher = publisher;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.titleSource = titleSource;
            playlist.descriptionSource = descriptionSource;
            playlist.trackTypeSource = trackTypeSource;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.loadMode = loadMode;
            // Items go through add so the play order covers them; the shuffle below runs with no
            // current track, so no track is moved to the front.
            for (AudioItem item : items) {
                playlist.add(item);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            // A cancel before expand makes this false even though nothing ran.
            return !started && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        /** The items of an RSS feed: each item's title, enclosure URL and description. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> feedItems = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or its default.
                parser.setInput(in, null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                // cancelled is also checked between parser events, so a cancel stops mid-feed and
                // returns the items completed so far.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    // Tags of other namespaces (itunes:title, media:description) are not the item's.
                    if (event == XmlPullParser.START_TAG && "".equals(parser.getNamespace())) {
                        String name = parser.getName();
                        // A new item clears the fields so nothing carries over from the previous
                        // item; tags outside any item, such as the channel title, are skipped
                        // because inItem is false.
                        if ("item".equals(name)) {
                            inItem = true;
                            itemTitle = itemDescription = enclosure = null;
                        } else if (inItem && "title".equals(name)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop's next call continues after the element.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            // Only the url attribute without a namespace is read; with several
                            // enclosures in one item the last one wins.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items without an enclosure URL are dropped; title and description stay
                        // null when their tags are missing.
                        if (enclosure != null) {
                            feedItems.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Source.FILE));
                        }
                    }
                }
            } finally {
                // Runs after the stream is closed, and also when reading or parsing throws.
                connection.disconnect();
            }
            return feedItems;
        }
    }

    /**
     * A playlist stored as JSON in the app's private files. Loading is open (which reads the
     * file and its time stamp) then read; state tells the managers where it stands.
     */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so manager threads see the changes made by the thread that loads or saves.
         */
        volatile State state = State.PENDING;
        /**
         * The file's last-modified time in milliseconds, read by open; File.lastModified gives 0
         * when it cannot be read.
         */
        long timestamp;
        /**
         * Set only by the one-argument constructor and read only by save.
         */
        private final Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; an empty file leaves the state FAILED. */
        void open(Context context, String filename) throws IOException {
            // A file cancelled before open is left alone: nothing is read and the state stays
            // CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // The time stamp is taken before the text is read.
            timestamp = file.lastModified();
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // An empty or blank file becomes FAILED without an exception and leaves json null, so
            // a later read throws.
            if (text.trim().isEmpty()) {
                state = State.FAILED;
                return;
            }
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        /** The playlist read by open. */
        Playlist read(Context context) throws IOException {
            // read needs a successful open and does not read the file again.
            if (json == null) {
                throw new IOException("No playlist read");
            }
            try {
                Playlist result = new Playlist();
                // optString gives an empty string for a missing key, so a file without a field
                // still loads with that field empty.
                result.id = json.optString("id");
                result.title = json.optString("title");
                result.author = json.optString("author");
                result.copyright = json.optString("copyright");
                result.publisher = json.optString("publisher");
                result.description = json.optString("description");
                result.imageUrl = json.optString("imageUrl");
                result.folder = json.optString("folder");
                result.titleSource = json.optString("titleSource");
                result.descriptionSource = json.optString("descriptionSource");
                result.trackTypeSource = json.optString("trackTypeSource");
                // Missing modes fall back to the defaults, but a name that is no enum constant
                // makes valueOf throw IllegalArgumentException, which becomes FAILED and an
                // IOException below.
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
                // items is required: getJSONArray throws JSONException when it is missing or not
                // an array.
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // A missing source stays null, matching save, which leaves the key out for a
                    // null source.
                    String source = entry.optString("source", null);
                    AudioItem item = new AudioItem(entry.optString("uri"), entry.optString("title"),
                            entry.optString("description"), source != null ? AudioItem.Source.valueOf(source) : null);
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    // Play order is not stored; shuffled starts false, so a loaded SHUFFLE list
                    // draws a new order on its first move.
                    result.add(item);
                }
                // An index outside the loaded items is ignored, leaving no current track.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                state = State.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist", e);
            }
        }

        /** Writes the playlist to the file, replacing it whole. */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("copyright", playlist.copyright);
                out.put("publisher", playlist.publisher);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("folder", playlist.folder);
                out.put("titleSource", playlist.titleSource);
                out.put("descriptionSource", playlist.descriptionSource);
                out.put("trackTypeSource", playlist.trackTypeSource);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("loadMode", playlist.loadMode.name());
                // Written as it stands, -1 when there is no current track.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                // Items are written in stored order, not play order.
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    if (item.source != null) {
                        entry.put("source", item.source.name());
                    }
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                out.put("items", array);
                File file = context.getFileStreamPath(filename);
                // The text goes to a .tmp sibling first and is then renamed onto the file, so the
                // old file is replaced only after the whole text is written.
                File temp = new File(file.getPath() + ".tmp");
                try (OutputStream stream = new FileOutputStream(temp)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                // renameTo reports failure by returning false, so that is turned into an
                // IOException here.
                if (!temp.renameTo(file)) {
                    throw new IOException("Could not write " + file);
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
