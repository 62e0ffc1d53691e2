/*
 * Drives a radio playlist screen on Android: it lists tracks, binds to AudioService for playback,
 * and keeps the play, pause and time controls in step with that service's local broadcasts. On
 * create, the playlist is either built straight from resource arrays or, when expandable,
 * requested from Radio165827_PlaylistManager, whose LOADED or EXPANDED broadcast swaps it in,
 * hands it to the service and redraws the list. onStart binds and registers the receivers; onStop
 * undoes both and saves the playlist file. Context menu actions pass through permission prompts,
 * managed dialogs and background tasks, carrying their target track in shared fields.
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
 * Acts as its own click listener for the control buttons and as the track-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this activity into the adapter for all of these
 * roles.
 */
public class Radio165827 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.TrackClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of the activity; here it is only consulted
     * by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex, and is then used only
     * to build fallback share text.
     */
    int stationId = -1;
    /**
     * Set from onToolbarSwatchReady and applied as the background of the music controls bar.
     */
    private int toolbarColor;
    private static boolean enabled = true;

    /**
     * Pending ringtone request: 1, 2 or 3 select ringtone, notification or alarm in the switches
     * below, and -1 means none. It must survive the write-settings screen and the permission
     * prompt, so it is stored before either starts and reset to -1 once the flow ends.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position the pending request applies to; onRequestPermissionsResult reads it
     * instead of taking the position as an argument, so it must be set before the prompt is shown.
     */
    private int permissionTrackIndex = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, and saved
     * across recreation under NeedRefreshAction.
     */
    private boolean refreshNeeded = false;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it decides whether the
     * playlist is loaded through the manager, refreshed in onRestart and saved in onStop.
     */
    private boolean playlistExpandable = false;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is started once both the playlist
     * and the service are available; it is cleared after that attempt.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    /**
     * Records that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can start it; saved under StartProgressWhenActionReady.
     */
    private boolean progressStartPending;
    /**
     * True while the track info dialog (id 2) should be visible; OK and cancel clear it, and
     * onCreate restores it so the dialog content survives rotation.
     */
    boolean trackInfoShowing;
    /**
     * Texts shown in the sections of the track info dialog; an empty or null value hides that
     * section in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching; saved as a parcelable so the fetch
     * restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Background task that fetches track info; cancelled with interruption when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live-stream uri equal to this value is not treated as new by isNewHtml, so dialog 3 shows
     * empty info for it without starting a StreamInfoTask2. Declared volatile so a write from
     * another thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created once by showToast and then reused, so each new message updates the same toast
     * instead of making another one.
     */
    private Toast toast = null;

    /**
     * Scroll offset of the track info dialog; read from the live view when state is saved,
     * reapplied after layout in onPrepareDialog, and reset to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Content view inflated once in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Text colour for the controls; applyToolbarColors replaces it from the swatch or the toolbar
     * theme.
     */
    private int textColor = 0xdfffffff;
    /**
     * Derived from textColor, or from the toolbar theme's accent colour when such a theme exists.
     */
    private int toolbarTextColor = textColor;

    /**
     * Null until the playback connection delivers the service; onDestroy drops it again.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; decides
     * whether playTrack and onStart must bind.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared in onStop, so onStart does not issue a second bind
     * while one is outstanding.
     */
    private boolean serviceBinding = false;

    /**
     * Each of these flags both adds its context menu entry and allows the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share menu item is pinned to the toolbar; otherwise it is removed from the
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Last text passed to setTitleText; kept even when the title view is missing so it can be
     * saved and restored, and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * These views are looked up lazily and cached; titleView and seekBar are cleared in onStop so
     * the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on every blink tick so successive ticks alternate the time text between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; showTrackInfo
     * and onPrepareDialog use it to run UI work.
     */
    private final Handler handler = new Handler();
    private PendingLoader pendingQueue;
    private CacheSyncTask cacheSyncTask;
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. A value of 0 or more is played once
     * both the playlist and the service are ready, whichever of them arrives last, and then reset
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; its callback adopts or provides the playlist and then consumes
     * any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which the null
            // checks below allow for.
            Radio165827.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio165827.this.serviceBound = true;
            // Runs before the playlist checks so the controls reflect whatever the service is
            // already doing.
            Radio165827.this.syncPlayerUi();
            // A service paused on this playlist makes the time text blink, matching what the
            // Paused broadcast does.
            if (Radio165827.this.audioService != null && Radio165827.this.isCurrentPlaylistPlaying()
                    && Radio165827.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Both the activity's playlist and the service are needed before playlists can be
            // reconciled or autoplay can start.
            if (Radio165827.this.playlist != null && Radio165827.this.audioService != null) {
                Playlist servicePlaylist = Radio165827.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist;
                // a non-empty one is kept untouched unless it is the same playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays this playlist, its instance is adopted so the
                    // current index and player state shown in the list are the service's own.
                    if (Radio165827.this.playlist.isSameAs(servicePlaylist)) {
                        Radio165827.this.playlist = servicePlaylist;
                        Radio165827.this.audioService.playerType = 3;
                        Radio165827.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio165827.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    Radio165827.this.audioService.setPlaylist(Radio165827.this.playlist);
                    Radio165827.this.audioService.playerType = 3;
                    Radio165827.this.audioService.setAutoPlay(false);
                }

                // An explicit track request wins over autoPlayPending; both flags are consumed so
                // the play happens only once.
                if (Radio165827.this.autoPlayTrack >= 0) {
                    Radio165827.this.playTrack(Radio165827.this.autoPlayTrack);
                    Radio165827.this.autoPlayTrack = -1;
                    Radio165827.this.autoPlayPending = false;
                } else if (Radio165827.this.autoPlayPending) {
                    Radio165827.this.playTrack(0);
                    Radio165827.this.autoPlayPending = false;
                }

            }
        }

        // Only the flag is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio165827.this.serviceBound = false;
        }
    };

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService: on connect it stores the service, sets its current file and
     * then preloads; on disconnect it clears the bound flag and the pending queue.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The current file is set before preload is called.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio165827_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingQueue = null;
        }
    };

    /**
     * Tick action for the blink controller, which the Paused state starts and the Preparing,
     * Stopped and Playing states stop, each forcing the time view back to VISIBLE.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Does nothing while the time view has not yet been looked up.
            if (Radio165827.this.currentTimeView != null) {
                int visibility;
                if (Radio165827.this.titleBlinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                Radio165827.this.currentTimeView.setVisibility(visibility);
                Radio165827.this.titleBlinkOn = !Radio165827.this.titleBlinkOn;
            }

        }
    });

    /**
     * Progress loop: each run shows the service position and, while the service is playing,
     * reposts itself after 1000 ms, so the loop ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio165827.this.audioService != null) {
                int position;
                if (Radio165827.this.seekBar != null) {
                    position = Radio165827.this.audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00.
                    if (position != -1) {
                        Radio165827.this.seekBar.setProgress(position);
                        Radio165827.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio165827.this.seekBar.setProgress(position);
                        Radio165827.this.setTimeText("0:00");
                    }

                    // With a seek bar the repost goes through the seek bar, otherwise through the
                    // time view.
                    if (Radio165827.this.audioService.isPlaying())
                        Radio165827.this.seekBar.postDelayed(Radio165827.this.progressUpdater, 1000L);
                } else {
                    position = Radio165827.this.audioService.getPosition();
                    if (position != -1)
                        Radio165827.this.setTimeText(TimeFormatter.format(position));
                    else
                        Radio165827.this.setTimeText("0:00");

                    if (Radio165827.this.audioService.isPlaying())
                        Radio165827.this.currentTimeView.postDelayed(Radio165827.this.progressUpdater, 1000L);
                }

            }
        }
    };

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for a track: the title, then album, artist and year in brackets in that
     * order, skipping empty parts; remote items also get their uri appended after a space. For
     * title T, album A, artist R and no year the result is "T (A, R)"; for title T with only year
     * Y it is "T (Y)". Without a title the uri alone is used. The text is always passed through
     * the listening_to string, even when it is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String subheader = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // A field counts as present only when it is non-null and non-empty.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    subheader = title + " (";
                    if (hasAlbum) {
                        subheader += album;
                        if (hasArtist) {
                            subheader += ", " + artist;
                        }

                        if (hasYear) {
                            subheader += ", " + year;
                        }
                    } else if (hasArtist) {
                        subheader += artist;
                        if (hasYear) {
                            subheader += ", " + year;
                        }
                    } else if (hasYear) {
                        subheader += year;
                    }

                    subheader += ")";
                } else {
                    subheader = title;
                }

                // The space is added only when some text precedes the uri.
                if (audioItem.isRemote()) {
                    if (subheader.length() > 0) {
                        subheader += " ";
                    }

                    subheader += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    subheader = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[]{subheader});
    }

    /**
     * Second step of a ringtone request: stores the request, then either acts at once when storage
     * writing is already granted or asks for it. The system prompt's answer arrives in
     * onRequestPermissionsResult with requestCode and is applied to the stored position.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = position;
        // Any result other than PERMISSION_GRANTED means the prompt path is taken.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, an explanation dialog comes first and only its OK button
            // goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button keeps the stored request alive. Every other
                            // outcome, cancel included, resets both fields to -1.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio165827.this.permissionRequestCode = -1;
                                Radio165827.this.permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used so onRequestPermissionsResult can tell
                                // ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Radio165827.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio165827.this.permissionRequestCode);
                                return;
                            default:
                                Radio165827.this.permissionRequestCode = -1;
                                Radio165827.this.permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio165827.this.permissionRequestCode = -1;
                        Radio165827.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: ask the system directly with the caller's code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
            // TYPE_ALARM; any other code does nothing and is still cleared below.
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing the
     * caller's age limit. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.action.LOAD",
                null, this, Radio165827_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165827_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Package-level entry point that lets callback classes in the package reach the private
     * showTrackInfo.
     */
    static void showLiveTrackInfo(Radio165827 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Lets callbacks clear the running task once it finishes.
     */
    static void clearTrackInfoTask(Radio165827 radio) {
        radio.pendingTask = null;
    }

    /**
     * Lets callbacks clear the item being looked up.
     */
    static void clearPendingTrackInfoItem(Radio165827 radio) {
        radio.pendingItem = null;
    }

    /**
     * Lets callbacks reset the dialog's scroll offset before new content is shown.
     */
    static void resetTrackInfoScroll(Radio165827 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Turns fetched stream info into the track info dialog. Pending state is cleared at once, and
     * the dialog work is posted to the handler so it runs on the handler's thread even when called
     * from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog so a later lookup creates a fresh one.
                    Radio165827.this.removeDialog(3);
                    // The shared empty instance is compared by identity and handled like null.
                    if (info != null && info != TrackInfo2.empty()) {
                        String shoutcastInfo = "";
                        String lineSeparator = System.getProperty("line.separator");
                        // A reported song title goes under the item title after two line breaks;
                        // for item "S" and song "X" the title becomes S, a blank line, then X.
                        if (info.getSongTitle().length() > 0) {
                            Radio165827.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Radio165827.this.trackInfoTitle = item.title;
                        }

                        // Stats text has five lines joined by the platform line separator: online
                        // or offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastInfo += Radio165827.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio165827.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator + Radio165827.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator + Radio165827.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator + Radio165827.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        Radio165827.this.trackInfoShoutcast = shoutcastInfo;
                    } else {
                        Radio165827.this.trackInfoTitle = item.title;
                        Radio165827.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so their sections are hidden; only the
                    // description comes from the item.
                    Radio165827.this.trackInfoArtist = "";
                    Radio165827.this.trackInfoAlbum = "";
                    Radio165827.this.trackInfoYear = "";
                    Radio165827.this.trackInfoDescription = item.description;
                    // New content always starts scrolled to the top.
                    Radio165827.this.trackInfoScrollY = 0;
                    Radio165827.this.trackInfoShowing = true;
                    // Showing dialog 2 triggers onPrepareDialog, which copies these fields into
                    // the views.
                    Radio165827.this.showDialog(2);
                    Radio165827.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which can
     * be separate objects, then stores its name under PLAYLIST_MODE. The toast appears only for a
     * non-empty message; menu callers pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is current before the method
                // returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, going through the service's setter and
     * storing the name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same listener receives both the OK and the Cancel button, so it must switch on the
     * button id; the cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown, and play hidden, only when playing and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Buttons are looked up on first use, and a missing button is skipped.
        boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // Whether the cached file for the given name exists in the audio cache.
    private boolean isCachedFilePresent(String fileName) {
        // A null or empty name, or no bound cache service, gives false without touching the file
        // system.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null gives false; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First step of a ringtone request when the app may not change system settings. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues from there using the stored request. Cancel in any form clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio165827.this.permissionRequestCode = -1;
                            Radio165827.this.permissionTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                            Radio165827.this.startActivityForResult(intent, 50);
                            return;
                        default:
                            Radio165827.this.permissionRequestCode = -1;
                            Radio165827.this.permissionTrackIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio165827.this.permissionRequestCode = -1;
                    Radio165827.this.permissionTrackIndex = -1;
                }
            });
    }

    // Brings the service's playlist in line with the freshly loaded one.
    private void syncServicePlaylist(Playlist loaded) {
        // Does nothing without a service or a loaded playlist. Both callers assign the loaded list
        // to playlist before calling, so this.playlist and loaded are the same object there.
        if (this.audioService != null && loaded != null) {
            Playlist serviceQueue = this.audioService.getPlaylist();
            if (serviceQueue != null) {
                Playlist.prepare();
                // When the service's list differs from the loaded one by isSameAs, the method
                // returns and the service keeps its own playlist.
                if (!serviceQueue.matches(this.playlist)) {
                    if (!serviceQueue.isSameAs(loaded)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched in the loaded list by equality,
                    // then by uri, and -1 is left when nothing is found.
                    int index = serviceQueue.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceQueue.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the loaded list's own index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the list rows show whether the shared track is
                // playing or paused.
                loaded.playerState = this.audioService.getState();
            }

            // Reached also when the service has no playlist yet; the loaded list is then handed
            // over without index or state.
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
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

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream, and, for the ringtone type only, that the device can
     * make calls. Only then is SetRingtoneService started with the item, the playlist folder and
     * the type. Each failed check shows a long toast instead.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The time view is looked up on first use; without one the text is dropped.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }


    /**
     * A swatch text colour of -1 means none was found: the colour then comes from the toolbar
     * theme's text colour, and textColor keeps its old value if no toolbar theme is set.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.textColor = swatchTextColor;
            }
        } else {
            this.textColor = swatchTextColor;
        }

        this.toolbarTextColor = this.textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The accent lookup receives textColor as its fallback value.
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        ImageView icon = (ImageView)this.findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with textColor.
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView)this.findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(this.textColor);
        }

        label = (TextView)this.findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(this.textColor);
        }

        ImageView stopIcon = (ImageView)this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * restored.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Starts playback of one track: the index is set first, then the item is fetched through the
     * adapter, so a missing adapter or service makes the call do nothing. The service gets this
     * playlist and a play command with the track index.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // Started as well as bound, so the service keeps running beyond the binding.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view lets syncPlayerUi write the new now-playing text,
            // since it sets the title only when the view is not yet cached.
            this.titleView = null;
            // Without a binding, the bind's connection callback later syncs the UI; with one, it
            // is synced now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.syncPlayerUi();
            }

        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(nameRes);
    }


    /**
     * Stores an empty playlist description in the manager as its current playlist before sending
     * EXPAND, so the manager can fill it from the four resource arrays and save it to the JSON
     * file. The refresh progress shows until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {

        Intent xIntent = new Intent("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Radio165827_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio165827/radio_playlist_406541_432666_165827";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Carries over the current shuffle mode, while repeat starts OFF.
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio165827_PlaylistManager.setCurrentPlaylist(builder.build());
        xIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165827_track_files);
        xIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165827_track_titles);
        xIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165827_track_descriptions);
        xIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165827_track_types);
        xIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165827_playlist.json");
        xIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(xIntent);
        this.showRefreshAction();
    }

    /**
     * Gives the adapter the current playlist, creating the adapter on first use, and restores the
     * saved scroll position.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio165827));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(this.playlist);
            }

            this.restoreScroll();
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a track already playing or paused here is not interrupted; && binds tighter than
            // ||. Example: autoPlayTrack 2 with the service paused on this same playlist starts
            // nothing and still resets autoPlayTrack to -1.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Nothing is pending, so the flag needs no reset.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }


    /**
     * Settings file shared under a fixed name, unlike getPreferences, whose file belongs to this
     * activity alone and holds the scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the activity's playlist first, then from the service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Scrolls to the stored listIndex, or to 0 when nothing was stored.
     */
    private void restoreScroll() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, together
     * with the player state and current index when a playlist exists. Nothing is stored before the
     * layout manager is set up.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether or not it is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings grant must be checked at run time; earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing telephony service counts as a phone.
     */
    private boolean isPhoneDevice() {
        // "phone" is the telephony service name.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the state string Environment reports for mounted storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view now if the menu exists; otherwise marks the request
     * so onCreateOptionsMenu starts it once the item is created.
     */
    private void showRefreshAction() {
        boolean startPending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startPending = false;
        }

        this.progressStartPending = startPending;
    }

    /**
     * Also cancels any request that was waiting for the menu.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressStartPending = false;
    }

    /**
     * Refreshes the controls only when the service holds this playlist. For an active service it
     * writes the title (only while the title view is uncached), the time and the play or pause
     * button, and restarts the progress loop.
     */
    private void syncPlayerUi() {
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            String title;
            if (this.audioService.isActive()) {
                if (this.titleView == null) {
                    title = this.audioService.getNowPlayingText();
                    this.setTitleText(title);
                }

                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.setTimeText(TimeFormatter.format(pos));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing first keeps a single progress loop running however often this is
                    // called.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // An inactive service shows a zero time but keeps the current title.
                this.setTimeText("0:00");
            }

            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
        }

    }

    /**
     * Puts the current playlist into the manager and asks it to save it to the JSON file; the
     * resulting PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylistFile() {
        Intent xIntent = new Intent("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.action.SAVE", null, this,
                Radio165827_PlaylistManager.class);
        xIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165827_playlist.json");
        Radio165827_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(xIntent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * The group id carries the action and the item id carries the track position, which
     * onContextItemSelected reads back. Group 6 track info appears only for a real item; ringtone
     * (1) also requires a calling device; 2, 3 and 4 depend only on their flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Title and type reported to the activity's analytics hooks.
     */
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio165827_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the classes treated as parents of this screen, read from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability check delegated to the shared helper with the "material" key.
     */
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If the grant is now present and a
     * request is stored, the flow moves on to the storage permission step; without the grant the
     * request is dropped. Every result is still forwarded to the superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1)
                    this.requestStoragePermissionAndSet(this.permissionRequestCode, this.permissionTrackIndex);
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index, or index 0 without a playlist; pause and stop just send commands. Previous and next
     * command the service while it holds this playlist; otherwise they only move the local index
     * and redraw the list, without starting playback.
     */
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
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
                if (this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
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
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode rm = Playlist.repeatModeOf(this.playlist);
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step; from OFF one tap gives ONE_TRACK and a second gives ALL_TRACKS.
                switch (rm) {
                    case OFF:
                        rm = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(rm, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        rm = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(rm, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        rm = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(rm, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Dispatches context menu actions by group id, using the item id as the track position; an id
     * of -1 and unknown groups go to the superclass. Every known group returns true, even when its
     * feature flag stops it from acting.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 go straight to the storage permission step when settings may be
            // written, otherwise first through the write-settings request with the same code.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the item's description as plain text through a chooser-free SEND intent; a
            // missing playlist or item gives a toast and nothing is started.
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem ai = this.playlist.getItem(position);
                        if (ai != null) {
                            String subject = describeItem(ai);
                            // The fallback names the station chosen by stationId, which holds a
                            // StationNames index.
                            if (subject.length() == 0) {
                                subject = this.getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; its onPrepareDialog starts the actual
            // lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        this.pendingItem = selectedItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download then play: a play PendingIntent carrying the track index, playlist id,
            // manager prefix, title and a nested load PendingIntent is handed to the cache service
            // as the action to run after download.
            case 11:
                if (this.playlist == null) {
                    break;
                }
                AudioItem downloadItem = this.playlist.getItem(position);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh IdGenerator request code, so separate
                    // requests are kept as separate PendingIntents instead of being matched to an
                    // earlier one.
                    int playRequestId = IdGenerator.nextId();
                    Playlist itemPlaylist = this.playlist;
                    String title = downloadItem.title;
                    Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    if (itemPlaylist != null) {
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", itemPlaylist.id);
                    }

                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165827_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio165827_PlaylistManager.createLoadIntent(this, "Radio165827_playlist.json");
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
                    if (playPendingIntent != null) {
                        // Without a bound cache service the download is requested through a
                        // started DOWNLOAD intent; otherwise the bound service is called directly.
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(downloadItem.uri, false, true, playPendingIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only, with autoplay off; downloadable non-live items only.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups play the track.
            case 14:
            case 15:
                this.playTrack(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop (17) act only when the service holds this playlist and the position
            // is its current track.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // Resets the cached size of the item to 0. If it is the track being played, playback
            // is stopped first; the list is redrawn only when something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean itemReset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        }
                        itemReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        itemReset = true;
                    }

                    if (itemReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through a DELETE intent when the cache service is not
            // bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(track.uri);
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
     * Builds the screen: inflates the controls into the stub, wires the buttons, sets up the list,
     * restores saved state and then obtains the playlist. The layout must contain R.id.recycler,
     * since its methods are called without a null check.
     */
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio165827_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station index is chosen once; a later recreation keeps the default lookup.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }

        // Restores the track info texts and menu flags; a saved pending item also counts as
        // showing track info, which affects the playlist age limit below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay the autoplay track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is made; otherwise
        // an expandable playlist is loaded through it and a fixed one is built here.
        if (!Radio165827_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio165827_track_types, R.array.Radio165827_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The age limit is one day in milliseconds, or 0 while track info is shown or
                // being restored; its meaning is decided by the manager.
                long maxAgeMillis = 86400000L;
                if (this.trackInfoShowing || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built directly from the four resource arrays and shown at
                // once, with the stored shuffle mode and repeat OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio165827/radio_playlist_406541_432666_165827";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Radio165827_track_files,
                        R.array.Radio165827_track_titles, R.array.Radio165827_track_descriptions,
                        R.array.Radio165827_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            // On a fresh start during a running manager job the expandable flags are computed
            // here; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio165827_track_types, R.array.Radio165827_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // Progress shows for a running expansion but not for a plain load.
            if (Radio165827_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys control music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a content ad into its layout slot.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so colours come from the theme until onToolbarSwatchReady
        // supplies one.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs. Dialog 2 is built once and filled in onPrepareDialog each time
     * it is shown; OK and cancel both clear trackInfoShowing. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the lookup task and removes the dialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int buttonId) {
                        Radio165827.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio165827.this.trackInfoShowing = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Without a running task, cancel leaves the dialog and pendingItem as they
                        // are.
                        if (Radio165827.this.pendingTask != null) {
                            Radio165827.this.pendingTask.cancel(true);
                            Radio165827.this.pendingTask = null;
                            Radio165827.this.pendingItem = null;
                            Radio165827.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned to the toolbar. Refresh is kept only
     * while the playlist can be refreshed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Options menu setup: the share item is pinned or removed according to showShareAction.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (this.showShareAction) {
            item = menu.findItem(R.id.share);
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

        // refreshItem is kept for showRefreshAction; a progress request made before the menu
        // existed is carried out now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again when the delayed ad load fires.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels the lookup with interruption and drops the item and the service reference before the
     * superclass tears down.
     */
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; returns true when an item was handled here and otherwise defers to
     * the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshList restores it once the
            // expanded playlist arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text: with an active service it is the now-playing text in listening_to form,
            // unless that text is empty or equals no_track, plus the remote uri; otherwise the
            // current playlist item through describeItem. If still empty, the station name is
            // used. Example: now-playing "X" for a remote item with uri U gives the listening_to
            // text for X, a space, then U.
            case R.id.share:
                String subject = "";
                Intent shareIntent = null;
                if (this.audioService != null && this.audioService.isActive()) {
                    subject = this.audioService.getNowPlayingText();
                    if (subject != null && subject.length() > 0 && !subject.equals(this.getString(R.string.no_track))) {
                        subject = this.getString(R.string.listening_to, subject);
                    } else {
                        subject = "";
                    }

                    AudioItem ai = this.audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }

                        subject += ai.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    subject = this.describeItem(this.playlist.getCurrentItem());
                }

                if (subject.length() == 0) {
                    subject = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", subject);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items call setPlaylistMode but leave handled false, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                // Stop counts as handled even without a service.
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Saves scroll and track state each time the activity leaves the foreground.
     */
    public void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.activityRetained = false;
    }

    /**
     * Fills a managed dialog before it is shown: dialog 2 gets the track info texts, dialog 3
     * starts the lookup for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is flagged as showing and its view exists.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                String title;
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown (VISIBLE) only for a
                // non-empty value, otherwise removed (GONE). The same rule repeats for album,
                // year, shoutcast and description.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio165827.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a lookup by item type: live streams use StreamInfoTask2, assets use
            // MetadataLoader, everything else uses StreamInfoTask. Each running task is stored in
            // pendingTask so cancel and onDestroy can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live uri that is not new skips the network and shows empty info at once.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask2 infoTask = new StreamInfoTask2(new Radio165827$15(this, item));
                        this.pendingTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.pendingItem = item;
                // Asset items are opened through the asset manager at folder/uri, or at uri alone
                // when the playlist has no folder.
                if (item.isAsset()) {
                    MetadataLoader loader = new MetadataLoader(new Radio165827$16(this, item));
                    this.pendingTask = loader;

                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + uri;
                        } else {
                            path = uri;
                        }

                        loader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio165827$17(this, item));
                        }
                    }
                    return;
                }

                StreamInfoTask infoTask = new StreamInfoTask(new Radio165827$16(this, item));
                this.pendingTask = infoTask;
                infoTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, a callback is posted instead.
            if (this.handler != null) {
                this.handler.post(new Radio165827$18(this));
            }
        }

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission prompt: codes 1 to 3 set the stored track as ringtone,
     * notification or alarm sound when the first result is granted. Denied or empty results do
     * nothing, other codes go to the superclass, and the stored request is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Returning from the background refreshes an expandable playlist: an EXPANDED status expands
     * it again, a SAVED one reloads it with a one-day age limit, and any other status leaves it
     * alone. Fixed playlists skip all of this, ad refresh included.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165827_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back under the same keys. The pending
     * item is stored only when present, and the scroll offset is read from the live view only
     * while the dialog shows.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the service and registers the three local receivers. Each receiver is registered
     * only while its field is null, and onStop unregisters and nulls it, so starts and stops stay
     * paired.
     */
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Guards against a second bind while one is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 3.
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Does nothing until audioService has been set; the connection callback runs it again
        // after binding.
        this.syncPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds, unregisters the receivers, forgets the cached title and seek views
     * and hides the refresh progress.
     */
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio165827_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A swatch colour of -1 leaves the control bar's background as it was; the text colour is
     * applied either way.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(swatchTextColor);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout for this screen.
     */
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives playback broadcasts and ignores all of them unless the service holds this playlist.
     * State changes set the buttons, the blinking and the time, and then redraw the list so each
     * row shows its new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio165827.this.isCurrentPlaylistPlaying()) {
                if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                    intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button, stops blinking and resets the seek bar
                        // and time.
                        case Preparing:
                            if (Radio165827.this.audioService != null) {
                                Radio165827.this.setTitleText(Radio165827.this.audioService.getNowPlayingText());
                            }

                            Radio165827.this.updatePlayPauseButtons(true);
                            if (Radio165827.this.blinkHelper != null && Radio165827.this.currentTimeView != null) {
                                Radio165827.this.blinkHelper.stop();
                                Radio165827.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio165827.this.seekBar != null) {
                                Radio165827.this.seekBar.setProgress(0);
                            }

                            Radio165827.this.setTimeText("0:00");
                            break;
                        // Stopped resets progress, shows play and blanks the title unless it is
                        // the no_track text.
                        case Stopped:
                            if (Radio165827.this.seekBar == null) {
                                Radio165827.this.seekBar = (SeekBar)Radio165827.this.findViewById(R.id.seekbar);
                            }

                            if (Radio165827.this.seekBar != null) {
                                Radio165827.this.seekBar.setProgress(0);
                            }

                            Radio165827.this.setTimeText("0:00");
                            Radio165827.this.updatePlayPauseButtons(false);
                            if (Radio165827.this.blinkHelper != null && Radio165827.this.currentTimeView != null) {
                                Radio165827.this.blinkHelper.stop();
                                Radio165827.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio165827.this.statusText != null && !Radio165827.this.statusText.equals(Radio165827.this.getString(R.string.no_track))) {
                                Radio165827.this.setTitleText("");
                            }
                            break;
                        // Playing resyncs everything and makes sure the time is steady and
                        // visible.
                        case Playing:
                            Radio165827.this.syncPlayerUi();
                            Radio165827.this.updatePlayPauseButtons(true);
                            if (Radio165827.this.blinkHelper != null && Radio165827.this.currentTimeView != null) {
                                Radio165827.this.blinkHelper.stop();
                                Radio165827.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the time blinking.
                        case Paused:
                            Radio165827.this.updatePlayPauseButtons(false);
                            if (Radio165827.this.blinkHelper != null) {
                                Radio165827.this.blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Radio165827.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (Radio165827.this.seekBar != null) {
                        position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        Radio165827.this.seekBar.setProgress(position);
                        Radio165827.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        Radio165827.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                    String title;
                    if (text != null && text.length() != 0) {
                        title = text;
                        if (Radio165827.this.audioService != null) {
                            title = text;
                            if (Radio165827.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                                title = text;
                                if (Radio165827.this.statusText != null) {
                                    title = text;
                                    if (!Radio165827.this.statusText.equals(Radio165827.this.getString(R.string.no_track))) {
                                        title = "";
                                    }
                                }
                            }
                        }
                    } else {
                        title = Radio165827.this.getString(R.string.no_track);
                    }

                    Radio165827.this.setTitleText(title);
                } else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio165827.this.setTitleText(message);
                    }
                }

            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist becomes the activity's
     * playlist, is reconciled with the service and shown. The service receives it only when it has
     * no playlist or the same one, so another playlist it is playing is not replaced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is false without a service, or when the service holds a different
                // playlist; a service with a null playlist is updated.
                if (Radio165827.this.audioService == null
                        || Radio165827.this.audioService.getPlaylist() != null
                        && !Radio165827.this.audioService.getPlaylist().isSameAs(Radio165827.this.playlist)) {
                    updateService = false;
                }

                // A loaded playlist keeps the current playlist's repeat mode and gets the stored
                // shuffle mode. Any repeat mode it was saved with is not kept.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio165827.this.playlist);
                Playlist.ShuffleMode shuffleMode = Radio165827.this.getPlaylistMode();
                Playlist loaded = Radio165827_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio165827.this.playlist = loaded;
                    Radio165827.this.playlist.repeatMode = repeatMode;
                    Radio165827.this.playlist.shuffleMode = shuffleMode;
                    // The list is reconciled before refreshList runs its autoplay checks against
                    // the service.
                    Radio165827.this.syncServicePlaylist(Radio165827.this.playlist);
                    Radio165827.this.refreshList();
                    // The loaded list is saved again so the file reflects the modes just applied.
                    Radio165827.this.savePlaylistFile();
                    if (updateService) {
                        Radio165827.this.audioService.setPlaylist(Radio165827.this.playlist);
                        Radio165827.this.audioService.playerType = 3;
                    }

                    Radio165827.this.syncPlayerUi();
                    // A service paused on this playlist makes the time text blink, as after
                    // binding.
                    if (Radio165827.this.audioService != null && Radio165827.this.isCurrentPlaylistPlaying()
                            && Radio165827.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }

                }
            } else if ("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that cannot be loaded is rebuilt by expanding it from the resource
                // arrays.
                Radio165827.this.expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio165827.this.audioService == null
                        || Radio165827.this.audioService.getPlaylist() != null
                        && !Radio165827.this.audioService.getPlaylist().isSameAs(Radio165827.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio165827.this.playlist);
                Playlist.ShuffleMode shuffleMode = Radio165827.this.getPlaylistMode();
                Playlist loaded = Radio165827_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio165827.this.playlist = loaded;
                    Radio165827.this.playlist.repeatMode = repeatMode;
                    Radio165827.this.playlist.shuffleMode = shuffleMode;
                    Radio165827.this.syncServicePlaylist(Radio165827.this.playlist);
                    Radio165827.this.refreshList();
                    if (updateService) {
                        Radio165827.this.audioService.setPlaylist(Radio165827.this.playlist);
                        Radio165827.this.audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when no expanded playlist was available.
                Radio165827.this.hideRefreshAction();
            } else if (!"com.zalrabex.music90s.radio.Radio165827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Only an ERROR broadcast with status ERROR_EXPANDING has an effect here: it hides
                // the refresh progress.
                if ("com.zalrabex.music90s.radio.Radio165827.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Radio165827.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Background pass that reconciles each track's cache entry with the files on disk, the
     * connection state and playback. It returns whether any entry changed, and the loop stops
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio165827 activity;

        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // With a service, cache flags are reconciled and the playback status of every row is
            // updated; without one, only the cache flags.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // A service playing another playlist gets an empty item, so no track matches
                    // it as current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry loses its flag when there is no connection or its
                                // file is missing; a DOWNLOADED but unflagged entry gains the flag
                                // when both are fine, and is otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only when downloading is allowed and the
                                // track is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and no change in any other state.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only after an uncancelled pass that changed at least one entry.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
}
