/*
 * Shows one radio playlist in a RecyclerView and controls its playback by binding to AudioService
 * and sending it action intents through startService. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Radio81525_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers; onStop saves,
 * unbinds and unregisters them; the ServiceConnection callback reconciles the activity's playlist
 * with the service's and may start a track. The fields playlist, audioService and
 * audioCacheService are shared by click handlers, context-menu handlers, receivers and
 * CacheSyncTask, and are null-checked on those paths because they arrive asynchronously. Track
 * info moves from a context-menu choice through a progress dialog and a background lookup to a
 * detail dialog whose text is kept across recreation in the saved Bundle.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so the list rows and the controls share the playlist and service
 * state held here.
 */
public class Radio81525 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * These values are used as menu group ids, while the item id carries the playlist position of
     * the row. onCreateTrackContextMenu adds only groups 1 to 4 and 6; onContextItemSelected
     * handles all of them and passes any other group to the superclass.
     */
    private static final int CONTEXT_MENU_CHANGE_RINGTONE = 1;
    private static final int CONTEXT_MENU_CHANGE_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_CHANGE_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_AUDIO_ITEM = 4;
    private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_FILE = 12;
    private static final int CONTEXT_MENU_REMOVE_CACHED_FILE = 13;
    private static final int CONTEXT_MENU_QUEUE_SONG = 14;
    private static final int CONTEXT_MENU_PLAY_SONG = 15;
    private static final int CONTEXT_MENU_PAUSE_SONG = 16;
    private static final int CONTEXT_MENU_STOP_SONG = 17;
    private static final int CONTEXT_MENU_REMOVE_FROM_QUEUE = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Preparing
     * DIALOG_GETTING_TRACK_INFO is what starts the metadata lookup, and the lookup's result later
     * shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The three storage codes serve both as ActivityCompat request codes and as the value kept in
     * pendingPermissionRequest, so onRequestPermissionsResult can map them back to a ringtone
     * type. 50 is only the startActivityForResult code for the system write-settings screen.
     */
    private static final int REQUEST_STORAGE_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Sentinel for autoPlayTrack meaning that no track was asked for by the launching intent; the
     * checks test autoPlayTrack >= 0, so any negative value counts as none.
     */
    private static final int DONT_RESTART = -1;

    private static boolean enabled = true;

    /**
     * Static, so one helper instance answers isParentReachable for every instance of this
     * activity.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
    /**
     * Last text given to setTrackTitle; kept even when the title view is missing so it can be
     * saved under StatusText and compared with R.string.no_track by the audio receiver.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * Text shown in the track-info dialog. showTrackInfo fills these, onPrepareDialog reads them,
     * and onSaveInstanceState and onCreate carry them across recreation. trackInfoItem is non-null
     * while a lookup is pending, which is how a recreated activity knows to load the playlist with
     * a zero maximum age.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml with a stream uri: a live stream whose uri equals this value opens
     * the dialog with TrackInfo2.empty() instead of starting a lookup. Saved and restored under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from Radio81525_PlaylistManager rather than being built in place;
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play index 0 once the service and playlist are both ready; cleared after it fires
     * so it never plays twice.
     */
    private boolean playFirstOnConnect;
    private boolean retainingInstance;
    /**
     * refreshItem is null until the options menu exists. refreshProgressPending records a
     * showRefreshAction call made before that, and onCreateOptionsMenu replays it.
     * needRefreshAction decides whether the refresh entry stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the detail dialog until OK or cancel closes it;
     * while true, onSaveInstanceState also stores the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private boolean cacheBound;
    private Radio81525.CacheSyncTask cacheTask;
    /**
     * -1 until onCreate takes StationNames.getDefaultIndex; used only for the station name in
     * share text.
     */
    int stationIndex;
    /**
     * -1 in both means no pending request. pendingPermissionCode holds the playlist position the
     * ringtone action applies to, carried across the permission dialog or the settings screen.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionCode;
    private PlayerType playerMode;
    private Toast toast;
    private int toolbarColor;
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBinding guards against a second bindService while a bind is in flight; serviceBound
     * becomes true only in onServiceConnected.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Each flag gates one context-menu entry and its handler; ringtone, notification and alarm
     * start false, so those entries stay hidden until set true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Phase of the paused-time blink; flipped after each blink step.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread even when the
     * caller is a background lookup.
     */
    private final Handler handler = new Handler();
    private int lastRotation;
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PendingLoader pendingLoader;
    private AudioCacheService audioCacheService;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private BlinkController blinker;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, played once when both playlist
     * and service are available, then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Built in the constructor; refreshes the time text and seek bar once per second while the
     * service is playing.
     */
    private Runnable progressUpdater;

    public Radio81525() {
        // Each run shows the time text when blinkVisible is true and hides it otherwise, then
        // flips the flag, so successive runs alternate. The first run after construction hides the
        // text because the flag starts false.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Radio81525.this.timeCurrentView != null) {
                    TextView view;
                    int visibility;
                    if (Radio81525.this.blinkVisible) {
                        view = Radio81525.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    } else {
                        view = Radio81525.this.timeCurrentView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Radio81525.this.blinkVisible = !Radio81525.this.blinkVisible;
                }
            }
        });
        // Reschedules itself 1000 ms later only while the service reports playing, so the chain
        // ends by itself on pause or stop. A position of -1 is shown as 0:00; the runnable posts
        // on the seek bar when there is one, else on the time text view.
        this.progressUpdater = new Runnable() {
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
                            seekBar.postDelayed(this, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
        // -1 here means no pending permission and no station yet, matching the checks in
        // onActivityResult and onCreate.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionCode = -1;
        this.stationIndex = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.lastRotation = -1;
        this.autoPlayTrack = DONT_RESTART;
        // Runs when the bind from onStart or playTrack completes; from here on audioService is
        // usable by the rest of the activity.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service object itself, so calls below go
                // straight to the service rather than through intents.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceBound = true;
                updatePlaybackUi();
                // A track that was paused before the activity (re)connected resumes the blinking
                // time display at once.
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // Reconciliation with the service: when the service already holds a non-empty
                // playlist that isSameAs this one, the activity adopts the service's instance so
                // both share the current index and player state; when the service has none or an
                // empty one, this playlist is handed over. A different non-empty service playlist
                // is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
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
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A track asked for by the launching intent wins over playFirstOnConnect, and
                    // both requests are cleared so a later reconnect does not replay them.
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
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        // Connects to the audio cache service; cacheBound and pendingLoader follow the binding's
        // life.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Gets the service object through the binder's reference, the same pattern as the
                // audio service connection.
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Radio81525_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;

                pendingLoader = null;
            }
        };
    }

    /**
     * Returns "radio_event": the lower-cased "Radio" plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1995"
     * gives "Song (A, 1995)"; with only an album it would be "Song (Alb)". A remote item gets a
     * space and its uri appended. With no title the uri alone is used, and the result is always
     * passed through R.string.listening_to, even when the text is empty.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, so a bare title gets no empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                // Remote items carry a link in the shared text; local ones do not, since their uri
                // points into the app's own files.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first so every later path (dialog buttons, the permission result
     * callback, a granted check) can read which ringtone type and row it belongs to.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionCode = position;
        // When the permission is already granted the
        // action runs at once and the pending values are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_STORAGE_PERMISSION_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionCode = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Shown when the system asks for a rationale; only OK goes on to the permission
            // request, while Cancel, other buttons and dismissal clear the pending values.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio81525.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionCode = -1;
                                    return;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionCode = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                        }
                    });
        } else {
            // No rationale needed: the system prompt is shown directly and the answer arrives in
            // onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks Radio81525_PlaylistManager to load the saved playlist file. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED which makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81525.PlaylistManager.action.LOAD",
                null, this, Radio81525_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81525_playlist.json");
        // onCreate passes 0 while a track-info dialog is showing or pending, otherwise 86400000;
        // onRestart always passes 86400000.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears trackInfoTask and trackInfoItem first. The dialog work is posted to the handler so
     * it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // These are cleared on the caller's thread before posting, so once a lookup has finished
        // it no longer counts as pending in onSaveInstanceState.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        // The dialog calls below must run on the UI thread, while lookups may finish elsewhere.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    String title;
                    // Compared with == against TrackInfo2.empty(), so only null or the object that
                    // method returns means no stream info; then the dialog shows just the item
                    // title with no stream section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        shoutcastText = "";
                        title = audioItem.title;
                    } else {
                        // Platform line separator, so the two separators between item title and
                        // song title produce a blank line.
                        String property = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = audioItem.title + property + property + trackInfo.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each from a string resource.
                        shoutcastText = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                property + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + property +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + property +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + property +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts at the top; only a recreated dialog gets a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields set just above,
                    // so they must be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Package-level static bridges to the private showTrackInfo method and the trackInfo fields,
     * for callers outside this class's instance code.
     */
    static void showLiveTrackInfo(Radio81525 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio81525 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio81525 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio81525 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be the same
     * object, so the next track choice follows it in both places.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Stored as the enum name under PLAYLIST_MODE in the shared AudioActivity preferences
        // file; commit writes synchronously.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null to change the mode silently; the shuffle indicator passes a
        // message to toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the
     * preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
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

    /**
     * One listener is attached to both OK and Cancel, so callers must switch on the button value;
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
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
     * The pause button is shown only while playing this activity's own playlist; otherwise play is
     * shown, so another playlist playing elsewhere still leaves play visible here.
     */
    private void setPlayControlsVisible(boolean playing) {
        boolean showPause;
        ImageButton imageButton;
        int visibility = View.GONE;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // Buttons are looked up lazily because this can run before onCreate has cached them, or
        // after layout changes.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            imageButton = this.pauseButton;
            if (showPause) {
                visibility = View.VISIBLE;
            }
            imageButton.setVisibility(visibility);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the cache service assigns to that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; while lastBadHtml is null,
     * every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html == null || html.equals(this.lastBadHtml)) ? false : true;
    }

    /**
     * Write-settings access cannot be asked for with a runtime prompt, so after confirmation the
     * system settings screen for this package opens. Its outcome comes back in onActivityResult,
     * which continues with requestStoragePermission using the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionCode = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    // Hands the new playlist to the audio service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and a new playlist exist; the service keeps
        // whatever it had before.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the current one and is not the same
                // as the new one either, the method returns so a playlist from elsewhere keeps
                // playing untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the new playlist is searched for that item, first by
                    // identity, then by uri; example: the playing item moved to index 5 in the
                    // reloaded list, so indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Guards the -1 from a failed search so the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, so the list rows
                // draw the right playing or paused state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so consecutive messages update the same toast instead of creating new
     * ones. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's text colour; when no toolbar theme exists, primaryColor
        // keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // The accent colour is derived from the toolbar theme, falling back to primaryColor when
        // no theme is set.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.primaryColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN so only their shape takes the colour;
        // title and time text use the same colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
     * for the ringtone type only, a phone radio. Each failure shows its own long toast and stops.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    // A live stream has no fixed file to copy, so it cannot become a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The phone ringtone is refused on devices without telephony; notification and
                    // alarm sounds are allowed there.
                    if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The copy and registration happen in SetRingtoneService, which gets the item,
                    // the playlist folder to find it in and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily and ignores the call when the layout has no time view.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Plays one row: selects it in the activity's playlist, hands that playlist to the service and
     * sends a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter, so recyclerView must already be set by onCreate; with
        // no adapter or no service nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch it again and rewrite the
            // now-playing title, since it only sets the title while this is null.
            this.trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and the UI update happens in
            // onServiceConnected instead.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            // Callers pass only the three RingtoneManager types; anything else is rejected.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Rebuilds the playlist through Radio81525_PlaylistManager; the result arrives as
     * PLAYLIST_EXPANDED and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81525.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio81525_PlaylistManager.class);
        // The expander carries the settings of the new playlist; it is published through the
        // static setCurrentPlaylist before the service starts so the service can read it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio81525/radio_playlist_406541_432666_81525";
        // Repeat is set to OFF here, but the receiver copies the current repeat mode onto the
        // expanded playlist when it arrives.
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio81525_PlaylistManager.setCurrentPlaylist(expander.build());
        // The service gets resource array ids, not the tracks themselves, and reads the arrays on
        // its side.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio81525_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio81525_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio81525_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio81525_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio81525_playlist.json");
        // Saving right after expanding is why the PLAYLIST_EXPANDED branch of the receiver does
        // not call savePlaylist.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position and handles any pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_radio81525));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            // Autoplay needs both the playlist and the service; otherwise the requests wait for
            // onServiceConnected.
            if (this.playlist == null || this.audioService == null) {
                return;
            }
            boolean isCurrentPlaylist;
            // A requested track plays when the service is stopped, or paused on another playlist;
            // a service that is playing, or paused on this playlist, is left alone. The request is
            // cleared in every case.
            if (this.autoPlayTrack >= 0) {
                isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playTrack(this.autoPlayTrack);
                } else if (this.audioService.isPaused()) {
                    if (!isCurrentPlaylist) {
                        playTrack(this.autoPlayTrack);
                    }
                }
                this.autoPlayTrack = -1;
            } else if (this.playFirstOnConnect) {
                isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playTrack(0);
                } else if (this.audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.playFirstOnConnect = false;
        }
    }

    /**
     * A fixed, named preferences file rather than the per-activity getPreferences file, so the
     * shuffle and repeat keys can be read under the same name elsewhere.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the activity's playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preferences; 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, using 0 when none is fully visible (the layout
     * manager returns -1), plus the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist isSameAs
     * it. Most UI updates and every receiver callback are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = true;
        if (this.audioService == null
                || this.playlist == null
                || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            playing = false;
        }
        return playing;
    }

    /**
     * Before API 23 (M) apps could write system settings without asking, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu is built there is no item to expand, so the request is remembered
     * and replayed in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        this.refreshProgressPending = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgressPending = false;
    }

    /**
     * Only acts when the service is playing, or has loaded, this activity's playlist, so another
     * playlist's state never shows here.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.isActive()) {
                int position;
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Any earlier chain is removed before posting, so repeated calls keep one
                    // once-a-second update running, not several.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayControlsVisible(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the static setCurrentPlaylist, then asks the manager service
     * to write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81525.PlaylistManager.action.SAVE",
                null, this, Radio81525_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81525_playlist.json");
        Radio81525_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        AudioItem audioItem;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check setRingtone
            // makes.
            if (this.ringtoneAllowed && isCellularPhone()) {
                contextMenu.add(CONTEXT_MENU_CHANGE_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(CONTEXT_MENU_CHANGE_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(CONTEXT_MENU_CHANGE_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(CONTEXT_MENU_SHARE_AUDIO_ITEM, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81525_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is answered by the shared helper for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * This activity always shows a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1
                        && this.pendingPermissionCode != -1) {
                    requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionCode);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the current playlist over first and starts at its current index,
                    // or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise they just move the playlist cursor and redraw the rows without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (Playlist.repeatModeOf(this.playlist)) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            AudioItem audioItem;
            Intent intent;
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Only the item is stored here; preparing the progress dialog starts the lookup
                // for it.
                case CONTEXT_MENU_GET_TRACK_INFO:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // With settings already writable, the storage-permission step runs at once;
                // otherwise the settings screen comes first and onActivityResult continues the
                // chain. The notification and alarm cases below follow the same path.
                case CONTEXT_MENU_CHANGE_RINGTONE:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_PERMISSION_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_SET_RINGTONE, itemId);
                        }
                    }
                    return true;
                case CONTEXT_MENU_CHANGE_NOTIFICATION_SOUND:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    REQUEST_STORAGE_PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    return true;
                case CONTEXT_MENU_CHANGE_ALARM_SOUND:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_PERMISSION_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_SET_ALARM_SOUND, itemId);
                        }
                    }
                    return true;
                // Share text comes from describeNowPlaying; the station name is the fallback when
                // it is empty.
                case CONTEXT_MENU_SHARE_AUDIO_ITEM:
                    if (this.shareAllowed) {
                        intent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = describeNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, this.stationIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Downloads the track and plays it once the file is cached. The play intent
                // carries the row, player type, playlist id, manager prefix and title, plus a
                // PendingIntent that reloads the playlist file.
                case CONTEXT_MENU_CACHE_AND_PLAY:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate ids keep the two PendingIntents apart, since PendingIntent
                            // matching ignores extras and would otherwise reuse one for both.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio81525_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio81525_PlaylistManager.createLoadIntent(this,
                                    "Radio81525_playlist.json");
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // The bound cache service is called directly; when it is not
                                // bound, the download is started through a DOWNLOAD intent with
                                // the same autoplay PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, service);
                                } else {
                                    intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", service);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                // Same download without autoplay, again either through the bound service or
                // through an intent.
                case CONTEXT_MENU_CACHE_FILE:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    return true;
                // Needs the bound cache service; otherwise nothing happens.
                case CONTEXT_MENU_REMOVE_CACHED_FILE:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Queue and play both start the row at once.
                case CONTEXT_MENU_QUEUE_SONG:
                case CONTEXT_MENU_PLAY_SONG:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the current track of this playlist in
                // the service, so a menu on another row does nothing.
                case CONTEXT_MENU_PAUSE_SONG:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    return true;
                case CONTEXT_MENU_STOP_SONG:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                    return true;
                // Stops playback when the row is the one playing, and in both cases resets the
                // cached size to 0; the list is redrawn only when something changed.
                case CONTEXT_MENU_REMOVE_FROM_QUEUE:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file, through the bound cache service or through a DELETE
                // intent.
                case CONTEXT_MENU_DELETE_CACHED_FILE:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio81525_activity_title);
        // The controls are a ViewStub filled with radio_controls; NO_ID lets the inflated layout
        // keep its own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // Requires the layout to contain R.id.recycler; later code calls into recyclerView without
        // a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        // A recreated activity gets back the dialog text, refresh-menu flags and title; a non-null
        // saved item means a track-info lookup was in progress.
        if (bundle != null) {
            boolean hasPendingItem;
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                hasPendingItem = true;
            } else {
                hasPendingItem = false;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            gettingTrackInfo = hasPendingItem;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation does not replay the
        // same track.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", DONT_RESTART);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;
        // While the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the playlist. Expandability is worked out only on a fresh launch because a
        // bundle already holds it.
        if (Radio81525_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio81525_track_types,
                        R.array.Radio81525_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Radio81525_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81525_track_types,
                    R.array.Radio81525_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // A dialog in progress asks for a zero maximum age in the load request; otherwise
                // 86400000 is passed.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio81525/radio_playlist_406541_432666_81525";
                expander = expander.addTracks(this, R.array.Radio81525_track_files,
                        R.array.Radio81525_track_titles,
                        R.array.Radio81525_track_descriptions, R.array.Radio81525_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the current display rotation in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colours from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                        setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and drops it, so its result
                // never opens the detail dialog; removeDialog makes the next request build a fresh
                // one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text order: the service's now-playing text unless it is empty or the no_track
            // string, with the uri appended for a remote item; else the playlist's current item;
            // else the station name.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null
                        && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, this.stationIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The menu stop entry sends the same stop intent as the stop button.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The description is the last section, so the method returns from here in every
                // case.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the dialog has laid out its text;
                    // earlier it would have no height to scroll.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Opening the progress dialog starts the lookup. Its result goes to the
            // Radio81525$15..$18 helpers.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams use StreamInfoTask2 unless their uri equals lastBadHtml, in which
                // case the dialog opens at once with empty info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio81525$15(this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                // Set again so it stays non-null while the lookup runs and is saved if the
                // activity is recreated meanwhile.
                this.trackInfoItem = audioItem;
                if (audioItem.isAsset()) {
                    MetadataLoader metadataLoader = new MetadataLoader(new Radio81525$16(this, audioItem));
                    this.trackInfoTask = metadataLoader;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets are opened relative to the playlist folder. Example: folder
                        // "music" and uri "a.mp3" give "music/a.mp3"; an empty or null folder
                        // gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // An unreadable asset clears the pending state so no lookup counts as
                        // running.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio81525$17(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other item, neither a live stream nor an asset, is read with StreamInfoTask
                // from its uri.
                StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio81525$16(this, audioItem));
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            } else if (this.handler != null) {
                // With no item to look up, a runnable is posted to the handler instead of starting
                // a task.
                this.handler.post(new Radio81525$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared whatever the outcome, so a later grant cannot act on an old
        // row.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus readStatus = Radio81525_PlaylistManager.getStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // No second bind while one is pending or already in place.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are nulled in onStop, so each onStart registers fresh ones; the null checks
        // stop a double registration within one start.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zalrabex.music90s.radio.Radio81525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81525.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls when the service was already bound before this start.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio81525_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Only a completed bind is undone here.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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
        // Dropping these forces fresh lookups next time, so the title and seek bar are found again
        // after the layout returns.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses any refresh progress and clears a pending request.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings each playlist row's cache record in line with the files on disk and with the
     * service's playback state, returning Boolean true when any record changed so onPostExecute
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the playlist, services and helpers through
         * it.
         */
        Radio81525 radio;

        // Calls within this method are NOT synced and may run off
        // the main UI thread!
        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service the task changes nothing and returns
            // false.
            Playlist currentPlaylist = this.radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.radio.audioCacheService != null) {
                // Names are used as they stand: storageReady holds NetworkState.isConnected() and
                // connected holds NetworkState.isDownloadAllowed(), and the two gate different
                // steps below.
                boolean storageReady = NetworkState.isConnected();
                boolean connected = NetworkState.isDownloadAllowed();
                // With the audio service bound, playback state is synced as well as cache flags;
                // otherwise only the flags.
                if (this.radio.audioService != null) {
                    boolean isCurrentPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    // When another playlist is playing, no row may be treated as current.
                    // AudioItem.empty() stands in, so isSameAs is false for every row.
                    AudioItem currentItem = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                // A row marked cached loses the mark when storageReady is false or
                                // its file is gone. A row in the DOWNLOADED state without the mark
                                // gets it when the file exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageReady && this.radio.cachedFileExists(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED rows start downloading while connected is true, except
                                // live streams and non-downloadable items. A row left in PLAYING
                                // or STREAMING that is not the service's current item is set to
                                // STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change while
                            // stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playbackState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                this.radio.audioCacheService.setItemStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same cache reconciliation as above without the service: rows already
                    // consistent are skipped, every other found record counts as a change.
                    int count = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        // Calls within this method are synced and run on
        // the main UI thread
        @Override
        protected final void onCancelled() {
        }

        // Calls within this method are synced and run on
        // the main UI thread
        @Override
        protected final void onPostExecute(Object result) {
            // Skipped when cancelled; only a true result redraws the list, so an unchanged cache
            // does not cost a full rebind.
            if (!isCancelled() && ((Boolean) result).booleanValue() && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Receives the service's local broadcasts and updates the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws
                // otherwise. Preparing shows the new title and resets time and seek bar, Stopped
                // clears them, Playing restarts the progress updates, Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The seek bar is looked up here only for Stopped; the other states use it
                    // only if it was set before.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayControlsVisible(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayControlsVisible(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        setPlayControlsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play state icons follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the time text and, when present, the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped and the title is not the placeholder becomes an
                // empty title.
                String nowPlayingText = intent.getStringExtra(
                        "com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                // TRACK_CHANGED matches no branch here.
                setTrackTitle(nowPlayingText);
            } else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null one is ignored.
                String errorMessage = intent.getStringExtra(
                        "com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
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
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and an expanding error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist is handed to the service only when it holds none or holds one the same
            // as the current playlist; otherwise the service keeps its own.
            boolean startNewTrack = true;
            Playlist loadedPlaylist;
            if ("com.zalrabex.music90s.radio.Radio81525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // startNewTrack stays true only when audioService is non-null, which makes the
                // later setPlaylist call free of a null check.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    startNewTrack = false;
                }

                // The loaded playlist's stored repeat and shuffle modes are overwritten here.
                // Repeat is kept from the current playlist and shuffle comes from getShuffleMode().
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Radio81525_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves everything as it was.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service takes the new playlist with its index carried
                    // over before the rows are redrawn against it, and the file is saved after the
                    // mode changes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (startNewTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls and the pause blink are refreshed against the new playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio81525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or one that could not be loaded, is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio81525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a loaded playlist; the save is skipped because the
                // expansion already saved it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    startNewTrack = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Radio81525_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (startNewTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress ends even when no playlist came back.
                hideRefreshAction();
            } else if (!"com.zalrabex.music90s.radio.Radio81525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio81525.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has a
                // visible effect.
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
