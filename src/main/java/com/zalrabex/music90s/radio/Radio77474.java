/*
 * Runs a radio screen that shows a playlist of station tracks in a RecyclerView and drives
 * playback through a bound AudioService and its start intents. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by Radio77474_PlaylistManager, which
 * reports back through local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver
 * follows the service's broadcasts to update the title, time text, play/pause buttons and the
 * paused-time blink, but only while the service plays this activity's list. Long-press and menu
 * actions set a track as ringtone, notification or alarm sound after permission steps, share what
 * is playing, fetch track info into dialogs 2 and 3, and manage cached downloads. Binding and
 * receiver registration happen in onStart and are undone in onStop.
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
 * The activity is its own click listener for the control buttons and the adapter's track-click and
 * context-menu listener, so row taps arrive in onTrackClick and long-presses in
 * onCreateTrackContextMenu and then onContextItemSelected.
 */
public class Radio77474 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One helper shared by all instances; in this class it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private static boolean defaultFlag = true;

    /**
     * Station index used by the share fallbacks; -1 until onCreate fills it from
     * StationNames.getDefaultIndex, which happens before any menu action can read it.
     */
    int stationId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track kept while a permission dialog
     * or the write-settings page is open, so onActivityResult and onRequestPermissionsResult can
     * finish the job; -1 in either means nothing is pending, and each outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Created with the activity on the main thread; showTrackInfo and the dialog-3 paths post
     * through it so dialog work runs on the main thread whichever thread asks for it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the same toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * ARGB colors with alpha 0xdf; applyThemeColors replaces textColor with the toolbar theme's or
     * the swatch's text color and derives secondaryTextColor from the theme accent.
     */
    private int textColor = 0xdfffffff;
    private int secondaryTextColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onStop unbinds or onServiceDisconnected fires; playTrack
     * binds again when it is false.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound;
    /**
     * Set before each bindService call and cleared only when onStop unbinds, so onStart does not
     * issue a second bind while the first connection is still pending.
     */
    private boolean bindingInProgress = false;
    /**
     * Set when the activity hands over a non-configuration instance during a configuration change,
     * and reset in onPause.
     */
    private boolean configurationChanging;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; with the values here the ringtone, notification and
     * alarm entries are absent and sharing is offered.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    /**
     * Controls the toolbar share action in onCreateOptionsMenu; when false the share item is
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink step gives the time text; progressBlinker flips it on each run.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources must be expanded through Radio77474_PlaylistManager instead of
     * built directly; it selects the load, save and reload paths in onCreate, onStop and onRestart
     * and survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    private int lastRotation = -1;
    /**
     * Receivers registered in onStart only while null and unregistered and nulled in onStop, so
     * each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refresh menu item, set only when needRefreshAction kept it in the menu; its action view is
     * expanded to show progress while the manager expands the playlist.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    private PendingLoader cacheServiceBinding;
    /**
     * The list shown on screen; after onServiceConnected adopts the service's copy it is the very
     * object the service plays, so cursor and state changes made here reach the player.
     */
    private Playlist playlist;
    /**
     * Autoplay requests: autoPlayTrack names a track from the launching intent (-1 for none) and
     * wins over autoPlayPending, which would start track 0; whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTitleText, kept even when the title view is missing, compared with the
     * no_track placeholder by the receiver and saved in the bundle.
     */
    private String statusText;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * seekBar is only looked up when a Stopped broadcast arrives, so until then progress is shown
     * in timeText alone; onStop clears seekBar and titleText so both are looked up again.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * State of the track-info dialog (dialog 2): section texts, scroll offset and whether it is
     * showing; onSaveInstanceState writes all of them and onCreate restores them so the dialog can
     * be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved in the bundle,
     * and a non-null value on restore makes onCreate load the playlist with a zero age limit.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isDifferentFromLastBad: a live stream with this uri gets empty info at once
     * instead of a new fetch. Volatile, so a value written on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Each run flips timeText between visible and invisible to blink the time while paused; the
     * Paused branches start it, and the other state branches stop it and set the text visible
     * again so it is not left hidden.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling progress loop: it reads the service position, shows it formatted or 0:00
     * when the position is -1, and reposts itself after 1000 ms only while the service is playing,
     * so a pause or stop ends the loop. With a seek bar it also moves the bar and posts on it;
     * otherwise it posts on the time text view.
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
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Binding result for AudioService: it gives the activity's playlist to a service that has
     * none, adopts the service's copy when both are the same list, and then runs any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the null checks below cover a
            // reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // The UI is refreshed first so the title, time and buttons match a service that was
            // already playing before this screen bound.
            updatePlaybackUi();
            // Broadcasts are not received between onStop and onStart, so a pause that happened
            // meanwhile is detected here and the time blink restarted.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this list with autoplay off, so
                // binding alone starts nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Same list: switch to the service's instance so both sides share the current
                    // index and playback state, and point the adapter at it; a different list
                    // leaves the service untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent takes priority over the pending
                // flag; both markers are cleared after use so the request runs once.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            audioServiceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect it selects the cache file and preloads this
     * station's cache file, and on disconnect it drops the bound flag and the binding marker.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77474_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceBinding = null;
        }
    };

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year
     * exist in parentheses, then the uri for remote items, all wrapped in the listening_to string.
     * Example: title Song, no artist, album Hits, year 1995 gives Song (Hits, 1995). Without a
     * title the uri alone is used; a null item or one with neither passes an empty string to the
     * format.
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail is present, and each
                // detail after the first is preceded by a comma and a space.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their uri after a space, so the shared text includes
                // where the audio comes from.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                info = title;
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it a rationale
     * dialog or a direct request follows, using requestCode as the permission request code, and
     * onRequestPermissionsResult finishes with the stored track. With it, codes 1, 2 and 3 map to
     * ringtone, notification and alarm and run at once; any other code does nothing. The pending
     * values are stored first because the dialog callbacks read them.
     */
    private void setAsSoundWithPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Positive asks for the permission with the stored code; negative
                                // and any other button drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77474.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            }
            else {
                // The pending values stay set here because onRequestPermissionsResult reads the
                // track before clearing them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct run so a later write-settings result cannot repeat the same
            // action.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the saved JSON file, passing the age limit in
     * milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes the receiver expand from the resource arrays instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.action.LOAD",
                null, this, Radio77474_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77474_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Ends a fetch: the task and pending item are cleared at once, so a state save does not store
     * a finished request, then on the main thread the progress dialog 3 is replaced by info dialog
     * 2 holding the fetched fields with the scroll at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog rather than just hiding
                    // it, so it is not shown again when the activity is recreated.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields set above
                    // into the dialog view.
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that take the activity as an argument, giving code outside this class
     * access to the private track-info state.
     */
    static void showLiveTrackInfo(Radio77474 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77474 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77474 radio) {
        radio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77474 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and, separately, to the service's
     * playlist, since the two can be different objects, then stores the mode name under
     * PLAYLIST_MODE in the audio preferences. A null or empty message skips the toast, as the
     * options-menu calls do.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for the repeat mode: the service is told through setRepeatMode instead of by
     * writing its playlist, the activity's list is updated directly, and the name is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog-2 fields. Real info, meaning anything but the TrackInfo2.empty() instance
     * compared by identity, adds the song title below the item title after a blank line and a
     * five-line stream summary: online or offline, current and unique listeners, peak, maximum and
     * bitrate. Example: item title Radio and song title Tune give Radio, an empty line, then Tune.
     * Artist, album and year are set empty so those sections are hidden; the description comes
     * from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons, so callers switch on which; the cancel listener covers
     * back press or a touch outside, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is
     * playing this activity's list, so playback of another list leaves play visible. Both buttons
     * are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file it
     * resolves to exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri, so a live stream without a uri skips the fetch and gets empty info.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound where writing system settings needs user consent: after
     * confirmation it opens the system write-settings page for this package with request code 50,
     * and onActivityResult continues with the storage step if access was granted. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the current track when the service
    // already plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist the new list is simply handed over. When the service's list
        // does not match the current one and is not the same as the new one, the method returns
        // and the service keeps playing its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the one the service
                    // is playing; otherwise the playing item is looked up in the new list, first
                    // with indexOf and then by uri. Example: service index 4 holds another item
                    // and the playing item sits at 7 in the new list, so 7 becomes the current
                    // index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state so UI code reading the playlist sees the
                // real playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing.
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
     * Colors the playback controls: -1 means read the text color from the toolbar theme, keeping
     * the current color when no theme is set, and any other value is used as is. The secondary
     * color starts equal to it and becomes the theme's accent when a toolbar theme exists. Play,
     * pause and stop icons are tinted with SRC_IN and the title and time texts recolored.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            textColor = color;
        }
        secondaryTextColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound. Checks run in order: storage mounted, playlist present, valid
     * index with an item, not a live stream, and for ringtones a phone-capable device; each
     * failure ends with a long toast. On success SetRingtoneService is started with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and does nothing while the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Starts a track: moves the playlist cursor, then, if the adapter has an item at that index
     * and the service is known, hands over the list and sends the play action with the track
     * index. titleText is cleared so updatePlaybackUi fetches the now-playing text again. When not
     * bound, the same intent is used to bind and the UI catches up in onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            titleText = null;
            if (!audioServiceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is kept even when the view is missing, so a later save and the receiver's
     * placeholder checks still see it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Returns radio_event: the lower-cased type name followed by a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the background: a playlist built from the
     * path, automatic source, current shuffle mode, repeat off and this class as owner becomes the
     * manager's shared playlist, then the EXPAND action names the four track arrays and asks for a
     * save afterwards. The refresh action shows progress until the EXPANDED broadcast or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77474_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77474/radio_playlist_406541_432666_77474";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio77474_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77474_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77474_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77474_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77474_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77474_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and scrolls to
     * the saved position. With both playlist and service present it then handles autoplay: a
     * requested track or track 0 starts only if the service is stopped, or paused on a different
     * list. Example: service paused on this same list with autoPlayTrack 5, so nothing starts and
     * the request is still cleared. Without a service the markers stay for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio77474));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file named after the audio activity, so modes written here are shared with any
     * code opening that name, unlike the per-activity file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from the activity's playlist first, then from the service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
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
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's player state and current index in this activity's private preferences; called on
     * pause and before a refresh so the list comes back at the same place.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True when the service's playlist is the same list as the activity's by isSameAs; it gates
     * the broadcast receiver, prev/next routing and the pause button.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 an app may write system settings without asking, so only newer versions
     * check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE marks a device
     * without telephony, which cannot take a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress, or, before the menu exists, records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the progress view and drops any request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the controls with the service only when it plays this list. When active, the title is
     * filled only if its view reference was cleared, the time shows the position (0:00 for -1),
     * and the progress loop restarts after removing any queued run so only one loop is active.
     * When inactive the time shows 0:00. The buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Writes the playlist to its JSON file through the manager service; the list travels through
     * the manager's shared static slot, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.action.SAVE", null,
                this, Radio77474_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77474_playlist.json");
        Radio77474_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Tap on a row: a negative index is ignored, any other index is played.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Long-press menu for one track. Each entry's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and its item id carries the row position,
     * which onContextItemSelected reads back. Info is offered only when the row has an item, and
     * ringtone also needs a phone-capable device. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77474_activity_title);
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
     * Asks the shared helper whether the parent screen is reachable for the material style.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings page resumes the storage step with the saved code and
     * track when access was granted, or drops the request otherwise; every result still reaches
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
            else {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingRequestTrack);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the Back Button pressed event.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the list to the service and plays its current index,
     * or 0 without a list. Pause and stop go to the service as actions. Previous and next go
     * through the service only when it plays this list; otherwise they move the list's own cursor
     * and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            RecyclerView.Adapter adapter;
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
                                3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(Radio77474.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(Radio77474.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches long-press menu choices: the group id selects the action and the item id is the
     * row position. A position of -1 or an unknown group goes to the superclass; every handled
     * group returns true even when its own checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Sound actions first need write-settings access where Android requires it, then
            // storage permission; each step stores code and track so the next step can resume
            // after a dialog or settings page.
            case 1:
                if (ringtoneOptionEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    }
                    else {
                        setAsSoundWithPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationOptionEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    }
                    else {
                        setAsSoundWithPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmOptionEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    }
                    else {
                        setAsSoundWithPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareOptionEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An empty description falls back to the station name before the text
                            // is sent through the share chooser intent.
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored and the progress dialog shown; onPrepareDialog for
                        // dialog 3 then starts the fetch for it.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download and then play: a play intent with track index, playlist id,
                        // manager prefix, title and a pending intent that reloads the saved
                        // playlist is wrapped in a PendingIntent and handed to the cache service
                        // with the download. Fresh request codes from IdGenerator keep these
                        // PendingIntents apart from earlier ones.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlistRef = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (playlistRef != null) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                    playlistRef.id);
                        }
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77474_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }
                        Intent playlistIntent = Radio77474_PlaylistManager
                                .createLoadIntent(this, "Radio77474_playlist.json");
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(),
                                        playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with autoplay on starts the cache service with the
                            // same pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download only, with autoplay off; live streams and items that are not
                    // downloadable are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs a connected cache service; without one the choice
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the row is the current track of the list the service is
                // playing; group 17 below uses the same test for stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the playing row, playback stops before its cached size is reset to 0; other
                // rows only get the size reset, which needs the cache service. The list is redrawn
                // when anything changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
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
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting the cached file goes through the bound cache service, or
                        // through a DELETE intent when it is not connected.
                        if (audioCacheService == null) {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in order: inflates the controls into the stub, wires play, pause and
     * stop, prepares the list, restores saved state, reads autoplay from a fresh launch intent,
     * then gets a playlist either from the manager or by building it straight from the resource
     * arrays. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77474_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id it has in radio_controls.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (stub.inflate() == null) {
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean tabChanged = false;
        // Restores the track-info and refresh state saved by onSaveInstanceState; an info fetch
        // that was running marks tabChanged so the playlist is reloaded with no age allowance.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                tabChanged = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation does not play the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is made; its result
        // arrives later through the receiver registered in onStart, and an expansion in progress
        // shows the refresh progress.
        if (!Radio77474_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77474_track_types,
                    R.array.Radio77474_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist is reused for up to one day
                loadPlaylist(showingTrackInfo || tabChanged ? 0L : 86400000L);
            }
            else {
                // Lists that need no expansion are built right here from the four track arrays
                // with the current shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77474/radio_playlist_406541_432666_77474";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Radio77474_track_files,
                        R.array.Radio77474_track_titles,
                        R.array.Radio77474_track_descriptions,
                        R.array.Radio77474_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getPlaylistMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77474_track_types,
                        R.array.Radio77474_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio77474_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to read the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 is the progress dialog shown while it is fetched.
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs: created once per id and then reused, with onPrepareDialog filling them
        // before each show.
        Dialog dialog;
        switch (dialogId) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Radio77474.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch, clears the request and
                // removes the dialog; with no task, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll; both OK and cancel end the showing state so the dialog is
                // not restored later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Shows the share item as a toolbar action with the share icon, or removes it. The refresh
     * item stays only when needRefreshAction, replaying a progress request made before the menu
     * existed; otherwise refreshMenuItem is cleared so showRefreshAction only records requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu items that are handled here return true; the others, and the shuffle items on purpose,
     * also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text unless it is the no_track
                // placeholder, plus the uri of a remote current item; without an active service it
                // describes the playlist's current item, and an empty result falls back to the
                // station name. Example: now playing Tune from a remote item gives listening_to
                // with Tune, a space and the item's uri.
                String description = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices return false so the superclass receives them as well.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they are passed on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                success = true;
                break;
            default:
                success = false;
                break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Runs before each showDialog. For dialog 2 it fills the info view; for dialog 3 it starts the
     * fetch for pendingTrackInfoItem, choosing the loader by item type.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Each section below (artist, album, year, stream summary, description) shows its
            // heading, rule and text only when its string is non-empty and hides all three
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                            // The scroll is posted so it runs after the new text is laid out; it
                            // restores the saved offset, which is 0 after a new fetch.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        else if (dialogId == 3) {
            // Live streams use StreamInfoTask2 unless the uri is null or equals lastBadHtml, in
            // which case empty info is shown without a fetch.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(new Radio77474$15(this, item));
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Bundled assets are read through an asset descriptor; the path joins the playlist
                // folder and the uri, so folder Radio77474 and file a.mp3 give Radio77474/a.mp3,
                // and a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    MetadataLoader metadataLoader = new MetadataLoader(new Radio77474$16(this, item));
                    trackInfoTask = metadataLoader;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException exception) {
                        // If the asset cannot be opened the request is cleared and a callback for
                        // the item is posted to the handler.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio77474$17(this, item));
                        }
                        return;
                    }
                }
                // Other items get their info through StreamInfoTask from the uri.
                StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio77474$16(this, item));
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for example after a cancel, closes the progress dialog with a toast.
            if (handler != null) {
                handler.post(new Radio77474$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step: for codes 1 to 3 a granted permission sets the pending track as
     * ringtone, notification or alarm sound. The pending values are cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's saved status decides the reload: EXPANDED expands
        // again, SAVED loads with a one-day age limit, and any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77474_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks a configuration change; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog and refresh state for onCreate; the scroll offset is read from the
     * live view only while the info dialog is showing, otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService with the START action unless bound or binding,
     * registers the three local receivers only if they are not registered, then syncs the controls
     * with whatever the service is doing.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter(
                    "com.zalrabex.music90s.radio.Radio77474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable playlist is saved unless the manager is already saving or expanding
            // it.
            if (!Radio77474_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both binding flags so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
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
        // Clearing the cached views makes updatePlaybackUi refill the title and lets the Stopped
        // branch find the seek bar again after restart.
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no vibrant color was found, so the controls keep their background; the text color
     * is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the activity's list,
     * keeps the current repeat and shuffle modes, is synced to the service and shown; a failed
     * load falls back to expanding from resources; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: playback is handed over only if the
                // service has no list or is playing the old one.
                boolean startPlayback = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist keeps the current repeat mode and gets the current shuffle mode, whatever
                // was saved with it.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77474_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The merged modes are written back to the saved file.
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this list gets the time blink, since no state broadcast
                    // follows a new list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, without the save, because the expand request already asked
                // the manager to save; the refresh progress is hidden even when no playlist came
                // back.
                boolean startPlayback = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77474_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.zalrabex.music90s.radio.Radio77474.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Mirrors service broadcasts in the controls, but only while the service plays this activity's
     * list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter;
                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops the blink
                    // with the time visible and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (timeText != null) {
                                progressBlinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped zeroes the progress, shows play, stops the blink and clears the
                    // title unless it is the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            if (timeText != null) {
                                progressBlinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the progress loop; the blink is stopped with
                        // the time left visible.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (timeText != null) {
                                progressBlinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts the blink; the progress loop ends by itself
                        // because isPlaying is false.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track string; a new text while the service is stopped
                // and the status holds some other title shows nothing. Example: status Tune,
                // service stopped, text Next gives an empty title.
                String nowPlayingText = intent
                        .getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                String statusResult = nowPlayingText;
                if (statusResult == null || statusResult.length() == 0) {
                    statusResult = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                statusResult = "";
                            }
                        }
                    }
                }
                setTitleText(statusResult);
            }
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute, and
         * doInBackground reads those fields off the main thread.
         */
        Radio77474 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // For each track with a cache record: a cached flag without an available file, or
            // while externalStorageMounted (from NetworkState.isConnected()) is false, is cleared;
            // a DOWNLOADED record gets the flag when the file is there and state NONE otherwise;
            // QUEUED tracks are downloaded when downloads are allowed; PLAYING or STREAMING on any
            // track but the one being played becomes STOPPED. The loop stops early on cancel.
            Playlist currentPlaylist = activity.playlist;
            boolean resultChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean externalStorageMounted = NetworkState.isConnected();
                boolean canCurrentlyCache = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When another list is playing, tracks are compared with AudioItem.empty()
                    // here, so normally none count as the track to leave alone.
                    AudioItem trackToLeaveAlone = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fileName = track.uri;
                            boolean leaveAlone = track.isSameAs(trackToLeaveAlone);
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(fileName);
                                if (item.cached) {
                                    if (!(externalStorageMounted && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        resultChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    resultChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                if (canCurrentlyCache && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !leaveAlone)) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    resultChanged = true;
                                }
                            }
                            // The current track of this list then gets STREAMING, PLAYING or
                            // PAUSED from the service's state, whether or not it has a cache
                            // record.
                            if (playingThisPlaylist && leaveAlone) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    resultChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    resultChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flags are repaired; playback states are
                    // left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fileName = track.uri;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(fileName);
                                if (item.cached) {
                                    if (externalStorageMounted && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageMounted && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                resultChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return resultChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The returned Boolean says whether any record changed; the rows are redrawn only then
            // and only if the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
