/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with AudioCacheService handling downloads and cached files. onStart binds the
 * player service and registers three local broadcast receivers, and onStop saves the playlist,
 * unbinds the service and unregisters the receivers; the audio receiver turns service broadcasts
 * into title, time, seek bar and play/pause updates. The playlist is either built at once from
 * resource arrays, or loaded or expanded by Radio81530_PlaylistManager, whose broadcasts swap in
 * the new list and hand it to the service. Context menu actions set ringtones through a permission
 * flow that parks the type and track in pendingPermissionType and pendingPermissionTrack, share a
 * track, fetch track info behind a progress dialog, and manage cached downloads. The instance
 * state bundle and two preference files keep dialog content, the scroll position and the shuffle
 * and repeat modes across recreation.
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
 * Radio playlist player
 */
public class Radio81530 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File name handed to the playlist manager for loading, expanding and saving. Using the same
     * name in all three requests keeps them reading and writing one file.
     */
    private static final String PLAYLIST_FILENAME = "Radio81530_playlist.json";

    /**
     * Keys in the activity's own preference file, written by saveScrollPosition(). Only
     * LIST_INDEX_NAME is read back in this class, by restoreScrollPosition().
     */
    private static final String PLAYER_STATE_NAME = "playerState";
    private static final String CURRENT_TRACK_NAME = "currentTrack";
    private static final String LIST_INDEX_NAME = "listIndex";

    /** Request for modifying system settings */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /** The track info dialog */
    private static final int DIALOG_TRACK_INFO = 2;
    /** The progress dialog shown while getting track info */
    private static final int DIALOG_PROGRESS = 3;

    /** Default color for the player controls */
    private static final int DEFAULT_THEME_COLOR = -536870913;

    /** Activity theme helper */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;

    /** Playback service receiver */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive intents from the audio service
         * @param context The context of the receiver
         * @param intent The intent to broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read first. Every branch below depends on isPlayingPlaylist(), so
            // broadcasts about a different list that the service is playing leave this screen
            // alone.
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            // The STATE extra must name an AudioService.PlaybackState constant: Enum.valueOf
            // throws IllegalArgumentException for an unknown name and NullPointerException when
            // the extra is missing.
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button, while Stopped and Paused show the
                // play button. Only Paused starts the blinking time display, and each other listed
                // state stops it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title is taken from the service's now playing
                            // text, and the seek bar and time text start again from zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // updateControls(true) already shows the pause button during preparation,
                        // so the user can pause before any sound starts.
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // resetProgress() looks up the seek bar if needed and sets both the bar
                        // and the time text back to zero.
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // A stop clears any real title but keeps the no_track placeholder on
                        // screen. For example, "Song A" becomes an empty title, while the no_track
                        // text stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackState() reads the current position again and reposts
                        // progressTicker, so the time display starts counting.
                        updatePlaybackState();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        // The time text keeps blinking until a later Preparing, Stopped or Playing
                        // broadcast calls stopBlinking().
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After each state change every row is rebound, so the rows redraw against the new
                // service state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. It drives the seek bar and the time text, and
                // only the text when the seek bar has not been looked up yet.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no_track string. When the service is stopped
                // and a real title is already shown, the incoming text is replaced by an empty
                // title.
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String trackTitle = statusText;
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when one is present; an error without a
                // message leaves the title as it was.
                String description = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (description != null) {
                    setTrackTitle(description);
                }
            }
        }
    }

    /** Audio cache service receiver */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receive intents from the audio cache service
         * @param context The context of the receiver
         * @param intent The intent to broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Brings the cache states of the playlist items in line with the cache and the player */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, services and list view the task reads. It must be set
         * before execute(), because doInBackground dereferences it.
         */
        Radio81530 activity;

        /**
         * Runs on a background thread and reconciles each playlist item's cache entry with the
         * files on disk and with the player. It returns true when any entry changed, so that
         * onPostExecute redraws the list.
         */
        @Override
        protected Boolean doInBackground(Void... ignored) {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.audioCacheService != null) {
                // When the device is offline, every cached file counts as missing. Pinned entries
                // then lose their flag, and DOWNLOADED entries fall back to NONE.
                final boolean keepCached = NetworkState.isConnected();
                // Queued downloads are started below only when the network state allows
                // downloading.
                final boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // playing is true only when the service plays an equal list. Otherwise the
                    // placeholder from AudioItem.empty() stands in for the current item.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled. Null items are skipped.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fileName = item.uri;
                        boolean current = item.isSameAs(currentItem);
                        // Only items with a cache entry are checked here. A pinned entry whose
                        // file is gone is unpinned. A DOWNLOADED entry is pinned if its file
                        // exists and is reset to NONE if it does not, and both cases count as a
                        // change.
                        if (activity.audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.cached) {
                                boolean exists = keepCached && fileCached(activity, cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = keepCached && fileCached(activity, cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // A queued item starts downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream. A PLAYING or
                            // STREAMING entry that is not the player's current track is set to
                            // STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playing || !current)) {
                                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // For the current track of the playing list, the cache state copies the
                        // player: STREAMING or PLAYING while playing, PAUSED while paused. This
                        // runs even when the item has no cache entry.
                        if (playing && current) {
                            // Mirror the player state of the current item
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run: no download starts and
                    // no play state is copied.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fileName = item.uri;
                        if (activity.audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // A pinned entry whose file still exists is skipped, so it does not
                            // mark the list as changed.
                            if (cacheItem.cached) {
                                boolean exists = keepCached && fileCached(activity, cacheItem.fileName);
                                if (exists)
                                    continue;
                                // The item is flagged as pinned but its file is not in the cache
                                activity.audioCacheService.setItemFlag(fileName, false);
                            } else {
                                // Entries that are neither pinned nor DOWNLOADED are left
                                // untouched.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean exists = keepCached && fileCached(activity, cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            // Every entry that reaches this point was either unpinned or moved out
                            // of DOWNLOADED, so the list needs redrawing.
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            // Also returns false when there is no playlist or no cache service.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread. It redraws only when the task was not cancelled, something
            // changed and the list view exists.
            if (! isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Nothing needs undoing. A cancelled AsyncTask gets this call instead of onPostExecute, so
         * no redraw follows.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /** Application audio cache service */
    private AudioCacheService audioCacheService;
    /** The audio cache service connection */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The service instance comes from the ServiceBinder's serviceReference. The service is
            // then told which shared cache file to use, and this station's cache data file is
            // preloaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio81530_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // On disconnect, the bound flag is cleared and any pending playlist refresh is
            // dropped.
            cacheBound = false;
            pendingDownload = null;
        }
    };
    /** Application audio playback service */
    private AudioService audioService;
    /** The cache service is bound */
    private boolean cacheBound;
    /** The audio service connection */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // Keeps the service and marks it bound, then refreshes the player controls from its
            // state before syncing playlists.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // A service that is already paused on this list gets the blinking time display
            // straight after binding, without waiting for a STATE_CHANGED broadcast.
            updatePlaybackState();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A service with no list, or an empty one, is given this activity's list. A service
            // playing an equal list has its instance adopted here and in the adapter, so both work
            // on one object and one current index. A service holding a different non-empty list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this class hands the service everywhere, together
                    // with auto play off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // A track index from the launching intent wins over the plain autoPlayPending
                // request, which starts track 0. Both requests are cleared, so auto play happens
                // once.
                if (autoPlayTrack >= 0) {
                    int track = autoPlayTrack;
                    playTrack(track);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared here. serviceBinding is reset in onStop.
            serviceBound = false;
        }
    };
    /** Service is bound */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been requested, so onStart does not bind a second time while a
     * connection is still pending. It is cleared in onStop.
     */
    private boolean serviceBinding = false;
    /** The ringtone context menu item is offered */
    private boolean ringtoneAllowed = false;
    /** The notification sound context menu item is offered */
    private boolean notificationAllowed = false;
    /** The alarm sound context menu item is offered */
    private boolean alarmAllowed = false;
    /** The activity should share text */
    private boolean shareAllowed = true;
    /** The track info view */
    private View trackInfoView;
    /** The audio receiver */
    private AudioServiceReceiver audioReceiver;
    /** The set ringtone receiver */
    private SetRingtoneReceiver ringtoneReceiver;
    /** The playlist manager receiver */
    private PlaylistManagerReceiver playlistReceiver;
    /** Local broadcast manager for the receivers */
    private LocalBroadcastManager broadcastManager;

    // Playlist options menu
    private boolean shareMenuEnabled = true;

    // Blink toggle for the time display
    private boolean timeVisible = false;

    // Playback progress update interval
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;
    /**
     * Created with the no-argument constructor on the thread that builds the activity. Task
     * callbacks use it to post dialog work to that thread.
     */
    private final Handler handler = new Handler();

    /** Current screen rotation */
    private int rotation = -1;

    // The playlist is expandable instead of static
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both a playlist and the service are available.
     * onServiceConnected or refreshPlaylistView consumes it, whichever finds both first.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is read only on a fresh start,
     * so recreating the activity does not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    /** The pending permission request type */
    private int pendingPermissionType = -1;
    /** The track to use for the ringtone after the permission request is complete */
    private int pendingPermissionTrack = -1;
    /**
     * Cancelled and dropped in onStop, so no cache sync outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /** The playlist adapter view */
    protected RecyclerView playlistView;
    /** The layout manager for the playlist view */
    protected LinearLayoutManager layoutManager;
    /** The play button */
    private ImageButton playButton;
    /** The pause button */
    private ImageButton pauseButton;
    /** The stop button */
    private ImageButton stopButton;
    /** The track title display */
    private TextView titleView;
    /** The progress bar */
    private SeekBar seekBar;
    /** The current playback time display */
    private TextView currentTimeView;
    /** The player mode from the preferences */
    private PlayerType playerMode = PlayerType.STREAM;
    /** The screen is currently showing the track info */
    boolean showingTrackInfo;
    /** The scroll position for the track info scroll view */
    int trackInfoScrollY;
    /** Stream whose status page could not be read */
    volatile String lastBadHtml;
    /** The track we're getting metadata for, if any */
    AudioItem pendingTrackItem;
    /** The track info retrieval task has started and not completed yet */
    TrackInfoTask pendingTask;
    /** Metadata for the track info dialog */
    String trackInfoTitle;
    /**
     * Together with trackInfoTitle, these hold the sections of the track info dialog.
     * showTrackInfo fills them, onSaveInstanceState and onCreate carry them across recreation, and
     * onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by showTrackInfo: online state, listeners, peak, maximum
     * and bitrate.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Index of the station name used in sharing messages */
    int stationId = -1;
    /** Color to use for the user interface */
    private int themeColor = DEFAULT_THEME_COLOR;
    /** Accented color to use for the user interface */
    private int themeAccent = DEFAULT_THEME_COLOR;
    /** Color of the background of the player controls layout */
    private int toolbarColor;
    /** Refresh menu button */
    private MenuItem refreshMenuItem;
    /** Show progress indicator for the refresh button when the action becomes available */
    private boolean progressWanted;
    /** Playlist can be refreshed - show refresh button */
    private boolean refreshNeeded;

    // Initial and currently-playing playlist
    private Playlist playlist;

    /** The current playback state */
    private String statusText;

    // Pending playlist refresh
    private PendingLoader pendingDownload;

    /**
     * One Toast is reused, so quick successive messages replace the visible text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Determine if the current playlist is playing
     * @return True if the audio service is loaded and the current playlist is playing
     */
    private boolean isPlayingPlaylist() {
        // True only when all three hold. Receivers and control updates use it so they react only
        // to playback of this screen's list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Get a description of the track for a sharing message
     * @return A description of the track
     */
    private String describeTrack(AudioItem trackItem) {
        // Builds "Title (Album, Artist, Year)" and leaves out the missing parts. For example,
        // title "Song", no album, artist "Band" and year "1995" give "Song (Band, 1995)".
        String message = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                message = trackTitle;
                // The parentheses appear only when at least one of album, artist or year is
                // present.
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += trackAlbum;
                        if (hasArtist)
                            message += ", " + trackArtist;
                        if (hasYear)
                            message += ", " + trackYear;
                    } else if (hasArtist) {
                        message += trackArtist;
                        if (hasYear)
                            message += ", " + trackYear;
                    } else if (hasYear) {
                        message += trackYear;
                    }
                    message += ")";
                }
                // For remote items the uri follows after a space. An item with no title
                // contributes just its uri.
                if (trackItem.isRemote())
                    message = (message.length() > 0 ? message + " " : message) + trackItem.uri;
            } else {
                String trackUrl = trackItem.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                    message = trackItem.uri;
            }
        }
        // The message becomes the argument of the listening_to format string. A null item, or one
        // with no title and no uri, passes an empty argument.
        return getString(R.string.listening_to, message);
    }

    /**
     * Set a ringtone once the storage permission is available.
     * Types: 1 ringtone, 2 notification sound, 3 alarm sound; the type is also the request code.
     */
    private void setRingtoneWithPermission(int type, int track) {
        // The type and track are parked in fields, so the permission dialogs and the asynchronous
        // permission result can finish the job later. They go back to -1 on refusal and after
        // completion.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // Without storage permission, a confirm dialog comes first when the system asks for a
        // rationale; otherwise the request goes out at once. The request code is the type, which
        // onRequestPermissionsResult maps back to a RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonPressed) {
                                // Only the positive button goes on to request the permission.
                                // Negative and any other button forget the parked request.
                                switch (buttonPressed) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field set above, so it
                                        // matches the type the user picked.
                                        ActivityCompat.requestPermissions(Radio81530.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                // The ringtone is set later by onRequestPermissionsResult, and only if the
                // permission is granted.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Permission is already available
        switch (type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list file if it is no older than
     * maxAgeMillis. onCreate passes 0 while track info is shown or pending, and a day otherwise.
     * The results arrive as broadcasts that PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.action.LOAD", null,
                this, Radio81530_PlaylistManager.class);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the pending task and item at once, then posts the dialog work to the handler, so the
     * dialog calls run on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first, so the info dialog replaces it, and
                    // the next lookup builds a fresh progress dialog.
                    removeDialog(DIALOG_PROGRESS);
                    // Populate and show the track info dialog
                    if (trackResult != null && trackResult != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        String descr;
                        // With a song title from the stream, a blank line separates it from the
                        // item title, for example "Station", an empty line, then "Artist - Song".
                        if (trackResult.getSongTitle().length() > 0) {
                            // Show shoutcast information
                            descr = item.title + nl + nl + trackResult.getSongTitle();
                        } else {
                            descr = item.title;
                        }
                        trackInfoTitle = descr;
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        descr =
                                (trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                nl +
                                getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) +
                                nl +
                                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners, trackResult.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);
                        trackInfoShoutcast = descr;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on every call, so values from an earlier
                    // track cannot show. The description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top. showingTrackInfo makes onPrepareDialog
                    // fill the sections and onSaveInstanceState keep them.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static hook that forwards a track info result for the given activity; showTrackInfo then
     * posts the dialog.
     */
    static void showLiveTrackInfo(Radio81530 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Forgets the running track info task without cancelling it.
     */
    static void clearTrackInfoTask(Radio81530 radio) {
        radio.pendingTask = null;
    }

    /**
     * Forgets the item whose info is being fetched, so onSaveInstanceState no longer stores it.
     */
    static void clearPendingTrackInfoItem(Radio81530 radio) {
        radio.pendingTrackItem = null;
    }

    /**
     * Makes the next track info dialog open scrolled to the top.
     */
    static void resetTrackInfoScroll(Radio81530 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by button id. Back or a touch
     * outside the dialog goes to onCancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onDialogClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onDialogClick)
                .setNegativeButton(android.R.string.cancel, onDialogClick)
                .setOnCancelListener(onCancel)
                .create();
        alertDialog.show();
    }

    private void updateControls(boolean playing) {
        // The pause button appears only when this screen's list is the one playing, so playback
        // started from another screen shows the play button here.
        playing = playing && isPlayingPlaylist();
        // Both buttons are looked up lazily. Exactly one of them is visible after this call,
        // whenever both are found.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether a cached file exists
     * @param activity The activity holding the cache service
     * @param fileName The cached file name
     * @return True if the file is present in the cache
     */
    private static boolean fileCached(Radio81530 activity, String fileName) {
        // True only with a cache service, a non-empty file name, and an existing file at the path
        // the service reports. It is static so that CacheSyncTask can call it with its activity
        // from a background thread.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewTrackHtml(String trackHtml) {
        // False for a null uri, or for the stream whose status page could not be read.
        // onPrepareDialog then skips the stream lookup and shows the info without status.
        return trackHtml != null && ! trackHtml.equals(lastBadHtml);
    }

    /**
     * Request permission to write settings
     * @param type The type of ringtone to change
     * @param track The track to set
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        // Parks the type and track, then asks the user to confirm. The positive button opens the
        // system write-settings screen for this app's package, and onActivityResult continues from
        // there.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // Ask the user for permission to write settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonPressed) {
                        switch (buttonPressed) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Go to the write settings screen for this application
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent,
                                        REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Null or empty messages show nothing. Otherwise the shared toast gets the new text and is
        // shown again.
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

    /**
     * Apply the theme colors to the player controls
     * @param theme The color to use, or -1 for the toolbar theme's color
     */
    private void applyTheme(int theme) {
        // A theme of -1 takes the text color of the toolbar theme. When no toolbar theme attribute
        // exists, themeColor keeps its current value, which is DEFAULT_THEME_COLOR at first.
        if (theme == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            themeColor = theme;
        }
        // The accent starts as the control color and is replaced by the toolbar theme's accent
        // when that theme exists, with themeColor as the fallback.
        themeAccent = themeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
        }

        // Buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // SRC_IN tints only the icon's drawn pixels, so play, pause and stop keep their shapes in
        // the theme color.
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        // Text views
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        // Extra buttons
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRingtone(final int track, int type) {
        // Checks run in order, and each failure shows a long toast and stops: external storage
        // must be mounted, a playlist must exist, the index must be valid, the track must not be a
        // live stream, and a ringtone needs a phone radio.
        if (!isExternalStorageMounted()) {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist == null) {
            int toastId = R.string.error_no_playlist;
            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
            return;
        }
        // An invalid index leaves selectedItem null and ends in the could-not-get-item toast.
        if (playlist.isValidIndex(track))
            selectedItem = playlist.getItem(track);
        if (selectedItem != null) {
            if (selectedItem.type.isLiveStream()) {
                String toastMessage = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type));
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
            // devices without a phone radio.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // Launch the SetRingtoneService intent to set the ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            // SetRingtoneService gets the item, the list's folder and the RingtoneManager type.
            // Its answers are broadcasts registered for SetRingtoneReceiver in onStart.
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            int toastId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Change the current playback time text
     * @param currentTime The current playback time text
     */
    private void setCurrentTimeText(String currentTime) {
        // The view is looked up lazily and cached. If it cannot be found, the text is dropped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Play the selected track
     * @param track The track index
     */
    private void playTrack(int track) {
        // The list's current index changes before anything else. When the adapter has no item at
        // that index, the method returns with the index already moved.
        if (playlist != null)
            playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (trackItem == null)
            return;
        if (audioService != null) {
            // The service gets this list and a play intent carrying the track index. Without a
            // service, only the index changes.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", track);
            startService(serviceIntent);
            // Clearing titleView makes the next updatePlaybackState call fetch the now playing
            // text again, because it sets the title only when titleView is null.
            titleView = null;
            // If the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected refreshes the display. Otherwise the display is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Change the current playback state text
     * @param trackTitle The current playback state text
     */
    private void setTrackTitle(String trackTitle) {
        // statusText keeps the text even when the view is missing, so onSaveInstanceState can
        // store it and onCreate can restore it.
        statusText = trackTitle;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Get the display name of a ringtone type
     * @param ringtoneType The ringtone type code
     * @return The ringtone type display name
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        int typeData = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeData = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeData = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeData = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeData);
    }

    /**
     * Get the analytics event name
     * @return The analytics event name
     */
    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to expand the playlist
     */
    private void expandPlaylist() {
        // A template list with this station's path, AUTOMATIC source, the current shuffle mode,
        // repeat off and this class as owner is stored with the manager before the expand intent
        // starts. The intent then passes the resource arrays and asks for a save afterwards.
        Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio81530_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio81530/radio_playlist_406541_432666_81530";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio81530_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio81530_track_files);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio81530_track_titles);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio81530_track_descriptions);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio81530_track_types);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh progress stays visible until a PLAYLIST_EXPANDED broadcast, or an
        // ERROR_EXPANDING error, hides it.
        showRefreshButton();
    }

    /**
     * Show the current playlist in the list view and start any pending auto play
     */
    private void refreshPlaylistView() {
        // Without the list view nothing happens, and any auto play request stays for later.
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls only swap in the current playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81530));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Auto play runs only with both a list and the service. If either is missing, the request
        // survives for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The check reads as stopped, or paused on a different list. A service paused on
                // this list, or playing anything, is not restarted. The index is cleared either
                // way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track index and no pending request, the method returns without touching
                // autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get the shared audio preferences
     * @return The audio preferences
     */
    private SharedPreferences getAudioPreferences() {
        // A named preference file for the shuffle and repeat modes, separate from the per-activity
        // file from getPreferences() that holds the scroll state.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Change the shuffle mode
     * @param mode The new shuffle mode
     * @param message Message to show, if any
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The activity's list and the service's list may be separate objects, so both get the
        // mode. The mode name is then committed synchronously under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Change the repeat mode
     * @param mode The new repeat mode
     * @param message Message to show, if any
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated through its setter, while the activity's list is updated through
        // its field. The mode name is committed under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The track info dialog was closed
     */
    private void trackInfoClosed() {
        // After this, onPrepareDialog stops filling the dialog and onSaveInstanceState stops
        // saving its scroll position.
        showingTrackInfo = false;
    }

    /**
     * Get the shuffle mode setting
     * @return The desired shuffle mode setting
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Returns the loaded list's mode if there is one, else the service's mode, else
        // SEQUENTIAL. The shuffle toggle and the list builders use it.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scroll to the list position saved by saveScrollPosition()
     */
    private void restoreScrollPosition() {
        // With nothing saved, the index is 0, so the list shows from the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX_NAME, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Save the currently top-most fully visible list item position index and the playlist state
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for example with an empty list,
            // becomes 0.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = firstVisibleItemIndex;
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_NAME, index);
                    if (playlist != null) {
                        // Along with the scroll index, the list's player state name and current
                        // index are written when a list exists.
                        editor.putString(PLAYER_STATE_NAME, playlist.playerState.name()).putInt(CURRENT_TRACK_NAME, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stop blinking the time display and show it
     */
    private void stopBlinking() {
        // Stops the blinker and forces the time visible, so it cannot stay hidden halfway through
        // a blink. Nothing happens before the time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking the time display
     */
    private void startBlinking() {
        // Hands control to the BlinkController, which runs the visibility toggle defined at the
        // end of this class.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Reset the progress bar and the time display
     */
    private void resetProgress() {
        // The seek bar is looked up lazily here too, because onStop clears the cached reference.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Determine if write settings permission is available
     * @return Write settings permission is available
     */
    private boolean canWriteSettings() {
        // From API 23 the user grants write access in system settings, so Settings.System.canWrite
        // decides. Earlier versions need no such grant, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, as on a Wi-Fi-only
        // tablet, means ringtones cannot be set.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null)
            return true;
        int phoneType = manager.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Determine if the external storage (SD card) is present
     * @return True if the external storage (SD card) is mounted on the file system
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshButton() {
        // With the refresh menu item present, its action view is expanded to show progress. Before
        // the menu exists, progressWanted is remembered, and onCreateOptionsMenu applies it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The wish is cleared even without a menu item, so a later onCreateOptionsMenu does not
        // show progress.
        progressWanted = false;
    }

    /**
     * Update the playback state as reported by the audio service to us
     */
    private void updatePlaybackState() {
        // Acts only while the service plays this screen's list. A position of -1, or an inactive
        // service, shows "0:00".
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing the callback before posting keeps repeated calls from stacking
                        // several tickers on the view.
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            } else
                setCurrentTimeText("0:00");
            // The buttons follow whether the service is playing at this moment.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track position
     * @param newList The new playlist
     */
    private void updateServicePlaylist(Playlist newList) {
        // Callers assign newList to the playlist field first, so the old service list is compared
        // against the new list.
        if (audioService != null && newList != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the old list does not match but is the same as newList, the track position
                // carries over. If the old index no longer points at the service's current item,
                // newList is searched by item and then by uri.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newList)) {
                        // A different old list stops here, and the new list is not handed to the
                        // service.
                        return;
                    }
                    int position = oldPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
                        // Try to find the current track in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newList.indexOf(currentItem);
                            if (position == -1) {
                                position = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // Example: the current item is found at index 6, so the new list's index
                    // becomes 6. If it is found by neither item nor uri, the position is -1 and
                    // the new list's index is left unchanged.
                    if (newList.isValidIndex(position))
                        newList.setCurrentIndex(position);
                }
                // The new list records the service's playback state before it replaces the old
                // list.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the current list with the manager, then asks the manager to save it under
     * PLAYLIST_FILENAME. onStop and every PLAYLIST_LOADED broadcast call this.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.action.SAVE", null,
                this, Radio81530_PlaylistManager.class);
        saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio81530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int track) {
        // The group id of each item encodes the action and its item id carries the track index;
        // onContextItemSelected reads both back. Invalid indexes get no menu items.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem trackItem = playlist.getItem(track);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio. The notification, alarm and share
            // entries depend only on their flags.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81530_activity_title);
    }

    /**
     * Get the analytics event category name
     * @return The analytics event category name
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Determine whether we should handle custom window colors
     * @return Always false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get the activity as a Details activity
     * @return The activity is not a Details activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check if we should show a parent reachable button in the Toolbar
     * @return The activity theme is "material"
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Check if we should show the Toolbar
     * @return This activity uses a Toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Nothing to do when the user leaves the activity
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set the activity layout
     */
    @Override
    protected void setContentView() {
        // The player controls are inflated into this layout's music_controls stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receive the result of the write settings screen
     * @param requestCode The request code originally supplied to startActivityForResult()
     * @param resultCode The result code returned by the child activity
     * @param data An Intent object, which can return result data to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled. If access was granted and a request is
        // parked, setRingtoneWithPermission continues and may still ask for storage permission;
        // otherwise the parked request is dropped.
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // The user allowed the permission
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        // Set the ringtone the user selected earlier
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    // The user did not allow the permission
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        // super is called for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The user hit the Back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A view was clicked
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this list to the service and starts it at the list's current index, or at 0
        // without a list. Pause and stop are plain intents to the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", track);
                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When this list is playing, the service moves to the previous or next track.
            // Otherwise only the list's index moves and the rows are redrawn; nothing starts
            // playing.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    int toastId = R.string.error_no_playlist;
                    Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    int toastId = R.string.error_no_playlist;
                    Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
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
                default:
                    break;
            }
        }
    }

    /**
     * An item was selected from a context menu.
     * Groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info,
     * 11 download and play, 12 download, 13 remove from cache, 14 and 15 play, 16 pause, 17 stop,
     * 18 reset, 19 delete cached file.
     * @param item The menu item that was selected.
     * @return false to allow normal context menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuTrack = item.getItemId();
        // Items with id -1 carry no track index, so they go to the base class.
        if (menuTrack == -1) {
            return super.onContextItemSelected(item);
        }
        boolean consumed = true;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Groups 1 to 3 each check their own allow flag again. Write-settings access comes
                // first through the system screen, then storage permission through
                // setRingtoneWithPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, menuTrack);
                    else
                        requestWriteSettingsPermission(1, menuTrack);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, menuTrack);
                    else
                        requestWriteSettingsPermission(2, menuTrack);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, menuTrack);
                    else
                        requestWriteSettingsPermission(3, menuTrack);
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Share the selected item with other applications
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuTrack);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            // When describeTrack gives an empty message, the share text falls back
                            // to the station name for stationId.
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            int toastId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int toastId = R.string.error_no_playlist;
                        Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(menuTrack);
                    if (audioItem != null) {
                        // Show track info, if available
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuTrack);
                    // Download-and-play is offered only for downloadable items that are not live
                    // streams. Each PendingIntent gets a fresh IdGenerator request code, so one
                    // does not reuse or replace another.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist playlistRef = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", menuTrack);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (playlistRef != null)
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlistRef.id);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81530_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        // The play intent carries a PendingIntent that reloads this station's
                        // playlist file, plus the playlist id and the manager's action prefix.
                        Intent loadIntent = Radio81530_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // A bound cache service gets the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the cache service and
                            // carries the play PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            else {
                                Intent autoplayIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoplayIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                autoplayIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                autoplayIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pending);
                                startService(autoplayIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuTrack);
                    // Download only: the same eligibility check, with AUTOPLAY false when the
                    // service has to be started.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(audioItem.uri);
                        else {
                            Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service. Without one, nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(menuTrack);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play groups go through playTrack, which also binds the service if needed.
            case 14:
            case 15:
                playTrack(menuTrack);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the service's current track of this list, so the menu
                // of any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrack)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrack)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Reset stops playback when this row is the current track, then sets the
                    // cached size to 0. Other rows only get the size reset, which needs the cache
                    // service. The rows are redrawn after any change.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrack)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(menuTrack), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(menuTrack), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuTrack);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when no service is bound.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class, whose answer is returned.
                consumed = super.onContextItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Initialize the activity
     * @param savedInstanceState The state saved by onSaveInstanceState(), if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is fetched early, because onStart registers the receivers
        // with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Activity title
        setToolbarTitle(R.string.Radio81530_activity_title);
        // Player controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID, the inflated controls root keeps the id from its own layout instead of
            // taking one from the stub.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // This activity handles clicks for the play, pause and stop buttons in onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Radio81530.this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Radio81530.this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(Radio81530.this);
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance
        playlistView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // setHasFixedSize lets adapter changes skip re-measuring the list view itself.
        playlistView.setLayoutManager(layoutManager);
        // stationId is the station's index in station_classes. Sharing uses it as the fallback
        // text through StationNames.getName().
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean downloadPlaylist = false;
        // The keys match onSaveInstanceState. A showing info dialog, or a lookup still pending,
        // sets downloadPlaylist, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            downloadPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                downloadPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is pushed to the title view at once.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get parameters from the calling activity
        Intent sourceIntent = getIntent();
        // Only on a fresh start, so recreation after rotation does not replay auto play.
        if (sourceIntent != null && savedInstanceState == null) {
            autoPlayTrack = sourceIntent.getIntExtra("AutoPlayTrack", -1);
            sourceIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, the resource arrays decide whether the list is expandable. An
        // expandable list is loaded through the manager and gets a refresh button; any other list
        // is built here and shown at once.
        if (!Radio81530_PlaylistManager.isLoadingOrExpanding(this)) {
            int typesResId = R.array.Radio81530_track_types;
            int namesResId = R.array.Radio81530_track_files;
            playlistExpandable = Playlist.isExpandable(this, typesResId, namesResId);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload at once while track info is shown or pending, else accept a day-old playlist
                long maxAgeMilliSecs = !showingTrackInfo && !downloadPlaylist ? 24 * 60 * 60 * 1000 : 0;
                startPlaylistLoad(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio81530/radio_playlist_406541_432666_81530";
                // addTracks reads four parallel arrays of files, titles, descriptions and types.
                expander = expander
                        .addTracks(this, R.array.Radio81530_track_files,
                                R.array.Radio81530_track_titles,
                                R.array.Radio81530_track_descriptions,
                                R.array.Radio81530_track_types);
                // Apply optional attributes to the Playlist Builder
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // Identify the playlist instance
                expander.ownerClassName = getClass().getName();
                // The list built here reaches the service only later, in onServiceConnected, when
                // the service has no list of its own.
                playlist = expander.build();
                // Refresh the list view
                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading or expanding, the activity waits for its
            // broadcasts. It shows the refresh progress if an expansion is running.
            if (savedInstanceState == null) {
                int typesResId = R.array.Radio81530_track_types;
                int namesResId = R.array.Radio81530_track_files;
                playlistExpandable = Playlist.isExpandable(this, typesResId, namesResId);
                refreshNeeded = playlistExpandable;
            }
            if (Radio81530_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Use stream type music while this activity is running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded now, and loaded again in onDelayedAdLoad.
        AdManager.loadContentAd(Radio81530.this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme
        applyTheme(-1);
    }

    /**
     * Create the track info and progress dialogs.
     * @param id The ID of the dialog to create.
     * @return The dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The legacy dialog API calls this once per id and reuses the dialog. onPrepareDialog
        // refreshes the content before each showing, and removeDialog forces a rebuild.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel mark the dialog closed.
                                trackInfoClosed();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoClosed();
                            }})
                        .create();
                break;
            }
            case DIALOG_PROGRESS: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling interrupts the running lookup, forgets the item and discards the
                    // dialog. With no task running, the dialog just closes.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the metadata Task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        int menuResId = R.menu.radio_list_options_menu;

        menuInflater.inflate(menuResId, menu);

        // The share item is pinned to the action bar with an icon, or removed when sharing from
        // the menu is off.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A refresh started before the menu
        // existed shows its progress now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Show pending advertisement after configured delay
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Radio81530.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancel any pending track info task and drop the service reference.
     */
    @Override
    public void onDestroy() {
        // Stops any running lookup and drops the service reference. Unbinding already happened in
        // onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when an option menu item has been selected by the user
     * @param item The selected menu item
     * @return True if this event does not need to be handled any more
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isConsumed = true;
                break;
            case R.id.refresh: {
                // Refresh saves the scroll position first, then asks the manager to rebuild the
                // list from resources.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isConsumed = true;
                break;
            }
            case R.id.repeat_mode_all:
                // Each repeat item acts only with a list loaded, and shows no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isConsumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isConsumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isConsumed = true;
                }
                break;
            case R.id.share: {
                String message = "";
                // An active service provides the share text: its now playing text unless it is the
                // no_track placeholder, followed by the uri of a remote current item.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // The space is added only after existing text. For example, with no title
                        // the message is just the uri.
                        message += (message.length() > 0 ? " " : "") + currentItem.uri;
                    }
                } else {
                    // When the service is inactive, the list's current item is described. The
                    // station name is the last fallback.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getName(Radio81530.this, stationId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                isConsumed = true;
                break;
            }
            // The shuffle items leave isConsumed false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                isConsumed = true;
                break;
            default:
                break;
        }
        return isConsumed || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the current Activity is being paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the last scroll position.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Update the track info dialog page content
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections has a heading, a divider line and a text view, shown
                // together when the text is non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll the view to the scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the dialog has laid out, so scrollTo has
                                // content to scroll over. The saved position is applied only when
                                // a description is shown.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS: {
                // Starts the lookup for the item set by the context menu or restored from saved
                // state. Each started task is kept in pendingTask, so cancelling the progress
                // dialog can stop it.
                final AudioItem item = pendingTrackItem;
                // Start the appropriate metadata Task
                if (item != null) {
                    // Live streams get a status lookup unless their uri is the one whose status
                    // page could not be read; that one shows the info at once with
                    // TrackInfo2.empty().
                    if (item.type.isLiveStream()) {
                        if (isNewTrackHtml(item.uri)) {
                            pendingTrackItem = item;
                            // Stream status info
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio81530$15(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        } else
                            showTrackInfo(item, TrackInfo2.empty());
                    } else {
                        // Other types of tracks
                        pendingTrackItem = item;
                        if (item.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(new Radio81530$16(this, item));
                            pendingTask = loader;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty list folder prefixes the asset path. For example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                loader.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio81530$17(this, item));
                                }
                            }
                        } else {
                            // Tracks that are neither live streams nor assets go through
                            // StreamInfoTask with their uri.
                            StreamInfoTask streamLoader = new StreamInfoTask(new Radio81530$16(this, item));
                            pendingTask = streamLoader;
                            streamLoader.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, Radio81530$18 is posted to the handler.
                    if (handler != null) {
                        handler.post(new Radio81530$18(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the result of a request for a permission
     * @param requestCode The request code: 1 ringtone, 2 notification sound, 3 alarm sound
     * @param permissions The permissions
     * @param grantResults The grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type chosen in setRingtoneWithPermission. A grant sets the
        // parked track as a ringtone, notification sound or alarm sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the ringtone the user selected earlier
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked values are cleared after every result, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Restart the activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react to a restart. An EXPANDED status expands again, a SAVED
        // status reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio81530_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    long maxAgeMillis = 24 * 60 * 60 * 1000;
                    startPlaylistLoad(maxAgeMillis);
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
        // Records that a configuration change is keeping state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the activity state
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate. The item whose info is being fetched is stored
        // only while a lookup is pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Get the scroll view scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save the track info dialog content
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save the progress state
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        // Save the refresh button state
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        // Save the playlist expandable state
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save the playback status output
        outState.putString("StatusText", statusText);
    }

    /**
     * On start of the activity
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is in progress. The START intent carries
        // player type 3.
        if (!serviceBound && !serviceBinding) {
            // Bind to the application audio service
            serviceBinding = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receive audio service intents
        if (audioReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters it and
            // clears the field, so each start registers it once.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receive SetRingtoneService intents
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receive PlaylistManager intents
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is connected; onServiceConnected calls it again.
        updatePlaybackState();
    }

    /** Playlist manager broadcast receiver */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receive intents from the playlist manager
         * @param context The context of the receiver
         * @param intent The intent to broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast action selects the branch: loaded, not loaded, expanded or error.
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the audio service plays the current playlist
                boolean playlistActive = true;
                // Read as: no service, or a service holding a different list. The list therefore
                // counts as active when the service exists and holds no list or an equal one.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                    playlistActive = false;
                // The repeat and shuffle modes are captured before the swap, so the new list keeps
                // the user's current settings.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newList = Radio81530_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // Each freshly loaded list keeps the old repeat mode and gets the shuffle mode from
                    // getPlaylistMode(), whatever the saved file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);
                    // Refresh the list view
                    refreshPlaylistView();
                    // Each loaded list is saved straight back through the manager, after it has
                    // been shown.
                    savePlaylist();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    // A service already paused on this list gets the blinking time display again.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from resources instead.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the audio service plays the current playlist
                boolean playlistActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSameAs(playlist))
                    playlistActive = false;
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newList = Radio81530_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);
                    // Refresh the list view
                    refreshPlaylistView();
                    // Unlike the loaded branch, nothing is saved here; the expand request already
                    // asked the manager to save.
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is hidden even when the manager returned no list.
                hideRefreshButton();
            } else if ("com.zalrabex.music90s.radio.Radio81530.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status field will contain an error code
                String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Activity is no longer visible (and may be destroyed in a moment)
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio81530_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The player service is unbound only if bound. Both flags reset, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // The cached title view and seek bar are dropped, so they are looked up again on the next
        // start. The cleared title view also makes updatePlaybackState fetch the now playing text
        // again.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Apply the toolbar colors to the player controls
     * @param swatchColor The background color, or -1
     * @param accentColor The color for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 leaves the controls background unchanged. The accent goes to applyTheme,
        // where -1 means the toolbar theme's color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsGroup = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsGroup != null) {
                controlsGroup.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accentColor);
    }

    /**
     * Receiver for the SetRingtoneService response intents
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receive intents from the ringtone service
         * @param context The context of the receiver
         * @param intent The intent to broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs once per PROGRESS_UPDATE_INTERVAL of 1000 ms. It reposts itself only while the service
     * is playing, so it stops on pause or stop until updatePlaybackState posts it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00". The seek bar receives -1, which ProgressBar
                    // clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view's visibility, and timeVisible holds the next state. Starting
     * from false, the first tick hides the time and the second shows it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

}
