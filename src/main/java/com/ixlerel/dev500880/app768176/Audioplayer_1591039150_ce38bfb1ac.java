/*
 * An Android activity that lists audio tracks in a RecyclerView and controls playback through a
 * bound AudioService, with play, pause, previous, next, shuffle and repeat buttons and a seek bar.
 * The playlist is either built at once from resource arrays or loaded and expanded by a playlist
 * manager service, which reports back through local broadcasts that PlaylistManagerReceiver
 * applies. AudioServiceReceiver mirrors player state changes into the controls, and a bound
 * AudioCacheService tracks downloaded copies that UpdateCacheTask reconciles with the files on
 * disk. Services are bound and receivers registered in onStart and released in onStop, and the
 * shuffle and repeat choices persist in shared preferences. The context menu sets a track as a
 * ringtone, notification or alarm sound after permission checks, shares a text about it, drives
 * the cache, or opens a track info dialog filled by a background metadata lookup.
 */
package com.ixlerel.dev500880.app768176;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class Audioplayer_1591039150_ce38bfb1ac extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent can
	 * be reached, passing "material".
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private static boolean enabled = true;

	/**
	 * Registered in onStart for the playlist manager's broadcasts and unregistered and set to null
	 * in onStop, so null also means "not registered".
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True while the track info dialog (id 2) is up. Its OK and cancel listeners clear it, it is
	 * saved across recreation, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Text shown in the track info dialog. fillTrackInfo sets it, and it is saved and restored
	 * with the instance state so a recreated dialog shows the same values.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view. It is read from the view when state is
	 * saved, reapplied after layout in onPrepareDialog, and reset to 0 whenever fresh info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState
	 * look up its child views.
	 */
	private View trackInfoView;
	/**
	 * The running metadata lookup. Cancelling the progress dialog cancels it, onDestroy cancels
	 * it, and it is set to null once a result is shown or the lookup ends.
	 */
	TrackInfoTask loadTask;
	/**
	 * Item whose track info is being fetched. It is set before showDialog(3), read when dialog 3
	 * is prepared, cleared when the lookup ends or is cancelled, and saved as "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * Written by the Shoutcast lookup listener and read on the UI thread by isNewStreamUri. It is
	 * kept across recreation under LastBad7Html.
	 */
	volatile String lastBadStreamUri;

	/**
	 * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
	 */
	private static String buildEventName() {
		String feature = "Audio";
		return feature.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1591039150_ce38bfb1ac_activity_title);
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
		// Delegates to the shared navigation helper with this activity and the "material"
		// argument.
		return navigationHelper.canReachParent(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Linear layout manager for the track list; saveListState and restoreListScroll read and set
	 * its first visible position.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Created in onCreate. It is bound in onStart, and again from playTrack when no connection
	 * exists yet; on connect it reconciles the activity's playlist with the service's.
	 */
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;

	/**
	 * Taken from the service binder's reference on connect; null until then and set to null in
	 * onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Set on connect and cleared in onStop or on disconnect; onStart binds the cache service only
	 * while it is false.
	 */
	private boolean cacheBound;

	/**
	 * True when the track arrays hold a feed entry. Then the playlist comes from the playlist
	 * manager service instead of being built from resources, onStop saves it through the manager,
	 * and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set while the activity is handing over a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Drives the blinking of the elapsed-time view while playback is paused; startStatusBlink and
	 * stopStatusBlink start and stop it.
	 */
	private BlinkController blinkController;

	/**
	 * Polls the service position about once a second. It reposts itself only while the service
	 * reports it is playing, so the polling ends by itself when playback stops.
	 */
	private Runnable progressRunnable;

	/**
	 * The playlist shown in the list. After the service connects it can be the same object as the
	 * service's playlist, so changes to one are seen by the other.
	 */
	private Playlist playlist;

	/**
	 * Resource id of the app label, resolved in onCreate while it is still -1. The share actions
	 * use it when a track yields no text of its own.
	 */
	int fallbackTitleId = -1;

	private AudioCacheService cacheService;
	/**
	 * The single cache reconciliation task; startCacheTask cancels the old one before starting
	 * another, and onStop cancels it.
	 */
	private UpdateCacheTask cacheTask;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * as "StatusText" and compared with the no_track string to decide whether a newer title may
	 * replace it.
	 */
	private String statusText;

	/**
	 * When true, the next service connection or refreshList plays track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean playFirstTrackPending;

	/**
	 * Sound type request (1 ringtone, 2 notification, 3 alarm) kept across the permission dialog,
	 * the settings screen and the permission callback; -1 means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * List index paired with pendingPermissionCode; -1 means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Records a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and the value is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item found in onCreateOptionsMenu; null when the menu has not been built yet or
	 * the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when neither is set, and onStop clears both after unbinding, so
	 * a bind is never requested twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Swatch color from onToolbarSwatchReady, used as the background of the controls bar.
	 */
	private int toolbarSwatchColor;

	/**
	 * These flags are all true here. Each gates both adding its context menu entry and handling
	 * that entry's selection; shareOptionEnabled gates the share action in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * The three receivers are registered with the local broadcast manager in onStart and
	 * unregistered in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Flipped by each blink step; when it is true the next step shows the elapsed-time view,
	 * otherwise it hides it.
	 */
	private boolean statusVisible = false;

	/**
	 * One toast is reused, so quick successive mode changes replace its text instead of stacking
	 * separate toasts.
	 */
	private Toast toast = null;

	/**
	 * ARGB white with alpha 0xdf; applyThemeColors replaces both colors from the toolbar theme or
	 * swatch.
	 */
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * Created with the constructing thread's looper, which for an activity is the main thread;
	 * lookup callbacks and fallbacks post their dialog work through it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation of the default display read at creation; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Index from the "AutoPlayTrack" intent extra, -1 for none. The service connection or
	 * refreshList plays it once and resets it to -1, whichever runs first with both a playlist and
	 * a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True only when the external storage state equals MEDIA_MOUNTED; read-only mounts and removed
	 * media count as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a RingtoneManager type to its user-facing label for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds the share text from the title, the non-empty artist, album and year in parentheses,
	 * then the uri. For example, title "Song", artist "Band", year "1999" and uri "u" give "Song
	 * (Band, 1999) u". Without a title only the uri is used. The result is wrapped in the
	 * listening_to string; with neither title nor uri it is "", so callers fall back to the app name.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details are joined with ", " in the order artist, album, year. Album and year
				// without an artist give "Song (Album, 1999)", and a year alone gives "Song
				// (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}

				if (item.hasUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A private preference file named after the audio activity; it holds the saved shuffle and
	 * repeat modes.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.ixlerel.dev500880.app768176.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns SEQUENTIAL when nothing is saved; a stored name that is not a ShuffleMode constant
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(name);
		} else {
			return null;
		}
	}

	/**
	 * Returns OFF when nothing is saved; a stored name that is not a RepeatMode constant makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(name);
		} else {
			return null;
		}
	}

	/**
	 * The saved preference wins. The playlist's mode, then the service's mode, then SEQUENTIAL are
	 * used only when the preference file itself cannot be obtained.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Decides whether the controls talk to the service or only move the local selection; it needs
	 * a bound service, a playlist, and a match between the two playlists.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * From API 23 the WRITE_SETTINGS grant must be given by the user on a system screen; earlier
	 * versions grant it with the manifest, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Remembers the request, then on OK opens the system write-settings screen for this package
	 * with request code 50, which onActivityResult handles. The negative button and cancelling
	 * clear the pending values.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		pendingPermissionCode = type;
		pendingTrackIndex = itemIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlerel.dev500880.app768176"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Request codes 1, 2 and 3 select the ringtone, notification and alarm sound types 1, 2 and 4.
	private void setRingtoneWithPermission(int type, int itemIndex) {
		// The pending values are stored before the check so the rationale dialog and
		// onRequestPermissionsResult know which sound and item to set; the type also serves as the
		// permission request code.
		pendingPermissionCode = type;
		pendingTrackIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
			case 1:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The service was started directly, so nothing stays pending.
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audioplayer_1591039150_ce38bfb1ac.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Request code equals the type, so onRequestPermissionsResult maps codes 1 to 3
				// back to the ringtone, notification and alarm types.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
	}

	/**
	 * Reports telephony unless the manager says PHONE_TYPE_NONE; when no TelephonyManager is
	 * returned, the device still counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Per-activity cache file; on connection it is merged into the shared "audio_cache.dat" that
	 * the cache service switches to first.
	 */
	private static final String FILE_CACHE_NAME = "Audioplayer_1591039150_ce38bfb1ac_cache.dat";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1591039150_ce38bfb1ac_activity_title);

		// Inflates the music_controls layout into the stub. NO_ID keeps the inflated root's own id
		// instead of replacing it, and a failed inflate hides the stub.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
		// the other buttons only need this activity as their click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance, while the field still holds its -1 default.
		if (fallbackTitleId == -1) {
			fallbackTitleId = AppInfo.getLabelResId(this);
		}

		// Blinks the elapsed time while playback is paused.
		blinkController = new BlinkController(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (statusVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					statusVisible = !statusVisible;
				}
			}
		});

		boolean restoringTrackInfo = false;

		// Restores the track info dialog text, the pending lookup item, the title and the refresh
		// menu flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// restoringTrackInfo is true when the track info dialog was showing or a lookup was
			// pending. It only selects the max age passed to loadPlaylist.
			restoringTrackInfo = showingTrackInfo;

			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The title view is set again at once so the bar shows the last status before the
			// service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The index to play once both a playlist and a service exist; -1 when the extra is
			// absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrackPending = false;
		// While the playlist manager is still loading or expanding, no new request is made; the
		// playlist arrives later through PlaylistManagerReceiver.
		if (!Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasFeedEntry(this, R.array.Audioplayer_1591039150_ce38bfb1ac_track_types, R.array.Audioplayer_1591039150_ce38bfb1ac_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is one day. When the restored state had the track info dialog showing
				// or a lookup pending, 0 is passed instead.
				loadPlaylist(restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A playlist without a feed entry is built straight from the resource arrays under
				// the asset folder, with the saved shuffle and repeat modes and the class name as
				// its id, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audioplayer_1591039150_ce38bfb1ac/playlist_1";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audioplayer_1591039150_ce38bfb1ac_track_files,
						R.array.Audioplayer_1591039150_ce38bfb1ac_track_titles, R.array.Audioplayer_1591039150_ce38bfb1ac_track_descriptions,
						R.array.Audioplayer_1591039150_ce38bfb1ac_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			// A fresh start still needs the flags; after recreation they were restored from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasFeedEntry(this, R.array.Audioplayer_1591039150_ce38bfb1ac_track_types, R.array.Audioplayer_1591039150_ce38bfb1ac_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner shows only while an expansion is in progress; a plain load shows none.
			if (Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
				// The binder carries a reference to the service object, so the activity calls it
				// directly instead of only sending intents.
				audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
				serviceBound = true;

				// The controls are refreshed first so the seek bar and buttons match the service
				// before the playlist is reconciled.
				refreshPlaybackUi();

				AudioService service = audioService;
				if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.State.Paused) {
					startStatusBlink();
				}

				if (playlist != null && audioService != null) {
					Playlist activePlaylist = audioService.getPlaylist();
					// A non-empty service playlist that matches this one replaces the activity's
					// copy, so both share one object with the service's current index and state.
					// An empty or missing service playlist is given this one instead.
					if (activePlaylist != null && activePlaylist.size() != 0) {
						if (playlist.matches(activePlaylist)) {
							playlist = activePlaylist;

							audioService.retryCount = 0;
							audioService.setResumeEnabled(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(activePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setResumeEnabled(false);
					}

					// An explicit auto-play index takes priority over playing the first track;
					// both are cleared so a later reconnect does not replay.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstTrackPending = false;
					} else if (playFirstTrackPending) {
						playTrack(0);
						playFirstTrackPending = false;
					}
				}

				// The icons come from the saved modes, which may differ from the modes of a
				// playlist just adopted from the service.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
				cacheBound = true;

				// Switching to the shared cache file must happen before the merge so the
				// per-activity entries land in it; the cache task then runs against the merged
				// data.
				cacheService.switchCurrentFile("audio_cache.dat");
				cacheService.loadAndMergeFile(FILE_CACHE_NAME);
				startCacheTask();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				cacheSession = null;
			}
		};

		progressRunnable = new Runnable() {
			@Override
			public void run() {
				AudioService service = audioService;
				if (service != null) {
					if (seekBar != null) {
						int position = service.getPosition();
						// A position of -1 means the service has none; SeekBar clamps the -1 to
						// its minimum and the time shows "0:00".
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormat.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (service.isPlaying()) {
							// Posting on the seek bar ties the repeat to the view; onStop drops
							// the field, but an already posted run still holds its own reference.
							seekBar.postDelayed(this, 1000);
						}
					}
				}
			}
		};

		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Assumes the window service is available; only a null display is checked.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the text color from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the given max age
	 * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.action.LOAD", null,
				this, Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.class);
		loadIntent.putExtra(
				"com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME",
				"Audioplayer_1591039150_ce38bfb1ac_playlist.json");
		loadIntent.putExtra(
				"com.ixlerel.dev500880.app768176.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadIntent);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on each start so a changed preference applies when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
			// player type 0 go to it in the bind intent.
			Intent startIntent = new Intent("com.ixlerel.dev500880.app768176.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixlerel.dev500880.app768176.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, so repeated starts
		// do not register twice; onStop unregisters and clears all three.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app768176.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev500880.app768176.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev500880.app768176.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev500880.app768176.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev500880.app768176.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app768176.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev500880.app768176.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Updates the controls from the service already bound, if any; a new connection refreshes
		// them again on arrival.
		refreshPlaybackUi();
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not live, and, for a ringtone, that the device has telephony. Each failure shows a long
	 * toast naming the sound type where it applies and returns; otherwise SetRingtoneService gets
	 * the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int itemIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(itemIndex)) {
			item = playlist.itemAt(itemIndex);
		}
		if (item == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.source.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ixlerel.dev500880.app768176.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixlerel.dev500880.app768176.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ixlerel.dev500880.app768176.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent color and SHUFFLE keeps the current icon in
	 * the text color, so "on" stands out; any other value resets to the accent color and returns
	 * early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = textColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the plain icon in the accent color, ONE_TRACK switches to the repeat-one icon, and
	 * ALL_TRACKS uses the plain icon; both active modes end in the text color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = textColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				color = textColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the activity's playlist and shuffles it when turning shuffle on. The
	 * service's playlist gets the same mode but is shuffled only when it holds different tracks,
	 * so a shared or identical list is not shuffled twice. Then the icon is updated, the mode is
	 * committed synchronously to preferences, and a non-empty toast is shown.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toast) {
		Playlist thisPlaylist = null;

		if (playlist != null) {
			thisPlaylist = playlist;
			thisPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				thisPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (thisPlaylist == null || servicePlaylist.containsSameTracks(thisPlaylist) == false)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Updates the service, the activity's playlist, the icon and the saved preference; unlike
	 * shuffle, nothing is reordered.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the service is playing this
	 * activity's playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean on = false;
		if (isPlaying && isPlayingThisPlaylist()) {
			on = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (on) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (on) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position has no track to play.
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the list position, which
	 * onContextItemSelected reads back. The track info entry is added only when the item exists,
	 * and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onContextMenu(ContextMenu menu, int position) {
		if (playlist == null || playlist.isValidIndex(position) == false) {
			return;
		}

		AudioItem item = playlist.itemAt(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen. If the grant was given, the
		// pending request resumes through setRingtoneWithPermission, which still checks storage
		// permission; otherwise the pending values are dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// Every result, handled or not, is also passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Context menu groups: 1-3 set a sound, 4 share, 6 track info, 11-19 cache and playback actions.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position set in onContextMenu; -1 marks an item this activity
		// did not add.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			if (!ringtoneMenuEnabled) {
				break;
			}
			// Setting a sound needs two grants: write-settings first, then storage permission
			// inside setRingtoneWithPermission.
			if (canWriteSettings()) {
				setRingtoneWithPermission(1, index);
			} else {
				requestWriteSettingsPermission(1, index);
			}
			break;
		case 2:
			if (!notificationMenuEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setRingtoneWithPermission(2, index);
			} else {
				requestWriteSettingsPermission(2, index);
			}
			break;
		case 3:
			if (!alarmMenuEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setRingtoneWithPermission(3, index);
			} else {
				requestWriteSettingsPermission(3, index);
			}
			break;
		case 4: {
			if (!shareMenuEnabled) {
				break;
			}
			Intent intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(index);
				if (audioItem != null) {
					String text = describeItem(audioItem);
					// describeItem returns "" when the item has neither title nor uri, so the
					// share text falls back to the app name.
					if (text.length() == 0) {
						text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				startActivity(intent);
			}
			break;
		}
		case 6:
			if (playlist != null) {
				// Only records the item and shows the progress dialog; onPrepareDialog for id 3
				// starts the lookup.
				AudioItem trackInfoItem = playlist.itemAt(index);
				if (trackInfoItem != null) {
					pendingItem = trackInfoItem;
					showDialog(3);
				}
			}
			// Returns true whether or not an item was found.
			return true;
		// Download then play: live and unplayable items are skipped. A play intent for this track
		// is wrapped in a PendingIntent and handed to the cache service as its autoplay intent,
		// with a second PendingIntent for reloading the playlist file attached to it.
		case 11: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.itemAt(index);
			if (audioItem == null || audioItem.isPlayable() == false || audioItem.source.isLive()) {
				break;
			}
			// Each PendingIntent gets its own request code from RequestCodes.next, so the load and
			// play intents do not match each other.
			int requestCode = RequestCodes.next();
			Playlist currentPlaylist = playlist;
			String title = audioItem.title;
			Intent playIntent = new Intent("com.ixlerel.dev500880.app768176.audio.action.PLAY",
					null, this, AudioService.class);
			playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.PLAYER_TYPE", 0);
			if (currentPlaylist != null) {
				playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.PLAYLIST_MANAGER_PREFIX",
					Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {
				playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.TITLE", title);
			}
			Intent loadIntent = Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.createLoadIntent(this,
					"Audioplayer_1591039150_ce38bfb1ac_playlist.json");
			playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
			PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			if (playPendingIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				break;
			}
			// A bound cache service is called directly; otherwise a DOWNLOAD intent carrying the
			// same uri and autoplay intent starts it.
			if (cacheService != null) {
				cacheService.download(audioItem.uri, false, true, playPendingIntent);
			} else {
				Intent cacheIntent = new Intent("com.ixlerel.dev500880.app768176.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", audioItem.uri);
				cacheIntent.putExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY", true);
				cacheIntent.putExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY_INTENT", playPendingIntent);
				startService(cacheIntent);
			}
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case 12: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.itemAt(index);
			if (audioItem == null || audioItem.isPlayable() == false || audioItem.source.isLive()) {
				break;
			}
			// Plain download with autoplay off, through the bound service or a DOWNLOAD intent.
			if (cacheService == null) {
				Intent cacheIntent = new Intent("com.ixlerel.dev500880.app768176.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", audioItem.uri);
				cacheIntent.putExtra("com.ixlerel.dev500880.app768176.extra.AUTOPLAY", false);
				startService(cacheIntent);
			} else {
				cacheService.download(audioItem.uri);
			}
			break;
		}
		case 13: {
			// Cancelling needs the bound cache service; without it the selection does nothing.
			if (playlist == null || cacheService == null) {
				break;
			}
			AudioItem audioItem = playlist.itemAt(index);
			if (audioItem == null) {
				break;
			}
			cacheService.cancelDownload(audioItem.uri);
			break;
		}
		case 14:
		case 15:
			playTrack(index);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when this playlist is the service's and the index can be
		// selected; retries and resume are reset before the intent is sent.
		case 16: {
			if (audioService == null || playlist == null) {
				break;
			}
			if (playlist.matches(audioService.getPlaylist()) && playlist.selectIndex(index)) {
				audioService.retryCount = 0;
				audioService.setResumeEnabled(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		}
		case 17: {
			if (audioService == null || playlist == null) {
				break;
			}
			if (playlist.matches(audioService.getPlaylist()) && playlist.selectIndex(index)) {
				audioService.retryCount = 0;
				audioService.setResumeEnabled(false);

				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		case 18: {
			if (audioService == null || playlist == null) {
				break;
			}
			// The service seeks to 0 only for its own playlist, and the cache's stored value for
			// the uri is reset to 0 whenever the cache service is bound; the list redraws when
			// either happened.
			boolean stopped = false;

			if (playlist.matches(audioService.getPlaylist())) {
				if (playlist.selectIndex(index)) {
					stopped = true;
				}
			}
			if (stopped) {
				audioService.retryCount = 0;
				audioService.setResumeEnabled(false);
				audioService.seekTo(0);
			}
			if (cacheService != null) {
				stopped = true;
				cacheService.setItemInt(playlist.uriAt(index), 0);
			}
			if (stopped) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case 19: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.itemAt(index);
			if (audioItem == null) {
				break;
			}
			// Deletes the cached copy through the bound service or a DELETE intent.
			if (cacheService != null) {
				cacheService.deleteItem(audioItem.uri);
			} else {
				Intent cacheIntent = new Intent("com.ixlerel.dev500880.app768176.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ixlerel.dev500880.app768176.extra.FROM_URI", audioItem.uri);
				startService(cacheIntent);
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Dialogs are managed by the activity: id 2 is the track info dialog, id 3 an indeterminate
	 * progress dialog shown during a lookup. removeDialog discards a built dialog so the next
	 * showDialog creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog also cancels the lookup, and removeDialog(3) makes
			// the next lookup build a new dialog instead of reusing this one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						pendingItem = null;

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

	/**
	 * Runs on every showDialog. For id 2 it fills the views from the stored track info fields; for
	 * id 3 it starts the metadata lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Each field below shows its heading, rule line and text only when the text is
			// non-empty, and hides all three otherwise; a missing title shows the
			// track_has_no_title string instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView, lineView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog lays out; an immediate
						// scrollTo would be limited by the not yet measured content.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case 3: {
			if (pendingItem != null) {
				// Three kinds of lookup: live streams use LiveStreamLookupTask, asset tracks read
				// an AssetFileDescriptor, and other tracks use StreamMetadataTask; each result
				// reaches a callback that calls back into this activity.
				final AudioItem item = pendingItem;
				if (item.source.isLive()) {
					// A live uri equal to lastBadStreamUri skips the lookup and shows empty stream
					// info.
					if (isNewStreamUri(item.uri)) {
						pendingItem = item;

						LiveStreamLookupTask shoutcastTask = new LiveStreamLookupTask(new Audioplayer_1591039150_ce38bfb1ac_TrackInfoDownloadCallback(this, item));
						loadTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					pendingItem = item;

					TrackInfoCallback listener = new Audioplayer_1591039150_ce38bfb1ac_TrackInfoCallbackImpl(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						loadTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// The asset path is the folder and uri joined with "/", so folder "f"
							// and uri "a.mp3" give "f/a.mp3"; a null or empty folder leaves the
							// uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audioplayer_1591039150_ce38bfb1ac_TrackInfoFallbackTask(this, item));
							}
						}
					} else {
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						loadTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else if (mainHandler != null) {
				// With no item to look up, the dialog is removed on a later pass of the main loop
				// rather than during preparation, and the failure toast shows.
				mainHandler.post(new Audioplayer_1591039150_ce38bfb1ac_TrackInfoFailureToast(this));
			}
			break;
		}
		}
	}

	/**
	 * A null uri never counts as new.
	 */
	private boolean isNewStreamUri(String uri) {
		return uri != null && !uri.equals(lastBadStreamUri);
	}

	/**
	 * Fills the dialog fields from the item and an optional stream result. Artist, album and year
	 * are always emptied and the description comes from the item; with a result, the title gains
	 * the stream title and the shoutcast text gets five lines for status, listener counts, peak,
	 * maximum and bitrate.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcast;
		// DownloadResult.empty() is compared by identity, so only that instance counts as no
		// result. A stream title is appended after a blank line, e.g. "Radio", blank line, "Song".
		if (result != null && result != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");

			if (result.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A non-zero online value selects the online status string, zero the offline one.
			shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ newline + getString(R.string.metadata_max_listeners, result.maxListeners)
					+ newline + getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state right away on the calling thread, then on the main loop closes the
	 * progress dialog, fills the fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		loadTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					fillTrackInfo(item, result);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the lookup: its task and item are dropped, so a cancel or a state save after this does
	 * not restart it.
	 */
	void hideTrackInfoProgress() {
		loadTask = null;
		pendingItem = null;
	}

	/** Drops the built dialog 2, so the next showDialog(2) builds it with the new text. */
	void updateTrackInfoText() {
		removeDialog(2);
	}

	/** The info dialog opens scrolled to the top. */
	void prepareTrackInfoView() {
		trackInfoScrollY = 0;
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				// The shuffle state is reset before the playlists are compared.
				Playlist.resetShuffle();
				// When the service holds this exact playlist, only the player state is copied. A
				// service playlist that matches neither this one nor the new one returns early,
				// and then the service keeps its own playlist.
				if (!activePlaylist.isEqualTo(playlist)) {
					if (!activePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = activePlaylist.currentIndex();
					// When the service's current index does not point at its current item, the
					// item is searched in the new list first by identity, then by uri; a miss
					// leaves -1.
					if (index == -1 || !AudioItem.areSame(activePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Builds the options menu: share becomes an always-shown action when enabled, and the refresh
	 * item is kept only when needRefreshAction is set, replaying a spinner request made before it
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				int shareIcon = R.drawable.ic_share_black_24dp;
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(shareIcon);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the current shuffle and repeat choices each time the menu opens; any shuffle mode
		// other than SEQUENTIAL checks the "on" item, and repeat defaults to "off".
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem currentModeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (currentModeItem != null) {
					currentModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem currentModeItem = subMenu.findItem(menuId);
				if (currentModeItem != null) {
					currentModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh: {
			// The list position is saved before expanding so the list can return to it when the
			// new playlist is shown.
			saveListState();
			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}
		case R.id.share: {
			// Share text in order of preference: the service's now playing text plus the current
			// uri when the service is prepared, e.g. "Song" and "u" give the listening_to text for
			// "Song" followed by " u"; then describeItem of the selected track; then the app name.
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				text = describeItem(playlist.currentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(shareIntent);

			handled = true;
			break;
		}
		case R.id.stop:
			AudioService service = audioService;
			if (service != null) {
				Intent stopIntent = new Intent(service.getStopAction(), null,
						this, service.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		// The shuffle cases leave handled false, so the base class also receives them.
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat choices are applied and reported as handled only when a playlist exists.
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Codes 1 to 3 are the sound types used as permission request codes. The pending values are
	 * cleared in every case, including a denial or an empty result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the item lets a recreated activity know that a lookup was under way and pick the
		// shorter load age in onCreate.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the key is absent and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list position, the player state and the current index on every pause.
		saveListState();

		retainingConfig = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is handed to the manager to save unless it is already saving or
		// expanding.
		if (playlistExpandable && !Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task is cancelled before the cache service is unbound, since the task reads
		// the activity's service fields.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// A bind still waiting for its connection is undone as well.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again next time; a null title view
		// also lets refreshPlaybackUi overwrite the title.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not reach a destroyed activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * With the refresh item present the spinner is shown at once; otherwise the request is
	 * recorded for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed. After an expansion it is expanded again, and
		// after a save it is reloaded with a one-day max age.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A swatch of -1 means none is available, so the controls keep their background, but the given
	 * text color is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
		if (swatch != -1) {
			toolbarSwatchColor = swatch;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	/**
	 * color -1 means the text color is resolved from the toolbar_theme attribute. If that
	 * attribute resolves to 0, textColor keeps its current value. accentColor equals textColor
	 * unless a toolbar theme supplies an accent.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeAttrs.resolveStyle(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeAttrs.textColorOf(ThemeAttrs.themeOf(this, themeId));
				textColor = color;
			}
		} else {
			textColor = color;
		}

		accentColor = textColor;
		int themeId = ThemeAttrs.resolveStyle(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeAttrs.accentColorOf(ThemeAttrs.themeOf(this, themeId), textColor);
		}

		// Controls and time labels take the text color, and the shuffle and repeat indicators the
		// accent color; updateShuffleIcon and updateRepeatIcon set those two again from the
		// current modes.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}

	/**
	 * Views looked up lazily by the setters below; onStop drops seekBar and trackTitleView so they
	 * are found again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			// Hands the activity's playlist to the service and asks it to play the current index,
			// or 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlerel.dev500880.app768176.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.ixlerel.dev500880.app768176.extra.PLAYER_TYPE", 0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// While the service plays this playlist the request goes to the service; otherwise
				// only the local selection moves and the list redraws to show it.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between the two shuffle modes based on the saved mode, with a confirming
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat: {
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
			}
		}
	}

	/**
	 * Selects the index locally, then plays it through the service only when the adapter has an
	 * item there and a service is connected. Without a finished connection it binds using the play
	 * intent, and a connection triggers the auto-play checks.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem playItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			playItem = (AudioItem) adapter.getItem(position);
		}
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;

			audioService.setResumeEnabled(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev500880.app768176.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the title view lets the next refresh take the new title from the service.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Brings the cache entries of the playlist in line with the files and the player, once both
	 * the cache service and the playlist are there.
	 */
	private void startCacheTask() {
		// Needs both the cache service and a playlist; onCreate, the cache connection and
		// refreshList each call it, so it runs once both exist.
		if (cacheService != null && playlist != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new UpdateCacheTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Sets an expander-built playlist as the manager's current playlist, then sends EXPAND with
	 * the resource array ids and file name and asks for a save after expanding. The result returns
	 * as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audioplayer_1591039150_ce38bfb1ac/playlist_1";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra(
				"com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1591039150_ce38bfb1ac_track_files);
		expandIntent.putExtra(
				"com.ixlerel.dev500880.app768176.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1591039150_ce38bfb1ac_track_titles);
		expandIntent.putExtra(
				"com.ixlerel.dev500880.app768176.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1591039150_ce38bfb1ac_track_descriptions);
		expandIntent.putExtra(
				"com.ixlerel.dev500880.app768176.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1591039150_ce38bfb1ac_track_types);
		expandIntent.putExtra(
				"com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME",
				"Audioplayer_1591039150_ce38bfb1ac_playlist.json");
		expandIntent.putExtra(
				"com.ixlerel.dev500880.app768176.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.action.SAVE", null,
				this, Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.class);
		saveIntent.putExtra(
				"com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME",
				"Audioplayer_1591039150_ce38bfb1ac_playlist.json");
		// The manager reads the playlist from its current playlist, so it is set before the
		// service is started.
		Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the playlist. The scroll position
	 * and cache task follow, then any auto-play runs only when the service is stopped, or paused
	 * on another playlist. autoPlayTrack is cleared even when nothing plays.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audioplayer_1591039150_ce38bfb1ac));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();
		startCacheTask();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAudio = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameAudio)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstTrackPending) {
				boolean sameAudio = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameAudio)) {
					playTrack(0);
				}
			} else {
				// Neither auto-play request is pending, so the flags are left unchanged.
				return;
			}
			playFirstTrackPending = false;
		}
	}

	/**
	 * Reloads the seek bar and, when the service plays this playlist, fills the duration, title,
	 * position and total time and starts polling while playing; otherwise the controls reset to
	 * "0:00", the no_track title and a stopped blink. The seek listener is set anew on each call.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the shown one only when the view is not cached,
					// no status exists, or the status is the no_track placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormat.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags count; the service seeks only for its own playlist,
						// while the time label always follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The status is recorded even when the view cannot be found, so it is saved and shown later.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Resets progress and elapsed time, looking up the seek bar if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startStatusBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * The time view is made visible again because blinking may stop while it is hidden; without a
	 * time view, nothing is stopped.
	 */
	private void stopStatusBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the list position from the activity's own preferences, defaulting to the top.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, along with the
	 * playlist's player state name and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Empty or null text shows nothing; the shared toast is created on first use.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, ignoring all of them unless the service plays
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlerel.dev500880.app768176.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev500880.app768176.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(value)) {
				// Preparing shows the pause button and a zero position before playback starts.
				// Stopped clears a real title but keeps the no_track placeholder. Playing
				// refreshes all controls, and Paused starts the blink.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopStatusBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopStatusBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopStatusBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startStatusBlink();
					break;
				default:
					break;
				}

				// Every state change redraws the list, whose rows depend on the player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev500880.app768176.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlerel.dev500880.app768176.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.ixlerel.dev500880.app768176.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; while stopped, a new text
				// replaces a real title with "" instead.
				if (status != null && status.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				} else {
					status = getString(R.string.no_track);
				}
				setTrackTitle(status);
			} else if (!"com.ixlerel.dev500880.app768176.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev500880.app768176.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.ERROR_MESSAGE");
				if (status != null) {
					setTrackTitle(status);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlerel.dev500880.app768176.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev500880.app768176.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results: loaded and expanded playlists replace the activity's
	 * playlist, a missing saved playlist triggers an expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					// Decided before the playlist is replaced: true when the service has no
					// playlist or holds one matching the old list.
					if (oldPlaylist == null || oldPlaylist.matches(playlist)) {
						samePlaylist = true;
					}
				}

				// The modes are read before the swap so the new playlist keeps the user's shuffle
				// and repeat choices.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved back through the manager; the expanded branch
					// does not, since SAVE_AFTER_EXPANDING was requested.
					savePlaylist();
					if (samePlaylist) {
						// Relies on samePlaylist being true only when audioService was non-null.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startStatusBlink();
					}
				}
			} else if ("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.matches(playlist)) {
						samePlaylist = true;
					}
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audioplayer_1591039150_ce38bfb1ac_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops after any expansion result, even when the manager had no
				// playlist.
				stopRefreshAnimation();
			} else if (!"com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlerel.dev500880.app768176.Audioplayer_1591039150_ce38bfb1ac.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with files and playback on a background thread, reading the
	 * activity's fields directly, and returns whether any entry changed.
	 */
	final class UpdateCacheTask extends AsyncTask {
		Audioplayer_1591039150_ce38bfb1ac activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run and apply to every item.
				boolean keepFiles = CacheSettings.isKeepFilesEnabled();
				boolean startDownloads = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					Playlist playlist = activity.playlist;
					boolean isPlayingThisPlaylist = playlist.matches(activity.audioService.getPlaylist());

					AudioItem item;
					String uri;
					boolean isCurrentTrack;
					// When another playlist is playing, isCurrentTrack is never acted on, because
					// every use also requires isPlayingThisPlaylist.
					AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						item = playlist.itemAt(i);
						if (item == null) {
							continue;
						}
						uri = item.uri;
						isCurrentTrack = item.matches(currentTrack);
						if (activity.cacheService.hasItem(uri) == true) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A flagged entry stays flagged only when keep-files is on and its
							// cached file exists. A DOWNLOADED entry is flagged when its file
							// exists and reset to NONE otherwise.
							if (cacheItem.flagged) {
								boolean found = false;
								if (keepFiles
										&& activity.cacheService != null) {
									found = (cacheItem.filename != null
											&& cacheItem.filename.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.filename)).exists());
								}
								if (!found) {
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean found = false;
								if (keepFiles
										&& activity.cacheService != null) {
									found = (cacheItem.filename != null
											&& cacheItem.filename.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.filename)).exists());
								}
								if (found) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;
							// Queued entries start downloading only with auto-download on and a
							// playable, non-live item. PLAYING or STREAMING entries that are not
							// the current track become STOPPED.
							if (startDownloads && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isPlayable() && !item.source.isLive()) {
									activity.cacheService.download(item.uri);
								}
							} else if (status == CacheItem.CacheStatus.PLAYING
									|| status == CacheItem.CacheStatus.STREAMING) {
								if (!isPlayingThisPlaylist || !isCurrentTrack) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}

						// The current track's entry follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused, and unchanged when stopped.
						if (isPlayingThisPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}

					}

				} else {
					// Without a bound audio service, only the flag and file checks run.
					Playlist playlist = activity.playlist;
					int count = playlist.size();
					AudioItem item;
					String uri;
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						item = playlist.itemAt(i);
						if (item == null) {
							continue;
						}
						uri = item.uri;
						if (activity.cacheService.hasItem(uri) == true) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.flagged) {
								boolean found = false;
								if (keepFiles
										&& activity.cacheService != null) {
									found = (cacheItem.filename != null
											&& cacheItem.filename.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.filename)).exists());
								}
								if (!found) {
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean found = false;
								if (keepFiles
										&& activity.cacheService != null) {
									found = (cacheItem.filename != null
											&& cacheItem.filename.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.filename)).exists());
								}
								if (found) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
						}

					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean resultBoolean = (Boolean) result;

			// The list redraws only for a run that was not cancelled and changed something.
			if (!isCancelled()) {
				if (resultBoolean && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheBinding cacheSession;

}
