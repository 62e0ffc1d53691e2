/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService whose local broadcasts keep the title, time, seek
 * bar and buttons in step. The playlist is either built directly from resource arrays in onCreate
 * or, when expandable, obtained from Radio165829_PlaylistManager through LOAD, EXPAND and SAVE
 * service intents; the manager answers with PLAYLIST_* broadcasts that replace the playlist field
 * and hand it to the service. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so audioService and the view fields may be null at other
 * times. Context-menu actions lead to ringtone setting behind a write-settings step and then a
 * storage-permission step, to sharing, to cache downloads, and to a track info dialog filled by
 * background loader tasks.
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
 * The activity is its own click listener for the transport buttons and the adapter's track-click
 * and context-menu listener, which is why refreshPlaylistAdapter passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Radio165829 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so they only get broadcasts sent through the same LocalBroadcastManager inside
     * this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and set back to null in onStop so a pass still running cannot touch the list after
     * the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    // Services
    private AudioService audioService;
    /**
     * Set by cacheConnection when it connects and left as it was by onServiceDisconnected; the
     * cache actions in onContextItemSelected check it for null and, in most cases, fall back to
     * starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;

    // Playlist management
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader pendingLoad;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starting text and accent colours; applyToolbarColors replaces both from the toolbar swatch
     * or the toolbar theme before they are applied to the controls.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued and cleared in onStop after unbinding, so onStart does not call
     * bindService again while a connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * These fixed flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the menu as an always-shown
     * action or is removed.
     */
    private boolean shareActionVisible = true;
    /**
     * Toggled by timeBlinker on each tick, so the time view alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    private int toolbarColor;
    private String statusText;
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read in onCreate; -1 until it is read.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once, either in onServiceConnected or in refreshPlaylistAdapter, whichever gets
     * there with a service and a playlist.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * When set, track 0 is played once the service and playlist are both ready; onCreate clears
     * it.
     */
    private boolean playFirstOnConnect;
    /**
     * A ringtone request waiting on permission dialogs; both fields are -1 when nothing is pending
     * and are reset after every grant, denial or cancel.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Station whose name is used in share texts; onCreate fills it from
     * StationNames.getDefaultIndex when it is still -1.
     */
    int stationIndex = -1;

    private static boolean enabled = true;

    // Radio-specific
    private boolean cacheServiceBound;
    /**
     * Refresh action of the options menu, kept so the progress state can be shown or hidden on it;
     * null when the menu has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * then starts it, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is up; cleared by its OK button and by cancelling
     * it, and saved so the dialog content is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist is built by the playlist manager instead of directly from resources; it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    // Track Info
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog's sections; an empty or null value hides that section's
     * heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; set before showDialog(3), which starts the loader in
     * onPrepareDialog, and cleared when the info arrives, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running track info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL of a live stream whose info was found unusable; a matching URL skips the network query
     * and shows an empty info dialog. Being volatile, a write from another thread is seen by the
     * UI thread.
     */
    volatile String lastBadHtml;

    // Helpers
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentLinkChecker = new AndromoActivity.ActivityHelper();

    // Connection to player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the null checks further down cover a null result
            // from serviceReference.get().
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            // Restores the blinking time when the activity comes back to a service that is paused
            // on this same playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // A service with no tracks receives this list; when the service already holds an
            // equivalent list, the activity adopts the service's instance so both share one
            // current index and state. When the service plays a different list, neither side is
            // changed and the service keeps its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Playlist not in service, set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Same playlist - use the one in the service
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (newAdapter != null) {
                            newAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending auto-play track wins over playFirstOnConnect; both are cleared once
                // playback is requested so a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the cache service; once connected it is told which cache data file to use and
     * to preload this station's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio165829_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Empty receiver; nothing in this class registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the player service's broadcasts by updating the title, time, seek bar, buttons and
     * list rows; registered only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts when we are playing from this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                int playerType = intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button and resets
                        // the seek bar and time to zero, stopping any blinking first.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the title and time and, through updateNowPlaying,
                        // restarts the one-second progress updater.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws all rows so the row indicators follow the playing
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra goes to the seek bar when one exists and to the time text in
                // both cases; a missing extra reads as 0.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while the service is
                // stopped becomes blank unless no_track is already shown. For example, stopped
                // with "Song A" shown and "Song B" sent, the title becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title as it is.
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither changes anything
     * on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives the playlist manager's results for this station and swaps the activity's playlist
     * for the manager's current one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist exists and is loaded
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The repeat and shuffle modes are read from the outgoing playlist so the loaded
                // one keeps the user's choice.
                Playlist.RepeatMode currentRepeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode currentShuffleMode = getPlayMode();

                // The manager keeps the loaded list in a slot read through a static call; a null
                // result leaves the screen as it was.
                Playlist savedPlaylist = Radio165829_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // Every load keeps the current repeat mode; shuffle follows getPlayMode.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The service is synced first so it keeps its current track, then the adapter
                    // is refreshed and the list saved back through the manager.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();

                    // Handing the list over again only when the service was on this list (or had
                    // none) leaves a service playing another list alone.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Restores blinking when the service is paused on the newly loaded list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }

                }
            } else if ("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode currentShuffleMode = getPlayMode();

                Playlist expandedPlaylist = Radio165829_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();

            } else if ("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the refresh progress; an unknown status name makes
                // valueOf throw.
                String value = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for every track with the files
     * present and the player's state; it returns whether any record changed so onPostExecute can
     * redraw the list. doInBackground dereferences the activity field, which must therefore be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio165829 activity;

        @Override
        protected void onPostExecute(Object resultObj) {
            // The Boolean from doInBackground is unboxed here; a cancelled task never redraws.
            boolean result = (Boolean) resultObj;
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass: connectivity for the file checks and download permission for
                // restarting queued downloads.
                boolean networkAccess = NetworkState.isConnected();
                boolean networkWifi =    NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When another list is playing, a placeholder item stands in for the current
                    // track so no item of this list is treated as current.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancel(true) in onStop ends
                    // the pass early.
                    for (int i = 0; !isCancelled() && i < itemCount; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(path)) {
                                // Item has status in cache or flag
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(path);

                                // A flagged item counts as downloaded only when the network is
                                // connected, the record names a file and that file exists under
                                // the cache service's path; otherwise the flag is cleared.
                                if (cachedItem.cached) {
                                    // Item has flag, make sure it's also actually downloaded
                                    boolean downloaded = networkAccess && (activity.audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());

                                    if (!downloaded) {
                                        // Item flag set, but not actually downloaded, remove the flag
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item has known status DOWNLOADED, make sure it's actually downloaded
                                    boolean downloaded = networkAccess && (activity.audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());

                                    if (downloaded) {
                                        // Confirmed status of DOWNLOADED
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        // Item stated downloaded, but not actually present
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cachedItem.state;

                                // Restart QUEUED downloads
                                if (networkWifi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING item that is not the current track has stopped
                                    if (!playingPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(item.uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when the player is neither, the
                            // record is left as it is.
                            if (playingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(item.uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(item.uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(item.uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; !isCancelled() && i < itemCount; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (activity.audioCacheService.hasItem(path)) {
                                // Item has status in cache or flag
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(path);

                                if (cachedItem.cached) {
                                    // Item has flag, make sure it's still actually downloaded
                                    boolean downloaded = networkAccess && (activity.audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());

                                    if (!downloaded) {
                                        // Item flag set, but not actually downloaded, remove the flag
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item has known status DOWNLOADED, make sure it's actually downloaded
                                    boolean downloaded = networkAccess && (activity.audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());

                                    if (downloaded) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        // Item stated downloaded, but not actually present
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return changed;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165829_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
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
    protected boolean isParentReachable() {
        return parentLinkChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching
                    // message.
                    if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
                case R.id.play: {
                    // Play gives the service this playlist and starts the play action at the
                    // playlist's current index, or 0 when there is no playlist; nothing happens
                    // before the service is bound.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    // When another list or nothing is playing, the playlist cursor moves back and
                    // the rows redraw, but no playback starts.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // Same as prev: the cursor moves forward with MANUAL as the reason and rows
                    // redraw, nothing is played.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                    }
                    break;
                }
            }
        }
    }

    /**
     * Each menu item carries the track index as its item id and the action as its group id, as
     * built in onCreateTrackContextMenu: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share,
     * 6 track info. An item id of -1 means no track and goes to the default handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        // The share text describes the selected track, falling back to the station
                        // name, and goes out as a plain-text SEND intent.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String currentlyPlayingMessage = describeItem(selectedItem);
                                if (currentlyPlayingMessage.length() == 0) {
                                    currentlyPlayingMessage = getString(R.string.listening_to, com.zalrabex.music90s.radio.StationNames.getName(this, stationIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, currentlyPlayingMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Get ready to play this track when we finish downloading
                            int requestCode = IdGenerator.nextId();

                            // Create an intent to play when downloaded
                            final Playlist downloadPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            // The play intent fires after the download finishes and carries the
                            // track index, the playlist id, the manager's action prefix and the
                            // title when it has one.
                            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

                            if (downloadPlaylist != null) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }

                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165829_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackTitle);
                            }

                            // A PendingIntent that loads this station's saved playlist file is
                            // attached so the service receives a way to load the list when the
                            // play request arrives.
                            Intent playlistIntent = Radio165829_PlaylistManager.createLoadIntent(this, "Radio165829_playlist.json");
                            PendingIntent pi = PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", pi);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service gets the request directly; otherwise an
                                // explicit DOWNLOAD intent with AUTOPLAY true and the same
                                // PendingIntent is sent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download and cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Group 12 downloads without playing; the same non-live, downloadable
                            // check applies.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play (double tap)
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Stop and reset
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletes the cached file, through the bound service or with an
                            // explicit DELETE intent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 6:
                    // Show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Showing dialog 3 starts the info loader from onPrepareDialog for
                            // this item.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcast stuff
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.zalrabex.music90s.radio.R.string.Radio165829_activity_title);

        // Music controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id given in radio_controls.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The button fields start null, so each is looked up and gets this activity as click
        // listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager; layoutManager is kept for the scroll save
        // and restore.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Station index (which station was selected)
        if (stationIndex == -1) {
            stationIndex = com.zalrabex.music90s.radio.StationNames.getDefaultIndex(this);
        }

        boolean hasState = false;
        // hasState becomes true when the track info dialog was showing or an info fetch was
        // pending, which forces a fresh load below.
        if (savedInstanceState != null) {
            hasState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasState;
            // Bundle keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                hasState = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // Create the Playlist info
        if (Radio165829_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio165829_track_types, R.array.Radio165829_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check if playlist is still loading
            if (Radio165829_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165829_track_types, R.array.Radio165829_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked values: a fresh start with no info dialog asks for a saved copy at most
                // 86400000 ms (24 hours) old; a recreation with dialog state asks with a max age
                // of 0.
                long maxAge = (!showingTrackInfo && !hasState) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist here - service not needed
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio165829/radio_playlist_406541_432666_165829";
                expander = expander.addTracks(this, R.array.Radio165829_track_files, R.array.Radio165829_track_titles, R.array.Radio165829_track_descriptions, R.array.Radio165829_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();

            }
        }

        // Make volume control buttons control music, not ring volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        AdManager.loadContentAd(this, (LinearLayout)Radio165829.this.findViewById(R.id.contentAdLayout));

        // Get current display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Only the rotation is read; a null display leaves it at -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the toolbar theme's text colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                 // Progress dialog "Getting track info"
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);

                // Cancelling the progress cancels the loader and removes dialog 3 so the next
                // request builds a fresh one; this only happens while a loader is still set.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel track info loading task
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needed; progress requested earlier is
        // started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Content ad
        AdManager.loadContentAd(this, (LinearLayout)Radio165829.this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always just shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                // Repeat choices apply only when a playlist exists; they show no message.
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.share: {
                // The share text prefers what the service is playing: its title unless empty or
                // no_track, plus a space and the URI for remote items; otherwise the current
                // playlist item; otherwise the station name.
                String currentlyPlayingMessage = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        currentlyPlayingMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // Add URL
                        if (currentlyPlayingMessage.length() > 0) {
                            currentlyPlayingMessage += " ";
                        }
                        currentlyPlayingMessage += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentlyPlayingMessage = describeItem(playlist.getCurrentItem());
                }

                if (currentlyPlayingMessage.length() == 0) {
                    currentlyPlayingMessage = getString(R.string.listening_to, com.zalrabex.music90s.radio.StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentlyPlayingMessage);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            // Refresh saves the list scroll, then rebuilds the playlist through the manager.
            if (item.getItemId() == R.id.refresh) {
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save scroll position
        saveListState();

        // Cleared here and set again in onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title is replaced by the track_has_no_title text.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Post a runnable to the scrollView so the scrollTo
                            // occurs after the layout is done.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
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
        } else if (id == 3) {
            // Dialog 3 picks a loader by item type: a stream info task for live streams, a
            // metadata loader on the asset file for assets, and a stream info task for other URLs.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Check if last one was a bad HTML
                    if (differsFromLastBadHtml(item.uri)) {

                        gettingTrackInfo = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio165829$15(this, item));
                        trackInfoLoader = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }

                gettingTrackInfo = item;
                // Asset paths are relative to the playlist folder. For example, folder "music" and
                // url "a.mp3" open "music/a.mp3"; a null or empty folder uses the url as is.
                if (item.isAsset()) {
                    MetadataLoader loader = new MetadataLoader(new Radio165829$16(this, item));
                    trackInfoLoader = loader;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        // Opening the asset can fail; the loader fields are then cleared and a
                        // runnable for the item is posted to the main thread.
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        loader.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoLoader = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Radio165829$17(this, item));
                        }

                    }
                } else {
                    StreamInfoTask loader = new StreamInfoTask(new Radio165829$16(this, item));
                    trackInfoLoader = loader;
                    loader.execute(item.uri);
                }
            } else {
                // Without a pending item a runnable is posted to the main thread instead of
                // starting a loader.
                if (handler != null) {
                    handler.post(new Radio165829$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165829_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                long maxAge = (status == PlaylistStatus.SAVED) ? 86400000L : 0;
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(maxAge);
                }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get PlayerType from prefs
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind while the first connection is pending.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service when it is not running.
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // At this point the bind is usually still pending, so this only acts if a service is
        // already set; onServiceConnected refreshes again.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio165829_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cache
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Player connection
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Broadcast stuff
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


        // Clearing these forces fresh lookups, and a null trackTitleView makes updateNowPlaying
        // set the title again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Picks the text colour from the swatch (when not -1) or the toolbar theme, derives the accent
     * from the theme, and tints the play, pause and stop icons and the title and time texts.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor != -1) {
            textColor = swatchTextColor;
        } else {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // Use the text color of the toolbar theme
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }

        secondaryColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 WRITE_SETTINGS needs no user grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No user permission needed on older devices
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }


    /**
     * A null URL counts as not different.
     */
    private boolean differsFromLastBadHtml(String trackUrl) {
        boolean differsFromLastBad = (trackUrl != null) &&  (!trackUrl.equals(lastBadHtml));
        return differsFromLastBad;
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    /**
     * True only when the service is bound, this playlist exists and the service's playlist is the
     * same list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    private static boolean isStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    // Hands the new playlist to the player service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list no longer matches, the sync goes on only if it is the
                // same list as the new one; the index comes from the service's current index when
                // that item is still the service's current item, else the current item is searched
                // in the new list by item and then by URI. Example: service index 4 whose item
                // moved to position 6 gives index 6.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1 from a failed search, leaves the new list's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state whenever the service has a list, whether
                // or not the index was adjusted.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The time view is looked up lazily because onStop clears cached views.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void showRefreshProgress() {
        // If the menu is not built yet, the request is stored and onCreateOptionsMenu shows the
        // progress later.
        boolean startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;

    }

    /**
     * The playlist is put into the manager's slot before the SAVE intent starts, so the manager
     * writes this list to the station file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.action.SAVE", null, this, Radio165829_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165829_playlist.json");
        Radio165829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Group id is the action and item id the track index; an invalid index adds nothing,
        // leaving an empty menu.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void playTrack(int trackIndex) {
        // Sets the cursor, then plays only if the adapter has an item at that index and the
        // service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Nulling the title view makes updateNowPlaying rewrite the title for the new
                // track.
                trackTitleView = null;

                // If the connection was lost, the same play intent is used to bind again so
                // controls update when it connects.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }

            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load this station's saved playlist file, passing the maximum
        // accepted age in milliseconds; the answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.action.LOAD", null, this, Radio165829_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165829_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use, otherwise points the existing one at the current
        // playlist, then restores the scroll.
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165829);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Auto-play only starts when the service is stopped, or paused on another list, so
            // ongoing playback is not cut; autoPlayTrack is consumed either way. With neither flag
            // set the method returns before clearing playFirstOnConnect.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstOnConnect = false;
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is saved in onSaveInstanceState and compared against no_track by the
        // receiver.
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE choices.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // The mode comes from this playlist, else from the service, else SEQUENTIAL.
            shuffleMode = (playlist != null) ?
                    playlist.shuffleMode :
                    (audioService != null) ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on this list and on the service's list, then persisted; commit writes
        // synchronously.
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat goes to the service, this list and the preferences; a null or empty message shows
        // no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreListScroll() {
        // Per-activity preferences; a missing listIndex scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION (no fully visible row) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    // Save list scroll position
                    edit.putInt("listIndex", index);
                    // Save player state
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void setRingtone(int trackIndex, int soundType) {
        // soundType is a RingtoneManager type; checks run in order: external storage mounted,
        // playlist present, valid item, not a live stream, and telephony for ringtones only. Each
        // failure shows its own message.
        if (isStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setRingtoneWithPermission(int soundType, int trackIndex) {
        // setting ringtone requires FILE permission
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.

                String title = getString(R.string.file_save_permission_request);
                // With a rationale due, the request is made only after the user accepts the
                // explanation; declining or cancelling clears the pending request.
                showPermissionDialog(title, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // need to request the FILE permission
                                ActivityCompat.requestPermissions(Radio165829.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // No explanation needed - request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Permission is granted
            switch (soundType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        // Writing ringtone requires WRITE_SETTINGS permission
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;

        String title = getString(R.string.write_settings_permission_request);
        showPermissionDialog(title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    private void showPermissionDialog(String title, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    private String getSoundTypeName(int soundType) {
        // Any value other than the three RingtoneManager types throws IllegalArgumentException.
        String name = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    private void expandPlaylist() {
        // The manager's slot receives a list built with the path, modes and owner but without
        // tracks added here; the intent then supplies the track resource arrays and asks for a
        // save afterwards. Its result arrives as PLAYLIST_EXPANDED or ERROR.
        final Context context = getApplicationContext();
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165829.PlaylistManager.action.EXPAND", null, context, Radio165829_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio165829/radio_playlist_406541_432666_165829";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio165829_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165829_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165829_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165829_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165829_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165829_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * These static helpers give the track info callback objects access to private members and to
     * showTrackInfo.
     */
    static void showLiveTrackInfo(Radio165829 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio165829 radio) {
        radio.trackInfoLoader = null;
    }

    static void clearPendingTrackInfoItem(Radio165829 radio) {
        radio.gettingTrackInfo = null;
    }

    static void resetTrackInfoScroll(Radio165829 radio) {
        radio.trackInfoScrollY = 0;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Loader fields are cleared on the calling thread; the dialog work is posted to handler,
        // which was created with the activity on the main thread.
        trackInfoLoader = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description;
                    // With no info only the item title is used; otherwise the song title is
                    // appended after two line separators when non-empty, and status, listeners,
                    // peak, max and bitrate lines form the stream-stats text. A non-zero status
                    // reads as online.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        description = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        String title = trackInfo.getSongTitle();
                        trackInfoTitle = (title.length() > 0) ? (item.title + lineSep + lineSep + trackInfo.getSongTitle()) : item.title;

                        String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        description = status + lineSep + listeners + lineSep + peak + lineSep + max + lineSep + bitrate;
                    }

                    trackInfoShoutcast = description;

                    // Artist, album and year are blanked so their sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    private String describeItem(AudioItem item) {
        // Example: title "Blue", album "X", no artist, year "1995" gives "Blue (X, 1995)"; a
        // remote item adds a space and its URI; without a title the URI is used. The result is
        // always wrapped in the listening_to text.
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;

                String album =     item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist =    item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    // Add URL
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Acts only when the service plays this list: sets the title if its view is not cached, shows
     * the position (or 0:00), schedules the progress updater while playing and updates the
     * buttons.
     */
    private void updateNowPlaying() {
        // Update currently selected track
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int value = audioService.getPosition();
                setCurrentTime(value != -1 ? TimeFormatter.format(value) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a second updater from being queued alongside a running
                    // one.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Refreshes the position every 1000 ms and reschedules itself only while the service is
     * playing, so it stops on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Update current position (seek)
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Keep updating!
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Keep updating!
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }};

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service is on this list; otherwise play
        // shows.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        // Update play/pause controls
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the visible one instead of queuing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
