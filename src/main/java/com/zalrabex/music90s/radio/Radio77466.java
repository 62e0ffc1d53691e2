/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * which it drives with action intents and which reports back through local broadcasts of state,
 * position, now-playing text and errors. The playlist is either built straight from resource
 * arrays or loaded and expanded by the Radio77466_PlaylistManager service, whose result broadcasts
 * replace the shared playlist field and push it to the service and the list adapter. A per-track
 * context menu offers track info, setting a ringtone, notification or alarm sound, sharing, and
 * cache operations handed to AudioCacheService. onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so UI updates arrive
 * only between those two calls. Track-info dialog text, the pending metadata lookup and the status
 * line live in fields that onSaveInstanceState writes and onCreate reads back under matching keys.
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
 * Activity for one station's playlist: it is both the click listener for the transport buttons and
 * the track-click and context-menu listener passed to PlaylistAdapter.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class Radio77466 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    // Intent extra naming a track to play on a fresh start; onCreate copies it into autoPlayTrack,
    // with -1 when it is absent.
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    // Request code for the system write-settings screen; onActivityResult matches it to resume a
    // pending ringtone, notification or alarm request.
    private static final int REQUEST_EDIT_PREFERENCES = 50;
    private static final String EVENT_PREFIX = "Radio";
    // File name handed to the playlist manager for load, save and expand, and to the reload intent
    // inside download callbacks, so all of them address the same stored playlist.
    private static final String PLAYLIST_STATE_FILENAME = "Radio77466_playlist.json";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    // Path given to every PlaylistExpander built here, both in onCreate and in expandPlaylist.
    private static final String PLAYLIST_PATH = "Radio77466/radio_playlist_406541_432666_77466";
    // DIALOG_METADATA is the progress dialog shown while metadata is fetched; DIALOG_TRACK_INFO
    // shows the result from the trackInfo fields.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA = 3;
    // Station index, -1 until onCreate reads the default; used for the "listening to" text when no
    // track description is available.
    int stationId = -1;
    // Context menu group ids: the group picks the action and the item id carries the track
    // position; onCreateTrackContextMenu adds the info, sound and share groups, and
    // onContextItemSelected handles all of them.
    private final static int IDM_TRACK_INFO = 6;
    private static final int IDM_DOWNLOAD = 11;
    private static final int IDM_DOWNLOAD_DONT_PLAY = 12;
    private static final int IDM_DOWNLOAD_CANCEL = 13;
    private static final int IDM_PLAY_FILE = 14;
    private static final int IDM_PLAY_STREAM = 15;
    private static final int IDM_PAUSE_TRACK = 16;
    private static final int IDM_STOP_TRACK = 17;
    private static final int IDM_CLEAR_TRACK_CACHE = 18;
    private static final int IDM_DELETE_CACHED_FILE = 19;
    private static boolean active = true;
    // Static helper shared by all instances; isParentReachable asks it whether the parent screen
    // can be reached.
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper ();
    // Bound playback service, set in audioServiceConnection and cleared in onDestroy; most
    // playback actions are skipped while it is null.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    // Cache service used for downloads and cache state; when it is null, download and delete
    // requests go out as startService intents instead.
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Text and accent colours for the controls bar; applyToolbarColors replaces both from the
    // theme or from the toolbar swatch.
    private int toolbarTextColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;
    // Background cache reconciliation task; cancelled and dropped in onStop.
    private Radio77466.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    // Saved scroll offset of the track-info dialog, captured in onSaveInstanceState and applied
    // again in onPrepareDialog; reset to 0 for each new lookup result.
    int trackInfoScrollY;
    // Texts shown in the track-info dialog; fillTrackInfo sets them and they are saved and
    // restored so the dialog reappears with the same content after recreation.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int toolbarColor;
    // Last title given to setTrackTitle; saved in the instance state so onCreate can put the same
    // title back.
    private String statusText;
    // Item whose metadata is being fetched; non-null while the progress dialog is in use, and
    // saved as a Parcelable so a recreated activity can restart the lookup.
    AudioItem pendingTrackInfoItem;
    // Running metadata lookup; cancelled when the progress dialog is cancelled and in onDestroy.
    TrackInfoTask trackInfoTask;
    // URI compared by isNewBadHtml: a live stream whose URI equals it skips the network lookup;
    // volatile so a write from another thread is seen here.
    volatile String lastBadHtml;
    // True when the playlist comes from the playlist manager (load or expand) instead of being
    // built directly in onCreate.
    private boolean playlistExpandable;
    // Request to play track 0 once both playlist and service are ready; consumed by
    // refreshPlaylistAdapter or the service connection.
    private boolean autoPlayPending;
    // Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Refresh action item, null until onCreateOptionsMenu finds it or when needRefreshAction
    // removes it.
    private MenuItem refreshMenuItem;
    // Spinner start deferred because the menu did not exist yet; onCreateOptionsMenu starts it
    // once the refresh item exists.
    private boolean startProgressWhenReady;
    // Whether the options menu keeps the refresh item; set for expandable playlists.
    private boolean needRefreshAction;
    // True while the track-info dialog is up; cleared by its OK and cancel listeners.
    boolean showingTrackInfo;
    // The playlist shown here; replaced by manager broadcasts and, on service connection, by the
    // service's own instance when they are the same list, so both then share one object.
    private Playlist playlist;
    private PendingLoader cacheBinder;
    // View references found lazily and cleared in onStop so they are looked up again after a
    // restart.
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Context menu groups; the first three are also used as permission request codes
    private static final int IDM_SET_RINGTONE = 1;
    private static final int IDM_SET_NOTIFICATION = 2;
    private static final int IDM_SET_ALARM = 3;
    private static final int IDM_SHARE = 4;
    // Sound type and track position carried across the asynchronous permission dialogs; -1 in
    // either means no request is pending.
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    // Player type preference, read from PodcastPreferences in onStart.
    private PlayerType playbackSource = PlayerType.STREAM;
    // One Toast reused by showToast so rapid mode changes replace the shown text instead of
    // queueing several toasts.
    private Toast toast = null;

    // Builds the analytics event prefix from EVENT_PREFIX: "Radio" becomes "radio_event".
    private static String getEventPrefix () {
        return EVENT_PREFIX.toLowerCase () + "_event";
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString (R.string.Radio77466_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    /**
     * Returns the class names of this activity's parents.
     */
    @Override
    public String[] getParentClassNamesArray () {
        String[] parentClassNames = getResources ().getStringArray (R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected boolean isParentReachable () {
        // Asks the shared activityHelper whether the parent is reachable for this activity under
        // the "material" key.
        boolean parentReachable = activityHelper.isReachable (this, "material");
        return parentReachable;
    }

    @Override
    protected void onToolbarSwatchReady (int toolbarColor, int primaryColor) {
        // A toolbar colour of -1 means none was supplied, so the controls bar keeps its
        // background; primaryColor is still passed on to applyToolbarColors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = ((LinearLayout) findViewById (R.id.music_controls));
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor (this.toolbarColor);
            }
        }
        applyToolbarColors (primaryColor);
    }

    private void applyToolbarColors (int requestedColor) {
        // With -1 the text colour comes from the toolbar theme when one is set, otherwise the
        // requested colour is used; the accent colour is then taken from the same theme with the
        // text colour as fallback.
        if (requestedColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context themeRes = ThemeUtils.getThemedContext (this, toolbarThemeAttr);
                toolbarTextColor = ThemeUtils.getTextColor (themeRes);
            }
        } else {
            toolbarTextColor = requestedColor;
        }
        accentColor = toolbarTextColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context themeRes = ThemeUtils.getThemedContext (this, toolbarThemeAttr);
            accentColor = ThemeUtils.getAccentColor (themeRes, toolbarTextColor);
        }
        // SRC_IN tints each icon's drawn shape with the text colour while leaving its transparent
        // areas clear; the title and time texts get the same colour.
        ImageView playIcon = (ImageView) findViewById (R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter (toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById (R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter (toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById (R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor (toolbarTextColor);
        }
        TextView currentView = (TextView) findViewById (R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor (toolbarTextColor);
        }
        ImageView stopIcon = (ImageView) findViewById (R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter (toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Builds the controls bar, wires the buttons and list, restores dialog and title state,
        // and then either starts a playlist load or builds the playlist from resources.
        super.onCreate (savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance (this);
        setToolbarTitle (R.string.Radio77466_activity_title);
        // The stub is replaced by radio_controls; with NO_ID the inflated root keeps the id from
        // that layout instead of taking the stub's id. If nothing is inflated the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById (R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource (R.layout.radio_controls);
            controlsStub.setInflatedId (View.NO_ID);
            View controls = controlsStub.inflate ();
            if (controls == null) {
                controlsStub.setVisibility (View.GONE);
            }
        }
        // Buttons are looked up only when not already set and all route clicks to onClick through
        // this activity.
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener (this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener (this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById (R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener (this);
        }
        // The list uses a vertical LinearLayoutManager; setHasFixedSize tells RecyclerView that
        // adapter changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);
        // -1 means the station id has not been read yet.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex (this);
        }
        // foundServiceBinding ends up true when the saved state had the track-info dialog showing
        // or a metadata lookup pending; it is used below to pick the playlist load age.
        boolean foundServiceBinding;
        if (savedInstanceState != null) {
            foundServiceBinding = savedInstanceState.getBoolean ("ShowingTrackInfo");
            showingTrackInfo = foundServiceBinding;
            // Keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable ("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                foundServiceBinding = true;
            }
            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString ("StatusText");
            // Restores the controls bar title at once, before the service reconnects and sends
            // fresh text.
            if (statusText != null) {
                setTrackTitle (statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        } else {
            foundServiceBinding = false;
        }
        Intent intent = getIntent ();
        // Intent extras are read only on a fresh start, so a rotation or other recreation does not
        // play the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra (EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra ("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; the running one
        // reports through PlaylistManagerReceiver after onStart registers it.
        boolean isPlaylistLoadingOrExpanding = Radio77466_PlaylistManager.isLoadingOrExpanding (this);

        if (!isPlaylistLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable (this, R.array.Radio77466_track_types, R.array.Radio77466_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normal start asks for the saved playlist with a maximum age of 86400000 ms, 24
                // hours; when a dialog or lookup is being restored it passes 0 instead.
                loadPlaylist ((!showingTrackInfo && !foundServiceBinding) ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built here from the track resource arrays with
                // repeat OFF; at this point playlist and audioService are both null, so
                // getPlaybackShuffleMode yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
                expander.path = Radio77466.PLAYLIST_PATH;
                Playlist.PlaylistExpander configured = expander.addTracks (this, R.array.Radio77466_track_files, R.array.Radio77466_track_titles, R.array.Radio77466_track_descriptions,
                        R.array.Radio77466_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getPlaybackShuffleMode ();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = getClass ().getName ();
                playlist = configured.build ();
                refreshPlaylistAdapter ();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; on recreation the restored value
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable (this, R.array.Radio77466_track_types, R.array.Radio77466_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh spinner, deferred until the menu
            // exists if needed.
            if (Radio77466_PlaylistManager.isExpanding (this)) {
                startRefreshSpinner ();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
        if (display != null) {
            displayRotation = display.getRotation ();
        }
        // Applies theme colours once now; onToolbarSwatchReady may replace them later.
        applyToolbarColors (-1);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 means the item did
        // not come from that menu and goes to the superclass.
        int position = item.getItemId ();
        if (position == -1) {
            return super.onContextItemSelected (item);
        }
        switch (item.getGroupId ()) {
            case IDM_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog (DIALOG_METADATA);
                    }
                }
                break;
            }
            // Sound actions need two grants: the write-settings screen first, then storage
            // permission inside setSoundWithPermission; each branch records the request so it can
            // resume after the screen returns.
            case IDM_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings ()) {
                        setSoundWithPermission (IDM_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission (IDM_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case IDM_SET_NOTIFICATION: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings ()) {
                        setSoundWithPermission (IDM_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission (IDM_SET_NOTIFICATION, position);
                    }
                }
                break;
            }
            case IDM_SET_ALARM: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings ()) {
                        setSoundWithPermission (IDM_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission (IDM_SET_ALARM, position);
                    }
                }
                break;
            }
            // Sends the track description as plain text; if describeItem returns nothing, the
            // station name is used instead.
            case IDM_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (position);
                        if (audioItem != null) {
                            String itemDescription = describeItem (audioItem);
                            if (itemDescription.length () == 0) {
                                itemDescription = getString (R.string.listening_to, StationNames.getName (this, stationId));
                            }
                            shareIntent = new Intent (Intent.ACTION_SEND);
                            shareIntent.setType ("text/plain");
                            shareIntent.putExtra (Intent.EXTRA_TEXT, itemDescription);
                        } else {
                            Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                        }
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                    if (shareIntent != null) {
                        startActivity (shareIntent);
                    }
                }
                break;
            }
            // Live streams and non-downloadable items are ignored. A bound cache service downloads
            // directly; otherwise the DOWNLOAD intent carries the URI, autoplay true and the
            // completion PendingIntent for the service to fire.
            case IDM_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (position);
                    if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ()) {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones, since PendingIntents that differ only in extras would otherwise be
                        // treated as the same.
                        int requestCode = IdGenerator.nextId ();
                        PendingIntent onDownload = buildDownloadIntent (playlist, audioItem, position, requestCode);
                        if (onDownload != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download (audioItem.uri, false, true, onDownload);
                            } else {
                                Intent downloadIntent = new Intent ("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                                downloadIntent.putExtra ("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra ("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra ("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", onDownload);
                                startService (downloadIntent);
                            }
                            getEventPrefix ();
                            getActivityTitleForAnalytics ();
                        } else {
                            Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
                        }
                    }
                }
                break;
            }
            case IDM_DOWNLOAD_DONT_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (position);
                    if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ()) {
                        // Same as the download above but with autoplay false and no completion
                        // callback.
                        if (audioCacheService == null) {
                            Intent intent = new Intent ("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                            intent.putExtra ("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra ("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService (intent);
                        } else {
                            audioCacheService.downloadFile (audioItem.uri);
                        }
                    }
                }
                break;
            }
            case IDM_DOWNLOAD_CANCEL: {
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem (position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload (audioItem.uri);
                    }
                }
                break;
            }
            case IDM_PLAY_FILE:
            case IDM_PLAY_STREAM: {
                playTrack (position);
                getEventPrefix ();
                getActivityTitleForAnalytics ();
                break;
            }
            case IDM_PAUSE_TRACK: {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; autoplay is turned off before the intent is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay (false);
                    Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
                    startService (pauseIntent);
                }
                break;
            }
            case IDM_STOP_TRACK: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay (false);
                    Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                    startService (stopIntent);
                }
                break;
            }
            // A track being played is stopped before its cache size is set to 0; otherwise only
            // the size is reset. The list is redrawn so cache indicators update.
            case IDM_CLEAR_TRACK_CACHE: {
                boolean didClear = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay (false);
                        audioService.stopPlayback ();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize (playlist.getUri (position), 0);
                        }
                        didClear = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize (playlist.getUri (position), 0);
                            didClear = true;
                        }
                    }
                    if (didClear) {
                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter ();
                        if (currentAdapter != null) {
                            currentAdapter.notifyDataSetChanged ();
                        }
                    }
                }
                break;
            }
            case IDM_DELETE_CACHED_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (position);
                    if (audioItem != null) {
                        // Without a bound cache service the delete goes out as a DELETE intent to
                        // AudioCacheService.
                        if (audioCacheService == null) {
                            Intent intent = new Intent ("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                            intent.putExtra ("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService (intent);
                        } else {
                            audioCacheService.deleteCachedFile (audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected (item);
        }
        return true;
    }

    // Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI for
    // remote items, and falls back to the URI when there is no title. Example: title T, album A,
    // no artist, year Y gives "T (A, Y)"; the result is wrapped in listening_to.
    private String describeItem (AudioItem item) {
        String selectedTrackText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length () > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length () > 0;
                boolean hasArtist = artist != null && artist.length () > 0;
                boolean hasYear = year != null && year.length () > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    selectedTrackText = itemTitle + " (";
                    if (hasAlbum) {
                        selectedTrackText += album;
                        if (hasArtist) {
                            selectedTrackText += ", " + artist;
                        }
                        if (hasYear) {
                            selectedTrackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        selectedTrackText += artist;
                        if (hasYear) {
                            selectedTrackText += ", " + year;
                        }
                    } else if (hasYear) {
                        selectedTrackText += year;
                    }
                    selectedTrackText += ")";
                } else {
                    selectedTrackText = itemTitle;
                }
                if (item.isRemote ()) {
                    if (selectedTrackText.length () > 0) {
                        selectedTrackText += " ";
                    }
                    selectedTrackText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length () > 0) {
                    selectedTrackText = item.uri;
                }
            }
        }
        String description = getString (R.string.listening_to, selectedTrackText);
        return description;
    }

    // Records the request, then checks storage permission. When denied it shows a rationale dialog
    // or the system prompt, using the sound type (1 to 3) as request code so
    // onRequestPermissionsResult can map it back. When granted it sets the sound at once and
    // clears the pending request.
    private void setSoundWithPermission (int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        boolean hasPermission = ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show the system permission request...
                                ActivityCompat.requestPermissions (Radio77466.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the rationale dialog drops the pending request, as the negative
                // button does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog (getString (R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Show the system permission request...
                ActivityCompat.requestPermissions (this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted
            switch (type) {
                case IDM_SET_RINGTONE: {
                    setRingtone (track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case IDM_SET_NOTIFICATION: {
                    setRingtone (track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case IDM_SET_ALARM: {
                    setRingtone (track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    // Sends a LOAD request with the state file and maximum age; the answer arrives as
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
    private void loadPlaylist (long maxAgeMillis) {
        Intent intent = new Intent ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.action.LOAD", null, this, Radio77466_PlaylistManager.class);
        intent.putExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", Radio77466.PLAYLIST_STATE_FILENAME);
        intent.putExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService (intent);
    }

    // Clears the lookup state and posts the dialog switch to uiHandler, created with the activity,
    // so the progress dialog is removed and the info dialog shown on that thread with a fresh
    // scroll offset.
    private void showTrackInfo (final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post (new Runnable () {
                @Override
                public void run () {
                    Radio77466.this.removeDialog (DIALOG_METADATA);
                    fillTrackInfo (item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (DIALOG_TRACK_INFO);
                    isNewBadHtml (item.uri);
                }
            });
        }
    }

    // Static accessors that let callback objects reach this activity's private track-info state
    // through an activity reference.
    static void showLiveTrackInfo (Radio77466 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo (item, info);
    }

    static void clearTrackInfoTask (Radio77466 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem (Radio77466 radio) {
        radio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll (Radio77466 radio) {
        radio.trackInfoScrollY = 0;
    }

    // With no info, or with the TrackInfo2.empty() instance (compared by reference), only the item
    // title is kept and the listener text is blank. Otherwise the song title follows after a blank
    // line and the listener text lists status, current and unique listeners, peak, maximum and
    // bitrate, one per line. Artist, album and year are cleared, so onPrepareDialog hides those
    // sections.
    private void fillTrackInfo (AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty ()) {
            String ls = System.getProperty ("line.separator");
            if (info.getSongTitle ().length () > 0) {
                trackInfoTitle = item.title + ls + ls + info.getSongTitle ();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero status counts as online.
            shoutcast = getString (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + ls
                    + getString (R.string.metadata_current_listeners, Integer.valueOf (info.currentListeners), Integer.valueOf (info.uniqueListeners))
                    + ls
                    + getString (R.string.metadata_peak_listeners, Integer.valueOf (info.peakListeners))
                    + ls
                    + getString (R.string.metadata_max_listeners, Integer.valueOf (info.maxListeners))
                    + ls
                    + getString (R.string.metadata_bitrate, Integer.valueOf (info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public void onTrackClick (int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack (position);
        getEventPrefix ();
        getActivityTitleForAnalytics ();
    }

    @Override
    public void onCreateTrackContextMenu (ContextMenu menu, int position) {
        // Each entry uses the track position as item id and the action as group; the ringtone
        // entry also needs telephony, and the info entry needs a non-null item.
        if (playlist != null && playlist.isValidIndex (position)) {
            AudioItem audioItem = playlist.getItem (position);
            if (audioItem != null) {
                menu.setHeaderTitle (audioItem.title);
                menu.add (IDM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony ()) {
                menu.add (IDM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add (IDM_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add (IDM_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add (IDM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // True when the bound service holds a playlist that isSameAs this one, whether or not it is
    // playing at that moment.
    private boolean isPlayingPlaylist () {
        boolean isPlaylistPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs (audioService.getPlaylist ())) {
                isPlaylistPlaying = true;
            }
        }
        return isPlaylistPlaying;
    }

    // Records the request and asks the user to open the system write-settings screen; the outcome
    // returns through onActivityResult with REQUEST_EDIT_PREFERENCES, where the pending values are
    // used.
    private void requestWriteSettingsPermission (final int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener () {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen on this app's own entry.
                            intent.setData (Uri.parse ("package:com.zalrabex.music90s.radio"));
                            startActivityForResult (intent, REQUEST_EDIT_PREFERENCES);
                            break;
                        }
                        default: {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
                @Override
                public void onCancel (DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            };
            showConfirmDialog (getString (R.string.write_settings_permission_request), listener, cancelListener);
        }
    }

    // Before Android M there is no runtime write-settings grant, so the check passes.
    private boolean canWriteSettings () {
        boolean hasWriteSettingsPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettingsPermission = Settings.System.canWrite (this);
        }
        return hasWriteSettingsPermission;
    }

    private boolean hasTelephony () {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; otherwise the phone type must
        // not be NONE.
        return telephonyManager == null || telephonyManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());
    }

    // Selects the track, then asks the service to play it. If the service is not bound yet, it
    // binds with the same intent and returns, and the connection callback updates the UI. Clearing
    // trackTitleView makes updateNowPlaying look the title view up again and write the now-playing
    // text.
    private void playTrack (int position) {
        if (playlist != null) {
            playlist.setCurrentIndex (position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter ();
        // Nothing is sent unless the adapter has an item at that position and the service is
        // bound.
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem (position) : null) != null && audioService != null) {
            audioService.setPlaylist (playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay (false);
            Intent playIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
            playIntent.putExtra ("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
            startService (playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService (playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying ();
        }
    }

    private Playlist.ShuffleMode getPlaybackShuffleMode () {
        // The mode comes from this playlist first, then from the service, and is SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode ();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition () {
        // Reads the scroll index saved by saveListPosition from the activity's private
        // preferences, defaulting to the top.
        SharedPreferences sharedPrefs = getPreferences (Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt ("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition (listIndex);
            }
        }
    }

    private void saveListPosition () {
        if (layoutManager != null) {
            // Stores the first fully visible row, using 0 when none is, plus the playlist's player
            // state name and current index; commit writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition ();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences (Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit ();
                if (prefsEditor != null) {
                    prefsEditor.putInt ("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString ("playerState", playlist.playerState.name ());
                        prefsEditor.putInt ("currentTrack", playlist.getCurrentIndex ());
                    }
                    prefsEditor.commit ();
                }
            }
        }
    }

    // Creates the adapter the first time and later only swaps its playlist, then restores the
    // scroll position. After that a pending autoplay request is handled if both playlist and
    // service exist.
    private void refreshPlaylistAdapter () {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter () == null) {
            // Construct an adapter to wrap the playlist,
            // and assign it as the adapter to the recycler view
            PlaylistAdapter playlistAdapter = new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_radio77466);
            recyclerView.setAdapter (playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter ();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist (playlist);
            }
        }
        restoreListPosition ();
        if (playlist != null && audioService != null) {
            // A requested track is played only while the service is stopped, or when it is
            // paused on a different playlist. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isSameAsServicePlaylist = playlist.isSameAs (audioService.getPlaylist ());
                boolean playRequested = audioService.isStopped ();
                if (!playRequested) {
                    if (audioService.isPaused ()) {
                        if (!isSameAsServicePlaylist) {
                            // The service is paused on another playlist
                            playRequested = true;
                        }
                    }
                }
                if (playRequested) {
                    playTrack (autoPlayTrack);
                }
                // Example: autoPlayTrack 2 while the service is paused on this same playlist, so
                // nothing plays and the request is still reset to -1.
                autoPlayTrack = -1;
            } else {
                // Without a pending request this returns early, so autoPlayPending is left as is.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSameAsServicePlaylist = playlist.isSameAs (audioService.getPlaylist ());
                boolean playRequested = audioService.isStopped ();
                if (!playRequested) {
                    if (audioService.isPaused ()) {
                        if (!isSameAsServicePlaylist) {
                            // The service is paused on another playlist
                            playRequested = true;
                        }
                    }
                }
                if (playRequested) {
                    playTrack (0);
                }
            }
            autoPlayPending = false;
        }
    }

    // True only for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
    private boolean isNewBadHtml (String uri) {
        boolean isDifferent = false;
        if (uri != null) {
            if (!uri.equals (lastBadHtml)) {
                isDifferent = true;
            }
        }
        return isDifferent;
    }

    // Applies the shuffle mode to this playlist and to the service's playlist, stores it under
    // "PLAYLIST_MODE" in the shared prefs file, and toasts the status text when one is given.
    private void savePlaybackMode (Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist ();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPrefs = getPrefs ();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit ();
            if (prefsEditor != null) {
                prefsEditor.putString ("PLAYLIST_MODE", shuffleMode.name ());
                prefsEditor.commit ();
            }
        }
        if (statusText != null && statusText.length () > 0) {
            showToast (statusText);
        }
    }

    // Same pattern as savePlaybackMode for repeat: service, playlist, "REPEAT_MODE" preference,
    // optional toast.
    private void savePlaylistRepeat (Playlist.RepeatMode repeat, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode (repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences sharedPrefs = getPrefs ();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit ();
            if (prefsEditor != null) {
                prefsEditor.putString ("REPEAT_MODE", repeat.name ());
                prefsEditor.commit ();
            }
        }
        if (statusText != null && statusText.length () > 0) {
            showToast (statusText);
        }
    }

    private void showToast (String statusText) {
        if (statusText != null && statusText.length () > 0) {
            if (toast == null) {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText (statusText);
                toast.show ();
            }
        }
    }

    // Named preferences file for playback modes, separate from the activity-private preferences
    // that hold the list position.
    private SharedPreferences getPrefs () {
        return getSharedPreferences ("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    // Publishes a new, empty-track playlist skeleton to the manager, then sends EXPAND with the
    // track resource ids, the state file and save-after-expanding set; the result comes back as
    // PLAYLIST_EXPANDED. The spinner starts now.
    private void expandPlaylist () {
        Intent expandIntent = new Intent ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.action.EXPAND", null, getApplicationContext (), Radio77466_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
        builder.path = Radio77466.PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackShuffleMode ();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass ().getName ();
        Radio77466_PlaylistManager.setCurrentPlaylist (builder.build ());
        expandIntent.putExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77466_track_files);
        expandIntent.putExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77466_track_titles);
        expandIntent.putExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77466_track_descriptions);
        expandIntent.putExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77466_track_types);
        expandIntent.putExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", Radio77466.PLAYLIST_STATE_FILENAME);
        expandIntent.putExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService (expandIntent);
        startRefreshSpinner ();
    }

    // If the menu item does not exist yet, the start is remembered in startProgressWhenReady for
    // onCreateOptionsMenu.
    private void startRefreshSpinner () {
        boolean needWait = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView (refreshMenuItem);
        } else {
            needWait = true;
        }
        startProgressWhenReady = needWait;
    }

    private void stopRefreshSpinner () {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView (refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_EDIT_PREFERENCES: {
                boolean allow = canWriteSettings ();
                if (allow) {
                    // Permission granted by user...
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission (pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    // Permission not granted by user...
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult (requestCode, resultCode, data);
    }

    // One listener serves both buttons and tells them apart by the which argument; back or outside
    // taps go to cancelListener.
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder (this).setMessage (message)
                .setPositiveButton (android.R.string.ok, listener)
                .setNegativeButton (android.R.string.cancel, listener)
                .setOnCancelListener (cancelListener)
                .create ()
                .show ();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section's heading, divider and text are shown only when its field is
                // non-empty, otherwise all three are GONE; the title falls back to the no-title
                // string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoView = (TextView) trackInfoView.findViewById (R.id.title_text);
                    if (infoView != null) {
                        infoView.setText (trackInfoTitle != null && trackInfoTitle.length () > 0 ? trackInfoTitle : getString (R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById (R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById (R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length () > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility (View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility (View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText (trackInfoArtist);
                            artistView.setVisibility (View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility (View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility (View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility (View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById (R.id.album_heading);
                    View albumLine = trackInfoView.findViewById (R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById (R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length () > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility (View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility (View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText (trackInfoAlbum);
                            albumView.setVisibility (View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility (View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility (View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility (View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById (R.id.year_heading);
                    View yearLine = trackInfoView.findViewById (R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById (R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length () > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility (View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility (View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText (trackInfoYear);
                            yearView.setVisibility (View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility (View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility (View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility (View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility (View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility (View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText (trackInfoShoutcast);
                            shoutcastView.setVisibility (View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility (View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility (View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility (View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById (R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById (R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length () > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility (View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility (View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText (trackInfoDescription);
                            descriptionView.setVisibility (View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; set earlier it would be clamped to the old content height.
                                scrollView.post (new Runnable () {
                                    @Override
                                    public void run () {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility (View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility (View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility (View.GONE);
                        }
                    }
                }
                break;
            }
            // Each showing starts a lookup. A live stream whose URI matches lastBadHtml gets empty
            // info at once; other live streams use StreamInfoTask2, assets use MetadataLoader, and
            // other items use StreamInfoTask. The task is stored so cancel and onDestroy can stop
            // it.
            case DIALOG_METADATA: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream ()) {
                        if (!isNewBadHtml (item.uri)) {
                            showTrackInfo (item, TrackInfo2.empty ());
                        } else {
                            // Kept set while the lookup runs so onSaveInstanceState can save it
                            // and a recreated activity can resume.
                            pendingTrackInfoItem = item;
                            StreamInfoTask2 streamTask = new StreamInfoTask2 (new Radio77466$15 (this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute (new String[]{item.uri});
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        if (item.isAsset ()) {
                            MetadataLoader fileTask = new MetadataLoader (new Radio77466$16 (this, item));
                            trackInfoTask = fileTask;
                            try {
                                String assetUrl = item.uri;
                                // Asset path is the playlist folder plus the item URI: folder "f"
                                // and URI "t.mp3" give "f/t.mp3"; no folder uses the URI alone.
                                String folder = playlist != null ? playlist.folder : null;
                                String track;
                                if (folder == null || "".equals (folder)) {
                                    track = assetUrl;
                                } else {
                                    track = folder + "/" + assetUrl;
                                }
                                fileTask.execute (new AssetFileDescriptor[]{getAssets ().openFd (track)});
                            } catch (IOException ex) {
                                ex.printStackTrace ();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post (new Radio77466$17 (this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask (new Radio77466$16 (this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute (new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to look up, the progress dialog is removed, with a toast, on a later loop pass
                    // rather than from inside its own prepare call.
                    if (uiHandler != null) {
                        uiHandler.post (new Radio77466$18 (this));
                    }
                }
                break;
            }
        }
    }

    // Finds the time view lazily and ignores the call if the layout has none.
    private void setCurrentTime (String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById (R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText (currentTime);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case IDM_SET_RINGTONE: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case IDM_SET_NOTIFICATION: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case IDM_SET_ALARM: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult (requestCode, permissions, results);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onClick (View view) {
        if (view != null) {
            int id = view.getId ();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist (playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex () : 0;
                    playIntent.putExtra ("com.zalrabex.music90s.radio.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra ("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService (playIntent);
                    getEventPrefix ();
                    getActivityTitleForAnalytics ();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
                    startService (pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                    startService (stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist ()) {
                    // isPlayingPlaylist returned true, so audioService is non-null here.
                    Intent prevIntent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
                    startService (prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous ();
                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter ();
                        if (currentAdapter != null) {
                            currentAdapter.notifyDataSetChanged ();
                        }
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist ()) {
                    Intent nextIntent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
                    startService (nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next (Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter ();
                        if (currentAdapter != null) {
                            currentAdapter.notifyDataSetChanged ();
                        }
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getPlaybackShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL) {
                    savePlaybackMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                } else {
                    savePlaybackMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        savePlaylistRepeat (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        savePlaylistRepeat (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        savePlaylistRepeat (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    // Checks mounted external storage, a playlist, a valid position and a non-live item; ringtones
    // also need telephony, while notification and alarm sounds do not. It then starts
    // SetRingtoneService with the item, folder and type, and each failure shows its own toast.
    private void setRingtone (int position, int type) {
        boolean canSet = isExternalStorageMounted ();
        if (canSet) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex (position)) {
                    audioItem = playlist.getItem (position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream ()) {
                        if (hasTelephony () || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent (this, SetRingtoneService.class);
                            serviceIntent.putExtra ("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra ("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService (serviceIntent);
                        } else {
                            Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
                        }
                    } else {
                        Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (type)), Toast.LENGTH_LONG).show ();
                    }
                } else {
                    Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                }
            } else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            }
        } else {
            Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (type)), Toast.LENGTH_LONG).show ();
        }
    }

    // Maps a RingtoneManager type to its display name; any other value throws
    // IllegalArgumentException, so callers pass one of the three types.
    private String getRingtoneTypeName (int type) {
        int strRes;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                strRes = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                strRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                strRes = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException ("Invalid type: " + String.valueOf (type));
            }
        }
        return getString (strRes);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater menuInflater = getMenuInflater ();
        menuInflater.inflate (R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem (R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem (R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem (R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner ();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }
        boolean isHandled = super.onCreateOptionsMenu (menuInflater, menu, false);
        return isHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        boolean isHandled = super.onPrepareOptionsMenu (menu);
        return isHandled;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId ()) {
            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
                break;
            case R.id.share: {
                // Prefers the service's now-playing text unless it is the no-track text, adding
                // the URI for remote items; otherwise describes the current playlist item; finally
                // falls back to the station name.
                String message = "";
                if (audioService != null && audioService.isActive ()) {
                    String songName = audioService.getNowPlayingText ();
                    if (songName != null && songName.length () > 0 && !songName.equals (getString (R.string.no_track))) {
                        message = getString (R.string.listening_to, songName);
                    }
                    AudioItem audioTrack = audioService.getCurrentItem ();
                    if (audioTrack != null && audioTrack.isRemote ()) {
                        if (message.length () > 0) {
                            message = message + " ";
                        }
                        message += audioTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex () != -1) {
                    AudioItem audioTrack = playlist.getCurrentItem ();
                    message = describeItem (audioTrack);
                }
                if (message.length () == 0) {
                    message = getString (R.string.listening_to, StationNames.getName (this, stationId));
                }
                Intent shareIntent = new Intent (Intent.ACTION_SEND);
                shareIntent.setType ("text/plain");
                shareIntent.putExtra (Intent.EXTRA_TEXT, message);
                startActivity (shareIntent);
                break;
            }
            case R.id.refresh:
                // Saves the scroll position first so the expanded list can return to it.
                saveListPosition ();
                expandPlaylist ();
                getEventPrefix ();
                getActivityTitleForAnalytics ();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    savePlaylistRepeat (Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    savePlaylistRepeat (Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    savePlaylistRepeat (Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            // After saving the shuffle mode, isHandled stays false so the superclass also receives
            // the item.
            case R.id.shuffle_mode_off:
                savePlaybackMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                savePlaybackMode (Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                    startService (stopIntent);
                }
                break;
            default:
                isHandled = false;
                break;
        }
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected (item);
        }
        return isHandled;
    }

    @Override
    protected void onRestart () {
        super.onRestart ();
        if (playlistExpandable) {
            AdManager.refresh ();
            PlaylistStatus playlistStatus = Radio77466_PlaylistManager.getStatus (this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist ();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist (86400000L);
            }
        }
    }

    @Override
    public void onStart () {
        // Binds the service unless bound or binding, then registers the service, ringtone and
        // playlist-manager receivers with the local broadcast manager. Each is registered only if
        // null, matching onStop, which unregisters and nulls them.
        super.onStart ();
        playbackSource = PodcastPreferences.getPlayerType (this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent carries player type 3 and BIND_AUTO_CREATE creates the service if
            // needed; the result arrives in audioServiceConnection.
            Intent startIntent = new Intent ("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra ("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService (startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            broadcastFilter.addAction ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction ("com.zalrabex.music90s.radio.broadcast.ERROR");
            broadcastFilter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver (audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            broadcastFilter.addCategory (Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver ();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver (setRingtoneReceiver, broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver ();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver (playlistManagerReceiver, broadcastFilter);
            }
        }
        // Refreshes the controls bar with whatever the service already reports; it does nothing
        // until the service is bound.
        updateNowPlaying ();
    }

    @Override
    public void onStop () {
        // Saves the playlist unless the manager is already saving or expanding, cancels cache
        // sync, unbinds, unregisters the receivers and drops cached views so the next start looks
        // them up again.
        super.onStop ();
        if (playlistExpandable && !Radio77466_PlaylistManager.isSavingOrExpanding (this)) {
            savePlaylist ();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService (audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner ();
    }

    @Override
    public void onPause () {
        // Saves the list position on every pause so refreshPlaylistAdapter can restore it.
        super.onPause ();
        saveListPosition ();
        retainingConfig = false;
    }

    @Override
    public void onResume () {
        super.onResume ();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingConfig = true;
        Object state = super.onRetainCustomNonConfigurationInstance ();
        return state;
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable ("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY ();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean ("NeedRefreshAction", needRefreshAction);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_METADATA: {
                ProgressDialog metaDialog = new ProgressDialog (this);
                dialog = metaDialog;
                metaDialog.setMessage (getString (R.string.getting_track_info));
                metaDialog.setIndeterminate (true);
                metaDialog.setOnCancelListener (new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel (DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel (true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog (DIALOG_METADATA);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from (this);
                trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder (this).setTitle (R.string.track_info_dialog_title).setView (trackInfoView)
                        .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener (new DialogInterface.OnCancelListener () {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create ();
                break;
            }
            default: {
                dialog = super.onCreateDialog (id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad ();
        AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    // Publishes the current playlist to the manager through its static setter before sending SAVE
    // with the state file name.
    private void savePlaylist () {
        Intent saveIntent = new Intent ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.action.SAVE", null, this, Radio77466_PlaylistManager.class);
        saveIntent.putExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", Radio77466.PLAYLIST_STATE_FILENAME);
        Radio77466_PlaylistManager.setCurrentPlaylist (playlist);
        startService (saveIntent);
    }

    @Override
    public void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel (true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy ();
    }

    @Override
    protected void setContentView () {
        setContentView (R.layout.audio_main);
    }

    // Acts only when the service holds this playlist. The title is written only when
    // trackTitleView is null, the time comes from the service position or "0:00", and while
    // playing the updater is rescheduled after removing any earlier copy so only one runs.
    private void updateNowPlaying () {
        if (audioService != null && isPlayingPlaylist ()) {
            if (audioService.isActive ()) {
                if (trackTitleView == null) {
                    setTrackTitle (audioService.getNowPlayingText ());
                }
                int seekPosition = audioService.getPosition ();
                setCurrentTime (seekPosition != -1 ? TimeFormatter.format (seekPosition) : "0:00");
                if (audioService.isPlaying () && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks (progressUpdater);
                    timeCurrentView.postDelayed (progressUpdater, 1000L);
                }
            } else {
                setCurrentTime ("0:00");
            }
            updatePlayPauseButtons (audioService.isPlaying ());
        }
    }

    // Shows pause instead of play only when playing and the service holds this playlist; otherwise
    // play shows and pause hides.
    private void updatePlayPauseButtons (boolean playing) {
        boolean showPause = playing && isPlayingPlaylist ();
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility (View.GONE);
            } else {
                playButton.setVisibility (View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility (View.VISIBLE);
            } else {
                pauseButton.setVisibility (View.GONE);
            }
        }
    }

    // statusText is stored even when the view is missing, so the title is still saved in the
    // instance state.
    private void setTrackTitle (String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById (R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText (title);
        }
    }

    // Builds the callback fired when a download finishes: a PLAY intent to AudioService with the
    // track index, player type 3, playlist id, manager prefix and title, plus a nested
    // PendingIntent that reloads the playlist from the state file. Both PendingIntents get their
    // own request codes.
    private PendingIntent buildDownloadIntent (Playlist playlist, AudioItem audioItem, int position, int requestCode) {
        PendingIntent downloadCallback;
        String title = audioItem.title;
        Intent clickIntent = new Intent ("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
        clickIntent.putExtra ("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
        clickIntent.putExtra ("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
        if (playlist != null) {
            clickIntent.putExtra ("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlist.id);
        }
        clickIntent.putExtra ("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77466_PlaylistManager.getActionPrefix ());
        boolean hasTitle = (title != null && !title.isEmpty ());
        if (hasTitle) {
            clickIntent.putExtra ("com.zalrabex.music90s.radio.extra.TITLE", title);
        }
        Intent loadIntent = Radio77466_PlaylistManager.createLoadIntent (this, PLAYLIST_STATE_FILENAME);
        PendingIntent loadCallback = PendingIntent.getService (this, IdGenerator.nextId (), loadIntent, 0);
        clickIntent.putExtra ("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", loadCallback);
        downloadCallback = PendingIntent.getService (this, requestCode, clickIntent, 0);
        return downloadCallback;
    }

    private static String formatTime (int position) {
        return TimeFormatter.format (position);
    }

    // Fixed capability flags for this screen; shouldAutoStart returning false is what setAutoPlay
    // receives on service connection.
    private static boolean isSeekable () {
        return false;
    }

    private static boolean hasTimeDisplay () {
        return true;
    }

    private static boolean showsNowPlayingText () {
        return true;
    }

    private static boolean shouldAutoStart () {
        return false;
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.repeatModeOf(playlist);
    }

    // True only with a bound cache service, a non-empty name and an existing file at the path the
    // service reports.
    private boolean cachedFileExists (String filename) {
        return audioCacheService != null && filename != null && filename.length () > 0
                && new File (audioCacheService.getFilePath (filename)).exists ();
    }

    // Hands a newly loaded playlist to the service. If the service's playlist differs from the
    // current one and is unrelated to the new one, nothing changes. When it is the same list, the
    // service's current track stays selected in the new copy, found by index if that still points
    // at the service's item, else by item, else by URI, and the new copy takes the service's
    // player state.
    private void setCurrentServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist ();
            if (servicePlaylist != null) {
                Playlist.prepare ();
                if (!servicePlaylist.matches (playlist)) {
                    if (!servicePlaylist.isSameAs (newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is currently on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex ();
                    if (index == -1 || !AudioItem.areSame (servicePlaylist.getItem (index), audioService.getCurrentItem ())) {
                        AudioItem currentItem = audioService.getCurrentItem ();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf (currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf (currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex (index)) {
                        newPlaylist.setCurrentIndex (index);
                    }
                }
                newPlaylist.playerState = audioService.getState ();
            }
            audioService.setPlaylist (newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Stopping the blink also forces the time visible, since it may have stopped on the invisible
    // phase.
    private void stopBlinking () {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop ();
            timeCurrentView.setVisibility (View.VISIBLE);
        }
    }

    private void startBlinking () {
        if (progressBlinker != null) {
            progressBlinker.start ();
        }
    }

    // Clears seek bar progress and time text, finding the seek bar lazily.
    private void resetProgress () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress (0);
        }
        setCurrentTime ("0:00");
    }

    // Each run flips the time text between visible and invisible, giving the blinking shown while
    // paused.
    private BlinkController progressBlinker = new BlinkController (new Runnable () {
        @Override
        public void run () {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility (visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    // Created with the activity, so posted work runs on that thread's looper.
    private final Handler uiHandler = new Handler ();
    private int displayRotation = -1;
    // Track requested by the launching intent; -1 means none.
    private int autoPlayTrack = -1;
    // On connection the cache service is given its current and preload file names; on disconnect
    // the bound flag and cacheBinder are cleared.
    private ServiceConnection cacheServiceConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get ();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile (AUDIO_CACHE_FILENAME);
            audioCacheService.preload ("Radio77466_cache.dat");
            shouldAutoStart ();
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            cacheServiceBound = false;
            cacheBinder = null;
            shouldAutoStart ();
        }
    };
    // Updates the seek bar and time once a second while the service is playing, or only the time
    // when there is no seek bar; a position of -1 shows "0:00". It stops rescheduling itself when
    // playback stops.
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition ();
                    if (position != -1) {
                        seekBar.setProgress (position);
                        setCurrentTime (formatTime (position));
                    } else {
                        seekBar.setProgress (position);
                        setCurrentTime ("0:00");
                    }
                    if (audioService.isPlaying ()) {
                        seekBar.postDelayed (Radio77466.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasTimeDisplay ();
                int position = audioService.getPosition ();
                if (position != -1) {
                    setCurrentTime (formatTime (position));
                } else {
                    setCurrentTime ("0:00");
                }
                if (audioService.isPlaying ()) {
                    timeCurrentView.postDelayed (Radio77466.this.progressUpdater, 1000L);
                }
            }
        }
    };
    private ServiceConnection audioServiceConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            // Stores the service, refreshes the controls bar and starts blinking if the service is
            // paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get ();
            serviceBound = true;
            hasTimeDisplay ();
            updateNowPlaying ();
            if (audioService != null && isPlayingPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused) {
                startBlinking ();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist ();
                // When the service holds a non-empty playlist that isSameAs this one, its instance
                // is adopted so index and state are shared; when it holds none or an empty one, it
                // is given this playlist. A different non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size () != 0) {
                    if (playlist.isSameAs (servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay (shouldAutoStart ());
                        shouldAutoStart ();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter ();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist (servicePlaylist);
                        }
                    }
                } else {
                    // Make the service playlist reference this playlist
                    audioService.setPlaylist (playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay (shouldAutoStart ());
                }
                shouldAutoStart ();
                // A pending launch track wins over the generic autoplay request, and both are
                // consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack (autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack (0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the bound flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Reconciles the cache service's records with files on disk and with the current playback
    // state off the main thread, returning whether anything changed so onPostExecute can redraw
    // the list. The activity field must be set before execute.
    final class CacheSyncTask extends AsyncTask {
        Radio77466 activity;

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final Object doInBackground (Object[] params) {
            // Returns "true" if any cached values were updated...
            Playlist currentPlaylist = activity.playlist;
            boolean didUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // isConnected decides whether a cached flag is kept; isDownloadAllowed decides
                // whether queued downloads start.
                boolean hasWifi = NetworkState.isConnected ();
                boolean isOnline = NetworkState.isDownloadAllowed ();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs (activity.audioService.getPlaylist ());
                    // When the service is on another playlist, AudioItem.empty() stands in, so
                    // matchesCurrent compares against an empty item.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem () : AudioItem.empty ();
                    int count = activity.playlist.size ();
                    didUpdate = false;
                    for (int index = 0; index < count && !isCancelled (); index++) {
                        AudioItem item = activity.playlist.getItem (index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrent = item.isSameAs (currentItem);
                            if (activity.audioCacheService.hasItem (uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem (uri);
                                // An entry marked cached keeps its flag only when connected and
                                // its file exists; a DOWNLOADED entry gains the flag under the
                                // same test and otherwise drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(hasWifi && activity.cachedFileExists (cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag (uri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && activity.cachedFileExists (cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag (uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus (uri, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Queued entries start downloading when allowed; PLAYING or
                                // STREAMING entries that are not the service's current track
                                // become STOPPED.
                                if (isOnline && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable () && !item.type.isLiveStream ()) {
                                        activity.audioCacheService.downloadFile (item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !matchesCurrent)) {
                                    activity.audioCacheService.setItemStatus (uri, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when neither.
                            if (isPlaylistPlaying && matchesCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying ()) {
                                    if (activity.audioService.isStreaming ()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused ()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus (uri, newState);
                                didUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED entries are
                    // reconciled; playback states are left alone.
                    int count = activity.playlist.size ();
                    didUpdate = false;
                    for (int index = 0; index < count && !isCancelled (); index++) {
                        AudioItem item = activity.playlist.getItem (index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem (uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem (uri);
                                if (cacheItem.cached) {
                                    if (hasWifi && activity.cachedFileExists (cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag (uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWifi && activity.cachedFileExists (cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag (uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus (uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return didUpdate;
        }

        @Override
        protected final void onPostExecute (Object result) {
            // The redraw is skipped if the task was cancelled or nothing changed.
            Boolean didUpdateCache = (Boolean) result;
            if (!isCancelled () && didUpdateCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();
                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            shouldAutoStart ();
        }
    }

    // Ignores every broadcast unless the service holds this playlist, then routes by action.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if (!isPlayingPlaylist ()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals (action)) {
                String state = intent.getStringExtra ("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra ("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // Preparing resets time and shows the new title, Stopped clears progress and the
                // title, Playing refreshes the now-playing display, and Paused swaps to the play
                // button and starts blinking; the list is redrawn afterwards for any state.
                switch (AudioService.PlaybackState.valueOf (state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle (audioService.getNowPlayingText ());
                        }
                        updatePlayPauseButtons (true);
                        stopBlinking ();
                        if (seekBar != null) {
                            seekBar.setProgress (0);
                        }
                        setCurrentTime ("0:00");
                        break;
                    case Stopped:
                        resetProgress ();
                        updatePlayPauseButtons (false);
                        stopBlinking ();
                        // A stopped title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals (getString (R.string.no_track))) {
                            setTrackTitle ("");
                        }
                        break;
                    case Playing:
                        isSeekable ();
                        hasTimeDisplay ();
                        updateNowPlaying ();
                        updatePlayPauseButtons (true);
                        stopBlinking ();
                        break;
                    case Paused:
                        updatePlayPauseButtons (false);
                        startBlinking ();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals (action)) {
                if (seekBar != null) {
                    // The position is 0 when the extra is missing.
                    int position = intent.getIntExtra ("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (position);
                    setCurrentTime (formatTime (position));
                    return;
                }
                hasTimeDisplay ();
                int position = intent.getIntExtra ("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                setCurrentTime (formatTime (position));
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                showsNowPlayingText ();
                String nowPlaying = intent.getStringExtra ("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text received while stopped is
                // blanked unless the title already shows the no-track text.
                if (nowPlaying != null && nowPlaying.length () != 0) {
                    if (audioService != null && audioService.getState () == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals (getString (R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString (R.string.no_track);
                }
                setTrackTitle (nowPlaying);
                return;
            }
            // Track changes need no handling here; an error message replaces the title.
            if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals (action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals (action)) {
                String errorMessage = intent.getStringExtra ("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle (errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals (action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals (action);
            }
        }
    }

    // Applies playlist-manager results: loaded or expanded playlists replace the current one, a
    // missing saved playlist triggers expansion, and an expansion error stops the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                // swap is decided before the field is replaced, comparing the service's playlist
                // with the old one.
                boolean swap = audioService != null &&
                        (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (Radio77466.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode ();
                Playlist playlist = Radio77466_PlaylistManager.getCurrentPlaylist ();
                if (playlist != null) {
                    // Repeat and shuffle from the loaded file are replaced by this screen's
                    // settings: the current repeat mode and the mode from getPlaybackShuffleMode.
                    Radio77466.this.playlist = playlist;
                    Radio77466.this.playlist.repeatMode = repeatMode;
                    Radio77466.this.playlist.shuffleMode = shuffleMode;
                    setCurrentServicePlaylist (Radio77466.this.playlist);
                    refreshPlaylistAdapter ();
                    // The loaded playlist, now with this screen's modes, is sent back for saving.
                    savePlaylist ();
                    if (swap) {
                        audioService.setPlaylist (Radio77466.this.playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable ();
                    hasTimeDisplay ();
                    updateNowPlaying ();
                    if (audioService != null && isPlayingPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused) {
                        startBlinking ();
                    }
                    shouldAutoStart ();
                }
                return;
            }
            if ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // No saved playlist; it will be expanded
                expandPlaylist ();
                return;
            }
            // Same adoption as a load but without saving here, since expandPlaylist asked the
            // manager to save after expanding; the spinner stops even when no playlist came back.
            if ("com.zalrabex.music90s.radio.Radio77466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                boolean swap = audioService != null &&
                        (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (Radio77466.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode ();
                Playlist playlist = Radio77466_PlaylistManager.getCurrentPlaylist ();
                if (playlist != null) {
                    Radio77466.this.playlist = playlist;
                    Radio77466.this.playlist.repeatMode = repeatMode;
                    Radio77466.this.playlist.shuffleMode = shuffleMode;
                    setCurrentServicePlaylist (Radio77466.this.playlist);
                    refreshPlaylistAdapter ();
                    if (swap) {
                        audioService.setPlaylist (Radio77466.this.playlist);
                        audioService.playerType = 3;
                    }
                    shouldAutoStart ();
                }
                stopRefreshSpinner ();
                return;
            }
            if (!"com.zalrabex.music90s.radio.Radio77466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)
                    && "com.zalrabex.music90s.radio.Radio77466.PlaylistManager.broadcast.ERROR".equals (action)) {
                String status = intent.getStringExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus itemStatus = PlaylistStatus.valueOf (status);
                    switch (itemStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner ();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
