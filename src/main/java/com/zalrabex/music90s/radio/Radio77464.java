/*
 * Runs a radio playlist screen that shows a list of tracks in a RecyclerView and sends play,
 * pause, stop, skip and mode choices to a bound AudioService through started intents. Loading,
 * expanding and saving the playlist happen in a separate playlist manager service, which hands
 * results back through a static slot plus local broadcasts; PlaylistManagerReceiver then replaces
 * the playlist field and resyncs it with the audio service. onStart binds the playback service and
 * registers the broadcast receivers, and onStop saves, unbinds and unregisters, so service-driven
 * UI updates arrive only between those calls. Context menu choices lead to track info dialogs,
 * sharing, cache downloads, or setting a track as a ringtone, notification or alarm sound after a
 * settings and storage permission chain.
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
import android.text.format.DateUtils;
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
 * Acts as the listener for its own play, pause and stop buttons and for row clicks and context
 * menus coming from PlaylistAdapter. The adapter only reports row positions, and this activity
 * decides what each position and menu group means.
 */
public class Radio77464 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; isParentReachable passes it this activity and a fixed
     * string to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean sInitialized = true;
    /**
     * Holds the last toolbar swatch color other than -1, which becomes the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate replaces it with the default station index. Both share paths fall
     * back to this station's name when no track text is available.
     */
    int stationId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * This field and the next hold a ringtone request that is waiting on permission dialogs or the
     * write-settings screen. requestStoragePermissionAndSet and requestWriteSettingsPermission
     * store the kind (1 ringtone, 2 notification, 3 alarm) here and the track position in
     * permissionRequestType. A value of -1 in both fields means nothing is pending.
     */
    private int permissionRequestIndex = -1;
    private int permissionRequestType = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist shown in the list. It is replaced as a whole when the playlist manager reports
     * a loaded or expanded playlist. After onServiceConnected finds an equal playlist in the
     * service, this field can point to the very object the service holds.
     */
    private Playlist playlist;
    private PendingLoader pendingLoader;
    /**
     * onStart overwrites this from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    private boolean cacheServiceBound = false;
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Default tint that stays in place until applyThemeColors derives colors from the toolbar
     * theme or swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop. serviceBindRequested keeps onStart and playTrack from issuing a second
     * bindService while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which ringtone, notification, alarm and share entries the track context
     * menu offers, and onContextItemSelected checks them again. Only sharing starts out enabled
     * here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean autoPlayFirst;
    private boolean playlistExpandable;
    private boolean retainingInstance = false;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * starts the progress once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on each blink tick, so the time label alternates between visible and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Holds the last text passed to setTrackTitle. It is saved across recreation, and the Stopped
     * handling compares it with the no_track string.
     */
    private String statusText;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. Fetch callbacks use it for their dialog work.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra. It is consumed at most once, by
     * onServiceConnected or setupRecycler, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Receives the playback service binding. When connected, it reconciles the activity's playlist
     * with the service's playlist and runs any pending auto-play.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The binder carries a reference to the running service. Every later use below checks
            // audioService for null, so a cleared reference is tolerated.
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            // Refreshes the title, time and buttons first, so they reflect the service's current
            // state before playlist reconciliation begins.
            updatePlaybackUi();

            // If the service is already paused on this playlist when the activity reconnects, the
            // time label starts blinking, just as it does after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                final AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // An empty service is given this playlist without auto-play. If the service holds an
            // equal playlist, the activity adopts the service's instance so both share one object
            // and its current index, and the adapter is pointed at that instance. A different
            // non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on the activity and the service share the same Playlist object, so
                    // index and mode changes made on either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index from the launch intent takes priority over autoPlayFirst. Both
                // are cleared afterwards, so a later reconnection does not start the track again.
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

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * Binds the cache service and, once it connects, sets its current cache file and preloads this
     * station's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheServiceBound = true;

            String cacheFileName = "audio_cache.dat";
            audioCacheService.setCurrentFile(cacheFileName);

            audioCacheService.preload("Radio77464_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops pendingLoader together with the binding, so nothing keeps using it after the
            // cache service goes away.
            pendingLoader = null;
        }

    };
    /**
     * Each tick shows the time label when blinkVisible is true and hides it otherwise, then flips
     * the flag. Ticks therefore alternate visible, hidden, visible. The tick is skipped while the
     * label has not been looked up yet.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the position once, then reschedules itself every 1000 ms, but only while the service
     * reports that it is playing, so the loop ends by itself on pause or stop. A position of -1
     * means there is no position: the seek bar is given -1 and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Rescheduling goes through the seek bar when one exists and through the time
                // label otherwise. updatePlaybackUi removes callbacks from the time label before
                // posting, which keeps that chain single.
                if (audioService.isPlaying()) {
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
    };
    /**
     * Content of the track info dialog. It is kept in fields so onPrepareDialog can fill dialog 2
     * and onSaveInstanceState can carry it across recreation.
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
     * Holds the item whose info is being fetched while progress dialog 3 is showing. It is saved
     * as a parcelable, so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Holds the running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml. In this class it is only read from saved state in onCreate and
     * written back in onSaveInstanceState.
     */
    volatile String lastBadHtml;
    private View trackInfoView;


    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI for
     * remote items, and falls back to the bare URI when the title is empty. For example, a title
     * of Song with artist Band, year 1995 and no album gives "Song (Band, 1995)". The result,
     * empty or not, is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    String label = title + " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                    title = label;
                }

                // Remote items also carry their URI, separated by a space, so the shared text
                // includes a link to the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            } else {
                // When there is no title, the URI alone is used. If both are missing, the
                // formatted string gets an empty argument.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }


    /**
     * Sets a track as a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The kind (1, 2 or 3) doubles as the permission request code, so
     * onRequestPermissionsResult can route the answer, while the track position waits in
     * permissionRequestType. If the permission is already granted, setRingtone runs at once and
     * the pending pair is cleared.
     */
    private void requestStoragePermissionAndSet(int type, int index) {

        permissionRequestIndex = type;
        permissionRequestType = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the app explains first. OK then
            // requests the permission, using the stored kind as the request code. Cancel, any
            // other button or dismissing the dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77464.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestIndex);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestIndex = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestIndex = -1;
                                permissionRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Maps the kind to a RingtoneManager type. Kinds other than 1 to 3 set nothing, but
            // they still clear the pending pair below.
            switch (type) {

                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestIndex = -1;
            permissionRequestType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the allowed age. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio77464.PlaylistManager.action.LOAD", null,
                Radio77464.this, Radio77464_PlaylistManager.class);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77464_playlist.json");
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called when an info fetch finishes. The fetch state is cleared at once, then the dialog swap
     * is posted to the handler so it runs on the main thread. The progress dialog is removed, the
     * fields are filled from the item and info, and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // removeDialog discards progress dialog 3 entirely, so the next showDialog(3)
                    // creates a new one and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);

                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by reference, so only that shared instance
                    // counts as no info. Any other instance is formatted in full.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // When the stream reports a song title, the dialog title becomes the item
                        // title, two line breaks, then the song title. Otherwise only the item
                        // title is used.
                        String newLine = System.getProperty("line.separator");

                        String text = info.getSongTitle();
                        if (text.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream block lists status (online when status is non-zero), current
                        // and unique listeners, peak, maximum and bitrate, each on its own line.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = sb.toString();
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // Only the title, the stream block and the description can appear.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll position is reset so new info opens at the top. showingTrackInfo
                    // marks the dialog for onSaveInstanceState and onPrepareDialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Static entry point that takes the activity explicitly and forwards to the private
     * showTrackInfo.
     */
    static void showLiveTrackInfo(Radio77464 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * These static helpers reset individual fetch fields on the given activity without going
     * through showTrackInfo.
     */
    static void clearTrackInfoTask(Radio77464 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77464 radio) {
        radio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77464 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object. The mode name is stored under PLAYLIST_MODE, and the message is shown only when it
     * is non-empty. commit writes synchronously on the calling thread.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences preferences = getSettingsPreferences();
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
     * The repeat mode goes to the service through setRepeatMode rather than through its playlist,
     * then to the local playlist and the REPEAT_MODE preference. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSettingsPreferences();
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
     * Both buttons share clickListener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when isPlaying is true and the
     * service is playing this playlist, so a service busy with another playlist leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playing = isPlaying && isPlayingThisPlaylist();

        // Buttons are looked up lazily, because the fields may still be null if the controls were
        // not found in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns true for any non-null string that differs from lastBadHtml. A null string or one
     * equal to lastBadHtml gives false. While lastBadHtml is null, every non-null URI returns
     * true.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }


    /**
     * Explains why access is needed, then on OK opens the system screen that grants write-settings
     * access to this package, using request code 50. onActivityResult continues the flow from
     * there. Cancel, other buttons or dismissal clear the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        permissionRequestIndex = type;
        permissionRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestIndex = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        permissionRequestIndex = -1;
                        permissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the
     * service's current track position when both describe the same playlist.
     */
    private void syncServicePlaylist(Playlist queue) {
        if (audioService != null && queue != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Only when the service's playlist is not already ours: if it is not even the same
                // list as queue, the method returns without handing queue over, so another
                // playlist keeps playing undisturbed.
                if (!servicePlaylist.matches(playlist)) {

                    if (!servicePlaylist.isSameAs(queue)) {
                        return;
                    }

                    // Works out which entry of queue should be current. The service's index is
                    // used if the service's item at that index is the item now playing. Otherwise
                    // the current item is looked up in queue, first by identity and then by URI. A
                    // result of -1 fails isValidIndex and leaves queue's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = queue.indexOf(item);
                            if (index == -1) {
                                index = queue.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (queue.isValidIndex(index)) {
                        queue.setCurrentIndex(index);
                    }
                }

                // Whenever the service has a playlist, queue takes over its player state, so
                // saveListState stores the service's real state.
                queue.playerState = audioService.getState();
            }

            // Every non-null queue reaches the service here, unless the early return above was
            // taken.
            audioService.setPlaylist(queue);
            audioService.playerType = 3;
        }
    }


    /**
     * Empty or null messages are ignored. Otherwise the shared Toast's text is replaced and shown.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(Radio77464.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up lazily and silently skips the update when the layout has no time label.
     */
    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * A swatchColor of -1 means no swatch. In that case the primary color comes from the toolbar
     * theme's text color, or stays unchanged when no theme attribute is set. The secondary color
     * starts equal to the primary and becomes the theme's accent color, derived from the primary.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int swatchTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (swatchTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, swatchTheme);
                int c = ThemeUtils.getTextColor(context);
                swatchColor = c;
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor;

        int swatchTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (swatchTheme != 0) {
            Context context = ThemeUtils.getThemedContext(this, swatchTheme);
            int c = ThemeUtils.getAccentColor(context, primaryColor);
            secondaryColor = c;
        }

        // SRC_IN keeps each icon's alpha shape and replaces its color, so play, pause and stop
        // take the primary color exactly.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }


        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the track is not a live stream, and for ringtones the device has a phone radio. Each
     * failure shows a long toast and stops. Otherwise SetRingtoneService receives the item, folder
     * and type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {

        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Radio77464.this,
                        SetRingtoneService.class);
                intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(Radio77464.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio77464.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }


    private void setTrackTitle(String title) {

        // statusText is recorded even when the title view is missing, so the saved state still
        // carries the latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks realIndex as current in the local playlist, reads the item from the adapter, and when
     * both the item and the service exist, hands the playlist over without auto-play and starts
     * the play action with that index. If the service is not bound yet, the same intent is used to
     * bind it.
     */
    private void playTrack(int realIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(realIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(realIndex);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", realIndex);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi, which sets the title only while
            // this field is null, fetch the new now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onTrackClick(int position) {

        // Negative positions are ignored. Valid ones start playback exactly like the play entries
        // in the context menu.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * The menu group id encodes the action and the item id encodes the track position, so
     * onContextItemSelected can recover both. Entries appear only for a valid position. Track info
     * is offered only when the item exists, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                contextMenu.setHeaderTitle(title);

                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {

                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {

                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {

                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {

                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a request is
     * still pending, the flow continues with the storage permission step using the stored kind and
     * position; otherwise the request is dropped. All codes, including 50, also reach the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50:

                if (canWriteSettings()) {

                    if (permissionRequestIndex != -1 && permissionRequestType != -1) {
                        requestStoragePermissionAndSet(permissionRequestIndex, permissionRequestType);
                    }
                } else {

                    permissionRequestIndex = -1;
                    permissionRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist, passing player type 3.
            if (id == R.id.play) {
                if (audioService != null) {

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
            } else if (id == R.id.prev) {

                // When the service is playing this playlist, the previous action goes to the
                // service. Otherwise only the local current index moves, and the list is redrawn
                // so its highlight follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio77464.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio77464.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggles shuffle. Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and
                // the chosen message confirms the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );

                } else {

                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // announcing each step.
                Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);

                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id is the action. Every listed group marks
     * the event handled even when nothing could be done, so only unknown groups or an id of -1
     * fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {

            int groupId = item.getGroupId();

            switch (groupId) {

                // Stores the item and shows progress dialog 3. onPrepareDialog then starts the
                // actual fetch for pendingTrackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                }
                break;

                case 1:
                    if (ringtoneAllowed) {
                        // Without write-settings access the user is first sent to the system
                        // screen. With it, the flow goes straight to the storage permission step.
                        // The kind passed here matches the menu group.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareAllowed) {
                        int errorMsgId = 0;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {

                                // Builds a plain-text ACTION_SEND intent. If the built text were
                                // empty, the station name would be used instead. Missing playlist
                                // or item shows a matching error toast.
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                String shareText = nowPlayingText;
                                if (shareText.length() == 0) {
                                    String stationName = StationNames.getName(this, stationId);
                                    shareText = getString(R.string.listening_to, stationName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorMsgId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMsgId = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        } else if (errorMsgId != 0) {
                            Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    handled = true;
                    break;

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Downloads a downloadable, non-live track and plays it when the
                            // download completes. A PendingIntent for the PLAY action carries the
                            // index, playlist id, manager prefix, title and a nested PendingIntent
                            // that reloads the playlist JSON.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // With flags 0, a matching earlier PendingIntent would otherwise
                                // be reused along with its old extras.
                                int requestId = IdGenerator.nextId();

                                Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio77464_PlaylistManager.getActionPrefix());

                                String title = audioItem.title;
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                                }

                                Intent loadServiceIntent = Radio77464_PlaylistManager.createLoadIntent(Radio77464.this,
                                        "Radio77464_playlist.json");
                                PendingIntent loadPendingService = PendingIntent.getService(
                                        Radio77464.this, IdGenerator.nextId(), loadServiceIntent, 0);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingService);

                                PendingIntent pending = PendingIntent.getService(this, requestId,
                                        playIntent, 0);

                                if (pending != null) {

                                    // A bound cache service downloads directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY set to true and the pending
                                    // play intent starts the cache service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pending);
                                    } else {
                                        Intent serviceIntent = new Intent(
                                                "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                                audioItem.uri);
                                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
                                                pending);
                                        startService(serviceIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Radio77464.this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                handled = true;
                break;

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Same eligibility as above but without auto-play: the cache service
                            // downloads directly, or a DOWNLOAD intent with AUTOPLAY set to false
                            // is started.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                handled = true;
                break;

                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback as
                    // there is for download and delete.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                handled = true;
                break;

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                handled = true;
                break;

                // Groups 14 and 15 both start playback of the chosen track.
                case 14:

                case 15:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause (16) and stop (17) act only when the chosen row is the current
                        // item of the playlist the service holds. Other rows are ignored but still
                        // count as handled.
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Resets a track's cached size to 0. If the track is the one loaded in the
                        // service, playback is stopped first. Without a bound cache service, the
                        // reset flag is set only for the current track.
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else {
                            AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                                reset = true;
                            }
                        }

                        // The list is redrawn only when something was reset, so the row shows its
                        // cleared cache state.
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77464_activity_title);

        // With View.NO_ID the inflated root keeps the ID from its own layout.
        // onToolbarSwatchReady finds the controls by R.id.music_controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // If inflating the controls produced nothing, the stub is hidden so no empty space
            // remains.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are wired to onClick here. Later lookups in updatePlayPauseButtons reuse
        // these fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(Radio77464.this);
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio77464.this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(Radio77464.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so every new instance takes the default station index.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean getTrackInfo = false;
        // Restores the dialog and fetch state. getTrackInfo becomes true if the dialog was showing
        // or a fetch was pending, and onCreate then loads the saved playlist with a maximum age of
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown right away, before any broadcast or service update arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch intent is read only on a fresh start, so rotating the screen does not replay
        // auto-play.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not already loading or expanding, expandable playlists are loaded
        // from saved JSON and fill the list when PLAYLIST_LOADED arrives. Fixed playlists are
        // built now from the resource arrays and shown immediately.
        if (!Radio77464_PlaylistManager.isLoadingOrExpanding(Radio77464.this)) {

            playlistExpandable = Playlist.isExpandable(Radio77464.this,
                    R.array.Radio77464_track_types, R.array.Radio77464_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist is accepted for up to one day (86,400,000 ms). 0 is used when
                // track info is showing or pending.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || getTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylistWithMaxAge(maxAge);
            } else {

                // Builds the playlist locally from the file, title, description and type arrays,
                // in sequential or the current shuffle mode, with repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        Radio77464.this);
                expander.path = "Radio77464/radio_playlist_406541_432666_77464";
                Playlist.PlaylistExpander builder = expander
                        .addTracks(Radio77464.this,
                                R.array.Radio77464_track_files,
                                R.array.Radio77464_track_titles,
                                R.array.Radio77464_track_descriptions,
                                R.array.Radio77464_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                setupRecycler();
            }

        } else {

            // The manager is busy. On a fresh start the activity only recomputes expandability and
            // whether to offer refresh, and shows progress if expansion is running. The progress
            // may be deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio77464.this,
                        R.array.Radio77464_track_types, R.array.Radio77464_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio77464_PlaylistManager.isExpanding(Radio77464.this)) {
                startRefreshProgress();
            }
        }


        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch color.
        applyThemeColors(-1);
    }


    /**
     * Creates the managed dialogs: 2 is the track info dialog built around trackInfoView, and 3 is
     * an indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2: {
                trackInfoView = LayoutInflater.from(Radio77464.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Radio77464.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {

                                // Clears the flag so the dialog is not restored after recreation.
                                // Cancelling the dialog does the same.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                showingTrackInfo = false;
                            }

                        });
                dialog = builder.create();
            }
            break;

            case 3: {
                ProgressDialog pd = new ProgressDialog(Radio77464.this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling the wait stops the fetch and removes dialog 3 so it is
                        // recreated next time. It only does this when a task is actually running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is always shown as an action with its icon. The refresh item is kept only when
     * needRefreshAction is true, and a deferred progress request starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container used in onCreate when the base activity
     * signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference. The binding itself is
     * released in onStop.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // This entry always answers with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(Radio77464.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Saves the list position before re-expanding, so setupRecycler can scroll back to it
            // once the new playlist arrives.
            saveListState();
            loadExpandedPlaylist();
            handled = true;

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {

            String msg = "";
            // While the service is active, the service's now-playing text is used unless it is the
            // no_track string, followed by the URI for a remote item. Otherwise the playlist's
            // current item is formatted. The station name fills in when the result is empty.
            if (audioService != null && audioService.isActive()) {

                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, currentTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            } else {

                Playlist queue = playlist;
                if (queue != null && queue.getCurrentIndex() != -1) {
                    AudioItem audioItem = queue.getCurrentItem();
                    msg = buildNowPlayingText(audioItem);
                }

            }

            String shareText = msg;
            if (shareText.length() == 0) {
                String stationName = StationNames.getName(this, stationId);
                shareText = getString(R.string.listening_to, stationName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle menu entries apply the mode but leave handled false, so the superclass
            // also receives them.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries act and report handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first visible row and playback state whenever the screen leaves the
        // foreground.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs just before each showing. For dialog 2 this covers title, artist,
     * album, year, stream info and description; for dialog 3 it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialogFragment) {
        super.onPrepareDialog(id, dialogFragment);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView titleText = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleText != null) {
                            // Falls back to the track_has_no_title string when no title was
                            // gathered.
                            String title = getString(R.string.track_has_no_title);
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            }
                            titleText.setText(title);
                        }

                        View artistHeading = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView
                                .findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        // Each section's heading, divider line and text are shown only when its
                        // field is non-empty, and hidden entirely otherwise.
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

                        View albumHeading = trackInfoView
                                .findViewById(R.id.album_heading);
                        View albumLine = trackInfoView
                                .findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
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

                        View yearHeading = trackInfoView
                                .findViewById(R.id.year_heading);
                        View yearLine = trackInfoView
                                .findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                        if (trackInfoYear != null
                                && trackInfoYear.length() > 0) {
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

                        View shoutcastHeading = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView
                                .findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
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

                        View descriptionHeading = trackInfoView
                                .findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView
                                .findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog lays out,
                                // restoring trackInfoScrollY, for example after a rotation.
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0,
                                                    trackInfoScrollY);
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
                }
                break;

            case 3:

                // Chooses how to fetch. Live streams use StreamInfoTask2 when isNewBadHtml accepts
                // their URI, and are otherwise shown at once with empty info. Assets are read
                // through MetadataLoader. Everything else uses StreamInfoTask.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        String location = item.uri;

                        boolean doNew = false;
                        if (isNewBadHtml(location)) {
                            doNew = true;
                        }

                        // The stream fetch reports through Radio77464$15.
                        if (doNew) {
                            // The task is stored in trackInfoTask so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            pendingTrackInfoItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio77464$15(this, item));
                            trackInfoTask = task;
                            String url = item.uri;
                            task.execute(url);
                        } else {
                            TrackInfo2 info = TrackInfo2.empty();
                            showTrackInfo(item, info);
                        }


                    } else {
                        pendingTrackInfoItem = item;
                        if (item.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(new Radio77464$16(this, item));
                            trackInfoTask = loader;

                            try {
                                String location = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder music and URI a.mp3 open music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    location = folder + "/" + location;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(location);
                                loader.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // Radio77464$17 callback for the item is posted instead of waiting
                                // on a loader.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio77464$17(this, item));
                                }

                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(new Radio77464$16(this, item));
                            trackInfoTask = task;
                            String url = item.uri;
                            task.execute(url);
                        }
                    }

                } else {

                    // With no pending item, a Radio77464$18 callback is posted.
                    if (handler != null) {
                        handler.post(new Radio77464$18(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind. A grant continues with the stored track position,
     * while a denial does nothing further. Unknown codes go to the superclass, and the pending
     * pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    int trackIndex = permissionRequestType;
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    int trackIndex = permissionRequestType;
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    int trackIndex = permissionRequestType;
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestIndex = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. EXPANDED status expands again, SAVED
        // status reloads the saved file with a one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio77464_PlaylistManager
                    .getStatus(Radio77464.this);

            if (status == PlaylistStatus.EXPANDED) {

                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework keeps state across a configuration change. onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The item being fetched is saved so onCreate can restart the fetch.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing. Otherwise
        // nothing is saved under the key, and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    int scrollY = view.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", scrollY);
                }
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

        sourceType = PodcastPreferences.getPlayerType(Radio77464.this);

        // Binds with the START action and player type 3 unless a binding exists or is already
        // requested. Playback UI updates wait for onServiceConnected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once, guarded by its null field, through
        // LocalBroadcastManager, so only broadcasts sent inside this app process arrive.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }


        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.zalrabex.music90s.radio.Radio77464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.zalrabex.music90s.radio.Radio77464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.zalrabex.music90s.radio.Radio77464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.zalrabex.music90s.radio.Radio77464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.zalrabex.music90s.radio.Radio77464.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Redraws right away in case the service is already connected. Without a service this does
        // nothing.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();


        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio77464_PlaylistManager.isSavingOrExpanding(Radio77464.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // Clearing both binding flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackServiceConnection);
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

        // The cached views are dropped so later lookups find the current layout's views. A null
        // title view also makes the next updatePlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }


    /**
     * Called by AndromoActivity
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {

        // -1 means no swatch, and the controls bar keeps its background. The title color goes
        // through applyThemeColors, where -1 again means derive from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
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

        return getString(R.string.Radio77464_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity and a fixed string.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other value throws
     * IllegalArgumentException. Every call in this class passes one of the three types.
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", so the result is always "radio_event".
     */
    private static String getAnalyticsEventName() {

        String result = "Radio";

        return result.toLowerCase() + "_event";
    }

    /**
     * Gives the manager a playlist built from path, modes and owner, then asks it to expand the
     * resource arrays into it and save the JSON afterwards. PLAYLIST_EXPANDED, or an ERROR
     * broadcast with ERROR_EXPANDING status, ends the refresh progress started here.
     */
    private void loadExpandedPlaylist() {
        Intent loadIntent = new Intent(
                "com.zalrabex.music90s.radio.Radio77464.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77464_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                Radio77464.this);
        expander.path = "Radio77464/radio_playlist_406541_432666_77464";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager reads its input from a static slot, so it must be set before the intent
        // starts the service.
        Radio77464_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77464_track_files);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77464_track_titles);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77464_track_descriptions);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77464_track_types);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77464_playlist.json");
        loadIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the new playlist, then
     * restores the saved scroll position.
     */
    private void setupRecycler() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio77464.this, this,
                    Radio77464.this, playlist, R.layout.audio_list_row_radio77464));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // Pending auto-play starts only when the service is stopped, or paused on a
                // different playlist, so it never interrupts live playback. The pending request is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }


    /**
     * All shuffle and repeat preferences live in this private file, which is separate from the
     * per-activity file used for list position.
     */
    private SharedPreferences getSettingsPreferences() {
        SharedPreferences preferences = getSharedPreferences(
                "com.zalrabex.music90s.radio.AudioActivity",
                Context.MODE_PRIVATE);
        return preferences;
    }


    /**
     * Resolution order: the local playlist's mode, else the service's mode, else SEQUENTIAL.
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
     * Acts only while the service holds this playlist. An active service updates the title and
     * time and restarts the progress loop; an inactive one resets the time to 0:00. The buttons
     * follow the play state in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {

                // The title is fetched only when the view field is null, which happens after
                // playTrack, onStop or on first use. Otherwise broadcasts keep the title current.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing pending callbacks before posting keeps a single progress loop
                    // running on the label, even if this method runs many times.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * True whenever the service holds a playlist that isSameAs ours, including while it is paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77464.PlaylistManager.action.SAVE",
                null, this, Radio77464_PlaylistManager.class);
        intent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77464_playlist.json");
        // The manager reads the playlist from its static slot, which is why it is set right before
        // the save intent starts the service.
        Radio77464_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {

        boolean result = true;

        // Write-settings access must be granted at runtime only from API 23 (M) on. Earlier
        // versions always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Otherwise any phone type except
        // PHONE_TYPE_NONE qualifies.
        if (telephonyManager == null) {

            return true;
        } else {

            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise startProgressWhenReady
     * makes onCreateOptionsMenu start it later.
     */
    private void startRefreshProgress() {
        boolean doLater = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            doLater = false;
        }

        startProgressWhenReady = doLater;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void restoreScrollPosition() {

        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            // Scrolls to the row saved under listIndex in the activity's own preferences, or the
            // top when nothing was saved.
            int index = state.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {

        if (layoutManager != null) {

            int firstVisibleItemPositionRaw = layoutManager.findFirstCompletelyVisibleItemPosition();

            int firstVisibleItemPosition = firstVisibleItemPositionRaw;

            // NO_POSITION, for example an empty or not yet laid out list, is stored as 0 so
            // restoreScrollPosition always gets a valid row.
            if (firstVisibleItemPositionRaw == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);

                    // The playlist's player state name and current index are stored next to the
                    // list position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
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
     * Every broadcast is ignored unless the service holds this playlist, so playback of another
     * playlist never touches this screen.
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

                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows play and starts blinking the time label until playback resumes
                    // or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Stopped resets progress, shows play, stops blinking, and blanks the title
                    // unless it already shows the no_track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Redraws the list after each state change so rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {

                // A missing SEEK_POSITION extra counts as 0, shown as the formatted zero position.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                String title = getString(R.string.no_track);
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is stopped and the title currently shows something other than no_track,
                // which keeps a stopped screen empty.
                if (text != null && text.length() != 0) {
                    title = text;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message. A null message leaves the
                // title unchanged.
                String msg = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Swaps in the playlist the manager loaded, keeps the UI and service in step with it,
            // saves it again and redraws.
            if ("com.zalrabex.music90s.radio.Radio77464.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed against the old playlist before it is replaced. A service with no
                // playlist counts as holding the same one.
                boolean isSamePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist));

                // A freshly loaded playlist keeps the current repeat mode and takes the shuffle
                // mode from getPlaylistMode. Any mode stored in the loaded file is overwritten.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist queue = Radio77464_PlaylistManager.getCurrentPlaylist();
                if (queue != null) {
                    playlist = queue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service is synced first, the list is rebuilt second,
                    // and the playlist is saved third. Finally the service receives the same
                    // object if it was on this playlist.
                    syncServicePlaylist(playlist);

                    setupRecycler();

                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();


                    // Restarts blinking when the new playlist is paused in the service, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        final AudioService.PlaybackState state = audioService
                                .getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // A missing or stale saved playlist is rebuilt by expanding the resource arrays.
                loadExpandedPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77464.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Handled like PLAYLIST_LOADED but without saving, since expansion was requested
                // with SAVE_AFTER_EXPANDING. Refresh progress ends afterwards, whether or not a
                // playlist arrived.
                boolean isSamePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist queue = Radio77464_PlaylistManager
                        .getCurrentPlaylist();
                if (queue != null) {
                    playlist = queue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecycler();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.zalrabex.music90s.radio.Radio77464.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.zalrabex.music90s.radio.Radio77464.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent
                        .getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {

            }

        }

    }

    /**
     * Walks the playlist on a background thread and reconciles each cached entry with the file
     * system and with playback. Missing files clear the cached flag or reset DOWNLOADED entries to
     * NONE. QUEUED entries download when allowed. PLAYING or STREAMING entries that are not the
     * current item become STOPPED. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * All state is read through this reference, including the playlist and both services.
         */
        Radio77464 activity;


        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioService service = activity.audioService;

                // File checks run only when a connection is reported. Without one, fileExists
                // stays false, so cached entries lose their flag and DOWNLOADED ones fall back to
                // NONE.
                boolean hasNetwork = NetworkState.isConnected();

                boolean hasWifi = NetworkState.isDownloadAllowed();

                if (service != null) {

                    boolean isSamePlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {

                        // When the service plays another playlist, the current item is an empty
                        // item, so no entry here counts as current.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each entry, so cancel(true) from onStop
                        // stops the walk between entries.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioFileName = item.uri;

                            boolean matchesCurrentItem = item
                                    .isSameAs(currentItem);

                            String cacheFileName = audioFileName;

                            if (activity.audioCacheService.hasItem(cacheFileName)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(cacheFileName);

                                // A cached entry keeps its flag only if its file exists. A
                                // DOWNLOADED but unflagged entry gains the flag when the file
                                // exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {

                                    boolean fileExists = false;
                                    if (hasNetwork) {

                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {

                                        activity.audioCacheService.setItemFlag(
                                                cacheFileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean fileExists = false;
                                    if (hasNetwork) {

                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {

                                        activity.audioCacheService
                                                .setItemFlag(cacheFileName,
                                                        true);
                                    } else {

                                        activity.audioCacheService.setItemStatus(
                                                cacheFileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading only when downloads are allowed
                                // and the track is downloadable and not live.
                                if (hasWifi
                                        && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .downloadFile(audioFileName);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !matchesCurrentItem)) {

                                    activity.audioCacheService.setItemStatus(
                                            cacheFileName,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            if (isSamePlaylist && matchesCurrentItem) {
                                boolean playing = activity.audioService.isPlaying();

                                if (playing) {
                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService
                                                .setItemStatus(cacheFileName,
                                                        CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {

                                        activity.audioCacheService
                                                .setItemStatus(cacheFileName,
                                                        CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService
                                            .setItemStatus(cacheFileName,
                                                    CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a playback service only the file reconciliation runs; playback
                    // statuses are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioFileName = item.uri;

                            String cacheFileName = audioFileName;

                            if (activity.audioCacheService.hasItem(cacheFileName)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(cacheFileName);

                                if (cacheItem.cached) {

                                    boolean fileExists = false;
                                    if (hasNetwork) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {

                                        activity.audioCacheService.setItemFlag(
                                                cacheFileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean fileExists = false;
                                    if (hasNetwork) {

                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {

                                        activity.audioCacheService
                                                .setItemFlag(cacheFileName,
                                                        true);
                                    } else {

                                        activity.audioCacheService.setItemStatus(
                                                cacheFileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {

            // A cancelled task never redraws, and an uncancelled one redraws only when an entry
            // was updated.
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
