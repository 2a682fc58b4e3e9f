/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves
 * playlists, all on the service's worker thread. onHandleIntent dispatches on the intent action.
 * Each outcome is reported as a local broadcast whose action says what happened. The static
 * currentPlaylist is the input for EXPAND and SAVE and the output of a successful LOAD or EXPAND,
 * so one of those, or setCurrentPlaylist, must run first. CANCEL is acted on in onStartCommand on
 * the main thread. It sets flags that the worker checks after loading or expanding, and it cancels
 * the PlaylistFile or PlaylistExpander held in fields.
 */
package com.ixlerel.dev500880.app768176;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ixlerel.dev500880.app768176.Playlist.PlaylistExpander;
import com.ixlerel.dev500880.app768176.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ixlerel.dev500880.app768176.PlaylistStatus.*;

/**
 * IntentService handles one queued intent at a time on a worker thread. Every status change is
 * also written to shared preferences so the static isLoadingOrExpanding, isBusy and isExpanding can
 * query it from other components.
 */
public class Audioplayer_1591039917_194ba2d8c2_PlaylistManager extends IntentService {
  /**
   * Acted on in onStartCommand; the queued copy reaches onHandleIntent and does nothing there.
   */
  private static final String ACTION_CANCEL = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2" +
      ".PlaylistManager.action.CANCEL";

  private static final String ACTION_SAVE = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2" +
      ".PlaylistManager.action.SAVE";
  private static final String ACTION_ERROR = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2" +
      ".PlaylistManager.broadcast.ERROR";
  private static final String ACTION_LOAD = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2" +
      ".PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2" +
      ".PlaylistManager.action.EXPAND";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2" +
      ".PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2" +
      ".PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2" +
      ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2" +
      ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
   * getPrefix().
   */
  private static final String EXTRA_STATUS = "com.ixlerel.dev500880.app768176" +
      ".PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app768176" +
      ".PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app768176" +
      ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app768176" +
      ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app768176" +
      ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app768176" +
      ".PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app768176" +
      ".PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app768176" +
      ".PlaylistManager" +
      ".extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app768176" +
      ".PlaylistManager" +
      ".extra.PLAYLIST_ID";
  private static final String PREFS_ID = "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2" +
      ".PlaylistManager";
  private static final String STATUS = "STATUS";
  /**
   * Static, so it outlives this service instance and is visible to any caller in the process;
   * replaced only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing shown resets it within an instance.
   */
  private volatile boolean cancelled;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel work that is running on the worker
   * thread.
   */
  private volatile PlaylistExpander expander;
  private volatile PlaylistFile playlistFile;
  /**
   * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast send its name, and
   * onDestroy reads it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Assigned in onCreate, which runs before any intent is handled.
   */
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1591039917_194ba2d8c2_PlaylistManager() {
    super(Audioplayer_1591039917_194ba2d8c2_PlaylistManager.class.getSimpleName());
  }

  /**
   * Builds an explicit LOAD intent. A max age of 0 turns off the staleness check in loadPlaylist,
   * which applies only when maxAgeMillis > 0, and it overrides the one-day default used when the
   * extra is absent.
   */
  static Intent loadIntent(Context packageContext, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1591039917_194ba2d8c2_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  /**
   * Returns null on a stale, missing or unreadable file, or when open ends cancelled or failed. In
   * the last case no status is set here, so it stays LOADING. Example: maxAge 86,400,000 and a
   * file stamped 90,000,000 ms before timeLoaded gives an age above maxAge, so STALE. A stamp in
   * the future gives a negative age, which is also STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    playlistFile = new PlaylistFile();
    if (playlistFile != null) {
      try {
        // Taken before open, so the time open takes does not count toward the file's age.
        final long timeLoaded = System.currentTimeMillis();
        playlistFile.open(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
          final long age = timeLoaded - playlistFile.timestamp;
          if (maxAgeMillis > 0 && (age < 0
              || age > maxAgeMillis)) {
            setStatus(STALE);
            return result;
          }
          result = playlistFile.read(this);
          setStatus(FRESH);
          // AudioService hears of the playlist here, before onHandleIntent checks for cancellation
          // or sends any broadcast.
          AudioService.onPlaylistLoaded(result);
        }
      } catch (FileNotFoundException e) {
        setStatus(NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Reads the status persisted by putStatus, or UNKNOWN if none was ever stored. valueOf throws on
   * a string that is not a constant name; putStatus stores name(), so its values parse.
   */
  static PlaylistStatus loadStatus(ContextWrapper context) {
    PlaylistStatus result = UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, MODE_PRIVATE); //load prefs
    if ((prefs != null) && (prefs.contains(STATUS))) //if STATUS exists in prefs
    {
      result = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Equals the leading part shared by every ACTION_ and BROADCAST_ constant here, for example
   * ACTION_LOAD is this plus "action.LOAD".
   */
  public static String getPrefix() {
    return "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename is still passed to broadcastError; a null one is simply left out of
    // the broadcast.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING makes isBusy true. It also stops onDestroy from cancelling playlistFile mid-write.
    setStatus(SAVING);
    playlistFile = new PlaylistFile(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      playlistFile.save(this, filename);
      setStatus(SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field serves this instance; the shared preference serves the static queries, which may run
   * in other components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(STATUS, status);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  @SuppressLint("CommitPrefEdits")
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE); // Context.MODE_PRIVATE = 0
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so a loadStatus call made after
        // setStatus returns sees the new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell failures apart by this status, for example ERROR_SAVING versus
    // CANCELLED_EXPANDING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return loadStatus(context) == EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return status == LOADING || status == EXPANDING;
  }

  /**
   * LOADING does not count as busy here, unlike in isLoadingOrExpanding. The persisted value stays
   * in place until the next setStatus, even across service restarts.
   */
  static boolean isBusy(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return status == SAVING || status == EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Loading is cancelled by state, which onHandleIntent
    // reports as CANCELLED_LOADING.
    if (status != SAVING) {
      // Actually interrupt the loading thread
      if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) // if open or opening
      {
        playlistFile.state = PlaylistFile.State.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status, including while saving after an expand.
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Called when the service is started with an Intent.
   *
   * @param intent Starting Intent. May be null.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      Intent broadcastIntent;
      if (ACTION_LOAD.equals(action)) {
        setStatus(LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is missing; loadIntent supplies 0.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAge);

        // Checked after loadPlaylist, so a cancel outranks the status it set, even when a playlist
        // was read and AudioService was already told.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if open ended
        // failed or cancelled without throwing.
        if (playlist == null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        if (playlist != null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
          // playlist.
          setCurrentPlaylist(playlist);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(EXPANDING);
        final Playlist playlist = getCurrentPlaylist();
        if (playlist == null) {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = playlist.id;
        // A missing extra leaves 0, which getStringArray rejects with Resources.NotFoundException,
        // so callers must supply all four ids.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename disables the save. A missing one gives null, which passes this test
        // and then ends in ERROR_SAVING inside savePlaylist.
        final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else // !cancelled
        {
          if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
              // Stored in the field before expanding, so CANCEL or onDestroy can reach it while
              // expand runs.
              expander = new PlaylistExpander(playlist.id, playlist.title);
              if (expander != null)
              {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypeNames = res.getStringArray(trackTypesResId);
                expander.author = playlist.author;
                expander.publisher = playlist.publisher;
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeNames).build();
              }
            }
          }
        }
        // Checked before the null test, so a cancelled expand is reported as CANCELLED_EXPANDING
        // and not as ERROR_EXPANDING.
        if (expander != null && expander.isCancelled()) // cancelled
        {
          setStatus(CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist == null) {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // Order: EXPANDED is persisted, AudioService is told, currentPlaylist is replaced, the
        // broadcast goes out, and then an optional save moves the status on to SAVING and then
        // SAVED or ERROR_SAVING.
        setStatus(EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);

        if (expandedPlaylist != null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(expandedPlaylist);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(SAVING);
        // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts it.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
   * intent is still being handled. stopSelf leads to onDestroy, which cancels again.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = PlaylistFile.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
