/*
 * Runs a radio screen that lists a station playlist, drives a bound AudioService for playback, and
 * keeps the list in step with a playlist manager service and an audio cache service. The playlist
 * comes from one of two places. It is built at once from resource arrays, or, when expandable, it
 * arrives from the manager, whose LOADED, EXPANDED and ERROR broadcasts swap it in and stop the
 * refresh spinner. onStart binds the player and registers three local receivers, and onStop saves,
 * unbinds and unregisters, so these pair up per start/stop cycle. Player broadcasts update the
 * title, elapsed time, play/pause buttons and a blink while paused. Context menu entries carry the
 * track index as their id and lead to sound setting behind a permission chain, sharing, track info
 * dialogs and cache actions.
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

public class Radio85951 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper materialHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Last primary swatch color reported for the toolbar; onToolbarSwatchReady also paints it onto
     * the control bar background.
     */
    private int toolbarColor;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that is
     * waiting on a permission; -1 in both means nothing is pending. They must survive the trip
     * through the system settings screen and the permission prompt, and each outcome of those
     * flows resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Bound player service, set in onServiceConnected and cleared in onDestroy; binding is
     * asynchronous, so most methods check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Text last put into the track title; saved as StatusText so the title can be put back after
     * recreation, and compared with the no-track string to decide whether a stop should blank it.
     */
    private String statusText;
    /**
     * One Toast is reused, so quick successive messages replace each other's text instead of
     * queuing up.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * bindRequested is set as soon as bindService is called, so onStart does not bind a second
     * time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu: each adds its entry in onCreateTrackContextMenu and is
     * checked again in onContextItemSelected before anything is done.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar in onCreateOptionsMenu; when false it is
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Views are looked up lazily. trackTitleView is set back to null in playTrack and onStop,
     * which is what makes updatePlaybackUi refill the title from the service on its next pass.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Current phase of the paused blink; each blinker tick reads it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it run on that thread
     * after the current callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is available.
     */
    private int lastRotation = -1;
    /**
     * Player connection. On connect it adopts the service's copy of this playlist when both are
     * the same list, hands over the local list when the service has none, and then runs any
     * pending auto-play, which could not start before a service existed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read back through the binder's reference; the steps below still check
            // audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the screen attaches to a service that is already paused on this list, the blink
            // that a Paused state broadcast would start is started here instead.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as having no tracks, which sends the
                // local list to the service below.
                boolean hasTracks = servicePlaylist != null && servicePlaylist.size() != 0;
                boolean sameList;
                if (hasTracks) {
                    // Taking the service's instance means the current index and player state come
                    // from what is actually playing. A different, non-empty service list is left
                    // alone and the local list stays unattached.
                    sameList = playlist.isSameAs(servicePlaylist);
                    if (sameList) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0. Both are cleared once used, so a later reconnect does not restart
                // playback.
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache service state filled in by cacheConnection. audioCacheService stays null until that
     * connection completes; meanwhile CacheSyncTask does nothing and most cache context actions
     * fall back to sending intents to the service.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private PendingLoader cacheBinder;
    /**
     * On connect the cache service is stored and given the two cache file names; on disconnect the
     * bound flag and cacheBinder are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio85951_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheBinder = null;
        }
    };
    /**
     * The time text toggles between VISIBLE and INVISIBLE on each tick. INVISIBLE keeps
     * its layout space, so the controls do not shift while blinking during pause.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkVisible) {
                    // 0 and 4 are the values of View.VISIBLE and View.INVISIBLE.
                    visibility = 0;
                    timeCurrentView.setVisibility(visibility);
                } else {
                    visibility = 4;
                    timeCurrentView.setVisibility(visibility);
                }

                // blinkVisible starts false, so the first tick hides the time, the second shows
                // it, and so on.
                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Reschedules itself one second later only while the service reports playing, so the chain
     * ends on its own after a pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the chain posts itself on timeCurrentView instead;
                    // updatePlaybackUi checks that view for null before starting this chain there.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        }
    };
    /**
     * startProgressWhenReady records a spinner request made before the refresh menu item existed,
     * so onCreateOptionsMenu can start it then. needRefreshAction decides whether the refresh item
     * is kept at all; it is set for expandable playlists.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Refresh item whose action view serves as the spinner; null until the menu is created, or
     * when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable is true when the resource arrays describe a list that must go through the
     * manager service. autoPlayPending asks for track 0 to be played once both the playlist and
     * the service are ready.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a retained instance for a configuration change, cleared
     * again on pause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index into the station names, used for share text; -1 until onCreate picks the default.
     */
    int stationIndex = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a service and a playlist
     * consumes it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Local playlist shown in the list; replaced wholesale by the manager receiver and sometimes
     * by the service's own instance.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Read from preferences again on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track info dialog state, saved and restored across recreation under keys of similar names.
     * showingTrackInfo is cleared when the dialog is closed.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * infoLoadTask is the running metadata load, cancelled from the progress dialog and in
     * onDestroy. pendingTrackItem is the item whose info is being loaded; it is saved as
     * GettingTrackInfo so onCreate knows a load was in flight.
     */
    TrackInfoTask infoLoadTask;
    AudioItem pendingTrackItem;
    /**
     * A URI compared in isNewHtml: when a live stream's URI equals it, no stream query is made and
     * the dialog opens with empty info. Being volatile, a write from another thread is seen by the
     * UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated root of the track info dialog; its scroll view's offset is read when state is
     * saved.
     */
    private View trackInfoView;

    /**
     * Named preferences file holding the shuffle and repeat settings; distinct from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Inflates the control bar, wires the buttons, restores saved fields, then gets the playlist
     * by one of three routes: ask the manager to load a saved expandable list, build a fixed list
     * from resource arrays at once, or, when the manager is already busy, only restore flags and
     * show the spinner. Binding the player happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio85951_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is filled with the radio control layout; if inflating yields no view the
            // stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached and wired only if found, so a layout without
        // one simply leaves that control out.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo;
        // A restore reads back what onSaveInstanceState wrote. A saved pending item means a track
        // info load was running, which counts as getting track info and changes the max age passed
        // to loadPlaylist below.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title is put back before the service binds, so the control bar is not
            // blank in the meantime.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; after recreation the bundle is present, so
        // a rotation does not replay the auto-play request.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is loading or expanding, its broadcast will deliver the list, so only
        // the expandable flags and the spinner are restored in that case.
        if (!Radio85951_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio85951_track_types, R.array.Radio85951_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead
                // when the track info dialog is showing or its info is being loaded.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the four parallel resource arrays
                // under a fixed path, with the stored shuffle mode and repeat off, and shown
                // straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio85951/radio_playlist_406541_432666_85951";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio85951_track_files, R.array.Radio85951_track_titles, R.array.Radio85951_track_descriptions, R.array.Radio85951_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                // Only a fresh start recomputes these flags; after recreation the values read from
                // the bundle stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio85951_track_types, R.array.Radio85951_track_files);
            }

            if (Radio85951_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Uses the "window" system service name; a null default display leaves lastRotation at -1.
        Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return materialHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A primary color of -1 means no swatch, so the control bar background is left as it is, while
     * the text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio85951_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases the type name and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public final void onTrackClick(final int pos) {
        if (pos >= 0) {
            playTrack(pos);
            Radio85951.getAnalyticsEventName();
            Radio85951.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the track position as its item id and the group id as the action code read
     * in onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid index; a null item gets a generic header and no info entry
     * but still gets the sound and share entries.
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

            // The ringtone entry needs both its switch and a phone radio.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Takes RingtoneManager type values: 1 ringtone, 2 notification, 4 alarm. 3 and any other
     * value throw IllegalArgumentException, so callers must pass the RingtoneManager constant, not
     * the menu type.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * for ringtones a phone; each failure shows its own toast. On success the item, playlist
     * folder and RingtoneManager type go to SetRingtoneService, and SetRingtoneReceiver is
     * registered for its RINGTONE_SET and ERROR actions.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent mediaIntent = new Intent(this, SetRingtoneService.class);
                    mediaIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    mediaIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    mediaIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(mediaIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reconciles cache records with files on disk and with the player, in the background. For each
     * playlist item the cache knows, it repairs the cached flag and state, starts queued downloads
     * and marks the current track as playing, streaming or paused. It returns whether anything
     * changed so the list is redrawn once on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by whoever creates the task, before execute; every step reads the playlist and both
         * services through it.
         */
        Radio85951 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && activity.audioCacheService != null) {
                // The first flag, from NetworkState.isConnected, gates the file existence checks;
                // the second, from NetworkState.isDownloadAllowed, gates starting queued
                // downloads. When the first is false, every cached entry is treated as having no
                // file.
                boolean storageAvailable = NetworkState.isConnected();
                boolean connected = NetworkState.isDownloadAllowed();
                int playlistCount;
                int index;
                if (activity.audioService != null) {
                    // The service's current item is used only when it plays this same list.
                    // Otherwise an empty item stands in and playingThisPlaylist is false, so no
                    // entry is marked as current below.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    String uri = null;
                    boolean isCurrent = false;
                    playlistCount = activity.playlist.size();

                    // Checking isCancelled per item lets the cancel(true) in onStop end the scan
                    // between items.
                    for(index = 0; index < playlistCount && !this.isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag whose file is gone is cleared. A DOWNLOADED state
                                // without the flag is settled either way: the flag is set when the
                                // file exists, and the state is reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean fileAvailable = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED item starts downloading only when downloads are allowed
                                // and the item is downloadable and not live. A PLAYING or
                                // STREAMING record that is not the service's current item of this
                                // list is out of date and becomes STOPPED.
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's live state then overwrites the current item's record,
                            // so the row shows streaming, playing or paused even if the steps
                            // above changed it.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound only the file checks run; play states and queued
                    // downloads are left untouched.
                    playlistCount = activity.playlist.size();

                    for(index = 0; index < playlistCount && !this.isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean fileAvailable;
                                if (cacheItem.cached) {
                                    fileAvailable = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileAvailable = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        /**
         * Skipped after cancellation; the list is redrawn only when at least one record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemUpdated = (Boolean)result;
            if (!this.isCancelled() && itemUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Sets the local current index, then hands the list to the service and sends its play action
     * with the track index. Nothing is sent when the adapter returns no item or no service is
     * held. If the connection has dropped, it binds again with the same intent and the UI
     * refreshes on connect.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(pos);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent mediaIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            mediaIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", pos);
            this.startService(mediaIntent);
            // Dropping the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(mediaIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /**
     * Creates the adapter on first use or swaps its list, restores the scroll position, then runs
     * pending auto-play if a service is held. Auto-play only starts when the service is stopped,
     * or paused on a different list. Example: paused on this same list, nothing restarts, but the
     * request is still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85951));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Evaluates as isStopped() || (isPaused() && !sameList), since && binds tighter
                // than ||.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no request pending this returns early, so the autoPlayPending reset below
                // is skipped as well.
                if (!autoPlayPending) {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Finds the time view on first use; does nothing when the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }

    }

    /**
     * Records the text in statusText even when no view exists, so it is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * The pause button shows only while playing this screen's list; a service playing another list
     * keeps the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistAdapter can scroll back to
        // it.
        this.saveListState();
        configChanging = false;
    }

    @Override
    public void onDestroy() {
        // The running info load is cancelled and the pending item and service reference are
        // dropped before the activity goes away.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write settings screen. Returning with the
        // permission granted moves on to the storage permission step for the stored request;
        // otherwise the stored request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    this.setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;
        switch(item.getItemId()) {
            // Answers with a toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the expand replaces the list.
            case R.id.refresh:
                this.saveListState();
                this.startPlaylistExpand();
                Radio85951.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one handled stays false and the item goes to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            // Shuffle choices update the mode but leave handled false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffle, null);
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffle, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            // Share text comes from the service's now-playing text, plus the stream address for a
            // remote item, while active; otherwise from the local current track; otherwise from
            // the station name. Example: now playing "Tune" from a remote item at address U gives
            // the listening_to text for "Tune", a space, then U.
            case R.id.share:
                String listeningToTextString = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitleString = audioService.getNowPlayingText();
                    if (trackTitleString != null && trackTitleString.length() > 0 && !trackTitleString.equals(this.getString(R.string.no_track))) {
                        listeningToTextString = this.getString(R.string.listening_to, trackTitleString);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningToTextString.length() > 0) {
                            listeningToTextString = listeningToTextString + " ";
                        }

                        listeningToTextString = listeningToTextString + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningToTextString = this.buildListeningToText(currentItem);
                }

                if (listeningToTextString.length() == 0) {
                    listeningToTextString = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningToTextString);
                this.startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Item ids are track indexes set when the menu was built, and group ids select the action; an
     * id of -1 and unknown groups go to the superclass. Each handled group returns true even when
     * its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            Intent intent;
            Intent serviceIntent;
            AudioItem audioItem;
            switch(item.getGroupId()) {
                // Sound entries first need WRITE_SETTINGS; without it the user is sent to the
                // settings screen and the flow resumes in onActivityResult. With it,
                // setRingtoneWithPermission checks the storage permission next.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = this.buildListeningToText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // load for it.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and asks for it to be played once cached. A PLAY intent for
                // the service with track, player type, playlist id and title is wrapped as a
                // PendingIntent and handed to the cache service directly, or sent inside a
                // DOWNLOAD intent with AUTOPLAY set.
                case 11:
                    if (playlist == null) {
                        break;
                    }

                    audioItem = playlist.getItem(id);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    // Android matches PendingIntents by action, data, component and request code,
                    // not by extras; with flag 0 a match returns the earlier PendingIntent with
                    // its old extras, so only a different request code keeps two tracks' intents
                    // apart.
                    int requestCode = IdGenerator.nextId();
                    Playlist callbackPlaylist = playlist;
                    String title = audioItem.title;
                    intent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", id);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    if (callbackPlaylist != null) {
                        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", callbackPlaylist.id);
                    }

                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio85951_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                    }

                    // The nested intent reloads the saved playlist file through the manager; it
                    // rides inside the play intent as a PendingIntent extra.
                    serviceIntent = Radio85951_PlaylistManager.createLoadIntent(this, "Radio85951_playlist.json");
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), serviceIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(serviceIntent);
                        }

                        Radio85951.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Download only, with AUTOPLAY false on the intent fallback.
                case 12:
                    if (playlist == null) {
                        break;
                    }

                    audioItem = playlist.getItem(id);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else {
                        serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13:
                    if (playlist == null || audioCacheService == null) {
                        break;
                    }

                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Both groups simply play the chosen track.
                case 14:
                case 15:
                    playTrack(id);
                    Radio85951.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Resets the item's stored size to 0, first stopping playback when it is the
                // current track of this list; the list is redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                            }

                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist == null) {
                        break;
                    }

                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            this.startService(serviceIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * The filename and max age travel as extras; the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts that the receiver listens for carry the outcome.
     */
    private void loadPlaylist(long maxAge) {
        Intent mediaIntent = new Intent("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.action.LOAD", null, this, Radio85951_PlaylistManager.class);
        mediaIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio85951_playlist.json");
        mediaIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(mediaIntent);
    }

    /**
     * On return to an expandable list, an EXPANDED manager state triggers a fresh expand and a
     * SAVED one a load with a one-day max age; other states change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (playlistExpandable) {
            AdManager.refresh();
            status = Radio85951_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * If the menu has not been created, the request is kept in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }

        this.startProgressWhenReady = progressWhenReady;
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with a list built only from the path, modes and owner, then sends the four
     * resource array ids and the filename with save-after-expanding set. The receiver's
     * PLAYLIST_EXPANDED branch swaps the result in and stops the spinner started here.
     */
    private void startPlaylistExpand() {
        Intent mediaIntent = new Intent("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio85951_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio85951/radio_playlist_406541_432666_85951";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio85951_PlaylistManager.setCurrentPlaylist(expander.build());
        mediaIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85951_track_files);
        mediaIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85951_track_titles);
        mediaIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85951_track_descriptions);
        mediaIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85951_track_types);
        mediaIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio85951_playlist.json");
        mediaIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(mediaIntent);
        this.startRefreshSpinner();
    }

    /**
     * Applies the mode to the local list and to the service's list, then persists it by name under
     * PLAYLIST_MODE; a toast shows only for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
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

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            Radio85951.this.showToast(toastText);
        }

    }

    /**
     * Same pattern for repeat, except that the service is told through setRepeatMode rather than
     * by editing its list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            Radio85951.this.showToast(toastText);
        }

    }

    /**
     * Before Android 6.0 there is no such check and writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the request first so the permission callback can find it. When storage permission is
     * missing, a rationale dialog or the system prompt follows, with the menu type as request
     * code, which onRequestPermissionsResult switches on.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = trackIndex;
        // When already granted, the sound is set immediately and the pending
        // values are cleared. Menu type 3 (alarm) is passed on as ringtone type 4.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch(type) {
                case 1:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Radio85951.this.showConfirmDialog(Radio85951.this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE;
                    // showConfirmDialog gives both buttons this listener, so the switch tells them
                    // apart.
                    switch(whichButton) {
                        case -2:
                            Radio85951.this.pendingPermissionType = -1;
                            Radio85951.this.pendingPermissionTrack = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Radio85951.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio85951.this.pendingPermissionType);
                            break;
                        default:
                            Radio85951.this.pendingPermissionType = -1;
                            Radio85951.this.pendingPermissionTrack = -1;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio85951.this.pendingPermissionType = -1;
                    Radio85951.this.pendingPermissionTrack = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }

    }

    /**
     * Always shows the confirm dialog first; OK opens the system write settings page for this
     * package with request code 50, which onActivityResult reads back.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch(whichButton) {
                    case -2:
                        Radio85951.this.pendingPermissionType = -1;
                        Radio85951.this.pendingPermissionTrack = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        Radio85951.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio85951.this.pendingPermissionType = -1;
                        Radio85951.this.pendingPermissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio85951.this.pendingPermissionType = -1;
                Radio85951.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports that
     * no phone is present.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OK and Cancel share one click listener; dismissing by back or an outside tap reaches the
     * cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * listIndex defaults to 0, so a first visit starts at the top.
     */
    private void restoreListScrollPosition() {
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus player state
     * and current index when a list exists; commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu types. A grant sets the sound for the stored
        // track, with type 3 mapped to ringtone type 4. The pending values are cleared whether the
        // request was granted or denied.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player once per start with a START action and player type 3, and registers each
     * receiver only if it is not already held. onStop undoes each of these, so they come in pairs.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent mediaIntent;
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            mediaIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);

            mediaIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

            bindService(mediaIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent within this app's
        // process reach them.
        if (this.audioServiceReceiver == null) {
            IntentFilter mediaFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            mediaFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            mediaFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            mediaFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            mediaFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, mediaFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter mediaFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            mediaFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            mediaFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, mediaFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter mediaFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mediaFilter.addAction("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mediaFilter.addAction("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mediaFilter.addAction("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mediaFilter.addAction("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.ERROR");
            mediaFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, mediaFilter);
            }
        }

        // Refreshes the controls at once in case the service is already bound.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels cache
     * syncing, unbinds, unregisters the receivers, and drops cached views and the spinner. The
     * binding flags reset only when a connection had completed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio85951_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Acts only when the service plays this screen's list. It sets the title only if the view
     * cache was cleared, shows the position, restarts the one-second updater while playing, and
     * sets the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single updater chain; each call would
                    // otherwise add another chain ticking every second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            this.updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Keys here must match those read in onCreate, including LastBad7Html. The scroll offset is
     * stored only while the info dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Marks that a retained instance is being handed over for a configuration change; onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress dialog shown while info loads. As
     * managed dialogs, both go through onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                        // recording a closed dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the load and drops the item only when a task is
                        // running; removeDialog makes the next showDialog build a fresh dialog.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            Radio85951.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }

    }

    /**
     * -1 means take the text color from the toolbar theme; without such a theme the previous color
     * stays. The secondary color is the theme accent, falling back to the primary. The play, pause
     * and stop icons are tinted, and the title and time text colored, with the primary color.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryTextColor = primaryColor;
            }
        } else {
            this.primaryTextColor = primaryColor;
        }

        this.secondaryTextColor = this.primaryTextColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryTextColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView viewPause = (ImageView)this.findViewById(R.id.pause);
        if (viewPause != null) {
            viewPause.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryTextColor);
        }

        TextView elapsedTextView = (TextView)this.findViewById(R.id.time_current);
        if (elapsedTextView != null) {
            elapsedTextView.setTextColor(this.primaryTextColor);
        }

        ImageView viewStop = (ImageView)this.findViewById(R.id.stop);
        if (viewStop != null) {
            viewStop.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * For dialog 2, shows the saved title or a placeholder, then for artist, album, year, stream
     * status and description shows heading, divider and text only when the value is non-empty,
     * hiding all three otherwise. For dialog 3, starts the load for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView content = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (content != null) {
                            content.setText(this.trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    content = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (content != null) {
                            content.setText(this.trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    content = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (content != null) {
                            content.setText(this.trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (content != null) {
                            content.setText(this.trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    content = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (content != null) {
                            content.setText(this.trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, once the
                                // description's height is known. Example: a saved offset of 240
                                // lands back at 240.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams are queried with StreamInfoTask2 unless their URI equals
                // lastBadHtml, in which case the info dialog opens straight away with
                // TrackInfo2.empty(). Asset items are read through an AssetFileDescriptor by
                // MetadataLoader; other items use StreamInfoTask on the URI.
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio85951$15(this, item));
                            this.infoLoadTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        if (item.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(new Radio85951$16(this, item));
                            this.infoLoadTask = loader;

                            try {
                                String filePath = item.uri;
                                // Example: folder "tracks" and uri "song.mp3" open
                                // "tracks/song.mp3"; a null or empty folder uses the uri alone.
                                String playlistSubdir = this.playlist != null ? this.playlist.folder : null;
                                if (playlistSubdir != null && !"".equals(playlistSubdir)) {
                                    filePath = playlistSubdir + "/" + filePath;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(filePath);
                                loader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoLoadTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Radio85951$17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(new Radio85951$16(this, item));
                            this.infoLoadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to load, so the progress dialog is
                    // closed and a toast is shown, posted for the same reason.
                    if (this.handler != null) {
                        this.handler.post(new Radio85951$18(this));
                    }
                }
        }

    }

    /**
     * Clears the task and item at once, then on the UI thread closes the progress dialog, fills
     * the info fields and opens dialog 2. Only the title, stream status and description come from
     * the item and info; artist, album and year are blanked and the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.infoLoadTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String status = "";
                    // A null info, or the same object TrackInfo2.empty() returns, yields only the
                    // item title and an empty status.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // breaks, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String onlineStatus;
                        // Any non-zero status counts as online. The status text stacks online
                        // state, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        if (info.status != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }

                        status = onlineStatus + lineEnding + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineEnding + getString(R.string.metadata_peak_listeners,
                                new Object[]{info.peakListeners}) + lineEnding + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineEnding + getString(R.string.metadata_bitrate,
                                new Object[]{info.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * These static helpers let other classes in the package reach the private showTrackInfo and
     * private fields of a given instance.
     */
    static void showLiveTrackInfo(Radio85951 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio85951 radio) {
        radio.infoLoadTask = null;
    }

    static void clearPendingTrackInfoItem(Radio85951 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio85951 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Returns false for null or for a value equal to lastBadHtml; anything else counts as new.
     */
    private boolean isNewHtml(String candidateHtml) {
        boolean isNew = true;
        if (candidateHtml == null || candidateHtml.equals(this.lastBadHtml)) {
            isNew = false;
        }

        return isNew;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds "title (artist, album, year)" from whichever details are present, adding a space and
     * the URI for remote items; with no title it uses the URI alone. Example: title "Tune", no
     * artist, album "Hits", year "1994" gives "Tune (Hits, 1994)". The result is wrapped in the
     * listening_to string.
     */
    private String buildListeningToText(AudioItem item) {
        String listeningToText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String withDetails = trackTitle + " (";
                    if (haveArtist) {
                        withDetails = withDetails + artist;
                        if (haveAlbum) {
                            withDetails = withDetails + ", " + album;
                        }

                        if (haveYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (haveAlbum) {
                        withDetails = withDetails + album;
                        if (haveYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (haveYear) {
                        withDetails = withDetails + year;
                    }

                    trackTitle = withDetails + ")";
                }

                if (item.isRemote()) {
                    listeningToText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    listeningToText = trackTitle;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningToText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, listeningToText);
    }

    /**
     * Play, pause and stop go to the service as actions. Next and prev go to the service only
     * while it plays this list; otherwise they move the local index and redraw. The shuffle and
     * repeat indicators switch modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent mediaIntent;
            switch(v.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        mediaIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(mediaIntent);
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        mediaIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist track 0 is sent.
                        mediaIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        mediaIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        this.startService(mediaIntent);
                        Radio85951.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        mediaIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(mediaIntent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingCurrentPlaylist()) {
                        mediaIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(mediaIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.prev:
                    if (this.isPlayingCurrentPlaylist()) {
                        mediaIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        this.startService(mediaIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
                    switch(mode) {
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    }
            }
        }

    }

    /**
     * Prefers the local list's mode, then the service's, then SEQUENTIAL.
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
     * True only when a service is held and its list is the same as this screen's by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both replace the local list with the manager's list, keeping the repeat mode
     * and the current shuffle mode. LOADED also saves it and restarts blinking when paused.
     * NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService;
            String statusName;
            Playlist.RepeatMode repeatMode;
            Playlist loadedPlaylist;
            if ("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intent.getAction())) {
                // Decided before the list is replaced, so it compares with the old local list: the
                // new list is attached when the service has none or was holding the old one.
                attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from the old list and copied onto the new one, so a reload keeps
                // the user's choices.
                repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = Radio85951.this.getPlaylistMode();
                loadedPlaylist = Radio85951_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing with the service runs before the adapter update, so the current
                    // index is in place when rows are drawn.
                    this.setPlaylistBlock();
                    refreshPlaylistAdapter();
                    // A freshly loaded list is written back through the manager.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && Radio85951.this.isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                // A load that found nothing falls back to a full expand.
                startPlaylistExpand();
            } else if ("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intent.getAction())) {
                attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = Radio85951.this.getPlaylistMode();
                loadedPlaylist = Radio85951_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    this.setPlaylistBlock();
                    refreshPlaylistAdapter();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if (!"com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intent.getAction()) && "com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.ERROR".equals(intent.getAction())) {
                statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Attaches the current list to the service. If the service holds a list that does not
         * match, it proceeds only when the two are the same list, after moving the new list's
         * index onto the service's current item. Whenever the service holds a list, its player
         * state is copied over.
         */
        private void setPlaylistBlock() {
            Playlist newPlaylist = playlist;
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }

                        // The service's index is kept if its item there is still the current item;
                        // otherwise the current item is looked up in the new list by item, then by
                        // URI. Example: index 5 but the current item now sits at 2, so 2 is set;
                        // not found gives -1 and the index is left alone.
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                trackIndex = newPlaylist.indexOf(currentItem);
                                if (trackIndex == -1) {
                                    trackIndex = newPlaylist.indexOf(currentItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(trackIndex)) {
                            newPlaylist.setCurrentIndex(trackIndex);
                        }
                    }

                    newPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }

        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts and works out which of the
     * two arrived.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet = "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean errorAction = false;
            if (!ringtoneSet) {
                errorAction = "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Broadcasts are ignored unless the service plays this screen's list. STATE_CHANGED drives
     * buttons, blink and time; POSITION_CHANGED the time and seek bar; NOW_PLAYING_TEXT_CHANGED
     * and ERROR the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type;
            if (!Radio85951.this.isPlayingCurrentPlaylist()) {
                return;
            }
            else if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                type = intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw. Each state ends with a
                // list redraw so the row indicators follow.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button early and resets the time to 0:00, with the
                    // blink stopped and the time view visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The blink runs only while paused; the other states stop it and force the
                    // time view visible, since a state change can land on a hidden tick.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows the no-track text.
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
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    type = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(type);
                    setTimeText(TimeFormatter.format(type));
                } else {
                    type = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(type));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text arriving while stopped is
                // blanked unless the title shows the no-track string, matching the Stopped branch.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action) && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * The SAVE intent carries only the filename; the list itself reaches the manager through
     * setCurrentPlaylist, called before the intent is sent.
     */
    private void savePlaylist() {
        Intent mediaIntent = new Intent("com.zalrabex.music90s.radio.Radio85951.PlaylistManager.action.SAVE", null, this, Radio85951_PlaylistManager.class);

        mediaIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio85951_playlist.json");
        Radio85951_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mediaIntent);
    }
}
