/*
 * Runs a playlist screen that either builds a fixed playlist from resource arrays or, when those
 * arrays hold a feed entry, asks the playlist manager service to load, expand and save one; the
 * manager's results come back as local broadcasts to PlaylistManagerReceiver. The screen binds to
 * AudioService from onStart to onStop and hands it the playlist, sharing one instance when both
 * match so the current index stays in step. Tapping a row sets the current index and sends the
 * service a play intent with that index. Track info uses the managed dialog pair: showing dialog 3
 * starts a background lookup in onPrepareDialog, and the static callbacks fill the info fields,
 * remove dialog 3 and show dialog 2. The lookup item, the info fields and the dialog flag go into
 * the instance bundle, so a recreated screen resumes at the same step.
 */
package com.ixlerel.dev500880.app768176;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The "Audiobook" screen: lists its own playlist (asset chapters), plays a tapped track through
 * AudioService, and shows a track's info from its context menu: progress dialog 3 while the lookup
 * runs, then dialog 2. The playlist is built from the screen's resource arrays or, when it holds a
 * feed, loaded, expanded and saved by Audioplayer_1591038749_e4c98aef1b_PlaylistManager.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1591038749_e4c98aef1b extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one helper serves every instance of this screen; it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Sent as the FILENAME extra with every load, save and expand request, so all three work on
	 * the same saved file.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audioplayer_1591038749_e4c98aef1b_playlist.json";
	/**
	 * Asset folder of the tracks; the asset lookup in onPrepareDialog prefixes it to a track's
	 * uri.
	 */
	private static final String PLAYLIST_FOLDER = "Audioplayer_1591038749_e4c98aef1b/playlist_1";
	/**
	 * Extra keys are this prefix plus a name, for example EXTRA_PREFIX + "MAX_AGE_MILLISECS" in
	 * loadPlaylist.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app768176.PlaylistManager.extra.";

	/** 24 × 60 × 60 × 1000 ms: a saved playlist older than one day is expanded again. */
	private static final long MAX_PLAYLIST_AGE = 86400000L;

	/**
	 * True from the moment dialog 2 is shown until OK or cancel; onPrepareDialog refreshes dialog
	 * 2 only while it is set, and it is saved under ShowingTrackInfo.
	 */
	boolean trackInfoShown;
	/** Shown in dialog 2: the genre is a tag of its own, apart from the year. */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;
	/**
	 * Read from the scroll view only when the state is saved, applied by prepareTrackInfoDialog,
	 * and reset to 0 by clearTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated once in onCreateDialog(2); until then it is null, and updateTrackInfoViews and
	 * prepareTrackInfoDialog do nothing.
	 */
	private View trackInfoView;
	/**
	 * The lookup now running; it is cleared when the lookup ends, fails to start or is cancelled,
	 * and onDestroy cancels it.
	 */
	TrackInfoTask loadTask;
	/**
	 * The item whose info dialog 3 is fetching; a non-null value is saved under GettingTrackInfo.
	 */
	AudioItem pendingItem;
	/**
	 * A stream uri whose status page could not be read; it is not looked up again. Written by the
	 * lookup's worker thread through TrackInfoDownloadCallback and kept across recreation under
	 * LastBad7Html.
	 */
	volatile String lastBadStreamUri;

	/**
	 * Created on the main thread with the activity, so everything posted to it runs on the UI
	 * thread, including work that showTrackInfo hands over from the lookup's thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Taken in onCreate because onStart and onStop register and unregister the receiver through
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null exactly while registered, so onStart never registers it twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Built in onCreate before onStart first binds with it; onStop and playTrack use the same
	 * instance.
	 */
	private ServiceConnection audioConnection;
	/**
	 * Set when the connection arrives and dropped in onDestroy; playTrack and takePlaylist do
	 * nothing with the service while it is null.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from bindService until onServiceConnected, so a bind is neither repeated nor left open
	 * by onStop.
	 */
	private boolean serviceBinding = false;

	/**
	 * Null while the manager has not yet delivered an expandable playlist; refreshList then hands
	 * the adapter null.
	 */
	private Playlist playlist;
	/**
	 * Decides whether onStop saves and onRestart catches up; restored from the bundle when the
	 * manager is busy during recreation.
	 */
	private boolean playlistExpandable;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1591038749_e4c98aef1b_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canReachParent(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1591038749_e4c98aef1b_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A restored lookup or info dialog asks for a playlist of any age.
		boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			// With dialog 2 on screen the playlist must still be loadable, whatever the age of the
			// saved copy.
			restoringTrackInfo = trackInfoShown;

			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

			// The restored dialog 3 starts the lookup for this item again.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoGenre = savedInstanceState.getString("TrackInfoGenre");
			infoComment = savedInstanceState.getString("TrackInfoComment");
			infoUrl = savedInstanceState.getString("TrackInfoUrl");
			// Defaults to 0, the top, when dialog 2 was not up at save time and the key is
			// missing.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// While the playlist manager is busy, its playlist arrives later through
		// PlaylistManagerReceiver.
		if (!Audioplayer_1591038749_e4c98aef1b_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist (one with a feed) comes from the manager; a fixed one is built
			// from the resource arrays right away.
			playlistExpandable = Playlist.hasFeedEntry(this, R.array.Audioplayer_1591038749_e4c98aef1b_track_types, R.array.Audioplayer_1591038749_e4c98aef1b_track_files);
			if (playlistExpandable) {
				// A fresh start passes MAX_PLAYLIST_AGE, so a saved copy older than a day leads to
				// PLAYLIST_NOT_LOADED and the receiver expands anew; a restore passes 0 and takes
				// any age.
				loadPlaylist(restoringTrackInfo ? 0L : MAX_PLAYLIST_AGE);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audioplayer_1591038749_e4c98aef1b_track_files,
						R.array.Audioplayer_1591038749_e4c98aef1b_track_titles, R.array.Audioplayer_1591038749_e4c98aef1b_track_descriptions,
						R.array.Audioplayer_1591038749_e4c98aef1b_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				// The same id expandPlaylist gives, so both paths tag their playlist alike.
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();

				// The first call installs the adapter; later calls only swap its playlist.
				refreshList();
			}
		} else if (savedInstanceState == null) {
			// A fresh start while the manager is busy only computes the flag; the playlist stays
			// null until a broadcast arrives. A restore keeps the bundled flag instead.
			playlistExpandable = Playlist.hasFeedEntry(this, R.array.Audioplayer_1591038749_e4c98aef1b_track_types, R.array.Audioplayer_1591038749_e4c98aef1b_track_files);
		}

		// Hardware volume keys adjust the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
				// The result may still be null, which the check below allows for before using the
				// service.
				audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
				serviceBound = true;
				serviceBinding = false;

				// A service playing this playlist lends its instance, so both share the current
				// index. A service without a playlist gets this one; another playlist is left alone.
				if (playlist != null && audioService != null) {
					Playlist activePlaylist = audioService.getPlaylist();
					if (activePlaylist != null && activePlaylist.size() != 0) {
						if (playlist.matches(activePlaylist)) {
							playlist = activePlaylist;
							// As in playTrack and takePlaylist, a playlist handed over or shared
							// resets the retry count and turns resume off.
							audioService.retryCount = 0;
							audioService.setResumeEnabled(false);
							refreshList();
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setResumeEnabled(false);
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// audioService stays set and serviceBinding stays false, so playTrack can still
				// send intents and rebinds on the next tap.
				serviceBound = false;
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();

		// serviceBinding prevents a second bindService before the first connection arrives.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
			// The service is created if it is not running, because of BIND_AUTO_CREATE.
			startIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (playlistReceiver == null) {
			String prefix = Audioplayer_1591038749_e4c98aef1b_PlaylistManager.getActionPrefix();
			// Listens for the manager's three results; each is handled in
			// PlaylistManagerReceiver.onReceive.
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only an expandable playlist is saved, and not while the manager is saving or expanding.
		if (playlistExpandable && !Audioplayer_1591038749_e4c98aef1b_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A bind still waiting for its connection is undone as well.
		if (serviceBound || serviceBinding) {
			// Unbinding also drops a bind whose connection never arrived, so flags and binding
			// stay in step.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (playlistReceiver != null) {
			// Broadcasts sent while stopped are missed; onRestart catches up on them through the
			// manager's status.
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	/**
	 * Catches up with manager work finished while stopped: an expanded playlist is expanded again,
	 * a saved one is reloaded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			// The manager's last finished step: EXPANDED starts a new expansion, SAVED reloads the
			// saved file with the one-day limit, and any other status does nothing.
			PlaylistStatus status = Audioplayer_1591038749_e4c98aef1b_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (loadTask != null) {
			// A lookup still running after destruction would otherwise call back into this
			// destroyed screen.
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Left out when no lookup is pending, so the restore reads null and starts no lookup.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", trackInfoShown);

		// The scroll position is kept only while dialog 2 is up and inflated; otherwise the
		// restore falls back to 0.
		if (trackInfoShown && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// The info fields are always saved, null included, so a restored dialog 2 shows the same
		// text.
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoGenre", infoGenre);
		outState.putString("TrackInfoComment", infoComment);
		outState.putString("TrackInfoUrl", infoUrl);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	}

	/** Asks the manager for the saved playlist; one older than maxAge (0: any age) is not loaded. */
	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = Audioplayer_1591038749_e4c98aef1b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
		loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Hands the manager a base playlist with folder and id, plus the resource array ids and the
	 * file name; the manager saves the result and sends PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(Audioplayer_1591038749_e4c98aef1b_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				getApplicationContext(), Audioplayer_1591038749_e4c98aef1b_PlaylistManager.class);

		// The base playlist carries no tracks from here; the manager reads the resource ids below
		// to fill it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_FOLDER;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistId = getClass().getName();
		// The playlist is handed over through a static field of the manager, not the intent; it
		// must be set before startService so the manager finds it when it handles EXPAND.
		Audioplayer_1591038749_e4c98aef1b_PlaylistManager.setCurrentPlaylist(expander.build());

		// Only resource ids go in the intent; the manager reads the arrays itself.
		expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1591038749_e4c98aef1b_track_files);
		expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1591038749_e4c98aef1b_track_titles);
		expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591038749_e4c98aef1b_track_descriptions);
		expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1591038749_e4c98aef1b_track_types);
		expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE_NAME);
		expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(Audioplayer_1591038749_e4c98aef1b_PlaylistManager.getActionPrefix() + "action.SAVE", null,
				this, Audioplayer_1591038749_e4c98aef1b_PlaylistManager.class);
		saveIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE_NAME);
		// Same static handoff as in expandPlaylist: set before startService so SAVE finds this
		// playlist.
		Audioplayer_1591038749_e4c98aef1b_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			// The screen is passed three times, serving as context and as both listener interfaces
			// it implements.
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audioplayer_1591038749_e4c98aef1b));
		} else {
			// Reusing the adapter keeps the list and its scroll position in place.
			adapter.setPlaylist(playlist);
		}
	}

	/**
	 * Replaces the playlist with one from the manager. The service gets it when it has no playlist
	 * or plays this one, with its playing track kept current.
	 */
	private void takePlaylist(Playlist newPlaylist) {
		if (audioService != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			// A service playing some other playlist is left untouched; only the screen takes the
			// new list.
			if (activePlaylist == null || activePlaylist.matches(newPlaylist)) {
				AudioItem current = audioService.getCurrentItem();
				// Example: the service plays an item at index 4 of the old list that sits at index
				// 6 of the new one, so the new playlist's current index becomes 6; an item not
				// found (-1) leaves the new playlist's own index.
				int index = current != null ? newPlaylist.indexOf(current) : -1;
				if (index != -1) {
					newPlaylist.setCurrentIndex(index);
				}
				// Copies the player state too, so the row showing the playing track stays correct
				// after the swap.
				newPlaylist.playerState = audioService.getState();
				audioService.setPlaylist(newPlaylist);
				audioService.retryCount = 0;
			}
		}
		playlist = newPlaylist;
		refreshList();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set even while the service is not bound, so the list marks the tapped
			// row.
			playlist.setCurrentIndex(position);
		}

		AudioItem playItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			playItem = (AudioItem) adapter.getItem(position);
		}
		// playItem is non-null only when the adapter exists, so notifyDataSetChanged below always
		// has an adapter.
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumeEnabled(false);

			// The intent uses the service's own play action and class, and carries the track
			// position.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
			startService(intent);

			// Rebinds only after a disconnect left serviceBound false.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}

			// Marks the new current track.
			adapter.notifyDataSetChanged();
		}
	}

	/** Item ids carry the track position, which onContextItemSelected reads back. */
	@Override
	public final void onContextMenu(ContextMenu menu, int position) {
		// No menu for a null playlist or a position it does not hold.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.itemAt(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 and an id equal to the position let onContextItemSelected find the track
			// again.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An id of -1 cannot be a track position and goes to the default handling.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// Only records the item and shows progress dialog 3; the lookup itself starts in
		// onPrepareDialog.
		case 6:
			if (playlist != null) {
				AudioItem trackInfoItem = playlist.itemAt(index);
				if (trackInfoItem != null) {
					pendingItem = trackInfoItem;
					showDialog(3);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			// Inflated without a parent; the dialog sets it as its view, and the field keeps it
			// for later updates.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// The year, stream and description rows show this screen's genre, comment and address.
			setHeading(trackInfoView, R.id.year_heading, R.string.heading_genre);
			setHeading(trackInfoView, R.id.shoutcast_heading, R.string.heading_comment);
			setHeading(trackInfoView, R.id.description_heading, R.string.heading_url);

			// Both OK and cancel clear trackInfoShown, so dialog 2 is neither refreshed nor
			// restored after it is closed.
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trackInfoShown = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShown = false;
						}
					}).create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			// Indeterminate, because no lookup here reports its progress.
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel acts only while a lookup runs; the item is dropped so it is not
					// saved and looked up again.
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						pendingItem = null;

						// Removing, not just dismissing, makes the next showDialog(3) build a
						// fresh dialog and prepare a new lookup.
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Managed dialogs are shown again after recreation; only an open dialog 2 has its
			// views refilled from the restored fields.
			if (trackInfoShown) {
				updateTrackInfoViews(this);
				prepareTrackInfoDialog(this);
			}
			break;
		// Dialog 3 starts a lookup for pendingItem each time it is prepared: live streams ask for
		// the stream's status, other tracks have their tags read. Every path removes dialog 3 and
		// shows dialog 2, or the failure toast when there is nothing to look up.
		case 3: {
			// Captured as final because the callbacks and the failure path below use it after
			// pendingItem may have changed.
			final AudioItem item = pendingItem;
			if (item != null && item.isPlayable()) {
				if (item.source.isLive()) {
					// A stream whose status page could not be read is not asked again.
					if (isNewStreamUri(item.uri)) {
						LiveStreamLookupTask lookupTask = new LiveStreamLookupTask(new TrackInfoDownloadCallback(this, item));
						loadTask = lookupTask;
						// The lookup stores itself in loadTask first, so cancelling dialog 3 or
						// onDestroy can stop it.
						lookupTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(this, item, DownloadResult.empty());
					}
				} else {
					TrackInfoCallback listener = new TrackInfoCallbackImpl(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						loadTask = assetTask;
						try {
							// Asset paths are relative to the playlist folder.
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "Audioplayer_1591038749_e4c98aef1b/playlist_1" with
							// uri "ch1.mp3" opens
							// "Audioplayer_1591038749_e4c98aef1b/playlist_1/ch1.mp3"; a null or
							// empty folder opens the uri as it is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
							// openFd throws IOException when the asset cannot be opened, which
							// leads to the catch below.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							// An asset that cannot be opened still shows the dialog, with the
							// track's own title and address.
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							// Posted so it runs after onPrepareDialog returns and dialog 3 is up;
							// it then replaces dialog 3 with dialog 2.
							mainHandler.post(new TrackInfoFallbackTask(this, item));
						}
					} else {
						// Neither live nor an asset: the tags are read from the track's uri.
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						loadTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// No item, or a track without a known source or address: nothing to look up. The
				// toast runs on a later pass of the main loop, after showDialog(3) has returned.
				pendingItem = null;
				mainHandler.post(new TrackInfoFailureToast(this));
			}
			break;
		}
		}
	}

	private boolean isNewStreamUri(String uri) {
		// Example: with lastBadStreamUri null, any non-null uri is new; once a uri fails it
		// returns false for that uri only, and a null uri is never new.
		return uri != null && !uri.equals(lastBadStreamUri);
	}

	/**
	 * Ends a live stream lookup (TrackInfoDownloadCallback): shows result, the stream's status, in
	 * dialog 2 in place of progress dialog 3. DownloadResult.empty() (no status could be read)
	 * shows the track's own title and address only. The lookup is over, so it is no longer
	 * cancelled or saved.
	 */
	static void showTrackInfo(final Audioplayer_1591038749_e4c98aef1b player, final AudioItem item, final DownloadResult result) {
		// Cleared at once on the calling thread, before the post, so onDestroy or cancelling
		// dialog 3 no longer acts on a lookup that has finished.
		player.loadTask = null;
		player.pendingItem = null;

		player.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread, where removing and showing dialogs is done.
				player.removeDialog(3);
				clearTrackInfo(player);

				// The song now playing follows the track's title after a blank line; the stream's
				// status is the comment.
				player.infoTitle = item.title;
				player.infoComment = "";
				if (result != null && result != DownloadResult.empty()) {
					String newline = System.getProperty("line.separator");
					// An empty stream title leaves the track's title alone.
					if (result.getStreamTitle().length() > 0) {
						player.infoTitle = item.title + newline + newline + result.getStreamTitle();
					}
					// The comment holds five lines: online or offline (online not 0), current and
					// unique listeners, peak, maximum and bitrate.
					player.infoComment = player.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline + player.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ newline + player.getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ newline + player.getString(R.string.metadata_max_listeners, result.maxListeners)
							+ newline + player.getString(R.string.metadata_bitrate, result.bitrate);
				}
				// A stream has no tags.
				player.infoArtist = "";
				player.infoAlbum = "";
				player.infoGenre = "";
				player.infoUrl = item.uri;

				// Before dialog 2 first exists the view is null and nothing is written;
				// showDialog(2) then creates it, and onPrepareDialog fills it because
				// trackInfoShown was set first.
				updateTrackInfoViews(player);
				player.trackInfoShown = true;
				prepareTrackInfoDialog(player);
				player.showDialog(2);
			}
		});
	}

	/**
	 * Writes the info fields into dialog 2's views, once it exists. An empty field hides its row;
	 * a track without a title shows track_has_no_title.
	 */
	static void updateTrackInfoViews(Audioplayer_1591038749_e4c98aef1b player) {
		View view = player.trackInfoView;
		if (view == null) {
			return;
		}
		TextView titleView = (TextView) view.findViewById(R.id.title_text);
		if (titleView != null) {
			// A null or empty title shows the track_has_no_title text in its place.
			titleView.setText(player.infoTitle != null && player.infoTitle.length() > 0 ? player.infoTitle : player.getString(R.string.track_has_no_title));
		}
		showRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, player.infoArtist);
		showRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, player.infoAlbum);
		showRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, player.infoGenre);
		showRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, player.infoComment);
		showRow(view, R.id.description_heading, R.id.description_line, R.id.description_text, player.infoUrl);
	}

	/**
	 * Called once a lookup has ended: it is no longer cancelled or saved, the info shown before is
	 * forgotten, so nothing of an earlier track remains, and dialog 2 scrolls back to the top.
	 */
	static void clearTrackInfo(Audioplayer_1591038749_e4c98aef1b player) {
		player.infoTitle = "";
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoUrl = "";
		player.trackInfoScrollY = 0;
		player.loadTask = null;
		player.pendingItem = null;
	}

	/** Puts dialog 2's scroll view at trackInfoScrollY, once the dialog has laid it out. */
	static void prepareTrackInfoDialog(Audioplayer_1591038749_e4c98aef1b player) {
		// Null before dialog 2 is first created; onPrepareDialog calls this again once the view
		// exists.
		if (player.trackInfoView == null) {
			return;
		}
		final ScrollView scrollView = (ScrollView) player.trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null) {
			// Copied now, so the posted scroll uses the value current at this call.
			final int scrollY = player.trackInfoScrollY;
			// Posted to the view, so the scroll is applied once the view has been laid out.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollY);
				}
			});
		}
	}

	/**
	 * Missing views are skipped, so a layout without a heading still inflates and shows.
	 */
	private static void setHeading(View view, int headingId, int textId) {
		TextView headingView = (TextView) view.findViewById(headingId);
		if (headingView != null) {
			headingView.setText(textId);
		}
	}

	/** Shows a heading, line and text row with text, or hides all three when text is empty. */
	private static void showRow(View view, int headingId, int lineId, int textId, String text) {
		// Null and empty text both hide the row.
		boolean visible = text != null && text.length() > 0;
		View headingView = view.findViewById(headingId);
		if (headingView != null) {
			headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		View lineView = view.findViewById(lineId);
		if (lineView != null) {
			lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		TextView textView = (TextView) view.findViewById(textId);
		if (textView != null) {
			// A hidden row keeps its earlier text, but it is never seen while hidden.
			if (visible) {
				textView.setText(text);
			}
			textView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Takes finished playlists from the manager: a loaded or expanded one replaces this one; when
	 * none is saved (or it is too old), the playlist is expanded from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String prefix = Audioplayer_1591038749_e4c98aef1b_PlaylistManager.getActionPrefix();
			// Actions are compared in full, manager prefix included, as registered in onStart.
			if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
				Playlist newPlaylist = Audioplayer_1591038749_e4c98aef1b_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					takePlaylist(newPlaylist);
					// A loaded playlist is written back right away through the same SAVE request
					// onStop uses.
					savePlaylist();
				}
			} else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved playlist, or one too old: a new expansion starts, ending in
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// No save here: expandPlaylist asked the manager to save after expanding.
				Playlist newPlaylist = Audioplayer_1591038749_e4c98aef1b_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					takePlaylist(newPlaylist);
				}
			}
		}
	}

	/**
	 * Download callback for one player and item. Finished results are passed on to the player.
	 */
	static final class TrackInfoDownloadCallback implements Downloader.DownloadCallback
	{
		final Audioplayer_1591038749_e4c98aef1b player;
		final AudioItem item;

		TrackInfoDownloadCallback(Audioplayer_1591038749_e4c98aef1b player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onDownloadComplete(DownloadResult result)
		{
			// May be called off the UI thread; showTrackInfo posts its dialog work to the main
			// handler.
			Audioplayer_1591038749_e4c98aef1b.showTrackInfo(player, item, result);
		}

		/**
		 * Status reports arrive before or apart from completion; the uri they store makes
		 * isNewStreamUri skip that stream next time.
		 */
		@Override
		public final void onDownloadStatus(String streamUri, int resultCode)
		{
			// Only codes -3 and -1 store the stream uri on the player; other codes are ignored.
			if (resultCode == LiveStreamLookupTask.STATUS_NOT_STATUS_PAGE || resultCode == LiveStreamLookupTask.STATUS_UNREADABLE)
				player.lastBadStreamUri = streamUri;
		}
	}

	/**
	 * Fills the player's info fields for the item after removing dialog 3, then shows dialog 2.
	 */
	static final class TrackInfoCallbackImpl implements TrackInfoCallback
	{
		final Audioplayer_1591038749_e4c98aef1b player;
		final AudioItem item;

		TrackInfoCallbackImpl(Audioplayer_1591038749_e4c98aef1b player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result)
		{
			// Nothing here is posted: the dialog calls run on whatever thread invokes onTrackInfo.
			player.removeDialog(3);
			// Clearing first drops every field of an earlier track and resets the scroll to the
			// top.
			Audioplayer_1591038749_e4c98aef1b.clearTrackInfo(player);
			player.infoTitle = item.title;
			// A null result still shows the dialog, with empty artist, album and genre.
			if (result != null)
			{
				// Tag values are used as they come; a null or empty one hides its row in showRow.
				player.infoArtist = result.artist;
				player.infoAlbum = result.album;
				player.infoGenre = result.genre;
			}
			else
			{
				player.infoArtist = "";
				player.infoAlbum = "";
				player.infoGenre = "";
			}
			// Comment is always cleared. Title and URL always come from the item, never from the
			// result.
			player.infoComment = "";
			player.infoUrl = item.uri;
			Audioplayer_1591038749_e4c98aef1b.updateTrackInfoViews(player);
			player.trackInfoShown = true;
			Audioplayer_1591038749_e4c98aef1b.prepareTrackInfoDialog(player);
			player.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and URL, after removing dialog 3. Artist, album, genre
	 * and comment are left empty.
	 */
	static final class TrackInfoFallbackTask implements Runnable
	{
		final Audioplayer_1591038749_e4c98aef1b player;
		final AudioItem item;

		TrackInfoFallbackTask(Audioplayer_1591038749_e4c98aef1b player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run()
		{
			player.removeDialog(3);
			Audioplayer_1591038749_e4c98aef1b.clearTrackInfo(player);
			// The scroll is queued before the fields are filled; it still goes to the top, since
			// clearTrackInfo reset trackInfoScrollY.
			Audioplayer_1591038749_e4c98aef1b.prepareTrackInfoDialog(player);
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
			player.infoComment = "";
			player.infoUrl = item.uri;
			Audioplayer_1591038749_e4c98aef1b.updateTrackInfoViews(player);
			// Set before showDialog(2), so onPrepareDialog fills a freshly created dialog 2.
			player.trackInfoShown = true;
			player.showDialog(2);
		}
	}

	/**
	 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
	 */
	static final class TrackInfoFailureToast implements Runnable
	{
		final Audioplayer_1591038749_e4c98aef1b player;

		TrackInfoFailureToast(Audioplayer_1591038749_e4c98aef1b player)
		{
			this.player = player;
		}

		@Override
		public final void run()
		{
			// Dialog 3 was already shown when this ran, so it is removed before the toast appears.
			player.removeDialog(3);
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
