/*
 * Runs a radio playlist screen: it shows the station's tracks in a RecyclerView, drives playback
 * through a bound AudioService, and keeps the control bar in step with the service's local
 * broadcasts. The playlist is either built directly from four string-array resources in onCreate
 * or, when those arrays need expanding, requested from Radio166067_PlaylistManager, whose LOADED
 * and EXPANDED broadcasts hand back the list that is then shared with the service through
 * syncServicePlaylist. onStart binds the service and registers three receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so the receivers exist only between those two calls.
 * A long press on a row opens the context menu, which either fetches track info through managed
 * dialogs 3 and 2 or walks the write-settings and storage permission steps before asking
 * SetRingtoneService to set the track as a ringtone, notification or alarm sound.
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
 * Serves as its own click listener for the control bar and as the row-tap and context-menu
 * listener for PlaylistAdapter; refreshPlaylistAdapter passes this instance three times when it
 * builds the adapter, so all three callbacks land here.
 */
public class Radio166067
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Answers from the shared static themeHelper, queried with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lower-cases the fixed name and adds a suffix, so "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEventName() {
        String appName = "Radio";
        return appName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio166067_activity_title);
    }

    /**
     * Index into StationNames; -1 means unset, and onCreate swaps it for
     * StationNames.getDefaultIndex before anything reads it. The share paths pass it to
     * StationNames.getName to build the fallback "listening to" text.
     */
    int stationId = -1;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour taken from the toolbar swatch and painted onto the music_controls bar so
     * the bar matches the toolbar.
     */
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 leaves the control bar colour alone. The text colour is always forwarded,
     * and applyThemeColors treats -1 there as a request to read the colour from the toolbar theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, the values
     * the context menu uses as group ids and requestSaveAsPermission uses as request code; -1
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting on that permission answer, kept in a field because the
     * answer arrives later in onActivityResult or onRequestPermissionsResult; -1 means none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint for the control bar's icons and text, white with alpha 0xDF; applyThemeColors
     * overwrites it once a theme or swatch colour is known.
     */
    private int textColor = 0xdfffffff;
    private int secondaryTextColor = 0xdfffffff;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved across
     * recreation and compared with the no_track string to decide when a stopped player may blank
     * the title.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so both skip that work while it is null.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the description in dialog 2, saved and restored with instance state and
     * reapplied by onPrepareDialog; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Text for dialog 2, filled by showTrackInfo and copied into the views by onPrepareDialog.
     * Saving these in instance state lets a recreated activity show the same dialog without
     * fetching again; an empty or null value hides its section, except the title, which falls back
     * to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Set before showDialog(3), read by onPrepareDialog to
     * start the fetch, and cleared when the fetch ends or is cancelled. It is saved under
     * "GettingTrackInfo", so a recreated activity that finds it knows a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, held so that cancelling the progress dialog or destroying the
     * activity can cancel it; null when no fetch is running.
     */
    TrackInfoTask metadataLoader;
    /**
     * URI that isNewBadHtml compares against: when a live stream's URI equals it, dialog 3 shows
     * empty info instead of querying the stream. Saved under "LastBad7Html"; volatile so a write
     * on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded. Then the
     * playlist comes from the manager service by load or expand, is saved in onStop and is
     * refreshed in onRestart; when false it is built once in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available;
     * whichever of onServiceConnected or refreshPlaylistAdapter gets there first clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached refresh menu item; null until the options menu is built and whenever the refresh
     * action is removed, in which case the animation calls only record progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested while no menu item existed, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it to true for expandable
     * playlists and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; set by showTrackInfo, cleared by the dialog's
     * OK and cancel handlers, and saved so a restored dialog is refilled.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown by the adapter. It may be replaced by the service's own instance in
     * onServiceConnected and by the manager's result in PlaylistManagerReceiver, so other code
     * must read the field rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * serviceBound turns true once the connection reports in; serviceBinding marks a bindService
     * call in flight, and onStart binds only when both are false, so a second bind is not issued.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Bound playback service, taken from the binder in onServiceConnected and dropped in
     * onDestroy; callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Each receiver is non-null only while registered with localBroadcastManager, from onStart
     * until onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private PendingLoader pendingCacheAction;
    /**
     * Background cache reconciliation task, cancelled in onStop.
     */
    private CacheSyncTask pendingCacheTask;
    /**
     * Cache service, set by cacheConnection. The cache actions in the context menu call it
     * directly when present and otherwise start AudioCacheService with an equivalent intent;
     * CacheSyncTask needs it to do any work.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Gate the ringtone, notification and alarm entries of the track context menu; while false
     * those entries are not added, and the matching menu groups do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * shareAllowed gates the context menu's share entry; shareVisible decides whether the toolbar
     * share action stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Control bar buttons, looked up lazily and cached; play and pause are toggled so only one is
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared in onStop so it is looked up again after a restart; the Stopped broadcast looks it
     * up, while the other users skip it when null.
     */
    private SeekBar seekBar;
    /**
     * Cached track title view. playTrack and onStop null it on purpose, because updateNowPlayingUi
     * only pushes the service's now-playing text while this is null.
     */
    private TextView titleView;
    /**
     * Next visibility for the blinking time view; blinkTask flips it on every run.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; showTrackInfo
     * relies on it to touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none. It is read only on a fresh start
     * and reset to -1 after first use, so a track plays at most once per launch.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio166067_activity_title);

        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            // The stub must receive its layout before inflate(); once inflated it is replaced in
            // the hierarchy, so the findViewById lookups below find the radio control buttons.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not yet cached, the same lazy pattern
        // updatePlayPauseButtons uses; a missing button simply gets no listener.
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

        // The recycler is required: it is dereferenced without a null check here and in several
        // handlers. Fixed size lets it skip re-measuring itself when only row contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was still pending in the saved state; together with
        // showingTrackInfo it switches the playlist load below to a max age of 0.
        boolean restoredShowingTrackInfo = false;
        // -1 marks the station id as unset.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Keys read here must match those written in onSaveInstanceState; a renamed key silently
        // falls back to null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line into the title view; setTrackTitle also looks up and
            // caches titleView.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after rotation does not replay
        // AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is still loading or expanding from earlier, no second request is sent;
        // the result arrives later through PlaylistManagerReceiver, and only the spinner is
        // started here.
        if (Radio166067_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is computed so the refresh action can be
                // offered; on recreation the restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio166067_track_types,
                        R.array.Radio166067_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio166067_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // Otherwise the source is picked now: expandable lists are loaded from the saved JSON,
            // others are built synchronously from resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio166067_track_types,
                    R.array.Radio166067_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. A track-info dialog
                // that is showing or pending switches the limit to 0.
                long expireMsec = 24 * 60 * 60 * 1000;
                if (showingTrackInfo == true || restoredShowingTrackInfo == true) {
                    expireMsec = 0;
                }
                loadPlaylist(expireMsec);
            }
            else {
                // Builds the playlist in place from the files, titles, descriptions and types
                // arrays. On a fresh instance both playlist and audioService are still null here,
                // so getPlaylistMode yields SEQUENTIAL.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio166067/radio_playlist_406541_432666_166067";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Radio166067_track_files,
                        R.array.Radio166067_track_titles,
                        R.array.Radio166067_track_descriptions,
                        R.array.Radio166067_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                // The adapter is created at once, since no manager broadcast will deliver this
                // playlist later.
                refreshPlaylistAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded here and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to read the text colour from the toolbar theme, since no swatch
        // exists yet.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the platform calls this once per id and reuses the dialog, calling
     * onPrepareDialog before every show. Id 2 is the track-info dialog around trackInfoView; id 3
     * is the indeterminate progress dialog whose onPrepareDialog starts the fetch. Other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later save no longer
                            // marks the dialog as open.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return trackInfoDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the pending item.
                // removeDialog discards the dialog, so the next showDialog(3) builds a new one and
                // onPrepareDialog starts a new fetch. With no loader running the cancel does
                // nothing extra.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each show of a managed dialog. For 2 it copies the trackInfo fields into the
     * views; for 3 it starts a fetch for pendingTrack, so every showing of the progress dialog
     * triggers a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skips the refill when the flag is off or the view was never inflated, leaving
                // whatever text the dialog last had.
                if (showingTrackInfo == true && trackInfoView != null) {
                    TextView titleTextView;

                    titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // Null or empty titles show the track_has_no_title string, so the title
                        // row is never left blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View labelTextView;
                    View lineTextView;

                    // Each optional section, artist here and then album, year, stream status and
                    // description, has a heading, a divider line and a text view; all three become
                    // visible with a non-empty value and GONE otherwise, so empty sections take no
                    // space.
                    labelTextView = trackInfoView.findViewById(R.id.artist_heading);
                    lineTextView = trackInfoView.findViewById(R.id.artist_line);
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoArtist);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    labelTextView = trackInfoView.findViewById(R.id.album_heading);
                    lineTextView = trackInfoView.findViewById(R.id.album_line);
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoAlbum);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    labelTextView = trackInfoView.findViewById(R.id.year_heading);
                    lineTextView = trackInfoView.findViewById(R.id.year_line);
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoYear);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    labelTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoShoutcast);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }

                    labelTextView = trackInfoView.findViewById(R.id.description_heading);
                    lineTextView = trackInfoView.findViewById(R.id.description_line);
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.VISIBLE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoDescription);
                            titleTextView.setVisibility(View.VISIBLE);
                            // The saved description scroll offset is applied in a posted runnable,
                            // which runs after the pending layout so the text has its height when
                            // scrollTo runs.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.GONE);
                        }
                        if (titleTextView != null) {
                            titleTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for pendingTrack. Live streams are queried by URI unless the URI
            // equals lastBadHtml, in which case empty info is shown at once; other tracks go to
            // MetadataLoader as an asset file descriptor when isAsset() is true, or to
            // StreamInfoTask by URI otherwise.
            case 3:
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream() == true) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio166067$15(this, audioItem));
                            // The loader is stored before execute so that cancelling dialog 3 or
                            // onDestroy can stop it.
                            metadataLoader = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                            return;
                        } else {
                            // A URI equal to lastBadHtml skips the query; showTrackInfo with
                            // TrackInfo2.empty() fills only the title and description.
                            showTrackInfo(audioItem,
                                    TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrack = audioItem;
                        if (audioItem.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(new Radio166067$16(this, audioItem));
                            metadataLoader = loader;
                            try {
                                String filename = audioItem.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or
                                // empty folder opens the uri as given.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                loader.execute(fd);
                                return;
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch state is cleared
                                // first, so the next showDialog(3) starts clean, and follow-up
                                // work is posted to the handler.
                                e.printStackTrace();
                                metadataLoader = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio166067$17(this, audioItem));
                                }
                                return;
                            }
                        }
                        StreamInfoTask streamMetadataTrace = new StreamInfoTask(new Radio166067$16(this, audioItem));
                        metadataLoader = streamMetadataTrace;
                        streamMetadataTrace.execute(audioItem.uri);
                    }
                } else {
                    // No pending item means nothing to fetch; the follow-up work is posted to the
                    // handler instead of running inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Radio166067$18(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops pendingTrack and audioService, so this instance holds
        // no reference to them after destruction.
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Static, package-visible entry points that act on a given instance: this one reaches the
     * private showTrackInfo, the three below reset the fetch fields and the scroll offset.
     */
    static void showLiveTrackInfo(Radio166067 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio166067 radio) {
        radio.metadataLoader = null;
    }

    static void clearPendingTrackInfoItem(Radio166067 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio166067 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then does all view work in a runnable posted to handler,
     * which removes the progress dialog, fills the trackInfo fields and shows dialog 2. Artist,
     * album and year are always emptied here, so only title, stream status and description can
     * appear.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        metadataLoader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // Only the exact object returned by TrackInfo2.empty() counts as empty, since
                    // the test compares references. With real info the song is appended after a
                    // blank line: station "X" and song "Y" give "X", two line separators, then
                    // "Y".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Stream status forms one block with one fact per line: online or offline
                        // depending on a non-zero status, then current and unique listeners, peak,
                        // maximum and bitrate, each formatted by its string resource.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return point for the write-settings screen opened by requestWriteSettingsPermission with
        // request code 50. Only canWriteSettings matters, not the result code: when writing is now
        // allowed and a request is pending, the flow moves on to the storage permission; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveAsPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each entry carries the action as its group id and the track index as its item id, so
     * onContextItemSelected can recover both from the MenuItem. An invalid index or missing
     * playlist leaves the menu empty; the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex) == true) {
                AudioItem audioItem = null;

                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed == true && hasPhoneService() == true) {
                    contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundAllowed == true) {
                    contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundAllowed == true) {
                    contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed == true) {
                    contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu, with the item id as track index;
     * an id of -1 goes straight to the base class. Groups 1 to 3 need permission to write system
     * settings and then storage access. A known group that breaks out without acting still returns
     * true, so the base class never sees it; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // When system settings can already be written the flow goes straight to the
                // storage permission step; otherwise the write-settings prompt comes first. Both
                // paths remember the type and index in fields.
                if (ringtoneAllowed == true) {
                    if (canWriteSettings() == true) {
                        requestSaveAsPermission(1, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;

            case 2:
                if (notificationSoundAllowed == true) {
                    if (canWriteSettings() == true) {
                        requestSaveAsPermission(2, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;

            case 3:
                if (alarmSoundAllowed == true) {
                    if (canWriteSettings() == true) {
                        requestSaveAsPermission(3, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;

            case 4:
                // Shares the formatted title through a plain-text ACTION_SEND; a missing playlist
                // or item produces a toast instead of an intent.
                if (shareAllowed == true) {
                    int errorId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareStatus = formatNowPlayingText(audioItem);
                            // An empty text falls back to "listening to" plus the station name
                            // from stationId.
                            if (shareStatus.length() == 0) {
                                shareStatus = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareStatus);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;

            // Download-then-play: for a downloadable, non-live track it builds a PendingIntent
            // that starts AudioService on this track and hands it to the cache service along with
            // the download request. Each PendingIntent gets a fresh IdGenerator request code,
            // since two with the same request code and equal intents would resolve to one
            // PendingIntent and keep the first one's extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist connectionPlaylist = playlist;
                            String connectionTitle = audioItem.title;
                            Intent extraIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            extraIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                            extraIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if (connectionPlaylist != null) {
                                extraIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", connectionPlaylist.id);
                            }
                            extraIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio166067_PlaylistManager.getActionPrefix());
                            if (connectionTitle != null && connectionTitle.isEmpty() == false) {
                                extraIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", connectionTitle);
                            }
                            // Nested in the play intent is a second PendingIntent, built by
                            // Radio166067_PlaylistManager.createLoadIntent for the playlist JSON
                            // file.
                            Intent getIntent = Radio166067_PlaylistManager.createLoadIntent(this, "Radio166067_playlist.json");
                            extraIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), getIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, extraIntent, 0);
                            if (playIntent != null) {
                                // With the cache service bound it is called directly; otherwise an
                                // explicit DOWNLOAD intent with AUTOPLAY true carries the same
                                // play intent to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download only: the same checks as group 11 but with no play intent, and AUTOPLAY
            // false when the request goes by intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

            // Cancel works only through a bound cache service; without one the item falls through
            // and is still reported handled.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;

            // Both play groups start the track through playTrack.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop, groups 16 and 17, act only when the service holds this playlist and
            // the track is its current one; they send the service's own pause or stop action with
            // autoplay turned off.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = false;
                        boolean isCurrentTrack = false;
                        isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent resumeIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(resumeIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = false;
                        boolean isCurrentTrack = false;
                        isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Stops playback if the track is the current one, and resets the track's cached size
            // to 0 when the cache service is bound. The list redraws only when something changed,
            // and the item is reported handled either way.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = false;
                    boolean isCurrentTrack = false;
                    boolean stopped = false;
                    isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist == true) {
                        isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack == true) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            stopped = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            stopped = true;
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        stopped = true;
                    }
                    if (stopped == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                break;

            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The share action is pinned to the toolbar with an icon when shareVisible, else removed. The
     * refresh item is kept only when needRefreshAction and is cached for the spinner; a spinner
     * requested earlier through progressWhenReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible == true) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady == true) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, handled);
    }

    /**
     * Share, refresh and stop are handled here. The shuffle items never set handled, so they also
     * reach the base class; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                AudioItem audioItem;

                // While the service is active the text comes from its now-playing title, skipped
                // when it is the no_track placeholder, plus the URI for a remote item. Otherwise
                // the playlist's current item is formatted; an empty result falls back to the
                // station name.
                if (audioService != null && audioService.isActive() == true) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            trackTitle.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        audioItem = playlist.getCurrentItem();
                        nowPlayingText = formatNowPlayingText(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back to it when the expanded playlist is adopted.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist !=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // No jump is made; the item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles control-bar taps. Play, pause and stop do nothing until the service is bound; prev
     * and next go to the service when it holds this playlist, and otherwise only move this
     * playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Hands this playlist to the service and plays its current index; with no
                    // playlist the index stays 0.
                    int trackIndex = 0;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a confirming toast.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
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
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Stores the list position and current track whenever the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels cache reconciliation, unbinds the service and unregisters all three
        // receivers. titleView and seekBar are dropped so they are looked up again, and the
        // refresh spinner stops.
        super.onStop();

        if (playlistExpandable == true && Radio166067_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (pendingCacheTask != null) {
            pendingCacheTask.cancel(true);
            pendingCacheTask = null;
        }

        if(serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed by requestSaveAsPermission. A grant
        // sets the track at pendingTrackIndex as the matching sound; a denial does nothing.
        // Pending state is cleared afterwards for every request code, including ones forwarded to
        // the base class.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, coming back refreshes the ad and re-syncs with the manager's
        // status: EXPANDED triggers a new expansion, SAVED a reload no older than one day
        // (86,400,000 ms). Any other status leaves the playlist as it is.
        if (playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio166067_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long noOlderThanMsecs = 24 * 60 * 60 * 1000;
                loadPlaylist(noOlderThanMsecs);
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
        // Marks that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back. The description's scroll offset is read from the
        // live dialog view only while dialog 2 is showing; otherwise that key is not written and
        // onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read fresh on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds the playback service unless bound or binding; the bind intent carries the START
        // action and PLAYER_TYPE 3, the value this class also sets on audioService.playerType.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered for its local broadcasts only if it does not exist yet, so
        // repeated onStart calls do not register twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Does nothing while audioService is null, so on a first start the real refresh happens in
        // onServiceConnected.
        updateNowPlayingUi();
    }

    /**
     * Connects this activity to AudioService; onServiceDisconnected only clears serviceBound and
     * keeps the last service reference.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused player on this playlist restarts the blinking time display.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() == true && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Reconciles the two playlists: a service with no tracks gets this playlist without
            // autoplay; a service already holding the same playlist keeps its instance, which this
            // activity and the adapter adopt so both share one cursor and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending AutoPlayTrack plays now and is cleared, so refreshPlaylistAdapter does
                // not play it a second time; otherwise autoPlayPending starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When connected, the cache service is given its current file and a preload file for this
     * screen; a disconnect also drops any pending cache action.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio166067_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheAction = null;
        }
    };

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes are ignored, so -1 never reaches playTrack.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text survives into
        // onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible == true) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible == true) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the bound service's playlist isSameAs this one, whatever its playback state; false
     * when either is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
        }
        return isCurrentPlaylist;
    }

    /**
     * Refreshes the bar only when the service holds this playlist. The title is pushed only while
     * titleView is null, which is the state after onStop or playTrack. Position -1 shows 0:00, and
     * a playing service reschedules progressUpdater one second out after removing any pending run,
     * so only one update chain runs.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist() == true) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPositionMsecs = audioService.getPosition();
                if (seekPositionMsecs != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPositionMsecs));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResourceId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringResourceId);
    }

    /**
     * A colour of -1 means read the text colour from the toolbar theme; if no toolbar theme is set
     * the current textColor stays. secondaryTextColor becomes the theme's accent or, without a
     * theme, the text colour. The play, pause and stop icons are tinted with SRC_IN, which keeps
     * their shape and replaces their colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        }
        else {
            textColor = color;
        }
        secondaryTextColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * the player's state, off the main thread. activity must be set before execute. It returns
     * whether anything changed so onPostExecute redraws the list only then; isCancelled is checked
     * before each item so a cancel from onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio166067 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changesMade = false;

            // Without a playlist or a cache service nothing is done and false is returned.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                boolean netEnabled = NetworkState.isConnected();
                boolean cacheFile = NetworkState.isDownloadAllowed();

                boolean isCurrentPlaylist = false;
                boolean isCurrentTrack = false;
                AudioItem audioItem = null;
                // With the service bound the loop also updates play states; the else branch below
                // only checks cached files.
                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // For another playlist, AudioItem.empty() stands as the current item in
                        // the isSameAs checks below.
                        audioItem = AudioItem.empty();
                    }

                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        isCurrentTrack = false;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioFile = item.uri;
                            isCurrentTrack = item.isSameAs(audioItem);

                            if (activity.audioCacheService.hasItem(audioFile) == true) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
                                // A cached item keeps its flag only when the network is up and its
                                // file exists; offline, or with no file name or a missing file,
                                // the flag is cleared.
                                if (cacheItem.cached == true) {
                                    boolean clearFlag = true;
                                    if (!netEnabled) {
                                        clearFlag = false;
                                    }
                                    else {
                                        clearFlag = false;
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File mediaFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (mediaFile.exists()) {
                                                clearFlag = true;
                                            }
                                        }
                                    }
                                    if (!clearFlag) {
                                        activity.audioCacheService.setItemFlag(audioFile, false);
                                        changesMade = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean clearFlag = true;
                                    if (!netEnabled) {
                                        clearFlag = false;
                                    }
                                    else {
                                        clearFlag = false;
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File mediaFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (mediaFile.exists()) {
                                                clearFlag = true;
                                            }
                                        }
                                    }
                                    if (!clearFlag) {
                                        activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemFlag(audioFile, true);
                                    }
                                    changesMade = true;
                                }

                                // Queued items download when NetworkState allows it, skipping
                                // non-downloadable items and live streams. An entry still marked
                                // PLAYING or STREAMING that is not the service's current track
                                // becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheState == CacheItem.CacheState.QUEUED && cacheFile) {
                                    if (item.isDownloadable() == true) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // is.
                            if (isCurrentPlaylist == true && isCurrentTrack == true) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.STREAMING);
                                        changesMade = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.PLAYING);
                                        changesMade = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service bound: only the file checks run, with no play states.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioFile = item.uri;
                            if (activity.audioCacheService.hasItem(audioFile) == true) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
                                if (cacheItem.cached == true) {
                                    boolean clearFlag = true;
                                    if (!netEnabled) {
                                        clearFlag = false;
                                    }
                                    else {
                                        clearFlag = false;
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File mediaFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (mediaFile.exists()) {
                                                clearFlag = true;
                                            }
                                        }
                                    }
                                    if (!clearFlag) {
                                        activity.audioCacheService.setItemFlag(audioFile, false);
                                        changesMade = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean clearFlag = true;
                                    if (!netEnabled) {
                                        clearFlag = false;
                                    }
                                    else {
                                        clearFlag = false;
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File mediaFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (mediaFile.exists()) {
                                                clearFlag = true;
                                            }
                                        }
                                    }
                                    if (!clearFlag) {
                                        activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemFlag(audioFile, true);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            }
            return changesMade;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws the list when the task finished uncancelled and reported a change.
            boolean changesMade = (Boolean)result;
            if (!isCancelled() && changesMade) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the control bar and list, ignoring all of them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == true) {
                if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold an exact PlaybackState name, since valueOf accepts
                    // nothing else.
                    String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                    intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                        // Preparing shows the pause button and the service's title, stops the
                        // blink with the time visible, and resets the seek bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped looks up the seek bar if needed, resets it and the time, shows
                        // play, stops the blink, and blanks the title unless it already shows the
                        // no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null &&
                                    statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refreshes the bar, which also restarts progressUpdater, and
                        // stops the blink.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows play and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                    }
                    // Every state change redraws the list so the rows reflect the new player
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION is in milliseconds, defaulting to 0; the seek bar is moved
                    // only if it has been looked up.
                    if (seekBar != null) {
                        int currentPositionMsec = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPositionMsec);
                        setCurrentTimeText(TimeFormatter.format(currentPositionMsec));
                        return;
                    }
                    else {
                        int currentPositionMsec = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(currentPositionMsec));
                    }
                }
                else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A null or empty text shows no_track. With the service stopped and a title
                    // other than no_track already shown, the new text is replaced by an empty one.
                    String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                    return;
                }
                else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.
                    return;
                }
                else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                    // A non-null error message takes over the title line.
                    String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist while
     * keeping the current repeat and shuffle modes; NOT_LOADED falls back to expanding from
     * resources; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
            Playlist loadedPlaylist;
            boolean isCurrentPlaylist = false;

            if ("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service should follow when it holds
                // no playlist or the same playlist as the old one. The modes are also read from
                // the old playlist first, since the loaded one replaces it below.
                isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                currentMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                loadedPlaylist = Radio166067_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The service is synced, the adapter pointed at the new list and the list
                    // written back to the JSON file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (isCurrentPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist() == true) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED except that nothing is saved here, because the expand request
                // itself asked for a save after expanding. The spinner stops whether or not a
                // playlist came back.
                isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                currentMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                loadedPlaylist = Radio166067_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isCurrentPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING has
                // an effect.
                String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the track it is currently on when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already stored newPlaylist in the playlist field, so this asks
                // whether the service's list already matches the new one; if so only the player
                // state is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding some other playlist is left alone, and the method returns
                    // without handing over the new list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item equals the service's current item.
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by URI: if index 4 no longer holds the playing track, the track's
                    // position in the new list is used instead. A null current item gives -1.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // Only a valid index moves the cursor; -1 leaves the new list's own index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's playback state so the new list reports the same state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Each run flips the time view between VISIBLE and INVISIBLE; INVISIBLE keeps its space so the
     * control bar does not shift. BlinkController decides when it runs.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pushes the service's position to the seek bar and time text, then reposts itself one second
     * later while the service is playing, so the chain ends on its own once playback stops. It
     * posts on the seek bar when one exists and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPositionMsecs = audioService.getPosition();
                    if (seekPositionMsecs != -1) {
                        seekBar.setProgress(seekPositionMsecs);
                        setCurrentTimeText(TimeFormatter.format(seekPositionMsecs));
                    } else {
                        seekBar.setProgress(seekPositionMsecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPositionMsecs = audioService.getPosition();
                    if (seekPositionMsecs != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPositionMsecs));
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text inside the listening_to string. A title gets its non-empty album,
     * artist and year appended in that order, comma-separated in parentheses: title "T", album "A"
     * and year "Y" give "T (A, Y)", while a bare title stays "T". A remote item has its URI
     * appended after a space. With no title only the URI is used.
     */
    private String formatNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String descriptionPart = title + " (";
                    if (hasAlbum) {
                        descriptionPart += album;
                        if (hasArtist) {
                            descriptionPart += ", ";
                            descriptionPart += artist;
                        }
                        if (hasYear) {
                            descriptionPart += ", ";
                            descriptionPart += year;
                        }
                    }
                    else if (hasArtist) {
                        descriptionPart += artist;
                        if (hasYear) {
                            descriptionPart += ", ";
                            descriptionPart += year;
                        }
                    }
                    else if (hasYear) {
                        descriptionPart += year;
                    }
                    descriptionPart += ")";
                    title = descriptionPart;
                }

                nowPlayingText = title;
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                String audioFile = audioItem.uri;
                if (audioFile != null && audioFile.length() > 0) {
                    nowPlayingText += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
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
     * Second step of setting a sound. It records the type and index, then asks for storage write
     * permission if not granted, first through a rationale dialog when the system says one should
     * be shown. The request code is the type itself, 1 to 3, so onRequestPermissionsResult knows
     * which sound to set. With permission already granted the sound is set at once and the pending
     * state cleared.
     */
    private void requestSaveAsPermission(int ringtoneType, int audioIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = audioIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio166067.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Types other than 1, 2 and 3 set nothing but still clear the pending state.
        switch (ringtoneType) {
            case 1:
                setTrackAsSound(audioIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(audioIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, each with its own toast on failure: external storage mounted, a playlist, a valid
     * index and item, not a live stream, and for ringtones a phone radio. SetRingtoneService then
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                boolean isValidTrackIndex = playlist.isValidIndex(trackIndex);
                if (isValidTrackIndex) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        int stringId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this,
                                getString(stringId, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneService = hasPhoneService();
                        if (!hasPhoneService && soundType == RingtoneManager.TYPE_RINGTONE) {
                            int stringId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                    return;
                } else {
                    int stringId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }
            } else {
                int stringId = R.string.error_no_playlist;
                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            }
        } else {
            int stringId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this,
                    getString(stringId, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor even when no service is bound. The track is read from the adapter;
     * with it and a service, the playlist goes to the service and a play intent names the index.
     * titleView is nulled so updateNowPlayingUi rewrites the title; when not bound, a new bind is
     * started and onServiceConnected refreshes the bar.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter == null ? null : (AudioItem)adapter.getItem(trackIndex);

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Private preference file that stores the shuffle and repeat mode names under the keys
     * declared near the end of this class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to this playlist and to the service's, which may be a different object,
     * then stores its name with commit, which writes synchronously. A null or empty message shows
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService == null ?
                null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
                preferenceEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Prefers this playlist's mode, then the service's, and defaults to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode highestMode = null;

        if (highestMode == null) {
            if (playlist != null) {
                highestMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                highestMode = audioService.getShuffleMode();
            }
            else {
                highestMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return highestMode;
    }

    /**
     * The service gets the mode through its setter, this playlist directly, and the name is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                preferenceEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * First step for setting a sound when system settings are not writable. OK opens the system's
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; negative or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int audioIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = audioIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent card is treated as unmounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions report true without
     * checking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * False only when the TelephonyManager reports PHONE_TYPE_NONE; a missing manager is treated
     * as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasService = true;
            }
        }
        else {
            hasService = true;
        }
        return hasService;
    }

    /**
     * Null or empty messages are ignored; the single toast is created lazily and retargeted with
     * setText.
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

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI is never new, and with
     * lastBadHtml null every non-null URI is.
     */
    private boolean isNewBadHtml(String audioFile) {
        return (audioFile != null && audioFile.equals(lastBadHtml) == false);
    }

    /**
     * Key names inside getAudioPreferences' file; the stored values are enum names.
     */
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, to this activity's
     * private preferences, with the player state name and current index when a playlist exists.
     * Does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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

    /**
     * Scrolls back to the saved row, row 0 if nothing was saved; refreshPlaylistAdapter calls it
     * after every adapter change.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean needDelay = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needDelay = false;
        }
        progressWhenReady = needDelay;
    }

    /**
     * Collapses the spinner if shown and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist before the SAVE
     * intent starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.action.SAVE", null, this,
                Radio166067_PlaylistManager.class);
        saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio166067_playlist.json");
        Radio166067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the JSON file if it is no older than the given milliseconds.
     * PlaylistManagerReceiver adopts the list on LOADED and falls back to expandPlaylist on
     * NOT_LOADED.
     */
    private void loadPlaylist(long noOlderThanMsecs) {
        Intent saveIntent = new Intent("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.action.LOAD", null, this,
                Radio166067_PlaylistManager.class);
        saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio166067_playlist.json");
        saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", noOlderThanMsecs);
        startService(saveIntent);
    }

    /**
     * Publishes a playlist built with only this screen's fixed name and modes, without adding
     * tracks, then sends the four resource array ids and the file name so the manager can fill and
     * save it. Built with the application context; the spinner starts at once and stops on
     * EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio166067_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio166067/radio_playlist_406541_432666_166067";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio166067_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio166067_track_files);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio166067_track_titles);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio166067_track_descriptions);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio166067_track_types);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio166067_playlist.json");
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Autoplay runs only when the service is stopped, or paused on another
     * playlist, so a track already playing or paused from this list is not restarted.
     * autoPlayTrack is cleared even when it was not played.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio166067);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean nowPlayingUs = false;
            if (autoPlayTrack >= 0) {
                nowPlayingUs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !nowPlayingUs)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending == true) {
                nowPlayingUs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !nowPlayingUs)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Empty body with no super call, so the base class's handling of the user leaving is skipped.
     */
    @Override
    protected void onUserLeaveHint () {
    }
}
