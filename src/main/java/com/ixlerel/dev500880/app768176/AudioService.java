/*
 * Runs one MediaPlayer at a time for the current Playlist. onStartCommand dispatches the actions,
 * play builds a new player for a track and prepares it asynchronously, and the MediaPlayer
 * callbacks move the service through Preparing, Playing, Paused and Stopped, with each change
 * mirrored into the playlist and broadcast. A PLAY for a playlist the service does not hold yet
 * fires the load PendingIntent and waits; managers hand finished playlists back through the static
 * onPlaylistLoaded, which moves the work to the main thread. A bound AudioCacheService tells which
 * remote tracks have downloaded files.
 */
package com.ixlerel.dev500880.app768176;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist with MediaPlayer: assets from the playlist's folder, remote
 * files from the audio cache when it holds them, else by URL, and live streams by URL. Screens
 * bind to it and start it with the actions below; it tells them what happens through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared, and Paused can be reached from Preparing
     * as well as from Playing.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.ixlerel.dev500880.app768176.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, which the playlist managers hand their playlists to. */
    private static volatile AudioService instance;

    /** A stream that breaks off is tried again this many times before it fails. */
    private static final int MAX_RETRIES = 2;

    /** How many times the current track was tried again; screens reset it when they hand over. */
    int retryCount;

    /** Whether a PLAY that waits for its playlist starts once the playlist arrives. */
    private boolean resumeEnabled;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration, seek and resume
     * all require it.
     */
    private boolean prepared;
    private String nowPlayingText = "";
    private AudioItem currentItem;
    private int playerType;
    /** A PLAY for a playlist that is being loaded: its id and the track to play once it arrives. */
    private String pendingPlaylistId;
    /**
     * -1 means no track was named, which play turns into the current or first track.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /** The audio cache, whose map of the current cache file tells which tracks are downloaded. */
    private AudioCacheService cacheService;
    private boolean playingFromCache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this connection arrives cacheService is null, and play then streams remote
            // files by URL.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Bound for the service's whole life and unbound in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // An intent without the extra keeps the last player type, which every state broadcast
            // carries.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // Nothing is played when advance returns false.
                if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                    play(playlist.currentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.size() > 0) {
                    playlist.previous();
                    play(playlist.currentIndex());
                }
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so no
        // restart delivers a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming a playlist other than the held one waits for it only when a load intent
        // came with it; without one, it falls through and plays within the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist is not here yet: its manager loads it and hands it over.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Screens can clear this through setResumeEnabled while the load runs, and the
                // late playlist is then not started.
                resumeEnabled = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // When the load intent has been cancelled, the request ends with the
                    // no-playlist error and pendingPlaylistId stays set.
                    broadcastError(getString(R.string.error_no_playlist));
                }
                return;
            }
        }
        // The screens' play button names the current track: a paused one goes on where it was.
        if (state == State.Paused && prepared
                && (index == -1 || playlist != null && index == playlist.currentIndex())) {
            resume();
            return;
        }
        if (playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.selectIndex(index)) {
            // a tapped track starts the shuffled order, so every other track follows it once
            playlist.shuffle();
        }
        play(index);
    }

    /** Plays the track at index, or the current track (the first without one). */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index 9 in a 5-track list plays the current track, or track 0 when the
            // current index is invalid too.
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.itemAt(index);
        // The old player is released before the new one is made, so only one MediaPlayer exists at
        // a time and prepared is reset.
        releasePlayer();
        currentItem = item;
        playingFromCache = false;
        // An untitled track shows its URI as the now-playing text.
        setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
        // Sent before preparing, so screens switch tracks even if this one then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3", and a null
                // or empty folder opens "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed as soon as setDataSource has returned.
                fd.close();
            } else {
                String cached = cacheService != null && cacheService.isInCache(item.uri)
                        ? cacheService.getItemPath(item.uri) : "";
                // A path that is not an existing regular file, as when the cache lacks the track,
                // sends playback to the URL.
                playingFromCache = new File(cached).isFile();
                player.setDataSource(playingFromCache ? cached : item.uri);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_playing_track, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause tapped while preparing holds the track until play is tapped.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            if (playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
                // Reset only when the next track starts on its own, so a retry of the same track
                // keeps counting.
                retryCount = 0;
                play(playlist.currentIndex());
                return;
            }
        }
        // When there is no playlist, or it cannot advance, playback ends here.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: the first two errors of a remote track replay it with retryCount 1, then 2, and
        // the third error fails; assets never retry.
        if (currentItem != null && currentItem.isStreamable() && retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.currentIndex());
            // Returning true tells MediaPlayer the error is handled, so it does not also call
            // onCompletion.
            return true;
        }
        String title = currentItem != null ? currentItem.title : "";
        fail(getString(R.string.error_playing_track, title));
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        // The state is set to Stopped before the error goes out, so receivers of the error already
        // see it stopped.
        setState(State.Stopped);
        broadcastError(message);
    }

    private void pause() {
        if (player != null && (state == State.Playing || state == State.Preparing)) {
            // A preparing player has not started, so only the state changes, and onPrepared then
            // leaves the track unstarted.
            if (state == State.Playing) {
                player.pause();
            }
            setState(State.Paused);
        }
    }

    private void resume() {
        if (player != null && prepared) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        // prepared is cleared even when there is no player, so the getters report -1 until the
        // next onPrepared.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            // Broadcast only when the seek was issued; without a prepared player the call does
            // nothing.
            broadcast(intent);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so that the state travels with the playlist object.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes a loaded playlist when it is the one playing, or the one a PLAY waits for. A playlist
     * without tracks (the base that a manager expands) is not taken.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the posted runnable reaches this service even if instance
        // changes first.
        final AudioService service = instance;
        if (service != null && loaded != null && loaded.size() > 0) {
            // The managers report from their worker threads, whose loopers end with the intent:
            // the player is made on the main thread so that its callbacks arrive.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takePlaylist(Playlist loaded) {
        // First case: the awaited playlist arrives while resume is still on, so it becomes current
        // and the pending track plays.
        if (resumeEnabled && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            resumeEnabled = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        } else if (playlist != null && playlist.matches(loaded) && playlist != loaded) {
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            // When the current item is not in the new copy, the copy keeps its own current index.
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            loaded.playerState = state;
            setPlaylist(loaded);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing or about to: a track is being prepared or played. */
    boolean isActive() {
        return state == State.Preparing || state == State.Playing;
    }

    boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track plays from a URL rather than from the app's assets or the cache. */
    boolean isStreaming() {
        // False for assets, for cached files and for a stopped player; for example, a remote file
        // found in the cache reports false.
        return currentItem != null && currentItem.isStreamable() && !playingFromCache && state != State.Stopped;
    }

    int getPosition() {
        // -1 stands for no prepared player.
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are sequential play and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored when there is no playlist, since the mode is stored on the playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * The screens turn this off when the user hands over a playlist or picks a track, so a PLAY
     * still waiting for its playlist does not start over what the user chose.
     */
    void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
