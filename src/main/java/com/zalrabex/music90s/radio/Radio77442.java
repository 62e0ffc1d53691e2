/*
 * Shows one station's track list, plays it through a bound AudioService, and offers per-track
 * actions: sharing, a track info dialog, caching, and setting a track as the ringtone,
 * notification or alarm sound. The list is either built at once from resource arrays or requested
 * from Radio77442_PlaylistManager. That service loads, expands and saves a JSON copy and answers
 * by local broadcast, and PlaylistManagerReceiver then swaps the result into `playlist` and hands
 * it to the audio service. onStart binds the audio service and registers three receivers, and
 * onStop saves, unbinds and unregisters them, so the two fields `playlist` and `audioService` are
 * the state nearly every method shares. Most playback UI changes apply only while
 * isServicePlaylist() says the service is using this activity's list. Permission and
 * system-settings requests park their work in pendingPermissionType and pendingPermissionTrack
 * until the result callbacks resume or drop it.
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
 * The activity is its own click listener for the play, pause and stop buttons, and refreshList
 * passes it to PlaylistAdapter as both the track-click listener and the context-menu listener.
 */
public class Radio77442 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean radioSupported = true;
    /**
     * A single static helper is shared by every instance; isParentReachable asks it whether a
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1; it is then painted as the
     * background of the music controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * Holds the last text passed to setTrackTitle so it survives recreation under "StatusText" and
     * can be compared with the no_track string by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Filled in asynchronously by onServiceConnected and cleared in onDestroy, so every playback
     * path checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The flag and the service reference below are set by audioCacheConnection; context-menu cache
     * actions call the service directly when the reference is non-null and fall back to sending
     * intents when it is null.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask metadataTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by dialog 2; onTrackInfoLoaded fills them and
     * onSaveInstanceState/onCreate carry them across recreation so the dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to the track whose details dialog 3 is fetching; if it is still non-null when state is
     * saved, onCreate treats the restart as a pending track info request.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so that cancelling dialog 3 or destroying the activity can cancel the running lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a track URI with this value; when they are equal, onPrepareDialog skips
     * the live-stream lookup and shows empty info. volatile makes a write from one thread visible
     * to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays require the playlist manager; it gates the save in onStop and
     * the reload or re-expansion in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Forced to false in onCreate; when true, the first track (index 0) is played once both the
     * playlist and the audio service are available.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options-menu refresh entry; it is null until onCreateOptionsMenu runs or when the
     * refresh entry is removed, which is why startRefresh may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh request made before the menu existed; onCreateOptionsMenu replays it, and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is up; cleared by its OK button or cancel, and saved so a recreated
     * activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader audioCacheRef;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station chosen; onCreate replaces it with the StationNames default index, and
     * the share paths use it for their fallback text.
     */
    int stationId = -1;
    /**
     * Together with the next field, it records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track index await a permission answer; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * audioServiceBound is true while connected; audioServiceBinding marks a bindService call in
     * flight so onStart does not bind twice before the connection arrives.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting; the share flags also drive the options-menu share item.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick so the time view alternates between hidden and shown.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and whichever of
     * onServiceConnected or refreshList starts playback resets it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the bound AudioService; because binding is asynchronous, work that needs the
     * service (adopting its playlist, pending auto-play) is finished here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Because we have bound to an explicit service that is running in
            // this process, we can cast its IBinder to a concrete service class
            // instance and interact with the service directly

            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            // Marks the connection live so onStop knows to unbind and playTrack skips a second
            // bindService.
            audioServiceBound = true;

            // Brings the title, time and buttons in line with whatever the service did while this
            // activity was not bound.
            updatePlaybackUi();

            // If the playback of this playlist is paused, blink the time display
            if (audioService != null && isServicePlaylist()) {
                // A paused session of this list is shown by blinking the time display, the same
                // cue AudioServiceReceiver gives on a Paused broadcast.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // See if the audio service is using a different playlist than
            // the passed in playlist.
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty list equivalent to ours, the
                // service's object replaces the local one so the current track and state shown
                // match the service.
                Playlist tmpPlaylist = audioService.getPlaylist();
                if (tmpPlaylist != null && (tmpPlaylist.size() != 0)) {
                    if (playlist.isSameAs(tmpPlaylist)) {
                        // Use the playlist of the audio service so that the state
                        // of the list shown here matches the one in the service.
                        playlist = tmpPlaylist;
                        // The same value 3 is sent as the PLAYER_TYPE extra in onStart, onClick
                        // and getPlayPendingIntent, so every path sets the service to one player
                        // type.
                        audioService.playerType = 3;
                        // Auto-play is turned off on the service; playback starts only through the
                        // explicit playTrack calls below.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tmpPlaylist);
                        }
                    }
                } else {
                    // If the service has no list or an empty one, this activity's list is handed
                    // over instead.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A launch-time track index wins over the generic pending flag (which plays track
                // 0); both are cleared so refreshList cannot start the same auto-play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService; once connected, the context-menu cache actions call it
     * directly instead of sending intents.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Because we have bound to an explicit service that is running in
            // this process, we can cast its IBinder to a concrete service class
            // instance and interact with the service directly

            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            // The service's current file is set before preload is called with this station's own
            // cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.preload("Radio77442_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // Dropping audioCacheRef on disconnect means no pending cache work holds a stale
            // service.
            audioCacheRef = null;
        }
    };

    /**
     * Each tick toggles the time view: starting from timeBlinkOn false, the first run hides it and
     * the second shows it, so start() gives a blink and stop() plus an explicit VISIBLE ends it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Refreshes the time display and seek bar from the service, then reschedules itself one second
     * later only while the service is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the display then shows "0:00"
                    // while the seek bar is still set to the raw value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through any attached view runs the next tick on the main thread;
                        // the seek bar is used when present, otherwise the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share or now-playing line for one item and wraps it in the listening_to string
     * resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && (trackTitle.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Extra info is bracketed after the title in album, artist, year order, joined by
                // ", ". For example, title "Song", no album, artist "Band", year "1995" gives
                // "Song (Band, 1995)"; a title alone stays "Song".
                boolean hasInfo = hasAlbum || hasArtist || hasYear;
                if (hasInfo) {
                    nowPlayingText = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasArtist) {
                            nowPlayingText += ", " + trackArtist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += trackYear;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // With no title, the URI stands alone; if the URI is empty too, the formatted
                // string gets an empty argument.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Set the sound for a specific playlist entry.
     * @param type the type of request. Use 1 for ringtone 2 for notification and
     *             3 for alarm.
     * @param track the index of the track in the playlist
     */
    private void setSoundWithPermission(int type, int track) {
        // The request is recorded first so the dialog listeners and the permission callback can
        // finish or cancel it later.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // Check if the WRITE_EXTERNAL_STORAGE permission is granted. If not,
        // request the permission.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Writing the sound file needs external storage write access, so this permission must be
        // granted before setSound runs.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that an explanation should be shown first, so an OK/Cancel
            // dialog asks before the system request is repeated.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again.
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type (1, 2 or 3);
                                // onRequestPermissionsResult switches on the same values to pick
                                // the RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio77442.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request so a
                                // later result cannot act on it.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or by touching outside drops the pending request
                // just like Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                String permissionRequestMessage = getString(R.string.file_save_permission_request);
                showAlertDialog(permissionRequestMessage, handler, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: act at once, mapping 1→TYPE_RINGTONE, 2→TYPE_NOTIFICATION,
            // 3→TYPE_ALARM; any other type does nothing but still clears the pending request.
            switch (type) {
                case 1:
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved JSON copy if it is no older than maxAge
        // milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // latter makes PlaylistManagerReceiver start an expansion.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.action.LOAD",
                null, this, Radio77442_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77442_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The task and pending item are cleared before the UI work is queued, so a state save in
     * between no longer records a fetch in flight.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            // All field and dialog changes are posted to uiHandler so they run on the main thread
            // whichever thread delivers the result.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // showDialog(3) creates it again and onPrepareDialog starts a fresh lookup.
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference, so only that exact sentinel
                    // object counts as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title stacks the item title and the song
                        // over a blank line, e.g. "Station One" + separator + separator + "Track
                        // Two".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // In the shoutcast category, put the status, current listeners, peak
                        // listeners, max listeners and bitrate.
                        int statusStringBuilderID;
                        // A non-zero status selects the online status text, zero selects offline.
                        if (info.status != 0) {
                            statusStringBuilderID = R.string.metadata_status_online;
                        } else {
                            statusStringBuilderID = R.string.metadata_status_offline;
                        }
                        // Five lines are built: status, current and unique listeners, peak, max,
                        // then bitrate, each separated by the platform line separator.
                        trackInfoShoutcast = getString(statusStringBuilderID) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + lineSeparator +
                                            getString(R.string.metadata_peak_listeners,
                                                    info.peakListeners) +
                                                    lineSeparator +
                                            getString(R.string.metadata_max_listeners,
                                                    info.maxListeners) +
                                                        lineSeparator +
                                            getString(R.string.metadata_bitrate,
                                                    info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so dialog 2 hides those sections for this
                    // result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields set above
                    // into the dialog views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * These static helpers take the activity as an argument so code outside its instance methods
     * can reach the private result handler and clear its track info state.
     */
    static void showLiveTrackInfo(Radio77442 radio, AudioItem item, TrackInfo2 info) {
        radio.onTrackInfoLoaded(item, info);
    }

    static void clearTrackInfoTask(Radio77442 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77442 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio77442 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Sets the shuffle mode for this activity
     *
     * @param mode           The shuffle mode
     * @param userMessage    The message to tell the user that we are setting the shuffle
     *                       mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
        // Set the shuffle mode on the playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }

        // Save the shuffle mode in the shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored as the enum name under "PLAYLIST_MODE" in the shared file returned by
            // getPrefs; commit writes synchronously.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show our toast to indicate that we have set the shuffle mode
        if (userMessage != null && userMessage.length() > 0) {
            // Menu paths pass null so the change is silent; the shuffle indicator button passes
            // text so the user sees a toast.
            showToast(userMessage);
        }
    }

    /**
     * Sets the repeat mode for this activity
     *
     * @param mode        The repeat mode
     * @param userMessage The message to tell the user that we are setting the repeat
     *                    mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userMessage) {
        // Set the repeat mode on the audio service
        if (audioService != null) {
            // The service is updated through its setter and the local list through its field; the
            // service's own list object is not touched here.
            audioService.setRepeatMode(mode);
        }
        // Set the repeat mode on the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the repeat mode in the shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show our toast to indicate that we have set the repeat mode
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * Utility method that will show an AlertDialog
     *
     * @param message the message to be shown
     * @param handler the listener for the dialog buttons
     * @param cancelListener the on cancel listener
     */
    private void showAlertDialog(String message,
            DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the `which` value.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean permissionOk = false;

        // WRITE_SETTINGS is granted per app only from API 23 (M) on, so older devices always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                permissionOk = true;
            }
        } else {
            permissionOk = true;
        }

        return permissionOk;
    }

    /**
     * Pause is shown only when audio is playing and the service is on this activity's list;
     * otherwise play is shown. Exactly one of the two is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        //
        // Show the play or pause buttons based on whether audio is
        // playing and the audio playing in this activity is the same as
        // the one the audio service is manipulating.
        //
        boolean showPause = playing;
        if (showPause) {
            showPause = isServicePlaylist();
        }
        // Button lookups are cached after the first find so later calls skip findViewById.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI other than the one last recorded in lastBadHtml; a null URI always
     * gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Checks whether a cached file with the given name exists.
     */
    private boolean cacheFileExists(String filename) {
        // False without a cache service or with a null or empty name; otherwise the service maps
        // the name to a path and the file system is checked.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Asks the user for the android.Manifest.permission.WRITE_SETTINGS permission.
     *
     * @param type the request type
     * @param track the track index
     */
    private void requestWriteSettings(int type, int track) {
        // The pending type and track are kept so onActivityResult can resume
        // setSoundWithPermission once the user returns from system settings.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; request code 0x32
                        // is the value onActivityResult matches.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 0x32);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        String permissionRequestMessage = getString(R.string.write_settings_permission_request);

        showAlertDialog(permissionRequestMessage, permissionListener, cancelListener);
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * and playback state if the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The new list is always given to the service when the service has none; otherwise it
        // replaces the service's list only when they match or are equivalent.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list differs from ours but is equivalent to the new one, the
                // new list's cursor is moved to the service's current track before the swap.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the item the service
                    // reports as current. Otherwise the current item is looked up in the new list,
                    // first by identity, then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Example: if the service reports index -1 but its current item's URI
                            // is at position 2 of the new list, the identity search may fail and
                            // the URI search yields 2.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's own cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so the UI does not show a
                // stopped list while audio continues.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored so callers can pass optional text unchecked.
        if (message != null && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyColors(int textColor) {
        // -1 means no explicit color: the text color comes from the toolbar theme when the
        // attribute resolves, otherwise the previous toolbarTextColor stays.
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        // The accent starts equal to the text color and is replaced by the theme's accent when a
        // toolbar theme exists.
        toolbarAccentColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, which keeps the icon shape and
        // replaces its color; the title and time text take the same color.
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        imageButton = (ImageView) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the sound for a specific playlist entry.
     * @param track the index of the track in the playlist
     * @param type the type of sound. Use {@link RingtoneManager#TYPE_RINGTONE} for ringtone
     *                {@link RingtoneManager#TYPE_NOTIFICATION} for notification sound,
     *                {@link RingtoneManager#TYPE_ALARM} for alarm sound.
     */
    private void setSound(int track, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and for ringtones a phone radio. Each failure shows its own long toast instead
        // of continuing.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Get the currently select item in the playlist and set it
                // as the specified type of sound.
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    // If this track is a live stream, then we cannot
                    // use it as a sound type.
                    if (audioItem.type.isLiveStream()) {
                        // getSoundName throws for unknown types, but every type reaching here is
                        // one of the three RingtoneManager constants.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set on a device with a phone.
                        if (!canSetRingtone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            // Set the requested sound type using the SetRingtoneService
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The work goes to SetRingtoneService with the item, the playlist
                            // folder and the type; its RINGTONE_SET or ERROR broadcast reaches
                            // SetRingtoneReceiver.
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily and cached; if the layout lacks it, the call does
        // nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        //
        // Use the specified trackIndex as the new track
        // in the playlist.
        //

        if (playlist != null) {
            // The local cursor moves first so the list shows the chosen track even if no service
            // is connected yet.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; with no adapter or item, or no service, nothing is
        // started.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action carries the track index; the service gets this list first so the
            // index refers to the right items.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi fetch fresh
            // now-playing text, since it sets the title only while the reference is null.
            trackTitleView = null;

            //
            // Bind to the audio service if it is not already bound
            //
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Update the track name
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        int resID;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases a constant, always giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Invokes a service that asks the PlaylistManager to expand the playlist.
     */
    private void expandPlaylist() {
        // Starts a playlist expansion: the manager receives a list shell plus resource IDs
        // describing the tracks, and answers with PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent service = new Intent("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77442_PlaylistManager.class);
        // The shell carries the path, source, current shuffle mode and repeat OFF, plus this
        // class's name as owner; onCreate builds its direct list with the same settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77442/radio_playlist_406541_432666_77442";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        // Hand the playlist to the playlist manager
        Radio77442_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set the intent extras that indicate where in the resources
        // to find the definitions of how to expand the playlist, and to
        // save the playlist when it is expanded.
        service.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77442_track_files);
        service.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77442_track_titles);
        service.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77442_track_descriptions);
        service.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77442_track_types);
        service.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77442_playlist.json");
        // Saving after expansion writes the JSON file that loadPlaylist later reads.
        service.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the playlist manager service using the intent we created above.
        startService(service);

        // Show the fact that the playlist is being refreshed
        startRefresh();
    }

    /**
     * Updates the UI to use the current playlist if we have one
     */
    private void refreshList() {
        // Does nothing until onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap the list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio77442);
            recyclerView.setAdapter(adapter);
        } else {
            // Update the adapter to use the current playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        restoreListPosition();

        // Start a pending auto play once both the playlist and the audio service are available.
        if (playlist != null) {
            if (audioService != null) {
                // Auto-play starts only if the service is stopped, or paused on a different list,
                // so a session already running on this list is not restarted.
                if (autoPlayTrackIndex >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // The launch index is consumed even when playback was not started, so it
                    // cannot fire later.
                    autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play requested, the method returns before touching the pending
                    // flag.
                    return;
                }
                // Reached only after one of the auto-play branches, which both count as done once
                // a service was present.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds the pending intent that plays the given track once it is cached.
     */
    private PendingIntent getPlayPendingIntent(Playlist playlist, int position, String title, int requestCode) {
        // Builds the intent the cache service fires when a download completes: play track
        // `position` with player type 3, naming the list and the manager prefix so the audio
        // service can find or reload it.
        Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                null, this, AudioService.class);
        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
        if (playlist != null) {
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                Radio77442_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
        }
        // A nested PendingIntent to reload this station's JSON is included; its fresh request code
        // from IdGenerator keeps the system from handing back an existing matching PendingIntent.
        Intent loadIntent = Radio77442_PlaylistManager.createLoadIntent(this, "Radio77442_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
        // Flags 0 mean that an existing PendingIntent with the same request code and an equivalent
        // intent is returned as it is, with its old extras.
        return PendingIntent.getService(this, requestCode, intent, 0);
    }

    /**
     * Get the shared preferences for this activity
     */
    private SharedPreferences getPrefs() {
        // A named preferences file, unlike the per-activity getPreferences file used for the list
        // position, so the mode keys live in one shared file.
        SharedPreferences prefs = getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * The mode comes from the local list first, then from the service, and defaults to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Restore the list position by reading from this activity's
     * shared preferences.
     */
    private void restoreListPosition() {
        // Restore the list position to where the user had it before
        // leaving or rotating the device.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Reads the "listIndex" value that saveListPosition wrote; with nothing saved, it scrolls
        // to the top (0).
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Save the list position by getting it from the layout manager
     * and storing it in the shared preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            // Save the list position so that we can restore it
            // on the next instantiation.
            int listTop = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listTop == RecyclerView.NO_POSITION) {
                listTop = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listTop);
                    if (playlist != null) {
                        // The list's player state name and current index are written alongside the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns whether the audio service is using the playlist shown in this activity.
     */
    private boolean isServicePlaylist() {
        // False whenever the service or the local list is missing, so callers can treat that
        // result as "not our session".
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns whether a ringtone can be set on this device
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as able; only a device that reports
        // PHONE_TYPE_NONE is refused.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns if external storage has been mounted.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Start the refresh indicator, indicate that a playlist is in process of being loaded or
     * expanded.
     */
    private void startRefresh() {
        // Before the menu exists, the request is recorded so onCreateOptionsMenu can expand the
        // action view later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh indicator.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a menu rebuilt later from restarting a finished refresh.
        startProgressWhenReady = false;
    }

    /**
     * Updates the track title, the time display and the play/pause buttons
     * from the state of the audio service.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            // Nothing is touched unless the service is playing this activity's list, so another
            // station's playback leaves these controls alone.
            if (isServicePlaylist()) {
                if (audioService.isActive()) {
                    // The title is fetched only while no title view is cached; playTrack and
                    // onStop clear that reference to force a refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing any queued tick before posting keeps exactly one
                            // progressUpdater chain running.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    // An inactive service on this list shows "0:00".
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Invokes a service that asks the PlaylistManager to save the playlist. The service
     * is started with the SAVE action.
     */
    private void savePlaylistFile() {
        // Saves the current list to the station's JSON file; the manager answers with
        // PLAYLIST_SAVED, which the receiver ignores.
        Intent service = new Intent("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.action.SAVE", null,
                this, Radio77442_PlaylistManager.class);
        service.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77442_playlist.json");

        // Hand the playlist to the playlist manager
        Radio77442_PlaylistManager.setCurrentPlaylist(playlist);

        // Start it!
        startService(service);
    }

    @Override
    public final void onTrackClick(int position) {
        //
        // Handle the track click by passing the track
        // to the audio service to play.
        //

        if (position < 0) {
            return;
        }

        // Tell the audio service to play this track
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        //
        // Show the context menu (a.k.a. long-press menu)
        // Don't show if we have no item selected
        //
        AudioItem item;
        // Each entry is added with the list position as its item ID and the action as its group
        // ID; onContextItemSelected reads both back. Nothing is added for an invalid position.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                // Context menu consists of 5 parts:
                // 1. Title showing the selected track title.
                // 2. Entry to set the selected track as a ringtone if enabled
                // 3. Entry to set the selected track as a notification sound if
                //    enabled
                // 4. Entry to set the selected track as an alarm sound if enabled
                // 5. Entry to share the now playing song to our friends
                // Part 1: Title showing the selected track
                menu.setHeaderTitle(item.title);
                // Entry to get the track info
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets a generic header and the remaining entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Part 2: Ringtone if we have one
            if (showRingtoneMenu && canSetRingtone()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            // Part 3: Notification sound if we have one
            if (showNotificationMenu) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            // Part 4: Alarm sound if we have one
            if (showAlarmMenu) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            // Part 5: Share the now playing song with our friends
            if (showShareMenu) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77442_activity_title);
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
        // The possible parent activity classes are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0x32 is the write-settings page opened by requestWriteSettings.
        switch (requestCode) {
            case (0x32):
                // If the user has allowed the write settings, then
                // reinvoke the setSound if there was a pending operation.
                // Otherwise, just forget about invoking the pending operation.
                if (canWriteSettings()) {
                    // The sound is retried only if both pending values survived;
                    // setSoundWithPermission may then go on to ask for storage permission.
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        // The superclass always sees the result, including codes this switch does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives the service this activity's list, taking playback over
                    // from any other list, and resumes at the local cursor or track 0 with no
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (id == R.id.prev) {
                    // Previous and next go to the service only when it plays this list; otherwise
                    // just the local cursor moves and the rows redraw.
                    if (isServicePlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (id == R.id.next) {
                        if (isServicePlaylist()) {
                            Intent intent = new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        } else {
                            if (playlist != null) {
                                // MANUAL tells the playlist the move came from the user rather
                                // than from playback reaching the end of a track.
                                playlist.next(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (id == R.id.indicator_shuffle) {
                            // Toggles between SEQUENTIAL and SHUFFLE, using the same lookup order
                            // as getShuffleMode.
                            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                        getString(R.string.audio_shuffle_is_on));
                            } else {
                                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        getString(R.string.audio_shuffle_is_off));
                            }
                        } else {
                            if (id == R.id.indicator_repeat) {
                                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast
                                // naming the new mode.
                                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                                switch (repeatMode) {
                                    case OFF:
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                getString(R.string.repeating_current_song));
                                        break;
                                    case ONE_TRACK:
                                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                getString(R.string.repeating_all_songs));
                                        break;
                                    case ALL_TRACKS:
                                        setRepeatMode(Playlist.RepeatMode.OFF,
                                                getString(R.string.repeat_is_off));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item ID holds the list position of the selected track
        int position = menuItem.getItemId();
        AudioItem item = null;

        // -1 means the entry is not a track entry, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // The item is parked in pendingTrackItem before showDialog(3), because
                        // onPrepareDialog reads it from there to start the lookup.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (showRingtoneMenu) {
                    // Each sound type first needs WRITE_SETTINGS; without it the user is sent to
                    // system settings and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (showShareMenu) {
                    String shareText;
                    Intent intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // The share text comes from buildNowPlayingText, with the station name
                            // as a fallback when that result is empty.
                            shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                break;
            // Downloads the track into the cache and plays it when done, by handing the cache
            // service a PendingIntent from getPlayPendingIntent; live streams and non-downloadable
            // items are skipped.
            case 11:
                // Download to cache and play when done
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each download gets a fresh request code so its completion intent is not
                        // merged with that of another download.
                        int completionRequestCode = IdGenerator.nextId();

                        PendingIntent completionIntent = getPlayPendingIntent(
                                playlist, position, item.title, completionRequestCode);

                        if (completionIntent != null) {
                            // See if we already have an instance
                            if (audioCacheService != null) {
                                // We have an instance to the AudioCacheService so just
                                // call it directly to start the download.
                                audioCacheService.download(item.uri,
                                        false,
                                        true,
                                        completionIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                        item.uri);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
                                        completionIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Pin to cache
                if (playlist != null) {
                    item = playlist.getItem(position);

                    // Pinning downloads without auto-play: a direct downloadFile call, or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // See if we already have an instance
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                    item.uri);
                            cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Remove from cache
                if ((playlist != null) && (audioCacheService != null)) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 19:
                // Delete from cache
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // Delete the file
                        Intent cacheIntent;
                        // Deletion uses the bound service when present, otherwise a DELETE intent
                        // naming the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                    item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Reset audio
                if ((audioService != null) && (playlist != null)) {
                    boolean restartPlaying = false;
                    // Resetting the current track stops playback first; in both branches the cache
                    // size for the URI is reset to 0 and the rows redraw. With neither condition
                    // met, nothing changes.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        restartPlaying = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        restartPlaying = true;
                    }
                    if (restartPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Unknown groups go to the superclass; every handled group returns true.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialisation order: layout pieces and listeners, then restored state, then the launch
        // intent, and only then playlist creation, which may already need the restored flags.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager so that we can receive events from
        // the AudioService
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title of this activity
        setToolbarTitle(R.string.Radio77442_activity_title);

        //
        // The music controls view stub is replaced by the actual
        // audio controls here.
        //
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is replaced by radio_controls; NO_ID keeps the inflated root's own ID.
        // It is hidden if inflation yields nothing.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get the play, pause and stop buttons so we can add events to them.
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

        // configure the recycler view and the layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so it
        // can skip a relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If the station ID has not been set, get it from the StationNames utility.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoRequested;
        // The keys read here are the ones onSaveInstanceState writes; a saved pendingTrackItem
        // also counts as a track info request.
        if (savedInstanceState != null) {
            // Restore any state from the Bundle
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // If this is called when the application starts, we should automatically
        // play the specified track.
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Invoke the auto play using the audio service instead (later).
        autoPlayPending = false;

        //
        // Create a playlist for the audio items. If the playlist needs to be
        // expanded, load the saved copy, else build the playlist from the
        // resources specific to this activity.
        //
        if (!Radio77442_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77442_track_types,
                    R.array.Radio77442_track_files);

            // If it needs expansion, create the intent service to load the playlist.
            // It will broadcast back with the results.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved copy up to 86,400,000 ms (24 hours) old; when
                // track info is showing or requested, 0 is passed instead.
                boolean init = (!showingTrackInfo && !trackInfoRequested);
                long maxAge = init ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built here directly from the four resource
                // arrays, with the same settings expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77442/radio_playlist_406541_432666_77442";
                expander = expander.addTracks(this,
                        R.array.Radio77442_track_files,
                        R.array.Radio77442_track_titles,
                        R.array.Radio77442_track_descriptions,
                        R.array.Radio77442_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                // Update the UI to the current playlist
                refreshList();

            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the saved value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77442_track_types,
                        R.array.Radio77442_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh indicator; a plain load does not.
            if (Radio77442_PlaylistManager.isExpanding(this)) {
                // Show the fact that the playlist is being refreshed
                startRefresh();
            }
        }

        // Set the volume such that the media buttons work
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current rotation of the screen.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColors to take its colors from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 3 is an indeterminate progress dialog shown while track details load;
            // onPrepareDialog starts the lookup each time it is shown.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and removes the dialog so the next request
                        // builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(listener);
                dialog = progressDialog;
                break;
            case 2:
                // The info layout is inflated once per dialog instance and kept in trackInfoView
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity will
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the Playlist Mode and Repeat Mode Menus into the Options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, the share item is forced into the action bar with its icon; otherwise it
        // is removed.
        if (showShareAction) {
            MenuItem actionMenu = menu.findItem(R.id.share);
            if (actionMenu != null) {
                actionMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionMenu != null) {
                    actionMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set the menu to show the refresh option if we need it
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass gets the inflater and menu as well, with false as its extra argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Release any resources here
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //
        // Handle presses on the action bar items
        //

        // Track if we have captured the click event from one of our
        // menu options.
        boolean menuAction = false;

        switch (item.getItemId()) {

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuAction = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle entries leave menuAction false, so the superclass also receives the
                // selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuAction = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuAction = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuAction = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuAction = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuAction = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                menuAction = true;
                break;

            case R.id.refresh:
                // Save the list position
                saveListPosition();
                // Ask the playlist manager for the updated list.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                menuAction = true;
                break;

            case R.id.share:
                String shareText = "";
                // An active service supplies the share text, its now-playing text plus the URI of
                // a remote item; otherwise the local list's current item is used.
                if (audioService != null && audioService.isActive()) {
                    // Use the information of the audio service
                    // instead of the local playlist.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    // Get the currently selected item in the playlist and send that out.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }
                // If the message is empty, construct a default message using the station name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                menuAction = true;
                break;
        }

        // If we did not handle a top menu action, let the super class
        // try it and return the results
        return menuAction || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each display of dialog 3 starts one loader, chosen by the pending item: live stream,
            // packaged asset, or other remote file. The task is stored so cancel and onDestroy can
            // stop it.
            case 3:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A stream URI recorded in lastBadHtml skips the network lookup and
                        // reports empty info immediately.
                        if (isNewHtml(trackItem.uri)) {
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio77442$15(this, trackItem));
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            onTrackInfoLoaded(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        if (trackItem.isAsset()) {
                            MetadataLoader task = new MetadataLoader(new Radio77442$16(this, trackItem));
                            trackInfoTask = task;
                            try {
                                String filename;
                                String folder;
                                filename = trackItem.uri;
                                folder = playlist != null ? playlist.folder : null;
                                // Assets are looked up under the playlist folder when one is set,
                                // e.g. folder "music" and URI "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio77442$17(this, trackItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(new Radio77442$16(this, trackItem));
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Without a pending item, no loader starts and a runnable is posted to the UI
                    // thread instead.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio77442$18(this));
                    }
                }
                break;
            case 2:
                // The fields are refreshed on every show; each section's heading, divider and text
                // appear only when its value is non-empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Update the fields - scroll is set when the scroll view
                    // has posted completion.
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        tv.setText(trackInfoTitle != null && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable because the
                            // ScrollView can only scroll after the new text is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Request codes are the sound types chosen in setSoundWithPermission; a grant runs
        // setSound with the parked track, a denial or empty result does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending permission
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped activity re-syncs an expandable list: an expanded list is
        // expanded again, and a saved one is reloaded if it is under 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio77442_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Initiate the expansion of the playlist again.
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    // The playlist has been saved, load it.
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState); // Always call the superclass so it can restore the view hierarchy
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we are going through a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save UI state changes to the savedInstanceState. This bundle will be
        // passed to onCreate if the process is killed and restarted.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo",
                    pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is current only while dialog
        // 2 is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens on every start, even with nothing playing, so the UI can reflect the
        // service; the binding flag prevents a second bind before the connection arrives.
        if (!audioServiceBound && !audioServiceBinding) {
            // Bind to the service even if the music is not playing.
            audioServiceBinding = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and configure the broadcast receiver that will handle
        // events from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register to receive intents from the audio service
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // Register to get intents from the SetRingtoneService
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create and configure the broadcast receiver that will handle
        // events from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Register to get intents from the playlist manager
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses the service if it is still connected from before; a fresh binding updates the UI in
        // onServiceConnected instead.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved when leaving the screen unless the manager is already saving
        // or expanding.
        if (playlistExpandable) {

            //
            // If the playlist is already being saved or expanded,
            // don't initiate another save.
            //
            if (!Radio77442_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Both binding flags are reset on unbind so the next onStart binds again.
        if (audioServiceBound) {

            // Unbind from the audio service
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Don't accept any more broadcast intents from any of our services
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

        // Clear any widgets that we have bound to the audio service
        trackTitleView = null;
        seekBar = null;

        // Make sure that the refresh action is turned off.
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        //
        // Add the colors to any views that could benefit from them.
        //
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Set the content view to your view
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for handling events from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver for handling events from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Ensure that we have the right intent.
            String action = intent.getAction();
            // PLAYLIST_LOADED: the loaded list replaces the local one, keeping the user's repeat
            // and shuffle modes, then goes to the service, the list view and the JSON file.
            if ("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it uses no other playlist
                boolean restartPlaying = true;
                // The flag is computed before the local playlist is replaced, so it compares the
                // service against the list this activity showed until now. Java's precedence reads
                // the test as "service == null || (service list != null && !service
                // list.isSameAs(playlist))". The new list is pushed again further down only when the
                // service exists and either has no playlist or holds one equivalent to ours. A
                // service playing some other station's list is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    restartPlaying = false;
                }

                // Update the playlist so we use the latest version
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updated = Radio77442_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {

                    // Update the local playlist
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track when the lists are
                    // equivalent; refreshList may then start a pending auto-play.
                    syncServicePlaylist(playlist);

                    // Refresh just the list
                    refreshList();

                    savePlaylistFile();

                    // The second handover runs only when the flag computed earlier allows it, so
                    // that service's list is left as it is otherwise.
                    if (restartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update any UI items
                    updatePlaybackUi();

                    // If the playback of this playlist is paused, blink the time display
                    if (audioService != null && isServicePlaylist()) {
                        // A paused session of the new list resumes blinking, as in
                        // onServiceConnected.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else {
                // No usable saved copy: an expansion is started in its place.
                if ("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // Invoke the service to expand now
                    expandPlaylist();
                } else {
                    if ("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        // PLAYLIST_EXPANDED follows the loaded path without saving, since the
                        // expand intent already asked the manager to save after expanding.
                        boolean restartPlaying = true;
                        if (audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSameAs(playlist)) {
                            restartPlaying = false;
                        }

                        // Update the playlist so we use the latest version
                        Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist updated = Radio77442_PlaylistManager.getCurrentPlaylist();
                        if (updated != null) {

                            // Update the local playlist
                            playlist = updated;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncServicePlaylist(playlist);

                            // Refresh just the list
                            refreshList();

                            if (restartPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        // The refresh indicator stops even when no expanded list was available.
                        stopRefresh();
                    } else if ("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action)) {
                        // Nothing to do.
                    } else if ("com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                        String extra = intent.getStringExtra(
                                "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                        if (extra != null) {
                            // valueOf throws IllegalArgumentException for a status name that is
                            // not a PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
                            PlaylistStatus status = PlaylistStatus.valueOf(extra);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    stopRefresh();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for events from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // No cache events are handled here.
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Radio77442 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean needRefresh = false;
            if ((list != null) && (activity.audioCacheService != null)) {
                // A file only counts as present while the device is online, so going offline
                // unpins cached items and resets downloaded ones.
                boolean online = NetworkState.isConnected();
                boolean wifi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, current is the empty item, so no row
                    // here matches it.
                    AudioItem current = sameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameAudioItem = item.isSameAs(current);

                            // See if this item is in the cache database
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                // A pinned item whose file is gone, or cannot count as present
                                // while offline, is unpinned.
                                if (cacheItem.cached) {
                                    boolean hasFile = online &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (!hasFile) {
                                        // The file is missing, so set it to unpinned.
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // A downloaded but unpinned item is pinned when its file
                                    // exists, otherwise reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = online &&
                                                activity.cacheFileExists(cacheItem.fileName);
                                        if (hasFile) {
                                            // The item is downloaded. Mark it as pinned.
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            // The file is missing, so reset the state.
                                            activity.audioCacheService.setItemStatus(
                                                    url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState oldState = cacheItem.state;
                                // A queued item starts downloading only when downloads are allowed
                                // and it is a downloadable file, not a live stream.
                                if (wifi && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        // This is a file download, kick off the download
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING ||
                                        oldState == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !sameAudioItem)) {
                                    // This item is no longer played by the audio service.
                                    activity.audioCacheService.setItemStatus(
                                            url,
                                            CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // If the item is the same item as the audio service is playing,
                            // then change the state to match.
                            if (sameList && sameAudioItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(
                                        url,
                                        newState);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // There is no audio service, so only check the pinned and
                    // downloaded items against their files.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // See if this item is in the cache database
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (online && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The file is missing, so set it to unpinned.
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && activity.cacheFileExists(cacheItem.fileName)) {
                                        // The item is downloaded. Mark it as pinned.
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // The file is missing, so reset the state.
                                        activity.audioCacheService.setItemStatus(
                                                url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // The rows redraw only for a completed pass that changed something.
            if (!isCancelled() && refresh) {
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
     * Broadcast receiver for handling events from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ensure that we have the right intent.
            String action = intent.getAction();
            // Broadcasts are dropped while the service plays a different list, so another
            // station's playback never changes these controls.
            if (!isServicePlaylist()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant; a missing or
                // unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to "0:00" before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Make sure that the time is shown and blinking
                        // is turned off.
                        if ((blinkController != null) &&
                                (timeCurrentView != null)) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets seek bar and time, shows play, and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        // Make sure that the seek bar is shown to be zero
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Make sure that the time is shown and blinking
                        // is turned off.
                        if ((blinkController != null) &&
                                (timeCurrentView != null)) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset the text
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title and time and restarts the one-second progressUpdater
                    // chain through updatePlaybackUi.
                    case Playing:
                        // The playback is playing, get the pieces and show them
                        updatePlaybackUi();

                        // Make sure that the play-pause buttons are shown
                        updatePlayPauseButtons(true);

                        // Make sure that the time is shown and blinking
                        // is turned off.
                        if ((blinkController != null) &&
                                (timeCurrentView != null)) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        // Make sure that the play-pause buttons are shown for paused
                        updatePlayPauseButtons(false);

                        // Blink the time
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update all of the items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position extra defaults to 0; the time text is updated even
                        // without a seek bar.
                        int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying =
                                intent.getStringExtra(
                                        "com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                        // An empty now-playing text is shown as no_track. In the Stopped state, a
                        // title that is not already no_track is blanked instead.
                        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                            nowPlaying = getString(R.string.no_track);
                        } else {
                            // If we are in a stopped state, then set this to blank
                            if (audioService != null &&
                                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                        setTrackTitle(nowPlaying);
                    } else {
                        if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                            // Nothing to do.
                        } else {
                            if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                                String errorMsg = intent.getStringExtra(
                                        "com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                                // Service errors are shown in the title line; an error without a
                                // message leaves the title unchanged.
                                if (errorMsg != null) {
                                    setTrackTitle(errorMsg);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
