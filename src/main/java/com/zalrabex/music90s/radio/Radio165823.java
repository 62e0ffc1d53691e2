/*
 * Runs one radio screen: it lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService, and keeps the on-screen controls in step with local broadcasts from the audio
 * service, the ringtone service and Radio165823_PlaylistManager. The playlist comes from one of
 * two sources. It is built directly from resource arrays, or, when it counts as expandable, it is
 * loaded or expanded by the playlist manager service, which hands it back through
 * PlaylistManagerReceiver and the manager's static current playlist. onStart binds the service and
 * registers the receivers, and onStop undoes both. When the service connects, the activity's
 * playlist and the service's playlist are reconciled. Context menu groups start downloads, cache
 * changes, sharing, ringtone setting behind permission prompts, and the track info dialogs. UI
 * state is kept in the instance Bundle, and list and mode state in SharedPreferences.
 */
package com.zalrabex.music90s.radio;

import android.Manifest.permission;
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
 * The screen acts as its own click listener for the transport buttons, and as the track click and
 * context menu listener that PlaylistAdapter calls back with a playlist position.
 */
public class Radio165823 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private int toolbarColor;
    /**
     * -1 means no station has been chosen yet; onCreate then replaces it with
     * StationNames.getDefaultIndex, and the share paths use it to name the station when no track
     * text is available.
     */
    int stationId = -1;
    private String statusText;

    private boolean cacheServiceBound;
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Holds which sound slot the pending request is for (1 ringtone, 2 notification, 3 alarm)
     * while a permission prompt or the system settings screen is open; -1 means nothing is
     * pending, and every outcome path resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the item waiting for the permission result; it is paired with
     * permissionRequestCode and cleared to -1 together with it.
     */
    private int permissionItemId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track info dialog (id 2) should be visible. It is saved in the Bundle so the
     * dialog data survives recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved in the Bundle.
     */
    private boolean refreshNeeded;
    /**
     * Null until the menu is built, or when the refresh item was removed; startRefreshAnimation
     * then only records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressPending;
    private boolean retainingInstance;
    private PendingLoader cacheBinder;

    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private SeekBar seekBar; // May be null
    private TextView currentTimeView; // May be null
    private TextView trackTitleView; // May be null
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is raised before
     * bindService so a second onStart during a pending bind does not bind again; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies to the time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; task
     * callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either in onServiceConnected or in refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started once both the service and the playlist are ready; it is
     * cleared as soon as that check has run.
     */
    private boolean playFirstOnConnect;

    /**
     * Text shown in the track info dialog. trackShoutcast holds multi-line stream statistics built
     * in showTrackInfo. All of them round-trip through the Bundle with the matching "TrackInfo*"
     * keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, restored after relayout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
     * Parcelable, so after recreation onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isDifferentFromLastBad. A live stream whose URI equals it skips the network
     * lookup and shows empty info instead. volatile makes writes from one thread visible to reads
     * on another.
     */
    volatile String lastBadHtml;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference; the null checks below cover
            // a reference that yields null.
            Radio165823.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio165823.this.serviceBound = true;
            Radio165823.this.updateControls();

            // If the service is paused on this very playlist, the time display starts blinking to
            // show the paused state.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service already holds a non-empty playlist. If it is the same one, the
                // activity adopts the service's instance so both share one current index and
                // player state; a different playlist is left running untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // 3 is the same player type value passed in every intent and service call
                        // of this class.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio165823.this.trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist or an empty one, so the activity's playlist is
                    // installed without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoplay index wins over playFirstOnConnect, and both are cleared so
                // the start happens only once. Example: AutoPlayTrack 2 calls playTrack(2), then
                // autoPlayTrack becomes -1.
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
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. On connect it stores the service, points it at its data
     * file and asks it to preload this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio165823.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio165823.this.cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio165823_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes the code fall back to sending intents to AudioCacheService
            // instead of calling it directly.
            Radio165823.this.cacheServiceBound = false;
            Radio165823.this.cacheBinder = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate
            // visible and invisible. Nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the view, restores Bundle state, reads the autoplay extra and starts getting a
     * playlist: either it builds one directly or it asks the playlist manager to load or expand
     * one. The service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio165823_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout. If inflation gives nothing, the stub
        // is hidden so no empty space remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not cached, and a listener is attached only when the
        // layout has that view.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The adapter's changes are declared not to alter the RecyclerView's own size, so it skips
        // relayout of itself when items change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks the station id as not yet chosen.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        // Becomes true when an info dialog was showing or an info fetch was pending. That forces a
        // max age of 0 instead of one day in the load request below.
        boolean trackPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackPending = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackPending = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also pushes it into the title view and keeps statusText
            // for the next save.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is idle, the screen decides here how to get a playlist. When it is
        // busy, the result arrives later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        if (!Radio165823_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio165823_track_types,
                    R.array.Radio165823_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;

                // 24 * 60 * 60 * 1000L is 86,400,000 ms, one day, computed as a long; it drops to
                // 0 when track info is showing or pending.
                long timeoutMillis = !showingTrackInfo && !trackPending ? 24 * 60 * 60 * 1000L : 0L;

                loadPlaylistIfStale(timeoutMillis);
            } else {
                // A non-expandable playlist is built in place from the file, title, description
                // and type arrays and bound to the list at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio165823/radio_playlist_406541_432666_165823";

                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio165823_track_files,
                        R.array.Radio165823_track_titles,
                        R.array.Radio165823_track_descriptions,
                        R.array.Radio165823_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a fresh instance both playlist and audioService are still null here, so
                // getPlaylistMode yields SEQUENTIAL.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability. After recreation the Bundle value is
            // kept, and a running expansion shows the refresh animation.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio165823_track_types,
                        R.array.Radio165823_track_files);

            if (Radio165823_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make hardware volume control affect music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The current display rotation is recorded in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service and registers the three local receivers. The null checks stop double
     * registration, and onStop unregisters each receiver and nulls it so the next onStart
     * registers it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action carries player type 3. BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filterStateChanged = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filterStateChanged.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterStateChanged.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filterStateChanged.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filterStateChanged.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filterStateChanged);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filterRingtoneSet = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filterRingtoneSet.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filterRingtoneSet.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filterRingtoneSet);
        }

        if (playlistReceiver == null) {
            IntentFilter filterPlaylistLoaded = new IntentFilter("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylistLoaded.addAction("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylistLoaded.addAction("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylistLoaded.addAction("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylistLoaded.addAction("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.broadcast.ERROR");
            filterPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filterPlaylistLoaded);
        }

        // updateControls returns at once until the service is bound and playing this playlist.
        updateControls();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first fully visible row, the player state and the current index into this
     * activity's preferences, which restoreListScroll reads back.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Only for expandable playlists, this refreshes ads and re-syncs with the manager's status:
     * EXPANDED triggers another expansion, and SAVED reloads the file if it is older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio165823_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState. This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. A key that is added or renamed must change in both
     * places.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState. This bundle will be passed to onCreate if the process is killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is visible. Otherwise nothing
        // is stored, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {

            View content = trackInfoView.findViewById(R.id.scrollview);

            if (content != null) {
                trackInfoScrollY = content.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Order matters here. The playlist is saved first, while it is still attached. Then the sync
     * task is cancelled, the service unbound and the receivers unregistered, so no broadcast
     * reaches views after they are released.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so it does not
        // compete with that work.
        if (playlistExpandable && !Radio165823_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Nulling the cached title view makes updateControls fetch the now-playing text again the
        // next time it runs.
        trackTitleView = null;
        if (currentTimeView != null) {
            // This drops the progress ticks queued on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled before the activity is torn down, and the pending item
        // and service reference are dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch value of -1 means no swatch color was found. The toolbar color then stays as it
     * was, and only the foreground color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchSpotColor, int foregroundColor) {
        if (swatchSpotColor != -1) {
            toolbarColor = swatchSpotColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165823_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared helper decides reachability using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the playlist position; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            String title = audioItem.title;
            menu.setHeaderTitle(title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, as judged by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }


    /**
     * Inflates the options menu. Share is shown as an action when enabled. The refresh item is
     * kept only when refreshNeeded, and a refresh animation requested earlier starts once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {

            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {

            // Clearing the reference makes later startRefreshAnimation calls only set
            // progressPending.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Decodes a context menu pick: the item id is the playlist position and the group id picks the
     * action. Every recognised group returns true even if its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int type = item.getGroupId();

            Intent intent = null;
            switch (type) {
                // The three sound groups share one flow. If the app may write system settings
                // (always true before Android M), it goes on to the storage permission step;
                // otherwise the user is sent to the settings screen, and onActivityResult (request
                // 50) resumes the flow.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            saveWithPermission(1, index);
                        else
                            requestWriteSettings(1, index);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            saveWithPermission(2, index);
                        else
                            requestWriteSettings(2, index);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            saveWithPermission(3, index);
                        else
                            requestWriteSettings(3, index);
                    }
                    break;
                // Share builds its text from the item's title, album, artist, year and URI through
                // buildNowPlayingText, and opens ACTION_SEND as plain text.
                case 4:
                    if (shareEnabled) {
                        String mimeType = "text/plain";
                        String text = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType(mimeType);
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Group 11 downloads the item and then plays it. It prepares a PendingIntent that
                // asks AudioService to play this index and playlist, with a nested PendingIntent
                // that reloads the saved playlist file. The bundle is handed to the cache service,
                // or sent to it as a DOWNLOAD intent with AUTOPLAY when it is not connected.
                case 11:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Distinct request codes keep PendingIntents for different items from
                            // replacing one another.
                            int intentId = IdGenerator.nextId();
                            PendingIntent pendingPlayIntent = null;
                            Playlist downloadingPlaylist = playlist;

                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);


                            if (downloadingPlaylist != null)
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", downloadingPlaylist.id);

                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165823_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);

                            Intent loadIntent = Radio165823_PlaylistManager.createLoadIntent(this, "Radio165823_playlist.json");
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            pendingPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 only downloads, calling the cache service directly or sending a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, which needs a connected cache service; without one
                // nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Groups 14 and 15 both play the chosen position.
                case 14:
                case 15:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the chosen row is the current item of the
                // playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 18 resets the item's cached size to 0. If the item is the one currently
                // playing, playback is stopped first. The list refreshes only when something
                // changed, and nothing changes without a cache service unless the item was
                // current.
                case 18:

                    if (audioService != null && playlist != null) {
                        boolean deleting = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            deleting = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            deleting = true;
                        }

                        if (deleting) {

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent to
                // AudioCacheService.
                case 19:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Group 6 remembers the item and shows the progress dialog (id 3); onPrepareDialog
                // then starts the info fetch for pendingItem.
                case 6:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * act only with a bound service. Previous and next fall back to moving the local playlist
     * cursor when the service is not on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {

            // The service gets this playlist first, so the PLAY intent's index (0 when there is no
            // playlist) refers to these tracks.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int currentTrack = 0;
                if (playlist != null)
                    currentTrack = playlist.getCurrentIndex();
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // Only when the service plays this playlist is the command sent to it; otherwise the
            // local current index moves and the rows redraw to show it.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, then ALL_TRACKS back to
            // OFF.
            Playlist.RepeatMode currentRepeatMode = Playlist.repeatModeOf(playlist);
            switch (currentRepeatMode) {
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
        }
    }

    /**
     * Handles the toolbar menu. Branches that set handled stop here; the rest also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String mimeType = "text/plain";
                String text = "";

                // With an active service, the text is "listening to" plus the now-playing text,
                // skipping the no_track placeholder, and the URI is appended for remote items.
                // Without one, the local playlist's current item is used, and last the station
                // name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        text = buildNowPlayingText(audioItem);
                    }
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off:

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh stores the list position first, then re-expands the playlist from resources;
            // the result comes back as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh: {

                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the managed dialogs: id 2 is the track info dialog and id 3 the indeterminate
     * "getting track info" progress dialog. Their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);

                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // saved as open.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item. removeDialog discards the managed dialog so a later showDialog(3)
                        // builds a new one.
                        if (infoTask != null) {

                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });


                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each show of a managed dialog. For id 2 it copies the stored track fields into
     * the view. For id 3 it starts the info fetch that matches the kind of pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    String titleText = trackTitle;
                    // A missing or empty title shows the "track has no title" string.
                    if (titleText == null || titleText.length() == 0)
                        titleText = getString(R.string.track_has_no_title);
                    title.setText(titleText);
                }


                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section follows one rule: heading, divider and text are visible only when
                // the value is non-empty, and otherwise all three are GONE so no blank rows
                // remain.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }


                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }


                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }


                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }


                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the pending layout has run, so
                            // trackInfoScrollY is applied to measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask2, unless their URI equals lastBadHtml, which shows
            // empty info at once. Bundled assets use MetadataLoader on an asset file descriptor.
            // Any other item uses StreamInfoTask on its URI.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(new Radio165823$15(this, audioItem));
                        infoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.uri});
                    } else
                        showTrackInfo(audioItem, TrackInfo2.empty());
                } else {
                    if (audioItem.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(new Radio165823$16(this, audioItem));
                        infoTask = loader;

                        try {
                            String uri = audioItem.uri;

                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed. Example: folder "music" and
                            // uri "a.mp3" open the asset "music/a.mp3".
                            if (playlistFolder != null && !"".equals(playlistFolder))
                                uri = playlistFolder + "/" + uri;

                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {

                            // When the asset cannot be opened, the task state is cleared and a
                            // callback is posted to the UI handler.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Radio165823$17(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio165823$16(this, audioItem));
                        infoTask = streamInfoTask;

                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Radio165823$18(this));
            }
        }
    }


    /**
     * Asks the playlist manager to load the saved playlist file, passing the given max age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long timeoutMillis) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.action.LOAD", null, this, Radio165823_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165823_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
        startService(intent);
    }

    /**
     * Registers a trackless playlist with this screen's path and modes as the manager's current
     * playlist. It then sends the four resource array ids so the manager fills it and saves it to
     * the file. The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio165823_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio165823/radio_playlist_406541_432666_165823";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio165823_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165823_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165823_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165823_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165823_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165823_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager saves its static current playlist, so that playlist must be set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.action.SAVE", null, this, Radio165823_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165823_playlist.json");
        Radio165823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Formats "title (album, artist, year)", listing only the non-empty parts and adding " uri"
     * for remote items; an item with no title uses its URI. Example: title "Song", album "A",
     * artist "B", year empty gives "Song (A, B)". The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The variable named shoutcast holds the item's year field.
                String shoutcast = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasShoutcast)
                            text += ", " + shoutcast;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasShoutcast)
                            text += ", " + shoutcast;
                    } else if (hasShoutcast) {
                        text += shoutcast;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL.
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
     * Applies the mode to both the local and the service playlist, then stores its name under
     * PLAYLIST_MODE; commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat mode goes to the service first, then the local playlist, and is stored under
     * REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A named preferences file, separate from getPreferences, which holds only this activity's
     * list state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), and also the player state and
     * current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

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
     * Scrolls to the stored row, defaulting to 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Clears the task state at once, then on the UI handler swaps the progress dialog for the info
     * dialog. Artist, album and year are blanked, so only title, stream details and description
     * can show.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {

            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    // Example: item title "Station", song title "Song" gives a dialog title of
                    // "Station", a blank line, then "Song". With TrackInfo2.empty(), or no song
                    // title, only the item title is used. A non-zero status shows as online.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + newline + newline + trackInfo.getSongTitle() : audioItem.title;

                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, max listeners, and bitrate.
                        trackShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";

                    trackAlbum = "";

                    trackYear = "";

                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * These static helpers take the activity explicitly and change its info fetch state for
     * callers that hold only a reference to it.
     */
    static void showLiveTrackInfo(Radio165823 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio165823 radio) {
        radio.infoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio165823 radio) {
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio165823 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * True only when the service is bound and its playlist is the same one this screen shows.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null)
            return false;

        return playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.prepare();
                // When the service playlist matches the current local one, only the player state
                // is copied. Otherwise the new playlist must be the same as the service's, or
                // nothing happens.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in newPlaylist by identity,
                    // then by URI. Example: index 4 holding a different item leads to a search,
                    // and -1 leaves the index unchanged.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(serviceTrack);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * statusText keeps the text for onSaveInstanceState even when no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback runs on this screen's playlist; otherwise play
        // shows.
        boolean playingLocal = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingLocal)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingLocal)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while it plays this
     * playlist.
     */
    private void updateControls() {
        if (audioService == null || !isPlayingPlaylist())
            return;

        if (audioService.isActive()) {
            // The title is reloaded only when the cached view was cleared, as after onStop or
            // playTrack.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int seekPosition = audioService.getPosition();
            String text;
            // A position of -1 is shown as "0:00".
            if (seekPosition != -1)
                text = TimeFormatter.format(seekPosition);
            else
                text = "0:00";
            setCurrentTimeText(text);

            if (audioService.isPlaying()) {

                if (currentTimeView != null) {
                    // Removing before posting keeps a single one-second progress chain instead of
                    // stacking several.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }

        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking() {
        // Stopping also forces the time visible, so a blink never leaves it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * One Toast is reused, so a rapid second message replaces the text instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the text color from the toolbar theme; any other value is used as given. tintColor
     * falls back to that color when the theme gives no accent. Controls and labels are tinted with
     * textColor.
     */
    private void applyThemeColors(int foregroundColor) {

        if (foregroundColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {

                Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
                textColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            textColor = foregroundColor;
        }

        tintColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            tintColor = ThemeUtils.getAccentColor(themedContext, textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(textColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(textColor);

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);


    }

    /**
     * Stores the pending request, then checks external storage write permission. Without it, the
     * user sees a rationale dialog or a direct request, and onRequestPermissionsResult finishes
     * the job. With it, the sound is set at once and the pending state cleared.
     */
    private void saveWithPermission(int permissionRequestCode, int position) {

        this.permissionRequestCode = permissionRequestCode;
        this.permissionItemId = position;

        if (ContextCompat.checkSelfPermission(this,
                permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio165823.this,
                                                new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                                Radio165823.this.permissionRequestCode);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                    default:
                                        Radio165823.this.permissionRequestCode = -1;
                                        Radio165823.this.permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio165823.this.permissionRequestCode = -1;
                                Radio165823.this.permissionItemId = -1;
                            }
                        });
                return;
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);

            }
        } else {

            switch (permissionRequestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionItemId = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound slots passed to requestPermissions, and a grant sets the
     * stored item. The pending state is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony for ringtones. Only then does SetRingtoneService receive the item, folder and
     * type; each failure shows its own toast.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime check exists, so this returns true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Stores the pending request, then on OK opens the system write-settings screen for this
     * package with request code 50; cancel clears the pending state.
     */
    private void requestWriteSettings(int requestCode, int position) {

        this.permissionRequestCode = requestCode;
        this.permissionItemId = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case AlertDialog.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(goToSettings, 50);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                Radio165823.this.permissionRequestCode = -1;
                                Radio165823.this.permissionItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio165823.this.permissionRequestCode = -1;
                        Radio165823.this.permissionItemId = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        String typeName = getString(resId);
        return typeName;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Without a menu item the request is only remembered in progressPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
            progressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Both buttons share one listener, which branches on the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the settings screen re-checks the permission and resumes the stored
            // request if both values are set, otherwise clears them.
            case 50:

                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemId != -1)
                        saveWithPermission(permissionRequestCode, permissionItemId);
                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is reloaded into the same content layout used in onCreate.
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the extra is missing or names no state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Each state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {

                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

                // An empty title becomes no_track. A stopped service blanks a real title so old
                // text does not linger.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Reconciles the cache state of the playlist's items with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads the activity through this field, so it must be set before execute.
         */
        Radio165823 radio;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean modified = false;

            // Walks the playlist and brings each cache entry in line with disk and playback. It
            // returns true if any entry changed, so onPostExecute redraws the list. Each item
            // checks isCancelled first.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean hasConnection = NetworkState.isConnected();
                boolean canDownload = NetworkState.isDownloadAllowed();
                boolean isPlaying = false;
                AudioItem currentTrack = null;
                Playlist servicePlaylist = null;

                if (radio.audioService != null) {

                    servicePlaylist = radio.audioService.getPlaylist();
                    isPlaying = radio.playlist.isSameAs(servicePlaylist);

                    // When the service is on another playlist, the current track is
                    // AudioItem.empty(), so no item matches it.
                    if (isPlaying)
                        currentTrack = radio.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {

                        if (isCancelled())
                            break;

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean exists = false;

                                    // Without a connection, exists stays false, so the entry is
                                    // treated as missing.
                                    if (hasConnection)
                                        exists = radio.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    // A cached flag without its file is cleared; a DOWNLOADED
                                    // entry gets the flag if its file exists, or falls back to
                                    // NONE.
                                    if (!exists) {

                                        radio.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    if (hasConnection)
                                        exists = radio.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (exists) {

                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {

                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed.
                                // Entries marked PLAYING or STREAMING that are not the current
                                // track of this playlist become STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                        radio.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentTrack) {

                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused; in any other state it is left alone.
                            if (isPlaying && isCurrentTrack) {
                                CacheItem.CacheState cacheState = null;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                } else if (radio.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                if (cacheState != null) {

                                    radio.audioCacheService.setItemStatus(uri, cacheState);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without an audio service only the file checks run; no playback states are
                    // touched.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {

                        if (isCancelled())
                            break;

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean exists = false;

                                    if (hasConnection)
                                        exists = radio.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!exists) {

                                        radio.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    if (hasConnection)
                                        exists = radio.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (exists) {

                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {

                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }

                        }
                    }
                }
            } else if (radio.playlist != null) {

                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, so the adapter can be notified here; cancelled
            // tasks skip it.
            Boolean modified = (Boolean) result;

            if (!isCancelled() && modified) {
                if (radio.trackList != null) {
                    RecyclerView.Adapter adapter = radio.trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * Receives the playlist manager's results: a load success swaps in the loaded playlist, a
     * failure triggers expansion, and an expansion swaps in the result.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Measured before the swap: true when the service has no playlist or still has the
                // old local one, so the new one replaces it there too.
                boolean playlistIsActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A freshly loaded playlist keeps the current repeat mode and starts with the shuffle
                // mode from getPlaylistMode, whatever the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio165823_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    playlist = newPlaylist;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded playlist is saved again after taking the current repeat and
                    // shuffle modes.
                    savePlaylist();

                    if (playlistIsActive) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    updateControls();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A playlist that could not be loaded is rebuilt from resources.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistIsActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio165823_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    playlist = newPlaylist;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistIsActive) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                }

                // The animation stops after an expansion even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.zalrabex.music90s.radio.Radio165823.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error stops the animation; other statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the list
     * position. Autoplay fires only if the service is stopped, or paused on another playlist, so
     * running playback is not interrupted.
     */
    private void refreshPlaylistView() {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio165823));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay index is cleared whether or not it played.
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {

                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    int currentTrack = 0;
                    playTrack(currentTrack);
                }
            }

            playFirstOnConnect = false;
        }
    }

    /**
     * Sets the local index, checks the adapter holds that item, hands the playlist to the service
     * and starts PLAY for the index. If the service is not bound yet, binding is started with the
     * same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (selectedItem != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Radio165823.this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing the cached title view makes updateControls reload the now-playing text.
                trackTitleView = null;

                if (!serviceBound) {

                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {

                    updateControls();
                }
            }
        }
    }

    /**
     * Updates the seek bar and time once, then re-posts itself every 1000 ms while the service is
     * playing. It posts on the seek bar when one exists, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {

                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null URI counts as not different.
        return uri != null && !uri.equals(lastBadHtml);
    }

}
