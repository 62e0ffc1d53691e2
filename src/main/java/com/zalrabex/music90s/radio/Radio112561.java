/*
 * Shows a list of radio stations or audio tracks and drives playback by sending action intents to
 * AudioService, which it also binds to so it can read playback state and share one Playlist object
 * with it. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by Radio112561_PlaylistManager, whose results arrive as local broadcasts that swap the
 * playlist, sync it into the service and refresh the adapter. Service broadcasts update the title,
 * time, seek bar and play/pause buttons. Ringtone-style actions pass through write-settings and
 * storage permission steps, with the pending request kept in pendingRequestCode and
 * pendingRequestArg. onStart binds and registers receivers; onStop undoes both.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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
 * Activity that displays a playlist of radio stations or audio files. Plays the streams from station URLs
 * and/or local audio assets.
 */
public class Radio112561 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed-dialog API: onCreateDialog builds each once, and onPrepareDialog
     * fills it each time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog for this id does more than display: its onPrepareDialog branch starts
     * the metadata lookup for gettingTrackItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set only from a non -1 toolbar swatch colour and used as the background of the music control
     * bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, so it is saved in the instance state and
     * compared against the no_track string by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart stops
     * a second registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One helper shared by every instance, used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;

    private static boolean autoLoadMetadata = true;

    /**
     * Set in playbackConnection.onServiceConnected and nulled in onDestroy; most playback actions
     * are ignored while it is null.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop; its doInBackground checks isCancelled between items.
     */
    private PlaylistCacheSyncTask playlistCacheSyncTask;

    /**
     * The inflated body of the track info dialog, created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved only while the dialog is showing and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, saved and restored across recreation,
     * and each one controls whether its dialog section is shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown and
     * cleared once the lookup finishes, fails or is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Compared against a stream URI by isNewTrackHtml; an equal URI gets empty track info without
     * a fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service instead of being built in place; this decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service is bound; onCreate sets it false and each
     * autoplay path clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity is retaining state for a configuration change and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, non-null only when needRefreshAction kept it in the menu; its
     * action view serves as the progress spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; saved so the dialog content can be rebuilt after
     * recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; after onServiceConnected it may be the very object the
     * service uses, so changes to its mode or index reach both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader pendingDownloadTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index passed to StationNames to name the station in share text; -1 until onCreate picks the
     * default.
     */
    int stationId = -1;
    /**
     * A ringtone request waiting on a permission answer: the code is the context menu group (1 to
     * 3) and the arg is the track index; both go back to -1 when the request ends or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text on screen instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect;
     * serviceBindRequested covers the gap after bindService, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches that decide which context menu entries are added and which selections are
     * acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    /**
     * Flipped by each blinkHandler tick to alternate the time label's visibility.
     */
    private boolean blinkState = false;
    /**
     * Main-thread handler used to move metadata task results onto the UI thread before dialogs are
     * touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, or -1; consumed once by
     * refreshPlaylistAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource that onCreate shows as the toolbar title.
        return getString(R.string.Radio112561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // getEventName lowercases this same word into "radio_event".
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
        // write-settings screen, so this branch runs when the user comes back from that screen.
        switch (requestCode) {
            case 50:
                // The result code is not used; permission is checked again because the user may
                // return without changing it.
                if (canWriteSettings()) {
                    // Both pending values must still be set, so a request that was cleared in the
                    // meantime is not resumed.
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        handleRingtoneRequest(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    // The user came back without granting the right, so the waiting ringtone
                    // request is dropped.
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }
        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each branch keys on the view id; for play, pause and stop nothing happens until the
        // service is bound, because the action strings come from audioService.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this screen's playlist first, so play starts from the
                    // playlist's current index; with no playlist the index extra is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service already plays this playlist it moves to the previous track
                // itself; otherwise only the local current index moves and the list is redrawn so
                // the highlight follows.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as the previous-track branch: the service advances when it owns this
                // playlist, otherwise the local index moves with a MANUAL reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-way toggle: SEQUENTIAL turns into SHUFFLE and any other mode turns into
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
                // shows its own toast.
                Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the selection goes to the superclass.
        if (itemId != -1) {
            Intent intent = null;
            AudioItem audioItem = null;
            // The group id says which action was picked, using the ids added in
            // onCreateTrackContextMenu: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track
            // info. Groups 11 to 19 are download, play, pause, stop and delete actions. The item
            // id is the playlist track index.
            switch (item.getGroupId()) {
                case 1:
                    // Each ringtone-style entry acts only while its feature switch is on; with
                    // write-settings access it proceeds at once, otherwise the group id and track
                    // index are kept and the user is asked first.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // The share text is built from the chosen item; when it is empty the station
                    // name is used, and a missing item or playlist shows a toast and sends
                    // nothing.
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String playingText = getNowPlayingText(audioItem);
                                if (playingText.length() == 0) {
                                    String label = StationNames.getName(this, stationId);
                                    playingText = getString(R.string.listening_to, label);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Only the item is stored here; onPrepareDialog for
                            // DIALOG_GETTING_TRACK_INFO reads gettingTrackItem and starts the
                            // lookup, so this field must be set before showDialog.
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // Download-then-play applies only to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A new request code for each PendingIntent keeps these play intents
                            // apart, since PendingIntents whose intents differ only in extras
                            // would otherwise be treated as the same one.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent is built now and fired by the cache service after
                            // the download, so it carries everything the service needs to find the
                            // track: index, player type, playlist id and manager prefix.
                            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio112561_PlaylistManager.getActionPrefix());

                            // The title extra is added only when the title is non-empty.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                            }

                            // A second PendingIntent lets the audio service ask the playlist
                            // manager to load the saved JSON playlist when it runs.
                            Intent playlistLoadIntent = Radio112561_PlaylistManager.createLoadIntent(this, "Radio112561_playlist.json");
                            PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(),
                                    playlistLoadIntent, 0);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the service is started with a DOWNLOAD intent that
                                // carries the autoplay PendingIntent, so the work still runs
                                // without a binding.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Plain download: the same checks as group 11, but AUTOPLAY is false and no
                    // play intent is built.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; no intent is sent when it is
                    // absent.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause is sent only when the service plays this same playlist and the chosen
                    // row is its current track; autoplay is turned off first so playback does not
                    // resume by itself.
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioPlaylist)) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop follows the same rules as pause: same playlist and current row only.
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioPlaylist)) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean deleted = false;
                        // When the chosen row is the track now playing, playback is stopped before
                        // its cached size is reset to 0; any other row is reset only when the
                        // cache service is bound.
                        if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            deleted = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                                deleted = true;
                            }
                        }
                        // The list is redrawn only when a size reset really happened.
                        if (deleted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, directly through the bound cache service or through
                    // a DELETE intent.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group returns true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in order: controls and buttons, list, station, restored state, autoplay extra,
        // then the playlist source; later steps read fields set by earlier ones.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112561_activity_title);

        boolean trackInfoPending = false;
        // The ViewStub is replaced by the radio_controls layout; NO_ID as inflated id leaves the
        // inflated root's own id in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already known, and each null check lets a layout
        // leave out any of the three.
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

        // The layout given by setContentView must contain the recycler view, because it is used
        // here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station index that is still -1 takes the default from StationNames.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            // trackInfoPending becomes true when the info dialog was open or a lookup was under
            // way; it forces a fresh playlist load below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Bundle keys here must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view and into statusText itself.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again; -1 means no autoplay.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager service is already loading or expanding, no new request is sent; its
        // result arrives through PlaylistManagerReceiver, and the spinner is shown when it is
        // expanding.
        if (Radio112561_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The expandable flags are computed only on a fresh start; after recreation they
                // come from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio112561_track_types, R.array.Radio112561_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio112561_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio112561_track_types, R.array.Radio112561_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 86,400,000 ms (24 hours) in the normal case, but 0 when the info
                // dialog was open or pending, so the saved playlist is loaded fresh instead of
                // being taken from a copy up to a day old.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built in place from the resource arrays,
                // with repeat off and the current shuffle mode, and goes straight into the
                // adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112561/radio_playlist_406541_432666_112561";
                expander = expander.addTracks(this, R.array.Radio112561_track_files, R.array.Radio112561_track_titles,
                        R.array.Radio112561_track_descriptions, R.array.Radio112561_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded at creation time.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text colour from the toolbar theme instead of a
        // palette swatch.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a later save and restore
                                // from reopening a closed dialog.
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

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the metadata tasks report no progress.
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, drops the pending item and removes the
                        // dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is on, the share entry is forced into the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists; if a refresh began before the
        // menu was built, its spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Without a refresh action the field is nulled, so showRefreshProgress falls back to
            // setting startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the references to it and its item are dropped; the
        // service binding itself is released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items set result, and unhandled ones fall through to the superclass.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListIndex can bring it
                // back when the new playlist reaches the adapter.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                // Repeat entries count as handled only when a playlist exists; otherwise they go
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.share:
                // With an active service, the text is "listening to" plus its now-playing text,
                // unless that text is the no_track string; for a remote track the URI is appended,
                // e.g. text T and URI U give the listening_to string for T, a space, then U.
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String serviceText = audioService.getNowPlayingText();

                    if (serviceText != null && serviceText.length() > 0
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null && playingTrack.isRemote()) {
                        String streamingTrackText = "";
                        if (nowPlayingText.length() > 0) {
                            streamingTrackText = nowPlayingText + " ";
                        }
                        streamingTrackText += playingTrack.uri;
                        nowPlayingText = streamingTrackText;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(playlistItem);
                }

                // Empty text falls back to the station name from StationNames.
                if (nowPlayingText.length() == 0) {
                    String label = StationNames.getName(this, stationId);
                    nowPlayingText = getString(R.string.listening_to, label);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle entries leave result false, so after the mode changes the item is also
                // passed to the superclass.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.stop:
                // Stop is sent only when the service is bound, but the item counts as handled
                // either way.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }

        if (result) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback fields are saved on every pause, so they survive even if
        // the process is killed later.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The dialog is filled only while showingTrackInfo is true and the view exists;
                // each section's heading, divider and text are shown when its string is non-empty
                // and all three hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(R.string.track_has_no_title);
                        }
                    }

                    View sectionHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View sectionDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.VISIBLE);
                        }
                        if (sectionDivider != null) {
                            sectionDivider.setVisibility(View.VISIBLE);
                        }
                        if (sectionTextView != null) {
                            sectionTextView.setText(trackInfoArtist);
                            sectionTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.GONE);
                        }
                        if (sectionDivider != null) {
                            sectionDivider.setVisibility(View.GONE);
                        }
                        if (sectionTextView != null) {
                            sectionTextView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeader = trackInfoView.findViewById(R.id.album_heading);
                    sectionDivider = trackInfoView.findViewById(R.id.album_line);
                    sectionTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.VISIBLE);
                        }
                        if (sectionDivider != null) {
                            sectionDivider.setVisibility(View.VISIBLE);
                        }
                        if (sectionTextView != null) {
                            sectionTextView.setText(trackInfoAlbum);
                            sectionTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.GONE);
                        }
                        if (sectionDivider != null) {
                            sectionDivider.setVisibility(View.GONE);
                        }
                        if (sectionTextView != null) {
                            sectionTextView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeader = trackInfoView.findViewById(R.id.year_heading);
                    sectionDivider = trackInfoView.findViewById(R.id.year_line);
                    sectionTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.VISIBLE);
                        }
                        if (sectionDivider != null) {
                            sectionDivider.setVisibility(View.VISIBLE);
                        }
                        if (sectionTextView != null) {
                            sectionTextView.setText(trackInfoYear);
                            sectionTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.GONE);
                        }
                        if (sectionDivider != null) {
                            sectionDivider.setVisibility(View.GONE);
                        }
                        if (sectionTextView != null) {
                            sectionTextView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.VISIBLE);
                        }
                        if (sectionDivider != null) {
                            sectionDivider.setVisibility(View.VISIBLE);
                        }
                        if (sectionTextView != null) {
                            sectionTextView.setText(trackInfoShoutcast);
                            sectionTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.GONE);
                        }
                        if (sectionDivider != null) {
                            sectionDivider.setVisibility(View.GONE);
                        }
                        if (sectionTextView != null) {
                            sectionTextView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeader = trackInfoView.findViewById(R.id.description_heading);
                    sectionDivider = trackInfoView.findViewById(R.id.description_line);
                    sectionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.VISIBLE);
                        }
                        if (sectionDivider != null) {
                            sectionDivider.setVisibility(View.VISIBLE);
                        }
                        if (sectionTextView != null) {
                            sectionTextView.setText(trackInfoDescription);
                            sectionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, because
                            // scrollTo before layout has no content height to scroll through.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.GONE);
                        }
                        if (sectionDivider != null) {
                            sectionDivider.setVisibility(View.GONE);
                        }
                        if (sectionTextView != null) {
                            sectionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A live stream whose URI equals lastBadHtml gets empty info at once; any other
                // live stream is queried with StreamInfoTask2.
                AudioItem audioItem = gettingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (!isNewTrackHtml(audioItem.uri)) {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        } else {
                            gettingTrackItem = audioItem;
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio112561$15(this, audioItem));
                            // Each lookup task is stored in trackInfoTask so the progress dialog's
                            // cancel listener and onDestroy can cancel it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                    } else {
                        gettingTrackItem = audioItem;
                        // Bundled assets are opened as a file descriptor and read by
                        // MetadataLoader; other non-live items are read over the stream by
                        // StreamInfoTask.
                        if (audioItem.isAsset()) {
                            MetadataLoader infoTask = new MetadataLoader(new Radio112561$16(this, audioItem));
                            trackInfoTask = infoTask;
                            try {
                                String fileName = audioItem.uri;
                                // The asset path joins the playlist folder and the item's uri with
                                // "/", e.g. folder "f" and uri "x.mp3" give "f/x.mp3"; a null or
                                // empty folder uses the uri alone.
                                String folder = playlist != null ? playlist.folder : null;
                                String fullPath;
                                if (folder == null || "".equals(folder)) {
                                    fullPath = fileName;
                                } else {
                                    fullPath = folder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullPath);
                                infoTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task and item are cleared
                                // before a runnable is posted, so no stale lookup stays recorded.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio112561$17(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask httpInfoTask = new StreamInfoTask(new Radio112561$16(this, audioItem));
                            trackInfoTask = httpInfoTask;
                            httpInfoTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, a Radio112561$18 is posted instead of
                    // fetching.
                    handler.post(new Radio112561$18(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups that handleRingtoneRequest passes when
        // it asks for storage permission; each maps to its RingtoneManager type for the track in
        // pendingRequestArg.
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, so its length is checked
                // before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh here: EXPANDED status re-expands, SAVED reloads the
        // saved file with the 24-hour maxAge, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112561_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending, and onCreate treats its presence as a
        // pending lookup.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // key is written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so a change made elsewhere
        // takes effect on return.
        streamMode = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bindService while the first is still waiting for
        // onServiceConnected; onStop resets both flags after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, and the START intent
            // carries the player type extra for it.
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired across start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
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
            // These are the manager actions PlaylistManagerReceiver listens for; the SAVED action
            // is in the filter but has no branch there.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio112561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Controls are refreshed from the service reference held now; after the first bind,
        // onServiceConnected refreshes them again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, so two
        // writes to the same JSON file do not overlap.
        if (playlistExpandable && !Radio112561_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistCacheSyncTask != null) {
            playlistCacheSyncTask.cancel(true);
            playlistCacheSyncTask = null;
        }
        // Unbinding clears both binding flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Nulling the cached views forces fresh lookups, and a null trackTitleView also makes
        // updatePlaybackUi rewrite the title on the next refresh.
        trackTitleView = null;
        if (timeCurrentView != null) {
            // Pending one-second progress updates are removed so they do not run while the screen
            // is stopped.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
        // -1 means no swatch colour, so the control bar keeps its background; the body text colour
        // is applied either way.
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // This layout must provide the recycler, music_controls, contentAdLayout and the control
        // view ids looked up in this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index leaves the menu empty; the item id of each entry is the track index,
        // which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the item exists, and the header shows its title or a
            // generic title.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a telephony radio; notification and alarm entries depend
        // only on their switches.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }

    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText) {
        if (playlist != null) {
            // The mode goes to both the local playlist and the service's playlist, which may be
            // the same object, then is stored by name under PLAYLIST_MODE with a synchronous
            // commit.
            playlist.shuffleMode = playlistMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Only non-empty text produces a toast; menu paths pass null, so they change the mode
        // silently.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The toast is created once with empty text and then reused by setting new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int audioItemIndex) {
        // The request is stored before asking, because the answer arrives later in
        // onActivityResult or is cleared by the dialog handlers.
        pendingRequestCode = requestCode;
        pendingRequestArg = audioItemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // OK opens the system write-settings page for this package with request code
                    // 50; cancel or back drops the waiting request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    private void handleRingtoneRequest(int requestCode, int audioItemIndex) {
        // The request is stored first because the permission answer reaches
        // onRequestPermissionsResult, which reads these fields.
        pendingRequestCode = requestCode;
        pendingRequestArg = audioItemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains it and OK requests
            // permission with pendingRequestCode; otherwise permission is requested at once with
            // the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio112561.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
            // Returning here leaves the request pending for onRequestPermissionsResult to finish.
            return;
        } else {
            int ringtoneType;
            // With storage permission held, codes 1, 2 and 3 map to ringtone, notification and
            // alarm types; any other code sets nothing, and the request is cleared afterwards.
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(audioItemIndex, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(audioItemIndex, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(audioItemIndex, ringtoneType);
                    break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 (M) writing system settings needs no runtime grant, so the result
        // stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        // A device counts as having telephony unless its phone type is PHONE_TYPE_NONE; a missing
        // TelephonyManager also counts as having it.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return(hasTelephony);
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or absent storage counts as not mounted.
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(storageState);
        return(isMounted);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // The mode is set on the service, on the local playlist and in preferences under
        // REPEAT_MODE; a toast appears only for non-empty text.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void setRingtone(int audioItemIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // then telephony for the ringtone type; each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(audioItemIndex)) {
                    audioItem = playlist.getItem(audioItemIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The actual write is done by SetRingtoneService, given the item, the
                        // playlist folder and the ringtone type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId = 0;
        // Every caller in this class passes one of these three types, so the exception is not
        // reached from here.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String typeName = getString(typeNameId);
        return(typeName);
    }

    private void setTimeText(String text) {
        // The view is looked up once and kept until the activity goes away.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still survives a save
        // and restore.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local index moves before anything else, so the list highlight follows even when
            // the service is not bound.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at this index or the service is not bound.
        AudioItem selectedItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Autoplay is turned off before the explicit play action is sent.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling the title view makes updatePlaybackUi rewrite the title for the new
                // track.
                trackTitleView = null;

                // When the binding was lost, the same intent is used to bind again and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Items with a title get the non-empty details in brackets, e.g. title T, artist A, no
            // album and year Y give "T (A, Y)"; remote items then get a space and their URI.
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else {
                // Without a title the URI is used; with neither, the listening_to text wraps an
                // empty string.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return(nowPlaying);
    }

    private static String getEventName() {
        // "Radio" lowercased becomes "radio_event".
        String EVENT_TYPE_AUDIO = "Radio";
        String eventName = EVENT_TYPE_AUDIO.toLowerCase() + "_event";
        return(eventName);
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers through PlaylistManagerReceiver: PLAYLIST_LOADED installs the result
        // and PLAYLIST_NOT_LOADED starts an expansion.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112561.PlaylistManager.action.LOAD", null, this,
                Radio112561_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112561_playlist.json");
        // maxAge is in milliseconds, per the extra's name; callers pass 86,400,000 (one day) or 0.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112561.PlaylistManager.action.SAVE", null, this,
                Radio112561_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112561_playlist.json");
        // The playlist is passed to the manager through its static setter before the SAVE intent
        // starts.
        Radio112561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112561.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112561_PlaylistManager.class);

        // The template playlist uses the same path, modes and owner as the one built in onCreate,
        // and the resource ids let the manager fill in the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112561/radio_playlist_406541_432666_112561";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio112561_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112561_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112561_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112561_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112561_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112561_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result itself, which is why the
        // EXPANDED branch of PlaylistManagerReceiver does not save.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop.
        showRefreshProgress();
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // True when the service's playlist isSameAs this one, whatever the playback state.
                if (playlist.isSameAs(audioPlaylist)) {
                    isPlayingCurrentPlaylist = true;
                }
            }
        }
        return isPlayingCurrentPlaylist;
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context and as both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio112561);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied each time the playlist reaches the adapter.
        restoreListIndex();

        if (playlist != null) {
            if (audioService != null) {
                // A pending autoPlayTrack wins over autoPlayFirst; either plays only when the
                // service is stopped, or paused on another playlist, since && binds tighter than
                // ||.
                if (autoPlayTrack >= 0) {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is used up even when nothing was played, so it does not fire
                    // again later.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One private preferences file holds the shuffle and repeat modes that setPlaylistMode and
        // setRepeatMode write.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        // The mode comes from the local playlist, else from the service, else SEQUENTIAL.
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches the old local one, it is replaced
                // only if it isSameAs the new one; otherwise the method returns before
                // setPlaylist.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the item the
                    // service is playing; otherwise that item is looked up in the new playlist by
                    // item, then by uri, and -1 means not found.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track that is not found leaves the new
                    // playlist's index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state before the service adopts
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // True when the cache service knows the file and it exists on disk.
    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty name returns false before the cache service is asked for a path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is paused on this playlist, the time label starts blinking to show
            // it.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // An empty service playlist is given this one; a same-identity one is adopted
                    // so both sides share one object and its index and state; any other playlist
                    // is left as it is.
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    // A waiting autoplay request that could not run before the binding is carried
                    // out now, and then cleared.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingDownloadTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio112561_cache.dat");
        }
    };

    private void updatePlaybackUi() {
        // Nothing changes unless the service is bound and playing this playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only when trackTitleView is null, which onStop and
                // playTrack set to mark a needed refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();

                String timeText = "";
                // A position of -1 shows "0:00".
                if (seekPosition != -1) {
                    timeText = TimeFormatter.format(seekPosition);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The pending update is removed before a new one is posted, so repeated calls
                    // keep one once-a-second chain.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isNewTrackHtml(String html) {
        boolean isNewTrackHtml = false;
        // A null string is never new; any other string is new when it differs from lastBadHtml.
        if (html != null && !html.equals(lastBadHtml)) {
            isNewTrackHtml = true;
        }
        return(isNewTrackHtml);
    }

    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState
                        ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The runnable reposts itself every 1000 ms while the service is playing, and the
                // chain ends once it stops.
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    String timeText = "";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    String timeText = "";
                    if (seekPosition != -1) {
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playingMusic) {
        // True only when music is playing and the service owns this playlist; then play is hidden
        // and pause shown, otherwise the reverse.
        boolean makePlayVisible = playingMusic && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (makePlayVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (makePlayVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColor(int themeSecondaryColor) {
        // -1 takes the text colour from the toolbar theme; if the theme has no id, textColor keeps
        // its earlier value.
        if (themeSecondaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeSecondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = themeSecondaryColor;
            }
        } else {
            textColor = themeSecondaryColor;
        }

        // The accent colour is derived from the text colour and the toolbar theme.
        secondaryColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps their shapes and
        // replaces their colour with the text colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackResult) {
        // Task and item are cleared at once; the dialog work is posted to the main handler because
        // this runs from lookup task callbacks.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Artist, album and year are blanked so their sections stay hidden; the item's
                    // description fills the description section.
                    trackInfoTitle = audioItem.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";

                    String trackInfoStatus = "";
                    // The status block is built only for a real result (an identity check against
                    // TrackInfo2.empty()); the song title goes after two line breaks, e.g. item
                    // "S" and song "X" give "S", a blank line, then "X".
                    if (trackResult != null && trackResult != TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        String lineBreak = System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle += lineBreak + lineBreak + trackResult.getSongTitle();
                        }
                        String onlineText = getString(R.string.metadata_status_offline);
                        // Any non-zero status counts as online.
                        if (trackResult.status != 0) {
                            onlineText = getString(R.string.metadata_status_online);
                        }
                        trackInfoStatus = onlineText + lineBreak
                                + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineBreak
                                + getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineBreak
                                + getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineBreak
                                + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    // The shoutcast section shows the status block, or stays hidden when it is
                    // empty.
                    trackInfoShoutcast = trackInfoStatus;

                    trackInfoDescription = audioItem.description;
                    // The scroll offset is reset so a new dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static entry points that let other classes in the package show track info or reset this
     * activity's lookup fields.
     */
    static void showLiveTrackInfo(Radio112561 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio112561 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio112561 radio) {
        radio.gettingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio112561 radio) {
        radio.trackInfoScrollY = 0;
    }

    private void showRefreshProgress() {
        // Without a refresh menu item yet, the request is recorded in startProgressWhenReady for
        // onCreateOptionsMenu; otherwise the item's action view expands as the spinner.
        boolean setStartProgressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            setStartProgressWhenReady = true;
        }
        startProgressWhenReady = setStartProgressWhenReady;
    }

    private void hideRefreshProgress() {
        // Collapses the spinner if there is one and always clears the waiting flag.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION stored as 0, in this
            // activity's own preferences.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    // With a playlist, its player state name and current index are saved too.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListIndex() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Only the scroll index is read back; it defaults to 0.
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio112561 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] paramsObjects) {
            // Runs off the main thread and brings each playlist item's cache entry into line with
            // network access, the files on disk and the service's current track; onPostExecute
            // redraws the list when anything changed.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // filesAccessible follows the network connection and startDownload follows the
                // download setting.
                boolean filesAccessible = NetworkState.isConnected();
                boolean startDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.cached) {
                                    // A cached entry loses its flag when offline or when its file
                                    // is gone; a DOWNLOADED entry without the flag gets it back if
                                    // the file exists, or is reset to NONE.
                                    if (!(filesAccessible && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (filesAccessible && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed;
                                // PLAYING or STREAMING entries that are not the current track of
                                // this playlist become STOPPED.
                                if (startDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentAudioItem)) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while the service plays, or PAUSED while it is paused.
                            if (samePlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the flag checks run, with no download
                    // starts or playback states.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.cached) {
                                    if (!(filesAccessible && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (filesAccessible && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean cacheChanged = (Boolean) result;
            // A cancelled task does not touch the list.
            if (!isCancelled()) {
                if (cacheChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows play, stops blinking and
                        // forces the label visible, and clears the title unless it is the no_track
                        // text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String text = "0:00";
                        setTimeText(text);
                        updatePlayPauseButtons(false);
                        // Blinking may have left the label invisible, so each state that stops it
                        // also makes the label visible.
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the new title, shows pause, and resets the progress
                        // while buffering.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the controls through updatePlaybackUi, which also
                        // restarts the once-a-second time updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows play and starts the blinking time label.
                        boolean makePlayVisible = false;
                        updatePlayPauseButtons(makePlayVisible);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                }
                // After any state change the list is redrawn so each row's indicator matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The time label is updated with or without a seek bar.
                if (seekBar != null) {
                    int position = 0;
                    position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    int position = 0;
                    position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; non-empty text is blanked while the
                // service is stopped and the title is already something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                // Error messages replace the title; a missing message leaves it as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean newPlaylist = "com.zalrabex.music90s.radio.Radio112561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean oldPlaylist = "com.zalrabex.music90s.radio.Radio112561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            if (newPlaylist) {
                // updateAudioService is computed before the playlist is swapped, so it compares
                // the service with the old playlist.
                boolean updateAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle modes are read from the current state before the playlist is
                // replaced.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio112561_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // A loaded or expanded playlist keeps the current repeat mode and starts with the
                    // current shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service first gets a chance to carry its current track over to the new
                    // playlist, then the adapter and scroll position update.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // A loaded playlist is saved back through the manager; the expanded branch
                    // below leaves saving to the manager.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Blinking starts again if the service is paused on the new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio112561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resource arrays.
                expandPlaylist();
            } else if (oldPlaylist) {
                boolean updateAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio112561_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden once expansion reports back, even when no playlist came
                // with it.
                hideRefreshProgress();
            } else if ("com.zalrabex.music90s.radio.Radio112561.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING is acted
                    // on, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
