/*
 * Plays this station's playlist through a bound AudioService and lists its tracks in a
 * RecyclerView. onCreate either builds the playlist straight from resource arrays or asks
 * Radio165791_PlaylistManager to load or expand it. The manager's replies arrive as local
 * broadcasts at PlaylistManagerReceiver, which installs the playlist, hands it to the service and
 * refreshes the list. Playback commands go to the service as intents, and its state broadcasts
 * drive the buttons, title, seek bar and blinking time through AudioServiceReceiver. onStart binds
 * and registers receivers and onStop undoes both, while track info, ringtones, sharing and cache
 * actions come from the context menu and managed dialogs.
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
 * Passes itself to PlaylistAdapter as the adapter's context, track click listener and context menu
 * listener, so row taps arrive at onTrackClick and row menus at onCreateTrackContextMenu.
 */
public class Radio165791 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog id for the finished track info dialog; onPrepareDialog fills its views from
     * the trackInfo fields each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; preparing it is what starts the
     * metadata fetch for trackInfoItem.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the permission request codes 1 to 3, which reuse the ringtone type values.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean firstRun = true;
    /**
     * A single static helper shared by every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background color from onToolbarSwatchReady, also painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it and the receivers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Null until playerConnection delivers the service and set back to null in onDestroy; nearly
     * every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Only set by cacheConnection; while it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with action intents.
     */
    private AudioCacheService cacheService;
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * stop a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this app's process; the instance is fetched in onCreate before
     * onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout, created with TRACK_INFO_DIALOG; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    // Track info dialog contents
    int trackInfoScrollY;
    /**
     * These strings are written by fillTrackInfo and stored in the saved state, so a recreated
     * activity can rebuild the dialog without fetching the metadata again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; when it is non-null, onSaveInstanceState stores it and
     * onCreate treats the restore as track info in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is not queried again, and onPrepareDialog shows
     * empty stream info instead; it is declared volatile so reads see writes made on any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist; it selects loading through
     * the manager over building in place, and it controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as both the playlist and the service are available;
     * onCreate clears it and the connection or refresh path consumes it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Used both to scroll to the saved position and to read the first fully visible row when
     * saving.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the options menu exists and when the refresh action has been removed;
     * startRefreshProgress tests it to decide whether to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request made before the menu existed, so onCreateOptionsMenu can
     * start it; it is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved so that a rotation can reopen the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist; it can be replaced by the service's own instance or by one
     * the manager delivers, so compare playlists with isSameAs and not by reference.
     */
    private Playlist playlist;
    private PendingLoader pendingLoader;
    /**
     * These views are looked up lazily and cached; onStop sets seekBar and trackTitleView back to
     * null so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills in the default station index; the share actions use it for the
     * fallback text.
     */
    int stationId = -1;
    /**
     * Pending ringtone request: a type of 1, 2 or 3 and a track index, with -1 meaning none; both
     * survive the permission dialogs and the settings screen until a callback completes or cancels
     * them.
     */
    private int ringtoneType = -1;
    private int selectedTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB defaults of translucent white until applyThemeColor replaces them.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Together these two flags stop onStart and playTrack from binding twice; onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * While these stay false, onCreateTrackContextMenu adds no ringtone, notification or alarm
     * entries, and onContextItemSelected ignores groups 1 to 3.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * Selects whether onCreateOptionsMenu keeps the share item as an always-visible icon or
     * removes it.
     */
    private boolean showShareItem = true;
    /**
     * Phase of the blinking time display, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that creates the activity, so posted runnables such as the
     * dialog updates run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack extra on a fresh start, or -1 for none; it
     * is used once and then reset.
     */
    private int autoPlayTrack = -1;

    // Provides the audio service reference once it's bound.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder whose serviceReference holds the AudioService;
            // the result of get() is null-checked before any playlist work below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist decisions so buttons and time reflect the service's current
            // state even if nothing else happens.
            updatePlaybackUi();

            // Set UI according to whether we're currently playing the same playlist
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // If the service already holds an equivalent playlist, adopting its instance
                    // lets the list and the service share one current index and one player state.
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Keep the service's playlist reference
                        playlist = currentPlaylist;
                        audioService.playerType = 3; // Music
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // No playlist in the service yet - hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3; // Music
                    audioService.setAutoPlay(false);
                }

                // If we were requested to start playing a certain track index do that now
                if (autoPlayTrack >= 0) {
                    // A specific track request wins over autoPlayFirst; clearing both and
                    // returning means a request of 4 plays track 4 once and track 0 is not started
                    // as well.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    // Starts the first track only when no particular index was requested; the flag
                    // is cleared so the start happens once.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so the null checks
            // elsewhere still pass after a disconnect.
            serviceBound = false;
        }
    };

    // Keep a reference to the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the cache file before asking the service to preload this station's cache
            // file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio165791_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the pending loader together with the service it depended on.
            pendingLoader = null;
        }
    };

    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time if blinkOn is set and hides it otherwise, then flips the
            // flag; starting from false, the first tick hides and the second shows.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and time display once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing; after a
            // pause or stop the chain ends until updatePlaybackUi posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service knows none; the seek bar still receives
                    // -1, which the progress bar clamps to zero, while the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar present the next tick is posted on it; the branch below
                        // posts on the time view instead.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Path used when no seek bar was found: only the time text is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item; it reads only the item's fields, not the service.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Stays empty for a null item or one without title or uri, so the result is then the
        // listening_to template with an empty argument.
        String itemTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                itemTitle = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String release = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveRelease = (release != null && release.length() > 0);

                // Appends the present parts in album, artist, year order inside parentheses, each
                // separated by a comma; for example title "Song", album "Hits", no artist and year
                // "1995" gives "Song (Hits, 1995)".
                if (haveAlbum || haveArtist || haveRelease) {
                    itemTitle += " (";

                    if (haveAlbum) {
                        itemTitle += album;

                        if (haveArtist) {
                            itemTitle += ", " + artist;
                        }

                        if (haveRelease) {
                            itemTitle += ", " + release;
                        }
                    } else if (haveArtist) {
                        itemTitle += artist;

                        if (haveRelease) {
                            itemTitle += ", " + release;
                        }
                    } else if (haveRelease) {
                        itemTitle += release;
                    }

                    itemTitle += ")";
                }

                // Remote items also carry their uri, so the share text points at the stream, as in
                // "Song (Hits) " followed by the uri.
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += audioItem.uri;
                }
            } else {
                // An item without a title falls back to its uri; remote items get no second copy
                // of the uri here.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    itemTitle = audioItem.uri;
                }
            }
        }

        // Every path goes through the listening_to format string, whose content decides the final
        // wording.
        return getString(R.string.listening_to, itemTitle);
    }

    // Asks for storage permission if needed, otherwise sets the ringtone right away.
    private void startRingtoneAction(int type, int position) {
        // Storing the request first lets the permission callbacks finish it, because they receive
        // only a request code and a grant result.
        ringtoneType = type;
        selectedTrackIndex = position;
        // Storage permission is needed before the ringtone service is started; without it the
        // request is deferred to the dialog or the system prompt.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the app's own dialog explains
            // first and only its OK button leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending ringtone type, so
                                // onRequestPermissionsResult can switch on 1, 2 or 3 to pick the
                                // ringtone kind.
                                ActivityCompat.requestPermissions(Radio165791.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
                                return;
                            default:
                                ringtoneType = -1;
                                selectedTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        ringtoneType = -1;
                        selectedTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is requested directly with the type as
            // request code; the pending fields stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Maps the menu's 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm
        // types; any other value does nothing.
        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The permission was already held and setRingtone ran synchronously, so the pending
        // request is cleared at once.
        ringtoneType = -1;
        selectedTrackIndex = -1;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver turns into an install or an expansion.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.action.LOAD", null, this,
                Radio165791_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165791_playlist.json");
        // Callers pass 86400000 ms, which is 24 hours, for the normal case; onCreate passes 0
        // instead while track info is being restored.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 shoutcastInfo) {
        // Clearing these first keeps onSaveInstanceState from saving a fetch that has already
        // finished.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The work is posted to the handler so the dialog changes run on the handler's thread
            // whichever thread delivered the info.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates a fresh one and a new fetch starts.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    // Scroll to top every time a new track info dialog is opened
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * These static helpers give code outside this class access to the private showTrackInfo method
     * and to the track info fields.
     */
    static void showLiveTrackInfo(Radio165791 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio165791 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio165791 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio165791 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * The stream info is compared to TrackInfo2.empty() by reference. With info, the title
     * becomes the item title, two line separators, then the song title, for example "Station", a
     * blank line, then "Song". Artist, album and year are always emptied here, so those dialog
     * sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 shoutcastInfo) {
        String shoutcastText;
        // The empty marker is compared by reference, so only that exact shared instance, or null,
        // selects the title-only branch.
        if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + shoutcastInfo.getSongTitle() : audioItem.title;
            // Builds five lines separated by the platform line separator: online or offline from a
            // nonzero status, then current and unique listeners, peak listeners, maximum listeners
            // and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutcastInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(shoutcastInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            // No stream info - just use the item's title
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description is copied from the item in both branches.
        trackInfoDescription = audioItem.description;
    }

    // Sets the playlist mode that determines whether tracks are played in order or shuffled.
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        // The activity's playlist and the service's playlist may be different objects, so both get
        // the new mode.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        // And save as the default
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // The options menu passes null for a silent change, while the shuffle button passes a
        // message and gets a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The service's mode is changed through its setter, while the activity's playlist has its
        // field set directly; both are updated so each copy agrees.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // And save as the default
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument; the
        // cancel listener covers back presses and touches outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playerActive) {
        // Pause is shown only when the player is active and is playing this activity's playlist,
        // so exactly one of play and pause is visible when both views exist.
        boolean showPause = (playerActive && isPlayingCurrentPlaylist());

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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False when there is no cache service or no name; otherwise the service resolves the name
        // to a path and the file's existence decides.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean differsFromLastBadHtml(String url) {
        // A null uri counts as not differing, so it never triggers a stream query.
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used when the system write-settings permission is missing; the pending request is stored
     * because the settings screen returns no grant result.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        ringtoneType = type;
        selectedTrackIndex = position;

        // Prompt; the user then grants the permission in the system settings
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen for this package; onActivityResult with code 50
                        // then checks canWriteSettings again to learn the user's choice.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    }
                    default: {
                        ringtoneType = -1;
                        selectedTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                ringtoneType = -1;
                selectedTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track where possible.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist; when the service has no playlist
        // yet, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds the activity's previous playlist, no index repair is
                // needed; if it holds some other playlist that is not the new one either, the
                // service is left alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when it still points at the item being
                    // played; otherwise the item is looked up in the new playlist, first as an
                    // item and then by uri.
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
                    // For example, if the playing item moved from index 2 to index 5 in the new
                    // list, index 5 becomes current; an index of -1 or out of range leaves the
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state into the new playlist before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // A helper for popping up toasts.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text of the previous
            // one rather than queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int color) {
        // -1 means derive the color from the toolbar theme; opaque white is also -1 as an int, so
        // it takes this path too. Without a theme, textColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // Defaults to the text color and is replaced by the theme's accent only when a toolbar
            // theme exists.
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape while replacing its color with the text color.
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int index, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, item present, not a
        // live stream, and device able to take a ringtone; each failure shows its own long toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without a cellular radio can still set notification and alarm
                    // sounds but not a ringtone.
                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService; its result comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // Looks the view up lazily; if the layout lacks it, the text is silently dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Starts playing the track at the given index through the audio service.
    private void playTrack(int index) {
        // The current index is set first so the service's copy of the playlist already points at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Proceeds only if the adapter has an item at the index and the service is known;
        // recyclerView must have been set up in onCreate.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3; // Music
            audioService.setAutoPlay(false);
            Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msg.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(msg);
            // Nulling the cached title view makes updatePlaybackUi fetch and set the now-playing
            // text again.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                // When not bound yet, binds with the same play intent; onServiceConnected then
                // refreshes the UI, so updatePlaybackUi is skipped here.
                bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup so that the saved state holds it even without
        // a title view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Delegates to Playlist so a null playlist is handled there.
        return Playlist.repeatModeOf(playlist);
    }

    private String getRingtoneTypeName(int type) {
        int titleId;
        // Accepts only the three RingtoneManager constants; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    titleId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    titleId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            titleId = R.string.alarm_sound;
        }
        return getString(titleId);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        Intent msg = new Intent("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio165791_PlaylistManager.class);
        // Builds a placeholder playlist describing the station path, current shuffle mode, repeat
        // off and owner class, and stores it in the manager before the EXPAND request starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio165791/radio_playlist_406541_432666_165791";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio165791_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource array ids for files, titles, descriptions and track types; the manager expands
        // from them and, with SAVE_AFTER_EXPANDING, also writes the JSON file.
        msg.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio165791_track_files);
        msg.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio165791_track_titles);
        msg.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio165791_track_descriptions);
        msg.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio165791_track_types);
        msg.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165791_playlist.json");
        msg.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);

        // The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has created the list.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later refreshes only swap its playlist, which keeps the
            // same adapter and layout manager.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165791));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved scroll row after every refresh, so the refresh action's saved
        // position comes back once the new list is shown.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-starts only if the service is stopped, or paused on a different playlist;
                // for example, a pause on this same playlist is kept, and the request is still
                // cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither a track request nor autoPlayFirst there is nothing to start.
                if (!autoPlayFirst) {
                    return;
                }
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file holding the shuffle and repeat defaults; it is separate from the
        // activity-private file used for the list position.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Priority order: the activity's playlist, then the service's mode, then SEQUENTIAL
            // when neither exists.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Restores the scroll position of the main list from the preferences.
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class; a missing key restores row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    // Saves the scroll position of the main list.
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        // Also records the player state name and current track index alongside the
                        // scroll row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // The blinker may have stopped while the time was hidden, so the view is made visible
        // again.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The gate for most UI updates: the service exists and its playlist is equivalent to the
        // one shown.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean ok = true;

        // Below Android 6.0 the write-settings permission is granted at install, so true is
        // returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // Resets both the seek bar and the time text to the start.
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio; PHONE_TYPE_NONE identifies devices
        // without telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        boolean result = false;

        // Check card state
        String status = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only media is rejected.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            result = true;
        }

        return result;
    }

    private void startRefreshProgress() {
        boolean pending;
        // Expanding the refresh item's action view shows the progress; without a menu the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not ready yet; start once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears any deferred request too, so a later menu creation does not restart the progress.
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updatePlaybackUi() {
        // Update title and track time if we're up and running
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // Set title if it's not already set
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Display current seek position
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first ensures only one once-a-second update chain runs, even when
                    // this method is called repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Clear time display
                setTimeText("0:00");
            }
            // Passes the service's playing state, which decides whether pause or play is visible.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent msg = new Intent("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.action.SAVE", null, this,
                Radio165791_PlaylistManager.class);
        msg.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165791_playlist.json");
        // The manager reads the playlist from this static slot, so it must be set before the SAVE
        // service starts.
        Radio165791_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions from the adapter, such as a row no longer in the list, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // The group id encodes the action and the item id carries the row position: 6 info, 1
        // ringtone, 2 notification sound, 3 alarm, 4 share; onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a cellular radio, matching the check that setRingtone
            // makes.
            if (canSetRingtone && hasCellularRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165791_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the shared helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant, so the permission is checked again; if granted,
        // the stored request goes on to startRingtoneAction, which may still ask for storage
        // permission.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (ringtoneType != -1 && selectedTrackIndex != -1) {
                    startRingtoneAction(ringtoneType, selectedTrackIndex);
                }
            } else {
                ringtoneType = -1;
                selectedTrackIndex = -1;
            }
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
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play resumes at the playlist's current index, or 0 without a playlist, and
                    // sends player type 3 to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    msg.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    msg.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(msg);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // While the service plays this playlist, previous and next go to the service;
                    // otherwise only the local index moves and the list is redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
                    // reports, with a toast naming the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, showing a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 is not a row and goes to
        // the superclass.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    if (canSetRingtone) {
                        // Write-settings permission is obtained first; startRingtoneAction then
                        // handles storage permission and the actual request.
                        if (canWriteSettings()) {
                            startRingtoneAction(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            startRingtoneAction(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            startRingtoneAction(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // Falls back to the station name when the built text is empty.
                                String shareText = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                                        : nowPlaying;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                default:
                    switch (groupId) {
                        case 11:
                            // Download the track, then play it
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // A fresh request code per pending intent keeps them distinct,
                                    // because PendingIntent.getService returns an existing
                                    // matching one when code and intent are equal.
                                    int requestCode = IdGenerator.nextId();
                                    Playlist currentPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio165791_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio165791_PlaylistManager.createLoadIntent(this,
                                            "Radio165791_playlist.json");
                                    // A LOAD intent for this station's JSON file travels inside
                                    // the PLAY intent as its own pending intent with a separate
                                    // fresh code.
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplayIntent != null) {
                                        // Uses the bound cache service when available; otherwise
                                        // the same request goes as an intent with AUTOPLAY and the
                                        // pending play intent.
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            // Download only
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Download only, through the bound service or a DOWNLOAD
                                    // intent with AUTOPLAY false.
                                    if (cacheService == null) {
                                        Intent msg = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        msg.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                        msg.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                        startService(msg);
                                    } else {
                                        cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback.
                            if (playlist != null && cacheService != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            // Both groups simply play the row.
                            playTrack(position);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause and stop apply only when the row is the service's current
                            // track in this same playlist; other rows are ignored.
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                            break;
                        case 18:
                            // Resets the item's cached size to 0, first stopping playback when the
                            // row is the track being played; the list is redrawn only when
                            // something changed.
                            if (audioService != null && playlist != null) {
                                boolean update = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();
                                    if (cacheService != null) {
                                        cacheService.setItemSize(playlist.getUri(position), 0);
                                    }
                                    update = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                    update = true;
                                }
                                if (update) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // Delete from cache
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // Deletes the cached file through the bound service, or
                                    // through a DELETE intent when none is bound.
                                    if (cacheService == null) {
                                        Intent msg = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        msg.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                        startService(msg);
                                    } else {
                                        cacheService.deleteCachedFile(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else if (playlist != null) {
            // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
            // trackInfoItem.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                trackInfoItem = audioItem;
                showDialog(GETTING_TRACK_INFO_DIALOG);
            }
        }
        // Every handled group returns true, including when its preconditions left nothing to do.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio165791_activity_title);
        // The controls layout is inflated before the buttons are looked up, because they live in
        // radio_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // Fixed size lets the list skip relayouts when only its item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // The restored track info fields let a reopened dialog skip a new fetch; a saved
        // trackInfoItem also counts as restoring.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a recreated activity does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously; otherwise the
        // playlist is built here from the resource arrays and shown at once.
        if (!Radio165791_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165791_track_types,
                    R.array.Radio165791_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist for up to a day unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio165791/radio_playlist_406541_432666_165791";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio165791_track_files,
                        R.array.Radio165791_track_titles,
                        R.array.Radio165791_track_descriptions,
                        R.array.Radio165791_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the result; a fresh start
            // still computes the expandable flags, and an expansion in progress shows the refresh
            // progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio165791_track_types,
                        R.array.Radio165791_track_files);
            }
            if (Radio165791_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor derive the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        // Keep the track info so it can be restored after a configuration change
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                {
                    // Display a progress dialog
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next request builds a new dialog and starts again.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                    break;
                }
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

        // Always show the share item as an icon
        if (showShareItem) {
            // The share item is forced to show as an icon in the toolbar.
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
            // Keeps the refresh item for startRefreshProgress and starts any progress that was
            // deferred before the menu existed.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen answers the go-to-current-track action with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding so refreshPlaylistView can
                    // return to it.
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String textToShare = "";
                    // With an active service the text comes from the now-playing text, unless it
                    // is no_track, plus the uri for remote items; otherwise it comes from the
                    // playlist's current item.
                    if (audioService != null && audioService.isActive()) {
                        String currentSong = audioService.getNowPlayingText();
                        if (currentSong != null && currentSong.length() > 0
                                && !currentSong.equals(getString(R.string.no_track))) {
                            textToShare = getString(R.string.listening_to, currentSong);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (textToShare.length() > 0) {
                                textToShare = textToShare + " ";
                            }
                            textToShare = textToShare + audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        textToShare = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    // Fall back to sharing the station name
                    String shareText = textToShare.length() == 0
                            ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                            : textToShare;
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(share);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // Both shuffle items report unhandled, so the superclass also sees them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row, player state and current track each time the screen leaves the
        // foreground.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, so the views always reflect the current
        // trackInfo fields.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Each section's heading, line and text are shown together when its string is
            // non-empty and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistSep = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistSep != null) {
                        artistSep.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide whole section
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistSep != null) {
                        artistSep.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumSep = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumSep != null) {
                        albumSep.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide whole section
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumSep != null) {
                        albumSep.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearSep = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearSep != null) {
                        yearSep.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide whole section
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearSep != null) {
                        yearSep.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSep = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSep != null) {
                        shoutcastSep.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide whole section
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastSep != null) {
                        shoutcastSep.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSep = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSep != null) {
                        descriptionSep.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll to where the scrollview was last scrolled to on rotation
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    // Hide whole section
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionSep != null) {
                        descriptionSep.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams are queried for stream info unless their uri equals lastBadHtml, in
                // which case the dialog opens with the empty info marker.
                if (audioItem.type.isLiveStream()) {
                    // Only query streams that haven't failed before
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio165791$15(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = audioItem;
                // Asset items are read through an asset file descriptor; the path is prefixed with
                // the playlist folder when one is set, for example "music" and "a.mp3" give
                // "music/a.mp3".
                if (audioItem.isAsset()) {
                    // It's an asset file - retrieve tags from the asset
                    MetadataLoader task = new MetadataLoader(new Radio165791$16(this, audioItem));
                    trackInfoTask = task;
                    try {
                        String assetName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String fullName = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and a callback
                        // is posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio165791$17(this, audioItem));
                        }
                        return;
                    }
                }
                // It's an external file - retrieve tags from its URL
                StreamInfoTask task = new StreamInfoTask(new Radio165791$16(this, audioItem));
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // A dialog shown with no item to fetch posts a callback to the handler.
            if (handler != null) {
                handler.post(new Radio165791$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes by startRingtoneAction; the
        // stored track index supplies the row.
        switch (requestCode) {
            // Set ringtone
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(selectedTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            // Set notification sound
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(selectedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            // Set alarm sound
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(selectedTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Done processing - clear pending
        ringtoneType = -1;
        selectedTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, an EXPANDED status leads to expanding again, while a SAVED
        // status reloads the file if it is at most 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165791_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here must match a key read in onCreate, including "LastBad7Html".
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog so a rotation restores it.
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

        // The player type preference is read on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio playback service
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent listenIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this,
                    AudioService.class);
            listenIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(listenIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receiver filters
        if (audioReceiver == null) {
            // The service's state, text, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Does nothing until the service is connected; onServiceConnected calls it again then.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expanded playlist unless it's already saved
        if (playlistExpandable && !Radio165791_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting both binding flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Clean up receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views and the pending progress runnable leaves nothing updating a
        // stopped screen.
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        // -1 means no background color; the text color goes to applyThemeColor, where -1 means
        // derive it from the theme.
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result updates the UI
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Listen for playlist events
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The apply decision is taken before the playlist is replaced, by comparing the
            // service's playlist with the old one.
            if ("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it isn't playing another playlist
                boolean applyToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    applyToService = false;
                }

                // The session's repeat and shuffle modes are read first and carried over onto the
                // delivered playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio165791_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();

                    // A freshly loaded playlist is saved straight away.
                    savePlaylist();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Set UI according to whether we're currently playing the same playlist
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A playlist that could not be loaded is rebuilt by expanding it from the resource
            // arrays.
            if ("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.zalrabex.music90s.radio.Radio165791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as for a loaded playlist, without saving, and the refresh
                // progress ends afterwards.
                boolean applyToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    applyToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio165791_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action; for ERROR, Enum.valueOf throws
            // IllegalArgumentException on a STATUS name that is not a PlaylistStatus constant.
            if (!"com.zalrabex.music90s.radio.Radio165791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio165791.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Broadcast receiver for UI-service communications
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that aren't relevant
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zeroed time; Stopped
                    // clears progress and the title unless the title is no_track; Playing
                    // refreshes the UI; Paused starts the blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Clear seek bar
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear status line
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Show seek position
                if (seekBar != null) {
                    // The seek position comes from the broadcast extra, 0 when missing, and
                    // updates the bar when one exists and the text in any case.
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Don't show a title once playback has stopped
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text received after a stop is
                // blanked unless the title already reads no_track.
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
                return;
            }
            if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        Radio165791 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean queueModified = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With no connection useCache is false, so even a cached file that still exists
                // loses its cached flag.
                boolean useCache = NetworkState.isConnected();
                boolean useDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    queueModified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheFileName = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            // Reconciles each known item: a cached flag without a usable file is
                            // cleared, and a DOWNLOADED item is flagged or reset to NONE depending
                            // on the file.
                            if (activity.cacheService.hasItem(cacheFileName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheFileName);
                                if (cacheItem.cached) {
                                    if (!(useCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(cacheFileName, false);
                                        queueModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(cacheFileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheFileName, CacheItem.CacheState.NONE);
                                    }
                                    queueModified = true;
                                }
                                CacheItem.CacheState prevState = cacheItem.state;
                                // Queued downloads resume when downloads are allowed; PLAYING or
                                // STREAMING left on any item other than the current one becomes
                                // STOPPED.
                                if (useDownload && prevState == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((prevState == CacheItem.CacheState.PLAYING
                                        || prevState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
                                    // Not actually playing anymore
                                    activity.cacheService.setItemStatus(cacheFileName, CacheItem.CacheState.STOPPED);
                                    queueModified = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and it is left unchanged otherwise.
                            if (samePlaylist && currentTrack) {
                                // Mirror the player's state on the current track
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
                                activity.cacheService.setItemStatus(cacheFileName, newState);
                                queueModified = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled.
                    int count = activity.playlist.size();
                    queueModified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheFileName = audioItem.uri;
                            if (activity.cacheService.hasItem(cacheFileName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheFileName);
                                if (cacheItem.cached) {
                                    if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(cacheFileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(cacheFileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheFileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                queueModified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService ignored = activity.cacheService;
            }
            return queueModified;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn on the main
            // thread only when something changed and the task was not cancelled.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
