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
 * Activity for an audio playlist with radio playback controls.
 */
public class Radio165833 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * File name handed to the playlist manager by loadPlaylistService, startPlaylistExpand,
     * savePlaylist and the load intent built in downloadAndPlay, so all of them read and write one
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio165833_playlist.json";

    /**
     * Keys in the activity-private preferences written by savePlaybackState; of the three, only
     * the list index is read back, by restoreScrollPosition.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Static, so one helper serves every instance of this activity; here it is used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * Assigned in onCreate; playTrack, onClick, onContextItemSelected and AudioServiceReceiver
     * call recyclerView.getAdapter() without a null check, so they rely on onCreate having found
     * the view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Dialogs
    private static final int ALERT_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls:
     * ALERT_TRACK_INFO shows the result, ALERT_LOADING_TRACK_INFO is the progress dialog whose
     * preparation starts the fetch.
     */
    private static final int ALERT_LOADING_TRACK_INFO = 3;

    /**
     * True from the moment showTrackInfo opens the info dialog until the user presses OK or
     * cancels it; it is saved in the bundle, and while it is set onCreate asks the playlist
     * manager for a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; onSaveInstanceState captures it only while
     * the dialog is showing, onPrepareDialog reapplies it after setting the description, and
     * showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;

    /**
     * Text shown by the info dialog; showTrackInfo fills these, the bundle carries them across
     * recreation, and onPrepareDialog hides each section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched: set by the track-info menu item, read by onPrepareDialog
     * for the loading dialog, and cleared when info arrives, when opening an asset fails, on
     * cancel and in onDestroy; onCreate treats a restored value as an open dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; the loading dialog's cancel listener and onDestroy cancel it through this
     * reference, and showTrackInfo drops it once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Location compared with a live stream's uri by isDifferentFrom; when they are equal, the
     * stream fetch is skipped and empty info is shown at once. It is volatile, so a write from
     * another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * serviceBinding marks a bind already requested, so onStart skips a second bindService; onStop
     * resets both flags after unbinding, and playTrack binds again whenever serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Set by cacheConnection; the download, delete and reset menu actions fall back to
     * startService intents aimed at AudioCacheService while audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Last text passed to setTrackTitle; it survives recreation through the bundle and is compared
     * with the no_track string when the service reports Stopped or new now-playing text.
     */
    private String statusText;
    /**
     * True when the list must come from the playlist manager rather than straight from the
     * resource arrays; it decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * -1 until onCreate replaces it with StationNames' default index; the share actions use it to
     * name the station when there is no track text.
     */
    int stationId = -1;

    // Permission request types
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Request types 1 to 3 double as the request codes given to ActivityCompat.requestPermissions,
     * so onRequestPermissionsResult can tell which sound type to set from the code alone.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettings and
     * matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * -1 means no operation pending; otherwise the type holds a permission request type and the
     * option holds the playlist position from the context menu, kept across the settings screen or
     * permission dialog and reset to -1 on every exit path.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionOption = -1;

    // Player type
    private static final int PLAYER_TYPE_MEDIA = 3;

    private PlayerType playerType = PlayerType.STREAM;

    // Action menu items
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; it is true exactly when the playlist is
     * expandable, and it survives recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh progress was asked for before onCreateOptionsMenu had found the
     * refresh item; onCreateOptionsMenu then expands it. showRefreshAction sets it,
     * hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;

    // Toast
    // We combine pending toasts by updating text
    private Toast toast = null;
    /**
     * The three receivers are non-null only while registered: onStart creates and registers each
     * one that is null, and onStop unregisters and nulls them, so a restart never registers a
     * receiver twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Intent arguments
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    // Views
    private int toolbarColor;
    /**
     * Initial tint colors; applyThemeColors replaces primaryColor when it is given a color or
     * finds a toolbar theme, and derives secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Context menu options
    private boolean ringtoneMenuEnabled = false;
    /**
     * These flags gate both building the context menu and handling its items, so with them false
     * the ringtone, notification and alarm entries neither appear nor act.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the toolbar share action in onCreateOptionsMenu; shareMenuEnabled above controls
     * the share entry of the track context menu.
     */
    private boolean shareVisible = true;

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons, which keep exactly one of play and
     * pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    /**
     * seekBar is only looked up when a Stopped broadcast arrives and is nulled again in onStop;
     * the progress code checks it before use and falls back to updating only the time text.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    /**
     * The visibility the next blink tick applies before flipping it, so successive ticks alternate
     * visible and invisible.
     */
    private boolean labelBlinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        // Each run toggles the time label; the controller is started when the service reports
        // Paused and stopped, with the label forced visible, on Preparing, Playing and Stopped, so
        // the label never stays hidden after playback resumes.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (labelBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelBlinkVisible = !labelBlinkVisible;
            }
        }
    });

    // Handler
    private final Handler handler = new Handler();

    // Track playlist
    private Playlist playlist;

    // Cache loading
    private PendingLoader pendingCacheTask;

    /**
     * Cancelled and dropped in onStop, so its background pass cannot redraw the list after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    // Audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when bindService completes; it records the service, refreshes the controls, then
        // decides which playlist object the activity and the service share, and finally consumes
        // any pending autoplay request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the blink check so the buttons and time already show the
            // service state when a paused playback starts blinking.
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // If the service has no list it gets this one; if it holds the same list, the activity
            // adopts the service's object so both share one current index; if it plays a different
            // list, nothing is handed over and playback of that list goes on.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    // We usually mean to start playing
                    audioService.playerType = PLAYER_TYPE_MEDIA;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's copy of the same playlist
                    playlist = servicePlaylist;
                    // The adapter is switched to the service's object too, otherwise the rows
                    // would show a current index the service no longer updates.
                    audioService.playerType = PLAYER_TYPE_MEDIA;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An index from the launching intent wins and returns early, so a pending
                // play-from-start request is dropped rather than replacing the requested track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // AudioCacheService connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and immediately points it at its working file and preloads the
        // cache file named after this activity, in that order.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set and preload the cache file
            audioCacheService.setCurrentFile("audio_cache.dat");
            // The preload file carries this activity's name, so its cached items stay apart from
            // other playlists that use the same service.
            audioCacheService.preload("Radio165833_cache.dat");
        }

        // Dropping pendingCacheTask here means no cache work waits for a service that is gone.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Pulls the position from the service instead of waiting for a broadcast, and reposts
        // itself one second later only while the service reports playing, so the loop ends on its
        // own after pause or stop.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the label shows 0:00
                    // instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // The repost goes through the seek bar's own queue so the callback is tied to
                    // that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated, and the repost goes through
                // that label's queue instead.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Supplies the layout for the base class to inflate before onCreate looks up any view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen, restores saved state, then either builds the playlist at once or asks the
     * playlist manager for it; the order matters because the list setup needs recyclerView and
     * layoutManager and the restore decides the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched first because onStart registers every receiver
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165833_activity_title);

        // Inflate the playback controls into the stub
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The stub gets the control layout and NO_ID so the inflated view keeps the ids from
        // radio_controls, which the button lookups below depend on.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            // If inflation yields nothing the stub is hidden so an empty control area is not laid
            // out.
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // If we failed to inflate the view, hide it
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet known and wired to onClick, which dispatches on
        // the view id.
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

        // Set up the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station is only chosen once; a value set before this point is kept.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Restore any state
        boolean needDialog;
        // needDialog ends up true when the info dialog was showing or a fetch was pending; it
        // later drops the playlist load's maximum age to 0.
        if (savedInstanceState != null) {
            // Every key read here must match the key written in onSaveInstanceState, including the
            // spelling of LastBad7Html.
            needDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the loading dialog was open, so it counts as needing a
            // dialog even when the info dialog was not showing.
            if (pendingTrackItem != null) {
                needDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back on the control bar right away, before any service
            // connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh action's state and whether the list comes from
            // the playlist manager.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needDialog = false;
        }

        // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
        // start the same track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Each create starts without a pending play-from-start request.
        autoPlayPending = false;
        // Only when the manager is neither loading nor expanding does this activity start work;
        // otherwise it waits for the manager's broadcast.
        if (!Radio165833_PlaylistManager.isLoadingOrExpanding(this)) {
            // Checks the track type and file arrays to decide whether the playlist has to be
            // expanded by the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165833_track_types, R.array.Radio165833_track_files);
            if (playlistExpandable) {
                // Playlist requires expanding and is not currently loading: load the playlist
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, as the largest accepted age of the
                // stored list; with a dialog showing or pending, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !needDialog ? 24L * 60L * 60L * 1000L : 0L);
                loadPlaylistService(maxAgeMillis);

            } else {
                // A list that needs no expansion is built directly from the files, titles,
                // descriptions and types arrays, so it exists before any service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio165833/radio_playlist_406541_432666_165833";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio165833_track_files,
                        R.array.Radio165833_track_titles,
                        R.array.Radio165833_track_descriptions,
                        R.array.Radio165833_track_types);
                // Repeat starts OFF and shuffle follows getPlaylistMode, which with no playlist or
                // service yet gives SEQUENTIAL.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id. isSameAs comparisons with the service's
                // playlist can then tell this screen's list apart.
                resourceExpander.id = getClass().getName();
                // The built list is stored before refreshPlaylistAdapter, which hands it to the
                // adapter and may autoplay.
                playlist = resourceExpander.build();

                // Creates the adapter for the new list, restores the scroll position and handles
                // any autoplay request that can already run.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh launch the flags are computed here, because no bundle supplies them.
            if (savedInstanceState == null) {
                // Both needRefreshAction and playlistExpandable get the same expandability result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio165833_track_types, R.array.Radio165833_track_files);
            }
            // While the manager is expanding, the refresh progress is shown or deferred until the
            // menu item exists.
            if (Radio165833_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Set up colors
        applyThemeColors(-1);
    }

    /**
     * Tells the base class to set up a toolbar for this screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Leaves window coloring to the base class; this activity only colors its toolbar and
     * controls.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when the base class has toolbar colors; a bar color of -1 means none, so the control
     * strip keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int accentColor) {
        // The play controls take the toolbar color so they read as part of the bar.
        if (barColor != -1) {
            // Update the toolbar color
            toolbarColor = barColor;

            // Update the play controls background
            LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(toolbarColor);
            }
        }

        // The accent is passed on even when -1, and applyThemeColors then falls back to the
        // toolbar theme's text color.
        applyThemeColors(accentColor);
    }

    /**
     * -1 is the "no color" sentinel, so an opaque white argument, whose int value is also -1, is
     * treated as absent. Play, pause and stop are tinted with SRC_IN, which replaces the icon
     * color while keeping its alpha, and the title and time text take the same primary color.
     */
    private void applyThemeColors(int color) {
        // Without an overriding color, take the primary color from the toolbar theme
        if (color == -1) {
            // A theme id of 0 means no toolbar theme is set, and primaryColor then keeps its
            // previous value.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and is replaced only when a toolbar theme
        // exists.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the toolbar menu: share is shown as a toolbar action when shareVisible is true and
     * removed otherwise, and refresh is kept and remembered only when the list is expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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

        // The menu item reference is what showRefreshAction and hideRefreshAction operate on; a
        // progress request that arrived earlier is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the reference makes showRefreshAction defer instead of expanding a removed
            // item.
            refreshMenuItem = null;

            // Remove the refresh item so it doesn't show up in the toolbar menu
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reads the parent activity class names from the shared resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Analytics title is the same string used for the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165833_activity_title);
    }

    /**
     * Fixed type label reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Marks this as a list screen, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Back goes straight to the base class, with no extra handling here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar taps by view id; unknown ids and a null view do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play does nothing until the audio service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play replaces the service's list with this one, even if it was playing
                    // another playlist.
                    audioService.setPlaylist(playlist);

                    // We usually mean to start playing
                    audioService.playerType = PLAYER_TYPE_MEDIA;
                    // The service is started with its own play action, and the index is the list's
                    // current index, or 0 when there is no list.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: with the third row selected the current index is 2, so the service
                    // starts at index 2.
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                // Pause and stop are sent as actions to the service; nothing here changes the
                // buttons, which follow the STATE_CHANGED broadcast.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous is forwarded to the service;
                // otherwise only the local selection moves and the rows are redrawn.
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);

                } else {
                    // Without a list the user gets an error toast instead of a silent no-op.
                    if (playlist != null) {
                        playlist.previous();

                        // Update the list selection
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                // Same split as previous: forwarded to the service when it plays this list,
                // otherwise a manual local advance plus redraw.
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the list selection
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is switched back to SEQUENTIAL, so the button
                // toggles between two states.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (Playlist.repeatModeOf(playlist)) {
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
     * Row taps play that row; a negative position means no valid row and is ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items carry the playlist position as item id and the action as group id, matching what
     * onCreateTrackContextMenu adds; handled groups return true even when the matching enabled
     * flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 carries no playlist position, so the item goes to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 are the ones onCreateTrackContextMenu adds here; any group not
        // listed falls to the base class.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound settings first need write-settings access, then storage permission; without
            // write access, requestWriteSettings asks for it and the operation resumes in
            // onActivityResult.
            case 1: {
                // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(RINGTONE_PERMISSION_REQUEST, id);
                    } else {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST, id);
                    }
                }
                break;
            }

            // Same two-step permission path as the ringtone, for the notification sound.
            case 2: {
                // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(NOTIFICATION_PERMISSION_REQUEST, id);
                    } else {
                        requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, id);
                    }
                }
                break;
            }

            // Same two-step permission path, for the alarm sound.
            case 3: {
                // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(ALARM_PERMISSION_REQUEST, id);
                    } else {
                        requestWriteSettings(ALARM_PERMISSION_REQUEST, id);
                    }
                }
                break;
            }

            // Shares a text line built from the chosen track, or the station name when that text
            // is empty.
            case 4: {
                // Share
                if (shareMenuEnabled) {
                    // The intent stays null on either error path, so only a successful build
                    // starts the chooser.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String message = buildNowPlayingText(track);
                            // Empty text falls back to the station name given by stationId.
                            if (message.length() == 0) {
                                // Share the current station if there's no item to share
                                message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
            }

            // Only records the track and shows the loading dialog; onPrepareDialog starts the
            // actual fetch when that dialog is prepared.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to choose the fetch.
                        pendingTrackItem = track;
                        showDialog(ALERT_LOADING_TRACK_INFO);
                    }
                }
                break;
            }

            // Only downloadable items that are not live streams are downloaded and played.
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    // Analytics calls follow only when downloadAndPlay reports it handed off the
                    // request.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (downloadAndPlay(id, track)) {
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            // Downloads without autoplay; the bound service is called directly, otherwise a
            // DOWNLOAD intent starts the cache service with AUTOPLAY false.
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // The intent uses the application context, so the request does not hold on
                        // to this activity.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            }

            // Cancel needs the bound cache service; with no binding the item is ignored.
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancellation is keyed by the track's uri, the same key used to start the
                    // download.
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause only acts when the service plays this list and the chosen row is its current
            // track, so pausing another row has no effect.
            case 16: {
                // Pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    // playerType and autoplay are set before the action is sent so the service
                    // handles the pause for the media player.
                    audioService.playerType = PLAYER_TYPE_MEDIA;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PLAYER_TYPE_MEDIA;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Reset stops playback if the row is the current track, sets its cached size to 0 in
            // the cache service, and redraws the rows when anything changed.
            case 18: {
                // On reset, we reset the audio service and the cache service
                if (audioService != null && playlist != null) {
                    // refreshNeeded stays false when the row is not current and no cache service
                    // is bound, so nothing is redrawn.
                    boolean refreshNeeded = false;
                    // Playback is stopped directly on the service here, not through an intent, so
                    // it ends before the cache entry is reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = PLAYER_TYPE_MEDIA;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        refreshNeeded = true;

                    } else if (audioCacheService != null) {
                        // For a row that is not playing only the cache entry is reset, which needs
                        // the bound cache service.
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the track's cached file, directly when the cache service is bound, otherwise
            // through a DELETE intent.
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // The intent path lets deletion work before the cache connection exists.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            }

            // Unhandled groups go to the base class and return its answer instead of true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds a track's context menu; item id is the row position and the group number selects the
     * action, so these numbers must match the switch in onContextItemSelected.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // No menu is built for a missing list or an out-of-range position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise the header shows a
        // generic title.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the enabled flag and a device with phone service.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Saves the scroll position and playback state on every pause, so the stored values reflect
     * the last time the screen was left.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position and the playback state
        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again on a configuration
        // change.
        retainedInstance = false;
    }

    /**
     * Called during a configuration change, after which onPause has already run; the flag marks
     * that case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to a stopped activity an expandable list is refreshed depending on what the
     * manager last did; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad refresh only happens for expandable lists.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165833_PlaylistManager.getStatus(this);
            // EXPANDED triggers a new expansion, while SAVED reloads the stored file with a
            // one-day maximum age of 86,400,000 ms.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Only the base class restores state here; onCreate already read the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch so its result is not delivered to a destroyed activity, then drops
     * the pending item and the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes the keys onCreate reads; the scroll offset is captured only while the info dialog is
     * showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item goes in only when set, so a restored bundle without it reads as no
        // fetch in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Null strings are written as they are and read back as null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live ScrollView offset is read now because the dialog view is rebuilt after
        // recreation.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info dialog
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All track info strings are saved even when no dialog is showing, so a later showDialog
        // still has text.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving these three flags lets a recreated activity keep the refresh state without asking
        // the manager again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the three local receivers and refreshes the controls;
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // If the service is already bound or a bind is pending, do not initiate another bind
        if (!serviceBound && !serviceBinding) {
            // Start and bind the audio service
            serviceBinding = true;
            // The START action and player type go to the service when it is created;
            // BIND_AUTO_CREATE creates it if it is not running.
            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA);
            // serviceBinding was set first so an onStart before the connection callback does not
            // bind twice.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            // Broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT still lets intents without categories match, because
            // matching only requires each category on the intent to be listed in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Ringtone service results; registered for its set and error actions.
        if (ringtoneReceiver == null) {
            // Broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results for load, not loaded, save, expand and error, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            // Broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the UI if we are restarting
        updatePlaybackUi();
    }

    /**
     * Saves the list, cancels the sync task, unbinds, unregisters the receivers, forgets cached
     * views and stops the refresh progress, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Radio165833_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is saving or expanding, so a stop does not
            // start a second write.
            savePlaylist();
        }

        // Cancelling with true also interrupts the task thread if the background pass is running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound matches the bind in onStart; both flags are reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart can create and register a fresh one.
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

        // With trackTitleView null, the next updatePlaybackUi reloads the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Stopping the progress here and clearing startProgressWhenReady keeps it from reappearing
        // when the menu is rebuilt.
        hideRefreshAction();
    }

    /**
     * Leaving the screen by user action triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates each managed dialog once per id until removeDialog discards it; onPrepareDialog
     * fills it each time it is shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        // Unknown ids are left to the base class.
        switch (id) {
        case ALERT_TRACK_INFO:
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops reporting
            // the dialog as open.
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                 @Override
                 public final void onClick(DialogInterface dialog, int which) {
                     // Clear the showing track info flag
                     showingTrackInfo = false;
                 }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      // Clear the showing track info flag
                      showingTrackInfo = false;
                  }
                })
                .create();
            break;

        // Indeterminate progress dialog shown while a fetch runs.
        case ALERT_LOADING_TRACK_INFO:
            // The progress dialog is also the Dialog this method returns.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            // No length is known for a fetch, so the bar spins instead of showing a percentage.
            progressDialog.setIndeterminate(true);
            // Back cancels the fetch and removes the dialog so the next request builds a fresh
            // one; with no task running, the dialog is dismissed and the pending item stays.
            progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                  // Cancel the track info task and remove the dialog
                  if (trackInfoTask != null) {
                      trackInfoTask.cancel(true);
                      trackInfoTask = null;
                      pendingTrackItem = null;
                      removeDialog(ALERT_LOADING_TRACK_INFO);
                  }
              }
            });
            break;

        // Ids not handled here are built by the base class.
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs before each show: for the info dialog it copies the track info fields into the views,
     * for the loading dialog it starts the fetch that fits the pending item.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info views are only filled while showingTrackInfo is set and the view exists.
        if (id == ALERT_TRACK_INFO) {
            // Each section's heading, divider and text are shown or hidden together, so an empty
            // value leaves no stray heading.
            if (showingTrackInfo && trackInfoView != null) {
                // Set up the current track info
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist section, visible only when trackInfoArtist is non-empty.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Non-empty artist shows the heading, divider and text; otherwise all three are
                // GONE and take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album section, same rule as the artist.
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year section, same rule.
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Stream details section, visible when showTrackInfo built non-empty listener
                // text.
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description section; the scroll restore is only scheduled here because the
                // description is what makes the dialog long enough to scroll.
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Now we can restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting lets the new text lay out first; a ScrollView clamps scrollTo to
                        // its content height, so scrolling before layout could end at the top.
                        if (scrollView != null) {
                            // trackInfoScrollY is read when the post runs, not when it is
                            // scheduled.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ALERT_LOADING_TRACK_INFO) {
            // Live streams use StreamInfoTask2, assets a MetadataLoader on a file descriptor, and
            // other items StreamInfoTask on the uri; each path keeps the task in trackInfoTask so
            // it can be cancelled.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For live streams a uri equal to lastBadHtml skips the fetch and shows empty info
                // at once.
                if (item.type.isLiveStream()) {
                    // Only retrieve the stream info if the location differs from the last bad one
                    if (isDifferentFrom(item.uri)) {
                        // The item stays pending until showTrackInfo clears it.
                        pendingTrackItem = item;

                        // The task is handed a Radio165833$15 built from this activity and the
                        // item, and runs with the stream uri as its only parameter.
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio165833$15(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {
                                item.uri
                        });
                        return;
                    }
                    // Passes TrackInfo2.empty() so showTrackInfo shows only the item's own title
                    // and description.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Recorded again so a non-live fetch also leaves the item pending until a result
                // arrives.
                pendingTrackItem = item;

                // Local assets are read through the asset manager
                if (item.isAsset()) {
                    // Assets are read through the asset manager, so the task is given a file
                    // descriptor rather than a uri.
                    MetadataLoader task = new MetadataLoader(new Radio165833$16(this, item));
                    trackInfoTask = task;

                    try {
                        String localUri = item.uri;
                        // The playlist's folder prefixes the asset path.
                        String trackFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String fullFileName = (trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + localUri : localUri);
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, which leads to the catch below.
                        AssetFileDescriptor afd = getAssets().openFd(fullFileName);

                        task.execute(new AssetFileDescriptor[] {
                                afd
                        });
                        return;

                    } catch (IOException e) {
                        // After a failed open the task and pending item are cleared so the next
                        // request starts clean.
                        e.printStackTrace();

                        // Clear the pending track item
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        // Follow-up work is posted to the handler rather than run inside
                        // onPrepareDialog.
                        if (handler != null) {
                            handler.post(new Radio165833$17(this, item));
                        }
                        return;
                    }
                }

                // For url assets, we can pass the url
                StreamInfoTask task = new StreamInfoTask(new Radio165833$16(this, item));
                // Remote items pass their uri to StreamInfoTask, which works on that location
                // directly.
                trackInfoTask = task;
                task.execute(new String[] {
                        item.uri
                });
                return;
            }

            // No track item pending
            if (handler != null) {
                // With no pending item the follow-up is posted instead of starting a fetch.
                handler.post(new Radio165833$18(this));
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * and the callers here pass only the three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        // Failing loudly keeps an unsupported type from producing a wrong label.
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Always returns "radio_event", since it lowercases a fixed string.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds "listening to" text from the item: title with artist, album and year in brackets,
     * plus the uri for remote items; without a title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        // Example: title "Song", artist "A", no album, year "1995" gives "Song (A, 1995)"; a
        // remote item then becomes "Song (A, 1995) " followed by its uri.
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean appendArtist = (artist != null && artist.length() > 0);
            boolean appendAlbum = (album != null && album.length() > 0);
            boolean appendYear = (year != null && year.length() > 0);

            // Brackets are added only when at least one of artist, album or year is non-empty.
            nowPlayingText += item.title;
            // The parts inside the brackets are joined with ", " and never start with a separator.
            if (appendArtist || appendAlbum || appendYear) {
                nowPlayingText += " (";
                // With no artist the album leads, and with neither only the year remains.
                if (appendArtist) {
                    nowPlayingText += artist;
                    if (appendAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (appendYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (appendAlbum) {
                    nowPlayingText += album;
                    if (appendYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (appendYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            // Append the link if the item has one
            if (item.isRemote()) {
                // The space goes in only when there is already text, so no leading space appears.
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else if (item != null) {
            // Untitled items fall back to their uri; a null item or empty uri leaves the text
            // empty.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        // The result is always formatted into the listening_to string, even when the inner text is
        // empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Records the pending request, then either asks for storage permission (with a rationale
     * dialog when the platform suggests one) or, when already granted, sets the sound now and
     * clears the request.
     */
    private void checkPermissionAndSetRingtone(int requestType, int id) {
        // Check storage permissions
        this.pendingPermissionType = requestType;
        this.pendingPermissionOption = id;
        // Only WRITE_EXTERNAL_STORAGE is checked; write-settings access was already confirmed by
        // the caller.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // We need to request storage permissions
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With a rationale the request waits for the user's choice in the confirm dialog.
            if (shouldShowRationale) {
                // If the user chooses Cancel, we cancel the pending operation entirely
                // Otherwise, we request storage permissions
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than positive, or cancelling the dialog, clears the
                        // pending request.
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Clear the pending operation
                            Radio165833.this.pendingPermissionType = -1;
                            Radio165833.this.pendingPermissionOption = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending type, which
                            // onRequestPermissionsResult uses to choose the sound type.
                            ActivityCompat.requestPermissions(Radio165833.this, new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, Radio165833.this.pendingPermissionType);
                            // Result comes back in onRequestPermissionsResult()
                            break;

                        default:
                            // Clear the pending operation
                            Radio165833.this.pendingPermissionType = -1;
                            Radio165833.this.pendingPermissionOption = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the pending operation
                        Radio165833.this.pendingPermissionType = -1;
                        Radio165833.this.pendingPermissionOption = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly; the pending fields stay set
            // for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestType);
            // Result comes back in onRequestPermissionsResult()
            return;
        }

        // We have storage permissions, apply the setting
        switch (requestType) {
        // Each request type maps to its RingtoneManager type; the request is cleared afterwards
        // whether or not a type matched.
        case RINGTONE_PERMISSION_REQUEST:
            setRingtone(id, RingtoneManager.TYPE_RINGTONE);
            break;

        case NOTIFICATION_PERMISSION_REQUEST:
            setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case ALARM_PERMISSION_REQUEST:
            setRingtone(id, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        // Clear the pending operation
        this.pendingPermissionType = -1;
        this.pendingPermissionOption = -1;
    }

    /**
     * Validates in order, external storage, playlist, valid item, not a live stream, phone service
     * for ringtones, then hands the item, the playlist folder and the type to SetRingtoneService;
     * each failure shows its own toast.
     */
    private void setRingtone(int id, int ringtoneType) {
        // External storage must be mounted before anything else is checked.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    // Disallow live streams
                    if (item.type.isLiveStream()) {
                        // Live streams cannot become a sound; the toast names the requested sound
                        // type.
                        Toast.makeText(this,
                              getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can't be set on a device without phone service
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs phone service; notification and alarm
                        // sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder is passed along because item uris can be relative to it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                // Reached when the index is invalid or the list has no item there.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Reached when storage is mounted but no playlist exists.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // The last toast covers unmounted storage and names the requested sound type.
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the manager's LOAD action for the stored playlist file; the result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Context context = this;
        Intent playlistIntent = new Intent("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.action.LOAD", null, this, Radio165833_PlaylistManager.class);
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager receives the maximum accepted age of the stored file in milliseconds.
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        context.startService(playlistIntent);
    }

    /**
     * Starts the manager's EXPAND action with the track resource arrays, saving afterwards, and
     * shows the refresh progress until an EXPANDED or error broadcast arrives.
     */
    private void startPlaylistExpand() {
        Context context = this;
        Intent playlistIntent = new Intent("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165833_PlaylistManager.class);
        // The shell list gets the same name, id and modes as the list built in onCreate, so the
        // expanded list isSameAs the one the service may hold.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio165833/radio_playlist_406541_432666_165833";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The shell list is handed over through a static setter before startService, so the
        // manager finds it when the intent arrives.
        Radio165833_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165833_track_files);
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165833_track_titles);
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165833_track_descriptions);
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165833_track_types);
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING makes the manager write the expanded list to PLAYLIST_FILENAME.
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        context.startService(playlistIntent);

        // The progress starts right away, or is deferred by showRefreshAction until the menu item
        // exists.
        showRefreshAction();
    }

    /**
     * Gives the list to the RecyclerView, restores the saved scroll position, then handles a
     * pending autoplay if the list and the service both exist; it does nothing before onCreate has
     * set recyclerView.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as track click, context menu and
        // general listener; later calls only swap the list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165833);
            recyclerView.setAdapter(playlistAdapter);

        } else {
            // setPlaylist keeps the adapter, so its rows stay attached while the contents change.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The scroll position is applied after the adapter has its list, so the position refers to
        // the new rows.
        restoreScrollPosition();

        // Autoplay unless the service is busy with another playlist
        if (playlist != null && audioService != null) {
            // An intent index is consumed here whether or not it plays, so it is never applied
            // twice.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different list; a list
                // already playing or paused in the service is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the service was busy, so the request is dropped rather than
                // delayed.
                autoPlayTrack = -1;

            } else {
                // Without a pending play-from-start request there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * App-level preferences file holding PLAYLIST_MODE and REPEAT_MODE, apart from the
     * activity-private preferences used for scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to save the current list to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.action.SAVE", null, this, Radio165833_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is handed over statically before startService, so the manager saves this exact
        // object.
        Radio165833_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row plus, when a list exists, its player state name and
     * current index in the activity-private preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0 so the restore scrolls to the
            // top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Scroll index is 0 if there's no visible item
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Nothing is saved until layoutManager exists, so a pause before onCreate finishes
            // writes nothing.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // 0 is the default, matching the value saved when no row was visible.
            int listIndex = preferences.getInt(STATE_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and the service's list, stores it under
     * PLAYLIST_MODE, and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Update the playlist of the service as well
        Playlist audioServicePlaylist = null;
        // The service's list may be a different object from this one, so it is updated separately.
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        // commit is synchronous, so the stored mode is written before the toast shows.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Takes the mode from the activity's list first, then from the service, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // The activity's list wins even when the service holds another list with a different
            // mode.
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

    /**
     * Applies the repeat mode to the service and to the activity's list, stores it under
     * REPEAT_MODE and shows the message if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Null or empty messages, as sent from the options menu, show no toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Static helpers let other classes in this package deliver a result to an activity instance or
     * clear its fetch state.
     */
    static void showLiveTrackInfo(Radio165833 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Clearing the reference stops later cancel calls from reaching a finished task.
     */
    static void clearTrackInfoTask(Radio165833 radio) {
        radio.trackInfoTask = null;
    }

    /**
     * Dropping the pending item marks that no fetch is waiting.
     */
    static void clearPendingTrackInfoItem(Radio165833 radio) {
        radio.pendingTrackItem = null;
    }

    /**
     * Resets the saved dialog scroll so the next info opens at the top.
     */
    static void resetTrackInfoScroll(Radio165833 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state on the calling thread, then posts the dialog work to the handler so
     * it runs on the UI thread even when a background callback calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared before posting, so a cancel in between finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        // The handler was created with the activity, so the posted code runs on its main thread.
        if (handler != null) {
            // Removes the loading dialog, builds the title and stream text, clears the artist,
            // album and year, and opens the info dialog.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Cancel the progress dialog
                    removeDialog(ALERT_LOADING_TRACK_INFO);

                    // Construct the track info strings for the track info layout
                    String shoutcastInfo;
                    // Compared by reference with TrackInfo2.empty(), which the loading path passes
                    // when it skips the fetch.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: status online when status is non-zero, else offline, then
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Without real info the stream section is empty and therefore hidden by
                        // onPrepareDialog.
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    // The fields are set before showDialog because onPrepareDialog reads them to
                    // fill the views.
                    trackInfoShoutcast = shoutcastInfo;

                    // Clear the ancillary info
                    trackInfoArtist = "";
                    // Empty artist, album and year hide those sections; the description comes from
                    // the item itself.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts at the top of the dialog.
                    trackInfoScrollY = 0;

                    // We are starting to show the track info dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, since onPrepareDialog fills the view only
                    // while it is true.
                    showDialog(ALERT_TRACK_INFO);

                    isDifferentFrom(item.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast and only changes its text, so quick messages replace each other instead of
     * queueing; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Start the Toast with an empty string so we can change its content
            if (toast == null) {
                // Created with empty text and filled in below, so it is built only once.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Makes the row current, gives the service this list and a PLAY intent for that index, then
     * refreshes the controls or binds when not yet bound.
     */
    private void playTrack(int id) {
        // Set the current track
        if (playlist != null) {
            // The local list moves to the row first, so the adapter and later saves see the new
            // current index.
            playlist.setCurrentIndex(id);
        }

        // Get the item to play
        AudioItem item = null;
        // The item comes from the adapter, so an index outside its rows yields no item and nothing
        // plays.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(id);
        }

        // We need an item to play
        if (item == null || audioService == null) {
            // Without an item or a bound service the call stops after updating the local index.
            return;
        }

        // The service is given this list even if it was playing another one.
        audioService.setPlaylist(playlist);

        audioService.playerType = PLAYER_TYPE_MEDIA;
        audioService.setAutoPlay(false);
        // The intent uses the service's own play action and class, and carries the row index as
        // TRACK_INDEX.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", id);
        startService(playIntent);

        // Empty the title view so it can be updated when playback starts
        trackTitleView = null;

        // Bind the audio service if this is needed
        if (!serviceBound) {
            // The same play intent is used for binding, and serviceBinding stops onStart from
            // binding again meanwhile.
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // When bound, the title view was just forgotten, so updatePlaybackUi reloads the title
            // from the service.
            updatePlaybackUi();
        }
    }

    // Show the progress action
    private void showRefreshAction() {
        // Expands the refresh item's action view to show progress; without the item, the flag lets
        // onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            // Start the progress once the menu item exists
            this.startProgressWhenReady = true;
        }
    }

    // Stop the progress action
    private void hideRefreshAction() {
        // Collapses the progress if the item exists and always clears the deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu build does not start progress.
        startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time, progress loop and play/pause buttons, but only while the service
     * plays this activity's list.
     */
    private void updatePlaybackUi() {
        // When another list is playing, the controls keep their current state.
        if (audioService != null && isPlaybackActive()) {
            // An inactive service shows 0:00 but still updates the buttons below.
            if (audioService.isActive()) {
                // The title is reloaded only when its view was forgotten, as after playTrack or
                // onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                String positionString;
                if (seekPosition != -1) {
                    positionString = TimeFormatter.format(seekPosition);
                } else {
                    positionString = "0:00";
                }
                setCurrentTime(positionString);

                // removeCallbacks before postDelayed keeps at most one pending progress update on
                // this view.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // An inactive service means no position to show.
                setCurrentTime("0:00");
            }
            // Buttons follow the playing state, narrowed again by updatePlayPauseButtons to this
            // list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the service exists and its list isSameAs this one; a null playlist gives
     * false.
     */
    private boolean isPlaybackActive() {
        // Playback is active when the service plays this activity's playlist
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Applies a reloaded playlist to the audio service, keeping the current track when both playlists match
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service's list does not match but isSameAs the loaded one, the service's
        // current index is carried over, or found again by item and then by uri; the player state
        // is copied, and the loaded list is handed to the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service list, the loaded list is handed over directly without index or
            // state.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The callers have already stored the loaded list in the playlist field before
                // this runs, so playlist and loadedPlaylist are the same object here.
                if (!servicePlaylist.matches(playlist)) {
                    // A different list in the service is left as it is and not replaced.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service index is trusted only if the item there equals the item the
                    // service is playing.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // Example: index 4 pointing at the playing item is kept as 4; if that row now
                    // holds another item, the playing item is searched for in the loaded list.
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        // Point it to the row of the item the service is playing
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // First by item equality, then by uri, so a renamed entry with the
                            // same location is still found.
                            servicePlaylistIndex = loadedPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                // -1 here means the item is not in the loaded list.
                                servicePlaylistIndex = loadedPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // -1 or out-of-range indexes leave the loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Copying the state keeps the row indicators consistent with what the service is
                // doing.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached whenever a service exists, including with no service list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = PLAYER_TYPE_MEDIA;
        }
    }

    // Downloads the item through the cache service, which starts playback when done
    private boolean downloadAndPlay(int id, AudioItem item) {
        // Fresh request codes come from IdGenerator because PendingIntent identity ignores extras:
        // with an equal code, getService with flags 0 would return an earlier PendingIntent
        // carrying old extras.
        int requestCode = IdGenerator.nextId();
        Playlist currentPlaylist = playlist;
        String title = item.title;

        // This is the intent to play when the download is done
        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
        // Index and player type tell the service which row to play once the download ends.
        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", id);
        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA);
        if (currentPlaylist != null) {
            // The playlist id and the manager prefix let the service find this list; with no list,
            // no id is sent.
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        // A null or empty title is not added.
        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165833_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
        }

        // A separate PendingIntent for loading the stored playlist is attached, also with its own
        // request code.
        Intent playlistLoadIntent = Radio165833_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        // This load intent comes from Radio165833_PlaylistManager.createLoadIntent with the same
        // PLAYLIST_FILENAME.
        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

        // Only when this PendingIntent exists is the download started; a null result shows an
        // error and returns false.
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
        if (pendingIntent != null) {
            // Use the service directly if we have a direct link
            if (audioCacheService != null) {
                // The bound service gets the uri, two flags and the play PendingIntent directly.
                audioCacheService.download(item.uri, false, true, pendingIntent);
            } else {
                // Unbound, a DOWNLOAD intent carries the uri, AUTOPLAY true and the play
                // PendingIntent, all through the application context.
                Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
            }
            return true;
        }
        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * True only with a bound cache service, a non-empty path and a file present at the service's
     * path for it.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Returns false for a null location, otherwise true unless it equals lastBadHtml; a null
     * lastBadHtml makes every non-null location differ.
     */
    private boolean isDifferentFrom(String location) {
        // If the URI is null, disregard it
        if (location == null) {
            return false;
        }

        // String equality, so the same uri with different letter case counts as different.
        return !location.equals(lastBadHtml);
    }

    /**
     * Shows pause only when playing this activity's list, otherwise play; exactly one of the two
     * is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // We only want to show the pause button if we're playing the matching playlist
        playing = (playing && isPlaybackActive());

        // Buttons are looked up again if they were not found earlier.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        // Pause mirrors play, so both update together.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the title in statusText, which is saved in the bundle, then shows it if the view can
     * be found.
     */
    private void setTrackTitle(String title) {
        // Saved even without a view, so the text survives and can be shown later.
        statusText = title;

        // The view is looked up again after onStop or playTrack forgot it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * From API 23 (M) on, Settings.System.canWrite decides; earlier versions allow it without
     * asking.
     */
    private boolean canWriteSettings() {
        // Changing settings requires permission starting with android.M (23)
        boolean canWriteSettings;
        // Build.VERSION_CODES.M is API level 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Treats a missing telephony manager as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A null manager returns true here, so the ringtone entry stays available.
        return (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request, then asks in a dialog whether to open the system write-settings screen
     * for this app; onActivityResult resumes the operation.
     */
    private void requestWriteSettings(int requestType, int id) {
        // Record this operation type so we can resume it after the settings activity returns
        this.pendingPermissionType = requestType;
        // The option holds the playlist position, needed when the operation resumes.
        this.pendingPermissionOption = id;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Clear the pending operation
                    Radio165833.this.pendingPermissionType = -1;
                    Radio165833.this.pendingPermissionOption = -1;
                    break;

                // OK opens the write-settings screen; the pending fields stay set for
                // onActivityResult.
                case DialogInterface.BUTTON_POSITIVE:
                    // ACTION_MANAGE_WRITE_SETTINGS opens the per-app write-settings toggle.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri points the screen at this app's own entry.
                    intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                    Radio165833.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    // Result comes back in onActivityResult()
                    break;
                default:
                    // Clear the pending operation
                    Radio165833.this.pendingPermissionType = -1;
                    Radio165833.this.pendingPermissionOption = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clear the pending operation
                Radio165833.this.pendingPermissionType = -1;
                Radio165833.this.pendingPermissionOption = -1;
            }
        });
    }

    /**
     * Resumes a sound request after the write-settings screen, based on canWriteSettings rather
     * than the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here; every request still reaches the base
        // class.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // Access is checked again because the user can return without changing the setting.
            if (canWriteSettings()) {
                // Both fields must be set; a cleared request does nothing.
                if (pendingPermissionType != -1 && pendingPermissionOption != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionOption);
                }
            } else {
                // Clear the pending operation
                this.pendingPermissionType = -1;
                this.pendingPermissionOption = -1;
            }
        }
        // The base class still sees every result after this handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the sound for the stored row when storage permission was granted, then clears the
     * pending request whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the pending type, choosing the RingtoneManager type.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // An empty results array, as for an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionOption, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes go to the base class, but the pending fields are still cleared below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing in every case keeps a later unrelated result from acting on old data.
        pendingPermissionType = -1;
        this.pendingPermissionOption = -1;
    }

    /**
     * Looks up the time label once and sets its text; without the view the text is dropped.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
           currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Handles toolbar items; unhandled or failed items fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // success stays false for a repeat item with no list, and the base class then gets the
        // item.
        boolean success = false;
        switch (item.getItemId()) {
            // Always answers with a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            // Refresh saves the scroll state first, then re-expands the list through the manager.
            case R.id.refresh:
                // Saving first means the scroll position from before the rebuild is what
                // restoreScrollPosition uses afterwards.
                savePlaybackState();

                // Regenerate the playlist
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                success = true;
                break;

            // The repeat items need a list and set the mode with no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            // Shares the service's now-playing text plus its remote uri when the service is
            // active, else the list's current item, else the station name.
            case R.id.share: {
                String message = "";
                // The service is used even when it plays another list.
                if (audioService != null && audioService.isActive()) {
                    // If there is a current song, prefix the message with "listening to"
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    // If the item has a link, append it
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items add their uri after a space, or alone when there is no title
                    // text.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise, indicate the current song in the list
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty message falls back to the station name from stationId.
                if (message.length() == 0) {
                    // Share the current station if there's no playing item to share
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // Plain-text ACTION_SEND lets any app accepting text receive it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                success = true;
                break;
            }

            // The shuffle items change the mode with no toast.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;

            default:
                break;
        }

        // If it wasn't handled here, use the superclass method
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * The menu's visible state is left to the base class.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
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
     * Applies playlist manager results: load and expand replace the list and sync the service, a
     * failed load starts an expansion, and an expanding error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On load, the stored list is taken with the current repeat mode and the preferred
            // shuffle mode, synced with the service, shown, saved again and, when paused, the time
            // blinks.
            if ("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // old one: play continues only if the service has no list or held this one.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Use the preferred playlist mode over the stale one in the playlist we're reloading
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                // The current repeat mode is kept and the shuffle mode taken from
                // getPlaylistMode(), whatever the loaded file stored.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list is read from the manager's static holder rather than from the
                // broadcast.
                Playlist loadedPlaylist = Radio165833_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // A null result leaves the current list and the controls as they are.
                    playlist = loadedPlaylist;
                    // Modes captured from the old list are reapplied so a reload does not change
                    // them.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing happens before the adapter update so the current index from the
                    // service is already applied when the rows are drawn.
                    syncServicePlaylist(playlist);

                    // Rebinds the adapter, restores scroll and runs any pending autoplay for the
                    // new list.
                    refreshPlaylistAdapter();
                    // Saved right after loading so the stored file carries the applied modes.
                    savePlaylist();

                    // Hands the list over again when the service was playing the old copy or had
                    // none.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MEDIA;
                    }

                    // The controls are refreshed after the service has the new list.
                    updatePlaybackUi();

                    // A paused playback of this list resumes blinking, as onServiceConnected does.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
                return;
            }
            // No stored list is usable, so the full list is built from resources by expansion.
            if ("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }
            // Expanded lists are handled like loaded ones, but without saving, since the expansion
            // was started with SAVE_AFTER_EXPANDING.
            if ("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the swap, comparing the service list with the old one.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Use the preferred playlist mode over the stale one in the playlist we're reloading
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A null result skips the swap but the progress is still hidden below.
                Playlist loadedPlaylist = Radio165833_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync precedes the adapter update for the same reason as on load.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MEDIA;
                    }
                }

                // Hide the refresh action
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR broadcasts are checked further.
            if (!"com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name.
                String statusContent = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusContent != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusContent);
                    // Only ERROR_EXPANDING stops the refresh progress; other statuses change
                    // nothing.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Mirrors the audio service's broadcasts onto the controls, but only while the service plays
     * this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which branch handles the broadcast.
            String action = intent.getAction();

            // Broadcasts about another list are ignored, so they cannot overwrite this screen's
            // title or buttons.
            if (!isPlaybackActive()) {
                // Only events for this playlist are handled
                return;
            }

            // State changes set the title, buttons, seek bar and blinking, then redraw the rows.
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf rejects anything
                // else with an exception.
                String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // Preparing, Stopped, Playing and Paused are handled; any other state only redraws
                // the rows.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                // Preparing shows the new title, the pause button and a reset position of 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Pause is shown already while preparing, so the user can stop a slow start.
                    updatePlayPauseButtons(true);

                    // Blinking stops and the label is forced visible, since it may have stopped in
                    // its hidden phase.
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Stopped resets the position, shows play, stops blinking and clears the title.
                case Stopped:
                    // The seek bar is looked up here in case it was forgotten in onStop.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // A title already showing no_track is kept; anything else is cleared.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Playing refreshes the controls, which also restarts the progress loop, and ends
                // any blinking.
                case Playing:
                    // updatePlaybackUi also reposts progressUpdater when the service is playing.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows play and starts the blinking time.
                case Paused:
                    updatePlayPauseButtons(false);

                    // Blinking continues until a later Preparing, Playing or Stopped stops it.
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;
                default:
                    break;
                }

                // Update the playlist
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                // Rows are redrawn so their state markers follow the new playback state.
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }

            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the seek bar when present and always the time label;
                // a missing extra reads as 0.
                if (seekBar != null) {
                    // The value goes straight to setProgress and TimeFormatter, in the unit the
                    // service sends.
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // New now-playing text replaces the title; empty or missing text shows no_track.
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Non-empty text is normally shown as it is.
                if (text != null && text.length() != 0) {
                    // While stopped the title is kept empty, unless it already shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // The service is stopped: keep the title empty
                        text = "";
                    }
                } else {
                    // Empty or missing text falls back to the no_track string.
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String statusMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * Task for synchronizing cache items with the audio service state
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose list and services the task reads; every step dereferences it, so it must
         * be set before execute.
         */
        Radio165833 activity;

        /**
         * Reconciles each row's cache entry with the files on disk, the network state and what the
         * service plays, and returns true when anything changed so the list needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateNeeded = false;
            // The list is read once for the null check, while later steps read activity.playlist
            // again.
            Playlist playlist = activity.playlist;
            // Without a list or a bound cache service there is nothing to reconcile, and the task
            // returns false.
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }

            } else {
                // Both checks are made once per pass, so every row sees the same network state.
                boolean wifiAvailable = NetworkState.isConnected();
                // Queued downloads start only when downloading is allowed.
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                // With a service, playback state is also reconciled; without one, only the cached
                // flags are.
                if (activity.audioService != null) {
                    // Playback states apply only while the service plays this activity's list.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list the current item is AudioItem.empty(), so no row counts as
                    // the playing one.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Update the cache item statuses
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel ends it early.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        // Marks the row the service is playing, if any.
                        boolean isSameItem = item.isSameAs(currentItem);

                        // Rows without a cache entry skip the cache checks but can still get a
                        // playback state below.
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // A cached flag is kept only when connected and the file exists;
                            // otherwise it is cleared.
                            if (cacheItem.cached) {
                                // Example: connected, but the file was deleted, so the flag is
                                // cleared and the row redrawn.
                                if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    updateNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check whether the file is still available, update accordingly
                                if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    // A finished download with its file present is marked cached;
                                    // without the file it goes back to NONE.
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                // Either outcome changes the entry, so a redraw is needed.
                                updateNeeded = true;
                            }
                            // The state is read from the entry fetched before the updates above.
                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued rows start downloading once the network allows it.
                            if (networkAvailable && itemState == CacheItem.CacheState.QUEUED) {
                                // Start the queued download now that we have network access
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Only downloadable rows that are not live streams are
                                    // started.
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSameItem)) {
                                // Only the item the service plays can be playing or streaming
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                // PLAYING or STREAMING on any row other than the service's current
                                // one is reset to STOPPED.
                                updateNeeded = true;
                            }
                        }
                        // The current row gets STREAMING or PLAYING while playing, PAUSED while
                        // paused.
                        if (samePlaylist && isSameItem) {
                            // Update the status of the current item
                            CacheItem.CacheState cacheState;
                            // Streaming playback is told apart from playback of a downloaded file.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                // Paused playback marks the row PAUSED.
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                // Neither playing nor paused leaves the current row as it is.
                                continue;
                            }
                            // Each state write marks the pass as changed.
                            activity.audioCacheService.setItemStatus(itemUri, cacheState);
                            updateNeeded = true;
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED entries are
                    // reconciled, using the same rules.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;

                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // Cached rows whose file is still there, with a connection, need no
                            // change.
                            if (cacheItem.cached) {
                                // continue skips the update flag, so unchanged rows do not cause a
                                // redraw.
                                if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(itemUri, false);
                            } else {
                                // Only DOWNLOADED entries are checked further; other states are
                                // left untouched.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a flag or state write.
                            updateNeeded = true;
                        }
                    }
                }
            }

            // The Boolean result goes to onPostExecute on the UI thread.
            return updateNeeded;
        }

        /**
         * Runs on the UI thread and redraws the rows only when the pass changed something, was not
         * cancelled, and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean) result;
            // A cancelled task does not reach onPostExecute, and the isCancelled check here also
            // covers a cancel made just before delivery.
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
