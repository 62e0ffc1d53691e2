/*
 * Runs a radio playlist screen. It builds a playlist or loads one through
 * Radio165822_PlaylistManager, shows it in a RecyclerView, and forwards play, pause, stop, next
 * and previous requests to a bound AudioService as started-service intents. Playback changes come
 * back as local broadcasts, which AudioServiceReceiver turns into button, title, seek bar and
 * blinking-timer updates. PlaylistManagerReceiver swaps in playlists that the manager has loaded
 * from, or expanded and saved to, a JSON file. The shared playlist, audioService and cacheService
 * fields tie these paths together, and onStart and onStop set up and tear down the service binding
 * and the three receivers. Per-track context menus lead to a track information dialog, sharing,
 * ringtone setting behind two permission checks, and cache download or delete requests.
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

/**
 * Implements the click listener for its own control buttons and both PlaylistAdapter callbacks.
 * The adapter reports a playlist index as itemId to onTrackClick and onCreateTrackContextMenu, and
 * the context menu items carry that same index back into onContextItemSelected.
 */
public class Radio165822 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set from a non-default toolbar swatch and applied as the background of the music controls
     * layout.
     */
    private int toolbarColor;

    /**
     * Obtained in onCreate. onStart registers all three receivers with it, so it must exist before
     * onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    ////////////////////////////////////////////////////
    // Intent types sent to AudioService
    //
    private static final String ACTION_START = "com.zalrabex.music90s.radio.audio.action.START";
    /**
     * Used only by context-menu group 11, which builds a deferred play request that starts once a
     * download finishes.
     */
    private static final String ACTION_PLAY = "com.zalrabex.music90s.radio.audio.action.PLAY";

    /**
     * Both playlist-index extras mean the position of a track in the playlist. EXTRA_PLAYER_TYPE
     * carries the value 3, the same value this class writes into audioService.playerType.
     */
    protected static final String EXTRA_TRACK_INDEX = "com.zalrabex.music90s.radio.extra.TRACK_INDEX";
    protected static final String EXTRA_PLAYER_TYPE = "com.zalrabex.music90s.radio.extra.PLAYER_TYPE";

    ////////////////////////////////////////////////////
    // Intent types received from AudioService
    //
    private static final String BROADCAST_PLAYBACK_STATE_CHANGED = "com.zalrabex.music90s.radio.broadcast.STATE_CHANGED";
    /**
     * Carries the playback position as an int in EXTRA_SEEK_POSITION; the receiver sends that int
     * to the seek bar and to TimeFormatter.
     */
    private static final String BROADCAST_POSITION_CHANGED = "com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.zalrabex.music90s.radio.broadcast.ERROR";

    /**
     * Holds the name of an AudioService.PlaybackState constant, which the receiver parses with
     * valueOf.
     */
    private static final String EXTRA_STATE = "com.zalrabex.music90s.radio.extra.STATE";
    protected static final String EXTRA_SEEK_POSITION = "com.zalrabex.music90s.radio.extra.SEEK_POSITION";
    protected static final String EXTRA_NOW_PLAYING_TEXT = "com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT";
    protected static final String EXTRA_ERROR_MESSAGE = "com.zalrabex.music90s.radio.extra.ERROR_MESSAGE";

    ////////////////////////////////////////////////////
    // Intent extras used with PlaylistLoader
    //
    private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    /**
     * Holds the name of a PlaylistStatus constant. It is parsed only for error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    /**
     * These extras carry the resource ids of the string arrays that describe the tracks;
     * expandPlaylist sends all four to the manager.
     */
    private static final String EXTRA_TRACK_FILES_RESID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TITLES_RESID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_DESCRIPTIONS_RESID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * loadPlaylist passes 86400000 here (24 hours) in normal use, and 0 when onCreate is restoring
     * a track-info dialog or lookup.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * expandPlaylist always sets this to true.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    ////////////////////////////////////////////////////
    // Actions used with PlaylistLoader
    //
    private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio165822.PlaylistManager.action.SAVE";
    /**
     * loadPlaylist sends LOAD, expandPlaylist sends EXPAND and savePlaylist sends SAVE, each to
     * Radio165822_PlaylistManager.
     */
    private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio165822.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio165822.PlaylistManager.action.EXPAND";

    ////////////////////////////////////////////////////
    // Broadcast types received from PlaylistLoader
    //
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio165822.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The receiver answers NOT_LOADED by starting an expansion. After an expansion, or an
     * expansion error, it stops the refresh spinner.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio165822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio165822.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio165822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.zalrabex.music90s.radio.Radio165822.PlaylistManager.broadcast.ERROR";

    ////////////////////////////////////////////////////
    // Actions used with Audio Cache Service
    //
    private static final String ACTION_CACHE_DOWNLOAD = "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD";
    /**
     * Used only when cacheService is not bound; a bound service is called directly instead.
     */
    private static final String ACTION_CACHE_DELETE = "com.zalrabex.music90s.radio.AudioCache.action.DELETE";

    ////////////////////////////////////////////////////
    // Extras used with Audio Cache Service
    //
    protected static final String EXTRA_FROM_URI = "com.zalrabex.music90s.radio.extra.FROM_URI";
    /**
     * Group 11 sends AUTOPLAY as true together with a PendingIntent in AUTOPLAY_INTENT. Group 12
     * sends AUTOPLAY as false and no intent.
     */
    protected static final String EXTRA_AUTOPLAY = "com.zalrabex.music90s.radio.extra.AUTOPLAY";
    protected static final String EXTRA_AUTOPLAY_INTENT = "com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT";

    ////////////////////////////////////////////////////
    // Dialog ids
    //
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids go through showDialog, onCreateDialog and onPrepareDialog. Preparing the progress
     * dialog is what starts the track-info lookup.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Saved to onSaveInstanceState
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * These are bundle keys. KEY_GETTING_TRACK_INFO holds pendingInfoItem as a Parcelable, and its
     * presence on restore makes onCreate load with a max age of 0.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex. It is used to build
     * the station-name fallback for share labels.
     */
    int stationId = -1;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm, or -1 when nothing is pending. The same
     * number is used as the runtime-permission request code, and onRequestPermissionsResult
     * switches on it.
     */
    private int pendingPermissionType = -1;
    /**
     * Holds the playlist index of the track waiting for a permission, or -1. It is cleared
     * together with pendingPermissionType on every decline, cancel or result.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused, so a new message replaces the text of the toast being shown instead
     * of stacking another toast.
     */
    private Toast toast = null;

    /**
     * applyColorScheme replaces this initial value: an argument of -1 takes the toolbar theme's
     * text colour when a toolbar theme exists, and any other argument is used as given.
     */
    private int accentColor = -536870913;
    private int filteredColor = -536870913;

    private int displayRotationValue = -1;

    private PendingLoader metadataTask;

    /**
     * Holds the running lookup so that cancelling the progress dialog or onDestroy can cancel it;
     * showTrackInfo and the static helpers clear it.
     */
    TrackInfoTask infoTask;
    /**
     * onPrepareDialog compares a live stream's uri with this value and skips the network lookup
     * when they are equal. It survives recreation through KEY_LAST_BAD7_HTML.
     */
    volatile String lastBadHtml;
    /**
     * Inflated by onCreateDialog, filled by onPrepareDialog, and read by onSaveInstanceState to
     * capture the dialog's scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's ScrollView. It is saved across recreation and reapplied
     * through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The dialog texts are kept in fields rather than in the view, so they survive recreation
     * through the bundle and can be redrawn whenever the dialog is prepared.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The track whose information is being fetched. If it is non-null when state is saved,
     * onCreate restores it and treats it as an outstanding request.
     */
    AudioItem pendingInfoItem;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
     * fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * onCreate sets it to false. When it is true, the service connection or refreshList starts
     * track 0, and the flag is then reset so this happens once.
     */
    private boolean startFromFirst;
    /**
     * Mirrors the last text passed to setTrackTitle, even if no view was found. Stop handling
     * compares it with the no_track string.
     */
    private String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;

    /**
     * Records that a spinner start was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;

    /**
     * Each receiver is null exactly while it is unregistered, so onStart and onStop register and
     * unregister it only once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStop cancels this task if it is set.
     */
    private CacheSyncTask cacheTask;

    /**
     * The view references are looked up lazily and reset in onStop, so the first access after a
     * restart finds the views again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * May be replaced by the service's own instance when the two are isSameAs, so index changes
     * made by either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Set when the service connects and cleared only in onDestroy, so it survives onStop and
     * unbinding.
     */
    private AudioService audioService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only after onCreateOptionsMenu has run with needRefresh true; the spinner methods
     * check it before expanding or collapsing.
     */
    private MenuItem refreshMenuItem;

    /**
     * These flags gate the context-menu entries and the matching handlers. With the values given
     * here, only share and track info are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each tick of the blink runnable, so the time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction of the activity, so it posts to the main thread; dialog work
     * from lookup callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable toggles the time view. The paused state starts the controller, and the
     * preparing, playing and stopped states stop it and force the view visible again.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            // The time view may be null here because it is looked up lazily and cleared in onStop.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * serviceBound is true only between connection and unbind. bindRequested also covers the gap
     * between bindService and the connection callback, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // The service comes out of the ServiceBinder's reference and may be null, which is why
            // the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls at once, because broadcasts received before this point were
            // ignored while audioService was null.
            updatePlaybackUi();

            // A paused service means the screen should blink its time again; the blink does not
            // survive the activity being recreated.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlistPlaying = audioService.getPlaylist();
                // The service has no tracks yet, so it takes this playlist with auto-play off.
                if (playlistPlaying == null || playlistPlaying.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopts the service's instance when the two playlists are equivalent, so the
                    // activity and the service share one current index, and points the adapter at
                    // it.
                    if (playlist.isSameAs(playlistPlaying)) {
                        playlist = playlistPlaying;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistPlaying);
                        }
                    }
                }
                // If we have a selected track, start playing it. Otherwise, start
                // from the first track if requested.
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the launch intent's AutoPlayTrack extra. It is
                    // reset to -1 so that a later reconnection does not start the track again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Unwraps the cache service from its binder, tells it which data file is current and
            // asks it to preload this screen's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio165822_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clears metadataTask when the cache service goes away.
            metadataTask = null;
        }
    };

    /**
     * Playlist index requested by the launch intent, or -1 when none is requested. refreshList or
     * the service connection consumes it, whichever can play first.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds a share label, wrapped in listening_to, from the item's title, album, artist and
     * year, appending the uri for remote items. For example, title T, no album, artist A and year
     * Y give T (A, Y).
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null) {
            String title = item.title;
            // A blank title falls back to the bare uri, and the remote-uri suffix below is not
            // added in that case.
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                // The variable named shoutcast holds item.year; it forms the last part inside the
                // parentheses.
                String shoutcast = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                if (hasAlbum || hasArtist || hasShoutcast) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasShoutcast) {
                            description += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasShoutcast) {
                            description += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        description += shoutcast;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // Remote items get their uri after a space, for example T (A, Y) followed by the
                // uri, so a shared text points at the stream.
                boolean hasUrl = item.isRemote();
                if (hasUrl) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
        }
        // The description is formatted into the listening_to resource string, so the returned text
        // contains that string even when the description is blank.
        return getString(R.string.listening_to, description);
    }

    /**
     * Second permission step of ringtone setting, after the write-settings check. It records the
     * pending request, then either asks for storage permission with type as the request code,
     * which leads to onRequestPermissionsResult, or acts at once when permission is already held.
     */
    private void setRingtoneWithPermission(int type, int trackPosition)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(Radio165822.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog explains the request
            // before the system prompt is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionType as the request code; it still
                                        // equals type because it was set at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Radio165822.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale clears both
                                        // pending values, so a later permission result cannot act
                                        // on a stale track.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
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
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the internal codes 1, 2 and 3 to the RingtoneManager types; any other value
            // does nothing.
            switch (pendingPermissionType) {
                case 1:
                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clears the pending request after acting, so onActivityResult cannot repeat it.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent i = new Intent(ACTION_LOAD, null, this, Radio165822_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, "Radio165822_playlist.json");
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(i);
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
     * Applies the manager's results: a loaded or expanded playlist replaces the current one and
     * keeps the old repeat mode, a cache miss triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // It may already be playing the newly loaded playlist, so we need to
                // check and not just assume it is not.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are captured from the old playlist before it is replaced at the next
                // step, because the new instance does not carry them.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager hands the result over through its static current playlist rather
                // than through the intent.
                Playlist loadedPlaylist = Radio165822_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat mode is kept from the current playlist on load; shuffle comes from
                    // getPlayMode().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service first so the service's current track is kept, then rebinds
                    // the adapter, then writes the adopted playlist back through savePlaylist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service that is already paused on this playlist needs the blink restarted,
                    // as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // We need to expand the file as it's not cached
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // It may already be playing the newly loaded playlist, so we need to
                // check and not just assume it is not.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Takes the same path as the loaded case but does not save here, because
                // expandPlaylist already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist expandedPlaylist = Radio165822_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not an expanded playlist was available, so the spinner started
                // by expandPlaylist always ends on this broadcast.
                stopRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant; a missing extra is skipped by the null check above.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion failure stops the spinner; other error statuses leave
                        // it as it is.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, ignoring each one unless the service's
     * playlist isSameAs this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if (BROADCAST_PLAYBACK_STATE_CHANGED.equals(action)) {
                    String playbackState = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws on a missing or unknown state name, so the service must
                    // always send a valid PlaybackState name.
                    AudioService.PlaybackState enumState = AudioService.PlaybackState.valueOf(playbackState);
                    switch (enumState) {
                        // A new track is starting: the title is refreshed, the pause button is
                        // shown, and the seek bar and time are reset to zero. The time is forced
                        // visible because the blink may have left it hidden.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // updatePlaybackUi also schedules progressRunnable, which then polls the
                        // position once a second.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        case Stopped:
                            // seekBar is cleared in onStop, so it is looked up again before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Blanks the title unless it already shows the no_track text, so that
                            // message stays visible after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraws every row so per-track playing indicators follow the new state;
                    // recyclerView is assumed to have been set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // Both branches format the same position; only the seek bar update depends on
                    // the bar being present.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(pos);
                        String formatted = TimeFormatter.format(pos);
                        setTimeText(formatted);
                    } else {
                        int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        String formatted = TimeFormatter.format(pos);
                        setTimeText(formatted);
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // An empty or missing text becomes no_track. A real text is blanked when the
                    // service is stopped, which keeps the title consistent with the Stopped
                    // handling above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                } else if (BROADCAST_ERROR.equals(action)) {
                    // Errors reuse the title line; a broadcast without a message leaves the
                    // current title unchanged.
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache entry with the files on disk and with the
     * service's playback state, then redraws the list if anything changed. The activity field must
     * be set before execute, because every member is reached through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio165822 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, which is unboxed here; cancellation suppresses the
            // redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // storageReady comes from NetworkState.isConnected. Together with the file check
                // it decides whether a cached flag still holds.
                boolean storageReady = NetworkState.isConnected();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no track here counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Both loops also check isCancelled on every step, so onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cache = activity.cacheService.getCacheItem(uri);
                                // A cached flag is cleared when storageReady is false or the file
                                // is missing. A DOWNLOADED entry without the flag gets the flag if
                                // the file exists, otherwise it falls back to NONE.
                                if (cache.cached) {
                                    if (!(storageReady && activity.cacheFileExists(cache.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cacheFileExists(cache.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cache.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is downloadable and not a live stream. A PLAYING or
                                // STREAMING mark on a track that is not current is reset to
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Mirror the service's playback state on the current track
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused, for example stopped, leaves
                                        // the current track's status untouched and moves on to the
                                        // next item.
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track, so only the cached flags and
                    // DOWNLOADED entries are reconciled.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cache = activity.cacheService.getCacheItem(uri);
                                if (cache.cached) {
                                    if (storageReady && activity.cacheFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cacheFileExists(cache.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // True when any setItemFlag or setItemStatus call ran in the branches above, apart
            // from starting a queued download.
            return changed;
        }
    }

    /**
     * Returns false for a null or empty name or an unbound cache service; otherwise it checks for
     * the file at the path the cache service reports.
     */
    private boolean cacheFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    // Points the service at the new playlist, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service already plays a different, unrelated playlist, the method returns
        // without touching it. Otherwise the service's current index is carried into newPlaylist,
        // the player state is copied, and newPlaylist becomes the service's playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item. If not, the item is searched in newPlaylist, first by identity
                    // and then by uri. For example, an item at index 4 of the old list that sits
                    // at index 2 of the new list gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, in which case the new playlist
            // is handed over with its own index and state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Final step of ringtone setting. In order, it checks for mounted external storage, a
     * playlist, a valid non-live item, and telephony for the ringtone type, showing a toast and
     * stopping at the first failure; otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int position, int type)
    {
        if (!isExternalStorageMounted()) {
            // getTypeLabel throws for any type other than the three RingtoneManager types, which
            // are the only ones passed in this class.
            Toast.makeText(Radio165822.this, getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            boolean hasItem = playlist.isValidIndex(position);
            if (hasItem) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Radio165822.this, getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(Radio165822.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // hasTelephony also returns true when no TelephonyManager is available, so only a
            // device that reports PHONE_TYPE_NONE is refused.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Radio165822.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(Radio165822.this, SetRingtoneService.class);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(Radio165822.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by lookup callbacks with the fetched result. It clears the lookup state at once and
     * posts the dialog work to the main-thread handler, where the progress dialog is removed and
     * the info dialog is shown from fields set here.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String text = "";
                    // TrackInfo2.empty() is compared by identity, so only that exact instance
                    // counts as no data.
                    if (result != null && result != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is placed after two line separators. For example,
                        // item title Station and song Tune give Station, a blank line, then Tune.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status picks the online text. The listener, peak, max and
                        // bitrate lines follow, each ended by a separator except the last.
                        text += getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        text += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        text += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        text += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        text += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream results fill only the title, the stream text and the description.
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result starts at the top of the dialog instead of at any restored
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio165822.DIALOG_TRACK_INFO);

                    String location = item.uri;
                    isDifferentFromLastHtml(location);
                }
            });
        }
    }

    /**
     * These static helpers take the activity explicitly, so code that holds only a Radio165822
     * reference can deliver a result or reset lookup state.
     */
    static void showLiveTrackInfo(Radio165822 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio165822 radio) {
        radio.infoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio165822 radio) {
        radio.pendingInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio165822 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Saves the first fully visible row (using 0 when no row is fully visible), and when there is
     * a playlist also its player state name and current index, into this activity's own
     * preferences. restoreScrollPosition reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the text is kept for the bundle
     * even when the view is absent.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be separate instances, then persists it under PLAYLIST_MODE in the shared preferences file.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // This local variable shadows the field and refers to the service's playlist, not the
        // activity's.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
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
     * Sends the repeat mode to the service through its setter, sets it on the activity's playlist,
     * and persists it under REPEAT_MODE; a non-empty toastMessage is shown afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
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
     * The same listener handles both buttons, so callers switch on which; cancelling the dialog
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before Android M there is no system-settings write permission to ask for, so the answer is
     * always true there.
     */
    private boolean canWriteSettings()
    {
        boolean hasWritePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWritePermission = Settings.System.canWrite(this);
        }
        return hasWritePermission;
    }

    /**
     * First permission step: it stores the pending ringtone request and asks the user to open the
     * system page for this package. That page returns to onActivityResult with request code 50,
     * which resumes setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int trackNumber)
    {
        // Save the op we need to do when we return from the settings panel
        pendingPermissionType = type;
        pendingPermissionTrack = trackNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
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

    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE yields false.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Maps a RingtoneManager type to its label string for toasts, throwing
     * IllegalArgumentException for any other value.
     */
    private String getTypeLabel(int type)
    {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(stringId);
    }

    /**
     * Shows pause and hides play only when playSuccessful is true and the service is on this
     * playlist; otherwise play is shown. Exactly one of the two is visible whenever both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean playSuccessful)
    {
        boolean isPlaying = playSuccessful && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Compares playlists only, so a paused or stopped service on the same playlist still
        // counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void applyColorScheme(int accentColor)
    {
        // -1 asks for the toolbar theme's text colour. If the toolbar theme resolves to 0, the
        // field keeps its earlier value and the -1 is not stored.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.accentColor = accentColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            this.accentColor = accentColor;
        }

        // filteredColor starts from the accent and is adjusted through the toolbar theme when one
        // exists.
        filteredColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            filteredColor = ThemeUtils.getAccentColor(toolbarContext, this.accentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the accent
        // colour; the title and time texts take it as their text colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isDifferentFromLastHtml(String pageLocation)
    {
        // A null location yields false, so a live stream without a uri never starts a lookup.
        return (pageLocation != null && !pageLocation.equals(lastBadHtml));
    }

    private void showToast(String toastText)
    {
        // Empty or null texts are ignored instead of showing a blank toast.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file shared by any screen that uses this name, unlike
        // getPreferences, which is private to this activity.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the activity's playlist, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Seeds the manager's current playlist with an expander-built shell, then asks the manager to
     * expand it from the four resource arrays and save it. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio165822_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio165822/radio_playlist_406541_432666_165822";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        // Repeat is set to OFF here, but the receiver reapplies the previous playlist's repeat
        // mode when the expanded playlist arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio165822_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra(EXTRA_TRACK_FILES_RESID, R.array.Radio165822_track_files);
        i.putExtra(EXTRA_TRACK_TITLES_RESID, R.array.Radio165822_track_titles);
        i.putExtra(EXTRA_TRACK_DESCRIPTIONS_RESID, R.array.Radio165822_track_descriptions);
        i.putExtra(EXTRA_TRACK_TYPES_RESID, R.array.Radio165822_track_types);
        i.putExtra(EXTRA_FILENAME, "Radio165822_playlist.json");
        i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(i);
        startRefreshSpinner();
    }

    /**
     * -1 for the primary colour leaves the controls background alone. The accent colour goes to
     * applyColorScheme, where -1 means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio165822_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Binds the service once and registers the three receivers only while they are null, pairing
     * each step with its undo in onStop; updatePlaybackUi then refreshes from any service kept
     * from an earlier connection.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The start intent carries player type 3, the same value written into
            // audioService.playerType everywhere else in this class.
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(BROADCAST_PLAYBACK_STATE_CHANGED);
            statusIntentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            statusIntentFilter.addAction(BROADCAST_POSITION_CHANGED);
            statusIntentFilter.addAction(BROADCAST_TRACK_CHANGED);
            statusIntentFilter.addAction(BROADCAST_ERROR);
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, statusIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // On the first start audioService is still null, so this does nothing until
        // onServiceConnected. After a restart the reference kept from the earlier connection is
        // used.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers, drops cached views and stops progress
     * polling, undoing what onStart set up.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio165822_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            bindRequested = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, an EXPANDED status expands again and a SAVED status reloads
        // with a 24-hour maximum age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165822_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll and player state on every pause; restoreScrollPosition reads them back
        // on the next refreshList.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Acts only when the service is on this playlist. An inactive service resets the time to 0:00;
     * an active one shows its position and starts the one-second progress poll while playing. The
     * play and pause buttons follow isPlaying either way.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean isStopped = !audioService.isActive();
            if (!isStopped) {
                // The title is rewritten only when the view reference was dropped, for example by
                // onStop or playTrack, so broadcast titles are not overwritten on every refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String formatted;
                // A position of -1 means none is known and shows as 0:00.
                if (pos != -1) {
                    formatted = TimeFormatter.format(pos);
                } else {
                    formatted = "0:00";
                }
                setTimeText(formatted);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing a pending copy first keeps exactly one poll scheduled, however
                        // often this method runs.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service position once per second and reschedules itself only while playing, so
     * polling ends on its own after a pause or stop. A position of -1 puts -1 on the seek bar and
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String formatted = TimeFormatter.format(pos);
                        setTimeText(formatted);
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String formatted = TimeFormatter.format(pos);
                        setTimeText(formatted);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view lazily, because onStop and recreation can leave the reference null.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running info lookup, so its callback finds no pending item, and drops the
     * service reference before the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use with this activity as both
     * listeners, then restores the scroll position and runs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio165822));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // If we have a selected track, start playing it. Otherwise, start
            // from the first track if requested.
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play fires only when the service is stopped, or paused on another playlist,
                // so it does not interrupt playback that is already running.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is forgotten even if it was not played, and startFromFirst
                // is cleared at the end of both branches.
                autoPlayTrack = -1;
            } else if (startFromFirst) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startFromFirst = false;
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when savePlaybackState has never run.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag means a menu created later does not restart a spinner that has already
        // stopped.
        progressWhenReady = false;
    }

    /**
     * Saves the track-info dialog state, the lookup in progress and the screen flags, so onCreate
     * can rebuild the dialog and restart a lookup after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view only while it is showing;
            // otherwise the last stored trackInfoScrollY is not written to the bundle.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // The info dialog keeps its inflated view in trackInfoView, and both OK and cancel clear
        // showingTrackInfo. The progress dialog's cancel stops the lookup and forgets the pending
        // item.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed here only when a task was running; without one,
                        // cancel just dismisses it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // For the info dialog, each of the five sections (title aside) is shown only when its text
        // is non-empty, with heading, divider and text sharing one visibility. For the progress
        // dialog, preparing it starts the lookup for pendingInfoItem.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A blank or null title falls back to the track_has_no_title string
                        // instead of an empty line.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title)));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Must use a deferred Runnable to reset the old scroll position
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
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Three lookup paths: live streams use StreamInfoTask2 unless the uri equals
                // lastBadHtml, assets read metadata through an AssetFileDescriptor, and anything
                // else uses StreamInfoTask on the uri.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip the stream lookup for the location that failed last time
                        if (!isDifferentFromLastHtml(item.uri)) {
                            // A known-bad location goes straight to showTrackInfo with
                            // TrackInfo2.empty(), so the dialog shows only the item's title and
                            // description.
                            showTrackInfo(item, TrackInfo2.empty());
                        } else {
                            pendingInfoItem = item;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio165822$15(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingInfoItem = item;
                        if (item.isAsset()) {
                            MetadataLoader metadataLoader = new MetadataLoader(new Radio165822$16(this, item));
                            infoTask = metadataLoader;
                            try {
                                String pathAndFilename = item.uri;
                                // A non-empty playlist folder is prefixed to the asset name. For
                                // example, folder F and uri a.mp3 give F/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    pathAndFilename = folder + "/" + pathAndFilename;
                                }
                                metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(pathAndFilename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a callback built with the item is posted to the handler instead.
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio165822$17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask urlLoader = new StreamInfoTask(new Radio165822$16(this, item));
                            infoTask = urlLoader;
                            urlLoader.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // No pending item means nothing to look up; a callback built with the activity
                    // is posted instead.
                    handler.post(new Radio165822$18(this));
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar when sharing is enabled and removed
        // otherwise.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now through progressWhenReady.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and the menu already
        // filled in.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items handled here set consumed; anything left unconsumed also goes to
        // super.onOptionsItemSelected. The two shuffle cases leave consumed false.
        boolean consumed = false;
        Playlist playlist = null;
        Intent intent = null;

        switch (item.getItemId())  {
            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(Radio165822.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Refresh saves the scroll and player state first, then expands the playlist
                // again, which starts the spinner.
                savePlaybackState();
                consumed = true;
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                playlist = this.playlist;
                // Each repeat-mode item is consumed only when a playlist exists.
                if (playlist != null) {
                    consumed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_off:
                playlist = this.playlist;
                if (playlist != null) {
                    consumed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                playlist = this.playlist;
                if (playlist != null) {
                    consumed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.share:
                consumed = true;
                String label = "";

                // An active service supplies the label: its now-playing text unless that equals
                // no_track, then the current item's uri for remote items. Otherwise the playlist's
                // selected item is described, and the station name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            label = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean hasUrl = currentItem.isRemote();
                        if (hasUrl) {
                            if (label.length() > 0) {
                                label += " ";
                            }
                            label += currentItem.uri;
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    label = describeItem(this.playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    String station = StationNames.getName(this, stationId);
                    label = getString(R.string.listening_to, station);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.stop:
                consumed = true;
                if (audioService != null) {
                    // The stop action name comes from the service itself, and the intent targets
                    // the service's own class.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View sourceView) {

        if (sourceView == null) {
            return;
        }

        Intent intent = null;

        switch (sourceView.getId()) {
            // Play hands this playlist to the service and asks it to start the playlist's current
            // index, which is 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service is on another playlist, previous and next only move this
                // playlist's selection and redraw the rows; nothing is played.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio165822.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio165822.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on
                // getPlayMode, and confirms the change with a toast.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                switch (repeatMode) {
                    case OFF:
                        Playlist.RepeatMode nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order matters: the broadcast manager must exist before onStart, and the controls,
        // buttons and RecyclerView must exist before any playlist is bound. Saved state is
        // restored before the launch intent and the playlist decision are read.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165822_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it a replacement id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        // The list and its LinearLayoutManager are set up before any playlist arrives; refreshList
        // and restoreScrollPosition rely on both.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean needRequest = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                // A saved pending item counts as a lookup in progress; it lowers the load's max
                // age below.
                needRequest = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Restores the title text before the service reconnects, so the controls do not
                // start blank.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        boolean hasPlaylist = Radio165822_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasPlaylist) {
            // Expandable playlists are loaded asynchronously through the manager; fixed ones are
            // built straight from the resource arrays and bound at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165822_track_types, R.array.Radio165822_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 86400000L;
                // A restored info dialog or lookup passes a max age of 0 instead of 86400000 (24
                // hours).
                if (showingTrackInfo || needRequest) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio165822/radio_playlist_406541_432666_165822";
                expander = expander.addTracks(this, R.array.Radio165822_track_files, R.array.Radio165822_track_titles,
                        R.array.Radio165822_track_descriptions, R.array.Radio165822_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are computed only on a fresh launch; after recreation the bundle has
                // already restored them.
                needRefresh = Playlist.isExpandable(this, R.array.Radio165822_track_types, R.array.Radio165822_track_files);
                playlistExpandable = needRefresh;
            }
            boolean expandingNow = Radio165822_PlaylistManager.isExpanding(this);
            // Shows the spinner if an expansion is running at this moment.
            if (expandingNow) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the current display rotation in displayRotationValue.
            displayRotationValue = display.getRotation();
        }

        // -1 takes the accent colour from the toolbar theme.
        applyColorScheme(-1);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // itemId is the playlist index the menu was built for, and groupId selects the action.
        // Groups 1 to 4 and 6 come from onCreateTrackContextMenu.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        AudioItem selected = null;

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm first pass the write-settings check, then the
                // storage-permission check inside setRingtoneWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                // The share label comes from describeItem on the chosen track, falling back to the
                // station name.
                if (shareEnabled) {
                    if (this.playlist != null) {
                        selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String label = describeItem(selected);
                            if (label.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                label = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(Radio165822.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio165822.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (this.playlist != null) {
                    selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        // Setting the pending item before showDialog matters, because
                        // onPrepareDialog reads it to start the lookup.
                        pendingInfoItem = selected;
                        showDialog(Radio165822.DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, so they stay distinct and
                        // do not match and replace an earlier one built from equal intents.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        // The deferred play request names the track, the playlist id and the
                        // manager's action prefix. It also carries a PendingIntent that reloads
                        // the saved playlist, so the service can play the track once the download
                        // finishes.
                        Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165822_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio165822_PlaylistManager.createLoadIntent(this, "Radio165822_playlist.json");
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes by intent with AUTOPLAY true and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, pi);
                            } else {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selected.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio165822.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Download only: it goes directly to a bound cache service, or by intent
                        // with AUTOPLAY false.
                        if (cacheService == null) {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selected.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service is on this playlist and the chosen
                // index is its current track; otherwise nothing is sent.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, playback stops and the cached size is reset to 0; for
                    // any other track only the size is reset. The list is redrawn in both cases.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            // Delete goes by intent when the cache service is not bound, and
                            // directly otherwise.
                            intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selected.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // A recognised group is reported as handled even when its feature flag is off and nothing
        // happened.
        return true;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemId)
    {
        // Rejects a missing playlist or an invalid index before any menu entry is added.
        if (playlist == null || !playlist.isValidIndex(itemId)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the index has an item; the other entries depend only
            // on their flags, and ringtone also needs telephony.
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            boolean hasTelephony = hasTelephony();
            if (hasTelephony) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onTrackClick(int itemId)
    {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (itemId < 0) {
            return;
        }

        playTrack(itemId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName()
    {
        // Yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Marks the index as current, checks through the adapter that a track exists there, then hands
     * this playlist to the service and sends a play request for that index. Without a bound
     * service, only the current index changes.
     */
    private void playTrack(int itemId)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemId);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                startService(playIntent);
                // Dropping the title reference makes the next updatePlaybackUi rewrite the title
                // from the service's now-playing text.
                trackTitleView = null;
                // If the binding was lost, it binds again with the play intent; onServiceConnected
                // then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Request 50 returns from the write-settings page. If permission is now granted and a
            // track is still pending, the storage-permission step runs; otherwise the pending
            // request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the pending types passed to requestPermissions. A grant sets
        // the matching sound for pendingPermissionTrack; a refusal or empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a second result cannot act on the same
        // track.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void savePlaylist()
    {
        Intent i = new Intent(ACTION_SAVE, null, this, Radio165822_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, "Radio165822_playlist.json");
        // The manager reads the playlist to save from its static current playlist, so this must be
        // set before the service starts.
        Radio165822_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static boolean isExternalStorageMounted()
    {
        // True only for the MEDIA_MOUNTED state; read-only or absent storage blocks setRingtone.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout that onCreate uses, once the delayed load
        // fires.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
