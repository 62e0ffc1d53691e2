/*
 * Runs a radio screen that lists a playlist in a RecyclerView, plays it through a bound
 * AudioService and caches tracks through AudioCacheService. On create it either builds the
 * playlist at once from string-array resources or, when those resources are expandable, asks
 * Radio77471_PlaylistManager to load or expand it. PlaylistManagerReceiver then swaps in the
 * manager's playlist, syncs it into the service and refreshes the adapter. Player state reaches
 * the screen through AudioServiceReceiver and a self-reposting progress Runnable, which update the
 * title, time text, seek bar and play/pause buttons. Binding and receiver registration happen in
 * onStart and are undone in onStop, so UI updates null-check audioService and the lazily cached
 * views. Context-menu actions cover play, pause, stop, download, delete, share, a track-info
 * dialog, and setting a track as ringtone, notification or alarm sound after permission checks.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the transport and mode views, and its own track-click
 * and context-menu listener for the adapter. refreshList passes this instance for both adapter
 * listener roles.
 */
public class Radio77471 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Name of the saved playlist file. It is passed to the playlist manager by loadPlaylist,
     * savePlaylist, expandPlaylist and the reload intent built for download-and-play.
     */
    protected static final String PLAYLIST_FILE = "Radio77471_playlist.json";

    /**
     * Bundle key for statusText, the text last put into the track title view; onCreate writes it
     * back into the view.
     */
    private static final String KEY_CURRENT_TITLE = "StatusText";
    /**
     * Key in the activity's private preferences, not in the instance Bundle, for the first fully
     * visible list row. saveListState writes it and restoreListPosition scrolls back to it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * Bundle key for the pending track-info AudioItem, stored as a Parcelable. Its presence on
     * restore makes onCreate load the playlist with a max age of 0.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastBadHtml, the uri that isNewTrackInfo compares against before fetching
     * live-stream info.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * The KEY_TRACK_INFO_* keys save the info dialog's fields across recreation, so
     * onPrepareDialog can refill the dialog after a rotation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is written only while the dialog
     * is showing.
     */
    private static final String KEY_TRACK_INFO_POSITION = "TrackInfoScrollY";

    /**
     * Refresh-menu state. With it, a rotation during a playlist expand keeps the refresh item and
     * shows its progress again once the menu is rebuilt.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_REFRESH_ACTION_STARTED = "StartProgressWhenActionReady";
    /**
     * Saved so onCreate can skip recomputing expandability while the manager is busy after a
     * recreation.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Empty text written to the title view when playback stops, so a stopped player shows no stale
     * title.
     */
    private static final String NO_TRACK_TAG = "";

    // Id for some dialogs
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for showDialog and removeDialog. onCreateDialog builds each dialog and onPrepareDialog
     * fills it; both switch on these values.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // Synchronizes the cache states of the playlist items
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Activity whose playlist, services and RecyclerView this task reads and updates. Every
         * method dereferences it without a null check, so it has to be set before execute.
         */
        Radio77471 radio;

        /**
         * Empty on purpose: after cancellation, as done in onStop, the task does no UI work.
         */
        @Override
        protected final void onCancelled() { }

        /**
         * Runs on the UI thread. It redraws the whole list only when the background pass reported
         * a change and the task was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // A null RecyclerView means the views are gone, so the result is dropped.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each playlist item's cache record with the file system and, when bound, with
         * the player, on a worker thread. It returns true if any record was rewritten, which makes
         * onPostExecute redraw the list. Without a cache service or playlist it does nothing and
         * returns false.
         */
        @Override
        protected final Boolean doInBackground(Object... ignore) {
            boolean changed = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // connectedWifi gates the file-existence checks. While it is false, every item
                // flagged as cached counts as missing and its flag is cleared.
                boolean connectedWifi = NetworkState.isConnected();
                // connected gates only the start of downloads for records in the QUEUED state.
                boolean connected = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    // The service's current item only counts when the service plays this same
                    // playlist. Otherwise AudioItem.empty() is what each row is compared against.
                    boolean current = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem item = current ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // isCancelled is checked on every step, so a cancel from onStop ends the walk
                    // before the next item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audio = radio.playlist.getItem(i);
                        // getItem may return null for a slot; such slots are skipped without
                        // touching the cache.
                        if (audio == null) continue;
                        String url = audio.uri;
                        boolean same = audio.isSameAs(item);
                        if (radio.cacheService.hasItem(url)) {
                            CacheItem cached = radio.cacheService.getCacheItem(url);
                            // A record flagged as cached whose file is missing, or whose check is
                            // skipped because Wi-Fi is down, gets its flag cleared, and the row is
                            // marked changed.
                            if (cached.cached) {
                                boolean exists = connectedWifi && radio.cachedFileExists(cached.fileName);
                                if (!exists) {
                                    radio.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record not yet flagged is promoted to cached if its
                                // file exists, or reset to NONE if not. Either way the row is
                                // marked changed.
                                boolean exists = connectedWifi && radio.cachedFileExists(cached.fileName);
                                if (exists) {
                                    radio.cacheService.setItemFlag(url, true);
                                } else {
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // state comes from the CacheItem fetched before the updates above.
                            CacheItem.CacheState state = cached.state;
                            // A QUEUED record starts downloading only while downloads are allowed
                            // and the item is a downloadable file that is not a live stream.
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                    radio.cacheService.downloadFile(audio.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!current || !same)) {
                                // A record still marked PLAYING or STREAMING for an item that is
                                // not the service's current item on this playlist is moved to
                                // STOPPED.
                                radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs whether or not the cache already had a record for the url. The
                        // current item gets STREAMING or PLAYING while playing, or PAUSED while
                        // paused; any other player state leaves its record alone.
                        if (current && same) {
                            if (radio.audioService.isPlaying()) {
                                CacheItem.CacheState status = radio.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                radio.cacheService.setItemStatus(url, status);
                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an AudioService, only the cached flag and the DOWNLOADED state are
                    // reconciled. The continue statements skip the changed flag for records that
                    // needed no update.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audio = radio.playlist.getItem(i);
                        if (audio == null) continue;
                        String url = audio.uri;
                        if (radio.cacheService.hasItem(url)) {
                            CacheItem cached = radio.cacheService.getCacheItem(url);
                            if (cached.cached) {
                                boolean exists = connectedWifi && radio.cachedFileExists(cached.fileName);
                                if (!exists) {
                                    radio.cacheService.setItemFlag(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = connectedWifi && radio.cachedFileExists(cached.fileName);
                                if (exists) {
                                    radio.cacheService.setItemFlag(url, true);
                                } else {
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cache = radio.cacheService;
            }
            // The result is boxed for AsyncTask and read by onPostExecute.
            return Boolean.valueOf(changed);
        }
    }

    private static boolean showTimeLeft = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Local fields
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate. The three receivers are registered on it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Cancelled and cleared in onStop, so no sync pass outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Running track-info fetch. It is package-private so the static helpers below and the wait
     * dialog's cancel listener can clear or cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader trackInfoLoader;

    // Saved state
    private String statusText;
    /**
     * Compared by isNewTrackInfo against a live stream's uri; a match skips the fetch and shows
     * empty info. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should show. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Track-info dialog contents, filled by fillTrackInfo and copied into the views by
     * onPrepareDialog. They are kept in fields so a recreated activity can refill the dialog from
     * the Bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is wanted. It is set when the Track Info menu entry is chosen and cleared
     * when the result is shown, the fetch fails or the wait dialog is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * Inflated content of the info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * True when the track resources describe a playlist that the manager must load or expand,
     * rather than one built directly.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both playlist and service are ready. onCreate sets it false;
     * refreshList and onServiceConnected clear it after use.
     */
    private boolean autoStartPending;
    /**
     * Set when the activity is kept for a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, present only while refreshNeeded holds. It is null before the menu is
     * created, which is why showRefreshProgress may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress runs before the menu exists. onCreateOptionsMenu replays the
     * progress once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is set only for expandable playlists, since only
     * those can be expanded again.
     */
    private boolean refreshNeeded;

    // Local fields
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * refreshList or onServiceConnected uses it, whichever first finds both playlist and service.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyTheme with a theme-derived or given color before the controls are tinted.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceStarting keeps onStart from binding again while a bind is still in flight. onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the share action stays in the options menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Each blink tick applies this value and then flips it, so the time view alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread. Track-info callbacks use it to
     * change dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * A ringtone request kept across the permission and write-settings round trips, with -1 for
     * none. pendingRingtoneType holds the selected track index, which is later passed to
     * setRingtone as its id.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Cached title view. playTrack and onStop clear it so the next lookup and the updatePlaybackUi
     * title refresh happen again.
     */
    private TextView trackTitleView;

    /**
     * Flashes the current-time view through BlinkController. It is started on the Preparing,
     * Stopped and Playing states and stopped on Paused.
     */
    private BlinkController progressBlinker = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Updates the seek bar and the time once, then reposts itself every 1000 ms only while the
     * service is playing. The chain therefore ends by itself when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position. The seek bar then receives -1
                // as is and the time shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The next tick is posted on whichever view exists in this branch.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // Without a seek bar only the time text updates. setTimeText looks up
                // currentTimeView before it is used to post the next tick.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    int stationId = -1;
    private int toolbarColor;

    // Service connection
    private AudioService audioService;
    /**
     * Binding callback for AudioService. On connect it adopts or installs the playlist, fixes the
     * blinking state and fires any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks below allow
            // for get() yielding null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist should show a steady time, so the blinker is
            // stopped.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist. A service already holding the
                // same playlist keeps its own instance, which replaces the local field and is
                // handed to the adapter so both work on one Playlist object. A service playing a
                // different list is left as it is.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }
                // Auto-play happens here when the playlist was ready before the service connected.
                // An explicit track index takes precedence over autoStartPending's track 0, and
                // both are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its reference until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect it selects the shared cache data file and
     * preloads this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio77471_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Handles the player's local broadcasts. Every action is ignored unless the service is playing
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackActive()) return;
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no PlaybackState.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state) {
                // While a track loads, the screen shows the service's now-playing text, the pause
                // button, a blinking time at 0:00 and an empty seek bar.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                }
                // onStop clears the cached seek bar, so it is looked up again before being reset
                // to 0.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updateControls(false);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked to NO_TRACK_TAG unless it already shows the no-track
                    // string.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(NO_TRACK_TAG);
                    }
                    break;
                }
                // updatePlaybackUi restarts the progress ticks and refreshes the title and time;
                // updateControls then shows the pause button.
                case Playing: {
                    updatePlaybackUi();
                    updateControls(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // On pause the play button shows again and the blinker stops.
                case Paused: {
                    updateControls(false);
                    if (progressBlinker != null) {
                        progressBlinker.stop();
                    }
                    break;
                }
                default: {
                    break;
                }
                }
                // Every state change redraws the list so row icons follow the player. This relies
                // on recyclerView, which onCreate sets.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows 0:00.
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no-track string. A non-empty text is blanked
                // when the service is stopped and the title does not already show no-track, so a
                // stopped player does not show the old track name.
                String summary = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (summary != null && summary.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        summary = NO_TRACK_TAG;
                    }
                } else {
                    summary = getString(R.string.no_track);
                }
                setTrackTitle(summary);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Cache
    private boolean cacheBound;
    private AudioCacheService cacheService;

    // Current time
    private TextView currentTimeView;
    // Seek bar
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED swap in the manager's current
     * playlist, NOT_LOADED starts an expand, and an ERROR_EXPANDING status ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean equalPlaylist;
            final String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist. It is true when the bound
                // service has no playlist or already plays this one, and in that case the service
                // is handed the new list below.
                equalPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Captured from the outgoing playlist, before the assignment below replaces it.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77471_PlaylistManager.getCurrentPlaylist();
                // A null current playlist ends handling and leaves the old list in place.
                if (loadedPlaylist == null) return;
                playlist = loadedPlaylist;
                // Repeat keeps the current playlist's mode on load, and shuffle comes from getPlaylistMode,
                // whatever the loaded list carried.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // The service is synced first, then the adapter shows the new list.
                syncServicePlaylist(playlist);
                refreshList();
                // Saving right after the load writes the modes just applied back through the
                // manager.
                savePlaylist();
                if (equalPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                updatePlaybackUi();
                if (audioService != null && isPlaybackActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be loaded, the playlist is rebuilt from resources
                // by an expand, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                equalPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77471_PlaylistManager.getCurrentPlaylist();
                // Unlike a load, an expanded list is not saved here, because expandPlaylist asked
                // the manager to save after expanding. The refresh progress ends whether or not a
                // playlist came back.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (equalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignored
            } else if ("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the string names no PlaylistStatus. Statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Private methods

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service after carrying over the service's current track and
        // player state. It does nothing without a service or a new list, and skips the carry-over
        // when the service holds no playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                int oldTrack;
                AudioItem oldItem;
                Playlist.prepare();
                // If the service's list matches the playlist field, which the receivers have
                // already set to newPlaylist, only the player state is carried. Otherwise the
                // index is carried only when the service's list is the same playlist; when it is
                // not, the method returns and the service keeps its list.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item.
                    // Otherwise that item is looked up in the new list, first as an item and then
                    // by its uri. Example: the service plays old index 4, and that item now sits
                    // at index 2 of the new list, so oldTrack becomes 2.
                    oldTrack = oldPlaylist.getCurrentIndex();
                    if (oldTrack == -1
                            || !AudioItem.areSame(
                            oldPlaylist.getItem(oldTrack),
                            audioService.getCurrentItem())) {
                        oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldTrack = newPlaylist.indexOf(oldItem);
                            if (oldTrack == -1) {
                                oldTrack = newPlaylist.indexOf(oldItem.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    // An invalid index, such as -1 when the item is gone from the new list, leaves
                    // the new list's current index untouched.
                    if (newPlaylist.isValidIndex(oldTrack)) {
                        newPlaylist.setCurrentIndex(oldTrack);
                    }
                }
                // The new list records whether the player is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns false for a missing service or a null or empty name. Otherwise it checks the file at
     * the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE, passing maxAge as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that
     * follow.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.action.LOAD",
                null, this, Radio77471_PlaylistManager.class);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over by making it the manager's current playlist before the SAVE
     * intent starts, not as an intent extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.action.SAVE",
                null, this, Radio77471_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio77471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener. Later calls only swap the adapter's playlist. Both paths then scroll back to the
     * saved row.
     */
    private void refreshList() {
        // Before onCreate has found the RecyclerView there is nothing to refresh.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77471));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // Update playlist but not the click listener
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Pending auto-play fires only if the service is stopped, or is paused on a different
        // list. The pending values are cleared even when no play is started. While the service is
        // unbound, both stay pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matching = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matching)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean matching = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matching)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the one on screen instead of queuing behind
     * it. Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Preferences file holding the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.zalrabex.music90s.radio.AudioActivity",
                Context.MODE_PRIVATE );
    }

    /**
     * Resolves the shuffle mode from the local playlist, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;
        int index = prefs.getInt(KEY_LIST_INDEX, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's player state and current
     * index. It does nothing before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; row 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service plays a playlist the same as this screen's. The broadcast
     * receiver and most UI updates do nothing otherwise.
     */
    private boolean isPlaybackActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Writing system settings needs a special grant from Android 6.0 (API 23) on; earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false,
     * which hides the ringtone menu entry and makes setRingtone refuse TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Setting a ringtone needs WRITE_EXTERNAL_STORAGE; this reports whether that permission is
     * granted now.
     */
    private boolean doRingtoneSetPermissionsCheck() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * setRingtone refuses to run unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package. onActivityResult with request code 50 resumes the request through
     * requestSetRingtone. Any other button, or a cancel, drops the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int selectedTrack) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so which tells them apart; the
                        // negative button falls through to the reset.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // fall through
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * With storage permission already granted, it sets the sound at once for request code 1, 2 or
     * 3 (ringtone, notification, alarm) and clears the pending request. Otherwise it asks for the
     * permission, after a rationale dialog when the system says one is due, and
     * onRequestPermissionsResult finishes with pendingRingtoneType.
     */
    private void requestSetRingtone(final int requestCode, final int selectedTrack) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedTrack;
        if (!doRingtoneSetPermissionsCheck()) {
            // The rationale dialog's OK button requests the permission using the code stored in
            // pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Wait for onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(
                                            Radio77471.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // fall through
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
                // requestCode returns in onRequestPermissionsResult
            }
        } else {
            switch (requestCode) {
            case 1: {
                setRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
                break;
            }
            }
            // Reset only on this immediate path. The permission paths keep the values until a
            // result or a cancel arrives.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * OK and Cancel both call clickListener with their button id; dismissing with back or an
     * outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for TYPE_RINGTONE, that the device has
     * telephony. Each failure shows a long toast. On success the item, the playlist folder and the
     * type go to SetRingtoneService.
     */
    private void setRingtone(int id, int type) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(id)) {
                    selectedItem = playlist.getItem(id);
                }
                if (selectedItem != null) {
                    // Live streams cannot be set as a sound; the toast names the kind of sound
                    // that was asked for.
                    if (selectedItem.type.isLiveStream()) {
                        String title = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work; its outcome is broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String title = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: {
            id = R.string.ringtone;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            id = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            id = R.string.alarm_sound;
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        }
        return getString(id);
    }

    /**
     * Builds the share text: the listening_to string around the title, details in parentheses, and
     * the uri for remote items. Example: title "Song", artist "A", no album, year "1995" gives
     * "Song (A, 1995)". Without a title the bare uri is used, and without an item or uri the
     * argument is empty.
     */
    private String buildListeningText(AudioItem item) {
        String artist, album, year;
        String ret = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Details are joined with ", " in the order artist, album, year, skipping empty
                // ones; with none, no parentheses are added.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended after a space, so the shared text carries a
                // playable link.
                if (item.isRemote()) {
                    title = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                ret = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    ret = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, ret);
    }

    /**
     * Looks up the time view on first use and keeps it; without that view the call does nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Syncs the title, time, progress ticks and play/pause buttons with the service. It does
     * nothing unless the service plays this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaybackActive()) return;
        if (audioService.isActive()) {
            // The title is refreshed from the service only when the title view has not been cached
            // yet, as after playTrack or onStop clear it; setTrackTitle then caches it again.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String timeText = position != -1
                    ? TimeFormatter.format(position)
                    : "0:00";
            setTimeText(timeText);
            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing before posting keeps a single tick chain, so repeated calls do not make
                // the updates run faster.
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        // isPlaying picks the pause button while playing and the play button otherwise.
        updateControls(audioService.isPlaying());
    }

    /**
     * Builds a playlist with this screen's path, source, modes and owner, without adding tracks
     * itself, and parks it as the manager's current playlist. The manager is then asked to fill it
     * from the four track string arrays and save it to PLAYLIST_FILE. The refresh progress shows
     * until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        // Create an intent to expand the playlist
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77471_PlaylistManager.class);
        // Build the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77471/radio_playlist_406541_432666_77471";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // An expanded playlist always starts with repeat off; the receiver then applies the
        // previous list's repeat mode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist addPlaylist = expander.build();
        // Store the playlist where it can be found
        Radio77471_PlaylistManager.setCurrentPlaylist(addPlaylist);
        // Add the parameters
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77471_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77471_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77471_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77471_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * With action -1, the text color comes from the toolbar theme, and is left unchanged when that
     * theme attribute is missing. Any other value is used directly as the text color.
     * secondaryColor becomes the theme's accent color, and the play, pause and stop icons and the
     * title and time texts take the text color.
     */
    private void applyTheme(int action) {
        Context themeResId;
        int tempAttr;
        Context background;

        if (action == -1) {
            tempAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tempAttr != 0) {
                themeResId = ThemeUtils.getThemedContext(this, tempAttr);
                textColor = ThemeUtils.getTextColor(themeResId);
            }
        } else {
            textColor = action;
        }
        secondaryColor = textColor;
        tempAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tempAttr != 0) {
            background = ThemeUtils.getThemedContext(this, tempAttr);
            secondaryColor = ThemeUtils.getAccentColor(background, textColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows pause while playing and play otherwise. A service playing another playlist counts as
     * not playing, and the stop button is left alone.
     */
    private void updateControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the local index first. If the adapter has an item at that index and a service exists,
     * it hands the playlist to the service and sends a play intent with TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi reload the title from
            // the service.
            trackTitleView = null;

            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // updates the UI. When already bound, the UI is updated now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields. When info is present, the stream's song title goes two line breaks
     * below the item title, and the shoutcast block lists status, listeners, peak, maximum and
     * bitrate one per line. Artist, album and year are always set blank here, so only the title,
     * shoutcast and description sections can show.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastString;
        // Compares against the TrackInfo2.empty() instance by identity; that instance, like null,
        // means no info.
        if (info != null && info != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + sep + sep + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            shoutcastString = getString(
                    info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + sep
                    + getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) + sep
                    + getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners) + sep
                    + getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners) + sep
                    + getString(
                    R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackTitle = item.title;
            shoutcastString = "";
        }
        trackShoutcast = shoutcastString;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then, on the main thread, swaps the wait dialog for the info
     * dialog with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed wait dialog entirely, so the next showDialog
                    // builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that let helper classes reach this activity's private track-info display
     * and fetch state; each acts only on the instance it is given.
     */
    static void showLiveTrackInfo(Radio77471 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77471 radio) {
        radio.infoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77471 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77471 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist, stores it
     * under PLAYLIST_MODE in getPrefs, and toasts the message if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String modeMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, stores it under
     * REPEAT_MODE, and toasts the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    // Public methods

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // isParentReachable passes this activity and "material" to parentChecker.
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant is now in place and
     * a request is pending, it moves on to the storage-permission step; otherwise the request is
     * dropped. All codes still reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode views. Play, pause and stop need a service. Prev and next
     * move the service when it plays this list, and otherwise only step the local index and
     * redraw. Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        Intent intent = null;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or at 0 without a playlist.
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (viewId == R.id.prev) {
            // While the service plays this list, it moves the track; otherwise only the
            // highlighted row moves and nothing starts playing.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (viewId == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Any mode other than SEQUENTIAL counts as shuffle, so the toggle turns it off.
        if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example ONE_TRACK
            // becomes ALL_TRACKS and shows the "repeating all songs" toast.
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
            default:
                break;
            }
        }
    }

    /**
     * The menu item's id is the track index and its group is the action, as set by
     * onCreateTrackContextMenu. Id -1 and unknown groups go to the superclass; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int i = item.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        final int selectedTrack = i;
        switch (groupId) {
        // The write-settings grant is checked before storage permission. Without it, the request
        // waits for the settings screen and resumes in onActivityResult.
        case 1: { // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSetRingtone(1, selectedTrack);
                } else {
                    requestWriteSettings(1, selectedTrack);
                }
            }
            break;
        }
        case 2: { // Notification
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSetRingtone(2, selectedTrack);
                } else {
                    requestWriteSettings(2, selectedTrack);
                }
            }
            break;
        }
        case 3: { // Alarm
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSetRingtone(3, selectedTrack);
                } else {
                    requestWriteSettings(3, selectedTrack);
                }
            }
            break;
        }
        // Shares the listening text for the chosen track; the station name is used only when
        // buildListeningText returns empty text.
        case 4: { // Share
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        String text = buildListeningText(audioItem);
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
        // Stores the item and opens the wait dialog; onPrepareDialog starts the fetch for it.
        case 6: { // Track Info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedTrack);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            break;
        }
        // Groups 14 and 15 both play the chosen track.
        case 14:
        case 15: { // Play
            playTrack(selectedTrack);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Pause and Stop act only when the chosen row is the current track of the playlist the
        // service is playing.
        case 16: { // Pause
            if (audioService != null && playlist != null) {
                boolean matching = playlist.isSameAs(audioService.getPlaylist());
                if (matching && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }
        case 17: { // Stop
            if (audioService != null && playlist != null) {
                boolean matching = playlist.isSameAs(audioService.getPlaylist());
                if (matching && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }
        // Removing the playing track stops playback first. In both branches the item's cached size
        // is set to 0 when a cache service is bound, and the list redraws.
        case 18: { // Remove
            if (audioService != null && playlist != null) {
                boolean matching = playlist.isSameAs(audioService.getPlaylist());
                boolean redraw = false;
                if (matching && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(selectedTrack), 0);
                    }
                    redraw = true;
                } else if (cacheService != null) {
                    cacheService.setItemSize(playlist.getUri(selectedTrack), 0);
                    redraw = true;
                }
                if (redraw) {
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Live streams and non-downloadable items are skipped. Without a bound cache service the
        // request goes out as a DOWNLOAD intent with autoplay off.
        case 12: { // Download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedTrack);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;
        }
        // Builds a play intent for this track, wraps it in a PendingIntent, and hands it to the
        // cache so playback starts after the download. A second PendingIntent inside it reloads
        // PLAYLIST_FILE through the manager. Each PendingIntent gets a fresh IdGenerator request
        // code, so one does not replace the other.
        case 11: { // Download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedTrack);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int code = IdGenerator.nextId();
                    Playlist p = playlist;
                    String title = audioItem.title;
                    // Create the intent to start playback
                    Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", selectedTrack);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    if (p != null) {
                        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", p.id);
                    }
                    // The manager's action prefix goes with the play intent, so the service can
                    // address this screen's playlist manager.
                    intent.putExtra(
                            "com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio77471_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio77471_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    IdGenerator.nextId(),
                                    loadIntent,
                                    0));

                    // Initiate a download using the AudioCacheService
                    PendingIntent pendingPlay = PendingIntent.getService(
                            this,
                            code,
                            intent,
                            0);
                    // A null PendingIntent shows the "unable to start audio service" toast instead
                    // of downloading.
                    if (pendingPlay != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Cancelling needs a bound cache service; without one nothing happens.
        case 13: { // Cancel download
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(selectedTrack);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }
        // Without a bound cache service the deletion is sent as a DELETE intent; with one it is
        // called directly.
        case 19: { // Delete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedTrack);
                if (audioItem != null) {
                    if (cacheService == null) {
                        Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;
        }
        default: {
            return super.onContextItemSelected(item);
        }
        }
        return true;
    }

    /**
     * Expands the refresh item's action view. With no menu yet, it sets startProgressWhenReady so
     * onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshProgress() {
        boolean retry = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            retry = true;
        }
        startProgressWhenReady = retry;
    }

    /**
     * Collapses the action view if there is one and clears any deferred start.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the controls and wires the buttons and the RecyclerView, then restores the dialog
     * and refresh state. The playlist comes from one of three paths: a manager load for expandable
     * resources, a direct build from resources, or waiting for a load or expand the manager
     * already has running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77471_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With the inflated id set to NO_ID, the inflated controls keep the id from their own
            // layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Create recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // The list's size does not depend on its contents, so RecyclerView can skip a relayout
        // when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Falls back to the default station, whose name is used in share texts.
        if (stationId == -1){
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean doRestore = false;
        Intent intent = getIntent();
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A saved pending track-info item sets doRestore, which makes the playlist load below
            // use max age 0.
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                doRestore = true;
            }
            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_POSITION, 0);
            statusText = savedInstanceState.getString(KEY_CURRENT_TITLE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(KEY_REFRESH_ACTION_STARTED);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // The auto-play index is read only on a fresh start, so recreating the activity does not
        // restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // When the manager is not already loading or expanding, expandable resources start a load
        // of the saved file, and plain resources are built into a playlist at once.
        if (!Radio77471_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77471_track_types,
                    R.array.Radio77471_track_files);
            // Check to see if we have an external playlist
            if (playlistExpandable) {
                refreshNeeded = true;

                // Max age is 0 when a track-info request or dialog is being restored, and
                // otherwise 86400000 ms, which is 24 hours.
                long maxAge = doRestore || showingTrackInfo ? 0L : 86400000L;

                // Load an external playlist with these constraints
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist directly from the four resource arrays and shows it, with
                // repeat off and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77471/radio_playlist_406541_432666_77471";
                expander = expander.addTracks(this,
                        R.array.Radio77471_track_files,
                        R.array.Radio77471_track_titles,
                        R.array.Radio77471_track_descriptions,
                        R.array.Radio77471_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start, since
            // a restored value already holds. A running expand shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77471_track_types,
                        R.array.Radio77471_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio77471_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set desired volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme
        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs; onPrepareDialog fills their contents each time they show. OK
     * or cancel on the info dialog clears showingTrackInfo, which onPrepareDialog and
     * onSaveInstanceState read.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG_ID: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
        case GETTING_TRACK_INFO_DIALOG_ID: {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the wait dialog cancels the running fetch and removes the dialog so it is
            // rebuilt next time. With no fetch running, the cancel only dismisses it.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
            });
            dialog = pd;
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when refreshNeeded holds. If a refresh began before the menu
     * existed, its progress starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is cached here because showRefreshProgress needs it later, and it is nulled
        // when the item is removed.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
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
     * Cancels any running fetch and drops the service reference, so later callbacks find
     * audioService null.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items return false so the superclass also sees them, and repeat items do the same
     * when there is no playlist. Share builds its text from the service's now-playing text plus a
     * remote uri, else from the playlist's current item, else from the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int i = item.getItemId();
        if (i == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            retval = false;
        } else if (i == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            retval = false;
        } else if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else retval = false;
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else retval = false;
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else retval = false;
        } else if (i == R.id.refresh) {
            // The list position is saved before expanding, so refreshList can restore it when the
            // expanded list arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (i == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (i == R.id.share) {
            // Get the text
            String text = "";
            // The no-track string is never shared as a title, but a remote item's uri is still
            // added when present.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0){
                    if (!title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    text = (text.length() > 0 ? text + " " : text) + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildListeningText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));
            }
            // Create the intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            retval = false;
        }
        // Handled items return true without calling the superclass; the rest fall through to it.
        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the list position outlives the activity.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the wait dialog it starts the fetch for trackInfoItem: StreamInfoTask for non-asset
     * files, MetadataLoader on an asset file descriptor for bundled assets, and StreamInfoTask2
     * for live streams whose uri differs from lastBadHtml. For the info dialog it copies the saved
     * fields into the views and hides each section whose text is empty.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case GETTING_TRACK_INFO_DIALOG_ID: {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    trackInfoItem = item;
                    if (!item.isAsset()) {
                        StreamInfoTask task = new StreamInfoTask(new Radio77471$16(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        MetadataLoader task = new MetadataLoader(new Radio77471$16(this, item));
                        infoTask = task;
                        AssetManager assets = getAssets();
                        try {
                            String url = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" with uri "a.mp3" opens "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor fd = assets.openFd(url);
                            task.execute(fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // runnable for this item is posted, to run after this method returns.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio77471$17(this, item));
                            }
                        }
                    }
                } else {
                    if (isNewTrackInfo(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio77471$15(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A live stream whose uri equals lastBadHtml is not fetched again; the
                        // dialog opens at once with empty info.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
            } else {
                // With no item to fetch, the wait dialog is removed, with a toast, on the next loop
                // pass.
                if (uiHandler != null) {
                    uiHandler.post(new Radio77471$18(this));
                }
            }
            break;
        }
        case TRACK_INFO_DIALOG_ID: {
            // Fills nothing when the dialog is not meant to be showing or its view was never
            // built.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                // An empty title shows the "track has no title" string instead of a blank line.
                text.setText(trackTitle != null && trackTitle.length() > 0
                        ? trackTitle
                        : getString(R.string.track_has_no_title));
            }
            {
                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty field leaves no stray heading.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
            }
            {
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
            }
            {
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
            }
            {
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
            }
            {
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would use the old content height.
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
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the codes requestSetRingtone uses; on a grant the stored track goes to
     * setRingtone with the matching type. The pending request is cleared after any result,
     * including other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        // Reset event code after checking for pending events
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, coming back runs the expand again when the manager reports
        // EXPANDED, or reloads the saved file with a one-day max age when it reports SAVED.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77471_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item, the dialog fields, the refresh state and the title text. The scroll
     * offset is read from the live view only while the dialog shows; otherwise the key is not
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_POSITION, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_REFRESH_ACTION_STARTED, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_CURRENT_TITLE, statusText);
    }

    /**
     * Reads the player type, binds the player service with a START action unless it is already
     * bound or binding, registers each of the three local receivers once, then syncs the UI.
     * onStop undoes the binding and the registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The receivers are created only when null; onStop nulls them, so each start registers
        // exactly one of each.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Create the filter
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Create the filter
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Create the filter
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Radio77471_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancels the cache task and then unbinds, so nothing keeps using the service after the
        // screen is hidden.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Removes pending progress ticks posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Clear update caches
        trackTitleView = null;
        // Clears the cached title view and seek bar so they are looked up again after the next
        // start.
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the controls' background alone. The title background color goes
     * to applyTheme, where -1 means the color is read from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleBackColor){
        if (swatchColor != -1){
            toolbarColor = swatchColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleBackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Click listener

    @Override
    public final void onTrackClick(int i) {
        // Negative indices from the adapter are ignored.
        if (i < 0) return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int i) {
        // Each entry uses the track index as its item id and the action as its group (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected reads them back.
        // Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                // Track info is offered only when the row has an item; otherwise the menu shows
                // the generic title.
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        1,
                        i,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        2,
                        i,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        i,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        i,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }
}
