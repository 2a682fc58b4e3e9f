/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, while cancellation is handled separately on the main thread. Each step records its
 * progress through setStatus, which keeps a volatile in-memory status and writes the same value to
 * private SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can
 * query it without a service instance. A load reads a file into a Playlist, stores it in the
 * static currentPlaylist and broadcasts the result. An expand needs that current playlist, builds
 * a new one from four string-array resources and can then save it. Outcomes go out through
 * LocalBroadcastManager as loaded, not-loaded, expanded, saved or error broadcasts, with the
 * status name attached in the not-loaded and error cases.
 */
package com.ixlerel.dev500880.app768176;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each intent to onHandleIntent in arrival order on one worker thread, so a
 * load, an expand and a save never overlap.
 */
public class Audioplayer_1591039150_ce38bfb1ac_PlaylistManager extends IntentService {

    // prefix shared by the action and broadcast names of this service
    private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file that holds the last status under the key STATUS;
     * putStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager";

    private static final String ACTION_LOAD = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.action.LOAD";
    /**
     * Long extra in milliseconds; zero or a negative value skips the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.action.CANCEL";
    /**
     * Names the file to load or save, and the save target after an expand; it is also echoed back
     * in broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME";
    /**
     * Resource IDs of the string arrays passed, in this order, to PlaylistExpander.expand; each
     * reads as 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honored only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.ERROR";
    /**
     * Carries Playlist.id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() in not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.STATUS";

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
     * also stops an expand that has not yet started.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy can mark it CANCELLED
     * while it runs.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1591039150_ce38bfb1ac_PlaylistManager() {
        super("Audioplayer_1591039150_ce38bfb1ac_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; its zero max age overrides the one-day default
     * that onHandleIntent would otherwise apply.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        long defaultMaxPlaylistAgeMillisecs = 0; // zero disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxPlaylistAgeMillisecs);
        return loadIntent;
    }

    /**
     * Returns null on any failure. Stale, missing and unreadable files set STALE, NOT_FOUND or
     * ERROR_LOADING. A loader reporting cancelled or failed leaves the status as the caller set
     * it. FRESH is set only after read succeeds.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;
        // A new loader for each call, kept in the field so a cancel can reach it while open or
        // read runs.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The clock is read before open, so the time spent opening does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // If open ends cancelled or failed without throwing, nothing is read and null is
                // returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // a positive maximum age rejects files that are too old or dated in the future
                    if (maxPlaylistAgeMillisecs > 0) {
                        // Example with a one-day limit of 86,400,000 ms: a file stamped 25 hours
                        // ago gives 90,000,000, over the limit, so STALE; a stamp one minute ahead
                        // gives -60,000, also STALE.
                        boolean isPlaylistStale = now - playlistLoader.timestamp < 0
                                || now - playlistLoader.timestamp > maxPlaylistAgeMillisecs;
                        if (isPlaylistStale) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent checks for
                    // cancellation and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first,
                // or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the preferences hold no STATUS key; otherwise valueOf turns the enum
     * name stored by putStatus back into a status.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the loaded or expanded playlist outlives the service instance; expand reads it,
     * and load and expand replace it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING before any file work;
     * otherwise the status moves from SAVING to SAVED or ERROR_SAVING, and each outcome ends with
     * a broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistLoader as a load is, but onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the field first, so broadcasts sent right after carry the new value, then persists it
     * for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call right after sees the value; the enum name
     * is stored so that valueOf can parse it.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist ID are added only when
     * non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status once, so an UNKNOWN status gives false.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled on destroy, so the file write can finish; a
        // running load is marked.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 hours. It is used only when the intent carries no max-age extra.
                final long defaultPlaylistExpiryMillisecs = DateUtils.DAY_IN_MILLIS;
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        defaultPlaylistExpiryMillisecs);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only by a load that was read and not
                                // cancelled.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist, or still LOADING when the loader reported failure
                            // without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on whatever the last load or expand left in currentPlaylist; with
                // none, it ends in ERROR_EXPANDING with neither filename nor ID.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For a null filename the flag is still read, and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false;
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.copyright = playlist.copyright;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during the expand wins over any result, so expandedPlaylist is
                    // dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // EXPANDED is set and broadcast before any save, so a failed save
                            // changes the status afterwards but leaves the expanded playlist
                            // current.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when no
                // playlist is current or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Sets all three signals that onHandleIntent checks after loading and expanding.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, a cancel included, goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
