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

public class Radio112564 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen and consulted only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set and cleared by audioCacheConnection as the cache service connects and disconnects.
     */
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Vertical offset of the scroll view inside the track info dialog; written from the live view
     * in onSaveInstanceState and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the track info dialog (id 2). showTrackInfo fills
     * them, onPrepareDialog reads them, and they go through the instance-state bundle so the
     * dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as
     * GettingTrackInfo, and a restored non-null value makes onCreate load the playlist with a max
     * age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch behind dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URI by isDifferentFromLastBad; when the two are equal, dialog
     * 3 skips the network fetch and shows empty info. Kept across recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable on the track resource arrays. When true, the list goes
     * through the manager's load, expand and save actions, onStop saves it, and onRestart checks
     * the manager status again.
     */
    private boolean playlistExpandable;
    /**
     * Consumed together with autoPlayTrack by onServiceConnected and refreshList, which then clear
     * it.
     */
    private boolean playFirstOnConnect;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * True while the track info dialog is meant to be visible; both dialog buttons and cancel
     * reset it, and it is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate takes StationNames' default index; used for the station name in
     * fallback share text.
     */
    int stationId = -1;
    /**
     * Assigned on connection and set back to null only in onDestroy, so after onStop unbinds, the
     * reference still points at the last service object.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Ringtone request type (menu groups 1 to 3) and track position waiting on a permission
     * result, with -1 meaning none. The two are always set together and reset together when a
     * dialog is declined or cancelled, or when a result comes in.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    /**
     * Created once in showToast and reused, so consecutive messages change the text of the same
     * Toast object.
     */
    private Toast toast = null;
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view is found. It is saved as
     * StatusText, and stopped-state handling compares it with the no_track string before blanking
     * it.
     */
    private String statusText;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * serviceBound means the connection is live. serviceBinding marks a bind request already made,
     * so onStart does not bind a second time. onStop clears both only after unbinding a live
     * connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. While it is null, startRefreshAnimation records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * A refresh spinner request made before the menu existed; onCreateOptionsMenu carries it out,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Toggled on each progressBlinker tick to alternate the visibility of the elapsed-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from showTrackInfo and
     * the dialog-3 error paths run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The list this screen shows. When the service already holds an equivalent list, this field is
     * pointed at the service's object so both share current index and modes.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingLoader playlistLoader;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is used once,
     * by onServiceConnected or by refreshList, whichever finds both a list and a service first,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the analytics event name: "Radio".toLowerCase() gives "radio", so the result is
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Receives the AudioService binder, syncs the display with the service, and reconciles this
     * screen's list with the one the service already holds before any pending autoplay starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The instance comes from the binder's serviceReference; the checks below test
            // audioService for null before every use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // A service already paused on this list stops the blink, so the elapsed time stays
            // visible and steady.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist managerPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one receives this screen's list, with
                // autoplay off so the hand-over alone does not start playback.
                if (managerPlaylist == null || managerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(managerPlaylist)) {
                    playlist = managerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(managerPlaylist);
                    }
                }
                // autoPlayTrack takes priority over playFirstOnConnect. Both are consumed here, so
                // a later reconnect in onStart does not start playback again.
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

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Binding point for AudioCacheService. PlaylistCacheTask and the download context actions use
     * the bound instance when present and fall back to start-service intents otherwise.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // On connection, the cache service is pointed at audio_cache.dat and asked to preload
            // this screen's Radio112564_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio112564_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The loader is dropped together with the cache binding.
            playlistLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each run flips timeCurrentView between visible and invisible, with blinkVisible holding the
     * state for the next tick: a run with blinkVisible false hides the view and sets the flag to
     * true, so the following run shows it again. Nothing happens while the view has not been
     * looked up.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms, but only while isPlaying is
     * true, so the chain ends by itself once playback pauses or stops. A position of -1 shows
     * 0:00. When no seek bar is cached, the time view carries the repost instead of the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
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
        }
    };

    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager service's results: a loaded or expanded list replaces the current one, a
     * failed load falls back to expanding, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is switched to the new list only when it has no list or holds one
                // equivalent to the old list, so a different playlist playing in the service is
                // left alone.
                boolean playItems = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playItems = true;
                    }
                }
                // Repeat and shuffle modes are read before playlist is replaced, so the previous
                // list's modes carry over to the loaded one.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager service returns the list through its static current-playlist slot;
                // the broadcast carries no playlist.
                Playlist plist = Radio112564_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync step runs first, so the new list has the service's current index
                    // and player state before refreshList redraws it and savePlaylist writes it
                    // out.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // playItems was decided against the old list, before the replacement above.
                    if (playItems) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // As on connection, a service paused on this list stops the blink.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the list is rebuilt by expanding it from the track
                // resources, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without saving here, because
                // expandPlaylist asks the manager to save after expanding. The refresh spinner
                // stops even when no playlist came back.
                boolean playItems = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playItems = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist plist = Radio112564_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playItems) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh spinner; other statuses leave the screen
                // unchanged. PlaylistStatus.valueOf needs the extra to name an existing constant
                // exactly.
                String statusStr = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Reconciles each playlist item's cache entry with the files on disk and with what the service
     * is playing, off the UI thread. It returns whether any entry changed, so onPostExecute
     * redraws only when needed. owner must be set before execute, and the per-item isCancelled
     * check lets the cancel in onStop end the loop early.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Radio112564 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist plist = owner.playlist;
            if (plist != null && owner.audioCacheService != null) {
                // isFree decides whether a cached file can count as present; isConnected decides
                // whether queued downloads may start.
                boolean isFree = NetworkState.isConnected();
                boolean isConnected = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service plays another list, audioItem is AudioItem.empty(). Every
                    // step below that uses isCurrent also tests isMatch, so entries of this list
                    // are then treated as not current.
                    boolean isMatch = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem audioItem = isMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) return changed;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);
                            // Entries unknown to the cache service skip the file and queue checks
                            // but still reach the playing-state step below.
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A cached flag is kept only while isFree holds and the file
                                // exists. A DOWNLOADED entry is either flagged as cached or reset
                                // to NONE. Both branches report a change.
                                if (cacheItem.cached) {
                                    boolean downloaded = isFree && isCachedFile(owner, cacheItem.fileName);
                                    if (!downloaded) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = isFree && isCachedFile(owner, cacheItem.fileName);
                                    if (downloaded) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only when downloads are
                                // allowed and the item is a downloadable, non-live file.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isMatch || !isCurrent) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service's live state. These writes always count as a change, even
                            // when the status was already the same, so the adapter redraws on
                            // every pass while something is active.
                            if (isMatch && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is reconciled; play states are left as
                    // stored.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) return changed;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean downloaded = isFree && isCachedFile(owner, cacheItem.fileName);
                                    if (!downloaded) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = isFree && isCachedFile(owner, cacheItem.fileName);
                                    if (downloaded) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list untouched.
            if (isCancelled()) return;
            if (changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls and rows, but only while the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely, including position updates
            // and errors.
            if (!isPlayingThisPlaylist()) return;
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant exactly for
                // valueOf to succeed.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        // Playing refreshes title, time and updater through updateNowPlaying,
                        // shows the pause button and restarts the blinker with the time view made
                        // visible first.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's current text as the title and resets
                        // progress to zero before the new track starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than no_track,
                        // so the no_track placeholder stays in place after stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek position updates arrive in the same unit that TimeFormatter formats for
                    // the time view.
                    int seekPos = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. While stopped, any other title is blanked
                // unless the current status already shows no_track; for example, a stopped service
                // sending "Song" while the title reads "Song" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves the title as it was.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and getFilePath resolves
     * it to an existing file. A null or empty name gives false without touching the disk.
     */
    private static boolean isCachedFile(Radio112564 owner, String filePath) {
        return (owner.audioCacheService != null && filePath != null && filePath.length() > 0 &&
                new File(owner.audioCacheService.getFilePath(filePath)).exists());
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's list matches the list being replaced, its index is kept as it
                // is and only the player state is copied.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service list equivalent to neither the old list nor the new one makes the
                    // method return without calling setPlaylist, so an unrelated playlist keeps
                    // playing.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched for, first as an item and then
                    // by URI. Example: the current track moved from index 3 to index 5 in the
                    // reload, so indexOf finds 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, meaning the item was not found, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // The new list becomes the service's list whenever a service exists, including when
            // the service held no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text for one track. Example: title "Song", album "A", year "C", URL
     * "u" gives "Song (A, C) u". Empty details are skipped along with their commas. Without a
     * title, only the URL is used. The result is always wrapped in the listening_to string, even
     * for a null track.
     */
    private String describeTrack(AudioItem track) {
        String title;
        StringBuilder sb = new StringBuilder();
        if (track != null) {
            title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(title).append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) sb.append(", ").append(artist);
                        if (hasYear) sb.append(", ").append(year);
                    } else {
                        // Without an album the artist leads. Example: artist "B" and year "C" give
                        // "Song (B, C)", and only a year gives "Song (C)".
                        if (hasArtist) {
                            sb.append(artist);
                            if (hasYear) sb.append(", ").append(year);
                        } else {
                            if (hasYear) sb.append(year);
                        }
                    }
                    sb.append(")");
                } else {
                    sb.append(title);
                }
                // Only remote tracks get their URI appended. A local track titled "Song" with no
                // details yields just "Song" inside listening_to.
                if (track.isRemote()) {
                    if (sb.length() > 0) sb.append(" ");
                    sb.append(track.uri);
                }
            } else {
                title = track.uri;
                if (title != null && title.length() > 0) sb.append(track.uri);
            }
        }
        title = getString(R.string.listening_to, sb.toString());
        return title;
    }

    /**
     * Builds a playlist with the expander settings but without adding tracks here, unlike the
     * non-expandable branch of onCreate, and places it in the manager's static slot. It then asks
     * the manager service to fill it from the four track resource arrays and save it to
     * Radio112564_playlist.json. The answer comes as PLAYLIST_EXPANDED or an ERROR broadcast, and
     * both stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112564_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio112564.this);
        builder.path = "Radio112564/radio_playlist_406541_432666_112564";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts OFF; PlaylistManagerReceiver copies the previous list's repeat mode onto
        // the result when it arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist plist = builder.build();
        Radio112564_PlaylistManager.setCurrentPlaylist(plist);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112564_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112564_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112564_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112564_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112564_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The shuffle mode is taken from the local list, else from the service, else SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Named preference file for the repeat and shuffle choices. It is separate from the
     * per-activity getPreferences file that holds scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the listIndex value written by savePlaybackState and defaults to the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. A pending autoplay starts
     * only if the service is stopped, or is paused on a list that does not match. The request is
     * dropped either way. With no service yet, the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio112564));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean matched;
            if (autoPlayTrack >= 0) {
                // Example: a service paused on this same list keeps its paused track, while one
                // paused on a different list, or stopped, starts the requested track.
                Playlist managerPlaylist = audioService.getPlaylist();
                matched = playlist.isSameAs(managerPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                Playlist managerPlaylist = audioService.getPlaylist();
                matched = playlist.isSameAs(managerPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, the method returns before clearing
                // playFirstOnConnect.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * False with no service or no list. Equivalence is decided by Playlist.isSameAs, not by object
     * identity.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Asks the manager service to load Radio112564_playlist.json with the given max age in
     * milliseconds. Callers pass 0 or 86400000, which is 24 hours. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.action.LOAD", null,
                Radio112564.this, Radio112564_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112564_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Marks the position as current on the local list first. Playback starts only when the adapter
     * has an item there and a service object exists; the list is then handed to the service with
     * autoplay off and the play action carries TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio112564.this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes updateNowPlaying, here or after binding,
                // set the title again from the service's now-playing text.
                trackTitleView = null;
                // Without a live connection the same intent is used to bind, and
                // onServiceConnected updates the display once the service arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the track position and its group selects the action in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone item also needs telephony, and an invalid position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Records the request and asks the user to allow settings changes. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks up
     * to continue the chain; any other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        String requestText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(requestText, listener, cancel);
    }

    /**
     * Second step of the sound-setting chain. With storage permission already granted the sound is
     * set at once; otherwise WRITE_EXTERNAL_STORAGE is requested, with the menu type (1 to 3) as
     * the request code so onRequestPermissionsResult knows which sound to set.
     */
    private void ensureStoragePermissionThenSetSound(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;
        int permissionEnabled = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionEnabled != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, an explanation dialog comes first and OK leads to
            // the same permission request.
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio112564.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                String requestText = getString(R.string.file_save_permission_request);
                showPermissionDialog(requestText, listener, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            int sourceId;
            // Menu types map to RingtoneManager values: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), and 3 to TYPE_ALARM (4). Any other type sets nothing.
            switch (ringtoneType) {
                case 1:
                    sourceId = 1;
                    setRingtone(position, sourceId);
                    break;
                case 2:
                    sourceId = 2;
                    setRingtone(position, sourceId);
                    break;
                case 3:
                    sourceId = 4;
                    setRingtone(position, sourceId);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared here only on the immediate path; on the request paths it
            // is cleared when the dialog or the permission result comes back.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String requestText, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(requestText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Request 50 returns from the write-settings screen. The chain continues only when the
     * permission is now granted and both pending values are still set; otherwise the pending pair
     * is cleared. Every result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        ensureStoragePermissionThenSetSound(pendingPermissionType,
                                pendingPermissionTrack);
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the menu types sent by ensureStoragePermissionThenSetSound; a
     * denied or empty grant array sets nothing. The pending pair is cleared for every request
     * code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112564_activity_title);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; the result is false only when the
     * phone type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Takes RingtoneManager type values, not menu types. For example, 4 gives the alarm_sound
     * string, while 3 throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and telephony when a ringtone is wanted; each failure shows its own long toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and it
     * answers through the actions SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int ringtoneType) {
        AudioItem audioItem = null;
        boolean isStorageMounted = isExternalStorageMounted();
        if (isStorageMounted) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and to the local list, which may be separate objects, saves
     * REPEAT_MODE in getPrefs, and shows a toast only for a non-empty message. Options-menu
     * callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Shuffle is written to both the local list and the service's list, which can differ, and then
     * saved as PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist managerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (managerPlaylist != null) managerPlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) changing system settings needs no runtime grant, so the result
     * is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * statusText is updated even when no view is found, so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up once and cached until onStop; a layout without time_current
     * leaves the text unset.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Saves the first fully visible row as listIndex, or 0 when no row is fully visible, together
     * with the list's player state and current index, in the activity's own preferences. Nothing
     * is saved before layoutManager exists. Example: row 4 cut off at the top and row 5 fully
     * shown saves 5.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) firstItem = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor edit = settings.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Before the menu exists the request is stored in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner once the refresh item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this list. While the service is active it shows the
     * position (0:00 for -1), restarts the one-second updater when playing, and sets the title
     * only when the cached title view is null, which happens after onStop or playTrack. The
     * buttons always follow isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String text = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(text);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single updater chain when this method
                        // runs repeatedly.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only when playing and the service holds this list; otherwise play shows. When
     * both views exist, exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The current list is placed in the manager's static slot before the SAVE action starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.action.SAVE", null,
                Radio112564.this, Radio112564_PlaylistManager.class);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112564_playlist.json");
        Radio112564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared themeHelper for the "material" theme.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The accent color, which may be -1,
     * goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    // A color of -1 means: take it from the toolbar theme
    private void applyThemeColors(int theme) {
        if (theme == -1) {
            int currentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar_theme attribute did not resolve, and primaryColor
            // then keeps its previous value.
            if (currentThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentThemeId));
            }
        } else {
            primaryColor = theme;
        }
        // secondaryColor starts as the primary color and is replaced by the themed accent when the
        // toolbar theme resolves.
        secondaryColor = primaryColor;
        int currentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentThemeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, currentThemeId), primaryColor);
        }
        // Views are looked up fresh here instead of through the cached fields, which can still be
        // null at this point.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(primaryColor);
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setTextColor(primaryColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the controls and list, restores saved dialog and UI state, reads a launch-time
     * autoplay request, then obtains the playlist. The list is loaded through the manager when it
     * is expandable, built directly from resources otherwise, or awaited when the manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112564_activity_title);
        ViewStub stub = null;
        // The controls stub is inflated with radio_controls. Because the inflated id is
        // View.NO_ID, the inflated view keeps the id from its own layout instead of taking the
        // stub's.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // The recycler view is required; it and the linear layout manager must exist before
        // refreshList or restoreScrollPosition run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The default station is chosen once; stationId keeps any value already set.
        if (stationId == -1) stationId = StationNames.getDefaultIndex(this);
        boolean isRefresh = false;
        // Restores state written by onSaveInstanceState. A restored pendingTrack marks the start
        // as a refresh, which makes the playlist load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) isRefresh = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not replay
        // AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset before the playlist is obtained, so only autoPlayTrack can start playback from
        // here.
        playFirstOnConnect = false;
        // With the manager idle, expandable content is loaded from the saved JSON, using max age 0
        // when a track info dialog was open or being fetched and 24 hours otherwise. Fixed content
        // is built directly from the four resource arrays and shown at once.
        if (!Radio112564_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112564_track_types, R.array.Radio112564_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || isRefresh) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio112564.this);
                builder.path = "Radio112564/radio_playlist_406541_432666_112564";
                builder = builder.addTracks(this, R.array.Radio112564_track_files,
                        R.array.Radio112564_track_titles, R.array.Radio112564_track_descriptions,
                        R.array.Radio112564_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding and its broadcast will deliver the list.
            // On a fresh start only the refresh state is worked out here, and the spinner restarts
            // if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112564_track_types, R.array.Radio112564_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio112564_PlaylistManager.isExpanding(Radio112564.this)) startRefreshAnimation();
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service unless a bind is live or already requested, and registers the three
     * local receivers. Each receiver is created only while its field is null, so repeated onStart
     * calls do not register twice. updateNowPlaying runs now and again on connection, once
     * audioService is set.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Player type 3 is the same value this class stores in playerType and sends
            // with play intents.
            Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio112564.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio112564.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio112564.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio112564.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Reverses onStart. An expandable list is saved unless the manager is already saving or
     * expanding. The cache task is cancelled, the service unbound and the receivers unregistered.
     * Cached views are dropped, and the progress updater and refresh spinner are stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio112564_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
        // Dropping the title view makes the next updateNowPlaying set the title from the service
        // again.
        trackTitleView = null;
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share stays as an always-visible action when enabled. Refresh stays only when
     * needRefreshAction is set, and a spinner request deferred by startRefreshAnimation is carried
     * out here once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands the list to the service and plays its current index, or 0 with no list. Pause and
     * stop send the service's actions. Prev and next go through the service only while it holds
     * this list; otherwise they move the local index and redraw the rows. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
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
                // With another list in the service, skipping only moves this screen's own current
                // index and nothing plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
    }

    /**
     * Dialog 2 fills the track info view from the trackInfo fields, hiding each section's heading,
     * divider and text when its value is empty. Dialog 3 starts the fetch for pendingTrack: live
     * streams use StreamInfoTask2 unless their URI equals lastBadHtml, asset tracks use
     * MetadataLoader on an asset file descriptor, and other tracks use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A track without a title shows the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted to run after layout, so the offset saved in
                            // trackInfoScrollY is applied once the restored text has been
                            // measured.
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose URI matches lastBadHtml skips the fetch and shows empty
                        // info straight away.
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio112564$15(this, audioItem));
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        if (audioItem.isAsset()) {
                            MetadataLoader task = new MetadataLoader(new Radio112564$16(this, audioItem));
                            pendingTask = task;
                            try {
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are resolved against the playlist folder when one is
                                // set. Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                                AssetManager assets = getAssets();
                                AssetFileDescriptor afd = assets.openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    Radio112564$17 runnable = new Radio112564$17(this, audioItem);
                                    uiHandler.post(runnable);
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(new Radio112564$16(this, audioItem));
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending track, a follow-up runnable is posted to the UI thread
                    // instead of a fetch.
                    if (uiHandler != null) {
                        Radio112564$18 runnable = new Radio112564$18(this);
                        uiHandler.post(runnable);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dialog 2 is built around an inflated audio_track_info view kept in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog; cancelling it while a fetch runs stops the fetch and removes the dialog so
     * it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });
                AlertDialog alertDialog = builder.create();
                dialog = alertDialog;
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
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

    /**
     * Cancels any track info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * pendingTrack is saved only when set. The scroll offset is read from the live dialog view
     * only while the dialog is showing; otherwise no offset is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * Refresh saves the list state and starts an expansion. Share builds text from the best
     * available source. Stop, repeat and shuffle forward to the service and the preferences.
     * Unhandled items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                // Share prefers the service's now-playing text plus a remote URI, then
                // describeTrack of the list's current item, then the station name. Example: now
                // playing "X" from a remote URI "u" gives listening_to("X") followed by " u".
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                handled = true;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Radio112564.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_single:
                // The repeat options are handled only while a playlist exists; without one the
                // item goes on to super.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // handled stays false for the shuffle options, so super also receives the item.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
            }
            break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track position set in onCreateTrackContextMenu. An id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int resid;
        int groupId;
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);
        groupId = item.getGroupId();
        // Groups 1 to 3 start the sound chain: the write-settings grant first, then storage
        // permission, then setRingtone. Each runs only while its menu option is allowed.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) ensureStoragePermissionThenSetSound(1, itemId);
                    else requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) ensureStoragePermissionThenSetSound(2, itemId);
                    else requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) ensureStoragePermissionThenSetSound(3, itemId);
                    else requestWriteSettingsPermission(3, itemId);
                }
                break;
            // Shares the selected track's describeTrack text, falling back to the station name; a
            // missing playlist or item shows an error toast instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String s = describeTrack(track);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            resid = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        resid = R.string.error_no_playlist;
                        Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            // Stores the track and shows progress dialog 3, whose onPrepareDialog starts the info
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                // Download the track, then start playing it once it is cached
                if (playlist != null) {
                    AudioItem toDownload = playlist.getItem(itemId);
                    if (toDownload != null && toDownload.isDownloadable() && !toDownload.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh IdGenerator request code, so the two do
                        // not overwrite each other. One repeats the manager's load of the playlist
                        // JSON; the other plays itemId on AudioService and is handed to the cache
                        // service as the autoplay intent.
                        int autoplayRequestCode = IdGenerator.nextId();
                        Playlist playlistToPlay = playlist;
                        String title = toDownload.title;
                        Intent autoplayIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null,
                                Radio112564.this, AudioService.class);
                        autoplayIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                        autoplayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (playlistToPlay != null) {
                            autoplayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        String prefix = Radio112564_PlaylistManager.getActionPrefix();
                        autoplayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }
                        Intent plmgrIntent = Radio112564_PlaylistManager.createLoadIntent(
                                Radio112564.this, "Radio112564_playlist.json");
                        PendingIntent plmgrPending = PendingIntent.getService(Radio112564.this,
                                IdGenerator.nextId(), plmgrIntent, 0);
                        autoplayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", plmgrPending);
                        PendingIntent autoplayPending = PendingIntent.getService(Radio112564.this,
                                autoplayRequestCode, autoplayIntent, 0);
                        if (autoplayPending != null) {
                            // The bound cache service is used when present; otherwise a DOWNLOAD
                            // start intent carries the same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(toDownload.uri, false, true, autoplayPending);
                            } else {
                                Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", toDownload.uri);
                                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayPending);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio112564.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: {
                // Download without autoplay, through the bound service or a DOWNLOAD intent whose
                // AUTOPLAY extra is false. Live streams and non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem toDownload = playlist.getItem(itemId);
                    if (toDownload != null && toDownload.isDownloadable() && !toDownload.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", toDownload.uri);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(toDownload.uri);
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) audioCacheService.cancelDownload(track.uri);
                }
            }
            break;
            case 14:
            case 15:
                // Both groups play the selected track, as a row tap does.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pauses only when the service holds this list and itemId is its current index;
                // autoplay is switched off first.
                if (audioService != null && playlist != null) {
                    boolean matches = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (matches) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Radio112564.this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stops under the same condition as the pause group above.
                if (audioService != null && playlist != null) {
                    boolean matches = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (matches) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Radio112564.this, audioService.getClass()));
                    }
                }
                break;
            case 18: {
                boolean changed = false;
                // For the service's current track, playback stops first. In either case the cache
                // entry size is set to 0 when the cache service is bound, and the rows redraw.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId));
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case 19: {
                // Deletes the cached file through the bound service, or through a DELETE start
                // intent when it is not bound.
                Playlist pl = playlist;
                if (pl != null) {
                    AudioItem track = pl.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reloads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
    }

    /**
     * False for a null URI or one equal to lastBadHtml. With lastBadHtml null, any non-null URI
     * counts as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the pending fetch at once, then on the UI thread removes the progress dialog, fills
     * the trackInfo fields and shows dialog 2. Stream info, unless it is the TrackInfo2.empty()
     * instance by reference, adds the current song under the title after a blank line, plus a
     * Shoutcast section listing status, listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always blank on this path.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    String shoutcastInfo = "";
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? audioItem.title +
                                separator + separator + trackInfo.getSongTitle() : audioItem.title;
                        // A non-zero status reads as online, zero as offline.
                        String status = getString((trackInfo.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        shoutcastInfo = status + separator +
                                currentListeners + separator +
                                peakListeners + separator +
                                maxListeners + separator +
                                bitrate;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static entry points give code outside the instance access to showTrackInfo and to the
     * private track-info state.
     */
    static void showLiveTrackInfo(Radio112564 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio112564 radio) {
        radio.pendingTask = null;
    }

    static void clearPendingTrackInfoItem(Radio112564 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio112564 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * For expandable content, returning to the screen refreshes the ads and then checks the
     * manager status: EXPANDED triggers a new expansion, and SAVED reloads the saved list with a
     * 24-hour max age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112564_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

}
