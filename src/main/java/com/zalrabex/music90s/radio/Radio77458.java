/*
 * Shows a radio playlist, drives playback through a bound audio service, and keeps its on-screen
 * controls in step with the broadcasts that service sends back. The playlist is either built
 * straight from resource arrays or, when it is expandable, loaded or expanded by a playlist
 * manager service that keeps it in a JSON file. The manager reports back through local broadcasts
 * and hands the finished playlist over through a static holder. Playback commands go out as
 * intents aimed at the service's class, and state returns through AudioServiceReceiver. The
 * service binding and all three receivers are created in onStart and released in onStop, so UI
 * updates from the service only arrive while the activity is visible.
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
 * Activity for one radio station's playlist. It is its own click listener for the play, pause and
 * stop buttons, and it is both the row-click and the context-menu listener handed to the
 * PlaylistAdapter. Track clicks and menu picks end in playTrack or in an intent sent to the audio
 * service, the cache service, the ringtone service or the share chooser.
 */
public class Radio77458 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * True while the track info dialog (id 2) is on screen. showTrackInfo sets it, and the
     * dialog's OK and cancel handlers clear it. It is saved under "ShowingTrackInfo" so
     * onPrepareDialog refills the dialog after the activity is recreated.
     */
    boolean trackInfoShowing;
    /**
     * pendingAutoPlay asks for track 0 to play once both the service and the playlist are ready;
     * onCreate resets it to false, and onServiceConnected and refreshPlaylistView clear it after
     * acting. retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared again
     * in onPause.
     */
    private boolean pendingAutoPlay, retainingInstance;
    /**
     * trackInfoScrollY is the description scroll offset in the info dialog, captured on save and
     * reapplied after layout. A stationId of -1 means no station is chosen yet; onCreate then
     * takes StationNames' default index, which supplies the fallback share text.
     */
    int trackInfoScrollY, stationId = -1;
    /**
     * Text shown in the track info dialog. In onPrepareDialog a null or empty field hides its
     * heading, divider line and text view; only the title falls back to a placeholder string. Each
     * field is saved and restored across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Inflated only by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll view, so both do nothing until the dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Looked up lazily in onCreate and again in updateControlButtons if still null. The stop
     * button's visibility is never toggled; only play and pause swap.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Protected rather than private because CacheSyncTask reaches it through its activity field to
     * refresh the list.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached views. trackTitleView is set to null in onStop and after playTrack, and
     * syncPlaybackUi only writes the title when this field is null, so nulling it makes the next
     * sync pull the service's now-playing text again.
     */
    private TextView trackTitleView, currentTimeView;
    /**
     * Only looked up when a Stopped state arrives and cleared in onStop, so each progress and
     * position path checks it for null and falls back to updating the time text alone.
     */
    private SeekBar seekBar;
    /**
     * The activity's own playlist. It is replaced by the service's playlist when the two are the
     * same, and by the manager's result on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * The fetch started in onPrepareDialog(3). Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info the progress dialog is fetching. It is saved as the "GettingTrackInfo"
     * parcelable, and its presence on restore makes onCreate load the playlist with a maximum age
     * of zero.
     */
    AudioItem pendingTrack;
    /**
     * Set from the binder in the connection callbacks and cleared in onDestroy. Almost every path
     * checks it for null, because binding is asynchronous and the service may not be connected
     * yet.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Volatile because it is read off the main thread. isNewTrackHtml compares each live-stream
     * URI against it, and it is saved and restored with the instance state.
     */
    volatile String lastBad7Html;

    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for an expandable
     * playlist, and it survives recreation through "NeedRefreshAction".
     */
    private boolean needsRefreshAction;

    private static boolean enabled = true;
    /**
     * Starting tint for the control icons and texts. applyThemeColors replaces primaryColor when a
     * toolbar theme or swatch colour is found and otherwise leaves this value in place.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour from the toolbar swatch, applied to the music controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or unbind. It decides
     * whether onStop unbinds and whether playTrack binds again.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null, and onStop unregisters and nulls it, which keeps registration to one per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Remembers that the refresh action should be expanded while the options menu did not exist
     * yet. onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when Playlist.isExpandable says the resource arrays need the manager service. It gates
     * the JSON load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set before bindService and cleared on unbind so that onStart does not request a second
     * binding while the first connection is still pending.
     */
    private boolean bindRequested = false;
    private PendingLoader cacheTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Gates for the context menu. With ringtone, notification and alarm off, those entries are
     * never added and their handlers do nothing; share is on, and showShareAction keeps the
     * toolbar share icon.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: the next tick shows the time view when true and hides it when false,
     * then flips.
     */
    private boolean titleVisible = false;
    /**
     * The refresh menu item, or null when the menu has not been built or the refresh entry was
     * removed. showRefreshAction and hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text put into the title, kept even when the view is missing so it can be saved and
     * shown again in onCreate. The Stopped and now-playing handlers compare it with the no-track
     * string.
     */
    private String statusText;

    /**
     * Created on the main thread together with the activity, so every runnable posted to it,
     * including the dialog work in showTrackInfo, runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * displayRotation is recorded in onCreate. pendingPermissionType (1 ringtone, 2 notification,
     * 3 alarm) and pendingItemIndex carry a sound request across the settings screen and the
     * permission prompts; -1 in either means none is pending.
     */
    private int displayRotation = -1, pendingItemIndex = -1, pendingPermissionType = -1;
    /**
     * Row to play once the service and playlist are ready, taken from the "AutoPlayTrack" extra on
     * first creation; -1 means none. Whichever of onServiceConnected or refreshPlaylistView acts
     * first resets it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Connection to AudioService. On connect it syncs the controls and then decides whose playlist
     * wins before any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a serviceReference whose get() yields the service. The result can
            // still be null, hence the null checks that follow.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Done before the playlists are reconciled, so it only updates the controls if the
            // service already holds this activity's playlist.
            syncPlaybackUi();

            // A paused session of this playlist makes the current time blink at once, so a pause
            // that happened while the activity was away still shows.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist, the activity adopts the service's
                    // object so that its current index and player state show in the list, and the
                    // adapter is pointed at it too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launch intent wins over the generic autoplay of track
                // 0. Both flags are reset so the autoplay happens at most once per request.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it names the cache files the service should use
     * and preload.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.preload("Radio77458_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the connection also forgets the pending loader.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Blinks the current-time text. Each tick flips its visibility using titleVisible.
     * AudioServiceReceiver starts it on Paused and stops it on Preparing, Playing and Stopped, and
     * the stop paths force the view visible again.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Ticks once a second while the service is playing. It reposts itself on whichever view
     * exists, the seek bar or else the time text, and stops when playback ends. A position of -1
     * means the service has none, so the time reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted, the saved sound request goes on to the storage check;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        checkStoragePermissionAndSet(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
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
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and starts at the playlist's
                // current index, or at row 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio77458.this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0); // Where to start
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the action; the service reports the new state back
                // through STATE_CHANGED, which is what updates the buttons.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio77458.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio77458.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, it moves the track itself. Otherwise only
                // the local cursor moves and the list is redrawn to show the new selection,
                // without playing anything.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio77458.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio77458.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio77458.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio77458.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as shuffled, so the button always
                // switches between exactly these two modes.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
                // updates the service, the playlist and the stored preference.
                Playlist.RepeatMode repeat = Playlist.repeatModeOf(playlist);
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry added in onCreateTrackContextMenu carries the row position as its id; an id
        // of -1 belongs to some other menu and goes to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            boolean remove = false;
            Intent intent;

            // Group ids come from onCreateTrackContextMenu: 1 ringtone, 2 notification, 3 alarm, 4
            // share, 6 track info. The item id is always the playlist row position.
            if (item.getGroupId() != 6) {
                switch (item.getGroupId()) {
                    case 1:
                        // Setting a system sound needs two permissions in order: write-settings
                        // first (requested through the system screen) and then storage (requested
                        // at runtime). Both requests carry the group number as the sound type.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;
                    case 4:
                        // The share text comes from buildNowPlayingText. Without a playlist or a
                        // valid row a toast explains why, and nothing is sent.
                        if (shareAllowed) {
                            intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String outgoingText = buildNowPlayingText(audioItem);
                                    if (outgoingText.length() == 0) {
                                        outgoingText = getString(R.string.listening_to,
                                                StationNames.getName(Radio77458.this, stationId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, outgoingText);
                                } else {
                                    Toast.makeText(Radio77458.this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Radio77458.this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }

                        break;
                    // Both groups start playback of the chosen row through playTrack.
                    case 14:
                    case 15:
                        playTrack(id);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause acts only when the row is the current track of the playlist the
                    // service holds; a pick on any other row is ignored.
                    case 16:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    Radio77458.this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    Radio77458.this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // Clear cache: if the row is the one playing, playback stops first. The cached
                    // size for the row's URI is set to 0 when the cache service is bound, and the
                    // list is redrawn so its cache state updates.
                    case 18:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(id), 0);
                                }
                                remove = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                                remove = true;
                            }

                            if (remove) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Download-and-play for non-live downloadable items. It builds a play intent
                    // (row, playlist id, manager action prefix, title and a pending reload of the
                    // playlist JSON), wraps it in a PendingIntent and hands that to the cache
                    // service as the autoplay intent, either directly or through a DOWNLOAD intent
                    // when unbound.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // PendingIntent.getService returns an existing matching
                                    // PendingIntent when the request code and intent match, so
                                    // fresh ids from IdGenerator keep each download's play and
                                    // reload intents separate.
                                    int pendingIntentId = IdGenerator.nextId();
                                    Playlist myPlaylist = playlist;
                                    String myTitle = audioItem.title;
                                    Intent i = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                                    i.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", id);
                                    i.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                                    if (myPlaylist != null) {
                                        i.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", myPlaylist.id);
                                    }

                                    i.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77458_PlaylistManager.getActionPrefix());
                                    if (myTitle != null && !myTitle.isEmpty()) {
                                        i.putExtra("com.zalrabex.music90s.radio.extra.TITLE", myTitle);
                                    }

                                    Intent serviceIntent = Radio77458_PlaylistManager.createLoadIntent(this, "Radio77458_playlist.json");
                                    PendingIntent pendingServiceIntent = PendingIntent.getService(this, IdGenerator.nextId(),
                                            serviceIntent, 0);
                                    i.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", pendingServiceIntent);

                                    PendingIntent pi = PendingIntent.getService(this, pendingIntentId, i, 0);
                                    if (pi != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true, pi);
                                        } else {
                                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pi);
                                            startService(intent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(Radio77458.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                        break;
                    // Download only, with autoplay off: it goes through the bound service when
                    // available and otherwise through a DOWNLOAD intent that starts the cache
                    // service.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                        }

                        break;
                    // Cancelling needs the bound cache service; without one the pick does nothing.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Delete the cached file, either directly or through a DELETE intent when the
                    // cache service is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }

                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                // Track info: remember the item and open the progress dialog; onPrepareDialog(3)
                // then starts the fetch matching the item's kind.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
            }

            // Every handled group reports the pick as consumed, even when its flag is off and
            // nothing happened.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Service broadcasts are local to the app, so all three receivers are registered on this
        // manager rather than on the context.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77458_activity_title);

        // The controls are inflated into the stub in place. With NO_ID the inflated root keeps the
        // id from its own layout, which the later findViewById lookups rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Keeps a station already chosen; only the -1 default is replaced.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Becomes true when a track-info fetch was in flight at save time, which makes the
        // playlist load below accept no cached age.
        boolean haveMetadata = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                haveMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back in the title right away, before the service
            // reconnects and replaces it.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not replay the
        // requested autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON file with a
        // maximum age of 86400000 ms (one day), or 0 while dialog state is being restored. A plain
        // playlist is built at once from the resource arrays and shown.
        if (!Radio77458_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.zalrabex.music90s.radio.R.array.Radio77458_track_types, com.zalrabex.music90s.radio.R.array.Radio77458_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                startPlaylistLoad((trackInfoShowing || haveMetadata) ? 0 : 86400000L);
            } else {
                // The direct build applies the stored shuffle order, turns repeat off and records
                // this class as the playlist's owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77458/radio_playlist_406541_432666_77458";
                expander = expander.addTracks(this,
                        com.zalrabex.music90s.radio.R.array.Radio77458_track_files, com.zalrabex.music90s.radio.R.array.Radio77458_track_titles,
                        com.zalrabex.music90s.radio.R.array.Radio77458_track_descriptions, com.zalrabex.music90s.radio.R.array.Radio77458_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                Playlist p = expander.build();
                playlist = p;
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is sent. A fresh start still works
            // out whether the refresh action is needed, and an expansion in progress shows it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio77458.this, com.zalrabex.music90s.radio.R.array.Radio77458_track_types, com.zalrabex.music90s.radio.R.array.Radio77458_track_files);
                needsRefreshAction = playlistExpandable;
            }

            if (Radio77458_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Remember the current display rotation
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Info dialog: created once with an inflated body that onPrepareDialog fills on
                // every show; both ways of closing it clear trackInfoShowing so it is not shown
                // again after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Indeterminate progress shown while metadata is fetched. Cancelling it cancels
                // the task, forgets the item and discards the dialog; with no task running, a
                // cancel changes nothing here.
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon; with showShareAction off it is
        // removed from the menu instead.
        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If expansion started before the
        // menu existed, refreshPending makes the action expand now.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * A late ad load fills the same content ad layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch so no result comes back to a finished activity. The service
        // binding itself is released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio77458.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // This screen has no current-track list entry to jump to, so the option only shows a
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio77458.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position and current track first, then asks the manager
                // to rebuild the playlist.
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // With an active service the share text uses its now-playing title, unless that is
                // the no-track placeholder, followed by the item URI for remote items. Example:
                // title "Song" on a remote item gives the listening-to text for "Song", a space,
                // then the URI.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(Radio77458.this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                result = true;
                break;
            // The shuffle options leave result false, so the superclass also receives them after
            // the order has changed.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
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

        // Saves the scroll row and playback state each time the screen leaves the foreground, so
        // restoreListScroll finds them later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Info dialog: each of the five sections shows its heading, line and text only when its
        // field is non-empty. The title alone falls back to the no-title string.
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingTextView;
                View lineView;
                TextView textView;

                headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable because the
                        // scroll view has no size until the new text has been laid out.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Progress dialog: the fetch depends on the item. Local assets are read through a file
            // descriptor, other non-live items are queried over HTTP by StreamInfoTask, and live
            // streams use StreamInfoTask2 only when isNewTrackHtml allows it.
            if (pendingTrack != null) {
                final AudioItem audioItem = pendingTrack;
                if (!audioItem.type.isLiveStream()) {
                    pendingTrack = audioItem;
                    if (audioItem.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(new Radio77458$16(this, audioItem));
                        metadataTask = loader;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when there is
                            // one. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder == null || "".equals(folder)) {
                                filename = audioItem.uri;
                            } else {
                                filename = folder + '/' + filename;
                            }
                            // openFd throws for a missing asset and for one stored compressed.
                            // Both land in the catch, which clears the fetch state and posts a
                            // Radio77458$17 built from this activity and the item.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            loader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio77458$17(this, audioItem));
                            }
                        }
                    } else {
                        String url = audioItem.uri;
                        StreamInfoTask httpTask = new StreamInfoTask(new Radio77458$16(this, audioItem));
                        metadataTask = httpTask;
                        httpTask.execute(url);
                    }
                } else {
                    // A live stream whose URI equals lastBad7Html is not queried again; its dialog
                    // opens at once with TrackInfo2.empty(), so only the title and description
                    // show.
                    if (isNewTrackHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio77458$15(this, audioItem));
                        metadataTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
            } else {
                // No pending track, for example after a restore without one, so the spinner is
                // closed on the next loop pass instead of staying open, and a toast is shown.
                if (handler != null) {
                    handler.post(new Radio77458$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // The request codes are the sound types 1 to 3 passed to requestPermissions. A grant
        // applies the sound to the remembered row; afterwards the pending request is cleared
        // whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Got permission
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Got permission
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Got permission
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist: if the manager's status is EXPANDED the playlist is
        // expanded again; if it is SAVED, the JSON is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77458_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the view only while the dialog is shown; otherwise the
        // last stored value is saved unchanged.
        if (trackInfoShowing && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference; the intents in this class still send 3 as their player
        // type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts the service with the START action if it is not running
        // (BIND_AUTO_CREATE); the connection callback completes the setup asynchronously.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, now-playing text, position, track change and error broadcasts from the
        // audio service all go to one receiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist manager's load, save, expand and error results; loading and expanding both
        // lead to the playlist being replaced.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once if the service is already bound from an earlier start.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back to its JSON file unless the manager is already
        // saving or expanding it.
        if (playlistExpandable) {
            if (!Radio77458_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        // The title and seek bar views are dropped so they are looked up again and the title is
        // refilled from the service on the next sync.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
        // A background of -1 leaves the controls' background alone; the theme colour is applied
        // either way, and -1 there makes applyThemeColors use the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored; valid rows start playback.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids mark the action and the item id carries the row. The info entry needs a real
        // item, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before the menu exists only refreshPending is set, and onCreateOptionsMenu expands the item
     * later; otherwise the refresh item's action view is expanded now.
     */
    private void showRefreshAction() {
        refreshPending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the refresh action and drops any deferred request so a later menu build does not
     * expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Order source in priority: the local playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Writes the order to the local playlist and to the service's playlist, which may be the same
     * object, then stores its name under "PLAYLIST_MODE". commit writes synchronously before the
     * optional toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes through the service's setter, onto the local playlist and into "REPEAT_MODE" in
     * the shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = parentChecker.isReachable(this, "material");

        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.zalrabex.music90s.radio.R.string.Radio77458_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-casing "Radio" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(com.zalrabex.music90s.radio.R.array.activity_000_classes);

        return result;
    }

    /**
     * Builds a playlist with only path, order and owner set and stores it in the manager's static
     * holder; the manager then expands it from the four resource arrays and saves it to the JSON
     * file. The local variable shadows the field, so the activity's playlist stays as it is until
     * PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77458_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77458/radio_playlist_406541_432666_77458";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Radio77458_PlaylistManager.setCurrentPlaylist(playlist);

        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", com.zalrabex.music90s.radio.R.array.Radio77458_track_files);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", com.zalrabex.music90s.radio.R.array.Radio77458_track_titles);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.zalrabex.music90s.radio.R.array.Radio77458_track_descriptions);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.zalrabex.music90s.radio.R.array.Radio77458_track_types);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77458_playlist.json");
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The refresh action stays expanded until the PLAYLIST_EXPANDED or ERROR_EXPANDING
        // broadcast hides it.
        showRefreshAction();
    }

    /**
     * Asks the manager to read the JSON file if it is no older than expireThreshold milliseconds.
     * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist instead.
     */
    private void startPlaylistLoad(long expireThreshold) {
        Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.action.LOAD", null,
                this, Radio77458_PlaylistManager.class);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77458_playlist.json");
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expireThreshold);
        startService(serviceIntent);
    }

    private void refreshPlaylistView() {
        if (playlistView != null) {
            // The first call creates the adapter with this activity as all three listeners; later
            // calls just swap in the current playlist.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77458));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list scroll position
            restoreListScroll();

            // Autoplay only starts when the service is stopped, or paused on a different playlist,
            // so a session of this playlist is never restarted. The request is used up either way.
            // Example: service playing another playlist, so neither test holds, nothing plays and
            // autoPlayTrackIndex returns to -1.
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    private void restoreListScroll() {
        // getPreferences is private to this activity, unlike the file from getAppPreferences.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0); // default index is 0

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named file that other screens share when they open the same name; it holds the shuffle
        // and repeat modes.
        SharedPreferences result = getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);

        return result;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = 0;
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the playlist's player state and current index.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem != RecyclerView.NO_POSITION) {
                listIndex = firstItem;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Formats a share line. Example: title "Song", no album, artist "Band", year "1995" gives
     * "Song (Band, 1995)", followed by a space and the URI for remote items. Without a title the
     * URI alone is used, and a null item gives an empty string. The result is then wrapped in the
     * listening-to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                String details = title;

                if (showAlbum || showArtist || showYear) {
                    details = title + " (";

                    if (showAlbum) {
                        details += album;
                        if (showArtist) {
                            details += ", " + artist;
                        }
                        if (showYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            details += artist;
                            if (showYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (showYear) {
                                details += year;
                            }
                        }
                    }

                    details += ")";
                }

                if (audioItem.isRemote()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += audioItem.uri;
                }

                result = details;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                result = audioItem.uri;
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.action.SAVE", null,
                this, Radio77458_PlaylistManager.class);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77458_playlist.json");
        // The manager takes the playlist from its static holder, so the holder is set before the
        // SAVE intent goes out.
        Radio77458_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updateControlButtons(boolean isPlaying) {
        // Pause replaces play only while this playlist is playing; any other state shows play.
        boolean buttonsAreVisible = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.zalrabex.music90s.radio.R.id.play);
        }
        if (playButton != null) {
            if (buttonsAreVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.zalrabex.music90s.radio.R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsAreVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void syncPlaybackUi() {
        // Only a service holding this playlist updates the controls. An active service restores
        // the title (if the view was dropped) and the time; the updater is removed before being
        // reposted so that only one one-second loop runs.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Marks the row current, then looks the item up through the adapter, so nothing plays without
     * an adapter or a connected service. The index travels in the play intent. When unbound, the
     * same intent is used to bind; when bound, the controls sync at once.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackId) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackId); // Where to start
            startService(intent);
            this.trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result;
        // A missing telephony manager counts as having telephony; only a reported PHONE_TYPE_NONE
        // rules the ringtone out.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Remembers the request first so the permission callbacks can finish it. Without storage
     * permission it shows the rationale when Android asks for one, otherwise it requests directly,
     * with the sound type as request code. With permission it applies the sound at once and clears
     * the request.
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77458.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Radio77458.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult continues from there, and cancelling drops the remembered
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; dismissing by back
     * or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio77458.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean result;
        // Write-settings is a special permission only from Android M (API 23) on; earlier versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setItemAsSound(int itemIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and telephony for ringtones only. The first failure shows its own toast. On success
        // SetRingtoneService receives the item, the playlist folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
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
                // Only the ringtone, notification and alarm types are valid; setItemAsSound passes
                // nothing else.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private boolean isNewTrackHtml(String streamUrl) {
        boolean result = false;

        // A null URI never counts as new.
        if (streamUrl != null && !streamUrl.equals(lastBad7Html)) {
            result = true;
        }

        return result;
    }

    private boolean hasCachedFile(String path) {
        // False when the cache service is unbound or the path is empty; otherwise the cache
        // service resolves the full path and the file must exist.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void applyThemeColors(int defaultColor) {
        // -1 means take the toolbar theme's text colour; if no toolbar theme is set, primaryColor
        // keeps its previous value. Any other value is used directly.
        if (defaultColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                primaryColor = defaultColor;
            }
        } else {
            primaryColor = defaultColor;
        }

        secondaryColor = primaryColor;
        // secondaryColor becomes the theme's accent colour, falling back to primaryColor; only
        // primaryColor tints the views below.
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTrackTitleText(String title) {
        // The text is recorded even when the view cannot be found, so it can still be saved and
        // shown after recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A single reused Toast makes a new message replace the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio77458.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Moves the current position onto the new playlist and hands it to the audio service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Service with a playlist: unless it matches the activity's playlist, the hand-over is
        // abandoned when it is a different playlist. Otherwise the position moves across: the
        // service's index is kept if its item is the service's current item, or else the new
        // playlist is searched by item and then by URI. Example: current item at 4 in the old list
        // and 6 in the new one makes 6 current.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied over too, so the list marks the playing row
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Ignores every broadcast while the service holds some other playlist. A state change updates
     * the buttons, blinking, seek bar and title, then redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name, so the service must send one of
                // PlaybackState's own names.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        syncPlaybackUi();

                        updateControlButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    case Paused:
                        updateControlButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stopped session clears the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int seekPos = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder. Real text is blanked while
                // stopped unless the title shows the placeholder, so a stopped screen does not
                // show an old title.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }

                setTrackTitleText(newText);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a missing message leaves
                // the title as it is.
                String errorText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }

    }

    /**
     * Clears the fetch state at once, then does the dialog work in a posted runnable so it runs on
     * the main thread even when called from a task callback. It closes the progress dialog, fills
     * the info fields and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String heading;
                    String text = "";
                    // Treated as no info when trackInfo is null or is the very object
                    // TrackInfo2.empty() returns, since the comparison is by reference.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        // The song title, when present, goes under the item title after two line
                        // breaks; the status line, listener counts and bitrate fill the text
                        // section.
                        heading = trackInfo.getSongTitle().length() > 0 ?
                                audioItem.title + eol + eol + trackInfo.getSongTitle() :
                                audioItem.title;
                        text = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        heading = audioItem.title;
                    }
                    trackInfoTitle = heading;
                    trackInfoShoutcast = text;
                    // Artist, album and year are blanked so their sections are hidden; the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(2);

                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Package-visible static wrappers that let classes outside the instance call the private
     * showTrackInfo or reset fetch and scroll state.
     */
    static void showLiveTrackInfo(Radio77458 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77458 radio) {
        radio.metadataTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77458 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio77458 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Receives the playlist manager's results. A load or an expansion replaces the activity's
     * playlist with the one in the manager's static holder, and a failed load triggers an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service is bound and
                // either holds no playlist or holds this one, so it should receive the new object.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // The manager hands results over through a static holder rather than the
                // broadcast. Repeat is kept from the current playlist and the stored shuffle order is applied again
                // on every load.
                Playlist servicePlaylist = Radio77458_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the freshly loaded playlist back to the JSON file.
                    savePlaylistFile();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old JSON file leads to an expansion, which saves a new file
                // afterwards.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but with no save here because the expansion was asked
                // to save by itself; the refresh action closes afterwards.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist servicePlaylist = Radio77458_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.Radio77458.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING closes the refresh action; other statuses change nothing.
                // valueOf throws for an unknown status name.
                String statusKey = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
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
     * Background pass that matches cache entries to files on disk and to the playback state. It
     * flags or unflags cached items, resets downloads whose file is missing, starts queued
     * downloads and marks the service's current item as playing, streaming or paused. It returns
     * whether anything changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio77458 activity;

        @Override
        protected Boolean doInBackground(Void... urls) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean onWiFi = NetworkState.isConnected();
                boolean hasConnection = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    // The loop also ends when the task is cancelled, which onStop does.
                    for (int k = 0; k < itemCount && !isCancelled(); k++) {
                        AudioItem audioItem = activity.playlist.getItem(k);
                        if (audioItem != null) {
                            String mediaUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(mediaUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaUrl);
                                // A flagged entry loses its flag unless NetworkState.isConnected()
                                // is true and the file exists; a DOWNLOADED entry is flagged when
                                // both hold and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(onWiFi && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(mediaUrl, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(mediaUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when
                                // NetworkState.isDownloadAllowed() is true; PLAYING or STREAMING
                                // marks left on rows that are no longer current become STOPPED.
                                if (hasConnection && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; other states leave it unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setItemStatus(mediaUrl, newState);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file check runs; rows whose state needs no
                    // change are skipped with continue, so they do not request a redraw.
                    int itemCount = activity.playlist.size();
                    for (int k = 0; k < itemCount && !isCancelled(); k++) {
                        AudioItem audioItem = activity.playlist.getItem(k);
                        if (audioItem != null) {
                            String mediaUrl = audioItem.uri;
                            if (activity.audioCacheService.hasItem(mediaUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaUrl);
                                if (cacheItem.cached) {
                                    if (onWiFi && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(mediaUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWiFi && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(mediaUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return needsRefresh;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(final Boolean needsRefresh) {
            if (isCancelled()) {
                return;
            }

            if (needsRefresh) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
