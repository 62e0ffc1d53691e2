/*
 * Drives a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView and
 * sends play, pause, stop, skip and mode changes to a bound AudioService by starting it with
 * action intents. State comes back through local broadcasts: AudioServiceReceiver updates the
 * title, time text, seek bar and play/pause buttons, and PlaylistManagerReceiver swaps in
 * playlists that Radio77459_PlaylistManager has loaded or expanded. Binding and receiver
 * registration happen in onStart and are undone in onStop, so code that uses the service checks
 * audioService for null first. A per-track context menu adds a track info dialog, sharing, cache
 * downloads, and setting a track as ringtone, notification or alarm sound after permission checks.
 */
package com.zalrabex.music90s.radio;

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
 * The activity is its own listener for row clicks, row context menus and the transport buttons.
 * refreshPlaylistAdapter passes it to PlaylistAdapter for both list callbacks, and onCreate
 * registers it on the play, pause and stop buttons.
 */
public class Radio77459 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the service's playback state. It returns whether any record changed, so
     * onPostExecute knows whether to redraw the list. It reads the playlist and both services
     * through the activity field and stops early once cancelled; onStop cancels it through
     * backgroundTask.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77459 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Connectivity gates both halves of the pass. While not connected, every cached
                // flag is cleared below because allowed is false even when the file exists. Queued
                // downloads start only when NetworkState allows downloading.
                boolean allowed = NetworkState.isConnected();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // isThis is true only when the service holds a list matching this screen's
                    // playlist. Otherwise currentItem is the empty item, so no row is treated as
                    // the one playing.
                    boolean isThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled on each iteration lets cancel(true) from onStop end the
                    // scan between items instead of after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached item whose file is gone, or any cached item while
                                // offline, loses its cached flag. A DOWNLOADED item not yet
                                // flagged is flagged if its file exists, or reset to NONE
                                // otherwise. Both of those branches report a change.
                                if (cacheItem.cached) {
                                    if (!(allowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloadable and not a
                                // live stream. An item still marked PLAYING or STREAMING that is
                                // not the service's current item in this list is set to STOPPED,
                                // which clears leftover play states from earlier tracks.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThis || !isPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs even for items without a cache record. The service's
                            // current item overrides its record: STREAMING or PLAYING while the
                            // service plays, PAUSED while it is paused. A stopped current item is
                            // left as it is.
                            if (isThis && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached flag and the DOWNLOADED state
                    // are brought in line. Playback states are left untouched, because nothing is
                    // known about what is playing.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A cached item whose file still exists needs no change,
                                        // so it skips the change flag.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Items that are neither cached nor DOWNLOADED are not touched
                                    // in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returns false when the playlist or the cache service is missing, so onPostExecute
            // does not redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only after a pass that finished uncancelled and changed at least one record,
            // which avoids a full list rebind on every sync.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Reacts to the audio service's local broadcasts, but only while the service holds a list
     * matching this screen's playlist. Broadcasts about a different list leave this screen
     * unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing STATE extra, so every STATE_CHANGED broadcast
                // must carry a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text and switches to the pause
                    // button. It also stops any paused-state blinking with the time view left
                    // visible and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time and shows the play button. The seek bar
                    // is looked up again here because onStop sets it to null. The title is cleared
                    // unless it already shows the no-track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(Radio77459.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the time and controls through updateNowPlaying, which also
                    // restarts the one-second progress updater. Blinking is stopped so the time
                    // stays visible.
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink controller, whose
                        // runnable toggles the time view between visible and invisible.
                        updateControls(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the new state.
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar is updated when it exists, and the time text is always formatted from
            // the same position. The position defaults to 0 when the extra is absent.
            if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                setTimeText(TimeFormatter.format(intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0)));
                return;
            }
            // Missing or empty text shows the no-track string. Non-empty text is blanked when the
            // service is already stopped and the title is not the no-track string, so a late
            // now-playing text does not reappear after stopping.
            if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(Radio77459.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Of the two remaining actions, only ERROR changes the screen: it shows the error
            // message as the title when one is supplied. TRACK_CHANGED has no effect here.
            if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the playlist field, a failed load starts an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when a service is bound and
                // either has no playlist yet or holds a list matching the old playlist; in that
                // case the new list is handed to the service below.
                boolean isThis = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Every load keeps the current repeat mode and takes shuffle from getPlaylistMode, overriding
                // the modes stored in the file.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // getCurrentPlaylist reads the manager's static slot. A null result leaves the
                // current playlist and the screen unchanged.
                Playlist loaded = Radio77459_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the new list first, with its playing position carried
                    // over by syncServicePlaylist. Then the adapter redraws, and savePlaylist
                    // writes the list with the overridden modes back through the same static slot.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (isThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // When the service is already paused on this list, the time display starts
                    // blinking just as it would after a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
                return;
            }
            // When the manager reports that no playlist was loaded, the list is rebuilt by
            // expansion instead, which also shows the refresh progress.
            if ("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same replacement as PLAYLIST_LOADED, but without savePlaylist, because
            // expandPlaylist already asks the manager to save after expanding. The refresh
            // progress is hidden whether or not a playlist came back.
            if ("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThis = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio77459_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // STATUS names a PlaylistStatus. Only ERROR_EXPANDING is acted on, ending the refresh
            // progress that expandPlaylist started. valueOf throws on an unknown name.
            // PLAYLIST_SAVED takes no action.
            if (!"com.zalrabex.music90s.radio.Radio77459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio77459.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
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
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioCacheConnection;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is written to the saved state so a
     * recreated activity resumes the fetch, and it is cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBad7Html compares live-stream uris with this value: stream info is fetched only when
     * the item's uri differs from it. It survives recreation through the saved state.
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable reports so for the track resource arrays. It decides whether
     * onCreate loads from file, whether onRestart reloads or re-expands, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point at which both the playlist and the service are available starts
     * track 0, and the flag is then cleared.
     */
    private boolean needsAutoPlay;
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem is found, and hideRefreshProgress clears
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set together with playlistExpandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. It is saved so a recreated activity loads with an age limit of
     * 0 and onPrepareDialog fills the dialog again.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingLoader pendingTask;
    private BlinkController blinkTask;
    private SeekBar seekBar;
    private CacheSyncTask backgroundTask;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate picks the default station index. The fallback share text uses it to name
     * the station.
     */
    int sourceId;
    private ImageButton stopButton;
    private PlayerType playerType;
    /**
     * Last text shown as the track title. It is saved and restored so the title survives
     * recreation, and it is compared with the no-track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Pending ringtone action (menu group 1, 2 or 3) and track position while a permission flow is
     * open. Both are -1 when nothing is pending, and every outcome of the flow resets them.
     */
    private int permissionRequestCode;
    private int permissionRequestArg;
    /**
     * A single toast is reused so repeated mode changes replace the visible message instead of
     * queueing more toasts.
     */
    private Toast toast;
    private int toolbarColor;
    /**
     * Colours for the transport controls, recomputed in applyColorTheme from the toolbar theme or
     * from the toolbar swatch.
     */
    private int controlColor;
    private int controlTint;
    /**
     * serviceBinding blocks a second bindService call while a bind is in flight, and serviceBound
     * is set once the connection arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * Context-menu feature switches set in the constructor: ringtone, notification and alarm off,
     * sharing on. shareInMenu keeps the share action in the toolbar.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareInMenu;
    /**
     * Phase of the blink: each tick shows the time view when true and hides it when false, then
     * flips.
     */
    private boolean blinkVisible;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler;
    private Runnable progressUpdater;
    private int displayRotation;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra, with -1 meaning none. Either
     * onServiceConnected or refreshPlaylistAdapter uses it once, whichever finds both playlist and
     * service first.
     */
    private int autoPlayTrackIndex;
    private static boolean defaultEnabled;

    static {
        Radio77459.defaultEnabled = true;
        Radio77459.activityHelper = new AndromoActivity.ActivityHelper();
    }

    /**
     * Sets defaults and builds the callbacks that later lifecycle methods use: both service
     * connections, the blink controller and the progress updater. Views are only looked up later,
     * because the layout does not exist until onCreate.
     */
    public Radio77459() {
        super();
        this.sourceId = -1;
        this.permissionRequestCode = -1;
        this.permissionRequestArg = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.controlColor = -536870913;
        this.controlTint = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareInMenu = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrackIndex = -1;
        // On connect, the two playlists are brought together. An empty service list takes this
        // screen's list. A matching service list becomes this screen's list, so both share one
        // object and one current index. A different, non-empty list is left alone and this screen
        // keeps its own.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The service object comes from the binder's serviceReference. Every use below
                // checks it for null first.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                updateNowPlaying();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        Playlist activePlaylist = servicePlaylist;
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // recyclerView was assigned in onCreate, before onStart started the bind.
                        // The adapter is repointed at the shared service list so rows reflect the
                        // service's current index.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(activePlaylist);
                        }
                    }
                    // Pending auto-play is served once here. The intent's track index wins over
                    // the generic start at track 0, and both flags are cleared so
                    // refreshPlaylistAdapter does not start playback again.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        needsAutoPlay = false;
                    } else if (needsAutoPlay) {
                        playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared. audioService keeps its last value until
                // onDestroy sets it to null.
                serviceBound = false;
            }
        };
        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Keeps the cache service for the context menu and the cache-sync pass; when it is
                // null, those paths start the service with intents instead. The cache service is
                // then pointed at audio_cache.dat and asked to preload Radio77459_cache.dat.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Radio77459_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingTask = null;
            }
        };
        // Each tick toggles the time view, and BlinkController decides when ticks happen. Callers
        // that stop blinking set the view back to VISIBLE themselves, because stopping can leave
        // it hidden.
        this.blinkTask = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service position once a second while it plays, updating the seek bar when one
        // exists and the time text in either case. It stops rescheduling itself once the service
        // is no longer playing, and updateNowPlaying restarts it. A position of -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    int position;
                    if (seekBar != null) {
                        position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                            return;
                        }
                        return;
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Scheduling on the time view lets updateNowPlaying cancel a pending tick
                        // with removeCallbacks before posting a new one.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Dispatches the transport and mode buttons. Play, pause and stop reach the service as action
     * intents through startService rather than direct calls, and nothing happens while no service
     * is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent playIntent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service first, so pressing play
                    // here takes over from any other list. The track index is the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    Playlist currentPlaylist = playlist;
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this list.
                // Otherwise they only move this playlist's current index and redraw the rows,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes. Repeat cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF. Each change shows a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                repeatMode = Playlist.repeatModeOf(playlist);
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
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices that report telephony, the same condition
                // setAsRingtone applies to ringtone type 1.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77459_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. On return,
     * the pending action runs if the permission is now granted; otherwise the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    setAudioAs(permissionRequestCode, permissionRequestArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the track position and the group id the action. Groups 1 to 3 need
     * write-settings access from Build.VERSION_CODES.M on. Without it, the action and position are
     * stored, the user is sent to the settings screen, and onActivityResult finishes the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            AudioItem selectedItem;
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioAs(1, id);
                            break;
                        }
                        requestSettingsPermission(1, id);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioAs(2, id);
                            break;
                        }
                        requestSettingsPermission(2, id);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioAs(3, id);
                            break;
                        }
                        requestSettingsPermission(3, id);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Share builds the same listening_to text as the toolbar share for the
                        // chosen row. The station name is the fallback when that text is empty.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                Intent intentShare = new Intent("android.intent.action.SEND");
                                intentShare.setType("text/plain");
                                intentShare.putExtra("android.intent.extra.TEXT", text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, sourceId)) : text);
                                shareIntent = intentShare;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // Stores the item for onPrepareDialog, which starts the actual fetch
                            // when dialog 3 is shown.
                            gettingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Group 11 downloads a track and plays it afterwards. A PLAY intent
                            // for this track, together with a pending LOAD intent for the playlist
                            // file, is wrapped in a PendingIntent that is handed to the cache
                            // service. Each PendingIntent gets a fresh IdGenerator request code,
                            // so an existing one with a matching intent is not reused with its old
                            // extras.
                            int downloadRequestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77459_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio77459_PlaylistManager.createLoadIntent(this, "Radio77459_playlist.json");
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts it with the same uri and autoplay pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intentDownload = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intentDownload.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                                    intentDownload.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    intentDownload.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intentDownload);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads without auto-play, calling the cache service directly when
                // bound or starting it with a DOWNLOAD intent otherwise. Live streams and
                // non-downloadable items are skipped.
                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the selection
                // does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) reach the service only when the chosen row is the
                // current index of the list the service is playing, so another row's menu cannot
                // stop unrelated playback.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 stops playback first if the row is the one playing, then sets its
                // cached size to 0 when the cache service is bound. The list is redrawn only if
                // one of those steps ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly when the cache service is bound and
                // through a DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups, and items with id -1, go to the superclass. Every listed
                    // group returns true even when its preconditions were not met.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls into the music_controls stub, wires the buttons and the list, and
        // restores saved dialog and title state. It then chooses how to obtain the playlist: load
        // it from file, build it from resources, or wait for a load the manager is already
        // running.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77459_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated view keeps the id from the radio_controls layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the state was saved counts as restoring track
            // info, so the load below gets a maximum age of 0.
            if (gettingTrackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh launch. After recreation the extra is
        // ignored, so the requested track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        // When the manager is not already loading or expanding, the screen starts its own playlist
        // work. Otherwise it only shows progress for a running expansion and waits for the
        // manager's broadcast.
        if (!Radio77459_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77459_track_types, R.array.Radio77459_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. While a track info dialog is showing or being restored,
                // the maximum age passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with
                // repeat off. getPlaylistMode returns SEQUENTIAL here because neither a playlist
                // nor a service exists yet on a new instance.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77459/radio_playlist_406541_432666_77459";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio77459_track_files, R.array.Radio77459_track_titles, R.array.Radio77459_track_descriptions, R.array.Radio77459_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state, the expandable flag is recomputed. After recreation the
                // saved flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77459_track_types, R.array.Radio77459_track_files);
            }
            if (Radio77459_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // With STREAM_MUSIC the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColorTheme to take the control colour from the toolbar theme, before any
        // toolbar swatch colour is available.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info and is filled in onPrepareDialog each time it is shown. Dialog
        // 3 is the indeterminate progress shown while info is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the info dialog clears showingTrackInfo, so it is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and clears its item.
                        // removeDialog discards the managed dialog instead of keeping it for
                        // reuse.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When share stays in the menu, it is pinned to the toolbar with the share icon. Otherwise
        // the item is removed.
        if (shareInMenu) {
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
        // The refresh item is kept only for expandable playlists. If an expansion started before
        // the menu existed, its progress appears now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Refresh saves the scroll position and then re-expands the playlist.
            // PLAYLIST_EXPANDED or ERROR later hides the progress.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text while it is active, appending the
            // current item's uri for remote items; for example, title T and uri U give
            // listening_to(T) followed by a space and U. Without an active service it describes
            // the playlist's current item, and with no text at all it names the station.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, sourceId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle menu items apply the mode and then also pass the item on to the
                // superclass.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track index, so restoreListIndex can
        // scroll back once the adapter is refreshed.
        saveListIndex();
        isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each metadata field (artist, album, year, shoutcast, description) has a
        // heading, a divider and a text view that are hidden together when the field is null or
        // empty. The title falls back to the no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Posting the scroll defers it until after layout, when the new description
                    // text has a height the restored offset can scroll within.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 picks a fetcher by item kind. Live streams use StreamInfoTask2 unless the
            // uri equals lastBad7Html, in which case empty info is shown at once. Assets use
            // MetadataLoader on a descriptor opened from the playlist folder, and every other item
            // uses StreamInfoTask. Each callback object is given the item.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBad7Html(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio77459$15(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                if (item.isAsset()) {
                    MetadataLoader task = new MetadataLoader(new Radio77459$16(this, item));
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null or
                        // empty folder opens the uri as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and a callback
                        // is posted to the handler instead of running inside onPrepareDialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio77459$17(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(new Radio77459$16(this, item));
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is closed and a toast is shown.
            if (handler != null) {
                handler.post(new Radio77459$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups that setAudioAs passes, and group 3 maps to ringtone
        // type 4 as in setAudioAs. A denied permission does nothing. The pending request is
        // cleared for every code, including codes handled by the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist brings the screen back in step with the manager. An
        // EXPANDED status re-expands, a SAVED status reloads the file with the 24-hour age limit,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77459_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark again.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The info item is written only while a fetch is pending, so a recreated activity resumes
        // only real fetches.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // no TrackInfoScrollY is written and onCreate restores 0.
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
    public void onStart() {
        // Binds the audio service unless it is already bound or binding, then registers each of
        // the three local receivers if it is absent. onStop undoes each of these steps.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and the
            // PLAYER_TYPE extra travel with the bind intent.
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // this save does not compete with one already running.
        if (playlistExpandable && !Radio77459_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache pass so it does not touch views or services after the screen stops.
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // trackTitleView and seekBar are cleared so they are looked up again after restart. A null
        // trackTitleView also makes updateNowPlaying fetch the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch colour of -1 keeps the current bar colour. The text colour is always passed on
        // to applyColorTheme, where -1 again means use the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void applyColorTheme(int actionBarTextColor) {
        // controlColor comes from the given text colour or, for -1, from the toolbar theme.
        // controlTint starts as controlColor and becomes the theme's accent when a toolbar theme
        // exists.
        if (actionBarTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.controlColor = actionBarTextColor;
        }
        this.controlTint = this.controlColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.controlColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape but replaces its colours with controlColor. The title
            // and time texts take the same colour.
            playImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        playImage = (ImageView) findViewById(R.id.stop);
        if (playImage != null) {
            playImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Formats title (album, artist, year) using only the non-empty parts. Example: title
        // "Song", no album, artist "Band", year "1995" gives "Song (Band, 1995)". An item with no
        // title yields just its uri, and a null item yields an empty string. The result is always
        // wrapped in the listening_to string.
        String nowPlayingText = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                nowPlayingText = trackName;
                if (hasAlbum || hasArtist || hasGenre) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasGenre) {
                            nowPlayingText = nowPlayingText + ", " + genre;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasGenre) {
                            nowPlayingText = nowPlayingText + ", " + genre;
                        }
                    } else if (hasGenre) {
                        nowPlayingText = nowPlayingText + genre;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // The uri is appended only to titled remote items, separated by one space.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M, write-settings access is granted at install time, so true
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Checks that a cached file for the given name exists on disk.
    private boolean cachedFileExists(String filename) {
        // False for a null or empty name or an unbound cache service, without touching the disk.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void expandPlaylist() {
        // Puts a playlist carrying path, modes and owner into the manager's static slot, then
        // starts EXPAND with the four resource array ids and asks for a save to
        // Radio77459_playlist.json afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR,
        // and both hide the progress shown here.
        Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77459_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77459/radio_playlist_406541_432666_77459";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio77459_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77459_track_files);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77459_track_titles);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77459_track_descriptions);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77459_track_types);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77459_playlist.json");
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }


    private SharedPreferences getPrefs() {
        // A shared-preferences file, separate from the activity-private file that saveListIndex
        // uses.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of preference: this screen's playlist, then the service's shuffle mode, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to this playlist and to the service's playlist, which may be the same
        // object. It is stored under PLAYLIST_MODE with a synchronous commit, then the message is
        // shown if any.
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode and the local playlist through its field.
        // REPEAT_MODE is committed to the shared preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * getPreferences() is this activity's private file, separate from the shared file used by
     * getPrefs.
     */
    private void restoreListIndex() {
        // Scrolls to the first fully visible row that saveListIndex stored, or to the top when
        // nothing was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example for an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels to the manager through its static slot rather than the intent, so
     * setCurrentPlaylist must come before the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.action.SAVE", null, this, Radio77459_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77459_playlist.json");
        Radio77459_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. Files older than maxAgeMillis are governed by the manager.
        Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio77459.PlaylistManager.action.LOAD", null, this, Radio77459_PlaylistManager.class);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77459_playlist.json");
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // Hands the new playlist to the audio service, keeping the current track position when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match the old playlist but is the same list as
                // the new one, the playing position is carried over. The service list's own index
                // is kept if it still points at the playing item. Otherwise the playing item is
                // looked up in the new list, first as an item and then by uri. Example: index 3
                // holds another item and the playing item sits at 5 in the new list, so 5 becomes
                // current.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service list unrelated to the new list is left untouched, and the new
                        // list is not handed to the service.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so rows drawn from the new list show the
                // real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState can keep the
        // title across recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            // The view is looked up lazily because onStop and the receivers can run before or
            // after the layout is in place.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void updateNowPlaying() {
        // Acts only while the service plays this screen's list. The title is fetched from the
        // service only when trackTitleView is null, which is the case after onStop or playTrack.
        // While playing, any pending updater is removed before a new one is posted, so at most one
        // tick is queued.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // Creates the adapter on first use, with this activity as click and menu listener;
            // later calls only swap the playlist. Afterwards the scroll position is restored and
            // any pending auto-play is served.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77459));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            restoreListIndex();
            if (playlist != null && audioService != null) {
                boolean isThis;
                if (autoPlayTrackIndex >= 0) {
                    isThis = playlist.isSameAs(audioService.getPlaylist());
                    // Auto-play starts only if the service is stopped, or paused on a different
                    // list, so a track that is playing is never interrupted. The request is
                    // consumed whether or not playback starts.
                    if (audioService.isStopped() || (audioService.isPaused() && !isThis)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (!needsAutoPlay) {
                    return;
                } else {
                    isThis = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isThis)) {
                        playTrack(0);
                    }
                }
                needsAutoPlay = false;
            }
        }
    }

    private void playTrack(int index) {
        // Sets the index on the playlist and reads the item through the adapter. The service is
        // started with PLAY and the index only when both the item and the service exist.
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the title view makes updateNowPlaying fetch the new track's title from the
            // service.
            trackTitleView = null;
            if (serviceBound) {
                updateNowPlaying();
            } else {
                // If not bound, the play intent doubles as the bind intent, and onServiceConnected
                // refreshes the display once the connection arrives.
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    private void updateControls(boolean playing) {
        // The pause button replaces play only when playing is true and the service holds this
        // list. The stop button is not changed here.
        boolean playingThisPlaylist = playing ? isPlayingThisPlaylist() : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private String getRingtoneTypeName(int ringtoneType) {
        int type;
        // Accepts the ringtone types 1, 2 and 4 used by setAsRingtone; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                type = R.string.ringtone;
                break;
            case 2:
                type = R.string.notification_sound;
                break;
            case 4:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(type);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestSettingsPermission(final int ringtoneType, final int position) {
        // The pending action is stored before the dialog so onActivityResult can finish it after
        // the settings screen returns.
        permissionRequestCode = ringtoneType;
        permissionRequestArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is -1 for the positive button and -2 for the negative one
                // (DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE). OK opens the
                // write-settings screen for this package with request code 50, and every other
                // outcome clears the pending action.
                switch (which) {
                    case -2:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        return;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        Radio77459.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        });
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Compares with Environment.MEDIA_MOUNTED, whose value is "mounted".
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist present, a valid item, not a live
        // stream, and telephony for type 1. The item, playlist folder and type then go to
        // SetRingtoneService. Notification (2) and alarm (4) sounds skip the telephony check.
        if (isExternalStorageMounted()) {
            String type;
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    type = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{type}), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != 1) {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName}), Toast.LENGTH_LONG).show();
        }
    }

    private void setAudioAs(int requestCode, int position) {
        // The pending action is stored first, so the rationale dialog or
        // onRequestPermissionsResult can finish it later.
        permissionRequestCode = requestCode;
        permissionRequestArg = position;
        // Anything but PERMISSION_GRANTED means WRITE_EXTERNAL_STORAGE is not granted. A rationale dialog is shown first
        // when the platform asks for one, and the request code is the menu group.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                return;
                            case -1:
                                // The stored permissionRequestCode, which equals the menu group,
                                // becomes the request code that onRequestPermissionsResult sees.
                                ActivityCompat.requestPermissions(Radio77459.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With the permission granted, the action runs at once. Groups 1, 2 and 3 become ringtone
        // types 1, 2 and 4, and the pending state is cleared.
        switch (requestCode) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    private boolean isNewBad7Html(String uri) {
        // False for a null uri or for one equal to lastBad7Html.
        return uri != null && !uri.equals(lastBad7Html);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused, so a new message replaces the
            // one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the fetch state at once, then on the UI thread removes the progress dialog, fills
        // the info fields and shows dialog 2. Artist, album and year are emptied, so
        // onPrepareDialog hides those sections.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    String text;
                    removeDialog(3);
                    // A null info, or the object TrackInfo2.empty() returns (checked with ==),
                    // shows only the item title with an empty stream section.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        text = "";
                    } else {
                        String line = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Song" give "Station", a blank
                        // line, then "Song". An empty song title leaves just the item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line + line + info.getSongTitle() : item.title;
                        StringBuilder stringBuilder = new StringBuilder();
                        // The stream section lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        stringBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}));
                        stringBuilder.append(line).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}));
                        stringBuilder.append(line).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}));
                        stringBuilder.append(line).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
                        text = stringBuilder.toString();
                    }
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Static entry point that lets callback classes outside this class show the info dialog
     * through the private showTrackInfo.
     */
    static void showLiveTrackInfo(Radio77459 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Static entry point that clears the running info task from a callback.
     */
    static void clearTrackInfoTask(Radio77459 radio) {
        radio.trackInfoTask = null;
    }

    /**
     * Static entry point that clears the pending info item from a callback.
     */
    static void clearPendingTrackInfoItem(Radio77459 radio) {
        radio.gettingTrackInfoItem = null;
    }

    /**
     * Static entry point that resets the saved dialog scroll offset to the top.
     */
    static void resetTrackInfoScroll(Radio77459 radio) {
        radio.trackInfoScrollY = 0;
    }
}
