/*
 * Runs a radio playlist screen. It builds, loads or expands a playlist of tracks, shows it in a
 * RecyclerView, and hands playback to a bound AudioService, while the play/pause/stop buttons, a
 * title line and a time readout mirror the service's state. onStart binds the service and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so most UI updates arrive through the service connection callback or
 * AudioServiceReceiver. Expandable playlists come back from Radio77444_PlaylistManager through
 * PlaylistManagerReceiver, which swaps in the new playlist, syncs it into the service and redraws
 * the list. Track details use a progress dialog (id 3) that runs a metadata task and then an info
 * dialog (id 2), and setting a ringtone, notification or alarm sound goes through write-settings
 * and storage permission steps that keep the request in pendingPermissionType and
 * pendingPermissionTrack.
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
 * Handles its own control buttons through onClick, and row taps and row context menus through the
 * two PlaylistAdapter callbacks it implements, so the adapter needs no other link back to the
 * activity.
 */
public class Radio77444
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One static helper shared by every instance of this screen; isParentReachable asks it whether
     * a parent screen can be reached, passing this activity and the string material.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It is replaced when the bound service already holds an equal
     * playlist and whenever the playlist manager delivers a loaded or expanded one, so no code
     * should keep a reference to it across those events.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A ringtone request kept while a permission prompt is open, with -1 meaning nothing is
     * pending. The type holds request codes 1, 2 or 3, and code 3 becomes ringtone type 4 before
     * setRingtone is called.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten in every onStart from PodcastPreferences, so this initial value only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so each new message replaces the text of the same
     * Toast instead of building a new one per message.
     */
    private Toast toast = null;

    /**
     * Both colours start at the same fixed ARGB value and are overwritten by applyToolbarColors,
     * which onCreate calls with -1 to take the theme's colours.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Set only by onToolbarSwatchReady when the swatch differs from -1, and then used as the
     * controls bar background.
     */
    private int toolbarSwatchColor;

    /**
     * audioServiceBound is true only between onServiceConnected and onStop or a disconnect;
     * audioServiceBinding stops onStart from calling bindService again while a bind it started is
     * still running.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Set by the cache service connection; onServiceDisconnected sets it back to false.
     */
    private boolean audioCacheBound;
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blink runnable on each tick, so the time readout alternates between hidden
     * and shown while playback is paused.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed, so posted work runs on that thread's looper;
     * dialog and track-info steps are posted here.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation seen in onCreate, read from the default display of the window manager.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is cleared
     * after one use so a later reconnect or list refresh does not play the track again.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true and no explicit index is set, the first track (index 0) is played once the service
     * and playlist are both ready.
     */
    private boolean autoPlayPending;
    private AudioService audioService;
    /**
     * Station index, -1 until onCreate fills in the default; share actions use its name when no
     * better text is available.
     */
    int stationId = -1;

    /**
     * Connection for AudioService. It attaches this screen's playlist to the service, redraws the
     * controls, and carries out any auto-play that was waiting for the binding.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the service itself comes from its
            // serviceReference, which can return null, hence the null checks below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            // Runs before the playlist is attached, so it only changes the UI when the service
            // already holds a playlist equal to this one.
            updatePlaybackUi();

            // On reconnect to a session of this playlist that is paused, the time readout starts
            // blinking again, just as a Paused broadcast would make it.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Attach the audio state to the UI
            if (playlist != null && audioService != null) {
                // An empty service playlist is replaced by this one without starting playback. If
                // the service holds an equal playlist, the activity adopts the service's instance
                // so both share the current index and state, and the adapter is pointed at it. A
                // different non-empty service playlist is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit index from the intent takes priority over autoPlayPending; for
                // example AutoPlayTrack 2 plays track 2 once, then both markers are cleared. This
                // step runs only when both the playlist and the service are present.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Connection for the cache service; once connected it sets the current cache file name and
     * asks the service to preload a second named file.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77444_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // Drops the pending loader together with the bound flag when the cache service goes
            // away.
            audioCacheRef = null;
        }
    };

    private PendingLoader audioCacheRef;
    /**
     * The runnable passed to BlinkController flips the time view's visibility on each call; with
     * no time view it does nothing, and timeBlinkOn keeps its value.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refresh menu item, non-null only while the options menu keeps the refresh action; the
     * progress indicator expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist resources describe an expandable playlist; onStop, onRestart and
     * onCreate use it to choose between manager-driven loading and the static playlist.
     */
    private boolean playlistExpandable;
    private PlaylistCacheTask metadataTask;
    /**
     * Remembers a request to show progress made before the options menu existed;
     * onCreateOptionsMenu starts the indicator when this is set.
     */
    private boolean startProgressWhenReady;

    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog (id 2); setTrackInfo fills them and they are saved and
     * restored through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; it is saved as a Parcelable so a recreated activity
     * still knows which track was being looked up.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task for the details dialog; cancelling dialog 3 or destroying the activity
     * cancels it and sets it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a read on any thread sees the latest write. isNewBadHtml compares
     * stream uris against it to choose between a fetch and an empty result.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen; both dialog buttons and cancelling set it
     * back to false, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set when the activity hands back a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Updates the seek bar and time readout from the service position and reposts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself after a pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // Without a seek bar the loop still updates the time text and reposts on the
                    // time view instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }

    };

    /**
     * Analytics type and title are fixed for this screen; the title comes from the same string
     * resource as the toolbar title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.zalrabex.music90s.radio.R.string.Radio77444_activity_title);
    }

    /**
     * Builds share text from an item. Album, artist and year follow the title in brackets, joined
     * by a comma and a space; for example title Song, album A and year 1995 give Song (A, 1995). A
     * remote item also gets a space and its uri. With no title the uri alone is used, or an empty
     * string, and the result fills the listening_to format.
     */
    private String getListeningToText(AudioItem item) {
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets are added only when at least one of album, artist or year is
                // non-empty; with none, the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Only the titled branch appends the uri, because an untitled item already uses
                // its uri as the whole text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                String filePath = item.uri;
                if (filePath != null && filePath.length() > 0) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
            return getString(com.zalrabex.music90s.radio.R.string.listening_to, title);
        }
        else {
            return getString(com.zalrabex.music90s.radio.R.string.listening_to, "");
        }
    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including the request code 3, throws IllegalArgumentException, so callers must
     * convert request codes before calling.
     */
    private String getRingtoneTypeName(int type) {
        int titleId;
        switch (type) {
            case 1:
                titleId = com.zalrabex.music90s.radio.R.string.ringtone;
                break;
            case 2:
                titleId = com.zalrabex.music90s.radio.R.string.notification_sound;
                break;
            case 4:
                titleId = com.zalrabex.music90s.radio.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Lower-cases the word Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen is reachable, passing the string
        // material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means no swatch colour, so the controls bar keeps its background; the text
     * colour is always passed on, and applyToolbarColors treats -1 as a request for the theme's
     * text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout v = (LinearLayout)findViewById(com.zalrabex.music90s.radio.R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        // The whole screen comes from the audio_main layout, which must contain the recycler, the
        // music_controls stub and the ad layout that onCreate looks up.
        setContentView(com.zalrabex.music90s.radio.R.layout.audio_main);
    }

    /**
     * Saves everything onCreate reads back: the pending item, the last bad uri, dialog state, the
     * five track-info texts, the progress and refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when present; onCreate treats its presence as a reason
        // to force a fresh playlist load.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Only delegates to the superclass; all the values saved above are read back in onCreate
     * instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls and list, restores saved state, picks how the playlist is obtained,
     * then loads the ad and applies toolbar colours; binding the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed in onStart to register the three receivers and in onStop to unregister them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.zalrabex.music90s.radio.R.string.Radio77444_activity_title);

        // inflate the play, pause, stop buttons
        ViewStub musicViewStub = (ViewStub) findViewById(com.zalrabex.music90s.radio.R.id.music_controls);
        // Inflates the control buttons into the stub. Passing NO_ID to setInflatedId leaves the
        // inflated view with the id from its own layout.
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(com.zalrabex.music90s.radio.R.layout.radio_controls);
            musicViewStub.setInflatedId(View.NO_ID);
            View view = musicViewStub.inflate();
            if (view == null) {
                musicViewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and uses this activity as its
        // listener, so onClick dispatches on view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.zalrabex.music90s.radio.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.zalrabex.music90s.radio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.zalrabex.music90s.radio.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must provide the recycler view, since it is used here without a null check;
        // fixed size is declared because item changes are not expected to resize the list.
        recyclerView = (RecyclerView)findViewById(com.zalrabex.music90s.radio.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the default station index is used, because stationId starts at -1 in every new
        // instance.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Becomes true when a details fetch was pending at save time; together with
        // showingTrackInfo it forces a load with maximum age 0.
        boolean needRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written straight into the title view so the line does
            // not appear blank after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play index is read only on a fresh launch; after recreation, for example on
        // rotation, the saved state is used and the track is not started again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Three paths. The manager is idle and the playlist expandable: load the saved copy. The
        // manager is idle and the playlist not expandable: build the playlist from resources now.
        // The manager is busy: wait for its broadcast, showing progress while it expands.
        if (!Radio77444_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.zalrabex.music90s.radio.R.array.Radio77444_track_types,
                    com.zalrabex.music90s.radio.R.array.Radio77444_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When a details dialog was showing or pending, maxAge is 0 instead of 86400000 ms
                // (24 hours), and it is passed to the manager as MAX_AGE_MILLISECS.
                loadSavedPlaylist(showingTrackInfo || needRefresh ? 0L : 86400000L);
            }
            else {
                // Builds a fixed playlist from the parallel resource arrays of files, titles,
                // descriptions and types, all read by the same index.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77444/radio_playlist_406541_432666_77444";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        com.zalrabex.music90s.radio.R.array.Radio77444_track_files,
                        com.zalrabex.music90s.radio.R.array.Radio77444_track_titles,
                        com.zalrabex.music90s.radio.R.array.Radio77444_track_descriptions,
                        com.zalrabex.music90s.radio.R.array.Radio77444_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // At this point in onCreate both playlist and audioService are still null, so
                // getShuffleMode yields SEQUENTIAL.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // Creates the adapter for the new playlist and restores the saved scroll position.
                refreshPlaylistView();
            }
        }
        else {
            // the playlist manager may still be loading or expanding the playlist
            if (savedInstanceState == null) {
                // Chained assignment: on a fresh launch both playlistExpandable and
                // needRefreshAction take the resource check's result; after recreation the saved
                // values stay.
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this,
                                com.zalrabex.music90s.radio.R.array.Radio77444_track_types,
                                com.zalrabex.music90s.radio.R.array.Radio77444_track_files);
            }

            // The options menu does not exist yet, so refreshMenuItem is null and
            // startProgressIndicator only sets startProgressWhenReady, which onCreateOptionsMenu
            // later acts on.
            if (Radio77444_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.zalrabex.music90s.radio.R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Reads the default display from the window manager and stores its rotation when a display
        // is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * With -1 the text colour comes from the toolbar theme when it resolves; otherwise the
     * previous value stays. Any other value is used as given. The accent colour starts as the text
     * colour and takes the theme's accent when the theme resolves.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, com.zalrabex.music90s.radio.R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            toolbarTextColor = color;
        }

        toolbarAccentColor = toolbarTextColor;

        int theme = ThemeUtils.getThemeResId(this, com.zalrabex.music90s.radio.R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their opaque shapes take the
        // text colour; the title and time texts are recoloured too.
        ImageView icon = (ImageView) findViewById(com.zalrabex.music90s.radio.R.id.play);
        if (icon != null) {
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(com.zalrabex.music90s.radio.R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(com.zalrabex.music90s.radio.R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }

        text = (TextView) findViewById(com.zalrabex.music90s.radio.R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }

        icon = (ImageView) findViewById(com.zalrabex.music90s.radio.R.id.stop);
        if (icon != null) {
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The body is empty and super is not called, so the superclass's version of this callback does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service if neither bound nor binding, and registers the receivers that
     * onStop removed; each step is guarded so repeated calls do not double-register.
     */
    @Override
    public void onStart() {
        super.onStart();

        // fetch player type
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates the
        // service if it is not running, and the result arrives in audioServiceConnection.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioServiceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The service-state receiver listens for five actions: state, now-playing text,
            // position, track changes and errors.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            // The IntentFilter category test requires every category of an incoming intent to be
            // in the filter, so adding DEFAULT lets broadcasts carrying it match; intents with no
            // categories match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this can show state from the
        // earlier reference before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Saves the expandable playlist, cancels the metadata task, unbinds the service, unregisters
     * all three receivers and drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so a save here does
        // not overlap the manager's own work.
        if (playlistExpandable && !Radio77444_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Both flags are reset only after an actual unbind, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Dropping the cached views makes setTrackTitle and the Stopped handler look them up
        // afresh; updatePlaybackUi uses the null title view as its signal to rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears startProgressWhenReady so a later menu creation
        // does not restart it.
        stopProgressIndicator();
    }

    /**
     * Only expandable playlists react. An EXPANDED manager status expands again, and SAVED reloads
     * the saved file if it is younger than 86400000 ms; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77444_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the list position, player state and current track, and clears the retain flag set by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any details task and drops the pending item so no result is shown against a dead
     * activity, then drops the service reference before super runs.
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
     * After a delayed ad load the content ad is requested again into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(com.zalrabex.music90s.radio.R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Records that an instance is being retained before delegating; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: id 2 shows track info, id 3 is the cancellable progress dialog while info
     * is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The info view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(com.zalrabex.music90s.radio.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.zalrabex.music90s.radio.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing through OK or cancelling clears showingTrackInfo, so the
                                // dialog is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                // Indeterminate progress, since the fetch reports no progress; the task is started
                // in onPrepareDialog, not here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.zalrabex.music90s.radio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only when a task exists: the task is cancelled, the
                        // pending item cleared, and the managed dialog discarded with
                        // removeDialog(3).
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the title and shows each other
     * section only when its text is non-empty; for id 3 it starts the fetch that will later open
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or null title falls back to the track_has_no_title string, so the title
                // line is always filled.
                TextView titleText = (TextView) trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(com.zalrabex.music90s.radio.R.string.track_has_no_title));
                }

                // setTrackInfo sets artist, album and year to empty strings, so after it runs
                // these three sections take the GONE branch.
                View artistHeading = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View albumHeading = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View yearHeading = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View shoutcastHeading = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.shoutcast_text);
                // The status block built by setTrackInfo is empty when no real result came back,
                // which hides this whole section.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View descriptionHeading = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.description_text);
                // Description comes from the item itself, so it can show even when no other
                // metadata was found.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out; it
                        // applies the offset saved in onSaveInstanceState, or 0 after
                        // showTrackInfo reset it.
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
        }
        else if (id == 3) {
            // The fetch depends on pendingTrackItem, set by the context menu or restored from the
            // saved state.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams go through StreamInfoTask2 unless their uri equals lastBadHtml;
                // in that case the dialog opens at once with an empty result.
                if (item.type.isLiveStream()) {
                    // A null uri also fails isNewBadHtml and falls through to the empty result.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        // The task is kept in trackInfoTask so cancelling dialog 3 or destroying
                        // the activity can cancel it.
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Radio77444$15(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // An empty result gives the item title alone and an empty status text, as
                    // setTrackInfo shows.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.pendingTrackItem = item;
                // Asset paths get the playlist folder as prefix: folder music and uri a.mp3 give
                // music/a.mp3, while a null or empty folder leaves a.mp3.
                if (item.isAsset()) {
                    MetadataLoader assetTask = new MetadataLoader(new Radio77444$16(this, item));
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor; the catch below then clears the task and the pending item.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        // With no readable asset the remaining work is posted to uiHandler instead
                        // of running inside onPrepareDialog.
                        if (uiHandler != null) {
                            // show what is known about the track without tags
                            uiHandler.post(new Radio77444$17(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets use StreamInfoTask with the uri
                // and the same callback type as assets.
                StreamInfoTask urlTask = new StreamInfoTask(new Radio77444$16(this, item));
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // When there is no item to fetch, for example after a cancel cleared it, the remaining
            // work is posted to uiHandler.
            if (uiHandler != null) {
                uiHandler.post(new Radio77444$18(this));
            }
        }
    }

    /**
     * Adds nothing of its own; the result is whatever the superclass returns.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;
        return handled | super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps or removes the share action and the refresh action, then finishes through the
     * superclass's three-argument menu method.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.zalrabex.music90s.radio.R.menu.radio_list_options_menu, menu);

        // With showShareAction the share item is always shown in the app bar with a share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.zalrabex.music90s.radio.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.zalrabex.music90s.radio.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.zalrabex.music90s.radio.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.zalrabex.music90s.radio.R.id.refresh);
            // Now that refreshMenuItem may exist, a progress request remembered earlier is
            // started; if findItem returned null the flag stays set.
            if (startProgressWhenReady) {
                startProgressIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.zalrabex.music90s.radio.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // Repeat choices are handled only when a playlist exists; with none they fall through
            // to the superclass.
            case com.zalrabex.music90s.radio.R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case com.zalrabex.music90s.radio.R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case com.zalrabex.music90s.radio.R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            // Shuffle choices change the mode but leave handled false, so the superclass also
            // receives the item.
            case com.zalrabex.music90s.radio.R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case com.zalrabex.music90s.radio.R.id.shuffle_mode_off: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Only shows the no_current_track message; no scrolling happens.
            case com.zalrabex.music90s.radio.R.id.goto_current_track: {
                handled = true;

                Toast.makeText(this, com.zalrabex.music90s.radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the list position first so the expanded playlist can reopen at the same row,
            // then asks the manager to expand, which starts the spinner.
            case com.zalrabex.music90s.radio.R.id.refresh: {
                handled = true;

                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Stopping goes through a service intent with the stop action rather than a direct
            // call, and needs a connected service.
            case com.zalrabex.music90s.radio.R.id.stop: {
                handled = true;

                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }

                break;
            }

            // Share text order: an active service's now-playing text (unless it is no_track) plus
            // the uri for remote tracks; otherwise the playlist's current item; otherwise the
            // station name.
            case com.zalrabex.music90s.radio.R.id.share: {
                handled = true;
                String listeningTo = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(this.getString(com.zalrabex.music90s.radio.R.string.no_track))) {
                            listeningTo = getString(com.zalrabex.music90s.radio.R.string.listening_to, title);
                        }
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += track.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = getListeningToText(currentItem);
                }

                // Falls back to the station name when the text is still empty, for example when
                // nothing is playing and no track is current.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(com.zalrabex.music90s.radio.R.string.listening_to, StationNames.getName(this, stationId));
                }

                // A plain-text SEND intent with the text as EXTRA_TEXT, started directly.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            }
        }

        if (handled) {
            return true;
        }

        // Unhandled items, including the shuffle choices, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on view id across the control buttons and indicators; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service even when it was playing another one, and starts
        // the current index, or 0 when there is no playlist.
        if (id == com.zalrabex.music90s.radio.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(audioServiceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == com.zalrabex.music90s.radio.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == com.zalrabex.music90s.radio.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == com.zalrabex.music90s.radio.R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Without a playlist there is nothing to move through, so the user is told
                // instead.
                Toast.makeText(this, com.zalrabex.music90s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.zalrabex.music90s.radio.R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.zalrabex.music90s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.zalrabex.music90s.radio.R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each with
            // its own message.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.zalrabex.music90s.radio.R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.zalrabex.music90s.radio.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == com.zalrabex.music90s.radio.R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message at each step.
            Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.zalrabex.music90s.radio.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.zalrabex.music90s.radio.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.zalrabex.music90s.radio.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtone type 1; only then is SetRingtoneService started with the item, the
     * playlist folder and the type (1, 2 or 4).
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(com.zalrabex.music90s.radio.R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, com.zalrabex.music90s.radio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, com.zalrabex.music90s.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.zalrabex.music90s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(com.zalrabex.music90s.radio.R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null telephony manager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED, so read-only or removed storage
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the text before touching the view so it can be saved and restored even when the title
     * view is not there.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.zalrabex.music90s.radio.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time view once and caches it; the blink runnable and the progress loop also use
     * this cached field.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.zalrabex.music90s.radio.R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Pause is visible only when playing and the service holds this playlist; in every other case
     * play is visible. For example, playing a different playlist shows play.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = false;
        if (isPlaying) {
            isPlayingThisPlaylist = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.zalrabex.music90s.radio.R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.zalrabex.music90s.radio.R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service's playlist is this one. The title is rewritten only when the
     * title view is not cached, which onStop and playTrack arrange.
     */
    private void updatePlaybackUi() {
        if (audioService != null &&  isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing pending callbacks first keeps a single progress loop running,
                        // which starts after 1000 ms.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the current index, then plays only if the adapter returns an item and the service is
     * present; otherwise just the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, not the playlist, so a missing adapter means
            // nothing is played.
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                startService(audioServiceIntent);

                // Clearing the title view makes updatePlaybackUi write the new track's title.
                trackTitleView = null;
                // When not bound, the play intent is also used to bind, and the connection
                // callback redraws the UI.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(audioServiceIntent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service and a non-empty path, and checks whether the file at the
     * service's path for that name exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Ignores null or empty messages; otherwise reuses one Toast and changes its text.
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
     * Background pass that reconciles cache entries with files on storage and with the player's
     * state; it returns whether anything changed, and onPostExecute redraws the list when it did
     * and the task was not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The task reads the activity's playlist and services through this field, so it must be
         * set before execute.
         */
        Radio77444 activity;
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiAllowed = NetworkState.isConnected();
                boolean networkConnected = NetworkState.isDownloadAllowed();

                // update the cache items relative to the current player state
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is the service's item when the service holds this playlist,
                    // else AudioItem.empty(), which the isSameAs comparisons below use.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops between items when cancelled, so a partial pass can return true with
                    // only some entries updated.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    // this is marked as cached on storage
                                    boolean cachedOnCard =
                                            wifiAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cachedOnCard) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedOnCard =
                                            wifiAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (cachedOnCard) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when networkConnected is
                                // true, and never for live streams or items that are not
                                // downloadable.
                                if (networkConnected && state == CacheItem.CacheState.QUEUED) {
                                    // download queued items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // stop marking items as playing/streaming that are no longer current
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current item's state: playing and streaming gives STREAMING,
                            // playing alone PLAYING, paused PAUSED; any other player state leaves
                            // the entry unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                if (cacheState != CacheItem.CacheState.NONE) {
                                    activity.audioCacheService.setItemStatus(fromUri, cacheState);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // make sure the stored cache flags match the files that are actually there
                    int count = activity.playlist.size();
                    // Without a service only the cached flags are checked; play states are left as
                    // they are.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    // this is marked as cached on storage
                                    boolean cachedOnCard =
                                            wifiAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cachedOnCard) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedOnCard =
                                            wifiAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (cachedOnCard) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled, something changed and the recycler
            // still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // update the list view to match the changed item
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no cleanup here; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected void onCancelled() {
        }

    }

    /**
     * True whenever the service's playlist isSameAs this one, whether playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved JSON file with the given maximum age; the receiver below
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadSavedPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.action.LOAD", null, this, Radio77444_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77444_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static slot, so setCurrentPlaylist must run before
     * the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.action.SAVE", null, this, Radio77444_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77444_playlist.json");
        Radio77444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present the spinner expands at once; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears the remembered request.
     */
    private void stopProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts a playlist shell with path, modes and owner class in the manager's slot, sends the
     * resource ids and file name, and asks for a save after expanding. It uses the application
     * context, and PLAYLIST_EXPANDED or ERROR_EXPANDING stops the spinner it starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77444_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77444/radio_playlist_406541_432666_77444";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio77444_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", com.zalrabex.music90s.radio.R.array.Radio77444_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", com.zalrabex.music90s.radio.R.array.Radio77444_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.zalrabex.music90s.radio.R.array.Radio77444_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.zalrabex.music90s.radio.R.array.Radio77444_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77444_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgressIndicator();
    }

    /**
     * Clears the task and pending item at once, then on the UI handler closes the progress dialog,
     * fills the fields, resets the scroll and shows dialog 2; showingTrackInfo must be set before
     * showDialog because onPrepareDialog checks it.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that let other classes in the package reach this activity's track-info
     * method and fields.
     */
    static void showLiveTrackInfo(Radio77444 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77444 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77444 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio77444 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * With a real result, the title becomes the item title, a blank line, and the song title. For
     * example, "Radio" and "Song" give "Radio" + lineEnd + lineEnd + "Song"; an empty song title
     * leaves just "Radio". The status block then has five lines: online or offline (any non-zero
     * status is online), current and unique listeners, peak, max and bitrate.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        // The != test is a reference check against the object that empty() returns.
        if (result != null && result != TrackInfo2.empty()) {
            String lineEnd = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + lineEnd + lineEnd + result.getSongTitle() : item.title;

            int status = result.status != 0 ? com.zalrabex.music90s.radio.R.string.metadata_status_online : com.zalrabex.music90s.radio.R.string.metadata_status_offline;
            trackInfoShoutcast =
                    getString(status) + lineEnd +
                            getString(com.zalrabex.music90s.radio.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnd +
                            getString(com.zalrabex.music90s.radio.R.string.metadata_peak_listeners, result.peakListeners) + lineEnd +
                            getString(com.zalrabex.music90s.radio.R.string.metadata_max_listeners, result.maxListeners) + lineEnd +
                            getString(com.zalrabex.music90s.radio.R.string.metadata_bitrate, result.bitrate);

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here; only the description comes from the
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener handles OK and Cancel, so it must switch on which; back or touching
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the mode on both the local and the service playlist, then stores its enum name under
     * PLAYLIST_MODE; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, then stores its enum name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat settings, private to the app.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: the local playlist's mode, then the service's, then SEQUENTIAL; the stored preference
     * is not read here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Moves the service onto a new playlist while keeping its current track. If the service
     * playlist matches neither the current nor the new one, it returns without handing over; a
     * null service playlist goes straight to setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The receiver assigns playlist before calling, so in that case matches(playlist)
                // and isSameAs(newPlaylist) test the same object.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service index is kept when it still holds the playing item. Otherwise
                    // the item is searched: service index -1 with the item at 5 in the new
                    // playlist gives 5; failing that, its uri is searched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                // if couldn't find the track then search for file path match
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, including when
                // it already matched.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. When missing, it shows a rationale dialog or asks at once,
     * using the type as request code; when granted, it sets the sound now and clears the pending
     * request.
     */
    private void setRingtoneWhenPermitted(int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.zalrabex.music90s.radio.R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio77444.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // fire the permission dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // request type 3 sets the alarm sound (ringtone type 4)
            switch (type) {
                case 1: {
                    setRingtone(trackIndex, 1);
                    break;
                }

                case 2: {
                    setRingtone(trackIndex, 2);
                    break;
                }

                case 3: {
                    setRingtone(trackIndex, 4);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private boolean canWriteSettings() {
        // Write-settings access is checked only on API 23 and later; earlier versions are treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Keeps the request and, after confirmation, opens the system write-settings page for this
     * package with request code 50; onActivityResult checks again.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        String message = getString(com.zalrabex.music90s.radio.R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Access is checked again rather than trusting resultCode; when granted with both
                // pending values set, the storage permission step follows.
                boolean granted = canWriteSettings();
                if (granted) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWhenPermitted(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 set the ringtone, notification or alarm sound (type 4) when the first
     * result is granted; empty result arrays do nothing. Pending values are cleared afterwards for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (-1 becomes 0) and, with a playlist, its player state name
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
    }

    /**
     * Creates the adapter once and afterwards swaps its playlist, restores the scroll, and carries
     * out auto-play when the service is present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.zalrabex.music90s.radio.R.layout.audio_list_row_radio77444));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean isPlayingThisPlaylist;
            boolean wasPlayingPrevious = false;
            if (autoPlayTrackIndex >= 0) {
                if (playlist != null && audioService != null) {
                    isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Auto-play runs only when the service is stopped, or paused on another
                    // playlist; a paused session of this playlist is left alone. The index is
                    // cleared either way.
                    wasPlayingPrevious = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
                }

                if (wasPlayingPrevious) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                if (playlist != null && audioService != null) {
                    isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    wasPlayingPrevious = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
                }

                if (wasPlayingPrevious) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onTrackClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }

        playTrack(itemPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id the row position. With the initial field
     * values only the track-info and share entries are added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, com.zalrabex.music90s.radio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.zalrabex.music90s.radio.R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, Menu.NONE, com.zalrabex.music90s.radio.R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, Menu.NONE, com.zalrabex.music90s.radio.R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, Menu.NONE, com.zalrabex.music90s.radio.R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, Menu.NONE, com.zalrabex.music90s.radio.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index, and -1 goes to the superclass; group 6 stores the item and
     * shows dialog 3, whose prepare step starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean cacheChanged = false;
        switch (groupId) {
            // Groups 1 to 3 first need write-settings access, then storage permission, each using
            // the group id as request type.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Shares the listening text of the chosen row, falling back to the station name when
            // it is empty.
            case 4:
                if (showShareMenu) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(com.zalrabex.music90s.radio.R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, com.zalrabex.music90s.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.zalrabex.music90s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download then play: a pending intent carries the play action, track index, player
            // type, playlist id, manager prefix, title and a nested pending intent to load the
            // saved playlist. Each pending intent takes a new request code from IdGenerator, so
            // ones differing only in extras are not merged.
            case 11: {
                // download and play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String itemName = audioItem.title;
                        Intent restoreIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                        restoreIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                        restoreIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            restoreIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        restoreIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77444_PlaylistManager.getActionPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            restoreIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", itemName);
                        }

                        Intent loadPlaylistIntent =
                                Radio77444_PlaylistManager.createLoadIntent(
                                        this, "Radio77444_playlist.json");
                        restoreIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                        PendingIntent restorePendingIntent =
                                PendingIntent.getService(this, requestCode, restoreIntent, 0);

                        if (restorePendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the pending intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, restorePendingIntent);
                            } else {
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", restorePendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.zalrabex.music90s.radio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download only: the same two routes as above, with AUTOPLAY false and no
                        // pending intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service plays this playlist at that exact row.
            case 16: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case 18: {
                // Stops playback when the row is the current one, sets the cache size of its uri
                // to 0, and redraws the list when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }

                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        cacheChanged = true;
                    }

                    if (cacheChanged) {
                        // update the list view to match the changed item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deleting uses the bound service when present, otherwise a DELETE intent
                        // with the uri.
                        if (audioCacheService == null) {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the superclass; every other group returns true even when its
            // menu flag is off.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(com.zalrabex.music90s.radio.R.array.activity_000_classes);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Ignores every broadcast unless the service's playlist is this one, then updates the title,
     * time, buttons and blinking for state, position, text and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of an AudioService.PlaybackState
                // constant. Enum.valueOf throws NullPointerException when the extra is missing and
                // IllegalArgumentException when the name is unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, stops blinking and resets the position to 0:00 while
                    // the title takes the service's text.
                    case Preparing: {
                        if (audioService != null) {
                            String titleText = audioService.getNowPlayingText();
                            setTrackTitle(titleText);
                        }
                        updateControlButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // updatePlaybackUi restarts the progress loop, and blinking stops with the
                    // time kept visible.
                    case Playing: {
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows play and starts blinking the time readout.
                    case Paused: {
                        updateControlButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // The seek bar is looked up only here when missing, then reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.zalrabex.music90s.radio.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // clear the title unless it is just showing the no_track string
                        if (statusText != null && !statusText.equals(getString(com.zalrabex.music90s.radio.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so row indicators match the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; it moves the seek bar when there is one and
                // always updates the time.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Once stopped, new text is replaced by an empty
                // string unless the title shows no_track, so a late update does not bring back a
                // title after stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.zalrabex.music90s.radio.R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(com.zalrabex.music90s.radio.R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line.
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the manager's results: loaded or expanded playlists replace the current one, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when a connected service has no playlist or one
                // equal to the old playlist.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist keeps the current repeat mode and takes the current shuffle mode,
                // whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes from the manager's static slot rather than from the
                // intent.
                Playlist loadedPlaylist = Radio77444_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: sync the service, redraw and maybe auto-play, save the file,
                    // hand the playlist to the service, then update the controls.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is built again from resources by expanding.
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as loading but without saving here, since the expansion was asked to save;
                // the spinner stops whether or not a playlist came back.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio77444_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopProgressIndicator();
            }
            else if ("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.zalrabex.music90s.radio.Radio77444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws IllegalArgumentException for an unknown name; only
                    // ERROR_EXPANDING stops the spinner, and other statuses do nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
