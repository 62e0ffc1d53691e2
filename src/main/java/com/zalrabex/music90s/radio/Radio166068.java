/*
 * Drives a radio screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback, and sends every play, pause, stop and skip request to that service as a start intent.
 * The list is loaded, expanded or saved by Radio166068_PlaylistManager, which gets the list
 * through its static current-playlist slot and answers with local broadcasts that
 * PlaylistManagerReceiver handles, while AudioServiceReceiver keeps the buttons, time text and
 * title in step with the service's state broadcasts. The playlist and audioService fields are the
 * state almost every method shares, and most playback paths act only when isPlayingThisPlaylist
 * finds the service using a list with the same source. onStart binds and registers the receivers,
 * onStop saves, unbinds and unregisters them, and track info, ringtone and cache actions start
 * from the track context menu through managed dialogs, permission requests and helper services.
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
import android.graphics.Color;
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
 * Receives its own button clicks plus row clicks and row context-menu requests from
 * PlaylistAdapter, so the adapter built in refreshList is handed this activity three times.
 */
public class Radio166068 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // misc shared variables
    private int toolbarColor;
    /**
     * Stream-server status lines built by setTrackInfo; the track info dialog shows that section
     * only when this text is non-empty, and it survives recreation through the saved-state bundle.
     */
    String trackInfoShoutcast;
    /**
     * Last text passed to setTrackTitle, kept even when the title view does not exist yet; it is
     * saved across recreation, and the Stopped handling compares it with the no-track message
     * before blanking the title.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it is null before the first
     * bind; every playback path checks it before use.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager: onStart creates and
     * registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set before each bindService call so onStart does not bind a second time while a bind from
     * playTrack or an earlier onStart is still pending; onStop clears it only when a connection
     * was made.
     */
    private boolean bindRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which sets it back
     * to false.
     */
    private boolean configRetained;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference so a stopped
     * activity has no task left running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Overwritten by every applyToolbarColors call; the literal only holds until that first call
     * from onCreate.
     */
    private int toolbarTintColor = -536870913;
    /**
     * Colour applied to the player controls; applyToolbarColors leaves it unchanged when it is
     * given white and the theme has no toolbar theme.
     */
    private int toolbarTextColor = -536870913;

    /**
     * Set by cacheConnection once the cache service binds; while it is null the download and
     * delete menu actions fall back to start intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, which the lifecycle runs before onStart, so the receiver registration
     * there always has a manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * None of the four permission flags below is changed anywhere in this class, so with these
     * starting values the track context menu offers only track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share item in the options menu when true; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies next to the time text; each blink step applies it and then
     * flips it.
     */
    private boolean blinkOn = false;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area; reset to 0 whenever fresh info is shown, restored
     * from the bundle, and applied with a post in onPrepareDialog so it runs after layout.
     */
    int trackInfoScrollY;
    /**
     * The dialog text fields below are filled by setTrackInfo, which always empties artist, album
     * and year so those sections stay hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;

    /**
     * -1 means no lookup yet; onCreate fills it from StationNames and the share actions use it to
     * name the station when no track text exists.
     */
    int defaultStationId = -1;

    /**
     * 1, 2 and 3 stand for ringtone, notification and alarm sound, -1 for nothing pending; the
     * same value is used as the permission request code so onRequestPermissionsResult can map the
     * answer back.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position that the pending sound request applies to; cleared to -1 together with the
     * type.
     */
    private int pendingPermissionTrack = -1;
    private boolean serviceBound = false;
    /**
     * One Toast reused by showToast, so a new message updates the same toast instead of creating
     * another.
     */
    private Toast toast = null;
    /**
     * The list this screen shows; replaced when the manager reports a loaded or expanded list and,
     * in onServiceConnected, by the service's own object when both share a source.
     */
    private Playlist playlist;
    private int displayRotation = -1;

    // track info stuff
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; showing dialog 3 starts the fetch for it, and it is saved
     * under "GettingTrackInfo" so a recreated activity can resume the fetch.
     */
    AudioItem pendingItem;

    /**
     * Task fetching track info; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared once results are shown.
     */
    TrackInfoTask pendingTask;
    /**
     * URL for which hasNewTrackInfo reports no new info, so a live stream with this URL shows
     * empty info without a network fetch; volatile makes a write from any thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    // service stuff
    private boolean cacheBound;

    // activity lifecycle variables
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the list and service are both ready; refreshList
     * and onServiceConnected both consume it.
     */
    private boolean playFirstOnConnect;

    // gui properties
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so restoreListPosition can scroll to the saved index and savePlaylistState
     * can read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null when that item is removed;
     * the refresh animation methods act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingLoader playlistLoader;

    /**
     * Replaced from PodcastPreferences on every onStart, so this default lasts only until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds the share text for a track: the title plus any of artist, album and year in
     * parentheses, then the URI for remote tracks, or only the URI when there is no title. A null
     * track gives empty inner text, and the result is always wrapped in the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                // append the extra file info if it exists
                String quality = track.artist;
                String size = track.album;
                String format = track.year;
                boolean hasQuality = quality != null && quality.length() > 0;
                boolean hasSize = size != null && size.length() > 0;
                boolean hasFormat = format != null && format.length() > 0;
                // Separators go only between parts that exist; a track titled "Song" with artist
                // "128k", no album and year "mp3" gives "Song (128k, mp3)", and with only an album
                // "3 MB" it gives "Song (3 MB)".
                if (hasQuality || hasSize || hasFormat) {
                    text = name + " (";
                    if (hasQuality) {
                        text += quality;
                        if (hasSize) {
                            text += ", " + size;
                        }
                        if (hasFormat) {
                            text += ", " + format;
                        }
                    } else if (hasSize) {
                        text += size;
                        if (hasFormat) {
                            text += ", " + format;
                        }
                    } else if (hasFormat) {
                        text += format;
                    }
                    text += ")";
                } else {
                    // no extra file info
                    text = name;
                }

                // append the file name if it is a URL
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                // no name so use the file name
                String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    text = track.uri;
                }
            }
        }

        // The assembled text is passed as the format argument, so even an empty text yields a
        // non-empty sentence from the listening_to resource.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request first because the rationale dialog and onRequestPermissionsResult read
     * it from the fields, not from the arguments. With storage permission already granted it sets
     * the sound at once and clears the request; otherwise it asks, with the type as request code,
     * and the result callback does the rest.
     */
    private void checkPermissionAndSetSound(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale when the user refused before, so the request is
            // preceded by an explanation and only a positive answer leads on to it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show a dialog explaining the need to use an external storage volume
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission
                                ActivityCompat.requestPermissions(Radio166068.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // don't use external storage and don't ask for permission
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // request permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Types map to RingtoneManager kinds: 1 ringtone, 2 notification, 3 alarm; any other
            // type sets nothing but still clears the request below.
            switch (type) {
                case 1:
                    setItemAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // clear the pending values
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list from its JSON file, passing the
     * maximum file age it should accept. The answer comes back later as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxFileAgeMilliseconds) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.action.LOAD", null, this, Radio166068_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio166068_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliseconds);
        startService(intent);
    }

    /**
     * Applies playlist manager results on the main thread: a loaded or expanded list replaces the
     * current one while keeping the shuffle and repeat modes, a missing saved list triggers
     * expansion, and an expansion error stops the refresh animation. PLAYLIST_SAVED is registered
     * in onStart but matches no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get the action to see what type of broadcast was received
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if the service is using this playlist or has none
                boolean autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // values the new playlist keeps
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read from the old playlist field, so they must be captured before
                // the field is reassigned below.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // get the loaded playlist
                Playlist newPlaylist = Radio166068_PlaylistManager.getCurrentPlaylist();
                // The autoStart flag above was computed before this assignment on purpose:
                // isSameAs compares the service playlist with the old playlist field, and
                // after the field is replaced the check would compare against the new list
                // instead.
                if (newPlaylist != null) {
                    // assign the list using the default values
                    playlist = newPlaylist;
                    // Carrying the modes over means a reload never resets the user's shuffle or
                    // repeat choice to the file's values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // restore values to their closest match in the new playlist
                    restoreValues(playlist);
                    // restoreValues runs first so the current track and player state are in the
                    // list before the adapter shows it.
                    refreshList();

                    // save the list
                    savePlaylist();

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the value this activity assigns at every point where it
                        // hands the service a playlist.
                        audioService.playerType = 3;
                    }

                    // update the UI
                    isTrackingEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    // A paused service keeps the time text blinking after a reload, the same as
                    // after a fresh bind.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the embedded playlist when no saved one could be loaded
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if the service is using this playlist or has none
                boolean autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // values the new playlist keeps
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // get the expanded playlist
                Playlist newPlaylist = Radio166068_PlaylistManager.getCurrentPlaylist();
                // Same steps as the loaded branch except saving, because expandPlaylist asks the
                // manager to save after expanding.
                if (newPlaylist != null) {
                    // assign the list using the default values
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // restore values to their closest match in the new playlist
                    restoreValues(playlist);
                    refreshList();

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // stop refresh animation when playlist expansion is finished
                stopRefreshAnimation();
            } else if ("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get the status from the extended data
                String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                // The status must be a PlaylistStatus constant name; valueOf throws for any other
                // non-null string, and a missing extra is skipped.
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;

                // check the status
                if (status != null) {
                    // Only a failed expansion needs handling here: it ends the refresh animation
                    // that expandPlaylist started.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            // ignore other status values
                            break;
                    }
                }
            }
        }
    }

    /**
     * Points the service at a replacement playlist while keeping its position. If the service
     * already plays the old list field, only the player state is copied; if it plays a list from
     * another source, nothing changes and the service keeps its list. Otherwise the current track
     * is found in the new list and made current, then the service adopts the new list.
     */
    private void restoreValues(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // look for the current track only if the service uses another playlist object
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(targetPlaylist)) {
                        // A list with a different source is left alone, and this early return also
                        // skips the setPlaylist call at the end.
                        return;
                    }

                    // look for a matching track at the same index
                    int pos = currentPlaylist.getCurrentIndex();
                    // The old index is kept when the item there is still the one the service
                    // plays; for example, a service at index 4 playing that index's item keeps
                    // index 4. If the index is -1 or the items differ, the new list is searched
                    // for the item and then for its URI, so an item at 6 gives 6.
                    if (pos == -1 || !AudioItem.areSame(currentPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        // find the current item in the new playlist, or else a track with the same filename
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = targetPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = targetPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    // if a matching track was found in the new playlist then set it as the current one
                    if (targetPlaylist.isValidIndex(pos)) {
                        targetPlaylist.setCurrentIndex(pos);
                    }
                }

                // save the playback state in the target
                targetPlaylist.playerState = audioService.getState();
            }

            // set the service to use the new list
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Clears the pending fetch state, then on the handler's thread swaps the progress dialog for
     * the info dialog: removeDialog discards the progress dialog, the info fields are rebuilt, the
     * scroll is reset and dialog 2 is shown. Nothing happens when handler is null.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(track.uri);
                }
            });
        }
    }

    /**
     * Static entry points that take the activity as an argument, so code holding only an activity
     * reference can show info and reset the fetch state.
     */
    static void showLiveTrackInfo(Radio166068 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio166068 radio) {
        radio.pendingTask = null;
    }

    static void clearPendingTrackInfoItem(Radio166068 radio) {
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio166068 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from a track and its optional server info. With info present, the
     * title gains the song title after a blank line ("Station\n\nSong") and the status text lists
     * online state, listeners, peaks, maximum and bitrate; without it only the track title and
     * description are kept.
     */
    private void setTrackInfo(AudioItem track, TrackInfo2 trackInfo) {
        String info = "";
        // The comparison with TrackInfo2.empty() is by reference, so only that exact object counts
        // as no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + newline + newline + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }

            // Any non-zero status is shown as online, zero as offline.
            info += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            info += newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            info += newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            info += newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            info += newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = track.title;
        }
        trackInfoShoutcast = info;
        // Artist, album and year are always emptied, so onPrepareDialog hides those three sections
        // for every track shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument; back or
     * outside-touch cancellation goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play or pause: pause only when playing and the service plays this
     * screen's list, so another screen's playback shows play here. Buttons are looked up lazily
     * and skipped if absent from the layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // check if the currently playing playlist matches this one
        isPlaying = isPlaying && isPlayingThisPlaylist();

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

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL is never reported as new.
     */
    private boolean hasNewTrackInfo(String url) {
        // compare with the last URL recorded as bad
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name; the name is turned into a full path by
     * the cache service before the file system is checked.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the request, then asks whether to open the system write-settings screen for this
     * package. That screen returns through onActivityResult with code 50, which resumes the
     * request if the permission is now granted.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // don't set the sound
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // don't set the sound
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Sets shuffle on the local list and the service's list, which may be the same object, then
     * stores the mode name under PLAYLIST_MODE with a synchronous commit. A null or empty message,
     * as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // set the mode in the local and service playlists
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        // update the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // show a message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter rather than a field, then the local list and
     * REPEAT_MODE preference follow, so all three agree after each change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // set the mode in the service playlist
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // set the mode in the local playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // set the mode in the shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // show a message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null text shows nothing; the toast is created once with empty text and relabelled
     * for each message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio166068.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colour and tints the player controls with it. Called from onCreate with
     * white, it takes the toolbar theme's text colour when the theme defines one; a later swatch
     * colour is used as given. The tint colour is the theme's accent with the text colour as
     * fallback, while the controls themselves use the text colour.
     */
    private void applyToolbarColors(int containerTextColor) {
        int color = containerTextColor;
        // White is treated as "no colour supplied". The toolbar theme's text colour is used
        // instead. If the theme has none, toolbarTextColor keeps its previous value.
        if (color == Color.WHITE) {
            // use the toolbar theme text color if one exists
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }

        // calculate the tint color
        int tintColor = toolbarTextColor;

        // use the toolbar theme icon tint if one exists
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The text colour is passed as the default the accent lookup can return.
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
        }

        toolbarTintColor = tintColor;

        // get the player control views
        ImageView playButton = (ImageView)findViewById(R.id.play);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        ImageView stopButton = (ImageView)findViewById(R.id.stop);

        // set the colors for control views
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A white background is ignored, so the bar keeps its last colour; the text colour is applied
     * in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int containerTextColor) {
        // save the toolbar color
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(containerTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio166068_activity_title);
    }

    /**
     * Before Android 6.0 there is no per-app write-settings grant, so the check reports true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a device that reports no phone radio counts as without telephony; an unavailable
     * TelephonyManager leaves the result true.
     */
    private boolean hasTelephony() {
        // return true unless the device reports no phone radio
        boolean has = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null ) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }

        return has;
    }

    /**
     * The view is cached on first use; onStop does not clear it.
     */
    private void setCurrentTimeText(String text) {
        // save reference to the TextView on first use
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the position current in the local list, hands that list to the service with autoplay
     * off, and sends the play intent with the index. Nothing is sent when the adapter has no item
     * there or the service is not connected yet. The item is read from the RecyclerView's adapter,
     * so recyclerView must already be set.
     */
    private void playTrack(int contextPosition) {
        // set the current track
        if (playlist != null) {
            playlist.setCurrentIndex(contextPosition);
        }

        AudioItem selectedTrackItem;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedTrackItem = (AudioItem)adapter.getItem(contextPosition);
        } else {
            selectedTrackItem = null;
        }

        // start the service with the desired track number
        if (selectedTrackItem != null && audioService != null) {
            // set the audio service to use the current playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // send the selected track to the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", contextPosition);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi set the title again, because
            // it only does so while this reference is null.
            trackTitleView = null;

            // bind to the service if not bound yet, otherwise update the UI
            if (!serviceBound) {
                // This binds with the same play intent that was just started. bindRequested
                // records the request so onStart does not bind a second time.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still records
     * the latest title.
     */
    private void setTrackTitle(String text) {
        // remember the text in case the view isn't loaded when it's first set
        statusText = text;

        // save a reference to the TextView on first use.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        // display the string if the view exists
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isExternalStorageMounted()  {
        // check if external storage is available
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws, which callers
     * avoid by passing one of those constants.
     */
    private String getRingtoneTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * The literal is fixed, so this always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Fixed switches: tracking and cache off, time display and now-playing text on.
     */
    private static boolean isTrackingEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Delegates to Playlist with the current field, which may still be null before a list is
     * loaded.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.repeatModeOf(playlist);
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is stored and replayed
     * once the menu exists.
     */
    private void startRefreshAnimation() {
        // apply the refresh animation to the refresh menu item if it exists, otherwise flag for later
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag stops a menu created later from restarting an animation that already
     * ended.
     */
    private void stopRefreshAnimation() {
        // remove the refresh animation from the refresh menu item if it exists
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time text and buttons, but only while the service plays this screen's
     * list. An inactive service shows "0:00"; a position of -1 also shows "0:00". While playing,
     * the one-second progress loop is restarted.
     */
    private void updatePlaybackUi() {
        // update the playback UI if the activity has a service connection and is playing the expected playlist
        if (audioService != null && isPlayingThisPlaylist()) {
            // initialize the track name and time display
            boolean running = audioService.isActive();
            if (running) {
                // update the track title
                if (trackTitleView == null) {
                    // Sets the title only while the cached view is null, which is the case after
                    // onStop or playTrack, so titles from broadcasts are not overwritten.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // update the time text
                int currentTime = audioService.getPosition();
                String timeText = currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00";
                setCurrentTimeText(timeText);

                // start the progress updater if the player is playing
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single progress loop running even if this method runs
                    // many times.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // update the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The save intent carries only the file name, so the list reaches the manager through its
     * static slot, which must be filled before the service starts.
     */
    private void savePlaylist() {
        // save the playlist to private storage
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.action.SAVE", null, this, Radio166068_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio166068_playlist.json");
        Radio166068_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current list, creating the adapter once and swapping lists after that, restores
     * the saved scroll, then starts playback if asked. A track from the launch intent wins over
     * playing the first track; either plays only when the service is stopped, or paused on a list
     * from another source.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio166068));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: stopped always plays, paused plays only for a
                // different list, so a list paused on the same source is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is used at most once, here or in onServiceConnected, whichever
                // sees a connected service first.
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnConnect) {
                    // Without a launch track or first-track request there is nothing to play, and
                    // the flags stay as they are.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * The shuffle and repeat modes live in this file under "PLAYLIST_MODE"
     * and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        // A shared file separate from the activity's own preferences, which hold the scroll
        // position and player state.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the index written by savePlaylistState from the activity's own preferences, 0 if none,
     * and scrolls there when the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions; onReceive only compares
     * the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get the action to see what type of broadcast was received
            String action = intent.getAction();
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Created when the activity object is constructed, on the main thread, so posted runnables
     * update views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Toggles the time text between visible and invisible on each step; the Paused state starts
     * it, and Preparing, Playing and Stopped stop it and leave the text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // toggle visibility of the time display
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private TextView currentTimeView;
    /**
     * Found only when a Stopped broadcast arrives, and cleared in onStop, so the progress loop
     * often takes the branch without a seek bar.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One-second refresh of the position: it updates the seek bar when one exists, and otherwise
     * only the time text. A position of -1 shows "0:00". It reschedules itself only while the
     * service is playing, so a pause or stop ends the loop on the next step.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int seekPos;
                if (seekBar != null) {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(formatTime(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    // update the progress bar again in a second
                    if (audioService.isPlaying()) {
                        // With a seek bar the next step is posted on it, otherwise on the time
                        // text view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // no seek bar so only update the time text
                    isTimeDisplayEnabled();
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(formatTime(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // update the time text again in a second
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // listener that runs when the audio service is bound to this activity
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get the audioService from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // update the playback UI
            isTimeDisplayEnabled();
            updatePlaybackUi();
            // A service found paused starts the time text blinking, as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // get the current playlist from the service, if one exists
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // adopt the service playlist if it has the same source
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        // The adapter must be told about the replacement object or it keeps
                        // showing the old one.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // set the current playlist as the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // A launch track takes priority and also cancels any first-track request, so only
                // one track is started.
                if (autoPlayTrack >= 0) {
                    // autoplay the selected track if passed in by intent
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                    return;
                }
                if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // autoplay the selected track from a launch intent
    private int autoPlayTrack = -1;

    /**
     * Binds the download cache service, pointing it at its working file and preloading this
     * screen's cache file as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get the cache service from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio166068_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
            isCacheEnabled();
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies the service's broadcasts to this screen, but only while the service plays this
     * screen's list. STATE_CHANGED updates buttons, blinking, seek bar and title, then refreshes
     * the rows; POSITION_CHANGED moves the time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // check if the activity is currently playing a playlist
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                    // get state and player type from intent
                    String stateExtra = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                    intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                    // check state
                    switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                        case Preparing:
                            // update the track title
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // show the pause button and hide the play button immediately
                            updatePlayPauseButtons(true);

                            // stop blinking the time text
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // reset the seek bar
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // reset the time text
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // update the playback UI
                            isTrackingEnabled();
                            isTimeDisplayEnabled();
                            updatePlaybackUi();

                            // make sure the play button is hidden and the pause button is showing
                            updatePlayPauseButtons(true);

                            // stop blinking the time text
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // make sure the play button is showing and the pause button is hidden
                            updatePlayPauseButtons(false);

                            // start blinking the time text
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // The seek bar is looked up here, once a stop is reported.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                // reset the seek bar
                                seekBar.setProgress(0);
                            }

                            // reset the time text
                            setCurrentTimeText("0:00");

                            // show the play button and hide the pause button
                            updatePlayPauseButtons(false);

                            // stop blinking the time text
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // clear the track title if a non-track message is not being shown
                            String notTrack = getString(R.string.no_track);
                            // A title such as "Song" is blanked on stop, while the no-track
                            // message and a never-set title are left alone.
                            if (statusText != null && !statusText.equals(notTrack)) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            // ignore other player states
                            break;
                    }

                    // update the track list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // update the seek bar and current time text
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seek = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seek);
                        setCurrentTimeText(formatTime(seek));
                    } else {
                        // no seek bar so only update the time text
                        isTimeDisplayEnabled();
                        int seek = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(formatTime(seek));
                    }
                } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingEnabled();
                    String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track message; a real text is blanked instead
                    // when the service is stopped and the screen is not already showing that
                    // message.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // clear the text when stopped unless the no track message is showing
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    // update the track title
                    setTrackTitle(nowPlayingText);
                } else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                    // get the error from the intent
                    String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");

                    // display the error on the screen
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded list, a valid position, a non-live
     * track and, for ringtones only, telephony, showing a specific toast for the first failed
     * check. When all pass it sends the item, the list's folder and the sound type to
     * SetRingtoneService.
     */
    private void setItemAsRingtone(final int contextPosition, final int ringtoneType) {
        // check if external storage is mounted
        if (isExternalStorageMounted()) {
            // use the local playlist
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(contextPosition)) {
                    selectedItem = playlist.getItem(contextPosition);
                }
                if (selectedItem != null) {
                    // get the selected item
                    AudioItem item = selectedItem;

                    // don't continue if the item is a live stream
                    if (!item.type.isLiveStream()) {
                        // check if device has telephony if ringtone is the intended sound type
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // start the service to make the item the new sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            // show a message saying the device does not have telephony capability
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // show a message saying the item is a stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // show the error
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the embedded resource arrays and save it
     * to the JSON file, and starts the refresh animation until PLAYLIST_EXPANDED or an ERROR
     * arrives. The skeleton list with path and modes goes through the manager's static slot, set
     * before the service starts, while the tracks are named by array resource ids.
     */
    private void expandPlaylist() {
        // start the playlist manager to expand the embedded list into a local file
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio166068_PlaylistManager.class);

        // describe the playlist to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio166068/radio_playlist_406541_432666_166068";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        // Repeat starts off here, but the receiver copies the previous modes onto the expanded
        // list.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio166068_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio166068_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio166068_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio166068_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio166068_track_types);

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio166068_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED branch does not save again.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the service
        startService(intent);

        // show the playlist expanding indicator
        startRefreshAnimation();
    }

    @Override
    public void onTrackClick(int contextPosition) {
        // ignore invalid positions
        if (contextPosition < 0) {
            return;
        }

        playTrack(contextPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a row's menu with the position as each item's id, so onContextItemSelected knows
     * which track was chosen, and the group id as the action: 6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. An invalid position or missing list adds no items.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int contextPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(contextPosition)) {
                AudioItem item = playlist.getItem(contextPosition);
                if (item != null) {
                    String itemName = item.title;

                    // update the context menu title
                    menu.setHeaderTitle(itemName);

                    // add info menu item
                    int groupId = 6;
                    menu.add(groupId, contextPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // display a ringtone option if allowed and the device has telephony
                if (ringtoneAllowed && hasTelephony()) {
                    int groupId = 1;
                    menu.add(groupId, contextPosition, 0, R.string.audio_context_menu_ringtone);
                }

                // display a notification sound item if notifications are allowed
                if (notificationAllowed) {
                    int groupId = 2;
                    menu.add(groupId, contextPosition, 0, R.string.audio_context_menu_notification_sound);
                }

                // display an alarm sound item if alarms are allowed
                if (alarmAllowed) {
                    int groupId = 3;
                    menu.add(groupId, contextPosition, 0, R.string.audio_context_menu_alarm_sound);
                }

                // display a share option if enabled
                if (shareAllowed) {
                    int groupId = 4;
                    menu.add(groupId, contextPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes the group as the action and the id as the track position. Group 6 fetches track
     * info, 1 to 3 set a sound, 4 shares; 11 to 19 download, play, pause, stop, reset or delete
     * cached audio for the track. Unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // get the track info for the selected item
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingItem = track;
                    // Showing the progress dialog triggers onPrepareDialog, which starts the fetch
                    // for pendingItem.
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // System settings write access is checked first, storage permission second, so
                    // a sound needs both grants before it is set.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            // A missing track also yields the fallback station text through the
                            // shared builder.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, defaultStationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // download the track and play it when done
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.nextId().
                        // PendingIntents that differ only in extras would otherwise match each
                        // other and reuse the old extras.
                        int requestCode = IdGenerator.nextId();
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix, title when present, and a PendingIntent that reloads the saved
                        // list, all needed for playback after the download finishes.
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio166068_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio166068_PlaylistManager.createLoadIntent(this, "Radio166068_playlist.json");
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes through a start intent with autoplay on.
                                audioCacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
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
                // download the track without playing it
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;

            case 13:
                // cancel the download of the track
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Both groups start the chosen track the same way as a row click.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the current track of the list the service plays; other
            // rows do nothing.
            case 16:
                // pause the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // stop the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The cached size is set to 0 only through a bound cache service; the current track is
            // stopped first, and the rows redraw only when something changed.
            case 18:
                // remove the track from the cache, stopping it first if it is the current one
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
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
                // delete the cached file of the track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Routes the control buttons. Play hands the service this list and its current index, 0
     * without a list; prev and next go to the service only while it plays this list, otherwise
     * they move the local current track without sound. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int resourceId = view.getId();
            if (resourceId == R.id.play) {
                if (audioService != null) {
                    // set the service to play the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // start the audio service with the current track
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (resourceId == R.id.pause) {
                if (audioService != null) {
                    // start the service to pause the audio
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (resourceId == R.id.stop) {
                if (audioService != null) {
                    // start the service to stop the audio
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (resourceId == R.id.prev) {
                // check if this playlist is playing
                if (isPlayingThisPlaylist()) {
                    // start the service to play the previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // service isn't using the current playlist so go back to the previous track in the local list
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resourceId == R.id.next) {
                // check if this playlist is playing
                if (isPlayingThisPlaylist()) {
                    // start the service to play the next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // service isn't using the current playlist so advance to the next track in the local list
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resourceId == R.id.indicator_shuffle) {
                // check the current shuffle mode
                Playlist.ShuffleMode mode = getPlaybackMode();
                // Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // switch to shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // switch to sequential mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resourceId == R.id.indicator_repeat) {
                // switch to the next repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // if no repeat then switch to repeat 1 track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // switch repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // if repeat all then turn off repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the list's player state and current
     * index, in the activity's own preferences. Called from onPause and before a refresh; nothing
     * is stored without a layout manager, and playerState must be set because name() is called on
     * it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // save scroll position
                    editor.putInt("listIndex", listIndex);

                    // save the playlist playback state and position if available
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // write to shared preferences
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's list has the same source as this screen's
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Prefers the local list's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            // check if the local playlist exists
            if (playlist != null) {
                // get shuffle mode from the local playlist
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // get shuffle mode from the service
                shuffleMode = audioService.getShuffleMode();
            } else {
                // use default shuffle mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets up the screen and starts getting a playlist. The controls stub is inflated before the
     * buttons are looked up because they live in that layout, and recyclerView must exist since it
     * is used unchecked. Saved state restores the dialogs, title and refresh flags, and the list
     * is either requested from the idle manager, built from the embedded arrays, or left to a
     * manager already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the manager for the local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(Radio166068.this);

        // show the activity title
        setToolbarTitle(R.string.Radio166068_activity_title);

        // inflate the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id given in the radio_controls
            // layout instead of taking a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            // A failed inflation hides the stub so no empty placeholder is shown.
            if (controlsView == null) {
                // inflation failed so hide the object
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // initialize the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // initialize the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // initialize the stop button
        if (stopButton == null) {
            stopButton =  (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes do not change its own size,
        // letting it skip re-measuring.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the default label id
        if (defaultStationId == -1) {
            defaultStationId = StationNames.getDefaultIndex(this);
        }

        // restore the layout if the configuration has been changed
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // check if track info is being shown
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring info also counts when only a fetch was pending, which affects the load age
            // below.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            // get all track info in case it gets destroyed before the dialog is created
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // check if a refresh animation was in progress
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // check if the playlist uses automatic expansion
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check if the intent has the autoplay track extra
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only a fresh launch reads the launch track, so a rotation does not play it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // load the playlist
        playFirstOnConnect = false;
        // A manager already loading or expanding will deliver its result by broadcast, so no new
        // request is made then.
        if (!Radio166068_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio166068_track_types, R.array.Radio166068_track_files);
            if (playlistExpandable) {
                // show the refresh action
                needRefreshAction = true;

                // load the playlist in the background
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // create the embedded playlist using the builder
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio166068/radio_playlist_406541_432666_166068";
                expander = expander.addTracks(this, R.array.Radio166068_track_files, R.array.Radio166068_track_titles, R.array.Radio166068_track_descriptions, R.array.Radio166068_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                Playlist newPlaylist = expander.build();

                // set the playlist to use initially
                playlist = newPlaylist;

                // The embedded list is ready now; if the service is not bound yet, refreshList
                // only displays it and the launch track waits for onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio166068_track_types, R.array.Radio166068_track_files);
                // After a recreation these flags come from the saved state instead.
                needRefreshAction = playlistExpandable;
            }

            // show the expanding indicator if the service is expanding
            if (Radio166068_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // add an ad above the player controls
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White means no colour supplied, so the toolbar theme's text colour is used.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Keeps the refresh item only when needRefreshAction is set, and then replays an animation
     * requested earlier; otherwise the item is removed and the reference cleared so later calls
     * see no menu item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // inflate the options menu
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the share action
            menu.removeItem(R.id.share);
        }

        // check if the refresh action is needed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // add an ad above the player controls
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Re-syncs an expandable list on return: an expanded list is expanded again, and a saved one
     * is reloaded with the same one-day age limit as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio166068_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog discards them. Id 2 is
     * the info dialog, whose content view is kept for onPrepareDialog; id 3 is the progress dialog
     * shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // TRACK_INFO_DIALOG
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(Radio166068.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not show the dialog again.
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

            case 3: // GETTING_TRACK_INFO_DIALOG
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the track info task if it is running
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Handles the options menu; items that set up are consumed here, and the shuffle items,
     * unknown items and repeat items without a list also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handle the item click
        boolean up = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // save the playlist states
                savePlaylistState();

                // get a fresh copy of the list
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                up = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // start the service to stop the audio
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                up = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    up = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    up = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    up = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                up = true;
                break;

            case R.id.share:
                // share the now playing text
                String nowPlaying = "";
                // With an active service the share uses its now-playing text, unless it is the
                // no-track message, then adds a remote track's URI.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    // append the current track URL if it has one
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                } else {
                    // Without an active service the local current track is described instead, when
                    // one is set.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(trackItem);
                    }
                }

                // use default text if nothing else works
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultStationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                up = true;
                break;
        }

        return up || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Request 50 comes back from the write-settings screen; with the grant the stored request
     * continues to the storage check, without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkPermissionAndSetSound(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves position and state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save the current list position and track
        savePlaylistState();

        configRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the info view, showing each
     * section only when its text is non-empty; for id 3 it starts fetching info for pendingItem.
     */
    @Override
    protected void onPrepareDialog (int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // TRACK_INFO_DIALOG
                // populate the dialog with the current track info
                if (showingTrackInfo && trackInfoView != null) {
                    // set the view title, or a message if it's empty
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    // set the artist info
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
                        // hide the Artist heading, line, and subtitle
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

                    // set the album info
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
                        // hide the Album heading, line, and subtitle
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

                    // set the year info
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
                        // hide the Year heading, line, and subtitle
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

                    // set the Shoutcast info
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
                        // hide the Shoutcast heading, line, and subtitle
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

                    // set the description info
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

                            // restore the scroll position of the ScrollView
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the view is laid out, since scrolling before
                                // layout would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // hide the Description heading, line, and subtitle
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

            case 3: // GETTING_TRACK_INFO_DIALOG
                // check if a pending request exists
                final AudioItem track = pendingItem;
                if (track != null) {
                    // Live streams are read from their server unless the URL matches lastBadHtml,
                    // in which case empty info is shown without a request.
                    if (track.type.isLiveStream()) {
                        if (hasNewTrackInfo(track.uri)) {
                            // read the metadata of the live stream from its server
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio166068$15(this, track));
                            pendingTask = streamTask;

                            // start the task
                            streamTask.execute(track.uri);
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        // Asset tracks read tags from the packaged file, other tracks from their
                        // remote URI.
                        if (track.isAsset()) {
                            // read the metadata from the asset file
                            MetadataLoader loader = new MetadataLoader(new Radio166068$16(this, track));
                            pendingTask = loader;
                            try {
                                String filename = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The list's folder prefixes the file name: folder "music" with
                                // "a.mp3" gives "music/a.mp3", and a null or empty folder leaves
                                // "a.mp3".
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + filename
                                        : filename;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                loader.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and the dialog is still completed with empty values.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // still show the dialog with empty values
                                    handler.post(new Radio166068$17(this, track));
                                }
                            }
                        } else {
                            // read the metadata from the remote file
                            StreamInfoTask remoteLoader = new StreamInfoTask(new Radio166068$16(this, track));
                            pendingTask = remoteLoader;
                            remoteLoader.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is resolved through the handler
                    // instead.
                    if (handler != null) {
                        handler.post(new Radio166068$18(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from checkPermissionAndSetSound; a grant sets the
     * sound for the stored track. The pending values are cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear any pending values
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag marks that this instance is being replaced for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // set the config retained flag
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back: the pending fetch, the last bad URL, dialog state and
     * fields, refresh flags, expandability and title. The scroll offset is taken from the view
     * only while the dialog is showing; otherwise the restored value defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // save the track currently getting track info so it can be reloaded when the activity is recreated
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // save the last bad URL
        outState.putString("LastBad7Html", lastBadHtml);

        // save whether the track info is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save the track info scroll position if it is showing
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save the refresh animation flags
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // save the auto-expandable flag
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with the START action unless already bound or requested, then
     * registers the three local receivers if absent, so repeated starts do not register twice. The
     * UI refresh at the end covers an already-bound service.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service if not bound or requested yet
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // create a filter to catch results from setting the ringtone
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // create a filter to catch results from the playlist manager
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio166068.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy with it, stops the cache task, unbinds,
     * unregisters the receivers and drops cached views so they are looked up again after the next
     * start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save the expandable playlist unless the manager is already saving it
        if (playlistExpandable && !Radio166068_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel the cache checker task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset only together with a real connection, so a bind that never
            // connected keeps the request recorded.
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear local references to player views
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The fetch is cancelled before super.onDestroy so it cannot complete against a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        // cancel the track info task if running
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache service's records with files on disk for every track of the owner's
     * list, off the main thread. owner must be set before execute. With a service it also resets
     * stale playing states and marks the current track playing, streaming or paused; it returns
     * whether any record changed so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio166068 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // check if the playlist is valid
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Both network checks are read once, before the loop, so all tracks are judged by
                // the same state.
                boolean hasNetworkAccess = NetworkState.isConnected();
                boolean isIdle = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // check if the service is using this playlist
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When another list is playing, current-item comparisons use
                    // AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // check every track in the playlist
                    int size = owner.playlist.size();
                    // Each step checks cancellation, so onStop's cancel ends the scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                // get the cache item using the file name
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    // clear the cached flag if the cached file can't be found
                                    if (!(hasNetworkAccess && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasNetworkAccess && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only while downloads are allowed,
                                // and never for live streams.
                                if (isIdle && cacheState == CacheItem.CacheState.QUEUED) {
                                    // request the download of queued items that aren't live streams
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    // reset the cache state to stopped if it isn't playing
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // set the playing or paused state for the current track
                            if (isCurrentPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // check the cached flags of every track in the playlist
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.hasItem(uri)) {
                                // get the cache item using the file name
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (hasNetworkAccess && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasNetworkAccess && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the cast never yields null.
            Boolean changed = (Boolean)result;

            // refresh the playlist display if something changed
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
