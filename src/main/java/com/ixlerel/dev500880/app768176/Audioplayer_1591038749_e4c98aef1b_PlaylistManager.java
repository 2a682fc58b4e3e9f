/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. Callers start the service with LOAD, EXPAND, SAVE or CANCEL intents.
 * onHandleIntent processes the first three one at a time on the IntentService worker thread, while
 * onStartCommand acts on CANCEL at once by flagging the running loader or expander. A loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE intents read, so both
 * need an earlier successful LOAD or a call to setCurrentPlaylist. Each status change is also
 * written to shared preferences, where the static query helpers read it.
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

public class Audioplayer_1591038749_e4c98aef1b_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "com.ixlerel.dev500880.app768176.Audioplayer_1591038749_e4c98aef1b.PlaylistManager.";
    }

    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    static final String STATUS_PREFERENCE_KEY = "STATUS";
    private static final String PREFERENCES_NAME = "com.ixlerel.dev500880.app768176.Audioplayer_1591038749_e4c98aef1b.PlaylistManager";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives any single service instance. LOADED and EXPANDED handling replace it,
     * EXPAND and SAVE read it, and other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true. Once a CANCEL arrives, later EXPAND intents handled by the same
     * instance report CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1591038749_e4c98aef1b_PlaylistManager() {
        super(Audioplayer_1591038749_e4c98aef1b_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that asks this service to perform action {@link #ACTION_LOAD} for the
     * given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591038749_e4c98aef1b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is read.
        // Without this extra the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Reads the status last written by any instance, even after the service has stopped. It
     * returns UNKNOWN when the key was never written, and PlaylistStatus.valueOf throws if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String preferenceName = STATUS_PREFERENCE_KEY;
        if (prefs != null && prefs.contains(preferenceName)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(preferenceName, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, because every outcome path
        // sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // set cancellation mode for loader, but not if saving status is active
        if (status != PlaylistStatus.SAVING &&  loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // set cancellation state for expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default, one day, applies only when the extra is absent.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading entirely and ends in ERROR_LOADING
                // plus an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    // load playlist
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was read. An expander left over from an earlier EXPAND on this
                    // instance also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        // notify about loaded playlist
                        if (loadedPlaylist != null) {
    // broadcast that the playlist has been loaded
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The static playlist is set before the broadcast is sent, so receivers calling
    // getCurrentPlaylist already see the new playlist.
    Audioplayer_1591038749_e4c98aef1b_PlaylistManager.currentPlaylist = loadedPlaylist;
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
    broadcaster.sendBroadcast(broadcastIntent);
						}
                    } else {
                        // notify broadcast receivers that the playlist has not been loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries whatever status loadPlaylist left behind. That is STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
                        // failure without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audioplayer_1591038749_e4c98aef1b_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // names no array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded here. A missing filename still asks for a
                    // save, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
	                // A CANCEL that arrived before this EXPAND started ends the intent here,
	                // without building an expander.
	                if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlist.id);
		                return;
	                } else if (playlist != null) {
						final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander copies the folder and the title, description and
                                // track-type sources from the current playlist before expand runs.
                                expander.folder = playlist.folder;
                                expander.titleSource = playlist.titleSource;
                                expander.descriptionSource = playlist.descriptionSource;
                                expander.trackTypeSource = playlist.trackTypeSource;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's own cancelled state is tested first, because cancel() from
                    // onStartCommand or onDestroy can interrupt expand and still yield a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						// Order matters: AudioService is told first, then the static playlist is
						// replaced, and only then is the broadcast sent, so receivers read the
						// expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1591038749_e4c98aef1b_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        if (save) {
                            // Saving happens after the EXPANDED broadcast. It moves the status on
                            // through SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With the status at SAVING, onDestroy leaves the loader uncancelled, so a save is
                // not cut short when the service stops.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audioplayer_1591038749_e4c98aef1b_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When no playlist has been loaded, the static field is null, and savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel must run here on the main thread, because the worker thread is busy with
                // the current intent. Queuing the cancel would delay it until that work had
                // finished.
                cancelled = true;
                // playlist file loader
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                // playlist expander
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy also cancels a loader or expander that is still running
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1591038749_e4c98aef1b_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Opens the file first and checks its timestamp before reading any content. Only a file within
     * the age limit is parsed and passed to AudioService. Every other outcome returns null, with
     * the reason recorded in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist resultPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before open, so the time spent opening does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
	            if (loader.isCancelled() || loader.isFailed()) {
		            // This returns without changing the status, so it stays LOADING.
		            return null;
	            }
                final long ageInMilliSecs = now - loader.timestamp;
                // Example: with the one-day default of 86,400,000 ms, a file 90,000,000 ms old is
                // STALE. A timestamp 1,000 ms in the future gives an age of -1,000 and is also
                // STALE. A max age of 0 or less skips both tests.
                if (maxAgeInMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    resultPlaylist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
	                AudioService.onPlaylistLoaded(resultPlaylist);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return resultPlaylist;
    }

    /**
     * Wraps the playlist in a new file object held in the loader field, so onStartCommand can
     * still reach it. A successful save returns early. A null playlist, a missing or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast naming
     * the filename.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(currentPlaylist);
            if (loader != null) {
                try {
	                loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        // broadcast that the playlist has been saved
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is taken from the field at send time, so every caller sets the status
     * before calling this. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates both the in-memory field and shared preferences, so the static helpers see the same
     * value as this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFERENCE_KEY, status);
    }

    private void saveStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(preferenceName, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after this sees the new status.
                prefsEditor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a service instance. They only report what was last written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
