/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, with an AudioCacheService for downloaded copies. The playlist is built directly
 * from resource arrays, or it is loaded, expanded and saved by Radio77482_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver; that receiver swaps the
 * playlist field, keeps the current shuffle and repeat modes, merges the service's current track
 * and refreshes the adapter. AudioServiceReceiver turns playback broadcasts into button, time,
 * seek bar and title updates, but only while the service holds this playlist. Track context menus
 * open a track info dialog filled by background tasks, assign ringtones after two permission
 * stages, share text, or drive cache downloads. Binding and receiver registration happen in
 * onStart and are undone in onStop.
 */
package com.zalrabex.music90s.radio;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The adapter calls back into onTrackClick and onCreateTrackContextMenu, and the play, pause and
 * stop buttons call onClick, so this one object is the listener for all three interfaces.
 */
public class Radio77482 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * A static helper shared by every instance; isParentReachable uses it to check whether the
     * parent screen can be reached with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Dialog id for the filled track info dialog; showTrackInfo shows it after the data is ready,
     * onCreateDialog inflates its view once, and onPrepareDialog fills the rows each time it is
     * shown.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; onPrepareDialog starts the metadata fetch
     * for pendingItem when it is shown, and cancelling it cancels currentTask.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // Inner classes
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services this task reads. It must be assigned before
         * execute, because doInBackground dereferences it with no null check, and it is read on
         * the worker thread and again on the UI thread in onPostExecute.
         */
        Radio77482 activity;

        /**
         * Walks every playlist item and reconciles the cache service's record with the files on
         * disk and with the player's state. It returns Boolean.TRUE when any entry changed in a
         * way the rows should redraw. With the audio service bound it also syncs playing, paused
         * and stopped states and starts queued downloads; without it, only the cached flag and the
         * DOWNLOADED state are checked.
         */
        @Override protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                // connected gates every file check below, while wifi, taken from
                // isDownloadAllowed, only gates starting queued downloads.
                boolean connected = NetworkState.isConnected();
                boolean wifi = NetworkState.isDownloadAllowed();
                boolean isCurrentPlaylist = false;
                AudioItem currentItem = null;

                // Is this the current playlist?
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem becomes
                    // AudioItem.empty() instead of null, so the per-item isSameAs comparison
                    // always receives an item, and the current-item block further down is skipped.
                    isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // Check each playlist item
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk between items; entries already changed keep their new flags and
                    // states.
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String path = playlistItem.uri;
                            // Worked out once per item and reused both by the PLAYING/STREAMING
                            // reset and by the current-item block.
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            boolean updateView = false;

                            // Does this item exist in the cache?
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(path);
                                if (item.cached) {
                                    // Verify the existence of the file
                                    if (!(connected && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        updateView = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item without the cached flag is promoted to
                                    // cached when the file is verified, and otherwise reset to
                                    // NONE; either way the row is redrawn.
                                    if (connected && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }

                                // The state is read from the CacheItem fetched at the start of
                                // this item's checks, so it reflects that entry as it was fetched.
                                CacheItem.CacheState trueState = item.state;
                                // Queued downloads start only while downloads are allowed and only
                                // for downloadable, non-live items; starting one does not request
                                // a redraw on its own.
                                if (wifi && trueState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(
                                                playlistItem.uri);
                                    }
                                } else if (trueState == CacheItem.CacheState.PLAYING ||
                                        trueState == CacheItem.CacheState.STREAMING)
                                {
                                    // If we're not playing this item anymore, set it to STOPPED
                                    if (!isCurrentPlaylist ||
                                            !(isCurrentItem))
                                    {
                                        // An entry left as PLAYING or STREAMING for an item the
                                        // service is not on any more is reset to STOPPED, for
                                        // example after the service switched to another playlist
                                        // or another track.
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.STOPPED);
                                        updateView = true;
                                    }
                                }
                            }

                            // Is this the currently playing item?
                            if (isCurrentPlaylist && isCurrentItem) {
                                // For the service's current item, the status follows the player:
                                // STREAMING or PLAYING by isStreaming, PAUSED when paused. A
                                // stopped player leaves the status alone here. This block runs
                                // whether or not the path had a cache entry.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updateView = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }

                            // One changed item makes the whole result true, because the redraw in
                            // onPostExecute covers the entire list.
                            if (updateView) {
                                result = true;
                            }
                        }
                    }
                } else {
                    // Check the cached status of each playlist item
                    int itemCount = activity.playlist.size();
                    // Fallback when no audio service is bound: only the cached flag and the
                    // DOWNLOADED promotion are reconciled, with the same offline rule; playback
                    // states and queued downloads are left as they are.
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String path = playlistItem.uri;

                            // Does this item exist in the cache?
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(path);
                                if (item.cached) {
                                    // Verify the existence of the file
                                    if (!(connected && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return result;
        }

        /**
         * Runs on the UI thread with the Boolean from doInBackground and redraws all rows through
         * notifyDataSetChanged when something changed.
         */
        @Override protected final void onPostExecute(Object result) {
            // This may run after we've been cancelled, so check for that
            Boolean changed = (Boolean)result;
            // doInBackground always returns a Boolean, so the unboxing here never meets null; the
            // cancelled check keeps a late result from touching the list after onStop cancelled
            // the task.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Cancellation adds no work of its own, so a cancelled run never refreshes the adapter.
         */
        @Override protected final void onCancelled() {
        }

    }


    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
     * ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }

    }


    /**
     * Receives the results of the requests sent by loadPlaylist, expandPlaylist and savePlaylist.
     * LOADED and EXPANDED swap in the manager's current playlist, NOT_LOADED falls back to
     * expanding the resource playlist, and an ERROR carrying ERROR_EXPANDING turns the refresh
     * spinner off.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED: the order is read modes from the old playlist, replace it, restore the
            // modes, merge with the service, refresh the list, save, then update the playback
            // controls.
            if ("com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine whether the service is using this playlist
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // autoPlay above is computed against the old playlist, before the field is
                // replaced below. Moved after that assignment, it would compare the new playlist
                // with itself. The current repeat mode is kept when a playlist arrives.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                // getShuffleMode prefers the old playlist's mode, so it must be read while the
                // field still holds the old playlist.
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                // Update the local playlist
                Playlist newPlaylist = Radio77482_PlaylistManager.getCurrentPlaylist();
                // If the manager has no current playlist, nothing is replaced and the old list and
                // controls stay as they were.
                if (newPlaylist != null) {

                    // Restore the locally saved playlist settings
                    playlist = newPlaylist;
                    // The loaded file's repeat and shuffle modes are overwritten by the ones in
                    // use before the load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging before the adapter refresh means the adapter receives a playlist
                    // that already carries the service's current track index.
                    mergeServicePlaylist(playlist);

                    // Besides setting the adapter's data, this restores the saved scroll position
                    // and may start a pending autoplay.
                    refreshPlaylistAdapter();

                    // Save the configuration
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update play/pause icon and show current track
                    updatePlaybackUi();

                    // Restart blinker if we're paused
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // The time label blinks while paused; the blinker is restarted here
                        // because the playlist object was replaced under a paused player.
                        startBlinking();
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing is saved at our specified location, so expand the
                //  default playlist
                expandPlaylist();

            } else if ("com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Determine whether the service is using this playlist
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // EXPANDED follows the same steps as LOADED, but does not save and does not
                // refresh the playback controls.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                // Update the local playlist
                Playlist newPlaylist = Radio77482_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // Restore the locally saved playlist settings
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after an expansion result.
                stopRefreshing();

            } else if (!"com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast without the STATUS extra is ignored.
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException when the string names no
                    // PlaylistStatus constant, so the manager must send an exact constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only ERROR_EXPANDING is acted on; the other statuses leave the UI
                        // unchanged.
                        case ERROR_EXPANDING:
                            // Turn off any refresh action item
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


    /**
     * Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR, and unregistered in onStop, so the controls are only updated while
     * the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only update the UI for our own playlist
            if (!isPlaylistPlaying()) {
                // When the service holds another playlist, the whole broadcast is dropped,
                // including the list redraw at the end of STATE_CHANGED.
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and name a PlaybackState constant; Enum.valueOf
                // throws for null or an unknown name.
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops the blink and zeroes the seek bar
                    // and time before the new track has a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title only when it is not already the no-track text, so a
                    // "no track" message survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            // We were in the middle of a track, so remove any status message
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi sets the time from the service and restarts
                    // progressUpdater, which then ticks every second while playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label; Playing and
                    // Preparing stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate; redrawing on every state change lets each row's
                // indicator follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is formatted with TimeFormatter in both branches; the seek bar
                // moves only if resetProgress has already looked it up, since it is the only place
                // that field is assigned.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text shows the no-track string instead of a blank title.
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // With the service stopped after a track, a non-empty title is replaced by "":
                    // for example, statusText "Listening to X" and a broadcast "Song" give an
                    // empty title.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        // We were in the middle of a track, so remove this title
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Display the error in the "Now Playing" text
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                // The error message replaces the now-playing title; a missing message leaves the
                // title unchanged. TRACK_CHANGED matches no branch here.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    // Fields
    int stationId = -1;

    /**
     * Set in onCreate from R.id.recycler and dereferenced without null checks in playTrack,
     * onClick and the receivers.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last non-default toolbar swatch, also used as the music controls' background in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * True when the playlist goes through the manager service rather than being built in memory;
     * it gates the save in onStop and the reload in onRestart and is kept across recreation.
     */
    private boolean expandablePlaylist;
    /**
     * When true, track 0 is played once both the service and the playlist are available; onCreate
     * resets it to false and each autoplay attempt clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Index from the AutoPlayTrack extra on a fresh start; whichever of onServiceConnected and
     * refreshPlaylistAdapter first sees both the service and the playlist consumes it and resets
     * it to -1.
     */
    private int autoPlayIndex = -1;
    private boolean retainingConfig;

    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it and it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; saved across recreation, and while set onCreate
     * loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in the track info dialog, read from the live view in
     * onSaveInstanceState and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by fillTrackInfo and saved in the instance state so
     * the dialog can be rebuilt after recreation; fillTrackInfo always sets artist, album and year
     * to "".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as the GettingTrackInfo parcelable so a recreated
     * activity restarts the fetch when the progress dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;

    // Used to see if we got the same bad HTML page twice in a row
    volatile String lastBadHtml;

    /**
     * The refresh action item; null until onCreateOptionsMenu runs and null again when the menu
     * drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * The playlist shown in the list; it can become the same object as the service's playlist in
     * onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Context action (1 ringtone, 2 notification, 3 alarm) and row position waiting on a
     * permission result; -1 in both means nothing is pending, and the two are always reset
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when playbackConnection connects; onServiceDisconnected only clears serviceBound, so the
     * reference stays set until onDestroy nulls it.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect; it decides
     * whether onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
     * while the connection is still pending; onStop clears it with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Non-null means the receiver is registered with localBroadcastManager; onStart registers only
     * when it is null and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects; when it is null, the context actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio77482.CacheSyncTask cacheTask;
    private PendingLoader cacheSession;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * View of the track info dialog, inflated once in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    // Play/pause and seek buttons and status labels
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById; trackTitleView and seekBar are nulled in
     * onStop so the next use looks them up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors; applyThemeColor replaces both once the theme or toolbar swatch is known.
     */
    private int currentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; the three sound entries start disabled and sharing
     * starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post dialog work; showTrackInfo and onPrepareDialog post through it so the dialog
     * calls run after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Last title passed to setTrackTitle, kept even when the view is missing; it is compared with
     * the no-track string and saved across recreation.
     */
    private String statusText;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect, takes the service from the ServiceBinder, refreshes the controls, reconciles the
     * activity's playlist with the service's, then runs any pending autoplay.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the play/pause indicators
            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that is the same as ours, the
            // activity adopts the service's object so both share one current index and state; if
            // the service's playlist is empty or null, ours is handed over. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                // If the service already has a playlist, use its copy when it's the same one;
                //  otherwise give it ours
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist of size 0 counts as no playlist at all.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // If we have a scheduled AutoPlay item index, play it now
                if (autoPlayIndex >= 0) {
                    // An explicit autoplay index wins over pendingAutoPlay, and the return skips
                    // the track-0 fallback. Both are only tried when a playlist exists; otherwise
                    // refreshPlaylistAdapter handles them later.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    /**
     * On connect, sets the cache service's current data file and preloads this screen's cache
     * file, in that order.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77482_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }

    };

    /**
     * BlinkController runs this Runnable on each tick; startBlinking and stopBlinking start and
     * stop it.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The label is set from blinkVisible before the flag flips, so successive ticks
                // alternate between shown and hidden.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE :
                        View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Reads the player position and updates the seek bar and time text, then reposts itself after
     * 1000 ms only while the service is playing, so the first tick that finds the player not
     * playing ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the media player's current position
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none; the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // When there is a seek bar, the repost goes through it; otherwise the time
                    // label is used.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // Get the media player's current position
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Builds "title (album, artist, year)" from whichever tags are non-empty, adds the address for
     * remote items and wraps it in the listening_to string. For example title "Song", artist
     * "Band", year "1995" and no album give "Song (Band, 1995)"; with no title, the uri alone is
     * used.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // We have a title from a tag, so show it
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Commas only go between tags that are present: album and year without artist give
                // "Song (Album, 1995)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = itemTitle + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                } else {
                    // There's no album, artist or year, so just show the title
                    title = itemTitle;
                }

                // Append the item's address if it has one to share
                if (item.isRemote()) {
                    // A remote item's uri follows the title after one space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // There's no title, so just use the filename
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // getString substitutes the built title into the listening_to format resource.
        return getString(R.string.listening_to, title);
    }

    /**
     * Clears the task and pending fields at once on the calling thread, then posts the dialog work
     * so it runs through the handler even when a background task callback calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        // The posted work removes the progress dialog before showing the filled one, so the two
        // dialogs never stack.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // Clean up task indicator's dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    // Show track info
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that let callback objects reach the private showTrackInfo and reset the
     * task, pending item and scroll fields.
     */
    static void showLiveTrackInfo(Radio77482 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77482 radio) {
        radio.currentTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77482 radio) {
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio77482 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from the item and the fetched stream info.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String trackInfo;
        // info is compared by reference with TrackInfo2.empty(); both that and null give the
        // title-only form.
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status means online. Each statistic then goes on its own line: status,
            // current and unique listeners, peak, maximum, bitrate. For example currentListeners
            // 12 and uniqueListeners 10 fill metadata_current_listeners with 12 and 10.
            trackInfo = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            trackInfo += newLine;
            trackInfo += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            trackInfo += newLine;
            trackInfo += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners));
            trackInfo += newLine;
            trackInfo += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners));
            trackInfo += newLine;
            trackInfo += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfo = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those three rows;
        // only the stream text and description can show.
        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Requires a bound cache service and a non-empty name, then resolves the path through
     * getFilePath and checks the file on the calling thread, which is the worker thread when
     * CacheSyncTask calls it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url or one equal to lastBadHtml, which onCreate restores from the saved
     * state.
     */
    private boolean isNewTrackInfo(String url) {
        // Not new if it's the same bad HTML that we got last time
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument; back
     * or touching outside goes to cancelListener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; setText on the reused Toast replaces what is on
            // screen.
            if (toast == null) {
                toast = Toast.makeText(Radio77482.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Writes the mode to our playlist, to the service's playlist (possibly the same object) and to
     * PLAYLIST_MODE in the audio preferences. A null message, as the menu passes, changes the mode
     * without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously on the UI thread before the toast shows.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editPrefs = preferences.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", shuffleMode.name());
                editPrefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same steps as setShuffleMode, but the service gets the mode through setRepeatMode instead of
     * a field on its playlist, and the preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Passed to the service first so a track ending right now already uses the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editPrefs = preferences.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", repeatMode.name());
                editPrefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. Callers have
     * already assigned newPlaylist to the playlist field, so the matches check compares the
     * service's playlist with the new one.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before any comparison between the two playlists.
                Playlist.prepare();
                // When the service's playlist matches, no index search is needed and only the
                // player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // When the service plays a different playlist, the method returns without
                    // handing over newPlaylist, so the service keeps its own.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service has the current track index, so try to use that
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it is set and its item is still the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        // Different items at the service playlist's position, so search
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Find the updated item by path or title
                            trackIndex = newPlaylist.indexOf(item);
                            // The item is looked up first as an object and then by uri. For
                            // example, if the service is at index 4 but the reloaded list moved
                            // that track to 6, indexOf returns 6.
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so saveListState can store it for the new playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // Associate the new playlist with the service
            audioService.setPlaylist(newPlaylist);
            // Reached with or without a service playlist; only the early return above skips the
            // hand-over.
            audioService.playerType = 3;
        }
    }

    /**
     * Lazily looks up the two buttons and shows exactly one of them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing and the service holds our playlist; in every
        // other case the play button shows.
        boolean visible = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinker and leaves the time label visible; with the label not yet looked up,
     * nothing is changed.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * BlinkController.start is called on every state change to Paused, including repeats.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * The only place seekBar is looked up, so the seek bar stays null until a stop broadcast calls
     * this.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Lazily looks up the time label and sets the text; with no such view in the layout, the text
     * is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so comparisons and the saved state follow the
     * last requested title even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Tints the controls and texts with one color, then works out an accent color for
     * secondaryColor.
     */
    private void applyThemeColor(int color) {
        // -1 means take the text color of the toolbar theme; without that theme attribute,
        // currentColor keeps its old value.
        if (color == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                currentColor = color;
            }
        } else {
            currentColor = color;
        }

        // secondaryColor falls back to currentColor when the toolbar theme attribute is missing.
        secondaryColor = currentColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), currentColor);
        }

        // Color the view elements
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(currentColor);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(currentColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preference file shared with any code that opens the same name; it holds the shuffle
     * and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the playlist's mode first, then the service's, and SEQUENTIAL only when neither
     * exists; the saved preference is not read here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the listIndex saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listFirst = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listFirst);
            }
        }
    }

    /**
     * Writes listIndex, playerState and currentTrack, and saves nothing before layoutManager
     * exists. NO_POSITION (-1) is stored as 0. playlist.playerState must be non-null whenever a playlist
     * exists.
     */
    private void saveListState() {
        int firstIndex = 0;
        if (layoutManager != null) {
            // Stores the first fully visible row, so a partly scrolled top row is skipped and the
            // list later reopens at the next complete row.
            firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editPrefs = preferences.edit();
                if (editPrefs != null) {
                    editPrefs.putInt("listIndex", firstIndex);

                    // Save the playlist state
                    if (playlist != null) {
                        editPrefs.putString("playerState", playlist.playerState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editPrefs.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sends LOAD to the manager with the file name and a maximum age in milliseconds; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist into memory
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77482.PlaylistManager.action.LOAD",
                null, this, Radio77482_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77482_playlist.json");
        // Callers pass 86400000, which is 24 hours, or 0 when the saved list should count as
        // expired.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * From API 23, asks Settings.System.canWrite; older versions have no runtime check, so the
     * result is always true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the
     * position holds an item, that the item is not a live stream and that the device can take the
     * requested type; then it starts SetRingtoneService. Each failed check shows a long toast
     * instead.
     */
    private void setAudioAsType(int pos, int type) {
        if (isExternalStorageMounted()) {
            // Get the currently selected AudioItem
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio77482.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a telephony radio, while notification and alarm sounds
                        // can be set on devices without one.
                        if (isGsmPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio77482.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio77482.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio77482.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    /**
     * Records the pending action, then explains and, on OK, opens the system write-settings screen
     * for this package; the result returns to onActivityResult under code 50. The negative button
     * or cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pos) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = pos;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings
                                    .ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri points the settings screen at this app's own entry.
                            intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                            startActivityForResult(intent, 50);
                            break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }

        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Second permission stage, for writing external storage. If it is already granted the action
     * runs at once; otherwise the request code comes back through onRequestPermissionsResult,
     * which uses pendingRequestIndex.
     */
    private void setAudioWithPermission(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = pos;
        // The rationale dialog is shown only when the platform says an explanation is due, usually
        // after an earlier refusal.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the pendingRequestCode field, which still holds the
                                    // code stored at the start of this method.
                                    ActivityCompat.requestPermissions(Radio77482.this,
                                            new String[] { Manifest.permission
                                            .WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                                .OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }

                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the context
                // menu group ids.
                case 1:
                    setAudioAsType(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsType(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsType(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the synchronous path, like the other permission paths.
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }


    /**
     * Moves the local current index first, then gives the service the playlist and starts it with
     * the play action and TRACK_INDEX. When there is no adapter, no item or no service, only the
     * local index changes.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Send the audioService a play message and the item index to play
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Adapter positions are used as playlist indexes, so the adapter must show the same
        // playlist.
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Create the Intent, and set the track index it should play
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);

            // Play the specified track
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi, which fetches the title only
            // when that view is null, take the new track's title from the service.
            trackTitleView = null;
            // When not yet bound, binding with the same play intent triggers onServiceConnected,
            // which refreshes the controls; when bound, they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Installs a named, empty-built playlist as the manager's current playlist, then asks the
     * manager to expand the resource arrays into it and save to the playlist file. Repeat starts
     * OFF and shuffle keeps its current mode; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Start the PlaylistManager expansion
        Intent expandIntent = new Intent(
                "com.zalrabex.music90s.radio.Radio77482.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77482_PlaylistManager.class);

        // Create and set the playlist in memory before saving it
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio77482/radio_playlist_406541_432666_77482";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The manager's current playlist is set before the EXPAND request is sent.
        Radio77482_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77482_track_files);
        expandIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77482_track_titles);
        expandIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77482_track_descriptions);
        expandIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77482_track_types);
        expandIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77482_playlist.json");
        expandIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // SAVE_AFTER_EXPANDING is true, so the EXPANDED handler does not save again.
        startService(expandIntent);

        // Turn on any action item spinner
        startRefreshing();
    }

    /**
     * Builds the adapter once, with this activity as both listeners, and later only swaps its
     * playlist; then it restores the scroll position and handles autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Update the UI with the playlist
        if (recyclerView.getAdapter() == null) {
            // Rows use the audio_list_row_radio77482 layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio77482));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the old track item scroll position
        restoreScrollPosition();

        // Handle playlist auto-playing
        if (playlist != null && audioService != null) {
            // The explicit index plays only when the service is stopped, or paused on another
            // playlist; if the service is playing anything, the index is dropped. For example,
            // with another station playing, autoPlayIndex goes back to -1 and nothing starts.
            if (autoPlayIndex >= 0) {
                boolean serviceMatches =
                        playlist.isSameAs(audioService.getPlaylist());
                // Play the specified track if we're not already playing the right one
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                        !serviceMatches))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // pendingAutoPlay is already false on this return, so nothing is left to clear.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean serviceMatches =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                        !serviceMatches))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Expands the refresh action view when the menu item exists, otherwise records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view and cancels any deferred start.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only acts when the service holds our playlist, so another playlist's state never reaches
     * these controls.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {

            if (audioService.isActive()) {
                // The title is fetched only while the title view is unset, which happens after
                // onStop or playTrack cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // removeCallbacks first, so repeated calls keep a single tick pending instead
                    // of several.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the in-memory playlist to the manager, then starts SAVE for the playlist file; the
     * PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.zalrabex.music90s.radio.Radio77482.PlaylistManager.action.SAVE", null, this,
                Radio77482_PlaylistManager.class);
        saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77482_playlist.json");

        // Update the manager's copy before saving
        Radio77482_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager's copy is set first so the service saves this playlist object.
        startService(saveIntent);
    }

    /**
     * Negative indexes return before anything plays.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Treats any phone type other than NONE as a phone, and also returns true when no
     * TelephonyManager is available.
     */
    private boolean isGsmPhone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means the device has no telephony radio.
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row position, which onContextItemSelected reads back. An
     * invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);

                // Track info is offered only when the position holds an item; otherwise a generic
                // header is used.
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the feature flag and a telephony radio.
            if (ringtoneEnabled) {
                if (isGsmPhone()) {
                    menu.add(1, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title used by the analytics calls elsewhere in this class.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static activityHelper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings request from requestWriteSettingsPermission. Once write access
     * is granted, the pending action goes on to the storage permission stage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go straight to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Enabled
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                // User did NOT allow
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls, and the shuffle and repeat indicators, by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands over our playlist and starts at its current index, or at 0
                    // with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Create the Intent, and set the track index it should play
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

                    // Play the specified track
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds our playlist; otherwise
                // only the local current index moves and the rows redraw, and nothing plays.
                if (isPlaylistPlaying()) {
                    // Tell our service to go to the previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Tell our local playlist to go to the previous song
                    if (playlist != null) {
                        playlist.previous();

                        // Update the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    // Tell our service to go to the next track
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Tell our local playlist to go to the next song
                    if (playlist != null) {
                        // MANUAL is the advance reason passed for a user-pressed next.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context actions by group id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        // Group ids match onCreateTrackContextMenu and the item id is the list position. -1 is left to
        // the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Info stores the item as pendingItem and shows the progress dialog, whose
                // onPrepareDialog starts the fetch.
                case 6:
                    // Show track info for the selected track
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            pendingItem = trackInfoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // The three sound actions pass two gates: write-settings access first, through the
                // system screen, then the storage permission inside setAudioWithPermission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the item's now-playing text as plain text through the system chooser.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem sharingItem = playlist.getItem(position);
                            if (sharingItem != null) {
                                String text = getNowPlayingText(sharingItem);
                                // An empty text falls back to listening_to with the station name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Download-then-play: builds a play intent for AudioService carrying the track
                // index, playlist id, manager prefix, title and a PendingIntent that reloads the
                // playlist file, wraps it in a PendingIntent, and gives it to the cache service to
                // fire after the download.
                case 11: {
                    // Download the item and play it when the download completes
                    if (playlist != null) {
                        AudioItem cachingItem = playlist.getItem(position);
                        if (cachingItem != null && cachingItem.isDownloadable() && !cachingItem.type.isLiveStream()) {
                            // Separate IdGenerator request codes keep this PendingIntent and the
                            // reload one from matching each other or earlier ones.
                            int id = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = cachingItem.title;

                            Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                                    null, Radio77482.this, AudioService.class);
                            downloadIntent.putExtra(
                                    "com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                                            position);
                            downloadIntent.putExtra(
                                    "com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                downloadIntent.putExtra(
                                        "com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                            }
                            downloadIntent.putExtra(
                                    "com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio77482_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE",
                                        itemTitle);
                            }
                            // The reload intent targets the same playlist file the activity loads
                            // and saves.
                            Intent loadIntent =
                                    Radio77482_PlaylistManager.createLoadIntent(this,
                                    "Radio77482_playlist.json");
                            downloadIntent.putExtra(
                                    "com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                    IdGenerator.nextId(), loadIntent, 0));

                            // A null PendingIntent stops the download and shows an error toast.
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, downloadIntent, 0);
                            if (pendingIntent != null) {
                                // Unbound, the same request is sent as a DOWNLOAD intent carrying
                                // the AUTOPLAY flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(cachingItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    // The cache service isn't bound, so start it with the request
                                    Intent downloadServiceIntent =
                                            new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                    downloadServiceIntent.putExtra(
                                            "com.zalrabex.music90s.radio.extra.FROM_URI",
                                                    cachingItem.uri);
                                    downloadServiceIntent.putExtra(
                                            "com.zalrabex.music90s.radio.extra.AUTOPLAY",
                                                    true);
                                    downloadServiceIntent.putExtra(
                                            "com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                    startService(downloadServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download without playing: a direct downloadFile call when bound, otherwise a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    // Download the item without playing it
                    if (playlist != null) {
                        AudioItem cachingItem = playlist.getItem(position);
                        if (cachingItem != null && cachingItem.isDownloadable() && !cachingItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadServiceIntent =
                                        new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra(
                                        "com.zalrabex.music90s.radio.extra.FROM_URI", cachingItem.uri);
                                downloadServiceIntent.putExtra(
                                        "com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(downloadServiceIntent);
                            } else {
                                audioCacheService.downloadFile(cachingItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; with it unbound, nothing
                // happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cachingItem = playlist.getItem(position);
                        if (cachingItem != null) {
                            audioCacheService.cancelDownload(cachingItem.uri);
                        }
                    }
                    break;
                }
                // Both ids start playback of the row.
                case 14:
                case 15: {
                    // Start playing the selected track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause is sent only when the row is the current track of our playlist in the
                // service.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (serviceMatches) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (serviceMatches) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track of our playlist, playback stops before the cache size is
                // set to 0; for other rows only the size is reset, and only when the cache service
                // is bound.
                case 18: {
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (serviceMatches) {
                            // Stop the player before clearing the item
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                // playlist.getUri(position) gives the cache key, the same uri the
                                // other actions use.
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly when bound, otherwise through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem cachingItem = playlist.getItem(position);
                        if (cachingItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteServiceIntent =
                                        new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteServiceIntent.putExtra(
                                        "com.zalrabex.music90s.radio.extra.FROM_URI", cachingItem.uri);
                                startService(deleteServiceIntent);
                            } else {
                                audioCacheService.deleteFile(cachingItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and list, restores saved state, then picks a playlist source: load
     * through the manager, build from resources, or wait for the manager's current work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Connect our activity to the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77482_activity_title);

        // Set up the radio control buttons
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; NO_ID keeps the inflated layout's own
        // id.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View radioControls = musicControlsStub.inflate();
            if (radioControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Wire up the controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio77482.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio77482.this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio77482.this);
        }

        // Initialize the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since it is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the default station index from StationNames is used.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo;
        // Restores every key written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // The fetch counts as in progress when the dialog was showing or an item was still
            // pending.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandablePlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Autoplay is taken only on a fresh start, so recreation after rotation does not replay
        // the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so only an explicit autoplay index can start playback from this screen.
        pendingAutoPlay = false;
        // With the manager idle, an expandable playlist is loaded through it; otherwise the
        // playlist is built in memory at once.
        if (!Radio77482_PlaylistManager.isLoadingOrExpanding(this)) {
            expandablePlaylist = Playlist.isExpandable(this, R.array.Radio77482_track_types,
                    R.array.Radio77482_track_files);
            if (expandablePlaylist) {
                // Turn on any standard refresh spinner
                needRefreshAction = true;

                // Expire the list immediately if we're showing or getting track info
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Create a playlist in memory from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio77482/radio_playlist_406541_432666_77482";
                builder = builder.addTracks(this,
                        R.array.Radio77482_track_files,
                        R.array.Radio77482_track_titles,
                        R.array.Radio77482_track_descriptions,
                        R.array.Radio77482_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // The built playlist is used directly and never goes through the manager.
                playlist = builder.build();

                // Let the adapter show the new playlist data
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist is being loaded
            if (savedInstanceState == null) {
                // While the manager is busy, the flags are worked out only on a fresh start; a
                // recreated activity keeps its saved values.
                needRefreshAction = expandablePlaylist = Playlist.isExpandable(this, R.array.Radio77482_track_types,
                        R.array.Radio77482_track_files);
            }
            // A running expansion turns the spinner on, deferred until the menu exists.
            if (Radio77482_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the text color of the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Builds the two dialogs once; their content is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a recreated activity does not reopen a
            // closed dialog.
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
                break;
            }
            // Cancelling the progress dialog cancels the fetch and removes the dialog, but only
            // when a task is running.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Inflates the list menu, keeps or removes the share and refresh items, and replays a deferred
     * spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing enabled, the share item is shown on the toolbar when there is room, with
        // the share icon.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh item; otherwise refreshMenuItem is null so
        // the spinner calls do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Turn on any action item spinner
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the running fetch and drops the service reference before destruction.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true; the rest fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so
                // restoreScrollPosition can return to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text plus a remote uri, then our
            // playlist's current item, then the station name.
            case R.id.share: {
                String text = "";
                // This branch uses the service's active track even when the service holds another
                // playlist.
                if (audioService != null && audioService.isActive()) {
                    String broadcastText =
                            audioService.getNowPlayingText();
                    if (broadcastText != null && broadcastText.length() > 0 &&
                            !broadcastText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, broadcastText);
                    }

                    // The uri follows the text after a space; when the text is empty, the uri
                    // alone is shared.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only used when the playlist has a current index.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                // Otherwise use the app's name
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent to the service whichever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        // onRetainCustomNonConfigurationInstance sets retainingConfig during a configuration
        // change; it is cleared here.
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog: fills the info dialog from the saved fields, or starts the fetch
     * for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Rows are filled only while showingTrackInfo is set and the view was inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row (artist, album, year, stream info, description) shows its
                    // heading, divider and text when the value is non-empty, and hides all three
                    // as GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams use StreamInfoTask2 unless the url matches the last bad response;
                // assets are read by MetadataLoader; other items use StreamInfoTask. Each task's
                // callback is built from this activity and the item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A url equal to lastBadHtml skips the request and shows the dialog with
                        // empty info.
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio77482$15(this, item));
                            currentTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            // Same bad response as last time, so show what the item has
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        // For assets, the path is prefixed with the playlist folder: folder
                        // "music" and uri "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            // Read the metadata from the asset file
                            MetadataLoader loader = new MetadataLoader(new Radio77482$16(this, item));
                            currentTask = loader;
                            try {
                                String fileName = item.uri;
                                String assetDirectory = playlist != null ? playlist.folder : null;
                                if (assetDirectory != null && !"".equals(assetDirectory)) {
                                    fileName = assetDirectory + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch clears the fetch state and posts a
                                // fallback.
                                loader.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                // Posted through the handler, so this happens after the current
                                // prepare call returns.
                                if (handler != null) {
                                    handler.post(new Radio77482$17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio77482$16(this, item));
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after the fetch was cleared, a runnable is
                    // posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new Radio77482$18(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For codes 1 to 3, a granted result runs setAudioAsType with the stored row; an empty
     * grantResults array means the request was cancelled and nothing runs.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[],
            int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsType(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsType(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsType(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Only expandable playlists react when the activity comes back from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (expandablePlaylist) {
            AdManager.refresh();

            // Determine the playlist loading status
            PlaylistStatus status = Radio77482_PlaylistManager.getStatus(this);
            // An EXPANDED status re-runs the expansion and skips the reload.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // A SAVED status reloads with a 24-hour maximum age; other statuses do nothing.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the restore in onCreate; GettingTrackInfo is written only while a fetch is
     * pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Store whether we're showing track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If we're showing track info, save its scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view, so it is current even if the
            // user scrolled after the dialog opened.
            View scrollViewSource = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewSource != null) {
                trackInfoScrollY = scrollViewSource.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Store the track info dialog elements
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", expandablePlaylist);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once, registers the three receivers when not already registered,
     * then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBindRequested) {
            // The START action with PLAYER_TYPE 3 binds with BIND_AUTO_CREATE; onServiceConnected
            // finishes the setup.
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.zalrabex.music90s.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register to receive results from the audio service
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers use the local broadcast manager, so only broadcasts sent inside this app
            // arrive.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register to receive results from the ringtone service
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register to receive results from the playlist manager service
            IntentFilter filter = new IntentFilter(
                    "com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the player buttons
        updatePlaybackUi();
    }

    /**
     * Saves, cancels the cache sync, unbinds, unregisters the receivers and drops the cached
     * views, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding.
        if (expandablePlaylist && !Radio77482_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache synchronization task
        if (cacheTask != null) {
            // cancel(true) may interrupt the worker, and onPostExecute's isCancelled check then
            // skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from our service (but don't stop it, otherwise we'll
        //  stop the playback)
        if (serviceBound) {
            // Unbinding does not stop a service that was also started, so playback goes on in the
            // background.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so the next updatePlaybackUi fetches the title again and the next stop looks up
        // the seek bar again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and drops any deferred start, so a later menu rebuild does not
        // restart it.
        stopRefreshing();
    }

    /**
     * Colors the controls' background with the toolbar swatch and tints the buttons and texts with
     * the title color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        // A swatch of -1 leaves the background as it is.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        // A title color of -1 makes applyThemeColor take the toolbar theme's text color.
        applyThemeColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the base activity to install the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
