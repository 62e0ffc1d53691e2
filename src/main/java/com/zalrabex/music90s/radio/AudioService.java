/*
 * Plays one Playlist with a single MediaPlayer and keeps the playlist's playerState in step with
 * its own. Commands arrive as start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) or through the
 * binder. play and start create and prepare the player, onPrepared starts it, and onCompletion
 * advances the playlist or stops. Every state change goes through setState, which broadcasts the
 * new state and text and runs a once-a-second position broadcast while playing. Playlist managers
 * on worker threads hand over reloaded playlists through the static instance, and the swap always
 * happens on the main thread.
 */
package com.zalrabex.music90s.radio;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Bound and started service that plays the current item of the playlist it was given. Every state
 * change is announced with local broadcasts (category DEFAULT) to the station activities.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION = "com.zalrabex.music90s.radio.audio.action.";
    private static final String BROADCAST = "com.zalrabex.music90s.radio.broadcast.";
    private static final String EXTRA = "com.zalrabex.music90s.radio.extra.";

    /** The running service, set in onCreate and cleared in onDestroy (main thread only). */
    private static volatile AudioService instance;

    /** Sent with every STATE_CHANGED broadcast; stations write 3. */
    public int playerType;

    /**
     * Bound to the main looper, so position updates and adopted playlists run on the same thread
     * as the service's lifecycle calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /** The item being played; null while stopped. */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while Playing; setState removes it and reposts
            // it, so at most one chain runs.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // An absent PLAYER_TYPE extra keeps the previous value.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart by the system, or an intent with no action is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            // Without TRACK_INDEX the index is -1, which play turns into the current or the first
            // item.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (action.equals(getPauseAction())) {
            // Pause is honored only while Playing; a request during Preparing is dropped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stopPlayback();
        } else if (action.equals(getNextAction())) {
            // next and previous return false when the playlist cannot move, which leaves the
            // current playback as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentItem());
            }
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.previous()) {
                start(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist item at index (an invalid index falls back to the current item, then to
     * the first). A paused item is resumed; an item already playing or preparing is left alone.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example with three items: index 5 falls back to a current index of 1; if that is
            // also invalid, to 0. An empty playlist fails the check below, and nothing plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // A known item that is Playing or Preparing is not restarted.
        if (isActive() && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            start(item);
        }
    }

    /** Starts a new player for item: assets open from the playlist folder, remote URIs prepare asynchronously. */
    private void start(AudioItem item) {
        // Only one MediaPlayer exists at a time; the old one is released before the new one is
        // built.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing must be set before preparing, because onPrepared starts the player only in
        // that state.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                // For folder "music" and uri "a.mp3" this opens the asset music/a.mp3; the
                // descriptor is closed right after setDataSource returns.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Remote items prepare asynchronously and report later through onPrepared; other items
            // prepare synchronously and then call onPrepared directly.
            if (item.isRemote()) {
                player.prepareAsync();
            } else {
                player.prepare();
                onPrepared(player);
            }
        } catch (Exception e) {
            // Any failure while opening or preparing, such as a missing asset, ends in fail().
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepare() may also report through the listener, so only the first call starts playback.
        if (mp == player && state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // next(AUTOMATIC) decides whether the playlist moves on; false stops the service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            start(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    /** Stops playback, then reports the failed item in an ERROR broadcast. */
    private void fail() {
        // The message is built before stopPlayback clears currentItem; otherwise it would name no
        // track.
        String message = getString(R.string.audio_error_playing, getNowPlayingText());
        stopPlayback();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /** Stops and releases the player. */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; clients still bound keep the service alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist so adopt and other holders of the playlist can read the
        // player state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Both broadcasts go out on every call, even when the state has not changed.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // Removing first prevents two updater chains when Playing is set twice in a row.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while there is a current track: preparing, playing or paused. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** The playback position in ms, or -1 when unknown. */
    public int getPosition() {
        // Only Playing and Paused read the player; in Preparing the player is not ready and in
        // Stopped it is null, so -1 is returned.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** The current item's title, empty when stopped. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /** The item being played; while stopped the playlist's current item, or AudioItem.empty(). */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        // Falls back to the playlist's current item, so a stopped screen can still show what PLAY
        // without an index would start.
        return playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentItem() : AudioItem.empty();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto play on, a playlist given while stopped starts playing its current item. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && isStopped()) {
            play(-1);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called by the playlist managers (worker thread) after loading a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    /** Called by the playlist managers (worker thread) after expanding a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * On the main thread, the running service replaces its playlist with a reloaded one of the
     * same id, keeping the current item's index (found by uri), the player state and the
     * repeat and shuffle modes.
     */
    private static void adopt(final Playlist loaded) {
        // Read once on the worker thread; the posted runnable then checks that this same service
        // is still the running one.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(() -> {
            Playlist current = service.playlist;
            // Only a different object for the same playlist is adopted; an unrelated playlist or
            // the identical object is ignored.
            if (instance != service || current == null || current == loaded || !current.isSameAs(loaded)) {
                return;
            }
            // The current item is matched by uri, not by index; if it is missing from the reloaded
            // list, loaded keeps its own current index.
            int index = loaded.indexOfUri(service.getCurrentItem().uri);
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            // State and the repeat and shuffle modes carry over, so playback continues on the new
            // list; the player itself is not restarted.
            loaded.playerState = service.state;
            loaded.repeatMode = current.repeatMode;
            loaded.shuffleMode = current.shuffleMode;
            service.playlist = loaded;
        });
    }
}
