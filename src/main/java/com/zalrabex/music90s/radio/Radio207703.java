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

import com.zalrabex.music90s.radio.AudioService.PlaybackState;
import com.zalrabex.music90s.radio.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Radio207703 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();

    // -1 until resolved in onCreate()
    int stationId = -1;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved
     * and restored. The receiver also compares it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    /**
     * Fields from trackTitle through trackDescription hold the contents of track info dialog 2.
     * showTrackInfo fills them, onPrepareDialog copies them into the dialog's views, and they
     * survive recreation through the saved instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its rows, and it stays null until that dialog has been created
     * once.
     */
    private View trackInfoView;

    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it. It is
     * saved with the instance state and decides the cache age used when onCreate reloads the
     * playlist.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched behind progress dialog 3; saved as a Parcelable so a
     * recreated activity knows a lookup was running.
     */
    AudioItem pendingTrack;
    /**
     * Background lookup for the track info dialog; it is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Read from several threads, hence volatile. isNewBadHtml compares a URL with it, and it is
     * written to and read back from the instance state.
     */
    volatile String lastBadHtml;

    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * it. onCreate resets it to false.
     */
    private boolean loadPending;

    /**
     * The three receivers are non-null only while registered with broadcastManager; onStart
     * creates them only when null, which keeps a second onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retained;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingLoader cacheLoader;

    /**
     * Vertical scroll of the info dialog's ScrollView, captured when state is saved and reapplied
     * after the dialog has laid out.
     */
    int trackInfoScrollY;

    /**
     * Together with permissionRequestTrack this remembers a pending ringtone (1), notification (2)
     * or alarm (3) action and its playlist index while a permission dialog or the system settings
     * screen is open; -1 means nothing is pending. The type is also used as the permission request
     * code.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is consumed by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and a service, and reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Both colours start at this value and are replaced by applyThemeColor in onCreate and
     * whenever a toolbar swatch arrives.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarColor;
    private int accentColor = 0xdfffffff;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * replays the progress once the item is created, and the flag is saved with the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the station's track resources must be expanded by the playlist manager rather than
     * built directly; it gates reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because commands can arrive before binding completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrack don't bind again while a
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looked up lazily and nulled in onStop. Where it is null, position updates only go to the
     * time text.
     */
    private SeekBar seekBar;
    /**
     * Toggled by each blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity is constructed, so posted work runs on that thread's looper;
     * dialog work from background callbacks goes through it.
     */
    private final Handler mainHandler = new Handler();

    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Started when playback pauses and stopped in every other state. Each tick shows or hides the
     * elapsed time according to blinkVisible and then flips the flag, so the paused time blinks.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Screen rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * These flags gate the track context menu entries and their handlers. As initialised here,
     * ringtone, notification and alarm entries are left out and sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Refresh entry of the options menu, or null when the menu has not been created or the entry
     * was removed. Its action view is expanded to show refresh progress.
     */
    private MenuItem refreshItem;

    /**
     * Obtained at the start of onCreate; onStart and onStop depend on it being set before they
     * register or unregister receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Receives the audio service's local broadcasts and mirrors the player state, elapsed time,
     * title and errors into the controls and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service broadcasts for whatever playlist it holds; when that is not this
            // activity's playlist, every broadcast is ignored so another station's state never
            // shows here.
            if (!isPlaylistPlaying()) {
                // These do not apply, our playlist is not active in the service
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant exactly; valueOf throws for any
                // other string, including null.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: show its title and the pause button, stop blinking
                    // and reset the seek bar and time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Force clearing the trackTitleView text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // syncPlaybackUi refreshes time and title and schedules the once-per-second
                    // progress updater.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and makes the elapsed time blink until another
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent and is shown through TimeFormatter,
                // and on the seek bar when one exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // Standalone view of title/time, no progress bar/seekbar
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. If the service is stopped,
                // any other text is replaced by an empty title unless the title already shows
                // no_track.
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    // If we stopped, clear text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Receives the playlist manager's results for this station and makes the loaded or expanded
     * playlist the activity's, and when suitable also the service's, playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The order here matters: autoPlay and the repeat and shuffle modes are read from the
            // old playlist before it is replaced, and the modes are then copied onto the loaded
            // one so a reload keeps the user's choices.
            if ("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or holds the one being replaced, so the
                // reloaded copy can be handed over; false when no service is bound.
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio207703_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field is reassigned because it compares
                    // the service list against the field, then the list view and the saved JSON
                    // file are updated.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (autoPlay) {
                        // The value 3 is the same player type this activity passes in every play
                        // intent and assignment.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    // syncPlaybackUi does not touch the blinker, so a paused player needs it
                    // restarted here after a reload.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached playlist, so the tracks are expanded from the station's
                // resources instead.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, except nothing is saved here:
                // expandPlaylist already asks the manager to save after expanding.
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio207703_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // End progress indicator
                hideRefreshProgress();
            } else if ("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status ends the refresh progress; the status name must
                // match a PlaylistStatus constant or valueOf throws.
                String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with the audio service's current item. It returns a Boolean that tells
     * onPostExecute whether the list must be redrawn. The activity field has to be assigned before
     * execute, since doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio207703 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean fileWasCached;
            boolean cacheFilesChanged = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // Network state is sampled once for the whole pass; the file checks below also
                // require connectivity, so with no connection every cached flag is cleared and
                // every downloaded record is reset to NONE.
                boolean networkAvailable = NetworkState.isConnected();
                boolean cacheOnWifi = NetworkState.isDownloadAllowed();

                // With a bound audio service the loop also starts queued downloads and mirrors
                // playing, streaming and paused states; without one only the file checks run.
                if (activity.audioService != null) {
                    final Playlist serviceList = activity.audioService.getPlaylist();
                    boolean playlistPlaying = activity.playlist.isSameAs(serviceList);
                    // isCurrent only matters where playlistPlaying is also true, so when another
                    // playlist is in the service any placeholder item will do.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int iItem = 0; iItem < itemCount; ++iItem) {
                        // Checked before each item so cancelling the task from onStop ends the
                        // pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(iItem);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record flagged as cached whose file is gone loses the flag.
                                if (cacheItem.cached) {
                                    fileWasCached = networkAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileWasCached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cacheFilesChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    fileWasCached = networkAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileWasCached) {
                                        activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    cacheFilesChanged = true;
                                }
                                CacheState itemState = cacheItem.state;
                                // Queued items start downloading only while downloads are allowed,
                                // and only when the item is downloadable and not a live stream.
                                if (cacheOnWifi && itemState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                    cacheFilesChanged = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the item is
                            // skipped without counting as a change.
                            if (playlistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                cacheFilesChanged = true;
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int iItem = 0; iItem < itemCount; ++iItem) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(iItem);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    fileWasCached = networkAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileWasCached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cacheFilesChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    fileWasCached = networkAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileWasCached) {
                                        activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    cacheFilesChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return cacheFilesChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone, since the activity may already be stopped.
            if (isCancelled()) {
                return;
            }

            Boolean filesChanged = (Boolean) result;
            if (filesChanged) {
                if (activity.recyclerView != null) {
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
     Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Receives the service object from the custom binder, refreshes the controls, then
        // reconciles playlists: an empty service gets this playlist, a service already holding an
        // equal playlist has its instance adopted so both sides share current index and state, and
        // a service holding another playlist is left alone. A pending auto-play track takes
        // precedence over loadPending, and both are consumed here.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service through a reference whose get() may give null; the
            // checks below cover that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Capture any initial state from service
            syncPlaybackUi();

            // syncPlaybackUi does not start the blinker, so a connection to a paused player of
            // this playlist starts it here.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Without a playlist the auto-play request stays pending until refreshPlaylistView can
            // handle it.
            if (playlist == null || audioService == null) {
                return;
            }

            // Model our currently-expanded list on the service's current one
            Playlist serviceList = audioService.getPlaylist();
            // An empty service list means nothing else is playing, so this playlist is handed over
            // without starting playback.
            if (serviceList == null || serviceList.size() == 0) {
                // nothing there to be had
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(serviceList)) {
                // Adopting the service's instance means index changes made by either side are seen
                // by both.
                playlist = serviceList;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // UI hook to update the list
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            // Example: launched with AutoPlayTrack 2, track 2 starts here and autoPlayTrack goes
            // back to -1 so a reconnection does not replay it.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                loadPending = false;
            } else if (loadPending) {
                playTrack(0);
                loadPending = false;
            }
        }

        // Only the flag changes; audioService keeps the old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Happens when the process hosting the service has crashed or been killed.
            serviceBound = false;
        }
    };

    /**
     Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // Points the cache service at its record files as soon as the binding exists.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio207703_cache.dat");
        }

        // Clears the bound flag and drops the pending loader.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Happens when the process hosting the service has crashed or been killed.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. Callers
     * assign the playlist field to loaded beforehand, so the matches check compares the service
     * list with the loaded one. A service list for a different playlist ends the call without
     * touching the service. Otherwise the current index comes from the service list if it still
     * points at the service's current item, else from looking that item up in loaded, first as the
     * same item and then by URI. Example: the service list's index 4 no longer holds the current
     * item, which is found at 7 in loaded, so loaded's index becomes 7.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(loaded)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist also takes over the service's playback state, which
                // saveScrollPosition later persists.
                loaded.playerState = audioService.getState();
            }
            // Reached when the service had no list or the lists match; in both cases loaded
            // replaces the service's list.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the path comes
     * from the cache service and the file must exist on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager to rebuild this station's playlist from its resource arrays and
     * save the result. The expander registered as the manager's current playlist carries only the
     * path, current shuffle mode, repeat OFF and owner class; the track arrays travel as resource
     * ids in the intent. Refresh progress shows until an EXPANDED or ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio207703_PlaylistManager.class);

        // Expand the playlist and save it
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio207703/radio_playlist_406541_432666_207703";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist pl = expander.build();
        Radio207703_PlaylistManager.setCurrentPlaylist(pl);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio207703_track_files);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio207703_track_titles);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio207703_track_descriptions);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio207703_track_types);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio207703_playlist.json");
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Progress is requested after the service start; without a menu item yet,
        // showRefreshProgress only remembers the request.
        showRefreshProgress();
    }

    /**
     * Creates the list adapter the first time and afterwards swaps the playlist in, restores the
     * saved scroll position, then handles auto-play. Playback starts only when the service is
     * stopped, or paused on a different playlist, so a running or paused session of this playlist
     * is never restarted. Nothing happens without a recycler view, and with no playlist or service
     * the auto-play requests stay pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio207703));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||, so this reads stopped, or paused with another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the service state kept it from
                // playing.
                autoPlayTrack = -1;
            } else {
                // Without a pending load there is nothing more to do, and loadPending stays false.
                if (!loadPending) {
                    return;
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            loadPending = false;
        }
    }

    /**
     * Makes position this playlist's current track, gives the playlist to the service and starts
     * playback of that index. The item is looked up through the adapter, so position must be
     * within the list shown; without an item or a service only the local index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Update the local Playlist instance with the new track
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Tell the service to play a specific track in this playlist.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio207703.this,
                    audioService.getClass());
            // The index tells the service which track of the playlist to play.
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached view makes the next syncPlaybackUi look it up again and write
            // the new now-playing title, since that method only sets the title when no view is
            // cached.
            if (trackTitleView != null) {
                trackTitleView = null;
            }
            // The same intent doubles as the bind request when no binding exists yet; otherwise
            // the controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play resumes the playlist's current index, or index 0 with no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventKey();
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
            // Previous and next go to the service when it holds this playlist; otherwise they only
            // move the local index and redraw the list.
            if (isPlaylistPlaying()) {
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
            if (isPlaylistPlaying()) {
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
            // The shuffle indicator toggles between sequential and shuffled order and shows a
            // toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The current repeat mode is taken from the local playlist, OFF without one
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
     * Negative positions, such as the list's no-position value of -1, are ignored; any other
     * position is played.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, which onContextItemSelected reads back. Only valid positions
     * get entries; the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu action by group id, using the item id as the playlist position.
     * Handled groups return true; unknown groups and a missing position go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set the ringtone, notification and alarm sound. When settings are
            // writable, the storage permission is checked next; otherwise the user is first asked
            // to allow settings changes, and onActivityResult continues from there.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestWriteSettingsOrStorage(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWriteSettingsOrStorage(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWriteSettingsOrStorage(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares a text description of the item through any app that accepts plain text.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(Radio207703.this, stationId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            // Stores the item and shows progress dialog 3; its onPrepareDialog starts the
            // background lookup.
            case 6:
                if (playlist != null) {
                    AudioItem pendingTrack = playlist.getItem(position);
                    if (pendingTrack != null) {
                        this.pendingTrack = pendingTrack;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: the track is downloaded, and a PendingIntent playing this index,
            // which carries another PendingIntent that reloads the saved playlist, is handed over
            // to run when the download finishes. Live streams and items that cannot be downloaded
            // are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Don't start playing immediately, instead add a pending intent
                        // that will start the service when it is cached successfully.
                        int requestCode = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String title = track.title;
                        // Fresh request codes from IdGenerator keep these PendingIntents distinct,
                        // since intents that compare equal under the same request code would
                        // otherwise share one PendingIntent.
                        Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                                null, Radio207703.this, AudioService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio207703_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio207703_PlaylistManager.createLoadIntent(Radio207703.this,
                                "Radio207703_playlist.json");
                        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio207703.this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(Radio207703.this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes to the service as a DOWNLOAD intent
                            // that carries the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio207703.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing afterwards, directly or through a DOWNLOAD intent when the
            // cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String originUri = audioItem.uri;
                        audioCacheService.cancelDownload(originUri);
                    }
                }
                break;
            case 14:
            case 15:
                // Just play it
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop only act when the row is the current track of this playlist in the
            // service.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio207703.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio207703.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the item's size record in the cache to 0, first stopping playback when the
            // row is the service's current track. The list is redrawn only when something was
            // done.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through a DELETE intent when the cache service is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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
     * Runs a ringtone-type action once the storage permission is granted. The request is stored
     * first so every answer path can find it. When permission is missing, either a rationale
     * dialog or the system request follows, with the type as request code for
     * onRequestPermissionsResult. When it is already granted, the action runs at once and the
     * stored request is cleared.
     */
    private void requestWriteSettingsOrStorage(int requestedType, int currentTrack) {
        permissionRequestType = requestedType;
        permissionRequestTrack = currentTrack;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The type is read before the switch so the request code stays
                                // right even though the other branches reset the field.
                                int actionRequestType = permissionRequestType;
                                switch (which) {
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio207703.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                actionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestedType);
            }
        } else {
            // Type 1 maps to the ringtone, 2 to the notification sound, 3 to the alarm sound; any
            // other value does nothing.
            switch (requestedType) {
                case 1:
                    setRingtone(currentTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(currentTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(currentTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Finishes a storage permission request started by requestWriteSettingsOrStorage. The request
     * code is the stored action type, and the action runs only for a granted first result; an
     * empty result array, as after an interrupted request, counts as a denial. The stored request
     * is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Cancels a running track info lookup and drops the item and service references before the
     * superclass tears down.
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
     * Called each time a managed dialog is shown. For info dialog 2 the stored fields are copied
     * into the views; for progress dialog 3 the lookup for pendingTrack starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the info dialog is meant to be visible and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider and text are shown together when the value is non-empty and all hidden
                // otherwise.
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the ScrollView has not laid out its new
                            // text yet, and an immediate scrollTo would be clamped.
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
                return;
            case 3:
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    // Live streams are queried with StreamInfoTask2 only when isNewBadHtml accepts
                    // their URL; otherwise the dialog opens at once without stream details.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.pendingTrack = item;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio207703$15(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        return;
                    }

                    this.pendingTrack = item;
                    // Asset items are opened from the APK, prefixed with the playlist's folder
                    // when it has one; example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(new Radio207703$16(this, item));
                        pendingTask = loader;
                        try {
                            String itemUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                itemUri = folder + "/" + itemUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemUri);
                            loader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // A missing asset clears the pending lookup, and a posted callback
                            // takes over on the main thread.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio207703$17(this, item));
                            }
                        }
                    } else {
                        // Other items are queried over the network by URI with StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio207703$16(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                } else {
                    // With no item to look up, only the posted callback runs.
                    if (mainHandler != null) {
                        mainHandler.post(new Radio207703$18(this));
                    }
                }
                return;
        }
    }

    /**
     * These package-level static methods act on the given instance; callback classes in the
     * package use them to reach its private members.
     */
    static void showLiveTrackInfo(Radio207703 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio207703 radio) {
        radio.pendingTask = null;
    }

    static void clearPendingTrackInfoItem(Radio207703 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio207703 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup and, on the main thread through mainHandler, closes the progress
     * dialog, fills the info fields and shows dialog 2. With live stream details the title gets
     * the current song after a blank line and the stream field lists status, listeners, peak,
     * maximum and bitrate; without them only the item title and description are kept. Artist,
     * album and year are always emptied.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String mountpoint = "";
                    // TrackInfo2.empty() is compared by reference, so only that instance counts as
                    // no details.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title
                                    + separator
                                    + separator
                                    + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online.
                        builder.append(getString(trackInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(separator);
                        builder.append(
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners));
                        builder.append(separator);
                        builder.append(
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        mountpoint = builder.toString();
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = mountpoint;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    // The description comes from the item, not from the stream lookup.
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the list position before the activity may be stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();

        retained = false;
    }

    /**
     * Only expandable playlists are refreshed on return: an expanded but unsaved playlist is
     * expanded again, and a saved one is reloaded if its file is younger than 1000 × 60 × 60 × 24
     * = 86,400,000 ms, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio207703_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(1000 * 60 * 60 * 24);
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
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog's data and scroll, the refresh flags and the title text under
     * the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, since trackInfoScrollY is only
        // updated here.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once per start and registers the service, ringtone and playlist
     * receivers. broadcastManager must already exist, which onCreate ensures.
     */
    @Override
    public void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            // Start the service if not already running, and bind to it
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3; with BIND_AUTO_CREATE
            // the service is created if it is not running.
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null,
                    Radio207703.this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this does nothing, since syncPlaybackUi needs audioService.
        syncPlaybackUi();
    }

    /**
     * Undoes onStart and stops background work: the playlist is saved unless the manager is
     * already saving or expanding, the cache task is cancelled, the service is unbound and every
     * receiver is unregistered and nulled, so onStart can register new ones.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio207703_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            final AsyncTask task = cacheTask;
            if (task != null) {
                task.cancel(true);
            }
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The views are looked up again after the next start, which also lets syncPlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // No progress animation is left running for a menu that may be rebuilt.
        hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colour of -1 means no swatch, and the control bar keeps its background; the title colour
     * is always applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    /**
     * Resolves the control colour, from the toolbar theme's text colour when -1 is passed, derives
     * the accent colour from the same theme, and tints the play, pause and stop buttons and the
     * title and time text.
     */
    private void applyThemeColor(int titleTextColor) {
        // -1 means: take the color from the toolbar theme
        if (titleTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context darkTheme = ThemeUtils.getThemedContext(this, theme);
                titleTextColor = ThemeUtils.getTextColor(darkTheme);
                toolbarThemeColor = titleTextColor;
            }
        } else {
            toolbarThemeColor = titleTextColor;
        }
        // When no toolbar theme exists, the accent colour simply equals the control colour.
        accentColor = toolbarThemeColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context colorIsDark = ThemeUtils.getThemedContext(this, theme);
            accentColor = ThemeUtils.getAccentColor(colorIsDark, toolbarThemeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarThemeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Share is pinned to the toolbar when shareVisible is set and removed otherwise; refresh is
     * kept only when needRefreshAction is set, and a progress request made before the menu existed
     * is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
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

    /**
     * Options-menu handling. Shuffle items and unhandled repeat items fall through to the
     * superclass, because handled is false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a local playlist; without one they pass to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // Share text comes from the active service first: the now-playing text wrapped in
            // listening_to unless it is the no_track string, then the current item's URI after a
            // space when the item is remote. Otherwise it describes the playlist's current item,
            // and as a last resort it names the station.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0) {
                        if (!trackInfo.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackInfo);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.refresh:
                // Save current list position before refreshing
                saveScrollPosition();

                // Refresh re-expands the playlist from resources, so its progress ends when the
                // EXPANDED or error broadcast arrives.
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = null;
                    stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio207703.this, audioService.getClass());
                    if (stopIntent != null) {
                        startService(stopIntent);
                    }
                }
                break;
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up the controls and list, restores saved state and starts obtaining a playlist.
     * broadcastManager is assigned first because onStart relies on it. When the playlist manager
     * is idle, an expandable playlist is requested from the cache file and a fixed one is built
     * from the resource arrays right away; when the manager is busy, its broadcasts deliver the
     * playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio207703_activity_title);

        // The control bar is inflated from a ViewStub; clearing the inflated id keeps the inflated
        // layout's own id.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if it exists in the inflated controls.
        if (playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler view is required; later code dereferences it without checks.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoWasShowing = false;
        // Station index defaults to the one StationNames chooses.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        if (savedInstanceState != null) {
            trackInfoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWasShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup counts as a showing dialog, which picks the cache age below.
            if (pendingTrack != null) {
                trackInfoWasShowing = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title goes straight to the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        loadPending = false;
        // The playlist manager reports whether it is already busy; if so, no new load is started.
        if (!Radio207703_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio207703_track_types,
                    R.array.Radio207703_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a cached playlist up to 86,400,000 ms old, which is 24 ×
                // 60 × 60 × 1000, one day; with the info dialog open or pending the age passed is
                // 0.
                loadPlaylistFromCache((!showingTrackInfo && !trackInfoWasShowing) ? 86400000L : 0L);
            } else {
                // Non-expandable playlists get their tracks added here from the four resource
                // arrays, with the same path, shuffle mode, repeat OFF and owner as expandPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio207703/radio_playlist_406541_432666_207703";
                expander = expander.addTracks(this,
                        R.array.Radio207703_track_files,
                        R.array.Radio207703_track_titles,
                        R.array.Radio207703_track_descriptions,
                        R.array.Radio207703_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A restored state already holds these flags, so they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio207703_track_types,
                        R.array.Radio207703_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio207703_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current display rotation is recorded.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs: 3, an indeterminate progress dialog for a track info
     * lookup, and 2, the track info dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress stops the lookup and removes the dialog so the next
                // showDialog(3) builds a fresh one; with no task running nothing is done.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both mark the dialog as closed, so it is not reopened
                            // after recreation.
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager to load the station's saved JSON file; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.action.LOAD", null,
                Radio207703.this, Radio207703_PlaylistManager.class);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio207703_playlist.json");
        // The age limit in milliseconds is passed through unchanged.
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is registered with the manager before the SAVE intent starts, so the manager
     * has this instance when it handles the save.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalrabex.music90s.radio.Radio207703.PlaylistManager.action.SAVE", null, this,
                Radio207703_PlaylistManager.class);
        saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio207703_playlist.json");
        Radio207703_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Scrolls to the index saveScrollPosition stored in this activity's own preferences, 0 if
     * none.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the
     * playlist's player state and current index. commit writes synchronously, so the values are on
     * disk before the activity goes away.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat choices written by setPlaylistMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from the local playlist, else from the service, else SEQUENTIAL.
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

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.repeatModeOf(playlist);
    }

    /**
     * True whenever the service holds a playlist equal to this one, whether playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this activity's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPause;
        showingPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps the text in statusText even when no title view can be found, so it can still be saved.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startAnimationWhenReady;
        if (refreshItem != null) {
            startAnimationWhenReady = false;
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            startAnimationWhenReady = true;
        }
        this.startProgressWhenReady = startAnimationWhenReady;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio207703_activity_title);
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
     * Looks up the elapsed-time view lazily; without it the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Collapses the refresh action view and forgets any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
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
     * Brings title, elapsed time and buttons in line with the service, but only for this
     * activity's playlist. A position of -1 shows 0:00. While playing, the progress updater is
     * first removed from the time view and then posted one second out, so repeated calls don't
     * stack updaters on that view.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is only written when no view is cached, as after playTrack or onStop;
                // otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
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
     * From Android 6.0 (API 23) writing system settings needs the user's explicit grant; earlier
     * versions grant it at install.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A device without a telephony service object is treated as having a radio; otherwise only
     * PHONE_TYPE_NONE means no radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now exists, the stored action continues into
     * the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1) {
                    int permissionTrack = permissionRequestTrack;
                    if (permissionTrack != -1) {
                        // Continue the interrupted task
                        requestWriteSettingsOrStorage(permissionRequestType, permissionTrack);
                    }
                }
            } else {
                permissionRequestType = -1;

                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Builds the share line for one item and wraps it in the listening_to string. Album, artist
     * and year follow the title in brackets, separated by commas; example: title "T", artist "B",
     * year "Y", no album gives "T (B, Y)". Remote items get their URI after a space. An item with
     * no title contributes only its URI, and a null item leaves the inner text empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        StringBuilder sb = new StringBuilder();
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // This local holds the item's year.
                String shoutcast = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    sb.append(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasShoutcast) {
                            sb.append(", ");
                            sb.append(shoutcast);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasShoutcast) {
                            sb.append(", ");
                            sb.append(shoutcast);
                        }
                    } else if (hasShoutcast) {
                        sb.append(shoutcast);
                    }
                    sb.append(")");
                } else {
                    sb.append(title);
                }

                if (audioItem.isRemote()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(audioItem.uri);
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    sb.append(audioItem.uri);
                }
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Explains why settings access is needed; OK opens the system screen for managing this
     * package's write-settings permission, whose result arrives in onActivityResult with code 50.
     * Any other answer or a cancel clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestType, int channel) {
        permissionRequestType = requestType;
        permissionRequestTrack = channel;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissions = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissions.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                // The result arrives in onActivityResult()
                                startActivityForResult(permissions, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a cancel goes
     * to the separate listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Ignores null or empty messages; otherwise updates and shows the single reused Toast.
     */
    private void showToast(String message) {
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the seek bar and elapsed time from the service and, while playback continues,
     * reposts itself 1000 ms later, on the seek bar when one exists and on the time view
     * otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service the chain ends, since nothing reposts it.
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
     * Applies the shuffle mode to the local and service playlists, persists it as PLAYLIST_MODE
     * and shows the message when one is given; menu items pass null and stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through its own setter, while the local playlist's field is
     * set directly; the mode is persisted as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for the ringtone type only, that the device has a
     * phone radio. Each failure shows its own toast. When all pass, the item, playlist folder and
     * type go to SetRingtoneService, whose answers are broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        boolean proceed = true;

        if (!isExternalStorageMounted()) {
            proceed = false;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

        if (proceed) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        proceed = false;
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    if (proceed) {
                        boolean hasRadio = hasPhoneRadio();
                        // Example: on a device without telephony a notification or alarm sound can
                        // still be set, but the ringtone type is refused here.
                        if (!hasRadio && type == RingtoneManager.TYPE_RINGTONE) {
                            proceed = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (proceed) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    proceed = false;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                proceed = false;
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types used in this class to display names for the error
     * toasts.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any other type is rejected with an exception rather than a blank name.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

}
