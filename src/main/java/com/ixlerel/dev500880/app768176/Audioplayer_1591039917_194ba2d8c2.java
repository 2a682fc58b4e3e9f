/*
 * Shows one audio playlist with transport controls, and keeps it in step with a bound AudioService
 * that does the playing and a bound AudioCacheService that tracks downloaded files. In onStart the
 * activity binds both services and registers three local broadcast receivers; onStop undoes all of
 * it, so service state and broadcasts reach the screen only between those two callbacks. The
 * playlist comes from the track resource arrays directly, or, when those arrays include a feed
 * entry, from the PlaylistManager service. That service sends the playlist back through a static
 * getter and announces it with PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. When the service's
 * playlist matches the local one, the activity adopts the service's instance so both share one
 * current index. Shuffle and repeat modes persist in a private preferences file, list scroll
 * position in the activity's own preferences, and track-info dialog state in the saved instance
 * bundle.
 */
package com.ixlerel.dev500880.app768176;

import android.Manifest;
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
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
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

/**
 * The activity acts as its own click listener for the player buttons and as the item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshAdapter passes this three times.
 */
public class 
Audioplayer_1591039917_194ba2d8c2
extends 
AndromoActivity 
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean
            rememberState = true;
    /**
     * Shared by every instance of the activity, and used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper
            navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Set from the palette swatch in onToolbarSwatchReady and painted onto the music_controls bar.
     */
    private int
            toolbarColor;
    /**
     * Last title handed to setTrackTitle, saved under "StatusText". Several paths compare it with
     * the no_track string to decide whether a service title may replace it.
     */
    private String
            trackTitle;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every use
     * checks for null first, because clicks and broadcasts can arrive before the connection.
     */
    private AudioService
            audioService;
    private AudioServiceReceiver
            audioServiceReceiver;
    /**
     * True from cacheConnection's onServiceConnected until onStop unbinds or the connection drops;
     * it stops onStart from binding the cache a second time.
     */
    private boolean
            cacheBound;
    private AudioCacheService
            cacheService;
    private SetRingtoneReceiver
            ringtoneReceiver;
    private PlaylistManagerReceiver
            playlistReceiver;
    private LocalBroadcastManager
            localBroadcastManager;
    /**
     * At most one sync pass is held here; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask
            cacheSyncTask;
    /**
     * Inflated once per dialog 2 in onCreateDialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View
            trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved while the dialog shows and posted back with
     * scrollTo when the description is filled in again.
     */
    int
            trackInfoScrollY;
    /**
     * Text for the track-info dialog sections, filled by setLiveStreamInfo and carried across
     * recreation in the saved bundle; an empty or null value hides that section.
     */
    String
            trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being looked up; it is non-null while progress dialog 3 is in use and is
     * saved as "GettingTrackInfo", so a recreated activity starts the lookup again.
     */
    AudioItem
            pendingTrackInfoItem;
    /**
     * The running lookup task; cancelling progress dialog 3 or destroying the activity cancels it
     * with interruption.
     */
    TrackInfoTask
            infoTask;
    /**
     * volatile makes a write from any thread visible to the next read. Holds the uri for which
     * isNewStreamUri returns false, and is saved and restored under "LastBad7Html".
     */
    volatile
    String
            lastBadStreamUri;
    /**
     * playlistExpandable is true when the track arrays hold a feed entry, and it gates both the
     * save in onStop and the reload in onRestart. resumePending makes the first service connection
     * play track 0. retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared
     * in onPause.
     */
    private boolean
            playlistExpandable,
            resumePending,
            retainingInstance;
    protected RecyclerView
            recyclerView;
    protected LinearLayoutManager
            layoutManager;
    /**
     * Set only when the refresh entry survives onCreateOptionsMenu; showRefreshAction puts its
     * progress view on this item.
     */
    private MenuItem
            refreshMenuItem;
    /**
     * startProgressWhenReady records a spinner request made before the options menu existed, and
     * onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh entry is kept
     * in the menu at all.
     */
    private boolean
            startProgressWhenReady,
            needRefreshAction;
    /**
     * True while dialog 2 should be up; both its OK button and cancel clear it, so a later state
     * save does not bring it back.
     */
    boolean
            showingTrackInfo;
    /**
     * The list the screen shows. It is replaced by the service's instance when the two match, and
     * by PlaylistManager's result on load or expansion.
     */
    private Playlist
            playlist;
    private CacheBinding
            cacheBinding;
    /**
     * Looked up in refreshPlayerViews and nulled in onStop, which ends the progressUpdater chain
     * at its next run.
     */
    private SeekBar
            seekBar;
    private TextView
            currentTimeView, totalTimeView, trackTitleView;
    /**
     * Looked up lazily and cached; updatePlayPauseButtons shows exactly one of the two.
     */
    private ImageButton
            playButton, pauseButton;
    /**
     * -1 marks the id as not yet read. onCreate fills it from AppInfo.getLabelResId.
     */
    int
            appLabelResId = -1;
    /**
     * Hold a set-as-sound request (1 ringtone, 2 notification, 3 alarm, plus the track position)
     * across the permission dialog and the system settings screen; -1 in either means none is
     * pending.
     */
    private int
            pendingRequestCode = -1,
            pendingTrackPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType
            playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the toast on screen
     * instead of stacking another one.
     */
    private Toast toast = null;
    /**
     * Start values only; applyToolbarColors in onCreate and onToolbarSwatchReady replaces both.
     */
    private int
            activeColor = -536870913,
            inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested is
     * true from a bindService call until onStop, which stops onStart binding twice. The four menu
     * flags gate both the context-menu entries and their handlers. currentTimeVisible is the blink
     * phase.
     */
    private boolean
            serviceBound = false,
            bindRequested = false,
            ringtoneMenuEnabled = true,
            notificationMenuEnabled = true,
            alarmMenuEnabled = true,
            shareMenuEnabled = true,
            shareActionEnabled = true,
            currentTimeVisible = false;
    /**
     * Created with the activity, so its queue is that of the main thread; dialog work from lookup
     * results is posted through it.
     */
    private final Handler
            handler = new Handler();
    /**
     * lastRotation is the display rotation read in onCreate. autoPlayTrackIndex comes from the
     * "AutoPlayTrack" extra (-1 for none); onServiceConnected or refreshAdapter, whichever runs
     * first with both a playlist and a service, plays it and resets it to -1.
     */
    private int
            lastRotation = -1,
            autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService. On connect it shares the playlist with the service, resumes any
     * pending autoplay, and refreshes the player views.
     */
    private ServiceConnection
    playerConnection = new ServiceConnection()
    {
        @Override
        public final void
        onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands the service out through a reference; the null check below allows
            // for that reference yielding nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Views are refreshed before the playlist reconciliation below, so they reflect the
            // service as it was found.
            refreshPlayerViews();
            if(audioService != null)
            {
                // Reconnecting to a paused track of this playlist restarts the blinking time
                // display, which a fresh activity would otherwise show as steady.
                if(isCurrentPlaying() &&
                        audioService.getState() == AudioService.State.Paused)
                {
                    if(currentTimeBlinker != null)
                    {
                        currentTimeBlinker.start();
                    }
                }
            }

            if(playlist != null && audioService != null)
            {
                // An empty service gets this activity's playlist. An unrelated, non-empty service
                // playlist is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null ||
                        servicePlaylist.size() == 0)
                {
                    // retryCount reset and resume disabled accompany each hand-over of a playlist
                    // to the service in this file.
                    audioService.setPlaylist(Audioplayer_1591039917_194ba2d8c2.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                }
                else
                {
                    // When the lists match, the service's instance replaces the local one, so both
                    // sides read and move the same current index and state.
                    if(playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        // refresh list
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit autoplay index from the intent wins over resumePending; both are
                // consumed here so refreshAdapter does not play the track again.
                if(autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    resumePending = false;
                }
                else if(resumePending)
                {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Icons are redrawn now that the service's modes are reachable as a fallback in
            // getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void
        onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference, and the null checks
            // elsewhere do not catch this case.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it loads the cache data files and starts a sync
     * pass.
     */
    private ServiceConnection
    cacheConnection = new ServiceConnection()
    {
        @Override
        public final void
        onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then the entries from this activity's own
            // file are merged into it, and only then does the sync run over the combined entries.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Audioplayer_1591039917_194ba2d8c2_cache.dat");
            startCacheSync();
        }

        @Override
        public final void
        onServiceDisconnected(ComponentName className)
        {
            // Both the flag and the binding are dropped, so onStop does not unbind a connection
            // that is already gone.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkController
    currentTimeBlinker = new BlinkController
            (
                    new Runnable()
                    {
                        @Override
                        public final void
                        run()
                        {
                            if(currentTimeView != null)
                            {
                                currentTimeView.setVisibility(currentTimeVisible
                                        ? View.VISIBLE : View.INVISIBLE);
                                currentTimeVisible = !currentTimeVisible;
                            }
                        }
                    }
            );

    /**
     * Redraws seek bar and time label once a second while the service reports playing; the chain
     * stops by itself when playback stops or seekBar is nulled.
     */
    private Runnable
    progressUpdater = new Runnable()
    {
        @Override
        public final void
        run()
        {
            if(audioService == null ||
                    seekBar == null)
            {
                return;
            }
            // getPosition returns -1 when there is no position, and the label then shows "0:00".
            int currentPosition = audioService.getPosition();
            if(currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormat.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            if(audioService.isPlaying())
            {
                // The next tick is posted on the seek bar, so it stops once the view or the
                // playing state goes away.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void
    onPause()
    {
        super.onPause();
        // Scroll position and current track are written on every pause, so a later onCreate or
        // refreshAdapter can restore them.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void
    onStop()
    {
        super.onStop();
        if(playlistExpandable)
        {
            // The playlist is saved only when PlaylistManager is idle; a load or expansion already
            // in progress will deliver its own playlist.
            if(!Audioplayer_1591039917_194ba2d8c2_PlaylistManager.isBusy(this))
            {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null)
        {
            // Cancelling the sync before unbinding the cache keeps its background loop from
            // reading a cacheService that is about to be nulled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // A bind still waiting for its connection is undone as well.
        if(serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested= false;
        }

        // Receivers are unregistered and nulled here, so the matching checks in onStart register
        // fresh ones.
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling trackTitleView makes the next setTrackTitle look the view up again, and nulling
        // seekBar stops progressUpdater.
        trackTitleView = null;
        seekBar = null;
        // Removes the refresh spinner and any pending request for it, because the manager's
        // broadcasts are no longer received.
        hideRefreshAction();
    }

    @Override
    public void
    onStart()
    {
        super.onStart();
        // Read on every start, so a change made on another screen applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound)
        {
            if(!bindRequested)
            {
                // The flag is set before bindService so a second onStart before the connection
                // arrives does not bind twice, and so onStop can undo a bind still in progress.
                bindRequested = true;

                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent startIntent = new Intent(
                        "com.ixlerel.dev500880.app768176.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                startIntent.putExtra("com.ixlerel.dev500880.app768176.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if(!cacheBound)
        {
            // Cache service bound with a plain intent; cacheConnection does the rest on connect.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so each start registers exactly one of each.
        if(audioServiceReceiver == null)
        {
            // Five AudioService broadcasts: state, now-playing text, position, track change and
            // error; AudioServiceReceiver handles all of them.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app768176.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app768176.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app768176.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app768176.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app768176.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            // Results from SetRingtoneService, whose work setAsSound starts.
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev500880.app768176.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev500880.app768176.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            // Outcomes of the load, save and expand requests sent to PlaylistManager;
            // PlaylistManagerReceiver reacts to them.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls from whatever service is known now; with no service they show the
        // idle state until the connection arrives.
        refreshPlayerViews();
    }

    @Override
    public void
    onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is shown again into the same container that onCreate uses.
        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
    }

    @Override
    public void
    onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the write settings screen
        if(requestCode == 50)
        {
            // Request code 50 is the one requestWriteSettingsPermission starts the settings screen
            // with. If write access is now granted the stored request resumes; otherwise it is
            // dropped.
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackPosition != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        // Reached for every request code, so results meant for the base class still get there.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // update title
        setToolbarTitle(R.string.Audioplayer_1591039917_194ba2d8c2_activity_title);
        // The controls bar is inflated into the stub; if inflation yields no view, the stub is
        // hidden instead.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if(v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // play
        if(playButton == null)
        {
            // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles
            // them often; the other buttons are only wired here.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton
                btn;
        btn = (ImageButton)findViewById(R.id.prev);
        if(btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if(btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if(btn != null)
        {
            btn.setOnClickListener(this);
        }

        // prepare recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once and used as the fallback app name in share texts.
        if(appLabelResId == -1)
        {
            appLabelResId = AppInfo.getLabelResId(this);
        }

        boolean
                loadTrackInfo = false;

        // check first restore
        if(savedInstanceState != null)
        {
            // Everything restored below mirrors what onSaveInstanceState writes, under the same
            // keys.
            showingTrackInfo = savedInstanceState.
                    getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.
                    getString("LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup also counts, since onPrepareDialog for dialog 3 restarts it from
            // pendingTrackInfoItem.
            loadTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.
                    getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.
                    getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.
                    getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.
                    getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.
                    getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.
                    getInt("TrackInfoScrollY", 0);

            trackTitle = savedInstanceState.getString("StatusText");
            // setTrackTitle is called only when a title was saved, since the views are not ready
            // for the rest of the restore yet.
            if(trackTitle != null)
            {
                setTrackTitle(trackTitle);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.
                    getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }
        Intent localIntent = getIntent();
        if(localIntent != null)
        {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrackIndex = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }

        // load playlist in background
        resumePending = false;
        // When PlaylistManager is idle, this instance decides how the playlist is obtained; when
        // busy, it waits for the broadcast of the running job.
        if(!Audioplayer_1591039917_194ba2d8c2_PlaylistManager.isBusy(this))
        {
            // A feed entry in the track arrays means the list is built by PlaylistManager: the
            // stored copy is requested first and the receiver expands the feed if loading fails.
            playlistExpandable = Playlist.hasFeedEntry
                    (
                            this,
                            R.array.Audioplayer_1591039917_194ba2d8c2_track_types,
                            R.array.Audioplayer_1591039917_194ba2d8c2_track_files
                    );
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Example: with no track-info dialog to restore, a stored playlist up to DAY_IN_MILLIS
                // (24 hours) old is accepted. While restoring one, the limit passed is 0.
                loadPlaylist(!(showingTrackInfo || loadTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Without a feed entry, the list is built here from the resource arrays and shown
                // at once.
                Playlist.PlaylistExpander
                        playlistExpander = new Playlist.PlaylistExpander(this);
                // Folder prefix later joined with each item's uri to open asset files in
                // onPrepareDialog.
                playlistExpander.folder = "Audioplayer_1591039917_194ba2d8c2/playlist_" + 3;
                playlistExpander = playlistExpander.withResources
                        (
                                this,
                                R.array.Audioplayer_1591039917_194ba2d8c2_track_files,
                                R.array.Audioplayer_1591039917_194ba2d8c2_track_titles,
                                R.array.Audioplayer_1591039917_194ba2d8c2_track_descriptions,
                                R.array.Audioplayer_1591039917_194ba2d8c2_track_types
                        );
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from preferences, so the rebuilt list keeps the user's last choice.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.playlistId = this.getClass().getName();
                playlist = playlistExpander.build();
                // Installs the adapter and starts the cache sync; with no service connected yet,
                // the autoplay part waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else
        {
            // A job from an earlier instance is still running. Its broadcast supplies the
            // playlist, and on a fresh start only the flags are set here.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasFeedEntry
                        (
                                this,
                                R.array.Audioplayer_1591039917_194ba2d8c2_track_types,
                                R.array.Audioplayer_1591039917_194ba2d8c2_track_files
                        );
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown if that running job is an expansion; the PLAYLIST_EXPANDED or
            // ERROR broadcast removes it.
            if(Audioplayer_1591039917_194ba2d8c2_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout
                adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
        WindowManager
                wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Null is possible for the display, and the rotation is then left at -1.
        Display dpy = wm.getDefaultDisplay();
        if(dpy != null) {
            lastRotation = dpy.getRotation();
        }

        // colors
        // -1 makes applyToolbarColors read the active color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog
    onCreateDialog(int id)
    {
        Dialog
                dialog;
        // Dialog 2 shows the gathered track info and dialog 3 is the progress shown during the
        // lookup; onPrepareDialog fills or starts each of them.
        switch(id)
        {
            // track info
            case 2:
            {
                LayoutInflater
                        inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = inflater.inflate
                        (
                                R.layout.audio_track_info,
                                null
                        );
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }
                ).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // getting track info
            case 3:
            {
                ProgressDialog
                        progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling while the lookup runs cancels the task and destroys the dialog, so
                // the next showDialog(3) builds a new progress dialog.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Asks PlaylistManager to read the stored playlist file; maxAge is the oldest copy, in
     * milliseconds, it may accept. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void
    loadPlaylist(long maxAge)
    {
        Intent
                intent = new Intent
                (
                        "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audioplayer_1591039917_194ba2d8c2_PlaylistManager.class
                );
        intent.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591039917_194ba2d8c2_playlist.json");
        intent.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void
    onDestroy()
    {
        // The lookup is cancelled so its callback does not run into a destroyed activity.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service is not unbound here; onStop did that already.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void
    onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case 2:
            {
                // Every section below follows one rule: when its text is null or empty, its
                // heading, divider line and text are hidden, and otherwise all three are shown
                // with the text.
                if(showingTrackInfo)
                {
                    if(trackInfoView != null)
                    {
                        View
                                linePane, headPane;
                        TextView
                                textView;
                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if(textView != null)
                        {
                            // The title is always shown, with the track_has_no_title string in
                            // place of an empty one.
                            textView.setText
                                    (
                                            (trackInfoTitle != null &&
                                                    trackInfoTitle.length() > 0) ?
                                                    trackInfoTitle :
                                                    getString(R.string.track_has_no_title)
                                    );
                        }
                        // artist
                        headPane = trackInfoView
                                .findViewById(R.id.artist_heading);
                        linePane = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if(trackInfoArtist != null &&
                                trackInfoArtist.length() > 0)
                        {
                            if(headPane != null)
                            {
                                headPane.setVisibility(View.VISIBLE);
                            }
                            if(linePane != null)
                            {
                                linePane.setVisibility(View.VISIBLE);
                            }
                            if(textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(headPane != null)
                            {
                                headPane.setVisibility(View.GONE);
                            }
                            if(linePane != null)
                            {
                                linePane.setVisibility(View.GONE);
                            }
                            if(textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // album
                        headPane = trackInfoView.findViewById(R.id.album_heading);
                        linePane = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum != null &&
                                trackInfoAlbum.length() > 0)
                        {
                            if(headPane != null)
                            {
                                headPane.setVisibility(View.VISIBLE);
                            }
                            if(linePane != null)
                            {
                                linePane.setVisibility(View.VISIBLE);
                            }
                            if(textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(headPane != null)
                            {
                                headPane.setVisibility(View.GONE);
                            }
                            if(linePane != null)
                            {
                                linePane.setVisibility(View.GONE);
                            }
                            if(textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // year
                        headPane = trackInfoView.findViewById(R.id.year_heading);
                        linePane = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear != null &&
                                trackInfoYear.length() > 0)
                        {
                            if(headPane != null)
                            {
                                headPane.setVisibility(View.VISIBLE);
                            }
                            if(linePane != null)
                            {
                                linePane.setVisibility(View.VISIBLE);
                            }
                            if(textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(headPane != null)
                            {
                                headPane.setVisibility(View.GONE);
                            }
                            if(linePane != null)
                            {
                                linePane.setVisibility(View.GONE);
                            }
                            if(textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // shoutcast
                        headPane = trackInfoView.findViewById(R.id.shoutcast_heading);
                        linePane = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackInfoShoutcast != null &&
                                trackInfoShoutcast.length() > 0)
                        {
                            if(headPane != null)
                            {
                                headPane.setVisibility(View.VISIBLE);
                            }
                            if(linePane != null)
                            {
                                linePane.setVisibility(View.VISIBLE);
                            }
                            if(textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(headPane != null)
                            {
                                headPane.setVisibility(View.GONE);
                            }
                            if(linePane != null)
                            {
                                linePane.setVisibility(View.GONE);
                            }
                            if(textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // description
                        headPane = trackInfoView.findViewById(R.id.description_heading);
                        linePane = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription != null &&
                                trackInfoDescription.length() > 0)
                        {
                            if(headPane != null)
                            {
                                headPane.setVisibility(View.VISIBLE);
                            }
                            if(linePane != null)
                            {
                                linePane.setVisibility(View.VISIBLE);
                            }
                            if(textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // restore scroll position
                                final ScrollView
                                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null)
                                {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; run at once, it would be clamped to the old
                                    // content height.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if(headPane != null)
                            {
                                headPane.setVisibility(View.GONE);
                            }
                            if(linePane != null)
                            {
                                linePane.setVisibility(View.GONE);
                            }
                            if(textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // Preparing dialog 3 is what starts the lookup, so every showDialog(3) and every
                // restore of a pending item triggers a fresh one.
                if(pendingTrackInfoItem != null)
                {
                    final AudioItem item = pendingTrackInfoItem;
                    if(item.source.isLive())
                    {
                        // A live stream whose uri equals lastBadStreamUri is not looked up again. The
                        // dialog then shows only the item's own title and description.
                        if(isNewStreamUri(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            // The lookup result goes to TrackInfoDownloadCallback, which holds the
                            // activity and the item.
                            LiveStreamLookupTask
                                    lookupTask = new LiveStreamLookupTask(
                                    new TrackInfoDownloadCallback(this, item));
                            infoTask = lookupTask;
                            lookupTask.execute(item.uri);
                        }
                        else
                        {
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            // The fallback is posted rather than run directly, so it executes
                            // after the dialog has finished preparing.
                            handler.post(new TrackInfoFallbackTask(this, item));
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback
                                listener = new TrackInfoCallbackImpl(this, item);
                        // Asset items are read from the APK through a file descriptor; other
                        // non-live items are looked up by uri.
                        if(item.isAsset())
                        {
                            AssetMetadataTask
                                    assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String
                                        assetName = item.uri;
                                String
                                        audioFolder = playlist.folder;
                                // Example: folder "Audioplayer_1591039917_194ba2d8c2/playlist_3"
                                // and uri "a.mp3" open
                                // "Audioplayer_1591039917_194ba2d8c2/playlist_3/a.mp3"; with a
                                // null or empty folder the uri is used alone.
                                if(audioFolder != null && !"".equals(audioFolder))
                                {
                                    assetName = audioFolder + '/' + assetName;
                                }
                                AssetFileDescriptor
                                        afd = getAssets().openFd(assetName);
                                assetTask.execute(afd);
                            }
                            catch(IOException e)
                            {
                                // On failure the lookup ends without showing any info: the progress
                                // dialog is removed and the failure toast shows.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(new TrackInfoFailureToast(this));
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask
                                    remoteTask = new StreamMetadataTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no item to look up, the dialog is removed on a later pass of the
                    // handler, because it is still being prepared at this moment.
                    if(handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void
    onRestart()
    {
        super.onRestart();
        // Only feed-based playlists reload on restart; a resource-built list is still in memory.
        if(playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus
                    status = Audioplayer_1591039917_194ba2d8c2_PlaylistManager.loadStatus(this);
            // The manager's last stored status picks the step: EXPANDED runs a new expansion,
            // SAVED reloads the stored copy of up to a day old, and any other status does nothing.
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void
    onResume()
    {
        super.onResume();
    }

    @Override
    public void
    onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup runs; onCreate uses its presence to restart the
        // lookup.
        if(pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is kept.
        if(showingTrackInfo &&
                trackInfoView != null)
        {
            View
                    scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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

        outState.putBoolean
                (
                        "StartProgressWhenActionReady",
                        startProgressWhenReady
                );
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The current title is saved so onCreate can show it before the service connects.
        outState.putString("StatusText", trackTitle);
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration change is recreating the activity; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu)
    {
        MenuInflater
                inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is pinned to the toolbar with its own icon; when disabled, it is
        // removed from the menu.
        if(shareActionEnabled)
        {
            MenuItem
                    item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for feed playlists; a spinner requested before the menu
        // was built is applied now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item)
    {
        boolean
                handled = false;

        switch(item.getItemId())
        {
            // Share text order: the service's now-playing text, plus the current item's uri when
            // it has one; failing that, the playlist's current item via buildNowPlayingText;
            // failing that, "listening to" with the app name.
            case R.id.share:
            {
                String
                        statusText = "";

                if(audioService != null &&
                        audioService.isPrepared())
                {
                    String
                            title = audioService.getNowPlayingText();
                    if(title != null)
                    {
                        if(title.length() > 0 &&
                                !title.equals(getString(R.string.no_track)))
                        {
                            statusText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem
                            currentItem = audioService.getCurrentItem();
                    if(currentItem != null &&
                            currentItem.hasUri())
                    {
                        if(statusText.length() > 0)
                        {
                            statusText += ' ';
                        }
                        statusText += currentItem.uri;
                    }
                }
                else if(playlist != null &&
                        playlist.currentIndex() != -1)
                {
                    statusText = buildNowPlayingText(playlist.currentItem());
                }
                if(statusText.length() == 0)
                {
                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                }
                Intent
                        sendMessage = new Intent(Intent.ACTION_SEND);
                sendMessage.setType("text/plain");
                sendMessage.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(sendMessage);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first, because the expanded list reloads the
                // adapter and refreshAdapter restores the position.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
            {
                // Stop goes through startService with the service's own action name, the same way
                // as the buttons.
                if(audioService != null)
                {
                    Intent serviceIntent = new Intent
                            (
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            // This entry only tells the user that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
                        show();
                handled = true;
                break;
            }
        }
        // Items this method did not handle go on to the base class.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu)
    {
        // check the current shuffle and repeat modes
        MenuItem
                item;
        SubMenu
                subMenu;
        // Each submenu has its entry for the current mode checked; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks "off".
        item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                item = subMenu.findItem
                        (
                                (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on
                        );
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode
                        mode = getRepeatMode();
                int
                        menuItemId = R.id.repeat_mode_off;
                switch(mode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(menuItemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void
    onClick(View view)
    {
        if(view == null)
        {
            return;
        }
        int
                id = view.getId();
        // Play hands the local playlist to the service, then asks it to play the playlist's
        // current index, or 0 when there is no playlist.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // send to service
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent
                        playIntent = new Intent
                        (
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                playIntent.putExtra
                        (
                                "com.ixlerel.dev500880.app768176.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.currentIndex() : 0
                        );
                playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent serviceIntent = new Intent
                        (
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                startService(serviceIntent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent serviceIntent = new Intent
                        (
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                startService(serviceIntent);
            }
        }
        else if(id == R.id.prev)
        {
            // With the service on this playlist, prev asks the service to move. Otherwise only the
            // local index moves and the list is redrawn, with no playback started.
            if(isCurrentPlaying())
            {
                Intent serviceIntent = new Intent
                        (
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                startService(serviceIntent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter
                            adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
            }
        }
        else if(id == R.id.next)
        {
            // Next mirrors prev. Locally the index moves with AdvanceMode.MANUAL, and the playlist
            // decides what that means at the end of the list.
            if(isCurrentPlaying())
            {
                Intent serviceIntent = new Intent
                        (
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                startService(serviceIntent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter
                            adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            Playlist.ShuffleMode
                    mode = getShuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode
                        (
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
            }
            else
            {
                setShuffleMode
                        (
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                        );
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode
                    mode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            switch(mode)
            {
                case OFF:
                {
                    setRepeatMode
                            (
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                            );
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode
                            (
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode
                            (
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void
    setContentView()
    {
        // Provides the layout that the base class inflates.
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the service holds a playlist that matches this one, whatever its play state. Most
     * controls act on the service only when this holds.
     */
    private boolean
    isCurrentPlaying()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    @Override
    protected boolean
    getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void
    onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // A swatch color of -1 leaves the bar's background as it is. The text color goes on to
        // applyToolbarColors, where -1 again means reading it from the theme.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void
    onUserLeaveHint()
    {
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is granted. Without the permission it records the request and asks for it;
     * onRequestPermissionsResult finishes the job.
     */
    private void
    setSoundWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        int
                perm = ContextCompat.checkSelfPermission
                (
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
        if(perm != PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises a rationale, the user first sees the explanation dialog, and
            // the request is made only after OK; cancel and the negative button drop the pending
            // request.
            if(ActivityCompat.
                    shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void
                            onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.
                                                requestPermissions
                                                        (
                                                                Audioplayer_1591039917_194ba2d8c2.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                pendingRequestCode
                                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void
                            onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            }
            else
            {
                // The request code doubles as the sound type, so onRequestPermissionsResult can
                // map it back.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // request codes: 1 ringtone, 2 notification, 3 alarm
            switch(requestCode)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending values are cleared once the sound has been handed to setAsSound.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    @Override
    public void
    onRequestPermissionsResult
            (
                    int requestCode,
                    String permissions[],
                    int[] grantResults
            )
    {
        switch(requestCode)
        {
            case 1:
            {
                // Codes 1 to 3 map to ringtone, notification and alarm. An empty result array,
                // which happens when the request is interrupted, counts as denied.
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    private void
    showChoiceDialog
            (
                    String message,
                    DialogInterface.OnClickListener listener,
                    DialogInterface.OnCancelListener cancelListener
            )
    {
        android.support.v7.app.AlertDialog.Builder
                builder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons, and its which argument tells them apart; dismissing by
        // back or outside touch goes to cancelListener.
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    private boolean
    canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Records the request and, on OK, opens the system screen for this package's write-settings
     * access; onActivityResult with code 50 resumes the request.
     */
    private void
    requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void
                    onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent
                                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev500880.app768176"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void
                    onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    @Override
    public void
    onContextMenu(ContextMenu menu, int position)
    {
        // Nothing is added for a missing playlist or an out-of-range position, so the menu stays
        // empty.
        if(playlist == null ||
                !(playlist.isValidIndex(position)))
        {
            return;
        }
        // menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
        AudioItem
                item = playlist.itemAt(position);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when hasTelephony reports a phone radio.
        if(ringtoneMenuEnabled &&
                hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean
    onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onContextMenu; -1 goes straight to the base
        // class.
        int
                position = item.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId())
        {
            // set as ringtone
            case 1:
            {
                if(ringtoneMenuEnabled)
                {
                    // Ringtone, notification and alarm each need write-settings access before the
                    // storage permission check; without it, the settings request is made first and
                    // resumed later.
                    if(canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            // set as notification sound
            case 2:
            {
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            // set as alarm sound
            case 3:
            {
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // share
            case 4:
            {
                if(shareMenuEnabled)
                {
                    Intent
                            sendIntent = null;
                    // A shared row gives the same text as the toolbar share, built from the row's
                    // item instead of the service.
                    if(playlist != null)
                    {
                        AudioItem
                                selectedItem = playlist.itemAt(position);
                        if(selectedItem != null)
                        {
                            String
                                    statusText = buildNowPlayingText(selectedItem);
                            if(statusText.length() == 0)
                            {
                                statusText = getString(R.string.listening_to, AppInfo.getAppName(
                                        this, appLabelResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                                    show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                show();
                    }
                    if(sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // track info
            case 6:
            {
                if(playlist != null)
                {
                    AudioItem
                            selectedItem = playlist.itemAt(position);
                    if(selectedItem != null)
                    {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the lookup.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // download and play when ready
            case 11:
            {
                if(playlist != null)
                {
                    AudioItem
                            selectedItem = playlist.itemAt(position);
                    // Download-then-play applies only to streamable items that are not live
                    // streams.
                    if(selectedItem != null &&
                            selectedItem.isStreamable() && !selectedItem.source.isLive())
                    {
                        // Each PendingIntent gets a fresh request code, because Android treats
                        // intents that differ only in extras as the same and would otherwise hand
                        // back an earlier one.
                        int
                                requestCode = RequestCodes.next();
                        // The play intent will start AudioService on this track once the download
                        // finishes; it carries the track index, playlist id, manager prefix and
                        // title so the service can rebuild the context.
                        Intent
                                playIntent = new Intent
                                (
                                        "com.ixlerel.dev500880.app768176.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                        playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.PLAYER_TYPE", 0);
                        if(playlist != null)
                        {
                            playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra
                                (
                                        "com.ixlerel.dev500880.app768176.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1591039917_194ba2d8c2_PlaylistManager.getPrefix()
                                );
                        if(selectedItem.title != null &&
                                !selectedItem.title.isEmpty())
                        {
                            playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.TITLE", selectedItem.title);
                        }
                        Intent
                                loadPlaylistIntent = Audioplayer_1591039917_194ba2d8c2_PlaylistManager.loadIntent
                                (
                                        this,
                                        "Audioplayer_1591039917_194ba2d8c2_playlist.json"
                                );
                        // The playlist load intent travels inside the play intent. It gets its own
                        // id from RequestCodes for the same reason.
                        playIntent.putExtra
                                (
                                        "com.ixlerel.dev500880.app768176.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService
                                                (
                                                        this,
                                                        RequestCodes.next(),
                                                        loadPlaylistIntent,
                                                        0
                                                )
                                );
                        PendingIntent
                                cacheAutoPlayIntent = PendingIntent.getService
                                (
                                        this,
                                        requestCode,
                                        playIntent,
                                        0
                                );
                        // With the cache service bound, it is called directly. Otherwise it is
                        // started with a DOWNLOAD intent carrying the same uri, autoplay flag and
                        // pending intent.
                        if(cacheAutoPlayIntent != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.download
                                        (
                                                selectedItem.uri,
                                                false,
                                                true,
                                                cacheAutoPlayIntent
                                        );
                            }
                            else
                            {
                                Intent
                                        intent = new Intent
                                        (
                                                "com.ixlerel.dev500880.app768176.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                intent.putExtra
                                        (
                                                "com.ixlerel.dev500880.app768176.extra.FROM_URI",
                                                selectedItem.uri
                                        );
                                intent.putExtra
                                        (
                                                "com.ixlerel.dev500880.app768176.extra.AUTOPLAY",
                                                true
                                        );
                                intent.putExtra
                                        (
                                                "com.ixlerel.dev500880.app768176.extra.AUTOPLAY_INTENT",
                                                cacheAutoPlayIntent
                                        );
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).
                                    show();
                        }
                    }
                }
                break;
            }
            // download
            case 12:
            {
                if(playlist != null)
                {
                    AudioItem
                            selectedItem = playlist.itemAt(position);
                    if(selectedItem != null &&
                            selectedItem.isStreamable() && !selectedItem.source.isLive())
                    {
                        // Plain download, with no autoplay; the unbound path starts the cache
                        // service with autoplay false.
                        if(cacheService == null)
                        {
                            Intent
                                    intent = new Intent
                                    (
                                            "com.ixlerel.dev500880.app768176.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            intent.putExtra
                                    (
                                            "com.ixlerel.dev500880.app768176.extra.FROM_URI",
                                            selectedItem.uri
                                    );
                            intent.putExtra
                                    (
                                            "com.ixlerel.dev500880.app768176.extra.AUTOPLAY",
                                            false
                                    );
                            startService(intent);
                        }
                        else
                        {
                            cacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // cancel download
            case 13:
            {
                // Cancelling works only while the cache service is bound; otherwise nothing
                // happens.
                if(playlist != null &&
                        cacheService != null)
                {
                    AudioItem
                            selectedItem = playlist.itemAt(position);
                    if(selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // play
            case 14:
            case 15:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // pause
            case 16:
            {
                // Pause applies only when the service holds this playlist and selectIndex accepts
                // the position; that call also moves the current index to the row.
                if(audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.selectIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                    Intent serviceIntent = new Intent
                            (
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(serviceIntent);
                }
                break;
            }
            // stop
            case 17:
            {
                if(audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.selectIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                    Intent serviceIntent = new Intent
                            (
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(serviceIntent);
                }
                break;
            }
            // restart from the beginning
            case 18:
            {
                // Restart seeks the playing service to 0 when the row belongs to the service's
                // playlist, and in every case resets the cache entry's stored integer for that uri
                // to 0 when the cache is bound. The list is redrawn only if something was changed.
                if(audioService != null &&
                        playlist != null)
                {
                    boolean
                            ok = false;
                    if(playlist.matches(audioService.getPlaylist()) &&
                            playlist.selectIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                        {
                            String
                                    uri = playlist.uriAt(position);
                            cacheService.setItemInt(uri, 0);
                        }
                        ok = true;
                    }
                    else
                    {
                        if(cacheService != null)
                        {
                            String
                                    uri = playlist.uriAt(position);
                            cacheService.setItemInt(uri, 0);
                            ok = true;
                        }
                    }
                    if(ok)
                    {
                        RecyclerView.Adapter
                                adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // delete from cache
            case 19:
            {
                // Deletes the row's cached file, directly when bound and through a DELETE intent
                // to the cache service otherwise.
                if(playlist != null)
                {
                    AudioItem
                            selectedItem = playlist.itemAt(position);
                    if(selectedItem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                        else
                        {
                            Intent
                                    intent = new Intent
                                    (
                                            "com.ixlerel.dev500880.app768176.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            intent.putExtra
                                    (
                                            "com.ixlerel.dev500880.app768176.extra.FROM_URI",
                                            selectedItem.uri
                                    );
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above counts as consumed.
        return true;
    }

    @Override
    protected boolean
    isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean
    isParentReachable()
    {
        // Defers to the shared helper with the "material" style name.
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean
    isDetailActivity()
    {
        return false;
    }

    @Override
    public String[]
    getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String
    getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1591039917_194ba2d8c2_activity_title);
    }

    @Override
    protected String
    getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void
    onBackPressed()
    {
        super.onBackPressed();
    }

    private static String
    getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean
    isStorageMounted()
    {
        // True only for the fully mounted, read-write state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String
    getSoundTypeName(int type)
    {
        int
                resId;
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void
    setAsSound(int position, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and a phone radio for ringtones. Each failure shows its own toast.
        if(!isStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).
                    show();
            return;
        }

        if(playlist != null)
        {
            AudioItem
                    audioItem = null;
            if(playlist.isValidIndex(position))
            {
                audioItem = playlist.itemAt(position);
            }
            if(audioItem != null)
            {
                if(audioItem.source.isLive())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).
                            show();

                }
                else
                {
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).
                                show();
                        return;
                    }

                    // The actual work runs in SetRingtoneService; the item, the asset folder and
                    // the type travel as extras, and the outcome comes back as RINGTONE_SET or
                    // ERROR broadcasts.
                    Intent
                            intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra
                            (
                                    "com.ixlerel.dev500880.app768176.SetRingtoneService.AUDIO_ITEM", audioItem
                            );
                    intent.putExtra
                            (
                                    "com.ixlerel.dev500880.app768176.SetRingtoneService.AUDIO_FOLDER", playlist.folder
                            );
                    intent.putExtra
                            (
                                    "com.ixlerel.dev500880.app768176.SetRingtoneService.RINGTONE_TYPE",
                                    type
                            );

                    startService(intent);

                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                        show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                    show();
        }
    }

    private boolean
    hasTelephony()
    {
        TelephonyManager
                manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a device that reports
        // PHONE_TYPE_NONE is treated as phone-less.
        return (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Plays a row: moves the playlist index, then, if the adapter has an item there and a service
     * is known, hands the playlist to the service and sends a play intent for that position.
     */
    private void
    playTrack(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem
                item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if(item != null)
        {
            if(audioService != null)
            {
                // send to service
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumeEnabled(false);
                Intent
                        playIntent = new Intent
                        (
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                playIntent.putExtra("com.ixlerel.dev500880.app768176.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Nulling trackTitleView makes the next setTrackTitle look the view up again.
                trackTitleView = null;

                // If the connection is not up, the play intent is also used to bind, so
                // onServiceConnected will refresh the views; otherwise they are refreshed now.
                if(!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerViews();
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" wrapped in the listening_to string. Example: title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a URL item adds a
     * space and its uri. A missing title gives just the uri, without details. A null item, or
     * one with neither title nor uri, gives "", so callers fall back to the app name.
     */
    private String
    buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if(item != null)
        {
            String
                    artist = "", album = "";
            boolean
                    hasArtist, hasAlbum, hasYear;
            text = item.title;
            if(text == null ||
                    text.length() <= 0)
            {
                if(item.uri != null &&
                        item.uri.length() > 0)
                {
                    text = item.uri;
                }
                else
                {
                    text = "";
                }
            }
            else
            {
                artist = item.artist;
                album = item.album;
                String
                        year = item.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                if(hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if(hasArtist)
                    {
                        text += artist;
                        if(hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if(hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        text += album;
                        if(hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                // append the address of web streams
                if(item.hasUri())
                {
                    if(text.length() > 0)
                    {
                        text += ' ';
                    }
                    text += item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Receives a finished lookup and, through the handler, swaps the progress dialog for the
     * filled info dialog.
     */
    void
    showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        infoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Order matters: the progress dialog goes first, the fields are filled before
                    // showDialog(2) triggers onPrepareDialog, and the scroll is reset so the new
                    // info opens at the top.
                    removeDialog(3);
                    setLiveStreamInfo(item, result);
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
    void
    hideTrackInfoProgress()
    {
        // Same clearing as showTrackInfo, without opening the info dialog.
        infoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Drops the built dialog 2, so the next showDialog(2) builds it with the new text.
     */
    void
    updateTrackInfoText()
    {
        removeDialog(2);
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void
    prepareTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields for a stream lookup. Example: item title "Radio" with stream title
     * "Song" gives "Radio", two line separators and "Song"; an empty stream title gives just
     * "Radio".
     */
    private void
    setLiveStreamInfo(AudioItem item, DownloadResult result)
    {
        String
                shoutcast;
        // A null result or the shared empty result gives the item title alone and no status block.
        if(result != null &&
                result != DownloadResult.empty())
        {
            String
                    lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + result.getStreamTitle() :
                    item.title;

            // The status block has five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate.
            shoutcast =
                    getString
                            (
                                    (result.online != 0) ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline
                            ) +
                            lineSeparator +
                            getString
                                    (
                                            R.string.metadata_current_listeners,
                                            result.currentListeners,
                                            result.uniqueListeners
                                    ) +
                            lineSeparator +
                            getString
                                    (
                                            R.string.metadata_peak_listeners,
                                            result.peakListeners
                                    ) +
                            lineSeparator +
                            getString
                                    (
                                            R.string.metadata_max_listeners,
                                            result.maxListeners
                                    ) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for this
        // kind of lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean
    existsInCache(String fileName)
    {
        // False while the cache service is unbound or the name is empty; otherwise it checks the
        // file at the path the cache service gives.
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    private void
    resetCurrentTimeBlink()
    {
        if(currentTimeBlinker != null)
        {
            if(currentTimeView != null)
            {
                // Stopping the blink alone could leave the label hidden mid-phase, so it is forced
                // visible.
                currentTimeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void
    applyToolbarColors(int color)
    {
        // update active color
        if(color == -1)
        {
            int
                    toolbarStyle = ThemeAttrs.resolveStyle(this, R.attr.toolbar_theme);
            if(toolbarStyle != 0)
            {
                int
                        styleResID = ThemeAttrs.themeOf(this, toolbarStyle);
                activeColor = ThemeAttrs.textColorOf(styleResID);
            }
        }
        else
        {
            activeColor = color;
        }

        // update inactive color
        inactiveColor = activeColor;
        int
                toolbarStyle = ThemeAttrs.resolveStyle(this, R.attr.toolbar_theme);
        if(toolbarStyle != 0)
        {
            inactiveColor = ThemeAttrs.accentColorOf
                    (
                            ThemeAttrs.themeOf(this, toolbarStyle),
                            activeColor
                    );
        }

        ImageView
                imageView;
        TextView
                textView;
        // play button
        imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // pause button
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }
        // prev
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // next
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // shuffle
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // repeat
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Redraws the seek bar, times, title and play/pause state from the service. When the service
     * does not hold this playlist, it resets everything to idle.
     */
    private void
    refreshPlayerViews()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isCurrentPlaying())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    // set max and update current position
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when no title view is cached, no title is
                    // known, or the title is no_track; a title from a broadcast is kept otherwise.
                    if(trackTitleView == null ||
                            trackTitle == null ||
                            trackTitle.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // update position
                    int currentPosition = audioService.getPosition();
                    String
                            currentTimeText = "0:00";
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormat.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeText);
                    // setup total time
                    int trackTime = audioService.getDuration();
                    setTotalTime((trackTime != -1 ? TimeFormat.format(trackTime) : "0:00"));
                    // The once-a-second progressUpdater chain starts only while playing, and each
                    // redraw while playing starts another one.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void
                    onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. Programmatic setProgress calls from the updater
                        // arrive with fromUser false and are ignored.
                        if(fromUser)
                        {
                            if(audioService != null)
                            {
                                // The time label follows the drag even when the service holds
                                // another playlist, but only a matching playlist seeks the
                                // service.
                                if(isCurrentPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void
                    onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void
                    onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled bar at 0, both times "0:00", the no_track title, a steady
                // time label, and a redraw of the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetCurrentTimeBlink();
                RecyclerView.Adapter
                        adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void
    setCurrentTime(String text)
    {
        // The time label is looked up lazily and cached; setTotalTime and setTrackTitle follow the
        // same pattern.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void
    setTotalTime(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void
    setTrackTitle(String title)
    {
        // The field is updated even when no view exists yet, so onSaveInstanceState still saves
        // the latest title.
        trackTitle = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void
    updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the service is playing this activity's playlist; playing another
        // list shows play.
        boolean
                isCurrentPlaying = (isPlaying && isCurrentPlaying());
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setVisibility(isCurrentPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(isCurrentPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private boolean
    isNewStreamUri(String uri)
    {
        // null gives false. Otherwise any value different from lastBadStreamUri is new, which includes
        // every value while lastBadStreamUri is null.
        boolean
                isNew = false;
        if(uri != null)
        {
            isNew = !uri.equals(lastBadStreamUri);
        }
        return isNew;
    }

    /**
     * Brings the cache entries of the playlist in line with the files and the player, once both
     * the cache service and the playlist are there.
     */
    private void
    startCacheSync()
    {
        if(cacheService != null && playlist != null)
        {
            if(cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute, since doInBackground reads its fields right
            // away.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Installs the adapter on first use or gives the existing one the current playlist, then
     * restores scroll, starts the cache sync, and handles a pending autoplay or resume.
     */
    private void
    refreshAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1591039917_194ba2d8c2));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored after the data is set, so the saved index points into the new rows.
        restoreListPosition();
        startCacheSync();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrackIndex >= 0)
            {
                boolean
                        samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isActive() || (isPaused() &&
                // !samePlaylist). Example: a service paused on this same playlist is left paused,
                // and autoPlayTrackIndex is still cleared.
                if(audioService.isActive() ||
                        audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a resume request there is nothing more to do, and resumePending stays
                // false.
                if(!resumePending)
                {
                    return;
                }
                boolean
                        samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isActive() ||
                        audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    @Override
    public void
    onItemClick(int position)
    {
        // Negative positions, which the adapter can report for a row no longer bound, are ignored.
        if(position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void
    savePlaylist()
    {
        // Asks PlaylistManager to write the playlist to the JSON file; the list itself is handed
        // over through the static setter before the service starts, not through the intent.
        Intent
                intent = new Intent
                (
                        "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audioplayer_1591039917_194ba2d8c2_PlaylistManager.class
                );
        intent.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591039917_194ba2d8c2_playlist.json");
        Audioplayer_1591039917_194ba2d8c2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences
    getPrefs()
    {
        // Modes live in this named file, apart from the per-activity file that holds the list
        // position.
        return getSharedPreferences
                ("com.ixlerel.dev500880.app768176.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode
    loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // The stored name goes through valueOf, which throws for a string that is no ShuffleMode
        // name; SEQUENTIAL is the default when nothing is stored.
        return prefs != null ?
                Playlist.ShuffleMode.valueOf
                        (
                                prefs.getString
                                        (
                                                "PLAYLIST_MODE",
                                                Playlist.ShuffleMode.SEQUENTIAL.name()
                                        )
                        ) : null;
    }

    private void
    setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        // Switching to SHUFFLE reshuffles the local list right away; SEQUENTIAL only changes the
        // mode.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list or
            // containsSameTracks reports different tracks, so a list with the same tracks as the
            // one just shuffled is left alone.
            if(mode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !servicePlaylist.containsSameTracks(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private Playlist.ShuffleMode
    getShuffleMode()
    {
        // The stored preference wins. The playlist, the service and SEQUENTIAL are consulted only
        // when loadShuffleMode returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if(audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode
    loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // Same scheme as loadShuffleMode, with OFF as the default.
        return prefs != null ?
                Playlist.RepeatMode.valueOf
                        (
                                prefs.getString
                                        (
                                                "REPEAT_MODE",
                                                Playlist.RepeatMode.OFF.name()
                                        )
                        ) : null;
    }

    private void
    setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        // The service gets the mode through a setter, while the local list has its field set; both
        // then agree.
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode
    getRepeatMode()
    {
        // Preference first, then playlist, service and OFF, as in getShuffleMode.
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if(audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private void
    updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton
                shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleBtn != null)
        {
            // SHUFFLE keeps the current drawable and takes the active tint; any other mode sets
            // the plain shuffle icon in the inactive tint.
            switch(mode)
            {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void
    updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView
                repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            // OFF uses the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the
            // active tint, and ALL_TRACKS the plain icon in the active tint.
            switch(mode)
            {
                case OFF:
                {
                    repeatButton.
                            setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatButton.
                            setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatButton.
                            setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatButton.
                            setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void
    showToast(String msg)
    {
        // Null or empty messages show nothing.
        if(msg != null && msg.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(Audioplayer_1591039917_194ba2d8c2.this,
                        "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void
    restoreListPosition()
    {
        SharedPreferences
                prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            // Index 0, the top, is used when nothing was saved.
            int
                    index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void
    saveListPosition()
    {
        if(layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when none is fully visible (-1); the
            // player state and current track are stored too while a playlist exists.
            int
                    index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
            {
                index = 0;
            }
            SharedPreferences
                    prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor
                        editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts PlaylistManager building the playlist from the resource arrays, feed included, and
     * shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void
    expandPlaylist()
    {
        Intent
                intent = new Intent
                (
                        "com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audioplayer_1591039917_194ba2d8c2_PlaylistManager.class
                );

        // The base list is built without resources and handed over through the static setter
        // before startService; the manager fills it from the resource ids in the extras.
        Playlist.PlaylistExpander
                playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audioplayer_1591039917_194ba2d8c2/playlist_" + 3;
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        Audioplayer_1591039917_194ba2d8c2_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra
                (
                        "com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audioplayer_1591039917_194ba2d8c2_track_files
                );
        intent.putExtra
                (
                        "com.ixlerel.dev500880.app768176.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audioplayer_1591039917_194ba2d8c2_track_titles
                );
        intent.putExtra
                (
                        "com.ixlerel.dev500880.app768176.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audioplayer_1591039917_194ba2d8c2_track_descriptions
                );
        intent.putExtra
                (
                        "com.ixlerel.dev500880.app768176.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audioplayer_1591039917_194ba2d8c2_track_types
                );
        intent.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591039917_194ba2d8c2_playlist.json");
        // The manager saves the result itself, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * If the menu is not built yet, the request is remembered and applied in onCreateOptionsMenu.
     */
    private void
    showRefreshAction()
    {
        // check if option menu ready
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void
    hideRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver
            extends
            BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
            String
                    action = intent.getAction();
            // Broadcasts about another playlist are dropped, so a second player screen never
            // repaints this one.
            if(!Audioplayer_1591039917_194ba2d8c2.this.isCurrentPlaying())
            {
                return;
            }
            if("com.ixlerel.dev500880.app768176.broadcast.STATE_CHANGED".equals(action))
            {
                String
                        strState = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev500880.app768176.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be an exact AudioService.State name.
                AudioService.State
                        state = AudioService.State.valueOf(strState);
                switch(state)
                {
                    // Preparing already shows the pause button and resets the time, before any
                    // audio plays.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // stop blink
                        resetCurrentTimeBlink();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                    {
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        // reset progress
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // stop blink
                        resetCurrentTimeBlink();
                        // Stopped clears a real title to "" but leaves the no_track text in place.
                        if(trackTitle != null &&
                                !(trackTitle.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Playing redraws everything, which also sets the seek bar maximum and
                        // starts the progress updates.
                        refreshPlayerViews();
                        updatePlayPauseButtons(true);
                        // stop blink
                        resetCurrentTimeBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // start blink
                        if(currentTimeBlinker != null)
                        {
                            currentTimeBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change, since they show per-track playback
                // state.
                RecyclerView.Adapter
                        adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.ixlerel.dev500880.app768176.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int
                            seekPos = intent.getIntExtra
                            (
                                    "com.ixlerel.dev500880.app768176.extra.SEEK_POSITION",
                                    0
                            );
                    // Position updates move the bar and the label together.
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            }
            else if("com.ixlerel.dev500880.app768176.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String
                        nowPlaying = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped and the screen shows a real title, matching the Stopped branch above.
                if(nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            trackTitle != null &&
                            !(trackTitle.equals(getString(R.string.no_track))))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if("com.ixlerel.dev500880.app768176.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.ixlerel.dev500880.app768176.broadcast.ERROR".equals(action))
            {
                String
                        error = intent.getStringExtra("com.ixlerel.dev500880.app768176.extra.ERROR_MESSAGE");
                // Errors replace the title; a null message leaves the title unchanged.
                if(error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends
            BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
            extends
            BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
            String
                    action = intent.getAction();

            if("com.ixlerel.dev500880.app768176.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.ixlerel.dev500880.app768176.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to PlaylistManager results: a loaded or expanded playlist becomes the shown list and
     * is shared with the service, a failed load triggers expansion, and an expansion error removes
     * the spinner.
     */
    public class PlaylistManagerReceiver
            extends
            BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
            String
                    action = intent.getAction();
            boolean
                    playerPlaylistMatch = false;
            if("com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The match is taken before the field is replaced, so it compares the service with
                // the old list; a service with no playlist also counts.
                if(audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)))
                {
                    playerPlaylistMatch = true;
                }
                // Modes are read before the swap, and applied to the new list so preferences
                // override what was stored with it.
                Playlist.RepeatMode
                        repeatMode = getRepeatMode();
                Playlist.ShuffleMode
                        shuffleMode = getShuffleMode();
                Playlist
                        newPlaylist = Audioplayer_1591039917_194ba2d8c2_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once, which renews the file age that
                    // loadPlaylist checks.
                    savePlaylist();
                    if(playerPlaylistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Views are redrawn, and the blink restarted, after the service may have
                    // received the new list.
                    refreshPlayerViews();
                    if(audioService != null)
                    {
                        if(isCurrentPlaying() &&
                                audioService.getState() == AudioService.State.Paused)
                        {
                            if(currentTimeBlinker != null)
                            {
                                currentTimeBlinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old stored copy falls back to building the list from the feed.
                expandPlaylist();
            }
            else if("com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)))
                {
                    playerPlaylistMatch = true;
                }
                Playlist.RepeatMode
                        repeatMode = getRepeatMode();
                Playlist.ShuffleMode
                        shuffleMode = getShuffleMode();
                Playlist
                        newPlaylist = Audioplayer_1591039917_194ba2d8c2_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Unlike the loaded case, no save is sent here, because the expand request
                    // asked the manager to save.
                    if(playerPlaylistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if("com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.ixlerel.dev500880.app768176.Audioplayer_1591039917_194ba2d8c2.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String
                        strStatus = intent.getStringExtra("com.ixlerel.dev500880.app768176.PlaylistManager.extra.STATUS");
                if(strStatus != null)
                {
                    // valueOf throws for a STATUS extra that is no PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus
                            status = PlaylistStatus.valueOf(strStatus);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Gives the service the new list while keeping its current track. Both callers pass the
         * playlist field itself, so playlist and newPlaylist are the same object here.
         */
        private void
        adoptPlaylist(Playlist newPlaylist)
        {
            if(audioService != null && newPlaylist != null)
            {
                Playlist
                        servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null)
                {
                    // The shared shuffle state is reset before the lists are compared.
                    Playlist.resetShuffle();
                    if(!servicePlaylist.isEqualTo(playlist))
                    {
                        // A service list that is neither equal to nor matching the new one is left
                        // alone, and the service keeps its own list.
                        if(!servicePlaylist.matches(newPlaylist))
                        {
                            return;
                        }
                        int index = servicePlaylist.currentIndex();
                        // use previous current index only if it still points at the playing item
                        if(index == -1 ||
                                !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if(currentItem != null)
                            {
                                index = newPlaylist.indexOf(currentItem);
                                if(index == -1)
                                {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                        if(newPlaylist.isValidIndex(index))
                        {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The service's play state is copied onto the list, so rows show it right
                    // away.
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.retryCount = 0;
            }
        }
    }

    // syncs the cache state of the playlist items with the player
    final class CacheSyncTask
            extends
            AsyncTask<Object, Object, Object>
    {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's fields from
         * the background thread.
         */
        Audioplayer_1591039917_194ba2d8c2
                activity;

        @Override
        protected final Object
        doInBackground(Object[] params)
        {
            // Becomes true when any cache entry was changed, and onPostExecute then redraws the
            // rows.
            Boolean
                    result = false;

            if(activity.playlist == null ||
                    activity.cacheService == null)
            {
                if(activity.playlist != null)
                {
                    AudioCacheService
                            cacheService = activity.cacheService;
                }
            }
            else
            {

                // Both settings are read once per pass. cacheKeeping decides whether a downloaded
                // entry whose file still exists is flagged and kept. autoDownload decides
                // whether QUEUED entries are requested again.
                boolean
                        cacheKeeping = CacheSettings.isKeepFilesEnabled(),
                        autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With no player known, only the kept-file flags and DOWNLOADED statuses are
                // brought in line with the files on disk.
                if(activity.audioService == null)
                {
                    int
                            count = activity.playlist.size();
                    for(int i = 0;  i < count  &&  !isCancelled();  i++)
                    {
                        AudioItem
                                item = activity.playlist.itemAt(i);
                        if(item == null)
                        {
                            continue;
                        }
                        String
                                id = item.uri;

                        // check cache items
                        if(activity.cacheService.hasItem(id))
                        {
                            CacheItem
                                    cacheItem = activity.cacheService.getItem(id);
                            // A flagged entry stays flagged only while keeping is on and its file
                            // still exists; otherwise the flag is cleared.
                            if(cacheItem.flagged)
                            {
                                if(cacheKeeping && activity.existsInCache(cacheItem.filename))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(id, false);
                            }
                            else
                            {
                                // An unflagged entry is touched only when DOWNLOADED: it is
                                // flagged if its file is kept, otherwise reset to NONE.
                                if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    continue;
                                }
                                if(cacheKeeping && activity.existsInCache(cacheItem.filename))
                                {
                                    activity.cacheService.setItemFlag(id, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheStatus.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
                else
                {
                    // With a player known, the same flag rules apply, plus queued downloads are
                    // requested again and play statuses are matched to the service.
                    boolean
                            isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The current item comes from the service only for the same playlist;
                    // otherwise an empty item is used for the matches checks below.
                    AudioItem
                            currentItem = (isSamePlaylist) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int
                            count = activity.playlist.size();
                    for(int i = 0;  i < count  &&  !isCancelled();  i++)
                    {
                        AudioItem
                                item = activity.playlist.itemAt(i);
                        if(item == null)
                        {
                            continue;
                        }
                        String
                                id = item.uri;
                        boolean
                                currentTrack = item.matches(currentItem);
                        // check cache items
                        if(activity.cacheService.hasItem(id))
                        {
                            CacheItem
                                    cacheItem = activity.cacheService.getItem(id);
                            if(cacheItem.flagged)
                            {
                                if(!cacheKeeping || !activity.existsInCache(cacheItem.filename))
                                {
                                    activity.cacheService.setItemFlag(id, false);
                                    result = true;
                                }
                            }
                            else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if(cacheKeeping && activity.existsInCache(cacheItem.filename))
                                {
                                    activity.cacheService.setItemFlag(id, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                            // queued?
                            CacheItem.CacheStatus
                                    status = cacheItem.status;
                            // With autoDownload on, entries still QUEUED are requested again.
                            // Live streams and non-streamable items are never downloaded.
                            if(autoDownload &&
                                    status == CacheItem.CacheStatus.QUEUED)
                            {
                                if(item.isStreamable() && !item.source.isLive())
                                {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else
                            {
                                // A PLAYING or STREAMING status on a track that is not the
                                // service's current one is stale and becomes STOPPED.
                                if(status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING)
                                {
                                    if(!isSamePlaylist || !currentTrack)
                                    {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                        }
                        // The current track's entry is set to STREAMING, PLAYING or PAUSED from
                        // the service's state, even when it had no cache entry before.
                        if(isSamePlaylist && currentTrack)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheStatus.STREAMING);
                                    result = true;
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheStatus.PLAYING);
                                    result = true;
                                }
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(id, CacheItem.CacheStatus.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void
        onPostExecute(Object param)
        {
            // The Object parameter is the Boolean that doInBackground returned.
            boolean
                    result = (Boolean)param;
            // A cancelled pass does not redraw, since a newer pass or onStop replaced it.
            if(!isCancelled())
            {
                if(result)
                {
                    if(activity.recyclerView != null)
                    {
                        RecyclerView.Adapter
                                adapter = activity.recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void
        onCancelled()
        {
        }
    }
}
