package com.zalrabex.music90s.radio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
 * The activity itself is the click listener for the play, pause and stop buttons, and refreshList
 * passes it to PlaylistAdapter as both the track click listener and the context menu listener.
 */
public class Radio165831 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one instance is shared by every instance of this activity; within this class only
     * isParentReachable consults it.
     */
    private static ActivityHelper sharedHelper = new ActivityHelper();
    /**
     * Set by onToolbarSwatchReady when a swatch color is supplied and used as the background of
     * the music controls.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved and restored with instance state, and the
     * Stopped and now-playing handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Obtained from the binder in onServiceConnected and dropped in onDestroy. Nearly every caller
     * checks it for null, because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache connection reports in; the context menu download, cancel and delete
     * actions talk to it directly when set and fall back to starting AudioCacheService with an
     * intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background cache pass does not outlive the started
     * state.
     */
    private Radio165831.CacheSyncTask cacheTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of the track info dialog. showTrackInfo fills them
     * for live streams, they survive recreation through the saved bundle, and onPrepareDialog
     * hides each optional section whose string is empty or null.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog. Non-null means a fetch is
     * pending, so it is saved as GettingTrackInfo and, after recreation, makes onCreate treat
     * track info as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri in isHtmlChanged; a match makes onPrepareDialog skip
     * the network fetch and show the item with empty info. Being volatile, a write on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Decided in onCreate from the track type and file arrays; when true the playlist goes through
     * the playlist manager, and onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available, and
     * the flag is then cleared so it happens once.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands back a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, kept only when refreshNeeded; its action view is expanded while a
     * playlist expansion runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can expand it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; both ways of closing the dialog
     * clear it so a restored instance does not reopen it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be replaced by the service's instance on connect or
     * by a freshly loaded or expanded one in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader pendingCacheState;
    /**
     * Looked up lazily when a Stopped state arrives and cleared in onStop; while it is null,
     * progress updates go only to the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index into StationNames, used for the fallback share text; -1 until onCreate fills in the
     * default station.
     */
    int stationId;
    /**
     * Pending sound request, 1 for ringtone, 2 for notification and 3 for alarm, paired with the
     * track index in the next field. Every path that finishes or abandons the request resets both
     * to -1.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    /**
     * Single reusable toast, created lazily by showToast.
     */
    private Toast toast;
    /**
     * Colors applied to the controls; applyThemeColors recomputes them from the swatch or the
     * toolbar theme.
     */
    private int textColor;
    private int tintColor;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect. serviceBinding
     * marks a bind already requested, so onStart does not bind a second time while one is in
     * flight; onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuEnabled;
    /**
     * Toggled by the blink runnable; it decides whether the next tick shows or hides the time.
     */
    private boolean blinkState;
    /**
     * A Handler made with no Looper binds to the thread constructing the activity, so work posted
     * through it runs on that thread, the UI thread for an activity.
     */
    private final Handler handler;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra; the first place able to play
     * it (service connect or refreshList) does so and resets it to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the pause blink by running the time-toggle runnable; started when the service reports
     * Paused and stopped on Playing, Preparing and Stopped.
     */
    private BlinkController blinkHandler;
    /**
     * Self-rescheduling once-a-second progress tick, started from updateNowPlaying.
     */
    private Runnable progressRunnable;

    /**
     * -1 marks "none" for the station id, the pending permission request and track, the
     * auto-play track and the last rotation. onCreate replaces the station id with the default
     * station index.
     */
    public Radio165831() {
        this.stationId = -1;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // Both colors start at the same fixed value; applyThemeColors in onCreate always replaces
        // tintColor and replaces textColor whenever a swatch or theme text color is found.
        this.textColor = -0x20000001;
        this.tintColor = -0x20000001;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationSoundAllowed = false;
        this.alarmSoundAllowed = false;
        // Share entries appear in the track menu by default, while the ringtone, notification and
        // alarm entries stay off unless these flags are set.
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Runs when the audio service binding completes, which onStart and playTrack request.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service instance; audioService is
                // null-checked before each use below.
                Radio165831.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Radio165831.this.serviceBound = true;
                // Refreshes the title, time and play/pause buttons from whatever the service is
                // already doing, before any playlist is handed over.
                Radio165831.this.updateNowPlaying();
                // If the service is paused on this screen's playlist when the binding arrives, the
                // blink starts at once so the paused look matches the service.
                if(Radio165831.this.audioService != null && Radio165831.this.isPlayingThisPlaylist() && Radio165831.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio165831.this.blinkHandler != null) {
                    Radio165831.this.blinkHandler.start();
                }

                // Reconciliation needs both a playlist and a service, so with no playlist yet
                // nothing is pushed and the auto-play requests wait for refreshList.
                if(Radio165831.this.playlist != null && Radio165831.this.audioService != null) {
                    Playlist servicePlaylist = Radio165831.this.audioService.getPlaylist();
                    // A non-empty service playlist judged the same is adopted, so this screen and
                    // the service share one object carrying the live current index and state. A
                    // null or empty one is replaced by this screen's playlist. A different
                    // non-empty playlist is left playing untouched.
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Radio165831.this.playlist.isSameAs(servicePlaylist)) {
                            Radio165831.this.playlist = servicePlaylist;
                            Radio165831.this.audioService.playerType = 3;
                            Radio165831.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio165831.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio165831.this.audioService.setPlaylist(Radio165831.this.playlist);
                        Radio165831.this.audioService.playerType = 3;
                        Radio165831.this.audioService.setAutoPlay(false);
                    }

                    // An explicit auto-play track takes priority over pendingAutoPlay; both are
                    // cleared after the call so the request is honoured only once.
                    if(Radio165831.this.autoPlayTrack >= 0) {
                        Radio165831.this.playTrack(Radio165831.this.autoPlayTrack);
                        Radio165831.this.autoPlayTrack = -1;
                        Radio165831.this.pendingAutoPlay = false;
                    } else if(Radio165831.this.pendingAutoPlay) {
                        Radio165831.this.playTrack(0);
                        Radio165831.this.pendingAutoPlay = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Radio165831.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Binding to the cache service immediately sets its current file and preloads this
                // station's cache file, so both are in place before any cache action is used.
                Radio165831.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Radio165831.this.cacheBound = true;
                Radio165831.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio165831.this.audioCacheService.preload("Radio165831_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio165831.this.cacheBound = false;
                // A disconnect drops the cache state held for the bound service.
                Radio165831.this.pendingCacheState = null;
            }
        };
        // The blink switches the time between VISIBLE and INVISIBLE. INVISIBLE keeps its
        // space, so the controls don't shift while paused.
        this.blinkHandler = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Toggles only while the time view exists; blinkState flips on each tick so
                // visibility alternates.
                if(Radio165831.this.currentTimeView != null) {
                    Radio165831.this.currentTimeView.setVisibility(Radio165831.this.blinkState?View.VISIBLE:View.INVISIBLE);
                    Radio165831.this.blinkState = !Radio165831.this.blinkState;
                }

            }
        });
        // Each run reads the service position, shows it, and reposts itself one second later only
        // while the service is still playing, so pausing or stopping ends the loop on its own. A
        // position of -1 is shown as 0:00. The repost goes through the seek bar when there is one
        // and through the time view otherwise.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Radio165831.this.audioService != null) {
                    int position;
                    if(Radio165831.this.seekBar != null) {
                        position = Radio165831.this.audioService.getPosition();
                        if(position != -1) {
                            Radio165831.this.seekBar.setProgress(position);
                            Radio165831.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Radio165831.this.seekBar.setProgress(position);
                            Radio165831.this.setCurrentTime("0:00");
                        }

                        if(Radio165831.this.audioService.isPlaying()) {
                            Radio165831.this.seekBar.postDelayed(Radio165831.this.progressRunnable, 1000L);
                        }
                    } else {
                        position = Radio165831.this.audioService.getPosition();
                        if(position != -1) {
                            Radio165831.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Radio165831.this.setCurrentTime("0:00");
                        }

                        if(Radio165831.this.audioService.isPlaying()) {
                            Radio165831.this.currentTimeView.postDelayed(Radio165831.this.progressRunnable, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * Builds share text for one item. Title "Song", artist "A", empty album and year "1995" gives
     * "Song (A, 1995)"; for a remote item the uri is added after a space. An item with no title
     * falls back to its uri, and a null item leaves the inner text empty. The result is always
     * passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String text = "";
        if(trackItem != null) {
            String trackTitle = trackItem.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                // The three locals are fed from artist, album and year in that order, and that
                // order fixes their order inside the parentheses.
                String composer = trackItem.artist;
                String conductor = trackItem.album;
                String orchestra = trackItem.year;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasConductor = conductor != null && conductor.length() > 0;
                boolean hasOrchestra = orchestra != null && orchestra.length() > 0;
                text = trackTitle;
                // Parentheses appear only when at least one part is present, and a comma separator
                // is added only between parts that exist, so two missing parts never leave a stray
                // ", ".
                if(hasComposer || hasConductor || hasOrchestra) {
                    text = trackTitle + " (";
                    if(hasComposer) {
                        text = text + composer;
                        if(hasConductor) {
                            text = text + ", " + conductor;
                        }

                        if(hasOrchestra) {
                            text = text + ", " + orchestra;
                        }
                    } else if(hasConductor) {
                        text = text + conductor;
                        if(hasOrchestra) {
                            text = text + ", " + orchestra;
                        }
                    } else if(hasOrchestra) {
                        text = text + orchestra;
                    }

                    text = text + ")";
                }

                // The uri is appended only in the titled branch; the untitled branch below already
                // uses the uri alone.
                if(trackItem.isRemote()) {
                    String network = trackItem.uri;
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + network;
                }
            } else {
                String uri = trackItem.uri;
                if(uri != null && uri.length() > 0) {
                    text = trackItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Stores the request code and track index before anything else, because the explanation dialog
     * and the permission callbacks run later and read them from the fields. Codes 1, 2 and 3
     * select ringtone, notification and alarm; a missing storage write permission is requested
     * first, and the sound is set only once it is granted.
     */
    private void setAsSound(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // If storage write is already granted, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is needed the system prompt opens directly; otherwise an
            // explanation dialog must be accepted before the prompt is shown.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            } else {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system permission prompt, with
                        // the stored request code.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio165831.this.permissionRequestCode = -1;
                                Radio165831.this.permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field rather than the
                                // parameter, so onRequestPermissionsResult receives whatever
                                // request is still pending.
                                ActivityCompat.requestPermissions(Radio165831.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio165831.this.permissionRequestCode);
                                return;
                            default:
                                Radio165831.this.permissionRequestCode = -1;
                                Radio165831.this.permissionTrackIndex = -1;
                        }
                    }
                }, new OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio165831.this.permissionRequestCode = -1;
                        Radio165831.this.permissionTrackIndex = -1;
                    }
                });
            }
        } else {
            // Any code other than 1, 2 or 3 sets nothing, but the pending fields are still cleared
            // below.
            switch(requestCode) {
                case 1:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }

    }

    /**
     * Starts the playlist manager with the load action for this station's JSON file and passes
     * maxAge, in milliseconds, as the max-age extra; onCreate passes 86400000 (24 hours) or 0, and
     * onRestart 86400000. The receiver registered in onStart listens for the loaded and not-loaded
     * broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.action.LOAD", null, this, Radio165831_PlaylistManager.class);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165831_playlist.json");
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * Static forwarder to showTrackInfo, so code holding only an activity reference can deliver a
     * result.
     */
    static void showLiveTrackInfo(Radio165831 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * The static helpers here clear or reset one piece of track info state on the given activity.
     */
    static void clearTrackInfoTask(Radio165831 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio165831 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio165831 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * This is the exit point for every live stream track info fetch, whether it succeeded, failed
     * or was skipped. Clearing pendingTrackItem and trackInfoTask first stops onSaveInstanceState
     * from persisting a request that has already finished.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTrackItem = null;
        this.trackInfoTask = null;
        if(this.handler != null) {
            // The dialog work is posted to the handler, which runs it on the activity's main
            // thread even when this method is called from a background task's callback.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog (id 3) first so that it does not stay stacked
                    // under the info dialog (id 2).
                    Radio165831.this.removeDialog(3);
                    String statusInfo;
                    // TrackInfo2.empty() is compared by identity, so only that exact marker
                    // instance, or null, selects the plain branch.
                    if(info != null && info != TrackInfo2.empty()) {
                        // Despite its name, this local holds the platform line separator used to
                        // join every line below.
                        String bitrate = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title; with an empty song title it is just the item title.
                        String isOnline = info.getSongTitle().length() > 0?item.title + bitrate + bitrate + info.getSongTitle():item.title;
                        Radio165831.this.trackInfoTitle = isOnline;
                        // A non-zero status selects the online text. The lines that follow add
                        // current and unique listeners, peak, max and bitrate, one per line.
                        isOnline = info.status != 0?Radio165831.this.getString(R.string.metadata_status_online):Radio165831.this.getString(R.string.metadata_status_offline);
                        statusInfo = isOnline + bitrate + Radio165831.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + bitrate + Radio165831.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + bitrate + Radio165831.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + bitrate + Radio165831.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Radio165831.this.trackInfoTitle = item.title;
                        statusInfo = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for live streams; only the title, the stats and the description show.
                    Radio165831.this.trackInfoShoutcast = statusInfo;
                    Radio165831.this.trackInfoArtist = "";
                    Radio165831.this.trackInfoAlbum = "";
                    Radio165831.this.trackInfoYear = "";
                    Radio165831.this.trackInfoDescription = item.description;
                    // New content always opens scrolled to the top.
                    Radio165831.this.trackInfoScrollY = 0;
                    Radio165831.this.showingTrackInfo = true;
                    Radio165831.this.showDialog(2);
                    Radio165831.this.isHtmlChanged(item.uri);
                }
            });
        }

    }

    /**
     * Sets the shuffle mode on this screen's playlist and separately on the service's, which may
     * be a different object, then persists the mode name under PLAYLIST_MODE with a synchronous
     * commit. A toast appears only for a non-empty message, so the menu paths that pass null stay
     * silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service is updated through its own setter,
     * the local playlist directly, and the mode name is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, OnClickListener clickListener, OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for any non-null string that differs from lastBadHtml; null always gives false.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Pause shows only when playing and the service is on this screen's playlist, so a different
     * playlist playing elsewhere still shows Play here. Exactly one of the two buttons is visible,
     * and GONE lets them swap in the same place.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(showPause?View.GONE:View.VISIBLE);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause?View.VISIBLE:View.GONE);
        }

    }

    /**
     * Stores the pending request, then, after the user confirms, opens the system screen for
     * granting write settings to this package with request code 50, which onActivityResult matches
     * to resume the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio165831.this.permissionRequestCode = -1;
                        Radio165831.this.permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        Radio165831.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Radio165831.this.permissionRequestCode = -1;
                        Radio165831.this.permissionTrackIndex = -1;
                }
            }
        }, new OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio165831.this.permissionRequestCode = -1;
                Radio165831.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while carrying over the current index and playback state
     * when the service is playing the same list in another object. If the service's playlist
     * neither matches this.playlist nor is the same list as newPlaylist, the method returns
     * without touching the service. With no service playlist, newPlaylist is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is trusted only if its item is the one the
                    // service is playing. Otherwise the playing item is looked up in newPlaylist,
                    // first by item then by uri; with no playing item the index stays -1 and the
                    // current index is not moved.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The copied state lets the list and the saved position reflect the service's
                // playback state.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so quick messages replace each other instead of queuing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // Created once with empty text; later calls only swap the text and show it again.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A swatch of -1 means none was supplied: textColor then comes from the toolbar theme and
     * keeps its previous value if the theme attribute is missing. tintColor falls back to
     * textColor and is replaced by the toolbar theme's accent when that theme exists. Only
     * textColor is applied to the controls here.
     */
    private void applyThemeColors(int swatchColor) {
        int themeAttr;
        if(swatchColor == -1) {
            themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeAttr != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeAttr);
                swatchColor = ThemeUtils.getTextColor(themedContext);
                this.textColor = swatchColor;
            }
        } else {
            this.textColor = swatchColor;
        }

        this.tintColor = this.textColor;
        themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeAttr != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, themeAttr);
            this.tintColor = ThemeUtils.getAccentColor(toolbarContext, this.textColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its color with textColor.
            playButton.setColorFilter(this.textColor, Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView)this.findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setColorFilter(this.textColor, Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, external storage, the playlist, the index, the item, that it is not a live
     * stream, and that a ringtone target has telephony; each failure shows a long toast and stops.
     * On success SetRingtoneService is started with the item, the playlist folder and the ringtone
     * type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem trackItem = null;
            if(this.playlist != null) {
                boolean validIndex = this.playlist.isValidIndex(trackIndex);
                if(validIndex) {
                    trackItem = this.playlist.getItem(trackIndex);
                }

                if(trackItem != null) {
                    if(trackItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The ringtone type needs telephony; notification and alarm sounds skip this
                    // check.
                    if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", trackItem);
                    ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still
     * records the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Sets the current index, reads the item through the adapter, and acts only when both the item
     * and the service exist. The playlist is pushed to the service, and the index travels in the
     * play intent. startService also keeps the service running after this screen unbinds.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem trackItem = null;
        // recyclerView is set in onCreate, so this expects to be called only after onCreate has
        // run.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            trackItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if(trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Clearing the cached view makes updateNowPlaying, which sets the title only when this
            // view is null, fetch the new now-playing text.
            this.trackTitleView = null;
            // If not yet bound, the same play intent is used to bind and onServiceConnected
            // refreshes the display; if bound, the display is refreshed right away.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * Only the three RingtoneManager types are accepted; every caller in this class passes one of
     * them, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Lower-cases "Radio" and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase();
        return eventName + "_event";
    }

    /**
     * Builds a playlist with this station's path, the current shuffle mode and repeat off,
     * publishes it as the manager's current playlist, and then starts the expand service with the
     * resource array ids for files, titles, descriptions and types. The refresh spinner stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio165831_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same path is used when onCreate builds the playlist directly.
        expander.path = "Radio165831/radio_playlist_406541_432666_165831";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist expanded = expander.build();
        Radio165831_PlaylistManager.setCurrentPlaylist(expanded);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165831_track_files);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165831_track_titles);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165831_track_descriptions);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165831_track_types);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165831_playlist.json");
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
     * then restores the saved scroll position. Auto-play then runs only when the service is
     * stopped, or is paused on a different playlist, so a paused session of this same playlist is
     * never restarted.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        boolean samePlaylist;
        if(this.recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio165831);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            // The explicit track is cleared whether or not it played. Example: service paused on
            // this same playlist gives samePlaylist true, so nothing plays and the request is
            // still dropped.
            if(this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing to do, and the flag needs no
                // clearing.
                if(!this.pendingAutoPlay) {
                    return;
                }

                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes; MODE_PRIVATE limits it to this app.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from this screen's playlist first, then from the service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state and current index.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            // Scroll position goes in this activity's own preferences. Shuffle and repeat modes go
            // in the named file from getAudioPreferences.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                Editor editor;
                if((editor = preferences.edit()) != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Many UI paths gate on this so that broadcasts about a different playlist playing in the
     * service do not change this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime grant applies, so writing settings is reported as allowed.
     */
    private boolean canWriteSettings() {
        boolean dummy = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dummy = Settings.System.canWrite(this);
        }

        return dummy;
    }

    /**
     * PHONE_TYPE_NONE is for devices without telephony. A missing TelephonyManager counts as
     * having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been created yet, only the wish is recorded, and onCreateOptionsMenu
     * expands the item later.
     */
    private void showRefreshItem() {
        boolean startWhenReady = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }

        this.progressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred request so a later menu creation does not show the spinner again.
     */
    private void hideRefreshItem() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Acts only when the service is on this screen's playlist. When the service is active it
     * refreshes the title (only if the view is not cached), the time and the tick; otherwise it
     * shows 0:00. The play/pause buttons are updated in both cases.
     */
    private void updateNowPlaying() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            int position;
            if(this.audioService.isActive()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                position = this.audioService.getPosition();
                if(position != -1) {
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.setCurrentTime("0:00");
                }

                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing first ensures only one tick loop runs, even when this method is
                    // called repeatedly.
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }

            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
        }

    }

    /**
     * The playlist is published to the manager before the save intent is sent, so the save action
     * works on this screen's current list.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.action.SAVE", null, this, Radio165831_PlaylistManager.class);
        saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165831_playlist.json");
        Radio165831_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Negative indexes are ignored; others play immediately.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if(trackIndex < 0) return;
        this.playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index, which onContextItemSelected reads back. An invalid
     * index or missing playlist leaves the menu empty; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = this.playlist.getItem(trackIndex);
            if(trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio165831_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, passing "material" as
        // its key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, it resumes through setAsSound, which may
     * still ask for storage permission; if not allowed, the pending request is dropped. The
     * superclass still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.setAsSound(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play pushes the playlist and starts the service at the current index, or 0 with no playlist;
     * without a bound service nothing happens. Pause and stop go to the service. Previous and next
     * go to the service only when it plays this playlist; otherwise they just move this playlist's
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(View theView) {
        if (theView != null) {
            int id = theView.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    this.startService(startIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }

                return;
            }

            if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(prevIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView recycler = this.recyclerView;
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    } else if (this.playlist != null) {
                        Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                        this.playlist.next(advanceReason);
                        RecyclerView recycler = this.recyclerView;
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // switches it off.
                if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = this.getPlaylistShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String message = this.getString(R.string.audio_shuffle_is_on);
                        this.setPlaylistMode(shuffleMode, message);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = this.getString(R.string.audio_shuffle_is_off);
                        this.setPlaylistMode(shuffleMode, message);
                    }

                    return;
                }

                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(this.playlist);
                    String message;
                    switch(repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(repeatMode, message);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(repeatMode, message);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(repeatMode, message);
                            break;
                        default:
                            break;
                    }

                    return;
                }
            }

            return;
        }
    }

    /**
     * The item id is the track index and the group id the action; an id of -1 goes straight to the
     * superclass. Info (6) stores the item and opens the progress dialog, whose onPrepareDialog
     * starts the fetch. Sound actions (1 to 3) first need write settings, then storage permission
     * in setAsSound. Groups 11 to 19 handle cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        AudioItem trackItem;
        if (groupId == 6) {
            if (this.playlist != null) {
                trackItem = this.playlist.getItem(index);
                if (trackItem != null) {
                    this.pendingTrackItem = trackItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch(groupId) {
        case 1:
            if (this.ringtoneAllowed) {
                if (this.canWriteSettings()) {
                    this.setAsSound(1, index);
                } else {
                    this.requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2:
            if (this.notificationSoundAllowed) {
                if (this.canWriteSettings()) {
                    this.setAsSound(2, index);
                } else {
                    this.requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3:
            if (this.alarmSoundAllowed) {
                if (this.canWriteSettings()) {
                    this.setAsSound(3, index);
                } else {
                    this.requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case 4:
            if (this.shareAllowed) {
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem sharedItem = this.playlist.getItem(index);
                    if (sharedItem != null) {
                        String shareText = this.buildNowPlayingText(sharedItem);
                        // Falls back to naming the station when the built text is empty.
                        if (shareText.length() == 0) {
                            String stationName = StationNames.getName(this, this.stationId);
                            shareText = this.getString(R.string.listening_to, new Object[]{stationName});
                        }

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
        default:
            switch(groupId) {
            // Download then play: the play intent carries the index, player type, playlist id, the
            // manager's action prefix, the title, and a pending intent that reloads the saved
            // playlist. It is wrapped in a pending intent and handed to the cache service,
            // directly when bound and otherwise through a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (this.playlist == null) {
                    break;
                }

                trackItem = this.playlist.getItem(index);
                if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
                    break;
                }

                // A fresh request code per pending intent keeps each one distinct, since
                // PendingIntents with the same request code and an equal intent resolve to the
                // same token.
                int playRequestCode = IdGenerator.nextId();
                Playlist currentPlaylist = this.playlist;
                String title = trackItem.title;
                Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                }

                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165831_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                }

                Intent loadIntent = Radio165831_PlaylistManager.createLoadIntent(this, "Radio165831_playlist.json");
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                // A null pending intent means nothing can start playback later, so the user gets
                // an error toast instead.
                if (autoplayIntent != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                        this.startService(downloadIntent);
                    }

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }

                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            case 12:
                if (this.playlist == null) {
                    break;
                }

                trackItem = this.playlist.getItem(index);
                if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
                    break;
                }

                // Download only: AUTOPLAY false, or the bound service's downloadFile.
                if (this.audioCacheService == null) {
                    Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                } else {
                    this.audioCacheService.downloadFile(trackItem.uri);
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with no binding this does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    trackItem = this.playlist.getItem(index);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(index);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop (16, 17) act only when the chosen row is the current track of the
            // playlist the service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (isCurrent && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (isCurrent && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;
            // If the row is the one playing, playback is stopped before its cache size is reset to
            // 0; other rows only get the size reset. The list redraws only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updateList = false;
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (isCurrent && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(index), 0);
                        }

                        updateList = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(index), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    trackItem = this.playlist.getItem(index);
                    if (trackItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups return the superclass result rather than claiming the item.
            default:
                return super.onContextItemSelected(menuItem);
            }
            break;
        }

        return true;
    }

    /**
     * The order matters: controls are inflated and wired, the list is set up, the station id and
     * saved state are restored, and the playlist is loaded or built last, because refreshList
     * needs the recycler and layout manager. Volume routing, ads, rotation and colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio165831_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking a new one.
            controlsStub.setInflatedId(View.NO_ID);
            // inflate returns the new view; if it returns null the stub is hidden so no empty
            // space is kept.
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it
        // skips a relayout of itself on each change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        // A restored fetch in progress counts as pending track info even when the dialog itself
        // was not showing.
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreation does not replay the
        // auto-play request.
        if(startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the manager is already loading or expanding, no second load is started; its
        // broadcast brings the playlist, and only the flags and the spinner are restored here.
        if(!Radio165831_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio165831_track_types, R.array.Radio165831_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                // Normal starts accept a saved playlist up to one day old (86400000 ms); when
                // track info is showing or pending, 0 is passed as the max age.
                if(!this.showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays, and
                // the list is shown immediately without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio165831/radio_playlist_406541_432666_165831";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio165831_track_files, R.array.Radio165831_track_titles, R.array.Radio165831_track_descriptions, R.array.Radio165831_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio165831_track_types, R.array.Radio165831_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Radio165831_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // STREAM_MUSIC makes the hardware volume keys adjust music volume while this screen is
        // showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // getDefaultDisplay can return null, in which case lastRotation stays -1.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched. Both ways of closing dialog 2 clear showingTrackInfo so a restored instance will
     * not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio165831.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio165831.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch, forgets the pending item
                // and removes the dialog, so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Radio165831.this.trackInfoTask != null) {
                            Radio165831.this.trackInfoTask.cancel(true);
                            Radio165831.this.trackInfoTask = null;
                            Radio165831.this.pendingTrackItem = null;
                            Radio165831.this.removeDialog(3);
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
     * The refresh item is kept only when refreshNeeded, and a spinner requested before the menu
     * existed is shown now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Only items not marked as handled reach the superclass. The shuffle items update the mode but
     * still report false, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            // Share text prefers the service's now-playing text, unless it is empty or the
            // no_track string, plus the uri of a remote current item; without an active service it
            // is built from this playlist's current item. If the result is still empty, it names
            // the station.
            case R.id.share:
                String shareText = "";
                if(this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    String stationName = StationNames.getName(this, this.stationId);
                    shareText = this.getString(R.string.listening_to, new Object[]{stationName});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position and playback index are saved every time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch for pendingTrackItem, or, with no item, posts a callback instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        if(id == 2) {
            // Each optional section (heading, divider, text) is shown only when its value is
            // non-empty and is otherwise set to GONE so that it takes no space.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or null title is replaced by the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would be clamped to a shorter view.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio165831.this.trackInfoScrollY);
                                }
                            });
                            // Description is the last section, so returning here skips nothing.
                            return;
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // This starts the fetch behind the progress dialog. Live streams use StreamInfoTask2,
            // bundled assets read embedded metadata through MetadataLoader, and other uris use
            // StreamInfoTask. Live streams end in showTrackInfo.
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network and is shown
                    // with empty info.
                    if(this.isHtmlChanged(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio165831$15(this, item));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    if(item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(new Radio165831$16(this, item));
                        this.trackInfoTask = loader;

                        try {
                            String fileName = item.uri;
                            // Assets live under the playlist folder when one is set: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetName = fileName;
                            if(folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor descriptor = this.getAssets().openFd(assetName);
                            loader.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Radio165831$17(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask httpTask = new StreamInfoTask(new Radio165831$16(this, item));
                        this.trackInfoTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Radio165831$18(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the stored track index, since the system callback carries only the request code. On a
     * grant the matching sound is set; a denial does nothing visible. The pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Only expandable playlists are re-synced: an EXPANDED status triggers a fresh expansion and
     * SAVED reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165831_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending fetch item, the dialog state and its contents, the spinner and refresh flags,
     * and the title are all saved; the scroll offset is read from the live view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds with the START action unless a bind is active or in flight, registers each local
     * receiver once (onStop nulls the fields so the next start registers again), and finally
     * refreshes the display from the service.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on every stop unless the manager is already saving or expanding.
        if(this.playlistExpandable && !Radio165831_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding happens only when connected; both flags are cleared so the next onStart binds
        // again.
        if(this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A swatch of -1 means none, so the controls keep their background; accentColor is still
     * passed on as the text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone-set and error broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handled;
            if("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                handled = true;
            } else {
                handled = "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Both LOADED and EXPANDED first decide whether the service should get the new list: only when
     * a service exists and its playlist is null or the same as the old one here. The current
     * repeat and shuffle modes are captured before the swap so the new list keeps them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            Playlist loadedPlaylist;
            if("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Example: service present, its playlist some other station's list, so
                // updateService is false and the service keeps playing that list.
                if(Radio165831.this.audioService == null || Radio165831.this.audioService.getPlaylist() != null && !Radio165831.this.audioService.getPlaylist().isSameAs(Radio165831.this.playlist)) {
                    updateService = false;
                } else {
                    updateService = true;
                }

                // A loaded playlist gets the current repeat mode and the current shuffle mode,
                // whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio165831.this.playlist);
                Playlist.ShuffleMode newShuffleMode = Radio165831.this.getPlaylistShuffleMode();
                loadedPlaylist = Radio165831_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio165831.this.playlist = loadedPlaylist;
                    Radio165831.this.playlist.repeatMode = repeatMode;
                    Radio165831.this.playlist.shuffleMode = newShuffleMode;
                    Radio165831.this.syncServicePlaylist(Radio165831.this.playlist);
                    Radio165831.this.refreshList();
                    // A loaded list is saved straight back and the display and blink are
                    // refreshed; the expanded branch below does neither.
                    Radio165831.this.savePlaylist();
                    if(updateService) {
                        Radio165831.this.audioService.setPlaylist(Radio165831.this.playlist);
                        Radio165831.this.audioService.playerType = 3;
                    }

                    Radio165831.this.updateNowPlaying();
                    if(Radio165831.this.audioService != null && Radio165831.this.isPlayingThisPlaylist() && Radio165831.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio165831.this.blinkHandler != null) {
                        Radio165831.this.blinkHandler.start();
                    }
                }
            } else if("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                Radio165831.this.expandPlaylist();
            } else if("com.zalrabex.music90s.radio.Radio165831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio165831.this.audioService == null || Radio165831.this.audioService.getPlaylist() != null && !Radio165831.this.audioService.getPlaylist().isSameAs(Radio165831.this.playlist)) {
                    updateService = false;
                } else {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio165831.this.playlist);
                Playlist.ShuffleMode newShuffleMode = Radio165831.this.getPlaylistShuffleMode();
                loadedPlaylist = Radio165831_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio165831.this.playlist = loadedPlaylist;
                    Radio165831.this.playlist.repeatMode = repeatMode;
                    Radio165831.this.playlist.shuffleMode = newShuffleMode;
                    Radio165831.this.syncServicePlaylist(Radio165831.this.playlist);
                    Radio165831.this.refreshList();
                    if(updateService) {
                        Radio165831.this.audioService.setPlaylist(Radio165831.this.playlist);
                        Radio165831.this.audioService.playerType = 3;
                    }
                }

                Radio165831.this.hideRefreshItem();
            } else if(!"com.zalrabex.music90s.radio.Radio165831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zalrabex.music90s.radio.Radio165831.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio165831.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. The STATE
     * extra must name a PlaybackState, since valueOf throws otherwise. After any state change the
     * rows are redrawn so the adapter can mark the playing row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio165831.this.isPlayingThisPlaylist()) {
                String text;
                int position;
                if("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                    intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(text)) {
                        case Playing:
                            Radio165831.this.updateNowPlaying();
                            Radio165831.this.updatePlayPauseButtons(true);
                            // Playing and Preparing stop the pause blink and leave the time
                            // visible. Paused starts the blink.
                            if(Radio165831.this.blinkHandler != null && Radio165831.this.currentTimeView != null) {
                                Radio165831.this.blinkHandler.stop();
                                Radio165831.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio165831.this.updatePlayPauseButtons(false);
                            if(Radio165831.this.blinkHandler != null) {
                                Radio165831.this.blinkHandler.start();
                            }
                            break;
                        case Preparing:
                            if(Radio165831.this.audioService != null) {
                                Radio165831.this.setTrackTitle(Radio165831.this.audioService.getNowPlayingText());
                            }

                            Radio165831.this.updatePlayPauseButtons(true);
                            if(Radio165831.this.blinkHandler != null && Radio165831.this.currentTimeView != null) {
                                Radio165831.this.blinkHandler.stop();
                                Radio165831.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Radio165831.this.seekBar != null) {
                                Radio165831.this.seekBar.setProgress(0);
                            }

                            Radio165831.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if(Radio165831.this.seekBar == null) {
                                Radio165831.this.seekBar = (SeekBar)Radio165831.this.findViewById(R.id.seekbar);
                            }

                            if(Radio165831.this.seekBar != null) {
                                Radio165831.this.seekBar.setProgress(0);
                            }

                            Radio165831.this.setCurrentTime("0:00");
                            Radio165831.this.updatePlayPauseButtons(false);
                            if(Radio165831.this.blinkHandler != null && Radio165831.this.currentTimeView != null) {
                                Radio165831.this.blinkHandler.stop();
                                Radio165831.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is blanked, unless it already shows the no_track
                            // text.
                            if(Radio165831.this.statusText != null && !Radio165831.this.statusText.equals(Radio165831.this.getString(R.string.no_track))) {
                                Radio165831.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Radio165831.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts update the seek bar when there is one and always the
                    // time text.
                    if(Radio165831.this.seekBar != null) {
                        position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        Radio165831.this.seekBar.setProgress(position);
                        Radio165831.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        Radio165831.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a new text while stopped is replaced by
                    // blank when the title already shows something other than no_track, so a
                    // stopped screen keeps an empty title.
                    if(text == null || text.length() == 0) {
                        text = Radio165831.this.getString(R.string.no_track);
                    } else if(Radio165831.this.audioService != null && Radio165831.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio165831.this.statusText != null && !Radio165831.this.statusText.equals(Radio165831.this.getString(R.string.no_track))) {
                        text = "";
                    }

                    Radio165831.this.setTrackTitle(text);
                } else if(!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action) && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                    if(text != null) {
                        Radio165831.this.setTrackTitle(text);
                    }
                }

            }
        }
    }

    /**
     * A background pass that reconciles the cache records for every playlist item with the files
     * on disk and with the service's playback. It returns whether any record changed, and
     * onPostExecute then redraws the list. It reads the activity's fields from the background
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio165831 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int index = 0;
            boolean changed = false;
            AudioItem currentItem = AudioItem.empty();

            if(activity.playlist != null && activity.audioCacheService != null) {
                // With no network connection every record is treated as having no file, so cached
                // flags are cleared and downloaded records reset.
                boolean keepCacheItem = NetworkState.isConnected();
                boolean downloadNewFiles = NetworkState.isDownloadAllowed();

                if(activity.audioService != null) {
                    boolean isCurrent;
                    if(activity.playlist.isSameAs(activity.audioService.getPlaylist())) {
                        isCurrent = true;
                    } else {
                        isCurrent = false;
                    }

                    if(isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int count = activity.playlist.size();
                    index = 0;

                    // The loop checks isCancelled on each item, so cancelling from onStop stops it
                    // between items.
                    for(changed = false; index < count && !this.isCancelled(); ++index) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean fileAvailable = false;
                                // A cached record whose file is missing loses its cached flag. A
                                // DOWNLOADED record not yet flagged is flagged when its file
                                // exists and reset to NONE otherwise.
                                if(cacheItem.cached) {
                                    if(!keepCacheItem || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileAvailable = false;
                                    } else {
                                        fileAvailable = true;
                                    }

                                    if(!fileAvailable) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(!keepCacheItem || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileAvailable = false;
                                    } else {
                                        fileAvailable = true;
                                    }

                                    if(fileAvailable) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is a downloadable non-live track.
                                if(downloadNewFiles && state == CacheItem.CacheState.QUEUED) {
                                    if(trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for anything but the service's
                                    // current item is set to STOPPED.
                                    if(!isCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // unchanged.
                            if(isCurrent && isCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for(changed = false; index < count && !this.isCancelled(); ++index) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean fileAvailable = false;
                                if(cacheItem.cached) {
                                    if(!keepCacheItem || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileAvailable = false;
                                    } else {
                                        fileAvailable = true;
                                    }

                                    if(fileAvailable) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(!keepCacheItem || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileAvailable = false;
                                    } else {
                                        fileAvailable = true;
                                    }

                                    if(fileAvailable) {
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
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and a record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
