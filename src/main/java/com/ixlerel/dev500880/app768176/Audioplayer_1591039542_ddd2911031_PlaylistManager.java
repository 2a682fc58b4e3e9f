/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each step as
 * a PlaylistStatus and as local broadcasts. onHandleIntent picks the work by action. LOAD reads a
 * file through Playlist.PlaylistFile within an age limit. EXPAND builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander and can save it afterwards. SAVE writes
 * the current playlist. The status is kept in a field and also committed to SharedPreferences, so
 * static helpers such as readStatus can query it. The result goes into the static currentPlaylist.
 * CANCEL is handled on the main thread in onStartCommand, which flags or cancels the loader and
 * expander that the worker checks after each step.
 */
package com.ixlerel.dev500880.app768176;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591039542_ddd2911031_PlaylistManager extends IntentService {
	
	// most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read and
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; it fills the STATUS extra of broadcasts and lets
	 * onDestroy tell whether a save is running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1591039542_ddd2911031_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1591039542_ddd2911031_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file is read whatever
	 * its timestamp.
	 */
	static final Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.action.LOAD", null, context, Audioplayer_1591039542_ddd2911031_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null unless the file opened, was not cancelled or failed, and passed the age check.
	 * A cancelled or failed open leaves the status as the caller set it (LOADING).
	 */
	private final Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
		Playlist playlist = null;
		// Stored in the field before opening, so a CANCEL arriving during open can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {	
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageMillisecs = now - loader.timestamp;
					// Example: maxAge 86,400,000 (a day) and a file stamped 2 hours ago gives age
					// 7,200,000, so the file is read. A timestamp in the future gives a negative
					// age, which counts as STALE.
					if (maxAgeMillisec <= 0 || !(ageMillisecs < 0 || ageMillisecs > maxAgeMillisec)) {						
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Every action and broadcast string in this class starts with this prefix; the extra keys use
	 * a different one.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.";
	}
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast, as does an IOException from save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);	
			// Reusing the loader field lets a CANCEL reach this PlaylistFile too, while onDestroy
			// leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);		
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change is persisted at once, so other components reading the preferences see
	 * the worker's latest step.
	 */
	private void setStatus(final PlaylistStatus status) {	
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(i);		
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the value is stored before the next
	 * step or broadcast.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (sp != null) {
			editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the field, so callers must call setStatus first; every caller
	 * here does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(i);	
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted value, which outlives the service, so they report the last
	 * recorded step.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call that broadcasts.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is left alone while the status is SAVING, so a save in progress is not marked
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel any ongoing loading op
		if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// IntentService may pass null when the service is restarted without an intent.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
				
		if ("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME");
			// The default is 24 hours. createLoadIntent always passes 0 instead.
			final long maxAgeMillisec = intent.getLongExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			Playlist loadedPlaylist = null;			
			
			// A missing or empty filename skips loading and reports ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisec);
				
				// Cancellation counts if any of the three signals is set: the CANCEL flag, the
				// loader's own state or the expander's state.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (loadedPlaylist != null) {				
						if (loadedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers that call getCurrentPlaylist see the
							// new playlist.
							currentPlaylist = loadedPlaylist;
							i.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
									
							broadcaster.sendBroadcast(i);
						}
					}
					else {
						Intent i = new Intent();
						i.setAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME", filename);
						
						broadcaster.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}			
		}
		else if ("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
						
			Playlist expandedPlaylist = null;
			// Expansion needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
			// without one it fails at once.
			Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String oldPlaylistId	= playlist.id;
			
			// All four extras must name string-array resources; a missing extra yields 0, which is
			// not a valid resource id, so getStringArray throws Resources.NotFoundException.
			final int filesResId 		= intent.getIntExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId 		= intent.getIntExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId	= intent.getIntExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId	= intent.getIntExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			final String filename 		= intent.getStringExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME");
			// An empty filename turns off saving after expansion. A null filename still reads the
			// flag, and savePlaylist then fails with ERROR_SAVING.
			final boolean saveAfterExp 	= !"".equals(filename) ? intent.getBooleanExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
								
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {			
				final Resources res = getResources();
				if (res != null) {
					// Stored in the field so a CANCEL during expand can call cancel on it; it
					// starts from the old playlist's id and title.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					
					if (expander != null) {
						final String[] files 				= res.getStringArray(filesResId);
						final String[] titles 				= res.getStringArray(titlesResId);
						final String[] descriptions 		= res.getStringArray(descriptionsResId);
						final String[] tracksTypes			= res.getStringArray(trackTypesResId);
											
						expander.title = playlist.title;
						expander.description=playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						
						expandedPlaylist = expander.expand(files, titles, descriptions, tracksTypes).build();
					}
				}
			}
			
			// Checked after expand because a cancel from the main thread can arrive while it runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded playlist before the broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);				
					broadcaster.sendBroadcast(i);
				}
				
				// Saving follows the EXPANDED broadcast, so the status moves on through SAVING to
				// SAVED or ERROR_SAVING.
				if (saveAfterExp)
					savePlaylist(expandedPlaylist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		}
		else if ("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME");
			// Saves currentPlaylist; with no current playlist this ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches work already
	 * running on the worker. The CANCEL intent is still queued through super and later reaches the
	 * empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null && "com.ixlerel.dev500880.app768176.Audioplayer_1591039542_ddd2911031.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			if (expander != null)
				expander.cancel();			
			// Asks the service to stop; onDestroy then also cancels any pending or running loader
			// and expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startID);
	}
	
	
	
}
