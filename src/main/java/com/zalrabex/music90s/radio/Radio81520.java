/*
 * Drives a radio playlist screen: it lists the tracks of one Playlist in a RecyclerView, plays
 * them through a bound AudioService and manages downloaded copies through AudioCacheService. The
 * playlist is either built at once from resource arrays or, when those resources are expandable,
 * loaded or expanded by Radio81520_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts swap the new list into the playlist field, the adapter and the service. onStart binds
 * the player service and registers three local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so playback UI updates arrive only between those two calls.
 * Context-menu groups route a track position to a track-info dialog, ringtone setting behind
 * write-settings and storage permission checks, downloads, playback commands and sharing.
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
 * Serves as the control buttons' click listener and as PlaylistAdapter's track-click and
 * context-menu listener; refreshPlaylistAdapter passes this activity three times to the adapter
 * constructor, so row taps end in onTrackClick and long presses in onCreateTrackContextMenu.
 */
public class Radio81520 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Lower-cases the literal and appends the suffix, so the result is always "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ids for the legacy managed dialogs. showDialog(GETTING_INFO_DIALOG_ID) starts a metadata
     * lookup from onPrepareDialog, and the lookup's result, through showTrackInfo, removes that
     * progress dialog and opens TRACK_INFO_DIALOG_ID.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_INFO_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and, if the
     * permission is now held, resumes the ringtone request kept in pendingPermissionRequest and
     * pendingPermissionType.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    /**
     * Each group id is passed to menu.add as the group, with the track position as the item id, so
     * onContextItemSelected recovers both the action and the row from one MenuItem.
     * onCreateTrackContextMenu adds groups 1 to 4 and 6; the remaining ids are handled in
     * onContextItemSelected.
     */
    private static final int GROUP_PLAYLIST_TRACK = 6;
    private static final int GROUP_DOWNLOAD_TRACK = 11;
    private static final int GROUP_DOWNLOAD_QUEUE_TRACK = 12;
    private static final int GROUP_DOWNLOAD_CANCEL_TRACK = 13;
    private static final int GROUP_PLAYLIST_PLAY = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PLAY_PAUSE_TRACK = 16;
    private static final int GROUP_PLAY_STOP_TRACK = 17;
    private static final int GROUP_PLAY_CANCEL_TRACK = 18;
    private static final int GROUP_DELETE_TRACK = 19;

    // Permission request codes
    private static final int REQUEST_PLAYLIST_CLICK_RINGTONE = 1;
    /**
     * These codes are passed as the requestCode of ActivityCompat.requestPermissions and switched
     * on in onRequestPermissionsResult to pick the ringtone type; they travel on a different
     * channel from REQUEST_WRITE_SETTINGS, which comes back through onActivityResult.
     */
    private static final int REQUEST_PLAYLIST_CLICK_NOTIFICATION = 2;
    private static final int REQUEST_PLAYLIST_CLICK_ALARM = 3;

    // Ringtone types passed to the SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * Values 1, 2 and 4 are sent as the RINGTONE_TYPE extra to SetRingtoneService and mapped to
     * display strings by getRingtoneTypeName, which throws IllegalArgumentException for any other
     * value. onPlaylistItemClickPermission maps request codes 1, 2 and 3 onto them.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    private static boolean enabled = true;

    // ActivityHelper used to check if the required parent activity is available
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background colour of the controls bar, set by onToolbarSwatchReady only when a swatch colour
     * other than -1 arrives.
     */
    private int toolbarSwatchColor;
    /**
     * Last text written to the track title view. It is saved under "StatusText", shown again in
     * onCreate, and compared with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Binding is asynchronous,
     * so almost every playback path checks it for null and otherwise does nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, downloadTrack, downloadAndPlayTrack and deleteTrack fall back to starting
     * AudioCacheService with an action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track whose info the progress dialog is fetching: set before
     * showDialog(GETTING_INFO_DIALOG_ID), read in onPrepareDialog, saved as a Parcelable across
     * recreation, and cleared when the lookup finishes, fails or is cancelled, or the activity is
     * destroyed.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by hasNewHtml; when they are equal onPrepareDialog shows
     * empty info instead of starting StreamInfoTask2. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the info dialog is open; cleared by its OK and cancel listeners. It is saved so
     * that a recreated activity reloads an expandable playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingLoader cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index into StationNames whose name becomes the share text when no track text is available;
     * -1 until onCreate fills in the default index.
     */
    int shareSourceId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused with setText, so successive mode messages go through
     * the same Toast instance.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time texts; applyToolbarColors
     * recomputes it from a swatch or the toolbar theme.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    private boolean serviceBound = false;
    /**
     * serviceBinding is set whenever bindService is called and, together with serviceBound, keeps
     * onStart from binding a second time; onStop resets both after unbindService.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both the entries added in onCreateTrackContextMenu and the actions in
     * onContextItemSelected; with the values set here, the ringtone, notification and alarm
     * entries are not offered and the share entry is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the paused-time blink; the blinker runnable flips it each time it hides or
     * shows the time.
     */
    private boolean timeTextHidden = false;
    /**
     * Created on the main thread with the activity; metadata results are posted through it so the
     * dialogs are removed and shown on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both the playlist and the service
     * consumes it and sets it back to -1, so the track starts once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles this activity's playlist with the service's once the bind completes, then runs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service; its get() result is stored as is, and
            // the steps below check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is already paused on this playlist starts the time blink here, so the
            // paused look appears without waiting for a state broadcast.
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours is adopted, so the list shows
                // the service's current index and state; a different non-empty one is left in the
                // service untouched. An empty or missing one is replaced with ours.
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
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit launch index takes priority over autoPlayPending; the return skips
                // the track-0 fallback. Both are cleared so refreshPlaylistAdapter does not start
                // playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio81520_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                if (timeTextHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextHidden = !timeTextHidden;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * only while isPlaying, so the loop stops by itself after a pause or stop. A position of -1
     * shows "0:00"; e.g. 65000 is formatted by TimeFormatter.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Analytics
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio81520_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    // Determine whether "up" should be shown
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Toolbar
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPopbarColor, int toolbarPrimaryColor)
    {
        // -1 means no swatch colour: the controls keep their background, and applyToolbarColors
        // still runs with the primary colour it was given.
        if (toolbarPopbarColor != -1) {
            toolbarSwatchColor = toolbarPopbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(toolbarPrimaryColor);
    }

    /**
     * Carry a ringtone request across the permission round trips: the request code (1 to 3) and
     * the track index. Both are -1 when nothing is pending and are reset on every refusal, cancel
     * and completion.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Configure activity when it is created
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Save the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81520_activity_title);


        // The controls bar is a ViewStub with id music_controls. With NO_ID as the inflated id,
        // the inflated root keeps the id from radio_controls rather than taking the stub's, and
        // the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if its field is still null and gets this activity as click
        // listener; buttons missing from the layout stay null and are skipped here and in
        // updatePlayPauseButtons.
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

        // Create a LayoutManager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, so the fallback share text always has a station index to name.
        if (shareSourceId == -1) {
            shareSourceId = StationNames.getDefaultIndex(this);
        }
        // Retrieve any saved state
        boolean restoringTrackInfo;

        // Restores the info dialog's texts, since the managed dialog is refilled from these fields
        // in onPrepareDialog after recreation. A saved pending item also counts as restoring track
        // info, even if no info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again through setTrackTitle, which also puts it back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the startProgressWhenReady state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore the "needRefreshAction" flag
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore the "playlistExpandable" flag
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Read the auto-play request from the launch intent
        Intent launchIntent = getIntent();
        // The auto-play extra is read only on a fresh launch; after recreation autoPlayTrackIndex
        // stays -1, so a rotation does not restart playback.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the playlist manager idle, expandable resources trigger an asynchronous load whose
        // PLAYLIST_LOADED broadcast fills playlist later; otherwise the playlist is built
        // synchronously and the adapter set now. While the manager is busy no request is sent,
        // because its own broadcast will deliver the list.
        if (!Radio81520_PlaylistManager.isLoadingOrExpanding(this)) {
            // Do we need to load the playlist?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio81520_track_types,
                    R.array.Radio81520_track_files);
            if (playlistExpandable) {
                // The saved playlist is reloaded when it is older than a day, or always while restoring track info
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                // Keeps the refresh item in the options menu for expandable playlists.
                needRefreshAction = true;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Otherwise, build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The asset folder must match the one in startPlaylistExpand: metadata lookups
                // prefix item URIs with playlist.folder, and setAsRingtone sends the folder to
                // SetRingtoneService.
                expander.folder = "Radio81520/radio_playlist_406541_432666_81520";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio81520_track_files,
                        R.array.Radio81520_track_titles,
                        R.array.Radio81520_track_descriptions,
                        R.array.Radio81520_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id; startPlaylistExpand sets the same id, and
                // downloadAndPlayTrack sends it as the PLAYLIST_ID extra.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The playlist manager is busy loading or expanding the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio81520_track_types,
                        R.array.Radio81520_track_files);
                // Only a fresh launch recomputes the flags; after recreation the values restored
                // from the bundle stay.
                needRefreshAction = playlistExpandable;
            }
            if (Radio81520_PlaylistManager.isExpanding(this)) {
                // An expansion already running expands the refresh action; if the options menu
                // does not exist yet, showRefreshAction records the request for
                // onCreateOptionsMenu.
                showRefreshAction();
            }
        }

        // Set the volume control to affect the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach banner ad to layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Builds share text from one item: the title, then the non-empty parts of album, artist and
     * year in parentheses, then the URI for remote items. E.g. title "Song", artist "Band", year
     * "1995", no album gives "Song (Band, 1995)". With no title only the URI is used. The result
     * is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                track = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                // Remote items get a space and their URI appended after the title part, so the
                // shared text names the stream.
                if (item.isRemote()) {
                    String streamUrl = "";
                    if (track.length() > 0) {
                        streamUrl += " ";
                    }
                    streamUrl += item.uri;
                    track += streamUrl;
                }
            }
            else {
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    private View trackInfoView;
    /**
     * Backing values for TRACK_INFO_DIALOG: showTrackInfo fills them, onSaveInstanceState stores
     * them and onPrepareDialog reads them, because the managed dialog is rebuilt from these fields
     * after recreation. trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Legacy managed dialogs: the Activity creates each id once and reuses it, calling
     * onPrepareDialog before each show; removeDialog discards the cached instance so the next
     * showDialog builds a new one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Kept in trackInfoView so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Both ways of closing the dialog clear showingTrackInfo, so
                                    // the next saved state no longer records it as open.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;
            case GETTING_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog stops the lookup, forgets the item
                            // and removes the dialog; removeDialog drops the cached instance, so
                            // the next request creates a fresh progress dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(GETTING_INFO_DIALOG_ID);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For the info dialog this only fills fields from the trackInfo values; for the progress
        // dialog it starts the lookup. Both run on every showDialog, which is why the lookup lives
        // here.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String titleText = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title string instead.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    view.setText(titleText);
                }

                // Each optional section has a heading, a divider line and a text view; all three
                // are visible only when its value is non-empty, otherwise all three are GONE. The
                // same pattern repeats for album, year, Shoutcast data and description.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out; before that the ScrollView does not know the content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio81520.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_INFO_DIALOG_ID) {
            // Picks a lookup by item kind: live streams use StreamInfoTask2 unless hasNewHtml
            // rejects the URI, in which case empty info is shown directly; assets have their
            // metadata read through an AssetFileDescriptor; other items use StreamInfoTask. Each
            // task is stored in trackInfoTask so cancel and onDestroy can stop it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio81520$15(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    if (item.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(new Radio81520$16(this, item));
                        trackInfoTask = metadataLoader;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder: folder "F" and URI
                            // "a.mp3" open "F/a.mp3"; a null or empty folder leaves the URI as it
                            // is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            metadataLoader.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and a
                            // runnable built with the item is posted to the handler, so the
                            // follow-up runs outside dialog preparation.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio81520$17(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio81520$16(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{ item.uri });
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Radio81520$18(this));
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
     * the trackInfo fields and opens TRACK_INFO_DIALOG. Artist, album and year are always reset to
     * empty here; the description comes from the item, and the scroll offset starts at 0.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG_ID);
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String subtitle = info.getSongTitle();
                        // The song title goes under the item title after a blank line: "Station"
                        // and song "Tune" give "Station", an empty line, then "Tune".
                        if (subtitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when status is non-zero and offline otherwise, then
                        // current and unique listeners, peak, maximum and bitrate, each joined by
                        // the platform line separator.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // No info, or the shared empty instance, shows just the item title with
                        // the Shoutcast section hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that let code outside this class call showTrackInfo and clear the lookup
     * state or scroll offset on a given instance.
     */
    static void showLiveTrackInfo(Radio81520 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio81520 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio81520 radio) {
        radio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio81520 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI passes.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when enabled, otherwise removed from the
        // menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. Storing it lets
        // showRefreshAction expand it later, and a request made before the menu existed, recorded
        // in startProgressWhenReady, is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Attach banner ad to layout
        AdManager.loadContentAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // An in-flight lookup is cancelled so it cannot post a dialog change to this destroyed
        // instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Cleanup when the activity is destroyed
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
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
            case R.id.refresh:
                // Refresh saves the list scroll position first, then asks the playlist manager to
                // expand again; the new list arrives as PLAYLIST_EXPANDED and the refresh action
                // shows progress until then.
                saveListState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String nowPlaying = "";

                // The share text prefers the active service's now-playing text, skipping the
                // no_track placeholder, and appends the URI for a remote item; otherwise the
                // playlist's current item is used; the station name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String streamUrl = "";
                        if (nowPlaying.length() > 0) {
                            streamUrl += " ";
                        }
                        streamUrl += currentItem.uri;
                        nowPlaying += streamUrl;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent with the service's own stop action and class, so
                    // it reaches the running service through startService.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Save the state of the content
        saveListState();
        configChanging = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the user's current state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing; the
        // dialog texts are saved either way.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the startProgressWhenReady state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Save the "needRefreshAction" flag
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the "playlistExpandable" flag
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // If the request was to set write settings, and the user granted the permission, continue with the pending request
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    onPlaylistItemClickPermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the track position set in onCreateTrackContextMenu and group ids select
        // the action; -1 goes straight to the superclass. Every recognised group returns true,
        // even when its guard skips the action.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_PLAYLIST_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Track info: the item is stored first, because onPrepareDialog reads
                            // pendingTrackInfoItem when the progress dialog is shown.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case GROUP_SET_RINGTONE:
                    // Write-settings permission is checked first; when missing, the request and
                    // track are parked and the system settings screen is offered through
                    // requestWriteSettingsPermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            onPlaylistItemClickPermission(REQUEST_PLAYLIST_CLICK_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_PLAYLIST_CLICK_RINGTONE, position);
                        }
                    }
                    break;
                case GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            onPlaylistItemClickPermission(REQUEST_PLAYLIST_CLICK_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_PLAYLIST_CLICK_NOTIFICATION, position);
                        }
                    }
                    break;
                case GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            onPlaylistItemClickPermission(REQUEST_PLAYLIST_CLICK_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_PLAYLIST_CLICK_ALARM, position);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are downloaded; this
                        // entry also plays the track when the download completes, while the queue
                        // entry below only downloads.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                downloadAndPlayTrack(position, audioItem);
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_QUEUE_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                downloadTrack(position, audioItem);
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_CANCEL_TRACK: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case GROUP_DELETE_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            deleteTrack(position, audioItem);
                        }
                    }
                    break;
                }
                case GROUP_PLAYLIST_PLAY:
                case GROUP_PLAY_TRACK:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PLAY_PAUSE_TRACK:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track; for any other row the selection is ignored.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_PLAY_STOP_TRACK:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_PLAY_CANCEL_TRACK:
                    if (audioService != null && playlist != null) {
                        // setItemSize(uri, 0) is applied to the chosen track's cache entry, after
                        // stopping playback when it is the current track of the service's
                        // playlist. The list is redrawn only if one of these cache calls ran.
                        boolean cached = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            cached = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            cached = true;
                        }
                        if (cached) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_SHARE_TRACK:
                    // Shares one row's text; a missing item or playlist shows an error toast and
                    // no intent is started.
                    if (shareEnabled) {
                        Intent intent = null;
                        String nowPlaying = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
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
     * Stores the pending request, then asks in a confirm dialog. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this app's package and the answer returns through
     * onActivityResult with REQUEST_WRITE_SETTINGS; the negative button or cancelling clears the
     * pending state.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionRequest = type;
        pendingPermissionType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Second permission step for ringtones: WRITE_EXTERNAL_STORAGE. If it is missing, a rationale
     * dialog or a direct request follows, with the request type as requestCode so
     * onRequestPermissionsResult knows the ringtone type; the track index waits in
     * pendingPermissionType. If granted, request 1, 2 or 3 becomes type 1, 2 or 4 at once.
     */
    private void onPlaylistItemClickPermission(int type, int trackIndex)
    {
        pendingPermissionRequest = type;
        pendingPermissionType = trackIndex;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio81520.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            int ringtoneType;
            switch (type) {
                case REQUEST_PLAYLIST_CLICK_RINGTONE:
                    ringtoneType = TYPE_RINGTONE;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                case REQUEST_PLAYLIST_CLICK_NOTIFICATION:
                    ringtoneType = TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                case REQUEST_PLAYLIST_CLICK_ALARM:
                    ringtoneType = TYPE_ALARM;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Downloads without playback: a direct call when the cache service is bound, otherwise a
     * DOWNLOAD intent carrying the URI with AUTOPLAY set to false.
     */
    private void downloadTrack(int trackIndex, AudioItem audioItem)
    {
        if (audioCacheService != null) {
            String fromUri = audioItem.uri;
            audioCacheService.downloadFile(fromUri);
        }
        else {
            Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
            startService(intent);
        }
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type, playlist id, title
     * and a PendingIntent that loads the saved playlist file, wraps it in a PendingIntent and
     * gives that to the cache service to fire when the download finishes. Separate IdGenerator
     * request codes keep the two PendingIntents distinct, since with flags 0 a matching earlier
     * one would be reused with its old extras.
     */
    private void downloadAndPlayTrack(final int trackIndex, AudioItem audioItem)
    {
        int nextRequestCode = IdGenerator.nextId();
        Playlist currentPlaylist = playlist;
        String currentTitle = audioItem.title;

        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
        if (currentPlaylist != null) {
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81520_PlaylistManager.getActionPrefix());
        if (currentTitle != null && !currentTitle.isEmpty()) {
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", currentTitle);
        }

        Intent loadIntent = Radio81520_PlaylistManager.createLoadIntent(this, "Radio81520_playlist.json");
        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

        PendingIntent autoPlayIntent = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
        if (autoPlayIntent != null) {
            if (audioCacheService != null) {
                String fromUri = audioItem.uri;
                audioCacheService.download(fromUri, false, true, autoPlayIntent);
            }
            else {
                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the cached copy of one track: directly when the cache service is bound, otherwise
     * through a DELETE intent carrying the track URI.
     */
    private void deleteTrack(int trackIndex, AudioItem audioItem)
    {
        if (playlist != null && audioItem != null) {
            if (audioCacheService == null) {
                // If the audio cache service is not bound, launch an intent to delete the file using the audio cache service
                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                startService(intent);
            }
            else {
                // If the audio cache service is available, call the delete function directly
                audioCacheService.deleteCachedFile(audioItem.uri);
            }
        }
    }

    /**
     * Also records the text in statusText, so saved state and the Stopped and NOW_PLAYING checks
     * see what is displayed. The view is looked up lazily because onStop and playTrack set the
     * field to null.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily; progressUpdater and the blink code read the same field.
     */
    private void setTimeText(String time)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Marks the index current in this playlist, hands the playlist to the service and starts it
     * with a PLAY intent. Nothing is started when the adapter has no item at that index or the
     * service is not bound. trackTitleView is set to null so that updatePlaybackUi, which sets the
     * title only in that case, shows the service's text.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemIndex);

                startService(playIntent);
                trackTitleView = null;
                // After a lost connection the play intent is also used to bind again;
                // onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * When the service plays this playlist the request goes to the service; otherwise only the
     * local current index moves back and the list is redrawn, without starting playback.
     */
    private void playPrevTrack()
    {
        if (isServicePlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same split as playPrevTrack: the service advances its own playlist, otherwise the local
     * playlist moves forward with AdvanceReason.MANUAL and the list is redrawn.
     */
    private void playNextTrack()
    {
        if (isServicePlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play restarts the service on this playlist at its current index, or at 0 when
                // there is no playlist, and sends the player type with the intent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                playPrevTrack();
            }
            else if (viewId == R.id.next) {
                playNextTrack();
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
                switch (mode) {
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

    // True when the audio service is using this activity's playlist
    private boolean isServicePlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu only for a valid index. The header shows the track title, and
        // the track-info entry is added only when the item exists; the ringtone entry also
        // requires telephony.
        AudioItem audioItem = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_PLAYLIST_TRACK, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is examined, since one permission is requested at a time.
        // The track index comes from pendingPermissionType, and the pending state is cleared
        // afterwards whatever the outcome, including for codes passed on to the superclass.
        switch (requestCode) {
            case REQUEST_PLAYLIST_CLICK_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, TYPE_RINGTONE);
                }
                break;
            case REQUEST_PLAYLIST_CLICK_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PLAYLIST_CLICK_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Back from the stopped state, an expandable playlist is refreshed by its status: EXPANDED
        // restarts expansion, SAVED loads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio81520_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // If the refresh menu item does not exist yet, the progress is started once the options menu is created
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded, which keeps the refresh menu item; saved and
     * restored across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item and drops any request still waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter mInternalFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            mInternalFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mInternalFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            mInternalFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            mInternalFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");

            mInternalFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, mInternalFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter mInternalFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            mInternalFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");

            mInternalFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, mInternalFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter mInternalFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mInternalFilter.addAction("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mInternalFilter.addAction("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mInternalFilter.addAction("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mInternalFilter.addAction("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.ERROR");

            mInternalFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, mInternalFilter);
            }
        }

        // Covers a service that is still bound from before, whose connection callback will not run
        // again.
        updatePlaybackUi();
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the player's state in
     * the background, returning true when any entry changed so onPostExecute redraws the list. The
     * loops stop early once the task is cancelled, which onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio81520 radio;

        @Override
        protected Boolean doInBackground(Object[] params)
        {
            // Reconcile cached files
            boolean updated = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean online = NetworkState.isConnected();
                boolean allowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean sameAsService = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist, every item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = (sameAsService) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                                // A cached entry keeps its flag only if its file exists; the file
                                // is checked only while NetworkState reports a connection, so
                                // offline validFile stays false and the flag is cleared. A
                                // DOWNLOADED entry is flagged cached when its file exists,
                                // otherwise set back to NONE.
                                if (cacheItem.cached) {
                                    boolean validFile = false;
                                    if (online && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        validFile = new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!validFile) {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean prevFile = false;
                                    if (online && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        prevFile = new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (prevFile) {
                                        radio.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is downloadable and not live; a PLAYING or STREAMING state
                                // left on a row that is not the service's current item becomes
                                // STOPPED.
                                if (allowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsService || !isCurrent) {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (sameAsService && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    CacheItem.CacheState state = radio.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    radio.audioCacheService.setItemStatus(key, state);
                                    updated = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the cached files are checked
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (radio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean validFile = false;
                                    if (online && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        validFile = new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!validFile) {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean prevFile = false;
                                    if (online && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        prevFile = new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (prevFile) {
                                        radio.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Boolean updated)
        {
            // The list is redrawn only for a finished, uncancelled run that changed at least one
            // entry.
            if (!isCancelled() && updated) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist before unbinding
        if (playlistExpandable && !Radio81520_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Does nothing unless the service plays this playlist. For an active service the title is set
     * only when trackTitleView is null, the time shows the position with -1 as "0:00", and while
     * playing any pending progressUpdater is removed before one is posted, so updates do not
     * multiply.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isServicePlaylist()) {
            // The service is active and playing our playlist, display track info
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause swap: pause shows only when playing and the service plays this playlist; in
     * every other case play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean itemPlaying = isPlaying && isServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (itemPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (itemPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the time visible again, so stopping cannot leave it hidden in the middle of a blink.
     */
    private void stopTimeBlink()
    {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Puts the seek bar and the time text back to zero when playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (marshmallow), the write settings permission is granted by default
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection NewApi
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for the ringtone type only; each failure shows its own toast. On success the
     * item, playlist folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String typeText = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeText = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps type 1, 2 or 4 to the ringtone, notification or alarm string used in the error toasts;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeText = 0;
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                typeText = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                typeText = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                typeText = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeText);
    }

    /**
     * Null or empty messages are skipped, which is how the options menu changes modes without a
     * toast.
     */
    private void showToast(String message)
    {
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
     * Sets the mode on both the local playlist and the service's, which can be different objects,
     * and stores it as PLAYLIST_MODE in the shared preferences file with commit.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    /**
     * The service is told through setRepeatMode, the local playlist through its field, and the
     * mode is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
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
        showToast(message);
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on which: BUTTON_POSITIVE
     * means OK and anything else is a refusal; dismissing with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(Radio81520.this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The playlist travels to the manager through its static setCurrentPlaylist slot, not in the
     * intent; only the file name is sent as an extra.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.action.SAVE", null, this, Radio81520_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81520_playlist.json");
        Radio81520_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without tracks, carrying this screen's folder, modes
     * and id, then sends the resource array ids to expand from and asks for a save to the playlist
     * file afterwards. The refresh action shows progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void startPlaylistExpand()
    {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.action.EXPAND", null, context, Radio81520_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio81520/radio_playlist_406541_432666_81520";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio81520_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81520_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81520_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81520_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81520_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81520_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age; onCreate uses one
     * day or 0, onRestart one day. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.action.LOAD", null, this, Radio81520_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81520_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, and restores the scroll
     * position each time. A launch index plays when the service is stopped, or paused on another
     * playlist, and is consumed either way; otherwise track 0 plays under the same condition if
     * autoPlayPending is set.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81520));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Keeps the service's playlist position when the reloaded playlist replaces it
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service playlist neither matches the current one nor isSameAs the new one, the
        // service keeps it untouched. Otherwise the current index is carried over: from the
        // service playlist while it still points at the service's current item, else by item and
        // then by URI in the new list. The new list takes the service's player state and replaces
        // the service's playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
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
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyToolbarColors(int primaryColor)
    {
        // -1 means use the toolbar theme's text colour; when no toolbar theme exists the current
        // themeColor stays. The accent colour starts equal to it and is replaced by the theme's
        // accent when a theme exists.
        if (primaryColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            themeColor = primaryColor;
        }
        themeAccentColor = themeColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        // Only the play, pause and stop icons and the title and time texts are tinted, all with
        // themeColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Priority: the local playlist's mode, then the service's, then SEQUENTIAL; during onCreate
     * both are usually null, so a fresh build starts as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by saveListState in this activity's private preferences; 0 when nothing
            // was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is, e.g. for an empty list, plus
            // the playlist's player state name and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Preferences file shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE; list
        // position uses this activity's own preferences instead.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so a service playing something else
            // never changes these controls.
            if (!isServicePlaylist()) {
                return; // no need to update UI
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Each state maps onto the controls: Preparing shows the title and resets
                // progress, Playing restarts the update loop, Paused starts the blink, Stopped
                // resets progress and blanks a title other than no_track. The list is redrawn
                // afterwards so rows show the new state.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is blanked, unless the title is null or already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title as
                // it is.
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Refresh state
    private MenuItem refreshMenuItem; // = null

    /**
     * Requests playing track 0 once the playlist and the service are both ready; cleared when
     * consumed in onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces the current one
     * with the current repeat mode and the preferred shuffle mode, and is synced into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // warn is true when the service has no playlist or one that isSameAs the outgoing
                // list; in that case the new list is also assigned to the service directly after
                // the adapter refresh.
                boolean warn = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat and shuffle modes are read before playlist is replaced, so the user's
                // choices carry over to the new list.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio81520_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The freshly loaded list is written back to the playlist file straight away.
                    savePlaylist();
                    if (warn) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, the list is expanded from the resources
                // instead.
                startPlaylistExpand();
            }
            else if ("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean warn = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio81520_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (warn) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh action is collapsed even when the manager delivered no playlist.
                hideRefreshAction();
            }
            else if ("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING changes the screen, by collapsing the refresh action;
                    // other error statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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

    // Radio
    private boolean playlistExpandable;
}
