/*
 * Shows one radio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with playback, cache, ringtone and share actions offered from buttons, menus and a
 * per-track context menu. The playlist is either built directly from resource arrays in onCreate
 * or loaded or expanded by Radio81519_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver; that receiver replaces the playlist, passes it to the service and
 * refreshes the list. User actions become Intents started on AudioService, and the service's
 * state, position, text and error broadcasts come back to AudioServiceReceiver, which updates the
 * title, time and buttons only while the service plays this playlist. onStart binds the service
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters them.
 * Setting a track as a system sound first asks for write-settings access and then storage
 * permission, carrying the choice in pendingRequestCode and pendingSoundIndex between the steps.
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

public class Radio81519 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sharedDefault = true;
    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityState = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * -1 until onCreate fills it from StationNames.getDefaultIndex.
     */
    int stationId = -1;
    /**
     * Sound action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm, and -1 for
     * none. The same value is used as the permission request code, so onRequestPermissionsResult
     * can map the result back to the sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting to become a system sound, or -1. It is cleared
     * together with pendingRequestCode whenever the flow finishes, is refused or is cancelled.
     */
    private int pendingSoundIndex = -1;
    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for the play, pause and stop buttons and colour for the title and time text, set by
     * applyThemeColors.
     */
    private int playerColor;
    private int toolbarAccent;
    /**
     * True between onServiceConnected and onStop or a disconnect; while false, audioService may be
     * null or out of date.
     */
    private boolean audioBound;
    /**
     * Set when bindService is called, so onStart does not bind a second time while a connection is
     * still pending; onStop clears it together with audioBound.
     */
    private boolean audioBinding;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Feature switches for the track context menu and the share action; the constructor turns the
     * three system-sound entries off and sharing on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareIcon;
    /**
     * Which visibility the next blink step applies to the time view; progressBlinker flips it on
     * every run.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so posted runnables run on the thread that built the activity;
     * used to change dialogs after the current dialog call has returned.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either when the service connects or when refreshPlaylistAdapter runs with the service bound,
     * and then reset to -1.
     */
    private int autoPlayTrackIndex;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator; null when the
     * menu is not built yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the options menu existed, so onCreateOptionsMenu can
     * expand the refresh item later; saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * Whether the options menu keeps the refresh item; true once the playlist is known to be
     * expandable.
     */
    private boolean refreshNeeded;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Background pass that reconciles cache entries with files and the service; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingLoader cacheServiceState;
    /**
     * Asks for track 0 to play once the service and playlist are both ready, when no explicit
     * autoPlayTrackIndex was given.
     */
    private boolean pendingAutoPlay;
    protected LinearLayoutManager layoutManager;
    /**
     * True after the framework asked to retain a non-configuration instance; onPause sets it back
     * to false.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * Whether the playlist comes from Radio81519_PlaylistManager (load, expand, save) instead of
     * being built directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * The running fetch of track information for the info dialog; cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Texts for the track info dialog. They are filled by showTrackInfo, written into the views by
     * onPrepareDialog and carried across recreation in the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while the progress dialog (id 3) is up. It is saved
     * in the bundle, so a recreated activity restarts the fetch when the dialog is shown again.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the info dialog (id 2) should be visible; both of its dismiss paths set it to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, saved on save-instance and applied after
     * the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Root view of the info dialog, inflated in onCreateDialog and searched for its child views in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Live-stream URL compared in isNewBadUrl; an info request for a stream whose URL equals it
     * skips the network fetch and shows empty information. Being volatile, a write from one thread
     * is seen by a later read on another.
     */
    volatile String lastBadUrl;

    /**
     * Sets the field defaults and builds the service connections, the blink controller and the
     * progress loop, all of which capture this activity.
     */
    public Radio81519() {
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // playerColor and toolbarAccent start at the same fixed value; if applyThemeColors finds
        // no toolbar theme and gets -1, playerColor keeps this value as the tint.
        this.playerColor = -536870913;
        this.toolbarAccent = -536870913;
        this.audioBound = false;
        this.audioBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareIcon = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrackIndex = -1;
        // Connection for AudioService: stores the service, syncs the UI and decides which playlist
        // object the service and this activity share.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder hands out the service through its serviceReference; if get() yields
                // null, the null checks below skip the playlist work.
                Radio81519.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Radio81519.this.audioBound = true;
                // Runs before the playlist hand-over, so the UI reflects whatever the service is
                // already playing for this playlist.
                Radio81519.this.updatePlaybackUi();
                if (Radio81519.this.audioService != null && Radio81519.this.isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = Radio81519.this.audioService.getState();
                    // A service already paused on this playlist shows the blinking time straight
                    // away, as a Paused broadcast would.
                    if (state == AudioService.PlaybackState.Paused && Radio81519.this.progressBlinker != null) {
                        Radio81519.this.progressBlinker.start();
                    }
                }
                if (Radio81519.this.playlist != null && Radio81519.this.audioService != null) {
                    Playlist servicePlaylist = Radio81519.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this playlist with
                    // auto-play off, so binding alone starts nothing.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio81519.this.audioService.setPlaylist(Radio81519.this.playlist);
                        Radio81519.this.audioService.playerType = 3;
                        Radio81519.this.audioService.setAutoPlay(false);
                    } else if (Radio81519.this.playlist.isSameAs(servicePlaylist)) {
                        Radio81519.this.playlist = servicePlaylist;
                        Radio81519.this.audioService.playerType = 3;
                        Radio81519.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio81519.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play can only start here, once a service exists. Both requests are
                    // cleared after use, so a later rebind does not start the track again.
                    if (Radio81519.this.autoPlayTrackIndex >= 0) {
                        Radio81519.this.playTrackAt(Radio81519.this.autoPlayTrackIndex);
                        Radio81519.this.autoPlayTrackIndex = -1;
                        Radio81519.this.pendingAutoPlay = false;
                    } else if (Radio81519.this.pendingAutoPlay) {
                        Radio81519.this.playTrackAt(0);
                        Radio81519.this.pendingAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference, so the null
                // checks elsewhere do not detect the disconnect.
                Radio81519.this.audioBound = false;
            }
        };
        // Connection for AudioCacheService: stores the service and gives it its file names as soon
        // as it connects.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio81519.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Radio81519.this.cacheBound = true;
                // setCurrentFile is called before preload, so the service has its working file set
                // before it reads the preload file.
                Radio81519.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio81519.this.audioCacheService.preload("Radio81519_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio81519.this.cacheBound = false;
                // Forgets the cache state tied to the lost connection.
                Radio81519.this.cacheServiceState = null;
            }
        };
        // Step run by the blink controller: it shows or hides the time view according to
        // blinkVisible and then flips the flag, so successive runs alternate. Paused playback
        // starts it and Stopped, Playing or Preparing stop it.
        this.progressBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // After onStop the time view may still be null until setTimeText finds it again,
                // so the step does nothing then.
                if (Radio81519.this.currentTimeView != null) {
                    Radio81519.this.currentTimeView.setVisibility(Radio81519.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio81519.this.blinkVisible = !Radio81519.this.blinkVisible;
                }
            }
        });
        // Self-rescheduling loop that refreshes the seek bar and time text once a second while the
        // service is playing.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio81519.this.audioService != null) {
                    if (Radio81519.this.seekBar != null) {
                        int position = Radio81519.this.audioService.getPosition();
                        // A position of -1 means the service has none, so the time shows "0:00";
                        // any other value is formatted by TimeFormatter.
                        if (position != -1) {
                            Radio81519.this.seekBar.setProgress(position);
                            Radio81519.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio81519.this.seekBar.setProgress(position);
                            Radio81519.this.setTimeText("0:00");
                        }
                        // The loop posts itself again only while the service plays, so it ends on
                        // its own after a pause or stop; updatePlaybackUi restarts it.
                        if (Radio81519.this.audioService.isPlaying()) {
                            Radio81519.this.seekBar.postDelayed(Radio81519.this.progressUpdater, 1000L);
                        }
                    } else {
                        int position = Radio81519.this.audioService.getPosition();
                        if (position != -1) {
                            Radio81519.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio81519.this.setTimeText("0:00");
                        }
                        if (Radio81519.this.audioService.isPlaying()) {
                            Radio81519.this.currentTimeView.postDelayed(Radio81519.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81519_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases the activity type and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes "material" to the shared helper along with this activity.
     */
    @Override protected boolean isParentReachable() {
        return Radio81519.activityState.isReachable(this, "material");
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        // audio_main must contain the ids looked up in onCreate, such as recycler and
        // music_controls.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
        // -1 means no toolbar color was supplied, so the controls keep their background. titleColor
        // is still applied, and -1 there means take it from the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(titleColor);
    }

    /**
     * Builds the controls and list, restores saved state, then either builds the playlist directly
     * or leaves it to the playlist manager, depending on whether the track list is expandable.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart, which registers all three receivers with this local manager.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio81519_activity_title);
        // music_controls starts as a ViewStub; once inflated with radio_controls, the same id
        // finds the inflated controls, which onToolbarSwatchReady colours.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already known, and only gets a click listener if
        // the inflated controls actually contain it.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list is required; a layout without R.id.recycler would make the next line throw.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the station id as not set yet.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }
        // trackInfoRestored ends up true when an info dialog was shown or its fetch was pending at
        // save time. It then selects a max age of 0 for the playlist load below.
        boolean trackInfoRestored;
        // On recreation the track info state, status text, refresh flags and expandability come
        // back from the bundle saved in onSaveInstanceState.
        if (bundle != null) {
            trackInfoRestored = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRestored;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoRestored = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Puts the saved title back into the controls.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }
        final Intent intent = this.getIntent();
        // Read only on first creation, so a rotation does not start the requested track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is only ever asked for through autoPlayTrackIndex here, so any earlier request
        // is dropped.
        this.pendingAutoPlay = false;
        // When the manager is idle, the activity decides how to get the playlist; when it is busy,
        // its result arrives later through PlaylistManagerReceiver.
        if (!Radio81519_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81519_track_types, R.array.Radio81519_track_files);
            // An expandable list is loaded from the saved JSON file; the answer comes back as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // a saved playlist older than a day is reloaded unless a track info dialog is being restored
                this.loadPlaylistIfStale(!this.showingTrackInfo && !trackInfoRestored ? 86400000L : 0L);
            } else {
                // A non-expandable list is built right away from the four resource arrays and
                // shown without the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio81519/radio_playlist_406541_432666_81519";
                final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio81519_track_files, R.array.Radio81519_track_titles, R.array.Radio81519_track_descriptions, R.array.Radio81519_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a freshly created instance both playlist and audioService are still null
                // here, so getPlaybackMode yields SEQUENTIAL.
                loaded.shuffleMode = this.getPlaybackMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // Without a saved bundle the flags are computed again; after recreation they were
            // restored from it.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81519_track_types, R.array.Radio81519_track_files);
            }
            // Shows the refresh progress indicator, or records it as pending, while the manager is
            // expanding.
            if (Radio81519_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The window service supplies the display whose rotation is recorded.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the text colour of the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Result of the storage permission request made by setSoundWithPermission, which uses the
     * sound code as the request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The labelled block lets a granted case leave the switch without falling to the default
        // branch. A denied case only skips the sound, and the default passes other codes to the
        // superclass.
        handled: {
            switch (requestCode) {
                case 3:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                        break handled;
                    }
                    break;
                case 2:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break handled;
                    }
                    break;
                case 1:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                        break handled;
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
        // The pending sound is cleared for every code, granted or not, so a later result cannot
        // reuse a stale track index.
        this.pendingRequestCode = -1;
        this.pendingSoundIndex = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Once write access is granted, the flow continues to the storage permission step
                // with the recorded sound and track.
                if (this.pendingRequestCode != -1 && this.pendingSoundIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingSoundIndex);
                }
            }
            else {
                // Still no write access, so the pending sound is dropped.
                this.pendingRequestCode = -1;
                this.pendingSoundIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dispatches clicks on the player controls and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play, pause and stop do nothing until the service is bound. Play first makes the
                // service adopt this playlist, then starts the current track, or track 0 when
                // there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, it moves to the previous track; otherwise
                // only the local cursor moves and the list redraws so the highlighted row follows.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast names the new state.
                if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any mode other than
                // ONE_TRACK and ALL_TRACKS goes to ONE_TRACK. For example ONE_TRACK becomes
                // ALL_TRACKS with the repeating_all_songs toast.
                switch (Playlist.repeatModeOf(this.playlist)) {
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Radio81519.this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, Radio81519.this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Radio81519.this.getString(R.string.repeating_current_song));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Row click from the adapter; a negative position means no row and is ignored.
     */
    @Override
    public void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills a track's context menu. The group id encodes the action and the item id carries the
     * track position, which onContextItemSelected reads back through getItemId.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            // Only a track that resolves to an item gets the info entry (group 6) and its title as
            // the header.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, as hasTelephony reports it.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the track action chosen from the context menu: the group id picks the action and the
     * item id is the track position.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent shareIntent = null;
        boolean handled = false;
        final int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            default: {
                return super.onContextItemSelected(item);
            }
            case 6: {
                // Stores the track and shows the progress dialog; onPrepareDialog then starts the
                // fetch for pendingTrackItem.
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                    break;
                }
                break;
            }
            case 1: {
                // With write-settings access the flow goes straight to the storage permission
                // step; otherwise the user is first asked to grant access in system settings. The
                // same pattern serves codes 2 and 3.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    break;
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Shares the track's label text through an ACTION_SEND chooser; an
                            // empty label falls back to the station name.
                            String shareText = this.buildTrackLabel(audioItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationId) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            // Groups 11 to 19 carry cache and playback actions on the track at itemId.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                final int groupId = item.getGroupId();
                Intent intent = null;
                switch (groupId) {
                    case 14:
                    case 15: {
                        // Groups 14 and 15 both play the track.
                        this.playTrackAt(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            // Downloading is offered only for downloadable items that are not live
                            // streams.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent separate from
                                // earlier ones that differ only in extras.
                                final int requestCode = IdGenerator.nextId();
                                final PendingIntent autoPlayIntent = this.makeAutoPlayIntent(this.playlist, itemId, audioItem.title, requestCode);
                                if (autoPlayIntent != null) {
                                    // A bound cache service gets a direct call; otherwise the
                                    // download goes to AudioCacheService as a DOWNLOAD Intent with
                                    // the same auto-play PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                    }
                                    else {
                                        intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Group 12 downloads without auto-play, directly or through an
                                // Intent in the same way.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(audioItem.uri);
                                    break;
                                }
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(intent);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; there is no Intent fallback
                        // for it.
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 16: {
                        // Pause (16) and stop (17) act only when the service holds this playlist
                        // and the track is its current one.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            handled = true;
                        }
                        if (handled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            break;
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            handled = true;
                        }
                        if (handled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            break;
                        }
                        break;
                    }
                    case 18: {
                        // Group 18 first stops playback when the track is the current one, then
                        // sets the cached size for its URI to 0 and redraws the list. A track that
                        // is not current is reset only if the cache service is bound.
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentTrack = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                isCurrentTrack = true;
                            }
                            if (isCurrentTrack) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                }
                                handled = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                handled = true;
                            }
                            if (handled) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 19: {
                        // Delete goes to the bound cache service directly, or to AudioCacheService
                        // as a DELETE Intent.
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteFile(audioItem.uri);
                                    break;
                                }
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Any known group reports the item as consumed, even when a guard above skipped the
        // action.
        return true;
    }

    /**
     * Builds a PendingIntent that starts AudioService on trackIndex of this playlist. requestCode
     * is its request code; callers pass a fresh IdGenerator value, because Android ignores extras when
     * matching PendingIntents.
     */
    private PendingIntent makeAutoPlayIntent(final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        // Player type 3 is the value this activity passes to AudioService everywhere.
        final Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
        if (playlist != null) {
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81519_PlaylistManager.getActionPrefix());
        // The title extra is added only when there is a title to show.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
        }
        // Nested PendingIntent that lets the receiving service ask the playlist manager to load
        // the saved JSON playlist; it gets its own IdGenerator value.
        final Intent loadIntent = Radio81519_PlaylistManager.createLoadIntent(this, "Radio81519_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
        return PendingIntent.getService(this, requestCode, intent, 0);
    }

    /**
     * Builds the options menu and adjusts the share and refresh items to this activity's flags.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is either pinned to the action bar with the share icon or removed from the menu.
        if (this.showShareIcon) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner request that came
        // before the menu existed is applied now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items left with handled false also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh saves list position and player state first, then asks the manager to
                // expand the playlist again.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Both shuffle items change the mode but return handled false, so the superclass also
            // sees the item.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share: {
                String trackLabel;
                // The share text comes from the first available source: the active service's
                // now-playing text, then the playlist's current item, then the station name. For
                // example, now-playing "Song A" gives listening_to filled with "Song A", and a
                // remote current item appends a space and its URI.
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    // Null, empty or no_track text counts as nothing playing, so the label stays
                    // empty.
                    if (nowPlayingText == null || nowPlayingText.length() <= 0 || nowPlayingText.equals(this.getString(R.string.no_track))) {
                        trackLabel = "";
                    }
                    else {
                        trackLabel = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String labelPrefix = trackLabel;
                        if (trackLabel.length() > 0) {
                            labelPrefix = trackLabel + " ";
                        }
                        trackLabel = labelPrefix + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackLabel = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                else {
                    trackLabel = "";
                }
                String shareText;
                if (trackLabel.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationId) });
                }
                else {
                    shareText = trackLabel;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stop only sends the stop action to a bound service, but the item counts as
                // handled either way.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves the track info state, refresh flags and status text that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Creates the managed dialogs: 2 shows track information and 3 is the progress dialog shown
     * while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not show
                // the dialog again.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio81519.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio81519.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio81519.this.infoTask != null) {
                            Radio81519.this.infoTask.cancel(true);
                            Radio81519.this.infoTask = null;
                            Radio81519.this.pendingTrackItem = null;
                            Radio81519.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown, including when the framework shows it again after
     * recreation; it fills dialog 2 and starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The views are filled only while showingTrackInfo is set; the title falls back to
            // track_has_no_title when empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, line, text) is shown only when its value is non-empty.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; before layout the offset would have nothing to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio81519.this.trackInfoScrollY);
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
            return;
        }
        if (id == 3) {
            // Reads the track stored by onContextItemSelected or restored from the bundle.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // For a live stream, a URL other than lastBadUrl starts StreamInfoTask2 with the
                // callback built from this activity and the item; a URL equal to it shows empty
                // information at once.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio81519$15(this, item));
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // An asset is read through MetadataLoader. Its path is "folder/uri" when the
                // playlist has a non-empty folder, so folder "tracks" and uri "a.mp3" open
                // "tracks/a.mp3"; otherwise the bare uri is used.
                if (item.isAsset()) {
                    final MetadataLoader metadataLoader = new MetadataLoader(new Radio81519$16(this, item));
                    this.infoTask = metadataLoader;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        metadataLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // callback built with the item is posted instead.
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            // Posted, so the dialog is replaced after showDialog has finished
                            // with it.
                            this.handler.post(new Radio81519$17(this, item));
                        }
                        return;
                    }
                }
                // Any other item is queried with StreamInfoTask on its URI.
                final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio81519$16(this, item));
                this.infoTask = streamInfoTask;
                streamInfoTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, for example after a cancel, the progress dialog is removed
            // and a toast is shown.
            if (this.handler != null) {
                this.handler.post(new Radio81519$18(this));
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds AudioService, registers the three local receivers once each and syncs the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The START action with player type 3 is bound with BIND_AUTO_CREATE, so the service is
        // created if needed; the result comes to audioConnection.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            final Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when the field is null; onStop unregisters
        // it and sets it back to null, which keeps registrations paired.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Does nothing until the service is bound; audioConnection calls it again once connected.
        this.updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves list position and player state on every pause, so onRestart and a refresh find
        // current values.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status expands again, and a SAVED
        // one is reloaded if older than 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio81519_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Releases what onStart took and saves an expandable playlist unless the manager is already
     * saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio81519_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBound) {
            // Unbinding happens only after a completed connection; both flags are then cleared, so
            // the next onStart binds again.
            this.unbindService(this.audioConnection);
            this.audioBound = this.audioBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these references makes setTrackTitle and updatePlaybackUi look the views up
        // again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh spinner and clears the pending start.
        this.hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the framework asked to retain an instance across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its result does not come back to a destroyed activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container as onCreate does.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Storage permission step for setting a track as a system sound. With permission it applies
     * the sound now; without it, it asks, and the answer comes back in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int requestCode, final int pendingSoundIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundIndex = pendingSoundIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, the user sees an explanation first; OK requests the
            // permission with the stored code, and cancel or back clears the pending sound.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio81519.this.pendingRequestCode = -1;
                                Radio81519.this.pendingSoundIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio81519.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio81519.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio81519.this.pendingRequestCode = -1;
                                Radio81519.this.pendingSoundIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio81519.this.pendingRequestCode = -1;
                        Radio81519.this.pendingSoundIndex = -1;
                    }
                });
                return;
            }
            // Requests directly, using the sound code (1, 2 or 3) as the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the sound code to a RingtoneManager type; for example code 2, chosen from the
        // notification entry, becomes TYPE_NOTIFICATION.
        switch (requestCode) {
            case 3: {
                this.setAsSound(this.pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                this.setAsSound(this.pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                this.setAsSound(this.pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingSoundIndex = -1;
    }

    /**
     * Records the pending sound and asks the user to grant write-settings access. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues from
     * there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pendingSoundIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundIndex = pendingSoundIndex;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio81519.this.pendingRequestCode = -1;
                        Radio81519.this.pendingSoundIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        Radio81519.this.startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        Radio81519.this.pendingRequestCode = -1;
                        Radio81519.this.pendingSoundIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio81519.this.pendingRequestCode = -1;
                Radio81519.this.pendingSoundIndex = -1;
            }
        });
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the which argument; back
     * or outside-touch goes to the cancel listener.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Writes the first fully visible list row and, with a playlist, its player state name and
     * current index to this activity's private preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, for example in an empty list, is stored as row 0.
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the method
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list back to the row savePlaybackState stored, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shuffle mode comes from the playlist, else from the bound service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only when the bound service holds a playlist that isSameAs this activity's playlist;
     * the receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Creates the list adapter once with this activity as its click and context-menu listener,
     * then only swaps its playlist. Afterwards it restores the scroll position and handles a
     * pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio81519));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it never interrupts playback already under way. The request is cleared
            // either way.
            if (this.autoPlayTrackIndex >= 0) {
                final boolean playlistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
                this.pendingAutoPlay = false;
            }
            else if (this.pendingAutoPlay) {
                final boolean playlistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
                    this.playTrackAt(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; without the menu item the
     * request is stored in progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        int pendingStart = 1;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pendingStart = 0;
        }
        this.progressStartPending = pendingStart != 0;
    }

    /**
     * Collapses the indicator and clears any pending start.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    /**
     * Brings title, time text, progress loop and play/pause buttons in line with the service; does
     * nothing unless the service plays this playlist.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                // The title is set again only after its view reference was cleared, by onStop or
                // playTrackAt, so broadcast titles are not overwritten on every call.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }
                else {
                    text = "0:00";
                }
                this.setTimeText(text);
                // Removing callbacks before posting keeps a single progress loop running, even
                // when this is called many times.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Play and pause are shown one at a time: pause only when playing this playlist, play in every
     * other case.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for a track. With a title it appends artist, album and year in
     * parentheses, comma-separated and skipping empty ones, so title "Song", artist "Band" and
     * album "Best" gives "Song (Band, Best)". A remote item then adds a space and its URI. Without
     * a title the URI alone is used. The result is always wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            label = audioItem.title;
            if (hasArtist || hasAlbum || hasYear) {
                label += " (";
                if (hasArtist) {
                    label += artist;
                    if (hasAlbum) {
                        label += ", " + album;
                    }
                    if (hasYear) {
                        label += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    label += album;
                    if (hasYear) {
                        label += ", " + year;
                    }
                }
                else if (hasYear) {
                    label += year;
                }
                label += ")";
            }
            if (audioItem.isRemote()) {
                if (label.length() > 0) {
                    label += " ";
                }
                label += audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            label = audioItem.uri;
        }
        return this.getString(R.string.listening_to, new Object[] { label });
    }

    /**
     * Ignores null or empty text; otherwise the single Toast is created once and then only
     * retexted and shown again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the player controls. -1 takes the text colour of the toolbar theme, and keeps the
     * current playerColor when no such theme exists; the accent comes from the same theme, with
     * playerColor as its fallback.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.playerColor = color;
            }
        } else {
            this.playerColor = color;
        }
        this.toolbarAccent = this.playerColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.playerColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's colour while keeping its shape.
            playView.setColorFilter(this.playerColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.playerColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.playerColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.playerColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.playerColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be a different
     * object, and stores it as PLAYLIST_MODE in the audio preferences.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, and stores it as REPEAT_MODE in
     * the same preferences file.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Named preferences file for the shuffle and repeat settings, private to this app.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Final step for a system sound. It checks in turn for mounted external storage, a playlist, a
     * valid item, a track that is not a live stream, and a phone when the type is a ringtone, then
     * starts SetRingtoneService with the item, folder and type. Each failed check shows its own
     * toast.
     */
    private void setAsSound(final int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String name = null;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return name;
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up lazily, because onStop or an early call may leave the reference null.
     */
    private void setTimeText(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Below Android M no runtime write-settings grant exists, so access counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // With no telephony service the device still counts as a phone. Only
        // TelephonyManager.PHONE_TYPE_NONE counts as no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save the
     * result to the JSON file. The manager's current playlist is first set to one built with the
     * same path and modes, and the spinner shows until PLAYLIST_EXPANDED or an ERROR broadcast
     * arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio81519_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio81519/radio_playlist_406541_432666_81519";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio81519_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81519_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81519_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81519_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81519_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81519_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age; PLAYLIST_LOADED
     * adopts the result and PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.action.LOAD", null, this, Radio81519_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81519_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The manager saves the playlist it holds, so this activity's playlist is handed to it before
     * the SAVE Intent.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.action.SAVE", null, this, Radio81519_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81519_playlist.json");
        Radio81519_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Plays one track. It moves the playlist cursor, resolves the item through the adapter and,
     * only if both the item and the service exist, hands the playlist to the service and starts
     * PLAY with the index.
     */
    private void playTrackAt(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(currentTrack);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            // Clearing the reference makes the next updatePlaybackUi set the new title.
            this.trackTitleView = null;
            // If the service is not bound yet, the same Intent is bound; the UI then syncs in
            // onServiceConnected instead of here.
            if (!this.audioBound) {
                this.audioBinding = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastBadUrl; while lastBadUrl is null every
     * non-null URL counts as new.
     */
    private boolean isNewBadUrl(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    // Hands the service's playlist state over to a freshly loaded playlist that matches it.
    private void restorePlaybackState(final Playlist loaded) {
        // Nothing happens unless the service is bound and a playlist was loaded. A service without
        // a playlist simply gets the loaded one.
        if (this.audioService != null && loaded != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches this activity's old one, the
                // loaded playlist must be the same as the service's or the hand-over stops. Its
                // cursor then moves to the track the service is on.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is used while its item equals the service's current
                    // item; otherwise the current item is found in the loaded playlist, first as
                    // an item and then by URI, and -1 when there is none.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's player state, so rows show the
                // right playing or paused state.
                loaded.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * info texts from the item and result, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio81519.this.removeDialog(3);
                    final String trackInfoShoutcast;
                    if (info != null && info != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // With a song title from the stream, it goes below the track title after
                        // two line separators; otherwise the track title stands alone.
                        if (info.getSongTitle().length() > 0) {
                            Radio81519.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            Radio81519.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text. The listener counts and
                        // bitrate follow on separate lines in the order status, current and unique
                        // listeners, peak, maximum, bitrate.
                        final String statusLine = Radio81519.this.getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String listenersLine = Radio81519.this.getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners });
                        final String peakLine = Radio81519.this.getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners });
                        final String maxLine = Radio81519.this.getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners });
                        trackInfoShoutcast = statusLine + lineSeparator + listenersLine + lineSeparator + peakLine + lineSeparator + maxLine + lineSeparator + Radio81519.this.getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
                    }
                    else {
                        Radio81519.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    Radio81519.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are always set empty here, so onPrepareDialog hides
                    // those sections.
                    Radio81519.this.trackInfoArtist = "";
                    Radio81519.this.trackInfoAlbum = "";
                    Radio81519.this.trackInfoYear = "";
                    Radio81519.this.trackInfoDescription = item.description;
                    // The dialog opens at the top for each new fetch.
                    Radio81519.this.trackInfoScrollY = 0;
                    Radio81519.this.showingTrackInfo = true;
                    Radio81519.this.showDialog(2);
                    Radio81519.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Static form of showTrackInfo taking the activity explicitly.
     */
    static void showLiveTrackInfo(Radio81519 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Static way to clear another instance's infoTask.
     */
    static void clearTrackInfoTask(Radio81519 radio) {
        radio.infoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio81519 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio81519 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Receives AudioService broadcasts registered in onStart and updates the controls, dropping
     * every broadcast unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio81519.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // name, and on a missing one.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped resets the seek bar and time, shows play, ends the blinking with the
                    // time visible, and clears any title except no_track.
                    case Stopped:
                        if (Radio81519.this.seekBar == null) {
                            Radio81519.this.seekBar = (SeekBar) Radio81519.this.findViewById(R.id.seekbar);
                        }
                        if (Radio81519.this.seekBar != null) {
                            Radio81519.this.seekBar.setProgress(0);
                        }
                        Radio81519.this.setTimeText("0:00");
                        Radio81519.this.updatePlayPauseButtons(false);
                        if (Radio81519.this.progressBlinker != null && Radio81519.this.currentTimeView != null) {
                            Radio81519.this.progressBlinker.stop();
                            Radio81519.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio81519.this.statusText != null && !Radio81519.this.statusText.equals(Radio81519.this.getString(R.string.no_track))) {
                            Radio81519.this.setTrackTitle("");
                            break;
                        }
                        break;
                    // Playing syncs the UI, shows pause and ends the blinking.
                    case Playing:
                        Radio81519.this.updatePlaybackUi();
                        Radio81519.this.updatePlayPauseButtons(true);
                        if (Radio81519.this.progressBlinker != null && Radio81519.this.currentTimeView != null) {
                            Radio81519.this.progressBlinker.stop();
                            Radio81519.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        Radio81519.this.updatePlayPauseButtons(false);
                        if (Radio81519.this.progressBlinker != null) {
                            Radio81519.this.progressBlinker.start();
                            break;
                        }
                        break;
                    // Preparing shows the new title and the pause button and resets progress
                    // before playback begins.
                    case Preparing:
                        if (Radio81519.this.audioService != null) {
                            Radio81519.this.setTrackTitle(Radio81519.this.audioService.getNowPlayingText());
                        }
                        Radio81519.this.updatePlayPauseButtons(true);
                        if (Radio81519.this.progressBlinker != null && Radio81519.this.currentTimeView != null) {
                            Radio81519.this.progressBlinker.stop();
                            Radio81519.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio81519.this.seekBar != null) {
                            Radio81519.this.seekBar.setProgress(0);
                        }
                        Radio81519.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row indicators follow the service.
                final RecyclerView.Adapter adapter = Radio81519.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (Radio81519.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    Radio81519.this.seekBar.setProgress(position);
                    Radio81519.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    Radio81519.this.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped and a real title is shown clears the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio81519.this.getString(R.string.no_track);
                }
                else if (Radio81519.this.audioService != null && Radio81519.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio81519.this.statusText != null && !Radio81519.this.statusText.equals(Radio81519.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio81519.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // A present error message is shown in place of the title.
                final String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio81519.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with files on disk, the network and the
     * service's current track, and redraws the list if anything changed. It reads the activity's
     * fields from a worker thread, and activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio81519 activity;

        @Override
        protected final Boolean doInBackground(final Object... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Connection and download permission are read once per pass, not per item.
                final boolean connected = NetworkState.isConnected();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // Only when the service holds this playlist is its current item compared;
                    // otherwise items are compared with AudioItem.empty().
                    final boolean hasItem = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (hasItem) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    // The loop also stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A cached entry loses its flag when offline, when it has no file
                                // name or when its file is missing.
                                if (cacheItem.cached) {
                                    if (!connected || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when downloading is allowed and the
                                // item is downloadable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!hasItem || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service; any other service state leaves it as it is.
                            if (hasItem && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the cached flags and DOWNLOADED entries are
                    // reconciled, using the same file checks.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (connected && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {}
            return changed;
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Redraws only when the pass was not cancelled and changed at least one entry.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent intent) {}
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive only reads the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts: loaded and expanded playlists are adopted, a
     * failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // if it has none or holds this activity's old one, so a service playing another
                // playlist is left alone.
                final boolean updateService = Radio81519.this.audioService != null && (Radio81519.this.audioService.getPlaylist() == null || Radio81519.this.audioService.getPlaylist().isSameAs(Radio81519.this.playlist));
                // Repeat and shuffle are carried over from the old playlist to the loaded one.
                final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio81519.this.playlist);
                final Playlist.ShuffleMode shuffleMode = Radio81519.this.getPlaybackMode();
                final Playlist currentPlaylist = Radio81519_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio81519.this.playlist = currentPlaylist;
                    Radio81519.this.playlist.repeatMode = repeatMode;
                    Radio81519.this.playlist.shuffleMode = shuffleMode;
                    // State is copied from the service first, then the list shows the new playlist
                    // and the playlist is saved back to the JSON file.
                    Radio81519.this.restorePlaybackState(Radio81519.this.playlist);
                    Radio81519.this.refreshPlaylistAdapter();
                    Radio81519.this.savePlaylistToFile();
                    if (updateService) {
                        Radio81519.this.audioService.setPlaylist(Radio81519.this.playlist);
                        Radio81519.this.audioService.playerType = 3;
                    }
                    Radio81519.this.updatePlaybackUi();
                    // A service paused on this playlist restarts the blinking time.
                    if (Radio81519.this.audioService != null && Radio81519.this.isPlayingThisPlaylist()) {
                        final AudioService.PlaybackState state = Radio81519.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Paused && Radio81519.this.progressBlinker != null) {
                            Radio81519.this.progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion instead.
                Radio81519.this.expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio81519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, without saving the file or syncing the
                // controls here; the spinner is hidden whether or not a playlist came back.
                final boolean updateService = Radio81519.this.audioService != null && (Radio81519.this.audioService.getPlaylist() == null || Radio81519.this.audioService.getPlaylist().isSameAs(Radio81519.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio81519.this.playlist);
                final Playlist.ShuffleMode shuffleMode = Radio81519.this.getPlaybackMode();
                final Playlist currentPlaylist = Radio81519_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio81519.this.playlist = currentPlaylist;
                    Radio81519.this.playlist.repeatMode = repeatMode;
                    Radio81519.this.playlist.shuffleMode = shuffleMode;
                    Radio81519.this.restorePlaybackState(Radio81519.this.playlist);
                    Radio81519.this.refreshPlaylistAdapter();
                    if (updateService) {
                        Radio81519.this.audioService.setPlaylist(Radio81519.this.playlist);
                        Radio81519.this.audioService.playerType = 3;
                    }
                }
                Radio81519.this.hideRefreshAction();
            }
            else if (!"com.zalrabex.music90s.radio.Radio81519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zalrabex.music90s.radio.Radio81519.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // anything here, by hiding the spinner.
                final String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio81519.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection bound in onStart and playTrackAt and unbound in onStop.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Runs the blink step that makes the time flash while playback is paused.
     */
    private BlinkController progressBlinker;
    /**
     * Progress loop built in the constructor; updatePlaybackUi removes any pending copy before
     * posting it again.
     */
    private Runnable progressUpdater;

}
