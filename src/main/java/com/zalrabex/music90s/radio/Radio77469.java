/*
 * Drives one radio playlist screen. It builds or loads the screen's playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService, keeping the on-screen controls
 * in step with that service's broadcasts. Playlists come either synchronously from resource arrays
 * or asynchronously from Radio77469_PlaylistManager, whose load, expand and save results arrive as
 * local broadcasts and replace the playlist field. The playback service is bound in onStart and
 * unbound in onStop, and the three local receivers are registered and unregistered in the same two
 * callbacks, so broadcast-driven UI updates happen only while the screen is started. Ringtone
 * actions pass through a write-settings step and a storage-permission step, which carry the
 * pending action and track index between callbacks.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is the click listener for the player buttons and the track and context-menu
 * listener for its PlaylistAdapter. Most state lives in fields that are shared by lifecycle
 * callbacks, service callbacks, broadcast receivers and dialog callbacks, all of which run on the
 * main thread. Only the background half of CacheSyncTask reads this state from another thread.
 */
public class Radio77469 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    // Theme colors and text.
    int stationId = -1;
    private int swatchColor;
    /**
     * The default text color is kept when applyThemeColor finds no toolbar theme, which is the
     * case where ThemeUtils.getThemeResId returns 0.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentTint = 0xDFFFFFFF;

    /**
     * This name is passed to the cache service as its current file as soon as the cache connection
     * is made.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * The handler is created with the activity, so it posts to the main looper. showTrackInfo and
     * onPrepareDialog use it to run dialog work after the current dialog call has returned.
     */
    private final Handler handler = new Handler();
    /**
     * isDifferentFromLastBad compares a live stream URI with this value, and a live stream lookup
     * is started only when the two differ. The value survives recreation through the
     * LAST_BAD_7_HTML bundle key.
     */
    volatile String lastBadHtml;

    private Playlist playlist;                   // Current Playlist
    /**
     * This holds a track index taken from the launching intent's AutoPlayTrack extra, and -1 means
     * that no track is requested. It is consumed, and reset to -1, by whichever of
     * onServiceConnected or updateListAdapter first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When this flag is set and no autoPlayTrack is given, track 0 is played once the playlist and
     * the service are both available. onCreate clears it.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;                 // The RecyclerView
    protected LinearLayoutManager layoutManager;

    /**
     * A value of -1 in either field means that no ringtone action is waiting. The two fields are
     * always set together and cleared together.
     */
    private int pendingRequestCode = -1;        // Used with Android M+ permission checking
    private int pendingItemIndex = -1;          // Used with Android M+ permission checking

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The view is inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * This is the vertical scroll of the track info description. onSaveInstanceState saves it and
     * onPrepareDialog restores it, and it is reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the item whose info lookup is pending. It is parcelled into the bundle so that a
     * lookup interrupted by recreation restarts when dialog 3 is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * The flag is true while the track info dialog is meant to be visible, and either dialog
     * button or a cancel clears it. onPrepareDialog fills dialog 2 only when it is set.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    private Toast toast = null;
    /**
     * This mirrors the last text given to setTrackTitle. It is saved across recreation and
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * serviceBinding is true from the bindService call until onStop. It stops onStart from issuing
     * a second bind while the first connection is still pending. serviceBound is set by the
     * connection callback itself.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate the ringtone, notification and alarm entries both when the context menu is
     * built and when an entry is selected. Each starts as false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private PendingLoader pendingLoad;
    /**
     * The flag is true when the resource arrays describe a playlist that must be expanded by the
     * playlist manager rather than built locally. It decides whether onStop saves the list and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onRetainCustomNonConfigurationInstance sets this flag and onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * This records a refresh spinner request made before the options menu existed.
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When the flag is false, onCreateOptionsMenu removes the refresh action. It is set for
     * expandable playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * These fields are set and cleared by cacheConnection. Every path that uses audioCacheService
     * checks it for null, and the context-menu actions fall back to starting AudioCacheService
     * with an intent when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * One static helper is shared by every instance. isParentReachable asks it whether a parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean defaultEnabled = true;

    /**
     * These are the keys under which onSaveInstanceState stores UI state and onCreate reads it
     * back. The two sides must use the same constants.
     */
    private static final String START_PROGRESS_WHEN_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * This is the SharedPreferences file that holds the persisted PLAYLIST_MODE and REPEAT_MODE
     * names. Scroll and track state go to getPreferences instead.
     */
    private static final String SETTINGS_NAME =
        "com.zalrabex.music90s.radio.AudioActivity";
    /**
     * These keys belong to the activity's own preferences from getPreferences. They hold the first
     * fully visible row, the playlist's player state name and the current track index.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * This request code ties the system write-settings screen to onActivityResult. It must stay
     * apart from the ringtone codes 1 to 3, which are used with requestPermissions.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * This one file name is shared by the load, expand and save requests sent to the playlist
     * manager, and by the load intent attached to cache playback.
     */
    private static final String PLAYLIST_FILENAME =
            "Radio77469_playlist.json";

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * The next blink tick sets the time view to this visibility and then flips the flag. Starting
     * from false, the first tick hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;

    private TextView trackTitleView;

    /**
     * The display rotation is recorded once in onCreate.
     */
    private int lastRotation = -1;

    // The ServiceConnection interface mechanics.

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service.
            // Later steps still check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // This call does something only when the service already holds this screen's list. For
            // a newly started service with no list it changes nothing until a later refresh or
            // broadcast.
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused service that is showing this list makes the elapsed time blink, so the
                // paused state is visible as soon as the screen reconnects.
                if (isServicePlayingThisList()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // Hand this activity's list to the service if it has none,
                // or take over the service's copy if it is the same list.

                if (serviceList == null || serviceList.size() == 0) {
                    // When the service has no list, or an empty one, it receives this screen's
                    // list with player type 3 and auto-play turned off. A service that is playing
                    // another list is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(serviceList)) {
                    // For the same list, the service's instance is adopted and pushed into the
                    // adapter, so the current index and player state stay shared with the service
                    // and do not drift apart.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A requested track takes priority over the pending flag. For example,
                // AutoPlayTrack=4 plays index 4 and clears both markers, while a pending flag with
                // no track plays index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Binding this connection makes the cache service switch to AUDIO_CACHE_FILE and then
            // preload the screen's own cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
            audioCacheService.preload("Radio77469_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader is dropped with the connection, so nothing waits on a cache
            // service that is gone.
            pendingLoad = null;
        }
    };

    /**
     * Each tick of the controller toggles the elapsed-time view. The tick is skipped while the
     * view has not yet been looked up by showCurrentTime.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This polls the service position and reposts itself every 1000 ms, but only while the service
     * reports that it is playing. After a pause or stop it runs once more and then stops
     * rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means that the service has no position. The seek bar is still
                // set to that value, while the label shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    showCurrentTime("0:00");
                }
                // The repeat is posted on the seek bar when there is one, and on the time view
                // otherwise. refreshPlaybackUi removes pending callbacks from the time view before
                // posting a new one.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int position = audioService.getPosition();

                if (position != -1) {
                    showCurrentTime(TimeFormatter.format(position));
                } else {
                    showCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The setup order matters. Controls and the list view must exist before playlist loading
        // calls updateListAdapter, and state restored from the bundle decides how old a saved
        // playlist may be before it is reused.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77469_activity_title);

        // The audio controls are inflated into a ViewStub at the bottom
        // of the screen.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead
            // of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            // The controls are inflated once. The lookups that follow then find play, pause and
            // stop inside the inflated layout.
            View inflated = stub.inflate();

            // If the inflate failed, hide the stub.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is still null and is wired only if found. A layout
        // without one of the buttons is tolerated.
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
        // The fixed-size hint is valid only because list changes are signalled through
        // notifyDataSetChanged and the RecyclerView's own size never depends on its content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unresolved station id, so the lookup happens only once per instance.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        // A track info dialog that was showing, or a lookup that was still running, marks track
        // info as pending. This later makes the playlist load use a maximum age of 0 instead of
        // one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A parcelled item here means a lookup was interrupted. Setting pendingTrackItem again
            // makes onPrepareDialog for dialog 3 restart the lookup.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restoring the status text also writes it to the title view right away, before any
            // service broadcast arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // The activity may be launched with extras telling it to
        // auto-start a particular track.

        Intent intent = getIntent();
        // Intent extras are read only on a first launch. On recreation the bundle has already
        // restored the state, and a replayed AutoPlayTrack would restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is not already busy for this screen, the playlist is either
        // requested from it or built here. A busy manager will deliver its result through
        // PlaylistManagerReceiver.
        if (!Radio77469_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77469_track_types,
                    R.array.Radio77469_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The one-day limit is 86,400 s, which is 86,400,000 ms, so a saved playlist
                // younger than that is reused. While track info is showing or pending, a maximum
                // age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ?
                        TimeUnit.SECONDS.toMillis(TimeUnit.DAYS.toSeconds(1)) : 0L);

            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with sequential or remembered shuffle, repeat turned off, and this class named
                // as owner. The adapter is then attached at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77469/radio_playlist_406541_432666_77469";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio77469_track_files,
                        R.array.Radio77469_track_titles,
                        R.array.Radio77469_track_descriptions,
                        R.array.Radio77469_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updateListAdapter();
            }
        } else {
            // While the manager is working, only a fresh launch recomputes the expandable flag. A
            // recreated screen keeps the flag restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77469_track_types,
                        R.array.Radio77469_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is already running shows the spinner. If the menu does not exist
            // yet, the request is deferred through startProgressWhenReady.
            if (Radio77469_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            // A missing display leaves the rotation at -1.
            lastRotation = display.getRotation();
        }

        // Passing -1 makes the controls take their text color from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColor(-1);
    }

    /**
     * This task reconciles the cache service's per-track flags and states with the files on disk
     * and with the service's playback, then redraws the list if anything changed. The owner field
     * must be set before execution, because doInBackground dereferences it without a check.
     * Cancellation is checked between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77469 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // This flag becomes the task's result. onPostExecute redraws the adapter only when it
            // is true.
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Without a connection, no cache file counts as valid, so cached items are
                // unflagged and downloaded items are reset to NONE in both branches below.
                boolean permanentCacheEnabled = NetworkState.isConnected();
                boolean autoCacheEnabled = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    // The currently playing item matters only when the service holds this list.
                    // Otherwise an empty item is used, which matches none of this list's tracks.
                    boolean currentList =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When currentList is false, no track counts as current, so any PLAYING or
                    // STREAMING state left on these tracks is turned into STOPPED below.
                    AudioItem item = currentList ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int index = 0;
                         index < count && !isCancelled();
                         index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);

                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean currentItem = audioItem.isSameAs(item);
                            CacheItem cacheItem;

                            // Only tracks the cache service already knows about are checked.
                            // Unknown URLs are skipped apart from the playback-state update
                            // further down.
                            if (owner.audioCacheService.hasItem(audioUrl)) {
                                cacheItem =
                                    owner.audioCacheService.getCacheItem(audioUrl);

                                // A track flagged as cached loses the flag if its file is missing
                                // or cannot be checked. It is not flagged again here.
                                if (cacheItem.cached) {
                                    boolean validCacheFile = permanentCacheEnabled &&
                                            owner.cacheFileExists(cacheItem.fileName);

                                    if (!validCacheFile) {
                                        owner.audioCacheService.setItemFlag(
                                                audioUrl, false);
                                        changed = true;
                                    }

                                } else {
                                    // A DOWNLOADED track that is not flagged is promoted to cached
                                    // when its file exists, and reset to NONE otherwise. Either
                                    // outcome counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validCacheFile = permanentCacheEnabled &&
                                                owner.cacheFileExists(cacheItem.fileName);

                                        if (validCacheFile) {
                                            owner.audioCacheService.setItemFlag(
                                                    audioUrl, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(
                                                    audioUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state is read after the updates above. It decides between
                                // stopping a stale playback state and starting a queued download.
                                CacheItem.CacheState state = cacheItem.state;
                                boolean alreadyQueued =
                                        state == CacheItem.CacheState.QUEUED;

                                // A queued track is downloaded only when downloads are allowed,
                                // the item is downloadable and it is not a live stream. For
                                // example, auto caching on and state QUEUED lead to downloadFile.
                                // In every other case only the stale-state check runs.
                                if (!autoCacheEnabled || !alreadyQueued) {
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)) {

                                        // A PLAYING or STREAMING state is kept only for the
                                        // service's current item in this list, and any other track
                                        // showing one of these states is set to STOPPED.
                                        if (!currentList || !currentItem) {
                                            owner.audioCacheService.setItemStatus(
                                                    audioUrl,
                                                    CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }

                                } else if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()) {

                                    owner.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the state as it is.
                            if (currentList && currentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(
                                                audioUrl,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                audioUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(
                                            audioUrl,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cache flag and file checks run.
                    // Playback states are not touched.
                    int count = owner.playlist.size();

                    for (int index = 0;
                         index < count && !isCancelled();
                         index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        String audioUrl;
                        CacheItem cacheItem;

                        if (audioItem != null) {
                            audioUrl = audioItem.uri;

                            if (owner.audioCacheService.hasItem(audioUrl)) {
                                cacheItem = owner.audioCacheService.getCacheItem(audioUrl);
                                if (cacheItem.cached) {
                                    boolean validCacheFile = permanentCacheEnabled &&
                                            owner.cacheFileExists(cacheItem.fileName);

                                    if (!validCacheFile) {
                                        owner.audioCacheService.setItemFlag(
                                                audioUrl, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCacheFile = permanentCacheEnabled &&
                                            owner.cacheFileExists(cacheItem.fileName);

                                    if (validCacheFile) {
                                        owner.audioCacheService.setItemFlag(
                                                audioUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground, which returns the changed flag in every path.
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * This builds the event name, which is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // onRequestPermissionResult() is needed for the Write External Storage
    // permission.

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones setRingtoneWithPermission passes to
        // requestPermissions, so each code maps back to the ringtone, notification or alarm type.
        // An empty result array, which can come from an interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not, so a later result
        // cannot replay an old track index.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // onActivityResult() is needed for the Write Settings permission.

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen reports through this request code. Whether access was granted
        // is read again from the system, because the result code does not carry that answer.
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // onPause() saves this list's state into SharedPreferences.

    @Override
    public void onPause() {
        // The list scroll position and the player state are saved on each pause, so
        // restoreListScroll can return to them after the activity is recreated.
        super.onPause();
        saveListState();
        // The flag is cleared on each pause, so it is true only after
        // onRetainCustomNonConfigurationInstance has run and before the next pause.
        retainingInstance = false;
    }

    // onDestroy() cancels any running track info task and drops the
    // reference to the audio service.

    @Override
    public void onDestroy() {
        // Cancelling the lookup here keeps a finished task from calling back into a destroyed
        // activity and showing a dialog on it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    // onStop() saves the playlist if needed, unbinds from the audio
    // service and unregisters the broadcast receivers.

    @Override
    public void onStop() {
        // Stopping undoes each step that onStart took, so a later onStart can bind and register
        // again without leaving duplicates behind.
        super.onStop();

        // Only expandable playlists are written back. A save is skipped while the manager is
        // saving or expanding, so it does not compete with a save already running.
        if (playlistExpandable) {
            if (!Radio77469_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The binding flag is cleared together with the bound flag. Without that, onStart would
        // see a bind still pending and never bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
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
        // Dropping these cached views forces fresh lookups on the next use. refreshPlaybackUi sets
        // the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    // onStart() binds to the audio service and registers this activity's
    // broadcast receivers.

    @Override
    public void onStart() {
        super.onStart();

        // The stored player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound only when it is neither bound nor already being bound.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null,
                        this, AudioService.class);
                // Player type 3 is the value this screen uses every time it talks to the service,
                // here and in each play, pause and stop path.
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, which keeps registration to one per start.
        if (audioServiceReceiver == null) {
            // Build the intent filter for AudioService broadcasts
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Receivers are registered with the local broadcast manager
            // only while this activity is started.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Build the intent filter for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Build the intent filter for PlaylistManager broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77469.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed from a service that is still bound. On a first start the
        // service is not connected yet, and onServiceConnected refreshes them instead.
        refreshPlaybackUi();
    }

    //! Converts a track and stream description into a string suitable
    //! for posting to an external app via an ACTION_SEND intent.

    private String buildNowPlayingText(AudioItem item) {
        // The result is always passed through the listening_to string. An item with neither a
        // title nor a URI gives that string with an empty argument.
        String trackAndStream = "";

        if (item != null) {
            String title = item.title;
            String streamTitle = item.uri;

            // With a title, the available album, artist and year are added in parentheses. For
            // example, title "T", album "A", artist "B" and no year give "T (A, B)", and a title
            // with only year "Y" gives "T (Y)".
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumAvailable = album != null && album.length() > 0;
                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean yearAvailable = year != null && year.length() > 0;

                if (albumAvailable || artistAvailable || yearAvailable) {
                    title += " (";

                    if (albumAvailable) {
                        title += album;

                        if (artistAvailable) {
                            title += ", ";
                            title += artist;
                        }
                        if (yearAvailable) {
                            title += ", ";
                            title += year;
                        }
                    } else if (artistAvailable) {
                        title += artist;

                        if (yearAvailable) {
                            title += ", ";
                            title += year;
                        }
                    } else if (yearAvailable) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackAndStream = title;

            } else {
                // An item without a title is described by its URI alone. A blank URI leaves the
                // text empty.
                if (streamTitle != null && streamTitle.length() > 0) {
                    trackAndStream = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackAndStream);
    }

    // setRingtoneWithPermission() requests the external storage write
    // permission if needed and then calls setRingtone().

    private void setRingtoneWithPermission(int action, int which) {

        // The action and track are recorded first, because the permission flow finishes in a later
        // callback that needs them.
        pendingRequestCode = action;
        pendingItemIndex = which;

        // Check if the app has permission to write to the external storage

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When storage access is missing, the method returns and finishes later in
        // onRequestPermissionsResult. The action code 1, 2 or 3 is the request code sent with the
        // request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // Permission not granted, forget pending action and item.

                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Inside this listener, which is the dialog button id and
                                        // hides the track index parameter. The request uses the
                                        // stored pendingRequestCode.
                                        ActivityCompat.requestPermissions(Radio77469.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:

                                        // Permission not granted, forget pending action and item.

                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Permission not granted, forget pending action and item.

                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {

                // Permission is not granted and no prompt is needed,
                // request the WRITE_EXTERNAL_STORAGE permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
            // Result will be delivered to onRequestPermissionsResult()
            return;
        }

        // Permission already granted, set the ringtone on this device.

        switch (pendingRequestCode) {
            case 1:
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // The pending values are cleared after a direct run, just as onRequestPermissionsResult
        // clears them, so no later callback repeats the action.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int i = v.getId();

        // Play gives the service this list and starts it at the list's current index, or at index
        // 0 when there is no list. The service can therefore resume the highlighted track rather
        // than the first one.
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // A playlist with no current track passes its own getCurrentIndex value here,
                // which need not be 0.
                if (playlist != null) {
                    startIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                            playlist.getCurrentIndex());
                } else {
                    startIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", 0);
                }
                startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                // Event name and title for analytics.
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
            return;
        }
        if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            return;
        } else if (i == R.id.prev) {
            // Previous and next go through the service only when it holds this list. Otherwise
            // only the local list moves, and the adapter is redrawn to show the new current row.
            if (isServicePlayingThisList()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        } else if (i == R.id.next) {
            if (isServicePlayingThisList()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this,
                        audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        } else if (i == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes. Any mode other than SEQUENTIAL turns shuffle
            // off, and the toast confirms the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS and back to OFF, with a
            // toast naming each new mode.
            switch (Playlist.repeatModeOf(playlist)) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackClick(int which) {
        // Negative indexes, which the adapter can report for a row it no longer holds, are
        // ignored.
        if (which < 0) {
            return;
        }
        playTrack(which);

        // Event name and title for analytics.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                              int which) {
        // No menu is built for a missing list or an invalid index, so every entry added below
        // refers to an existing track.
        if (playlist == null || !playlist.isValidIndex(which)) {
            return;
        }

        AudioItem item = playlist.getItem(which);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry uses the track index as its item id and the action as its group id.
            // onContextItemSelected reads both back, so the group numbers here must match the
            // cases there.
            menu.add(6, which, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
            // The ringtone entry is added only on devices with telephony. setRingtone rejects
            // TYPE_RINGTONE on devices without it in any case.
            if (isCellularPhone()) {
                menu.add(1, which, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundAllowed) {
            menu.add(2, which, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, which, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, which, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77469_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index. An id of -1 is not a track entry and is passed to
        // the superclass unchanged.
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }
        boolean groupDone = false;
        Intent intent = null;

        switch (item.getGroupId()) {
            // Groups 1 to 3 need system-settings write access before the storage-permission step.
            // Without it, requestWriteSettingsPermission stores the action and opens the settings
            // screen instead.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, which);
                    } else {
                        requestWriteSettingsPermission(1, which);
                    }
                }
                groupDone = true;
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, which);
                    } else {
                        requestWriteSettingsPermission(2, which);
                    }
                }
                groupDone = true;
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, which);
                    } else {
                        requestWriteSettingsPermission(3, which);
                    }
                }
                groupDone = true;
                break;

            // Sharing sends plain text through ACTION_SEND. The text falls back to the station
            // name only when buildNowPlayingText returns an empty string.
            case 4:
                if (shareAllowed) {

                    // Share the selected item's track and stream titles,
                    // or the app title if there is nothing to share.

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            String trackAndStream = buildNowPlayingText(audioItem);
                            if (trackAndStream.length() == 0) {
                                trackAndStream = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackAndStream);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                groupDone = true;
                break;

            // The track info action shows progress dialog 3. Preparing that dialog starts the
            // lookup for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                groupDone = true;
                break;

            case 11:
                // Play from cache.

                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(which);

                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // PendingIntent matching ignores extras, and flag 0 hands back an existing
                        // match unchanged. A fresh request code from IdGenerator.nextId() keeps this
                        // track's index and title from being swapped for those of an earlier
                        // request.
                        final int uniqueId = IdGenerator.nextId();
                        // The playlist is captured so its id can be put in the play intent that
                        // runs after the download finishes.
                        final Playlist items = playlist;

                        final String showTitle = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.zalrabex.music90s.radio.audio.action.PLAY", null,
                                this,
                                    AudioService.class);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (items != null) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", items.id);
                        }
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio77469_PlaylistManager.getActionPrefix());

                        if (showTitle != null && !showTitle.isEmpty()) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE",
                                    showTitle);
                        }
                        // The load request also gets its own new request code, so it is not
                        // matched with an older PendingIntent for the same manager action.
                        Intent loadPlaylist = Radio77469_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(), loadPlaylist, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                            uniqueId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service receives the play PendingIntent directly.
                            // Otherwise the DOWNLOAD action is started with AUTOPLAY set to true
                            // and the same PendingIntent as the autoplay extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent =
                                    new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                    "com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            // Event name and title for analytics.
                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                groupDone = true;
                break;

            case 12: {
                // Add to cache.

                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(which);

                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Add to cache downloads without playing. The service is started with
                        // AUTOPLAY set to false when it is not bound, and downloadFile is called
                        // directly when it is.
                        if (audioCacheService == null) {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                groupDone = true;
                break;
            }

            case 13:
                // Cancel download.

                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs a bound cache service. Without one, the action is only
                    // marked as handled.
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                groupDone = true;
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the selected track through the same path as tapping
                // its row.
                playTrack(which);

                // Event name and title for analytics.
                getEventName();
                getActivityTitleForAnalytics();

                groupDone = true;
                break;

            case 16:
                // Pause the track if it is the current one.

                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the selected row is the current track of the
                    // list the service holds. For any other row the action is ignored.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                groupDone = true;
                break;

            case 17:
                // Stop the track if it is the current one.

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                groupDone = true;
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the service's current track, playback is stopped before the cached size
                    // is set to 0. For other tracks only the size is reset, and nothing changes
                    // when the cache service is not bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(which), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(which), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                groupDone = true;
                break;

            case 19:
                // Delete from cache.

                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(which);

                    if (audioItem != null) {
                        // Deleting works whether or not the cache service is bound. The DELETE
                        // action is sent to a newly started service when it is not.
                        if (audioCacheService == null) {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                groupDone = true;
                break;

            default:
                break;
        }
        // Only unknown groups reach the superclass. A handled group returns true even when its
        // guard skipped the action.
        if (!groupDone) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass returns its retained object. The next onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, the share action is forced onto the toolbar with the share icon. Otherwise
        // it is removed from the inflated menu.
        if (shareMenuVisible) {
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
        // The refresh item is kept only for expandable playlists. A spinner that was requested
        // before the menu existed is started as soon as the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater along with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean implemented = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // The repeat options need a playlist. With none, implemented stays false and the
                // superclass handles the selection.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    implemented = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    implemented = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    implemented = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle options change the mode without toast text, and because implemented
                // stays false the superclass also sees the selection.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                implemented = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                implemented = true;
                break;

            case R.id.share:

                // Get the current track title and stream, from the audio
                // service if it has a track, otherwise from the playlist.

                String trackAndStream = "";

                // An active service supplies the text. Its now-playing text is skipped when it
                // equals the no_track placeholder, and the remote URI is still appended.
                if (audioService != null && audioService.isActive()) {
                    String title =
                            audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            trackAndStream = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackAndStream.length() > 0) {
                            trackAndStream += " ";
                        }
                        trackAndStream += currentItem.uri;
                    }
                } else {
                    // Without an active service, the playlist's current item is described, but
                    // only when the list has a current index.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackAndStream = buildNowPlayingText(audioItem);
                    }
                }
                // When neither source produced text, the share names the station, so the
                // ACTION_SEND intent never carries an empty message.
                if (trackAndStream.length() == 0) {
                    trackAndStream = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackAndStream);
                startActivity(intent);
                implemented = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion, so
                // the same position can be restored afterwards.
                saveListState();
                expandPlaylist();

                // Event name and title for analytics.
                getEventName();
                getActivityTitleForAnalytics();

                implemented = true;
                break;

            default:
                break;
        }
        if (implemented) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, only expandable playlists are refreshed, based on the manager's
        // last status for this screen.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77469_PlaylistManager.getStatus(this);
            // An EXPANDED status triggers a new expansion. A SAVED status reloads the file,
            // reusing it when it is younger than 86,400,000 ms.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.SECONDS.toMillis(
                        TimeUnit.DAYS.toSeconds(1)));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when a lookup is running. An absent key restores as null
        // in onCreate.
        if (pendingTrackItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        bundle.putString(LAST_BAD_7_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll position is read only while the info dialog is showing. Otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;

        switch (i) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The info view is inflated without a parent, because the dialog hosts it.
                // onPrepareDialog and onSaveInstanceState reach it through the trackInfoView
                // field.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both closing paths clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }})
                    .create();
                break;

            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while a track info lookup
                // runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the progress dialog also cancels the lookup and
                                // removes the dialog. Without the removal, a later showDialog(3)
                                // would reuse the cached instance.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);

        switch (i) {
            case 2: {
                // Nothing is filled unless showingTrackInfo is set and the view exists. The fields
                // come from showTrackInfo or from the restored bundle.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView view;
                View headerVw;
                View lineVw;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String title;

                    // An empty title is replaced by the track_has_no_title text, so the title line
                    // is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    view.setText(title);
                }

                headerVw = trackInfoView.findViewById(R.id.artist_heading);
                lineVw = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional field shows its heading, divider and text only when it is
                // non-empty, and hides all three otherwise, so the dialog has no empty sections.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerVw != null) {
                        headerVw.setVisibility(View.VISIBLE);
                    }
                    if (lineVw != null) {
                        lineVw.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerVw != null) {
                        headerVw.setVisibility(View.GONE);
                    }
                    if (lineVw != null) {
                        lineVw.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerVw = trackInfoView.findViewById(R.id.album_heading);
                lineVw = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerVw != null) {
                        headerVw.setVisibility(View.VISIBLE);
                    }
                    if (lineVw != null) {
                        lineVw.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerVw != null) {
                        headerVw.setVisibility(View.GONE);
                    }
                    if (lineVw != null) {
                        lineVw.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerVw = trackInfoView.findViewById(R.id.year_heading);
                lineVw = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerVw != null) {
                        headerVw.setVisibility(View.VISIBLE);
                    }
                    if (lineVw != null) {
                        lineVw.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerVw != null) {
                        headerVw.setVisibility(View.GONE);
                    }
                    if (lineVw != null) {
                        lineVw.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerVw = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineVw = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerVw != null) {
                        headerVw.setVisibility(View.VISIBLE);
                    }
                    if (lineVw != null) {
                        lineVw.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerVw != null) {
                        headerVw.setVisibility(View.GONE);
                    }
                    if (lineVw != null) {
                        lineVw.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerVw = trackInfoView.findViewById(R.id.description_heading);
                lineVw = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerVw != null) {
                        headerVw.setVisibility(View.VISIBLE);
                    }
                    if (lineVw != null) {
                        lineVw.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The stored scroll offset is applied after layout by posting to the
                        // scroll view. An offset set before layout would be lost.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (headerVw != null) {
                        headerVw.setVisibility(View.GONE);
                    }
                    if (lineVw != null) {
                        lineVw.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 3: {
                // The lookup works on a local copy of the pending item, because the field is
                // cleared once the lookup finishes or fails.
                final AudioItem finalTrackItem = pendingTrackItem;

                if (finalTrackItem == null) {
                    if (handler != null) {
                        // Posted, so the dialog is removed (with a toast) after showDialog() has
                        // finished with it.
                        handler.post(new Radio77469$18(this));
                    }
                    return;
                }

                // A live stream whose URI differs from lastBadHtml starts a StreamInfoTask2
                // lookup. A URI equal to it skips the lookup and shows the item with empty info.
                if (finalTrackItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(finalTrackItem.uri)) {
                        pendingTrackItem = finalTrackItem;
                        StreamInfoTask2 task =
                                new StreamInfoTask2(new Radio77469$15(this, finalTrackItem));
                        trackInfoTask = task;
                        task.execute(new String[]{finalTrackItem.uri});
                        return;
                    }
                    showTrackInfo(finalTrackItem, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = finalTrackItem;

                // A packaged asset is read through its AssetFileDescriptor by MetadataLoader. Any
                // other item is queried by URI with StreamInfoTask.
                if (finalTrackItem.isAsset()) {
                    MetadataLoader task =
                            new MetadataLoader(new Radio77469$16(this, finalTrackItem));
                    trackInfoTask = task;
                    try {
                        // Get the asset path of the audio file.
                        String file = finalTrackItem.uri;
                        // The asset path is prefixed with the playlist folder when there is one.
                        // For example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3", while
                        // an empty or null folder opens "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ?
                                folder + "/" + file : file;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;

                    } catch (IOException ex) {

                        ex.printStackTrace();

                        // The asset could not be opened, so the lookup is abandoned and the
                        // item's own info shown.
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Radio77469$17(this, finalTrackItem));
                        }
                        return;
                    }
                }

                StreamInfoTask task =
                        new StreamInfoTask(new Radio77469$16(this, finalTrackItem));
                trackInfoTask = task;
                task.execute(new String[]{finalTrackItem.uri});
                return;
            }

            default:
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int nowTextColor) {
        // A swatch of -1 means that no color was found, so the controls keep their background and
        // only the text color is applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }
        // The text color is applied on every call. A value of -1 makes applyThemeColor fall back
        // to the toolbar theme.
        applyThemeColor(nowTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //! Applies the text color to the player controls.

    private void applyThemeColor(int nowTextColor) {

        // If no color was specified, take the text color from the
        // toolbar theme.

        if (nowTextColor == -1) {
            int theme;

            // With no toolbar theme, the theme id is 0 and textColor keeps its previous value.
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = nowTextColor;
        }

        // The accent tint starts as the text color and is replaced by the theme accent only when a
        // toolbar theme exists.
        accentTint = textColor;

        int theme = ThemeUtils.getThemeResId(this,
            R.attr.toolbar_theme);

        if (theme != 0) {
            accentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        // The same color is applied as an SRC_IN filter to the play, pause and stop icons, and as
        // the text color of the title and time labels.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String message) {

        // The text is kept even when the view cannot be found yet, so it can be saved and compared
        // later.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private boolean canWriteSettings() {

        // Below SDK 23 the settings can always be written.

        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * This returns the private preferences file named SETTINGS_NAME, where the shuffle and repeat
     * mode names are stored.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(SETTINGS_NAME,
                Context.MODE_PRIVATE);
    }

    // showProgressReset() sets the seekbar back to zero and the current
    // time to "0:00".

    private void showProgressReset() {

        // Resetting sets the seek bar to 0, looking the bar up again if onStop dropped it, and
        // shows "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");
    }

    private void startBlinking() {
        // Blinking is driven by the BlinkController that the blinker field is created with.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // After blinking stops, the time is made visible, because the last tick may have left it
        // hidden. Nothing happens when the time view has not been found yet.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String path) {
        // A file counts as present only when the cache service is bound and the name is non-empty.
        // The name is turned into a path by the service before the disk check.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone. Only a reported PHONE_TYPE_NONE
        // counts as a device without telephony.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // External storage counts as usable only in the MEDIA_MOUNTED state, so read-only and
        // unmounted states both fail.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // updatePlayPauseButtons() shows either the play or the pause button.

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is true and the service holds this list. In every other
        // case, including no service, play is shown.
        boolean playerReady = false;
        if (playing) {
            if (isServicePlayingThisList()) {
                playerReady = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerReady) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerReady) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isServicePlayingThisList() {
        // The check compares lists only. It returns true for a paused or stopped service that
        // holds this list, and false when either side is missing.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            return playlist.isSameAs(serviceList);
        }
        return false;
    }

    private void refreshPlaybackUi() {
        // Nothing is updated unless the service holds this list, so a service playing another
        // screen's list never changes these controls.
        if (audioService != null && isServicePlayingThisList()) {
            if (audioService.isActive()) {
                // The title is set from the service only while the title view is null, which
                // happens after onStop or playTrack. Otherwise broadcast updates keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                showCurrentTime(position != -1 ?
                        TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() &&
                        timeCurrentView != null) {
                    // Removing any queued updater before posting keeps a single one-second polling
                    // chain, even when this is called repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                showCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the given playlist to the audio service, keeping the current
    // track of the service's copy if it holds the same list.

    private void syncServicePlaylist(Playlist newList) {
        // The new list replaces the service's list after carrying over the current track and
        // player state. This happens only when the service's list is either empty or the same list
        // as the new one.
        if (audioService != null && newList != null) {
            Playlist serviceItems = audioService.getPlaylist();
            if (serviceItems != null) {
                Playlist.prepare();
                // A service list that matches the current playlist skips the index search. A list
                // that is neither matching nor the same as the new list is left in the service,
                // and the method returns.
                if (!serviceItems.matches(playlist)) {
                    if (!serviceItems.isSameAs(newList)) {
                        return;
                    }
                    int index = serviceItems.getCurrentIndex();

                    // The service list's index is trusted only when its item equals the service's
                    // current item. Otherwise the item is looked up in the new list, first by
                    // identity and then by URI, and a failed lookup gives -1.
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    serviceItems.getItem(index),
                                    audioService.getCurrentItem())) {

                        AudioItem serviceItem =
                                audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newList.indexOf(serviceItem);

                            if (index == -1) {
                                index = newList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the index could not be matched. An invalid
                // index leaves the new list's current track as it was.
                newList.playerState =
                        audioService.getState();
            }
            // A service without a list receives the new list directly.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Service broadcasts are applied only while the service holds this list. Broadcasts for other
     * screens' lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isServicePlayingThisList()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                    "com.zalrabex.music90s.radio.extra.STATE");

                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, because valueOf throws for a
                // missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons. The progress is reset to 0
                        // and "0:00" until the first position arrives.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showCurrentTime("0:00");
                        break;

                    case Stopped:
                        showProgressReset();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null) {
                            String notOff = getString(R.string.no_track);
                            if (!statusText.equals(notOff)) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        // The Playing state refreshes the title and time and restarts the
                        // one-second updater before the buttons are set.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list, so the row for the current track can show
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as position 0. The seek bar moves only when
                // it has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.format(position));

                } else {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    showCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackDescription = intent.getStringExtra(
                    "com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

                // An empty text is shown as no_track. Text that arrives while the service is
                // stopped is blanked, unless the title already shows no_track.
                if (trackDescription == null ||
                        trackDescription.length() == 0) {
                    trackDescription = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {

                    // This blanks the title only while the service is stopped and the status text
                    // differs from no_track.
                    String notOff = getString(R.string.no_track);

                    if (statusText != null) {
                        if (!statusText.equals(notOff)) {
                            trackDescription = "";
                        }
                    }
                }
                setTrackTitle(trackDescription);

            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update on a track change.

            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {

                // Get the message that tells the user what went wrong.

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone was set.

            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on an error.
            }
        }
    }

    /**
     * Manager broadcasts replace the screen's playlist with the manager's current list. They also
     * keep the service and the adapter in step and end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio77469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean applyLoadedPlaylist = true;

                // The loaded list is pushed to the service only when a service exists and either
                // has no list or holds this same list. A service that is playing another list
                // keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    applyLoadedPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio77469_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    // Repeat keeps the current playlist's mode on load. Shuffle comes from getPlaylistMode(),
                    // not from the saved file.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    // After a load, the merged list is saved back, so the remembered repeat and
                    // shuffle modes are written to the file.
                    savePlaylist();

                    // When the service may take the list, it is set again here after
                    // syncServicePlaylist, with player type 3.
                    if (applyLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // A paused service that holds the new list makes the time blink, just as it
                    // does on reconnection.
                    if (audioService != null && isServicePlayingThisList()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.zalrabex.music90s.radio.Radio77469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();

            } else if ("com.zalrabex.music90s.radio.Radio77469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyLoadedPlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    applyLoadedPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio77469_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // After expansion, the list is synced and shown without an extra save, because
                    // the expand request asked the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    updateListAdapter();

                    if (applyLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager has no current list.
                stopRefreshSpinner();

            } else if ("com.zalrabex.music90s.radio.Radio77469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved.

            } else if ("com.zalrabex.music90s.radio.Radio77469.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // is acted on, by stopping the spinner.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager receives the file name and a maximum age in milliseconds. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long millisecondsBetweenEachLoad) {

        Intent playlistManagerIntent = new Intent(
                "com.zalrabex.music90s.radio.Radio77469.PlaylistManager.action.LOAD", null,
                this,
                Radio77469_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Maximum age of the saved playlist before it is expanded again.
        playlistManagerIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millisecondsBetweenEachLoad);
        startService(playlistManagerIntent);
    }

    private void expandPlaylist() {

        // The request uses the application context, so it does not hold this activity while the
        // expansion runs.
        Intent managerIntent = new Intent(
                "com.zalrabex.music90s.radio.Radio77469.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio77469_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio77469/radio_playlist_406541_432666_77469";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // A template with the asset path, the modes and the owner is placed in the manager before
        // the start request. The intent then adds the four resource array ids to expand from.
        Radio77469_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio77469_track_files);
        managerIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77469_track_titles);
        managerIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77469_track_descriptions);
        managerIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77469_track_types);

        managerIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        managerIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Finishing saves to PLAYLIST_FILENAME, and the result comes back as PLAYLIST_EXPANDED or
        // an ERROR broadcast carrying ERROR_EXPANDING.
        startService(managerIntent);

        // Show a spinner to indicate it's busy refreshing.

        startRefreshSpinner();
    }

    private void savePlaylist() {

        Intent managerIntent = new Intent(
                "com.zalrabex.music90s.radio.Radio77469.PlaylistManager.action.SAVE", null,
                this,
                Radio77469_PlaylistManager.class);
        managerIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The save intent carries only the file name, so the playlist is placed in the manager's
        // current-playlist slot before the service starts.
        Radio77469_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private void startRefreshSpinner() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // The spinner is the refresh item's expanded action view. Without the item,
            // startProgressWhenReady records the request for onCreateOptionsMenu.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stopping also clears the deferred request, so a later menu creation does not start a spinner
     * that is no longer wanted.
     */
    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // The mode comes from this list first, then from the service, and is SEQUENTIAL when
            // there is neither.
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
     * The mode is written to both this list and the service's list, because either may drive the
     * next track. It is then stored by name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored as its enum name, for example "SHUFFLE", and commit writes it
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and is written to this list's field.
     * It is then stored by name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The list's current index moves before the adapter lookup. It changes even when no
            // item or service is found for the index.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        // The item is read through the adapter. Without an adapter, or with no item at the index,
        // nothing starts.
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                startIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);

                startService(startIntent);

                // Clearing the cached title view makes the next refreshPlaybackUi set the title
                // from the new track.
                trackTitleView = null;

                // If the service is not bound, the start intent is also used to bind it, and
                // onServiceConnected refreshes the controls. Otherwise they are refreshed
                // immediately.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent,
                            playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only receives new lists, so the RecyclerView keeps
        // the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio77469));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied after every adapter update.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A requested track plays when the service is stopped, or when it is paused on another
            // list. A service paused on this list, or one that is playing, is left alone.
            if (autoPlayTrack >= 0) {
                boolean playerReady =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!playerReady) {
                        playTrack(autoPlayTrack);
                    }
                }
                // The requested track is consumed even when nothing was played, so a later adapter
                // update does not trigger it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playerReady =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!playerReady) {
                        playTrack(0);
                    }
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void restoreListScroll() {

        // These preferences are private to the activity and separate from SETTINGS_NAME. A missing
        // LIST_INDEX scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int savedListPosition = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListPosition);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // A value of -1, which is returned when no row is fully visible, is stored as 0.
        int currentItemPosition =
            layoutManager.findFirstCompletelyVisibleItemPosition();

        if (currentItemPosition == -1) {
            currentItemPosition = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();

        if (editor == null) {
            return;
        }
        editor.putInt(LIST_INDEX, currentItemPosition);

        if (playlist != null) {
            // The player state name and the current index, which may be -1, are stored only when a
            // playlist exists.
            editor.putString(PLAYER_STATE, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String describeRingtoneType(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    // setRingtone() starts SetRingtoneService with the selected item and
    // the ringtone type given in the what parameter.

    private void setRingtone(int which, final int what) {

        // The checks run in order: mounted storage, a playlist, a valid item, not a live stream,
        // then telephony for a ringtone. Each failure shows a toast and starts no service.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    describeRingtoneType(what));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Indexes outside the list are caught before getItem, so they end in the
        // could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(which) ?
                playlist.getItem(which) : null;

        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams are rejected for every ringtone type.
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    describeRingtoneType(what));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can't be set on a device without phone.

        if (!isCellularPhone()) {
            if (what == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The service receives the item, the playlist folder, which it needs for asset-relative
        // paths, and the RingtoneManager type. Its results come back to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", what);
        startService(intent);
    }

    /**
     * The time view is looked up on first use and cached, and calls made before it exists are
     * ignored.
     */
    private void showCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The action and track are recorded before the dialog opens, because the result returns later
     * through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int what, final int which) {

        pendingRequestCode = what;
        pendingItemIndex = which;

        // Explain the need for the settings write permission, then open
        // the system settings screen for this app.

        final String settingsPermissionExplanation =
                getString(R.string.write_settings_permission_request);

        showConfirmDialog(settingsPermissionExplanation,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:

                            // Forget the pending action and item since the user canceled it.

                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:

                            // The settings screen opens for this package. Leaving it leads to
                            // onActivityResult, where access is checked again.
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                    Uri.parse("package:com.zalrabex.music90s.radio"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                            break;
                        default:

                            // Forget the pending action and item since the user canceled it.

                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    // Forget the pending action and item since the user canceled it.

                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * A single Toast is reused, so a quick series of mode changes replaces the message on screen
     * instead of stacking toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * One listener handles both buttons and tells them apart by button id. Dismissing the dialog
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener dismissListener) {

        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(dismissListener).
                create().show();
    }

    /**
     * A null string never counts as different, so a null URI does not start a lookup.
     */
    private boolean isDifferentFromLastBad(String html) {
        String last = lastBadHtml;

        return html != null  && !html.equals(last);
    }

    /**
     * The task and the pending item are cleared right away. The dialog swap is posted to the main
     * thread, because lookup callbacks may arrive outside a dialog callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;

                    // TrackInfo2.empty() is compared by reference. Only real stream or metadata
                    // results fill the listener section.
                    if (info != null && info != TrackInfo2.empty()) {
                        // A real result puts the song title below the item title, separated by a
                        // blank line. For example, "Station" and "Song" give "Station", an empty
                        // line, then "Song". An empty song title keeps the item title alone.
                        String line = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + line + line + info.getSongTitle() :
                                item.title;
                        // The listener section has five lines: online or offline from a non-zero
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        shoutcastText =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners)) + line +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)) + line +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)) + line +
                                getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate));

                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections,
                    // and the description comes from the item.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog(2), because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * These static helpers take the activity as an explicit argument to show results, clear the
     * lookup state or reset the scroll.
     */
    static void showLiveTrackInfo(Radio77469 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77469 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77469 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio77469 radio) {
        radio.trackInfoScrollY = 0;
    }
}
